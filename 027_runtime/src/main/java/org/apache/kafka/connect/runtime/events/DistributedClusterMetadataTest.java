/*
 * Tests DistributedClusterMetadata, which answers cluster and connector questions by combining a
 * mocked DistributedHerder, a mocked ConfigBackingStore snapshot and a DistributedConfig built
 * from worker properties. Most tests stub the herder and snapshot, then call refresh through
 * setupConnectorConfig so the instance learns the connector's raw and transformed configs. They
 * then query one method and check both its result and the herder calls it made. Connector lookups
 * are expected to throw UnknownConnectorException for names not seen by the last refresh. Plugin
 * config definitions are expected to be fetched once per connector class and then served from a
 * cache. Worker settings are changed mid-test by building a new instance through
 * clusterMetadata(...), which must then be refreshed again.
 */
package org.apache.kafka.connect.runtime.events;

import static org.apache.kafka.clients.CommonClientConfigs.BOOTSTRAP_SERVERS_CONFIG;
import static org.apache.kafka.connect.runtime.ConnectorConfig.CONNECTOR_CLASS_CONFIG;
import static org.apache.kafka.connect.runtime.WorkerConfig.KEY_CONVERTER_CLASS_CONFIG;
import static org.apache.kafka.connect.runtime.WorkerConfig.VALUE_CONVERTER_CLASS_CONFIG;
import static org.apache.kafka.connect.runtime.distributed.DistributedConfig.GROUP_ID_CONFIG;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.connect.errors.NotFoundException;
import org.apache.kafka.connect.runtime.distributed.DistributedConfig;
import org.apache.kafka.connect.runtime.distributed.DistributedHerder;
import org.apache.kafka.connect.runtime.events.EventsException.UnknownConnectorException;
import org.apache.kafka.connect.runtime.rest.entities.ActiveTopicsInfo;
import org.apache.kafka.connect.runtime.rest.entities.ConfigKeyInfo;
import org.apache.kafka.connect.runtime.rest.entities.ConnectorStateInfo;
import org.apache.kafka.connect.runtime.rest.entities.ConnectorType;
import org.apache.kafka.connect.storage.ClusterConfigState;
import org.apache.kafka.connect.storage.ConfigBackingStore;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mock;
import org.mockito.MockitoAnnotations;

/**
 * Every collaborator the metadata touches is a Mockito mock, so each result depends only on the
 * stubs set inside that test.
 */
class DistributedClusterMetadataTest {
    /**
     * refresh takes its snapshot from this store; tests stub snapshot() either to return
     * clusterConfigState or to throw.
     */
    @Mock
    private ConfigBackingStore configBackingStore;
    /**
     * Supplies cluster ids, readiness, connector type, status, active topics, plugin config
     * definitions and the masking of sensitive values.
     */
    @Mock
    private DistributedHerder herder;
    /**
     * Snapshot returned by configBackingStore.snapshot(). It lists the connector names and gives
     * each connector's transformed config through connectorConfig and its raw config, with
     * provider references still in place, through rawConnectorConfig.
     */
    @Mock
    private ClusterConfigState clusterConfigState;

    /**
     * Built in setUp and again in tests that need other worker configs. Reassigning it drops the
     * old instance's refreshed connectors and caches, so those tests call setupConnectorConfig
     * afterwards.
     */
    private ClusterMetadata clusterMetadata;

    /**
     * This is the only connector the stubbed snapshot ever lists, so a lookup of any other name
     * takes the unknown-connector path.
     */
    private static final String CONNECTOR_NAME = "test-connector";
    /**
     * Returned by herder.kafkaClusterId(). dataKafkaClusterId is expected to return it only when
     * the connector's data cluster is judged to be the worker's own.
     */
    private static final String KAFKA_CLUSTER_ID = "kafka-cluster-1";
    private static final String CONNECT_CLUSTER_ID = "connect-cluster-1";
    /**
     * Stored as connector.class. The same string is the key that connectorPluginConfig is stubbed
     * and verified with, so plugin definition lookups are keyed by this class name.
     */
    private static final String SOURCE_CONNECTOR_CLASS = "org.apache.kafka.connect.source.SourceConnector";
    private static final String SINK_CONNECTOR_CLASS = "org.apache.kafka.connect.sink.SinkConnector";

    @BeforeEach
    void setUp() {
        // openMocks must run before the instance is built, because the constructor receives the
        // @Mock fields and they are still null until Mockito fills them.
        MockitoAnnotations.openMocks(this);
        // Default worker configs set no producer. or consumer. bootstrap override, so the only
        // bootstrap list is the worker's two addresses.
        clusterMetadata = clusterMetadata(distributedWorkerConfigs(Map.of()));
    }

