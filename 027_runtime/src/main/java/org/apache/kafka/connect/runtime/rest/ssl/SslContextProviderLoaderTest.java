/*
 * Exercises the static SslContextProviderLoader by building a RestServerConfig from a property map
 * and checking what get and useSslContextProvider return for the "listeners.https." prefix. Each
 * test starts from baseProps, adds prefixed provider keys, then calls the loader. The loader keeps
 * providers between calls and TestSslContextProvider keeps static fields, so both are reset after
 * every test. The cases cover a disabled provider, missing or unmatched class names, a successful
 * load, the stripping of config keys, caching per prefix, independence across prefixes, and close.
 */
package org.apache.kafka.connect.runtime.rest.ssl;

import java.util.HashMap;
import java.util.Map;

import org.apache.kafka.connect.errors.ConnectException;
import org.apache.kafka.connect.runtime.rest.RestServerConfig;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class SslContextProviderLoaderTest {

    /**
     * Listener prefix put in front of every provider key; the loader gets it separately, so it can
     * find those keys and strip prefix plus "ssl.context.provider." before configuring the
     * provider.
     */
    private static final String PREFIX = "listeners.https.";

    @AfterEach
    public void tearDown() {
        // Without these resets, a provider cached by one test or a stale closed flag would carry
        // into the next test and change what get, isClosed or lastConfiguredConfigs report.
        SslContextProviderLoader.reset();
        TestSslContextProvider.resetState();
    }

    @Test
    public void testReturnsNullWhenNotEnabled() {
        // No enabled key is set, so the test expects an absent key to mean disabled: get yields
        // null instead of throwing.
        RestServerConfig config = RestServerConfig.forPublic(null, baseProps());
        assertNull(SslContextProviderLoader.get(config, PREFIX));
        assertFalse(SslContextProviderLoader.useSslContextProvider(config, PREFIX));
    }

    @Test
    public void testReturnsNullWhenEnabledExplicitlyFalse() {
        Map<String, String> props = baseProps();
        props.put(PREFIX + "ssl.context.provider.enabled", "false");
        RestServerConfig config = RestServerConfig.forPublic(null, props);
        assertNull(SslContextProviderLoader.get(config, PREFIX));
        assertFalse(SslContextProviderLoader.useSslContextProvider(config, PREFIX));
    }

    @Test
    public void testThrowsWhenEnabledButClassMissing() {
        Map<String, String> props = baseProps();
        // Enabled but with no class key, the test expects a ConnectException whose message names
        // the missing key.
        props.put(PREFIX + "ssl.context.provider.enabled", "true");
        RestServerConfig config = RestServerConfig.forPublic(null, props);
        ConnectException ex = assertThrows(ConnectException.class,
                () -> SslContextProviderLoader.get(config, PREFIX));
        assertTrue(ex.getMessage().contains("ssl.context.provider.class"));
    }

    @Test
    public void testThrowsWhenClassNotFoundViaServiceLoader() {
        Map<String, String> props = baseProps();
        props.put(PREFIX + "ssl.context.provider.enabled", "true");
        // A class name that matches no available provider must fail with a message containing the
        // exact phrase checked below.
        props.put(PREFIX + "ssl.context.provider.class", "com.bogus.NonExistentProvider");
        RestServerConfig config = RestServerConfig.forPublic(null, props);
        ConnectException ex = assertThrows(ConnectException.class,
                () -> SslContextProviderLoader.get(config, PREFIX));
        assertTrue(ex.getMessage().contains("No SslContextProvider found"));
    }

    @Test
    public void testLoadsProviderViaServiceLoader() {
        Map<String, String> props = baseProps();
        props.put(PREFIX + "ssl.context.provider.enabled", "true");
        props.put(PREFIX + "ssl.context.provider.class", TestSslContextProvider.class.getName());
        RestServerConfig config = RestServerConfig.forPublic(null, props);
        // With a matching class name, get returns an instance of that class, and
        // useSslContextProvider then reports true.
        SslContextProvider provider = SslContextProviderLoader.get(config, PREFIX);
        assertNotNull(provider);
        assertTrue(provider instanceof TestSslContextProvider);
        assertTrue(SslContextProviderLoader.useSslContextProvider(config, PREFIX));
    }

    @Test
    public void testProviderReceivesStrippedConfigs() {
        Map<String, String> props = baseProps();
        props.put(PREFIX + "ssl.context.provider.enabled", "true");
        props.put(PREFIX + "ssl.context.provider.class", TestSslContextProvider.class.getName());
        // SPIRE-specific config properties
        props.put(PREFIX + "ssl.context.provider.spire.agent.url", "unix:///opt/spire/sockets/workload_api.sock");
        props.put(PREFIX + "ssl.context.provider.spire.init.timeout.ms", "5000");
        RestServerConfig config = RestServerConfig.forPublic(null, props);
        SslContextProviderLoader.get(config, PREFIX);

        // This map was captured from the configure call the loader made during get, so its being
        // non-null also shows that configure ran.
        Map<String, ?> configuredConfigs = TestSslContextProvider.lastConfiguredConfigs();
        assertNotNull(configuredConfigs);

        // Stripped properties (prefix + "ssl.context.provider." removed)
        assertEquals("unix:///opt/spire/sockets/workload_api.sock", configuredConfigs.get("spire.agent.url"));
        assertEquals("5000", configuredConfigs.get("spire.init.timeout.ms"));

        // "enabled" and "class" should NOT be in the stripped configs
        assertNull(configuredConfigs.get("enabled"));
        assertNull(configuredConfigs.get("class"));
    }

    @Test
    public void testCachesProviderForSamePrefix() {
        Map<String, String> props = baseProps();
        props.put(PREFIX + "ssl.context.provider.enabled", "true");
        props.put(PREFIX + "ssl.context.provider.class", TestSslContextProvider.class.getName());
        RestServerConfig config = RestServerConfig.forPublic(null, props);

        SslContextProvider first = SslContextProviderLoader.get(config, PREFIX);
        SslContextProvider second = SslContextProviderLoader.get(config, PREFIX);
        // Both calls must return the same instance, so the loader reuses the provider it built the
        // first time for this prefix.
        assertSame(first, second);
    }

    @Test
    public void testDifferentPrefixesLoadIndependently() {
        Map<String, String> props = baseProps();
        props.put(PREFIX + "ssl.context.provider.enabled", "true");
        props.put(PREFIX + "ssl.context.provider.class", TestSslContextProvider.class.getName());
        RestServerConfig config = RestServerConfig.forPublic(null, props);

        assertTrue(SslContextProviderLoader.useSslContextProvider(config, PREFIX));
        // No keys exist under the admin prefix, so it stays disabled while the https prefix is
        // enabled, which shows the lookup is done per prefix.
        assertFalse(SslContextProviderLoader.useSslContextProvider(config, "admin.listeners.https."));
    }

    @Test
    public void testCloseClosesAllProviders() {
        Map<String, String> props = baseProps();
        props.put(PREFIX + "ssl.context.provider.enabled", "true");
        props.put(PREFIX + "ssl.context.provider.class", TestSslContextProvider.class.getName());
        RestServerConfig config = RestServerConfig.forPublic(null, props);

        SslContextProviderLoader.get(config, PREFIX);
        assertFalse(TestSslContextProvider.isClosed());

        // close is static and closes the providers the loader holds, here just the one loaded
        // above.
        SslContextProviderLoader.close();
        assertTrue(TestSslContextProvider.isClosed());
    }

    private Map<String, String> baseProps() {
        // A fresh mutable map holding only a "listeners" entry, to which each test adds its own
        // prefixed keys.
        Map<String, String> props = new HashMap<>();
        props.put("listeners", "http://localhost:0");
        return props;
    }
}
