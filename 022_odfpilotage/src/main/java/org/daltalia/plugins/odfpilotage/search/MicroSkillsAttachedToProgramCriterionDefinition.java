/*
 * Builds a search query that keeps only the micro-skills of one ODF program, taking the program's
 * id as the criterion value. service() must run first so the resolver and skills helper are set.
 * getQuery then resolves the id and, if the content is a Program, turns its micro-skill ids into
 * an id query. Any other value, a content that is not a program, or a failed lookup gives a
 * match-all query, so the criterion filters nothing.
 */
package org.daltalia.plugins.odfpilotage.search;

import java.util.Map;

import org.daltalia.cms.repository.Content;
import org.daltalia.cms.search.model.impl.AbstractStaticSearchModelCriterionDefinition;
import org.daltalia.cms.search.query.ContentIdQuery;
import org.daltalia.cms.search.query.MatchAllQuery;
import org.daltalia.cms.search.query.MatchNoneQuery;
import org.daltalia.cms.search.query.Query;
import org.daltalia.cms.search.query.Query.Operator;
import org.daltalia.odf.program.Program;
import org.daltalia.odf.skill.ODFSkillsHelper;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.plugins.repository.DaltaliaRepositoryException;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;

/**
 * Criterion to filter only the micro-skills attached to an ODF program
 */
public class MicroSkillsAttachedToProgramCriterionDefinition extends AbstractStaticSearchModelCriterionDefinition<String>
{
    /** The Daltalia Object Resolver */
    protected DaltaliaObjectResolver _resolver;

    /** The ODF skills helper */
    protected ODFSkillsHelper _odfSkillsHelper;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        // Calls the parent first so the base class gets its own services before the two lookups
        // below.
        super.service(smanager);

        _resolver = (DaltaliaObjectResolver) smanager.lookup(DaltaliaObjectResolver.ROLE);
        _odfSkillsHelper = (ODFSkillsHelper) smanager.lookup(ODFSkillsHelper.ROLE);
    }

    @Override
    public Operator getOperator()
    {
        return Operator.EQ;
    }

    @Override
    protected String getTypeId()
    {
        return "string";
    }

    @Override
    public Query getQuery(Object value, Operator customOperator, Map<String, Object> allValues, String language, Map<String, Object> contextualParameters)
    {
        // A null or non-string value skips straight to the match-all query at the end.
        if (value instanceof String)
        {
            String id = (String) value;

            try
            {
                Content content = _resolver.resolveById(id);
                if (content instanceof Program)
                {
                    Program program = (Program) content;
                    String[] programMicroSkillsId = _odfSkillsHelper.getProgramMicroSkills(program).toArray(String[]::new);
                    // A program with no micro-skills returns match-none, so the search finds
                    // nothing instead of falling through to match-all.
                    if (programMicroSkillsId.length > 0)
                    {
                        return new ContentIdQuery(programMicroSkillsId);
                    }
                    else
                    {
                        return new MatchNoneQuery();
                    }
                }
            }
            catch (DaltaliaRepositoryException cause)
            {
                // The exception is only logged. Control then reaches the match-all return, so an
                // unknown id widens the search rather than failing it.
                _logger.warn("The search of microskills attached to the program with id '" + id + "' could not be done, because no program was found for this id.", cause);
            }
        }

        return new MatchAllQuery();
    }
}
