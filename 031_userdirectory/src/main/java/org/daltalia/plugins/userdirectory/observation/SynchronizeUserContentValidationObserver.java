/*
 * Reuses the parent's content validation synchronization, but only for
 * "user.directory.import.content.validated" events, so imported user contents are handled by the
 * same logic.
 */
package org.daltalia.plugins.userdirectory.observation;

import org.daltalia.cms.observation.Event;
import org.daltalia.web.synchronization.SynchronizeContentValidationObserver;

/**
 * Synchronization of imported user contents on validation.
 */
public class SynchronizeUserContentValidationObserver extends SynchronizeContentValidationObserver
{
    @Override
    public boolean supports(Event event)
    {
        return event.getId().equals("user.directory.import.content.validated");
    }
}
