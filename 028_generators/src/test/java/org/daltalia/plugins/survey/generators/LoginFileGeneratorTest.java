/*
 * Starts a host that knows two users, has the login file generator read uploaded files, and checks
 * its XML output for a text file and for a file whose extension it refuses.
 */
package org.daltalia.plugins.survey.generators;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.daltalia.runtime.start.Host;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LoginFileGeneratorTest
{
    @Test
    void listsTheKnownUsersOfATextFile(@TempDir Path folder) throws Exception
    {
        Host host = Host.start(Map.of("user.alice", "Alice Martin", "user.bob", "Bob Durand"));
        // The file mixes a known login, a blank line, a space-padded known login and an unknown
        // one; the expected XML keeps only the two known users in file order, so blank lines are
        // skipped, padding is trimmed and unknown logins are dropped.
        Path logins = Files.writeString(folder.resolve("logins.csv"), "alice\n\n  bob \nnobody\n");
        Path other = Files.writeString(folder.resolve("logins.TXT"), "alice\n");
        String generator = "generate org.daltalia.plugins.survey.generators.LoginFileGenerator importFile=@";

        assertEquals("<users><user login=\"alice\" name=\"Alice Martin\"/><user login=\"bob\" name=\"Bob Durand\"/></users>", host.execute(generator + logins));
        assertEquals("<error>not-text-file</error>", host.execute(generator + other));
    }
}
