/*
 * Stand-in of the Daltalia platform: the reader that writes, as JSON, the object an action left in the request.
 */
package org.daltalia.core.cocoon;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.reading.AbstractReader;
import org.daltalia.core.util.JSONUtils;

/**
 * Writes the request attribute {@link #OBJECT_TO_READ} as JSON.
 */
public class JSonReader extends AbstractReader
{
    /** The request attribute holding the object to write */
    public static final String OBJECT_TO_READ = JSonReader.class.getName() + "$objectToRead";

    @Override
    public void generate() throws IOException
    {
        Object object = ObjectModelHelper.getRequest(objectModel).getAttribute(OBJECT_TO_READ);
        out.write(new JSONUtils().convertObjectToJson(object).getBytes(StandardCharsets.UTF_8));
        out.flush();
    }

    @Override
    public String getMimeType()
    {
        return "application/json";
    }
}
