package org.apache.kafka.common.security.tbds;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class TbdsAuthcUtil {

    private static final String ALGORITHM = "HmacSHA256";

    /**
     * The signature the client sends and the portal recomputes: Base64 of HmacSHA256, keyed with the secure key,
     * over "secureId timeMs nonce".
     */
    public static String generateSignature(String secureId, long timeMs, int nonce, String secureKey) {
        try {
            Mac mac = Mac.getInstance(ALGORITHM);
            mac.init(new SecretKeySpec(secureKey.getBytes(StandardCharsets.UTF_8), ALGORITHM));
            byte[] digest = mac.doFinal((secureId + " " + timeMs + " " + nonce).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot sign with " + ALGORITHM, e);
        }
    }
}
