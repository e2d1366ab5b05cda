package com.jalvivik.jnbcore;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * The properties of this side: read from a file, or given as an object.
 */
public class JavaSideProperties implements PropertiesConstants, MessageKeys
{
	private static JavaSideProperties instance = null;

	private Properties props;

	public JavaSideProperties(Properties props)
	{
		this.props = props;
	}

	/**
	 * Loads the properties file, which then serves every later getInstance.
	 */
	public static synchronized void setPropsFile(String propsFile) throws JavaSidePropertiesException
	{
		Properties props = new Properties();
		try
		{
			InputStream in = new FileInputStream(propsFile);
			try
			{
				props.load(in);
			}
			finally
			{
				in.close();
			}
		}
		catch (IOException e)
		{
			throw new JavaSidePropertiesException(Messages.getString("JAVASIDEPROPERTIES_SETPROPSFILE") + " " + propsFile);
		}
		instance = new JavaSideProperties(props);
	}

	public static synchronized void setPropsObject(Properties properties)
	{
		instance = new JavaSideProperties(properties);
	}

	public static synchronized boolean isPropsFileSet()
	{
		return instance != null;
	}

	public static synchronized JavaSideProperties getInstance() throws JavaSidePropertiesException
	{
		if (instance == null)
		{
			throw new JavaSidePropertiesException(Messages.getString("JAVASIDEPROPERTIES_GETINSTANCE"));
		}
		return instance;
	}

	/**
	 * The set property of that name, else the system property, else the default.
	 */
	public static String getFromPropertiesOrSystem(String name, String defaultValue)
	{
		String value = null;
		JavaSideProperties jsp = instance;
		if (jsp != null)
		{
			value = jsp.getProperty(name);
		}
		return (value != null) ? value : System.getProperty(name, defaultValue);
	}

	public String getProperty(String name)
	{
		return props.getProperty(name);
	}

	/**
	 * The assemblies of dotNetSide.assemblyList, separated by semicolons; null when not set.
	 */
	public String[] getAssemblyList()
	{
		String list = getProperty(NSIDE_ASSEMBLYLIST);
		if (list == null)
		{
			return null;
		}
		StringTokenizer st = new StringTokenizer(list, ";");
		String[] assemblies = new String[st.countTokens()];
		for (int i = 0; i < assemblies.length; i++)
		{
			assemblies[i] = st.nextToken().trim();
		}
		return assemblies;
	}
}
