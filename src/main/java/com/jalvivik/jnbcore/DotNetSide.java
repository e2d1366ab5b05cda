package com.jalvivik.jnbcore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The primary gateway for using .NET classes,
 * variables, objects and methods from within your
 * Java code.
 */

public class DotNetSide implements PropertiesConstants, MessageKeys
{
	/**
	 * Prevents creation of an instance of the class.
	 */

	private DotNetSide()
	{
	}


	/**
	 * Initializes the proxy-system should be called first during
	 * program execution. A properties file is specified as a
	 * parameter. See the .NETSide documentation for the properties that
	 * are supported.
	 * 
	 * @param propsFile A properties file used for configuration enabling
	 * net-to-Java access
	 */

	public static void init(String propsFile) throws DotNetSideException
	{
		try
		{
			JavaSideProperties.setPropsFile(propsFile);
			// Set before init_common runs, because getProxy("default") inside it throws unless
			// this flag is already true.
			initWasCalled = true;
			init_common();
		}
		catch (JavaSidePropertiesException e)
		{
			throw new DotNetSideException(Messages.getString("DOTNETSIDE_INIT") + " " + e.getMessage());
		}
	}


	/**
	 * Initializes the proxy-system should be called first during
	 * program execution. A Properties object is specified as a
	 * parameter.  See the .NETSide documentation for the properties that
	 * are supported.
	 * 
	 * @param properties The properties object used for configuration enabling
	 * net-to-Java access
	 */

	public static void init(Properties properties) throws DotNetSideException
	{
		try
		{
			JavaSideProperties.setPropsObject(properties);
			initWasCalled = true;
			init_common();
		}
		catch (JavaSidePropertiesException e)
		{
			throw new DotNetSideException(Messages.getString("DOTNETSIDE_INIT") + " " + e.getMessage());
		}
	}

	private static void init_common() throws JavaSidePropertiesException
	{
		// Set package variables based on properties

		JavaSideProperties jprops = JavaSideProperties.getInstance();
		m_host = jprops.getProperty(NSIDE_HOST);
		m_serverType = jprops.getProperty(NSIDE_SERVERTYPE);
		// The type is compared to "sharedmem" ignoring case. That type needs no port and registers
		// no default server here. A missing type is an error.
		if ((m_serverType != null) && (!m_serverType.toLowerCase().equals("sharedmem")))
		{
			String temp = jprops.getProperty(NSIDE_PORT);
			try
			{
				// A missing port arrives here as null, and parseInt rejects it just like a
				// non-numeric value, so both cases give the same error.
				m_port = Integer.parseInt(temp);
			}
			catch (NumberFormatException e)
			{
				throw new JavaSidePropertiesException(Messages.getString("DOTNETSIDE_INIT_COMMON_1"));
			}
			// Only configurations other than sharedmem put a "default" entry in the server table
			// here.
			addDefaultServer(getProxy("default"));
		}
		else if (m_serverType == null)
		{
			throw new JavaSidePropertiesException(Messages.getString("DOTNETSIDE_INIT_COMMON_2"));
		}
	}

	/**
	 * Disposes all created proxy objects that still exist. Equivalent to calling
	 * dispose() every created proxy object.
	 */ 

	public static void disposeAll()
	{
		DotNetObjectBase.disposeAll();
	}

	/**
	 * Creates a proxy for the configured server settings.
	 * 
	 * @param serverId The name of the server
	 * @return A proxy for access to the .NETSide server
	 */

	static IDotNetSideProxy getProxy(String serverId) throws DotNetSideException
	{
		if (!initWasCalled)
		{
			throw new DotNetSideException(Messages.getString("DOTNETSIDE_GETPROXY_1"));
		}
		return new DotNetSideProxy(m_serverType, m_host, m_port, serverId);	
	}


	/**
	 * Creates a proxy for the given server settings.
	 * 
	 * @param serverType The server type
	 * @param host The host of the server
	 * @param strPort The port of the server
	 * @param serverId The name of the server
	 * @return A proxy for access to the .NETSide server
	 */

	static IDotNetSideProxy getProxy(String serverType, String host, String strPort, String serverId)
	{
		// Unlike getProxy(String), this does no init check. A null or non-numeric port throws
		// NumberFormatException without wrapping it.
		int port = Integer.parseInt(strPort);
		return new DotNetSideProxy(serverType, host, port, serverId);
	}


