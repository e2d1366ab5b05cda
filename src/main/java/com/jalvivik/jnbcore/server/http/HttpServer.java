/*
 * Runs a blocking accept loop that hands each incoming plain or SSL connection to a pooled
 * HttpWorker, optionally filtering clients against an IP white list. The constructor reads its
 * settings from JavaSideProperties. start() spawns the worker threads, opens the listening socket
 * and loops until stop() closes the socket. Idle workers wait in the shared threads vector, from
 * which the loop takes one per connection under the vector's monitor. Every exit from start()
 * closes the socket and calls stopWorker() on each worker still in the vector.
 */
package com.jalvivik.jnbcore.server.http;

import com.jalvivik.jnbcore.DebugConstants;
import com.jalvivik.jnbcore.JavaSideProperties;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.PropertiesConstants;
import com.jalvivik.jnbcore.formatters.SerializationException;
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

public final class HttpServer implements Server, PropertiesConstants, DebugConstants, MessageKeys {

	// Default values
	Vector threads = new Vector();
	int timeout = 5000;
	int workers = 5;
	int port = 8085;
	int backlog = 50;
	boolean noDelay = true;
	/**
	 * Counts overflow workers so each gets a distinct thread name; it is only incremented.
	 */
	private int awNumber = 0;
	InetAddress hostIP = null;
	boolean allocateAdditional = true;
	boolean useSSL = false;
	boolean hasWhiteList = false;
	String[][] whiteList = null;
	/**
	 * Addresses that matched once are kept here so later connections from them skip the component
	 * scan; nothing in this class removes entries.
	 */
	Set whiteListCache = Collections.synchronizedSet(new HashSet());
	/**
	 * Set by stop() so that the accept loop can tell a timeout after stopping apart from an
	 * ordinary idle timeout.
	 */
	private boolean isStopped = false;
	private ServerSocket serverSocket = null;


	public HttpServer(JavaSideProperties props) throws ServerException {

		// Read properties

		String timeoutstr = props.getProperty(JSIDE_TIMEOUT);

		// Each setting is looked up under its JSIDE_ key first, then under the plain key. A
		// missing value keeps the field default, and an unparsable number throws ServerException.
		if(timeoutstr == null){
			timeoutstr = props.getProperty(TIMEOUT);
		}

		if (timeoutstr != null) {
			try {
				timeout = Integer.parseInt(timeoutstr);
			} catch (NumberFormatException e) {
				throw new ServerException(Messages.getString("HTTPSERVER_CONSTRUCTOR_1"));
			}
		}

		String workersstr = props.getProperty(JSIDE_WORKERS);

		if(workersstr == null){
			workersstr = props.getProperty(WORKERS);
		}

		if (workersstr != null) {
			try {
				workers = Integer.parseInt(workersstr);
			} catch (NumberFormatException e) {
				throw new ServerException(Messages.getString("HTTPSERVER_CONSTRUCTOR_2"));
			}
		}

		String portstr = props.getProperty(JSIDE_PORT);

		if(portstr == null){
			portstr = props.getProperty(PORT);
		}

		if (portstr != null) {
			try {
				port = Integer.parseInt(portstr);
			} catch (NumberFormatException e) {
				throw new ServerException(Messages.getString("HTTPSERVER_CONSTRUCTOR_2"));
			}
		}

		String backlogstr = props.getProperty(JSIDE_BACKLOG);

		if(backlogstr == null){
			backlogstr = props.getProperty("backlog");
		}

		if (backlogstr != null) {
			try {
				backlog = Integer.parseInt(backlogstr);
			} catch (NumberFormatException e) {
				throw new ServerException(Messages.getString("HTTPSERVER_CONSTRUCTOR_3"));
			}
		}

		String allocateAdditionalstr = props.getProperty(JSIDE_ALLOCATEADDITIONAL);

		if(allocateAdditionalstr == null){
			allocateAdditionalstr = props.getProperty(ALLOCATEADDITIONAL);
		}

		if (allocateAdditionalstr != null) {
			// Values other than true or false, in any case, are ignored and the default is kept.
			if (allocateAdditionalstr.equalsIgnoreCase("true")) allocateAdditional = true;
			else if (allocateAdditionalstr.equalsIgnoreCase("false")) allocateAdditional = false;
		}

		String nodelaystr = props.getProperty(JSIDE_NODELAY);

		if(nodelaystr == null){
			nodelaystr = props.getProperty(NODELAY);
		}

		if (nodelaystr != null) {
			if (nodelaystr.equalsIgnoreCase("true")) noDelay = true;
			else if (nodelaystr.equalsIgnoreCase("false")) noDelay = false;
		}

		String hostipstr = props.getProperty(JSIDE_HOSTIP);
		if (hostipstr != null) {
			try {
				hostIP = InetAddress.getByName(hostipstr);
			} catch (UnknownHostException e) {
				throw new ServerException(Messages.getString("HTTPSERVER_CONSTRUCTOR_4"));
			}
		}

		String ssluse = props.getProperty(JSIDE_USESSL);
		if (ssluse != null) {
			if (ssluse.equalsIgnoreCase("true")) useSSL = true;
			else if (ssluse.equalsIgnoreCase("false")) useSSL = false;
		}

		String wl = props.getProperty(NSIDE_IPWHITELIST);
		if(wl != null && !wl.equals("*") && !wl.equals("::")) {
			hasWhiteList = true;
			String[] list = wl.split(";");
			whiteList = new String[list.length][];
			for(int i = 0; i < list.length; i++) {
				whiteList[i] = list[i].split("[\\.:]");
			}
		}
		else {
			hasWhiteList = false;
			whiteList = null;
		}

	}


