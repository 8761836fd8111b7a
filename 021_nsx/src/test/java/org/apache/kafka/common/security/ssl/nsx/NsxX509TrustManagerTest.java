/*
 * Checks NsxX509TrustManager built with the PKIX algorithm over an in-memory PKCS12 store that
 * holds only the test CA. A chain from a certificate that CA signed, followed by the CA itself,
 * passes. A lone self-signed certificate from another issuer is refused with CertificateException.
 */
package org.apache.kafka.common.security.ssl.nsx;

import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.junit.jupiter.api.Test;

/**
 * The files under nsx/ were made with openssl: a CA, a certificate it signed ("good") and a
 * self-signed certificate of another issuer ("other").
 */
public class NsxX509TrustManagerTest {

    private static X509Certificate cert(String name) throws Exception {
        try (InputStream in = NsxX509TrustManagerTest.class.getResourceAsStream("/nsx/" + name)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @Test
    public void trustsChainsOfTheStoreAndRefusesOthers() throws Exception {
        X509Certificate ca = cert("ca.pem");
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // load(null, null) initialises an empty store; calling setCertificateEntry on a KeyStore
        // that was never loaded throws.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", ca);
        NsxX509TrustManager tm = new NsxX509TrustManager("PKIX", trustStore);

        tm.checkServerTrusted(new X509Certificate[] {cert("good.pem"), ca}, "RSA");
        assertThrows(CertificateException.class,
            () -> tm.checkServerTrusted(new X509Certificate[] {cert("other.pem")}, "RSA"));
    }
}
