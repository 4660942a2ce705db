package org.daltalia.plugins.mypage.person;

import com.opensymphony.workflow.WorkflowException;

import java.util.HashMap;
import java.util.Map;

import org.daltalia.cms.FilterNameHelper;
import org.daltalia.cms.observation.AbstractNotifierAction;
import org.daltalia.cms.repository.Content;
import org.daltalia.cms.repository.ModifiableContent;
import org.daltalia.cms.workflow.AbstractContentWorkflowComponent;
import org.daltalia.plugins.mypage.contenttype.LdapPersonContentType;
import org.daltalia.plugins.mypage.contenttype.PersonContentTypeRetriever;
import org.daltalia.plugins.repository.version.VersionableDaltaliaObject;
import org.daltalia.plugins.workflow.Workflow;
import org.daltalia.runtime.plugins.core.right.profile.Profile;
import org.daltalia.runtime.plugins.core.right.profile.ProfileBasedRightsManager;
import org.daltalia.runtime.right.RightsManager;
import org.daltalia.runtime.user.CurrentUserProvider;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.commons.lang.StringUtils;

/**
 * Action that creates a personnal "page" as a content, based on the ldap authentication of the user
 */
public class CreatePersonAction extends AbstractNotifierAction
{
    private static final String __MYPAGE_PROFILE_NAME = "MYPAGE_PROFILE";

    /** The person content type retriever */
    protected PersonContentTypeRetriever _personContentTypeRetriever;

    private CurrentUserProvider _userProvider;
    
    private Workflow _workflow;
    
    private RightsManager _rightsManager;
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        
        _userProvider = (CurrentUserProvider) smanager.lookup(CurrentUserProvider.ROLE);
        _personContentTypeRetriever = (PersonContentTypeRetriever) smanager.lookup(PersonContentTypeRetriever.ROLE);
        _workflow = (Workflow) smanager.lookup(Workflow.ROLE);
        _rightsManager = (RightsManager) smanager.lookup(RightsManager.ROLE);
    }   
    
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        Request request = ObjectModelHelper.getRequest(objectModel);

        String siteName = request.getParameter("siteName");
        String lang = request.getParameter("lang");
        String login = request.getParameter("login");
        String workflowName = request.getParameter("workflowName");
        int actionId = parameters.getParameterAsInteger("actionId", Integer.MIN_VALUE);
        
        if (login == null)
        {
            login = _userProvider.getUser();
        }
        
        Person person = getCurrentPerson(login);
        
        Content personContent = _createPersonContent(workflowName, actionId, siteName, lang, login, person);
        
        _grantRights(personContent, login, _userProvider.getUser());

        Map<String, String> result = new HashMap<>();
        result.put("contentName", personContent.getName());
        result.put("contentId", personContent.getId());
        result.put("contentLanguage", personContent.getLanguage());
        result.put("contentTitle", personContent.getTitle());
        result.put("personLogin", personContent.getMetadataHolder().getString("login"));
        
        return result;
    }
    
    /**
     * Search a profile by name
     * @param profileName The name of the profile to search
     * @return The profile with the specified name, null if not found
     */
    protected Profile getProfile(String profileName)
    {
        for (Profile profile : ((ProfileBasedRightsManager) _rightsManager).getProfiles())
        {
            if (profileName.equals(profile.getName()))
            {
                return profile;
            }
        }
        return null;
    }
    
    /**
     * Get the person object to which this currently authenticated user corresponds to
     * @param login The current user login 
     * @return The matching person
     */
    protected Person getCurrentPerson(String login)
    {
        LdapPersonContentType contentType = _personContentTypeRetriever.getPersonContentType();
        return contentType.searchPerson(login);
    }
    
    /**
     * Create the person content object
     * @param workflowName The workflow to use to create the page
     * @param actionId The workflow action to use to create the page
     * @param siteName The site name to use to create the page
     * @param lang the language to use to create the page
     * @param login The login associated to the person page
     * @param person the person to which the created page will correspond
     * @return The created content
     * @throws ProcessingException if an error occurs
     */
    protected Content _createPersonContent(String workflowName, int actionId, String siteName, String lang, String login, Person person) throws ProcessingException
    {
        try
        {
            String contentName = FilterNameHelper.filterName("mypage-" + login + "-" + lang);
            
            Map<String, Object> params = new HashMap<> ();
            Map<String, Object> workflowResult = new HashMap<> ();
            params.put(AbstractContentWorkflowComponent.RESULT_MAP_KEY, workflowResult);
            
            String title = contentName;
            if (StringUtils.isNotEmpty(person.getName()))
            {
                title = person.getName() + " (" + lang + ")";
            }
            
            String contentTypeId = _personContentTypeRetriever.getPersonContentTypeId();
            
            params.put("workflowName", workflowName);
            params.put("org.daltalia.web.repository.site.Site", siteName);
            params.put("org.daltalia.cms.workflow.CreateContentFunction$contentName", contentName);
            params.put("org.daltalia.cms.workflow.CreateContentFunction$contentTitle", title);
            params.put("org.daltalia.cms.workflow.CreateContentFunction$contentType", contentTypeId);
            params.put("org.daltalia.cms.workflow.CreateContentFunction$contentLanguage", lang);
            
            _workflow.initialize(workflowName, actionId, params);
            
            Content content = (Content) workflowResult.get(Content.class.getName());
            if (content instanceof ModifiableContent)
            {
                ModifiableContent modifiableContent = (ModifiableContent) content;
                modifiableContent.getMetadataHolder().setMetadata("login", login);
                modifiableContent.getMetadataHolder().setMetadata("ldap-dn", person.getDn());
                modifiableContent.setTitle(title);
                modifiableContent.saveChanges();
                
                if (content instanceof VersionableDaltaliaObject)
                {
                    ((VersionableDaltaliaObject) content).checkpoint();                    
                }
            }
            
            return content;
        }
        catch (WorkflowException e)
        {
            getLogger().error("Error creating person content", e);
            throw new ProcessingException("Error creating person content", e);
        }
    }

    /**
     * Grants the appropriate rights to the page to the creator and the corresponding user if different
     * @param personContent The person page to grant rights for
     * @param userLogin The user of the page
     * @param currentUserLogin The creator of the page
     */
    protected void _grantRights(Content personContent, String userLogin, String currentUserLogin)
    {
        if (_rightsManager instanceof ProfileBasedRightsManager)
        {
            ProfileBasedRightsManager profileBasedRM = (ProfileBasedRightsManager) _rightsManager;
            // Add a user right for current user
            Profile profile = getProfile(__MYPAGE_PROFILE_NAME);
            if (profile == null)
            {
                // The profile is not available, so grant all privileges manually
                profileBasedRM.grantAllPrivileges(currentUserLogin, "/contents/" + personContent.getName(), __MYPAGE_PROFILE_NAME);
                if (!userLogin.equals(currentUserLogin))
                {
                    profileBasedRM.grantAllPrivileges(userLogin, "/contents/" + personContent.getName(), __MYPAGE_PROFILE_NAME);
                }
            }
            else
            {
                profileBasedRM.addUserRight(currentUserLogin, "/contents/" + personContent.getName(), profile.getId());
                if (!userLogin.equals(currentUserLogin))
                {
                    profileBasedRM.addUserRight(userLogin, "/contents/" + personContent.getName(), profile.getId());
                }
            }
        }
    }
}
