/*
 * Runs a loopback listener that reads one JSON request line per connection and either launches an
 * Admin Client or terminates one by session id, answering with a status byte. main accepts sockets
 * and hands each to a four-thread request pool. handleConnection reads the line, handleRequest
 * dispatches on the command, and handleLaunch acknowledges and then queues the launch on a
 * one-thread pool. The shared SessionRegistry ties launch and terminate requests to sessions. Two
 * counters, for running clients and outstanding requests, keep the accept loop alive until accept
 * times out with both at zero.
 */
package health.novamap.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.json.JSONObject;

public class NovaMapAdminLauncher {
    public static final int MASTER_LAUNCHER_LISTENER_PORT = 47432;

    /**
     * Status bytes written by ack: OK for an accepted or duplicate launch, UNKNOWN_SESSION when
     * the registry's terminate returns false, FAILED for unreadable input or an unknown command.
     */
    public static final int ACK_OK = 0;
    public static final int ACK_UNKNOWN_SESSION = 1;
    public static final int ACK_FAILED = 2;

    /**
     * How long the listener may sit idle - with no client connecting and no
     * request pending - before it gives up and exits.
     */
    private static final int LISTENER_IDLE_TIMEOUT_MILLIS = 5 * 60 * 1000;

    /** How long reading a single request may block before the request is abandoned. */
    private static final int REQUEST_READ_TIMEOUT_MILLIS = 10 * 1000;

    /** Requests are handled concurrently so one slow request does not block others. */
    private static final int REQUEST_HANDLER_THREADS = 4;

    private static final Logger LOG = Logger.getLogger(NovaMapAdminLauncher.class.getName());


    /**
     * Listens on a fixed locally bound port for incoming NMLP requests and, if
     * the first one is a LAUNCH, (potentially) launches an Admin Client -
     * embedding the current Master Launcher instance. Also listens for a
     * termination command to shut down a client launched by this Master
     * Launcher.
     *
     * @param args the command line arguments
     * @throws Exception in case something unexpected happens
     */
    public static void main (final String[] args) throws Exception {
        LinuxDesktopBranding.install();

        // share one registry between all clients so that terminate requests
        // can be matched with the right session
        final SessionRegistry sessionRegistry = new SessionRegistry();
        final ClientLauncher launcher = new ClientLauncher(sessionRegistry);
        // The log file sits in the launcher's config directory and, with append false, is
        // overwritten on each start.
        final FileHandler logHandler = new FileHandler(new File(launcher.getNmlConfigDir(), "launcher.log").getAbsolutePath(), false);
        logHandler.setFormatter(new SimpleFormatter());
        LOG.addHandler(logHandler);
        LOG.setLevel(Level.ALL);
        LOG.info("starting in Master launcher mode");

        // activeClientCount rises when a launch is queued, and pendingRequestCount rises when a
        // connection is accepted; while either is above zero, an accept timeout does not end the
        // loop.
        final AtomicInteger activeClientCount = new AtomicInteger();
        final AtomicInteger pendingRequestCount = new AtomicInteger();
        final ExecutorService requestExecutor = newExecutor(REQUEST_HANDLER_THREADS, "request-handler");
        // A single launch thread runs launches one at a time, in the order they were queued.
        final ExecutorService launchExecutor = newExecutor(1, "admin-client-launcher");

        try (ServerSocket serverSocket = new ServerSocket()) {
            serverSocket.setSoTimeout(LISTENER_IDLE_TIMEOUT_MILLIS);
            serverSocket.bind(new InetSocketAddress("127.0.0.1", MASTER_LAUNCHER_LISTENER_PORT));

            boolean idle;
            // The loop exits only when accept has thrown, normally after five idle minutes, and
            // both counters are zero; e.g. a timeout while one client still runs just starts
            // another five-minute wait.
            do {
                idle = false;
                try {
                    final Socket clientSocket = serverSocket.accept();
                    // Counted before submit so a timeout cannot end the loop while the request is
                    // still queued; the task's finally or the rejection branch undoes it, so each
                    // accepted socket is decremented exactly once.
                    pendingRequestCount.incrementAndGet();
                    try {
                        requestExecutor.submit(() -> {
                            try (Socket socket = clientSocket) {
                                handleConnection(socket, launcher, sessionRegistry, activeClientCount, launchExecutor);
                            } catch (final Exception e) {
                                LOG.warning(e.getMessage());
                                LOG.warning(NotificationUtil.exceptionToString(e));
                            } finally {
                                pendingRequestCount.decrementAndGet();
                            }
                        });
                    } catch (final Exception rejected) {
                        // A refused task never runs, so the socket must be closed here.
                        pendingRequestCount.decrementAndGet();
                        clientSocket.close();
                        LOG.warning("couldn't hand the request to a handler: " + rejected.getMessage());
                    }
                } catch (final Exception e) {
                    // accept timed out or failed; the loop condition decides
                    // whether to keep listening
                    idle = true;
                }
            } while (!idle || activeClientCount.get() > 0 || pendingRequestCount.get() > 0);
        }

        // shutdown refuses new tasks but lets already submitted ones, such as a queued launch,
        // still run.
        requestExecutor.shutdown();
        launchExecutor.shutdown();
        LOG.info("stopping Master launcher");
    }

    private static ExecutorService newExecutor (final int threads, final String name) {
        final AtomicInteger counter = new AtomicInteger();
        // A one-thread pool uses the bare name; larger ones append a counter, e.g.
        // request-handler-1 to request-handler-4.
        return Executors.newFixedThreadPool(threads, r -> new Thread(r, threads == 1 ? name : name + "-" + counter.incrementAndGet()));
    }


