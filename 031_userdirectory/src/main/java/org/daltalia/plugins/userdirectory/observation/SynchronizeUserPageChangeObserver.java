/*
 * Synchronizes a user directory page into live when a "user.directory.page.changed" event arrives,
 * using the target page, skin and live session provided by the parent class.
 */
package org.daltalia.plugins.userdirectory.observation;

import javax.jcr.RepositoryException;
import javax.jcr.Session;

import org.daltalia.cms.observation.Event;
import org.daltalia.web.repository.page.Page;
import org.daltalia.web.skin.Skin;
import org.daltalia.web.synchronization.AbstractSynchronizePageObserver;

/**
 * For a Page changed in edition, synchronize it in live.
 */
public class SynchronizeUserPageChangeObserver extends AbstractSynchronizePageObserver 
{
    @Override
    protected boolean _internalSupport(Event event, Page target)
    {
        String id = event.getId();
        return id.equals("user.directory.page.changed"); 
    }
    
    @Override
    protected void _internalObservePage(Event event, Page target, Skin skin, Session liveSession) throws RepositoryException
    {
        _synchronizeComponent.synchronizePage(target, skin, liveSession);
        // Saves only when synchronizePage left unsaved changes in the live session.
        if (liveSession.hasPendingChanges())
        {
            liveSession.save();
        }
    }
}
