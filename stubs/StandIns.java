/*
 * Starts the stand-ins of the NovaMap server (NovaMapServer.java) and of the portal (Portal.java),
 * prints the nmlp:// links for a launch and a terminate, and runs until stopped.
 */
package stubs;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class StandIns {
    public static void main(String[] args) throws Exception {
        Map<String, String> options = new HashMap<>(Map.of("--portal-port", "8080", "--server-port", "8443",
            "--server-host", "localhost", "--username", "admin", "--password", "admin", "--xmx", "512m",
            "--dir", "stubs/work", "--session", "session-1"));
        for (int i = 0; i + 1 < args.length; i += 2) {
            if (!options.containsKey(args[i]) && !args[i].equals("--xms")) {
                System.err.println("unknown option " + args[i] + "; options: --xms and " + options.keySet());
                System.exit(2);
            }
            options.put(args[i], args[i + 1]);
        }
        NovaMapServer server = new NovaMapServer(options.get("--server-host"),
            Integer.parseInt(options.get("--server-port")), new File(options.get("--dir")));
        Portal portal = new Portal(Integer.parseInt(options.get("--portal-port")), server.jnlpUrl,
            options.get("--username"), options.get("--password"), options.get("--xms"), options.get("--xmx"));
        String configUrl = portal.baseUrl + "/config/" + options.get("--session");
        System.out.println("NovaMap server stand-in: " + server.jnlpUrl);
        System.out.println("  its certificate in a trust store: " + server.trustStore + " (password " + NovaMapServer.PASSWORD + ")");
        System.out.println("Portal stand-in: " + portal.baseUrl);
        System.out.println("Launch:    nmlp://" + configUrl);
        System.out.println("       or: nmlp://launch?config=" + URLEncoder.encode(configUrl, StandardCharsets.UTF_8));
        System.out.println("Terminate: nmlp://terminate?session=" + options.get("--session"));
    }
}
