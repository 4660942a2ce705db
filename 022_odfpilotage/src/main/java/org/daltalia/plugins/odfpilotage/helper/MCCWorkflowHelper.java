package org.daltalia.plugins.odfpilotage.helper;

import jakarta.mail.MessagingException;

import java.io.IOException;
import java.time.LocalDate;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.daltalia.cms.content.ContentHelper;
import org.daltalia.cms.workflow.ContentWorkflowHelper;
import org.daltalia.core.cache.Cache;
import org.daltalia.core.ui.mail.StandardMailBodyHelper;
import org.daltalia.core.ui.mail.StandardMailBodyHelper.MailBodyBuilder;
import org.daltalia.core.ui.mail.StandardMailBodyHelper.MailBodyBuilder.UserInput;
import org.daltalia.core.user.User;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.core.user.UserManager;
import org.daltalia.core.util.I18nUtils;
import org.daltalia.core.util.language.UserLanguagesManager;
import org.daltalia.core.util.mail.SendMailHelper;
import org.daltalia.odf.ProgramItem;
import org.daltalia.odf.coursepart.CoursePart;
import org.daltalia.odf.program.Container;
import org.daltalia.plugins.odfpilotage.helper.MCCWorkflowException.ExceptionType;
import org.daltalia.plugins.odfpilotage.rule.RulesManager;
import org.daltalia.plugins.repository.data.holder.group.ModifiableModelAwareComposite;
import org.daltalia.plugins.repository.data.holder.group.Repeater;
import org.daltalia.plugins.repository.data.holder.group.RepeaterEntry;
import org.daltalia.runtime.i18n.I18nizableText;
import org.daltalia.runtime.i18n.I18nizableTextParameter;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;

/**
 * Helper to manage the MCC Workflow on {@link Container}
 */
public class MCCWorkflowHelper extends AbstractWorkflowHelper implements Initializable
{
    /** The component role */
    public static final String ROLE = MCCWorkflowHelper.class.getName();

    /** ID of the rights rule for RULES validation supervisor */
    public static final String RULES_VALIDATED_SUPER_RIGHT_ID = "ODF_Pilotage_Rules_Validated_Super_Rights";
    /** ID of the rights rule for MCC validation supervisor */
    public static final String MCC_VALIDATED_SUPER_RIGHT_ID = "ODF_Pilotage_MCC_Validated_Super_Rights";
    /** ID of the rights rule for MCC orgunit controller supervisor */
    public static final String MCC_ORGUNIT_CONTROLLED_SUPER_RIGHT_ID = "ODF_Pilotage_MCC_Orgunit_Controlled_Super_Rights";
    /** ID of the rights rule for MCC orgunit validator supervisor */
    public static final String MCC_ORGUNIT_VALIDATED_SUPER_RIGHT_ID = "ODF_Pilotage_MCC_Orgunit_Validated_Super_Rights";
    /** ID of the rights rule for MCC CFVU control supervisor */
    public static final String MCC_CFVU_CONTROLLED_SUPER_RIGHT_ID = "ODF_Pilotage_MCC_CFVU_Controlled_Super_Rights";
    /** ID of the rights rule for MCC CFVU validator supervisor */
    public static final String MCC_CFVU_VALIDATED_SUPER_RIGHT_ID = "ODF_Pilotage_MCC_CFVU_Validated_Super_Rights";
    /** Repeater name of passed pdf */
    public static final String MCC_VALIDATED_PDF_REPEATER = "mcc-validated-pdf";
    /** The workflow action id to execute to change the MCC status. */
    public static final Integer MCC_WORKFLOW_ACTION_ID = 222222;
    private static final String __MCC_WORKFLOW_COMPOSITE = "mcc_workflow";
    private static final String __STATUS_SUFFIX = "_status";
    private static final String __MCC_VALIDATION_PREFIX = "mcc_validation";
    private static final String __RULES_VALIDATION_PREFIX = "rules_validation";
    private static final String __MCC_ORGUNIT_CONTROL_PREFIX = "mcc_orgunit_control";
    private static final String __MCC_ORGUNIT_VALIDATION_PREFIX = "mcc_orgunit_validation";
    private static final String __MCC_CFVU_CONTROL_PREFIX = "cfvu_mcc_control";
    private static final String __MCC_CFVU_VALIDATION_PREFIX = "cfvu_mcc_validation";
    private static final String __PARENT_CONTAINERS_WITH_HIGHER_STATUS_CACHE_ID = MCCWorkflowHelper.class.getName() + "$parentContainers";
    private static final String __PARENT_CONTAINERS_WITH_HIGHER_RULES_STATUS_CACHE_ID = MCCWorkflowHelper.class.getName() + "$parentContainersForRules";
    private static final String __PARENT_CONTAINERS_WITH_HIGHER_MCC_STATUS_CACHE_ID = MCCWorkflowHelper.class.getName() + "$parentContainersForMCC";

    /** The content workflow helper */
    protected ContentWorkflowHelper _contentWorkflowHelper;
    /** User manager */
    protected UserManager _userManager;
    /** Content helper */
    protected ContentHelper _contentHelper;
    /** i18n utils */
    protected I18nUtils _i18nUtils;
    /** The language manager */
    protected UserLanguagesManager _userLanguagesManager;

