/*
 * Streams an XML document for a CSV export of rules: a header of localized column labels, then one
 * rule element per matching repeater entry of each container in a catalog. The generate method
 * reads the type, catalog and orgUnit request parameters. A JCR XPath query finds rule or thematic
 * nodes under matching containers, and each hit is walked up to its container. Each container's
 * repeaters are then read again in memory to build RuleRecord values. The type drives both steps:
 * "derogation" takes rules without a thematic code, "complementary" takes rules nested in
 * thematics, and any other value takes rules with a thematic code.
 */
package org.daltalia.plugins.odfpilotage.rule.export.csv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.Repository;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;

import org.daltalia.cms.data.ContentValue;
import org.daltalia.cms.data.RichText;
import org.daltalia.cms.data.RichTextHelper;
import org.daltalia.cms.repository.Content;
import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.program.Container;
import org.daltalia.plugins.odfpilotage.rule.ThematicsHelper;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.data.holder.group.Repeater;
import org.daltalia.plugins.repository.data.holder.group.RepeaterEntry;
import org.daltalia.plugins.repository.query.expression.AndExpression;
import org.daltalia.plugins.repository.query.expression.Expression;
import org.daltalia.plugins.repository.query.expression.MetadataExpression;
import org.daltalia.plugins.repository.query.expression.NotExpression;
import org.daltalia.plugins.repository.query.expression.OrExpression;
import org.daltalia.plugins.repository.query.expression.StringExpression;
import org.daltalia.runtime.i18n.I18nizableText;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.Context;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.commons.lang3.StringUtils;
import org.xml.sax.SAXException;

/**
 * Generator for modified rules
 */
public class ModifiedRulesExportGenerator extends ServiceableGenerator implements Contextualizable
{
    /** The resolver */
    protected DaltaliaObjectResolver _resolver;
    
    /** The thematics helper */
    protected ThematicsHelper _thematicsHelper;
    
    /** The rich text helper */
    protected RichTextHelper _richTextHelper;
    
    /**
     * Cocoon environment context, kept so that getRepository can read the repository attribute
     * from it; it stays null until contextualize has run.
     */
    private Context _context;

