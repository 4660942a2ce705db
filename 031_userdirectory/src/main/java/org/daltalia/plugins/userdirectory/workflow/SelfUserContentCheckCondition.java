/*
 * Workflow condition that passes only when the current user's login equals the login stored in a
 * user content whose population reports isBOSource() as true. The population id comes from a node
 * property, and the metadata path comes from the population mapping's id. Any failure along the
 * way yields false.
 */
package org.daltalia.plugins.userdirectory.workflow;

import com.opensymphony.module.propertyset.PropertySet;
import com.opensymphony.workflow.Condition;
import com.opensymphony.workflow.WorkflowException;

import java.util.Map;

import org.daltalia.cms.repository.DefaultContent;
import org.daltalia.cms.repository.WorkflowAwareContent;
import org.daltalia.cms.workflow.AbstractContentWorkflowComponent;
import org.daltalia.plugins.repository.metadata.ModifiableCompositeMetadata;
import org.daltalia.plugins.userdirectory.component.PopulationManager;
import org.daltalia.plugins.userdirectory.population.Population;
import org.apache.avalon.framework.activity.Initializable;

/**
 * This class checks if the user passed as parameter is the one who is editing his own account
 */
public class SelfUserContentCheckCondition extends AbstractContentWorkflowComponent implements Condition, Initializable
{
    /** The population manager */
    protected PopulationManager _populationManager; 
    
    /**
     * Must run before passesCondition, which reads populations through this manager.
     */
    public void initialize() throws Exception
    {
        _populationManager = (PopulationManager) _manager.lookup(PopulationManager.ROLE);
    }
    
    public boolean passesCondition(Map transientVars, Map args, PropertySet ps) throws WorkflowException
    {
        WorkflowAwareContent content = getContent(transientVars);
        String login = getUser(transientVars);
        // Contents that are not DefaultContent have no node to inspect here, so they always fail
        // the condition.
        if (content instanceof DefaultContent)
        {
            DefaultContent defaultContent = ((DefaultContent) content);
            try
            {
                // Is this content managed by a user population ?
                if (!defaultContent.getNode().hasProperty("daltalia-internal:userPopulation"))
                {
                    return false;
                }
                
                String populationId = defaultContent.getNode().getProperty("daltalia-internal:userPopulation").getString();
                // An unknown population id gives null, and the exception from calling isBOSource
                // on it is caught below, so the condition fails.
                Population population = _populationManager.getPopulations().get(populationId);
                if (!population.isBOSource())
                {
                    // SelfUserCheck is not necessary
                    return false;
                }

                String metadataPath = population.getPopulationMapping().getId();
                // A mapping id such as "identity/login" walks into the composite "identity" and
                // reads the string "login". A plain "login" skips the loop and reads from the
                // content's root metadata.
                String[] pathSegments = metadataPath.split("/");
                ModifiableCompositeMetadata metadataHolder = defaultContent.getMetadataHolder();
                
                for (int i = 0; i < pathSegments.length - 1; i++)
                {
                    metadataHolder = metadataHolder.getCompositeMetadata(pathSegments[i], true);
                }
                
                String metadataName = pathSegments[pathSegments.length - 1]; 
                
                // Load the metadata value for this content
                return metadataHolder.getString(metadataName).equals(login);
            }
            catch (Exception e)
            {
                // Any failure, including a repository error, denies the check, and the exception
                // itself is not passed to the logger.
                _logger.error("An error occurred getting content information");
                return false;
            }
        }
        
        return false;
    }
}
