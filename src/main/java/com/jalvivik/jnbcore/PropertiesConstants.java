/*
 * Holds the property key names, with default values for some of them, that the bridge's
 * configuration uses. The dotNetSide keys are read by DotNetSide when it initializes and when it
 * adds servers. Keys fall into three groups: those prefixed javaSide., unprefixed short names, and
 * those prefixed dotNetSide.
 */
package com.jalvivik.jnbcore;

/**
 * A set of constants for property names, for internal use.
 */

public interface PropertiesConstants
{

	/**
	 * Keys under the javaSide. prefix; where a setting has a default, the *_DEFAULT constant right
	 * after its key holds it as a String.
	 */
	public static final String JSIDE_SERVERTYPE = "javaSide.serverType";
	public static final String JSIDE_WORKERS = "javaSide.workers";
	public static final String JSIDE_TIMEOUT = "javaSide.timeout";
	public static final String JSIDE_PORT = "javaSide.port";
	public static final String JSIDE_BACKLOG = "javaSide.backlog";
	public static final String JSIDE_ALLOCATEADDITIONAL = "javaSide.allocateAdditional";
	public static final String JSIDE_NODELAY = "javaSide.nodelay";
	public static final String JSIDE_SINGLETON = "javaSide.singleton";
	public static final String JSIDE_SINGLETONFACTORYMETHOD = "javaSide.singletonFactoryMethod";
	public static final String JSIDE_HOSTIP = "javaSide.hostIP";
	public static final String JSIDE_USESSL = "javaSide.useSSL";
	public static final String JSIDE_NOCOMPRESS = "javaSide.noCompress";
	public static final String JSIDE_RELEASEDLAY = "javaSide.releaseDelay";
	public static final String JSIDE_RELEASEDLAY_DEFAULT = "2000";
	public static final String JSIDE_CLEANUPDELAY = "javaSide.cleanupDelay";
	public static final String JSIDE_CLEANUPDELAY_DEFAULT = "0";
	/**
	 * The same default as JSIDE_CLEANUPDELAY_DEFAULT but as an int, so code needing a number can
	 * use it without parsing "0".
	 */
	public static final int JSIDE_CLEANUPDELAY_DEFAULT_INT = 0;
	public static final String JSIDE_APPSERV_URL = "javaSide.appServerUrl";
	public static final String JSIDE_APPSERV_CNTXTFACTORY = "javaSide.appServerContextFactory";
	public static final String JSIDE_APPSERV_SECPRINCIPAL = "javaSide.appServerSecurityPrincipal";
	public static final String JSIDE_APPSERV_SECCREDS = "javaSide.appServerSecurityCredentials";
	public static final String JSIDE_APPSERV_PROPERTY = "javaSide.appServerJNDIProperty";
	public static final String JSIDE_PROXYBRIDGEMETHODS = "javaSide.proxyBridgeMethods";
	public static final String JSIDE_PROXYBRIDGEMETHODS_DEFAULT = "true";
	public static final String JSIDE_LOGGING = "javaSide.logging";
	public static final String JSIDE_LOGGING_DEFAULT = "false";
	public static final String JSIDE_LOGFILEPATH = "javaSide.logfilePath";
	public static final String JSIDE_LOGFILEPATH_DEFAULT = "/jalvivik_javaside.log";
	public static final String JSIDE_THROWSECURITYEXCEPTION = "javaSide.throwSecurityException";
	public static final String JSIDE_THROWSECURITYEXCEPTION_DEFAULT = "true";

	/**
	 * Names with no javaSide. or dotNetSide. part; BACKLOG maps to "jbacklog", not "backlog".
	 */
	public static final String SERVERTYPE = "serverType";
	public static final String WORKERS = "workers";
	public static final String TIMEOUT = "timeout";
	public static final String PORT = "port";
	public static final String BACKLOG = "jbacklog";
	public static final String ALLOCATEADDITIONAL = "allocateAdditional";
	public static final String NODELAY = "nodelay";
	public static final String SSL = "ssl";

	/**
	 * Keys under the dotNetSide. prefix. DotNetSide.init_common reads the server type, host and
	 * port from these: the port must parse as an integer unless the type is sharedmem
	 * (case-insensitive), and a missing server type fails initialization. addServer reads the same
	 * three keys from the Properties it is given.
	 */
	public static final String NSIDE_SERVERTYPE = "dotNetSide.serverType";
	public static final String NSIDE_HOST = "dotNetSide.host";
	public static final String NSIDE_PORT = "dotNetSide.port";
	public static final String NSIDE_ASSEMBLYLIST = "dotNetSide.assemblyList";
	public static final String NSIDE_JAVAENTRY = "dotNetSide.javaEntry";
	public static final String NSIDE_APPCONFIG = "dotNetSide.appConfig";
	public static final String NSIDE_USESSL = "dotNetSide.useSSL";
	public static final String NSIDE_APPBASE = "dotNetSide.appBase";
	public static final String NSIDE_APARTMENTTHREADINGMODEL = "dotNetSide.apartmentThreadingModel";
	public static final String NSIDE_USINGMONO = "dotNetSide.usingMono";
	public static final String NSIDE_USINGMONO_DEFAULT = "false";
	public static final String NSIDE_IPWHITELIST = "dotNetSide.ipWhitelist";
	public static final String NSIDE_IPWHITELIST_DEFAULT = "*";
};
