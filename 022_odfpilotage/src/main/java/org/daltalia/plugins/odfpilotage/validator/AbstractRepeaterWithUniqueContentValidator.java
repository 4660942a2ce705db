/*
 * Checks that the content-reference item inside each entry of one repeater points to a different
 * content for every entry. Subclasses supply the repeater name, the item name and the error
 * message key. validate(Content) reads the stored values and skips a disabled repeater or disabled
 * entries. validate(Content, Map, View) reads the submitted synchronization values instead. Both
 * validate methods use the evaluator, which service must set before either runs.
 */
package org.daltalia.plugins.odfpilotage.validator;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.daltalia.cms.contenttype.validation.AbstractContentValidator;
import org.daltalia.cms.data.ContentValue;
import org.daltalia.cms.repository.Content;
import org.daltalia.plugins.repository.data.holder.group.Repeater;
import org.daltalia.plugins.repository.data.holder.group.RepeaterEntry;
import org.daltalia.plugins.repository.data.holder.impl.DataHolderHelper;
import org.daltalia.plugins.repository.data.holder.values.SynchronizableRepeater;
import org.daltalia.plugins.repository.data.holder.values.SynchronizationContext;
import org.daltalia.runtime.i18n.I18nizableText;
import org.daltalia.runtime.i18n.I18nizableTextParameter;
import org.daltalia.runtime.model.ModelItem;
import org.daltalia.runtime.model.View;
import org.daltalia.runtime.model.disableconditions.DefaultDisableConditionsEvaluator;
import org.daltalia.runtime.model.disableconditions.DisableConditionsEvaluator;
import org.daltalia.runtime.parameter.ValidationResult;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * Ensures that items of a repeater are unique
 */
public abstract class AbstractRepeaterWithUniqueContentValidator extends AbstractContentValidator implements Serviceable
{
    /** The disable conditions evaluator */
    protected DisableConditionsEvaluator _disableConditionsEvaluator;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        // validate dereferences this field without a null check, so the component must be serviced
        // before it validates.
        _disableConditionsEvaluator = (DisableConditionsEvaluator) smanager.lookup(DefaultDisableConditionsEvaluator.ROLE);
    }

    @Override
    public ValidationResult validate(Content content)
    {
        ValidationResult vr = new ValidationResult();

        String repeaterName = getRepeaterName();
        ModelItem repeaterDefinition = content.getDefinition(repeaterName);
        // The entries are scanned only when the repeater holds a value and its own disable
        // conditions do not apply; otherwise an empty result is returned.
        if (content.hasValue(repeaterName) && !_disableConditionsEvaluator.evaluateDisableConditions(repeaterDefinition, repeaterName, content))
        {
            // Holds the content ids seen so far. HashSet.add returns false for a repeat, so every
            // occurrence after the first gives one error: ids A, B, A give a single error on the
            // third entry, and A, A, A give two.
            Set<String> ids = new HashSet<>();
            Repeater repeater = content.getRepeater(repeaterName);

            String contentDataName = getContentDataName();
            ModelItem dataDefinition = content.getDefinition(repeaterName + "/" + contentDataName);
            for (RepeaterEntry entry : repeater.getEntries())
            {
                // Uses the entry's 1-based position, e.g. "repeater[2]/item", so disable
                // conditions are evaluated for each entry rather than for the item definition in
                // general.
                String entryPath = repeaterName + "[" + entry.getPosition() + "]/" + contentDataName;
                if (!_disableConditionsEvaluator.evaluateDisableConditions(dataDefinition, entryPath, content))
                {
                    ContentValue value = (ContentValue) entry.getValue(getContentDataName());
                    // Entries with no value are ignored. Duplicates are compared by content id, so
                    // a reference to a content that no longer exists still counts.
                    if (value != null && !ids.add(value.getContentId()))
                    {
                        // Falls back to the raw content id when the referenced content cannot be
                        // loaded.
                        String contentTitle = value.getContentIfExists().map(Content::getTitle).orElse(value.getContentId());
                        
                        Map<String, I18nizableTextParameter> i18nParams = new HashMap<>();
                        i18nParams.put("contentTitle", new I18nizableText(content.getTitle()));
                        i18nParams.put("dataValueTitle", new I18nizableText(contentTitle));
                        vr.addError(new I18nizableText("plugin.odf-pilotage", getErrorKey(), i18nParams));
                    }
                }
            }
        }
        
        return vr;
    }

    @Override
    public ValidationResult validate(Content content, Map<String, Object> syncValues, View view)
    {
        ValidationResult vr = new ValidationResult();
        
        Object repeater = syncValues.get(getRepeaterName());
        // Only a SynchronizableRepeater provides entries. An absent value, null or any other type
        // gives an empty list, and nothing is checked.
        List<Map<String, Object>> entries = repeater instanceof SynchronizableRepeater sRepeater ? sRepeater.getEntries() : List.of();
        
        if (!entries.isEmpty())
        {
            Set<String> ids = new HashSet<>();
            ModelItem modelItem = content.getDefinition(getRepeaterName() + "/" + getContentDataName());

            for (int i = 0; i < entries.size(); i++)
            {
                Map<String, Object> entry = entries.get(i);
                
                // Repeater positions are 1-based while the list index is 0-based. For example, the
                // first list element is position 1.
                int currentIndex = i + 1;

                // Retrieve the path of the value (in case of a move etc.)
                Optional<String> targetedPath = Optional.of(repeater)
                        .filter(SynchronizableRepeater.class::isInstance)
                        .map(SynchronizableRepeater.class::cast)
                        .flatMap(r -> r.getPreviousPosition(currentIndex))
                        .map(previousIndex -> getRepeaterName() + "[" + previousIndex + "]/" + getContentDataName());

                // The submitted value is resolved against the stored content, using the entry's
                // previous position when it was moved. A value that does not resolve to a
                // ContentValue, or whose content no longer exists, yields null and is skipped.
                // Here duplicates are compared on the loaded content's id.
                Content contentValue = Optional.ofNullable(getContentDataName())
                        .map(entry::get)
                        .map(v -> DataHolderHelper.getValueFromSynchronizableValue(v, content, modelItem, targetedPath, SynchronizationContext.newInstance()))
                        .filter(ContentValue.class::isInstance)
                        .map(ContentValue.class::cast)
                        .flatMap(ContentValue::getContentIfExists)
                        .orElse(null);

                // Same duplicate rule as the stored-values check: each repeat after the first adds
                // one error.
                if (contentValue != null && !ids.add(contentValue.getId()))
                {
                    Map<String, I18nizableTextParameter> i18nParams = new HashMap<>();
                    i18nParams.put("contentTitle", new I18nizableText(content.getTitle()));
                    i18nParams.put("dataValueTitle", new I18nizableText(contentValue.getTitle()));
                    vr.addError(new I18nizableText("plugin.odf-pilotage", getErrorKey(), i18nParams));
                }
            }
        }

        return vr;
    }

    /**
     * Get the path of the repeater to check
     * @return the path of the repeater
     */
    abstract protected String getRepeaterName();

    /**
     * Get the name of the repeater item (which is a {@link ContentValue})
     * @return the repeater item name
     */
    abstract protected String getContentDataName();

    /**
     * Get the error key to use when the items of a repeater are not unique
     * @return the error key to use
     */
    abstract protected String getErrorKey();

}
