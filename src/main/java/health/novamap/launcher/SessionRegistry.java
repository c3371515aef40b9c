package health.novamap.launcher;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Keeps track of the Admin Client instances launched within the current Master
 * Launcher instance and lets them be terminated remotely based on the session
 * id they were originally started for.
 */
public class SessionRegistry {

    /*
     * Sessions "claimed" previously. A claim stays until the session is
     * released, so repeated requests for the same session are not
     * interpreted twice.
     */
    private final Set<String> claimedSessions = ConcurrentHashMap.newKeySet();

    private final Map<String, AdminClientProcessMonitor> sessions = new ConcurrentHashMap<>();

    /**
     * Claims a session id. A session id that was claimed cannot be claimed
     * again until it is released.
     *
     * @param sessionId the session id to claim
     * @return true if the session id was claimed, false if it was claimed before
     */
    public boolean claim (final String sessionId) {
        return claimedSessions.add(sessionId);
    }

    /**
     * @param sessionId      the session id the process was launched for
     * @param monitor the monitor of the spawned process
     */
    public void register (final String sessionId, final AdminClientProcessMonitor monitor) {
        sessions.put(sessionId, monitor);
    }

    /**
     * @param sessionId the session id to forget
     */
    public void release (final String sessionId) {
        sessions.remove(sessionId);
        claimedSessions.remove(sessionId);
    }

    /**
     * Terminates the process launched for the given session id.
     *
     * @param sessionId the id of the session to terminate
     * @return the monitor's termination result, false if no session is known for the given id
     */
    public boolean terminate (final String sessionId) {
        final AdminClientProcessMonitor monitor = sessions.get(sessionId);
        if (monitor == null) {
            return false;
        }
        return monitor.terminate();
    }

}
