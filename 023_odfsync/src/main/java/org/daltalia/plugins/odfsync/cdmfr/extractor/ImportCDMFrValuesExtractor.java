package org.daltalia.plugins.odfsync.cdmfr.extractor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.daltalia.cms.contenttype.ContentAttributeDefinition;
import org.daltalia.cms.contenttype.ContentType;
import org.daltalia.cms.repository.Content;
import org.daltalia.core.util.dom.DOMUtils;
import org.daltalia.odf.enumeration.OdfReferenceTableEntry;
import org.daltalia.plugins.odfsync.cdmfr.ImportCDMFrContext;
import org.daltalia.plugins.odfsync.cdmfr.components.ImportCDMFrComponent;
import org.daltalia.plugins.odfsync.utils.ContentWorkflowDescription;
import org.daltalia.plugins.repository.data.extractor.xml.ModelAwareXMLValuesExtractor;
import org.daltalia.runtime.model.ElementDefinition;
import org.daltalia.runtime.model.Model;
import org.daltalia.runtime.model.ModelItemContainer;
import org.daltalia.runtime.model.type.ElementType;
import org.apache.commons.lang3.StringUtils;
import org.apache.xpath.XPathAPI;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * CDM-FR specific values extractor.
 */
public class ImportCDMFrValuesExtractor extends ModelAwareXMLValuesExtractor
{
    /** The course list tag name */
    protected static final String _TAG_COURSELIST = "coursesReferences";
    /** Common tag name when data is multiple */
    protected static final String _MULTIPLE_DATA_ITEM_TAG = "item";

    /** The factory */
    protected ImportCDMFrValuesExtractorFactory _factory;
    /** The component */
    protected ImportCDMFrComponent _component;
    /** The context */
    protected ImportCDMFrContext _context;

    /**
     * Constructor
     * @param contentElement the multiple data parent element
     * @param factory values extractor factory
     * @param component the 'add or update content' component
     * @param context context
     * @param models the models
     */
    public ImportCDMFrValuesExtractor(Element contentElement, ImportCDMFrValuesExtractorFactory factory, ImportCDMFrComponent component, ImportCDMFrContext context, Model... models)
    {
        // Varargs models are wrapped as a list; the other constructor does all the setup.
        this(contentElement, factory, component, context, Arrays.asList(models));
    }

    /**
     * Constructor
     * @param contentElement the multiple data parent element
     * @param factory values extractor factory
     * @param component the 'add or update content' component
     * @param context context
     * @param modelItemContainers all modelItemContainer needed to retrieve ModelItems
     */
    public ImportCDMFrValuesExtractor(Element contentElement, ImportCDMFrValuesExtractorFactory factory, ImportCDMFrComponent component, ImportCDMFrContext context, Collection<? extends ModelItemContainer> modelItemContainers)
    {
        super(contentElement, modelItemContainers);

        _factory = factory;
        _component = component;
        _context = context;
    }

    @Override
    protected <T> Object _extractElementValue(Element contentElement, ElementDefinition<T> elementDefinition, Optional<Object> currentObjectDataOpt) throws Exception
    {
        // Content links are not read as plain values. Person and orgunit targets are imported or
        // synchronized from their own tags in the document. ODF reference table types are resolved
        // by code. Any other content type falls through to the generic handling below.
        if (elementDefinition instanceof ContentAttributeDefinition)
        {
            String contentTypeId = ((ContentAttributeDefinition) elementDefinition).getContentTypeId();
            if ("org.daltalia.plugins.odf.Content.person".equals(contentTypeId))
            {
                return _extractContentValues(contentElement, elementDefinition, "person", ContentWorkflowDescription.PERSON_WF_DESCRIPTION);
            }
            else if ("org.daltalia.plugins.odf.Content.orgunit".equals(contentTypeId))
            {
                return _extractContentValues(contentElement, elementDefinition, "orgunit", ContentWorkflowDescription.ORGUNIT_WF_DESCRIPTION);
            }
            else 
            {
                ContentType contentType = (ContentType) _factory.getContentTypeExtensionPoint().getExtension(contentTypeId);
                // Both checks must pass; a reference table type the ODF helper does not know is
                // handled like any other attribute.
                if (contentType.isReferenceTable() && _factory.getODFReferenceTableHelper().isTableReference(contentTypeId))
                {
                    return _extractTableRefValues(contentElement, elementDefinition, contentTypeId);
                }
            }
        }
        
        // Multiple values are wrapped in an element named after the attribute, with one "item"
        // child per value.
        if (elementDefinition.isMultiple())
        {
            ElementType<T> type = elementDefinition.getType();
            String name = elementDefinition.getName();

            Element childElement = DOMUtils.getChildElementByTagName(contentElement, name);

            return type.valueFromXML(childElement, _MULTIPLE_DATA_ITEM_TAG, currentObjectDataOpt);
        }

        return super._extractElementValue(contentElement, elementDefinition, currentObjectDataOpt);
    }

