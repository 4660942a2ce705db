/*
 * Computes, for a modified thematic, which rule positions to remove from containers in its
 * catalog; the parent observe passes the resulting per-container map to RulesManager.deleteRules.
 * An archived thematic removes every matching rule, including container entries that carry a
 * thematicCode. Otherwise two sources are merged. The first is the rules in containers that were
 * compatible under the old degree, regime or session restrictions but are not under the new ones.
 * The second is the rules selected by _filterRule, plus previously modified codes that are no
 * longer on the thematic. All container lookups run through the repository session of the
 * thematic's node.
 */
package org.daltalia.plugins.odfpilotage.rule.observations;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.daltalia.cms.data.ContentValue;
import org.daltalia.cms.data.holder.group.ModifiableIndexableRepeaterEntry;
import org.daltalia.cms.repository.Content;
import org.daltalia.cms.repository.ModifiableContent;
import org.daltalia.odf.program.Container;
import org.daltalia.plugins.odfpilotage.rule.ThematicsHelper;
import org.daltalia.plugins.repository.jcr.DefaultDaltaliaObject;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.commons.collections4.ListUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Observes thematic content to update the thematic rules of years.
 * 
 * When a rule is modified or suspended, its trace should be removed from the years.
 * When the thematic is archived, its rules should be removed on all years.
 * When this thematic defined some degrees or regimes restrictions, if one degree is added/removed or one regime is added/removed, then the rules
 * which are not in the allowed degree/regime should be removed
 */
