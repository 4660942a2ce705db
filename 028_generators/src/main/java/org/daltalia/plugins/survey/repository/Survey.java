package org.daltalia.plugins.survey.repository;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.jcr.Node;
import javax.jcr.NodeIterator;
import javax.jcr.RepositoryException;

import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.daltalia.plugins.repository.jcr.DefaultTraversableDaltaliaObject;

/**
 * A survey: its opening dates and its questions, each with the options a visitor chooses from.
 */
public class Survey extends DefaultTraversableDaltaliaObject<SurveyFactory>
{
    /**
     * A question of the survey.
     * @param name its name, the request parameter of its answer
     * @param title its title
     * @param multiple true if several options may be chosen
     * @param mandatory true if an answer is required
     * @param options the options: name, label
     */
    public record Question(String name, String title, boolean multiple, boolean mandatory, Map<String, String> options) { }

    /**
     * @param node the node
     * @param parentPath the path of its parent
     * @param factory the factory
     */
    public Survey(Node node, String parentPath, SurveyFactory factory)
    {
        super(node, parentPath, factory);
    }

    /**
     * @return the date it opens, or null
     */
    public Date getStartDate()
    {
        return _getDate("daltalia:startDate");
    }

    /**
     * @return the date it ends, or null
     */
    public Date getEndDate()
    {
        return _getDate("daltalia:endDate");
    }

    /**
     * @return the questions, in order
     */
    public List<Question> getQuestions()
    {
        try
        {
            List<Question> questions = new ArrayList<>();
            for (NodeIterator it = _node.getNodes(); it.hasNext();)
            {
                Node question = it.nextNode();
                Map<String, String> options = new LinkedHashMap<>();
                for (NodeIterator optionIt = question.getNodes(); optionIt.hasNext();)
                {
                    Node option = optionIt.nextNode();
                    options.put(option.getName(), option.getProperty("daltalia:label").getString());
                }
                questions.add(new Question(question.getName(), question.getProperty("daltalia:title").getString(),
                    question.hasProperty("daltalia:multiple") && question.getProperty("daltalia:multiple").getBoolean(),
                    question.hasProperty("daltalia:mandatory") && question.getProperty("daltalia:mandatory").getBoolean(), options));
            }
            return questions;
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot read the questions of the survey " + getId(), e);
        }
    }

    private Date _getDate(String property)
    {
        try
        {
            return _node.hasProperty(property) ? _node.getProperty(property).getDate().getTime() : null;
        }
        catch (RepositoryException e)
        {
            throw new DaltaliaRepositoryException("Cannot read " + property, e);
        }
    }
}
