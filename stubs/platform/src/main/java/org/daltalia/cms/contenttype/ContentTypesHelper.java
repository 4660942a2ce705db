/*
 * Stand-in of the Daltalia platform: what the content types tell of a content.
 */
package org.daltalia.cms.contenttype;

import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.daltalia.cms.repository.Content;

/**
 * The icons of a content, those of its first content type.
 */
public class ContentTypesHelper implements Serviceable
{
    /** Avalon role */
    public static final String ROLE = ContentTypesHelper.class.getName();

    private ContentTypeExtensionPoint _contentTypes;

    public void service(ServiceManager manager) throws ServiceException
    {
        _contentTypes = (ContentTypeExtensionPoint) manager.lookup(ContentTypeExtensionPoint.ROLE);
    }

    /**
     * @param content a content
     * @return its small icon
     */
    public String getSmallIcon(Content content)
    {
        return _icon(content, "small");
    }

    /**
     * @param content a content
     * @return its medium icon
     */
    public String getMediumIcon(Content content)
    {
        return _icon(content, "medium");
    }

    /**
     * @param content a content
     * @return its large icon
     */
    public String getLargeIcon(Content content)
    {
        return _icon(content, "large");
    }

    private String _icon(Content content, String size)
    {
        DefaultContentType type = content.getTypes().length > 0 ? _contentTypes.getExtension(content.getTypes()[0]) : null;
        return type != null ? type.getIcon(size) : "";
    }
}
