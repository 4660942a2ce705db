/*
 * Stand-in of the Daltalia platform: who a user is: a login in a population.
 */
package org.daltalia.core.user;

/**
 * A login in a population.
 * @param login the login
 * @param populationId the population
 */
public record UserIdentity(String login, String populationId)
{
    /**
     * @return the login
     */
    public String getLogin()
    {
        return login;
    }

    /**
     * @return the population
     */
    public String getPopulationId()
    {
        return populationId;
    }
}
