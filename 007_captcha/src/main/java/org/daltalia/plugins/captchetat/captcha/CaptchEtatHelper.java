package org.daltalia.plugins.captchetat.captcha;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.daltalia.core.cache.AbstractCacheManager;
import org.daltalia.core.cache.Cache;
import org.daltalia.core.util.HttpUtils;
import org.daltalia.core.util.JSONUtils;
import org.daltalia.runtime.config.Config;
import org.daltalia.runtime.i18n.I18nizableText;
import org.daltalia.runtime.plugin.component.AbstractLogEnabled;
import org.apache.avalon.framework.activity.Initializable;
import org.apache.avalon.framework.component.Component;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.lang3.BooleanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.apache.hc.core5.http.message.BasicNameValuePair;

/**
 * Helper to generate and validate captchas using captchEtat.
 */
public class CaptchEtatHelper extends AbstractLogEnabled implements Component, Initializable, Serviceable
{
    /** Avalon role */
    public static final String ROLE = CaptchEtatHelper.class.getName();
    
    /** The unique identifier of the token cache */
    public static final String CAPCHETAT_TOKEN_CACHE = CaptchetatReader.class.getName(); 
    
    /** The client id required to use captchEtat's APIs */
    private static final String CAPTCHA_CLIENT_ID = "captchetat.client_id";
    /** The client secret required to use captchEtat's APIs */
    private static final String CAPTCHA_CLIENT_SECRET = "captchetat.client_secret";

    /** Config parameter for the endpoint of captchEtat */
    private static final String CAPTCHA_ENDPOINT = "captchetat.endpoint";
    
    /** captchEtat's endpoints */
    protected enum Endpoint 
    {
        /** production endpoint */
        PRODUCTION,
        /** sandbox endpoint */
        SANDBOX
    }
    
    /** OAuth2 token endpoint */
    private static final Map<Endpoint, String> CAPTCHA_ENDPOINT_AUTH = Map.of(
            Endpoint.PRODUCTION, "https://oauth.piste.gouv.fr/api/oauth/token",
            Endpoint.SANDBOX, "https://sandbox-oauth.piste.gouv.fr/api/oauth/token"
            );
    
    /**
     * Endpoints de l'API : prod -> https://api.piste.gouv.fr/piste/captchetat/v2/ sandbox ->
     * https://sandbox-api.piste.gouv.fr/piste/captchetat/v2/
     */
    private static final Map<Endpoint, String> CAPTCHA_ENDPOINT_PISTE = Map.of(
            Endpoint.PRODUCTION, "https://api.piste.gouv.fr/piste/captchetat/v2/",
            Endpoint.SANDBOX, "https://sandbox-api.piste.gouv.fr/piste/captchetat/v2/");
       
    /** The endpoint */
    protected Endpoint _endpoint;
    
