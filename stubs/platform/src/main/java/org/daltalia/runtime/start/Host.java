/*
 * Stand-in of the Daltalia platform: the start. It creates the repository, loads every plugin, runs every
 * Init, then reads commands, one per line, and prints each result. Tests drive it through the same code.
 */
package org.daltalia.runtime.start;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jcr.ImportUUIDBehavior;
import javax.jcr.Repository;
import javax.jcr.Session;
import javax.jcr.SimpleCredentials;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.apache.avalon.framework.context.Context;
import org.apache.avalon.framework.context.ContextException;
import org.apache.avalon.framework.parameters.Parameters;
import org.apache.cocoon.acting.Action;
import org.apache.cocoon.components.ContextHelper;
import org.apache.cocoon.environment.Cookie;
import org.apache.cocoon.environment.ObjectModelHelper;
import org.apache.cocoon.environment.Redirector;
import org.apache.cocoon.environment.Request;
import org.apache.cocoon.environment.commandline.CommandLineContext;
import org.apache.cocoon.environment.commandline.CommandLineRequest;
import org.apache.cocoon.environment.commandline.CommandLineResponse;
import org.apache.cocoon.generation.Generator;
import org.apache.cocoon.servlet.multipart.PartOnDisk;
import org.apache.cocoon.xml.ContentHandlerWrapper;
import org.apache.jackrabbit.commons.cnd.CndImporter;
import org.apache.jackrabbit.core.RepositoryImpl;
import org.apache.jackrabbit.core.config.RepositoryConfig;
import org.daltalia.core.cocoon.JSonReader;
import org.daltalia.core.observation.Event;
import org.daltalia.core.observation.ObservationManager;
import org.daltalia.core.observation.Observer;
import org.daltalia.core.user.CurrentUserProvider;
import org.daltalia.core.user.UserIdentity;
import org.daltalia.core.util.JSONUtils;
import org.daltalia.cms.contenttype.MetadataDefinition;
import org.daltalia.plugins.repository.DaltaliaObject;
import org.daltalia.plugins.repository.DaltaliaObjectResolver;
import org.daltalia.runtime.i18n.I18nizableText;
import org.daltalia.runtime.plugin.Init;
import org.daltalia.runtime.plugin.PluginsLoader;
import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.InputSource;

/**
 * The host: start and command interpreter.
 */
public class Host
{
    private static Host _current;

    private final PluginsLoader _loader;
    private final Map<String, String> _settings;
    private final RepositoryImpl _repository;
    private Map<String, Object> _objectModel = new HashMap<>();
    private String _login;
    private final Map<String, String> _cookies = new HashMap<>();

    private Host(Map<String, String> settings) throws Exception
    {
        _current = this;
        _settings = settings;
        _repository = createRepository();
        _registerNodeTypes();
        _loader = new PluginsLoader(new ObjectModelContext());
        _loader.register(Repository.class.getName(), _repository);
        ObservationManager observationManager = new ObservationManager();
        _loader.register(ObservationManager.ROLE, observationManager);
        _loader.addHandler(component ->
        {
            if (component instanceof Observer observer)
            {
                observationManager.registerObserver(observer);
            }
        });
    }

    /* Registers the node types of every nodetypes.cnd on the classpath (a file whose types need another's
     * is retried after it), then creates the platform's root nodes. */
    private void _registerNodeTypes() throws Exception
    {
        Session session = login();
        List<java.net.URL> pending = java.util.Collections.list(Thread.currentThread().getContextClassLoader().getResources("nodetypes.cnd"));
        while (!pending.isEmpty())
        {
            List<java.net.URL> failed = new ArrayList<>();
            Exception error = null;
            for (java.net.URL cnd : pending)
            {
                try (Reader reader = new InputStreamReader(cnd.openStream(), StandardCharsets.UTF_8))
                {
                    CndImporter.registerNodeTypes(reader, session);
                }
                catch (Exception e)
                {
                    failed.add(cnd);
                    error = e;
                }
            }
            if (failed.size() == pending.size())
            {
                throw error;
            }
            pending = failed;
        }
        session.getRootNode().addNode("daltalia:root", "daltalia:unstructured").addNode("daltalia:plugins", "daltalia:unstructured");
        session.save();
        session.logout();
    }

