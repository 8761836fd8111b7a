/*
 * Checks that KafkaX509TrustManager accepts a chain its delegate trusts and refuses a chain whose
 * leaf is listed in the CRL loaded into SslCertificationCrl. The delegate is a PKIX trust manager
 * over an in-memory store that holds only the test CA. The CRL is loaded into the shared singleton
 * before either chain is checked.
 */
package org.apache.kafka.common.security.ssl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.InputStream;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509ExtendedTrustManager;

import org.junit.jupiter.api.Test;

/**
 * The files under crl/ were made with openssl: a CA, two certificates it signed ("good" and
 * "revoked") and the CA's CRL listing "revoked".
 */
public class KafkaX509TrustManagerTest {

    /**
     * Reads a PEM certificate from the classpath under /crl/.
     */
    private static X509Certificate cert(String name) throws Exception {
        try (InputStream in = KafkaX509TrustManagerTest.class.getResourceAsStream("/crl/" + name)) {
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
    }

    @Test
    public void trustsWhatTheDelegateTrustsAndRefusesRevoked() throws Exception {
        X509Certificate ca = cert("ca.pem");
        KeyStore trustStore = KeyStore.getInstance("PKCS12");
        // load(null, null) makes an empty keystore in memory.
        trustStore.load(null, null);
        trustStore.setCertificateEntry("ca", ca);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
        tmf.init(trustStore);
        KafkaX509TrustManager tm = new KafkaX509TrustManager((X509ExtendedTrustManager) tmf.getTrustManagers()[0], true);

        String crl = Paths.get(getClass().getResource("/crl/crl.pem").toURI()).toString();
        // A path with no file behind it is refused with IllegalArgumentException; the real file
        // then gives exactly one CRL.
        assertThrows(IllegalArgumentException.class, () -> SslCertificationCrl.INSTANCE.crlInit(crl + ".missing"));
        SslCertificationCrl.INSTANCE.crlInit(crl);
        assertEquals(1, SslCertificationCrl.INSTANCE.getCrls().length);

        // Chain order is the leaf first, then the CA.
        tm.checkClientTrusted(new X509Certificate[] {cert("good.pem"), ca}, "RSA");
        CertificateException e = assertThrows(CertificateException.class,
            () -> tm.checkClientTrusted(new X509Certificate[] {cert("revoked.pem"), ca}, "RSA"));
        assertEquals("certificate revoked", e.getMessage());
    }
}
