/*
 * Shared base for components that push Apogee data into ODF contents. service looks up the
 * repository, workflow, observation and catalog components that subclasses use, and initialize
 * then asks the subclass for its import manager, so getImportManager can rely on those services
 * being present. getDefaultCatalog picks the catalog for imports. The two apply methods finish an
 * edit: they record a version where possible, send a content.modified event and advance the
 * content's workflow by one action.
 */
package org.daltalia.plugins.odfsync.apogee;

import com.opensymphony.workflow.WorkflowException;
import com.opensymphony.workflow.spi.Step;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.cms.contenttype.ContentTypeExtensionPoint;
import org.daltalia.cms.observation.Event;
import org.daltalia.cms.observation.ObservationManager;
import org.daltalia.cms.repository.WorkflowAwareContent;
import org.daltalia.cms.workflow.AbstractContentWorkflowComponent;
import org.daltalia.odf.catalog.Catalog;
import org.daltalia.odf.catalog.CatalogsManager;
import org.daltalia.odf.orgunit.OrgUnit;
import org.daltalia.odf.orgunit.RootOrgUnitProvider;
import org.daltalia.plugins.odfsync.ImportManager;
import org.daltalia.plugins.odfsync.SynchronizationReport;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.version.VersionableDaltaliaObject;
import org.daltalia.plugins.workflow.Workflow;
import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.user.CurrentUserProvider;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.logger.Logger;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.lang.StringUtils;

/**
 * Abstract manager component for Apogee
 */
public abstract class AbstractApogeeManager implements Serviceable, Component, Initializable
{

    /** Importer to import course. */
    protected ImportManager _importManager;
    
    /** Service manager */
    protected ServiceManager _serviceManager;
    
    /** The workflow system */
    protected Workflow _workflow;

    /** The observation manager */
    protected ObservationManager _observerManager;

    /** The current user provider */
    protected CurrentUserProvider _currentUserProvider;
    
    /** The provider for root org unit */
    protected RootOrgUnitProvider _rootOUProvider;
    
    /** The observation manager */
    protected ObservationManager _observationManager;
    
    /** The utility methods for synchronization */
    protected ApogeeSynchronizationHelper _synchroHelper;
    
    protected DaltaliaObjectResolver _resolver;
    
    protected ApogeeDAO _apogeeDAO;
    
    protected ContentTypeExtensionPoint _cTypeEP;
    
    protected CatalogsManager _catalogsManager;
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        _serviceManager = smanager;
        
