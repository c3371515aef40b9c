package health.novamap.launcher;

/**
 * A jar named by a JNLP file.
 */
public class JnlpResourceEntry
{
    private final String fileName;
    private final String serverFilePath;
    private final String hash;

    public JnlpResourceEntry(String fileName, String serverFilePath, String hash)
    {
        this.fileName = fileName;
        this.serverFilePath = serverFilePath;
        this.hash = hash;
    }

    /** @return the jar's file name in the cache and on the classpath */
    public String getFileName()
    {
        return fileName;
    }

    /** @return where the jar is downloaded from, relative to the application's base URL */
    public String getServerFilePath()
    {
        return serverFilePath;
    }

    /** @return the Base64 SHA-256 of the jar, or null when the JNLP gives none */
    public String getHash()
    {
        return hash;
    }
}
