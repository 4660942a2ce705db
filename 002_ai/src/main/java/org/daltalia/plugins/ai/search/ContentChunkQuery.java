package org.daltalia.plugins.ai.search;

import java.util.Arrays;
import java.util.List;

import org.daltalia.cms.search.query.AbstractMultivaluedQuery;
import org.daltalia.cms.search.query.Query;

/**
 * Filter chunk by content.
 *
 */
public class ContentChunkQuery extends AbstractMultivaluedQuery<String>
{
    /**
     * Constructor
     * @param contentIds the content ids
     */
    public ContentChunkQuery(String... contentIds)
    {
        this(Arrays.asList(contentIds));
    }
    
    /**
     * Constructor
     * @param contentIds the content ids
     */
    public ContentChunkQuery(List<String> contentIds)
    {
        // This matches chunks whose owning content id equals any of the given ids, because the ids
        // are combined with OR.
        super("chunk_object_s_dv", Query.Operator.EQ, LogicalOperator.OR, contentIds);
    }

}
