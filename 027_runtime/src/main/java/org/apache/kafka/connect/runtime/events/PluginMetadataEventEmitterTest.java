/*
 * Tests PluginMetadataEventEmitter using a mocked Herder, ClusterMetadata and Plugins, plus an
 * in-memory publisher that decodes each CloudEvent's binary payload back into a MetadataChange.
 * setUp makes cluster metadata ready and leaves all six plugin sets empty. givenPlugins then sorts
 * mocked descriptors into those sets by type, and newEmitter builds an emitter from a config map.
 * Each test calls activate, process, deactivate, start or stop in its own order and checks what
 * the publisher captured. Most tests call process directly on the test thread, while two start the
 * driver thread and sleep to give it a chance to tick.
 */
package org.apache.kafka.connect.runtime.events;

import io.cloudevents.v1.proto.CloudEvent;
import io.confluent.protobuf.events.catalog.v1.HybridPluginMetadata;
import io.confluent.protobuf.events.catalog.v1.MetadataChange;
import io.confluent.protobuf.events.catalog.v1.MetadataEvent;
import io.confluent.protobuf.events.catalog.v1.OpType;
import io.confluent.protobuf.events.catalog.v1.Plugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.connect.runtime.Herder;
import org.apache.kafka.connect.runtime.isolation.PluginType;
import org.apache.kafka.connect.runtime.isolation.Plugins;
import org.apache.kafka.connect.runtime.rest.entities.ConfigKeyInfo;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

class PluginMetadataEventEmitterTest {

    private static final String CLUSTER_ID = "connect-cluster";
    /**
     * Expected on every per-plugin event as its metadata Kafka cluster id.
     */
    private static final String METADATA_KAFKA_CLUSTER_ID = "lkc-metadata";
    private static final String VERSION = "1.0";
    private static final String SOURCE_CLASS = "com.example.SourceOne";
    private static final String SINK_CLASS = "com.example.SinkOne";
    /**
     * Returned by every mocked descriptor's location(), so the snapshot test can check it reaches
     * Plugin.location.
     */
    private static final String LOCATION = "file:/usr/share/java/example-connector/";
    /**
     * One hour is far longer than any test runs, so repeated process calls within one activation
     * never become due again; tests that want every tick due override it with "0".
     */
    private static final String SNAPSHOT_INTERVAL_SECONDS = "3600";

    @Mock private Herder herder;
    @Mock private ClusterMetadata clusterMetadata;
    @Mock private Plugins plugins;

    /**
     * Only the connectorPluginConfig answers installed by pluginDesc increment this, so a test
     * that later restubs a class with thenReturn or thenThrow stops counting for that class.
     */
    private final AtomicInteger resolveCalls = new AtomicInteger();
    private CapturingPublisher publisher;
    private PluginMetadataEventEmitter emitter;

    @BeforeEach
    void setUp() {
        // Must run before the stubbing below, or the @Mock fields would still be null.
        MockitoAnnotations.openMocks(this);
        publisher = new CapturingPublisher();

        // Every test starts with cluster metadata reporting ready and with both ids set; the
        // snapshot tests assert on these ids.
        when(clusterMetadata.isReady()).thenReturn(true);
        when(clusterMetadata.connectClusterId()).thenReturn(CLUSTER_ID);
        when(clusterMetadata.metadataKafkaClusterId()).thenReturn(METADATA_KAFKA_CLUSTER_ID);
        when(herder.plugins()).thenReturn(plugins);

        // Empty defaults mean a test that never calls givenPlugins still gets six non-null
        // collections, which the empty-inventory test relies on.
        when(plugins.sinkConnectors()).thenReturn(Collections.emptySet());
        when(plugins.sourceConnectors()).thenReturn(Collections.emptySet());
        when(plugins.converters()).thenReturn(Collections.emptySet());
        when(plugins.headerConverters()).thenReturn(Collections.emptySet());
        doReturn(Collections.emptySet()).when(plugins).transformations();
        doReturn(Collections.emptySet()).when(plugins).predicates();
    }

