package org.daltalia.plugins.gadgets;

import com.google.inject.Inject;

import java.util.concurrent.ExecutorService;

import org.apache.avalon.framework.context.Context;
import org.apache.cocoon.components.ContextHelper;
import org.apache.cocoon.environment.Request;
import org.apache.shindig.gadgets.GadgetContext;
import org.apache.shindig.gadgets.process.Processor;
import org.apache.shindig.gadgets.servlet.RpcException;
import org.apache.shindig.gadgets.uri.IframeUriManager;
import org.json.JSONObject;

/**
 * Extended to inject Daltalia Request object into threads.
 */
public class JsonRpcHandler extends org.apache.shindig.gadgets.servlet.JsonRpcHandler
{
    Context _context;
    DaltaliaContainerConfig _config;
    
    /**
     * Default constructor
     *
     * @param executor executor service to be used
     * @param processor processor to use
     * @param iframeUriManager UriManager to be used
     * @param context The cocoon context
     * @param config The ContainerConfig 
     */
    @Inject
    public JsonRpcHandler(ExecutorService executor, Processor processor, IframeUriManager iframeUriManager, Context context, DaltaliaContainerConfig config) {
        super(executor, processor, iframeUriManager);
        _context = context;
        _config = config;
    }
    
    /**
     * Every job is created as an DaltaliaJob, so each one carries the Cocoon request.
     */
    protected Job createNewJob(GadgetContext gadgetContext) 
    {
        return new DaltaliaJob(gadgetContext);
    }
    
    protected class DaltaliaJob extends Job {
        private Request _request;
        
        DaltaliaJob(GadgetContext gadgetContext) 
        {
            super(gadgetContext);
            // Captured on the thread that creates the job, then handed to the thread running
            // call() through _config._request.
            _request = ContextHelper.getRequest(_context);
        }

        @Override
        public JSONObject call() throws RpcException {
            // Set before super.call() so that DaltaliaContainerConfig can read the request on this
            // thread, and removed afterwards so a pooled thread does not keep it.
            _config._request.set(_request);
            JSONObject result = super.call();
            _config._request.remove();
            return result;
        }
    }
}
