package health.novamap.launcher;

import java.awt.Desktop;
import java.awt.desktop.OpenURIEvent;
import java.awt.desktop.OpenURIHandler;
import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 'nmlp' (i.e. the NovaMap Launch Protocol) handler class. The payload of a
 * URL opened with this protocol is a NovaMap Launch Protocol request (see
 * {@link NmlpRequest}), whose launch configuration this handler fetches (in
 * case of a launch request) and relays to the NovaMap Admin launcher service
 * (also called the 'Master launcher'), which takes care of the details of
 * launching the given instance.
 */
public class NmlpHandler {
    /** The number of handover attempts made to a needed master launcher process
     *  before giving up. */
    private static final int MASTER_LAUNCHER_HANDOVER_ATTEMPTS = 20;

    /** The outcome of handing a request over to the launcher service. */
    public enum HandoverResult {
        /** The request could not be delivered (e.g. no master launcher process
         * is running). */
        NOT_DELIVERED,
        /** The request was delivered, but the answer did not arrive. The
         *  launcher service may or may not have processed it. */
        DELIVERED_NO_ACK,
        /** The launcher service carried out the request. */
        ACCEPTED,
        /** The request was delivered, but it named no known session (typically
         * a terminate request). */
        UNKNOWN_SESSION,
        /** The request was delivered, but the launcher service couldn't carry
         * it out. */
        FAILED
    }