    /**
     * Starts the host: loads every plugin and runs every Init.
     * @param settings the raw values of the settings file
     * @return the host
     * @throws Exception if the start fails
     */
    public static Host start(Map<String, String> settings) throws Exception
    {
        Host host = new Host(settings);
        host._loader.load(settings);
        for (String role : host._loader.getRoles())
        {
            if (host._loader.lookup(role) instanceof Init init)
            {
                init.init();
            }
        }
        return host;
    }

    /**
     * @return the running host
     */
    public static Host getCurrent()
    {
        return _current;
    }

    /**
     * @return the raw values of the settings file
     */
    public Map<String, String> getSettings()
    {
        return _settings;
    }

    /**
     * @return the login of the current user, or null
     */
    public String getLogin()
    {
        return _login;
    }

    /**
     * @return the object model of the running request
     */
    public Map<String, Object> getObjectModel()
    {
        return _objectModel;
    }

    /**
     * @return the plugin loader, which is the service manager
     */
    public PluginsLoader getLoader()
    {
        return _loader;
    }

    /**
     * @return a new session on the default workspace of the repository
     * @throws Exception if the login fails
     */
    public Session login() throws Exception
    {
        return _repository.login(new SimpleCredentials("admin", new char[0]));
    }

    /**
     * Runs one command and returns what it prints.
     * @param line the command
     * @return the result
     * @throws Exception if the command fails
     */
    public String execute(String line) throws Exception
    {
        List<String> tokens = tokenize(line);
        if (tokens.isEmpty())
        {
            return "";
        }
        String command = tokens.get(0);
        String role = tokens.size() > 1 ? tokens.get(1) : null;
        switch (command)
        {
            case "user":
                // Each user has a browser of their own: the cookies start empty.
                _cookies.clear();
                _login = role;
                return "user: " + _login;
            case "action":
                return action(role, tokens.subList(2, tokens.size()));
            case "generate":
                return generate(role, tokens.subList(2, tokens.size()));
            case "call":
                prepare(tokens.subList(Math.min(4, tokens.size()), tokens.size()));
                return call(role, tokens.get(2), tokens.size() > 3 ? new JSONArray(tokens.get(3)) : new JSONArray());
            case "event":
                return event(role, tokens.size() > 2 ? new JSONObject(tokens.get(2)) : new JSONObject());
            case "run":
                ((Runnable) _loader.lookup(role)).run();
                return "ran " + role;
            case "import":
                return importXml(Path.of(role));
            case "jcr-connect":
                return jcrConnect();
            case "session":
                org.apache.cocoon.environment.Session httpSession = new CommandLineRequest(null, "", "", "").getSession(true);
                Map<String, Object> attributes = new java.util.TreeMap<>();
                java.util.Collections.list(httpSession.getAttributeNames()).forEach(name -> attributes.put((String) name, httpSession.getAttribute((String) name)));
                return "session: " + attributes;
            default:
                return "unknown command " + command;
        }
    }

    private String action(String role, List<String> args) throws Exception
    {
        Parameters parameters = prepare(args);
        Action action = (Action) _loader.lookup(role);
        RecordingRedirector redirector = new RecordingRedirector();
        Map<?, ?> result = action.act(redirector, _sourceResolver(), _objectModel, null, parameters);
        StringBuilder out = new StringBuilder("result: ").append(result == null ? "null" : JSONObject.wrap(JSONUtils.toJsonValue(result)));
        if (redirector.hasRedirected())
        {
            out.append("\nredirect: ").append(redirector._uri);
        }
        Object json = ObjectModelHelper.getRequest(_objectModel).getAttribute(JSonReader.OBJECT_TO_READ);
        if (json != null)
        {
            out.append("\njson: ").append(JSONObject.wrap(JSONUtils.toJsonValue(json)));
        }
        return out.toString();
    }

