/*
 * Rebuilds the user directory subtree of the live workspace from the versions of user directory
 * contents that carry the "Live" label. populate takes the live write lock from the access manager
 * and holds it while populateUserDirectoryLive runs. populateUserDirectoryLive first deletes the
 * live user directory node, then walks the children of the user directory contents node found
 * through the resolver and copies each labelled version, with its tags and unversioned metadata,
 * into live. service must have run first, because all three collaborators are set only there.
 */
package org.daltalia.plugins.userdirectory.live;

import java.util.Arrays;
import java.util.concurrent.locks.Lock;

import javax.jcr.Node;
import javax.jcr.RepositoryException;
import javax.jcr.Session;
import javax.jcr.version.VersionHistory;

import org.daltalia.cms.repository.Content;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.TraversableDaltaliaObject;
import org.daltalia.plugins.repository.jcr.JCRDaltaliaObject;
import org.daltalia.web.live.LiveAccessManager;
import org.daltalia.web.live.LivePopulator;
import org.daltalia.web.synchronization.SynchronizeComponent;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.collections.PredicateUtils;

/**
 * {@link LivePopulator} for the user directory
 */
public class UserDirectoryLivePopulator extends AbstractLogEnabled implements LivePopulator, Serviceable
{
    /**
     * Reads the contents being copied; resolution starts from "/" in populateUserDirectoryLive.
     */
    private DaltaliaObjectResolver _resolver;
    private SynchronizeComponent _synchronizeCmp;
    private LiveAccessManager _liveAccessManager;
    
    /**
     * Fills the three fields by role lookup; populate and populateUserDirectoryLive use all three
     * and cannot work before this runs.
     */
    public void service(ServiceManager manager) throws ServiceException
    {
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
        _synchronizeCmp = (SynchronizeComponent) manager.lookup(SynchronizeComponent.ROLE);
        _liveAccessManager = (LiveAccessManager) manager.lookup(LiveAccessManager.ROLE);
    }
    
    public void populate(Session session, Session liveSession) throws Exception
    {
        Lock lock = _liveAccessManager.getLiveWriteLock();
        
        // The lock is taken before the try, so the finally block unlocks only a lock that is
        // actually held; if lock() itself throws, no unlock is attempted.
        lock.lock();
        try
        {
            if (getLogger().isDebugEnabled())
            {
                getLogger().debug("Live write lock has been acquired: " + lock);
            }
            // The write lock stays held for the whole rebuild, including every intermediate save,
            // and is released even when the rebuild throws.
            populateUserDirectoryLive(liveSession);
        }
        finally
        {
            lock.unlock();
        }
    }
    
    public void populateUserDirectoryLive(Session liveSession) throws RepositoryException
    {
        if (getLogger().isInfoEnabled())
        {
            getLogger().info("Removing user directory root...");
        }
        // Removing and saving the whole subtree first means the loop below starts from an empty
        // branch, and any content without a "Live" version ends up absent from live; when the node
        // is missing, the removal is simply skipped.
        if (liveSession.getRootNode().hasNode("daltalia:root/daltalia:user-directory"))
        {
            liveSession.getRootNode().getNode("daltalia:root/daltalia:user-directory").remove();
            liveSession.save();
        }
        if (getLogger().isInfoEnabled())
        {
            getLogger().info("User directory root removed.");
        }
        
        TraversableDaltaliaObject root = (TraversableDaltaliaObject) _resolver.resolve("/");
        // Only this child's direct children are synchronized; deeper descendants are not visited
        // by the loop.
        TraversableDaltaliaObject userDirectoryRoot = (TraversableDaltaliaObject) root.getChild("daltalia:user-directory/daltalia:contents");
        
        DaltaliaObjectIterable<Content> contents = userDirectoryRoot.getChildren();
        if (getLogger().isInfoEnabled())
        {
            getLogger().info("Synchronizing " + contents.getSize() + " user directory contents...");
        }
        
        for (Content content : contents)
        {
            if (getLogger().isDebugEnabled())
            {
                getLogger().debug("Synchronizing user directory content " + content.getId());
            }

            // Contents not backed by a JCR node are not copied, yet the debug log below still
            // reports them as synchronized.
            if (content instanceof JCRDaltaliaObject)
            {
                Node contentNode = ((JCRDaltaliaObject) content).getNode();
                // The version history is read through the content node's own session, not through
                // liveSession, so it describes the source workspace.
                VersionHistory history = contentNode.getSession().getWorkspace().getVersionManager().getVersionHistory(contentNode.getPath());
                
                // Only contents with a version labelled "Live" are recreated, which is how
                // unvalidated contents stay out of live.
                if (Arrays.asList(history.getVersionLabels()).contains("Live"))
                {
                    // Recreate the content's ancestors in the live workspace
                    Node clonedContentParentNode = _synchronizeCmp.cloneAncestorsAndPreserveUUID(contentNode, liveSession);
                    
                    // The frozen node of the labelled version holds the validated state, which may
                    // differ from the current working node in contentNode.
                    Node validatedContentNode = history.getVersionByLabel("Live").getNode("jcr:frozenNode");
                    
                    Node clonedNode = _synchronizeCmp.addNodeWithUUID(validatedContentNode, clonedContentParentNode, contentNode.getName());
                    // truePredicate accepts everything, so the whole frozen subtree is copied
                    // under the new node with its identifiers kept.
                    _synchronizeCmp.cloneNodeAndPreserveUUID(validatedContentNode, clonedNode, PredicateUtils.truePredicate(), PredicateUtils.truePredicate());
                    
                    String tagProperty = "daltalia-internal:tags";
                    if (contentNode.hasProperty(tagProperty))
                    {
                        // Tags come from the current working node rather than from the frozen
                        // version, so live receives the latest tags even when they were changed
                        // after validation.
                        clonedNode.setProperty(tagProperty, contentNode.getProperty(tagProperty).getValues());
                    }
                    
                    String unversionedNodeName = "daltalia-internal:unversioned";
                    
                    Node unversionedNode = null;
                    // The frozen copy may already contain the unversioned child; it is reused in
                    // that case, otherwise it is created with the composite metadata type.
                    if (clonedNode.hasNode(unversionedNodeName))
                    {
                        unversionedNode = clonedNode.getNode(unversionedNodeName);
                    }
                    else
                    {
                        unversionedNode = clonedNode.addNode(unversionedNodeName, "daltalia:compositeMetadata");
                    }
                    
                    // Copies the working node's unversioned child into live; under JCR, getNode
                    // throws if that child is absent, and the exception ends the rebuild.
                    _synchronizeCmp.cloneNodeAndPreserveUUID(contentNode.getNode(unversionedNodeName), unversionedNode, PredicateUtils.truePredicate(), PredicateUtils.truePredicate());
                }
                
                // Saving once per content persists each copied content separately, so contents
                // saved before a later failure remain in live.
                liveSession.save();
            }
            
            if (getLogger().isDebugEnabled())
            {
                getLogger().debug("User directory content synchronized " + content.getId());
            }
        }
        
        if (getLogger().isInfoEnabled())
        {
            getLogger().info("User directory contents synchronized.");
        }
    }

}
