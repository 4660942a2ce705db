package org.daltalia.plugins.captchetat.captcha.v1;

import java.util.Map;

/**
 * Helper to generate and validate captchas using captchEtat.
 * 
 * @deprecated this version is deprecated
 */
@Deprecated
public class CaptchEtatHelper extends org.daltalia.plugins.captchetat.captcha.CaptchEtatHelper
{
    /** Avalon role */
    public static final String ROLE = CaptchEtatHelper.class.getName();

    /** Endpoints de l'API : prod -> https://api.piste.gouv.fr/piste/captcha/ sandbox -> https://sandbox-api.piste.gouv.fr/piste/captcha/ */
    private static final Map<Endpoint, String> CAPTCHA_ENDPOINT_PISTE = Map.of(
            Endpoint.PRODUCTION, "https://api.piste.gouv.fr/piste/captcha/",
            Endpoint.SANDBOX, "https://sandbox-api.piste.gouv.fr/piste/captcha/");
    
    /**
     * The base method reads its own private map, so overriding is needed for the redeclared v1
     * URLs to be used. The base check method calls this method.
     */
    @Override
    public String getEndpoint()
    {
        return CAPTCHA_ENDPOINT_PISTE.get(_endpoint);
    };
    
    /**
     * Field name for the captcha identifier in the v1 API.
     */
    @Override
    protected String _getIdentifierParameterName()
    {
        return "id";
    }
}
