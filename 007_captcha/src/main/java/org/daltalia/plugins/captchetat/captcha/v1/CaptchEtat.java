/*
 * Keeps the deprecated v1 captchEtat variant. It reuses the parent's check logic but wires in the
 * v1 helper, which targets the older API and sends the identifier as "id". It also returns its own
 * label and a single v1 URL pattern.
 */
package org.daltalia.plugins.captchetat.captcha.v1;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.daltalia.runtime.i18n.I18nizableText;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;

/**
 * Implementation the Captchetat Captcha.
 * 
 * @deprecated this version is deprecated
 */
@Deprecated
public class CaptchEtat extends org.daltalia.plugins.captchetat.captcha.CaptchEtat
{
    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        // CaptchEtatHelper.ROLE resolves to the v1 class in this package. The inherited check
        // therefore calls the v1 overrides through the parent-typed field.
        _captchEtatHelper = (org.daltalia.plugins.captchetat.captcha.CaptchEtatHelper) manager.lookup(CaptchEtatHelper.ROLE);
    }
    
    @Override
    public I18nizableText getLabel()
    {
        return new I18nizableText("plugin.captchetat", "PLUGINS_CAPTCHETAT_CONFIG_TYPE_CAPTCHETAT_V1");
    }
    
    @Override
    public List<Pattern> getUsedUrlPatterns()
    {
        // Only the v1 endpoint path is listed. The parent's captcha.html pattern is not included.
        return Arrays.asList(
                Pattern.compile("^plugins/captchetat/v1/simple-captcha-endpoint")
            );
    }
}