    /**
     * Fetches a launch configuration (e.g. from the given URL with a
     * GET request).
     * 
     * @param url the URL of the launch configuration data
     * @return a LauncherConfig instance representing the launch configuration
     * @throws Exception in case any error occurs with the launch configuration
     * fetching process 
     */
    public static LauncherConfig fetchLaunchConfig(String url) throws Exception {
        LauncherConfig config = null;

        // we sanitize the URL (remove a possible trailing slash)
        if(url.endsWith("/"))
            url = url.substring(0, url.length() - 1);

        URL launchConfigUrl = new URL(url);

        HttpURLConnection connection = (HttpURLConnection) launchConfigUrl.openConnection();
        ConnectionUtil.applyTimeouts(connection);
        int responseCode = connection.getResponseCode();

        if(responseCode == 200) {
            StringBuilder sb = new StringBuilder();
            try(BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()))) {
                String line = null;
                while((line = br.readLine()) != null) {
                    sb.append(line);
                }
            }
            try {
                config = LauncherConfig.parse(sb.toString());
            } catch(Exception e) {
                NotificationUtil.showErrorNotification("Failed to parse launch configuration data: " + e.getMessage());
            }
        } else {
            NotificationUtil.showErrorNotification(
                "Couldn't fetch the configuration data, response code " + responseCode);
        }
        return config;
    }

    /**
     * Builds the JSON object representing a launch request to the launcher
     * service.
     *
     * @param config the (fetched) launch configuration
     * @return the JSON request object
     */
    static JSONObject launchRequest(LauncherConfig config) {
        JSONObject configJson = new JSONObject(config);
        JSONObject session = new JSONObject();
        session.put("authToken", config.getAuthToken());
        session.put("id", config.getSessionId());
        configJson.put("session", session);
        JSONObject request = new JSONObject();
        request.put("command", NmlpRequest.Command.LAUNCH.name());
        request.put("config", configJson);
        return request;
    }

    /**
     * Builds the JSON object representing a terminate-session request to the
     * launcher service.
     *
     * @param sessionId the session ID to terminate
     * @return the JSON request object
     */
    static JSONObject terminateRequest(String sessionId) {
        JSONObject request = new JSONObject();
        request.put("command", NmlpRequest.Command.TERMINATE.name());
        request.put("sessionId", sessionId);
        return request;
    }

    /**
     * Tries to hand a request over to the launcher service. Connects to it on
     * localhost, writes the request as a single line and waits for a one-byte
     * answer, with a timeout on both the connection and the read. A request
     * that was written but got no known answer is distinguished from one that
     * could not be delivered at all.
     * 
     * @param request the (launch or terminate) request
     * @return the result of the hand-over: not delivered, delivered without
     * a known answer, accepted, rejected due to an unknown session or failed
     * in the launcher
     */
    public static HandoverResult handoverToMaster(JSONObject request) {
        boolean delivered = false;
        try(Socket socket = new Socket()) {
            // first off, we try to connect with a short timeout (no listener is 
            // normal in certain situations) and read with a timeout once connected
            socket.connect(new InetSocketAddress("127.0.0.1", NovaMapAdminLauncher.MASTER_LAUNCHER_LISTENER_PORT),
                1000);
            socket.setSoTimeout(10000);
            socket.setTcpNoDelay(true);
            socket.setSendBufferSize(512);
            OutputStream outStream = socket.getOutputStream();
            outStream.write(request.toString().getBytes(StandardCharsets.UTF_8));
            // the Master launcher reads line by line
            outStream.write('\n');
            outStream.flush();
            delivered = true;
            // after the request is written, we wait for the Master launcher's
            // answer (the next byte on the socket's input stream); if it takes
            // too long or doesn't come at all, we settle for a rough
            // not-delivered/delivered distinction
            int ack = socket.getInputStream().read();
            switch(ack) {
            case NovaMapAdminLauncher.ACK_OK:
                return HandoverResult.ACCEPTED; 
            case NovaMapAdminLauncher.ACK_UNKNOWN_SESSION:
                return HandoverResult.UNKNOWN_SESSION; 
            case NovaMapAdminLauncher.ACK_FAILED:
                return HandoverResult.FAILED;
            default:
                return HandoverResult.DELIVERED_NO_ACK;
            }
        } catch(IOException e) {
            return delivered ? HandoverResult.DELIVERED_NO_ACK : HandoverResult.NOT_DELIVERED;
        }
    }

    /**
     * Starts a new master launcher process using JVM runtime environment installed
     * with NovaMap Admin Client, then keeps on trying to hand over the request to it.
     * 
     * @param request the (launch or terminate) request to hand over with
     * @param macos indicates whether the OS is macOS
     * @return the result of the master launcher's handling of the request
     * @throws Exception in case of any error (file paths, java invocation issues, etc.)
     */
    private static HandoverResult startMasterAndHandover(JSONObject request, boolean macos) throws Exception {
        HandoverResult result;
        File userDir = new File(System.getProperty("user.dir", "/"));
        String userHomeDir = System.getProperty("user.home");
        String classpath = userDir + "/target/classes:" + userHomeDir +
            "/.m2/repository/org/json/json/20251224/json-20251224.jar";

        // if the running JVM sits in a 'runtime' folder, the folder containing
        // it is taken as the installation directory
        String javaHome = System.getProperty("java.home");
        File javaHomeDir = new File(javaHome);
        while(javaHomeDir != null && javaHomeDir.exists()) {
            String folderName = javaHomeDir.getName();
            javaHomeDir = javaHomeDir.getParentFile();
            if(folderName.equals("runtime")) {
                userDir = javaHomeDir;
                break;
            }
        }
        String javaBin = Paths.get(javaHome, "bin", "java").toString();

        File appDir = new File(userDir, "app");
        if(appDir.exists()) {
            File[] files = appDir.listFiles();
            if(files != null) {
                StringBuilder sb = new StringBuilder();
                for(File f : files) {
                    if(f.isFile() && f.getName().endsWith(".jar")) {
                        sb.append(f.getAbsolutePath()).append(File.pathSeparator);
                    }
                }
                classpath = sb.toString();
            }
        }
        String mainClass = "health.novamap.launcher.NovaMapAdminLauncher";

        // opens the X11 AWT internals to the launcher's code
        String x11Opens = "--add-opens=java.desktop/sun.awt.X11=ALL-UNNAMED";

        ProcessBuilder pb = new ProcessBuilder();
        List<String> masterLauncherArgs = pb.command();
        if(macos) {
            // on macOS, the launcher is started in the background through a shell,
            // with its output written to /tmp/log.txt
            masterLauncherArgs.clear();
            masterLauncherArgs.add("/bin/sh");
            masterLauncherArgs.add("-c");
            masterLauncherArgs.add("\"" + javaBin + "\" " + x11Opens + " -cp \"" + classpath +
                                   "\" " + mainClass + " > /tmp/log.txt &");
        } else {
            masterLauncherArgs.add(javaBin);
            masterLauncherArgs.add(x11Opens);
            masterLauncherArgs.add("-cp");
            masterLauncherArgs.add(classpath);
            masterLauncherArgs.add(mainClass);
        }
        pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);

        Process masterProcess = pb.start();

        // now we keep on trying to hand the request over to the started launcher
        result = HandoverResult.NOT_DELIVERED;
        for(int i = 0; i < MASTER_LAUNCHER_HANDOVER_ATTEMPTS &&
            result == HandoverResult.NOT_DELIVERED; i++) {
            Thread.sleep(250);
            result = NmlpHandler.handoverToMaster(request);
        }
        if(result == HandoverResult.NOT_DELIVERED) {
            // useful hint about the failure
            String reason = masterProcess.isAlive() ?
                "the launcher service didn't accept the request" : "the launcher service failed to start";
            NotificationUtil.showErrorNotification("Failed to launch: " + reason);
        }
        return result;
    }

    /**
     * Gets a nmlp url on macOS.
     * 
     * @return the URL passed through the desktop's open-URI event, or null if
     * none arrived (or opening URIs is not supported)
     */
    private static String getUrlOnMacOS() {
        final List<String> urls = new ArrayList<String>();
        if(Desktop.isDesktopSupported()) {
            Desktop desktop = Desktop.getDesktop();
            if(desktop.isSupported(Desktop.Action.APP_OPEN_URI)) {
                final CountDownLatch latch = new CountDownLatch(1);
                desktop.setOpenURIHandler(new OpenURIHandler() {
                    @Override
                    public void openURI(OpenURIEvent e) {
                        URI uri = e.getURI();
                        // drops the leading "//" of the scheme-specific part
                        String url = uri.getRawSchemeSpecificPart().substring(2);
                        urls.add(url);
                        latch.countDown();
                    }
                });
                try {
                    latch.await(10, TimeUnit.SECONDS);
                } catch(InterruptedException e) {
                }
            }
        }
        
        if(!urls.isEmpty()) {
            return urls.get(0);
        } else {
            return null;
        }
    }
    
    public static void main(String[] args) throws Exception {
        LinuxDesktopBranding.install();

        boolean macos = System.getProperty("os.name", "").toLowerCase().contains("mac");
        if(macos) {
            String receivedUrl = getUrlOnMacOS();
            if (receivedUrl != null) {
                args = new String[]{receivedUrl};
            }
        }

        if(args.length == 0) {
            VersionInfoDialog.showVersion();
            System.exit(0);
        }

        NmlpRequest request = null;
        try {
            request = NmlpRequest.parse(args[0]);
        } catch(Exception e) {
            // we catch exceptions here - if we didn't, the launcher would just
            // die without a remark if it was started with a wrong argument
            NotificationUtil.showErrorNotification("Failed to launch: " + e.getMessage());
            System.exit(1);
        }

        // a launch request carries the launch configuration's URL, which is
        // fetched here and relayed as the body of the launch request to the
        // NovaMap Admin launcher service below; a terminate request is just
        // relayed as is
        JSONObject masterRequest = null;
        if(request.getCommand() == NmlpRequest.Command.TERMINATE) {
            masterRequest = terminateRequest(request.getSessionId());
        } else {
            LauncherConfig config = null;
            try {
                config = fetchLaunchConfig(request.getConfigUrl());
            } catch(Exception e) {
                NotificationUtil.showErrorNotification("Failed to launch: " + e.getMessage());
            }
            if(config == null)
                System.exit(1);
            masterRequest = launchRequest(config);
        }

        HandoverResult result = handoverToMaster(masterRequest);

        // if the request wasn't delivered, we start (another) master launcher
        // process and keep on trying
        if(result == HandoverResult.NOT_DELIVERED) {
            // with no launcher service running, there is no running Admin
            // Client to terminate
            if(request.getCommand() == NmlpRequest.Command.TERMINATE) {
                NotificationUtil.showErrorNotification("There is no running Admin Client to terminate");
                System.exit(0);
            }
            result = startMasterAndHandover(masterRequest, macos);
        }

        // report the outcome of the hand-over to the launcher service
        if(result == HandoverResult.UNKNOWN_SESSION) {
            NotificationUtil.showErrorNotification("There is no running Admin Client for the given session");
        } else if(result == HandoverResult.FAILED) {
            NotificationUtil.showErrorNotification("The launcher service couldn't carry out the request");
        } else if(result == HandoverResult.DELIVERED_NO_ACK) {
            System.out.println("handed over to a busy Master launcher, awaiting no further answer");
        }
        System.exit(0);
    }
}
