/*
 * Stand-in of the BlueMind agent library: a command sent to a remote agent.
 */
package net.bluemind.agent.server;

import java.util.Arrays;
import java.util.Map;
import java.util.Objects;

/**
 * A command for an agent: the method, the command name, the agent, and its parameters.
 */
public class Command
{
    /** The HTTP-like methods of a command */
    public enum METHOD
    {
        /** start or read */
        GET,
        /** withdraw */
        DELETE
    }

    /** The method */
    public final String method;
    /** The command name */
    public final String command;
    /** The agent */
    public final String agentId;
    /** The path parameters */
    public final String[] pathParameters;
    /** The query parameters */
    public final Map<String, String> queryParameters;

    /**
     * @param method the method
     * @param command the command name
     * @param agentId the agent
     * @param pathParameters the path parameters
     * @param queryParameters the query parameters
     */
    public Command(String method, String command, String agentId, String[] pathParameters, Map<String, String> queryParameters)
    {
        this.method = method;
        this.command = command;
        this.agentId = agentId;
        this.pathParameters = pathParameters;
        this.queryParameters = queryParameters;
    }

    @Override
    public boolean equals(Object obj)
    {
        return obj instanceof Command other && Objects.equals(agentId, other.agentId) && Objects.equals(command, other.command)
            && Arrays.equals(pathParameters, other.pathParameters) && Objects.equals(queryParameters, other.queryParameters);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(agentId, command, Arrays.hashCode(pathParameters), queryParameters);
    }

    @Override
    public String toString()
    {
        return method + " " + command + " agent=" + agentId + " " + Arrays.toString(pathParameters) + " " + queryParameters;
    }
}
