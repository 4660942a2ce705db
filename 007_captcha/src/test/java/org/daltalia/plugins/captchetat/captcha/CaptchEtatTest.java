/*
 * Runs a local stub captcha server and a host configured to reach it, then drives the default and
 * v1 captcha readers and checkAndInvalidateCaptcha through host commands. The tests check four
 * things: a wrong answer fails; a right answer passes only once; a captcha is accepted only by the
 * version that produced it; an empty key or value is refused without any token being issued. The
 * stub also counts issued tokens, so the tests can check that checks reuse one token.
 */
package org.daltalia.plugins.captchetat.captcha;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.daltalia.runtime.start.Host;
import org.daltalia.stubs.captchetat.CaptchetatServer;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class CaptchEtatTest
{
    private static final String PACKAGE = "org.daltalia.plugins.captchetat.captcha.";

    private CaptchetatServer _server;
    private Host _host;

    @BeforeEach
    void start() throws Exception
    {
        // Port 0 lets the stub choose a free port, which is passed to the host in
        // daltalia.http.route.
        _server = new CaptchetatServer(0);
        _host = Host.start(Map.of("daltalia.http.route", "127.0.0.1:" + _server.getPort(), "captchetat.endpoint", "sandbox",
                                  "captchetat.client_id", "client", "captchetat.client_secret", "secret"));
    }

    @AfterEach
    void stop()
    {
        _server.stop();
    }

    /* Asks the reader of a version for a new captcha, then for its code. */
    private String[] newCaptcha(String version) throws Exception
    {
        String html = _host.execute("generate " + PACKAGE + version + "CaptchetatReader get=html");
        assertTrue(html.startsWith("content-type: text/html"), html);
        Matcher id = Pattern.compile("data-id=\"([^\"]+)\"").matcher(html);
        assertTrue(id.find(), html);
        // The first line of the image reply is dropped, as the html reply starts with a
        // content-type line. The rest is kept as the captcha's answer.
        String image = _host.execute("generate " + PACKAGE + version + "CaptchetatReader get=image t=" + id.group(1));
        return new String[] {id.group(1), image.substring(image.indexOf('\n') + 1)};
    }

    private String check(String version, String key, String value) throws Exception
    {
        return _host.execute("call " + PACKAGE + version + "CaptchEtat checkAndInvalidateCaptcha '[\"" + key + "\", \"" + value + "\"]'");
    }

    @Test
    void rightAnswerChecksOnceWithOneToken() throws Exception
    {
        String[] captcha = newCaptcha("");
        assertEquals("false", check("", captcha[0], "wrong"));
        captcha = newCaptcha("");
        assertEquals("true", check("", captcha[0], captcha[1]));
        // A second check of the same right answer fails, so a successful check uses the captcha
        // up.
        assertEquals("false", check("", captcha[0], captcha[1]));
        // Two captchas and three checks led to a single issued token, so it is reused rather than
        // requested each time.
        assertEquals(1, _server.getTokensIssued());
    }

    @Test
    void versionOneChecksThroughItsOwnEndpointAndField() throws Exception
    {
        String[] captcha = newCaptcha("v1.");
        // A v1 captcha checked through the default version fails even with its right answer.
        assertEquals("false", check("", captcha[0], captcha[1]));
        captcha = newCaptcha("v1.");
        assertEquals("true", check("v1.", captcha[0], captcha[1]));
    }

    @Test
    void emptyKeyOrValueIsRefusedWithoutAnyCall() throws Exception
    {
        assertEquals("false", check("", "", "123456"));
        assertEquals("false", check("v1.", "some-id", ""));
        assertEquals(0, _server.getTokensIssued());
    }
}
