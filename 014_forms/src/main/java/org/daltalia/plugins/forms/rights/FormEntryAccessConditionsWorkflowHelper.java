package org.daltalia.plugins.forms.rights;

import com.opensymphony.workflow.Workflow;
import com.opensymphony.workflow.loader.AbstractDescriptor;
import com.opensymphony.workflow.loader.ActionDescriptor;
import com.opensymphony.workflow.loader.ConditionDescriptor;
import com.opensymphony.workflow.loader.ConditionsDescriptor;
import com.opensymphony.workflow.loader.RestrictionDescriptor;
import com.opensymphony.workflow.loader.StepDescriptor;
import com.opensymphony.workflow.loader.WorkflowDescriptor;
import com.opensymphony.workflow.spi.Step;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.daltalia.core.right.RightManager.RightResult;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.plugins.forms.repository.FormEntry;
import org.daltalia.plugins.forms.workflow.FormEntryCondition;
import org.daltalia.plugins.workflow.EnhancedCondition;
import org.daltalia.plugins.workflow.EnhancedConditionExtensionPoint;
import org.daltalia.plugins.workflow.support.WorkflowHelper;
import org.daltalia.plugins.workflow.support.WorkflowProvider;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;

/**
 * Class to determine workflow actors using workflow conditions.
 */
public class FormEntryAccessConditionsWorkflowHelper implements Component, Serviceable
{

    /** Role of the component */
    public static final String ROLE = FormEntryAccessConditionsWorkflowHelper.class.getName();

    /** The workflow provider */
    protected WorkflowProvider _workflowProvider;

    /** The workflow helper */
    protected WorkflowHelper _workflowHelper;