    /**
     * super.service runs first because _cacheManager, _resolver and _odfHelper used by this class
     * come from the base class.
     */
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _contentWorkflowHelper = (ContentWorkflowHelper) smanager.lookup(ContentWorkflowHelper.ROLE);
        _userManager = (UserManager) smanager.lookup(UserManager.ROLE);
        _contentHelper = (ContentHelper) smanager.lookup(ContentHelper.ROLE);
        _i18nUtils = (I18nUtils) smanager.lookup(I18nUtils.ROLE);
        _userLanguagesManager = (UserLanguagesManager) smanager.lookup(UserLanguagesManager.ROLE);
    }

    /**
     * Runs after service(), so _cacheManager is already set when the caches are created.
     */
    @Override
    public void initialize() throws Exception
    {
        // The getters below fetch these caches by the same ids, so each id must match between
        // creation and lookup. Each cache maps a content id to the id of the chosen parent
        // container, or to null when none exists.
        _cacheManager.createRequestCache(__PARENT_CONTAINERS_WITH_HIGHER_STATUS_CACHE_ID,
                new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_CACHE_CONTAINER_WITH_HIGHER_MCC_CFVU_STATUS_LABEL"),
                new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_CACHE_CONTAINER_WITH_HIGHER_MCC_CFVU_STATUS_DESCRIPTION"),
                true);
        _cacheManager.createRequestCache(__PARENT_CONTAINERS_WITH_HIGHER_RULES_STATUS_CACHE_ID,
                new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_CACHE_CONTAINER_WITH_HIGHER_MCC_RULES_STATUS_LABEL"),
                new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_CACHE_CONTAINER_WITH_HIGHER_MCC_RULES_STATUS_DESCRIPTION"),
                true);
        _cacheManager.createRequestCache(__PARENT_CONTAINERS_WITH_HIGHER_MCC_STATUS_CACHE_ID,
                new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_CACHE_CONTAINER_WITH_HIGHER_MCC_STATUS_LABEL"),
                new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_CACHE_CONTAINER_WITH_HIGHER_MCC_STATUS_DESCRIPTION"),
                true);
    }

    private Cache<String, String> _getContainerParentsCache()
    {
        return _cacheManager.get(__PARENT_CONTAINERS_WITH_HIGHER_STATUS_CACHE_ID);
    }

    private Cache<String, String> _getContainerParentsCacheForRules()
    {
        return _cacheManager.get(__PARENT_CONTAINERS_WITH_HIGHER_RULES_STATUS_CACHE_ID);
    }

    private Cache<String, String> _getContainerParentsCacheForMCC()
    {
        return _cacheManager.get(__PARENT_CONTAINERS_WITH_HIGHER_MCC_STATUS_CACHE_ID);
    }

    /**
     * Invalidate all caches
     */
    public void invalidateAllCaches()
    {
        // Status changes made through this helper do not clear these caches, so a parent choice
        // cached earlier in the same request keeps its old result until this is called.
        _cacheManager.get(__PARENT_CONTAINERS_WITH_HIGHER_STATUS_CACHE_ID).invalidateAll();
        _cacheManager.get(__PARENT_CONTAINERS_WITH_HIGHER_RULES_STATUS_CACHE_ID).invalidateAll();
        _cacheManager.get(__PARENT_CONTAINERS_WITH_HIGHER_MCC_STATUS_CACHE_ID).invalidateAll();
    }

    /**
     * Definition of valid mcc workflow steps
     */
    public enum MCCWorkflowStep
    {
        /** 
         * MCC is in draft state
         */
        DRAFT {
            @Override
            public I18nizableText label()
            {
                return new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_MCC_WORKFLOW_DRAFT_STEP_LABEL");
            }
        },
        /** 
         * Mention rules have been validated
         */
        RULES_VALIDATED {
            @Override
            public I18nizableText label()
            {
                return new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_MCC_WORKFLOW_RULES_VALIDATE_STEP_LABEL");
            }
        },
        /** 
         * Mentions coefficients have been validated
         */
        MCC_VALIDATED {
            @Override
            public I18nizableText label()
            {
                return new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_MCC_WORKFLOW_MCC_VALIDATE_STEP_LABEL");
            }
        },
        /**
         * MCCs have been controlled by orgunit controller
         */
        MCC_ORGUNIT_CONTROLLED {
            @Override
            public I18nizableText label()
            {
                return new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_MCC_WORKFLOW_ORGUNIT_CONTROL_STEP_LABEL");
            }
        },
        /**
         * MCCs have been validated by the orgunit validator
         */
        MCC_ORGUNIT_VALIDATED {
            @Override
            public I18nizableText label()
            {
                return new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_MCC_WORKFLOW_ORGUNIT_VALIDATION_STEP_LABEL");
            }
        },
        /**
         * MCCs have been controlled by CFVU
         */
        MCC_CFVU_CONTROLLED {
            @Override
            public I18nizableText label()
            {
                return new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_MCC_WORKFLOW_CFVU_CONTROL_STEP_LABEL");
            }
        },
        /**
         * MCCs have been validated by CFVU
         */
        MCC_CFVU_VALIDATED {
            @Override
            public I18nizableText label()
            {
                return new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_MCC_WORKFLOW_CFVU_VALIDATE_STEP_LABEL");
            }
        };

        /**
         * Get the step label
         * @return the label
         */
        public abstract I18nizableText label();
    }

    /**
     * Definition of valid mcc workflow actions
     */
    public enum MCCWorkflowAction
    {
        /** Validate mention rules */
        VALIDATE_RULES,
        /** Invalidate mention rules */
        REFUSE_RULES_ORGUNIT_CONTROL,

        /** Validate coefficients */
        VALIDATE_MCC,
        /** Invalidate coefficients */
        REFUSE_MCC_ORGUNIT_CONTROL,

        /** Control for an orgunit */
        CONTROL_ORGUNIT,
        /** Refuse it at validation step for an orgunit */
        REFUSE_VALIDATION_ORGUNIT,
        /** Validate for an orgunit */
        VALIDATE_ORGUNIT,

        /** Refuse it at control step for CFVU */
        REFUSE_CONTROL_CFVU,
        /** Control for CFVU */
        CONTROL_CFVU,

        /** Refuse it at validation step for CFVU */
        REFUSE_VALIDATION_CFVU,
        /** Validate for CFVU */
        VALIDATE_CFVU,

        /** Invalidate for CFVU */
        INVALIDATE_CFVU,
        /** Action to reset the whole MCC workflow */
        RESET
    }

    /**
     * Compute if an action can be performed regarding the status of current MCCs and the validation of their data.
     * Use {@link #isAvailableAction(Container, MCCWorkflowAction, boolean)} to choose if the tree structure must be checked or not.
     * @param container the container on which to check
     * @param workflowAction the action to perform.
     * @return true if the action can be performed.
     */
    public boolean isAvailableAction(Container container, MCCWorkflowAction workflowAction)
    {
        // Defaults to checking the whole tree structure, except for VALIDATE_RULES, which always
        // checks only the direct content.
        return isAvailableAction (container, workflowAction, true);
    }

    /**
     * Compute if an action can be performed regarding the status of current MCCs and the validation of their data.
     * @param container the container on which to check
     * @param workflowAction the action to perform.
     * @param checkStructure false to not check the whole tree structure of the container
     * @return true if the action can be performed.
     */
    public boolean isAvailableAction(Container container, MCCWorkflowAction workflowAction, boolean checkStructure)
    {
        boolean available = false; 
        // Refusals and invalidations skip the data check: going back only depends on the current
        // status, never on whether the content data is complete.
        boolean needDataCheck = !_isRevertAction(workflowAction);

        Map<String, Object> inputs = new HashMap<>();
        // For VALIDATE_RULES, and whenever the caller disables it, the checkTree input is set to
        // false. Only the direct content is then checked by the workflow condition, not the whole
        // tree.
        if (!checkStructure || workflowAction == MCCWorkflowAction.VALIDATE_RULES)
        {   // Only check direct subsection for validate rule action
            inputs.put("checkTree", false);
        }

        // Computed once and reused by every case below.
        List<MCCWorkflowStep> currentSteps = getCurrentSteps(container);
        switch (workflowAction)
        {
            case VALIDATE_RULES:
                // Both DRAFT and the absence of RULES_VALIDATED are needed. With rules disabled
                // and MCC validated, DRAFT is absent, so rules can never be validated in that
                // mode.
                available = currentSteps.contains(MCCWorkflowStep.DRAFT) && !currentSteps.contains(MCCWorkflowStep.RULES_VALIDATED);
                break;
            case REFUSE_RULES_ORGUNIT_CONTROL:
                available = currentSteps.contains(MCCWorkflowStep.RULES_VALIDATED);
                break;

            case VALIDATE_MCC:
                // Allowed while the rules mention alone is validated, because DRAFT stays in the
                // steps until both mentions are done.
                available = currentSteps.contains(MCCWorkflowStep.DRAFT) && !currentSteps.contains(MCCWorkflowStep.MCC_VALIDATED);
                break;
            case REFUSE_MCC_ORGUNIT_CONTROL:
                available = currentSteps.contains(MCCWorkflowStep.MCC_VALIDATED);
                break;

            case CONTROL_ORGUNIT:
                // Needs the MCC mention, and the rules mention only when rules are enabled.
                available = currentSteps.contains(MCCWorkflowStep.MCC_VALIDATED) && (!RulesManager.isRulesEnabled() || currentSteps.contains(MCCWorkflowStep.RULES_VALIDATED));
                break;
            case REFUSE_VALIDATION_ORGUNIT:
            case VALIDATE_ORGUNIT:
                // From orgunit control on, getCurrentSteps returns a single step, so contains() is
                // an exact status match.
                available = currentSteps.contains(MCCWorkflowStep.MCC_ORGUNIT_CONTROLLED);
                break;

            case REFUSE_CONTROL_CFVU:
            case CONTROL_CFVU:
                available = currentSteps.contains(MCCWorkflowStep.MCC_ORGUNIT_VALIDATED);
                break;

            case REFUSE_VALIDATION_CFVU:
            case VALIDATE_CFVU:
                available = currentSteps.contains(MCCWorkflowStep.MCC_CFVU_CONTROLLED);
                break;
            case INVALIDATE_CFVU:
                available = currentSteps.contains(MCCWorkflowStep.MCC_CFVU_VALIDATED);
                break;

            default:
                // RESET has no case in this switch and ends here, so it throws for any container.
                throw new IllegalArgumentException("Unexpected value for MCC workflow action : " + workflowAction);
        }

        // The status check comes first; the content workflow condition for MCC_WORKFLOW_ACTION_ID
        // is consulted only when the status already allows the action, and its answer is final.
        if (needDataCheck && available)
        {
            return _contentWorkflowHelper.isAvailableAction(container, MCC_WORKFLOW_ACTION_ID, inputs);
        }

        return available;
    }
    
    /**
     * RESET is not listed, so it counts as a forward action and would get a data check.
     */
    private boolean _isRevertAction(MCCWorkflowAction action)
    {
        switch (action)
        {
            case REFUSE_RULES_ORGUNIT_CONTROL:
            case REFUSE_MCC_ORGUNIT_CONTROL:
            case REFUSE_VALIDATION_ORGUNIT:
            case REFUSE_CONTROL_CFVU:
            case REFUSE_VALIDATION_CFVU:
            case INVALIDATE_CFVU:
                return true;
            default:
                return false;
        }
    }

    /**
     * Check if the given step is valid for the given MCC
     * @param container the MCC
     * @param mccWorkflowStep the step to check
     * @return true if the step is valid
     */
    public boolean isStepValid(Container container, MCCWorkflowStep mccWorkflowStep)
    {
        switch (mccWorkflowStep)
        {
            // Here DRAFT means orgunit control is not yet set, whatever the mention flags.
            // getCurrentSteps is stricter: there DRAFT also needs a missing mention.
            case DRAFT:
                return !isMCCOrgUnitControlled(container);
            case RULES_VALIDATED:
                return isRulesValidated(container);
            case MCC_VALIDATED:
                return isMCCValidated(container);
            case MCC_ORGUNIT_CONTROLLED:
                return isMCCOrgUnitControlled(container);
            case MCC_ORGUNIT_VALIDATED:
                return isMCCOrgUnitValidated(container);
            case MCC_CFVU_CONTROLLED:
                return isMCCCFVUControlled(container);
            case MCC_CFVU_VALIDATED:
                return isMCCCFVUValidated(container);
            default:
                throw new IllegalArgumentException("Unexpected value for MCC workflow step: " + mccWorkflowStep);
        }
    }

    /**
     * Get the current step of the given MCC
     * @param container the MCC
     * @return valid steps
     */
    public List<MCCWorkflowStep> getCurrentSteps(Container container)
    {
        // The flags are tested from the last step down and the first one set wins, returning a
        // one-element immutable list. A container with both the CFVU validation and orgunit
        // control flags set reports only MCC_CFVU_VALIDATED; the earlier flags are not consulted
        // once a later one is true.
        if (isMCCCFVUValidated(container))
        {
            return List.of(MCCWorkflowStep.MCC_CFVU_VALIDATED);
        }
        if (isMCCCFVUControlled(container))
        {
            return List.of(MCCWorkflowStep.MCC_CFVU_CONTROLLED);
        }
        if (isMCCOrgUnitValidated(container))
        {
            return List.of(MCCWorkflowStep.MCC_ORGUNIT_VALIDATED);
        }
        if (isMCCOrgUnitControlled(container))
        {
            return List.of(MCCWorkflowStep.MCC_ORGUNIT_CONTROLLED);
        }
        boolean mccValidated = isMCCValidated(container);
        boolean rulesValidated = isRulesValidated(container);
        
        // Not found yet, draft or rules/mcc validated
        boolean draft = !mccValidated || 
                RulesManager.isRulesEnabled() && !rulesValidated;
        // Below orgunit control the list can hold several steps. With rules enabled: nothing
        // validated gives [DRAFT]; MCC validated only gives [DRAFT, MCC_VALIDATED]; rules
        // validated only gives [DRAFT, RULES_VALIDATED]; both give [MCC_VALIDATED,
        // RULES_VALIDATED]. With rules disabled, MCC validated gives [MCC_VALIDATED] and DRAFT
        // disappears.
        List<MCCWorkflowStep> currentSteps = new ArrayList<>();
        if (draft)
        {
            currentSteps.add(MCCWorkflowStep.DRAFT);
        }
        if (mccValidated)
        {
            currentSteps.add(MCCWorkflowStep.MCC_VALIDATED);
        }
        // A stored rules flag is ignored while rules are disabled, so RULES_VALIDATED never
        // appears in that mode even if it was set earlier.
        if (RulesManager.isRulesEnabled() && rulesValidated)
        {
            currentSteps.add(MCCWorkflowStep.RULES_VALIDATED);
        }
        return currentSteps;
    }
    
    /**
     * Get the container parent with higher MCC status.
     * <ul>
     *   <li>MCCCFVUValidationComparator</li>
     *   <li>MCCCFVUControlComparator</li>
     *   <li>MCCOrgunitValidationComparator</li>
     *   <li>MCCOrgunitControlComparator</li>
     *   <li>MCCStatusComparator</li>
     * </ul>
     * This is the really used MCCs holder, they are the one we can work on.
     * @param programItem the program item to search the parent container that is the most advanced with MCC into the validation workflow
     * @return the container or null if not found
     */
    public Container getParentContainerWithHigherMCCStatus (ProgramItem programItem)
    {
        Cache<String, String> cache = _getContainerParentsCache();
        
        // hasKey is tested instead of a null value, because a null value is cached on purpose to
        // remember that no parent year container was found.
        if (cache.hasKey(programItem.getId()))
        {
            String parentId = cache.get(programItem.getId());
            // Only the id is cached, so every hit resolves the container again and sees its
            // current state, while the choice of parent stays as computed.
            return parentId != null ? _resolver.resolveById(parentId) : null;
        }

        Container parentContainer = _computeParentContainerWithHigherMCCStatus(programItem);
        
        // Null is stored when there is no candidate, so later calls for the same item skip the
        // computation.
        cache.put(programItem.getId(), parentContainer != null ? parentContainer.getId() : null);
        
        return parentContainer;
    }
    
    private Container _computeParentContainerWithHigherMCCStatus (ProgramItem programItem)
    {
        Set<Container> parentContainers = this._getParentYearContainers(programItem);

        // Each comparator in the chain ranks a set flag above an unset one, so the chain orders
        // ascending by progress and reversed() puts the most advanced container first. CFVU
        // validation outweighs everything below it; the MCC mention state only breaks ties between
        // containers equal on all four later steps. Between containers equal on every criterion,
        // the one returned depends on the iteration order of the set.
        Comparator<Container> comparator = new MCCCFVUValidationComparator()
                .thenComparing(new MCCCFVUControlComparator())
                .thenComparing(new MCCOrgunitValidationComparator())
                .thenComparing(new MCCOrgunitControlComparator())
                .thenComparing(new MCCStatusComparator())
                .reversed();
        
        // An empty set of parent year containers yields null, which the public getter caches as
        // well.
        return parentContainers.stream().sorted(comparator).findFirst().orElse(null);
    }
    
    /**
     * Get the container parent with higher MCC status.
     * <ul>
     *   <li>MCCCFVUValidationComparator</li>
     *   <li>MCCCFVUControlComparator</li>
     *   <li>MCCOrgunitValidationComparator</li>
     *   <li>MCCOrgunitControlComparator</li>
     *   <li>MCCStatusComparator</li>
     * </ul>
     * This is the really used MCCs holder, they are the one we can work on.
     * @param coursePart the course part to search the parent container that is the most advanced with MCC into the validation workflow
     * @return the container or null if not found
     */
    public Container getParentContainerWithHigherMCCStatus (CoursePart coursePart)
    {
        // Shares the same cache as the ProgramItem overload; entries are keyed by content id only.
        Cache<String, String> cache = _getContainerParentsCache();
        
        if (cache.hasKey(coursePart.getId()))
        {
            String parentId = cache.get(coursePart.getId());
            return parentId != null ? _resolver.resolveById(parentId) : null;
        }

        Container parentContainer = _computeParentContainerWithHigherMCCStatus(coursePart);
        
        cache.put(coursePart.getId(), parentContainer != null ? parentContainer.getId() : null);
        
        return parentContainer;
    }
    
    private Container _computeParentContainerWithHigherMCCStatus (CoursePart coursePart)
    {
        Set<Container> parentPrograms = this._getParentYearContainers(coursePart);

        Comparator<Container> comparator = new MCCCFVUValidationComparator()
                .thenComparing(new MCCCFVUControlComparator())
                .thenComparing(new MCCOrgunitValidationComparator())
                .thenComparing(new MCCOrgunitControlComparator())
                .thenComparing(new MCCStatusComparator())
                .reversed();
        
        return parentPrograms.stream().sorted(comparator).findFirst().orElse(null);
    }
    
    /**
     * Get the container parent with higher MCC Rules status.
     * <ul>
     *   <li>MCCCFVUValidationComparator</li>
     *   <li>MCCCFVUControlComparator</li>
     *   <li>MCCOrgunitValidationComparator</li>
     *   <li>MCCOrgunitControlComparator</li>
     *   <li>ContainerMCCRulesStatusComparator</li>
     * </ul>
     * This is the really used rules holders, they are the one we can work on.
     * @param programItem the program item to search the parent container that is the most advanced with rules into the validation workflow
     * @return the container or null if not found
     */
    public Container getParentContainerWithHigherMCCStatusForRules (ProgramItem programItem)
    {
        // A separate cache is needed because the last tie-breaker here is the rules status, which
        // can choose a different parent than the general lookup for the same id.
        Cache<String, String> cache = _getContainerParentsCacheForRules();
        
        if (cache.hasKey(programItem.getId()))
        {
            String parentId = cache.get(programItem.getId());
            return parentId != null ? _resolver.resolveById(parentId) : null;
        }

        Container container = _computeParentContainerWithHigherMCCStatusForRules(programItem);
        
        cache.put(programItem.getId(), container != null ? container.getId() : null);
        
        return container;
    }
    
    private Container _computeParentContainerWithHigherMCCStatusForRules (ProgramItem programItem)
    {
        Set<Container> yearContainers = this._getParentYearContainers(programItem);

        Comparator<Container> comparator = new MCCCFVUValidationComparator()
                .thenComparing(new MCCCFVUControlComparator())
                .thenComparing(new MCCOrgunitValidationComparator())
                .thenComparing(new MCCOrgunitControlComparator())
                .thenComparing(new ContainerMCCRulesStatusComparator())
                .reversed();
        
        return yearContainers.stream().sorted(comparator).findFirst().orElse(null);
    }
    
    /**
     * Get the container parent with higher MCC Rules status.
     * <ul>
     *   <li>MCCCFVUValidationComparator</li>
     *   <li>MCCCFVUControlComparator</li>
     *   <li>MCCOrgunitValidationComparator</li>
     *   <li>MCCOrgunitControlComparator</li>
     *   <li>ContainerMCCRulesStatusComparator</li>
     * </ul>
     * This is the really used rules holders, they are the one we can work on.
     * @param coursePart the course part to search the parent container that is the most advanced with rules into the validation workflow
     * @return the container or null if not found
     */
    public Container getParentContainerWithHigherMCCStatusForRules (CoursePart coursePart)
    {
        Cache<String, String> cache = _getContainerParentsCacheForRules();
        
        if (cache.hasKey(coursePart.getId()))
        {
            String parentId = cache.get(coursePart.getId());
            return parentId != null ? _resolver.resolveById(parentId) : null;
        }

        Container container = _computeParentContainerWithHigherMCCStatusForRules(coursePart);
        
        cache.put(coursePart.getId(), container != null ? container.getId() : null);
        
        return container;
    }
    
    private Container _computeParentContainerWithHigherMCCStatusForRules (CoursePart coursePart)
    {
        Set<Container> yearContainers = this._getParentYearContainers(coursePart);
        
        Comparator<Container> comparator = new MCCCFVUValidationComparator()
                .thenComparing(new MCCCFVUControlComparator())
                .thenComparing(new MCCOrgunitValidationComparator())
                .thenComparing(new MCCOrgunitControlComparator())
                .thenComparing(new ContainerMCCRulesStatusComparator())
                .reversed();
        
        return yearContainers.stream().sorted(comparator).findFirst().orElse(null);
    }
    
    /**
     * Get the container parent with higher MCC fields status.
     * <ul>
     *   <li>MCCCFVUValidationComparator</li>
     *   <li>MCCCFVUControlComparator</li>
     *   <li>MCCOrgunitValidationComparator</li>
     *   <li>MCCOrgunitControlComparator</li>
     *   <li>ContainerMCCFieldsStatusComparator</li>
     * </ul>
     * This is the really used MCC fields holders, they are the one we can work on.
     * @param programItem the program item to search the parent container that is the most advanced with MCC fields into the validation workflow
     * @return the container or null if not found
     */
    public Container getParentContainerWithHigherMCCStatusForMCCFields (ProgramItem programItem)
    {
        // A separate cache for the MCC-fields ordering, whose last tie-breaker is the MCC mention
        // flag alone.
        Cache<String, String> cache = _getContainerParentsCacheForMCC();
        
        if (cache.hasKey(programItem.getId()))
        {
            String parentId = cache.get(programItem.getId());
            return parentId != null ? _resolver.resolveById(parentId) : null;
        }

        Container container = _computeParentContainerWithHigherMCCStatusForMCCFields(programItem);
        
        cache.put(programItem.getId(), container != null ? container.getId() : null);
        
        return container;
    }
    
    private Container _computeParentContainerWithHigherMCCStatusForMCCFields (ProgramItem programItem)
    {
        Set<Container> yearContainers = this._getParentYearContainers(programItem);

        Comparator<Container> comparator = new MCCCFVUValidationComparator()
                .thenComparing(new MCCCFVUControlComparator())
                .thenComparing(new MCCOrgunitValidationComparator())
                .thenComparing(new MCCOrgunitControlComparator())
                .thenComparing(new ContainerMCCFieldsStatusComparator())
                .reversed();
        
        return yearContainers.stream().sorted(comparator).findFirst().orElse(null);
    }
    
    /**
     * Get the container parent with higher MCC fields status.
     * <ul>
     *   <li>MCCCFVUValidationComparator</li>
     *   <li>MCCCFVUControlComparator</li>
     *   <li>MCCOrgunitValidationComparator</li>
     *   <li>MCCOrgunitControlComparator</li>
     *   <li>ContainerMCCFieldsStatusComparator</li>
     * </ul>
     * This is the really used MCC fields holders, they are the one we can work on.
     * @param coursePart the course part to search the parent container that is the most advanced with MCC fields into the validation workflow
     * @return the container or null if not found
     */
    public Container getParentContainerWithHigherMCCStatusForMCCFields (CoursePart coursePart)
    {
        Cache<String, String> cache = _getContainerParentsCacheForMCC();
        
        if (cache.hasKey(coursePart.getId()))
        {
            String parentId = cache.get(coursePart.getId());
            return parentId != null ? _resolver.resolveById(parentId) : null;
        }

        Container container = _computeParentContainerWithHigherMCCStatusForMCCFields(coursePart);
        
        cache.put(coursePart.getId(), container != null ? container.getId() : null);
        
        return container;
    }
    
    private Container _computeParentContainerWithHigherMCCStatusForMCCFields (CoursePart coursePart)
    {
        Set<Container> yearContainers = this._getParentYearContainers(coursePart);
        
        Comparator<Container> comparator = new MCCCFVUValidationComparator()
                .thenComparing(new MCCCFVUControlComparator())
                .thenComparing(new MCCOrgunitValidationComparator())
                .thenComparing(new MCCOrgunitControlComparator())
                .thenComparing(new ContainerMCCFieldsStatusComparator())
                .reversed();
        
        return yearContainers.stream().sorted(comparator).findFirst().orElse(null);
    }
    
    /**
     * Ask orgunit to validate MCCs associated to the container
     * @param container the container to process MCCs
     * @param doneDate the date where the action was done
     * @param user the contributor id
     * @param comment a comment to enrich mention
     * @return true if status has been updated
     */
    public boolean validateMCCForOrgunit(Container container, LocalDate doneDate, UserIdentity user, String comment)
    {
        // The year-type check comes before the status check, so a non-year container always fails
        // with NOT_TYPE_YEAR, even when its status would also refuse the action.
        if (!_odfHelper.isContainerOfTypeYear(container))
        {
            throw new MCCWorkflowException("Can not update MCC status on a container that is not of type year: " + container, ExceptionType.NOT_TYPE_YEAR);
        }
        
        // Uses the full tree check and the content workflow data check, since this is a forward
        // action.
        if (!isAvailableAction(container, MCCWorkflowAction.VALIDATE_ORGUNIT))
        {
            throw new MCCWorkflowException("MCC can not be validated to orgunit level as current MCC status does not allow to perform this action " + container, ExceptionType.UNAVAILABLE_ACTION);
        }
        
        // Records the flag, date, author and comment, and returns the result of the save.
        return _setMCCStatus(container, __MCC_ORGUNIT_VALIDATION_PREFIX, doneDate, user, comment);
    }

    /**
     * Refuse the MCCs at CFVU control step
     * @param container the container to process MCCs
     * @param notify set to true to send an email notification to creator
     * @param user the contributor id
     * @param comment a comment to enrich mention
     * @param reset true to reset this workflow step
     * @return true if status has been updated
     * @throws MCCWorkflowException if action cannot be performed because workflow status or data is not valid for asked action
     */
    public boolean refuseCFVUControl(Container container, UserIdentity user, boolean notify, String comment, boolean reset) throws MCCWorkflowException
    {
        if (!_odfHelper.isContainerOfTypeYear(container))
        {
            throw new MCCWorkflowException("Can not update MCC status on a container that is not of type year: " + container, ExceptionType.NOT_TYPE_YEAR);
        }
        
        if (!isAvailableAction(container, MCCWorkflowAction.REFUSE_CONTROL_CFVU))
        {
            throw new MCCWorkflowException("MCC can not be invalidate to orgunit level as current MCC statut does not allow to perform action for container " + container, ExceptionType.UNAVAILABLE_ACTION);
        }

        // Only authors of steps that the refusal undoes are notified: the orgunit validator
        // always, and with reset also the orgunit controller and the mention validators.
        if (notify)
        {
            List<UserIdentity> recipients = new ArrayList<>();
            Optional.ofNullable(getMCCOrgunitValidationStep(container)).ifPresent(s -> recipients.add(s.author()));
            if (reset) 
            {
                Optional.ofNullable(getMCCOrgunitControlStep(container)).ifPresent(s -> recipients.add(s.author()));
                Optional.ofNullable(getMCCMentionValidationStep(container)).ifPresent(s -> recipients.add(s.author()));
                if (RulesManager.isRulesEnabled())
                {
                    recipients.add(getRulesMentionValidationStep(container).author());
                }
            }
            // Mail failures are logged inside _notifyContributor and never thrown, so the status
            // change below still happens when notification fails.
            _notifyContributor(container, user, MCCWorkflowAction.REFUSE_CONTROL_CFVU, recipients, comment);
        }

        // Recipients are collected above before this line on purpose: both branches clear flags,
        // and _getMCCWorkflowStep returns null once a flag is false, so reading authors afterwards
        // would find nobody. Without reset only the orgunit validation flag is cleared, which
        // brings the container back to MCC_ORGUNIT_CONTROLLED. With reset the whole workflow
        // composite is dropped.
        return reset ? removeMCCWorkflow(container) : _removeMCCStatus(container, __MCC_ORGUNIT_VALIDATION_PREFIX);
    }

    /**
     * Get the MCC orgunit validation status
     * @param container the container to check
     * @return true if the status is valid
     */
    public boolean isMCCOrgUnitValidated(Container container)
    {
        return _getMCCStatus(container, __MCC_ORGUNIT_VALIDATION_PREFIX);
    }

    /**
     * Ask orgunit to control MCCs associated to the container
     * @param container the container to process MCCs
     * @param doneDate the date where the action was done
     * @param user the contributor id
     * @param comment a comment to enrich mention
     * @return true if status has been updated
     */
    public boolean controlMCCForOrgunit(Container container, LocalDate doneDate, UserIdentity user, String comment)
    {
        if (!_odfHelper.isContainerOfTypeYear(container))
        {
            throw new MCCWorkflowException("Can not update MCC status on a container that is not of type year: " + container, ExceptionType.NOT_TYPE_YEAR);
        }
        
        if (!isAvailableAction(container, MCCWorkflowAction.CONTROL_ORGUNIT))
        {
            throw new MCCWorkflowException("MCC can not be controlled to orgunit level as current MCC status does not allow to perform this action " + container, ExceptionType.UNAVAILABLE_ACTION);
        }
        
        return _setMCCStatus(container, __MCC_ORGUNIT_CONTROL_PREFIX, doneDate, user, comment);
    }

    /**
     * Refuse the MCCs at orgunit validation step
     * @param container the container to process MCCs
     * @param notify set to true to send an email notification to creator
     * @param user the contributor id
     * @param comment a comment to enrich mention
     * @param reset true to reset this workflow step
     * @return true if status has been updated
     * @throws MCCWorkflowException if action cannot be performed because workflow status or data is not valid for asked action
     */
    public boolean refuseOrgunitValidation(Container container, UserIdentity user, boolean notify, String comment, boolean reset) throws MCCWorkflowException
    {
        if (!_odfHelper.isContainerOfTypeYear(container))
        {
            throw new MCCWorkflowException("Can not update MCC status on a container that is not of type year: " + container, ExceptionType.NOT_TYPE_YEAR);
        }
        
        if (!isAvailableAction(container, MCCWorkflowAction.REFUSE_VALIDATION_ORGUNIT))
        {
            throw new MCCWorkflowException("Can not refuse orgunit validation as MCC status does not allow to perform this action " + container, ExceptionType.UNAVAILABLE_ACTION);
        }

        if (notify)
        {
            List<UserIdentity> recipients = new ArrayList<>();
            Optional.ofNullable(getMCCOrgunitControlStep(container)).ifPresent(s -> recipients.add(s.author()));
            if (reset) 
            {
                Optional.ofNullable(getMCCMentionValidationStep(container)).ifPresent(s -> recipients.add(s.author()));
                if (RulesManager.isRulesEnabled())
                {
                    Optional.ofNullable(getRulesMentionValidationStep(container)).ifPresent(s -> recipients.add(s.author()));
                }
            }
            _notifyContributor(container, user, MCCWorkflowAction.REFUSE_VALIDATION_ORGUNIT, recipients, comment);
        }

        // Without reset only the orgunit control flag is cleared, which brings the container back
        // to its mention-validated steps.
        return reset ? removeMCCWorkflow(container) : _removeMCCStatus(container, __MCC_ORGUNIT_CONTROL_PREFIX);
    }
    
    /**
     * Get the MCC orgunit control status
     * @param container the container to check
     * @return true if the status is valid
     */
    public boolean isMCCOrgUnitControlled(Container container)
    {
        return _getMCCStatus(container, __MCC_ORGUNIT_CONTROL_PREFIX);
    }

    /**
     * Validate the MCC mention associated to the container
     * @param container the container to process MCC
     * @param doneDate the date where the action was done
     * @param user the contributor id
     * @param comment a comment to enrich mention
     * @return true if status has been updated
     */
    public boolean validateMCC(Container container, LocalDate doneDate, UserIdentity user, String comment)
    {
        if (!_odfHelper.isContainerOfTypeYear(container))
        {
            throw new MCCWorkflowException("Can not update MCC status on a container that is not of type year: " + container, ExceptionType.NOT_TYPE_YEAR);
        }
        
        if (!isAvailableAction(container, MCCWorkflowAction.VALIDATE_MCC))
        {
            throw new MCCWorkflowException("MCC can not be validate as current MCC status does not allow to perform the action or container data or structure are not valid for " + container, ExceptionType.UNAVAILABLE_ACTION);
        }
        
        // Sets only the MCC mention flag. The container leaves DRAFT only when the rules mention
        // is also validated or rules are disabled.
        return _setMCCStatus(container, __MCC_VALIDATION_PREFIX, doneDate, user, comment);
    }

    /**
     * Refuse the MCC mention at orgunit control step
     * @param container the container to process MCC
     * @param notify set to true to send an email notification to creator
     * @param user the contributor id
     * @param comment a comment to enrich mention
     * @param reset true to reset this workflow step
     * @return true if status has been updated
     * @throws MCCWorkflowException if action cannot be performed because workflow status or data is not valid for asked action
     */
    public boolean refuseMCCOrgunitControl(Container container, UserIdentity user, boolean notify, String comment, boolean reset) throws MCCWorkflowException
    {
        if (!_odfHelper.isContainerOfTypeYear(container))
        {
            throw new MCCWorkflowException("Can not update MCC status on a container that is not of type year: " + container, ExceptionType.NOT_TYPE_YEAR);
        }
        
        if (!isAvailableAction(container, MCCWorkflowAction.REFUSE_MCC_ORGUNIT_CONTROL))
        {
            throw new MCCWorkflowException("MCC can not be invalidate as current MCC status does not allow to perform the action " + container, ExceptionType.UNAVAILABLE_ACTION);
        }

        if (notify)
        {
            List<UserIdentity> recipients = new ArrayList<>();
            Optional.ofNullable(getMCCMentionValidationStep(container)).ifPresent(s -> recipients.add(s.author()));
            if (reset && RulesManager.isRulesEnabled())
            {
                Optional.ofNullable(getRulesMentionValidationStep(container)).ifPresent(s -> recipients.add(s.author()));
            }
            _notifyContributor(container, user, MCCWorkflowAction.REFUSE_MCC_ORGUNIT_CONTROL, recipients, comment);
        }

        // Without reset only the MCC mention flag is cleared; the rules mention stays validated.
        return reset ? removeMCCWorkflow(container) : _removeMCCStatus(container, __MCC_VALIDATION_PREFIX);
    }
    
    /**
     * Get the MCC validation status
     * @param container the container to check
     * @return true if the status is valid
     */
    public boolean isMCCValidated(Container container)
    {
        return _getMCCStatus(container, __MCC_VALIDATION_PREFIX);
    }
    
    /**
     * Validate the rules mention associated to the container
     * @param container the container to process rules
     * @param doneDate the date where the action was done
     * @param user the contributor id
     * @param comment a comment to enrich mention
     * @return true if status has been updated
     */
    public boolean validateRules(Container container, LocalDate doneDate, UserIdentity user, String comment)
    {
        if (!_odfHelper.isContainerOfTypeYear(container))
        {
            throw new MCCWorkflowException("Can not update MCC status on a container that is not of type year: " + container, ExceptionType.NOT_TYPE_YEAR);
        }
        
        if (!isAvailableAction(container, MCCWorkflowAction.VALIDATE_RULES))
        {
            throw new MCCWorkflowException("Rule can not be validated as current MCC status does not allow to perform this action " + container, ExceptionType.UNAVAILABLE_ACTION);
        }
        
        // Sets the rules flag even when rules are disabled, but getCurrentSteps then ignores it.
        return this._setMCCStatus(container, __RULES_VALIDATION_PREFIX, doneDate, user, comment);
    }
    
    /**
     * Refuse the rules mention at orgunit control step
     * @param container the container to process rules
     * @param notify set to true to send an email notification to creator
     * @param user the contributor id
     * @param comment a comment to enrich mention
     * @param reset true to reset this workflow step
     * @return true if status has been updated
     * @throws MCCWorkflowException if action cannot be performed because workflow status or data is not valid for asked action
     */
    public boolean refuseRulesOrgUnitControl(Container container, UserIdentity user, boolean notify, String comment, boolean reset) throws MCCWorkflowException
    {
        if (!_odfHelper.isContainerOfTypeYear(container))
        {
            throw new MCCWorkflowException("Can not update MCC status on a container that is not of type year: " + container, ExceptionType.NOT_TYPE_YEAR);
        }
        
        if (!isAvailableAction(container, MCCWorkflowAction.REFUSE_RULES_ORGUNIT_CONTROL))
        {
            throw new MCCWorkflowException("Rule can not be invalidated as current MCC status does not allow to perform this action " + container, ExceptionType.UNAVAILABLE_ACTION);
        }

        if (notify)
        {
            List<UserIdentity> recipients = new ArrayList<>();
            Optional.ofNullable(getRulesMentionValidationStep(container)).ifPresent(s -> recipients.add(s.author()));
            if (reset) 
            {
                Optional.ofNullable(getMCCMentionValidationStep(container)).ifPresent(s -> recipients.add(s.author()));
            }
            _notifyContributor(container, user, MCCWorkflowAction.REFUSE_RULES_ORGUNIT_CONTROL, recipients, comment);
        }

        // Without reset only the rules mention flag is cleared; the MCC mention stays validated.
        return reset ? removeMCCWorkflow(container) : _removeMCCStatus(container, __RULES_VALIDATION_PREFIX);
    }

    /**
     * Get the rules validation status
     * @param container the container to check
     * @return true if the status is valid
     */
    public boolean isRulesValidated(Container container)
    {
        return this._getMCCStatus(container, __RULES_VALIDATION_PREFIX);
    }

    /**
     * Get the MCC CFVU control status
     * @param container the container to check
     * @return true if the status is valid
     */
    public boolean isMCCCFVUControlled(Container container)
    {
        return this._getMCCStatus(container, __MCC_CFVU_CONTROL_PREFIX);
    }

    /**
     * Get the MCC CFVU validation status
     * @param container the container to check
     * @return true if the status is valid
     */
    public boolean isMCCCFVUValidated(Container container)
    {
        return this._getMCCStatus(container, __MCC_CFVU_VALIDATION_PREFIX);
    }
    
    /**
     * Ask CFVU to control MCCs
     * @param container the container to process MCCs
     * @param doneDate the date where the action was done
     * @param user the contributor id
     * @param comment a comment to enrich mention
     * @return true if status has been updated
     */
    public boolean controlMCCForCVFU(Container container, LocalDate doneDate, UserIdentity user, String comment)
    {
        if (!_odfHelper.isContainerOfTypeYear(container))
        {
            throw new MCCWorkflowException("Can not update MCC status on a container that is not of type year: " + container, ExceptionType.NOT_TYPE_YEAR);
        }
        
        if (!isAvailableAction(container, MCCWorkflowAction.CONTROL_CFVU))
        {
            throw new MCCWorkflowException("MCC can not be CFVU controlled as current MCC status does not allow to perform this action " + container, ExceptionType.UNAVAILABLE_ACTION);
        }
        
        // Reached only from MCC_ORGUNIT_VALIDATED, as enforced by isAvailableAction.
        return this._setMCCStatus(container, __MCC_CFVU_CONTROL_PREFIX, doneDate, user, comment);
    }
    
    /**
     * Refuse the MCCs at CFVU validation step
     * @param container the container to process MCCs
     * @param notify set to true to send an email notification to creator
     * @param user the contributor id
     * @param comment a comment to enrich mention
     * @param reset true to reset this workflow step
     * @return true if status has been updated
     * @throws MCCWorkflowException if action cannot be performed because workflow status or data is not valid for asked action
     */
    public boolean refuseCFVUValidation(Container container, UserIdentity user, boolean notify, String comment, boolean reset) throws MCCWorkflowException
    {
        if (!_odfHelper.isContainerOfTypeYear(container))
        {
            throw new MCCWorkflowException("Can not update MCC status on a container that is not of type year: " + container, ExceptionType.NOT_TYPE_YEAR);
        }
        
        if (!isAvailableAction(container, MCCWorkflowAction.REFUSE_VALIDATION_CFVU))
        {
            throw new MCCWorkflowException("Control of MCC can not be invalidate as current MCC status does not allow to perform this action for " + container, ExceptionType.UNAVAILABLE_ACTION);
        }

        if (notify)
        {
            List<UserIdentity> recipients = new ArrayList<>();
            Optional.ofNullable(getMCCCFVUControlStep(container)).ifPresent(s -> recipients.add(s.author()));
            if (reset) 
            {
                Optional.ofNullable(getMCCOrgunitValidationStep(container)).ifPresent(s -> recipients.add(s.author()));
                Optional.ofNullable(getMCCOrgunitControlStep(container)).ifPresent(s -> recipients.add(s.author()));
                Optional.ofNullable(getMCCMentionValidationStep(container)).ifPresent(s -> recipients.add(s.author()));
                if (RulesManager.isRulesEnabled())
                {
                    Optional.ofNullable(getRulesMentionValidationStep(container)).ifPresent(s -> recipients.add(s.author()));
                }
            }
            _notifyContributor(container, user, MCCWorkflowAction.REFUSE_VALIDATION_CFVU, recipients, comment);
        }

        // Without reset only the CFVU control flag is cleared, which brings the container back to
        // MCC_ORGUNIT_VALIDATED.
        return reset ? removeMCCWorkflow(container) : _removeMCCStatus(container, __MCC_CFVU_CONTROL_PREFIX);
    }

    /**
     * Get the minimal date to apply the MCC control at orgunit step. It is computed from steps :
     * <ul>
     *     <li>date of rules mention validation</li>
     *     <li>date of MCC mention validation</li>
     * </ul>
     * @param container the container to check
     * @return the latest date between the MCC mention validation and the rules mention validation.
     * @throws MCCWorkflowException if the current workflow status does not allow ot perform the control
     */
    public LocalDate getMinDateForMCCOrgUnitControl(Container container)
    {
        // Same precondition as CONTROL_ORGUNIT in isAvailableAction: MCC mention validated, and
        // rules mention validated when rules are enabled.
        if (!isMCCValidated(container) || RulesManager.isRulesEnabled() && !isRulesValidated(container))
        {
            throw new MCCWorkflowException("MCC current status does not allow to control MCC to orgunit level");
        }
        
        ModifiableModelAwareComposite composite = container.getComposite(__MCC_WORKFLOW_COMPOSITE);
        // Step dates are stored next to the status flag under the same prefix plus "_date", for
        // example "mcc_validation_date".
        LocalDate mccMentionDate = (LocalDate) composite.getValue(__MCC_VALIDATION_PREFIX + "_date");
        LocalDate rulesMentionDate = RulesManager.isRulesEnabled() ? (LocalDate) composite.getValue(__RULES_VALIDATION_PREFIX + "_date") : null;
        // Returns the later of the two mention dates. If MCC was validated on the 10th and rules
        // on the 15th, the 15th is the earliest allowed control date. On equal dates the rules
        // date is returned, which is the same day. With rules disabled the MCC date is used.
        return rulesMentionDate == null ? mccMentionDate : (mccMentionDate.compareTo(rulesMentionDate) > 0 ? mccMentionDate : rulesMentionDate);
    }

    /**
     * Get the minimal date to apply the MCC validation at orgunit step. It is computed from next steps :
     * <ul>
     *     <li>date of MCC Orgunit control</li>
     * </ul>
     * @param container the container to check
     * @return the validation date of the MCC Orgunit control.
     * @throws MCCWorkflowException if the current workflow status does not allow ot perform the control
     */
    public LocalDate getMinDateForMCCOrgUnitValidation(Container container)
    {
        // Each minimum date is the date of the step just before; the status is checked first so
        // the date read belongs to a step that is actually done.
        if (!isMCCOrgUnitControlled(container))
        {
            throw new MCCWorkflowException("MCC current status does not allow to validate MCC to orgunit level");
        }
        
        ModifiableModelAwareComposite composite = container.getComposite(__MCC_WORKFLOW_COMPOSITE);
        return (LocalDate) composite.getValue(__MCC_ORGUNIT_CONTROL_PREFIX + "_date");
    }

    /**
     * Get the minimal date to apply the CFVU control at CFVU step
     * @param container the container to check
     * @return the date of the MCC orgunit validation.
     * @throws MCCWorkflowException if the current workflow status does not allow ot perform the control
     */
    public LocalDate getMinDateForMCCCFVUControl(Container container)
    {
        if (!isMCCOrgUnitValidated(container))
        {
            throw new MCCWorkflowException("MCC current status does not allow to control MCC to CFVU level");
        }
        
        ModifiableModelAwareComposite composite = container.getComposite(__MCC_WORKFLOW_COMPOSITE);
        return (LocalDate) composite.getValue(__MCC_ORGUNIT_VALIDATION_PREFIX + "_date");
    }

    /**
     * Get the minimal date to apply the CFVU validation at CFVU step
     * @param container the container to check
     * @return the date of the MCC CFVU control.
     * @throws MCCWorkflowException if the current workflow status does not allow ot perform the validation
     */
    public LocalDate getMinDateForMCCCFVUValidation(Container container)
    {
        if (!isMCCCFVUControlled(container))
        {
            throw new MCCWorkflowException("MCC current status does not allow to validate MCC to CFVU level");
        }
        
        ModifiableModelAwareComposite composite = container.getComposite(__MCC_WORKFLOW_COMPOSITE);
        return (LocalDate) composite.getValue(__MCC_CFVU_CONTROL_PREFIX + "_date");
    }

    /**
     * Get MCC CFVU validation date
     * @param container the container to get the validation date
     * @return the validation date of the MCCs
     */
    public LocalDate getMCCCFVUValidationDate(Container container)
    {
        // Unlike the minimum-date getters, the status flag is not checked before reading the date.
        ModifiableModelAwareComposite composite = container.getComposite(__MCC_WORKFLOW_COMPOSITE);
        return (LocalDate) composite.getValue(__MCC_CFVU_VALIDATION_PREFIX + "_date");
    }
    
    /**
     * Ask CFVU to validate MCCs
     * @param container the container to process MCCs
     * @param doneDate the date where the action was done
     * @param user the contributor id
     * @param comment a comment to enrich mention
     * @return true if status has been updated
     */
    public boolean validateMCCForCVFU(Container container, LocalDate doneDate, UserIdentity user, String comment)
    {
        if (!_odfHelper.isContainerOfTypeYear(container))
        {
            throw new MCCWorkflowException("Can not update MCC status on a container that is not of type year: " + container, ExceptionType.NOT_TYPE_YEAR);
        }
        
        if (!isAvailableAction(container, MCCWorkflowAction.VALIDATE_CFVU))
        {
            throw new MCCWorkflowException("MCC can not be validated to CFVU level as current MCC status does not allow to perform this action " + container, ExceptionType.UNAVAILABLE_ACTION);
        }
        
        // Reached only from MCC_CFVU_CONTROLLED, as enforced by isAvailableAction.
        return this._setMCCStatus(container, __MCC_CFVU_VALIDATION_PREFIX, doneDate, user, comment);
    }
    
    /**
     * Ask CFVU to invalidate MCCs
     * @param container the container to process MCCs
     * @param notify set to true to send an email notification to creator
     * @param user the contributor id
     * @param comment a comment to enrich mention
     * @param reset true to reset this workflow step
     * @return true if status has been updated
     */
    public boolean invalidateMCCForCVFU(Container container, UserIdentity user, boolean notify, String comment, boolean reset) 
    {
        if (!_odfHelper.isContainerOfTypeYear(container))
        {
            throw new MCCWorkflowException("Can not update MCC status on a container that is not of type year: " + container, ExceptionType.NOT_TYPE_YEAR);
        }
        
        if (!isAvailableAction(container, MCCWorkflowAction.INVALIDATE_CFVU))
        {
            throw new MCCWorkflowException("MCC can not be invalidated to CFVU level as current MCC status does not allow to perform this action " + container, ExceptionType.UNAVAILABLE_ACTION);
        }

        if (notify)
        {
            List<UserIdentity> recipients = new ArrayList<>();
            Optional.ofNullable(getMCCCFVUControlStep(container)).ifPresent(s -> recipients.add(s.author()));
            if (reset) 
            {
                Optional.ofNullable(getMCCOrgunitValidationStep(container)).ifPresent(s -> recipients.add(s.author()));
                Optional.ofNullable(getMCCOrgunitControlStep(container)).ifPresent(s -> recipients.add(s.author()));
                Optional.ofNullable(getMCCCFVUControlStep(container)).ifPresent(s -> recipients.add(s.author()));
                Optional.ofNullable(getMCCMentionValidationStep(container)).ifPresent(s -> recipients.add(s.author()));
                if (RulesManager.isRulesEnabled())
                {
                    Optional.ofNullable(getRulesMentionValidationStep(container)).ifPresent(s -> recipients.add(s.author()));
                }
            }
            _notifyContributor(container, user, MCCWorkflowAction.INVALIDATE_CFVU, recipients, comment);
        }

        // Without reset only the CFVU validation flag is cleared, which brings the container back
        // to MCC_CFVU_CONTROLLED.
        return reset ? removeMCCWorkflow(container) : _removeMCCStatus(container, __MCC_CFVU_VALIDATION_PREFIX);
    }
    
    private void _notifyContributor(Container container, UserIdentity issuer, MCCWorkflowAction revertAction, List<UserIdentity> recipients, String comment)
    {
        try
        {
            // Fallback language for recipients without one: the container language, or the
            // platform default when the container has none.
            String defaultLanguage = StringUtils.defaultIfBlank(container.getLanguage(), _userLanguagesManager.getDefaultLanguage());
            // Unknown users and users with a blank email are dropped. Users with a blank language
            // fall into the container or default language group. The per-language sets collapse
            // recipients listed more than once, for example the same author of two steps, into one
            // address.
            Map<String, Set<String>> emailsByLanguage = recipients.stream().map(_userManager::getUser)
                                                                           .filter(Objects::nonNull)
                                                                           .map(recipient -> Pair.of(recipient.getLanguage(), recipient.getEmail()))
                                                                           .filter(p -> StringUtils.isNotBlank(p.getRight()))
                                                                           .collect(Collectors.groupingBy(p -> StringUtils.defaultIfBlank(p.getLeft(), defaultLanguage),
                                                                                                          Collectors.mapping(Pair::getRight, Collectors.toSet())));
            // No mail is built when no recipient has a usable address.
            if (emailsByLanguage.isEmpty())
            {
                return;
            }
            // The issuer is used both as the mail sender and as the author of the comment block.
            User user = _userManager.getUser(issuer);
            
            Map<String, I18nizableTextParameter> i18nParams = new HashMap<>();
            i18nParams.put("title", new I18nizableText(container.getTitle()));
            i18nParams.put("code", new I18nizableText(container.getDisplayCode()));
            i18nParams.put("user", new I18nizableText(_userManager.getUser(issuer).getFullName()));
            
            // Keys are built from the action name. For example, REFUSE_CONTROL_CFVU needs
            // PLUGINS_ODF_PILOTAGE_MCC_WORKFLOW_MAIL_SUBJECT_REFUSE_CONTROL_CFVU and the matching
            // MAIL_BODY key, so every revert action passed in needs both keys in the catalogue.
            I18nizableText i18nSubject = new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_MCC_WORKFLOW_MAIL_SUBJECT_" + revertAction.name(), i18nParams);
            I18nizableText i18nMessage = new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_MCC_WORKFLOW_MAIL_BODY_" + revertAction.name(), i18nParams);
            
            MailBodyBuilder mailBody = StandardMailBodyHelper.newHTMLBody().withTitle(i18nSubject)
                                                                           .withMessage(i18nMessage)
                                                                           .withLink(_contentHelper.getContentBOUrl(container, Map.of()), new I18nizableText("plugin.odf-pilotage", "PLUGINS_ODF_PILOTAGE_MCC_WORKFLOW_MAIL_BODY_GO_TO_CONTENT"));
            
            // The body is HTML, so both CRLF and LF line breaks in the comment become <br/> tags.
            // The comment is shown as input from the issuer.
            if (StringUtils.isNotEmpty(comment))
            {
                UserInput userInput = new UserInput(user, ZonedDateTime.now(), comment.replaceAll("\r?\n", "<br/>"));
                mailBody.withUserInputs(List.of(userInput));
            }
            
            // One mail per language, each with its own translated subject and body.
            for (String userLanguage : emailsByLanguage.keySet())
            {
                String subject = _i18nUtils.translate(i18nSubject, userLanguage);
                // The same builder is reused with the language switched on every pass, so only the
                // language differs between mails.
                String htmlBody = mailBody.withLanguage(userLanguage).build();
                List<String> emails = new ArrayList<>(emailsByLanguage.get(userLanguage));
                // Failures are caught per language, so one group failing does not stop mails to
                // the other groups. Sending is asynchronous, so later delivery errors are not
                // reported here.
                try
                {
                    SendMailHelper.newMail().withSubject(subject)
                                            .withHTMLBody(htmlBody)
                                            .withSender(user.getEmail())
                                            .withRecipients(emails)
                                            .withAsync(true)
                                            .sendMail();
                }
                catch (MessagingException | IOException e)
                {
                    getLogger().warn("Could not send MCC workflow notification mails to " + emails, e);
                }
            }
        }
        catch (IOException e)
        {
            getLogger().warn("Could not build MCC workflow notification mail", e);
        }
    }
    
    /**
     * Remove the MCC workflow of the container
     * @param container the container to reset
     * @return true if validation step change
     */
    public boolean removeMCCWorkflow(Container container)
    {
        // Drops every status flag, date, author and comment at once. Afterwards getCurrentSteps
        // returns [DRAFT] and each step getter returns null. The validated PDF repeater is
        // separate and kept.
        container.removeValue(__MCC_WORKFLOW_COMPOSITE);
        // Saved with saveContent, not saveContentAndNotify as the single-step setters below use.
        return saveContent(container);
    }

    /**
     * Remove the pdf related to MCC validated workflow step
     * @param container the container to reset
     * @return true if remove step change
     */
    public boolean removeMCCValidatedPDF(Container container)
    {
        // Only the PDF repeater is removed; workflow statuses are left untouched.
        container.removeValue(MCC_VALIDATED_PDF_REPEATER);
        return saveContent(container);
    }

    private boolean _setMCCStatus(Container container, String prefixAttributeName, LocalDate validationDate, UserIdentity user, String comment)
    {
        // The composite is created when missing, so the first validation on a fresh container
        // works.
        ModifiableModelAwareComposite composite = container.getComposite(__MCC_WORKFLOW_COMPOSITE, true);
        // The flag and the step details are written first and saved once at the end, so both land
        // in the same save.
        composite.setValue(prefixAttributeName + __STATUS_SUFFIX, true);
        setWorkflowStep(container, composite, prefixAttributeName, validationDate, user, comment);
        return saveContentAndNotify(container);
    }
    
    private boolean _removeMCCStatus(Container container, String prefixAttributeName)
    {
        // Also creates the composite when missing, so an explicit false flag is written even if no
        // step was ever set.
        ModifiableModelAwareComposite composite = container.getComposite(__MCC_WORKFLOW_COMPOSITE, true);
        composite.setValue(prefixAttributeName + __STATUS_SUFFIX, false);
        removeWorkflowStep(container, composite, prefixAttributeName);
        return saveContentAndNotify(container);
    }
    
    private boolean _getMCCStatus(Container container, String attributeName)
    {
        // A missing composite or a missing flag reads as false. The attribute path is, for
        // example, "mcc_workflow/mcc_validation_status".
        return (Boolean) container.getValueOrDefault(__MCC_WORKFLOW_COMPOSITE + "/" + attributeName + __STATUS_SUFFIX, false);
    }
    
    /**
     * Get the rules mention validation mention (author, date and comment)
     * @param container the container
     * @return the step informations or null if no rules mention
     */
    public ODFWorkflowStep getRulesMentionValidationStep(Container container)
    {
        return _getMCCWorkflowStep(container, MCCWorkflowStep.RULES_VALIDATED, __RULES_VALIDATION_PREFIX);
    }
    
    /**
     * Get the MCC mention validation mention (author, date and comment)
     * @param container the container
     * @return the step informations or null if no MCC mention
     */
    public ODFWorkflowStep getMCCMentionValidationStep(Container container)
    {
        return _getMCCWorkflowStep(container, MCCWorkflowStep.MCC_VALIDATED, __MCC_VALIDATION_PREFIX);
    }

    /**
     * Get the MCC orgunit control mention (author, date and comment)
     * @param container the container
     * @return the step informations or null if the control has not been done
     */
    public ODFWorkflowStep getMCCOrgunitControlStep(Container container)
    {
        return _getMCCWorkflowStep(container, MCCWorkflowStep.MCC_ORGUNIT_CONTROLLED, __MCC_ORGUNIT_CONTROL_PREFIX);
    }

    /**
     * Get the MCC orgunit validation mention (author, date and comment)
     * @param container the container
     * @return the step informations or null if the validation  has not been done
     */
    public ODFWorkflowStep getMCCOrgunitValidationStep(Container container)
    {
        return _getMCCWorkflowStep(container, MCCWorkflowStep.MCC_ORGUNIT_VALIDATED, __MCC_ORGUNIT_VALIDATION_PREFIX);
    }

    /**
     * Get the MCC CFVU control mention (author, date and comment)
     * @param container the container
     * @return the step informations or null if the CFVU control has not been done
     */
    public ODFWorkflowStep getMCCCFVUControlStep(Container container)
    {
        return _getMCCWorkflowStep(container, MCCWorkflowStep.MCC_CFVU_CONTROLLED, __MCC_CFVU_CONTROL_PREFIX);
    }

    /**
     * Get the MCC CFVU validation mention (author, date and comment)
     * @param container the container
     * @return the step informations or null if the CFVU validation has not been done
     */
    public ODFWorkflowStep getMCCCFVUValidationStep(Container container)
    {
        return _getMCCWorkflowStep(container, MCCWorkflowStep.MCC_CFVU_VALIDATED, __MCC_CFVU_VALIDATION_PREFIX);
    }
    
    private ODFWorkflowStep _getMCCWorkflowStep(Container container, MCCWorkflowStep step, String attributeNamePrefix)
    {
        // Returns null unless the composite exists and the flag is true. Author and date left
        // behind under a cleared flag are therefore never returned. The refusal methods rely on
        // this and wrap the result in Optional.
        if (container.hasValue(__MCC_WORKFLOW_COMPOSITE))
        {
            boolean status = _getMCCStatus(container, attributeNamePrefix);
            
            if (status)
            {
                ModifiableModelAwareComposite composite = container.getComposite(__MCC_WORKFLOW_COMPOSITE);
                // The step name is passed along with the prefix, so the returned step is labelled
                // with the MCCWorkflowStep constant.
                return getWorkflowStep(composite, attributeNamePrefix, step.name());
            }
        }
        
        return null;
    }

    /**
     * Get the most recent repeater entry holding a pdf in the MCC validated pdf repeater
     * @param container the container
     * @return the repeater entry or null if not present.
     */
    public RepeaterEntry getLastMCCValidatedEntry(Container container)
    {
        // A missing repeater gives an empty stream and null. Entries without a "pdf" value are
        // ignored, and among the others the one with the latest "date" wins.
        return Optional.ofNullable(container.getRepeater(MCC_VALIDATED_PDF_REPEATER))
                       .map(Repeater::getEntries)
                       .map(Collection::stream)
                       .orElseGet(Stream::empty)
                       .filter(e -> e.hasValue("pdf"))
                       .max((entry1, entry2) -> ((LocalDate) entry1.getValue("date")).compareTo(entry2.getValue("date")))
                       .orElse(null);
    }

    /**
     * Comparator on the MCC and rules mention validation state. 
     */
    private final class MCCStatusComparator implements Comparator<Container>
    {
        /**
         * Ranks containers by how many mentions are validated, 2 above 1 above 0. For example, c1
         * with MCC and rules validated against c2 with MCC only gives 1; MCC only against rules
         * only gives 0; none against either gives -1. With rules disabled the rules flag is always
         * false, so this reduces to MCC validated above not validated.
         */
        @Override
        public int compare(Container c1, Container c2)
        {
            // The rules mention counts only when rules are enabled, the same way getCurrentSteps
            // treats it.
            final boolean rulesMentionValidated1 = RulesManager.isRulesEnabled() && isRulesValidated(c1);
            final boolean mccMentionValidated1 = isMCCValidated(c1);
            final boolean rulesValidated2 = RulesManager.isRulesEnabled() && isRulesValidated(c2);
            final boolean mccMentionValidated2 = isMCCValidated(c2);
            
            if (rulesMentionValidated1 && mccMentionValidated1)
            {
                return _rulesAndMccMentionValidated2(rulesValidated2, mccMentionValidated2);
            }
            else if (!rulesMentionValidated1 && !mccMentionValidated1)
            {
                return !rulesValidated2 && !mccMentionValidated2 ? 0 : -1;
            }
            else
            {
                return _rulesOrMccMentionValidated2(rulesValidated2, mccMentionValidated2);
            }
        }
        
        private int _rulesAndMccMentionValidated2(boolean rulesValidated2, boolean mccMentionValidated2)
        {
            if (mccMentionValidated2 && rulesValidated2)
            {
                return 0;
            }
            else
            {
                return 1;
            }
        }

        private int _rulesOrMccMentionValidated2(boolean rulesValidated2, boolean mccMentionValidated2)
        {
            if (rulesValidated2 && !mccMentionValidated2 || !rulesValidated2 && mccMentionValidated2)
            {
                return 0;
            }
            else if (rulesValidated2 && mccMentionValidated2)
            {
                return -1;
            }
            else
            {
                return 1;
            }
        }
    }
    
    /**
     * Comparator used to process container parent with higher rules status
     */
    private final class ContainerMCCRulesStatusComparator implements Comparator<Container>
    {
        @Override
        public int compare(Container c1, Container c2)
        {
            // With rules disabled both sides are false and every pair compares equal.
            final boolean rulesValidated1 = RulesManager.isRulesEnabled() && isRulesValidated(c1);
            final boolean rulesValidated2 = RulesManager.isRulesEnabled() && isRulesValidated(c2);
            if (rulesValidated1)
            {
                return rulesValidated2 ? 0 : 1;
            }
            else  
            {
                return rulesValidated2 ? -1 : 0;
            }
        }
    }
    
    /**
     * Comparator used to process container parent with higher fields mention status
     */
    private final class ContainerMCCFieldsStatusComparator implements Comparator<Container>
    {
        /**
         * Ranks a container with the MCC mention validated above one without it.
         */
        @Override
        public int compare(Container c1, Container c2)
        {
            final boolean mccMentionValidated1 = isMCCValidated(c1);
            final boolean mccMentionValidated2 = isMCCValidated(c2);
            if (mccMentionValidated1)
            {
                return mccMentionValidated2 ? 0 : 1;
            }
            else  
            {
                return mccMentionValidated2 ? -1 : 0;
            }
        }
    }

    /**
     * Comparator used to process container parent with higher MCC CFVU validation status
     */
    private final class MCCCFVUValidationComparator implements Comparator<Container>
    {
        /**
         * Ranks a CFVU-validated container above one that is not. The result is 1 only when c1
         * alone is validated, -1 when c2 alone is, and 0 otherwise.
         */
        @Override
        public int compare(Container c1, Container c2)
        {
            final boolean mccValidated1 = isMCCCFVUValidated(c1);
            final boolean mccValidated2 = isMCCCFVUValidated(c2);
            if (mccValidated1)
            {
                return mccValidated2 ? 0 : 1;
            }
            else  
            {
                return mccValidated2 ? -1 : 0;
            }
        }
    }

    /**
     * Comparator used to process container parent with higher MCC CFVU control status
     */
    private final class MCCCFVUControlComparator implements Comparator<Container>
    {
        /**
         * Ranks a CFVU-controlled container above one that is not.
         */
        @Override
        public int compare(Container c1, Container c2)
        {
            final boolean mccCFVUControlled1 = isMCCCFVUControlled(c1);
            final boolean mccCFVUControlled2 = isMCCCFVUControlled(c2);
            if (mccCFVUControlled1)
            {
                return mccCFVUControlled2 ? 0 : 1;
            }
            else  
            {
                return mccCFVUControlled2 ? -1 : 0;
            }
        }
    }
    
    /**
     * Comparator used to process container with higher MCC orgunit validation status
     */
    private final class MCCOrgunitValidationComparator implements Comparator<Container>
    {
        /**
         * Ranks an orgunit-validated container above one that is not.
         */
        @Override
        public int compare(Container c1, Container c2)
        {
            final boolean mccOrgunitValidated1 = isMCCOrgUnitValidated(c1);
            final boolean mccOrgunitValidated2 = isMCCOrgUnitValidated(c2);
            if (mccOrgunitValidated1)
            {
                return mccOrgunitValidated2 ? 0 : 1;
            }
            else  
            {
                return mccOrgunitValidated2 ? -1 : 0;
            }
        }
    }

    /**
     * Comparator used to process container with higher MCC orgunit control status
     */
    private final class MCCOrgunitControlComparator implements Comparator<Container>
    {
        /**
         * Ranks an orgunit-controlled container above one that is not.
         */
        @Override
        public int compare(Container c1, Container c2)
        {
            final boolean mccOrgunitControlled1 = isMCCOrgUnitControlled(c1);
            final boolean mccOrgunitControlled2 = isMCCOrgUnitControlled(c2);
            if (mccOrgunitControlled1)
            {
                return mccOrgunitControlled2 ? 0 : 1;
            }
            else  
            {
                return mccOrgunitControlled2 ? -1 : 0;
            }
        }
    }
}
