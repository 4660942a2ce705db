/*
 * Stand-in of the Daltalia platform: a user of the directory.
 */
package org.daltalia.core.user;

/**
 * A user of the directory.
 * @param identity who the user is
 * @param fullName the full name
 * @param email the email
 */
public record User(UserIdentity identity, String fullName, String email)
{
    /**
     * @return the full name
     */
    public String getFullName()
    {
        return fullName;
    }

    /**
     * @return the email
     */
    public String getEmail()
    {
        return email;
    }
}
