package org.daltalia.plugins.extrausermgt.users.aad;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.serviceclient.GraphServiceClient;
import com.microsoft.graph.users.item.UserItemRequestBuilder;
import com.microsoft.kiota.authentication.AccessTokenProvider;
import com.microsoft.kiota.authentication.AllowedHostsValidator;
import com.microsoft.kiota.authentication.BaseBearerTokenAuthenticationProvider;

import java.net.URI;
import java.util.Map;

import javax.annotation.Nonnull;

import org.daltalia.core.user.CurrentUserProvider;
import org.daltalia.core.user.User;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.core.user.UserManager;
import org.daltalia.core.util.SessionAttributeProvider;
import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.plugin.component.AbstractLogEnabled;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.lang3.StringUtils;

/**
 * Component is publicly accessible, and works only in AzureAD context. Determine if exchange
 * online operations should be done on behalf of a user or using the application admin user
 * credentials stored in the configuration parameters.
 * <ul>
 * <li>If no application admin user credentials are provided, and an account is logged in and returns an identity token, exchange operations should be performed on his behalf. </li>
 * <li>Otherwise the application admin user is used for exchange operations.</li>
 * </ul>
 */
public class GraphClientProvider extends AbstractLogEnabled implements Initializable, Serviceable, Component
{
    /** Avalon Role */
    public static final String ROLE = GraphClientProvider.class.getName();

    /**
     * The .default scope asks for all application permissions already granted to the app in the
     * tenant, as client credentials require.
     */
    private static final String __SCOPE = "https://graph.microsoft.com/.default";

    /**
     * Set only when the admin flag is on; null means delegate mode, in which each call uses the
     * current session's token.
     */
    private GraphServiceClient _graphClient;

    private CurrentUserProvider _currentUserProvider;
    private SessionAttributeProvider _sessionAttributeProvider;
    private UserManager _userManager;

    @Override
    public void service(ServiceManager serviceManager) throws ServiceException
    {
        _currentUserProvider = (CurrentUserProvider) serviceManager.lookup(CurrentUserProvider.ROLE);
        _sessionAttributeProvider = (SessionAttributeProvider) serviceManager.lookup(SessionAttributeProvider.ROLE);
        _userManager = (UserManager) serviceManager.lookup(UserManager.ROLE);
    }

    @Override
    public void initialize()
    {
        // When the flag is false nothing is built, so the provider stays in delegate mode for its
        // lifetime.
        if ((Boolean) Config.getInstance().getValue("org.daltalia.plugins.extra-user-management.graph.useadmin"))
        {
            String appId = (String) Config.getInstance().getValue("org.daltalia.plugins.extra-user-management.graph.appid");
            String clientSecret = (String) Config.getInstance().getValue("org.daltalia.plugins.extra-user-management.graph.clientsecret");
            String tenant = (String) Config.getInstance().getValue("org.daltalia.plugins.extra-user-management.graph.tenant");

            ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
                    .clientId(appId)
                    .clientSecret(clientSecret)
                    .tenantId(tenant)
                    .build();

            _graphClient = new GraphServiceClient(clientSecretCredential, new String[] {__SCOPE});
        }
    }

    /**
     * Get the {@link UserItemRequestBuilder} for a given user
     *
     * @param userIdentity the user to get the user request builder for
     * @return The {@link UserItemRequestBuilder}
     * @throws GraphClientException if the user does not correspond to the current user (when
     *             'delegate mode' is activated) or if the current user does not have a token.
     */
    public UserItemRequestBuilder getUserRequestBuilder(UserIdentity userIdentity) throws GraphClientException
    {
        // In admin mode any user can be addressed, by email or login depending on the configured
        // authentication method.
        if ((_graphClient != null))
        {
            return _graphClient.users().byUserId(_getUserPrincipalName(userIdentity));
        }
        else
        {
            // Check the user is the current user as we are in delegate mode
            if (userIdentity.equals(_currentUserProvider.getUser()))
            {
                // The token must be a String session attribute named msal_token; a missing or
                // non-String value throws GraphClientException.
                UserItemRequestBuilder graphClient = _sessionAttributeProvider.getSessionAttribute("msal_token")
                        .filter(String.class::isInstance)
                        .map(String.class::cast)
                        .map(this::_getClientFromToken)
                        .map(GraphServiceClient::me)
                        .orElseThrow(() -> new GraphClientException("The current user " + _currentUserProvider.getUser().toString() + "is not logged with Entra ID."));

                return graphClient;
            }
            else
            {
                throw new GraphClientException(userIdentity.toString() + " is not the current user. A graph client can only be retrieved for the current user");
            }
        }
    }
    
    /**
     * Get the {@link GraphServiceClient} for the current user if he's logged through Entra ID
     *
     * @return The {@link GraphServiceClient}
     * @throws GraphClientException if the current user does not have a token.
     */
    public GraphServiceClient getGraphClient() throws GraphClientException
    {
        if ((_graphClient != null))
        {
            return _graphClient;
        }
        else
        {
            // A new client is built from the session token on every call; nothing is kept between
            // calls.
            GraphServiceClient graphClient = _sessionAttributeProvider.getSessionAttribute("msal_token")
                    .filter(String.class::isInstance)
                    .map(String.class::cast)
                    .map(this::_getClientFromToken)
                    .orElseThrow(() -> new GraphClientException("The current user " + _currentUserProvider.getUser().toString() + "is not logged with Entra ID."));

            return graphClient;
        }
    }

    private GraphServiceClient _getClientFromToken(String token)
    {
        // The token is sent unchanged on every request and is never refreshed here, so once it
        // expires the requests fail.
        AccessTokenProvider accessTokenAuthenticationProvider = new AccessTokenAuthenticationProvider(token);
        return new GraphServiceClient(new BaseBearerTokenAuthenticationProvider(accessTokenAuthenticationProvider));
    }

    private String _getUserPrincipalName(UserIdentity userIdentity) throws GraphClientException
    {
        // Only the value email switches to the user's email address; any other value, including an
        // absent one, uses the login.
        String authMethod = (String) Config.getInstance().getValue("org.daltalia.plugins.extra-user-management.graph.authmethod");

        if ("email".equals(authMethod))
        {
            User user = _userManager.getUser(userIdentity);
            String email = user.getEmail();
            // A blank email cannot identify the mailbox, so the call is refused rather than sent.
            if (StringUtils.isBlank(email))
            {
                throw new GraphClientException("The user '" + userIdentity.toString() + "' has no email address set, thus exchange cannot be contacted using 'email' authentication method");
            }

            return email;
        }
        else
        {
            // Default is login
            return userIdentity.getLogin();
        }
    }

    private static class AccessTokenAuthenticationProvider implements AccessTokenProvider
    {
        private String _accessToken;

        public AccessTokenAuthenticationProvider(@Nonnull String accessToken)
        {
            _accessToken = accessToken;
        }

        @Override
        public String getAuthorizationToken(URI uri, Map<String, Object> additionalAuthenticationContext)
        {
            // The URI and context are ignored: the same token is returned for every host.
            return _accessToken;
        }

        @Override
        public AllowedHostsValidator getAllowedHostsValidator()
        {
            return null;
        }
    }

    /**
     * Graph Client exception
     */
    public static class GraphClientException extends Exception
    {
        /**
         * Default constructor
         * 
         * @param message the message
         */
        public GraphClientException(String message)
        {
            super(message);
        }
    }
}
