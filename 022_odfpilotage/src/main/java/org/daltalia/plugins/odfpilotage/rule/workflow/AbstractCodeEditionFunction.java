/*
 * Assigns codes to the rules of a thematic that have none, numbering them from a per-thematic
 * counter kept in the content's internal data so that numbers keep growing across calls.
 * Subclasses supply the content, the thematic holder and the repeater name to _setRulesCode.
 */
package org.daltalia.plugins.odfpilotage.rule.workflow;

import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import org.daltalia.cms.data.holder.group.ModifiableIndexableRepeater;
import org.daltalia.cms.data.holder.group.ModifiableIndexableRepeaterEntry;
import org.daltalia.cms.repository.ModifiableContent;
import org.daltalia.cms.workflow.AbstractContentWorkflowComponent;
import org.daltalia.plugins.repository.data.holder.ModifiableModelAwareDataHolder;
import org.daltalia.plugins.workflow.EnhancedFunction;
import org.apache.commons.lang3.StringUtils;

/**
 * Base class for function that set rules code according to a thematic
 */
public abstract class AbstractCodeEditionFunction extends AbstractContentWorkflowComponent implements EnhancedFunction
{

    /**
     * Set a code on each rule of a content.
     * @param content the content
     * @param thematicDataHolder the thematic
     * @param ruleRepeaterName the rule repeater name
     */
    protected void _setRulesCode(ModifiableContent content, ModifiableModelAwareDataHolder thematicDataHolder, String ruleRepeaterName)
    {
        // Collects the entries whose code is null or empty; a null thematic or a missing repeater
        // yields an empty list instead of failing.
        List<? extends ModifiableIndexableRepeaterEntry> rulesWithoutCode = Optional.ofNullable(thematicDataHolder)
                .map(c -> (ModifiableIndexableRepeater) c.getValue(ruleRepeaterName))
                .map(ModifiableIndexableRepeater::getEntries)
                .map(Collection::stream)
                .orElseGet(Stream::of)
                .filter(e -> StringUtils.isEmpty((String) e.getValue("code")))
                .toList();

        // Returning early here also keeps a null thematic from being dereferenced below.
        if (!rulesWithoutCode.isEmpty())
        {
            String thematicCode = (String) thematicDataHolder.getValue("code");
            String numberAttribute = thematicCode + "-ruleNumber";
            Long ruleNumber = (Long) content.getInternalDataHolder().getValueOrDefault(numberAttribute, 0L);

            for (ModifiableIndexableRepeaterEntry entry : rulesWithoutCode)
            {
                // The pre-increment continues after the stored value: with counter 2 and thematic
                // code T1, two uncoded rules become T1-3 and T1-4, and 4 is stored.
                entry.setValue("code", thematicCode + "-" + ++ruleNumber);
            }

            content.getInternalDataHolder().setValue(numberAttribute, ruleNumber);
        }
    }

}
