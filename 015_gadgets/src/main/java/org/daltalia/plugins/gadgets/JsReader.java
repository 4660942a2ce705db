/*
 * Serves the JavaScript for gadget features through Cocoon, using Shindig's JsHandler and
 * JsUriManager from the Guice injector held by Init. It first rebuilds the absolute request URI so
 * JsUriManager can report whether the URI is versioned. It then gets the feature script from the
 * handler, may append a call to an onload callback named in the request, and writes the result as
 * UTF-8 with caching headers picked from that status. An empty result is reported as a missing
 * resource.
 */
package org.daltalia.plugins.gadgets;

import java.io.IOException;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.ResourceNotFoundException;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.reading.AbstractReader;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.shindig.common.servlet.HttpUtil;
import org.apache.shindig.common.uri.UriBuilder;
import org.apache.shindig.gadgets.GadgetException;
import org.apache.shindig.gadgets.servlet.JsHandler;
import org.apache.shindig.gadgets.uri.JsUriManager;
import org.apache.shindig.gadgets.uri.UriStatus;
import org.xml.sax.SAXException;

/**
 * JS reader used to render JS from Shindig JsHandler component.
 */
public class JsReader extends AbstractReader
{
    // Script calling the onload callback function, if defined
    private static final String __ONLOAD_JS_TPL = "(function() {var nm='%s';if (typeof window[nm]==='function') {window[nm]();}})();";
    // Valid callback function names
    private static final Pattern __ONLOAD_FN_PATTERN = Pattern.compile("[a-zA-Z0-9_]+");

    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        HttpServletRequest req = (HttpServletRequest) objectModel.get("httprequest");
        HttpServletResponse resp = (HttpServletResponse) objectModel.get("httpresponse");
        
        JsHandler jsHandler = Init.getGuiceInjector().getInstance(JsHandler.class);

        JsUriManager jsUriManager = Init.getGuiceInjector().getInstance(JsUriManager.class);
        UriStatus vstatus = null;

        try 
        {
            int serverPort = req.getServerPort();
            String scheme = req.getScheme().toLowerCase();
            UriBuilder builder = new UriBuilder();
            // The port is left out for default ports or a non-positive value: http on 80 gives
            // "host", while https on 8080 gives "host:8080".
            builder.setAuthority(req.getServerName() + ((serverPort == 80 && "http".equals(scheme) ||
                    serverPort == 443 && "https".equals(scheme)) ||
                    serverPort <= 0 ? "" : ":" + serverPort));
            // The %25 and %3A decoding below matches what DaltaliaJsHandler applies to feature
            // names, so the status check sees the same names the handler reads.
            String requestURI = ObjectModelHelper.getRequest(objectModel).getRequestURI();
            
            // Workaround to consider % and : decoded
            requestURI = requestURI.replaceAll("%25", "%").replaceAll("%3A", ":");
            
            builder.setPath(requestURI);
            builder.setQuery(req.getQueryString());
            builder.setScheme(scheme);

            vstatus = jsUriManager.processExternJsUri(builder.toUri()).getStatus();
        } 
        catch (GadgetException e) 
        {
            // A GadgetException from URI processing stops the request before any JS is fetched,
            // and its code is kept in the message.
            throw new ProcessingException("Unable to process JS URI : code " + e.getCode(), e);
        }

        JsHandler.JsHandlerResponse handlerResponse = jsHandler.getJsContent(req);
        StringBuilder jsData = handlerResponse.getJsData();
        boolean isProxyCacheable = handlerResponse.isProxyCacheable();
        
        // If we have an onload= parameter it's used as a callback function,
        // and the callback is inserted in the javascript file.
        String onloadStr = req.getParameter("onload");
        if (onloadStr != null) 
        {
            // Only letters, digits and underscores are accepted, so "init_2" passes while "a.b" or
            // "x()" raises an error; the accepted name becomes the window property the template
            // calls.
            if (!__ONLOAD_FN_PATTERN.matcher(onloadStr).matches())
            {
                throw new ProcessingException("Invalid onload callback specified : " + onloadStr);
            }
            
            jsData.append(String.format(__ONLOAD_JS_TPL, StringEscapeUtils.escapeJavaScript(onloadStr)));
        }
        
        // This check follows the onload append, so a valid onload parameter alone yields a
        // non-empty response even when the handler returned no JS.
        if (jsData.length() == 0) 
        {
            throw new ResourceNotFoundException("JS not found");
        } 
        else
        {
            // Statuses other than the three handled below fall to the default case and set no
            // caching headers here.
            switch (vstatus) {
                case VALID_VERSIONED:
                    // Versioned file: long-term caching
                    HttpUtil.setCachingHeaders(resp, /* public */ !isProxyCacheable);
                    break;
                case VALID_UNVERSIONED:
                    // Unversioned file: cache for 1 hour
                    HttpUtil.setCachingHeaders(resp, 3600, /* public */ !isProxyCacheable);
                    break;
                case INVALID_VERSION:
                    HttpUtil.setNoCache(resp);
                    break;
                default:
                    break;
            }
            byte[] response = jsData.toString().getBytes("UTF-8");

            out.write(response);
            out.flush();
        }
    }

    @Override
    public String getMimeType()
    {
        return "text/javascript; charset=utf-8";
    }
}
