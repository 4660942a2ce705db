package org.daltalia.plugins.odfsync;

import java.util.Map;

import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * This interface is used by classes which represent an item returned by a search
 */
public interface SearchRemoteItem
{
    /**
     * To SAX
     * @param contentHandler the content handler for SAX.
     * @param details true if this SearchRemoteItem is part of an element
     * @throws SAXException if an error occurred
     */
    public void toSAX(ContentHandler contentHandler, boolean details) throws SAXException;
    
    /**
     * To Map
     * @return the map with attributes of this SearchRemoteItem 
     */
    public Map<String, String> toMap();
}