    private String generate(String role, List<String> args) throws Exception
    {
        Parameters parameters = prepare(args);
        Object component = _loader.lookup(role);
        String src = (String) ObjectModelHelper.getRequest(_objectModel).getAttribute("src");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        if (component instanceof Generator generator)
        {
            generator.setup(_sourceResolver(), _objectModel, src, parameters);
            TransformerHandler handler = _serializer(bytes);
            generator.setConsumer(new ContentHandlerWrapper(handler, handler));
            generator.generate();
        }
        else
        {
            org.apache.cocoon.reading.Reader reader = (org.apache.cocoon.reading.Reader) component;
            reader.setup(_sourceResolver(), _objectModel, src, parameters);
            reader.setOutputStream(bytes);
            String mimeType = reader.getMimeType();
            reader.generate();
            return "content-type: " + mimeType + "\n" + bytes.toString(StandardCharsets.UTF_8);
        }
        return bytes.toString(StandardCharsets.UTF_8);
    }

    private static TransformerHandler _serializer(ByteArrayOutputStream bytes) throws Exception
    {
        TransformerHandler handler = ((SAXTransformerFactory) TransformerFactory.newInstance()).newTransformerHandler();
        handler.getTransformer().setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        handler.setResult(new StreamResult(bytes));
        return handler;
    }

    private HostSourceResolver _sourceResolver()
    {
        return new HostSourceResolver(new java.io.File(_settings.getOrDefault("daltalia.context", ".")));
    }

    /* Sends an event whose arguments are a JSON object; ids (scheme://...) are resolved to their objects. */
    private String event(String id, JSONObject args) throws Exception
    {
        Map<String, Object> arguments = new HashMap<>();
        DaltaliaObjectResolver resolver = (DaltaliaObjectResolver) _loader.lookup(DaltaliaObjectResolver.ROLE);
        for (String name : args.keySet())
        {
            Object value = args.get(name);
            arguments.put(name, value instanceof String string && string.contains("://") && resolver.hasDaltaliaObjectForId(string) ? resolver.resolveById(string) : JSONUtils.toJsonValue(value instanceof JSONObject o ? o.toMap() : value));
        }
        UserIdentity issuer = ((CurrentUserProvider) _loader.lookup(CurrentUserProvider.ROLE)).getUser();
        List<Observer> observers = ((ObservationManager) _loader.lookup(ObservationManager.ROLE)).notify(new Event(id, issuer, arguments));
        return "observed by: " + String.join(", ", observers.stream().map(o -> o.getClass().getName()).toList());
    }

    /* A role, or POINT#ID for an extension of an extension point. */
    private String call(String role, String methodName, JSONArray args) throws Exception
    {
        Object component = role.contains("#") ? ((org.daltalia.runtime.plugin.ExtensionPoint<?>) _loader.lookup(role.substring(0, role.indexOf('#')))).getExtension(role.substring(role.indexOf('#') + 1))
                                             : _loader.lookup(role);
        for (Method method : component.getClass().getMethods())
        {
            if (method.getName().equals(methodName) && method.getParameterCount() == args.length())
            {
                Object[] values = new Object[args.length()];
                ByteArrayOutputStream xml = null;
                for (int i = 0; i < values.length; i++)
                {
                    if (method.getParameterTypes()[i] == org.xml.sax.ContentHandler.class)
                    {
                        // A SAX handler receives an XML serializer, whose output is printed.
                        xml = new ByteArrayOutputStream();
                        TransformerHandler handler = _serializer(xml);
                        handler.startDocument();
                        handler.startElement("", "result", "result", new org.xml.sax.helpers.AttributesImpl());
                        values[i] = handler;
                    }
                    else
                    {
                        values[i] = _convert(args.get(i), method.getParameterTypes()[i]);
                    }
                }
                try
                {
                    Object result = method.invoke(component, values);
                    for (Object value : values)
                    {
                        if (value instanceof TransformerHandler handler)
                        {
                            handler.endElement("", "result", "result");
                            handler.endDocument();
                        }
                    }
                    return xml != null ? xml.toString(StandardCharsets.UTF_8) : String.valueOf(JSONObject.wrap(JSONUtils.toJsonValue(result)));
                }
                catch (InvocationTargetException e)
                {
                    throw e.getCause() instanceof Exception cause ? cause : e;
                }
            }
        }
        return "no method " + methodName + " with " + args.length() + " arguments on " + role;
    }

