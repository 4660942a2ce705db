/*
 * Presents Entra ID users, read through Microsoft Graph, as a read-only user directory with
 * optional caching. init reads an application ID, client secret, tenant and optional filter, then
 * builds the one Graph client that every later lookup uses, so it must run first. Listing pages
 * through Graph results, skips the first offset users, stops once count users are kept, and caches
 * each result by login. Lookups by login or email check the matching cache first, then query Graph
 * and store what they find. Password checks are not supported and throw.
 */
package org.daltalia.plugins.extrausermgt.users.aad;

import com.azure.identity.ClientSecretCredential;
import com.azure.identity.ClientSecretCredentialBuilder;
import com.microsoft.graph.core.tasks.PageIterator;
import com.microsoft.graph.models.User;
import com.microsoft.graph.models.UserCollectionResponse;
import com.microsoft.graph.serviceclient.GraphServiceClient;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.daltalia.core.user.directory.NotUniqueUserException;
import org.daltalia.core.user.directory.StoredUser;
import org.daltalia.core.user.directory.UserDirectory;
import org.daltalia.plugins.core.impl.user.directory.AbstractCachingUserDirectory;
import org.apache.commons.lang3.StringUtils;

/**
 * Implementation of AzureAD as an Daltalia user directory
 */
public class AADUserDirectory extends AbstractCachingUserDirectory
{
    /** The user attributes to retrieve from Entra ID */
    private static final String[] __USER_ATTRIBUTES_SELECT = {"userPrincipalName", "surname", "givenName", "mail"};

    private GraphServiceClient _graphClient;
    /**
     * OData filter added only to list requests in getStoredUsers; when null or empty, no filter is
     * sent.
     */
    private String _filter;

    @Override
    public void init(String id, String udModelId, Map<String, Object> paramValues, String label) throws Exception
    {
        super.init(id, udModelId, paramValues, label);
        String clientID = (String) paramValues.get("org.daltalia.plugins.extrausermgt.users.aad.appid");
        String clientSecret = (String) paramValues.get("org.daltalia.plugins.extrausermgt.users.aad.clientsecret");
        String tenant = (String) paramValues.get("org.daltalia.plugins.extrausermgt.users.aad.tenant");
        _filter = (String) paramValues.get("org.daltalia.plugins.extrausermgt.users.aad.filter");

        ClientSecretCredential clientSecretCredential = new ClientSecretCredentialBuilder()
                .clientId(clientID)
                .clientSecret(clientSecret)
                .tenantId(tenant)
                .build();

        _graphClient = new GraphServiceClient(clientSecretCredential);

        // Caches are created after the client exists; later lookups read and fill them only when
        // caching is enabled.
        createCaches();
    }

    @Override
    protected String getCacheTypeLabel()
    {
        return "AzureAD";
    }

    public Collection<StoredUser> getStoredUsers()
    {
        // A count of -1 means no limit, because the page callback keeps going whenever count is 0
        // or less.
        return getStoredUsers(-1, 0, null);
    }

    public List<StoredUser> getStoredUsers(int count, int offset, Map<String, Object> parameters)
    {
        UserCollectionResponse userCollectionResponse = _graphClient.users().get(requestConfiguration -> {
            // Graph needs the eventual consistency header for $search queries like the one built
            // below.
            requestConfiguration.headers.add("ConsistencyLevel", "eventual");

            // Handle pattern filtering in the request
            String pattern = parameters != null ? (String) parameters.get("pattern") : null;
            if (StringUtils.isNotEmpty(pattern))
            {
                // For pattern "ann" this searches "givenName:ann" OR "surname:ann" OR
                // "userPrincipalName:ann"; the pattern is inserted as given. With count 10 and
                // offset 5, the first page asks for 15 users, capped at 999.
                requestConfiguration.queryParameters.search = "\"givenName:" + pattern + "\" OR \"surname:" + pattern + "\" OR \"userPrincipalName:" + pattern + "\"";
            }
            // Retrieve only the necessary count + offset
            if (count > 0 && count < Integer.MAX_VALUE)
            {
                // Max is 999
                requestConfiguration.queryParameters.top = Math.min(count + offset, 999);
            }
            // Handle the filter in the request
            if (StringUtils.isNotEmpty(_filter))
            {
                requestConfiguration.queryParameters.filter = _filter;
            }
            
            // Select only the attributes used to construct StoredUsers
            requestConfiguration.queryParameters.select = __USER_ATTRIBUTES_SELECT;
        });

        List<StoredUser> result = new ArrayList<>();
        // Decremented once per user seen, so users are kept only after it goes negative; with
        // offset 2, the first two users bring it to 1 and 0 and are skipped, and the third brings
        // it to -1 and is kept.
        AtomicInteger offsetCounter = new AtomicInteger(offset);

        try
        {
            // Follows the next-page links from the first response with the same client until the
            // callback returns false or pages run out.
            PageIterator<User, UserCollectionResponse> pageIterator = new PageIterator.Builder<User, UserCollectionResponse>()
                    .client(_graphClient)
                    .collectionPage(userCollectionResponse)
                    .collectionPageFactory(UserCollectionResponse::createFromDiscriminatorValue)
                    .processPageItemCallback(user -> {
                        // Skip the first 'offset' users
                        if (offsetCounter.decrementAndGet() < 0)
                        {
                            _handleUser(user, result);
                        }
                        // Skipped users also return true. With count 3, adding the third user
                        // makes size 3, which returns false and ends paging.
                        return count <= 0 || result.size() < count;
                    })
                    .build();

            pageIterator.iterate();
            return result;
        }
        catch (Exception e)
        {
            getLogger().error("Error while fetching users from Entra ID", e);
            // Any failure while paging drops the partial list. A failure in the first request
            // above is outside this try and propagates to the caller.
            return Collections.emptyList();
        }
    }
    
