/*
 * Runs the thesaurus features on one host, started once and filled from an imported XML fixture.
 * The tests cover the term tree action, the term search generator, the metadata filter and the
 * term content type's extra data. Each test drives a component through a text command on the host
 * and checks the text, JSON or XML it gives back against the fixture's ids and labels.
 */
package org.daltalia.plugins.thesaurus;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.daltalia.cms.contenttype.ContentTypeExtensionPoint;
import org.daltalia.cms.repository.Content;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.runtime.start.Host;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ThesaurusTest
{
    /**
     * These ids name objects of the imported fixture; the tests compare outputs against them.
     */
    private static final String THESAURUS = "thesaurus://00000000-0000-0000-0001-000000000001";
    private static final String PLACES = "microthesaurus://00000000-0000-0000-0001-000000000002";
    private static final String EUROPE = "content://00000000-0000-0000-0001-000000000003";
    private static final String FRANCE = "content://00000000-0000-0000-0001-000000000004";
    private static final String CANDIDATES = "unstructured://00000000-0000-0000-0001-000000000008";
    private static final String WATER = "content://00000000-0000-0000-0001-000000000011";
    /**
     * The call target for the term content type: the extension point's class, a hash, then the
     * extension id that the last test also looks up directly.
     */
    private static final String TERM_TYPE = "org.daltalia.cms.contenttype.ContentTypeExtensionPoint#org.daltalia.plugins.thesaurus.Content.term";

    private static Host _host;

    @BeforeAll
    static void importThesaurus() throws Exception
    {
        // The host starts with no settings, and @BeforeAll imports the fixture once, before any
        // test runs.
        _host = Host.start(Map.of());
        _host.execute("import " + Path.of(ThesaurusTest.class.getResource("/thesaurus.xml").toURI()));
    }

    /**
     * Runs the tree action on one parent node and returns its "children" array; the JSON starts
     * right after "json: ", hence the offset of 6. checkMode stays false in every call.
     */
    private static List<Object> terms(String node, boolean hideCandidates) throws Exception
    {
        String out = _host.execute("action org.daltalia.plugins.thesaurus.GetTermsAction context='{\"node\":\"" + node + "\",\"hideCandidates\":" + hideCandidates + ",\"checkMode\":false}'");
        return new JSONObject(out.substring(out.indexOf("json: ") + 6)).getJSONArray("children").toList();
    }

    @Test
    void treeListsTermsSpecificTermsAndCandidates() throws Exception
    {
        // With candidates shown, the microthesaurus has three children, two terms followed by the
        // candidates root; hiding candidates removes that root and leaves 2.
        List<Object> top = terms(PLACES, false);
        assertEquals(3, top.size());
        Map<?, ?> europe = (Map<?, ?>) top.get(1);
        assertEquals("Europe", europe.get("label"));
        // ta, ts and synonyms come back as comma-separated label strings, and leaf is the string
        // "false" because this term has specific terms.
        assertEquals("Asia", europe.get("ta"));
        assertEquals("France, Spain", europe.get("ts"));
        assertEquals("Old continent, EU area", europe.get("synonyms"));
        assertEquals("false", europe.get("leaf"));
        assertEquals("root-candidates", ((Map<?, ?>) top.get(2)).get("type"));
        assertEquals(2, terms(PLACES, true).size());

        // A specific term names its generic term as tg and lists its own specific term as ts.
        Map<?, ?> france = (Map<?, ?>) terms(EUROPE, false).get(0);
        assertEquals("France", france.get("label"));
        assertEquals("Europe", france.get("tg"));
        assertEquals("Lyon", france.get("ts"));

        // Children of the candidates root are typed "candidate" and carry their comment.
        Map<?, ?> candidate = (Map<?, ?>) terms(CANDIDATES, false).get(0);
        assertEquals("candidate", candidate.get("type"));
        assertEquals("Proposed by Bob", candidate.get("comment"));
    }

    @Test
    void searchPagesThroughMatchingTermsOfAMicrothesaurus() throws Exception
    {
        // The command is left open so the first search can close it at once and the paged one can
        // add start and limit first. Searching "A" in the microthesaurus matches three terms,
        // sorted by title, and leaves out the term that lies outside it.
        String search = "generate org.daltalia.plugins.thesaurus.search.SelectTermSearchGenerator context='{\"title\":\"A\",\"microthesaurusId\":\"" + PLACES + "\"";
        String all = _host.execute(search + "}'");
        assertTrue(all.contains("title=\"Asia\"") && all.contains("title=\"France\"") && all.contains("title=\"Spain\"") && !all.contains("Water"), all);
        assertTrue(all.indexOf("Asia") < all.indexOf("France") && all.indexOf("France") < all.indexOf("Spain"), all);

        // With start 1 and limit 1 only the second of the three matches is returned, while total
        // still counts all 3; the creator is written too.
        String page = _host.execute(search + ",\"start\":1,\"limit\":1}'");
        assertTrue(page.contains("title=\"France\"") && !page.contains("title=\"Asia\"") && !page.contains("title=\"Spain\""), page);
        assertTrue(page.endsWith("<total>3</total></contents>"), page);
        assertTrue(page.contains("<creator>alice</creator>"), page);

        // A search by id alone, with no title or microthesaurus, finds that one term and a total
        // of 1.
        String byId = _host.execute("generate org.daltalia.plugins.thesaurus.search.SelectTermSearchGenerator context='{\"id\":[\"" + WATER + "\"]}'");
        assertTrue(byId.contains("title=\"Water\"") && byId.endsWith("<total>1</total></contents>"), byId);
    }

    @Test
    void filterAcceptsOnlyTermsOfTheWidgetMicrothesaurus() throws Exception
    {
        // The filter gets the content type, a metadata definition whose widget parameters name a
        // thesaurus and a microthesaurus, the content ids and a type list; %s takes the term id.
        // Only a term of the named microthesaurus gives true: the term outside it, and the same
        // term under another thesaurus name, both give false.
        String filter = "call org.daltalia.plugins.thesaurus.clientsideelement.CompatibleTermMetadataFilter filter '[\"article\", {\"name\":\"keywords\",\"widget-params\":{\"thesaurusName\":\"geo\",\"microthesaurusName\":\"places\"}}, [\"%s\"], [\"org.daltalia.plugins.thesaurus.Content.item\"]]'";
        assertEquals("true", _host.execute(filter.formatted(FRANCE)));
        assertEquals("false", _host.execute(filter.formatted(WATER)));
        assertEquals("false", _host.execute(filter.formatted(FRANCE).replace("\"geo\"", "\"other-thesaurus\"")));
    }

    @Test
    void contentTypeDescribesATerm() throws Exception
    {
        // For a specific term the extra data holds its microthesaurus, its thesaurus, its generic
        // term and its path from the microthesaurus down to the term itself.
        JSONObject data = new JSONObject(_host.execute("call " + TERM_TYPE + " getAdditionalData '[\"" + FRANCE + "\"]'"));
        assertEquals(PLACES, data.getString("microthesaurusId"));
        assertEquals(THESAURUS, data.getString("thesaurusId"));
        assertEquals(EUROPE, data.getString("parentId"));
        assertEquals(new JSONArray(List.of(PLACES, EUROPE, FRANCE)).toString(), data.getJSONArray("path").toString());

        // The same data as XML: a handler that writes SAX events to a string takes the content
        // type's output between startDocument and endDocument; the expected count of 2 is the
        // number of fixture contents indexed with this term.
        TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
        StringWriter xml = new StringWriter();
        handler.setResult(new StreamResult(xml));
        handler.startDocument();
        Content france = ((DaltaliaObjectResolver) _host.getLoader().lookup(DaltaliaObjectResolver.ROLE)).resolveById(FRANCE);
        ((ContentTypeExtensionPoint) _host.getLoader().lookup(ContentTypeExtensionPoint.ROLE)).getExtension("org.daltalia.plugins.thesaurus.Content.term").saxContentTypeAdditionalData(handler, france);
        handler.endDocument();
        assertTrue(xml.toString().contains("<microthesaurus id=\"" + PLACES + "\" label=\"Places\"/><thesaurus id=\"" + THESAURUS + "\" label=\"Geography\"/><genericTerm id=\"" + EUROPE + "\" label=\"Europe\"/><numberOfIndexedContents>2</numberOfIndexedContents>"), xml.toString());
        // A top term has no generic term, so the data has no parentId key.
        assertFalse(new JSONObject(_host.execute("call " + TERM_TYPE + " getAdditionalData '[\"" + EUROPE + "\"]'")).has("parentId"));
    }
}
