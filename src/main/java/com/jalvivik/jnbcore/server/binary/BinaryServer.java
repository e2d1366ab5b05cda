package com.jalvivik.jnbcore.server.binary;

import com.jalvivik.jnbcore.DebugConstants;
import com.jalvivik.jnbcore.JavaSideProperties;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.PropertiesConstants;
import com.jalvivik.jnbcore.server.Server;
import com.jalvivik.jnbcore.server.ServerException;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.Vector;

import javax.net.ssl.SSLServerSocketFactory;

/**
 * The BinaryServer class is used to create an instance of a JNBCLR-Core JVM server running on a <code>tcp</code> protocol.
 * <p>
 * Unless there is no alternative, server creation should be performed through
 * {@link com.jalvivik.jnbcore.server.ServerFactory#createServer(String, JavaSideProperties, boolean) ServerFactory.createServer()}.
 * </p>
 */
public final class BinaryServer implements Server, PropertiesConstants, DebugConstants, MessageKeys {

    /**
     * Pool of idle BinaryWorkers. Its own monitor guards it: the acceptor takes workers out, and
     * workers put themselves back and notify.
     */
    Vector threads = new Vector(); // This will become a collection
    // of BinaryWorkers
    // Specifies the length of time for the client to read or write
    // data. If a client doesn't respond within this time, the client
    // connection is dropped
    int timeout = 5000;

    // specifies the number of BinaryWorker threads to create.
    int workers = 5;

    // the port on which the server should listen.
    int port = 8085;

    // specifies the maximum number of connections to queue
    // when all worker threads are busy.  The default is 50.
    int backlog = 50;
    
    // specifies whether to turn off Nagle's algorithm
    boolean noDelay = true;

    /**
     * Used only to number the names of threads created beyond the pool.
     */
    private int awNumber = 0;

    // this lets you specify the host IP in case you have
    // more than one NIC.
    InetAddress hostIP = null;

    // whether to allocate an additional worker thread beyond
    // the pool size if all of the threads are busy and there
    // is no way to service the connection request.
    boolean allocateAdditional = true;
    
    // Whether secure communication is used
    boolean useSSL = false;
    
    // Whether an IP whitelist exists
    boolean hasWhiteList = false;
    
    // Tokenized IP address whitelist
    String[][] whiteList = null;
    
    // Set of client host addresses already found in the whitelist
    Set whiteListCache = Collections.synchronizedSet(new HashSet());

    /**
     * Set by stop(); the accept loop checks it each time accept times out.
     */
    private boolean isStopped = false;
    private ServerSocket serverSocket = null;

