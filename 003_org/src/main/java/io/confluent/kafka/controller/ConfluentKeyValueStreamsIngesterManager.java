/*
 * Runs one ingester that reads the RBAC internal topic through a Kafka consumer and hands each
 * record to the controller as a key-value stream change record. The synchronized maybeStartWorker
 * and maybeShutdownWorker move a two-value state between STOPPED and RUNNING. They also remember
 * the last started epoch, so an older epoch cannot start the worker again. When the metadata
 * version lacks support, start is refused and a placeholder lag gauge reporting -1 is registered.
 * That gauge is removed on a successful start or on shutdown. Consumer settings come from the
 * inter-broker client config read under the "confluent.metadata." prefix.
 */
package io.confluent.kafka.controller;

import io.confluent.kafka.metadata.InternalTopicType;
import io.confluent.kafka.metadata.ingester.Ingester;
import io.confluent.kafka.metadata.ingester.IngesterRecord;
import io.confluent.kafka.metadata.ingester.IngestionHandler;
import io.confluent.kafka.metadata.ingester.KafkaConsumerIngestionWorker;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalLong;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.config.AbstractConfig;
import org.apache.kafka.common.config.ConfigDef;
import org.apache.kafka.common.config.internals.ConfluentConfigs;
import org.apache.kafka.common.metrics.Gauge;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.common.utils.internals.LogContext;
import org.apache.kafka.controller.Controller;
import org.apache.kafka.server.common.MetadataVersion;
import org.slf4j.Logger;

public class ConfluentKeyValueStreamsIngesterManager implements AutoCloseable {

    private final Logger log;
    private final ControllerIngestionHandler controllerIngestionHandler;
    /**
     * Replaced on every successful start and closed by maybeShutdownWorker; it only refers to a
     * live ingester while ingesterState is RUNNING.
     */
    private Ingester ingester;
    private enum IngesterState {
        STOPPED,
        RUNNING,
    }

    private IngesterState ingesterState = IngesterState.STOPPED;
    /**
     * Epoch of the last successful start, -1 before any start so the first call passes the stale
     * check. It is not reset on shutdown, so a restart needs an epoch at least this large.
     */
    private int currentEpoch = -1;
    private final LogContext logContext;
    Map<String, ?> interBrokerClientConfig;
    private static final String CONFIG_PREFIX = "confluent.metadata.";
    private final int nodeId;

    private Metrics metrics;
    /**
     * Keeps the unsupported-version warning to one log line per stop cycle; maybeShutdownWorker
     * clears it.
     */
    private boolean loggedUnsupportedWarning = false;
    /**
     * Makes registerNoDataMetric and removeNoDataMetric idempotent, so repeated refused starts
     * register the gauge once.
     */
    private boolean registeredNoDataMetric = false;

    public ConfluentKeyValueStreamsIngesterManager(
        Controller controller,
        Map<String, ?> interBrokerClientConfig,
        int nodeId,
        Metrics metrics
    ) {
        this.logContext = new LogContext("[ConfluentKeyValueStreams id=" + nodeId + "]");
        this.log = logContext.logger(getClass());
        this.controllerIngestionHandler = new ControllerIngestionHandler(controller, log);
        this.interBrokerClientConfig = interBrokerClientConfig;
        this.nodeId = nodeId;
        this.metrics = metrics;
    }

    /**
     * Derives consumer settings from the inter-broker config through
     * ConfluentConfigs.clientConfigs, using the prefix, the topic and this node id, then overrides
     * a few keys.
     */
    public Map<String, Object> consumerConfigs(String topic) {
        AbstractConfig absConfig = new AbstractConfig(new ConfigDef(), interBrokerClientConfig);
        Map<String, Object> configs = ConfluentConfigs.clientConfigs(
                absConfig,
                CONFIG_PREFIX,
                ConfluentConfigs.ClientType.CONSUMER,
                topic, String.valueOf(nodeId)
        );
        // Remove interceptors
        configs.remove("interceptor.classes");

        // Reset consumer config on start up
        configs.put(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "earliest");
        // With auto commit and auto topic creation off, the consumer neither commits offsets nor
        // creates a missing topic itself.
        configs.put(ConsumerConfig.ENABLE_AUTO_COMMIT_CONFIG, "false");
        configs.put(ConsumerConfig.ALLOW_AUTO_CREATE_TOPICS_CONFIG, "false");

        return configs;
    }

