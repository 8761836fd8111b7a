/*
 * Builds the one SASL/TBDS response on the client side. The callback handler supplies the
 * credential through a NameCallback, and the client checks that it has three space-separated
 * tokens. It then signs the id, the current time and a random nonce with TbdsAuthcUtil and returns
 * "id time nonce signature". The nested factory hands out a client only when TBDS is among the
 * requested mechanisms, and TbdsSaslClientProvider points the SASL framework at that factory. The
 * complete flag is set once a response has been built, and it gates getNegotiatedProperty.
 */
package org.apache.kafka.common.security.tbds;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Map;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.sasl.SaslClient;
import javax.security.sasl.SaslClientFactory;
import javax.security.sasl.SaslException;

/**
 * The client side of SASL/TBDS: takes the secure id and key that {@link TBDSLogin} put into the Subject (the client's
 * callback handler answers a NameCallback with that public credential) and sends "secureId timeMs nonce signature"
 * as its single response.
 */
public class TbdsSaslClient implements SaslClient {

    /**
     * The only source of the id and key; the client keeps neither in a field between calls.
     */
    private final CallbackHandler callbackHandler;
    private boolean complete;

    public TbdsSaslClient(CallbackHandler callbackHandler) {
        this.callbackHandler = callbackHandler;
    }

    @Override
    public String getMechanismName() {
        return TbdsSaslServer.TBDS_MECHANISM;
    }

    /**
     * True, so the SASL layer asks for a response before the server sends any challenge;
     * evaluateChallenge ignores whatever challenge bytes it is given.
     */
    @Override
    public boolean hasInitialResponse() {
        return true;
    }

    @Override
    public byte[] evaluateChallenge(byte[] challenge) throws SaslException {
        NameCallback credential = new NameCallback("TBDS credential");
        try {
            callbackHandler.handle(new Callback[] {credential});
        } catch (IOException | UnsupportedCallbackException e) {
            throw new SaslException("Could not read the TBDS credential", e);
        }
        // A null name gives zero tokens and so falls into the same refusal as a wrong shape.
        // Splitting on single spaces means an id or key containing a space yields more than three
        // tokens and is refused.
        String[] tokens = credential.getName() == null ? new String[0] : credential.getName().split(" ");
        if (tokens.length != 3 || !TBDSLogin.PUBLIC_CRED_PREFIX.equals(tokens[0])) {
            throw new SaslException("No TBDS credential in the Subject: set sasl.login.class=" + TBDSLogin.class.getName()
                    + " with sasl.tbds.secure.id and sasl.tbds.secure.key");
        }
        long curTime = System.currentTimeMillis();
        // nextInt(Integer.MAX_VALUE) returns 0 to 2147483646, never a negative number, so the
        // server's Integer.parseInt reads it back unchanged.
        int nonce = new SecureRandom().nextInt(Integer.MAX_VALUE);
        String signature = TbdsAuthcUtil.generateSignature(tokens[1], curTime, nonce, tokens[2]);
        complete = true;
        // Base64 output contains no spaces, so with a space-free id the server splits this into
        // exactly four tokens: id, timeMs, a nonce such as 42, and the signature.
        return (tokens[1] + " " + curTime + " " + nonce + " " + signature).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public boolean isComplete() {
        return complete;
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
    public Object getNegotiatedProperty(String propName) {
        if (!complete) {
            throw new IllegalStateException("Authentication exchange has not completed");
        }
        return null;
    }

    @Override
    public void dispose() {
    }

    public static class TbdsSaslClientFactory implements SaslClientFactory {

        @Override
        public SaslClient createSaslClient(String[] mechanisms, String authorizationId, String protocol,
                                           String serverName, Map<String, ?> props, CallbackHandler cbh) {
            // Returning null rather than throwing lets the SASL framework try other factories when
            // TBDS was not requested.
            return Arrays.asList(mechanisms).contains(TbdsSaslServer.TBDS_MECHANISM) ? new TbdsSaslClient(cbh) : null;
        }

        @Override
        public String[] getMechanismNames(Map<String, ?> props) {
            return new String[] {TbdsSaslServer.TBDS_MECHANISM};
        }
    }
}
