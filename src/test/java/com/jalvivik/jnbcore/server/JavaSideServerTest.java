package com.jalvivik.jnbcore.server;

import static org.junit.Assert.*;

import com.jalvivik.jnbcore.JavaSideProperties;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.formatters.binary.BinaryFormatter;
import com.jalvivik.jnbcore.formatters.binary.BinaryRequestConstants;
import com.jalvivik.jnbcore.streams.DotNetDataOutputStream;
import com.jalvivik.stubs.StandInClient;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * .NET calls Java: the Java side server, sent requests by the stand-in client.
 */
public class JavaSideServerTest
{
	/**
	 * Settings of the shared server started by ServerMain; the tests that use it connect with
	 * these.
	 */
	static Properties tcp;

	/** A tcp server started by ServerMain from a properties file; a keystore for SSL. */
	@BeforeClass
	public static void start() throws Exception
	{
		tcp = props("tcp");
		File file = File.createTempFile("javaside", ".properties");
		file.deleteOnExit();
		try (OutputStream out = new FileOutputStream(file))
		{
			tcp.store(out, null);
		}
		// A daemon thread, so a ServerMain that never returns does not keep the JVM alive after
		// the tests.
		Thread t = new Thread(() -> ServerMain.main(new String[] {file.getPath()}));
		t.setDaemon(true);
		t.start();

		// Store and key passwords are both changeit, and the same file acts as key store and trust
		// store.
		String keystore = Files.createTempDirectory("javaside") + "/keystore.p12";
		assertEquals(0, new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "javaside",
			"-keyalg", "RSA", "-dname", "CN=localhost", "-keystore", keystore, "-storetype", "PKCS12",
			"-storepass", "changeit", "-keypass", "changeit").inheritIO().start().waitFor());
		for (String store : new String[] {"keyStore", "trustStore"})
		{
			System.setProperty("javax.net.ssl." + store, keystore);
			System.setProperty("javax.net.ssl." + store + "Password", "changeit");
		}
	}

	static Properties props(String type, String... more) throws Exception
	{
		Properties props = new Properties();
		props.setProperty("javaSide.serverType", type);
		props.setProperty("javaSide.hostIP", "127.0.0.1");
		try (ServerSocket s = new ServerSocket(0))
		{
			props.setProperty("javaSide.port", Integer.toString(s.getLocalPort()));
		}
		for (int i = 0; i < more.length; i += 2)
		{
			props.setProperty(more[i], more[i + 1]);
		}
		return props;
	}

	static StandInClient client(Properties props)
	{
		// SSL is used only when useSSL is exactly "true"; absent or any other value means plain.
		return new StandInClient(props.getProperty("javaSide.serverType"), "localhost",
			Integer.parseInt(props.getProperty("javaSide.port")), "true".equals(props.getProperty("javaSide.useSSL")));
	}

	/** Polls until the server listens; answers the reply. */
	static String poll(StandInClient client) throws InterruptedException
	{
		// Retries up to 100 times, 50 ms apart (about 5 seconds), while the reply reports a
		// ConnectException, because the server thread may not be listening yet. The last reply is
		// answered either way.
		String reply = client.send("POLL");
		for (int i = 0; i < 100 && reply.contains("ConnectException"); i++)
		{
			Thread.sleep(50);
			reply = client.send("POLL");
		}
		return reply;
	}

	static Thread serve(Server server)
	{
		Thread t = new Thread(() -> {
			try
			{
				server.start();
			}
			catch (ServerException e)
			{
				// ServerException is checked, so it is wrapped to leave the Runnable lambda.
				throw new RuntimeException(e);
			}
		});
		t.start();
		return t;
	}

	static void stop(Server server, Thread t) throws InterruptedException
	{
		server.stop();
		// Waits up to 7 seconds for start to return after stop; a thread still alive fails the
		// test.
		t.join(7000);
		assertFalse(t.isAlive());
	}

	/** The object id of a reply "ref ID CLASS". */
	static String id(String reply)
	{
		// For "ref 12 java.util.ArrayList" this gives "12"; a reply without a space throws
		// ArrayIndexOutOfBoundsException.
		return reply.split(" ")[1];
	}

	@Test
	public void tcpServesCallsOnJavaObjects() throws Exception
	{
		StandInClient c = client(tcp);
		// POLL answers "null" once the server is reachable.
		assertEquals("null", poll(c));
		String list = id(c.send("NEW java.util.ArrayList"));
		assertEquals("true", c.send("VIRTUAL_CALL " + list + " add java.lang.Object=a"));
		c.send("VIRTUAL_CALL " + list + " add java.lang.Object=b");
		assertEquals("2", c.send("VIRTUAL_CALL " + list + " size"));
		String iterator = id(c.send("VIRTUAL_CALL " + list + " iterator"));
		assertEquals("a", c.send("VIRTUAL_CALL " + iterator + " next"));
		assertEquals("4", c.send("STATIC_CALL java.lang.Math max int=3 int=4"));
		String point = id(c.send("NEW java.awt.Point int=3 int=4"));
		assertEquals("3", c.send("GET_PROPERTY " + point + " x"));
		assertEquals("value java.awt.Point java.awt.Point[x=3,y=4]", c.send("GET_VALUE " + point));
		// 100000 characters, enough for the server's reply to be expected compressed.
		String large = "a".repeat(100000);
		assertEquals(large, c.send("NEW java.lang.String string=" + large));
		assertTrue(c.lastReplyCompressed);
		c.close();
	}

	@Test
	public void httpServesCallsOverSsl() throws Exception
	{
		Properties props = props("http", "javaSide.useSSL", "true");
		Server server = ServerFactory.createServer("http", new JavaSideProperties(props), false);
		Thread t = serve(server);
		StandInClient c = client(props);
		assertEquals("null", poll(c));
		String list = id(c.send("NEW java.util.ArrayList"));
		assertEquals("true", c.send("VIRTUAL_CALL " + list + " add java.lang.Object=a"));
		assertEquals("1", c.send("VIRTUAL_CALL " + list + " size"));
		c.close();
		stop(server, t);
	}

	@Test
	public void thrownExceptionsBecomeExceptionReplies() throws Exception
	{
		StandInClient c = client(tcp);
		poll(c);
		String list = id(c.send("NEW java.util.ArrayList"));
		// After RELEASE the id names no object, so the next call on it must come back as an
		// exception reply.
		c.send("RELEASE " + list);
		assertTrue(c.send("VIRTUAL_CALL " + list + " size").matches("exception java.lang.IllegalArgumentException \\(id \\d+\\): "
			+ Messages.getString("REQUESTEXECUTOR_NOOBJECT") + " " + list));
		assertTrue(c.send("STATIC_CALL com.example.Missing run").matches("exception java.lang.ClassNotFoundException \\(id \\d+\\): com.example.Missing"));
		String thrown = c.send("STATIC_CALL java.lang.Integer parseInt string=x");
		assertTrue(thrown.startsWith("exception java.lang.NumberFormatException (id "));
		// The exception reply carries an id for the thrown Java object, and the regex pulls it out
		// so its message property can be read like any object's.
		assertEquals("For input string: \"x\"", c.send("GET_PROPERTY " + thrown.replaceAll(".*\\(id (\\d+)\\).*", "$1") + " message"));
		c.close();
	}

	@Test
	public void whitelistAdmitsOrClosesUnanswered() throws Exception
	{
		// Each case pairs a whitelist pattern with the expected start of the reply. The loopback
		// client matches 127.0.0.* and is served, while 10.*.*.* leaves the connection closed
		// without an answer.
		String[][] cases = {{"127.0.0.*", "null"}, {"10.*.*.*", "closed: "}};
		for (String[] wl : cases)
		{
			Properties props = props("tcp", "dotNetSide.ipWhitelist", wl[0]);
			Server server = ServerFactory.createServer("tcp", new JavaSideProperties(props), false);
			Thread t = serve(server);
			assertTrue(poll(client(props)).startsWith(wl[1]));
			stop(server, t);
		}
	}

	@Test
	public void oneWorkerServesTwoClientsInTurn() throws Exception
	{
		// One worker and no extra allocation, so a second connection has to wait until the first
		// client closes.
		Properties props = props("tcp", "javaSide.workers", "1", "javaSide.allocateAdditional", "false");
		Server server = ServerFactory.createServer("tcp", new JavaSideProperties(props), false);
		Thread t = serve(server);
		StandInClient first = client(props);
		StandInClient second = client(props);
		assertEquals("null", poll(first));
		FutureTask<String> reply = new FutureTask<>(() -> second.send("POLL"));
		new Thread(reply).start();
		// Half a second, within which the second POLL would have been answered had a worker been
		// free.
		Thread.sleep(500);
		assertFalse(reply.isDone());
		first.close();
		assertEquals("null", reply.get(5, TimeUnit.SECONDS));
		second.close();
		stop(server, t);
	}

	/** The sockets this process holds open. */
	static Set<String> openSockets() throws Exception
	{
		// Reads the link of each /proc/self/fd entry and keeps those starting with "socket:", so
		// this relies on a /proc file system.
		Set<String> sockets = new HashSet<>();
		for (File fd : new File("/proc/self/fd").listFiles())
		{
			try
			{
				sockets.add(Files.readSymbolicLink(fd.toPath()).toString());
			}
			catch (IOException e)
			{
				// the listing's own descriptor, closed by now
			}
		}
		sockets.removeIf(name -> !name.startsWith("socket:"));
		return sockets;
	}

	@Test
	public void aClientThatDropsBeforeTheReplyHasItsSocketClosed() throws Exception
	{
		StandInClient c = client(tcp);
		poll(c);
		// The polling connection is closed and given time to settle, so the baseline excludes its
		// socket.
		c.close();
		Thread.sleep(500);
		Set<String> before = openSockets();
		// A raw binary STATIC_CALL to Thread.sleep(500) keeps the server busy while the client
		// disconnects.
		BinaryFormatter.Request req = new BinaryFormatter.Request(BinaryRequestConstants.STATIC_CALL);
		req.className = "java.lang.Thread";
		req.memberName = "sleep";
		req.paramTypes = new String[] {"long"};
		req.args = new Object[] {500L};
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		BinaryFormatter.writeRequest(body, req);
		Socket s = new Socket("localhost", Integer.parseInt(tcp.getProperty("javaSide.port")));
		DotNetDataOutputStream out = new DotNetDataOutputStream(s.getOutputStream());
		// The frame is the JNB70 marker, then the body length as an int, then the body.
		out.write("JNB70".getBytes());
		out.writeInt(body.size());
		out.write(body.toByteArray());
		out.flush();
		Thread.sleep(100);
		// Linger 0 makes close reset the connection instead of closing gracefully, so the server's
		// reply goes to a dead peer.
		s.setSoLinger(true, 0);
		s.close();
		Set<String> left = openSockets();
		left.removeAll(before);
		// Polls up to 50 times, 100 ms apart (about 5 seconds), for every socket opened since the
		// baseline to close.
		for (int i = 0; i < 50 && !left.isEmpty(); i++)
		{
			Thread.sleep(100);
			left = openSockets();
			left.removeAll(before);
		}
		assertEquals(Collections.emptySet(), left);
	}

	@Test
	public void settingsThatAreNotNumbersFailWithTheirMessage() throws Exception
	{
		// Each case names the server type, the setting given the non-number "x", and the message
		// key the factory must report.
		String[][] cases = {{"tcp", "javaSide.timeout", "BINARYSERVER_CONSTRUCTOR_1"}, {"tcp", "javaSide.port", "BINARYSERVER_CONSTRUCTOR_3"},
			{"http", "javaSide.timeout", "HTTPSERVER_CONSTRUCTOR_1"}, {"http", "javaSide.port", "HTTPSERVER_CONSTRUCTOR_2"}};
		for (String[] c : cases)
		{
			try
			{
				ServerFactory.createServer(c[0], new JavaSideProperties(props(c[0], c[1], "x")), false);
				fail(c[1]);
			}
			catch (ServerFactoryException e)
			{
				assertEquals(Messages.getString(c[2]), e.getMessage());
			}
		}
	}
}
