/*
 * Cocoon action that runs Shindig's rendering step for a gadget request and leaves the outcome for
 * GadgetRenderingReader. It validates the iframe URI, renders the gadget from the HTTP request,
 * and asks Cocoon for a redirect when the renderer demands one. It stores a
 * PostGadgetRenderingParams under the request attribute "shindig.PostGadgetRenderingParams", which
 * the reader later reads, so this action must run before the reader in the same request.
 */
package org.daltalia.plugins.gadgets;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.acting.AbstractAction;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.SourceResolver;
import org.apache.shindig.common.uri.UriBuilder;
import org.apache.shindig.gadgets.GadgetContext;
import org.apache.shindig.gadgets.render.Renderer;
import org.apache.shindig.gadgets.render.RenderingResults;
import org.apache.shindig.gadgets.servlet.HttpGadgetContext;
import org.apache.shindig.gadgets.uri.IframeUriManager;
import org.apache.shindig.gadgets.uri.UriStatus;

/**
 * This action computes gadget rendering params.
 * Results are available as a request attribute 'shindig.PostGadgetRenderingParams'.
 * For more information see {@link PostGadgetRenderingParams}.
 */
public class GadgetRenderingAction extends AbstractAction
{
    @Override
    public Map act(Redirector redirector, SourceResolver sreol, Map objectModel, String source, Parameters param) throws Exception 
    {
        HttpServletRequest req = (HttpServletRequest) objectModel.get("httprequest");
        HttpServletResponse resp = (HttpServletResponse) objectModel.get("httpresponse");
    
        IframeUriManager iframeUriManager = Init.getGuiceInjector().getInstance(IframeUriManager.class);
        Renderer renderer = Init.getGuiceInjector().getInstance(Renderer.class);
                
        // The URI status is only recorded here; the reader later uses it to choose caching
        // headers.
        UriStatus urlStatus = iframeUriManager.validateRenderingUri(new UriBuilder(req).toUri());
        // Any request carrying the X-shindig-dos header, whatever its value, is rejected before
        // rendering.
        if (req.getHeader("X-shindig-dos") != null) 
        {
            throw new ProcessingException("Invalid request");
        }

        GadgetContext context = new HttpGadgetContext(req);
        RenderingResults results = renderer.render(context);
        PostGadgetRenderingParams params = new PostGadgetRenderingParams(req, resp, urlStatus, context, results);
        
        if (params.getResults().getStatus() == RenderingResults.Status.MUST_REDIRECT) 
        {
            // The redirect does not end the action: the params are still stored and the empty map
            // is returned.
            redirector.redirect(false, params.getResults().getRedirect().toString());   
        }
        
        req.setAttribute("shindig.PostGadgetRenderingParams", params);
        
        return EMPTY_MAP;
    }
}
