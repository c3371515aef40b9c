/*
 * Holds what the parsed JNLP descriptor yields for one client: its id, main class, base URL,
 * version, optional module options, the JAR resources to fetch and the arguments passed after the
 * main class.
 */
package health.novamap.launcher;

import java.util.ArrayList;
import java.util.List;

public class Application
{
    private String id;
    private String mainClass;
    private String baseUrl;
    private String version;
    private String addModules;
    /**
     * The constructor seeds this with baseUrl and then version, and setUsername and setPassword
     * append to it, so the final order follows the call order, e.g. baseUrl, version, username,
     * password.
     */
    private List<String> args = new ArrayList<String>();
    private List<JnlpResourceEntry> resources = new ArrayList<JnlpResourceEntry>();

    public Application(String id, String mainClass, String baseUrl, String version)
    {
        this.id = id;
        this.mainClass = mainClass;
        this.baseUrl = baseUrl;
        this.version = version;
        args.add(baseUrl);
        args.add(version);
    }

    public String getMainClass()
    {
        return mainClass;
    }

    public void setMainClass(String mainClass)
    {
        this.mainClass = mainClass;
    }

    public String getBaseUrl()
    {
        return baseUrl;
    }

    /**
     * Changes only the field; the copy already placed in args keeps the old value.
     */
    public void setBaseUrl(String baseUrl)
    {
        this.baseUrl = baseUrl;
    }

    public String getVersion()
    {
        return version;
    }

    public void setVersion(String version)
    {
        this.version = version;
    }

    public void setUsername(String username)
    {
        args.add(username);
    }

    public void setPassword(String password)
    {
        args.add(password);
    }

    /**
     * Returns the live list, so callers that sort or edit it change this Application's resources.
     */
    public List<JnlpResourceEntry> getResources()
    {
        return resources;
    }

    public void addResources(List<JnlpResourceEntry> resources)
    {
        this.resources.addAll(resources);
    }

    public String getId()
    {
        return id;
    }

    public List<String> getArgs()
    {
        return args;
    }

    public String getAddModules()
    {
        return addModules;
    }

    public void setAddModules(String addModules)
    {
        this.addModules = addModules;
    }
}
