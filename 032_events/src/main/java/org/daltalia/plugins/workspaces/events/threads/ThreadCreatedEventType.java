/*
 * Stores the created thread's own name and id, read from the "thread" parameter, under the thread
 * title and id properties, on top of the threads category set by the parent.
 */
package org.daltalia.plugins.workspaces.events.threads;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.daltalia.plugins.explorer.threads.jcr.JCRThread;

/**
 * Thread created event type
 */
public class ThreadCreatedEventType extends ThreadsEventType
{

    @Override
    protected void storeAdditionalEventData(Node eventNode, Map<String, Object> parameters) throws RepositoryException
    {
        super.storeAdditionalEventData(eventNode, parameters);

        // A missing "thread" entry gives null, which fails on the next line.
        JCRThread thread = (JCRThread) parameters.get("thread");

        eventNode.setProperty(EVENT_THREAD_TITLE_PROPERTY, thread.getName());
        eventNode.setProperty(EVENT_THREAD_ID_PROPERTY, thread.getId());
    }
}