    /**
     * Constructs a server for a <code>tcp</code> protocol with the specified configuration options.
     * 
     * @param javaSide A list of properties controlling the server configuration. Properties prefixed by
     * <code>javaSide.</code> (i.e. <code>javaSide.timeout</code>) take precedence over unprefixed ones.
     * @throws ServerException Thrown if the parameters specified in <code>javaSide</code> are not valid.
     */
    public BinaryServer(JavaSideProperties javaSide) throws ServerException {
        // first read javaSide props
        String timeoutStr = javaSide.getProperty(JSIDE_TIMEOUT);
        // The javaSide.-prefixed key always wins; the unprefixed key is read only when the
        // prefixed one is absent.
        if (timeoutStr == null) timeoutStr = javaSide.getProperty(TIMEOUT);
        if (timeoutStr != null) {
            try {
                // Any value that fails to parse as an int makes construction fail rather than fall
                // back to the default.
                this.timeout = Integer.parseInt(timeoutStr);
            } catch (NumberFormatException ne) {
                throw new ServerException( Messages.getString("BINARYSERVER_CONSTRUCTOR_1"));
            }
        }

        String workersStr = javaSide.getProperty(JSIDE_WORKERS);
        if (workersStr == null) workersStr = javaSide.getProperty(WORKERS);
        if (workersStr != null) {
            try {
                this.workers = Integer.parseInt(workersStr);
            } catch (NumberFormatException ne) {
                throw new ServerException( Messages.getString("BINARYSERVER_CONSTRUCTOR_2"));
            }
        }

        String portStr = javaSide.getProperty(JSIDE_PORT);
        if (portStr == null) portStr = javaSide.getProperty(PORT);
        if (portStr != null) {
            try {
                this.port = Integer.parseInt(portStr);
            }  catch (NumberFormatException ne) {
                throw new ServerException( Messages.getString("BINARYSERVER_CONSTRUCTOR_3"));
            }
        }
        
        String backlogStr = javaSide.getProperty(JSIDE_BACKLOG);
        // The unprefixed fallback key is "jbacklog", not "backlog".
        if (backlogStr == null) backlogStr = javaSide.getProperty(BACKLOG);

        if (backlogStr != null) {
            try {
                this.backlog = Integer.parseInt(backlogStr);
            }  catch (NumberFormatException ne) {
                throw new ServerException( Messages.getString("BINARYSERVER_CONSTRUCTOR_4"));
            }
        }
        
        // now read standard props
        String allocateStr = javaSide.getProperty(JSIDE_ALLOCATEADDITIONAL);
        if (allocateStr == null) allocateStr = javaSide.getProperty(ALLOCATEADDITIONAL);
        if (allocateStr != null) {
        	// Any value other than true or false, in any case, leaves the current default in place
        	// with no error.
        	if (allocateStr.equalsIgnoreCase("true")) {
        		this.allocateAdditional = true;
        	} else if (allocateStr.equalsIgnoreCase("false")) {
        		this.allocateAdditional = false;
        	}
        }

        String noDelayStr = javaSide.getProperty(JSIDE_NODELAY);
        if (noDelayStr == null) noDelayStr = javaSide.getProperty(NODELAY);
        if (noDelayStr != null) {
        	if (noDelayStr.equalsIgnoreCase("true")) {
        		this.noDelay = true;
        	} else if (noDelayStr.equalsIgnoreCase("false")) {
        		this.noDelay = false;
        	}
        }

        // Only the prefixed key is read. getByName also accepts a host name, which may need a name
        // lookup here.
        String hostIpStr = javaSide.getProperty(JSIDE_HOSTIP);
        // checking for nulls instead of empty strings here
        if (hostIpStr != null) {
            try {
                this.hostIP = InetAddress.getByName(hostIpStr);
            }
            catch (UnknownHostException e) {
                throw new ServerException( Messages.getString("BINARYSERVER_CONSTRUCTOR_5"));
            }
        }

        String useSSLStr = javaSide.getProperty(JSIDE_USESSL);
        // checking for nulls instead of empty strings here
        if (useSSLStr != null) {
        	if (useSSLStr.equalsIgnoreCase("true")) {
        		this.useSSL = true;
        	} else if (useSSLStr.equalsIgnoreCase("false")) {
        		this.useSSL = false;
        	}
        }
        
    	String whiteListStr = javaSide.getProperty(NSIDE_IPWHITELIST);
        if (whiteListStr != null && !whiteListStr.equals("*") && !whiteListStr.equals("::")) {
        	this.hasWhiteList = true;
        	String[] rawAddresses = whiteListStr.split(";");
        	this.whiteList = new String[rawAddresses.length][];
        	for (int i = 0; i < rawAddresses.length; i++) {
        		this.whiteList[i] = rawAddresses[i].split("[\\.:]");
        	}
        } else {
        	this.hasWhiteList = false;
        	this.whiteList = null;
        }
    }
    
    /**
     * Addresses that matched once are cached and return at once; addresses that did not match are
     * checked again on every connection.
     */
    private boolean inWhiteList(String ladr) {
    	if (this.whiteListCache.contains(ladr)) return true;
    	
    	String[] tladr = ladr.split("[\\.:]");
    	for (int i = 0; i < this.whiteList.length; i++) {
    		// An entry that is a bare "*" or "::" admits every address.
    		if (this.whiteList[i].length == 1 && 
    				(this.whiteList[i][0].equals("*") || this.whiteList[i][0].equals("::"))) {
    			this.whiteListCache.add(ladr);
    			return true;
    		}
        	if (tladr.length != this.whiteList[i].length) continue;
        	boolean match = true;
        	for (int j = 0; j < tladr.length; j++) {
        		if (this.whiteList[i][j].equals("*") || 
        				this.whiteList[i][j].equals(tladr[j])) match = true;
        		else {
        			match = false;
        			break;
        		}
        	} 
        	if (match) {
    			this.whiteListCache.add(ladr);
        		return true;
        	}
        }
    	
    	return false;
    }

