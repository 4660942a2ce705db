package org.daltalia.plugins.odfsync.apogee.ws;

import org.daltalia.plugins.odfsync.apogee.ws.structure.AbstractApogeeStructure;
import org.daltalia.runtime.plugin.component.AbstractThreadSafeComponentExtensionPoint;

/**
 * An extension point for the component handling exporting to apogee.
 * Components of this EP will be {@link AbstractApogeeStructure}.
 */
public class ApogeeExportExtensionPoint extends AbstractThreadSafeComponentExtensionPoint<AbstractApogeeStructure>
{
    /** The role */
    public static final String ROLE = ApogeeExportExtensionPoint.class.getName();
}
