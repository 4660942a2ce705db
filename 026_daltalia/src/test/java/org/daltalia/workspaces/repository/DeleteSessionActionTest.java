/*
 * Checks that DeleteSessionAction logs out the JCR session opened by jcr-connect, shuts down the
 * repository so no new login succeeds, and removes both from the command-line session.
 */
package org.daltalia.workspaces.repository;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import javax.jcr.Repository;
import javax.jcr.Session;

import org.apache.cocoon.environment.commandline.CommandLineSession;
import org.daltalia.runtime.start.Host;
import org.junit.jupiter.api.Test;

class DeleteSessionActionTest
{
    @Test
    void logsOutShutsDownAndClearsTheSession() throws Exception
    {
        Host host = Host.start(Map.of());
        host.execute("user alice");
        host.execute("jcr-connect");
        // Both objects are held before the action runs, so their state can still be checked after
        // the session is cleared.
        Session session = (Session) CommandLineSession.getSession(true).getAttribute("session");
        Repository repository = (Repository) CommandLineSession.getSession(true).getAttribute("repository");

        assertEquals("result: {}", host.execute("action org.daltalia.workspaces.repository.DeleteSessionAction"));

        assertFalse(session.isLive());
        assertThrows(Exception.class, () -> repository.login());
        // The command-line session is empty after the action.
        assertEquals("session: {}", host.execute("session"));
    }
}
