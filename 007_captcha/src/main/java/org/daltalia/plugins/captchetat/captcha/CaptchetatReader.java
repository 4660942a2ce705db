/*
 * Forwards the captcha widget's request to the helper's endpoint at simple-captcha-endpoint,
 * copying every request parameter into the query and sending the helper's token as a bearer
 * header. The answer's body and content type become this reader's output. getMimeType and generate
 * both call _fetch, which makes the remote call only once and keeps the answer in fields until
 * recycle clears them. That way the MIME type can be asked for before generation without a second
 * request.
 */
package org.daltalia.plugins.captchetat.captcha;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.reading.AbstractReader;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.daltalia.core.util.HttpUtils;

/**
 * Serves the captcha widget: forwards the widget's request to CaptchEtat's simple-captcha-endpoint with
 * the cached token, and writes back the body and the content type it answers.
 */
public class CaptchetatReader extends AbstractReader implements Serviceable
{
    /** The captchetat helper. */
    protected CaptchEtatHelper _captchEtatHelper;

    /**
     * Answer of the remote endpoint for the current request; null means it has not been fetched
     * yet.
     */
    private byte[] _body;
    private String _contentType;

    public void service(ServiceManager manager) throws ServiceException
    {
        _captchEtatHelper = (CaptchEtatHelper) manager.lookup(CaptchEtatHelper.ROLE);
    }

    @Override
    public String getMimeType()
    {
        _fetch();
        return _contentType;
    }

    public void generate() throws IOException, ProcessingException
    {
        _fetch();
        out.write(_body);
        out.flush();
    }

    private void _fetch()
    {
        // Whichever of getMimeType or generate runs first makes the remote call, and the other
        // reuses the stored body and type.
        if (_body != null)
        {
            return;
        }
        Request request = ObjectModelHelper.getRequest(objectModel);
        StringBuilder query = new StringBuilder();
        for (Object name : Collections.list(request.getParameterNames()))
        {
            for (String value : request.getParameterValues((String) name))
            {
                // Each name and value is URL-encoded as UTF-8, and a multi-valued parameter is
                // repeated. For example, parameters get=image and t=x7 give "?get=image&t=x7", or
                // an empty query when there are none.
                query.append(query.length() == 0 ? "?" : "&").append(URLEncoder.encode((String) name, StandardCharsets.UTF_8))
                     .append('=').append(URLEncoder.encode(value, StandardCharsets.UTF_8));
            }
        }
        // The path is appended to the endpoint as it stands, with no separator added between them.
        HttpGet httpGet = new HttpGet(_captchEtatHelper.getEndpoint() + "simple-captcha-endpoint" + query);
        httpGet.addHeader("Authorization", "Bearer " + _captchEtatHelper.getToken());
        try (CloseableHttpClient httpClient = HttpUtils.createHttpClient(0, 20, false))
        {
            httpClient.execute(httpGet, response ->
            {
                // Any status other than 200 throws before either field is set, so _body stays null
                // and a later call fetches again.
                if (response.getCode() != HttpStatus.SC_OK)
                {
                    throw new IllegalStateException("The captchEtat endpoint returned an error " + response.getCode());
                }
                _contentType = response.getEntity().getContentType();
                _body = EntityUtils.toByteArray(response.getEntity());
                return null;
            });
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Error during request, can't get the captcha", e);
        }
    }

    @Override
    public void recycle()
    {
        super.recycle();
        // Clearing the answer makes the next use of a recycled reader fetch again instead of
        // serving the previous captcha.
        _body = null;
        _contentType = null;
    }
}
