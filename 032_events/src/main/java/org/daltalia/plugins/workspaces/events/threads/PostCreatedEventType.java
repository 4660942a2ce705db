/*
 * Records a post creation as a thread event. When the event node is written, the parent thread's
 * title and id are stored on it, along with the post content turned into a string by the thread
 * DAO. When the event is read back, that message is added to the map. service must run before
 * storeAdditionalEventData, because the DAO is only set there.
 */
package org.daltalia.plugins.workspaces.events.threads;

import java.util.Map;

import javax.jcr.Node;
import javax.jcr.RepositoryException;

import org.daltalia.plugins.explorer.threads.actions.ThreadDAO;
import org.daltalia.plugins.explorer.threads.jcr.JCRPost;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;

/**
 * Post created event type
 */
public class PostCreatedEventType extends ThreadsEventType
{

    /** The message of the post created  */
    public static final String EVENT_POST_MESSAGE_PROPERTY = "daltalia:message";

    private ThreadDAO _threadDAO;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        // storeAdditionalEventData needs this to turn the post into text; the field stays null
        // until service has run.
        _threadDAO = (ThreadDAO) smanager.lookup(ThreadDAO.ROLE);
    }

    @Override
    protected void storeAdditionalEventData(Node eventNode, Map<String, Object> parameters) throws RepositoryException
    {
        super.storeAdditionalEventData(eventNode, parameters);

        // The caller must pass the post under the "post" key. A missing entry fails on the next
        // call, and a value that is not a JCRPost fails the cast here.
        JCRPost post = (JCRPost) parameters.get("post");

        // Parent thread of the post
        eventNode.setProperty(EVENT_THREAD_TITLE_PROPERTY, post.getParent().getName());
        eventNode.setProperty(EVENT_THREAD_ID_PROPERTY, post.getParent().getId());

        // The post content is stored as a string
        eventNode.setProperty(EVENT_POST_MESSAGE_PROPERTY, _threadDAO.convertPostToString(post));
    }

    @Override
    public Map<String, Object> event2JSON(Node eventNode) throws RepositoryException
    {
        Map<String, Object> event = super.event2JSON(eventNode);

        // getProperty throws if the message property was never stored on this node.
        event.put("message", eventNode.getProperty(EVENT_POST_MESSAGE_PROPERTY).getString());

        return event;
    }

    /**
     * Replaces the ThreadsEventType rule, which would otherwise group events that share a thread
     * id, so each new post is shown on its own.
     */
    @Override
    public boolean isMergeable(Map<String, Object> event1, Map<String, Object> event2)
    {
        // Created posts are never merged
        return false;
    }
}
