/*
 * Counts the votes of a survey. The survey is resolved by id and every option of every question
 * starts at zero. Each stored answer session then adds one per chosen option, and options not
 * listed for a question are ignored.
 */
package org.daltalia.plugins.survey.dao;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.survey.data.SurveyAnswerDao;
import org.daltalia.plugins.survey.data.SurveySession;
import org.daltalia.plugins.survey.repository.Survey;

/**
 * The surveys' statistics.
 */
public class SurveyDAO implements Serviceable
{
    /** Avalon role */
    public static final String ROLE = SurveyDAO.class.getName();

    private DaltaliaObjectResolver _resolver;
    private SurveyAnswerDao _answerDao;

    public void service(ServiceManager manager) throws ServiceException
    {
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
        _answerDao = (SurveyAnswerDao) manager.lookup(SurveyAnswerDao.ROLE);
    }

    /**
     * @param surveyId a survey's id
     * @return for each question, by name, how many visitors chose each of its options, by name
     */
    public Map<String, Map<String, Integer>> getStatistics(String surveyId)
    {
        // The survey supplies the questions and options that shape the result.
        Survey survey = _resolver.resolveById(surveyId);
        Map<String, Map<String, Integer>> statistics = new LinkedHashMap<>();
        for (Survey.Question question : survey.getQuestions())
        {
            Map<String, Integer> counts = new LinkedHashMap<>();
            // Pre-filled with 0 so that options nobody chose still appear, in the survey's order.
            question.options().keySet().forEach(option -> counts.put(option, 0));
            statistics.put(question.name(), counts);
        }
        for (SurveySession session : _answerDao.getSessionsWithAnswers(surveyId))
        {
            for (Map.Entry<String, List<String>> answer : session.getAnswers().entrySet())
            {
                Map<String, Integer> counts = statistics.get(answer.getKey());
                // Adds one per listed option chosen: with options yes and no and sessions choosing
                // [yes] and [yes, maybe], the result is yes=2 and no=0, and maybe is dropped.
                answer.getValue().stream().filter(counts::containsKey).forEach(option -> counts.merge(option, 1, Integer::sum));
            }
        }
        return statistics;
    }
}
