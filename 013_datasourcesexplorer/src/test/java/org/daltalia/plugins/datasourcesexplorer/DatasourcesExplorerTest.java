/*
 * Runs the data sources explorer against a started host with one in-memory H2 SQL source and one
 * LDAP source served by an in-memory directory. The tests go through the host's command line. The
 * output of "action" commands carries its JSON after a "json: " marker, while "call" returns JSON
 * directly. The tests check the tree of sources, tables and LDAP entries, the paged, sorted and
 * filtered SQL grid with its column metadata, the attributes of an LDAP entry, and the errors for
 * unknown sources.
 */
package org.daltalia.plugins.datasourcesexplorer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.cocoon.ProcessingException;
import org.daltalia.runtime.start.Host;
import org.daltalia.stubs.ldap.LdapServer;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;

class DatasourcesExplorerTest
{
    private static final String PACKAGE = "org.daltalia.plugins.datasourcesexplorer.";

    /**
     * Shared by all tests: created once in start and shut down in stop.
     */
    private static InMemoryDirectoryServer _ldap;
    private static Host _host;

    @BeforeAll
    static void start() throws Exception
    {
        // Port 0 lets the directory listen on any free port, which getListenPort reads back; the
        // entries are loaded from directory.ldif under the base dc=example,dc=org.
        _ldap = LdapServer.start(0, "dc=example,dc=org", Path.of(DatasourcesExplorerTest.class.getResource("/directory.ldif").toURI()).toString());
        String script = Path.of(DatasourcesExplorerTest.class.getResource("/explorer.sql").toURI()).toString();
        // SQL-explorer is the default source. DB_CLOSE_DELAY=-1 keeps the in-memory database alive
        // between connections, and INIT runs explorer.sql on connect. The LDAP source "directory"
        // points at the directory's port with the same base DN and no user.
        _host = Host.start(Map.of("sql.SQL-explorer.name", "Explorer", "sql.SQL-explorer.user", "sa", "sql.default", "SQL-explorer",
                                  "sql.SQL-explorer.url", "jdbc:h2:mem:explorer;DB_CLOSE_DELAY=-1;INIT=RUNSCRIPT FROM '" + script + "'",
                                  "ldap.directory.name", "Directory", "ldap.directory.baseDN", "dc=example,dc=org",
                                  "ldap.directory.url", "ldap://127.0.0.1:" + _ldap.getListenPort()));
    }

    @AfterAll
    static void stop()
    {
        _ldap.shutDown(true);
    }

    private static JSONObject json(String command) throws Exception
    {
        String out = _host.execute(command);
        // Skips the marker, since 6 is the length of "json: ".
        return new JSONObject(out.substring(out.indexOf("json: ") + 6));
    }

    private static List<Object> texts(JSONArray nodes)
    {
        // Keeps only the "text" of each node, in order.
        return nodes.toList().stream().map(node -> (Object) ((Map<?, ?>) node).get("text")).toList();
    }

    @Test
    void treeListsSourcesTablesAndLdapEntries() throws Exception
    {
        // An empty node asks for the root, which lists the data sources in configuration order
        // with the SQL one marked as default.
        JSONArray root = json("action " + PACKAGE + "GetDatasources node=").getJSONArray("children");
        assertEquals(List.of("Explorer", "Directory"), texts(root));
        assertEquals("SQL", root.getJSONObject(0).getString("type"));
        assertTrue(root.getJSONObject(0).getBoolean("isDefault"));

        JSONArray tables = json("action " + PACKAGE + "GetDatasources node=SQL-explorer").getJSONArray("children");
        // The tables are sorted here because their order is not part of the check.
        assertEquals(List.of("LYON_PERSONS", "PERSONS"), texts(tables).stream().sorted().toList());

        JSONArray entries = json("action " + PACKAGE + "GetDatasources node=directory").getJSONArray("children");
        assertEquals(List.of("ou=groups", "ou=people"), texts(entries));
        // ou=groups has no children, so it is a leaf; node ids join the source id and the relative
        // DN with a semicolon.
        assertEquals("true", entries.getJSONObject(0).getString("leaf"));
        assertEquals("directory;ou=people", entries.getJSONObject(1).getString("id"));
        JSONArray people = json("action " + PACKAGE + "GetDatasources node=directory;ou=people").getJSONArray("children");
        assertEquals("directory;uid=alice,ou=people", people.getJSONObject(0).getString("id"));
        assertEquals(List.of("uid=alice", "uid=bob"), texts(people));
    }

    @Test
    void gridPagesFiltersAndSortsATable() throws Exception
    {
        String grid = "action " + PACKAGE + "GetSQLData datasourceId=SQL-explorer sqlTableName=PERSONS ";
        // The five rows are sorted by NAME descending; start=2 skips the first two and limit=2
        // keeps the next two, so the page holds Carol and Bob while total stays 5.
        JSONObject page = json(grid + "limit=2 start=2 sort='[{\"property\":\"NAME\",\"direction\":\"DESC\"}]'");
        assertEquals("5", page.getString("total"));
        assertEquals(List.of("Carol", "Bob"), page.getJSONArray("data").toList().stream().map(row -> ((Map<?, ?>) row).get("NAME")).toList());
        Map<String, Map<String, Object>> columns = new java.util.HashMap<>();
        page.getJSONObject("meta").getJSONArray("columns").toList().forEach(c -> columns.put((String) ((Map<?, ?>) c).get("name"), (Map<String, Object>) c));
        assertEquals("false", columns.get("NAME").get("isNullable"));
        assertEquals("true", columns.get("CITY").get("isNullable"));
        assertEquals("true", columns.get("ID").get("isPrimary"));
        assertEquals("Explorer", page.getJSONObject("meta").getString("datasource"));

        // The where clause keeps the two Lyon rows, and with no limit both rows come back even
        // though start is 9.
        JSONObject lyon = json(grid + "where=\"CITY = 'Lyon'\" start=9");
        assertEquals("2", lyon.getString("total"));
        assertEquals(2, lyon.getJSONArray("data").length());
    }

    @Test
    void ldapCallGivesTheAttributesOfAnEntry() throws Exception
    {
        // A call passes its arguments as a JSON array: the source id and the DN relative to the
        // base.
        JSONArray data = new JSONObject(_host.execute("call " + PACKAGE + "GetLDAPData getData '[\"directory\", \"uid=alice,ou=people\"]'")).getJSONArray("data");
        assertTrue(data.toList().contains(Map.of("name", "mail", "value", "alice@example.org")), data.toString());
        assertTrue(data.toList().contains(Map.of("name", "cn", "value", "Alice Martin")), data.toString());
    }

    @Test
    void unknownSourcesGiveTheirErrors() throws Exception
    {
        // An unknown SQL source fails while listing tables, and an unknown LDAP source fails with
        // the message of LDAPConnector's definition lookup.
        assertEquals("Cannot list SQL tables of datasource 'SQL-none'", assertThrows(ProcessingException.class, () -> _host.execute("action " + PACKAGE + "GetDatasources node=SQL-none")).getMessage());
        assertEquals("The LDAP data source 'none' does not exist", assertThrows(ProcessingException.class, () -> _host.execute("action " + PACKAGE + "GetDatasources node=none")).getMessage());
    }
}