    /* JSON to the parameter's type; an id (or a list of ids) to the repository object, {name, widget-params} to a metadata definition. */
    private Object _convert(Object value, Class<?> type) throws Exception
    {
        if (type == Request.class)
        {
            return ObjectModelHelper.getRequest(_objectModel);
        }
        if (value == JSONObject.NULL)
        {
            return null;
        }
        if (value instanceof String string && DaltaliaObject.class.isAssignableFrom(type))
        {
            return ((DaltaliaObjectResolver) _loader.lookup(DaltaliaObjectResolver.ROLE)).resolveById(string);
        }
        if (value instanceof JSONArray array && Collection.class.isAssignableFrom(type) && array.length() > 0 && array.get(0) instanceof String first && first.contains("://"))
        {
            List<Object> objects = new ArrayList<>();
            for (Object id : array)
            {
                objects.add(((DaltaliaObjectResolver) _loader.lookup(DaltaliaObjectResolver.ROLE)).resolveById((String) id));
            }
            return objects;
        }
        if (value instanceof JSONObject object && type == MetadataDefinition.class)
        {
            Map<String, I18nizableText> widgetParameters = new HashMap<>();
            JSONObject params = object.optJSONObject("widget-params", new JSONObject());
            params.keySet().forEach(name -> widgetParameters.put(name, new I18nizableText(params.getString(name))));
            return new MetadataDefinition(object.optString("name"), object.optString("type", "content"), widgetParameters);
        }
        if (value instanceof JSONObject object)
        {
            return object.toMap();
        }
        if (value instanceof JSONArray array)
        {
            return type.isArray() ? array.toList().stream().map(String::valueOf).toArray(String[]::new) : array.toList();
        }
        if (value instanceof Number number)
        {
            if (type == int.class || type == Integer.class)
            {
                return number.intValue();
            }
            if (type == long.class || type == Long.class)
            {
                return number.longValue();
            }
            if (type == double.class || type == Double.class)
            {
                return number.doubleValue();
            }
        }
        return type == String.class ? String.valueOf(value) : value;
    }

    /**
     * Builds the object model of a new request from the command's arguments: name=value request parameters
     * (repeated names give several values), sitemap:name=value sitemap parameters, attr:name=value request
     * attributes, session:name=value session attributes, context=JSON parent context and src=source.
     */
    private Parameters prepare(List<String> args)
    {
        Map<String, Object> requestParameters = new HashMap<>();
        Map<String, Object> parts = new HashMap<>();
        Map<String, Object> attributes = new HashMap<>();
        Parameters parameters = new Parameters();
        Map<String, Object> objectModel = new HashMap<>();
        for (String arg : args)
        {
            int eq = arg.indexOf('=');
            String name = arg.substring(0, eq);
            String value = arg.substring(eq + 1);
            if (name.startsWith("sitemap:"))
            {
                parameters.setParameter(name.substring(8), value);
            }
            else if (name.startsWith("attr:"))
            {
                attributes.put(name.substring(5), value);
            }
            else if (name.equals("src"))
            {
                attributes.put("src", value);
            }
            else if (value.startsWith("@"))
            {
                java.io.File file = new java.io.File(value.substring(1));
                parts.put(name, new PartOnDisk(Map.of("filename", file.getName()), file));
            }
            else if (name.equals("context"))
            {
                objectModel.put(ObjectModelHelper.PARENT_CONTEXT, new JSONObject(value).toMap());
            }
            else if (requestParameters.get(name) instanceof String previous)
            {
                requestParameters.put(name, new String[] {previous, value});
            }
            else if (requestParameters.get(name) instanceof String[] previous)
            {
                String[] values = java.util.Arrays.copyOf(previous, previous.length + 1);
                values[previous.length] = value;
                requestParameters.put(name, values);
            }
            else
            {
                requestParameters.put(name, value);
            }
        }
        Request request = new HostRequest(attributes, requestParameters, parts);
        objectModel.put(ObjectModelHelper.REQUEST_OBJECT, request);
        objectModel.put(ObjectModelHelper.RESPONSE_OBJECT, new HostResponse());
        objectModel.put(ObjectModelHelper.CONTEXT_OBJECT, new CommandLineContext("."));
        _objectModel = objectModel;
        return parameters;
    }

