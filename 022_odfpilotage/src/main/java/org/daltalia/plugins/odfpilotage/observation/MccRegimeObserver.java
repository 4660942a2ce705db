/*
 * Listens for content modifications on program items and copies the mccRegime value of the item's
 * step holder down to the courses beneath it, then runs workflow action 2 on each changed course
 * in a background thread. observe finds the step holder, and _updateCourses walks the item and its
 * descendants. It sets and saves the value on courses that lack one, or under the FORCE policy
 * hold a different one, and hands each saved course to a static thread pool. The background task
 * builds its own engine environment, acts as the user who made the change, and sets a request flag
 * so the workflow's own modifications do not restart the propagation. initialize reads the policy
 * through the pilotage helper, so it must run after service.
 */
package org.daltalia.plugins.odfpilotage.observation;

import com.opensymphony.workflow.InvalidActionException;
import com.opensymphony.workflow.WorkflowException;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

import org.daltalia.cms.data.ContentValue;
import org.daltalia.cms.workflow.ContentWorkflowHelper;
import org.daltalia.core.authentication.AuthenticateAction;
import org.daltalia.core.engine.BackgroundEngineHelper;
import org.daltalia.core.engine.BackgroundEnvironment;
import org.daltalia.core.observation.Event;
import org.daltalia.core.observation.Observer;
import org.daltalia.core.user.CurrentUserProvider;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.odf.ODFHelper;
import org.daltalia.odf.ProgramItem;
import org.daltalia.odf.course.Course;
import org.daltalia.odf.program.Container;
import org.daltalia.plugins.core.user.UserDAO;
import org.daltalia.plugins.odfpilotage.helper.PilotageHelper;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.workflow.AbstractWorkflowComponent;
import org.daltalia.plugins.workflow.component.CheckRightsCondition;
import org.daltalia.runtime.plugin.component.AbstractLogEnabled;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.logger.Logger;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.cocoon.components.ContextHelper;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.util.log.SLF4JLoggerAdapter;

/**
 * Observer of program items (only on course) to call workflow when a mccRegime course is modified
 */
public class MccRegimeObserver extends AbstractLogEnabled implements Observer, Contextualizable, Serviceable, Initializable
{
    /** Avoiding infinite loop */
    private static final String __ALREADY_EXPLORING = MccRegimeObserver.class.getName() + "$alreadyRunning";
    
    /**
     * Assigned in initialize; each instance that initializes replaces the pool held here with a
     * new one.
     */
    private static ExecutorService __THREAD_EXECUTOR;
    
    /**
     * True when the policy is "DEFAULT" or "FORCE"; while false, supports rejects every event.
     */
    private boolean _isActive;
    /**
     * True only for "FORCE", which also lets a course's existing, different mccRegime be
     * overwritten.
     */
    private boolean _force;
    
    private Context _context;
    /**
     * Kept so that pool threads, which have no request of their own, can build an engine
     * environment in UpdateWorkflow.run.
     */
    private org.apache.cocoon.environment.Context _environmentContext;
    
    private ServiceManager _serviceManager;

    private ODFHelper _odfHelper;
    private PilotageHelper _pilotageHelper;
    private ContentWorkflowHelper _contentWorkflowHelper;
    private CurrentUserProvider _currentUserProvider;
    private DaltaliaObjectResolver _resolver;

    @Override
    public void contextualize(Context context) throws ContextException
    {
        _context = context;
        _environmentContext = (org.apache.cocoon.environment.Context) _context.get("environment-context");
    }

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        _serviceManager = smanager;

