package org.daltalia.plugins.datainclusion.data.ldap;

/**
 * Constants for LDAP datasource.
 */
public final class LdapConstants
{

    /** LDAP datasource's type */
    public static final String LDAP_TYPE = "LDAP";

    /**
     * Never instantiated; the class only holds constant values.
     */
    private LdapConstants()
    {
    }

}
