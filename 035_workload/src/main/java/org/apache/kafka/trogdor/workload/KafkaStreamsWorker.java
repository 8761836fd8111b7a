/*
 * Runs one Kafka Streams client for a Trogdor task and publishes rebalance and state-restoration
 * timings as metrics. start only claims the running flag, creates two single-thread executors and
 * submits Prepare. Prepare builds the config from the spec, registers three sensors, builds either
 * the benchmark or the restore topology, attaches listeners and starts the client. The state
 * listener reads the counters that the RestorationProgressListener fills through shared
 * AtomicLongs, and it may schedule completion of haltFuture. stop must follow start: it waits for
 * setup, closes metrics, closes the client, completes haltFuture and shuts down both executors.
 */
package org.apache.kafka.trogdor.workload;

import com.fasterxml.jackson.databind.node.TextNode;

import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.common.internals.KafkaFutureImpl;
import org.apache.kafka.common.metrics.KafkaMetricsContext;
import org.apache.kafka.common.metrics.MetricConfig;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.MetricsContext;
import org.apache.kafka.common.metrics.MetricsReporter;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.metrics.stats.Value;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.common.utils.Bytes;
import org.apache.kafka.common.utils.ThreadUtils;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.Topology;
import org.apache.kafka.streams.errors.StreamsUncaughtExceptionHandler;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.Grouped;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.KTable;
import org.apache.kafka.streams.kstream.Materialized;
import org.apache.kafka.streams.kstream.Produced;
import org.apache.kafka.streams.kstream.Repartitioned;
import org.apache.kafka.streams.state.KeyValueStore;
import org.apache.kafka.trogdor.common.Platform;
import org.apache.kafka.trogdor.common.WorkerUtils;
import org.apache.kafka.trogdor.task.TaskWorker;
import org.apache.kafka.trogdor.task.WorkerStatusTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The worker of the {@code kafkaStreamsTask}
 */
public class KafkaStreamsWorker implements TaskWorker {
    private static final Logger LOG = LoggerFactory.getLogger(KafkaStreamsWorker.class);
    private static final String REBALANCING_DURATION_METRIC_NAME = "rebalancing-duration-ms";
    private static final String STATE_RESTORE_DURATION_METRIC_NAME = "state-restore-duration-ms";
    private static final String STATE_RESTORE_RECORDS_METRIC_NAME = "state-restore-records-total";
    private static final String GROUP_NAME = "kafka.streams.worker";

    /**
     * start flips this from false to true and stop from true to false; any other call throws
     * IllegalStateException, so start and stop must strictly alternate.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private WorkerStatusTracker status;
    /**
     * Written in start and completed from the setup thread, stream threads, the shutdown timer or
     * stop, hence volatile.
     */
    private volatile KafkaFutureImpl<String> haltFuture;

    private ExecutorService setupExecutor;

    // Separate executor used for the shutdownAfterRestoration timer
    private ScheduledExecutorService shutdownExecutor;
    /**
     * Set once by compareAndSet, so at most one halt is scheduled even when several REBALANCING to
     * RUNNING transitions qualify.
     */
    private final AtomicBoolean shutdownScheduled = new AtomicBoolean(false);

    private final String id;

    private final KafkaStreamsSpec spec;

    /**
     * -1 means not recorded yet. It is set only on leaving CREATED and is never reset.
     */
    private long rebalancingStartTime = -1L;

    /**
     * -1 means no rebalance has finished, which isStable treats as not stable.
     */
    private long rebalancingFinishTime = -1L;

    /**
     * Created in Prepare.registerMetrics. stop removes the sensors and closes it inside a try, so
     * failures there are only logged.
     */
    private Metrics metrics;

    private Sensor rebalancingDurationSensor;
    private Sensor stateRestoreDurationSensor;
    private Sensor stateRestoreRecordsSensor;

    // Tracks the restoreStartTime for restoration times
    private final AtomicLong restoreStartTime = new AtomicLong(-1L);
    // Tracks the restored number of records
    private final AtomicLong restoredRecords = new AtomicLong(0L);

    /**
     * Stays null if setup fails before construction; stop then completes haltFuture without
     * closing anything.
     */
    private KafkaStreams client;

    // Holds the RestorationProgressListener that tracks state restoration progress
    private volatile RestorationProgressListener restorationListener;

    KafkaStreamsWorker(String id, KafkaStreamsSpec spec) {
        this.id = id;
        this.spec = spec;
    }

