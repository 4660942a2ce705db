/*
 * Stand-in of the BlueMind agent library: the agent server. The real one commands remote machines; this one
 * only logs what it is asked to do and calls back once "running".
 */
package net.bluemind.agent.server;

import java.util.Map;
import java.util.TreeMap;

import net.bluemind.agent.server.internal.config.ServerConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Starts the agent server and sends commands to agents.
 */
public final class AgentServerModule
{
    private static final Logger LOGGER = LoggerFactory.getLogger(AgentServerModule.class);

    private AgentServerModule()
    {
        // static
    }

    /**
     * Starts the server, then calls the handler.
     * @param config where to listen
     * @param doneHandler called once the server runs
     */
    public static void run(ServerConfig config, Runnable doneHandler)
    {
        LOGGER.info("agent server running on " + config.listenAddress + ":" + config.port + " (" + config.sslConfig + ")");
        doneHandler.run();
    }

    /**
     * Sends a command to its agent.
     * @param command the command
     * @return the agent's answer
     */
    public static String command(Command command)
    {
        Map<String, String> sorted = new TreeMap<>(command.queryParameters);
        LOGGER.info("agent command " + command.method + " " + command.command + " agent=" + command.agentId + " " + sorted);
        return "";
    }
}
