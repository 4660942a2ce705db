/*
 * Stand-in of the BlueMind agent library: where the agent server listens.
 */
package net.bluemind.agent.server.internal.config;

import net.bluemind.agent.config.SSLConfig;

/**
 * The agent server's settings.
 */
public class ServerConfig
{
    /** The listening address */
    public final String listenAddress;
    /** The listening port */
    public final int port;
    /** The SSL settings */
    public final SSLConfig sslConfig;
    /** Extra options, may be null */
    public final Object options;

    /**
     * @param listenAddress the listening address
     * @param port the listening port
     * @param sslConfig the SSL settings
     * @param options extra options, may be null
     */
    public ServerConfig(String listenAddress, int port, SSLConfig sslConfig, Object options)
    {
        this.listenAddress = listenAddress;
        this.port = port;
        this.sslConfig = sslConfig;
        this.options = options;
    }
}
