/*
 * Stand-in of the BlueMind agent library: the SSL settings of the agent server.
 */
package net.bluemind.agent.config;

/**
 * SSL settings.
 */
public final class SSLConfig
{
    private final boolean _ssl;

    private SSLConfig(boolean ssl)
    {
        _ssl = ssl;
    }

    /**
     * @return settings without SSL
     */
    public static SSLConfig noSSL()
    {
        return new SSLConfig(false);
    }

    @Override
    public String toString()
    {
        return _ssl ? "ssl" : "no ssl";
    }
}
