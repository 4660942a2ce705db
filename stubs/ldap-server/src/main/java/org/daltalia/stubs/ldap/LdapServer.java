/*
 * Starts UnboundID's in-memory LDAP directory on the loopback address, filled from an LDIF file, so that
 * runs and tests have a real LDAP server on this machine. Start: java LdapServer PORT BASE_DN LDIF_FILE
 */
package org.daltalia.stubs.ldap;

import java.net.InetAddress;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;

/**
 * An LDAP server in memory.
 */
public final class LdapServer
{
    private LdapServer()
    {
        // static
    }

    /**
     * @param port the port, 0 for any free one
     * @param baseDN the base DN
     * @param ldif the LDIF file of the entries
     * @return the started server
     * @throws Exception if it cannot start
     */
    public static InMemoryDirectoryServer start(int port, String baseDN, String ldif) throws Exception
    {
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig(baseDN);
        config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("default", InetAddress.getLoopbackAddress(), port, null));
        config.setSchema(null);
        InMemoryDirectoryServer server = new InMemoryDirectoryServer(config);
        server.importFromLDIF(true, ldif);
        server.startListening();
        return server;
    }

    /**
     * Runs the server until the process ends.
     * @param args the port, the base DN and the LDIF file
     * @throws Exception if it cannot start
     */
    public static void main(String[] args) throws Exception
    {
        System.out.println("LDAP server listening on 127.0.0.1:" + start(Integer.parseInt(args[0]), args[1], args[2]).getListenPort());
    }
}