    @Test
    void testMetadataKafkaClusterId() {
        // The metadata cluster id comes straight from the herder and needs no refresh first.
        when(herder.kafkaClusterId()).thenReturn(KAFKA_CLUSTER_ID);
        assertEquals(KAFKA_CLUSTER_ID, clusterMetadata.metadataKafkaClusterId());
        verify(herder).kafkaClusterId();
    }
    
    @Test
    void testDataKafkaClusterIdSource() throws EventsException {
        // Source connectors are expected to take their data cluster from producer settings. Using
        // any() keeps the type stub valid for whichever config map is passed.
        when(herder.connectorType(any())).thenReturn(ConnectorType.SOURCE);
        
        Map<String, String> connectorConfig = createBasicSourceConnectorConfig();
        setupConnectorConfig(connectorConfig);
        assertEquals(KAFKA_CLUSTER_ID, clusterMetadata.dataKafkaClusterId(CONNECTOR_NAME));

        connectorConfig = createBasicSourceConnectorConfig();
        // This override names one of the two worker bootstrap addresses, which still counts as the
        // worker's own cluster, so the herder's id is returned.
        connectorConfig.put("producer.override.bootstrap.servers", "worker-bootstrap-1:9092");
        setupConnectorConfig(connectorConfig);
        assertEquals(KAFKA_CLUSTER_ID, clusterMetadata.dataKafkaClusterId(CONNECTOR_NAME));

        connectorConfig = createBasicSourceConnectorConfig();
        // A host missing from the worker list is treated as a different cluster whose id is
        // unknown, so the expected result is null rather than the worker cluster's id.
        connectorConfig.put("producer.override.bootstrap.servers", "other-bootstrap:9092");
        setupConnectorConfig(connectorConfig);
        assertNull(clusterMetadata.dataKafkaClusterId(CONNECTOR_NAME));

        // A worker-level producer.bootstrap.servers pointing elsewhere gives null even with no
        // connector override. The rebuilt instance is refreshed again before the lookup because it
        // starts empty.
        clusterMetadata = clusterMetadata(distributedWorkerConfigs(Map.of("producer.bootstrap.servers", "other-bootstrap-1:9092")));
        connectorConfig = createBasicSourceConnectorConfig();
        setupConnectorConfig(connectorConfig);
        assertNull(clusterMetadata.dataKafkaClusterId(CONNECTOR_NAME));

        // Here the worker's producer address equals the first worker bootstrap address, so the
        // cluster is judged to be the same and the id comes back.
        clusterMetadata = clusterMetadata(distributedWorkerConfigs(Map.of("producer.bootstrap.servers", "worker-bootstrap-1:9092")));
        connectorConfig = createBasicSourceConnectorConfig();
        setupConnectorConfig(connectorConfig);
        assertEquals(KAFKA_CLUSTER_ID, clusterMetadata.dataKafkaClusterId(CONNECTOR_NAME));
    }

    @Test
    void testDataKafkaClusterIdSink() throws EventsException {
        // Sink connectors repeat the source cases using consumer settings instead of producer
        // settings.
        when(herder.connectorType(any())).thenReturn(ConnectorType.SINK);
        
        Map<String, String> connectorConfig = createBasicSinkConnectorConfig();
        setupConnectorConfig(connectorConfig);
        assertEquals(KAFKA_CLUSTER_ID, clusterMetadata.dataKafkaClusterId(CONNECTOR_NAME));

        connectorConfig = createBasicSinkConnectorConfig();
        connectorConfig.put("consumer.override.bootstrap.servers", "worker-bootstrap-1:9092");
        setupConnectorConfig(connectorConfig);
        assertEquals(KAFKA_CLUSTER_ID, clusterMetadata.dataKafkaClusterId(CONNECTOR_NAME));

        connectorConfig = createBasicSinkConnectorConfig();
        connectorConfig.put("consumer.override.bootstrap.servers", "other-bootstrap:9092");
        setupConnectorConfig(connectorConfig);
        assertNull(clusterMetadata.dataKafkaClusterId(CONNECTOR_NAME));

        clusterMetadata = clusterMetadata(distributedWorkerConfigs(Map.of("consumer.bootstrap.servers", "other-bootstrap-1:9092")));
        connectorConfig = createBasicSinkConnectorConfig();
        setupConnectorConfig(connectorConfig);
        assertNull(clusterMetadata.dataKafkaClusterId(CONNECTOR_NAME));

        // Matching the second worker address also counts, so a match does not depend on which
        // entry of the bootstrap list is used.
        clusterMetadata = clusterMetadata(distributedWorkerConfigs(Map.of("consumer.bootstrap.servers", "worker-bootstrap-2:9092")));
        connectorConfig = createBasicSinkConnectorConfig();
        setupConnectorConfig(connectorConfig);
        assertEquals(KAFKA_CLUSTER_ID, clusterMetadata.dataKafkaClusterId(CONNECTOR_NAME));
    }

