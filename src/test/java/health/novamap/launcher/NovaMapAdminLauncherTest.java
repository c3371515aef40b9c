/*
 * Runs a real master launcher against local servers for the NovaMap server and the portal, and
 * checks what it does with handed-over requests. A static setup starts NovaMapAdminLauncher.main
 * on a daemon thread, with user.home pointed at a temporary folder. It then polls until
 * handoverToMaster reaches the master. Both tests share that master, the servers and the temp
 * folder. They judge the result by the portal's notification queue, the admin client child
 * processes and the launcher log.
 */
package health.novamap.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import health.novamap.launcher.NmlpHandler.HandoverResult;
import stubs.NovaMapServer;
import stubs.Portal;

/** The handler's hand-over to a Master launcher, and the launches that the master carries out. */
class NovaMapAdminLauncherTest {
    /**
     * Static, so a single folder serves the whole class. It becomes user.home, which puts the
     * launcher's cache and log inside it.
     */
    @TempDir
    static Path home;
    static NovaMapServer server;
    static Portal portal;

    @BeforeAll
    static void startMaster() throws Exception {
        // Before the master starts, a handover must find no listener. Otherwise a master already
        // running on this machine would answer the tests.
        assertEquals(HandoverResult.NOT_DELIVERED, NmlpHandler.handoverToMaster(NmlpHandler.terminateRequest("s0")));
        // Must be set before main runs so that the master's files land in the temp folder.
        System.setProperty("user.home", home.toString());
        // Uses localhost because the server's certificate names only localhost. Port 0 picks a
        // free port.
        server = new NovaMapServer("localhost", 0, home.resolve("server").toFile());
        // The heap sizes 64m and 128m come back later as -Xms64m and -Xmx128m on the client's
        // command line.
        portal = new Portal(0, server.jnlpUrl, "admin", "secret", "64m", "128m");
        // main runs on its own thread because the handovers below need it answering while the
        // tests run. The thread is a daemon so it does not keep the JVM alive.
        Thread master = new Thread(() -> {
            try {
                NovaMapAdminLauncher.main(new String[0]);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        master.setDaemon(true);
        master.start();
        // Polls up to 100 times, 100 ms apart (about 10 s). Any result other than NOT_DELIVERED
        // shows that the master is listening. There is no assertion here, so a master that never
        // starts makes the tests fail instead.
        for (int i = 0; i < 100 && handover(NmlpHandler.terminateRequest("s0")) == HandoverResult.NOT_DELIVERED; i++) {
            Thread.sleep(100);
        }
    }

    @AfterAll
    static void stop() {
        // Forcibly kills any admin clients still running, so that none outlive the run.
        adminClients().forEach(ProcessHandle::destroyForcibly);
        server.stop();
        portal.stop();
    }

    private static HandoverResult handover(JSONObject request) {
        return NmlpHandler.handoverToMaster(request);
    }

    /**
     * The config URL is put after config= without encoding. Fetching it from the portal also makes
     * the portal create the session's bearer token.
     */
    private static HandoverResult launch(String session) throws Exception {
        NmlpRequest request = NmlpRequest.parse("nmlp://launch?config=" + portal.baseUrl + "/config/" + session);
        return handover(NmlpHandler.launchRequest(NmlpHandler.fetchLaunchConfig(request.getConfigUrl())));
    }

    private static String nextNotification() throws InterruptedException {
        // Waits up to 60 s. A timeout gives null, which fails the assertEquals instead of hanging.
        return portal.notifications.poll(60, TimeUnit.SECONDS);
    }

    /**
     * Finds the clients among all descendant processes by the class name on their command line. A
     * process whose command line is hidden reads as "" and is left out.
     */
    private static List<ProcessHandle> adminClients() {
        return ProcessHandle.current().descendants()
            .filter(p -> p.info().commandLine().orElse("").contains("stubs.AdminClient"))
            .collect(Collectors.toList());
    }

    @Test
    void launchesTheAdminClientOncePerSessionAndTerminatesItOnRequest() throws Exception {
        // The server's certificate is self-signed, so a trust dialog is expected and answered
        // "Trust Certificate". Its text must name CN=localhost.
        CompletableFuture<String> trust = Dialogs.press("Trust Certificate");
        assertEquals(HandoverResult.ACCEPTED, launch("s1"));
        assertTrue(trust.get(60, TimeUnit.SECONDS).contains("CN=localhost"));
        assertEquals("s1 SESSION_STARTING: Opening the portal launcher progress dialog", nextNotification());
        assertEquals("s1 SESSION_STARTED: Admin Client launched", nextNotification());

        List<ProcessHandle> clients = adminClients();
        assertEquals(1, clients.size());
        List<String> args = Arrays.asList(clients.get(0).info().arguments().orElseThrow());
        File cache = new File(home.toFile(), ".novamap-launcher/cache/localhost_" + server.baseUrl.replaceAll(".*:", ""));
        // The expected order is: heap options, then a classpath of the two cached jars (one from
        // the main JNLP, one from the extension JNLP), then the main class, then server URL,
        // version, user name and password.
        assertEquals(List.of("-Xms64m", "-Xmx128m", "-cp",
            new File(cache, NovaMapServer.CLIENT_JAR) + File.pathSeparator + new File(cache, NovaMapServer.EXTENSION_JAR),
            "stubs.AdminClient", server.baseUrl, NovaMapServer.VERSION, "admin", "secret"), args);

        // a repeated launch of the running session is acknowledged and ignored
        assertEquals(HandoverResult.ACCEPTED, launch("s1"));
        // Gives the master time to start a second client if it were going to, before the count is
        // checked.
        Thread.sleep(1000);
        assertEquals(1, adminClients().size());

        assertEquals(HandoverResult.ACCEPTED, handover(NmlpHandler.terminateRequest("s1")));
        assertEquals("s1 LAUNCHER_TERMINATED: Admin Client terminated on request from portal", nextNotification());

        // the saved certificate is not asked about again, and the cached jars are not downloaded again
        long downloaded = new File(cache, NovaMapServer.CLIENT_JAR).lastModified();
        // If the certificate dialog came up again it would be rejected and s2 could not start. So
        // the SESSION_STARTED below shows the certificate was remembered. The unused press is then
        // cancelled.
        CompletableFuture<String> reject = Dialogs.press("Reject");
        assertEquals(HandoverResult.ACCEPTED, launch("s2"));
        assertEquals("s2 SESSION_STARTING: Opening the portal launcher progress dialog", nextNotification());
        assertEquals("s2 SESSION_STARTED: Admin Client launched", nextNotification());
        reject.cancel(true);
        // An unchanged modification time shows that the cached jar was not written again.
        assertEquals(downloaded, new File(cache, NovaMapServer.CLIENT_JAR).lastModified());

        adminClients().forEach(ProcessHandle::destroy);
        // 143 is 128 plus signal 15, the status a JVM exits with on SIGTERM, which destroy sends
        // on Unix.
        assertEquals("s2 LAUNCHER_TERMINATED: Admin Client exited with code 143", nextNotification());
        // The master may still be clearing the ended session. Polls up to 50 times, 100 ms apart,
        // until it reports the session as unknown.
        for (int i = 0; i < 50 && handover(NmlpHandler.terminateRequest("s2")) != HandoverResult.UNKNOWN_SESSION; i++) {
            Thread.sleep(100);
        }
        assertEquals(HandoverResult.UNKNOWN_SESSION, handover(NmlpHandler.terminateRequest("s2")));
    }

    @Test
    void answersFailedToRequestsItCannotCarryOut() throws Exception {
        // A session that was never launched gives UNKNOWN_SESSION, not FAILED.
        assertEquals(HandoverResult.UNKNOWN_SESSION, handover(NmlpHandler.terminateRequest("unknown")));
        // An unsupported command, a TERMINATE without a session, and a LAUNCH whose config holds
        // only jnlpUrl each give FAILED.
        assertEquals(HandoverResult.FAILED, handover(new JSONObject().put("command", "RESTART")));
        assertEquals(HandoverResult.FAILED, handover(new JSONObject().put("command", "TERMINATE")));
        assertEquals(HandoverResult.FAILED, handover(new JSONObject().put("command", "LAUNCH")
            .put("config", new JSONObject().put("jnlpUrl", server.jnlpUrl))));
        // The log is under the temporary user.home set before the master started.
        String log = Files.readString(home.resolve(".novamap-launcher/launcher.log"));
        assertTrue(log.contains("received an unsupported command RESTART"), log);
    }
}
