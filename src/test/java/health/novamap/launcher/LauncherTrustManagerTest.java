/*
 * Tests the launcher's certificate trust through JnlpFileParser.parse, which installs the given
 * trust manager and a ServerHostnameVerifier for HTTPS, so each parse reaches the stub server
 * through them. Each test uses its own config folder, so a certificate saved in one test doesn't
 * carry over to another. Dialogs presses the dialog buttons from a background thread, started
 * before the call that blocks on the modal dialog.
 */
package health.novamap.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.NovaMapServer;
import stubs.Portal;

/** The launcher's trust in the certificates of NovaMap servers. */
class LauncherTrustManagerTest {
    @TempDir
    static Path home;
    static NovaMapServer server;

    @BeforeAll
    static void startServer() throws Exception {
        server = new NovaMapServer("localhost", 0, home.resolve("server").toFile());
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void trustedCertificateIsSavedAndNotAskedAboutAgain() throws Exception {
        File configDir = home.resolve("trusted").toFile();
        configDir.mkdirs();
        // The JVM's trust store doesn't accept the stub server's certificate, so the first parse
        // asks, and pressing Trust saves it in the folder.
        CompletableFuture<String> trust = Dialogs.press("Trust Certificate");
        Application app = JnlpFileParser.parse(server.jnlpUrl, new LauncherTrustManager(configDir));
        assertTrue(trust.get(10, TimeUnit.SECONDS).contains("CN=localhost"));
        assertEquals("stubs.AdminClient", app.getMainClass());
        assertEquals(server.baseUrl, app.getBaseUrl());
        assertEquals(List.of(server.baseUrl, NovaMapServer.VERSION), app.getArgs());
        // The id is the codebase's host and port with ':' replaced. For localhost:8443 it is
        // localhost_8443, and replaceAll keeps only the part after the last colon.
        assertEquals("localhost_" + server.baseUrl.replaceAll(".*:", ""), app.getId());
        assertEquals("--add-modules=java.sql", app.getAddModules());
        // The main file's jars come first, and the extension's jars are added after them by the
        // recursive addResources.
        assertEquals(List.of(NovaMapServer.CLIENT_JAR, NovaMapServer.EXTENSION_JAR),
            app.getResources().stream().map(JnlpResourceEntry::getFileName).collect(Collectors.toList()));
        assertEquals(server.baseUrl + "/webstart/" + NovaMapServer.EXTENSION_JAR, app.getResources().get(1).getServerFilePath());

        CompletableFuture<String> reject = Dialogs.press("Reject");
        // A new trust manager on the same folder loads the saved certificate, so isTrusted returns
        // true and no dialog shows.
        JnlpFileParser.parse(server.jnlpUrl, new LauncherTrustManager(configDir));
        assertFalse(reject.isDone());
        // Cancelling completes the future, which ends the presser thread's polling loop.
        reject.cancel(true);
    }

    @Test
    void enterOnTheCertificateDialogRejects() throws Exception {
        File configDir = home.resolve("enter").toFile();
        configDir.mkdirs();
        // Enter on the Trust button must not trust. The handshake fails, and parse throws an
        // IOException.
        Dialogs.pressEnter("Trust Certificate");
        assertThrows(IOException.class, () -> JnlpFileParser.parse(server.jnlpUrl, new LauncherTrustManager(configDir)));
    }

    @Test
    void rejectedCertificateEndsTheLaunchAndTellsThePortal() throws Exception {
        System.setProperty("user.home", home.resolve("rejected").toString());
        Portal portal = new Portal(0, server.jnlpUrl, "admin", "secret", null, null);
        try {
            LauncherConfig config = NmlpHandler.fetchLaunchConfig(portal.baseUrl + "/config/s1");
            ClientLauncher launcher = new ClientLauncher(new SessionRegistry());
            // Rejecting makes launch throw an IOException. The portal is told that the server
            // couldn't be reached at the JNLP URL.
            Dialogs.press("Reject");
            assertThrows(IOException.class, () -> launcher.launch(config));
            assertEquals("s1 SESSION_STARTING: Opening the portal launcher progress dialog", portal.notifications.poll(10, TimeUnit.SECONDS));
            assertEquals("s1 LAUNCHER_TERMINATED: Unable to connect to the server at " + server.jnlpUrl,
                portal.notifications.poll(10, TimeUnit.SECONDS));
        } finally {
            portal.stop();
        }
    }

    @Test
    void hostNameThatTheCertificateDoesntNameIsAskedAboutUnlessSaved() throws Exception {
        NovaMapServer byAddress = new NovaMapServer("127.0.0.1", 0, home.resolve("by-address").toFile());
        // With the server's own trust store as the JVM's, the JVM trust manager accepts the chain.
        // Only the host name check is left, since the certificate doesn't name 127.0.0.1.
        System.setProperty("javax.net.ssl.trustStore", byAddress.trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", NovaMapServer.PASSWORD);
        try {
            File configDir = home.resolve("mismatch").toFile();
            configDir.mkdirs();
            CompletableFuture<String> doNotTrust = Dialogs.press("Do Not Trust");
            assertThrows(IOException.class, () -> JnlpFileParser.parse(byAddress.jnlpUrl, new LauncherTrustManager(configDir)));
            assertTrue(doNotTrust.get(10, TimeUnit.SECONDS).contains("doesn't name 127.0.0.1"));

            // After Always Trust, a later parse with a fresh trust manager on the same folder
            // isn't asked again, as the assertion below shows.
            Dialogs.press("Always Trust");
            JnlpFileParser.parse(byAddress.jnlpUrl, new LauncherTrustManager(configDir));
            CompletableFuture<String> asked = Dialogs.press("Do Not Trust");
            JnlpFileParser.parse(byAddress.jnlpUrl, new LauncherTrustManager(configDir));
            assertFalse(asked.isDone());
            asked.cancel(true);
        } finally {
            // Cleared, so that later tests build their trust managers from the JVM's default trust
            // store again.
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
            byAddress.stop();
        }
    }
}
