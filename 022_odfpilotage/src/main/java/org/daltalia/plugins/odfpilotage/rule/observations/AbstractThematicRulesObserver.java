package org.daltalia.plugins.odfpilotage.rule.observations;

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
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.query.Query;
import javax.jcr.query.QueryManager;

import org.daltalia.cms.contenttype.ContentTypesHelper;
import org.daltalia.cms.data.holder.group.ModifiableIndexableRepeater;
import org.daltalia.cms.data.holder.group.ModifiableIndexableRepeaterEntry;
import org.daltalia.cms.repository.Content;
import org.daltalia.cms.repository.ModifiableContent;
import org.daltalia.core.observation.Event;
import org.daltalia.odf.program.Container;
import org.daltalia.plugins.odfpilotage.rule.RulesManager;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.data.holder.group.RepeaterEntry;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;

/**
 * Abstract observer for thematic content rules handling
 */
public abstract class AbstractThematicRulesObserver extends AbstractRulesStepObserver
{
    /** The Daltalia Object resolver */
    protected DaltaliaObjectResolver _resolver;
    /** Content types helper */
    protected ContentTypesHelper _contentTypesHelper;
    /** The rules manager */
    protected RulesManager _rulesManager;
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        _contentTypesHelper = (ContentTypesHelper) smanager.lookup(ContentTypesHelper.ROLE);
        _rulesManager = (RulesManager) smanager.lookup(RulesManager.ROLE);
    }
    
    @Override
    protected boolean supportsContent(Content content)
    {
        return _contentTypesHelper.isInstanceOf(content, "odf-enumeration.Thematic");
    }
    
    @Override
    public void observe(Event event, Map<String, Object> transientVars) throws Exception
    {
        ModifiableContent content = (ModifiableContent) event.getArguments().get("content");
        
        String catalog = content.getValue("catalog");
        String thematicCode = content.getValue("code");
        // A thematic without a rules repeater gives an empty list instead of null.
        List<? extends ModifiableIndexableRepeaterEntry> ruleEntries = Optional.ofNullable(content)
                .map(c -> (ModifiableIndexableRepeater) c.getValue("rules"))
                .map(ModifiableIndexableRepeater::getEntries)
                .map(Collection::stream)
                .orElseGet(Stream::of)
                .toList();
        
        Map<Container, Set<Integer>> rulePositionsToDelete = getRulePositionsToDelete(content, catalog, thematicCode, ruleEntries);
        // One deleteRules call per container, with all its positions at once.
        for (Container container : rulePositionsToDelete.keySet())
        {
            _rulesManager.deleteRules(container, rulePositionsToDelete.get(container));
        }
    }
    
    /**
     * Get the rule positions to delete on each container
     * @param content the current Content
     * @param catalog the catalog id of the thematic
     * @param thematicCode the code of the thematic
     * @param ruleEntries the list of the rules on the thematic
     * @return a Map with containers and set of rules which should be deleted
     * @throws RepositoryException if an error occurs
     */
    protected abstract Map<Container, Set<Integer>> getRulePositionsToDelete (ModifiableContent content, String catalog, String thematicCode, List<? extends ModifiableIndexableRepeaterEntry> ruleEntries) throws RepositoryException;
    
    /**
     * Get the rule positions to be deleted in all containers
     * @param session the current session
     * @param catalog the current catalog ID
     * @param thematicCode the code of the current thematic
     * @param ruleCodes the rule codes of current thematic
     * @param withAdditional also return the additional rule positions
     * @return a Map with containers and positions that represent the rules which should be deleted
     * @throws RepositoryException if an error occurs
     */
    protected Map<Container, Set<Integer>> _getContainerRulePositions(Session session, String catalog, String thematicCode, List<String> ruleCodes, boolean withAdditional) throws RepositoryException
    {
        // Selects every rule entry, in containers of this catalog, that carries this thematic's
        // code or one of the given rule codes. With no rule codes, only the thematic code clause
        // remains.
        StringBuilder queryString = new StringBuilder("//element(*, daltalia:container)");
        queryString.append("[@daltalia:catalog = '").append(_escapeQueryValue(catalog)).append("']");
        queryString.append("/daltalia:rules/*[");
        queryString.append("@daltalia:thematicCode = '").append(_escapeQueryValue(thematicCode)).append("'");
        for (String code : ruleCodes)
        {
            queryString.append(" or @daltalia:code = '").append(_escapeQueryValue(code)).append("'");
        }
        queryString.append("]");
                
        // The query can return entries that should stay, so each container's repeater is filtered
        // again in memory with _matchRule. Keys come from a set, so toMap never meets a duplicate
        // key.
        return _getContainers(session, queryString.toString()).stream()
                    .collect(Collectors.toMap(
                            Function.identity(),
                            c -> _getRulePositions(c, (e) -> _matchRule(e, ruleCodes, withAdditional))
                    ));
    }
    
    /**
     * Doubles single quotes for XPath literals, for example "L'an" becomes "L''an".
     */
    private static String _escapeQueryValue(String value)
    {
        // Single quotes are doubled inside XPath string literals
        return value != null ? value.replace("'", "''") : null;
    }
    
    /**
     * Entries holding a thematicCode are kept only when withAdditional is set, whatever their
     * code. The other entries match by their code alone.
     */
    private boolean _matchRule(ModifiableIndexableRepeaterEntry entry, List<String> ruleCodes, boolean withAdditional)
    {
        if (entry.hasValue("thematicCode"))
        {
            return withAdditional;
        }
        else
        {
            return ruleCodes.contains(entry.getValue("code"));
        }
    }
    
    /**
     * A null container or one without a rules repeater yields an empty set.
     */
    private Set<Integer> _getRulePositions(Container container, Predicate<ModifiableIndexableRepeaterEntry> filter)
    {
        return Optional.ofNullable(container)
                .map(c -> (ModifiableIndexableRepeater) c.getValue("rules"))
                .map(ModifiableIndexableRepeater::getEntries)
                .map(Collection::stream)
                .orElseGet(Stream::of)
                .filter(filter)
                .map(RepeaterEntry::getPosition)
                .collect(Collectors.toSet());
    }
    
    private Set<Container> _getContainers(Session session, String queryAsString) throws RepositoryException
    {
        // Several matching rule nodes of one container collapse into a single entry here.
        Set<Container> containers = new HashSet<>();
        QueryManager queryManager = session.getWorkspace().getQueryManager();
        Query query = queryManager.createQuery(queryAsString, Query.XPATH);
        
        NodeIterator nodeIterator = query.execute().getNodes();
        while (nodeIterator.hasNext())
        {
            Node node = nodeIterator.nextNode();
            containers.add(_getParentContainer(node));
        }
        return containers;
    }
    
    /**
     * Walks up from the parent of the rule node to the nearest daltalia:container ancestor. A
     * repository error is logged, and both that case and reaching the root end in
     * DaltaliaRepositoryException.
     */
    private Container _getParentContainer(Node node)
    {
        try
        {
            Node parent = node.getParent();
            while (parent != null)
            {
                if (parent.getPrimaryNodeType().isNodeType("daltalia:container"))
                {
                    return (Container) _resolver.resolve(parent, false);
                }
                parent = parent.getParent();
            }
        }
        catch (Exception e)
        {
            getLogger().error("An error occurred getting the parent container", e);
        }
        throw new DaltaliaRepositoryException("We should find a parent container from node : " + node);
    }
}