    private AbstractCacheManager _cacheManager;
    private CloseableHttpClient _httpClient;
    private JSONUtils _jsonUtils;
    
    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        _jsonUtils = (JSONUtils) smanager.lookup(JSONUtils.ROLE);
        _cacheManager = (AbstractCacheManager) smanager.lookup(AbstractCacheManager.ROLE);
    }
    
    /**
     * When the configuration is absent or no endpoint is set, this leaves the endpoint, the token
     * cache and the HTTP client all unset.
     */
    @Override
    public void initialize()
    {
        Config daltaliaConfig = Config.getInstance();
        // The configuration might not be available
        if (daltaliaConfig != null)
        {
            String endpoint = daltaliaConfig.getValue(CAPTCHA_ENDPOINT);
            if (StringUtils.isNotBlank(endpoint))
            {
                // The stored value is upper-cased before matching, so "sandbox" gives SANDBOX. Any
                // value other than the two enum names throws IllegalArgumentException here.
                _endpoint = Endpoint.valueOf(endpoint.toUpperCase());
                // Cached tokens expire after 50 minutes, so a new token is requested at most that
                // often for each client id and secret pair.
                Duration ttl = Duration.ofMinutes(50);
                // The v1 helper inherits the same cache id and runs this method too, so the cache
                // must only be created once.
                if (!_cacheManager.hasCache(CAPCHETAT_TOKEN_CACHE))
                {
                    _cacheManager.createMemoryCache(CAPCHETAT_TOKEN_CACHE,
                            new I18nizableText("plugin.captchetat", "PLUGINS_CAPTCHETAT_CACHE_TOKEN_LABEL"),
                            new I18nizableText("plugin.captchetat", "PLUGINS_CAPTCHETAT_CACHE_TOKEN_DESCRIPTION"),
                            true, ttl);
                }
                
                _httpClient = HttpUtils.createHttpClient(0, 20, false);
            }
        }
    }
    
    /**
     * Tokens are keyed by the (client id, client secret) pair, so changing either setting leads to
     * a fresh token request.
     */
    private Cache<Pair<String, String>, String> _getCache()
    {
        return this._cacheManager.get(CAPCHETAT_TOKEN_CACHE);
    }
    
    private String _getToken(final Pair<String, String> key)
    {
        // The remote token request only runs on a cache miss.
        return _getCache().get(key, this::_computeToken);
    }
    
    /**
     * Uses the OAuth2 client credentials grant with form-encoded parameters, requesting the scope
     * for the captcha API.
     */
    private String _computeToken(final Pair<String, String> key )
    {
        final String url = CAPTCHA_ENDPOINT_AUTH.get(_endpoint);
        final HttpPost httpPost = new HttpPost(url);
        // Redirects are disabled, so a redirect response ends up in the default branch as an
        // error.
        final RequestConfig config = RequestConfig.custom().setRedirectsEnabled(false).build();
        httpPost.setConfig(config);
        final List<NameValuePair> pairs = new ArrayList<>();
        pairs.add(new BasicNameValuePair("grant_type", "client_credentials"));
        pairs.add(new BasicNameValuePair("client_id", key.getLeft()));
        pairs.add(new BasicNameValuePair("client_secret", key.getRight()));
        pairs.add(new BasicNameValuePair("scope", "piste.captchetat"));

        try (UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(pairs))
        {
            httpPost.setEntity(formEntity);
            return _httpClient.execute(httpPost, response -> 
            {
                try (HttpEntity entity = response.getEntity())
                {
                    String responseString = EntityUtils.toString(entity, "UTF-8");
                    // The body is read before the status is checked, so it can be included in the
                    // error message.
                    switch (response.getCode())
                    {
                        case HttpStatus.SC_OK:
                            Map<String, Object> result = _jsonUtils.convertJsonToMap(responseString);
                            // The token is read from the "access_token" field of the JSON reply.
                            return (String) result.get("access_token");
                        case HttpStatus.SC_FORBIDDEN:
                            // Throwing an illegal state exception as it's not something we can recover
                            throw new IllegalStateException("The CMS back-office refused the connection");
                        default:
                            // Throwing an illegal state exception as it's not something we can recover
                            throw new IllegalStateException("The captchEtat token generator server returned an error " + response.getCode() + ": " + responseString);
                    }
                }
            });
        }
        catch (Exception e)
        {
            // Every failure, including the IllegalStateException thrown by the handler, reaches
            // the caller as a RuntimeException.
            throw new RuntimeException("Error during request, can't compute token", e);
        }
    }
    
    /**
     * Gets an OpenID Connect token to use CaptchEtat's captcha checker
     * @return a valid OpenID Connect token to use with CaptchEtat
     */
    public String getToken()
    {
        // Credentials are read from the configuration on each call, not at initialization.
        final Pair<String, String> key = Pair.of( (String) Config.getInstance().getValue(CAPTCHA_CLIENT_ID),
                        (String) Config.getInstance().getValue(CAPTCHA_CLIENT_SECRET) );
        
        return _getToken(key);
    }
    
    /**
     * Gets CaptchEtat's endpoint for all its services
     * @return the endpoint URL
     */
    public String getEndpoint()
    {
        return CAPTCHA_ENDPOINT_PISTE.get(_endpoint);
    }
    
    /**
     * Checks and invalidates a given captcha
     * @param uuid The id of the captcha to check
     * @param input The solution of the captcha to check
     * @return true if the captcha is valid.
     */
    public boolean checkAndInvalidateCaptcha(String uuid, String input)
    {
        // Endpoint URLs end with a slash, so the operation name can be appended directly.
        final String url = getEndpoint() + "valider-captcha";
        final HttpPost httpPost = new HttpPost(url);
        // This runs outside the try block, so a token failure propagates to the caller instead of
        // returning false.
        String token = getToken();
        
        // Bearer token
        httpPost.addHeader("Authorization", "Bearer " + token);
        httpPost.addHeader("accept", "application/json");
        httpPost.addHeader("Content-Type", "application/json");

        final RequestConfig config = RequestConfig.custom().setRedirectsEnabled(false).build();
        httpPost.setConfig(config);

        Map<String, Object> parameters = new HashMap<>();
        // The identifier field name comes from an overridable method: "uuid" here, "id" in the v1
        // helper.
        parameters.put(_getIdentifierParameterName(), uuid);
        parameters.put("code", input);
        
        String json = _jsonUtils.convertObjectToJson(parameters);

        try (HttpEntity jsonEntity = new StringEntity(json, ContentType.APPLICATION_JSON))
        {
            httpPost.setEntity(jsonEntity);
            return _httpClient.execute(httpPost, response -> 
            {
                switch (response.getCode()) 
                {
                    case HttpStatus.SC_OK:
                        try (HttpEntity entity = response.getEntity())
                        {
                            String responseString = EntityUtils.toString(entity, "UTF-8");
                            // BooleanUtils accepts "true", "yes", "on", "y" or "t", ignoring case.
                            // Any other body, such as a JSON object, counts as a failed check.
                            return BooleanUtils.toBoolean(responseString);
                        }
                    case HttpStatus.SC_FORBIDDEN:
                        // Throwing an illegal state exception as it's not something we can recover
                        throw new IllegalStateException("The CMS back-office refused the connection");
                    default:
                        // Throwing an illegal state exception as it's not something we can recover
                        throw new IllegalStateException("The captchEtat verification server returned an error");
                }
            });
        }
        catch (Exception e)
        {
            // Network errors and non-200 replies are logged and treated as a wrong answer, not
            // rethrown.
            getLogger().error("Error during request, can't verify captcha", e);
            return false;
        }
    }
    
    /**
     * Get the name of the identifier parameter name for CaptchEtat endpoints.
     * This will change depending on the version of captchetat
     * 
     * @return The name of the identifier parameter name
     */
    protected String _getIdentifierParameterName()
    {
        // Field name for the captcha identifier in the v2 API.
        return "uuid";
    }
}
