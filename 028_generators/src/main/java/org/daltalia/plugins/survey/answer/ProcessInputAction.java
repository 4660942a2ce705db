package org.daltalia.plugins.survey.answer;

import java.util.Date;
import java.util.List;

import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.Cookie;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.Response;
import org.daltalia.core.user.CurrentUserProvider;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.survey.data.SurveyAnswerDao;
import org.daltalia.plugins.survey.data.SurveySession;
import org.daltalia.plugins.survey.repository.Survey;
import org.daltalia.plugins.survey.repository.SurveyAccessHelper;
import org.daltalia.runtime.i18n.I18nizableText;

/**
 * Base of the actions that take a visitor's answers to a survey: access check, reading and validation
 * of the answers, and the cookie telling that the browser answered.
 */
public abstract class ProcessInputAction extends ServiceableAction
{
    /** The answers of a visitor, read from the request */
    public static class SurveyInput extends SurveySession
    {
        // The session, as read from the request.
    }

    /** The name of the plugin */
    protected String _pluginName;
    /** The resolver */
    protected DaltaliaObjectResolver _resolver;
    /** The storage of the answers */
    protected SurveyAnswerDao _answerDao;
    /** Whether a visitor answered */
    protected SurveyAccessHelper _accessHelper;
    /** The current user */
    protected CurrentUserProvider _currentUserProvider;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        _answerDao = (SurveyAnswerDao) smanager.lookup(SurveyAnswerDao.ROLE);
        _accessHelper = (SurveyAccessHelper) smanager.lookup(SurveyAccessHelper.ROLE);
        _currentUserProvider = (CurrentUserProvider) smanager.lookup(CurrentUserProvider.ROLE);
    }

    /**
     * @param request the request
     * @return the name of the plugin that serves it: the request attribute "pluginName", else "survey"
     */
    protected String getPluginName(Request request)
    {
        Object pluginName = request.getAttribute("pluginName");
        return pluginName != null ? (String) pluginName : "survey";
    }

    /**
     * Checks that the survey is open and that the visitor did not answer it yet.
     * @param survey the survey
     * @param request the request
     * @param errors receives the refusal under "survey-access"
     * @return true if the visitor may answer
     */
    protected boolean checkAccess(Survey survey, Request request, SurveyErrors errors)
    {
        Date now = new Date();
        UserIdentity user = _currentUserProvider.getUser();
        String error = null;
        if (survey.getStartDate() != null && survey.getStartDate().after(now))
        {
            error = "PLUGINS_SURVEY_ERROR_NOT_OPEN";
        }
        else if (survey.getEndDate() != null && survey.getEndDate().before(now))
        {
            error = "PLUGINS_SURVEY_ERROR_OVER";
        }
        else if (_accessHelper.getSubmissionDate(survey.getId(), user) != null || _accessHelper.getCookieName(request, survey) != null)
        {
            error = "PLUGINS_SURVEY_ERROR_ALREADY_ANSWERED";
        }
        if (error != null)
        {
            errors.addError("survey-access", new I18nizableText("plugin." + _pluginName, error));
        }
        return error == null;
    }

    /**
     * @param survey the survey
     * @param request the request: one parameter per question, its values the chosen options
     * @return the answers
     */
    protected SurveyInput getInput(Survey survey, Request request)
    {
        SurveyInput input = new SurveyInput();
        input.setSurveyId(survey.getId());
        UserIdentity user = _currentUserProvider.getUser();
        input.setLogin(user != null ? user.getLogin() : null);
        input.setSubmittedAt(new Date());
        for (Survey.Question question : survey.getQuestions())
        {
            String[] values = request.getParameterValues(question.name());
            if (values != null)
            {
                input.getAnswers().put(question.name(), List.of(values));
            }
        }
        return input;
    }

    /**
     * Checks the answers: each mandatory question answered, only its options chosen, one only unless it
     * takes several.
     * @param survey the survey
     * @param input the answers
     * @param errors receives the errors, by question name
     * @param request the request
     */
    protected void validateInput(Survey survey, SurveyInput input, SurveyErrors errors, Request request)
    {
        for (Survey.Question question : survey.getQuestions())
        {
            List<String> values = input.getAnswers().getOrDefault(question.name(), List.of());
            if (question.mandatory() && values.isEmpty())
            {
                errors.addError(question.name(), new I18nizableText("plugin." + _pluginName, "PLUGINS_SURVEY_ERROR_MANDATORY"));
            }
            else if (!question.options().keySet().containsAll(values) || !question.multiple() && values.size() > 1)
            {
                errors.addError(question.name(), new I18nizableText("plugin." + _pluginName, "PLUGINS_SURVEY_ERROR_INVALID_CHOICE"));
            }
        }
    }

    /**
     * Sets the cookie telling that the browser answered the survey.
     * @param request the request
     * @param response the response
     * @param surveyId the survey's id
     */
    protected void setCookie(Request request, Response response, String surveyId)
    {
        Cookie cookie = response.createCookie(SurveyAccessHelper.getCookieName(surveyId), "answered");
        cookie.setMaxAge(365 * 24 * 3600);
        cookie.setPath(request.getContextPath());
        response.addCookie(cookie);
    }
}
