package org.daltalia.plugins.survey.data;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The answers of one visitor to a survey.
 */
public class SurveySession
{
    private String _surveyId;
    private String _login;
    private Date _submittedAt;
    private Map<String, List<String>> _answers = new LinkedHashMap<>();

    /**
     * @return the survey's id
     */
    public String getSurveyId()
    {
        return _surveyId;
    }

    /**
     * @param surveyId the survey's id
     */
    public void setSurveyId(String surveyId)
    {
        _surveyId = surveyId;
    }

    /**
     * @return the login of the visitor, null if anonymous
     */
    public String getLogin()
    {
        return _login;
    }

    /**
     * @param login the login of the visitor, null if anonymous
     */
    public void setLogin(String login)
    {
        _login = login;
    }

    /**
     * @return when the answers were given
     */
    public Date getSubmittedAt()
    {
        return _submittedAt;
    }

    /**
     * @param submittedAt when the answers were given
     */
    public void setSubmittedAt(Date submittedAt)
    {
        _submittedAt = submittedAt;
    }

    /**
     * @return the chosen options, by question name
     */
    public Map<String, List<String>> getAnswers()
    {
        return _answers;
    }
}
