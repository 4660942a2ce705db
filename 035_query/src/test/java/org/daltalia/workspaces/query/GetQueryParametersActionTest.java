/*
 * Checks the action that gives the export settings of a stored query: the plugin and URL that
 * export it, its parameters, and the stylesheet path, which is given only if the file exists under
 * the context folder. It also checks that a second user with no read access to the query gets
 * AccessDeniedException.
 */
package org.daltalia.workspaces.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import org.daltalia.runtime.authentication.AccessDeniedException;
import org.daltalia.runtime.start.Host;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GetQueryParametersActionTest
{
    private static final String ACTION = "action org.daltalia.workspaces.query.GetQueryParametersAction ";

    @Test
    void givesTheExportParametersOfAReadableQuery(@TempDir Path context) throws Exception
    {
        Files.createDirectories(context.resolve("WEB-INF/stylesheets/export"));
        Files.writeString(context.resolve("WEB-INF/stylesheets/export/csv.xsl"), "<xsl/>");
        Host host = Host.start(Map.of("daltalia.context", context.toString()));
        host.execute("import " + Path.of(getClass().getResource("/queries.xml").toURI()));
        host.execute("user alice");

        // substring(8) skips the 8-character "result: " prefix before the JSON.
        JSONObject result = new JSONObject(host.execute(ACTION + "queryId=query://11111111-1111-1111-1111-111111111111 sitemap:xslt=csv.xsl sitemap:versionLabel=").substring(8));
        assertEquals("odf", result.getString("pluginName"));
        assertEquals("programs/export.xml", result.getString("exportUrl"));
        // The query's parameters come back as a JSON string whose special characters are
        // percent-encoded in lowercase hex: %26, %3d, %20, %2b.
        assertEquals("{\"q\":\"a%26b%3dc%20d%2be\"}", result.getString("parameters"));
        assertEquals("context://WEB-INF/stylesheets/export/csv.xsl", result.getString("xsltFile"));

        result = new JSONObject(host.execute(ACTION + "queryId=query://22222222-2222-2222-2222-222222222222 sitemap:xslt=none.xsl sitemap:versionLabel=v1").substring(8));
        assertEquals("cms", result.getString("pluginName"));
        assertEquals("search/export.xml", result.getString("exportUrl"));
        // A non-empty versionLabel is added to the parameters; the empty one given for the first
        // query adds nothing.
        assertEquals("{\"versionLabel\":\"v1\"}", result.getString("parameters"));
        assertEquals("", result.getString("xsltFile"));

        // The query that the first user could read is refused to this one.
        host.execute("user bob");
        assertThrows(AccessDeniedException.class, () -> host.execute(ACTION + "queryId=query://11111111-1111-1111-1111-111111111111 sitemap:versionLabel="));
    }
}