    @Test
    void testConnectClusterId() {
        // The result must be the herder's worker group id. It differs from the group.id in the
        // worker configs, so this proves the configured value is not the one read.
        when(herder.workerGroupId()).thenReturn(CONNECT_CLUSTER_ID);

        String result = clusterMetadata.connectClusterId();

        assertEquals(CONNECT_CLUSTER_ID, result);
        verify(herder).workerGroupId();
    }

    @Test
    void testIsReady() {
        // Readiness is passed straight through from the herder, with no caching, in both the ready
        // and not-ready cases.
        when(herder.isReady()).thenReturn(true);

        boolean result = clusterMetadata.isReady();

        assertTrue(result);
        verify(herder).isReady();
    }

    @Test
    void testIsNotReady() {
        when(herder.isReady()).thenReturn(false);

        boolean result = clusterMetadata.isReady();

        assertFalse(result);
        verify(herder).isReady();
    }

    @Test
    void testConnectors() {
        // Initially no connectors
        Set<String> result = clusterMetadata.connectors();
        // Before any refresh the connector set is empty rather than null, so callers can iterate
        // over it without a null check.
        assertTrue(result.isEmpty());

        // After setup
        setupSuccessfulRefresh(createBasicSourceConnectorConfig());
        // Connectors become visible only after refresh copies their names from the snapshot.
        clusterMetadata.refresh();
        
        result = clusterMetadata.connectors();
        assertEquals(1, result.size());
        assertTrue(result.contains(CONNECTOR_NAME));
    }

    @Test
    void testRefreshSuccess() {
        setupSuccessfulRefresh(createBasicSourceConnectorConfig());

        // A successful refresh checks readiness, takes exactly one snapshot and reads the listed
        // connector's config from it. verify counts each call once but does not check the order of
        // the calls.
        boolean result = clusterMetadata.refresh();

        assertTrue(result);
        verify(herder).isReady();
        verify(configBackingStore).snapshot();
        verify(clusterConfigState).connectors();
        verify(clusterConfigState).connectorConfig(CONNECTOR_NAME);
    }

    @Test
    void testRefreshFailsWhenNotReady() {
        // When the herder is not ready, refresh reports false instead of throwing.
        when(herder.isReady()).thenReturn(false);

        boolean result = clusterMetadata.refresh();

        assertFalse(result);
        verify(herder).isReady();
    }

    @Test
    void testRefreshFailsOnException() {
        when(herder.isReady()).thenReturn(true);
        // A failure while taking the snapshot is caught and turned into false, so callers of
        // refresh must check the returned boolean rather than catch an exception.
        when(configBackingStore.snapshot()).thenThrow(new RuntimeException("Test exception"));

        boolean result = clusterMetadata.refresh();

        assertFalse(result);
        verify(herder).isReady();
        verify(configBackingStore).snapshot();
    }

    @Test
    void testConnectorTypeSuccess() throws EventsException {
        Map<String, String> configs = createBasicSourceConnectorConfig();
        setupConnectorConfig(configs);
        // The type is resolved by passing the connector's stored config map to the herder. The
        // stub matches that exact map, so a call with any other map would return null.
        when(herder.connectorType(configs)).thenReturn(ConnectorType.SOURCE);

        ConnectorType result = clusterMetadata.connectorType(CONNECTOR_NAME);

        assertEquals(ConnectorType.SOURCE, result);
        verify(herder).connectorType(configs);
    }

    @Test
    void testConnectorTypeUnknownConnector() {
        // No refresh has run in this test, so every name is unknown and the lookup throws before
        // the herder is asked.
        assertThrows(UnknownConnectorException.class, 
                () -> clusterMetadata.connectorType("unknown-connector"));
    }

    @Test
    void testConnectorTopicsSuccess() throws EventsException {
        setupConnectorConfig(createBasicSourceConnectorConfig());
        Set<String> topics = Set.of("topic1", "topic2");
        ActiveTopicsInfo activeTopicsInfo = new ActiveTopicsInfo(CONNECTOR_NAME, topics);
        when(herder.connectorActiveTopics(CONNECTOR_NAME)).thenReturn(activeTopicsInfo);

        // Active topics come from the herder as a set and are returned as a list with the same
        // entries. Order is not asserted, since the order of a set is undefined.
        List<String> result = clusterMetadata.connectorTopics(CONNECTOR_NAME);

        assertEquals(2, result.size());
        assertTrue(result.containsAll(topics));
        verify(herder).connectorActiveTopics(CONNECTOR_NAME);
    }

    @Test
    void testConnectorTopicsUnknownConnector() {
        assertThrows(UnknownConnectorException.class, 
                () -> clusterMetadata.connectorTopics("unknown-connector"));
    }

