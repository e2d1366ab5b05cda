package com.jalvivik.jnbcore.clientTransports;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * basic pooling package of plain sockets, the twin of SSLSocketPool.
 */
abstract class SocketPool {

	private static ArrayList socketPoolTable = new ArrayList();
	private static Hashtable timerTable = new Hashtable();
	private static Object objectLock = new Object();

	private final static long SELF_DESTRUCT_TIMEOUT = 5000;

	private SocketPool() {
	}

	public static Socket getSocket(InetAddress addr, int port)
		throws IOException {

		synchronized (objectLock) {

			Socket theSocket = lookup(addr, port);

			if (theSocket == null) {
				// no entry in the pool for that address and port; open a new one
				return new Socket(addr, port);
			}
			SelfDestructTask t = (SelfDestructTask) timerTable.remove(theSocket);
			remove(theSocket); // change status to used.
			t.cancel(); // stop the timer
			return theSocket;
		}
	}

	/**
	 * Closes a socket that failed and opens a new one to the same address and port.
	 */
	public static Socket reset(Socket oldSocket) throws IOException {
		try {
			oldSocket.close();
		} catch (IOException e) {
		}
		return new Socket(oldSocket.getInetAddress(), oldSocket.getPort());
	}

	private static Socket lookup(InetAddress addr, int port) {

		for (int x = 0; x < socketPoolTable.size(); x++) {

			Socket entry = (Socket) socketPoolTable.get(x);

			if (entry.getInetAddress().equals(addr) && (entry.getPort() == port)) {
				return entry;
			}
		}

		return null;
	}

	private static boolean remove(Socket proposedSocket) {
		return socketPoolTable.remove(proposedSocket);
	}

	public static void release(Socket proposedSocket) {
		// there is a five second timeout on releasing the socket, after which
		// we will close and discard it.

		synchronized (objectLock) {
			socketPoolTable.add(proposedSocket);
			timerTable.put(proposedSocket, new SelfDestructTask(proposedSocket));
		}
	}

	private static class SelfDestructTask extends TimerTask {

		private static Timer selfDestructTimer = new Timer(true);

		private Socket theSocket;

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
					} catch (IOException e) {
					}
				}
			}
		}
	}
}