	/**
	 * Returns true if ip address matches an entry of the white list.
	 * A '*' component of an entry matches any component of the address.
	 */
	private boolean inWhiteList(String hostAddress) {

		if(whiteListCache.contains(hostAddress)) {
			return true;
		}

		// The address is split on the same delimiters as the entries, so an entry can only match
		// an address with the same number of components.
		String[] address = hostAddress.split("[\\.:]");

		for(int i = 0; i < whiteList.length; i++) {
			// An entry that is a lone * accepts every address.
			if(whiteList[i].length == 1 && ("*".equals(whiteList[i][0]) || "::".equals(whiteList[i][0]))) {
				whiteListCache.add(hostAddress);
				return true;
			}
			else if(address.length == whiteList[i].length) {
				boolean componentOk = true;
				for(int j = 0; j < address.length; j++) {
					if(whiteList[i][j].equals("*")) {
						componentOk = true;
					}
					else if(whiteList[i][j].equals(address[j])) {
						componentOk = true;
					}
					else {
						componentOk = false;
						break;
					}
				}
				if(componentOk) {
					// Add IP to Cache...
					whiteListCache.add(hostAddress);
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Execute in a loop, waiting for connections and allocating a worker
	 * for each connection.
	 */
	public void start() throws ServerException {
		this.serverSocket = null;
		int i = 0;
		try {

			// Create worker thread pool
			for (i = 0; i < workers; i++) {
				HttpWorker w = new HttpWorker(this);
				Thread t = new Thread(w, "worker #" + i);
				t.setDaemon(true);
				t.start();
				threads.addElement(w);
			}

			// Open a listening socket
			if (hostIP != null) {
				if(useSSL)
					serverSocket = SSLServerSocketFactory.getDefault().createServerSocket(port, backlog, hostIP);
				else
					serverSocket = new ServerSocket(port, backlog, hostIP);
			}
			else {
				if(useSSL)
					serverSocket = SSLServerSocketFactory.getDefault().createServerSocket(port, backlog);
				else
					serverSocket = new ServerSocket(port, backlog);
			}

			// Set timeout on this socket to be 5 seconds.
			serverSocket.setSoTimeout(5000);

			// accept() times out every 5 seconds, so the loop can notice isStopped. A timeout when
			// the server has not been stopped just retries.
			while (true) {
				HttpWorker w = null;
				Socket socket = null;
				
				try {
					socket = serverSocket.accept();
				} catch(InterruptedIOException ioe) {
					if(isStopped) {
						while (!threads.isEmpty()) {
							w = (HttpWorker) threads.elementAt(0);
							threads.removeElementAt(0);
							w.stopWorker();
						}

						return;
						
					}
					else {
						continue;
					}
				} catch(SocketException se) {
					// A SocketException, such as the one raised when stop() closes the socket
					// during accept(), ends the loop after stopping the idle workers.
					while (!threads.isEmpty()) {
						w = (HttpWorker) threads.elementAt(0);
						threads.removeElementAt(0);
						w.stopWorker();
					}

					return;
				}

				// Rejected clients are closed without any HTTP response, and close errors are
				// ignored.
				if(hasWhiteList && !inWhiteList(socket.getInetAddress().getHostAddress())) {
					try {
						socket.close();
					}
					catch(Exception should_get_ingored) { }
					continue;
				}

				synchronized (threads) {
					if (threads.isEmpty()) {
						// When every pooled worker is busy and allocateAdditional is set, a
						// one-off worker gets its own new thread and is not taken from the pool.
						if (allocateAdditional) {
							w = new HttpWorker(this);
							w.setSocket(socket);
							new Thread(w, "additional worker #" + awNumber++).start();
						} else {
							// Otherwise the loop blocks in wait(), releasing the vector's monitor,
							// until some thread adds a worker back and notifies on the vector. No
							// further connections are accepted meanwhile.
							while (threads.isEmpty()) {
								threads.wait();
							}
							w = (HttpWorker) threads.elementAt(0);
							threads.removeElementAt(0);
							w.setSocket(socket);
						}
					} else {
						w = (HttpWorker) threads.elementAt(0);
						threads.removeElementAt(0);
						w.setSocket(socket);
					}
				}
			}
		} catch (BindException e) {
			// Remember that the 'port in use' error is NOT the only reason for this exception, but it's the most likely.
			throw new ServerException(Messages.getString("HTTPSERVER_START_1") + "\n" + //$NON-NLS-1$
			Messages.getString("HTTPSERVER_START_2")); //$NON-NLS-1$
		} catch (IOException e) {
			throw new ServerException(Messages.getString("HTTPSERVER_START_3") + " " + e.getMessage()); //$NON-NLS-1$
		} catch (InterruptedException e) {
			// Restores the interrupt flag and returns normally instead of throwing a
			// ServerException.
			Thread.currentThread().interrupt();
		} catch (SerializationException e) {
			throw new ServerException(Messages.getString("HTTPSERVER_START_4")); //$NON-NLS-1$
		} finally { // --- closes ServerSocket serverSocket and stops idle workers when exiting start()
			try {
				if(serverSocket != null) {
					serverSocket.close();
				}
			} catch (IOException e) {
			}
			// Covers exits through exceptions, where the loop's own worker cleanup did not run.
			while (!threads.isEmpty()) {
				((HttpWorker) threads.remove(0)).stopWorker();
			}
		}
	}

	public void stop() {
		// Only flags the server and closes the socket. start() does the worker cleanup on its own
		// thread once its pending accept() fails or times out.
		isStopped = true;

		try {
			if(serverSocket != null) {
				serverSocket.close();
			}
		} catch (IOException e) { }
	}
}
