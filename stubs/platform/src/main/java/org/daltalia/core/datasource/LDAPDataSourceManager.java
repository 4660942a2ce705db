/*
 * Stand-in of the Daltalia platform: the LDAP data sources (settings ldap.ID.*).
 */
package org.daltalia.core.datasource;

/**
 * The LDAP data sources: name, description, url, baseDN, user, password.
 */
public class LDAPDataSourceManager extends AbstractDataSourceManager
{
    /** Avalon role */
    public static final String ROLE = LDAPDataSourceManager.class.getName();

    @Override
    protected String getSettingsPrefix()
    {
        return "ldap";
    }
}
