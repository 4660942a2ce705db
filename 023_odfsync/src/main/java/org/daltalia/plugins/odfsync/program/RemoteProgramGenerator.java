/*
 * Overrides the remote content generator's hooks for programs: it searches remote programs through
 * the import manager and marks a result as already imported when a local program matches its
 * values in the given language.
 */
package org.daltalia.plugins.odfsync.program;

import java.util.List;
import java.util.Map;

import org.daltalia.plugins.odfsync.SearchRemoteItem;
import org.apache.cocoon.environment.Request;

/**
 * Generates remote program search results XML information.
 */
public class RemoteProgramGenerator extends AbstractRemoteContentGenerator
{
    @Override
    protected boolean isAlreadyImported(SearchRemoteItem item, String lang, Request request)
    {
        return _odfSyncManager.getImportManager().getLocalProgram(item.toMap(), lang) != null;
    }

    @Override
    protected List<? extends SearchRemoteItem> searchResultItems(Map<String, String> params)
    {
        return _odfSyncManager.getImportManager().searchRemotePrograms(params);
    }
}