    @Override
    public void contextualize(org.apache.avalon.framework.context.Context context) throws ContextException
    {
        // The environment context is stored under the "environment-context" key of the Avalon
        // context.
        _context = (Context) context.get("environment-context");
    }
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        // All three components must be looked up before generate runs, since the rule and column
        // methods use them without null checks.
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        _thematicsHelper = (ThematicsHelper) smanager.lookup(ThematicsHelper.ROLE);
        _richTextHelper = (RichTextHelper) smanager.lookup(RichTextHelper.ROLE);
    }
    
    /**
     * Retrieves a JCR repository
     * 
     * @return the repository
     */
    public Repository getRepository()
    {
        // The repository is read from the context attribute on each call rather than cached in a
        // field.
        return (Repository) _context.getAttribute("org.daltalia.repository.Repository");
    }

    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        contentHandler.startDocument();
        XMLUtils.startElement(contentHandler, "export");
        
        // Any of the three parameters may be absent; a blank orgUnit removes the org unit
        // condition from the query, while catalog is always part of it.
        Request request = ObjectModelHelper.getRequest(objectModel);

        String type = request.getParameter("type");
        String catalog = request.getParameter("catalog");
        String orgUnit = request.getParameter("orgUnit");
        
        // The header goes out first, and its column order must stay in step with _saxRule:
        // regimes, thematic code, thematic title, rule code, org units, container code, container
        // title, rule text, motivation.
        _saxHeader(type);
        
        _saxRules(catalog, orgUnit, type);
        
        XMLUtils.endElement(contentHandler, "export");
        contentHandler.endDocument();
        
    }
    
    /**
     * Generates the header
     * 
     * @param type the type of rules (derogation | complementary | any other value for additional rules)
     * @throws SAXException if an error occurs
     */
    protected void _saxHeader(String type) throws SAXException
    {
        XMLUtils.startElement(contentHandler, "header");
        
            new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_DASHBOARD_EXPORT_CSV_REGIME").toSAX(contentHandler, "column");
            new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_DASHBOARD_EXPORT_CSV_ID_THEMATIC").toSAX(contentHandler, "column");
            new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_DASHBOARD_EXPORT_CSV_NAME_THEMATIC").toSAX(contentHandler, "column");
            new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_DASHBOARD_EXPORT_CSV_ID_RULE").toSAX(contentHandler, "column");
            new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_DASHBOARD_EXPORT_CSV_ORGUNIT").toSAX(contentHandler, "column");
            new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_DASHBOARD_EXPORT_CSV_ID_CONTAINER").toSAX(contentHandler, "column");
            new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_DASHBOARD_EXPORT_CSV_TITLE_CONTAINER").toSAX(contentHandler, "column");
            // Only the eighth label depends on the type; whatever its label, that column always
            // carries the entry's "text" rich text, written under the id "derogation".
            if ("derogation".equals(type))
            {
                new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_DASHBOARD_EXPORT_CSV_DEROGATION").toSAX(contentHandler, "column");
            }
            else if ("complementary".equals(type))
            {
                new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_DASHBOARD_EXPORT_CSV_COMPLEMENTARY_RULE").toSAX(contentHandler, "column");
            }
            else
            {
                new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_DASHBOARD_EXPORT_CSV_ADDITIONAL_RULE").toSAX(contentHandler, "column");
            }
            new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_DASHBOARD_EXPORT_CSV_MOTIVATION").toSAX(contentHandler, "column");
                
        XMLUtils.endElement(contentHandler, "header");
    }
    
    /**
     * Generates all the modified rules
     * 
     * @param catalog the catalog
     * @param orgUnit the orgUnit
     * @param type the type of rules (derogation | complementary | any other value for additional rules)
     * @throws SAXException if an error occurs
     */
    protected void _saxRules(String catalog, String orgUnit, String type) throws SAXException
    {
        XMLUtils.startElement(contentHandler, "rules");
        
        // Maps each thematic code to its content so that rule codes can be matched to thematics;
        // two thematics with the same code make Collectors.toMap throw IllegalStateException,
        // which stops the export.
        Map<String, Content> thematics = _thematicsHelper.getThematics(catalog).collect(Collectors.toMap(c -> c.getValue("code"), Function.identity()));
        
        // The containers come from a HashSet, so a container with several matching rules is
        // visited once, but the order of containers in the export is not defined.
        Set<Container> containers = _getContainersWithModifiedRules(catalog, orgUnit, type);
        
        for (Container container : containers)
        {
            // Complementary rules live under the "thematics" repeater and carry their thematic
            // inline; the other types read the "rules" repeater and resolve the thematic from the
            // rule code.
            List<RuleRecord> rules = "complementary".equals(type) ? _getComplementaryRuleRecords(container) : _getRuleRecords(container, type, thematics);
            for (RuleRecord rule : rules)
            {
                _saxRule(container, rule);
            }
        }
        
        XMLUtils.endElement(contentHandler, "rules");
    }
    
    private List<RuleRecord> _getRuleRecords(Container container, String type, Map<String, Content> thematics)
    {
        // This in-memory filter repeats the choice the XPath query made, because each selected
        // container is re-read in full and would otherwise export all of its rules.
        Predicate<RepeaterEntry> filter = "derogation".equals(type) ? e -> !e.hasValue("thematicCode") : e -> e.hasValue("thematicCode");
        // A null container or a missing repeater yields an empty stream, since Stream.of with no
        // arguments is empty, so the result is an empty list rather than an exception.
        return Optional.ofNullable(container)
                .map(c -> (Repeater) c.getValue("rules"))
                .map(Repeater::getEntries)
                .map(Collection::stream)
                .orElseGet(Stream::of)
                .filter(filter)
                .map(e -> _entry2RuleRecord(e, thematics))
                .toList();
    }

    private List<RuleRecord> _getComplementaryRuleRecords(Container container)
    {
        // Uses the same null-to-empty chain as _getRuleRecords, but on the "thematics" repeater,
        // whose entries each hold a nested "rules" repeater.
        List<? extends RepeaterEntry> thematicEntries = Optional.ofNullable(container)
                .map(c -> (Repeater) c.getValue("thematics"))
                .map(Repeater::getEntries)
                .map(Collection::stream)
                .orElseGet(Stream::of)
                .toList();
        
        List<RuleRecord> rules = new ArrayList<>();
        
        for (RepeaterEntry thematicEntry : thematicEntries)
        {
            String thematicTitle = thematicEntry.getValue("title");
            String thematicCode = thematicEntry.getValue("code");
            
            Repeater rulesRepeater = thematicEntry.getRepeater("rules");
            if (rulesRepeater != null)
            {
                for (RepeaterEntry entry : rulesRepeater.getEntries())
                {
                    // No thematic content is passed here, so _saxThematic writes an empty regimes
                    // column for complementary rules, while code and title come from the thematic
                    // entry itself.
                    rules.add(new RuleRecord(entry, null, thematicCode, thematicTitle));
                }
            }
        }
        
        return rules;
    }
    
    private RuleRecord _entry2RuleRecord(RepeaterEntry entry, Map<String, Content> thematics)
    {
        String ruleCode = entry.getValue("code");
        // The thematic code is the part of the rule code before the first "-": for example "T3-2"
        // gives "T3", and a code with no "-" is used whole.
        String thematicCode = StringUtils.substringBefore(ruleCode, "-");
        Content thematic = thematics.get(thematicCode);
        // The derived code must match a thematic of the catalog, because the title is read
        // directly from the looked-up content.
        return new RuleRecord(entry, thematic, thematicCode, thematic.getTitle());
    }
    
    /**
     * Generates a rule
     * 
     * @param container the container of the rule
     * @param rule the modified rule
     * @throws SAXException if an error occurs
     */
    protected void _saxRule(Container container, RuleRecord rule) throws SAXException
    {
        XMLUtils.startElement(contentHandler, "rule");
        
            RepeaterEntry entry = rule.ruleEntry();
            String ruleCode = entry.getValue("code");
            
            
    
            // Thematic columns come first, then the rule code, then container columns, matching
            // the header order.
            _saxThematic(rule);
            
            _saxColumnValue("code", List.of(ruleCode));
            
            _saxContainer(container);
    
            RichText derogation = entry.getValue("text");
            // Missing rich text gives an empty list, so the column is written with no value
            // element instead of an empty string.
            List<String> derogationAsList = derogation != null ? List.of(_richTextHelper.richTextToString(derogation)) : List.of();
            _saxColumnValue("derogation", derogationAsList);
            
            RichText motivation = entry.getValue("motivation");
            List<String> motivationAsList = motivation != null ? List.of(_richTextHelper.richTextToString(motivation)) : List.of();
            _saxColumnValue("motivation", motivationAsList);
        
        XMLUtils.endElement(contentHandler, "rule");
    }
    
    /**
     * Generates xml of a thematic
     * 
     * @param thematic the thematic
     * @throws SAXException if an error occurs
     */
    protected void _saxThematic(RuleRecord thematic) throws SAXException
    {
        // Both branches emit the same three column ids, so every rule row keeps the same column
        // count.
        if (thematic != null)
        {
            Content content = thematic.thematicContent();
            // Reads the "regime" content references, with an empty array as the default.
            // References whose content no longer exists are skipped, and the titles of the rest
            // are kept. A null content, as for complementary rules, gives an empty list.
            List<String> regimes = Optional.ofNullable(content)
                    .map(c -> (ContentValue[]) c.getValueOrDefault("regime", new ContentValue[] {}))
                    .map(Stream::of)
                    .orElseGet(Stream::of)
                    .map(ContentValue::getContentIfExists)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .map(c -> c.getTitle())
                    .toList();
            _saxColumnValue("regimes", regimes);
            _saxColumnValue("thematicCode", List.of(thematic.code()));
            _saxColumnValue("thematicTitle", List.of(thematic.title()));
        }
        else
        {
            _saxColumnValue("regimes", List.of());
            _saxColumnValue("thematicCode", List.of());
            _saxColumnValue("thematicTitle", List.of());
        }
    }
    
    /**
     * Generates xml of a container
     * 
     * @param container the container
     * @throws SAXException if an error occurs
     */
    protected void _saxContainer(Container container) throws SAXException
    {
        // Org unit ids are resolved one by one, and anything that does not resolve to an OrgUnit
        // is dropped, so one column can hold zero, one or several titles.
        List<String> orgUnits = container.getOrgUnits().stream()
                .map(id -> _resolver.resolveById(id))
                .filter(OrgUnit.class::isInstance)
                .map(OrgUnit.class::cast)
                .map(oc -> oc.getTitle())
                .toList();
        _saxColumnValue("orgUnits", orgUnits);
        _saxColumnValue("containerCode", List.of(container.getDisplayCode()));
        _saxColumnValue("containerTitle", List.of(container.getTitle()));
    }
    
    /**
     * Retrieves all containers with modified rules
     * 
     * @param catalog the catalog
     * @param orgUnit the org unit
     * @param type the type of rules (derogation | complementary | any other value for additional rules)
     * @return the containers
     */
    protected Set<Container> _getContainersWithModifiedRules(String catalog, String orgUnit, String type)
    {
        // Duplicate containers collapse here because several nodes under the same container each
        // map to it.
        Set<Container> containers = new HashSet<>();
        
        // With "complementary", any child of daltalia:thematics matches. Otherwise only children of
        // daltalia:rules that pass the thematicCode predicate match.
        StringBuilder queryString = new StringBuilder("//element(*, daltalia:container)[");
        // The query has the shape //element(*, daltalia:container)[container predicate] followed
        // by the rules or thematics child path chosen below.
        queryString.append(_getContainersPredicate(catalog, orgUnit));
        if ("complementary".equals(type))
        {
            queryString.append("]/daltalia:thematics/*");
        }
        else
        {
            queryString.append("]/daltalia:rules/*[");
            queryString.append(_getRulesPredicate(type));
            queryString.append("]");
        }
        
        try
        {
            // A session is opened with a plain login on each call, and the query runs in XPath
            // syntax against that session's workspace.
            Session session = getRepository().login();
            QueryManager queryManager = session.getWorkspace().getQueryManager();
            Query query = queryManager.createQuery(queryString.toString(), Query.XPATH);
            NodeIterator nodeIterator = query.execute().getNodes();
            while (nodeIterator.hasNext())
            {
                Node node = nodeIterator.nextNode();
                // Each matching node is replaced by its nearest container ancestor; the query
                // returns rule or thematic nodes, not the containers themselves.
                containers.add(_getParentContainer(node));
            }
        }
        catch (RepositoryException e)
        {
            // Repository errors are logged and the containers collected so far are returned, so
            // the export can be partial or hold only the header.
            getLogger().error("An error occurred getting containers with modified rules", e);
        }
        
        return containers;
    }
    
    private String _getContainersPredicate(String catalog, String orgUnit)
    {
        List<Expression> expressions = new ArrayList<>();
        
        // The catalog condition is always added; with a blank orgUnit, the AND holds only this one
        // expression.
        expressions.add(new StringExpression("catalog", Expression.Operator.EQ, catalog));
        if (StringUtils.isNotBlank(orgUnit))
        {
            expressions.add(new StringExpression("orgUnit", Expression.Operator.EQ, orgUnit));
        }
        
        return new AndExpression(expressions).build();
    }
    
    private String _getRulesPredicate(String type)
    {
        if ("derogation".equals(type))
        {
            // Derogation rules are nodes whose thematicCode property is missing or equal to the
            // empty string.
            return new OrExpression(
                    new NotExpression(new MetadataExpression("thematicCode")),
                    new StringExpression("thematicCode", Expression.Operator.EQ, "")).build();
        }
        else
        {
            // All other non-complementary types keep nodes whose thematicCode is not the empty
            // string.
            return new StringExpression("thematicCode", Expression.Operator.NE, "").build();
        }
    }
    
    private Container _getParentContainer(Node node)
    {
        try
        {
            // The walk starts at the parent, so the matched node itself is never tested for the
            // container type.
            Node parent = node.getParent();
            // In JCR, getParent on the root node throws instead of returning null, so a walk with
            // no container ancestor ends through the catch block.
            while (parent != null)
            {
                if (parent.getPrimaryNodeType().isNodeType("daltalia:container"))
                {
                    // The first ancestor with the daltalia:container primary type wins, which is
                    // the nearest enclosing container.
                    return (Container) _resolver.resolve(parent, false);
                }
                parent = parent.getParent();
            }
        }
        catch (Exception e)
        {
            getLogger().error("An error occurred getting the parent container", e);
        }
        // Reached when no ancestor has the daltalia:container type, or when the walk or resolution
        // failed.
        throw new DaltaliaRepositoryException("We should find a parent container from node : " + node);
    }
    
    /**
     * Writes a column element whose "id" attribute names the field, with one value child per
     * string; an empty list gives an empty column element.
     */
    private void _saxColumnValue(String attribute, List<String> values) throws SAXException
    {
        AttributesImpl attrs = new AttributesImpl();
        attrs.addCDATAAttribute("id", attribute);
        XMLUtils.startElement(contentHandler, "column", attrs);
        
        for (String value : values)
        {
            XMLUtils.createElement(contentHandler, "value", value);
        }
        
        XMLUtils.endElement(contentHandler, "column");
    }
    
    /**
     * Holds one exported rule: its repeater entry, the thematic content, which is null for
     * complementary rules, and the thematic code and title shown in the export.
     */
    private record RuleRecord(RepeaterEntry ruleEntry, Content thematicContent, String code, String title) {}
}
