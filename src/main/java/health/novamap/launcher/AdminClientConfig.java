package health.novamap.launcher;

/**
 * The Admin Client part of a launch configuration: the credentials handed to
 * the client and its optional heap sizes.
 */
public class AdminClientConfig
{
    private final String username;
    private final String password;
    private final String xms;
    private final String xmx;

    public AdminClientConfig(String username, String password, String xms, String xmx)
    {
        this.username = username;
        this.password = password;
        this.xms = xms;
        this.xmx = xmx;
    }

    public String getUsername()
    {
        return username;
    }

    public String getPassword()
    {
        return password;
    }

    public String getXms()
    {
        return xms;
    }

    public String getXmx()
    {
        return xmx;
    }
}