    private String importXml(Path file) throws Exception
    {
        Session session = login();
        try (InputStream is = Files.newInputStream(file))
        {
            session.importXML(DaltaliaObjectResolver.ROOT_PATH, is, ImportUUIDBehavior.IMPORT_UUID_COLLISION_THROW);
            session.save();
        }
        finally
        {
            session.logout();
        }
        return "imported " + file;
    }

    /* The connect step of the repository console: a JCR login kept in the HTTP session. */
    private String jcrConnect() throws Exception
    {
        RepositoryImpl repository = createRepository();
        SimpleCredentials credentials = new SimpleCredentials(_login == null ? "anonymous" : _login, new char[0]);
        org.apache.cocoon.environment.Session httpSession = new CommandLineRequest(null, "", "", "").getSession(true);
        httpSession.setAttribute("repository", repository);
        httpSession.setAttribute("credentials", credentials);
        httpSession.setAttribute("session", repository.login(credentials));
        return "connected to a JCR repository as " + credentials.getUserID();
    }

    private static RepositoryImpl createRepository() throws Exception
    {
        Path home = Files.createTempDirectory("daltalia-repository");
        home.toFile().deleteOnExit();
        try (InputStream is = Host.class.getResourceAsStream("repository.xml"))
        {
            return RepositoryImpl.create(RepositoryConfig.create(new InputSource(is), home.toString()));
        }
    }

    private static List<String> tokenize(String line)
    {
        List<String> tokens = new ArrayList<>();
        StringBuilder current = null;
        char quote = 0;
        for (char c : line.trim().toCharArray())
        {
            if (quote != 0)
            {
                if (c == quote)
                {
                    quote = 0;
                }
                else
                {
                    current.append(c);
                }
            }
            else if (c == '"' || c == '\'')
            {
                quote = c;
                current = current == null ? new StringBuilder() : current;
            }
            else if (Character.isWhitespace(c))
            {
                if (current != null)
                {
                    tokens.add(current.toString());
                    current = null;
                }
            }
            else
            {
                current = current == null ? new StringBuilder() : current;
                current.append(c);
            }
        }
        if (current != null)
        {
            tokens.add(current.toString());
        }
        return tokens;
    }

