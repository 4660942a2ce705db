package org.daltalia.plugins.thesaurus;

import java.util.LinkedList;
import java.util.List;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.daltalia.cms.contenttype.ContentTypeExtensionPoint;
import org.daltalia.cms.contenttype.DefaultContentType;
import org.daltalia.cms.contenttype.MetadataDefinition;
import org.daltalia.cms.repository.Content;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.jcr.DefaultTraversableDaltaliaObject;
import org.daltalia.plugins.repository.jcr.JCRDaltaliaObject;
import org.daltalia.plugins.repository.query.SortCriteria;

/**
 * Reads the thesauri: a thesaurus holds microthesauri; a microthesaurus holds its top terms and the
 * candidates root (daltalia:candidates) holding the candidates; a term holds its specific terms in its
 * collection "specificTerms".
 */
public class ThesaurusDAO implements Component, Serviceable
{
    /** Avalon role */
    public static final String ROLE = ThesaurusDAO.class.getName();

    private DaltaliaObjectResolver _resolver;
    private ContentTypeExtensionPoint _contentTypeEP;

    public void service(ServiceManager manager) throws ServiceException
    {
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
        _contentTypeEP = (ContentTypeExtensionPoint) manager.lookup(ContentTypeExtensionPoint.ROLE);
    }

    /**
     * @param parentId the id of a microthesaurus, of a term or of a candidates root
     * @return its top terms, its specific terms or its candidates, sorted by title
     */
    public DaltaliaObjectIterable<Content> getChildTerms(String parentId)
    {
        DefaultTraversableDaltaliaObject<?> parent = _resolver.resolveById(parentId);
        String path = "/" + parent.getPath() + (parent instanceof Content ? "/daltalia:specificTerms" : "");
        SortCriteria sortCriteria = new SortCriteria();
        sortCriteria.addCriterion("title", true, true);
        return _resolver.query(path + "/element(*, daltalia:content) " + sortCriteria.build());
    }

    /**
     * @param content a term or a candidate
     * @return the microthesaurus holding it
     */
    public MicroThesaurus getParentMicrothesaurus(Content content)
    {
        try
        {
            Node node = ((JCRDaltaliaObject) content).getNode();
            while (!node.isNodeType(MicroThesaurusFactory.MICROTHESAURUS_NODETYPE))
            {
                node = node.getParent();
            }
            return _resolver.resolve(node);
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("No microthesaurus holds " + content.getId(), e);
        }
    }

    /**
     * @param microthesaurus a microthesaurus
     * @return the thesaurus holding it
     */
    public Thesaurus getParentThesaurus(MicroThesaurus microthesaurus)
    {
        return (Thesaurus) microthesaurus.getParent();
    }

    /**
     * @param term a term
     * @return its generic term, or null for a top term
     */
    public Content getGenericTerm(Content term)
    {
        DaltaliaObject collection = term.getParent();
        if ("daltalia:specificTerms".equals(collection.getName()))
        {
            return (Content) ((DefaultTraversableDaltaliaObject<?>) collection).getParent();
        }
        return null;
    }

    /**
     * @param termId a term's id
     * @return the number of contents whose thesaurus metadata (a metadata of a content type whose widget
     *         names a thesaurus) holds the term
     */
    public int getNumberOfIndexedContents(String termId)
    {
        List<String> conditions = new LinkedList<>();
        for (String typeId : _contentTypeEP.getExtensionsIds())
        {
            DefaultContentType type = _contentTypeEP.getExtension(typeId);
            for (MetadataDefinition metadata : type.getMetadataDefinitions().values())
            {
                if (metadata.getWidgetParameters().containsKey("thesaurusName"))
                {
                    conditions.add("@daltalia:" + metadata.name() + " = '" + termId.replace("'", "''") + "'");
                }
            }
        }
        return conditions.isEmpty() ? 0 : (int) _resolver.query("//element(*, daltalia:content)[" + String.join(" or ", conditions) + "]").getSize();
    }

    /**
     * @param term a term or a candidate
     * @return the ids from its microthesaurus down to it: the microthesaurus, the generic terms, the term
     */
    public List<String> getTermPath(Content term)
    {
        LinkedList<String> path = new LinkedList<>();
        for (Content current = term; current != null; current = getGenericTerm(current))
        {
            path.addFirst(current.getId());
        }
        path.addFirst(getParentMicrothesaurus(term).getId());
        return path;
    }
}
