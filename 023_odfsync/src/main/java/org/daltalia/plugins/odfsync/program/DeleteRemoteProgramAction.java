/*
 * Deletes the local program content whose cdmCode matches a code sent as a request parameter. It
 * reuses the deletion hook, the observation manager and the current user lookup inherited from the
 * program delete action. It queries the repository for program contents with that code. When one
 * is found it unlocks it, runs the pre-deletion hook, sends a deleting event, removes and saves
 * it, then sends a deleted event.
 */
package org.daltalia.plugins.odfsync.program;

import java.util.Map;

import org.daltalia.cms.observation.Event;
import org.daltalia.cms.repository.ContentTypeExpression;
import org.daltalia.odf.SynchronizableContent;
import org.daltalia.odf.program.actions.DeleteProgramAction;
import org.daltalia.plugins.repository.DaltaliaObjectIterable;
import org.daltalia.plugins.repository.query.QueryHelper;
import org.daltalia.plugins.repository.query.expression.AndExpression;
import org.daltalia.plugins.repository.query.expression.Expression;
import org.daltalia.plugins.repository.query.expression.StringExpression;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;

/**
 * Delete custom action for remote program.
 */
public class DeleteRemoteProgramAction extends DeleteProgramAction
{
    @Override
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        
        // We receive a "cdmCode" in the params, we must remove the program content which has this code
        
        Request request = ObjectModelHelper.getRequest(objectModel);
        
        String code = request.getParameter("cdmCode");
        
        // build the query
        Expression cTypeExpr = new ContentTypeExpression(Expression.Operator.EQ, "org.daltalia.plugins.odf.Content.program");
        Expression codeExpr = new StringExpression("cdmCode", Expression.Operator.EQ, code);
        Expression expr = new AndExpression(cTypeExpr, codeExpr);
        // Builds an XPath query over daltalia:content nodes, restricted by both the program
        // content type and the code.
        String jcrQuery = QueryHelper.getXPathQuery(null, "daltalia:content", expr, null);
        
        DaltaliaObjectIterable<SynchronizableContent> contents = _resolver.query(jcrQuery);
        
        // We expect only 0 or one element here
        if (contents.hasNext())
        {
        	// Only the first hit is deleted; when nothing matches, the repository is left
        	// untouched.
        	SynchronizableContent content = contents.next();
        	// Id and name are read before removal because the deleted event still needs them once
        	// the node is gone.
        	String contentId = content.getId();
        	String contentName = content.getName();
        	
        	if (content.isLocked())
            {
        		// if we delete a content, we can remove the lock too.
                content.unlock();
            }
        	
        	doSpecificBeforeDeletion(content);
            
        	// The deleting event is sent before remove so that listeners still see the content.
        	_observationManager.notify(new Event(_getCurrentUser(), "content.deleting", content));
            content.remove();
            content.saveChanges();
        	_observationManager.notify(new Event(_getCurrentUser(), "content.deleted", contentId, new String[] {contentName}));
        }
        
        // The same empty map is returned whether or not a content was deleted.
        return EMPTY_MAP;
    }
}
