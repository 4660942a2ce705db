/*
 * Calls SearchAPIToken through the host's call command. With the path _ai/search/models, getToken
 * gives the token and getTokenContext gives "api/search". getToken prints "null" for
 * pages/index.html, and getTokenContext prints "null" when there is no path attribute.
 */
package org.daltalia.plugins.ai;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.daltalia.runtime.start.Host;
import org.junit.jupiter.api.Test;

class SearchAPITokenTest
{
    @Test
    void givesTheTokenAndContextOfSearchApiRequestsOnly() throws Exception
    {
        Host host = Host.start(Map.of());
        String token = "call org.daltalia.plugins.ai.SearchAPIToken ";
        assertEquals("abc", host.execute(token + "getToken '[null]' token=abc attr:path=_ai/search/models"));
        assertEquals("api/search", host.execute(token + "getTokenContext '[null]' token=abc attr:path=_ai/search/models"));
        assertEquals("null", host.execute(token + "getToken '[null]' token=abc attr:path=pages/index.html"));
        assertEquals("null", host.execute(token + "getTokenContext '[null]' token=abc"));
    }
}
