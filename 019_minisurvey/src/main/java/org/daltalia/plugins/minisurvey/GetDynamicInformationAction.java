/*
 * Builds a JSON-ready snapshot of one survey's live state: days left, vote count, status, whether
 * the current visitor has answered and, in some cases, the statistics. The service method must run
 * first, because it looks up every component that act later uses. Act resolves the survey and
 * fills a map. The two private helpers supply the status and the answered flag. The map goes to
 * the JSON reader through a request attribute rather than through the return value.
 */
package org.daltalia.plugins.minisurvey;

import java.time.LocalDate;
import java.time.temporal.ChronoUnit;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.core.cocoon.JSonReader;
import org.daltalia.core.user.CurrentUserProvider;
import org.daltalia.core.util.DateUtils;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.survey.dao.SurveyDAO;
import org.daltalia.plugins.survey.data.SurveyAnswerDao;
import org.daltalia.plugins.survey.data.SurveySession;
import org.daltalia.plugins.survey.repository.Survey;
import org.daltalia.plugins.survey.repository.SurveyAccessHelper;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.acting.ServiceableAction;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.SourceResolver;

/**
 * Get the dynamic information about a survey : number of days left, number of votes and results
 */
public class GetDynamicInformationAction extends ServiceableAction
{
    private DaltaliaObjectResolver _resolver;
    private SurveyAnswerDao _surveyAnswerDAO;
    private SurveyDAO _surveyDAO;
    private SurveyAccessHelper _accessHelper;
    private CurrentUserProvider _currentUserProvider;
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        _surveyAnswerDAO = (SurveyAnswerDao) smanager.lookup(SurveyAnswerDao.ROLE);
        _surveyDAO = (SurveyDAO) smanager.lookup(SurveyDAO.ROLE);
        _accessHelper = (SurveyAccessHelper) smanager.lookup(SurveyAccessHelper.ROLE);
        _currentUserProvider = (CurrentUserProvider) smanager.lookup(CurrentUserProvider.ROLE);
    }

    /**
     * Get the information about the survey with the given id.
     */
    public Map act(Redirector redirector, SourceResolver resolver, Map objectModel, String source, Parameters parameters) throws Exception
    {
        Map<String, Object> result = new HashMap<>();
        
        Request request = ObjectModelHelper.getRequest(objectModel);
        // A sitemap parameter named id takes precedence, and the request parameter of the same
        // name is only its default.
        String surveyId = parameters.getParameter("id", request.getParameter("id"));
        
        Survey survey = _resolver.resolveById(surveyId);
        
        Date endDate = survey.getEndDate();
        
        if (endDate != null)
        {
            LocalDate today = LocalDate.now();
            // ChronoUnit.DAYS counts whole days between the two dates. For example, today the 10th
            // and an end date on the 13th gives 3, an end date of today gives 0, and a past end
            // date gives a negative number.
            long daysLeft = today.until(DateUtils.asLocalDate(endDate), ChronoUnit.DAYS);
            result.put("daysLeft", daysLeft);
        }
        
        List<SurveySession> sessions =  _surveyAnswerDAO.getSessionsWithAnswers(surveyId);
        // Votes counts sessions that carry answers, not individual answers.
        result.put("votes", sessions.size());
        
        String status = _getStatus(survey.getStartDate(), survey.getEndDate());
        result.put("status", status);
        
        boolean answered = _hasAnswered(survey, request);
        result.put("answered", answered);
        
        // Statistics are exposed only to visitors who have already answered, or to everyone once
        // the survey is over.
        if (answered || "over".equals(status))
        {
            // add results
            result.put("results", _surveyDAO.getStatistics(surveyId));
        }
        
        request.setAttribute(JSonReader.OBJECT_TO_READ, result);
        // A non-null map tells Cocoon the action succeeded; the real payload is the request
        // attribute set just above.
        return EMPTY_MAP;
    }
    
    /*
     * Return the survey status.
     * coming : starts later than today
     * over : ends before today
     * open : if none of the above is true
     */
    private String _getStatus(Date startDate, Date endDate)
    {
        // Today is truncated to local midnight, so both comparisons below work at day granularity
        // against that instant.
        Calendar today = new GregorianCalendar();
        today.set(Calendar.HOUR_OF_DAY, 0);
        today.set(Calendar.MINUTE, 0);
        today.set(Calendar.SECOND, 0);
        today.set(Calendar.MILLISECOND, 0);
        
        // A start of today at 09:00 is after midnight and counts as coming, while a start exactly
        // at today's midnight does not.
        if (startDate != null && startDate.after(today.getTime()))
        {
            return "coming";
        }
        
        // An end at any time today is not before midnight, so the status stays open until the next
        // day.
        if (endDate != null && endDate.before(today.getTime()))
        {
            return "over";
        }
        
        return "open";
    }
    
    /*
     * Test is the current user already answered to a survey :
     * - based on login if it is not anonymous user
     * - based on cookies
     */
    private boolean _hasAnswered(Survey survey, Request request)
    {
        // The user passed here may be null when nobody is logged in.
        Date submissionDate = _accessHelper.getSubmissionDate(survey.getId(), _currentUserProvider.getUser());
        if (submissionDate != null)
        {
            return  true;
        }
        
        // since we do not know if the current user is considered anonymous, we do a hybrid test
        if (_currentUserProvider.getUser() == null && _accessHelper.getCookieName(request, survey) != null)
        {
            return true;
        }
        
        return false;
    }
}