    @Test
    void testConnectorStatusSuccess() throws EventsException {
        ConnectorStateInfo stateInfo = new ConnectorStateInfo(CONNECTOR_NAME, 
                new ConnectorStateInfo.ConnectorState("RUNNING", "worker1", null, null),
                Collections.emptyList(),
                ConnectorType.SOURCE);
        // Status needs no prior refresh: it is read directly from the herder on every call.
        when(herder.connectorStatus(CONNECTOR_NAME)).thenReturn(stateInfo);

        ConnectorStateInfo result = clusterMetadata.connectorStatus(CONNECTOR_NAME);

        assertEquals(stateInfo, result);
        verify(herder).connectorStatus(CONNECTOR_NAME);
    }

    @Test
    void testConnectorStatusNotFound() {
        // A NotFoundException from the herder is translated into UnknownConnectorException, so
        // callers see one exception type for any missing connector.
        when(herder.connectorStatus(CONNECTOR_NAME)).thenThrow(new NotFoundException("Connector not found"));

        assertThrows(UnknownConnectorException.class, 
                () -> clusterMetadata.connectorStatus(CONNECTOR_NAME));
    }

    @Test
    void testMaskedConnectorConfigsDelegatesToHerderWithForceMaskFlag() throws EventsException {
        Map<String, String> config = createBasicSourceConnectorConfig();
        setupConnectorConfig(config);
        Map<String, String> maskedConfig = new HashMap<>(config);
        maskedConfig.put("password", "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022");
        when(herder.maskSensitiveConfig(CONNECTOR_NAME, config, true)).thenReturn(maskedConfig);

        // With both flags false, masking is still handed to the herder with its force flag true,
        // and the herder's map is returned unchanged.
        Map<String, String> result = clusterMetadata.maskedConnectorConfigs(CONNECTOR_NAME, false, false);

        assertEquals(maskedConfig, result);
        verify(herder).maskSensitiveConfig(CONNECTOR_NAME, config, true);
    }

    @Test
    void testMaskedConnectorConfigsRevealsConfigProviderReference() throws EventsException {
        // Raw config retains the ConfigProvider reference; the transformed value holds the resolved
        // secret, so the reference must be substituted back after masking.
        Map<String, String> rawConfig = createBasicSourceConnectorConfig();
        rawConfig.put("password", "${secretsManager:mysecret-name:password}");
        Map<String, String> transformedConfig = createBasicSourceConnectorConfig();
        transformedConfig.put("password", "resolved-secret-value");
        // The two-map setup makes rawConnectorConfig differ from connectorConfig, and that
        // difference is what lets the metadata recognise the stored password as a provider
        // reference.
        setupConnectorConfig(rawConfig, transformedConfig);

        // Simulate the herder masking the sensitive config.
        Map<String, String> maskedConfig = new HashMap<>(transformedConfig);
        maskedConfig.put("password", "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022");
        // any() is used for the config map, so this test checks only the final value and not which
        // of the two maps was handed to the herder.
        when(herder.maskSensitiveConfig(eq(CONNECTOR_NAME), any(), eq(true))).thenReturn(maskedConfig);

        Map<String, String> result = clusterMetadata.maskedConnectorConfigs(CONNECTOR_NAME, false, false);

        // Reference is revealed (unmasked)
        assertEquals("${secretsManager:mysecret-name:password}", result.get("password"));
    }

    @Test
    void testMaskedConnectorConfigsPublishesRawValueForNonSensitiveConfigProviderReference() throws EventsException {
        // Non-sensitive config holding a FileConfigProvider reference. The transformed config has the
        // resolved file content and the raw config has the reference.
        Map<String, String> rawConfig = createBasicSourceConnectorConfig();
        rawConfig.put("config1", "${file:/etc/connect/topic.properties:config1}");
        Map<String, String> transformedConfig = createBasicSourceConnectorConfig();
        transformedConfig.put("config1", "resolved-value");
        setupConnectorConfig(rawConfig, transformedConfig);

        // The herder masks only password; all other values pass through unchanged.
        when(herder.maskSensitiveConfig(eq(CONNECTOR_NAME), any(), eq(true)))
            .thenAnswer(invocation -> {
                // The answer copies whatever map the metadata passes in, so each value in the
                // result shows which map was actually used for masking.
                Map<String, String> input = invocation.getArgument(1);
                Map<String, String> masked = new HashMap<>(input);
                masked.put("password", "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022");
                return masked;
            });

        Map<String, String> result = clusterMetadata.maskedConnectorConfigs(CONNECTOR_NAME, false, false);

        // The raw config is handed to the herder for masking
        verify(herder).maskSensitiveConfig(eq(CONNECTOR_NAME), eq(rawConfig), eq(true));
        // config1 is not sensitive, yet the result holds the reference rather than resolved-value,
        // because the raw map was the input to masking.
        assertEquals("${file:/etc/connect/topic.properties:config1}", result.get("config1"));
    }

