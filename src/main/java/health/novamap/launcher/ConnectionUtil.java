package health.novamap.launcher;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Opens the launcher's HTTP(S) connections with common timeouts.
 */
public class ConnectionUtil {
    /** How long connecting to a server may take. */
    public static final int CONNECT_TIMEOUT_MILLIS = 10000;

    /** How long a read from a connected server may block. */
    public static final int READ_TIMEOUT_MILLIS = 30000;

    /**
     * Sets the connect and read timeouts of the given connection.
     * 
     * @param connection the connection (not yet connected)
     */
    public static void applyTimeouts(HttpURLConnection connection) {
        connection.setConnectTimeout(CONNECT_TIMEOUT_MILLIS);
        connection.setReadTimeout(READ_TIMEOUT_MILLIS);
    }

    /**
     * Opens the content of the given URL with a GET request.
     * 
     * @param url the URL to read
     * @return the stream of the response body
     * @throws IOException if the connection fails or the server answers
     * anything but 200
     */
    public static InputStream openStream(URL url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        applyTimeouts(connection);
        int responseCode = connection.getResponseCode();
        if(responseCode != 200)
            throw new IOException("The server answered " + responseCode + " for " + url);
        return connection.getInputStream();
    }
}