public class UpdateThematicRulesStep2Observer extends AbstractThematicRulesObserver
{
    /** The thematic helper */
    protected ThematicsHelper _thematicsHelper;
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _thematicsHelper = (ThematicsHelper) smanager.lookup(ThematicsHelper.ROLE);
    }

    @Override
    protected String getSupportedEventId()
    {
        return "content.modified";
    }
    
    @Override
    protected Map<Container, Set<Integer>> getRulePositionsToDelete (ModifiableContent content, String catalog, String thematicCode, List<? extends ModifiableIndexableRepeaterEntry> ruleEntries) throws RepositoryException
    {
        // The cast requires the content to be backed by a JCR node; its session runs the XPath
        // queries built in the parent class.
        Session session = ((DefaultDaltaliaObject) content).getNode().getSession();
        List<String> ruleCodes = ruleEntries.stream().map(e -> e.<String>getValue("code")).toList();
        boolean isArchived = content.<Boolean> getValueOrDefault("archived", false);
        
        if (isArchived)
        {
            // Delete archived rules
            List<String> codes = ListUtils.union(ruleCodes, _getOldModifiedRuleCodes(content)).stream().distinct().toList();
            // With withAdditional true, container entries that carry a thematicCode are selected
            // too, not only those whose code is in the list.
            return _getContainerRulePositions(session, catalog, thematicCode, codes, true);
        }
        else
        {
            Map<Container, Set<Integer>> rulePositionsByContainer = _getRulePositionsToDeleteOnRestrictionsChanged(content, session, catalog, thematicCode, ruleCodes);
            
            // Delete also the unchanged archived, modified or suspended rules. 
            // Remove the new suspended or modified rules from the rules to delete 
            // and then keep only old modified rules which are not in current modified rules
            List<String> archivedOrModifiedRuleCodes = ruleEntries.stream().filter(c -> _filterRule(content, c)).map(e -> e.<String>getValue("code")).toList();
            // Keeps only old modified codes that are no longer among the thematic's rule codes.
            // For example, current codes [A, B] and old codes [B, C] give [C].
            List<String> oldCodeToDeleted = _getOldModifiedRuleCodes(content).stream().filter(c -> !ruleCodes.contains(c)).toList();
            
            // withAdditional is false here, so only entries without a thematicCode whose code is
            // in the list are selected. Their positions are added to any already found for the
            // same container.
            _getContainerRulePositions(session, catalog, thematicCode, ListUtils.union(archivedOrModifiedRuleCodes, oldCodeToDeleted), false).entrySet()
                .stream()
                .forEach(e -> {
                    Set<Integer> positions = rulePositionsByContainer.getOrDefault(e.getKey(), new HashSet<>());
                    positions.addAll(e.getValue());
                    rulePositionsByContainer.put(e.getKey(), positions);
                });
            
            return rulePositionsByContainer;
        }
    }

    private Map<Container, Set<Integer>> _getRulePositionsToDeleteOnRestrictionsChanged(ModifiableContent content, Session session, String catalog, String thematicCode, List<String> ruleCodes) throws RepositoryException
    {
        List<String> degreeIds = Stream.of(content.<ContentValue[]> getValueOrDefault("degree", new ContentValue[0]))
            .map(ContentValue::getContentId)
            .toList();
        List<String> oldDegreeIds = _getOldDegreeIds(content);
        List<String> regimeIds = Stream.of(content.<ContentValue[]> getValueOrDefault("regime", new ContentValue[0]))
            .map(ContentValue::getContentId)
            .toList();
        List<String> oldRegimeIds = _getOldRegimeIds(content);
        String nbSessions = content.getValue("nbSessions");
        String oldNbSessions = _getOldNumberOfSessions(content);
        
        // isEqualList compares element by element in order, so a reordered degree or regime list
        // also counts as a change. Session counts are compared with null treated as empty.
        if (!ListUtils.isEqualList(degreeIds, oldDegreeIds) 
                || !ListUtils.isEqualList(regimeIds, oldRegimeIds)
                || !Strings.CS.equals(StringUtils.defaultString(nbSessions), StringUtils.defaultString(oldNbSessions)))
        {
            // A blank count becomes an empty list rather than a list holding a blank element.
            List<String> nbSessionsAsList = StringUtils.isNotBlank(nbSessions) ? List.of(nbSessions) : List.of();
            List<Container> newCompatibleContainers = _thematicsHelper.getCompatibleContainers(
                    catalog, 
                    nbSessionsAsList, 
                    regimeIds, 
                    degreeIds, 
                    List.of()
                ).toList();
            
            List<String> oldNbSessionsAsList = StringUtils.isNotBlank(oldNbSessions) ? List.of(oldNbSessions) : List.of();
            // Containers matching the old criteria are narrowed to those absent from the new
            // compatible list. For example, if the old regimes allowed containers X and Y and the
            // new ones allow only Y, only X counts as incompatible.
            List<Container> incompatibleContainers = _thematicsHelper.getCompatibleContainers(
                    catalog,
                    oldNbSessionsAsList,
                    oldRegimeIds,
                    oldDegreeIds,
                    List.of(Predicate.not(newCompatibleContainers::contains))
                ).toList();
            
            // Rule positions are found across the whole catalog, then every entry whose container
            // is not in the incompatible list is dropped.
            return _getContainerRulePositions(session, catalog, thematicCode, ruleCodes, true).entrySet().stream()
                    .filter(e -> incompatibleContainers.contains(e.getKey()))
                    .collect(Collectors.toMap(
                            e -> e.getKey(), 
                            e -> e.getValue()
                    ));
        }
        else
        {
            // A mutable map is returned because the caller adds further positions to it.
            return new HashMap<>();
        }
    }

    private boolean _filterRule(Content content, ModifiableIndexableRepeaterEntry entry)
    {
        // Rules not marked derogable are always selected. Derogable rules depend on status:
        // suspended ones are selected, and modified ones only when their code is not already among
        // the old modified codes. Any other status is not selected. For example, a derogable
        // MODIFIED rule "R1" with old modified codes [R1] gives false.
        boolean isDerogable = entry.<Boolean>getValueOrDefault("isDerogable", false);
        
        if (!isDerogable)
        {
            return true;
        }
        else
        {
            switch (entry.<String>getValue("status"))
            {
                case "SUSPENDED":
                    return true;
                case "MODIFIED": 
                    List<String> oldModifiedRuleCodes = _getOldModifiedRuleCodes(content);
                    return !oldModifiedRuleCodes.contains(entry.getValue("code"));
                default: 
                    return false;
            }
        }
    }
}
