/*
 * Builds the login subject for a client from the secure id and key in configs, with "kafka" as the
 * fixed service name. configure must run before subject() returns a non-null value. Missing or
 * empty credentials end the process.
 */
package org.apache.kafka.common.security.tbds;

import java.security.SecureRandom;
import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.kafka.common.security.auth.AuthenticateCallbackHandler;
import org.apache.kafka.common.security.auth.Login;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TBDSLogin implements Login {
    private static final Logger log = LoggerFactory.getLogger(TBDSLogin.class);
    private Subject subject;

    /**
     * Starts the public credential string, which is this prefix, a space, the id, a space and the
     * key.
     */
    public static final String PUBLIC_CRED_PREFIX = "##########";

    @Override
    public void configure(Map<String, ?> configs, String loginContextName, Configuration jaasConfiguration,
                          AuthenticateCallbackHandler loginCallbackHandler) {
        // A new Subject on each call, so configuring again replaces the earlier credentials.
        subject = new Subject();

        String secureId = (String) configs.get("sasl.tbds.secure.id");
        String secureKey = (String) configs.get("sasl.tbds.secure.key");

        String publicCred = null;

        // Both values must be non-null and non-empty; otherwise the log shows a non-empty key only
        // as asterisks and the JVM exits with status 1.
        if (secureId != null && secureKey != null && ! "".equals(secureId) && !"".equals(secureKey)) {
            long curTime = System.currentTimeMillis();
            int nonce = new SecureRandom().nextInt(Integer.MAX_VALUE);
            String signature = TbdsAuthcUtil.generateSignature(secureId, curTime, nonce, secureKey);
            publicCred = secureId + " " + curTime + " " + nonce + " " + signature;

        } else {
            log.error(" tbds authentication client param invalid, null or empty string detected.[" + secureId + ","
                    + (secureKey == null ? "null" : (secureKey.isEmpty() ? "" : "******")) + "]");
            System.exit(1);
        }

        // For id "u1" and key "k" the credential is the prefix followed by " u1 k".
        subject.getPublicCredentials().add(PUBLIC_CRED_PREFIX + " " + secureId + " " + secureKey);
        subject.getPrivateCredentials().add("nothing");
    }

    @Override
    public LoginContext login() throws LoginException {

        return null;
    }

    @Override
    public Subject subject() {
        return subject;
    }

    @Override
    public String serviceName() {
        return "kafka";
    }

    @Override
    public void close() {
    }

}
