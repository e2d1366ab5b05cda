package com.jalvivik.jnbcore;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Java calls .NET with dotNetSide.useSSL=true, over tcp and over http, against stand-ins serving
 * SSL with a key store made here by the JDK's keytool.
 */
public class SslCallsTest
{
	@BeforeClass
	public static void startStandIns() throws Exception
	{
		File dir = Files.createTempDirectory("standin").toFile();
		dir.deleteOnExit();
		File store = new File(dir, "standin.p12");
		store.deleteOnExit();
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
			"-keyalg", "RSA", "-alias", "standin", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost,ip:127.0.0.1",
			"-keystore", store.getPath(), "-storepass", "standin", "-validity", "2").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		// One file serves as both key store and trust store, so this process trusts its own
		// self-signed certificate.
		for (String name : new String[] {"keyStore", "trustStore"})
		{
			System.setProperty("javax.net.ssl." + name, store.getPath());
			System.setProperty("javax.net.ssl." + name + "Password", "standin");
		}
		Properties tcp = StandInFixture.props("tcp");
		Properties http = StandInFixture.props("http");
		tcp.setProperty("dotNetSide.useSSL", "true");
		http.setProperty("dotNetSide.useSSL", "true");
		StandInFixture.start(tcp);
		StandInFixture.start(http);
		// init takes a file path, so the tcp settings are written out first; the http server is
		// added straight from its Properties.
		DotNetSide.init(StandInFixture.write(tcp).getPath());
		DotNetSide.addServer("https", http);
	}

	static void callsWorkOn(String server) throws Exception
	{
		DotNetSide.setServer(server);
		assertFalse(TargetReporter.is1_1());
		DotNetObjectBase a = TcpCallsTest.newObject();
		assertTrue(a.equals(a));
		assertFalse(a.equals(TcpCallsTest.newObject()));
	}

	/**
	 * Counts live threads whose names start with "Timer-", the default java.util.Timer prefix, so
	 * any other Timer in the JVM is counted too.
	 */
	static int timerThreads()
	{
		int n = 0;
		for (Thread t : Thread.getAllStackTraces().keySet())
		{
			n += t.getName().startsWith("Timer-") ? 1 : 0;
		}
		return n;
	}

	/** Pooled sockets share one timer thread; one left idle past its timeout leaves the pool's tables. */
	@Test
	public void callsWorkOverTcpWithSsl() throws Exception
	{
		callsWorkOn("default");
		int timers = timerThreads();
		callsWorkOn("default");
		// A second round of calls must reuse the existing timer thread rather than start another.
		assertEquals(timers, timerThreads());
		Field timerTable = Class.forName("com.jalvivik.jnbcore.clientTransports.SSLSocketPool").getDeclaredField("timerTable");
		timerTable.setAccessible(true);
		// Waits 5.5 seconds, after which the pool's idle timeout is expected to have emptied the
		// static timerTable.
		Thread.sleep(5500);
		assertEquals(0, ((Map) timerTable.get(null)).size());
	}

	@Test
	public void callsWorkOverHttpWithSsl() throws Exception
	{
		callsWorkOn("https");
	}
}
