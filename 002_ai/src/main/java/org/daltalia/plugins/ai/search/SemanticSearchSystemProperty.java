/*
 * Turns a free-text search value into an embedding through the AI helper and answers with a join
 * query. Chunks whose chunk_embedding is similar to that vector are matched, and the join on id_dv
 * and chunk_object_s_dv brings back the contents those chunks point to. The property indexes no
 * value of its own for a content and is neither sortable nor facetable.
 */
package org.daltalia.plugins.ai.search;

import java.util.List;
import java.util.Map;

import org.daltalia.cms.repository.Content;
import org.daltalia.cms.search.query.JoinQuery;
import org.daltalia.cms.search.query.Query;
import org.daltalia.cms.search.query.join.JoinKey;
import org.daltalia.cms.search.systemprop.AbstractIndexableSystemProperty;
import org.daltalia.plugins.ai.AIHelper;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;

/**
 * Computes the query embedding and searches the embeddings collection with this property.
 * 
 */
public class SemanticSearchSystemProperty extends AbstractIndexableSystemProperty<String, String, Content>
{
    private AIHelper _aiHelper;
    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        super.service(manager);
        
        _aiHelper = (AIHelper) manager.lookup(AIHelper.ROLE);
    }
    
    public Query getQuery(Object value, Query.Operator operator, String language, Map<String, Object> contextualParameters)
    {
        // The operator, language and contextual parameters are ignored and only the value's text
        // is embedded; a null vector means no provider could compute it.
        List<Float> vector = _aiHelper.computeEmbedding(value.toString());
        if (vector == null)
        {
            throw new IllegalStateException("No AI provider found, cannot perform semantic search");
        }
        return new JoinQuery(new VectorQuery("chunk_embedding", vector), new JoinKey[] {new JoinKey("id_dv", "chunk_object_s_dv", null)});
    }
    
    @Override
    public Object getValue(Content daltaliaObject)
    {
        return null;
    }

    @Override
    protected String getTypeId()
    {
        return "string";
    }

    public boolean isSortable()
    {
        return false;
    }
    
    public boolean isFacetable()
    {
        return false;
    }
}
