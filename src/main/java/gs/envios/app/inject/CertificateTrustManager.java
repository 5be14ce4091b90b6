/*
 * Wraps the platform's default X509 trust manager and default HTTPS hostname verifier in one
 * object that serves both roles. The same instance can therefore be handed wherever a TrustManager
 * or a HostnameVerifier is expected. The constructor looks up the trust manager once. Every check
 * then delegates unchanged, and failures surface as the delegate's CertificateException or as a
 * false verify result.
 */
package gs.envios.app.inject;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the platform trusts: certificates go to the default trust manager and host names to
 * the default hostname verifier.
 */
public class CertificateTrustManager implements X509TrustManager, HostnameVerifier {

    private final X509TrustManager trustManager;
    /**
     * Captured at construction; a later change of the default verifier does not reach this
     * instance.
     */
    private final HostnameVerifier hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();

    public CertificateTrustManager() throws GeneralSecurityException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        // A null KeyStore makes the factory use the platform's system trust store.
        factory.init((KeyStore) null);
        X509TrustManager found = null;
        // Takes the first X509 manager the factory returns and ignores any others.
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                found = (X509TrustManager) manager;
                break;
            }
        }
        // Construction fails rather than leaving the delegate null.
        if (found == null)
            throw new GeneralSecurityException("No default X509TrustManager");
        trustManager = found;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        trustManager.checkServerTrusted(chain, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return trustManager.getAcceptedIssuers();
    }

    @Override
    public boolean verify(String hostname, SSLSession session) {
        return hostnameVerifier.verify(hostname, session);
    }
}