    /**
     * Extract content values from a content type links
     * @param contentElement content XML element
     * @param elementDefinitionToImport definition of the content link
     * @param contentTagName the tag name for target content
     * @param workflowDescription the workflow description
     * @return extracted source content or array of source content
     * @throws Exception if an error is encountered
     */
    protected Object _extractContentValues(Element contentElement, ElementDefinition elementDefinitionToImport, String contentTagName, ContentWorkflowDescription workflowDescription) throws Exception
    {
        // The target code is the text of the element named after the attribute, or of each of its
        // "item" children when the link is multiple.
        Element childElement = DOMUtils.getChildElementByTagName(contentElement, elementDefinitionToImport.getName());

        if (elementDefinitionToImport.isMultiple())
        {
            List<Content> contents = new ArrayList<>();
            // Items whose target tag is missing or whose import returns null are dropped, so the
            // array can be shorter than the item list; document order is kept.
            for (Element element : DOMUtils.getChildElementsByTagName(childElement, _MULTIPLE_DATA_ITEM_TAG))
            {
                _extractContentValue(element, contentTagName, workflowDescription).ifPresent(contents::add);
            }
            // A multiple link always yields an array, possibly empty, never null.
            return contents.toArray(new Content[contents.size()]);
        }
        else
        {
            // A single link yields null when the target is not found.
            return _extractContentValue(childElement, contentTagName, workflowDescription).orElse(null);
        }
    }

    /**
     * Extract a content value from a content type link
     * @param element the XML element
     * @param contentTagName the tag name for target content
     * @param workflowDescription the workflow description
     * @return the extracted content
     * @throws Exception if an error is encountered
     */
    protected Optional<Content> _extractContentValue(Element element, String contentTagName, ContentWorkflowDescription workflowDescription) throws Exception
    {
        // Codes are matched after trimming whitespace around the element text.
        String syncCode = element.getTextContent().trim();
        Node rootElement = _context.getDocument().getFirstChild();
        // The code comes from the imported document, so it goes through _toXPathLiteral to keep a
        // quote inside it from ending the literal. The search looks among the children of the
        // document's first node for the target tag with a matching CDMid.
        Element contentElement = (Element) XPathAPI.selectSingleNode(rootElement, contentTagName + "[@CDMid = " + _toXPathLiteral(syncCode) + "]");
        if (contentElement != null)
        {
            Element titleElement = DOMUtils.getChildElementByTagName(contentElement, "title");
            // Fall back to sync code if unknown title to avoid unique constraint
            String title = (titleElement != null ? titleElement.getTextContent() : syncCode);
            // A null result from the import is treated like a missing target.
            Content content = _component.importOrSynchronizeContent(contentElement, workflowDescription, title, syncCode, _context);

            return Optional.ofNullable(content);
        }
        else
        {
            // Not an error: the link is only left out of the values.
            _context.getLogger().warn("There is no {} tag corresponding to the CDM ID '{}'.", contentTagName, syncCode);
        }

        return Optional.empty();
    }

    /**
     * Quote a value as an XPath string literal, whatever quotes it contains
     * @param value the value
     * @return the XPath literal
     */
    private static String _toXPathLiteral(String value)
    {
        // XPath 1.0 string literals have no escape, so the delimiter must be a quote the value
        // does not contain: ABC gives 'ABC', O'Hara gives "O'Hara".
        if (!value.contains("'"))
        {
            return "'" + value + "'";
        }
        else if (!value.contains("\""))
        {
            return "\"" + value + "\"";
        }
        // With both quote kinds, single quotes are spliced in as separate pieces: a'b"c gives
        // concat('a', "'", 'b"c').
        return "concat('" + value.replace("'", "', \"'\", '") + "')";
    }

    /**
     * Extract values from a table referenced link
     * @param contentElement current XML element
     * @param elementDefinition the definition
     * @param contentTypeId the table ID
     * @return the values
     * @throws Exception if an error is encountered
     */
    protected Object _extractTableRefValues(Element contentElement, ElementDefinition elementDefinition, String contentTypeId) throws Exception
    {
        Element childElement = DOMUtils.getChildElementByTagName(contentElement, elementDefinition.getName());

        if (elementDefinition.isMultiple())
        {
            List<Content> contents = new ArrayList<>();
            for (Element element : DOMUtils.getChildElementsByTagName(childElement, _MULTIPLE_DATA_ITEM_TAG))
            {
                _extractTableRefValue(element, contentTypeId).ifPresent(contents::add);
            }
            return contents.toArray(new Content[contents.size()]);
        }
        else
        {
            return _extractTableRefValue(childElement, contentTypeId).orElse(null);
        }
    }

    /**
     * Extract a value from a table referenced link
     * @param element the XML element
     * @param contentTypeId the table ID
     * @return the extracted content
     * @throws Exception if an error is encountered
     */
    protected Optional<Content> _extractTableRefValue(Element element, String contentTypeId) throws Exception
    {
        String syncCode = element.getTextContent().trim();
        // A blank code yields no value and no warning.
        if (StringUtils.isNotEmpty(syncCode))
        {
            // A code unknown to the reference table helper becomes an empty Optional.
            Optional<Content> content = Optional.ofNullable(_factory.getODFReferenceTableHelper().getItemFromCDM(contentTypeId, syncCode)).map(OdfReferenceTableEntry::getContent);
            if (content.isEmpty())
            {
                _context.getLogger().warn("There is no entry corresponding to the CDM-fr or Daltalia code '{}' in the reference table '{}'.", syncCode, contentTypeId);
            }
            return content;
        }

        return Optional.empty();
    }

    /**
     * Get attribute from element or return default value if attribute is not set or is empty
     * @param element the XML element
     * @param attributeName the attribute name
     * @param defaultValue the default value
     * @return the attribute value
     */
    protected String _getAttributeOrDefault(Element element, String attributeName, String defaultValue)
    {
        String attribute = element.getAttribute(attributeName);
        // DOM getAttribute returns an empty string for an absent attribute, so an absent and an
        // empty attribute both give the default.
        return StringUtils.isNotEmpty(attribute) ? attribute : defaultValue;
    }
}