    @AfterEach
    void tearDown() {
        // Null when a test already stopped the emitter itself and cleared the field, so stop is
        // not called twice.
        if (emitter != null) {
            emitter.stop();
        }
    }

    /**
     * After activation the very first tick must publish: there is nothing to still be fresh
     * against, so the first tick is always due.
     */
    @Test
    void testFirstTickAfterActivationPublishesSnapshot() throws Exception {
        givenPlugins(sourcePlugin(SOURCE_CLASS), sinkPlugin(SINK_CLASS));
        emitter = newEmitter(true);

        emitter.activate();
        emitter.process();

        assertEquals(1, publisher.published.size(), "the first tick should have published");
        // onlyInventory also asserts that exactly one snapshot was published, so this checks two
        // plugins inside one MetadataChange rather than two publishes.
        assertEquals(2, publisher.onlyInventory().size(), "one event per plugin");
    }

    /**
     * Calling {@code process()} repeatedly without the snapshot interval elapsing publishes
     * exactly once.
     */
    @Test
    void testSnapshotNotRepublishedUntilSnapshotIntervalElapses() throws Exception {
        givenPlugins(sourcePlugin(SOURCE_CLASS));
        emitter = newEmitter(true);

        emitter.activate();
        emitter.process();
        emitter.process();
        emitter.process();

        assertEquals(1, publisher.published.size(), "only the first tick was due");
    }

    /**
     * Once the snapshot interval has elapsed, the next tick is due again and publishes.
     */
    @Test
    void testEveryTickPublishesOnceTheIntervalHasElapsed() throws Exception {
        givenPlugins(sourcePlugin(SOURCE_CLASS));
        // putAll in newEmitter replaces the default "3600" with this value.
        emitter = newEmitter(true, Map.of(
                "plugin.snapshot.interval.seconds", "0"));

        emitter.activate();
        emitter.process();
        emitter.process();

        assertEquals(2, publisher.published.size(), "a zero interval leaves every tick due");
    }

    /**
     * A fresh activation is itself a reconciliation point: the tick that follows a
     * re-activation is due even if a previous term published recently.
     */
    @Test
    void testReactivationMakesTheNextTickDue() throws Exception {
        givenPlugins(sourcePlugin(SOURCE_CLASS));
        emitter = newEmitter(true);

        emitter.activate();
        emitter.process();
        // Deactivating ends the first term; the second activate starts a new one without
        // constructing a new emitter.
        emitter.deactivate();
        emitter.activate();
        emitter.process();

        assertEquals(2, publisher.published.size(), "the tick after re-activation is due again");
    }

    /**
     * A publish that throws must not mark the tick as done: the emitter only records that it
     * published once the publish has actually gone through, so the next tick retries.
     */
    @Test
    void testFailedPublishIsRetriedOnTheNextTick() throws Exception {
        givenPlugins(sourcePlugin(SOURCE_CLASS));
        // Arms a single failure: the first publishEvent throws and clears the flag, so the second
        // process goes through.
        publisher.failNextPublish();
        emitter = newEmitter(true);

        emitter.activate();
        emitter.process();
        // Nothing was captured because CapturingPublisher throws before adding to the list.
        assertTrue(publisher.published.isEmpty(), "the first attempt failed");

        emitter.process();
        assertEquals(1, publisher.published.size(), "the next tick should retry");
    }

    /**
     * When disabled, {@code process()} is a no-op: nothing is published and no plugin
     * configs are resolved.
     */
    @Test
    void testDisabledEmitterPublishesNothing() throws Exception {
        givenPlugins(sourcePlugin(SOURCE_CLASS));
        emitter = newEmitter(false);

        emitter.activate();
        emitter.process();

        assertTrue(publisher.published.isEmpty(), "a disabled emitter must not publish");
        // Zero config resolutions shows that process stopped before building any snapshot, not
        // just before publishing it.
        assertEquals(0, resolveCalls.get(), "nor even resolve plugin configs");
    }

