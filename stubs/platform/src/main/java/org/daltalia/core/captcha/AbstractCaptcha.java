/*
 * Stand-in of the Daltalia platform: a captcha type of the platform's captcha framework.
 */
package org.daltalia.core.captcha;

import java.util.List;
import java.util.regex.Pattern;

import org.daltalia.runtime.i18n.I18nizableText;

/**
 * A captcha type.
 */
public abstract class AbstractCaptcha
{
    /**
     * Checks an answer; the captcha cannot be used again.
     * @param key the captcha's key
     * @param value the answer
     * @return true if the answer is right
     */
    public abstract boolean checkAndInvalidateCaptcha(String key, String value);

    /**
     * @return the label of the type
     */
    public abstract I18nizableText getLabel();

    /**
     * @return the login screen's message when the captcha failed
     */
    public abstract I18nizableText getLoginFailedBecauseCaptchaFailedLabel();

    /**
     * @return the login screen's message after too many attempts
     */
    public abstract I18nizableText getLoginFailedBecauseTooManyAttemptLabel();

    /**
     * @return the patterns of the URLs that the captcha's widget needs
     */
    public abstract List<Pattern> getUsedUrlPatterns();
}
