/*
 * Stand-in of the Daltalia platform: the HTTP clients of the platform. When the host setting daltalia.http.route
 * (host:port) is set, every request of these clients goes to that address on plain HTTP, whatever host
 * its URL names, so that runs and tests reach the stand-ins of remote services on this machine.
 */
package org.daltalia.core.util;

import java.util.concurrent.TimeUnit;

import org.apache.hc.client5.http.HttpRoute;
import org.apache.hc.client5.http.config.RequestConfig;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClientBuilder;
import org.apache.hc.core5.http.HttpHost;
import org.daltalia.runtime.start.Host;

/**
 * HTTP clients.
 */
public final class HttpUtils
{
    private HttpUtils()
    {
        // static
    }

    /**
     * @param maxRetries how many times a failed request is sent again
     * @param timeoutSeconds the connection and response timeout
     * @param ignoreSsl whether certificates are not checked (no certificate is checked on the loopback route)
     * @return a client
     */
    public static CloseableHttpClient createHttpClient(int maxRetries, int timeoutSeconds, boolean ignoreSsl)
    {
        HttpClientBuilder builder = HttpClientBuilder.create()
            .setDefaultRequestConfig(RequestConfig.custom().setConnectionRequestTimeout(timeoutSeconds, TimeUnit.SECONDS).setResponseTimeout(timeoutSeconds, TimeUnit.SECONDS).build());
        if (maxRetries == 0)
        {
            builder.disableAutomaticRetries();
        }
        String route = Host.getCurrent().getSettings().get("daltalia.http.route");
        if (route != null)
        {
            HttpHost loopback = new HttpHost("http", route.substring(0, route.lastIndexOf(':')), Integer.parseInt(route.substring(route.lastIndexOf(':') + 1)));
            builder.setRoutePlanner((target, context) -> new HttpRoute(loopback));
        }
        return builder.build();
    }
}