    @Test
    void testMaskedConnectorConfigsKeepsLiteralSecretMasked() throws EventsException {
        // Literal secret values (not ConfigProvider references) must remain masked.
        Map<String, String> config = createBasicSourceConnectorConfig();
        // A single-map setup makes the raw and transformed values equal, so there is no reference
        // that could replace the herder's masked value.
        setupConnectorConfig(config);

        Map<String, String> maskedConfig = new HashMap<>(config);
        maskedConfig.put("password", "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022");
        when(herder.maskSensitiveConfig(eq(CONNECTOR_NAME), any(), eq(true))).thenReturn(maskedConfig);

        Map<String, String> result = clusterMetadata.maskedConnectorConfigs(CONNECTOR_NAME, false, false);

        assertEquals("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022", result.get("password"));
    }

    @Test
    void testMaskedConnectorConfigsKeepsLiteralSecretMaskedWhenItLooksLikeAReference() throws EventsException {
        // A config value containing a ${...:...} substring, but not being a reference as a whole,
        // shouldn't be revealed
        Map<String, String> config = createBasicSourceConnectorConfig();
        // The ${...} pattern sits in the middle of the value, so only a value that is a reference
        // from start to end may be revealed.
        config.put("password", "pass${word:a:b}rest");
        setupConnectorConfig(config);

        Map<String, String> maskedConfig = new HashMap<>(config);
        maskedConfig.put("password", "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022");
        when(herder.maskSensitiveConfig(eq(CONNECTOR_NAME), any(), eq(true))).thenReturn(maskedConfig);

        Map<String, String> result = clusterMetadata.maskedConnectorConfigs(CONNECTOR_NAME, false, false);

        assertEquals("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022", result.get("password"));
    }

    @Test
    void testMaskedConnectorConfigsMaskEnabledMasksConfigProviderReferenceToo() throws EventsException {
        // With masking enabled, ConfigProvider references are masked as well.
        Map<String, String> rawConfig = createBasicSourceConnectorConfig();
        rawConfig.put("password", "${secretsManager:mysecret-name:password}");
        Map<String, String> transformedConfig = createBasicSourceConnectorConfig();
        transformedConfig.put("password", "resolved-secret-value");
        setupConnectorConfig(rawConfig, transformedConfig);

        Map<String, String> maskedConfig = new HashMap<>(transformedConfig);
        maskedConfig.put("password", "\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022");
        when(herder.maskSensitiveConfig(eq(CONNECTOR_NAME), any(), eq(true))).thenReturn(maskedConfig);

        // mask=true
        Map<String, String> result = clusterMetadata.maskedConnectorConfigs(CONNECTOR_NAME, true, false);

        // With the second argument true, the herder's mask is kept even where the raw value is a
        // provider reference.
        assertEquals("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022", result.get("password"));
    }

    @Test
    void testMaskedConnectorConfigsUnknownConnector() {
        assertThrows(UnknownConnectorException.class, 
                () -> clusterMetadata.maskedConnectorConfigs("unknown-connector", false, false));
    }

    @Test
    void testMaskedConnectorConfigsBasic() throws EventsException {
        setupConnectorConfig(createBasicSourceConnectorConfig());
        
        List<ConfigKeyInfo> sensitiveConfigs = Arrays.asList(
                new ConfigKeyInfo("password", "PASSWORD", false, null, null, null, null, 0, null, null, null)
        );
        when(herder.connectorPluginConfig(SOURCE_CONNECTOR_CLASS)).thenReturn(sensitiveConfigs);

        // With the third argument true, masking is done locally from plugin definitions: keys
        // typed PASSWORD for the connector.class are masked, while other keys such as config1 keep
        // their values.
        Map<String, String> result = clusterMetadata.maskedConnectorConfigs(CONNECTOR_NAME, false, true);

        assertEquals("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022", result.get("password"));
        assertEquals("value1", result.get("config1"));
        verify(herder).connectorPluginConfig(SOURCE_CONNECTOR_CLASS);
        // In this mode the herder's two-argument masking overload is never called.
        verify(herder, never()).maskSensitiveConfig(any(), any());
    }

    @Test
    void testMaskedConnectorConfigsWithTransforms() throws EventsException {
        setupConnectorConfig(createConnectorConfigWithTransforms());
        
        List<ConfigKeyInfo> connectorSensitiveConfigs = Arrays.asList(
                new ConfigKeyInfo("password", "PASSWORD", false, null, null, null, null, 0, null, null, null)
        );
        when(herder.connectorPluginConfig(SOURCE_CONNECTOR_CLASS)).thenReturn(connectorSensitiveConfigs);
        
        List<ConfigKeyInfo> transformSensitiveConfigs = Arrays.asList(
                new ConfigKeyInfo("secret", "PASSWORD", false, null, null, null, null, 0, null, null, null)
        );
        // The type class of each transform alias is looked up as well. Its PASSWORD keys are
        // masked under that alias's prefix, so secret becomes transforms.mask.secret.
        when(herder.connectorPluginConfig("org.apache.kafka.connect.transforms.MaskField")).thenReturn(transformSensitiveConfigs);

        Map<String, String> result = clusterMetadata.maskedConnectorConfigs(CONNECTOR_NAME, false, true);

        assertEquals("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022", result.get("password"));
        assertEquals("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022", result.get("transforms.mask.secret"));
        assertEquals("value1", result.get("config1"));
        verify(herder).connectorPluginConfig(SOURCE_CONNECTOR_CLASS);
        verify(herder).connectorPluginConfig("org.apache.kafka.connect.transforms.MaskField");
    }