    /**
     * An emitter that was started but never activated never has {@code process()} called
     * by its driver thread.
     */
    @Test
    void testFollowerPublishesNothing() throws Exception {
        givenPlugins(sourcePlugin(SOURCE_CLASS));
        // A spy lets verify observe calls the driver thread makes on the emitter; activate is
        // never called here.
        emitter = spy(newEmitter(true));

        emitter.start();
        // Give the driver thread time to run
        Thread.sleep(8000);
        verify(emitter, never()).process();
    }

    /**
     * After {@code deactivate()}, the driver thread never calls {@code process()}.
     */
    @Test
    void testDeactivatedEmitterPublishesNothing() throws Exception {
        givenPlugins(sourcePlugin(SOURCE_CLASS));
        emitter = spy(newEmitter(true));

        // Both calls happen before start, so the driver thread starts with the emitter already
        // inactive.
        emitter.activate();
        emitter.deactivate();

        emitter.start();
        // Give the driver thread time to run
        Thread.sleep(8000);
        verify(emitter, never()).process();
    }

    /**
     * The published snapshot carries the worker's plugin details — name, version, location,
     * and the {@code ConfigKey} definitions resolved through {@code connectorPluginConfig}
     * — and identifies the cluster it was built for.
     */
    @Test
    void testSnapshotCarriesPluginDetails() throws Exception {
        // Only the name "topics" is asserted later; the other constructor arguments just fill the
        // required fields.
        ConfigKeyInfo configKey = new ConfigKeyInfo(
                "topics", "LIST",
                true, null, "HIGH", null, null, 0, "MEDIUM",
                null, Collections.emptyList());
        givenPlugins(sourcePlugin(SOURCE_CLASS));
        // Must come after givenPlugins: pluginDesc installs its own stub for this class, and the
        // later stubbing wins, so this one returns the key and no longer counts in resolveCalls.
        when(herder.connectorPluginConfig(eq(SOURCE_CLASS), any()))
                .thenReturn(List.of(configKey));
        emitter = newEmitter(true);

        emitter.activate();
        emitter.process();

        MetadataChange published = publisher.published.get(0);
        // The MetadataChange source is the Connect cluster id, not the metadata Kafka cluster id.
        assertEquals(CLUSTER_ID, published.getSource());
        assertEquals(OpType.SNAPSHOT, published.getOp());
        assertEquals(1, published.getEventsCount(), "one event for the one installed plugin");

        HybridPluginMetadata pluginEvent = publisher.onlyInventory().get(0);
        assertEquals(CLUSTER_ID, pluginEvent.getClusterGroupId());
        assertEquals(METADATA_KAFKA_CLUSTER_ID, pluginEvent.getMetadataKafkaClusterId());
        assertTrue(pluginEvent.hasEventTime());

        Plugin plugin = pluginEvent.getPlugin();
        // getClass_ is the protobuf-generated accessor for a field named class, renamed so it does
        // not clash with Object.getClass.
        assertEquals(SOURCE_CLASS, plugin.getClass_());
        assertEquals(VERSION, plugin.getVersion());
        assertEquals(LOCATION, plugin.getLocation(),
                "the discovery location travels with the plugin ");

        assertEquals(1, plugin.getConfigDefinitionsCount());
        assertEquals("topics", plugin.getConfigDefinitions(0).getName());
    }

    /**
     * With no plugins discovered, a snapshot is still published, carrying no events.
     */
    @Test
    void testEmptyInventoryIsStillPublished() throws Exception {
        // No givenPlugins call, so the empty sets from setUp are what the emitter discovers.
        emitter = newEmitter(true);

        emitter.activate();
        emitter.process();

        assertEquals(1, publisher.published.size(), "the empty snapshot is still published");
        assertEquals(OpType.SNAPSHOT, publisher.published.get(0).getOp());
        assertEquals(CLUSTER_ID, publisher.published.get(0).getSource(),
                "and it still names the cluster it speaks for");
        assertTrue(publisher.onlyInventory().isEmpty(),
                "but carries no per-plugin event, because there is no plugin to describe");
    }

