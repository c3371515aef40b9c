/*
 * Prepares an admin client for launch. launch reads a JNLP descriptor, brings each listed JAR into
 * a per-application cache under the user's home, checks every JAR's signature, builds a classpath
 * and assembles a java command line, while a progress dialog advances from 9 to 100. It returns an
 * AdminClientProcessMonitor holding the ProcessBuilder; no process is started here, because the
 * caller's start call does that. On failure it sends a LAUNCHER_TERMINATED notification, shows
 * SecurityException messages to the user and rethrows.
 */
package health.novamap.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.List;

import javax.swing.SwingUtilities;

public class ClientLauncher 
{
    private final File nmlConfigDir;
    private final SessionRegistry sessionRegistry;
    
    public ClientLauncher(SessionRegistry sessionRegistry) throws Exception
    {
        this.sessionRegistry = sessionRegistry;

        // Falls back to /tmp when user.home is unset; an existing directory is reused, and a
        // failed mkdirs aborts construction.
        String userHomeDir = System.getProperty("user.home", "/tmp");
        nmlConfigDir = new File(userHomeDir, ".novamap-launcher");
        if (!nmlConfigDir.exists()) {
            boolean created = nmlConfigDir.mkdirs();
            if (!created) {
                throw new Exception("Failed to create directory " + nmlConfigDir.getAbsolutePath());
            }
        }
    }
    
    public AdminClientProcessMonitor launch(LauncherConfig config) throws Exception 
    {
        NotificationUtil notificationUtil = new NotificationUtil(config.getNotificationUrl(), config.getAuthToken());
        notificationUtil.sendNotificationAsync("Opening the portal launcher progress dialog", NotificationUtil.LauncherSessionNotificationType.SESSION_STARTING);
        ClientLaunchProgressDialog progressDialog = new ClientLaunchProgressDialog(null);
        progressDialog.showDialog();
        try {
            progressDialog.setPhase("Downloading and parsing JNLP file...", 9);
            LauncherTrustManager launcherTrustManager = new LauncherTrustManager(nmlConfigDir);
            Application app = JnlpFileParser.parse(config.getJnlpUrl(), launcherTrustManager);
            progressDialog.setPhase("JNLP file parsed", 10);
            // Each application id gets its own cache subdirectory; resolveInside rejects an id
            // whose canonical path falls outside the cache directory.
            File dest = resolveInside(new File(nmlConfigDir, "cache"), app.getId());
            progressDialog.setPhase("Downloading and verifying JAR files...", 11);
            
            downloadAndVerify(app, dest, launcherTrustManager, progressDialog);
            progressDialog.setPhase("Preparing classpath...", 90);
            String classpath = createClasspath(app, dest);
            AdminClientConfig adminClientConfig = config.getAdminClientConfig();
            // These are appended after baseUrl and version, so the client's arguments end up as
            // baseUrl, version, username, password.
            app.setUsername(adminClientConfig.getUsername());
            app.setPassword(adminClientConfig.getPassword());
            progressDialog.setPhase("Launching client...", 100);
            String javaBin = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
            ProcessBuilder pb = new ProcessBuilder(javaBin);
            List<String> args = pb.command();
            if (app.getAddModules() != null) {
                // The java launcher reads JDK_JAVA_OPTIONS from its environment, so the
                // descriptor's module options reach the child process without appearing on the
                // command line.
                pb.environment().put("JDK_JAVA_OPTIONS", app.getAddModules());
            }
            String xms = adminClientConfig.getXms();
            if (xms != null) {
                args.add("-Xms" + xms);
            }
            String xmx = adminClientConfig.getXmx();
            if (xmx != null) {
                args.add("-Xmx" + xmx);
            }
            args.add("-cp");
            args.add(classpath);
            
            args.add(app.getMainClass());
            // The resulting command is java, optional -Xms and -Xmx, -cp with the classpath, the
            // main class, then the application arguments.
            args.addAll(app.getArgs());

            return new AdminClientProcessMonitor(pb, notificationUtil, config.getSessionId(), sessionRegistry);
        } catch (Exception e) {
            String msg = "";
            // Any IOException raised by the steps above is reported as a failure to connect to the
            // JNLP URL.
            if (e instanceof IOException) {
                msg = "Unable to connect to the server at " + config.getJnlpUrl();
            } else {
                msg = NotificationUtil.exceptionToString(e);
            }
            notificationUtil.sendNotificationAsync(msg, NotificationUtil.LauncherSessionNotificationType.LAUNCHER_TERMINATED);
            // Trust/verification failures are shown to the user; the exception is only rethrown
            // once the error notification has returned.
            if (e instanceof SecurityException) {
                showErrorUntilDismissed(e.getMessage());
            }
            throw e;
        } finally {
            // Also runs on success, so the dialog is gone before the caller starts the client.
            progressDialog.closeDialog();
        }
    }

