/*
 * Tests Java-to-.NET calls over the http transport. Setup starts a StandInFixture server with
 * usingMono on and points DotNetSide at it. The tests cover runtime reporting, equality through
 * .NET, unknown-type errors and connection pooling. They also check, through answering, how the
 * client reads replies from a raw socket server that sends a fixed head.
 */
package com.jalvivik.jnbcore;

import static org.junit.Assert.*;

import com.jalvivik.jnbcore.clientTransports.ClientTransportException;
import com.jalvivik.jnbcore.streams.DotNetDataInputStream;
import com.jalvivik.stubs.StandInRunner;
import com.jalvivik.stubs.StandInServer;

import java.io.BufferedInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Java calls .NET over http, against the stand-in .NET side.
 */
public class HttpCallsTest
{
	static final String[] NO_TYPES = new String[0];
	static final Object[] NO_ARGS = new Object[0];
	/**
	 * A status line and header whose %d answering fills with the body length.
	 */
	static final String OK = "HTTP/1.1 200 OK\r\nContent-Length: %d\r\n\r\n";

	@BeforeClass
	public static void startStandIn() throws Exception
	{
		Properties props = StandInFixture.props("http");
		props.setProperty("dotNetSide.usingMono", "true");
		StandInFixture.start(props);
		DotNetSide.init(StandInFixture.write(props).getPath());
	}

	@Test
	public void targetReporterAnswersTheRuntimeVersion()
	{
		// The server started in setup does not report runtime 1.1, unlike the one answering
		// builds.
		assertFalse(TargetReporter.is1_1());
	}

	@Test
	public void proxiesCompareThroughDotNetEquals() throws Exception
	{
		DotNetObjectBase a = TcpCallsTest.newObject();
		DotNetObjectBase b = TcpCallsTest.newObject();
		assertTrue(a.equals(a));
		assertFalse(a.equals(b));
		// Two distinct objects must differ, and their hash codes are expected to differ as well.
		assertNotEquals(a.hashCode(), b.hashCode());
	}

	@Test
	public void unknownTypeThrowsDotNetClassNotFoundException()
	{
		JNBException e = assertThrows(JNBException.class,
			() -> DotNetSide.getCurrentDotNetSideProxy().constructorCall("No.Such.Type", NO_TYPES, NO_ARGS));
		DotNetClassNotFoundException x = assertThrows(DotNetClassNotFoundException.class,
			() -> ExceptionFactory.throwException(e, null));
		// The transport error must map to DotNetClassNotFoundException, with a message that names
		// the missing type.
		assertTrue(x.getMessage(), x.getMessage().contains("No.Such.Type"));
	}

	@Test
	public void twoCallsShareOnePooledConnection() throws Exception
	{
		Properties props = StandInFixture.props("http");
		StandInServer standIn = StandInFixture.start(props);
		IDotNetSideProxy proxy = DotNetSide.getProxy("http", "localhost", props.getProperty("dotNetSide.port"), "pool");
		isOneOne(proxy);
		isOneOne(proxy);
		// The second server counts accepted connections, so two calls on one proxy must leave the
		// count at 1.
		assertEquals(1, standIn.connections);
	}

	@Test
	public void interimContinueIsSkipped() throws Exception
	{
		// The client must skip the interim 100 Continue response and read the 200 that follows.
		assertTrue(isOneOne(answering("HTTP/1.1 100 Continue\r\n\r\n" + OK)));
	}

	@Test
	public void contentLengthThatIsNotANumberThrows() throws Exception
	{
		// A non-numeric Content-Length must surface as ClientTransportException, with the
		// HTTPCLIENTTRANSPORT_GETRESPONSE_2 message at its start.
		ClientTransportException e = assertThrows(ClientTransportException.class,
			() -> isOneOne(answering("HTTP/1.1 200 OK\r\nContent-Length: many\r\n\r\n")));
		assertTrue(e.getMessage().startsWith(Messages.getString("HTTPCLIENTTRANSPORT_GETRESPONSE_2")));
	}

	@Test
	public void usingMonoSendsAgainOnANewConnectionWhenThePooledOneWasClosed() throws Exception
	{
		IDotNetSideProxy proxy = answering(OK);
		isOneOne(proxy);
		// The pause lets the server close the first connection, so the second call finds its
		// pooled connection closed and must send again on a new one.
		Thread.sleep(100);
		assertTrue(isOneOne(proxy));
	}

	static boolean isOneOne(IDotNetSideProxy proxy) throws JNBException
	{
		return proxy.booleanStaticCall("com.jalvivik.jnbcore.TargetReporter", "is1_1", NO_TYPES, NO_ARGS);
	}

	/**
	 * A server on a raw socket that serves one request a connection and closes it: it answers the
	 * given head (%d: the body's length) and the body a stand-in for runtime 1.1 computes.
	 */
	static IDotNetSideProxy answering(String head) throws Exception
	{
		// Port 0 takes any free port, and the backlog of 1 lets one connection wait.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("localhost"));
		Thread t = new Thread(() -> {
			while (true)
			{
				try (Socket s = server.accept())
				{
					DotNetDataInputStream in = new DotNetDataInputStream(new BufferedInputStream(s.getInputStream()));
					String header = "";
					// The head is read byte by byte up to the blank line; the regex then takes the
					// body size from it, so "Content-Length: 42" gives 42.
					while (!header.endsWith("\r\n\r\n"))
					{
						header += (char) in.readUnsignedByte();
					}
					byte[] body = new byte[Integer.parseInt(header.replaceAll("(?s).*Content-Length: (\\d+).*", "$1"))];
					in.read(body);
					// The reply is computed as for runtime 1.1, so isOneOne through this server
					// answers true.
					byte[] reply = new StandInRunner("1.1").run(body);
					OutputStream out = s.getOutputStream();
					// ISO-8859-1 maps each char of the head to exactly one byte.
					out.write(String.format(head, reply.length).getBytes("ISO-8859-1"));
					out.write(reply);
				}
				catch (Exception e)
				{
					// Any failure ends the loop and the thread.
					return;
				}
			}
		});
		// As a daemon, the endless accept loop does not keep the JVM alive after the tests.
		t.setDaemon(true);
		t.start();
		return DotNetSide.getProxy("http", "localhost", Integer.toString(server.getLocalPort()), "raw");
	}
}
