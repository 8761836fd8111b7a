/*
 * Checks that the group coordinator's extra configuration class reads its keys from an
 * AbstractConfig parsed against CONFIG_DEF. It also checks that the keys listed as reconfigurable
 * are fetched again on each getter call instead of being fixed at construction. testConfigs builds
 * a static config through createConfig and checks each getter. testDynamicConfigs wraps the
 * definition in a local subclass whose get looks in an override map first, so overrides put after
 * construction show up in later getter results.
 */
package org.apache.kafka.coordinator.group;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.OptionalInt;

import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.timeline.SnapshotRegistry;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ConfluentGroupCoordinatorConfigTest {

    @Test
    public void testConfigs() {
        Map<String, Object> configs = new HashMap<>();

        configs.put("confluent.group.subscription.pattern.log.interval.ms", 60000);
        configs.put("confluent.group.highest.offset.commit.rates.log.enable", true);
        configs.put("confluent.group.highest.offset.commit.rates.log.interval.ms", 600000);
        configs.put("confluent.group.highest.offset.commit.rates.log.count", 5);
        configs.put("confluent.group.coordinator.slow.event.log.interval.ms", 300000);
        configs.put("confluent.group.coordinator.slow.event.log.count", 10);
        configs.put("confluent.group.coordinator.max.partition.queue.size", 5000);
        configs.put("confluent.group.coordinator.offsets.refresh.interval.ms", 7200000);
        configs.put("confluent.group.coordinator.snapshot.registry.exponential.scrub.interval.enable", true);
        configs.put("confluent.group.consumer.assignor.cpu.limit", 0.5);
        configs.put("confluent.group.share.assignor.cpu.limit", 0.25);
        configs.put("confluent.group.streams.assignor.cpu.limit", 0.125);
        configs.put("confluent.group.streams.refiner.enable", true);
        configs.put("k2.offsets.cleanup.max.records.per.cycle", 1000);

        // createConfig parses the raw map against CONFIG_DEF before the typed getters are read, so
        // a value of the wrong type would fail here rather than in an assertion.
        ConfluentGroupCoordinatorConfig config = createConfig(configs);

        assertEquals(60000, config.classicGroupSubscriptionPatternLogIntervalMs());
        assertTrue(config.groupHighestOffsetCommitRatesLogEnable());
        assertEquals(600000, config.groupHighestOffsetCommitRatesLogIntervalMs());
        assertEquals(5, config.groupHighestOffsetCommitRatesLogCount());
        assertEquals(5000, config.maxPartitionQueueSize());
        // No key for the maximum message size is put in the map, so the getter yields an empty
        // OptionalInt instead of a number.
        assertEquals(OptionalInt.empty(), config.offsetsTopicMaxMessageBytes());
        assertEquals(300000, config.groupCoordinatorSlowEventLogIntervalMs());
        assertEquals(10, config.groupCoordinatorSlowEventLogCount());
        assertEquals(7200000L, config.groupCoordinatorOffsetsRefreshIntervalMs());
        // The boolean scrub key set to true is exposed as the EXPONENTIAL_INTERVAL scrub mode, not
        // as a boolean.
        assertEquals(SnapshotRegistry.ScrubMode.EXPONENTIAL_INTERVAL, config.groupCoordinatorSnapshotRegistryScrubMode());
        // Exact double equality works here because 0.5, 0.25 and 0.125 are exact binary fractions,
        // so no tolerance is needed.
        assertEquals(0.5, config.consumerGroupAssignorCpuLimit());
        assertEquals(0.25, config.shareGroupAssignorCpuLimit());
        assertEquals(0.125, config.streamsGroupAssignorCpuLimit());
        assertTrue(config.streamsGroupRefinerEnable());
        assertEquals(1000, config.k2OffsetsCleanupMaxRecordsPerCycle());
    }

    @Test
    public void testDynamicConfigs() {
        // Being listed as reconfigurable is checked first; the rest of the test checks that these
        // keys are really fetched again after construction.
        assertTrue(ConfluentGroupCoordinatorConfig.RECONFIGURABLE_CONFIGS.contains("confluent.group.consumer.assignor.cpu.limit"));
        assertTrue(ConfluentGroupCoordinatorConfig.RECONFIGURABLE_CONFIGS.contains("confluent.group.share.assignor.cpu.limit"));
        assertTrue(ConfluentGroupCoordinatorConfig.RECONFIGURABLE_CONFIGS.contains("confluent.group.streams.assignor.cpu.limit"));
        assertTrue(ConfluentGroupCoordinatorConfig.RECONFIGURABLE_CONFIGS.contains("confluent.group.streams.refiner.enable"));
        // The refiner key is not put here, so its first read comes from the definition default,
        // which the assertFalse further down expects to be false.
        Map<String, Object> configs = new HashMap<>();
        configs.put("confluent.group.consumer.assignor.cpu.limit", 0.5);
        configs.put("confluent.group.share.assignor.cpu.limit", 0.25);
        configs.put("confluent.group.streams.assignor.cpu.limit", 0.125);

        // The local subclass lets the test change values after construction: put fills an override
        // map that shadows the values parsed from props.
        class DynamicConfig extends AbstractConfig {
            private Map<String, Object> overrides = new HashMap<>();

            public DynamicConfig(Map<?, ?> props) {
                super(ConfluentGroupCoordinatorConfig.CONFIG_DEF, props, false);
            }

            @Override
            protected Object get(String key) {
                // getOrDefault evaluates super.get(key) even when an override exists, and
                // AbstractConfig.get rejects keys it did not parse, so only keys defined in
                // CONFIG_DEF can be overridden this way.
                return overrides.getOrDefault(key, super.get(key));
            }

            void put(String key, Object value) {
                overrides.put(key, value);
            }
        }

        DynamicConfig kafkaConfig = new DynamicConfig(configs);

        // The config is built once. Later puts only change kafkaConfig's override map, so the new
        // values reach these getters only because each call goes back to the wrapped config.
        ConfluentGroupCoordinatorConfig config = new ConfluentGroupCoordinatorConfig(kafkaConfig);

        assertEquals(0.5, config.consumerGroupAssignorCpuLimit());
        // Example: the consumer limit reads 0.5 from the parsed map, then 1.0 once the override is
        // put, without building a new config.
        kafkaConfig.put("confluent.group.consumer.assignor.cpu.limit", 1.0);
        assertEquals(1.0, config.consumerGroupAssignorCpuLimit());

        assertEquals(0.25, config.shareGroupAssignorCpuLimit());
        kafkaConfig.put("confluent.group.share.assignor.cpu.limit", 0.5);
        assertEquals(0.5, config.shareGroupAssignorCpuLimit());

        assertEquals(0.125, config.streamsGroupAssignorCpuLimit());
        kafkaConfig.put("confluent.group.streams.assignor.cpu.limit", 0.25);
        assertEquals(0.25, config.streamsGroupAssignorCpuLimit());

        assertFalse(config.streamsGroupRefinerEnable());
        kafkaConfig.put("confluent.group.streams.refiner.enable", true);
        assertTrue(config.streamsGroupRefinerEnable());
    }

    /**
     * Returns a read-only map of three keys, so callers that need more keys must copy it into a
     * new map first.
     */
    public static Map<String, Object> createGroupCoordinatorConfig() {
        Map<String, Object> configs = new HashMap<>();

        configs.put("confluent.group.subscription.pattern.log.interval.ms", 60000);
        configs.put("confluent.offsets.log.cleaner.max.compaction.lag.ms", 86400000);
        configs.put("confluent.group.coordinator.offsets.refresh.interval.ms", 3600000);

        return Collections.unmodifiableMap(configs);
    }

    /**
     * The false argument turns off logging of the parsed values; the map is otherwise used
     * unchanged as the config's source.
     */
    public static ConfluentGroupCoordinatorConfig createConfig(Map<String, Object> configs) {
        return new ConfluentGroupCoordinatorConfig(new AbstractConfig(ConfluentGroupCoordinatorConfig.CONFIG_DEF, configs, false));
    }
}