        _odfHelper = (ODFHelper) smanager.lookup(ODFHelper.ROLE);
        _pilotageHelper = (PilotageHelper) smanager.lookup(PilotageHelper.ROLE);
        _contentWorkflowHelper = (ContentWorkflowHelper) smanager.lookup(ContentWorkflowHelper.ROLE);
        _currentUserProvider = (CurrentUserProvider) smanager.lookup(CurrentUserProvider.ROLE);
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
    }
    
    @Override
    public void initialize() throws Exception
    {
        String regimePolicy = _pilotageHelper.getMCCRegimePolicy();
        // With "FORCE" both flags become true, with "DEFAULT" only _isActive, and any other value
        // leaves the observer inactive.
        _force = regimePolicy.equals("FORCE");
        _isActive = _force || regimePolicy.equals("DEFAULT");
        
        // One thread per available processor; threads come from AsyncWorkflowCallThreadFactory, so
        // they are named daemon threads.
        __THREAD_EXECUTOR = java.util.concurrent.Executors.newFixedThreadPool(Runtime.getRuntime().availableProcessors(), new AsyncWorkflowCallThreadFactory());
    }

    @Override
    public boolean supports(Event event)
    {
        if (_isActive)
        {
            if (event.getId().equals("content.modified"))
            {
                // Any program item passes, not only courses, because a change on a parent reaches
                // the courses below it through _updateCourses.
                return event.getArguments().get("content") instanceof ProgramItem;
            }
        }
        
        return false;
    }

    @Override
    public int getPriority()
    {
        return 2000;
    }

    @Override
    public void observe(Event event, Map<String, Object> transientVars) throws Exception
    {
        Request request = ContextHelper.getRequest(_context);
        // A missing attribute maps to an empty Optional and so to false; the flag is true only in
        // requests built by UpdateWorkflow.run.
        boolean alreadyExploring = Optional.of(request)
                .map(r -> r.getAttribute(__ALREADY_EXPLORING))
                .map(v -> (boolean) v)
                .orElse(false);
        
        if (!alreadyExploring)
        {
            ProgramItem programItem = (ProgramItem) event.getArguments().get("content");
            // getStepHolder returns a pair whose right side is the container; without one, or
            // without an mccRegime on it, nothing is propagated.
            Container stepHolder = (Container) _pilotageHelper.getStepHolder(programItem).getRight();
            if (stepHolder != null && stepHolder.hasValue("mccRegime"))
            {
                _updateCourses(programItem, stepHolder, (ContentValue) stepHolder.getValue("mccRegime"));
            }
        }
    }

    /**
     * Depth-first recursion: items that are not courses are never changed but are still descended
     * into.
     */
    private void _updateCourses(ProgramItem programItem, Container stepHolder, ContentValue mccRegime)
    {
        if (programItem instanceof Course)
        {
            Course course = (Course) programItem;

            // Because && binds tighter than ||, this reads (no value, or FORCE and a different
            // value) and the course's own step holder is the one being propagated. Example: under
            // DEFAULT a course already holding regime A is skipped; under FORCE, with the holder
            // on B, it is set to B. A course under another step holder keeps its value.
            if ((!course.hasValueOrEmpty("mccRegime") || _force && !mccRegime.equals(course.getValue("mccRegime"))) && stepHolder.equals(_pilotageHelper.getStepHolder(programItem).getRight()))
            {
                course.setValue("mccRegime", mccRegime);
                // Saved before submitting, since the background task resolves the course by id and
                // must see the new value.
                course.saveChanges();
                _callWorkflowAsynchronously(course);
            }
        }

        // Children are visited whether or not this item was updated.
        _odfHelper.getChildProgramItems(programItem).forEach(child -> _updateCourses(child, stepHolder, mccRegime));
    }

    private void _callWorkflowAsynchronously(Course course)
    {
        // The user is captured now, on the calling thread, because the task runs later on a pool
        // thread.
        __THREAD_EXECUTOR.submit(new UpdateWorkflow(course, _currentUserProvider.getUser(), new SLF4JLoggerAdapter(getLogger())));
    }

    private class UpdateWorkflow implements Runnable
    {
        /**
         * Only the id is stored; the course is resolved again inside the worker thread.
         */
        private String _courseId;
        private UserIdentity _user;
        private Logger _logger;

        public UpdateWorkflow(Course course, UserIdentity user, Logger logger)
        {
            _courseId = course.getId();
            _user = user;
            _logger = logger;
        }

        @Override
        public void run()
        {
            Map<String, Object> environmentInformation = BackgroundEngineHelper.createAndEnterEngineEnvironment(_serviceManager, _environmentContext, _logger);
            BackgroundEnvironment environment = (BackgroundEnvironment) environmentInformation.get("environment");
            Request request = (Request) environment.getObjectModel().get(ObjectModelHelper.REQUEST_OBJECT);
            
            // Puts the captured user in the session with an impersonation credential provider so
            // the workflow action runs as that user.
            AuthenticateAction.setUserIdentityInSession(request, _user, new UserDAO.ImpersonateCredentialProvider(), true);
            // Makes observe ignore the content.modified events this workflow action raises,
            // preventing an endless loop.
            request.setAttribute(__ALREADY_EXPLORING, true);
            
            try
            {
                Map<String, Object> inputs = new HashMap<>();
                // Passes context parameter "quit" as true, and the CheckRightsCondition.FORCE key
                // as true.
                inputs.put(AbstractWorkflowComponent.CONTEXT_PARAMETERS_KEY, Map.of("quit", true));
                inputs.put(CheckRightsCondition.FORCE, true);
                
                Course course = (Course) _resolver.resolveById(_courseId);
                _contentWorkflowHelper.doAction(course, 2, inputs);
            }
            catch (DaltaliaRepositoryException e)
            {
                _logger.warn("An error occurs while resolving the course " + _courseId, e);
            }
            catch (WorkflowException | InvalidActionException e)
            {
                _logger.warn("An error occurs while updating the course " + _courseId, e);
            }
            catch (Exception e)
            {
                // Any other exception is logged as an error and not rethrown; all three handlers
                // only log.
                _logger.error("Error occurs during threading process", e);
            }
            finally
            {
                // Runs on every path so the environment entered above is always left.
                BackgroundEngineHelper.leaveEngineEnvironment(environmentInformation);
            }
        }
    }

    /**
     * Names threads "daltalia-async-workflow-call-regime-0", "-1" and so on, using a counter shared
     * by the factory.
     */
    static class AsyncWorkflowCallThreadFactory implements ThreadFactory {
        private ThreadFactory _defaultThreadFactory = Executors.defaultThreadFactory();
        private String _nameFormat = "daltalia-async-workflow-call-regime-%d";
        private AtomicLong _count = new AtomicLong(0);

        public AsyncWorkflowCallThreadFactory()
        {
            // Nothing to do
        }

        @Override
        public Thread newThread(Runnable r) {
            Thread thread = _defaultThreadFactory.newThread(r);
            // getAndIncrement returns the value before incrementing, so the first thread gets
            // suffix 0.
            thread.setName(String.format(_nameFormat, _count.getAndIncrement()));
            // Daemon threads do not keep the JVM alive, so queued workflow calls may not run at
            // shutdown.
            thread.setDaemon(true);
            return thread;
        }
    }
}
