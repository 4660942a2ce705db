/*
 * Reacts to modifications of year-type containers by removing rules that no longer fit the
 * container's thematics. service wires the thematics helper and rules manager from the service
 * manager. observe compares the current regime and number of sessions with the values the
 * superclass reports as old, and only calls _deleteOldRulesOnContainer when one of them differs.
 * That method asks ThematicsHelper for the thematics compatible with the container. It keeps the
 * positions of rule entries that match none of those thematics and hands the whole set to
 * RulesManager.deleteRules in a single call.
 */
package org.daltalia.plugins.odfpilotage.rule.observations;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.daltalia.cms.data.ContentValue;
import org.daltalia.cms.data.holder.group.ModifiableIndexableRepeater;
import org.daltalia.cms.data.holder.group.ModifiableIndexableRepeaterEntry;
import org.daltalia.cms.repository.Content;
import org.daltalia.core.observation.Event;
import org.daltalia.odf.program.Container;
import org.daltalia.plugins.odfpilotage.rule.RulesManager;
import org.daltalia.plugins.odfpilotage.rule.ThematicsHelper;
import org.daltalia.plugins.repository.data.holder.group.RepeaterEntry;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Strings;

/**
 * Observes container content to update thematic rule of container.
 * 
 * When the regime of a course is updated, the rules of incompatible regime should be removed.
 * When the number of sessions is updated, then the rules that are not in the range should be suppressed
 */
public class UpdateContainerRulesStep2Observer extends AbstractRulesStepObserver
{
    /** The thematic helper */
    protected ThematicsHelper _thematicsHelper;
    /** The rules manager */
    protected RulesManager _rulesManager;
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _thematicsHelper = (ThematicsHelper) smanager.lookup(ThematicsHelper.ROLE);
        _rulesManager = (RulesManager) smanager.lookup(RulesManager.ROLE);
    }
    
    @Override
    protected String getSupportedEventId()
    {
        return "content.modified";
    }
    
    @Override
    protected boolean supportsContent(Content content)
    {
        return _odfHelper.isContainerOfTypeYear(content);
    }
    
    @Override
    public void observe(Event event, Map<String, Object> transientVars) throws Exception
    {
        Container content = (Container) event.getArguments().get("content");
        // When the regime reference is absent the id is null. Only the first id returned by
        // _getOldRegimeIds is compared, and an empty result also gives null.
        String regimeId = Optional.ofNullable(content.<ContentValue> getValue("mccRegime"))
                .map(ContentValue::getContentId)
                .orElse(null);
        String oldRegimeId = _getOldRegimeIds(content).stream()
                .findFirst()
                .orElse(null);
        String nbSessions = content.getValue("mccNbSessions");
        String oldNbSessions = _getOldNumberOfSessions(content);
        
        // Strings.CS.equals is case-sensitive and null-safe, so two missing regimes count as
        // equal. Session counts have null turned into an empty string first, so a change between
        // null and an empty value does not trigger deletion.
        if (!Strings.CS.equals(regimeId, oldRegimeId) || !Strings.CS.equals(StringUtils.defaultString(nbSessions), StringUtils.defaultString(oldNbSessions)))
        {
            _deleteOldRulesOnContainer(content);
        }
    }

    /**
     * Delete the old rule on the container
     * @param content the current container
     */
    protected void _deleteOldRulesOnContainer(Container content)
    {
        List<String> compatibleThematicCode = _thematicsHelper.getCompatibleThematics(content)
                .stream()
                .map(t -> (String) t.getValue("code"))
                .toList();
        
        // Positions are gathered into a set before deletion. A container without a rules repeater
        // yields an empty set, which is still passed to deleteRules.
        Set<Integer> incompatibleRulesPosition = Optional.ofNullable(content)
            .map(c -> (ModifiableIndexableRepeater) c.getValue("rules"))
            .map(ModifiableIndexableRepeater::getEntries)
            .map(Collection::stream)
            .orElseGet(Stream::of)
            .filter(e -> !_matchRules(e, compatibleThematicCode))
            .map(RepeaterEntry::getPosition)
            .collect(Collectors.toSet());
        
        _rulesManager.deleteRules(content, incompatibleRulesPosition);
    }
    
    private boolean _matchRules(ModifiableIndexableRepeaterEntry e, List<String> compatibleThematicCode)
    {
        // Entries carrying a thematicCode match by exact membership. The others match when their
        // own code begins with a compatible thematic code followed by a hyphen. With compatible
        // code "T1", rule "T1-3" is kept, while "T10-3" matches nothing and its position is
        // deleted.
        if (e.hasValue("thematicCode"))
        {
            return compatibleThematicCode.contains(e.<String>getValue("thematicCode"));
        }
        else
        {
            final String code = e.getValue("code");
            return compatibleThematicCode.stream()
                    .map(c -> c + "-")
                    .anyMatch(code::startsWith);
        }
    }
}