    @Override
    public void start(Platform platform, WorkerStatusTracker status,
                      KafkaFutureImpl<String> haltFuture) throws Exception {
        // A second start without a stop fails here, before any executor is created.
        if (!running.compareAndSet(false, true)) {
            throw new IllegalStateException("KafkaStreamsWorker is already running.");
        }

        this.status = status;
        this.haltFuture = haltFuture;
        LOG.info("{}: Activating KafkaStreamsWorker with {}", id, spec);
        this.status.update(new TextNode(id + ": Activating KafkaStreamsWorker with " + spec));
        // A single non-daemon thread, so setup steps never run concurrently.
        this.setupExecutor = Executors.newFixedThreadPool(1, ThreadUtils.createThreadFactory("KafkaStream-Setup-Thread", false));
        // Only used to run the delayed halt scheduled from the state listener.
        this.shutdownExecutor = Executors.newSingleThreadScheduledExecutor(ThreadUtils.createThreadFactory("KafkaStream-Shutdown-Thread", false));
        // start returns at once. Setup failures reach the task through WorkerUtils.abort on
        // haltFuture and are never thrown from here.
        this.setupExecutor.submit(new Prepare());
    }

    /**
     * Static and package-visible, so it needs no worker instance. clientConf is copied first, so
     * the fixed keys written after it win: an application.id in clientConf is replaced by
     * spec.applicationId().
     */
    static Properties getStreamsConfig(final KafkaStreamsSpec spec) {
        final Properties config = new Properties();
        config.putAll(spec.clientConf());
        config.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, spec.bootstrapServers());
        config.put(StreamsConfig.NUM_STREAM_THREADS_CONFIG, spec.numberOfStreamsThreads());
        config.put(StreamsConfig.APPLICATION_ID_CONFIG, spec.applicationId());
        config.put("group.protocol", spec.groupProtocol());
        config.put(StreamsConfig.DEFAULT_KEY_SERDE_CLASS_CONFIG, Serdes.IntegerSerde.class.getName());
        config.put(StreamsConfig.DEFAULT_VALUE_SERDE_CLASS_CONFIG, Serdes.StringSerde.class.getName());

