/*
 * Builds a SAX document that describes content types as graph nodes, each with its flags, its own
 * attributes, and optionally its association and parent links. generate reads the request to pick
 * the ids to export. It can widen that set with all subtypes through the recursive
 * _retrieveChildrenContentTypesIds, then hands the set to _exportContentTypes, which writes one
 * content-type element per id. Association links are limited to types in the exported set, and so
 * are parent links unless all parents are asked for. The lookups in service fill both fields, so
 * service must run before generate.
 */
package org.daltalia.plugins.contenttypeseditor;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.daltalia.cms.contenttype.ContentAttributeDefinition;
import org.daltalia.cms.contenttype.ContentType;
import org.daltalia.cms.contenttype.ContentTypeExtensionPoint;
import org.daltalia.core.util.I18nUtils;
import org.daltalia.runtime.i18n.I18nizableText;
import org.daltalia.runtime.model.ElementDefinition;
import org.daltalia.runtime.model.ModelItem;
import org.daltalia.runtime.model.ModelItemGroup;
import org.daltalia.runtime.parameter.Validator;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.apache.commons.lang.StringUtils;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Generate the content types graph.
 */
public class ContentTypesGraphGenerator extends ServiceableGenerator
{
    /** The request parameter name for the requested content type, consisting the id of the content type. */
    public static final String PARAMETER_CONTENTTYPE_IDS = "contenttype-ids";
    
    /** The request parameter name for the requested content type hierarchy. */
    public static final String PARAMETER_CONTENTTYPE_ISHIERARCHICALVIEW = "isHierarchicalView";
    
    /** The request parameter name telling whether all content types are exported. */
    public static final String PARAMETER_CONTENTTYPE_ALL = "all";
    
