/*
 * Extends the default content type with the thesaurus context of a content. That context is its
 * parent microthesaurus, that microthesaurus's thesaurus, its generic term and the number of
 * contents indexed with it. saxContentTypeAdditionalData streams this as XML elements after the
 * base data. getAdditionalData builds a map, picking parentId by this content type's own id. Both
 * use the ThesaurusDAO looked up in service.
 */
package org.daltalia.plugins.thesaurus.content;

import java.util.HashMap;
import java.util.Map;

import org.daltalia.cms.contenttype.DefaultContentType;
import org.daltalia.cms.repository.Content;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.thesaurus.MicroThesaurus;
import org.daltalia.plugins.thesaurus.Thesaurus;
import org.daltalia.plugins.thesaurus.ThesaurusDAO;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.xml.AttributesImpl;
import org.apache.cocoon.xml.XMLUtils;
import org.xml.sax.ContentHandler;
import org.xml.sax.SAXException;

/**
 * Content type containing some additional data for the Thesaurus plugin.
 */
public class ThesaurusItemContentType extends DefaultContentType
{
    /**
     * The id of the content type for item terms
     */
    public static final String ITEM_CONTENT_TYPE_ID = "org.daltalia.plugins.thesaurus.Content.item";

    /**
     * The id of the content type for term
     */
    public static final String TERM_CONTENT_TYPE_ID = "org.daltalia.plugins.thesaurus.Content.term";

    /**
     * The id of the content type for candidate
     */
    public static final String CANDIDAT_CONTENT_TYPE_ID = "org.daltalia.plugins.thesaurus.Content.candidate";

    /**
     * ThesaurusDAO
     */
    private ThesaurusDAO _thesaurusDAO;
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        this._thesaurusDAO = (ThesaurusDAO) smanager.lookup(ThesaurusDAO.ROLE);
    }
    
    @Override
    public void saxContentTypeAdditionalData(ContentHandler contentHandler, Content content) throws DaltaliaRepositoryException, SAXException
    {
        // The base data is emitted first, so these elements follow it inside the same parent
        // element.
        super.saxContentTypeAdditionalData(contentHandler, content);
        
        AttributesImpl attrs = new AttributesImpl();
        // The thesaurus is found through the microthesaurus, so this lookup must come first.
        MicroThesaurus microThesaurus = _thesaurusDAO.getParentMicrothesaurus(content);
        attrs.addCDATAAttribute("id", microThesaurus.getId());
        attrs.addCDATAAttribute("label", microThesaurus.getLabel());
        XMLUtils.createElement(contentHandler, "microthesaurus", attrs);
        
        // A fresh attribute set is made for each element, so the id and label of one element do
        // not carry over to the next.
        attrs = new AttributesImpl();
        Thesaurus thesaurus = _thesaurusDAO.getParentThesaurus(microThesaurus);
        attrs.addCDATAAttribute("id", thesaurus.getId());
        attrs.addCDATAAttribute("label", thesaurus.getLabel());
        XMLUtils.createElement(contentHandler, "thesaurus", attrs);

        attrs = new AttributesImpl();
        Content genericTerm = _thesaurusDAO.getGenericTerm(content);
        // The genericTerm element is written only when the DAO returns a generic term. For other
        // contents the element is simply absent.
        if (genericTerm != null)
        {
            attrs.addCDATAAttribute("id", genericTerm.getId());
            attrs.addCDATAAttribute("label", genericTerm.getTitle());
            XMLUtils.createElement(contentHandler, "genericTerm", attrs);
        }
        
        int numberOfIndexedContents = _thesaurusDAO.getNumberOfIndexedContents(content.getId());
        // The count goes out as the element's text, not as an attribute.
        XMLUtils.createElement(contentHandler, "numberOfIndexedContents", String.valueOf(numberOfIndexedContents));
    }
    
    public Map<String, Object> getAdditionalData(Content content)
    {
        Map<String, Object> additionalData = new HashMap<>();
        
        MicroThesaurus microthesaurus = _thesaurusDAO.getParentMicrothesaurus(content);
        additionalData.put("microthesaurusId", microthesaurus.getId());
        
        Thesaurus thesaurus = _thesaurusDAO.getParentThesaurus(microthesaurus);
        additionalData.put("thesaurusId", thesaurus.getId());
        
        // The branch depends on this content type's id, not on the types of the given content.
        if (TERM_CONTENT_TYPE_ID.equals(_id))
        {
            Content genericTerm = _thesaurusDAO.getGenericTerm(content);
            if (genericTerm != null)
            {
                additionalData.put("parentId", genericTerm.getId());
            }
        }
        else if (CANDIDAT_CONTENT_TYPE_ID.equals(_id))
        {
            // For a candidate the parent is its direct repository parent rather than a generic
            // term.
            additionalData.put("parentId", content.getParent().getId());
            
            String comment = content.getMetadataHolder().getString("comment", "");
            additionalData.put("comment", comment);
        }
        
        // The path is added for every content, whichever branch ran.
        additionalData.put("path", _thesaurusDAO.getTermPath(content));
        
        return additionalData;
    }
}
