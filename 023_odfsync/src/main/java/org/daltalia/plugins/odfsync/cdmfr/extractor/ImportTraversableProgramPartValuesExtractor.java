package org.daltalia.plugins.odfsync.cdmfr.extractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.daltalia.cms.repository.Content;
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
 * CDM-FR specific values extractor for TraversableProgramPart.
 */
public class ImportTraversableProgramPartValuesExtractor extends ImportCDMFrValuesExtractor
{
    /** The subprogram tag name */
    protected static final String _TAG_SUBPROGRAM = "subProgram";

    /** The course parent synchronization code */
    protected String _synchronizationCode;

    /** The program part element tag */
    protected static final String _TAG_CONTAINER = "container";

    /**
     * Constructor
     * @param contentElement the multiple data parent element
     * @param factory values extractor factory
     * @param component the 'add or update content' component
     * @param context context
     * @param models the models
     * @param synchronizationCode the program parent sync code
     */
    public ImportTraversableProgramPartValuesExtractor(Element contentElement, ImportCDMFrValuesExtractorFactory factory, ImportCDMFrComponent component, String synchronizationCode, ImportCDMFrContext context, Model... models)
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
    public ImportTraversableProgramPartValuesExtractor(Element contentElement, ImportCDMFrValuesExtractorFactory factory, ImportCDMFrComponent component, String synchronizationCode, ImportCDMFrContext context, Collection<? extends ModelItemContainer> modelItemContainers)
    {
        super(contentElement, factory, component, context, modelItemContainers);
        // The parent code is the prefix of default course list codes.
        _synchronizationCode = synchronizationCode;
    }

    @Override
    protected Optional<ModelItem> _getModelItemFromNodeName(Element contentElement, String nodeName, Collection<? extends ModelItemContainer> modelItemContainers)
    {
        // Subprogram, container and course list tags all feed the single childProgramParts
        // attribute.
        if (_TAG_SUBPROGRAM.equals(nodeName) || _TAG_CONTAINER.equals(nodeName) || _TAG_COURSELIST.equals(nodeName))
        {
            return Optional.of(ModelHelper.getModelItem("childProgramParts", modelItemContainers));
        }

        return super._getModelItemFromNodeName(contentElement, nodeName, modelItemContainers);
    }

    @Override
    protected boolean _hasChildForAttribute(Element parentElement, String attributePath)
    {
        if ("childProgramParts".equals(attributePath))
        {
            // The attribute counts as present when any one of the three tags is.
            return DOMUtils.hasChildElement(parentElement, _TAG_SUBPROGRAM) || DOMUtils.hasChildElement(parentElement, _TAG_CONTAINER) || DOMUtils.hasChildElement(parentElement, _TAG_COURSELIST);
        }
        return super._hasChildForAttribute(parentElement, attributePath);
    }

    @Override
    protected <T> Object _extractElementValue(Element contentElement, ElementDefinition<T> elementDefinition, Optional<Object> currentObjectDataOpt) throws Exception
    {
        String attributePath = elementDefinition.getPath();
        if ("childProgramParts".equals(attributePath))
        {
            List<Content> childProgramParts = new ArrayList<>();
            // Only course list tags advance the position, so subprograms and containers in between
            // do not shift default codes. Children subProgram, coursesReferences, container,
            // coursesReferences under parent code P give P-1 for the first list and P-2 for the
            // second.
            int courseListPosition = 0;
            // All children are walked in document order, so the mixed list of subprograms,
            // containers and course lists keeps that order; other tags are ignored.
            for (Element element : DOMUtils.getChildElements(contentElement))
            {
                String tagName = element.getNodeName();
                if (_TAG_SUBPROGRAM.equals(tagName) || _TAG_CONTAINER.equals(tagName))
                {
                    Element subProgramTag = DOMUtils.getChildElementByTagName(element, "title");

                    // Retrieve title
                    String title = subProgramTag.getTextContent();

                    // Retrieve sub content synchronization code from the CDMid attribute
                    String subContentSyncCode = element.getAttribute("CDMid").trim();

                    // The tag decides which workflow the child content is imported or synchronized
                    // with.
                    ContentWorkflowDescription workflowDescription = _TAG_SUBPROGRAM.equals(tagName) ? ContentWorkflowDescription.SUBPROGRAM_WF_DESCRIPTION : ContentWorkflowDescription.CONTAINER_WF_DESCRIPTION;

                    // Import content
                    Content subContent = _component.importOrSynchronizeContent(element, workflowDescription, title, subContentSyncCode, _context);

                    // Null import results are left out, for every child kind alike.
                    CollectionUtils.addIgnoreNull(childProgramParts, subContent);
                }
                else if (_TAG_COURSELIST.equals(tagName))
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

                    CollectionUtils.addIgnoreNull(childProgramParts, subContent);
                }
            }

            // Always an array, possibly empty, never null.
            return childProgramParts.toArray(new Content[childProgramParts.size()]);
        }

        // Other attributes go through the CDM-FR base handling.
        return super._extractElementValue(contentElement, elementDefinition, currentObjectDataOpt);
    }
}
