/*
 * Decides whether a TLS peer's certificate fits the requested host. It checks the leaf
 * certificate's subject alternative names first, then asks the trust manager whether the
 * certificate is trusted, and last asks the user through HostnameMismatchDialog. A permanent-trust
 * answer hands the certificate to the trust manager's saveCert.
 */
package health.novamap.launcher;

import java.net.IDN;
import java.net.InetAddress;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

public class ServerHostnameVerifier implements HostnameVerifier {

    private LauncherTrustManager trustManager;

    public ServerHostnameVerifier (final LauncherTrustManager trustManager) {
        this.trustManager = trustManager;
    }

    @Override
    public boolean verify (String hostname, final SSLSession session) {
        boolean verified = false;
        // Kept unconverted for display in the dialog, since hostname is replaced below by its
        // lowercased ASCII form.
        final String requestedHostname = hostname;
        try {
            final X509Certificate[] certs = (X509Certificate[]) session.getPeerCertificates();
            final X509Certificate cert = certs[0];
            final Collection<List<?>> sans = cert.getSubjectAlternativeNames();
            if (sans != null) {
                // Internationalised names become their ASCII form and are lowercased before being
                // compared with the certificate's DNS names.
                hostname = IDN.toASCII(hostname, IDN.ALLOW_UNASSIGNED).toLowerCase(Locale.ROOT);
                for (final List<?> san : sans) {
                    if (san == null || san.size() < 2) {
                        continue;
                    }
                    // Each entry pairs a type number with a value. Only type 2 (DNS name) and type
                    // 7 (IP address) are compared; other types leave verified false.
                    final int id = (int) san.get(0);
                    final Object value = san.get(1);
                    switch (id) {
                        case 2: // dNSName
                            verified = hostname.equals(value);
                            break;
                        case 7: // iPAddress
                            if (value instanceof String) {
                                verified = hostname.equals(value);
                            } else if (value instanceof byte[]) {
                                final byte[] ipaddressBytes = (byte[]) value;
                                // An IP address given as raw bytes is turned into text first, e.g.
                                // the four bytes 10, 0, 0, 1 become 10.0.0.1.
                                final String ipAddress = InetAddress.getByAddress(ipaddressBytes).getHostAddress();
                                verified = hostname.equals(ipAddress);
                            }
                            break;
                    }
                    if (verified) {
                        break;
                    }
                }
            }
            if (!verified) {
                verified = trustManager.isTrusted(cert);
                if (!verified) {
                    final HostnameMismatchDialog.VerificationStatus status = HostnameMismatchDialog.showDialog(
                        null,
                        requestedHostname,
                        cert
                    );
                    // Any answer other than DO_NOT_TRUST lets this connection through.
                    if (status != HostnameMismatchDialog.VerificationStatus.DO_NOT_TRUST) {
                        verified = true;
                    }
                    if (status == HostnameMismatchDialog.VerificationStatus.TRUST_FOREVER_AND_CONTINUE) {
                        trustManager.saveCert(cert);
                    }
                }

            }
        } catch (final Exception e) {
            // any failure leaves the host as verified so far
        }
        return verified;
    }

}
