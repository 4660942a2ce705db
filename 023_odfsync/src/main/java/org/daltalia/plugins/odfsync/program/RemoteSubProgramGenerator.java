/*
 * Overrides the remote content generator's hooks for subprograms: it searches remote subprograms
 * through the import manager and marks a result as already imported when a local subprogram
 * matches it under the parent given by the request's parentId.
 */
package org.daltalia.plugins.odfsync.program;

import java.util.List;
import java.util.Map;

import org.daltalia.cms.repository.Content;
import org.daltalia.plugins.odfsync.SearchRemoteItem;
import org.apache.cocoon.environment.Request;

/**
 * Generates remote subPrograms search results XML information.
 */
public class RemoteSubProgramGenerator extends AbstractRemoteContentGenerator
{
    @Override
    protected boolean isAlreadyImported(SearchRemoteItem item, String lang, Request request)
    {
        String parentId = request.getParameter("parentId");
        // The parent is resolved from the request parameter on every call.
        Content parentContent = (Content) _resolver.resolveById(parentId);
        
        return _odfSyncManager.getImportManager().getLocalSubProgram(item.toMap(), parentContent) != null;
    }

    @Override
    protected List<? extends SearchRemoteItem> searchResultItems(Map<String, String> params)
    {
        return _odfSyncManager.getImportManager().searchRemoteSubPrograms(params);
    }
}
