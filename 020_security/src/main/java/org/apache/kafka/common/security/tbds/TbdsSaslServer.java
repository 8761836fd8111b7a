/*
 * Checks one SASL/TBDS response on the broker. evaluateResponse splits the response into four
 * space-separated tokens and parses the time and nonce. It then passes them, with the id and
 * signature, to AuthRpcClient.authenticate, which returns the user. On success the user name is
 * stored as the authorization id, and that one field drives isComplete, getAuthorizationID and
 * getNegotiatedProperty. Every refusal is raised as SaslAuthenticationException and leaves the
 * field unset. The nested factory builds a new server for each call and throws for any mechanism
 * other than TBDS.
 */
package org.apache.kafka.common.security.tbds;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.security.auth.callback.CallbackHandler;
import javax.security.sasl.SaslException;
import javax.security.sasl.SaslServer;
import javax.security.sasl.SaslServerFactory;

import org.apache.kafka.common.errors.SaslAuthenticationException;

import com.tencent.tbds.rpc.portal.UserDocument;

/**
 * The broker side of SASL/TBDS: the client's single response is "secureId timeMs nonce signature"; the TBDS portal
 * checks it and names the user, who becomes the authorization id.
 */
public class TbdsSaslServer implements SaslServer {

    public static final String TBDS_MECHANISM = "TBDS";

    /**
     * Null until a response passes; nothing resets it afterwards.
     */
    private String authorizationId;

    @Override
    public String getMechanismName() {
        return TBDS_MECHANISM;
    }

    @Override
    public byte[] evaluateResponse(byte[] response) throws SaslException {
        // String.split drops trailing empty strings, so an empty response gives one token and "a b
        // " gives two.
        String[] tokens = new String(response, StandardCharsets.UTF_8).split(" ");
        if (tokens.length != 4) {
            throw new SaslAuthenticationException("Invalid SASL/TBDS response: expected 4 tokens, got " + tokens.length);
        }
        long timeMs;
        int nonce;
        try {
            timeMs = Long.parseLong(tokens[1]);
            // Besides non-digits, a nonce outside the int range, such as 3000000000, also fails
            // here.
            nonce = Integer.parseInt(tokens[2]);
        } catch (NumberFormatException e) {
            throw new SaslAuthenticationException("Invalid SASL/TBDS response: time and nonce must be numbers");
        }
        UserDocument user;
        try {
            // Any exception from the portal call, including a rejected signature, becomes
            // SaslAuthenticationException that carries only the exception's message.
            user = AuthRpcClient.authenticate(tokens[0], timeMs, nonce, tokens[3], "kafka");
        } catch (Exception e) {
            throw new SaslAuthenticationException("TBDS authentication failed for secure id " + tokens[0] + ": "
                    + e.getMessage());
        }
        if (user == null || user.getUserName() == null) {
            throw new SaslAuthenticationException("TBDS authentication failed for secure id " + tokens[0]);
        }
        authorizationId = user.getUserName();
        // An empty reply with no further challenge ends the exchange after this single round.
        return new byte[0];
    }

    @Override
    public boolean isComplete() {
        return authorizationId != null;
    }

    @Override
    public String getAuthorizationID() {
        if (!isComplete()) {
            throw new IllegalStateException("Authentication exchange has not completed");
        }
        return authorizationId;
    }

    @Override
    public Object getNegotiatedProperty(String propName) {
        if (!isComplete()) {
            throw new IllegalStateException("Authentication exchange has not completed");
        }
        return null;
    }

    @Override
    public byte[] unwrap(byte[] incoming, int offset, int len) {
        throw new IllegalStateException("SASL/TBDS supports neither integrity nor privacy");
    }

    @Override
    public byte[] wrap(byte[] outgoing, int offset, int len) {
        throw new IllegalStateException("SASL/TBDS supports neither integrity nor privacy");
    }

    @Override
    public void dispose() {
    }

    public static class TbdsSaslServerFactory implements SaslServerFactory {

        @Override
        public SaslServer createSaslServer(String mechanism, String protocol, String serverName, Map<String, ?> props,
                                           CallbackHandler cbh) throws SaslException {
            if (!TBDS_MECHANISM.equals(mechanism)) {
                // Unlike the client factory, which returns null, an unknown mechanism is an error
                // here.
                throw new SaslException(String.format("Mechanism '%s' is not supported. Only TBDS is supported.", mechanism));
            }
            return new TbdsSaslServer();
        }

        @Override
        public String[] getMechanismNames(Map<String, ?> props) {
            return new String[] {TBDS_MECHANISM};
        }
    }
}