    /** The enhanced condition extension point */
    protected EnhancedConditionExtensionPoint _enhancedConditionExtensionPoint;

    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _workflowProvider = (WorkflowProvider) manager.lookup(WorkflowProvider.ROLE);
        _workflowHelper = (WorkflowHelper) manager.lookup(WorkflowHelper.ROLE);
        _enhancedConditionExtensionPoint = (EnhancedConditionExtensionPoint) manager.lookup(EnhancedConditionExtensionPoint.ROLE);
    }

    /**
     * Check if there is any actors that are allowed to access the given entry
     * @param entry The form entry
     * @return whether any actors are allowed to access the given entry
     */
    public boolean isAnyWorkflowActorsAllowed(FormEntry entry)
    {
        return passesConditions(entry);
    }

    /**
     * Determine if the form entry has conditions which any connected user passes
     * @param entry The form entry
     * @return true if the form entry has conditions and they are all passed
     */
    protected boolean passesConditions(FormEntry entry)
    {
        Workflow workflow = _workflowProvider.getDaltaliaObjectWorkflow(entry);
        String workflowName = entry.getForm().getWorkflowName();
        WorkflowDescriptor workflowDescriptor = _workflowHelper.getWorkflowDescriptor(workflowName);

        // Only the first current step is evaluated, so parallel current steps are ignored. The
        // entry must have at least one current step, or get(0) throws.
        Step currentStep = (Step) workflow.getCurrentSteps(entry.getWorkflowId()).get(0);

        StepDescriptor stepDescriptor = workflowDescriptor.getStep(currentStep.getStepId());
        return _passesStepConditions(stepDescriptor, entry);
    }

    /**
     * Determine if the form entry has step conditions which any connected user passes
     * @param stepDescriptor The step descriptor
     * @param entry The form entry
     * @return true if the form entry passes the conditions of the step
     */
    private boolean _passesStepConditions(StepDescriptor stepDescriptor, FormEntry entry)
    {
        List<Boolean> results = new ArrayList<>();

        List<String> excludedActionTypes = getExcludedActionTypes();
        List<ActionDescriptor> actions = stepDescriptor.getActions();
        for (ActionDescriptor action : actions)
        {
            Map<String, Object> metaAttributes = action.getMetaAttributes();
            // An action without an "action-type" meta attribute gets "", which the default
            // exclusion list does not contain. A non-String value would fail the cast.
            String actionType = (String) metaAttributes.getOrDefault("action-type", "");
            if (!excludedActionTypes.contains(actionType))
            {
                RestrictionDescriptor restriction = action.getRestriction();
                if (restriction != null)
                {
                    ConditionsDescriptor rootConditionsDescriptor = restriction.getConditionsDescriptor();
                    if (rootConditionsDescriptor != null)
                    {
                        results.add(_passesCondition(rootConditionsDescriptor, entry));
                    }
                }
            }
        }

        // A step passes only if at least one action has a root condition and every such action
        // passes. If no action carries conditions, the result is false, not true. Example: results
        // [true, false] give false.
        return !results.isEmpty() && !results.contains(false);
    }

    /**
     * Determine if the form entry has this condition which any connected user passes
     * @param conditionsDescriptor The condition descriptor
     * @param entry The form entry
     * @return true if the form entry passes the condition
     */
    private boolean _passesCondition(ConditionsDescriptor conditionsDescriptor, FormEntry entry)
    {
        List<Boolean> childResults = new ArrayList<>();

        List<AbstractDescriptor> conditions = conditionsDescriptor.getConditions();
        for (AbstractDescriptor subCondition : conditions)
        {
            if (subCondition instanceof ConditionDescriptor conditionDesc)
            {
                // A condition whose id does not resolve to a FormEntryCondition counts as DENY.
                // UNKNOWN is also not ALLOW, so it fails the condition too.
                RightResult anyConnectedRightResult = _getFormEntryCondition(conditionDesc)
                        .map(c -> c.getAnyConnectedPermissions(entry, conditionDesc.getArgs()))
                        .orElse(RightResult.RIGHT_DENY);

                childResults.add(anyConnectedRightResult == RightResult.RIGHT_ALLOW);
            }
            else if (subCondition instanceof ConditionsDescriptor conditionsDesc)
            {
                childResults.add(_passesCondition(conditionsDesc, entry));
            }
        }

        // An empty group fails, even for AND, instead of passing vacuously.
        if (childResults.isEmpty())
        {
            return false;
        }

        // Any type other than "OR", including null, is combined as AND.
        boolean isOr = "OR".equals(conditionsDescriptor.getType());
        return isOr ? childResults.contains(true) : !childResults.contains(false);
    }

    /**
     * Get workflow actors for the current workflow step of the given form entry.
     *
     * @param entry The form entry
     * @return the map of workflow actors with their rights
     */
    public Map<UserIdentity, RightResult> getWorkflowActors(FormEntry entry)
    {
        return getUsersPassingConditions(entry);
    }

    /**
     * Determines the users passing the conditions of the current step of the form entry
     * @param entry The form entry
     * @return the map of users with their rights
     */
    protected Map<UserIdentity, RightResult> getUsersPassingConditions(FormEntry entry)
    {
        Workflow workflow = _workflowProvider.getDaltaliaObjectWorkflow(entry);
        String workflowName = entry.getForm().getWorkflowName();
        WorkflowDescriptor workflowDescriptor = _workflowHelper.getWorkflowDescriptor(workflowName);

        Step currentStep = (Step) workflow.getCurrentSteps(entry.getWorkflowId()).get(0);

        StepDescriptor stepDescriptor = workflowDescriptor.getStep(currentStep.getStepId());
        return _getUsersPassingStepConditions(stepDescriptor, entry);
    }

    /**
     * Determine workflow actors of the form entry
     * @param stepDescriptor The step descriptor
     * @param entry The form entry
     * @return the map of workflow actors with their rights
     */
    private Map<UserIdentity, RightResult> _getUsersPassingStepConditions(StepDescriptor stepDescriptor, FormEntry entry)
    {
        List<Map<UserIdentity, RightResult>> results = new ArrayList<>();

        List<String> excludedActionTypes = getExcludedActionTypes();
        List<ActionDescriptor> actions = stepDescriptor.getActions();
        for (ActionDescriptor action : actions)
        {
            Map<String, Object> metaAttributes = action.getMetaAttributes();
            String actionType = (String) metaAttributes.getOrDefault("action-type", "");
            if (!excludedActionTypes.contains(actionType))
            {
                RestrictionDescriptor restriction = action.getRestriction();
                if (restriction != null)
                {
                    ConditionsDescriptor rootConditionsDescriptor = restriction.getConditionsDescriptor();
                    if (rootConditionsDescriptor != null)
                    {
                        results.add(_getUsersPassingCondition(rootConditionsDescriptor, entry));
                    }
                }
            }
        }

        // Action maps are merged per user, not intersected. A user missing from one action's map
        // keeps the value from the others. Example: {u1:ALLOW} and {u1:DENY, u2:ALLOW} give
        // {u1:DENY, u2:ALLOW}.
        return _combineMaps(results, false);
    }

    /**
     * Determine users allowed in the form entry by the given condition
     * @param conditionsDescriptor The condition descriptor
     * @param entry The form entry
     * @return the map of users with their rights for the given condition
     */
    private Map<UserIdentity, RightResult> _getUsersPassingCondition(ConditionsDescriptor conditionsDescriptor, FormEntry entry)
    {
        List<Map<UserIdentity, RightResult>> childResults = new ArrayList<>();

        List<AbstractDescriptor> conditions = conditionsDescriptor.getConditions();
        for (AbstractDescriptor subCondition : conditions)
        {
            if (subCondition instanceof ConditionDescriptor conditionDesc)
            {
                Map<UserIdentity, RightResult> users = _getFormEntryCondition(conditionDesc)
                        .map(c -> c.getWorkflowActorsPermissions(entry, conditionDesc.getArgs()))
                        .orElse(Map.of());

                childResults.add(users);
            }
            else if (subCondition instanceof ConditionsDescriptor conditionsDesc)
            {
                childResults.add(_getUsersPassingCondition(conditionsDesc, entry));
            }
        }

        // As in the boolean evaluation, anything other than "OR" merges with AND rules.
        return _combineMaps(childResults, "OR".equals(conditionsDescriptor.getType()));
    }

    private Map<UserIdentity, RightResult> _combineMaps(List<Map<UserIdentity, RightResult>> maps, boolean isOr)
    {
        // With no child maps, no user is reported.
        if (maps.isEmpty())
        {
            return Map.of();
        }

        Map<UserIdentity, RightResult> combined = new HashMap<>();
        for (Map<UserIdentity, RightResult> map : maps)
        {
            // The key set is always the union of all maps. isOr only decides how a user appearing
            // in several maps is resolved.
            map.forEach((user, access) -> combined.merge(user, access,
                    isOr ? FormEntryAccessConditionsWorkflowHelper::mergeOrRightResults
                            : FormEntryAccessConditionsWorkflowHelper::mergeAndRightResults));
        }

        return combined;
    }

    private Optional<FormEntryCondition> _getFormEntryCondition(ConditionDescriptor condition)
    {
        Map args = condition.getArgs();
        String enhancedConditionId = (String) args.get("id");
        EnhancedCondition enhancedCondition = _enhancedConditionExtensionPoint.getExtension(enhancedConditionId);
        // A missing extension or one of another type fails this test and yields an empty Optional.
        if (enhancedCondition instanceof FormEntryCondition formEntryACLCondition)
        {
            return Optional.of(formEntryACLCondition);
        }

        return Optional.empty();
    }

    /**
     * Get all action types to exclude when getting permissions for workflow actors
     * @return a list of excluded action types
     */
    protected List<String> getExcludedActionTypes()
    {
        // Actions of these types are skipped in both the boolean check and the actor lookup.
        // Subclasses override this to change the set. The returned list is immutable.
        return List.of("edit-by-submitter");
    }

    /**
     * Merge two right results using OR logic
     * @param r1 The first right result
     * @param r2 The second right result
     * @return the merged result
     */
    public static RightResult mergeOrRightResults(RightResult r1, RightResult r2)
    {
        // ALLOW wins over DENY. UNKNOWN results only when both inputs are UNKNOWN. Example:
        // OR(DENY, UNKNOWN) is DENY.
        if (r1 == RightResult.RIGHT_ALLOW || r2 == RightResult.RIGHT_ALLOW)
        {
            return RightResult.RIGHT_ALLOW;
        }
        else if (r1 == RightResult.RIGHT_DENY || r2 == RightResult.RIGHT_DENY)
        {
            return RightResult.RIGHT_DENY;
        }
        else
        {
            return RightResult.RIGHT_UNKNOWN;
        }
    }

    /**
     * Merge two right results using AND logic
     * @param r1 The first right result
     * @param r2 The second right result
     * @return the merged result
     */
    public static RightResult mergeAndRightResults(RightResult r1, RightResult r2)
    {
        // DENY wins. UNKNOWN does not block, so AND(ALLOW, UNKNOWN) is ALLOW. The result is
        // UNKNOWN only when both inputs are UNKNOWN.
        if (r1 == RightResult.RIGHT_DENY || r2 == RightResult.RIGHT_DENY)
        {
            return RightResult.RIGHT_DENY;
        }
        else if (r1 == RightResult.RIGHT_ALLOW || r2 == RightResult.RIGHT_ALLOW)
        {
            return RightResult.RIGHT_ALLOW;
        }
        else
        {
            return RightResult.RIGHT_UNKNOWN;
        }
    }

}
