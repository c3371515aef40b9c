package health.novamap.launcher;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import javax.swing.SwingUtilities;

import org.json.JSONObject;

/**
 * Sends launcher session notifications as JSON to a notification URL, and
 * shows notification dialogs to the user.
 */
public class NotificationUtil {
    public static enum LauncherSessionNotificationType {ERROR, SESSION_STARTING, SESSION_STARTED, LAUNCHER_TERMINATED};

    public URL notificationUrl;
    public String authToken;
    
    
    /**
     * Creates a new NotificationUtil.
     * 
     * @param notificationUrl the URL to send the notification to
     * @param authToken the authentication token to use to connect to Admin Client
     * @throws Exception in case of a malformed notification URL
     */
    public NotificationUtil(String notificationUrl, String authToken) throws Exception {
        this.notificationUrl = new URL(notificationUrl);
        this.authToken = authToken;
    }

    /**
     * Sends the given notification asynchronously.
     * 
     * @param message the text of the notification
     * @param type the type of the notification
     */
    public void sendNotificationAsync(final String message,
                                      final LauncherSessionNotificationType type) {
        Runnable r = () -> {
            sendNotification(message, type);
        };
        new Thread(r).start();
    }
    
    /**
     * Sends the stacktrace of the exception to the session's notification URL.
     * 
     * @param ex the exception
     */
    public void sendNotification(Exception ex) {
        sendNotification(exceptionToString(ex), LauncherSessionNotificationType.ERROR);
    }

    /**
     * Gets a stack-trace-like string from an exception (the first line of the result
     * is the message of the exception, the following lines (up to 20) are the stack
     * trace lines).
     * 
     * @param ex the exception
     * @return the stack-trace-like string
     */
    public static String exceptionToString(Exception ex) {
        StringBuilder sb = new StringBuilder();
        sb.append(ex.getMessage());
        int numLines = 20;
        for(StackTraceElement ste : ex.getStackTrace()) {
            sb.append("\n");
            sb.append(ste.toString());
            // at most 20 stack trace lines
            if(--numLines <= 0) break;
        }
        return sb.toString();
    }
    
    /**
     * Sends the given notification to the session's notification URL.
     * 
     * @param message the text of the notification
     * @param type the type of the notification
     */
    public void sendNotification(String message, LauncherSessionNotificationType type) {
        try {
            JSONObject notification = new JSONObject();
            notification.put("type", type.name());
            notification.put("message", message);
            HttpURLConnection connection = (HttpURLConnection) notificationUrl.openConnection();
            ConnectionUtil.applyTimeouts(connection);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "Bearer " + authToken);
            byte[] data = notification.toString().getBytes(StandardCharsets.UTF_8);
            connection.setRequestProperty("Content-Length", String.valueOf(data.length));
            OutputStream stream = connection.getOutputStream();
            stream.write(data);
            stream.flush();
            stream.close();
            connection.getResponseCode();
        } catch(Exception ex) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Shows an error message dialog.
     * 
     * @param message the displayed message in the dialog
     */
    public static void showErrorNotification(String message) {
        showNotification("Error: " + message);
    }
    
    /**
     * Shows a notification dialog. May be called from any thread: the dialog
     * is modal and blocks until dismissed, so for off-EDT invocations the
     * dialog is marshalled onto the AWT event dispatch thread and we wait
     * there.
     *
     * @param message the displayed message in the dialog
     */
    public static void showNotification(String message) {
        Runnable show = () -> NotificationDialog.show(message);
        if(SwingUtilities.isEventDispatchThread())
            show.run();
        else {
            try {
                SwingUtilities.invokeAndWait(show);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }
}
