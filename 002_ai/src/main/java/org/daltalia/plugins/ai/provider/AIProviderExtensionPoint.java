package org.daltalia.plugins.ai.provider;

import org.daltalia.runtime.plugin.component.AbstractThreadSafeComponentExtensionPoint;

/**
 * Extension point for the different possible AI providers
 */
public class AIProviderExtensionPoint extends AbstractThreadSafeComponentExtensionPoint<AIProvider>
{
    /** The role of the component */
    public static final String ROLE = AIProviderExtensionPoint.class.getName();

}
