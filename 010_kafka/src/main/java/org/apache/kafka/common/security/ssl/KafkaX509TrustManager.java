/*
 * Wraps a delegate X509ExtendedTrustManager so that each trust check first runs two optional extra
 * checks. One checks validity dates, when enabled at construction. The other checks revocation
 * against the CRLs held by the SslCertificationCrl singleton, when any are loaded. Only after both
 * pass does the call reach the delegate, so a failure in either throws CertificateException before
 * the delegate sees the chain. The CRL state is shared process-wide, so revocation applies only
 * after crlInit has loaded a file.
 */
package org.apache.kafka.common.security.ssl;

import java.net.Socket;
import java.security.cert.CRL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KafkaX509TrustManager extends X509ExtendedTrustManager {

    private static final Logger log = LoggerFactory
            .getLogger(DefaultSslEngineFactory.class);

    /**
     * Delegate that runs the normal chain and trust-anchor checks once the extra checks have
     * passed.
     */
    private X509ExtendedTrustManager trustManager;

    /**
     * Fixed at construction; when true, each certificate in the chain is checked against the
     * current time.
     */
    private boolean ifValidateCertDate;

    public KafkaX509TrustManager(X509ExtendedTrustManager trustManager,
                                 boolean certDateValidation) {
        this.trustManager = trustManager;
        this.ifValidateCertDate = certDateValidation;
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType, Socket socket) throws CertificateException {
        // All six overloads use this same order: extra checks first, then the delegate. An expired
        // or revoked certificate is therefore rejected even when the delegate would accept it.
        optionalValidation(x509Certificates);
        trustManager.checkClientTrusted(x509Certificates, authType, socket);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType, Socket socket) throws CertificateException {
        optionalValidation(x509Certificates);
        trustManager.checkServerTrusted(x509Certificates, authType, socket);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType, SSLEngine sslEngine) throws CertificateException {
        optionalValidation(x509Certificates);
        trustManager.checkClientTrusted(x509Certificates, authType, sslEngine);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType, SSLEngine sslEngine) throws CertificateException {
        optionalValidation(x509Certificates);
        trustManager.checkServerTrusted(x509Certificates, authType, sslEngine);
    }

    @Override
    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        optionalValidation(x509Certificates);
        trustManager.checkClientTrusted(x509Certificates, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType) throws CertificateException {
        optionalValidation(x509Certificates);
        trustManager.checkServerTrusted(x509Certificates, authType);
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        // Returns an empty array rather than asking the delegate, so callers of this manager get
        // no accepted issuers.
        return new X509Certificate[0];
    }

    private void optionalValidation(X509Certificate[] x509Certificates) throws CertificateException {
        // The date check runs before the revocation check, so a certificate that is both expired
        // and revoked fails with the exception from checkValidity.
        if (ifValidateCertDate) {
            verifyDate(x509Certificates);
        }

        // Revocation is skipped while no CRLs are loaded, whether the array is null (before
        // crlInit) or empty.
        if (SslCertificationCrl.INSTANCE.getCrls() != null && SslCertificationCrl.INSTANCE.getCrls().length != 0) {
            checkCRL(x509Certificates);
        }

    }

    private void verifyDate(X509Certificate[] x509Certificates) throws CertificateException {
        // One timestamp is taken per chain, so every certificate is judged at the same instant.
        // checkValidity throws a CertificateException subtype, which propagates out unchanged.
        Date date = new Date();
        for (X509Certificate cert : x509Certificates) {
            cert.checkValidity(date);
        }
    }

    private void checkCRL(X509Certificate[] x509Certificates) throws CertificateException {
        if (isRevoked(x509Certificates)) {
            log.error("certificate revoked.");
            throw new CertificateException("certificate revoked");
        }
    }

    /**
     * Stops at the first certificate found in any CRL. For a chain of two certificates and two
     * CRLs, at most four checks run. An empty chain yields false.
     */
    private boolean isRevoked(X509Certificate[] x509Certificates) {
        CRL[] crls = SslCertificationCrl.INSTANCE.getCrls();

        if (crls == null || crls.length == 0) {
            return false;
        }

        for (X509Certificate cert : x509Certificates) {
            for (CRL crl : crls) {
                if (crl.isRevoked(cert))
                    return true;
            }
        }
        return false;
    }


}