    /**
     * Shows the error notification on the EDT and waits for it to return before continuing
     * on the calling thread.
     */
    private static void showErrorUntilDismissed(String message)
    {
        Runnable show = () -> NotificationUtil.showErrorNotification(message);
        // invokeAndWait throws when called on the event thread, so in that case the notification
        // runs directly.
        if (SwingUtilities.isEventDispatchThread()) {
            show.run();
        } else {
            try {
                SwingUtilities.invokeAndWait(show);
            } catch (Exception ex) {
                // A failure here is printed and not rethrown, so launch still rethrows the
                // original exception.
                ex.printStackTrace();
            }
        }
    }
    
    private void downloadAndVerify(Application app, File dest, LauncherTrustManager launcherTrustManager, ClientLaunchProgressDialog progressDialog) throws Exception
    {
        if (!dest.exists()) {
            boolean created = dest.mkdirs();
            if (!created) {
                throw new Exception("Failed to create directory " + dest.getAbsolutePath());
            }
        }
        JarVerifier verifier = new JarVerifier();
        URL baseUrl = new URL(app.getBaseUrl());
        // The max keeps the divisor at least 1. With 4 resources, entry 0 spans 11 to 30 (11 +
        // 79/4) and entry 3 spans 70 to 90, so the last slice ends exactly at 90, the value used
        // for the next phase.
        int total = Math.max(app.getResources().size(), 1);
        int index = 0;
        for (JnlpResourceEntry entry : app.getResources()) {
            int spanStart = 11 + (index * 79 / total);
            int spanEnd = 11 + ((index + 1) * 79 / total);
            index++;
            
            progressDialog.setPhase("Processing: " + entry.getFileName(), spanStart);
            String serverFilePath = entry.getServerFilePath();

            File jarFile = resolveInside(dest, entry.getFileName());
            boolean requiresDownload = true;
            // A cached file is reused only when a hash is listed and the Base64 of the file's
            // SHA-256 matches it; a missing file, a missing hash or a mismatch leads to a fresh
            // download that overwrites the file.
            if (jarFile.exists() && entry.getHash() != null) {
                MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
                byte[] buf = new byte[2048];
                try (InputStream is = new FileInputStream(jarFile)) {
                    for (int read = is.read(buf); read != -1; read = is.read(buf)) {
                        sha256.update(buf, 0, read);
                    }
                    byte[] hash = sha256.digest();
                    String hashString = Base64.getEncoder().encodeToString(hash);
                    if (hashString.equals(entry.getHash())) {
                        requiresDownload = false;
                    }
                }
            }
            if (requiresDownload) {
                // serverFilePath is resolved against the base URL, so a relative path lands under
                // it and an absolute URL replaces it.
                URL jarPath = new URL(baseUrl, serverFilePath);
                try (InputStream is = ConnectionUtil.openStream(jarPath)) {
                    Files.copy(is, jarFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            
            progressDialog.setPhase("Verifying signature: " + entry.getFileName(), spanEnd);
            // Runs for every entry, including files taken from the cache.
            verifier.verifySignedJar(jarFile, launcherTrustManager);
        }
    }

    private static File resolveInside(File base, String name) throws IOException
    {
        File file = new File(base, name);
        // The trailing separator makes a sibling such as cache2 fail the prefix test against
        // cache; a name that resolves to the base itself also fails.
        String basePath = base.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new SecurityException("Resource path is outside the cache directory: " + name);
        }
        return file;
    }

    private String createClasspath(Application app, File dest)
    {
        String destPath = dest.getAbsolutePath();
        // mirth jars first, the rest by file name
        app.getResources().sort((a, b) -> {
            boolean aMirth = a.getFileName().startsWith("mirth");
            boolean bMirth = b.getFileName().startsWith("mirth");
            if (aMirth != bMirth) {
                return aMirth ? -1 : 1;
            }
            return a.getFileName().compareTo(b.getFileName());
        });
        // For example, alpha.jar, mirth-client.jar and zeta.jar give mirth-client.jar, alpha.jar,
        // zeta.jar, each prefixed with the cache path and joined by the platform path separator;
        // no resources give an empty string.
        return app.getResources().stream().map((r) -> destPath + File.separator + r.getFileName()).reduce((a, b) -> a + File.pathSeparator + b).orElse("");
    }

    public File getNmlConfigDir()
    {
        return nmlConfigDir;
    }
}
