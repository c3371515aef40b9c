package health.novamap.launcher;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.HexFormat;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Decides which server and jar signer certificates the launcher trusts: those
 * that the JVM's own trust store accepts, those that the user saved before,
 * and those that the user trusts when asked in a {@link CertificateDetailsDialog}
 * (which are saved then).
 */
public class LauncherTrustManager implements X509TrustManager {

    private static final String KEY_STORE_FILE = "trusted-certificates.p12";
    private static final char[] KEY_STORE_PASSWORD = "novamap-launcher".toCharArray();

    private final File keyStoreFile;
    private final KeyStore savedCerts;
    private final X509TrustManager jvmTrustManager;

    public LauncherTrustManager (final File nmlConfigDir) throws Exception {
        keyStoreFile = new File(nmlConfigDir, KEY_STORE_FILE);
        savedCerts = KeyStore.getInstance("PKCS12");
        if (keyStoreFile.exists()) {
            try (InputStream in = new FileInputStream(keyStoreFile)) {
                savedCerts.load(in, KEY_STORE_PASSWORD);
            }
        } else {
            savedCerts.load(null, KEY_STORE_PASSWORD);
        }
        final TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        X509TrustManager found = null;
        for (final TrustManager trustManager : factory.getTrustManagers()) {
            if (trustManager instanceof X509TrustManager) {
                found = (X509TrustManager) trustManager;
            }
        }
        jvmTrustManager = found;
    }

    /**
     * @param cert a certificate
     * @return true if the user saved the certificate as trusted before
     */
    public synchronized boolean isTrusted (final X509Certificate cert) throws Exception {
        return savedCerts.getCertificateAlias(cert) != null;
    }

    /**
     * Saves the certificate as trusted, so that it is not asked about again.
     *
     * @param cert the certificate to trust
     */
    public synchronized void saveCert (final X509Certificate cert) throws Exception {
        final String alias = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(cert.getEncoded()));
        savedCerts.setCertificateEntry(alias, cert);
        try (OutputStream out = new FileOutputStream(keyStoreFile)) {
            savedCerts.store(out, KEY_STORE_PASSWORD);
        }
    }

    @Override
    public void checkServerTrusted (final X509Certificate[] chain, final String authType) throws CertificateException {
        try {
            jvmTrustManager.checkServerTrusted(chain, authType);
            return;
        } catch (final CertificateException e) {
            // not trusted by the JVM: saved before, or the user decides
        }
        try {
            if (isTrusted(chain[0])) {
                return;
            }
            final CertificateDetailsDialog.CertificateStatus status = NovaMapDialog.onEventDispatchThread(
                () -> CertificateDetailsDialog.showDialog(null, chain[0])
            );
            if (status == CertificateDetailsDialog.CertificateStatus.TRUSTED) {
                saveCert(chain[0]);
                return;
            }
        } catch (final Exception e) {
            throw new CertificateException("The certificate could not be checked: " + e.getMessage(), e);
        }
        throw new CertificateException("The certificate of " + chain[0].getSubjectX500Principal().getName() + " was rejected");
    }

    @Override
    public void checkClientTrusted (final X509Certificate[] chain, final String authType) throws CertificateException {
        jvmTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers () {
        return jvmTrustManager.getAcceptedIssuers();
    }

}
