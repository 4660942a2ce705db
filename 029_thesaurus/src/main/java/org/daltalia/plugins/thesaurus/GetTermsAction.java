/*
 * Answers a tree request for one node by listing the node's child terms as JSON. The node id and
 * the hideCandidates and checkMode flags come from the parent context of the object model. act
 * resolves the node and turns each child term or candidate into a map through termToJSON. When the
 * node is a microthesaurus, act also adds a candidates root entry. The list goes under "children"
 * in a map stored as a request attribute for the JSON reader, and all three lookups happen in
 * service, which must run before act.
 */
package org.daltalia.plugins.thesaurus;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.cms.repository.Content;
import org.daltalia.core.cocoon.JSonReader;
import org.daltalia.core.util.I18nUtils;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.TraversableDaltaliaObject;
import org.daltalia.plugins.thesaurus.content.ThesaurusItemContentType;
import org.daltalia.runtime.i18n.I18nizableText;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.commons.lang3.StringUtils;

/**
 * Return a JSON containing the terms of the microthesaurus 
 */
public class GetTermsAction extends ServiceableAction
{
    /** The resolver. */
    protected DaltaliaObjectResolver _resolver;
    /** The DAO for thesaurus. */
    protected ThesaurusDAO _thesaurusDAO;
    private I18nUtils _i18nUtils;

    @Override
    public void service(ServiceManager serviceManager) throws ServiceException
    {
        super.service(serviceManager);
        _resolver = (DaltaliaObjectResolver) serviceManager.lookup(DaltaliaObjectResolver.ROLE);
        _thesaurusDAO = (ThesaurusDAO) serviceManager.lookup(ThesaurusDAO.ROLE);
        _i18nUtils = (I18nUtils) serviceManager.lookup(I18nUtils.ROLE);
    }

    @Override
    public Map act (Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        // The parameters are read from the parent context map rather than from the request, so the
        // caller must put "node", "hideCandidates" and "checkMode" there.
        Map jsParameters = (Map) objectModel.get(ObjectModelHelper.PARENT_CONTEXT);

        String id = (String) jsParameters.get("node");
        // Both flags are unboxed from Boolean, so the caller must supply them.
        boolean hideCandidates = (Boolean) jsParameters.get("hideCandidates");
        boolean checkMode = (Boolean) jsParameters.get("checkMode");

        List<Map<String, Object>> nodes = new ArrayList<>();
        // An id the resolver does not know leaves parent null, which yields an empty "children"
        // list rather than an error.
        TraversableDaltaliaObject parent = _resolver.hasDaltaliaObjectForId(id) ? (TraversableDaltaliaObject) _resolver.resolveById(id) : null;

        if (parent != null)
        {
            try (DaltaliaObjectIterable<Content> terms = _thesaurusDAO.getChildTerms(id))
            {
                for (Content term : terms)
                {
                    // A term node passes itself as the generic term, so its children get a "tg"
                    // entry. A microthesaurus node is not a Content, so null is passed and no "tg"
                    // is written.
                    nodes.add(termToJSON(term, parent instanceof Content ? (Content) parent : null, checkMode));
                }
            }
        }

        // instanceof is false for a null parent, so an unknown id never reaches the candidates
        // lookup.
        if (parent instanceof MicroThesaurus && !hideCandidates && parent.hasChild(MicroThesaurus.CANDIDATES_ROOT_CHILD_RELATIVE_PATH))
        {
            TraversableDaltaliaObject rootCandidates = (TraversableDaltaliaObject) parent.getChild(MicroThesaurus.CANDIDATES_ROOT_CHILD_RELATIVE_PATH);
            nodes.add(rootCandidatesToJSON(rootCandidates));
        }

        Map<String, Object> result = new HashMap<>();
        result.put("children", nodes);

        Request request = ObjectModelHelper.getRequest(objectModel);
        // The result is not returned; the JSON reader later in the pipeline serializes whatever is
        // stored under this attribute.
        request.setAttribute(JSonReader.OBJECT_TO_READ, result);

        // Returning a non-null map tells Cocoon the action succeeded.
        return EMPTY_MAP;
    }
    
