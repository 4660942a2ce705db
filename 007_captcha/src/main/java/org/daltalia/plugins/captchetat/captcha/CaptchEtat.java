/*
 * Checks captchas with the captchEtat service by adapting AbstractCaptcha to a CaptchEtatHelper,
 * which the service manager supplies. checkAndInvalidateCaptcha rejects empty input locally and
 * passes everything else to the helper's remote check. The other methods return fixed i18n keys
 * and URL patterns. service must run before any check, because it is the only place the helper
 * field is set.
 */
package org.daltalia.plugins.captchetat.captcha;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.daltalia.core.captcha.AbstractCaptcha;
import org.daltalia.runtime.i18n.I18nizableText;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.commons.lang3.StringUtils;

/**
 * Implementation the Captchetat Captcha.
 */
public class CaptchEtat extends AbstractCaptcha implements Serviceable
{
    
    /** The captchetat helper. */
    protected CaptchEtatHelper _captchEtatHelper;
    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _captchEtatHelper = (CaptchEtatHelper) manager.lookup(CaptchEtatHelper.ROLE);
    }
    @Override
    public boolean checkAndInvalidateCaptcha(String key, String value)
    {
        // A null or empty key or value returns false without reaching the helper, so no token
        // request and no HTTP call is made.
        if (StringUtils.isEmpty(key) || StringUtils.isEmpty(value))
        {
            return false;
        }
        
        // The helper sends the pair to the remote validation endpoint. On a request error it logs
        // and returns false rather than throwing.
        return _captchEtatHelper.checkAndInvalidateCaptcha(key, value);
    }
    
    @Override
    public I18nizableText getLabel()
    {
        return new I18nizableText("plugin.captchetat", "PLUGINS_CAPTCHETAT_CONFIG_TYPE_CAPTCHETAT");
    }

    @Override
    public I18nizableText getLoginFailedBecauseCaptchaFailedLabel()
    {
        return new I18nizableText("plugin.captchetat", "PLUGINS_CAPTCHETAT_LOGIN_SCREEN_FORM_FAILED_WITH_CAPTCHA_CaptchEtat");
    }

    @Override
    public I18nizableText getLoginFailedBecauseTooManyAttemptLabel()
    {
        return new I18nizableText("plugin.captchetat", "PLUGINS_CAPTCHETAT_LOGIN_SCREEN_FORM_FAILED_MANY_TIME_CaptchEtat");
    }

    @Override
    public List<Pattern> getUsedUrlPatterns()
    {
        // Each pattern is anchored only at the start, so longer paths that begin with these
        // prefixes also match.
        return Arrays.asList(
                Pattern.compile("^plugins/captchetat/simple-captcha-endpoint"),
                Pattern.compile("^plugins/captchetat/captcha.html")
            );
    }
}
