/*
 * Stub provider that returns the JVM default SSLContext for both server and client use. It records
 * the last config map and whether close ran in static volatile fields, so tests read them through
 * static accessors without holding the instance. That state outlives instances, so resetState
 * clears it between tests.
 */
package org.apache.kafka.connect.runtime.rest.ssl;

import java.security.NoSuchAlgorithmException;
import java.util.Map;

import javax.net.ssl.SSLContext;

/**
 * A test SslContextProvider that records the configs it receives and whether it was closed.
 */
public class TestSslContextProvider implements SslContextProvider {

    private static volatile Map<String, ?> lastConfiguredConfigs;
    private static volatile boolean closed = false;

    @Override
    public void configure(Map<String, ?> configs) {
        lastConfiguredConfigs = configs;
        // Reconfiguring clears closed, so a provider configured after an earlier close reports
        // open again.
        closed = false;
    }

    @Override
    public SSLContext serverSslContext() {
        try {
            return SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            // The checked exception is rethrown unchecked because this method declares none.
            throw new RuntimeException(e);
        }
    }

    @Override
    public SSLContext clientSslContext() {
        try {
            return SSLContext.getDefault();
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public void close() {
        closed = true;
    }

    public static Map<String, ?> lastConfiguredConfigs() {
        return lastConfiguredConfigs;
    }

    public static boolean isClosed() {
        return closed;
    }

    public static void resetState() {
        lastConfiguredConfigs = null;
        closed = false;
    }
}