        // The restore topology reads String keys, so the Integer key serde set above is replaced.
        if ("restore".equals(spec.topologyType())) {
            // String serdes for the restore topology
            config.put(StreamsConfig.DEFAULT_KEY_SERDE_CLASS_CONFIG, Serdes.StringSerde.class.getName());
            config.put(StreamsConfig.DEFAULT_VALUE_SERDE_CLASS_CONFIG, Serdes.StringSerde.class.getName());
        }
        if (spec.stateDir() != null) {
            config.put(StreamsConfig.STATE_DIR_CONFIG, spec.stateDir());
        }
        // A standby count of 0 leaves the Streams default untouched.
        if (spec.numberOfStandbyReplicas() > 0) {
            config.put(StreamsConfig.NUM_STANDBY_REPLICAS_CONFIG, spec.numberOfStandbyReplicas());
        }
        if (!spec.assignor().isEmpty()) {
            config.put(StreamsConfig.TASK_ASSIGNOR_CLASS_CONFIG, spec.assignor());
        }
        return config;
    }

    /**
     * Runs once on the setup thread. Any Throwable, from building the config through
     * client.start(), aborts the task through haltFuture.
     */
    private class Prepare implements Runnable {
        @Override
        public void run() {
            try {
                final Properties config = getStreamsConfig(spec);

                // Sensors must exist before client.start(), because the state listener records
                // into them as soon as states change.
                registerMetrics(config);
                final Topology topology = getTopology();
                client = new KafkaStreams(topology, config);
                // Receives the same AtomicLongs that the state listener below reads.
                restorationListener = new RestorationProgressListener(
                    spec.restorationLogPath() == null ? null : Paths.get(spec.restorationLogPath()),
                    restoreStartTime, restoredRecords);
                client.setGlobalStateRestoreListener(restorationListener);
                client.setStateListener((newState, oldState) -> {
                    // Leaving CREATED, on start, marks the beginning of the measured rebalance.
                    if (oldState == KafkaStreams.State.CREATED) {
                        rebalancingStartTime = System.currentTimeMillis();
                        LOG.info("Rebalancing start time recorded at {}", rebalancingStartTime);
                    } else if (oldState == KafkaStreams.State.REBALANCING && newState == KafkaStreams.State.RUNNING && !isStable()) {
                        rebalancingFinishTime = System.currentTimeMillis();
                        LOG.info("Rebalancing finish time recorded at {}", rebalancingFinishTime);
                        final long duration = rebalancingFinishTime - rebalancingStartTime;
                        rebalancingDurationSensor.record(duration);
                        LOG.info("Rebalancing completed in {} ms", duration);

                        // Record state restoration metrics if restoration occurred
                        final long restoreStart = restoreStartTime.get();
                        // The initial -1 means no restoration began, so nothing is recorded.
                        if (restoreStart > 0) {
                            final long restoreDuration = System.currentTimeMillis() - restoreStart;
                            final long records = restoredRecords.get();
                            stateRestoreDurationSensor.record(restoreDuration);
                            stateRestoreRecordsSensor.record(records);
                            LOG.info("State restoration completed: {} records in {} ms", records, restoreDuration);
                        }

                        // shutdownAfterRestoration only fires if state restoration actually happened
                        // (restoreStartTime > 0).
                        if (spec.shutdownAfterRestoration()
                                && restoreStartTime.get() > 0
                                && shutdownScheduled.compareAndSet(false, true)) {
                            LOG.info("shutdownAfterRestoration=true: scheduling halt in {} ms", spec.shutdownGraceMs());
                            // After the grace period, haltFuture completes with an empty string,
                            // which ends the task normally.
                            shutdownExecutor.schedule(() -> haltFuture.complete(""),
                                spec.shutdownGraceMs(), TimeUnit.MILLISECONDS);
                        }
                    }
                    status.update(new TextNode(id + ": KafkaStreams state changed from " + oldState + " to " + newState));
                });
                // A dead stream thread aborts the task and shuts down the whole Streams
                // application.
                client.setUncaughtExceptionHandler(exception -> {
                    WorkerUtils.abort(LOG, "A StreamsThread died", exception, haltFuture);
                    return StreamsUncaughtExceptionHandler.StreamThreadExceptionResponse.SHUTDOWN_APPLICATION;
                });

                client.start();
                status.update(new TextNode(id + ": KafkaStreams client started"));
            } catch (final Throwable error) {
                WorkerUtils.abort(LOG, "Failed to start KafkaStreams client", error, haltFuture);
            }
        }

        /**
         * Compares against the previous finish time, because the caller checks before updating it.
         * With a 600,000 ms bake and a finish at 1,000,000, the client is not stable at 1,500,000
         * but is stable at 1,600,000.
         */
        private boolean isStable() {
            if (rebalancingFinishTime != -1L &&
                    System.currentTimeMillis() - rebalancingFinishTime >= spec.stabilityBakeTimeMs()) {
                LOG.info("The KafkaStreams client is stable.");
                return true;
            } else {
                LOG.info("The KafkaStreams client is not stable yet.");
                return false;
            }
        }

        private Topology getTopology() {
            final StreamsBuilder builder = new StreamsBuilder();

            if ("restore".equals(spec.topologyType())) {
                // Restore topology: keep the latest value per key in a state store that is
                // backed by a changelog topic.
                final KStream<String, String> in = builder.stream(spec.inputTopicName(),
                    Consumed.with(Serdes.String(), Serdes.String()));
                // The reducer keeps only the newest value, so the store holds the latest value per
                // key.
                final KTable<String, String> agg = in.groupByKey(Grouped.with(Serdes.String(), Serdes.String()))
                    .reduce(
                        (aggValue, newValue) -> newValue,
                        Materialized.<String, String, KeyValueStore<Bytes, byte[]>>as(spec.storeName())
                            .withKeySerde(Serdes.String())
                            .withValueSerde(Serdes.String())
                    );
                // Without an output topic, only the store and its changelog are written.
                if (spec.outputTopicName() != null) {
                    agg.toStream().to(spec.outputTopicName(), Produced.with(Serdes.String(), Serdes.String()));
                }
                return builder.build();
            }

            // Uses the default Integer key and String value serdes from getStreamsConfig.
            KStream<Integer, String> processed = builder.stream(spec.inputTopicName());

            // Reassigning processed makes the stateful step and the output read the repartitioned
            // records.
            if (spec.repartition()) {
                LOG.info("The topology is starting with a repartition step.");
                processed = processed.repartition(Repartitioned.<Integer, String>with(Serdes.Integer(), Serdes.String())
                                              .withName("custom-repartition"));
            }

            // The counts are materialized in "state-store", but their stream leads nowhere; the
            // output below still writes processed, not the counts.
            if (spec.stateful()) {
                LOG.info("The topology is starting with a stateful step.");
                processed.groupByKey()
                         .count(Materialized.as("state-store"))
                         .toStream();
            }

            if (spec.outputTopicName() != null) {
                LOG.info("The topology outputs to {}.", spec.outputTopicName());
                processed.to(spec.outputTopicName());
            }

            return builder.build();
        }

        /**
         * Builds a StreamsConfig only to read the metric reporter settings. Each sensor uses a
         * Value stat, so its metric shows the last recorded number, tagged with this worker id.
         */
        private void registerMetrics(final Properties streamsConfig) {
            final StreamsConfig config = new StreamsConfig(streamsConfig);
            final MetricConfig metricConfig = new MetricConfig()
                    .recordLevel(Sensor.RecordingLevel.INFO)
                    .tags(Collections.singletonMap("trogdor-streams-worker-id", id));
            final MetricsContext metricsContext = new KafkaMetricsContext("trogdor.worker");
            final List<MetricsReporter> reporters = CommonClientConfigs.metricsReporters(id, config);
            metrics = new Metrics(metricConfig, reporters, Time.SYSTEM, metricsContext);
            rebalancingDurationSensor = metrics.sensor(REBALANCING_DURATION_METRIC_NAME);
            rebalancingDurationSensor.add(
                metrics.metricName(REBALANCING_DURATION_METRIC_NAME, GROUP_NAME, "The duration of a rebalance in milliseconds."),
                new Value()
            );

            stateRestoreDurationSensor = metrics.sensor(STATE_RESTORE_DURATION_METRIC_NAME);
            stateRestoreDurationSensor.add(
                metrics.metricName(STATE_RESTORE_DURATION_METRIC_NAME, GROUP_NAME, "The duration of state restoration in milliseconds."),
                new Value()
            );

            stateRestoreRecordsSensor = metrics.sensor(STATE_RESTORE_RECORDS_METRIC_NAME);
            stateRestoreRecordsSensor.add(
                metrics.metricName(STATE_RESTORE_RECORDS_METRIC_NAME, GROUP_NAME, "The total number of records restored to state stores."),
                new Value()
            );

            LOG.debug("Metrics configured and rebalancing duration sensor created.");
        }
    }

    @Override
    public void stop(Platform platform) throws Exception {
        // A stop without a matching start throws here before touching any executor or metrics.
        if (!running.compareAndSet(true, false)) {
            throw new IllegalStateException("KafkaStreamsWorker is not running.");
        }

        // Let a setup still in progress finish, so that the client it builds is closed below.
        setupExecutor.shutdown();
        // Waits up to one day for Prepare to finish.
        setupExecutor.awaitTermination(1, TimeUnit.DAYS);

        try {
            // The sensors are removed by name before the registry itself is closed.
            metrics.removeSensor(REBALANCING_DURATION_METRIC_NAME);
            metrics.removeSensor(STATE_RESTORE_DURATION_METRIC_NAME);
            metrics.removeSensor(STATE_RESTORE_RECORDS_METRIC_NAME);
            metrics.close();
            LOG.info("Successfully closed the rebalancing duration metric.");
        } catch (final Exception e) {
            LOG.error("Failed to close metrics", e);
        }

        LOG.info("{}: Deactivating KafkaStreamsWorker.", id);
        status.update(new TextNode(id + ": Deactivating KafkaStreamsWorker."));

        if (client == null) {
            haltFuture.complete("");
        } else if (client.close(Duration.ofMinutes(15))) {
            haltFuture.complete("");
        } else {
            haltFuture.complete("KafkaStreams.close() timed out.");
        }

        // Null when setup failed before the listener was created.
        if (restorationListener != null) {
            restorationListener.close();
        }

        if (shutdownExecutor != null) {
            // shutdownNow cancels a pending halt timer that has not fired yet.
            shutdownExecutor.shutdownNow();
            shutdownExecutor.awaitTermination(5, TimeUnit.SECONDS);
        }

        // Wait for the setup task to finish before returning
        setupExecutor.shutdownNow();
        setupExecutor.awaitTermination(1, TimeUnit.DAYS);
    }
}