        _workflow = (Workflow) smanager.lookup(Workflow.ROLE);
        _observerManager = (ObservationManager) smanager.lookup(ObservationManager.ROLE);
        _currentUserProvider = (CurrentUserProvider) smanager.lookup(CurrentUserProvider.ROLE);
        _rootOUProvider  = (RootOrgUnitProvider) smanager.lookup(RootOrgUnitProvider.ROLE);
        // _observationManager is filled from the same role as _observerManager; applyChanges
        // notifies through the latter and applyChangesToRootOrgUnit through the former.
        _observationManager = (ObservationManager) smanager.lookup(ObservationManager.ROLE);
        _synchroHelper = (ApogeeSynchronizationHelper) smanager.lookup(ApogeeSynchronizationHelper.ROLE);
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        _apogeeDAO = (ApogeeDAO) smanager.lookup(ApogeeDAO.ROLE);
        _cTypeEP = (ContentTypeExtensionPoint) smanager.lookup(ContentTypeExtensionPoint.ROLE);
        _catalogsManager = (CatalogsManager) smanager.lookup(CatalogsManager.ROLE);
    }
    
    @Override
    public void initialize() throws Exception
    {
        // Avalon calls service before initialize, so a subclass's getImportManager may use
        // _serviceManager to look up its importer.
        _importManager = getImportManager();
    }
    
    /**
     * @return the default catalog
     */
    protected String getDefaultCatalog()
    {
        // A configured catalog name is used only if the catalogs manager knows it; an empty or
        // unknown name falls through to the single-catalog rule below.
        String defaultCatalog = Config.getInstance().getValueAsString("odf.import.default.catalog");
        if (!StringUtils.isEmpty(defaultCatalog))
        {
            Catalog catalog = _catalogsManager.getCatalog(defaultCatalog);
            if (catalog != null)
            {
                return catalog.getName();
            }
        }
        
        List<Catalog> catalogs = _catalogsManager.getCatalogs();
        // With exactly one catalog, that catalog is chosen even without configuration; with none
        // or several and no valid configured name, the method returns null, which callers must
        // handle.
        if (catalogs.size() == 1)
        {
            return catalogs.get(0).getName();
        }
        
        return null;
    }
    
    /**
     * get import manager
     * @return import manager
     * @throws ServiceException exception when get manager
     */
    protected abstract ImportManager getImportManager() throws ServiceException;
    
    /**
     * Get the logger
     * @return the logger
     */
    protected abstract Logger getLogger();
    
    /**
     * Apply the changes on the root org unit
     * @param rootOU the local root org unit
     * @param report the report to update
     * @param logger the logger
     */
    protected void applyChangesToRootOrgUnit(OrgUnit rootOU, SynchronizationReport report, Logger logger)
    {
        // Only WorkflowException is caught: it is recorded in both the report and the logger and
        // the method returns normally, leaving any checkpoint and event already done in place.
        try
        {
            ((VersionableDaltaliaObject) rootOU).checkpoint();
            // The event carries a null user here, unlike applyChanges, which passes the current
            // user.
            _observationManager.notify(new Event(null, "content.modified", rootOU));
            
            Map<String, Object> inputs = new HashMap<>();
            inputs.put(AbstractContentWorkflowComponent.RESULT_MAP_KEY, new HashMap<String, Object>());
            inputs.put(AbstractContentWorkflowComponent.CONTENT_KEY, rootOU);
            
            // Action 22 is fixed for the root org unit rather than derived from its current step
            // as in applyChanges.
            _workflow.doAction(rootOU.getWorkflowId(), 22, inputs);
            
            // Only the first current step is read; its id is copied onto the content and saved so
            // the stored step matches the workflow after the action.
            Step currentStep = (Step) _workflow.getCurrentSteps(rootOU.getWorkflowId()).iterator().next();
            rootOU.setCurrentStepId(currentStep.getStepId());
            rootOU.saveChanges();
        }
        catch (WorkflowException e)
        {
            String msg = "Le workflow de la composante racine \"" + rootOU.getTitle() +  "\" n'a pu être avancé.";
            report.error(msg, e);
            logger.error(msg, e);
        }
    }
    
    /**
     * Apply changes and execute the workflow on the content
     * @param content to update
     * @throws WorkflowException in case of error
     */
    protected void applyChanges(WorkflowAwareContent content) throws WorkflowException
    {
        // Saving before the checkpoint lets the recorded version include the pending changes;
        // non-versionable contents are saved but get no version.
        content.saveChanges();
        if (content instanceof VersionableDaltaliaObject)
        {
            ((VersionableDaltaliaObject) content).checkpoint();
        }
        _observerManager.notify(new Event(_currentUserProvider.getUser(), "content.modified", content));
        
        Map<String, Object> inputs = new HashMap<String, Object>();
        inputs.put(AbstractContentWorkflowComponent.RESULT_MAP_KEY, new HashMap<String, Object>());
        inputs.put(AbstractContentWorkflowComponent.CONTENT_KEY, content);
        
        // The action id is built as text from the current step id: step 3 gives "830" and action
        // 830, step 12 gives "8120" and action 8120. A WorkflowException from doAction reaches the
        // caller after the save, checkpoint and event have already happened.
        Step currentStep = (Step) _workflow.getCurrentSteps(content.getWorkflowId()).iterator().next();
        int currentStepId = currentStep.getStepId();
        String actionId = "8" + currentStepId + "0";
        _workflow.doAction(content.getWorkflowId(), Integer.valueOf(actionId), inputs);
    }

}
