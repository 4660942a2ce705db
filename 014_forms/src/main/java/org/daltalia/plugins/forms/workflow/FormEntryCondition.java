package org.daltalia.plugins.forms.workflow;

import java.util.Map;

import org.daltalia.core.right.RightManager.RightResult;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.plugins.forms.repository.FormEntry;

/**
 * Interface used by conditions on workflow step actions.
 * Conditions on workflow step actions should be used to evaluate at runtime if the current user can perform the defined action on the workflow instance (daltalia object).
 */
public interface FormEntryCondition
{
    /**
     * Determine if connected user has any right on this object
     * 
     * @param entry the form entry
     * @param args A map of additional arguments
     * @return UNKNOWN if it does not handle the operation, DENY if it has no permissions and ALLOW if has the permissions
     */
    default RightResult getAnyConnectedPermissions(FormEntry entry, Map args)
    {
        // Implementations that keep this default never let the access helper pass, since it counts
        // only ALLOW as passing.
        return RightResult.RIGHT_UNKNOWN;
    }

    /**
     * Get the map of users with any rights on this object.
     * 
     * @param entry the form entry
     * @param args A map of additional arguments
     * @return the map of the users with their rights (DENY or ALLOW)
     */
    Map<UserIdentity, RightResult> getWorkflowActorsPermissions(FormEntry entry, Map args);
}
