/*
 * Handles submission of a mini survey and reports the outcome as JSON. It resolves the survey from
 * the surveyId request parameter and checks access. It then parses and validates the input with
 * helpers inherited from ProcessInputAction. Only when there are no errors does it store the
 * session, set a cookie and return statistics. As with the other action, the result map is handed
 * to the JSON reader through a request attribute, and the return value is only the empty map.
 */
package org.daltalia.plugins.minisurvey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.core.cocoon.JSonReader;
import org.daltalia.plugins.survey.answer.ProcessInputAction;
import org.daltalia.plugins.survey.answer.SurveyErrors;
import org.daltalia.plugins.survey.dao.SurveyDAO;
import org.daltalia.plugins.survey.repository.Survey;
import org.daltalia.runtime.i18n.I18nizableText;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.Response;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.commons.lang.StringUtils;

/**
 * Process the input for {@link Survey}.
 */
public class ProcessMiniSurveyAction extends ProcessInputAction 
{
    
    private SurveyDAO _surveyDAO;
    
    @Override
    public void service(ServiceManager serviceManager) throws ServiceException
    {
        // The parent's service call comes first so that the components the parent looks up are
        // available alongside the DAO added here.
        super.service(serviceManager);
        _surveyDAO = (SurveyDAO) serviceManager.lookup(SurveyDAO.ROLE);
    }
    
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception 
    {
        Map<String, Object> result = new HashMap<String, Object>();
        Request request = ObjectModelHelper.getRequest(objectModel);
        Response response = ObjectModelHelper.getResponse(objectModel);
        // The plugin name is stored on an instance field at the start of each request, before any
        // of the helper calls below.
        _pluginName = getPluginName(request);

        // 1. Get survey
        String surveyId = request.getParameter("surveyId");
        // A missing or empty surveyId leaves the map empty, so the JSON carries no success key at
        // all.
        if (StringUtils.isNotEmpty(surveyId))
        {
            Survey survey = _resolver.resolveById(surveyId);
            SurveyErrors errors = new SurveyErrors(); 
            
            // 2. Check access to survey
            if (!checkAccess(survey, request, errors))
            {
                result.put("success", false);
                result.put("access-error", true);
                
                // Only the first message under the survey-access key is reported; any others are
                // dropped.
                List<I18nizableText> errorMsg = errors.getErrors().get("survey-access");
                
                if (errorMsg != null && !errorMsg.isEmpty())
                {
                    result.put("error-msg", errorMsg.get(0));
                }   
            }
            else
            {
                // 3. Parse and check the input
                SurveyInput input = getInput(survey, request);

                // 4. Validate input
                validateInput(survey, input, errors, request);
                
                // 5. Errors
                if (errors.hasErrors())
                {
                    // Input errors are flagged without their messages, unlike access errors.
                    result.put("success", false);
                    result.put("input-error", true);
                }
                // 6. Save input
                else
                {
                    // The session is stored before the cookie is set, so a failure while saving
                    // leaves no cookie behind.
                    _answerDao.addSession(input);
                    setCookie(request, response, surveyId);
                    
                    result.put("success", true);
                    // Statistics are fetched only after the new session has been stored.
                    result.put("results", _surveyDAO.getStatistics(surveyId));
                }
            }
        }

        request.setAttribute(JSonReader.OBJECT_TO_READ, result);
        
        return EMPTY_MAP;
    }
}
