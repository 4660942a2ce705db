package org.daltalia.plugins.messagingconnector;

/**
 * The connector to the mail and calendar server of the current user. The component declared under this
 * role is the connector of the server in use.
 */
public interface MessagingConnector
{
    /** The avalon role */
    String ROLE = MessagingConnector.class.getName();
}
