/*
 * Checks that CryptoHelper round-trips text with the key it creates on first use and with a key
 * passed as second argument, and that a new host reads the created key back from the home
 * directory.
 */
package org.daltalia.plugins.messagingconnector;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.daltalia.runtime.start.Host;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CryptoHelperTest
{
    @Test
    void encryptsAndDecryptsWithTheCreatedKeyOrAGivenOne(@TempDir Path home) throws Exception
    {
        // A temporary home keeps the created key file apart from any other configuration.
        Host host = Host.start(Map.of("daltalia.home", home.toString()));
        String helper = "call " + CryptoHelper.ROLE + " ";
        String encrypted = host.execute(helper + "encrypt '[\"secret text\"]'");
        Path keyFile = home.resolve("config/messaging-connector.key");
        // The created key is stored under config in the home, and only its prefix is checked.
        assertTrue(Files.readString(keyFile).startsWith("$5$"));
        assertNotEquals("secret text", encrypted);
        assertEquals("secret text", host.execute(helper + "decrypt '[\"" + encrypted + "\"]'"));

        // An explicit key gives a different ciphertext from the created key.
        String withKey = host.execute(helper + "encrypt '[\"secret text\", \"my key\"]'");
        assertNotEquals(encrypted, withKey);
        assertEquals("secret text", host.execute(helper + "decrypt '[\"" + withKey + "\", \"my key\"]'"));

        // The key is read back from the file by a new start.
        assertEquals("secret text", Host.start(Map.of("daltalia.home", home.toString())).execute(helper + "decrypt '[\"" + encrypted + "\"]'"));
    }
}