    protected Map<String, Object> rootCandidatesToJSON(TraversableDaltaliaObject rootCandidates)
    {
        Map<String, Object> infos = new HashMap<>();
        infos.put("id", rootCandidates.getId());
        infos.put("name", rootCandidates.getName());
        infos.put("label", _i18nUtils.translate(new I18nizableText("plugin.thesaurus", "PLUGINS_THESAURUS_CONTENT_TYPE_CANDIDATES_LABEL")));
        infos.put("type", "root-candidates");
        return infos ;
    }

    /**
     * Convert a term or candidate to JSON
     * @param term the node
     * @param genericTerm the parent term
     * @param checkMode if checkMode is enable
     * @return the term infos
     */
    protected Map<String, Object> termToJSON(Content term, Content genericTerm, boolean checkMode)
    {
        Map<String, Object> infos = new HashMap<>();

        // Only the first declared type decides whether the content is a term or a candidate. A
        // content of any other first type gets only id, name, label and possibly "checked".
        String type = term.getTypes()[0];

        infos.put ("id", term.getId());
        infos.put ("name", term.getName());
        infos.put ("label", term.getTitle());

        if (ThesaurusItemContentType.TERM_CONTENT_TYPE_ID.equals(type))
        {
            // Term
            infos.put ("type", "term");

            // Get Related Terms title
            String ta = _getRelatedTerms(term);
            // Related terms are added only when at least one title exists, so an empty join leaves
            // "ta" out.
            if (StringUtils.isNotEmpty(ta))
            {
                infos.put ("ta", ta);
            }
            
            // Get Specific Terms title
            String ts = _getSpecificTerms(term);
            // A term with specific terms gets "leaf" set to "false", which lets the tree expand
            // it. Leaf values are the strings "true" and "false", not booleans.
            if (StringUtils.isNotEmpty(ts))
            {
                infos.put ("ts", ts);
                infos.put ("leaf", "false");                
            }
            else
            {
                infos.put ("leaf", "true");                
            }

            // Get Synonyms

            if (term.getMetadataHolder().hasMetadata("synonyms"))
            {
                String[] synonyms = term.getMetadataHolder().getStringArray("synonyms");
                // For example, the synonyms {"car", "auto"} become "car, auto".
                infos.put ("synonyms", StringUtils.join(synonyms, ", "));
            }

            if (genericTerm != null)
            {
                infos.put ("tg", genericTerm.getTitle());
            }
        }
        else if (ThesaurusItemContentType.CANDIDAT_CONTENT_TYPE_ID.equals(type))
        {
            // Candidate
            infos.put ("type", "candidate");
            infos.put("leaf", "true");

            // A candidate without a comment gets an empty string, so the key is always present.
            infos.put ("comment", term.getMetadataHolder().getString("comment", ""));
        }

        if (checkMode)
        {
            // In check mode every node starts unchecked.
            infos.put ("checked", "false");
        }

        return infos;
    }
    
    /**
     * Each id in the relatedTerms metadata is resolved and cast to Content, and the titles are
     * joined with ", ". With no such metadata the result is the empty string.
     */
    private String _getRelatedTerms(Content term)
    {
        List<String> relatedTerms = new ArrayList<>();
        if (term.getMetadataHolder().hasMetadata("relatedTerms"))
        {
            String[] ids = term.getMetadataHolder().getStringArray("relatedTerms");

            for (String id : ids)
            {
                Content relatedTerm = (Content)_resolver.resolveById(id);
                relatedTerms.add(relatedTerm.getTitle());
            }
        }

        return StringUtils.join(relatedTerms, ", ");
    }
    
    private String _getSpecificTerms(Content term)
    {
        List<String> specificTerms = new ArrayList<>();
        if (term.getMetadataHolder().hasMetadata("specificTerms"))
        {
            // Specific terms are read as an object collection of children, not as ids. Only
            // children that are Content add a title, in the order the collection returns them.
            TraversableDaltaliaObject ts = term.getMetadataHolder().getObjectCollection("specificTerms");
            for (DaltaliaObject child : ts.getChildren())
            {
                if (child instanceof Content)
                {
                    specificTerms.add(((Content) child).getTitle());
                }
            }
        }

        return StringUtils.join(specificTerms, ", ");
    }
}