	static void addDefaultServer(IDotNetSideProxy defaultProxy)
	{
		serverTable.put("default", defaultProxy);
		// The table entry is always replaced. The default becomes the global current server only
		// if no server was set before, so an earlier setServer choice keeps precedence.
		if (!serverIsSet)
		{
			currentGlobalDotNetSideProxy = defaultProxy;
			serverIsSet = true;	
		}
	}


	private static Properties getProperties(String propFilePath)
	{
		try
		{
			Properties props = new Properties();

			if (propFilePath == null)
				throw new DotNetSideException(Messages.getString("DOTNETSIDE_GETPROPERTIES_1"));

			// The canonical path is resolved before the existence check. An IOException from
			// either step is rewrapped with the original cause.
			File configFile = new File(propFilePath).getCanonicalFile();
			if (!configFile.exists())
				throw new DotNetSideException(Messages.getString("DOTNETSIDE_GETPROPERTIES_2") + " " + propFilePath);
			InputStream sis = new BufferedInputStream(new java.io.FileInputStream(configFile));
			try
			{
				props.load(sis);
			}
			finally
			{
				sis.close();
			}
			return props;
		}
		catch (java.io.IOException e)
		{
			throw new DotNetSideException(Messages.getString("DOTNETSIDE_GETPROPERTIES_3") + " " + propFilePath, e);
		}
	}

	/**
	 * Add definition for external server to server table.
	 * 
	 * @param name The name of the server being added. 
	 * @param propertiesFile The name of the properties file of the server's deployment.
	 */

	public static void addServer(String name, String propertiesFile)
	{
		// Properties are loaded before any name check, so a missing file fails even when the name
		// is a duplicate.
		DotNetSide.addServer(name, DotNetSide.getProperties(propertiesFile));
	}


	/**
	 * Add definition for external server to server table.
	 * 
	 * @param name The name of the server being added. 
	 * @param properties The properties of the server's deployment.
	 */

	public static void addServer(String name, Properties properties)
	{
		// can't use an existing name or the default name

		if (serverTable.containsKey(name))
		{	
			throw new DotNetSideException(Messages.getString("DOTNETSIDE_ADDSERVER_1") + " " + name);
		}
		// The duplicate check runs first, so once "default" is registered, adding it again gives
		// the duplicate message instead of this one.
		if ("default".equals(name))
		{	
			throw new DotNetSideException(Messages.getString("DOTNETSIDE_ADDSERVER_2"));
		}

		// create proxy and add to table

		IDotNetSideProxy defaultProxy =
			DotNetSide.getProxy(
				properties.getProperty(NSIDE_SERVERTYPE),
				properties.getProperty(NSIDE_HOST),
				properties.getProperty(NSIDE_PORT),
				name);
		// A bad port fails in getProxy before this put, so a failed add leaves no table entry.
		serverTable.put(name, defaultProxy);
	}


	/**
	 * Set current server.
	 * 
	 * @param name The name of the server being set to current.
	 */

	public static void setServer(String name)
	{
		setServer(name, true);
	}


	/**
	 * Set current server.
	 * 
	 * @param name The name of the server being set to current.
	 * @param isGlobal If true, the new current server is global so all subsequent
	 * new proxy objects are .NET Side objects living in this server.  If false, the
	 * new current server is set only for this thread and thus only subsequent new
	 * proxy objects created within this thread are .NET Side objects living in
	 * this server.
	 */

	public static void setServer(String name, boolean isGlobal)
	{
		IDotNetSideProxy tempProxy;

		tempProxy = (IDotNetSideProxy) serverTable.get(name);
		if (tempProxy != null)
		{
			if (isGlobal)
			{
				// change global

				synchronized (threadProxyMapLock)
				{
					// Clearing every per-thread mapping makes all threads use the new global
					// server, including threads that had chosen one locally. Setting the flag to
					// false lets lookups skip the map.
					checkThreadProxyMap = false;
					threadProxyMap.clear();
					currentGlobalDotNetSideProxy = tempProxy;
				}
			}
			else
			{
				// add to thread mapping
				synchronized (threadProxyMapLock)
				{
					// The key is the Thread object. The mapping lasts until the next global
					// setServer clears it.
					threadProxyMap.put(Thread.currentThread(), tempProxy);
					checkThreadProxyMap = true;
				}
			}
		}
		else
			throw new DotNetSideException(Messages.getString("DOTNETSIDE_SETSERVER") + " " + name);
		// Reached only on success, and also for thread-local choices, so a later addDefaultServer
		// will not replace the global current server.
		serverIsSet = true;
	}