    /**
     * Reads a settings file.
     * @param file the file
     * @return its values
     * @throws Exception if it cannot be read
     */
    public static Map<String, String> readSettings(Path file) throws Exception
    {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(file))
        {
            properties.load(reader);
        }
        Map<String, String> settings = new HashMap<>();
        properties.stringPropertyNames().forEach(name -> settings.put(name, properties.getProperty(name)));
        return settings;
    }

    /**
     * Starts the host with the settings file given, then runs the commands read from the file given, or
     * else from the standard input.
     * @param args the settings file, and the commands file or nothing
     * @throws Exception if the start fails
     */
    public static void main(String[] args) throws Exception
    {
        PrintStream out = System.out;
        Host host = start(readSettings(Path.of(args[0])));
        out.println("loaded plugins: " + String.join(", ", host._loader.getPlugins()));
        out.println("components: " + String.join(", ", host._loader.getRoles()));
        BufferedReader in = args.length > 1 && !args[1].isBlank() ? Files.newBufferedReader(Path.of(args[1]))
            : new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null)
        {
            if (line.isBlank() || line.startsWith("#"))
            {
                continue;
            }
            out.println("> " + line);
            try
            {
                out.println(host.execute(line));
            }
            catch (Exception e)
            {
                out.println("error: " + e);
            }
        }
        System.exit(0);
    }

    private class ObjectModelContext implements Context
    {
        public Object get(Object key) throws ContextException
        {
            if (ContextHelper.CONTEXT_OBJECT_MODEL.equals(key))
            {
                return _objectModel;
            }
            if (ContextHelper.CONTEXT_REQUEST_OBJECT.equals(key))
            {
                return ObjectModelHelper.getRequest(_objectModel);
            }
            throw new ContextException("No context entry " + key);
        }
    }

    /* A request with the cookies of the current user's browser and uploaded files. */
    private class HostRequest extends CommandLineRequest
    {
        private final Map<String, Object> _parts;

        HostRequest(Map<String, Object> attributes, Map<String, Object> parameters, Map<String, Object> parts)
        {
            super(null, "", "", "", attributes, parameters);
            _parts = parts;
        }

        @Override
        public Object get(String name)
        {
            return _parts.containsKey(name) ? _parts.get(name) : super.get(name);
        }

        /**
         * Gives the current user's cookies kept by the host, where the command-line request it
         * extends carries none.
         */
        @Override
        public Cookie[] getCookies()
        {
            return ((Map<String, Cookie>) getCookieMap()).values().toArray(new Cookie[0]);
        }

        @Override
        public Map getCookieMap()
        {
            Map<String, Cookie> cookies = new HashMap<>();
            _cookies.forEach((name, value) -> cookies.put(name, new HostCookie(name, value)));
            return cookies;
        }
    }

    /* A response whose cookies go to the current user's browser. */
    private class HostResponse extends CommandLineResponse
    {
        @Override
        public Cookie createCookie(String name, String value)
        {
            return new HostCookie(name, value);
        }

        @Override
        public void addCookie(Cookie cookie)
        {
            if (cookie.getMaxAge() == 0)
            {
                _cookies.remove(cookie.getName());
            }
            else
            {
                _cookies.put(cookie.getName(), cookie.getValue());
            }
        }
    }

    private static class HostCookie implements Cookie
    {
        private final String _name;
        private String _value;
        private String _comment;
        private String _domain;
        private String _path;
        private int _maxAge = -1;
        private boolean _secure;
        private int _version;

        HostCookie(String name, String value)
        {
            _name = name;
            _value = value;
        }

        public void setComment(String comment)
        {
            _comment = comment;
        }

        public String getComment()
        {
            return _comment;
        }

        public void setDomain(String domain)
        {
            _domain = domain;
        }

        public String getDomain()
        {
            return _domain;
        }

        public void setMaxAge(int maxAge)
        {
            _maxAge = maxAge;
        }

        public int getMaxAge()
        {
            return _maxAge;
        }

        public void setPath(String path)
        {
            _path = path;
        }

        public String getPath()
        {
            return _path;
        }

        public void setSecure(boolean secure)
        {
            _secure = secure;
        }

        public boolean getSecure()
        {
            return _secure;
        }

        public String getName()
        {
            return _name;
        }

        public void setValue(String value)
        {
            _value = value;
        }

        public String getValue()
        {
            return _value;
        }

        public int getVersion()
        {
            return _version;
        }

        public void setVersion(int version)
        {
            _version = version;
        }
    }

    /**
     * Records the target instead of sending a redirect to the response as a Cocoon redirector
     * does; a status is kept as text, so it also counts as a redirect.
     */
    private static class RecordingRedirector implements Redirector
    {
        String _uri;

        public void redirect(boolean sessionMode, String url)
        {
            _uri = url;
        }

        public void globalRedirect(boolean sessionMode, String url)
        {
            _uri = url;
        }

        public boolean hasRedirected()
        {
            return _uri != null;
        }

        public void sendStatus(int sc)
        {
            _uri = "status " + sc;
        }
    }
}
