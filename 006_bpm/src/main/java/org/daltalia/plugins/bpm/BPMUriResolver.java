/*
 * Turns a "processId#attachmentName" reference into a URL for that workflow process attachment.
 * The container must call setPluginInfo, contextualize and service before resolve, which needs the
 * plugin name, request context, object resolver and prefix handler. resolve loads the process,
 * then its workflow by the id the process stores, picks a prefix (internal, absolute or relative
 * to the request's "site"), appends an encoded path, and adds an optional download parameter. The
 * image variants ignore their dimensions and delegate to resolve.
 */
package org.daltalia.plugins.bpm;

import java.util.HashMap;
import java.util.Map;

import org.daltalia.cms.transformation.ConsistencyChecker;
import org.daltalia.cms.transformation.URIResolver;
import org.daltalia.core.util.FilenameUtils;
import org.daltalia.core.util.URIUtils;
import org.daltalia.plugins.bpm.jcr.JCRWorkflow;
import org.daltalia.plugins.bpm.jcr.JCRWorkflowProcess;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.runtime.i18n.I18nizableText;
import org.daltalia.runtime.plugin.component.PluginAware;
import org.daltalia.web.URIPrefixHandler;
import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.context.Contextualizable;
import org.apache.avalon.framework.logger.AbstractLogEnabled;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.avalon.framework.service.Serviceable;
import org.apache.cocoon.components.ContextHelper;
import org.apache.cocoon.environment.Request;

/**
 * URI resolver for attachments of workflow processes
 */
public class BPMUriResolver extends AbstractLogEnabled implements URIResolver, Serviceable, PluginAware, Contextualizable
{
    /**
     * Plugin name from setPluginInfo; it becomes the path segment after "/_plugins/".
     */
    private String _pluginName;
    private DaltaliaObjectResolver _resolver;
    private URIPrefixHandler _prefixHandler;
    /**
     * Held so resolve can fetch the current request and read its "site" attribute.
     */
    private Context _context;
    
    @Override
    public void setPluginInfo(String pluginName, String featureName, String id)
    {
        _pluginName = pluginName;
    }
    
    @Override
    public void contextualize(Context context) throws ContextException
    {
        _context = context;
    }
    
    @Override
    public void service(ServiceManager manager) throws ServiceException
    {
        _resolver = (DaltaliaObjectResolver) manager.lookup(DaltaliaObjectResolver.ROLE);
        _prefixHandler = (URIPrefixHandler) manager.lookup(URIPrefixHandler.ROLE);
    }
    
    @Override
    public String getType()
    {
        return "bpm-attachment";
    }
    
    @Override
    public String resolve(String uri, boolean download, boolean absolute, boolean internal)
    {
        try
        {
            // uri is "<processId>#<attachmentName>"
            String[] uriSplit = uri.split("#");
            String processId = uriSplit[0];
            String attachmentName = uriSplit[1];
            
            JCRWorkflowProcess process = (JCRWorkflowProcess) _resolver.resolveById(processId);
            // The process holds only the workflow id, so a second lookup is needed; the workflow
            // name is a path segment.
            JCRWorkflow workflow = (JCRWorkflow) _resolver.resolveById(process.getWorkflow());
            
            Request request = ContextHelper.getRequest(_context);
            String siteName = (String) request.getAttribute("site");
            
            StringBuilder resultPath = new StringBuilder();
            if (internal)
            {
                resultPath.append("cocoon://");
            }
            else if (absolute)
            {
                resultPath.append(_prefixHandler.getAbsoluteUriPrefix(siteName));
            }
            else
            {
                resultPath.append(_prefixHandler.getUriPrefix(siteName));
            }
            // Example: plugin "bpm", workflow "wf", process "p1", attachment "doc.pdf" gives
            // prefix + "/_plugins/bpm/process/wf/p1/_attachments/doc.pdf", each name passed
            // through FilenameUtils.encodeName.
            resultPath.append("/_plugins/").append(_pluginName).append("/process")
                .append("/").append(FilenameUtils.encodeName(workflow.getName()))
                .append("/").append(FilenameUtils.encodeName(process.getName()))
                .append("/").append("_attachments")
                .append("/").append(FilenameUtils.encodeName(attachmentName));
            
            // Stays empty unless download is set, so only then does the URL carry download=true.
            Map<String, String> params = new HashMap<>();
            
            if (download)
            {
                params.put("download", "true");
            }
            
            return URIUtils.encodeURI(resultPath.toString(), params);
        }
        catch (Exception e)
        {
            // Every failure, including lookups, casts and the missing "#" case, reaches callers as
            // an unchecked IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
    
    @Override
    public String resolveImage(String uri, int height, int width, boolean download, boolean absolute, boolean internal)
    {
        // Height and width are unused; the URL equals resolve's.
        return resolve(uri, download, absolute, internal);
    }
    
    @Override
    public String resolveImageAsBase64(String uri, int height, int width)
    {
        // Returns the same URL as resolve with download, absolute and internal all off; the
        // dimensions are unused.
        return resolve(uri, false, false, false);
    }
    
    @Override
    public String resolveBoundedImage(String uri, int maxHeight, int maxWidth, boolean download, boolean absolute, boolean internal)
    {
        return resolve(uri, download, absolute, internal);
    }
    
    @Override
    public String resolveBoundedImageAsBase64(String uri, int maxHeight, int maxWidth)
    {
        return resolve(uri, false, false, false);
    }
    
    @Override
    public String resolveCroppedImage(String uri, int cropHeight, int cropWidth, boolean download, boolean absolute, boolean internal)
    {
        return resolve(uri, download, absolute, internal);
    }
    
    @Override
    public String resolveCroppedImageAsBase64(String uri, int cropHeight, int cropWidth)
    {
        return resolve(uri, false, false, false);
    }
    
    @Override
    public ConsistencyChecker.CHECK checkLink(String uri, boolean shortTest)
    {
        // Every link is reported SUCCESS without resolving anything.
        return ConsistencyChecker.CHECK.SUCCESS;
    }
    
    @Override
    public I18nizableText getLabel(String uri)
    {
        // The label keeps the uri up to and including its last "/": "a/b#c" gives "a/"; a uri
        // without "/" gives an empty label, since lastIndexOf returns -1.
        return new I18nizableText(uri.substring(0, uri.lastIndexOf("/") + 1));
    }

}
