/*
 * Stand-in for the NovaMap server: an HTTPS file server on this machine that serves the JNLP file
 * of the Admin Client (the stand-in of AdminClient.java), an extension JNLP file and their jars.
 * At start it writes its folder anew: a self-signed certificate for localhost (keytool), a trust
 * store holding that certificate, the jars signed with it (jarsigner), and the JNLP files with the
 * jars' SHA-256, written anew on each request of a JNLP file, so that a jar in the folder may be
 * swapped while it runs to try unsigned or altered jars.
 */
package stubs;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;
import java.util.Comparator;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class NovaMapServer {
    public static final String PASSWORD = "changeit";
    public static final String VERSION = "4.5.2";
    public static final String CLIENT_JAR = "novamap-client.jar";
    public static final String EXTENSION_JAR = "novamap-extension.jar";

    public final File dir;
    public final String baseUrl;
    public final String jnlpUrl;
    public final File trustStore;
    private final HttpsServer server;

    /**
     * Writes the folder and starts serving it.
     *
     * @param host the host name in the URLs (the certificate names localhost only)
     * @param port the port, 0 for any free one
     * @param dir the folder to write and serve
     */
    public NovaMapServer(String host, int port, File dir) throws Exception {
        this.dir = dir;
        if (dir.exists()) {
            try (Stream<Path> paths = Files.walk(dir.toPath())) {
                paths.sorted(Comparator.reverseOrder()).map(Path::toFile).forEach(File::delete);
            }
        }
        File webstart = new File(dir, "webstart");
        webstart.mkdirs();

        File keyStore = new File(dir, "server.p12");
        tool("keytool", "-genkeypair", "-alias", "novamap", "-keyalg", "RSA", "-keysize", "2048",
            "-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "30",
            "-keystore", keyStore.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(keyStore)) {
            keys.load(in, PASSWORD.toCharArray());
        }
        trustStore = new File(dir, "truststore.p12");
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("novamap", keys.getCertificate("novamap"));
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, PASSWORD.toCharArray());
        }

        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(sslContext));
        baseUrl = "https://" + host + ":" + server.getAddress().getPort();
        jnlpUrl = baseUrl + "/novamap.jnlp";

        File clientJar = new File(webstart, CLIENT_JAR);
        try (InputStream in = AdminClient.class.getResourceAsStream("AdminClient.class")) {
            writeJar(clientJar, "stubs/AdminClient.class", in.readAllBytes());
        }
        File extensionJar = new File(webstart, EXTENSION_JAR);
        writeJar(extensionJar, "stubs/extension.txt", "loaded from the extension JNLP".getBytes(StandardCharsets.UTF_8));
        for (File jar : List.of(clientJar, extensionJar)) {
            tool("jarsigner", "-keystore", keyStore.getPath(), "-storepass", PASSWORD, jar.getPath(), "novamap");
        }
        writeJnlpFiles();

        server.createContext("/", exchange -> {
            if (exchange.getRequestURI().getPath().endsWith(".jnlp")) {
                writeJnlpFiles();
            }
            Path file = dir.toPath().resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            boolean found = file.startsWith(dir.toPath()) && Files.isRegularFile(file);
            byte[] body = found ? Files.readAllBytes(file) : new byte[0];
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Writes the JNLP files, with the SHA-256 of the jars as they are now. */
    private void writeJnlpFiles() throws IOException {
        File webstart = new File(dir, "webstart");
        write("novamap.jnlp", "<jnlp codebase=\"" + baseUrl + "\" version=\"" + VERSION + "\">\n"
            + "  <information><title>NovaMap Admin Client (stand-in)</title></information>\n"
            + "  <resources>\n"
            + "    <j2se version=\"17+\" java-vm-args=\"--add-modules=java.sql\"/>\n"
            + "    <jar href=\"webstart/" + CLIENT_JAR + "\" sha256=\"" + sha256(new File(webstart, CLIENT_JAR)) + "\"/>\n"
            + "    <extension href=\"extension.jnlp\"/>\n"
            + "  </resources>\n"
            + "  <application-desc main-class=\"stubs.AdminClient\"/>\n"
            + "</jnlp>\n");
        write("extension.jnlp", "<jnlp codebase=\"" + baseUrl + "\">\n"
            + "  <resources>\n"
            + "    <jar href=\"webstart/" + EXTENSION_JAR + "\" sha256=\"" + sha256(new File(webstart, EXTENSION_JAR)) + "\"/>\n"
            + "  </resources>\n"
            + "  <component-desc/>\n"
            + "</jnlp>\n");
    }

    private static void tool(String name, String... args) throws Exception {
        ProcessBuilder pb = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", name).toString());
        pb.command().addAll(List.of(args));
        pb.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD);
        if (pb.start().waitFor() != 0) {
            throw new IOException(name + " failed");
        }
    }

    private static void writeJar(File jar, String entryName, byte[] content) throws IOException {
        Manifest manifest = new Manifest();
        manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar), manifest)) {
            out.putNextEntry(new JarEntry(entryName));
            out.write(content);
        }
    }

    private void write(String name, String content) throws IOException {
        Files.writeString(new File(dir, name).toPath(), content);
    }

    private static String sha256(File file) throws IOException {
        try {
            return Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())));
        } catch (NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }
}
