/*
 * Holds process-wide CRLs in a single-constant enum. They are loaded once from a file and read by
 * the trust manager through getCrls. Until crlInit succeeds, getCrls returns null and revocation
 * checks are skipped. Loading errors become IllegalArgumentException and leave the field unset.
 */
package org.apache.kafka.common.security.ssl;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.cert.CRL;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum  SslCertificationCrl {

    INSTANCE;

    private static final Logger log = LoggerFactory
            .getLogger(SslCertificationCrl.class);


    /**
     * A file that parses to no CRLs stores an empty array. That is non-null, so later crlInit
     * calls are ignored, yet the trust manager still skips revocation.
     */
    private CRL[] crls = null;

    /**
     * Only the first call loads. Later calls are ignored even with another path. A missing file
     * raises IllegalArgumentException and stores nothing, so a later call may load again.
     */
    public void crlInit(String crlPath) {
        if (crls != null) {
            return;
        }

        // Only existence is checked here. A directory passes this test, then fails when opened and
        // is reported as "crl file not found".
        File file = new File(crlPath);
        if (!file.exists()) {
            throw new IllegalArgumentException("crl file not found.");
        }

        crls = createCRL(crlPath);
    }

    private static CRL[] createCRL(String crlFile) {
        FileInputStream fileInputStream = null;
        try {
            // create X.509 certificateFactory
            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");


            fileInputStream = new FileInputStream(crlFile);

            // get revoked certificates from crl file.
            Collection<? extends CRL> collection = certificateFactory.generateCRLs(fileInputStream);


            return collection.toArray(new CRL[collection.size()]);
        } catch (CertificateException e) {
            throw new IllegalArgumentException("bad cert file.");
        } catch (IOException e) {
            throw new IllegalArgumentException("crl file not found.");
        } catch (CRLException e) {
            throw new IllegalArgumentException("bad crl file.");
        } finally {
            // The stream is closed on both success and failure. A failed close is only logged, so
            // the already built result or the thrown exception still wins.
            if (fileInputStream != null) {
                try {
                    fileInputStream.close();
                } catch (IOException e) {
                    log.error("unable to close fileInputStream while creating CRL");
                }
            }
        }
    }


    public CRL[] getCrls() {
        return crls;
    }
}