    /**
     * A plugin whose config definitions cannot be resolved is skipped rather than aborting
     * the whole snapshot — the remaining plugins are still published.
     */
    @Test
    void testUnresolvablePluginIsSkipped() throws Exception {
        givenPlugins(sourcePlugin(SOURCE_CLASS), sinkPlugin(SINK_CLASS));
        // Replaces the sink's counting stub, so resolving the sink fails while the source still
        // resolves to an empty list.
        when(herder.connectorPluginConfig(eq(SINK_CLASS), any()))
                .thenThrow(new RuntimeException("boom"));
        emitter = newEmitter(true);
        emitter.activate();
        emitter.process();

        List<HybridPluginMetadata> published = publisher.onlyInventory();
        assertEquals(1, published.size());
        assertEquals(SOURCE_CLASS, published.get(0).getPlugin().getClass_());
    }

    /**
     * {@code stop()} closes the publisher, even for an emitter that was never activated.
     */
    @Test
    void testStopClosesThePublisher() throws Exception {
        givenPlugins(sourcePlugin(SOURCE_CLASS));
        // Constructed without start(), so no driver thread runs
        emitter = newEmitter(true);

        emitter.stop();
        // Cleared so tearDown does not stop the emitter a second time.
        emitter = null;

        assertTrue(publisher.closed);
    }

    /**
     * Defaults to the one-hour interval, so only the first tick of each activation is due.
     */
    private PluginMetadataEventEmitter newEmitter(boolean enabled) {
        return newEmitter(enabled, Map.of());
    }

    private PluginMetadataEventEmitter newEmitter(boolean enabled, Map<String, String> overrides) {
        Map<String, String> configs = new HashMap<>();
        configs.put("enabled", String.valueOf(enabled));
        // Set before putAll so that any override for the same key replaces it.
        configs.put("plugin.snapshot.interval.seconds",
                SNAPSHOT_INTERVAL_SECONDS);
        configs.putAll(overrides);

        // Parsed against the emitter's own ConfigDef, so keys and values go through the same
        // definitions the runtime uses.
        var config = new PluginMetadataEventEmitterConfig(
                PluginMetadataEventEmitterConfig.configDef(), configs);
        // A new transformer is created per emitter, but the publisher is the shared field, so
        // tests inspect exactly what this emitter sent.
        return new PluginMetadataEventEmitter(config, herder, clusterMetadata,
                new PluginMetadataEventTransformer(), publisher);
    }

    /**
     * Replaces the six empty sets from setUp with sets sorted by each descriptor's type(); any
     * type not listed in the switch throws instead of being silently dropped.
     */
    private void givenPlugins(org.apache.kafka.connect.runtime.isolation.PluginDesc<?>... descs) {
        Set<org.apache.kafka.connect.runtime.isolation.PluginDesc<?>> sinks = new HashSet<>();
        Set<org.apache.kafka.connect.runtime.isolation.PluginDesc<?>> sources = new HashSet<>();
        Set<org.apache.kafka.connect.runtime.isolation.PluginDesc<?>> converters = new HashSet<>();
        Set<org.apache.kafka.connect.runtime.isolation.PluginDesc<?>> headerConverters = new HashSet<>();
        Set<org.apache.kafka.connect.runtime.isolation.PluginDesc<?>> transformations = new HashSet<>();
        Set<org.apache.kafka.connect.runtime.isolation.PluginDesc<?>> predicates = new HashSet<>();
        for (var d : descs) {
            switch (d.type()) {
                case SINK -> sinks.add(d);
                case SOURCE -> sources.add(d);
                case CONVERTER -> converters.add(d);
                case HEADER_CONVERTER -> headerConverters.add(d);
                case TRANSFORMATION -> transformations.add(d);
                case PREDICATE -> predicates.add(d);
                default -> throw new IllegalArgumentException(
                        "Unsupported plugin type for this test: " + d.type());
            }
        }

        // doReturn reinstalls each set on the Plugins mock, overriding the empty sets stubbed in
        // setUp.
        doReturn(sinks).when(plugins).sinkConnectors();
        doReturn(sources).when(plugins).sourceConnectors();
        doReturn(converters).when(plugins).converters();
        doReturn(headerConverters).when(plugins).headerConverters();
        doReturn(transformations).when(plugins).transformations();
        doReturn(predicates).when(plugins).predicates();
    }

