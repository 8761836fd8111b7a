/*
 * Wraps a JDK X509 trust manager built from a given algorithm and trust store, logging each check
 * at debug level and passing client and server chain validation to it unchanged. The constructor
 * must find a delegate, so every check method calls it without a null test, while the
 * accepted-issuer list is always empty.
 */
package org.apache.kafka.common.security.ssl.nsx;

import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NsxX509TrustManager implements X509TrustManager {
    private static final Logger log =
            LoggerFactory.getLogger(NsxX509TrustManager.class);
    X509TrustManager baseTrustManager;
    private static final X509Certificate[] emptyAcceptedIssuers = {};

    /**
     * Uses the first X509TrustManager the factory yields; the loop returns once it is assigned, so
     * reaching the throw means the factory offered none.
     */
    public NsxX509TrustManager(String tmfAlgorithm, KeyStore trustStore) throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(tmfAlgorithm);
        tmf.init(trustStore);
        TrustManager tms[] = tmf.getTrustManagers();
        for (int i = 0; i < tms.length; i++) {
            if (tms[i] instanceof X509TrustManager) {
                baseTrustManager = (X509TrustManager)tms[i];
                return;
            }
        }
        throw new Exception("Couldn't initialize");
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        log.debug("NSX checkClientTrusted");
        baseTrustManager.checkClientTrusted(x509Certificates, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        log.debug("NSX checkServerTrusted");
        baseTrustManager.checkServerTrusted(x509Certificates, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        log.debug("NSX getAcceptedIssuers");
        // Returns the shared zero-length array, so no issuer list comes from the delegate.
        return emptyAcceptedIssuers;
    }
}
