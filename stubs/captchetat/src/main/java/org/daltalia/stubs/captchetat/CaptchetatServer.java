/*
 * Stand-in of the CaptchEtat service, on this machine: it issues OAuth tokens (client credentials),
 * serves captchas through its widget endpoint, and checks answers once. The image of a captcha is not
 * drawn: its "image" is the code, as text. Version 2 paths (…/captchetat/v2/…) take the captcha's "uuid",
 * version 1 paths (…/captcha/…) its "id". Start: java CaptchetatServer PORT
 */
package org.daltalia.stubs.captchetat;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * The CaptchEtat stand-in.
 */
public class CaptchetatServer
{
    private final HttpServer _server;
    private final Set<String> _tokens = ConcurrentHashMap.newKeySet();
    private final Map<String, String> _codes = new ConcurrentHashMap<>();
    private final AtomicInteger _tokensIssued = new AtomicInteger();
    private final SecureRandom _random = new SecureRandom();

    /**
     * Starts the server on the loopback address.
     * @param port the port, 0 for any free one
     * @throws IOException if it cannot listen
     */
    public CaptchetatServer(int port) throws IOException
    {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        _server.createContext("/", this::_handle);
        _server.start();
    }

    /**
     * @return the port it listens on
     */
    public int getPort()
    {
        return _server.getAddress().getPort();
    }

    /**
     * @return how many tokens it issued
     */
    public int getTokensIssued()
    {
        return _tokensIssued.get();
    }

    /**
     * Stops the server.
     */
    public void stop()
    {
        _server.stop(0);
    }

    private void _handle(HttpExchange exchange) throws IOException
    {
        String path = exchange.getRequestURI().getPath();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        // Each version of the API has its own captchas.
        String version = path.contains("/captchetat/v2/") ? "v2:" : "v1:";
        if (path.endsWith("/oauth/token"))
        {
            Map<String, String> form = _parse(body);
            if (!"client_credentials".equals(form.get("grant_type")) || form.get("client_id") == null || form.get("client_secret") == null)
            {
                _send(exchange, 400, "application/json", "{\"error\":\"invalid_request\"}");
                return;
            }
            String token = UUID.randomUUID().toString();
            _tokens.add(token);
            _tokensIssued.incrementAndGet();
            _send(exchange, 200, "application/json", new JSONObject(Map.of("access_token", token, "token_type", "Bearer", "expires_in", 3600)).toString());
        }
        else if (!_tokens.contains(String.valueOf(exchange.getRequestHeaders().getFirst("Authorization")).replaceFirst("^Bearer ", "")))
        {
            _send(exchange, 401, "text/plain", "unauthorized");
        }
        else if (path.endsWith("/simple-captcha-endpoint"))
        {
            Map<String, String> query = _parse(exchange.getRequestURI().getRawQuery());
            if ("html".equals(query.get("get")))
            {
                String id = UUID.randomUUID().toString();
                _codes.put(version + id, String.format("%06d", _random.nextInt(1000000)));
                _send(exchange, 200, "text/html;charset=UTF-8", "<div class=\"captcha\" data-id=\"" + id + "\"><img src=\"simple-captcha-endpoint?get=image&amp;t=" + id + "\"/></div>");
            }
            else if ("image".equals(query.get("get")) && _codes.containsKey(version + query.get("t")))
            {
                _send(exchange, 200, "text/plain;charset=UTF-8", _codes.get(version + query.get("t")));
            }
            else
            {
                _send(exchange, 400, "text/plain", "bad request");
            }
        }
        else if (path.endsWith("/valider-captcha"))
        {
            JSONObject check = new JSONObject(body);
            String idField = "v2:".equals(version) ? "uuid" : "id";
            if (!check.has(idField))
            {
                _send(exchange, 400, "text/plain", "missing " + idField);
                return;
            }
            String code = _codes.remove(version + check.getString(idField));
            _send(exchange, 200, "application/json", String.valueOf(code != null && code.equals(check.optString("code"))));
        }
        else
        {
            _send(exchange, 404, "text/plain", "not found");
        }
    }

    private static Map<String, String> _parse(String text)
    {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty())
        {
            for (String pair : text.split("&"))
            {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void _send(HttpExchange exchange, int status, String contentType, String body) throws IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody())
        {
            out.write(bytes);
        }
    }

    /**
     * Runs the stand-in until the process ends.
     * @param args the port
     * @throws IOException if it cannot listen
     */
    public static void main(String[] args) throws IOException
    {
        System.out.println("CaptchEtat stand-in listening on 127.0.0.1:" + new CaptchetatServer(Integer.parseInt(args[0])).getPort());
    }
}
