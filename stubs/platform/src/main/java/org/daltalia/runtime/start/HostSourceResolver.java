/*
 * Stand-in of the Daltalia platform: the source resolver that the start hands to actions and generators.
 * "context://" names a file of the web application's folder (host setting daltalia.context, by default
 * the working folder); "file:" URIs and plain paths name files.
 */
package org.daltalia.runtime.start;

import java.io.File;
import java.io.IOException;
import java.util.Map;

import org.apache.cocoon.environment.SourceResolver;
import org.apache.excalibur.source.Source;
import org.apache.excalibur.source.impl.FileSource;

/**
 * Resolves the URIs of files.
 */
public class HostSourceResolver implements SourceResolver
{
    private final File _context;

    /**
     * @param context the web application's folder
     */
    public HostSourceResolver(File context)
    {
        _context = context;
    }

    public Source resolveURI(String location) throws IOException
    {
        return resolveURI(location, null, null);
    }

    public Source resolveURI(String location, String base, Map parameters) throws IOException
    {
        if (location.startsWith("context://"))
        {
            return new FileSource("file", new File(_context, location.substring(10)));
        }
        return location.startsWith("file:") ? new FileSource(location) : new FileSource("file", new File(location));
    }

    public void release(Source source)
    {
        // Nothing to release.
    }

    public org.apache.cocoon.environment.Source resolve(String systemID)
    {
        throw new UnsupportedOperationException("Deprecated Cocoon sources are not resolved: " + systemID);
    }
}
