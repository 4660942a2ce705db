/*
 * Stand-in of the Daltalia platform: the platform's home folder, named by the host setting daltalia.home.
 */
package org.daltalia.runtime.util;

import java.io.File;

import org.daltalia.runtime.start.Host;

/**
 * The folders of the platform's home.
 */
public final class DaltaliaHomeHelper
{
    private DaltaliaHomeHelper()
    {
        // static
    }

    /**
     * @return the home folder, created if missing
     */
    public static File getDaltaliaHome()
    {
        String home = Host.getCurrent().getSettings().get("daltalia.home");
        File folder = new File(home != null ? home : System.getProperty("java.io.tmpdir") + "/daltalia-home");
        folder.mkdirs();
        return folder;
    }

    /**
     * @return the config folder of the home, created if missing
     */
    public static File getDaltaliaHomeConfig()
    {
        File folder = new File(getDaltaliaHome(), "config");
        folder.mkdirs();
        return folder;
    }
}
