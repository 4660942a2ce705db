package org.daltalia.plugins.gadgets;

import java.io.IOException;
import java.io.PrintWriter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import org.apache.cocoon.ProcessingException;
import org.apache.cocoon.reading.AbstractReader;
import org.apache.shindig.gadgets.GadgetException;
import org.apache.shindig.gadgets.servlet.MakeRequestHandler;
import org.xml.sax.SAXException;

/**
 * Reader corresponding to the Shindig MakeRequestServlet. It uses the same component
 * as the one used by the servlet, and takes care of offering the PrintWriter
 * instance so that the reader uses the Cocoon flow.
 */
public class MakeRequestReader extends AbstractReader 
{  
    @Override
    public void generate() throws IOException, SAXException, ProcessingException 
    { 
      HttpServletRequest request = (HttpServletRequest) objectModel.get("httprequest");
      HttpServletResponse response = (HttpServletResponse) objectModel.get("httpresponse");
      
      MakeRequestHandler makeRequestHandler = Init.getGuiceInjector().getInstance(MakeRequestHandler.class);

      try 
      {
          // PrintWriter(OutputStream) buffers internally, so the handler's text reaches the
          // reader's out stream only when flushed.
          PrintWriter pw = new PrintWriter(out);
          makeRequestHandler.fetch(request, new HttpResponseWrapper(response, pw));
          // Without this flush, buffered output would never reach out.
          pw.flush();
      } 
      catch (GadgetException e) 
      {
        throw new ProcessingException("Unable to make request", e);
      } 
    }
    
    /**
     * Wrapper for the response, added to return the PrintWriter coming from
     * the Cocoon framework. This is used to inject this PrintWriter in the
     * servlet code that traditionally uses the response to access the output
     * stream.
     */
    class HttpResponseWrapper extends HttpServletResponseWrapper
    {
        private PrintWriter _pw;
        
        public HttpResponseWrapper(HttpServletResponse response, PrintWriter pw)
        {
            super(response);
            _pw = pw;
        }
        
        /**
         * Only getWriter is redirected. getOutputStream still goes to the wrapped response.
         */
        @Override
        public PrintWriter getWriter() throws IOException
        {
            return _pw;
        }
    }
}
