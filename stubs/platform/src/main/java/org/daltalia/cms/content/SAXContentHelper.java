/*
 * Stand-in of the Daltalia platform: SAXes the creator, the last contributor and the last modification of a
 * content (properties daltalia-internal:creator, daltalia-internal:contributor, daltalia-internal:lastModified).
 */
package org.daltalia.cms.content;

import org.apache.cocoon.xml.XMLUtils;
import org.daltalia.cms.repository.Content;
import org.daltalia.plugins.repository.jcr.JCRDaltaliaObject;
import org.daltalia.plugins.repository.metadata.JCRCompositeMetadata;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * SAXes parts of a content.
 */
public class SAXContentHelper
{
    /** Avalon role */
    public static final String ROLE = SAXContentHelper.class.getName();

    /**
     * @param handler the handler
     * @param content the content
     * @throws SAXException if the SAX fails
     */
    public void saxCreator(ContentHandler handler, Content content) throws SAXException
    {
        XMLUtils.createElement(handler, "creator", _property(content, "creator"));
    }

    /**
     * @param handler the handler
     * @param content the content
     * @throws SAXException if the SAX fails
     */
    public void saxContributor(ContentHandler handler, Content content) throws SAXException
    {
        XMLUtils.createElement(handler, "contributor", _property(content, "contributor"));
    }

    /**
     * @param handler the handler
     * @param content the content
     * @throws SAXException if the SAX fails
     */
    public void saxLastModified(ContentHandler handler, Content content) throws SAXException
    {
        XMLUtils.createElement(handler, "lastModified", _property(content, "lastModified"));
    }

    private static String _property(Content content, String name)
    {
        return new JCRCompositeMetadata(((JCRDaltaliaObject) content).getNode(), "daltalia-internal:", null).getString(name, "");
    }
}
