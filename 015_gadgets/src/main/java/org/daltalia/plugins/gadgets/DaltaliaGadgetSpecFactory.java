/*
 * Fetches gadget specifications for URIs starting with "cocoon:/" through the injected source
 * resolver instead of the network, and hands every other URI to the inherited Shindig fetch. Guice
 * builds the single instance and supplies the resolver along with the arguments the parent factory
 * needs. Content read from a resolved source goes to the inherited parse method.
 */
package org.daltalia.plugins.gadgets;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.google.inject.name.Named;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;

import org.apache.commons.io.IOUtils;
import org.apache.excalibur.source.Source;
import org.apache.excalibur.source.SourceResolver;
import org.apache.shindig.common.cache.CacheProvider;
import org.apache.shindig.common.xml.XmlException;
import org.apache.shindig.gadgets.AbstractSpecFactory;
import org.apache.shindig.gadgets.DefaultGadgetSpecFactory;
import org.apache.shindig.gadgets.GadgetException;
import org.apache.shindig.gadgets.http.RequestPipeline;
import org.apache.shindig.gadgets.spec.GadgetSpec;
import org.apache.shindig.gadgets.spec.SpecParserException;

/**
 * Extension to Shindig GadgetSpecFactory to support resolving URI with 'cocoon' protocol.
 */
@Singleton
public class DaltaliaGadgetSpecFactory extends DefaultGadgetSpecFactory 
{
    /**
     * Resolver injected through the constructor; fetchFromNetwork hands each source it resolves
     * back to it.
     */
    SourceResolver _resolver;
    
    /**
     * Constructor
     * @param pool The executor
     * @param pipeline The pipeline
     * @param cache The cache provider
     * @param refreshInterval The refresh interval
     * @param resolver The resolver
     */
    @Inject
    public DaltaliaGadgetSpecFactory(ExecutorService pool, RequestPipeline pipeline, CacheProvider cache, @Named("shindig.cache.xml.refreshInterval") long refreshInterval, SourceResolver resolver)
    {
        super(pool, pipeline, cache, refreshInterval);
        _resolver = resolver;
    }
    
    /**
     * Add support for 'cocoon' protocol
     */
    @Override
    protected GadgetSpec fetchFromNetwork(AbstractSpecFactory.Query query) throws AbstractSpecFactory.SpecRetrievalFailedException, GadgetException
    {
        if (query.getSpecUri().toString().startsWith("cocoon:/"))
        {
            Source src = null;
            InputStream is = null;
            try
            {
                src = _resolver.resolveURI(query.getSpecUri().toString());
                is = src.getInputStream();
                // The source is always decoded as UTF-8, whatever encoding the document itself
                // declares.
                String content = IOUtils.toString(is, "utf-8");
                
                return parse(content, query);
            }
            catch (XmlException e)
            {
                throw new SpecParserException(e);
            }
            catch (IOException e)
            {
                throw new GadgetException(GadgetException.Code.FAILED_TO_RETRIEVE_CONTENT, e);
            }
            finally
            {
                // Runs on success and on each failure, so the stream is closed and the source
                // returned to the resolver.
                IOUtils.closeQuietly(is);
                _resolver.release(src);
            }
        }
        
        return super.fetchFromNetwork(query);
    }
}
