/*
 * Renders a preview of one content by streaming the result of the internal _content.xml pipeline,
 * asked for the "abstract" metadata set, into this generator's own document. The inner output
 * passes through IgnoreRootHandler. The "default" workspace is forced while the pipeline runs, and
 * the previous workspace is restored afterwards.
 */
package org.daltalia.plugins.ugc.generators;

import java.io.IOException;

import org.daltalia.cms.repository.RequestAttributeWorkspaceSelector;
import org.daltalia.runtime.util.IgnoreRootHandler;
import org.apache.avalon.framework.service.ServiceException;
import org.apache.avalon.framework.service.ServiceManager;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.components.source.impl.SitemapSource;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.generation.ServiceableGenerator;
import org.apache.excalibur.source.SourceResolver;
import org.xml.sax.SAXException;

/**
 * Generates the preview of a content.
 */
public class PreviewGenerator extends ServiceableGenerator
{
    private SourceResolver _srcResolver;

    @Override
    public void service(ServiceManager smanager) throws ServiceException
    {
        super.service(smanager);
        _srcResolver = (SourceResolver) smanager.lookup(SourceResolver.ROLE);
    }

    @Override
    public void generate() throws IOException, SAXException, ProcessingException
    {
        Request request = ObjectModelHelper.getRequest(objectModel);
        // The caller's forced workspace, possibly null, is kept so the finally block can restore
        // it.
        String currentWorkspace = RequestAttributeWorkspaceSelector.getForcedWorkspace(request);

        // This generator opens and closes the document itself.
        contentHandler.startDocument();

        SitemapSource src = null;
        try
        {
            // force the "default" workspace
            RequestAttributeWorkspaceSelector.setForcedWorkspace(request, "default");

            String contentId = request.getParameter("contentId");

            // contentId is concatenated into the query as is. An absent parameter appears as the
            // text "null".
            String uri = "cocoon://_content.xml?contentId=" + contentId + "&metadataSetName=abstract";
            src = (SitemapSource) _srcResolver.resolveURI(uri);
            // The inner pipeline runs while the "default" workspace is still forced, because the
            // workspace is restored only in the finally block.
            src.toSAX(new IgnoreRootHandler(contentHandler));
        }
        finally
        {
            // restore workspace
            RequestAttributeWorkspaceSelector.setForcedWorkspace(request, currentWorkspace);

            // The source is released in the finally block, so it is freed even when rendering
            // throws.
            _srcResolver.release(src);
        }

        // endDocument is reached only when no exception escaped the try block.
        contentHandler.endDocument();
    }

}
