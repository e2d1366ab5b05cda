package com.jalvivik.jnbcore.server;

import com.jalvivik.jnbcore.JavaSideProperties;
import com.jalvivik.jnbcore.MessageKeys;
import com.jalvivik.jnbcore.Messages;
import com.jalvivik.jnbcore.server.binary.BinaryServer;
import com.jalvivik.jnbcore.server.http.HttpServer;

/**
 * The ServerFactory class creates an instance of a JNBCLR-Core JVM server.
 * <p>
 * Object creation is performed through the {@link #createServer(String, JavaSideProperties, boolean) createServer()} method. This method
 * will return a server configured for the desired protocol: either <code>http</code> or <code>tcp</code>.
 * </p>
 */
public final class ServerFactory implements MessageKeys {

    /**
     * Not instantiable; servers are obtained only through createServer.
     */
    private ServerFactory() {
    }

    /**
     * Creates and returns a configured JVM server.
     * <p>
     * Listed below are the parameters recognized besides those used to determine the communication <code>protocol</code>. Those starting
     * with <code>javaSide.</code> will be recognized first, before those without the <code>javaSide.</code> prefix. If no value is
     * specified for any parameter, a default value will be used.
     * </p>
     * <ul>
     * <li><code>workers</code> - The number of worker threads (default: 5)</li>
     * <li><code>port</code> - The port on which to listen for connections (default: 8085)</li>
     * <li><code>jbacklog</code> - The maximum backlog of connections possible (default: 50)</li>
     * <li><code>nodelay</code> - Value indicating whether sockets should disable Nagle's algorithm for network communication. Used only
     * for the <code>tcp</code> configuration. (default: <code>true</code>)</li>
     * <li><code>timeout</code> - Number of milliseconds a worker thread will wait for I/O before it terminates (default: 5000)</li>
     * <li><code>allocateAdditional</code> - When the value is <code>true</code>, allocate additional worker threads beyond those
     * specified, if needed. When the value is <code>false</code>, no additional worker threads will be allocated: additional connection
     * requests will have to wait until a worker becomes available. Used only for the <code>tcp</code> configuration. (default:
     * <code>true</code>)</li>
     * <li><code>javaSide.hostIP</code> - The host IP address. Used only for the <code>tcp</code> configuration. (default: <code>null</code>)</li>
     * <li><code>javaSide.useSSL</code> - Indicates whether to use secure sockets. Used only for the <code>tcp</code> configuration. (default:
     * <code>false</code>)</li>
     * <li><code>dotNetSide.ipWhitelist</code> - The set of IPs that are allowed to connect (default: <code>*</code>). If IPv6 is in use,
     * then the default should be <code>::</code>.</li>
     * </ul>
     * 
     * @param protocol The communication protocol. Passed in as <code>http</code> for the <code>http</code> configuration, or <code>tcp</code>
     * for the <code>tcp</code> configuration.
     * @param javaSide A list of properties controlling the server configuration.
     * @param debug Indicates whether debugging output is turned on. Set to <code>true</code> or <code>false</code>.
     * @return The configured server.
     * @throws ServerFactoryException Thrown when the <code>protocol</code> is missing or invalid, or when the server cannot be created.
     * @see Server#start()
     */
    public static Server createServer(String protocol, JavaSideProperties javaSide, boolean debug) throws ServerFactoryException {
        // A null protocol is rejected here so the equals checks below cannot throw
        // NullPointerException.
        if(protocol == null) {
            throw new ServerFactoryException( Messages.getString("SERVERFACTORY_CREATESERVER_1") );
        }
        // Matching is exact and case-sensitive, so "HTTP" or "Tcp" falls through to the
        // unknown-protocol error.
        if(protocol.equals("http"))  {
            try {
                if(debug) System.out.println( Messages.getString("SERVERFACTORY_CREATESERVER_2") );
                return(new HttpServer(javaSide));
            }
            catch(ServerException e) {
                // Only the message of the ServerException is carried over; the original exception
                // and its stack trace are not kept.
                throw(new ServerFactoryException(e.getMessage()));
            }
        }
        else if(protocol.equals("tcp")) {
            try {
                if(debug)  System.out.println( Messages.getString("SERVERFACTORY_CREATESERVER_3") );
                return(new BinaryServer(javaSide));
            }
            catch(ServerException e) {
                throw(new ServerFactoryException(e.getMessage()));
            }
        }
        // Reached only when the protocol is neither "http" nor "tcp"; the rejected value is
        // appended to the message for diagnosis.
        throw(new ServerFactoryException( Messages.getString("SERVERFACTORY_CREATESERVER_4") + " " + protocol));
    }
}
