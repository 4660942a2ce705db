/*
 * Stand-in of the Daltalia platform: a content type, declared as an extension of the content type extension
 * point: &lt;extension id class&gt; with &lt;label&gt;, &lt;supertype&gt; elements, &lt;icons&gt; (&lt;small&gt;,
 * &lt;medium&gt;, &lt;large&gt;) and &lt;metadata name type&gt; elements with their &lt;widget-params&gt;
 * (&lt;param name&gt;value&lt;/param&gt;).
 */
package org.daltalia.cms.contenttype;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.configuration.Configurable;
import org.apache.avalon.framework.configuration.Configuration;
import org.apache.avalon.framework.configuration.ConfigurationException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.daltalia.cms.repository.Content;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.runtime.i18n.I18nizableText;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * A content type.
 */
public class DefaultContentType implements Configurable, Serviceable
{
    /** The id */
    protected String _id;
    /** The service manager */
    protected ServiceManager _manager;

    private String _label;
    private final List<String> _supertypeIds = new ArrayList<>();
    private final Map<String, String> _icons = new HashMap<>();
    private final Map<String, MetadataDefinition> _metadata = new LinkedHashMap<>();

    public void service(ServiceManager manager) throws ServiceException
    {
        _manager = manager;
    }

    public void configure(Configuration configuration) throws ConfigurationException
    {
        _id = configuration.getAttribute("id");
        _label = configuration.getChild("label").getValue(_id);
        for (Configuration supertype : configuration.getChildren("supertype"))
        {
            _supertypeIds.add(supertype.getValue());
        }
        for (Configuration icon : configuration.getChild("icons").getChildren())
        {
            _icons.put(icon.getName(), icon.getValue(""));
        }
        for (Configuration metadata : configuration.getChildren("metadata"))
        {
            Map<String, I18nizableText> widgetParameters = new HashMap<>();
            for (Configuration param : metadata.getChild("widget-params").getChildren("param"))
            {
                widgetParameters.put(param.getAttribute("name"), new I18nizableText(param.getValue("")));
            }
            _metadata.put(metadata.getAttribute("name"), new MetadataDefinition(metadata.getAttribute("name"), metadata.getAttribute("type", "string"), widgetParameters));
        }
    }

    /**
     * @return the id
     */
    public String getId()
    {
        return _id;
    }

    /**
     * @return the label
     */
    public String getLabel()
    {
        return _label;
    }

    /**
     * @return the ids of its direct super types
     */
    public List<String> getSupertypeIds()
    {
        return _supertypeIds;
    }

    /**
     * @param size small, medium or large
     * @return the URL of its icon of that size, empty if none
     */
    public String getIcon(String size)
    {
        return _icons.getOrDefault(size, "");
    }

    /**
     * @param name a metadata name
     * @return its definition, or null
     */
    public MetadataDefinition getMetadataDefinition(String name)
    {
        return _metadata.get(name);
    }

    /**
     * @return the definitions of its metadata
     */
    public Map<String, MetadataDefinition> getMetadataDefinitions()
    {
        return _metadata;
    }

    /**
     * SAXes what the type adds to a content's description; nothing by default.
     * @param contentHandler the handler
     * @param content the content
     * @throws DaltaliaRepositoryException if the content cannot be read
     * @throws SAXException if the SAX fails
     */
    public void saxContentTypeAdditionalData(ContentHandler contentHandler, Content content) throws DaltaliaRepositoryException, SAXException
    {
        // nothing by default
    }

    /**
     * @param content a content
     * @return what the type adds to a content's description; nothing by default
     */
    public Map<String, Object> getAdditionalData(Content content)
    {
        return new HashMap<>();
    }
}
