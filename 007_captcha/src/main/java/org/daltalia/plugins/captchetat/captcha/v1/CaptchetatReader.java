/*
 * Overrides only service, so the inherited reader logic uses the v1 helper, registered under its
 * own role.
 */
package org.daltalia.plugins.captchetat.captcha.v1;

import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;

/**
 * Reader for captchetat
 * 
 * @deprecated this version is deprecated
 */
@Deprecated
public class CaptchetatReader extends org.daltalia.plugins.captchetat.captcha.CaptchetatReader
{
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        // Stores the v1 helper in the inherited field, which the parent reader then uses.
        _captchEtatHelper = (CaptchEtatHelper) manager.lookup(CaptchEtatHelper.ROLE);
    }
}
