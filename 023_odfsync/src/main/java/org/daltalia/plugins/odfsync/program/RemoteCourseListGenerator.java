/*
 * Overrides the remote content generator's hooks for course lists. It adds the request's parentId
 * to the search parameters and searches through the import manager. A result counts as already
 * imported when a local course list matches it under that parent.
 */
package org.daltalia.plugins.odfsync.program;

import java.util.List;
import java.util.Map;

import org.daltalia.cms.repository.Content;
import org.daltalia.plugins.odfsync.SearchRemoteItem;
import org.apache.cocoon.environment.Request;

/**
 * Generates remote course lists search results XML information.
 */
public class RemoteCourseListGenerator extends AbstractRemoteContentGenerator
{
    @Override
    protected Map<String, String> getSearchParameters(Request request)
    {
        Map<String, String> params = super.getSearchParameters(request);
        
        String parentId = request.getParameter("parentId");
        // The remote course list search receives the parent id alongside the inherited search
        // parameters.
        params.put("parentId", parentId);
        
        return params;
    }
    
    @Override
    protected boolean isAlreadyImported(SearchRemoteItem item, String lang, Request request)
    {
        String parentId = request.getParameter("parentId");
        Content parent = (Content) _resolver.resolveById(parentId);
        
        return _odfSyncManager.getImportManager().getLocalCourseList(item.toMap(), parent) != null;
    }

    @Override
    protected List<? extends SearchRemoteItem> searchResultItems(Map<String, String> params)
    {
        return _odfSyncManager.getImportManager().searchRemoteCourseLists(params);
    }
}
