package com.jalvivik.jnbcore.clientTransports;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * basic pooling package of SSLSockets.
 */
abstract class SSLSocketPool {

	private static ArrayList socketPoolTable = new ArrayList();
	private static Hashtable timerTable = new Hashtable();
	private static Object objectLock = new Object();

	private final static long SELF_DESTRUCT_TIMEOUT = 5000;

	private static final SocketFactory sslSocketFactory =
		SSLSocketFactory.getDefault();

	private static final String[] enabledProtocols =
		{ "SSLv2Hello", "TLSv1", "SSLv3" };
	
	private SSLSocketPool() {
	}

	public static Socket getSocket(InetAddress addr, int port)
		throws IOException {

		SSLSocket theSocket = null;

		synchronized (objectLock) {

			theSocket = lookup(addr, port);

			if (theSocket != null) {
				// an entry in the pool for that port

				SelfDestructTask t =
					(SelfDestructTask) timerTable.remove(theSocket);

				try {
					remove(theSocket); // change status to used.
					t.cancel(); // stop the timer
					theSocket.getInputStream();
				} catch (IOException e) {
					try {
						theSocket.close();
					} catch (IOException e1) {
					}
					theSocket =
						(SSLSocket) sslSocketFactory.createSocket(addr, port);
				}

				return theSocket;
			} else {
				// no entry in the pool for that address and port; open a new one

				return sslSocketFactory.createSocket(addr, port);
			}
		}
	}

	private static SSLSocket lookup(InetAddress addr, int port) {

		for (int x = 0; x < socketPoolTable.size(); x++) {

			SSLSocket entry = (SSLSocket) socketPoolTable.get(x);

			if ((entry.getInetAddress() == addr) && (entry.getPort() == port)) {
				return entry;
			}
		}

		return null;

	}

	private static boolean remove(Socket proposedSocket) {

		for (int x = 0; x < socketPoolTable.size(); x++) {

			Socket entry = (Socket) socketPoolTable.get(x);

			if (proposedSocket == entry) {
				socketPoolTable.remove(x);
				return true;
			}
		}

		return false;

	}

	public static void release(Socket proposedSocket) {
		// there is a five second timeout on releasing the socket, after which 
		// we will close and discard it.

		synchronized (objectLock) {

			SelfDestructTask t = new SelfDestructTask(proposedSocket);

			socketPoolTable.add(proposedSocket);

			timerTable.put(proposedSocket, t);
		}

	}

	private static class SelfDestructTask extends TimerTask {

		private static Timer selfDestructTimer = new Timer(true);

		private Socket theSocket = null;

		public SelfDestructTask(Socket which) {
			theSocket = which;
			selfDestructTimer.schedule(this, SELF_DESTRUCT_TIMEOUT);

		}

		public void run() {

			synchronized (objectLock) {

				// the socket was not taken back out of the pool in time, so close it.

				if (remove(theSocket)) {
					timerTable.remove(theSocket);
					try {
						theSocket.close();
						theSocket = null;
					} catch (IOException e) {
					}
				}
			}
		}
	}

};
