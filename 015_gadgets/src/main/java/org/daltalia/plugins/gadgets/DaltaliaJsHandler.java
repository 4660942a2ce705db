package org.daltalia.plugins.gadgets;

import com.google.common.collect.ImmutableSet;
import com.google.inject.Inject;

import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.shindig.config.ContainerConfig;
import org.apache.shindig.gadgets.config.ConfigContributor;
import org.apache.shindig.gadgets.features.FeatureRegistry;
import org.apache.shindig.gadgets.servlet.JsHandler;

/**
 * JavaScript handler for Daltalia, updated to fix non encoded JS resources.
 */
public class DaltaliaJsHandler extends JsHandler
{
    /**
     * Creates a new instance of this class, with the given config and
     * feature registry.
     * 
     * @param reg
     *          The FeatureRegistry.
     * @param containerConf
     *          The ContainerConfig.
     * @param jsConfigContributor
     *          Contributor of <script> config snippets
     */
    @Inject
    public DaltaliaJsHandler(FeatureRegistry reg, ContainerConfig containerConf,
            Map<String, ConfigContributor> jsConfigContributor)
    {
      super(reg, containerConf, jsConfigContributor);
    }
    
    @Override
    protected Set<String> getFeaturesNeeded(HttpServletRequest req) 
    {
        String uri = req.getRequestURI();
        // Keeps only the last path segment, e.g. "/js/core:rpc.js" gives "core:rpc.js".
        String resourceName = uri.substring(uri.lastIndexOf('/') + 1);
        if (resourceName.endsWith(".js")) 
        {
            // Drops the ".js" suffix and then decodes the escapes, so "core%3Arpc.js" becomes
            // "core:rpc".
            resourceName =
                resourceName.substring(0, 
                        resourceName.length() - ".js".length());
            
            // Workaround to consider % and : decoded
            resourceName = resourceName.replaceAll("%25", "%").replaceAll("%3A", ":");
        }

        // Feature names are separated by colons, so "core:rpc" yields {core, rpc}.
        // StringUtils.split skips empty tokens, so "a::b" gives {a, b} and an empty name gives an
        // empty set.
        Set<String> needed =
          ImmutableSet.copyOf(StringUtils.split(resourceName, ':'));

        return needed;
      }
}