	/**
	 * Reset current server to the default server. Global.
	 */

	public static void resetDefaultServer()
	{
		resetDefaultServer(true);
	}


	/**
	 * Reset current server to the default server.
	 * 
	 * @param isGlobal If true, the new current server is global so all subsequent
	 * new proxy objects are .NET Side objects living in this server.  If false, the
	 * new current server is set only for this thread and thus only subsequent new
	 * proxy objects created within this thread are .NET Side objects living in
	 * this server.
	 */

	public static void resetDefaultServer(boolean isGlobal)
	{
		// Throws if "default" is not in the table, for example when init_common took the sharedmem
		// branch and nothing else added it.
		setServer("default", isGlobal);
	}

	/**
	 * Name of the current server.
	 */

	public static String currentServer()
	{
		return getCurrentDotNetSideProxy().getName();
	}

	/**
	 * Name of the server in which a .NET Side object is bound.
	 */

	public static String boundServer(Object jsp)
	{
		String retVal;

		// Only DotNetObjectBase instances carry a bound server. Any other object, and null, is
		// rejected.
		if ((jsp == null) || (!(jsp instanceof DotNetObjectBase)))
			throw new DotNetSideException(Messages.getString("DOTNETSIDE_BOUNDSERVER"));
		retVal = ((DotNetObjectBase) jsp).myDotNetSideProxy.getName();
		return retVal;
	}


	/**
	 * The following is used to obtain a proxy for access to the .NETSide server.
	 * For internal use, not from the public API.
	 * 
	 * @return A proxy for access to the .NETSide server
	 */

	static IDotNetSideProxy getCurrentDotNetSideProxy()
	{
		IDotNetSideProxy retVal;
		synchronized (threadProxyMapLock)
		{
			// A per-thread choice wins. Threads without one fall back to the global server, which
			// is null if no server was ever set.
			if (checkThreadProxyMap)
			{
				retVal = (IDotNetSideProxy) threadProxyMap.get(Thread.currentThread()); 
				if (retVal == null)
				{
					retVal = currentGlobalDotNetSideProxy;
				}
			}
			else
			{
				retVal = currentGlobalDotNetSideProxy;
			}
		}
		return retVal;
	}


	/**
	 * threadProxyMap and checkThreadProxyMap are read and written only while holding
	 * threadProxyMapLock.
	 */
	private static Hashtable threadProxyMap = new Hashtable();
	private static boolean checkThreadProxyMap = false;
	private static boolean initWasCalled = false;
	private static Hashtable serverTable = new Hashtable();
	private static boolean serverIsSet = false;
	private static Object threadProxyMapLock = new Object();
	private static IDotNetSideProxy currentGlobalDotNetSideProxy;
	private static IDotNetSideProxy dotNetSideProxy;
	private static String m_host, m_serverType;
	private static int m_port;

	
	/**
	 * Returns whether the default server is up and running.
	 * 
	 * @return true if server is running, false otherwise.
	 */
	
	public static boolean isAlive()
	{
		// Throws rather than returning false when "default" is not registered.
		return isAlive("default");
	}
	
	
	/**
	 * Returns whether a specific server is up and running.
	 * 
	 * @return true if server is running, false otherwise.
	 */
	
	public static boolean isAlive(String serverName)
	{
		IDotNetSideProxy theProxy;
		
		theProxy = (IDotNetSideProxy) serverTable.get(serverName);
		// An unknown name throws. Any Throwable from poll, including an Error, means not alive.
		if (theProxy != null)
		{
			try
			{
				theProxy.poll();
				return true;
			}
			catch (Throwable th)
			{
				return false; 
			}
		}
		else
			throw new DotNetSideException(Messages.getString("DOTNETSIDE_ISALIVE") + " " + serverName);
	}
}
