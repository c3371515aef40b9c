package health.novamap.launcher;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * A NovaMap Launch Protocol (NMLP) request. 'nmlp' is the URI scheme of the
 * NovaMap Admin launcher; a launch request arrives as an
 * <code>nmlp://<i>config_url</i></code> URI, where <i>config_url</i> is the
 * URL of the launch configuration to fetch. Optionally a command may be given
 * as an extension of the scheme, using the
 * <code>nmlp://<i>command</i>?<i>param</i>=<i>value</i>&... </code> syntax,
 * e.g. <code>nmlp://terminate?session=<i>session_id</i></code> for
 * terminating a running Admin Client session. The command names are
 * case-insensitive.
 */
public class NmlpRequest {
    /** The scheme (plus the scheme-specific separator) expected at the
     * beginning of a NMLP URI. */
    public static final String NMLP_PREFIX = "nmlp://";

    /** The 'config' query parameter (the URL to fetch the launch configuration
     * from) of a NMLP request. */
    public static final String CONFIG_PARAM = "config";
    
    /** The 'session' query parameter of a NMLP request (the ID of the session
     * to act upon). */
    public static final String SESSION_PARAM = "session";
    
    /** The known NMLP commands. */
    public enum Command {
        LAUNCH, TERMINATE
    }
    
    private final Command command;
    private final Map<String, String> params;
    
    private NmlpRequest(Command command, Map<String, String> params) {
        this.command = command;
        this.params = params;
    }
    
    /**
     * Parses the given NMLP URL. Syntax cleaning up steps (trimming, removing
     * superfluous slashes, decoding parameters), general semantic checks and
     * semantic checks based on the actual command are performed; the validity
     * of the payload itself is NOT checked (e.g. fetching the launch
     * configuration signals invalid config URLs).
     * 
     * @param url the URL to parse
     * @return a parsed and partially validated NMLP request
     * @throws IllegalArgumentException if the URL cannot be parsed to a valid
     * NMLP request
     */
    public static NmlpRequest parse(String url) {
        if(url == null || url.trim().isEmpty())
            throw new IllegalArgumentException("no URL was received");

        // trim off surrounding whitespace, the (case-insensitive) scheme prefix
        // and any superfluous trailing slashes
        url = url.trim();
        if(url.toLowerCase(Locale.ROOT).startsWith(NMLP_PREFIX))
            url = url.substring(NMLP_PREFIX.length());
        url = stripTrailingSlash(url);
        if(url.isEmpty())
            throw new IllegalArgumentException("the URL carries no command or launch target");
        
        int queryStart = url.indexOf('?');
        String head = queryStart >= 0 ? url.substring(0, queryStart) : url;
        String query = queryStart >= 0 ? url.substring(queryStart + 1) : "";
        // a trailing slash may also follow the command itself
        head = stripTrailingSlash(head);

        Command command = commandOf(head);
        if(command == null) {
            // no command: the whole URL is treated as the launch configuration's 
            // URL (a launch request) - it must look like a HTTP(S) URL, otherwise
            // the command itself was just unknown
            String configUrl = decode(url);
            if(!isHttpUrl(configUrl))
                throw new IllegalArgumentException("unknown command '" + head + "'");
            Map<String, String> params = new HashMap<>();
            params.put(CONFIG_PARAM, configUrl);
            return new NmlpRequest(Command.LAUNCH, params);
        }
        
        NmlpRequest request = new NmlpRequest(command, parseQuery(query));
        request.validate();
        return request;
    }
    
    /**
     * Checks the semantic validity of a parsed request, based on the given
     * command.
     * 
     * @throws IllegalArgumentException if the request payload is not an
     * acceptable launch configuration URL (based on the 'config' parameter),
     * or a target session ID to terminate is not given (based on the
     * 'session' parameter)
     */
    private void validate() {
        switch(command) {
            case LAUNCH:
                String configUrl = params.get(CONFIG_PARAM);
                if(configUrl == null || configUrl.isEmpty())
                    throw new IllegalArgumentException("no '" + CONFIG_PARAM + "' parameter was " +
                            "given to the launch command");
                if(!isHttpUrl(configUrl))
                    throw new IllegalArgumentException("the '" + CONFIG_PARAM + "' parameter is not " +
                            "a HTTP(S) URL");
                break;
            case TERMINATE:
                String sessionId = params.get(SESSION_PARAM);
                if(sessionId == null || sessionId.isEmpty())
                    throw new IllegalArgumentException("no '" + SESSION_PARAM + "' parameter was " +
                            "given to the terminate command");
                break;
        }
    }

    /** @return the parsed and validated command */
    public Command getCommand() {
        return command;
    }

    /**
     * @param name the name of a parameter (case is kept as it was in the URL)
     * @return the given parameter's value, or null if it is not present */
    public String getParam(String name) {
        return params.get(name);
    }

    /** @return the given 'config' parameter (the URL of the launch
     * configuration) - i.e. the payload of a launch request (present for
     * launch requests) */
    public String getConfigUrl() {
        return params.get(CONFIG_PARAM);
    }

    /** @return the given 'session' parameter (the session ID) - i.e. the payload of a
     * terminate request (present for terminate requests) */
    public String getSessionId() {
        return params.get(SESSION_PARAM);
    }

    private static Command commandOf(String head) {
        for(Command c : Command.values()) {
            if(c.name().equalsIgnoreCase(head))
                return c;
        }
        return null;
    }
    
    private static boolean isHttpUrl(String value) {
        String lowerCased = value.toLowerCase(Locale.ROOT);
        return lowerCased.startsWith("http://") || lowerCased.startsWith("https://");
    }

    private static String stripTrailingSlash(String value) {
        while(value.endsWith("/"))
            value = value.substring(0, value.length() - 1);
        return value;
    }

    private static Map<String, String> parseQuery(String query) {
        Map<String, String> params = new HashMap<>();
        if(query.isEmpty())
            return params;
        for(String pair : query.split("&")) {
            if(pair.isEmpty())
                continue;
            int eq = pair.indexOf('=');
            if(eq < 0)
                params.put(decode(pair), "");
            else
                params.put(decode(pair.substring(0, eq)), decode(pair.substring(eq + 1)));
        }
        return params;
    }

    static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return "NmlpRequest{command=" + command + ", params=" + params.keySet() + "}";
    }
}
