/*
 * Starts an agent server on init when the agent plugin is enabled in configuration, then sends one
 * port-redirect command per configured forwarding line once the server signals it is running. A
 * static set records the commands sent, so a later init first sends matching DELETE commands for
 * them and empties the set before starting again. Failures in the asynchronous start-and-forward
 * chain are logged as warnings instead of being thrown from init.
 */
package org.daltalia.plugins.agent;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;

import net.bluemind.agent.config.SSLConfig;
import net.bluemind.agent.server.AgentServerModule;
import net.bluemind.agent.server.Command;
import net.bluemind.agent.server.internal.config.ServerConfig;

import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.plugin.Init;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Component to start the BM agent server
 */
public class BlueMindAgentServerLauncher implements Init
{
    /** Avalon role */
    public static final String ROLE = BlueMindAgentServerLauncher.class.getName();
    
    private static final Logger LOGGER = LoggerFactory.getLogger(BlueMindAgentServerLauncher.class);

    /**
     * Shared by all instances and null until the first init creates it; startPortForwarding adds
     * to it, so init must have run cancelAllCommands before then.
     */
    private static Set<Command> _activeCommandlist; 
    
    @Override
    public void init() throws Exception
    {
        // Runs before the activation check, so commands sent by an earlier init are removed even
        // when the plugin is now deactivated.
        cancelAllCommands();

        // The cast unboxes the value, so a null setting throws a NullPointerException here.
        boolean activated = (Boolean) Config.getInstance().getValue("plugins.agent.activated");
        if (activated)
        {
            String listenAddress = (String) Config.getInstance().getValue("bluemind.agent.listening.ip");
            Long listenPort = (Long) Config.getInstance().getValue("bluemind.agent.listening.port");
            
            // Forwarding starts only after the future completes, which happens when the server's
            // run callback fires.
            startServer(listenAddress, listenPort.intValue())
                .thenRun(BlueMindAgentServerLauncher::startPortForwarding)
                .exceptionally(e -> {
                    LOGGER.warn("Error while running bm-agent-server", e);
                    return null;
                });
        }
    }

    private void cancelAllCommands()
    {
        if (_activeCommandlist != null)
        {
            for (Command command : _activeCommandlist)
            {
                // Each recorded command is rebuilt with the same command name, agent and
                // parameters, but with the DELETE method in place of the original.
                Command deleteCommand = new Command(Command.METHOD.DELETE.name(), command.command, command.agentId, command.pathParameters, command.queryParameters);
                AgentServerModule.command(deleteCommand);
            }
            _activeCommandlist.clear();
        }
        else
        {
            _activeCommandlist = new HashSet<>();
        }
    }

    private static CompletableFuture<Void> startServer(String listenAddress, int listenPort)
    {
        LOGGER.info("start bm-agent server");
        
        CompletableFuture<Void> future =  new CompletableFuture<>();

        ServerConfig serverConfig = new ServerConfig(listenAddress, listenPort, SSLConfig.noSSL(), null);
        // The callback is the only thing that completes the future; if it never fires, port
        // forwarding never starts.
        AgentServerModule.run(serverConfig, () -> future.complete(null));
        
        return future;
    }

    private static void startPortForwarding()
    {
        String portForwarding = (String) Config.getInstance().getValue("bluemind.agent.listening.port.forwarding");
        
        // One line per forwarding, formatted as agentName:localPort:host:targetPort
        for (String portForwardingConfig : portForwarding.split("\\n"))
        {
            // Example: "agent1:8080:db.local:5432" splits into four parts; a line with a missing
            // field, or an extra colon as in an IPv6 host, yields a different count and is only
            // logged.
            String[] split = portForwardingConfig.split(":");
            if (split.length != 4)
            {
                LOGGER.info("Port forwarding configuration error : " + portForwardingConfig);
            }
            else
            {
                LOGGER.info("Port forwarding started : " + portForwardingConfig);
                Command command = getPortForwardingCommand(split[0], split[1], split[2], split[3]);
                _activeCommandlist.add(command);
                AgentServerModule.command(command);
            }
        }
    }
    
    private static Command getPortForwardingCommand(String agentName, String localPort, String host, String targetPort)
    {
        String[] pathParameters = new String[0];
        Map<String, String> queryParameters = new HashMap<String, String>();
        queryParameters.put("port", targetPort);
        queryParameters.put("host", host);
        queryParameters.put("localPort", localPort);

        // Tracing the example, this builds GET "port-redirect" for agent1 with port=5432,
        // host=db.local, localPort=8080 and no path parameters.
        Command command = new Command(Command.METHOD.GET.name(), "port-redirect", agentName, pathParameters, queryParameters);
        return command;
    }
}