    /**
     * Starts the server as well as a pool of {@link BinaryWorker} threads to respond to requests.
     *
     * @throws ServerException Thrown if any of the resources allocated in {@link com.jalvivik.jnbcore.server.binary.BinaryServer#start() start()}
     * cannot be allocated.
     * @see com.jalvivik.jnbcore.server.ServerFactory#createServer(String, JavaSideProperties, boolean)
     */
    public void start() throws ServerException {
        int i;

        // Pool workers are started before the socket is bound. They are daemon threads, so they do
        // not keep the JVM alive.
        for (i = 0; i < this.workers; i++) {
            BinaryWorker w = new BinaryWorker(this);
            Thread t = new Thread(w, "worker #" + i);
            t.setDaemon(true);
            t.start();
            threads.addElement(w);
        }

        serverSocket = null;
        try {
            if (hostIP != null) {
                if (useSSL) {
                    serverSocket = SSLServerSocketFactory.getDefault().createServerSocket(port, backlog, hostIP);
                } else {
                    serverSocket = new ServerSocket(port, backlog, hostIP);
                }
            } else {
                if (useSSL) {
                    serverSocket = SSLServerSocketFactory.getDefault().createServerSocket(port, backlog);
                } else {
                    serverSocket = new ServerSocket(port, backlog);
                }
            }
        	
            // A fixed 5000 ms accept timeout, separate from the timeout property. It wakes the
            // loop so a stop can be noticed even when no client connects.
            serverSocket.setSoTimeout(5000);
            while (true) {
                Socket ret = null;
            	try {
					ret = serverSocket.accept();
				} catch (InterruptedIOException e1) {
					// Kick through to detect a stop.
					if (isStopped) {
						// And stop the worker threads
						while (!threads.isEmpty()) {
				            // Only idle workers still in the pool are stopped here. Workers busy
				            // with a client are not in the vector at this point.
				            BinaryWorker w = (BinaryWorker) threads.elementAt(0);
				            threads.removeElementAt(0);
				            w.stopWorker();
						}
						return;
					}
					continue;
				} catch (SocketException e) {
					// Probably closed the server socket.
					// And stop the worker threads
					while (!threads.isEmpty()) {
			            // Closing the server socket from stop() usually ends accept this way, so
			            // the idle workers are shut down here as well.
			            BinaryWorker w = (BinaryWorker) threads.elementAt(0);
			            threads.removeElementAt(0);
			            w.stopWorker();
					}
					return;
				}
            	
            	if (this.hasWhiteList) {
            		String ladr = ret.getInetAddress().getHostAddress();
    				// A rejected client is closed without any reply, and errors from close are
    				// ignored.
    				if (!inWhiteList(ladr)) {
    					try {
							ret.close();
						} catch (Exception e) {
						}
    					continue;
    				}
            	}
            	
                BinaryWorker w = null;
                synchronized (threads) {
                    if (threads.isEmpty()) {
                        if (this.allocateAdditional) {
                            // The socket is set before the thread starts, so run() finds it
                            // non-null and handles the client without waiting.
                            BinaryWorker wtemp = new BinaryWorker(this);
                            wtemp.setSocket(ret);
                            (new Thread(wtemp, "additional worker #" + awNumber++)).start();
                        } else {
                            // wait until a worker returns to the pool
                            while (threads.isEmpty()) {
                            	// wait() releases the pool monitor so a finishing worker can
                            	// return itself and call notify.
                            	threads.wait();
                            }
                            w = (BinaryWorker) threads.elementAt(0);
                            threads.removeElementAt(0);
                            w.setSocket(ret);
                        }
                    } else {
                        w = (BinaryWorker) threads.elementAt(0);
                        threads.removeElementAt(0);
                        w.setSocket(ret);
                    }
                }
            }
        } catch (BindException e) {
            throw new ServerException( Messages.getString("BINARYSERVER_START_1") + "\n" + 
            		Messages.getString("BINARYSERVER_START_2"));
        } catch (IOException e) {
            throw new ServerException( Messages.getString("BINARYSERVER_START_3") + " " + e.getMessage());
        } catch (InterruptedException e) {
        	Thread.currentThread().interrupt();
		} finally {
			// The server socket is closed on every exit path, whether the loop stopped normally or
			// failed, and idle pool workers left by a failed bind or an interrupt are stopped.
			try {
				if (serverSocket != null) serverSocket.close();
			} catch (IOException e) {
			}
			while (!threads.isEmpty()) {
				((BinaryWorker) threads.remove(0)).stopWorker();
			}
		}
    }
    
    /**
     * May be called from another thread. Closing the socket ends a pending accept at once instead
     * of after the 5000 ms timeout.
     */
    public void stop() {
    	// This will cause the starting thread to stop the workers.
    	isStopped = true;
    	try {
			if (serverSocket != null) serverSocket.close();
		} catch (IOException e) {
		}
    }
}