    private void _handleUser(User user, List<StoredUser> storedUsers)
    {
        // The principal name becomes the login; only the four selected attributes are read.
        StoredUser storedUser = new StoredUser(user.getUserPrincipalName(), user.getSurname(), user.getGivenName(), user.getMail());

        storedUsers.add(storedUser);

        if (isCachingEnabled())
        {
            getCacheByLogin().put(storedUser.getIdentifier(), storedUser);
        }
    }

    public StoredUser getStoredUser(String login)
    {
        // A cache hit returns without contacting Graph.
        if (isCachingEnabled() && getCacheByLogin().hasKey(login))
        {
            StoredUser storedUser = getCacheByLogin().get(login);
            return storedUser;
        }

        StoredUser storedUser = null;
        try
        {
            // The login is passed as the Graph user key, so it must match what Graph accepts, such
            // as the principal name.
            User user = _graphClient.users().byUserId(login).get(requestConfiguration -> {
                // Select only the attributes used to construct StoredUsers
                requestConfiguration.queryParameters.select = __USER_ATTRIBUTES_SELECT;
            });

            storedUser = new StoredUser(user.getUserPrincipalName(), user.getSurname(), user.getGivenName(), user.getMail());

            if (isCachingEnabled())
            {
                getCacheByLogin().put(storedUser.getIdentifier(), storedUser);
            }
        }
        catch (Exception e)
        {
            // unable to find the stored user in AzureAD
            getLogger().warn("Unable to retrieve user '{}' from AzureAD", login, e);
        }

        // Null when the request failed; the cause was logged as a warning.
        return storedUser;
    }

    public StoredUser getStoredUserByEmail(String email) throws NotUniqueUserException
    {
        // Blank input returns null without a request.
        if (StringUtils.isBlank(email))
        {
            return null;
        }

        if (isCachingEnabled() && getCacheByMail().hasKey(email))
        {
            StoredUser storedUser = getCacheByMail().get(email);
            return storedUser;
        }

        List<User> users = _graphClient.users().get(requestConfiguration -> {
            requestConfiguration.headers.add("ConsistencyLevel", "eventual");

            // Single quotes are escaped by doubling them in OData string literals
            requestConfiguration.queryParameters.filter = "mail eq '" + email.replace("'", "''") + "'";
            // Select only the attributes used to construct StoredUsers
            requestConfiguration.queryParameters.select = __USER_ATTRIBUTES_SELECT;
        }).getValue();

        // Only a unique match is returned and cached; no match gives null, and several matches
        // throw.
        if (users.size() == 1)
        {
            User u = users.get(0);
            StoredUser storedUser = new StoredUser(u.getUserPrincipalName(), u.getSurname(), u.getGivenName(), u.getMail());

            if (isCachingEnabled())
            {
                // Stored in the mail cache only, keyed by the returned mail value, not the input.
                getCacheByMail().put(storedUser.getEmail(), storedUser);
            }

            return storedUser;
        }
        else if (users.isEmpty())
        {
            return null;
        }
        else
        {
            throw new NotUniqueUserException("Find " + users.size() + " users matching the email " + email);
        }
    }

    public UserDirectory.CredentialsResult checkCredentials(String login, String password)
    {
        // This directory only lists and looks up users; authentication must come from elsewhere.
        throw new UnsupportedOperationException("The AADUserDirectory cannot authenticate users");
    }

}
