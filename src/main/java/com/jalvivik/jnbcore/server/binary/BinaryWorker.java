/*
 * Serves client connections on pooled threads for the tcp server. BinaryServer hands an accepted
 * socket to an idle worker through setSocket, which wakes run. run then has handleClient serve
 * requests through BinaryRequestHandler until the connection times out or fails, and afterwards
 * puts the worker back into the server's shared threads vector. The worker's own monitor guards
 * socket and isStopped, while the vector's monitor guards the pool and wakes a server that is
 * waiting for a free worker.
 */
package com.jalvivik.jnbcore.server.binary;

import com.jalvivik.jnbcore.DebugConstants;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.server.ServerException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Vector;

/**
 * Processes requests (communication sequences) received by the server.
 */
final class BinaryWorker implements Runnable, DebugConstants, MessageKeys {
    BinaryServer binaryServer;
    private Socket socket;
    private boolean isStopped = false;
    /**
     * Looked up by name so that handleClient can recognise SSLException by its exact class; it
     * stays null where that class cannot be loaded, and then no SSL-specific reporting happens.
     */
    static private Class sslExceptionClass;

    static {
    	try {
    		sslExceptionClass = Class.forName("javax.net.ssl.SSLException");
    	} catch (ClassNotFoundException e) {
    		sslExceptionClass = null;
    	}
    }
    
    BinaryWorker(BinaryServer binaryServer) {
        this.binaryServer = binaryServer;
        socket = null;
    }

    final static byte[] EOL = {(byte) '\r', (byte) '\n'};

    /**
     * Nagle's setting is applied before notify so the worker starts with it in place; a failure is
     * thrown to the caller as ServerException.
     */
    synchronized void setSocket(Socket socket) throws ServerException {
        this.socket = socket;
        try {
        	this.socket.setTcpNoDelay(this.binaryServer.noDelay);
        } catch (SocketException e) {
        	throw new ServerException( "SocketException: " + e.getMessage() );
        }
        notify();
    }
    
    synchronized void stopWorker() {
    	isStopped = true;
    	notify();
    }

    public synchronized void run() {
        while (true) {
            // The socket is checked before waiting, so a socket handed in before this thread first
            // reaches wait is served without blocking.
            if (this.socket == null) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    continue;
                }
            }
            // stopWorker needs this monitor, which run releases only inside wait, so a stop takes
            // effect once the worker is idle again and has woken here.
            if (isStopped) return;
            try {
                handleClient();
            } catch (Exception e) {
                System.out.println( Messages.getString("BINARYWORKER_RUN_1") );
                System.out.println( Messages.getString("BINARYWORKER_RUN_2"));
                System.out.println();
                e.printStackTrace();
            }
            this.socket = null;
            Vector pool = binaryServer.threads;
            synchronized (pool) {
                // return to the pool only while it is below its configured size
                if (pool.size() >= binaryServer.workers) {
                    break;
                }
                pool.addElement(this);
                // Wakes the accepting thread when it is waiting for a free worker because
                // allocateAdditional is false; a worker that finds the pool already at its size,
                // for example 5 of 5, breaks instead and its thread ends.
                pool.notify();
            }
        }
    }

    void handleClient() throws IOException {
        BufferedInputStream is = new BufferedInputStream(this.socket.getInputStream(), 4096);
        OutputStream os = new BufferedOutputStream(this.socket.getOutputStream(), 4096);
        boolean sslErrorReported = false;
        try {
            // The read timeout bounds how long an idle connection holds this worker; when it
            // expires, the InterruptedIOException below ends the loop without a report.
            this.socket.setSoTimeout(this.binaryServer.timeout);
            this.socket.setTcpNoDelay(this.binaryServer.noDelay);
            while (true) {
                // Each pass serves one request with a new handler and flushes its reply; the loop
                // ends only by exception.
                new  BinaryRequestHandler(this.binaryServer).handleRequest(is, os);
                os.flush();
            }
        } catch (SocketException ie) {
        } catch (InterruptedIOException ie) {
        } catch (Exception e) {
            // An exact class match, so SSLException subclasses fall to the stack-trace branch; a
            // SocketException cause means the peer dropped the connection and is not reported.
            if (sslExceptionClass != null && e.getClass().equals(sslExceptionClass)) {
                Throwable c = e.getCause();
                if (c != null && c instanceof SocketException) {
                    // connection was closed by the peer
                } else {
                    Throwable reported = (c != null) ? c : e;
                    System.err.println( Messages.getString("BINARYWORKER_HANDLECLIENT_1"));
                    System.err.println( Messages.getString("BINARYWORKER_HANDLECLIENT_2") + " " + 
                    		reported.getClass().getName() + ": " + reported.getMessage());
                    sslErrorReported = true;
                }
            } else {
                System.out.println( Messages.getString("BINARYWORKER_HANDLECLIENT_3"));
                e.printStackTrace();
            }
        } finally {
            try {
                try {
                    os.flush();
                } finally {
                    // Flushing and closing can throw again on SSL. The flag keeps an error already
                    // printed above from being printed twice. A failed flush still closes.
                    this.socket.close();
                }
            } catch (SocketException ie) {
            } catch (Exception e) {
                if (sslExceptionClass != null && e.getClass().equals(sslExceptionClass)) {
                    Throwable c = e.getCause();
                    if (c != null && c instanceof SocketException) {
                        // connection was closed by the peer
                    } else {
                        // A SocketException two causes deep is also treated as a peer close.
                        Throwable c1 = (c != null) ? c.getCause() : null;
                        if (c1 != null && c1 instanceof SocketException) {
                            // connection was closed by the peer
                        } else if (!sslErrorReported) {
                            Throwable reported = (c != null) ? c : e;
                            System.err.println( Messages.getString("BINARYWORKER_HANDLECLIENT_1"));
                            System.err.println( Messages.getString("BINARYWORKER_HANDLECLIENT_2") + " " + 
                            		reported.getClass().getName() + ": " + reported.getMessage());
                        }
                    }
                }
            }
        }
    }
}
