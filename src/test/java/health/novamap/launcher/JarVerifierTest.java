/*
 * Tests JarVerifier on the jars that a stub server serves, with a LauncherTrustManager that has
 * saved that server's certificate beforehand. A signed jar passes, a copy with padded class files
 * fails as altered, and a jar signed by a second server's signer fails once the test rejects the
 * certificate dialog. A full launch also stops on an unsigned extension jar, and the portal is
 * told. Dialogs answers the modal dialogs from a background thread, so each answer is set up
 * before the call that blocks on it.
 */
package health.novamap.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.NovaMapServer;
import stubs.Portal;

/** The signatures of the Admin Client's jars. */
class JarVerifierTest {
    @TempDir
    static Path home;
    static NovaMapServer server;
    static LauncherTrustManager trustManager;

    @BeforeAll
    static void startServer() throws Exception {
        server = new NovaMapServer("localhost", 0, home.resolve("server").toFile());
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(server.trustStore)) {
            trustStore.load(in, NovaMapServer.PASSWORD.toCharArray());
        }
        File configDir = home.resolve("config").toFile();
        configDir.mkdirs();
        trustManager = new LauncherTrustManager(configDir);
        // Saved under this config folder, the certificate makes isTrusted succeed, so the first
        // verification below passes with no dialog.
        trustManager.saveCert((X509Certificate) trustStore.getCertificate("novamap"));
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    private static File served(NovaMapServer server, String jar) {
        return new File(server.dir, "webstart/" + jar);
    }

    /** Copies the jar with one more byte in each class file, its signature files as they were. */
    private static File altered(File jar) throws Exception {
        File copy = home.resolve("altered.jar").toFile();
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(jar));
                ZipOutputStream out = new ZipOutputStream(new FileOutputStream(copy))) {
            for (ZipEntry entry = in.getNextEntry(); entry != null; entry = in.getNextEntry()) {
                // A fresh entry carries only the name, so the stream works out size and CRC for
                // the padded content instead of keeping the old ones.
                out.putNextEntry(new ZipEntry(entry.getName()));
                out.write(in.readAllBytes());
                if (entry.getName().endsWith(".class")) {
                    // One extra byte breaks the digest in the manifest. Reading the entry to the
                    // end then throws, and verifySignedJar reports it as altered. The signature
                    // files are copied unchanged, so the jar still counts as signed.
                    out.write(0);
                }
            }
        }
        return copy;
    }

    @Test
    void acceptsOnlyWhollySignedUnalteredJarsOfTrustedSigners() throws Exception {
        JarVerifier verifier = new JarVerifier();
        verifier.verifySignedJar(served(server, NovaMapServer.CLIENT_JAR), trustManager);

        SecurityException altered = assertThrows(SecurityException.class,
            () -> verifier.verifySignedJar(altered(served(server, NovaMapServer.CLIENT_JAR)), trustManager));
        // The copy's file name, altered.jar, is what the message names.
        assertTrue(altered.getMessage().startsWith("The jar altered.jar was altered"), altered.getMessage());

        // Only this server's files on disk are used, through served. Its signer isn't saved in the
        // trust manager, so checking it falls through to the certificate dialog.
        NovaMapServer other = new NovaMapServer("localhost", 0, home.resolve("other").toFile());
        other.stop();
        // Started before the call, because the dialog is modal and verifySignedJar waits for its
        // answer.
        CompletableFuture<String> reject = Dialogs.press("Reject");
        SecurityException untrusted = assertThrows(SecurityException.class,
            () -> verifier.verifySignedJar(served(other, NovaMapServer.CLIENT_JAR), trustManager));
        assertTrue(untrusted.getMessage().startsWith("The signer of the jar novamap-client.jar is not trusted"));
        assertTrue(reject.get(10, TimeUnit.SECONDS).contains("CN=localhost"));
    }

    @Test
    void unsignedJarStopsTheLaunch() throws Exception {
        System.setProperty("user.home", home.resolve("launcher").toString());
        Portal portal = new Portal(0, server.jnlpUrl, "admin", "secret", null, null);
        File jar = served(server, NovaMapServer.EXTENSION_JAR);
        // The extension jar is replaced by a zip with one entry and no signature files.
        // getCodeSigners gives null for that entry, so verification throws "holds an unsigned
        // entry".
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(jar))) {
            out.putNextEntry(new ZipEntry("stubs/extension.txt"));
        }
        try {
            ClientLauncher launcher = new ClientLauncher(new SessionRegistry());
            Dialogs.press("Trust Certificate");
            // The launcher shows the failure as "Error: " plus the message in a dialog, and the
            // test answers it with Ok.
            CompletableFuture<String> error = Dialogs.press("Ok");
            assertThrows(SecurityException.class,
                () -> launcher.launch(NmlpHandler.fetchLaunchConfig(portal.baseUrl + "/config/s1")));
            String message = "The jar novamap-extension.jar holds an unsigned entry: stubs/extension.txt";
            assertTrue(error.get(10, TimeUnit.SECONDS).contains("Error: " + message));
            // The portal gets the starting notice first, then the termination, which begins with
            // the message and a line break.
            assertEquals("s1 SESSION_STARTING: Opening the portal launcher progress dialog", portal.notifications.poll(10, TimeUnit.SECONDS));
            assertTrue(portal.notifications.poll(10, TimeUnit.SECONDS).startsWith("s1 LAUNCHER_TERMINATED: " + message + "\n"));
        } finally {
            portal.stop();
        }
    }
}
