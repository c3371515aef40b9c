package health.novamap.launcher;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the JNLP file that names the Admin Client: its main class, version,
 * jars and JVM arguments, and the jars of its extension JNLP files.
 */
public class JnlpFileParser
{
    /**
     * Downloads and parses the given JNLP file. From here on, the HTTPS
     * connections of the launch (this file, its extensions and the jars) are
     * checked by the given trust manager and a {@link ServerHostnameVerifier}.
     *
     * @param jnlpUrl the URL of the JNLP file
     * @param trustManager the launcher's trust manager
     * @return the application that the JNLP file describes
     * @throws Exception if the file can't be read or parsed
     */
    public static Application parse(String jnlpUrl, LauncherTrustManager trustManager) throws Exception
    {
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(null, new TrustManager[] { trustManager }, null);
        HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        HttpsURLConnection.setDefaultHostnameVerifier(new ServerHostnameVerifier(trustManager));

        URL url = new URL(jnlpUrl);
        Element jnlp = read(url);
        URL codebase = codebaseOf(jnlp, url);
        NodeList descs = jnlp.getElementsByTagName("application-desc");
        if (descs.getLength() == 0) {
            throw new Exception("The JNLP file names no application: " + jnlpUrl);
        }
        String mainClass = ((Element) descs.item(0)).getAttribute("main-class");
        // the cache folder of each server (host and port) is its own
        String id = codebase.getAuthority().replace(':', '_');
        Application app = new Application(id, mainClass, codebase.toString(), jnlp.getAttribute("version"));
        addResources(app, jnlp, codebase);
        return app;
    }

    private static Element read(URL url) throws Exception
    {
        try (InputStream is = ConnectionUtil.openStream(url)) {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(is).getDocumentElement();
        }
    }

    private static URL codebaseOf(Element jnlp, URL url) throws Exception
    {
        String codebase = jnlp.getAttribute("codebase");
        return codebase.isEmpty() ? url : new URL(url, codebase);
    }

    /**
     * Adds the jars and JVM arguments of the given JNLP file and of its
     * extensions to the application.
     */
    private static void addResources(Application app, Element jnlp, URL codebase) throws Exception
    {
        List<JnlpResourceEntry> entries = new ArrayList<JnlpResourceEntry>();
        NodeList jars = jnlp.getElementsByTagName("jar");
        for (int i = 0; i < jars.getLength(); i++) {
            Element jar = (Element) jars.item(i);
            String href = jar.getAttribute("href");
            String hash = jar.hasAttribute("sha256") ? jar.getAttribute("sha256") : null;
            entries.add(new JnlpResourceEntry(href.substring(href.lastIndexOf('/') + 1),
                    new URL(codebase, href).toString(), hash));
        }
        app.addResources(entries);

        NodeList j2se = jnlp.getElementsByTagName("j2se");
        for (int i = 0; i < j2se.getLength(); i++) {
            Element element = (Element) j2se.item(i);
            if (element.hasAttribute("java-vm-args")) {
                app.setAddModules(element.getAttribute("java-vm-args"));
            }
        }

        NodeList extensions = jnlp.getElementsByTagName("extension");
        for (int i = 0; i < extensions.getLength(); i++) {
            URL extensionUrl = new URL(codebase, ((Element) extensions.item(i)).getAttribute("href"));
            Element extension = read(extensionUrl);
            addResources(app, extension, codebaseOf(extension, extensionUrl));
        }
    }
}