    /**
     * Starts the ingester worker with the epoch
     * @return true if worker is started, false otherwise
     */
    public synchronized boolean maybeStartWorker(
        int epoch,
        Map<Short, Map<Short, Long>> offsets,
        Optional<MetadataVersion> metadataVersion
    ) {
        // A second start while running changes nothing, neither epoch nor ingester, so callers
        // must shut down first.
        if (ingesterState == IngesterState.RUNNING) {
            return false;
        }

        // An equal epoch is allowed. With currentEpoch 5, epoch 5 can start again while epoch 4 is
        // ignored.
        if (epoch < currentEpoch) {
            log.debug(
                "ignoring stale epoch {}; last started epoch was {}",
                epoch, currentEpoch
            );
            return false;
        }

        // An absent metadata version counts as unsupported.
        boolean ckvsSupported = metadataVersion
            .map(MetadataVersion::isConfluentKeyValueStreamsSupported)
            .orElse(false);
        if (!ckvsSupported) {
            // Called on every refused start, but the flag inside makes only the first call
            // register the gauge.
            registerNoDataMetric();
            if (!loggedUnsupportedWarning) {
                loggedUnsupportedWarning = true;
                log.warn(
                    "ConfluentKeyValueStreams is not supported at the current MetadataVersion. " +
                    "The RBAC rule ingester will not start until the MetadataVersion is " +
                    "upgraded to IBP_4_2_IV0A or higher."
                );
            }
            return false;
        }
        // The placeholder gauge is dropped before the real ingester is built and started.
        removeNoDataMetric();

        log.info("Starting ingester worker at epoch {} with offsets: {}", epoch, offsets);
        var factory = new KafkaConsumerIngestionWorker.Factory(
            "confluent-topic-ingester-worker",
            consumerConfigs(InternalTopicType.RBAC_AUTH.topicName())
        );

        // Only the RBAC topic type is ingested, so it is hardcoded here.
        this.ingester = new Ingester.Builder()
                .setLogContext(logContext)
                .setHandler(controllerIngestionHandler)
                .setWorkerFactory(factory)
                .setMetrics(metrics)
                .setInternalTopicType(InternalTopicType.RBAC_AUTH)
                .build();

        // State and epoch are updated only after start returns. If start throws, the manager stays
        // STOPPED with the old epoch.
        ingester.start(epoch, topicPartitionOffsets(offsets, InternalTopicType.RBAC_AUTH));
        currentEpoch = epoch;
        ingesterState = IngesterState.RUNNING;

        log.info("ingester worker started at epoch {}", epoch);
        return true;
    }

    /**
     * Shuts down the ingester worker, and waits for it to complete.
     * @return true if worker is shutdown, false otherwise
     */
    public synchronized boolean maybeShutdownWorker() {
        // The warning flag and gauge are reset even when already stopped, so a later unsupported
        // start logs the warning again.
        this.loggedUnsupportedWarning = false;
        removeNoDataMetric();
        if (ingesterState == IngesterState.STOPPED) {
            return false;
        }

        log.info("shutting down ingester worker at epoch {}", currentEpoch);
        try {
            // Waits for the ingester to finish. On interrupt the thread's interrupt flag is
            // restored and the state is still set to STOPPED.
            ingester.close();
        } catch (InterruptedException e) {
            log.error(
                "caught interrupted exception during shut down ingester worker",
                e
            );
            Thread.currentThread().interrupt();
        }

        ingesterState = IngesterState.STOPPED;
        log.info("ingester worker stopped");
        return true;
    }

    @Override
    public void close() {
        // Not synchronized itself; locking comes from maybeShutdownWorker.
        maybeShutdownWorker();
    }