    /**
     * Resolves content type ids to their definitions, supertypes and direct subtypes; every id
     * written to the output comes from here.
     */
    private ContentTypeExtensionPoint _contentTypeEP;
    /**
     * Turns the i18n labels of content types and attributes into display text.
     */
    private I18nUtils _i18nUtils;
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        
        _contentTypeEP = (ContentTypeExtensionPoint) smanager.lookup(ContentTypeExtensionPoint.ROLE);
        _i18nUtils = (I18nUtils) smanager.lookup(I18nUtils.ROLE);
    }

    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        Request request = ObjectModelHelper.getRequest(objectModel);
        String[] contentTypeIds = request.getParameterValues(PARAMETER_CONTENTTYPE_IDS);
        // Only the exact string "true" enables the hierarchical view; an absent value or any other
        // spelling gives false. The same rule applies to the "all" flag below.
        boolean isHierarchicalView = "true".equals(request.getParameter(PARAMETER_CONTENTTYPE_ISHIERARCHICALVIEW));
        boolean exportAllContentTypes = "true".equals(request.getParameter(PARAMETER_CONTENTTYPE_ALL));
        
        contentHandler.startDocument();
        
        XMLUtils.startElement(contentHandler, "content-types");
        
        // The "all" flag takes precedence over any ids, and exports every registered type with
        // associations and with every parent.
        if (exportAllContentTypes)
        {
            Set<String> contentTypesIds = _contentTypeEP.getExtensionsIds();
            _exportContentTypes(contentHandler, contentTypesIds, true, true);
        }
        else if (contentTypeIds != null)
        {
            // A single requested id; the hierarchical case exports it and its subtypes without
            // associations, showing only parents that are also exported.
            if (contentTypeIds.length < 2)
            {  // Export one type only
                String contentTypeId = contentTypeIds[0];
                if (StringUtils.isBlank(contentTypeId))
                {
                    throw new IllegalArgumentException("Missing or empty '" + PARAMETER_CONTENTTYPE_IDS + "' parameter to export content type");
                }
                
                if (isHierarchicalView) 
                {
                    // Retrieve children content types of this content type
                    Set<String> contentTypes = new HashSet<>();
                    contentTypes.add(contentTypeId);
                    // Retrieve 'ID' of all children content types
                    _retrieveChildrenContentTypesIds(contentTypeId, contentTypes);
                    // Export all content types
                    this._exportContentTypes(contentHandler, contentTypes, false, false);
                }
                else
                { // Export one type only
                    // The non-hierarchical single export writes the node and its attributes only,
                    // with no associations or parents element at all.
                    ContentType contentType = _contentTypeEP.getExtension(contentTypeId);
                    XMLUtils.startElement(contentHandler, "content-type", _getContentTypeXMLAttributes(contentType));
                    _modelItemsToSAX(contentHandler, contentType);
                    XMLUtils.endElement(contentHandler, "content-type");
                }
            }
            else
            { // Export multiple content types
                // The set merges repeated ids and subtypes shared by several requested types, so
                // each type is written once. One blank id anywhere rejects the whole request with
                // an IllegalArgumentException.
                Set<String> contentTypeIdSet = new HashSet<>();
                for (String contentTypeId : contentTypeIds)
                {
                    if (StringUtils.isBlank(contentTypeId))
                    {
                        throw new IllegalArgumentException("Missing or empty '" + PARAMETER_CONTENTTYPE_IDS + "' parameter to export content type");
                    }

                    contentTypeIdSet.add(contentTypeId);
                    if (isHierarchicalView) 
                    {
                        // Retrieve 'ID' of all children content types
                        _retrieveChildrenContentTypesIds(contentTypeId, contentTypeIdSet);
                    }
                }
                // Export all content types
                _exportContentTypes(contentHandler, contentTypeIdSet, true, false);
            }
        }
        
        XMLUtils.endElement(contentHandler, "content-types");
        
        contentHandler.endDocument();
    }
    
    /**
     * Depth-first walk that adds every direct and indirect subtype into the caller's set. For
     * example, if A has subtypes B and C and B has subtype D, the set gains B, D and C.
     */
    private void _retrieveChildrenContentTypesIds(String contentTypeId, Set<String> childrenContentTypesIds)
    {
        Set<String> directSubTypes = _contentTypeEP.getDirectSubTypes(contentTypeId);
        for (String id : directSubTypes)
        {
            childrenContentTypesIds.add(id);
            _retrieveChildrenContentTypesIds(id, childrenContentTypesIds);
        }
    }
    
    /**
     * Call sites pass (true, true) for a full export, (true, false) for several ids, and (false,
     * false) for one id in the hierarchical view. Output order follows the iteration order of the
     * given set.
     */
    private void _exportContentTypes(ContentHandler handler, Set<String> contentTypesIds, boolean saxAssociations, boolean saxParents) throws SAXException
    {
        for (String id : contentTypesIds)
        {
            ContentType contentType = _contentTypeEP.getExtension(id);
            
            XMLUtils.startElement(handler, "content-type", _getContentTypeXMLAttributes(contentType));
            
            _modelItemsToSAX(handler, contentType);
            
            // Associations are only looked for among the exported ids, so each association names a
            // node present in this document.
            if (saxAssociations)
            {
                _associationsToSAX(handler, contentType, contentTypesIds);
            }

            // Extract the parents types for the current type. Unless all parents are requested, only those among the exported types are kept
            String[] supertypeIds = contentType.getSupertypeIds();
            Set<ContentType> parentsContentTypes = new HashSet<>();
            for (String supertypeId : supertypeIds)
            {
                // For example, with supertypes P and Q, only P exported and saxParents false, only
                // P is listed as a parent.
                if (saxParents || contentTypesIds.contains(supertypeId))
                {
                    parentsContentTypes.add(_contentTypeEP.getExtension(supertypeId));
                }
            }
            
            // A parents element is written even when the set is empty, so every exported node
            // carries one.
            _addParents(parentsContentTypes);
            
            XMLUtils.endElement(handler, "content-type");
        }
    }
    
    /**
     * name holds the translated label for display, while id holds the graph-safe form that parent
     * and association references also use. The flags are written as "true" or "false".
     */
    private Attributes _getContentTypeXMLAttributes(ContentType contentType)
    {
        AttributesImpl attrs = new AttributesImpl();
        attrs.addCDATAAttribute("name", _getContentTypeName(contentType.getLabel()));
        attrs.addCDATAAttribute("id", _getIdForGraph(contentType.getId()));
        attrs.addCDATAAttribute("abstract", Boolean.toString(contentType.isAbstract()));
        attrs.addCDATAAttribute("private", Boolean.toString(contentType.isPrivate()));
        attrs.addCDATAAttribute("mixin", Boolean.toString(contentType.isMixin()));
        attrs.addCDATAAttribute("referencetable", Boolean.toString(contentType.isReferenceTable()));
        attrs.addCDATAAttribute("multilingual", Boolean.toString(contentType.isMultilingual()));
        return attrs;
    }
    
    /**
     * Each top-level item is checked against the owning type in _modelItemToSAX, so the metadatas
     * element may be empty.
     */
    private void _modelItemsToSAX(ContentHandler handler, ContentType contentType) throws SAXException
    {
        XMLUtils.startElement(handler, "metadatas");
        for (ModelItem modelItem : contentType.getModelItems())
        {
            _modelItemToSAX(handler, modelItem, contentType);
        }
        XMLUtils.endElement(handler, "metadatas");
    }
    
    private void _modelItemToSAX(ContentHandler handler, ModelItem modelItem, ContentType contentType) throws SAXException
    {
        // Only items whose model is this content type are written; items whose model is another
        // type are skipped. The check is repeated for each child of a group, so a group can list
        // only part of its children.
        if (modelItem.getModel().equals(contentType))
        {
            String label = _i18nUtils.translate(modelItem.getLabel());
            
            // A group becomes a metadata element holding a name child and its nested items. A
            // plain definition becomes one metadata element whose text is its label.
            if (modelItem instanceof ModelItemGroup)
            {
                AttributesImpl attrs = new AttributesImpl();
                attrs.addCDATAAttribute("type", modelItem.getType().getId());
                
                XMLUtils.startElement(handler, "metadata", attrs);
                XMLUtils.createElement(handler, "name", label);
                for (ModelItem child : ((ModelItemGroup) modelItem).getModelItems())
                {
                    _modelItemToSAX(handler, child, contentType);
                }
                XMLUtils.endElement(handler, "metadata");
            }
            else if (modelItem instanceof ElementDefinition)
            {
                ElementDefinition definition = (ElementDefinition) modelItem;
                
                AttributesImpl attrs = new AttributesImpl();
                
                // setAttributes replaces whatever attrs holds, so the link attributes must be set
                // before the addCDATAAttribute calls below, or those would be lost.
                if (definition instanceof ContentAttributeDefinition)
                {
                    attrs.setAttributes(_getContentAttributeDefinitionXMLAttributes((ContentAttributeDefinition) definition));
                }
                
                attrs.addCDATAAttribute("multiple", Boolean.toString(definition.isMultiple()));
                attrs.addCDATAAttribute("mandatory", Boolean.toString(_isMandatoryMetadata(definition)));
                attrs.addCDATAAttribute("type", definition.getType().getId());
                
                XMLUtils.createElement(handler, "metadata", attrs, label);
            }
        }
    }
    
    /**
     * Returns empty attributes when the definition names no linked type. Otherwise it adds the
     * linked type's display name and, when an invert relation path is set, the label of the item
     * found at that path in the linked type.
     */
    private Attributes _getContentAttributeDefinitionXMLAttributes(ContentAttributeDefinition definition)
    {
        AttributesImpl attrs = new AttributesImpl();
        String linkedContentTypeId = definition.getContentTypeId();
        
        if (linkedContentTypeId != null)
        {
            ContentType linkedContentType = _contentTypeEP.getExtension(linkedContentTypeId);
            attrs.addCDATAAttribute("content-type", _getContentTypeName(linkedContentType.getLabel())); 
            
            String invertRelationPath = definition.getInvertRelationPath();
            if (invertRelationPath != null) 
            {
                ModelItem invertRelationModelItem = linkedContentType.getModelItem(invertRelationPath);
                attrs.addCDATAAttribute("invert", _getContentTypeName(invertRelationModelItem.getLabel())); 
            }
        }
        
        return attrs;
    }
    
    /**
     * Each parent is written with the same graph id form as the node ids, plus its display name as
     * text, so a renderer can draw the inheritance edge.
     */
    private void _addParents(Set<ContentType> parentsContentTypes) throws SAXException
    {
        XMLUtils.startElement(contentHandler, "parents");
        for (ContentType contentType : parentsContentTypes)
        {
            AttributesImpl attrs = new AttributesImpl();
            attrs.addCDATAAttribute("id", _getIdForGraph(contentType.getId()));
            XMLUtils.createElement(contentHandler, "parent", attrs, _getContentTypeName(contentType.getLabel()));
        }
        XMLUtils.endElement(contentHandler, "parents");
    }
    
    /**
     * Gathers links from the attributes this type declares, at any depth inside groups, keyed by
     * linked type id. The result is one association element per linked type, carrying the
     * cardinality as an attribute and the linked type's graph id as text.
     */
    private void _associationsToSAX(ContentHandler handler, ContentType contentType, Set<String> contentTypesIds) throws SAXException
    {
        XMLUtils.startElement(handler, "associations");
        Map<String, String> linkedContentTypes = new HashMap<>();
        
        for (ModelItem modelItem : contentType.getModelItems())
        {
            // Top-level items of other models are skipped here, as in _modelItemToSAX.
            if (modelItem.getModel().equals(contentType))
            {
                linkedContentTypes.putAll(_getLinkedContentTypes(modelItem, contentTypesIds));
            }
        }
        
        // Because the map is keyed by the linked type id, several attributes pointing at the same
        // type give one association, and putAll keeps the cardinality merged last.
        for (Map.Entry<String, String> linkedContentType : linkedContentTypes.entrySet())
        {
            AttributesImpl attrs = new AttributesImpl();
            attrs.addCDATAAttribute("cardinality", linkedContentType.getValue());
            XMLUtils.createElement(handler, "association", attrs, _getIdForGraph(linkedContentType.getKey()));
        }
        XMLUtils.endElement(handler, "associations");
    }

    /**
     * Recurses into groups and collects only content attribute definitions; any other item
     * contributes nothing. Nested children are not checked against the owning model here.
     */
    private Map<String, String> _getLinkedContentTypes(ModelItem modelItem, Set<String> contentTypesIds)
    {
        Map<String, String> linkedContentTypes = new HashMap<>();
        
        if (modelItem instanceof ModelItemGroup)
        {
            for (ModelItem child : ((ModelItemGroup) modelItem).getModelItems())
            {
                linkedContentTypes.putAll(_getLinkedContentTypes(child, contentTypesIds));
            }
        }
        else if (modelItem instanceof ContentAttributeDefinition)
        {
            ContentAttributeDefinition definition = (ContentAttributeDefinition) modelItem;
            String contentTypeId = definition.getContentTypeId();
            // Links to types outside the exported set, or definitions with no linked type, are
            // dropped.
            if (contentTypeId != null && contentTypesIds.contains(contentTypeId))
            {
                if (!linkedContentTypes.containsKey(contentTypeId))
                {
                    linkedContentTypes.put(contentTypeId, getCardinality(definition));
                }
                else
                {
                    // If multiple cardinalities of the same type exists, we display nothing.
                    linkedContentTypes.put(contentTypeId, "");
                }
            }
        }
        return linkedContentTypes;
    }

    /**
     * Builds the cardinality from two flags: mandatory and multiple gives "1..*", mandatory single
     * gives "1", optional multiple gives "0..*", and optional single gives "0..1".
     */
    private String getCardinality(ElementDefinition definition)
    {
        // Mandatory
        String cardinality = "";
        cardinality += _isMandatoryMetadata(definition) ? "1" : "0";
        
        // Multivalued
        if (definition.isMultiple())
        {
            cardinality += "..*";
        }
        else if (!_isMandatoryMetadata(definition))
        {
            cardinality += "..1";
        }
        
        return cardinality;
    }
    
    private String _getContentTypeName(I18nizableText labelContentType)
    {
        String translatedLabel = _i18nUtils.translate(labelContentType);
        
        // When translation yields null, the label's own string form is shown instead.
        String name = translatedLabel == null ? labelContentType.toString() : translatedLabel;
        
        return name;
    }
    
    /**
     * Used for node ids, parent ids and association texts alike, so the same content type id
     * always maps to the same string and references line up with nodes. The returned value comes
     * from replacing, in the original text, each character matched by the second pattern with '_'.
     */
    private String _getIdForGraph(String text)
    {
        String result = "";
        
        // Replace spaces by '_'
        result = text.replaceAll("\\s", "_");
        
        // Replace every character that is neither a letter nor a digit by '_'
        result = text.replaceAll("[^\\p{L}&&[^0-9]]", "_");
        
        return result;
    }
    
    /**
     * Mandatory only when the validator configuration maps "mandatory" to a Boolean. A missing
     * validator, configuration or key, or a non-Boolean value such as the string "true", gives
     * false.
     */
    private boolean _isMandatoryMetadata(ElementDefinition definition)
    {
        boolean isMandatory = false;

        Validator validator = definition.getValidator();
        if (validator != null)
        {
            Map<String, Object> configuration = validator.getConfiguration();
            if (configuration != null)
            {
                Object object = configuration.get("mandatory");
                if (object instanceof Boolean)
                {
                    isMandatory = (Boolean) object;
                }
            }
        }

        return isMandatory;
    }
}