    @Test
    void testMaskedConnectorConfigsWithClientOverrides() throws EventsException {
        setupConnectorConfig(createConnectorConfigWithClientOverrides());

        // The plugin reports no sensitive keys, so the three masked values below come only from
        // recognising sensitive client settings behind the consumer., producer. and admin.
        // override prefixes.
        when(herder.connectorPluginConfig(SOURCE_CONNECTOR_CLASS)).thenReturn(Collections.emptyList());

        Map<String, String> result = clusterMetadata.maskedConnectorConfigs(CONNECTOR_NAME, false, true);

        assertEquals("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022", result.get("consumer.override.ssl.keystore.password"));
        assertEquals("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022", result.get("producer.override.ssl.truststore.password"));
        assertEquals("\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022\u2022", result.get("admin.override.sasl.jaas.config"));
        assertEquals("value1", result.get("config1"));
    }

    @Test
    void testSensitiveConfigsCaching() throws EventsException {
        setupConnectorConfig(createBasicSourceConnectorConfig());
        
        List<ConfigKeyInfo> sensitiveConfigs = Arrays.asList(
                new ConfigKeyInfo("password", "PASSWORD", false, null, null, null, null, 0, null, null, null)
        );
        when(herder.connectorPluginConfig(SOURCE_CONNECTOR_CLASS)).thenReturn(sensitiveConfigs);
        
        clusterMetadata.maskedConnectorConfigs(CONNECTOR_NAME, false, true);
        clusterMetadata.maskedConnectorConfigs(CONNECTOR_NAME, false, true);

        // The second call must not reach the herder again, which shows definitions are cached per
        // connector class rather than fetched on each call.
        verify(herder, times(1)).connectorPluginConfig(SOURCE_CONNECTOR_CLASS);
    }

    @Test
    void testTasksMaxWithExplicitConfig() throws EventsException {
        Map<String, String> config = createBasicSourceConnectorConfig();
        // An explicit tasks.max in the connector config takes precedence over any plugin default.
        config.put("tasks.max", "2");
        setupConnectorConfig(config);
        
        int tasks = clusterMetadata.tasksMax(CONNECTOR_NAME);
        
        assertEquals(2, tasks);
    }

    @Test
    void testTasksMaxWithPluginDefault() throws EventsException {
        Map<String, String> config = createBasicSourceConnectorConfig();
        setupConnectorConfig(config);
        
        List<ConfigKeyInfo> pluginConfigs = Arrays.asList(
                new ConfigKeyInfo("tasks.max", "INT", false, "3", null, null, null, 0, null, null, null)
        );
        when(herder.connectorPluginConfig(SOURCE_CONNECTOR_CLASS)).thenReturn(pluginConfigs);
        
        // With no tasks.max in the connector config, the default of the tasks.max key in the
        // plugin definition is parsed, which gives 3 here.
        int tasks = clusterMetadata.tasksMax(CONNECTOR_NAME);
        
        assertEquals(3, tasks);
        verify(herder).connectorPluginConfig(SOURCE_CONNECTOR_CLASS);
    }

    @Test
    void testTasksMaxWithFallbackToDefault() throws EventsException {
        Map<String, String> config = createBasicSourceConnectorConfig();
        setupConnectorConfig(config);
        
        // Plugin has default with empty string (falsy value)
        List<ConfigKeyInfo> pluginConfigs = Arrays.asList(
                new ConfigKeyInfo("tasks.max", "INT", false, "", null, null, null, 0, null, null, null)
        );
        when(herder.connectorPluginConfig(SOURCE_CONNECTOR_CLASS)).thenReturn(pluginConfigs);
        
        // The lookup order is connector config first, then the plugin default, then the built-in
        // value. An empty plugin default counts as absent, so the lookup moves on to the next
        // source.
        int result = clusterMetadata.tasksMax(CONNECTOR_NAME);

        assertEquals(1, result); // Falls back to the default of 1
        verify(herder).connectorPluginConfig(SOURCE_CONNECTOR_CLASS);
    }

    @Test
    void testTasksMaxUnknownConnector() {
        assertThrows(UnknownConnectorException.class, 
                () -> clusterMetadata.tasksMax("unknown-connector"));
    }