    /**
     * A null line, meaning the peer closed without sending, is logged and gets no reply. Text that
     * is not a JSON object makes the JSONObject constructor throw; main's task logs that and
     * closes the socket, again without a reply.
     */
    private static void handleConnection (final Socket clientSocket, final ClientLauncher launcher, final SessionRegistry sessionRegistry, final AtomicInteger activeClientCount, final ExecutorService launchExecutor) throws Exception {
        // don't let a connection that never sends a line-terminator hang the handler forever
        clientSocket.setSoTimeout(REQUEST_READ_TIMEOUT_MILLIS);
        final BufferedReader br = new BufferedReader(new InputStreamReader(clientSocket.getInputStream(), StandardCharsets.UTF_8));
        // each connection carries a single request line
        final String requestLine = br.readLine();
        if (requestLine == null) {
            LOG.warning("received a null request line, ignoring");
            return;
        }

        handleRequest(new JSONObject(requestLine), clientSocket.getOutputStream(), launcher, sessionRegistry, activeClientCount, launchExecutor);
    }

    private static void handleRequest (final JSONObject request, final OutputStream clientSockOut, final ClientLauncher launcher, final SessionRegistry sessionRegistry, final AtomicInteger activeClientCount, final ExecutorService launchExecutor) throws Exception {
        // A request without a command field counts as LAUNCH, and the match ignores case, so
        // {"command":"terminate"} reaches handleTerminate.
        final String command = request.optString("command", NmlpRequest.Command.LAUNCH.name());
        if (NmlpRequest.Command.TERMINATE.name().equalsIgnoreCase(command)) {
            handleTerminate(request, clientSockOut, sessionRegistry);
        } else if (NmlpRequest.Command.LAUNCH.name().equalsIgnoreCase(command)) {
            handleLaunch(request, clientSockOut, launcher, sessionRegistry, activeClientCount, launchExecutor);
        } else {
            LOG.warning("received an unsupported command " + command);
            ack(clientSockOut, ACK_FAILED);
        }
    }

    /**
     * A missing sessionId makes getString throw and the reply is FAILED; otherwise the reply is OK
     * or UNKNOWN_SESSION, depending on the registry's terminate.
     */
    private static void handleTerminate (final JSONObject request, final OutputStream clientSockOut, final SessionRegistry sessionRegistry) throws Exception {
        final String sessionId;
        try {
            sessionId = request.getString("sessionId");
        } catch (final Exception e) {
            LOG.warning("the termination request carries no session id: " + e.getMessage());
            ack(clientSockOut, ACK_FAILED);
            return;
        }
        final boolean terminated = sessionRegistry.terminate(sessionId);
        LOG.info("termination requested for session " + sessionId + " from portal, live client found: " + terminated);
        ack(clientSockOut, terminated ? ACK_OK : ACK_UNKNOWN_SESSION);
    }

    private static void handleLaunch (final JSONObject request, final OutputStream clientSockOut, final ClientLauncher launcher, final SessionRegistry sessionRegistry, final AtomicInteger activeClientCount, final ExecutorService launchExecutor) throws Exception {
        final LauncherConfig config;
        try {
            final JSONObject configObj = request.optJSONObject("config");
            // A request with a nested config object has only that object parsed; without one, the
            // whole request, command key included, is handed to LauncherConfig.parse.
            config = LauncherConfig.parse(configObj != null ? configObj.toString() : request.toString());
        } catch (final Exception e) {
            LOG.warning("failed to read the launch configuration: " + e.getMessage());
            LOG.warning(NotificationUtil.exceptionToString(e));
            ack(clientSockOut, ACK_FAILED);
            return;
        }

        final String sessionId = config.getSessionId();
        // Without a session id nothing is claimed, so the launch goes ahead and repeats of it are
        // not filtered.
        if (sessionId == null) {
            LOG.warning("the launch configuration carries no session id, this client cannot be terminated, and a repeated request for it cannot be recognized");
        } else if (!sessionRegistry.claim(sessionId)) {
            // repeated requests for the same session are acknowledged but ignored
            LOG.info("ignoring a duplicate launch request for session " + sessionId);
            // claim is an atomic set add, so when two handler threads see the same session at once
            // only one gets past it; the other is answered OK without launching.
            ack(clientSockOut, ACK_OK);
            return;
        }

        // acknowledge before the client is started
        ack(clientSockOut, ACK_OK);

        // Incremented before queuing so the accept loop sees the client as active at once; only
        // the failure branch below decrements it here, otherwise the counter is handed to the
        // process monitor.
        activeClientCount.incrementAndGet();
        launchExecutor.submit(() -> {
            try {
                final AdminClientProcessMonitor processMonitor = launcher.launch(config);
                processMonitor.start(activeClientCount);
            } catch (final Exception e) {
                LOG.warning("failed to launch the Admin Client for session " + sessionId + " : " + e.getMessage());
                LOG.warning(NotificationUtil.exceptionToString(e));
                // Releasing the claim after a failed launch lets a later request for that session
                // try again; the requester already got OK, so the failure shows only in the log.
                if (sessionId != null) {
                    sessionRegistry.release(sessionId);
                }
                activeClientCount.decrementAndGet();
            }
        });
    }

    private static void ack(final OutputStream clientSockOut, final int status) throws Exception {
        // write(int) sends just the low eight bits, so each status goes out as a single byte.
        clientSockOut.write(status);
        clientSockOut.flush();
    }

}
