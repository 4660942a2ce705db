package org.daltalia.plugins.zimbra;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.HexFormat;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.Redirector;
import org.apache.commons.lang3.StringUtils;
import org.daltalia.core.user.CurrentUserProvider;
import org.daltalia.core.user.User;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.core.user.UserManager;
import org.daltalia.plugins.messagingconnector.MessagingConnector;
import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.plugin.component.AbstractLogEnabled;

/**
 * The connector to a Zimbra server. It signs the current user in through Zimbra's domain
 * pre-authentication: the account (the user's email), a timestamp and an expiry, signed with HMAC-SHA1
 * and the domain pre-auth key.
 */
public class ZimbraConnector extends AbstractLogEnabled implements MessagingConnector, Serviceable
{
    private CurrentUserProvider _currentUserProvider;
    private UserManager _userManager;

    public void service(ServiceManager manager) throws ServiceException
    {
        _currentUserProvider = (CurrentUserProvider) manager.lookup(CurrentUserProvider.ROLE);
        _userManager = (UserManager) manager.lookup(UserManager.ROLE);
    }

    /**
     * Redirects the current user, signed in, to a Zimbra application. Without a user with an email, or
     * without the server settings, nothing is done.
     * @param redirector the redirector
     * @param targetApp the application: mail, calendar...
     * @throws IOException if the redirection fails
     * @throws ProcessingException if the redirection fails
     */
    public void redirect(Redirector redirector, String targetApp) throws IOException, ProcessingException
    {
        String url = Config.getInstance().getValue("zimbra.config.zimbra.baseUrl");
        String preauthKey = Config.getInstance().getValue("zimbra.config.preauth.key");
        UserIdentity identity = _currentUserProvider.getUser();
        User user = identity != null ? _userManager.getUser(identity) : null;
        if (StringUtils.isAnyBlank(url, preauthKey) || user == null || StringUtils.isBlank(user.getEmail()))
        {
            getLogger().warn("No redirection to Zimbra for the user {}: missing settings or email", identity);
            return;
        }
        long timestamp = System.currentTimeMillis();
        String account = user.getEmail();
        String preauth = computePreauth(account, timestamp, preauthKey);
        redirector.redirect(false, StringUtils.removeEnd(url, "/") + "/service/preauth?account=" + _encode(account)
            + "&by=name&timestamp=" + timestamp + "&expires=0&preauth=" + preauth
            + "&redirectURL=" + _encode("/?app=" + targetApp));
    }

    /**
     * @param account the account name
     * @param timestamp the time in milliseconds
     * @param preauthKey the domain pre-auth key
     * @return the hexadecimal HMAC-SHA1 of "account|name|0|timestamp"
     */
    static String computePreauth(String account, long timestamp, String preauthKey)
    {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(preauthKey.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            return HexFormat.of().formatHex(mac.doFinal((account + "|name|0|" + timestamp).getBytes(StandardCharsets.UTF_8)));
        }
        catch (GeneralSecurityException e)
        {
            throw new IllegalStateException("Cannot sign the Zimbra pre-authentication", e);
        }
    }

    private static String _encode(String value)
    {
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