    @Test
    void testValueConverterWithExplicitConfig() throws EventsException {
        Map<String, String> config = createBasicSourceConnectorConfig();
        config.put("value.converter", "org.apache.kafka.connect.json.JsonConverter");
        setupConnectorConfig(config);
        
        // An explicit value.converter in the connector config is returned as is, with no need to
        // consult plugin definitions.
        String result = clusterMetadata.valueConverter(CONNECTOR_NAME);
        
        assertEquals("org.apache.kafka.connect.json.JsonConverter", result);
    }

    @Test
    void testValueConverterWithPluginDefault() throws EventsException {
        Map<String, String> config = createBasicSourceConnectorConfig();
        setupConnectorConfig(config);
        
        List<ConfigKeyInfo> pluginConfigs = Arrays.asList(
                new ConfigKeyInfo("value.converter", "CLASS", false, "org.apache.kafka.connect.storage.StringConverter", null, null, null, 0, null, null, null)
        );
        when(herder.connectorPluginConfig(SOURCE_CONNECTOR_CLASS)).thenReturn(pluginConfigs);
        
        // Without a connector setting, the plugin definition's default class is returned, and
        // fetching it costs one herder call.
        String result = clusterMetadata.valueConverter(CONNECTOR_NAME);
        
        assertEquals("org.apache.kafka.connect.storage.StringConverter", result);
        verify(herder).connectorPluginConfig(SOURCE_CONNECTOR_CLASS);
    }

    @Test
    void testValueConverterWithDistributedConfigDefault() throws EventsException {
        Map<String, String> config = createBasicSourceConnectorConfig();
        setupConnectorConfig(config);
        
        List<ConfigKeyInfo> pluginConfigs = Arrays.asList(
                new ConfigKeyInfo("value.converter", "CLASS", false, "", null, null, null, 0, null, null, null)
        );
        when(herder.connectorPluginConfig(SOURCE_CONNECTOR_CLASS)).thenReturn(pluginConfigs);

        // An empty plugin default passes the lookup on to the worker's value.converter. The
        // override here replaces the StringConverter set in distributedWorkerConfigs, so the
        // expected result proves the worker setting was read.
        clusterMetadata = clusterMetadata(distributedWorkerConfigs(Map.of("value.converter", "org.apache.kafka.connect.converters.ByteArrayConverter")));
        // The new instance has no connectors yet, so the stubbing and refresh are repeated before
        // the lookup.
        setupConnectorConfig(config);
        String result = clusterMetadata.valueConverter(CONNECTOR_NAME);

        assertEquals("org.apache.kafka.connect.converters.ByteArrayConverter", result);
        // A single call across two refreshes and one lookup shows that refresh itself never
        // fetches plugin definitions; only valueConverter does.
        verify(herder).connectorPluginConfig(SOURCE_CONNECTOR_CLASS);
    }

    @Test
    void testValueConverterUnknownConnector() {
        assertThrows(UnknownConnectorException.class, 
                () -> clusterMetadata.valueConverter("unknown-connector"));
    }

    @Test
    void testExtractPluginDefaultCaching() throws EventsException {
        Map<String, String> config = createBasicSourceConnectorConfig();
        setupConnectorConfig(config);
        
        List<ConfigKeyInfo> pluginConfigs = Arrays.asList(
                new ConfigKeyInfo("tasks.max", "INT", false, "2", null, null, null, 0, null, null, null),
                new ConfigKeyInfo("value.converter", "CLASS", false, "org.apache.kafka.connect.storage.StringConverter", null, null, null, 0, null, null, null)
        );
        when(herder.connectorPluginConfig(SOURCE_CONNECTOR_CLASS)).thenReturn(pluginConfigs);
        
        // Call tasksMax and valueConverter twice - repeated calls should use the cache
        clusterMetadata.tasksMax(CONNECTOR_NAME);
        // tasksMax and valueConverter share one cached definition list for the class, so after the
        // first fetch neither accessor calls the herder again.
        clusterMetadata.valueConverter(CONNECTOR_NAME);
        clusterMetadata.tasksMax(CONNECTOR_NAME);
        clusterMetadata.valueConverter(CONNECTOR_NAME);

        // Verify plugin config extraction only happened once due to caching
        verify(herder, times(1)).connectorPluginConfig(SOURCE_CONNECTOR_CLASS);
    }

    // Helper methods

    private void setupSuccessfulRefresh(Map<String, String> connectorConfig) {
        // Uses the same map as both raw and transformed config, for tests that hold no provider
        // references.
        setupSuccessfulRefresh(connectorConfig, connectorConfig);
    }

