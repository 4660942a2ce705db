package org.daltalia.plugins.odfsync.cdmfr.extractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.daltalia.cms.repository.Content;
import org.daltalia.core.util.StringUtils;
import org.daltalia.core.util.dom.DOMUtils;
import org.daltalia.plugins.odfsync.cdmfr.ImportCDMFrContext;
import org.daltalia.plugins.odfsync.cdmfr.components.ImportCDMFrComponent;
import org.daltalia.plugins.odfsync.utils.ContentWorkflowDescription;
import org.daltalia.runtime.model.ElementDefinition;
import org.daltalia.runtime.model.Model;
import org.daltalia.runtime.model.ModelHelper;
import org.daltalia.runtime.model.ModelItem;
import org.daltalia.runtime.model.ModelItemContainer;
import org.apache.commons.collections4.CollectionUtils;
import org.w3c.dom.Element;

/**
 * CDM-FR specific values extractor for Course.
 */
public class ImportCourseValuesExtractor extends ImportCDMFrValuesExtractor
{
    /** The course part tag name */
    protected static final String _TAG_COURSEPART = "coursePart";

    /** The course parent synchronization code */
    protected String _synchronizationCode;

    /**
     * Constructor
     * @param contentElement the multiple data parent element
     * @param factory values extractor factory
     * @param component the 'add or update content' component
     * @param context context
     * @param models the models
     * @param synchronizationCode the program parent sync code
     */
    public ImportCourseValuesExtractor(Element contentElement, ImportCDMFrValuesExtractorFactory factory, ImportCDMFrComponent component, String synchronizationCode, ImportCDMFrContext context, Model... models)
    {
        this(contentElement, factory, component, synchronizationCode, context, Arrays.asList(models));
    }

    /**
     * Constructor
     * @param contentElement the multiple data parent element
     * @param factory values extractor factory
     * @param component the 'add or update content' component
     * @param context context
     * @param modelItemContainers all modelItemContainer needed to retrieve ModelItems
     * @param synchronizationCode the program parent sync code
     */
    public ImportCourseValuesExtractor(Element contentElement, ImportCDMFrValuesExtractorFactory factory, ImportCDMFrComponent component, String synchronizationCode, ImportCDMFrContext context, Collection<? extends ModelItemContainer> modelItemContainers)
    {
        super(contentElement, factory, component, context, modelItemContainers);
        // The parent code is the prefix of default course list codes.
        _synchronizationCode = synchronizationCode;
    }

    @Override
    protected Optional<ModelItem> _getModelItemFromNodeName(Element contentElement, String nodeName, Collection<? extends ModelItemContainer> modelItemContainers)
    {
        // CDM tag names are mapped onto attribute names so the generic parser finds the model
        // item: coursesReferences goes to courseLists, coursePart to courseParts.
        if (_TAG_COURSELIST.equals(nodeName))
        {
            return Optional.of(ModelHelper.getModelItem("courseLists", modelItemContainers));
        }
        else if (_TAG_COURSEPART.equals(nodeName))
        {
            return Optional.of(ModelHelper.getModelItem("courseParts", modelItemContainers));
        }

        return super._getModelItemFromNodeName(contentElement, nodeName, modelItemContainers);
    }

    @Override
    protected boolean _hasChildForAttribute(Element parentElement, String attributePath)
    {
        // Presence is checked on the CDM tag, since no element carries the attribute name itself.
        if ("courseLists".equals(attributePath))
        {
            return DOMUtils.hasChildElement(parentElement, _TAG_COURSELIST);
        }
        else if ("courseParts".equals(attributePath))
        {
            return DOMUtils.hasChildElement(parentElement, _TAG_COURSEPART);
        }
        return super._hasChildForAttribute(parentElement, attributePath);
    }

    @Override
    protected <T> Object _extractElementValue(Element contentElement, ElementDefinition<T> elementDefinition, Optional<Object> currentObjectDataOpt) throws Exception
    {
        String attributePath = elementDefinition.getPath();
        if ("courseLists".equals(attributePath))
        {
            List<Content> courseLists = new ArrayList<>();
            // Every coursesReferences element advances the position, including those with their
            // own code, so a default code depends only on rank. With parent code ABC, the second
            // list without a code becomes ABC-2.
            int courseListPosition = 0;
            for (Element element : DOMUtils.getChildElementsByTagName(contentElement, _TAG_COURSELIST))
            {
                // The "name" attribute can be missing and then, the Daltalia default title is set.
                String title = _getAttributeOrDefault(element, "name", "Liste d'éléments pédagogiques");

                // Retrieve sub content synchronization code
                courseListPosition++; // Start at 1
                String defaultSubContentSyncCode = _synchronizationCode + "-" + courseListPosition;
                // The trim also applies to an explicit code attribute.
                String subContentSyncCode = _getAttributeOrDefault(element, "code", defaultSubContentSyncCode).trim();

                // Import content
                Content subContent = _component.importOrSynchronizeContent(element, ContentWorkflowDescription.COURSELIST_WF_DESCRIPTION, title, subContentSyncCode, _context);

                // A null import result is skipped, so the array may be shorter than the number of
                // tags.
                CollectionUtils.addIgnoreNull(courseLists, subContent);
            }

            // Always an array, possibly empty, never null.
            return courseLists.toArray(new Content[courseLists.size()]);
        }
        else if ("courseParts".equals(attributePath))
        {
            List<Content> courseParts = new ArrayList<>();
            for (Element element : DOMUtils.getChildElementsByTagName(contentElement, _TAG_COURSEPART))
            {
                // Retrieve title
                String title = DOMUtils.getChildElementByTagName(element, "title").getTextContent();

                // Retrieve sub content synchronization code: code element or randomly generated if not found
                Element subContentSyncCodeElement = DOMUtils.getChildElementByTagName(element, "code");
                // A code element is used whenever present, even with blank text; only a missing
                // element falls back to a generated, upper-cased key.
                String subContentSyncCode = subContentSyncCodeElement != null ? subContentSyncCodeElement.getTextContent().trim() : StringUtils.generateKey().toUpperCase();

                // Import content
                Content subContent = _component.importOrSynchronizeContent(element, ContentWorkflowDescription.COURSEPART_WF_DESCRIPTION, title, subContentSyncCode, _context);

                CollectionUtils.addIgnoreNull(courseParts, subContent);
            }

            return courseParts.toArray(new Content[courseParts.size()]);
        }

        // Other attributes go through the CDM-FR base handling, including its content and
        // reference table links.
        return super._extractElementValue(contentElement, elementDefinition, currentObjectDataOpt);
    }
}
