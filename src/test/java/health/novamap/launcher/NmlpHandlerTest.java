/*
 * Checks how NMLP links and launch configurations are read. NmlpRequest.parse is given well-formed
 * and malformed links, and a LauncherConfig is sent through NmlpHandler.launchRequest and parsed
 * again to show that no field is lost. fetchLaunchConfig is run against a local HTTP server that
 * serves either nothing or text that is not JSON. Each failure is expected to return null and to
 * show an error dialog, whose text is read back through Dialogs.press.
 */
package health.novamap.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

/** The handler's reading of NMLP links and launch configurations. */
class NmlpHandlerTest {
    /**
     * Holds every field, but no xms, so the round trip can check that an absent heap size stays
     * null. The session object can be cut out whole with String.replace to test a configuration
     * without a session.
     */
    private static final String PORTAL_CONFIG = "{\"jnlpUrl\":\"https://server:8443/novamap.jnlp\","
        + "\"notificationUrl\":\"http://portal/notify/s1\",\"session\":{\"id\":\"s1\",\"authToken\":\"t1\"},"
        + "\"adminClientConfig\":{\"username\":\"admin\",\"password\":\"secret\",\"xmx\":\"1g\"}}";

    @Test
    void parsesLaunchAndTerminateLinks() {
        NmlpRequest plain = NmlpRequest.parse(" nmlp://http://portal/config/s1/ ");
        assertEquals(NmlpRequest.Command.LAUNCH, plain.getCommand());
        assertEquals("http://portal/config/s1", plain.getConfigUrl());
        NmlpRequest launch = NmlpRequest.parse("NMLP://Launch/?config=https%3A%2F%2Fportal%2Fconfig%3Fid%3D1");
        assertEquals(NmlpRequest.Command.LAUNCH, launch.getCommand());
        assertEquals("https://portal/config?id=1", launch.getConfigUrl());
        // The session parameter is decoded too: s%201 becomes "s 1".
        NmlpRequest terminate = NmlpRequest.parse("nmlp://terminate?session=s%201");
        assertEquals(NmlpRequest.Command.TERMINATE, terminate.getCommand());
        assertEquals("s 1", terminate.getSessionId());
    }

    @Test
    void rejectsLinksThatAreNoNmlpRequest() {
        // The cases are: empty, no command, an unknown command, terminate without a session,
        // launch without a config, and a config that is neither http nor https. The link is passed
        // as the assertion message, which names the case that failed.
        for (String link : new String[] { "", "nmlp://", "nmlp://restart?session=s1", "nmlp://terminate",
                "nmlp://launch", "nmlp://launch?config=ftp%3A%2F%2Fportal%2Fconfig" }) {
            assertThrows(IllegalArgumentException.class, () -> NmlpRequest.parse(link), link);
        }
    }

    @Test
    void handsTheMasterTheSameConfigurationThatThePortalServed() {
        // Both the served object and the one that went through launchRequest's "config" key run
        // through the same checks. So launchRequest must carry every field across unchanged.
        LauncherConfig served = LauncherConfig.parse(PORTAL_CONFIG);
        LauncherConfig handedOver = LauncherConfig.parse(
            NmlpHandler.launchRequest(served).getJSONObject("config").toString());
        for (LauncherConfig config : new LauncherConfig[] { served, handedOver }) {
            assertEquals("https://server:8443/novamap.jnlp", config.getJnlpUrl());
            assertEquals("http://portal/notify/s1", config.getNotificationUrl());
            assertEquals("s1", config.getSessionId());
            assertEquals("t1", config.getAuthToken());
            assertEquals("admin", config.getAdminClientConfig().getUsername());
            assertEquals("secret", config.getAdminClientConfig().getPassword());
            assertNull(config.getAdminClientConfig().getXms());
            assertEquals("1g", config.getAdminClientConfig().getXmx());
        }

        // With no session object, the launch request is still built and the session id and token
        // read back as null, so the session is optional.
        LauncherConfig noSession = LauncherConfig.parse(NmlpHandler.launchRequest(
            LauncherConfig.parse(PORTAL_CONFIG.replace("\"session\":{\"id\":\"s1\",\"authToken\":\"t1\"},", "")))
            .getJSONObject("config").toString());
        assertNull(noSession.getSessionId());
        assertNull(noSession.getAuthToken());
        // Renaming the jnlpUrl key must make parsing throw, so jnlpUrl is required.
        assertThrows(JSONException.class, () -> LauncherConfig.parse(PORTAL_CONFIG.replace("jnlpUrl", "jnlp")));
    }

    @Test
    void reportsConfigurationsThatCantBeFetchedOrParsed() throws Exception {
        // Binds to loopback on port 0, which picks any free port.
        HttpServer portal = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        portal.createContext("/", exchange -> {
            byte[] body = "not a configuration".getBytes(StandardCharsets.UTF_8);
            // Only /config/s1 exists. Any other path gets 404, and a length of -1 sends no body.
            boolean found = exchange.getRequestURI().getPath().equals("/config/s1");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(found ? body : new byte[0]);
            exchange.close();
        });
        portal.start();
        String base = "http://localhost:" + portal.getAddress().getPort();
        try {
            // The press future is set up before the fetch so it is ready for the error dialog. Its
            // value is the dialog's text.
            CompletableFuture<String> dialog = Dialogs.press("Ok");
            // The trailing slash gives the path /config/s2/, which is not found and so answers
            // 404.
            assertNull(NmlpHandler.fetchLaunchConfig(base + "/config/s2/"));
            assertTrue(dialog.get(10, TimeUnit.SECONDS).contains("Error: Couldn't fetch the configuration data, response code 404"));
            dialog = Dialogs.press("Ok");
            // This path answers 200, but with text that is not JSON, so the parse error is
            // expected instead.
            assertNull(NmlpHandler.fetchLaunchConfig(base + "/config/s1"));
            assertTrue(dialog.get(10, TimeUnit.SECONDS).contains("Error: Failed to parse launch configuration data: "));
        } finally {
            // Runs in finally, so the port is freed even when an assertion fails.
            portal.stop(0);
        }
    }
}