    /**
     * Stubs everything refresh reads: readiness true, both cluster ids, and a snapshot listing
     * only CONNECTOR_NAME. Mockito lets a later when(...) replace an earlier stub, so calling this
     * again resets the configs.
     */
    private void setupSuccessfulRefresh(Map<String, String> rawConfig, Map<String, String> transformedConfig) {
        when(herder.kafkaClusterId()).thenReturn(KAFKA_CLUSTER_ID);
        when(herder.workerGroupId()).thenReturn(CONNECT_CLUSTER_ID);
        when(herder.isReady()).thenReturn(true);
        when(configBackingStore.snapshot()).thenReturn(clusterConfigState);
        when(clusterConfigState.connectors()).thenReturn(Set.of(CONNECTOR_NAME));
        // The transformed map comes from connectorConfig and the raw map from rawConnectorConfig,
        // and the reference-reveal tests rely on that pairing.
        when(clusterConfigState.connectorConfig(CONNECTOR_NAME)).thenReturn(transformedConfig);
        when(clusterConfigState.rawConnectorConfig(CONNECTOR_NAME)).thenReturn(rawConfig);
    }

    private void setupConnectorConfig(Map<String, String> connectorConfig) {
        // Refreshes straight after stubbing, so the connector is known before any lookup. Tests
        // call this again after rebuilding clusterMetadata, because a new instance has not been
        // refreshed.
        setupSuccessfulRefresh(connectorConfig);
        clusterMetadata.refresh();
    }

    private void setupConnectorConfig(Map<String, String> rawConfig, Map<String, String> transformedConfig) {
        setupSuccessfulRefresh(rawConfig, transformedConfig);
        clusterMetadata.refresh();
    }

    /**
     * Returns a new mutable map on each call, so a test can add keys without affecting others.
     * Here password holds a literal value, not a reference.
     */
    private Map<String, String> createBasicSourceConnectorConfig() {
        Map<String, String> config = new HashMap<>();
        config.put(CONNECTOR_CLASS_CONFIG, SOURCE_CONNECTOR_CLASS);
        config.put("config1", "value1");
        config.put("password", "secret123");
        return config;
    }

    /**
     * The same shape as the source config but with the sink connector class, for the consumer-side
     * data cluster cases.
     */
    private Map<String, String> createBasicSinkConnectorConfig() {
        Map<String, String> config = new HashMap<>();
        config.put(CONNECTOR_CLASS_CONFIG, SINK_CONNECTOR_CLASS);
        config.put("config1", "value1");
        config.put("password", "secret123");
        return config;
    }

    /**
     * Declares one transform alias, mask. Its type class is the key the transform
     * plugin-definition stub is matched on.
     */
    private Map<String, String> createConnectorConfigWithTransforms() {
        Map<String, String> config = createBasicSourceConnectorConfig();
        config.put("transforms", "mask");
        config.put("transforms.mask.type", "org.apache.kafka.connect.transforms.MaskField");
        config.put("transforms.mask.secret", "transform-secret");
        return config;
    }

    /**
     * Puts one sensitive key behind each client override prefix, and none of these keys is
     * declared by the plugin.
     */
    private Map<String, String> createConnectorConfigWithClientOverrides() {
        Map<String, String> config = createBasicSourceConnectorConfig();
        config.put("consumer.override.ssl.keystore.password", "consumer-secret");
        config.put("producer.override.ssl.truststore.password", "producer-secret");
        config.put("admin.override.sasl.jaas.config", "admin-secret");
        return config;
    }

    /**
     * Builds the worker settings DistributedConfig is constructed from: converters, group id,
     * three internal topics and a bootstrap list. Overrides are applied last, so they replace any
     * default with the same key.
     */
    private Map<String, String> distributedWorkerConfigs(Map<String, String> overrides) {
        Map<String, String> config = new HashMap<>();
        config.put(KEY_CONVERTER_CLASS_CONFIG, "org.apache.kafka.connect.storage.StringConverter");
        config.put(VALUE_CONVERTER_CLASS_CONFIG, "org.apache.kafka.connect.storage.StringConverter");
        config.put(GROUP_ID_CONFIG, "connect-cluster");
        config.put(DistributedConfig.OFFSET_STORAGE_TOPIC_CONFIG, "connect-offsets");
        config.put(DistributedConfig.CONFIG_TOPIC_CONFIG, "connect-configs");
        config.put(DistributedConfig.STATUS_STORAGE_TOPIC_CONFIG, "connect-status");
        // Two addresses let the data-cluster tests show that a match on either entry counts.
        config.put(BOOTSTRAP_SERVERS_CONFIG, "worker-bootstrap-1:9092,worker-bootstrap-2:9092");
        config.putAll(overrides);
        return config;
    }

    private ClusterMetadata clusterMetadata(Map<String, String> workerConfigs) {
        // DistributedConfig parses the map when it is constructed. The new metadata instance
        // shares this test's mocks, so earlier stubs still apply to it.
        DistributedConfig distributedConfig = new DistributedConfig(workerConfigs);
        return new DistributedClusterMetadata(configBackingStore, herder, distributedConfig);
    }

}
