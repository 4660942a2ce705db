package org.daltalia.plugins.survey.repository;

import java.util.Date;
import java.util.Map;

import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.cocoon.environment.Request;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.plugins.survey.data.SurveyAnswerDao;
import org.daltalia.plugins.survey.data.SurveySession;

/**
 * Tells whether a visitor already answered a survey: by their login, or by the cookie set when they
 * answered.
 */
public class SurveyAccessHelper implements Serviceable
{
    /** Avalon role */
    public static final String ROLE = SurveyAccessHelper.class.getName();

    private SurveyAnswerDao _answerDao;

    public void service(ServiceManager manager) throws ServiceException
    {
        _answerDao = (SurveyAnswerDao) manager.lookup(SurveyAnswerDao.ROLE);
    }

    /**
     * @param surveyId a survey's id
     * @param user a user, or null
     * @return when the user answered the survey, or null if they did not or are anonymous
     */
    public Date getSubmissionDate(String surveyId, UserIdentity user)
    {
        if (user == null)
        {
            return null;
        }
        return _answerDao.getSessionsWithAnswers(surveyId).stream().filter(session -> user.getLogin().equals(session.getLogin()))
                         .map(SurveySession::getSubmittedAt).findFirst().orElse(null);
    }

    /**
     * @param request the request
     * @param survey a survey
     * @return the name of the cookie telling that the browser answered the survey, or null if the
     *         request has no such cookie
     */
    public String getCookieName(Request request, Survey survey)
    {
        String name = getCookieName(survey.getId());
        Map cookies = request.getCookieMap();
        return cookies != null && cookies.containsKey(name) ? name : null;
    }

    /**
     * @param surveyId a survey's id
     * @return the name of the cookie set when a browser answers the survey
     */
    public static String getCookieName(String surveyId)
    {
        return "daltalia-survey-" + surveyId.substring(surveyId.indexOf("://") + 3);
    }
}
