/*
 * Synchronizes a single program. The sync code passes the synchronization manager's
 * program-specific check, then the program with the given id is resolved and synchronized into the
 * report, and whether anything changed is recorded before the program is returned.
 */
package org.daltalia.plugins.odfsync.program;

import org.daltalia.odf.SynchronizableContent;
import org.daltalia.odf.program.Program;
import org.daltalia.plugins.odfsync.SynchronizationReport;

/**
 * Action to launch synchronization for a program
 */
public class SynchronizeProgramAction extends AbstractSynchronizationAction
{
    @Override
    protected boolean isValidCode(String syncCode)
    {
        return _odfSyncManager.getSynchronizationManager().validateProgramSyncCode(syncCode);
    }

    @Override
    protected SynchronizableContent synchronizeContent(String syncCode, String contentId, SynchronizationReport report)
    {
        Program program = _resolver.resolveById(contentId);
        boolean hasChanges = _odfSyncManager.getSynchronizationManager().synchronizeProgram(syncCode, program, report, getLogger());
        // Keeps the change flag from the synchronization so the base action can act on it later.
        setChanges(hasChanges);

        return program;
    }
}
