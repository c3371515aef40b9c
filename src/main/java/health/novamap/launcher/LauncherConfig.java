package health.novamap.launcher;

import org.json.JSONObject;

/**
 * A launch configuration as the portal serves it:
 * <code>{"jnlpUrl", "notificationUrl", "session": {"id", "authToken"},
 * "adminClientConfig": {"username", "password", "xms", "xmx"}}</code>.
 */
public class LauncherConfig
{
    private final String jnlpUrl;
    private final String notificationUrl;
    private final String sessionId;
    private final String authToken;
    private final AdminClientConfig adminClientConfig;

    public LauncherConfig(String jnlpUrl, String notificationUrl, String sessionId, String authToken,
            AdminClientConfig adminClientConfig)
    {
        this.jnlpUrl = jnlpUrl;
        this.notificationUrl = notificationUrl;
        this.sessionId = sessionId;
        this.authToken = authToken;
        this.adminClientConfig = adminClientConfig;
    }

    /**
     * @param json the launch configuration as JSON
     * @return the parsed configuration; a missing session gives a null session id and token
     * @throws org.json.JSONException if the JSON is malformed or lacks a required value
     */
    public static LauncherConfig parse(String json)
    {
        JSONObject config = new JSONObject(json);
        JSONObject session = config.optJSONObject("session", new JSONObject());
        JSONObject client = config.getJSONObject("adminClientConfig");
        return new LauncherConfig(config.getString("jnlpUrl"), config.getString("notificationUrl"),
                session.optString("id", null), session.optString("authToken", null),
                new AdminClientConfig(client.getString("username"), client.getString("password"),
                        client.optString("xms", null), client.optString("xmx", null)));
    }

    public String getJnlpUrl()
    {
        return jnlpUrl;
    }

    public String getNotificationUrl()
    {
        return notificationUrl;
    }

    public String getSessionId()
    {
        return sessionId;
    }

    public String getAuthToken()
    {
        return authToken;
    }

    public AdminClientConfig getAdminClientConfig()
    {
        return adminClientConfig;
    }
}
