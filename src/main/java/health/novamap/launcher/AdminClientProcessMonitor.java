package health.novamap.launcher;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class AdminClientProcessMonitor
{
    private static final int GRACEFUL_SHUTDOWN_TIMEOUT_SEC = 10;

    private ProcessBuilder processBuilder;
    private NotificationUtil notificationUtil;
    private final String sessionId;
    private final SessionRegistry sessionRegistry;
    /** The launched client process; null until {@link #start} runs. Written on the monitor thread,
     *  read by {@link #terminate} — volatile. */
    private volatile Process process;
    /** Set when we terminate the process on request, so its exit code is not reported as a crash. */
    private volatile boolean terminationRequested;
    private Thread monitorThread;

    public AdminClientProcessMonitor(ProcessBuilder processBuilder, NotificationUtil notificationUtil, String sessionId,
            SessionRegistry sessionRegistry)
    {
        this.processBuilder = processBuilder;
        this.notificationUtil = notificationUtil;
        this.sessionId = sessionId;
        this.sessionRegistry = sessionRegistry;
    }

    public void start(AtomicInteger activeClientCount)
    {
        Runnable r = () -> {
            try {
                process = processBuilder.start();
                if (sessionId != null) {
                    sessionRegistry.register(sessionId, this);
                }
                notificationUtil.sendNotificationAsync("Admin Client launched", NotificationUtil.LauncherSessionNotificationType.SESSION_STARTED);
                process.waitFor();
                notificationUtil.sendNotification(exitMessage(process.exitValue()), NotificationUtil.LauncherSessionNotificationType.LAUNCHER_TERMINATED);
            } catch (Exception e) {
                notificationUtil.sendNotification(e);
            } finally {
                if (sessionId != null) {
                    sessionRegistry.release(sessionId);
                }
                activeClientCount.decrementAndGet();
            }
        };
        
        monitorThread = new Thread(r);
        monitorThread.start();
    }

    /**
     * Best-effort graceful shutdown of the launched client: a normal destroy first, escalating to
     * a forcible destroy after {@value #GRACEFUL_SHUTDOWN_TIMEOUT_SEC}s if it has not exited. The
     * grace period runs on a short-lived background thread so the caller is never blocked. Does
     * nothing if the process has not started or has already exited.
     *
     * @return true if a termination was initiated, false if there was no live process to stop
     */
    public boolean terminate()
    {
        Process p = process;
        if (p == null || !p.isAlive()) {
            return false;
        }

        terminationRequested = true;
        p.destroy();
        Runnable r = () -> {
            try {
                if (!p.waitFor(GRACEFUL_SHUTDOWN_TIMEOUT_SEC, TimeUnit.SECONDS)) {
                    p.destroyForcibly();
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        };
        new Thread(r).start();
        return true;
    }

    /**
     * The user-facing exit reason. A terminate() marks the run as requested (reported even when the
     * forcible destroy yields a non-zero exit code); otherwise this is a real client exit, reported
     * with its exit code so crashes are not shown as a clean termination.
     */
    private String exitMessage(int exitCode)
    {
        if (terminationRequested) {
            return "Admin Client terminated on request from portal";
        }
        return exitCode != 0 ? "Admin Client exited with code " + exitCode : "Admin Client terminated";
    }
}
