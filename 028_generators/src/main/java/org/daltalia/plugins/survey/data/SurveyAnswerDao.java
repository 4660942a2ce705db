/*
 * Writes and reads survey answers as JCR nodes. addSession stores one daltalia:surveySession node
 * under /daltalia:plugins/survey, creating the survey node first if needed. The session node holds
 * the survey id, login and date as properties, plus one child node per question with the chosen
 * values. getSessionsWithAnswers finds a survey's session nodes with an XPath query and rebuilds
 * SurveySession objects from them. Repository failures are rethrown as the unchecked
 * DaltaliaRepositoryException.
 */
package org.daltalia.plugins.survey.data;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;
import javax.jcr.Value;

import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.ModifiableTraversableDaltaliaObject;
import org.daltalia.plugins.repository.jcr.JCRDaltaliaObject;

/**
 * Stores the answers to the surveys, one daltalia:surveySession node per visitor and survey, under the
 * survey plugin's node.
 */
public class SurveyAnswerDao implements Serviceable
{
    /** Avalon role */
    public static final String ROLE = SurveyAnswerDao.class.getName();

    private DaltaliaObjectResolver _resolver;

    public void service(ServiceManager manager) throws ServiceException
    {
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
    }

    /**
     * Stores the answers of a visitor.
     * @param session the answers
     */
    public void addSession(SurveySession session)
    {
        ModifiableTraversableDaltaliaObject plugins = _resolver.resolveByPath("/daltalia:plugins");
        // Creates the plugin node when the first answer is stored.
        if (!plugins.hasChild("survey"))
        {
            plugins.createChild("survey", "daltalia:unstructured");
        }
        try
        {
            // Every session gets the same node name, and a session is found later by its
            // properties, not by its name.
            Node node = ((JCRDaltaliaObject) plugins.getChild("survey")).getNode().addNode("session", "daltalia:surveySession");
            node.setProperty("daltalia:surveyId", session.getSurveyId());
            // A null login, for an anonymous visitor, leaves no login property, which the reader
            // checks with hasProperty.
            node.setProperty("daltalia:login", session.getLogin());
            Calendar date = Calendar.getInstance();
            date.setTime(session.getSubmittedAt());
            // A JCR date property takes a Calendar, so the submission time is converted first.
            node.setProperty("daltalia:date", date);
            for (Map.Entry<String, List<String>> answer : session.getAnswers().entrySet())
            {
                // Adds one child per question, named after the question, with the chosen options
                // as a multi-valued string property.
                node.addNode(answer.getKey(), "daltalia:surveyAnswer").setProperty("daltalia:values", answer.getValue().toArray(new String[0]));
            }
            // Persists the new node and its children in one save; nothing is written before this
            // call.
            node.getSession().save();
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot store the answers to the survey " + session.getSurveyId(), e);
        }
    }

    /**
     * @param surveyId a survey's id
     * @return the answers of every visitor to the survey
     */
    public List<SurveySession> getSessionsWithAnswers(String surveyId)
    {
        List<SurveySession> sessions = new ArrayList<>();
        // Quotes in the id are doubled so the XPath literal stays closed: the id a'b becomes
        // 'a''b'.
        String query = "//element(*, daltalia:surveySession)[@daltalia:surveyId = '" + surveyId.replace("'", "''") + "']";
        try
        {
            for (Object object : _resolver.query(query))
            {
                Node node = ((JCRDaltaliaObject) object).getNode();
                SurveySession session = new SurveySession();
                session.setSurveyId(surveyId);
                // A missing login means an anonymous visitor.
                session.setLogin(node.hasProperty("daltalia:login") ? node.getProperty("daltalia:login").getString() : null);
                session.setSubmittedAt(node.getProperty("daltalia:date").getDate().getTime());
                for (NodeIterator it = node.getNodes(); it.hasNext();)
                {
                    Node answer = it.nextNode();
                    // The child's name is the question name, and its values are read back as
                    // strings in stored order.
                    session.getAnswers().put(answer.getName(), Arrays.stream(answer.getProperty("daltalia:values").getValues()).map(SurveyAnswerDao::_string).toList());
                }
                sessions.add(session);
            }
            return sessions;
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot read the answers to the survey " + surveyId, e);
        }
    }

    /**
     * Turns the checked RepositoryException into an unchecked one so this method can serve as a
     * stream mapper.
     */
    private static String _string(Value value)
    {
        try
        {
            return value.getString();
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot read an answer", e);
        }
    }
}
