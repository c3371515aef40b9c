package health.novamap.launcher;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.CodeSigner;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Set;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.regex.Pattern;

/**
 * Checks that a downloaded jar is wholly signed, unaltered, and signed by a
 * trusted signer.
 */
public class JarVerifier
{
    /** The manifest and the signature files, which are not signed themselves. */
    private static final Pattern SIGNATURE_FILE = Pattern.compile(
            "META-INF/(MANIFEST\\.MF|[^/]+\\.(SF|RSA|DSA|EC)|SIG-[^/]+)", Pattern.CASE_INSENSITIVE);

    /**
     * @param jar the jar to verify
     * @param trustManager decides whether the signer is trusted
     * @throws SecurityException naming the jar if an entry is unsigned or
     * altered, or a signer isn't trusted
     */
    public void verifySignedJar(File jar, LauncherTrustManager trustManager) throws Exception
    {
        Set<CodeSigner> signers = new HashSet<CodeSigner>();
        try (JarFile jarFile = new JarFile(jar, true)) {
            Enumeration<JarEntry> entries = jarFile.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                if (entry.isDirectory() || SIGNATURE_FILE.matcher(entry.getName()).matches()) {
                    continue;
                }
                // the entry's signature is checked as it is read to the end
                try (InputStream is = jarFile.getInputStream(entry)) {
                    is.transferTo(OutputStream.nullOutputStream());
                } catch (SecurityException e) {
                    throw new SecurityException("The jar " + jar.getName() + " was altered: " + e.getMessage());
                }
                CodeSigner[] entrySigners = entry.getCodeSigners();
                if (entrySigners == null) {
                    throw new SecurityException("The jar " + jar.getName() + " holds an unsigned entry: " + entry.getName());
                }
                for (CodeSigner signer : entrySigners) {
                    signers.add(signer);
                }
            }
        }
        for (CodeSigner signer : signers) {
            X509Certificate[] chain = signer.getSignerCertPath().getCertificates().toArray(new X509Certificate[0]);
            try {
                trustManager.checkServerTrusted(chain, "UNKNOWN");
            } catch (CertificateException e) {
                throw new SecurityException("The signer of the jar " + jar.getName() + " is not trusted: " + e.getMessage());
            }
        }
    }
}
