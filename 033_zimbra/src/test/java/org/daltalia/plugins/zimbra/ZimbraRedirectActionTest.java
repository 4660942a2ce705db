/*
 * Checks the redirect action from start to finish: with server settings and a signed-in user who
 * has an email, it answers with a signed pre-authentication redirect, and with nobody signed in it
 * redirects nowhere and returns an empty result.
 */
package org.daltalia.plugins.zimbra;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.daltalia.runtime.start.Host;
import org.junit.jupiter.api.Test;

class ZimbraRedirectActionTest
{
    private static final String ACTION = "action org.daltalia.plugins.zimbra.ZimbraRedirectAction";

    @Test
    void redirectsTheUserSignedInToTheTargetApp() throws Exception
    {
        Host host = Host.start(Map.of("zimbra.config.zimbra.baseUrl", "https://mail.example.org/", "zimbra.config.preauth.key", "0123456789abcdef",
                                      "user.alice", "Alice Martin", "user.alice.email", "alice@example.org"));
        host.execute("user alice");
        String out = host.execute(ACTION);
        // The timestamp and the 40-hex-digit signature change from run to run, so they are
        // captured; the account and redirectURL appear URL-encoded, and the base URL's trailing
        // slash is not doubled.
        Matcher url = Pattern.compile("redirect: https://mail\\.example\\.org/service/preauth\\?account=alice%40example\\.org&by=name&timestamp=(\\d+)&expires=0&preauth=([0-9a-f]{40})&redirectURL=%2F%3Fapp%3Dmail").matcher(out);
        assertTrue(url.find(), out);
        assertTrue(out.startsWith("result: null"), out);
        // The captured signature must equal one recomputed from the captured timestamp, which ties
        // the URL to the HMAC of the account, "name", 0 and that timestamp.
        assertEquals(ZimbraConnector.computePreauth("alice@example.org", Long.parseLong(url.group(1)), "0123456789abcdef"), url.group(2));
        // HMAC-SHA1 of "alice@example.org|name|0|1135280708088" under the key, as openssl computes it.
        assertEquals("d2062cd431b45cfc235f57128df47a7a33ae2a25", ZimbraConnector.computePreauth("alice@example.org", 1135280708088L, "0123456789abcdef"));

        // The target sitemap parameter replaces mail as the app in redirectURL.
        assertTrue(host.execute(ACTION + " sitemap:target=calendar").contains("redirectURL=%2F%3Fapp%3Dcalendar"));

        // "user" with no login signs out, so the action returns an empty result.
        host.execute("user");
        assertEquals("result: {}", host.execute(ACTION));
    }
}
