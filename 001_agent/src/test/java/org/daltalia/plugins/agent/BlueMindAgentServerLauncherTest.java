/*
 * Starts a host with the agent plugin activated, captures what it prints, and checks three logged
 * lines: the listening address, a port redirect for the well-formed forwarding line, and an error
 * for the malformed one. A second start with the plugin deactivated must log the DELETE of that
 * redirect, and no server start or GET.
 */
package org.daltalia.plugins.agent;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.Map;

import org.daltalia.runtime.start.Host;
import org.junit.jupiter.api.Test;

class BlueMindAgentServerLauncherTest
{
    private static String startHost(String activated) throws Exception
    {
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // System.out is swapped for an in-memory buffer so the log can be asserted. The finally
        // block puts it back even when Host.start throws.
        System.setOut(new PrintStream(log, true));
        try
        {
            // The second forwarding line has three colon-separated fields against four in
            // "agent:2222:db:22", and the test expects it to be reported as a configuration error.
            Host.start(Map.of("plugins.agent.activated", activated,
                              "bluemind.agent.listening.ip", "127.0.0.1",
                              "bluemind.agent.listening.port", "8090",
                              "bluemind.agent.listening.port.forwarding", "agent:2222:db:22\nagent:8080:host"));
        }
        finally
        {
            System.setOut(out);
        }
        return log.toString();
    }

    @Test
    void startRunsTheServerAndOneRedirectPerGoodLineThenReinitWithdrawsThem() throws Exception
    {
        String log = startHost("true");
        assertTrue(log.contains("agent server running on 127.0.0.1:8090"), log);
        assertTrue(log.contains("agent command GET port-redirect agent=agent {host=db, localPort=2222, port=22}"), log);
        assertTrue(log.contains("Port forwarding configuration error : agent:8080:host"), log);

        log = startHost("false");
        assertTrue(log.contains("agent command DELETE port-redirect agent=agent {host=db, localPort=2222, port=22}"), log);
        assertFalse(log.contains("agent server running"), log);
        assertFalse(log.contains("agent command GET"), log);
    }
}
