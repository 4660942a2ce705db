/*
 * Fills a new contributed content so that the fixed login Anonymous is both its creator and its
 * last contributor. The current time is its creation and modification date, and the site name is
 * taken from the workflow's transient variables.
 */
package org.daltalia.plugins.ugc.workflow;

import com.opensymphony.workflow.WorkflowException;

import java.util.Date;
import java.util.Map;

import org.daltalia.cms.repository.ModifiableContent;
import org.daltalia.web.repository.content.ModifiableWebContent;

/**
 * Content creation
 *
 */
public class CreateContentFunction extends org.daltalia.web.workflow.CreateContentFunction
{

    // Unauthenticated users may contribute, so creator and contributor are set to an anonymous login
    @Override
    protected void _populateContent(Map transientVars, ModifiableContent content) throws WorkflowException
    {
        String login = "Anonymous";
        content.setCreator(login);
        content.setCreationDate(new Date());
        content.setLastContributor(login);
        // A second new Date() is taken here, so the last-modified time can be a few milliseconds
        // after the creation date.
        content.setLastModified(new Date());
        String siteName = _getNonNullVar(transientVars, SITE_KEY, "Missing sitename");
        ((ModifiableWebContent) content).setSiteName(siteName);
    }

}
