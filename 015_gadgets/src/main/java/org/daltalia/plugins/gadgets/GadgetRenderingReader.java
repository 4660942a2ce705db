/*
 * Writes the HTML produced by GadgetRenderingAction, reading the PostGadgetRenderingParams that
 * the action stored as a request attribute, so that action must run first. A successful render is
 * sent with caching headers chosen from the URI status and the request. An error render is sent
 * with the renderer's HTTP status and an HTML-escaped message. Any other status, such as a
 * redirect, writes nothing.
 */
package org.daltalia.plugins.gadgets;

import java.io.IOException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.reading.AbstractReader;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.shindig.common.servlet.HttpUtil;
import org.apache.shindig.gadgets.uri.UriCommon;
import org.apache.shindig.gadgets.uri.UriStatus;
import org.xml.sax.SAXException;

/**
 * Reader corresponding to GadgetRenderingAction. 
 * Writes the rendering results computed by the action (out is issued by the Reader).
 */
public class GadgetRenderingReader extends AbstractReader 
{
    /** Default caching time in seconds, used when no valid refresh parameter is given */
    public static final int DEFAULT_CACHE_TTL = 5 * 60;
    
    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        HttpServletRequest req = (HttpServletRequest) objectModel.get("httprequest");
        PostGadgetRenderingParams params = (PostGadgetRenderingParams) req.getAttribute("shindig.PostGadgetRenderingParams");

        switch (params.getResults().getStatus()) 
        {
            case OK:
                _onOkRenderingResultsStatus(params);
                break;
            case ERROR:
                _onErrorRenderingResultsStatus(params);
                break;
            default:
        }
    }

    private void _onOkRenderingResultsStatus(PostGadgetRenderingParams params) throws IOException
    {
        UriStatus urlStatus = params.getUrlStatus();
        HttpServletResponse resp = params.getResponse();
        
        // Caching is disabled when the context asks to ignore the cache or the URI carries a wrong
        // version; otherwise a versioned URI gets public caching without an explicit lifetime.
        if (params.getContext().getIgnoreCache() || urlStatus == UriStatus.INVALID_VERSION) 
        {
            HttpUtil.setCachingHeaders(resp, 0 /* No cache */);
        } 
        else if (urlStatus == UriStatus.VALID_VERSIONED) 
        {
            HttpUtil.setCachingHeaders(resp, true /* Public */);
        } 
        else
        {
            // Unversioned case: the refresh parameter sets the lifetime in seconds, e.g.
            // refresh=60 gives 60, while an absent, empty or non-numeric value such as "abc" keeps
            // the 300 default.
            int ttl = DEFAULT_CACHE_TTL;
            String ttlStr = params.getRequest().getParameter(UriCommon.Param.REFRESH.getKey());
            if (!StringUtils.isEmpty(ttlStr)) 
            {
                try 
                {
                    ttl = Integer.parseInt(ttlStr);
                }
                catch (NumberFormatException nfe) 
                {
                    getLogger().info("Bad TTL value '" + ttlStr + "' was ignored");
                }
            }
            HttpUtil.setCachingHeaders(resp, ttl, true /* Public */);
        }

        out.write(params.getResults().getContent().getBytes("UTF-8"));
        out.flush();
    }
    
    private void _onErrorRenderingResultsStatus(PostGadgetRenderingParams params) throws IOException
    {
        HttpServletResponse resp = params.getResponse();
        resp.setStatus(params.getResults().getHttpStatusCode());
        // The error message is HTML-escaped before writing because the response is served as
        // text/html.
        out.write(StringEscapeUtils.escapeHtml(params.getResults().getErrorMessage()).getBytes("UTF-8"));
        out.flush();
    }

    @Override
    public String getMimeType()
    {
        return "text/html";
    }
}
