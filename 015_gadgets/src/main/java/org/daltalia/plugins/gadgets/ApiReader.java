package org.daltalia.plugins.gadgets;

import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.google.inject.name.Names;

import java.io.IOException;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.avalon.framework.activity.Initializable;
import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.reading.AbstractReader;
import org.apache.shindig.auth.AuthInfo;
import org.apache.shindig.auth.SecurityToken;
import org.apache.shindig.config.ContainerConfig;
import org.apache.shindig.protocol.HandlerRegistry;
import org.apache.shindig.protocol.ResponseItem;
import org.apache.shindig.protocol.conversion.BeanConverter;
import org.apache.shindig.protocol.conversion.BeanJsonConverter;

/**
 * Abstract implementation of a JSON and XML API implementation of Shindig. 
 */
public abstract class ApiReader extends AbstractReader implements Initializable
{    
    /**
     * Name of the handlers parameter.
     */
    public static final String HANDLERS_PARAM = "handlers";

    /**
     * Default key for request handlers
     */
    public static final Key<Set<Object>> DEFAULT_HANDLER_KEY = Key.get(new TypeLiteral<Set<Object>>() {},
            Names.named("org.apache.shindig.protocol.handlers"));

    /**
     * HTTP parameter used to specify the response format, valid values are 'json'
     * for application/json and 'atom' for application/atom+xml.
     */
    protected static final String FORMAT_PARAM = "format";

    /**
     * Valid value for format parameter
     */
    protected static final String JSON_FORMAT = "json";
    /**
     * Format values for the XML and Atom converters held below.
     */
    protected static final String ATOM_FORMAT = "atom";
    protected static final String XML_FORMAT = "xml";

    /**
     * Default encoding used for all responses.
     */
    protected static final String DEFAULT_ENCODING = "UTF-8";

    /**
     * These fields are filled only in initialize() and are null before it runs.
     */
    protected HandlerRegistry _dispatcher;
    
    protected BeanJsonConverter _jsonConverter;
    protected BeanConverter _xmlConverter;
    protected BeanConverter _atomConverter;
    
    protected ContainerConfig _containerConfig;
    
    @Override
    public void initialize() throws Exception
    {
        // Needs Init.init() to have built the injector first. Otherwise getGuiceInjector() returns
        // null and this line throws NullPointerException.
        _dispatcher = Init.getGuiceInjector().getInstance(HandlerRegistry.class);
        _containerConfig = Init.getGuiceInjector().getInstance(ContainerConfig.class);
        // The cast requires the binding named "shindig.bean.converter.json" to be a
        // BeanJsonConverter. Any other type fails initialization with ClassCastException.
        _jsonConverter = (BeanJsonConverter) Init.getGuiceInjector().getInstance(Key.get(new TypeLiteral<BeanConverter>() {}, Names.named("shindig.bean.converter.json")));
        _xmlConverter = (BeanConverter) Init.getGuiceInjector().getInstance(Key.get(new TypeLiteral<BeanConverter>() {}, Names.named("shindig.bean.converter.xml")));
        _atomConverter = (BeanConverter) Init.getGuiceInjector().getInstance(Key.get(new TypeLiteral<BeanConverter>() {}, Names.named("shindig.bean.converter.atom")));
    }
    
    /**
     * Extracts the security token from the HttpServletRequest.
     *
     * @param servletRequest
     *          the servletRequest to extract info from
     * @return a valid security token
     */
    protected SecurityToken getSecurityToken(HttpServletRequest servletRequest)
    {
      return new AuthInfo(servletRequest).getSecurityToken();
    }

    /**
     * Send an error to the requester
     *
     * @param servletResponse
     *          the HttpServletResponse for this request
     * @param error
     *          the error to report
     */
    protected abstract void sendError(HttpServletResponse servletResponse, ResponseItem error) throws IOException;

    /**
     * Reports HTTP 401 through the subclass's sendError.
     */
    protected void sendSecurityError(HttpServletResponse servletResponse)
      throws IOException {
      sendError(servletResponse,
          new ResponseItem(HttpServletResponse.SC_UNAUTHORIZED,
              "The request did not have a proper security token "
              + "nor oauth message and unauthenticated requests are not allowed"));
    }
    
    /**
     * Get the response item from a future
     * @param response The future
     * @return The response item
     * @throws ProcessingException If an error occurs
     */
    protected ResponseItem getResponseItem(Future<?> response) throws ProcessingException 
    {
        try 
        {
            // A null future, or one that completes with null, produces an empty map as data, so
            // the result is never a null item.
            Object data = response != null ? response.get() : null;

            return new ResponseItem(data != null ? data : Collections.emptyMap());
        } 
        catch (InterruptedException ie) 
        {
            throw new ProcessingException("Unable to get response item", ie);
        } 
        catch (ExecutionException ee) 
        {
            // The cause is unwrapped so the handler's own exception is reported, not the
            // ExecutionException wrapper.
            throw new ProcessingException("Unable to get response item", ee.getCause());
        }
    }
}