    /**
     * Adds a gauge fixed at -1 under the RBAC topic tag, so the lag metric reports "no data" while
     * no ingester is running.
     */
    private void registerNoDataMetric() {
        if (!registeredNoDataMetric) {
            // This name, group, description and tag must match removeNoDataMetric exactly, or
            // removal would miss the registered gauge.
            MetricName metricName = metrics.metricName(
                "consumerLagMax",
                "keyValueIngestionWorker",
                "max consumer lag number for partition",
                Utils.mkMap(
                    Utils.mkEntry("topic_name", InternalTopicType.RBAC_AUTH.topicName())
                )
            );
            // Returns -1 to indicate that there is no data for max lag
            metrics.addMetricIfAbsent(metricName, null, (Gauge<Long>) (config, now) -> -1L);
            registeredNoDataMetric = true;
        }
    }

    /**
     * Removes the placeholder gauge only if this manager registered it.
     */
    private void removeNoDataMetric() {
        if (registeredNoDataMetric) {
            MetricName metricName = metrics.metricName(
                "consumerLagMax",
                "keyValueIngestionWorker",
                "max consumer lag number for partition",
                Utils.mkMap(
                    Utils.mkEntry("topic_name", InternalTopicType.RBAC_AUTH.topicName())
                )
            );
            metrics.removeMetric(metricName);
            registeredNoDataMetric = false;
        }
    }

    /**
     * Topic partitions under this topic type will be returned
     * @param topicOffsets topic type -> (partition -> offset)
     * @param type topic type
     * @return (topic partition -> offset)
     */
    static Map<TopicPartition, Optional<Long>> topicPartitionOffsets(
        Map<Short, Map<Short, Long>> topicOffsets,
        InternalTopicType type
    ) {
        Map<TopicPartition, Optional<Long>> partitionOffset = new HashMap<>();
        // Every partition from 0 to numberOfPartitions-1 is first seeded with an empty offset.
        // Known offsets then overwrite their entries. With 3 partitions and {1 -> 42} for this
        // type, the result is p0 empty, p1 42, p2 empty. Ids outside that range are still added.
        for (int i = 0; i < type.numberOfPartitions(); i++) {
            partitionOffset.put(
                new TopicPartition(
                    type.topicName(),
                    i
                ),
                Optional.empty()
            );
        }

        // A null map or no entry for this type leaves every partition empty.
        if (topicOffsets != null && topicOffsets.containsKey(type.value())) {
            var offset = topicOffsets.get(type.value());
            for (var e : offset.entrySet()) {
                partitionOffset.put(
                    new TopicPartition(
                        type.topicName(),
                        e.getKey()
                    ),
                    Optional.of(e.getValue())
                );
            }
        }
        return partitionOffset;
    }

    /**
     * Bridges ingested records to the controller; each record becomes one controller call.
     */
    private final static class ControllerIngestionHandler implements IngestionHandler {
        private final Controller controller;
        private final Logger log;

        private ControllerIngestionHandler(
            Controller controller,
            Logger log
        ) {
            this.controller = controller;
            this.log = log;
        }

        @Override
        public CompletableFuture<Void> handle(long epoch, List<IngesterRecord> records) {
            log.info("handle records size: {}", records.size());
            CompletableFuture<Void>[] futures = new CompletableFuture[records.size()];
            for (var i = 0; i < records.size(); i++) {
                var r = records.get(i);
                var topicType = InternalTopicType.fromTopicName(r.topicPartition().topic());
                // A null record value is sent as empty bytes, and the partition is narrowed to
                // short.
                var value = r.value() == null ? new byte[0] : r.value();
                var partition = (short) r.topicPartition().partition();
                futures[i] = controller.addConfluentKeyValueStreamChangeRecord(
                    OptionalLong.empty(),
                    topicType,
                    r.key(),
                    value,
                    partition,
                    r.offset()
                );
            }
            return CompletableFuture.allOf(futures);
        }
    }
}