    private org.apache.kafka.connect.runtime.isolation.PluginDesc<?> sourcePlugin(String className) throws Exception {
        return pluginDesc(className, PluginType.SOURCE);
    }

    private org.apache.kafka.connect.runtime.isolation.PluginDesc<?> sinkPlugin(String className) throws Exception {
        return pluginDesc(className, PluginType.SINK);
    }

    /**
     * Stubs the Herder lookup for this class name to return no config keys and count the call;
     * tests can restub it afterwards for a specific class.
     */
    private org.apache.kafka.connect.runtime.isolation.PluginDesc<?> pluginDesc(String className, PluginType type) throws Exception {
        when(herder.connectorPluginConfig(eq(className), any()))
                .thenAnswer(invocation -> {
                    resolveCalls.incrementAndGet();
                    return List.of();
                });

        // A mock of the raw PluginDesc class with only className, version, type and location
        // stubbed; any other method returns Mockito's default.
        org.apache.kafka.connect.runtime.isolation.PluginDesc<?> desc =
                mock(org.apache.kafka.connect.runtime.isolation.PluginDesc.class);
        when(desc.className()).thenReturn(className);
        when(desc.version()).thenReturn(VERSION);
        when(desc.type()).thenReturn(type);
        when(desc.location()).thenReturn(LOCATION);
        return desc;
    }

    /**
     * Records what was published and lets each test decide whether the next publish fails.
     */
    private static class CapturingPublisher implements EventPublisher<CloudEvent> {

        /**
         * A thread-safe list, because with start() publishes can come from the driver thread while
         * the test thread reads.
         */
        private final List<MetadataChange> published = new CopyOnWriteArrayList<>();
        private boolean closed;
        /**
         * Set by failNextPublish and cleared by the first publishEvent that sees it, so exactly
         * one publish fails.
         */
        private boolean failNext;

        void failNextPublish() {
            this.failNext = true;
        }

        @Override
        public void publishEvent(CloudEvent cloudEvent) throws EventsException {
            // Fails before recording anything, so a failed publish leaves no trace in published.
            if (failNext) {
                failNext = false;
                throw new EventsException("publish failed");
            }
            try {
                // Assumes the emitter puts a serialized MetadataChange in the CloudEvent's binary
                // data; any parse error is rethrown as EventsException, as a real publish failure
                // would be.
                published.add(MetadataChange.parseFrom(cloudEvent.getBinaryData()));
            } catch (Exception e) {
                throw new EventsException("could not parse the published event", e);
            }
        }

        public void publishEvents(List<CloudEvent> events) throws EventsException {
            // Delegates one event at a time, so an armed failure stops the batch at its first
            // event.
            for (CloudEvent e : events) {
                publishEvent(e);
            }
        }

        public void close() {
            // Only records the call, so testStopClosesThePublisher can assert on it.
            closed = true;
        }

        /**
         * Asserts that exactly one snapshot was published and returns its per-plugin events.
         */
        List<HybridPluginMetadata> onlyInventory() {
            assertEquals(1, published.size(), "expected exactly one published snapshot");
            List<HybridPluginMetadata> out = new java.util.ArrayList<>();
            // Every event in the snapshot must carry hybrid plugin metadata; any other event kind
            // fails the test instead of being skipped.
            for (MetadataEvent event : published.get(0).getEventsList()) {
                assertTrue(event.hasHybridPluginMetadata(), "expected a plugin metadata event");
                out.add(event.getHybridPluginMetadata());
            }
            return out;
        }
    }
}
