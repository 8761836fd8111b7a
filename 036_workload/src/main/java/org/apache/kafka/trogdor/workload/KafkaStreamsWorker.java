/*
 * Runs a Kafka Streams application as a task and measures how long its rebalances and state-store
 * restoration take. start claims the running flag, then hands setup to a one-thread executor.
 * There, Prepare builds the streams properties, registers three sensors, builds one of two
 * topology shapes, attaches listeners and starts the client. The client's state listener writes
 * timings into the sensors and, when configured, schedules completion of haltFuture on a second,
 * scheduled executor. stop must follow a successful start: it closes the metrics, the client, the
 * restoration listener and both executors, completing haltFuture with an empty string or a timeout
 * message.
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
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.ThreadUtils;
import org.apache.kafka.streams.KafkaStreams;
import org.apache.kafka.streams.StreamsBuilder;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.streams.Topology;
import org.apache.kafka.streams.errors.StreamsUncaughtExceptionHandler;
import org.apache.kafka.streams.kstream.Consumed;
import org.apache.kafka.streams.kstream.Grouped;
import org.apache.kafka.streams.kstream.JoinWindows;
import org.apache.kafka.streams.kstream.KStream;
import org.apache.kafka.streams.kstream.KTable;
import org.apache.kafka.streams.kstream.Materialized;
import org.apache.kafka.streams.kstream.Produced;
import org.apache.kafka.streams.kstream.Repartitioned;
import org.apache.kafka.streams.kstream.StreamJoined;
import org.apache.kafka.streams.kstream.TimeWindows;
import org.apache.kafka.streams.state.KeyValueStore;
import org.apache.kafka.trogdor.common.Platform;
import org.apache.kafka.trogdor.common.WorkerUtils;
import org.apache.kafka.trogdor.task.TaskWorker;
import org.apache.kafka.trogdor.task.WorkerStatusTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fields are written by the caller of start, the setup thread and callbacks that the Streams
 * library runs on its own threads, so cross-thread flags and counters use atomics or volatile.
 */
public class KafkaStreamsWorker implements TaskWorker {

    private static final Logger LOG = LoggerFactory.getLogger(KafkaStreamsWorker.class);
    private static final String REBALANCING_DURATION_METRIC_NAME = "rebalancing-duration-ms";
    private static final String STATE_RESTORE_DURATION_METRIC_NAME = "state-restore-duration-ms";
    private static final String STATE_RESTORE_RECORDS_METRIC_NAME = "state-restore-records-total";
    private static final String GROUP_NAME = "kafka.streams.worker";

    /**
     * Pairs start with stop: start flips it false to true and stop flips it back, so either call
     * out of turn throws IllegalStateException.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    private WorkerStatusTracker status;
    /**
     * Volatile because it is set by the caller of start but completed from the setup thread,
     * Streams callback threads and the shutdown thread.
     */
    private volatile KafkaFutureImpl<String> haltFuture;
    private ExecutorService setupExecutor;
    private ScheduledExecutorService shutdownExecutor;
    /**
     * Lets at most one halt be scheduled, even when the REBALANCING to RUNNING transition that
     * triggers it happens more than once.
     */
    private final AtomicBoolean shutdownScheduled = new AtomicBoolean(false);

    private final String id;
    private final KafkaStreamsSpec spec;

    /**
     * -1 marks "not yet recorded"; isStable relies on rebalancingFinishTime staying -1 until the
     * first measured rebalance ends.
     */
    private long rebalancingStartTime = -1L;
    private long rebalancingFinishTime = -1L;
    private Metrics metrics;
    private Sensor rebalancingDurationSensor;
    private Sensor stateRestoreDurationSensor;
    private Sensor stateRestoreRecordsSensor;

    /** Timestamp when the restore phase starts; -1 until then. */
    private final AtomicLong restoreStartTime = new AtomicLong(-1L);
    /** Cumulative count of records restored to all state stores of this instance. */
    private final AtomicLong restoredRecords = new AtomicLong(0L);

    private KafkaStreams client;

    /** Restoration listener. */
    private volatile RestorationProgressListener restorationListener;

    /**
     * Only stores its arguments; no threads, metrics or client exist until start runs.
     */
    KafkaStreamsWorker(String id, KafkaStreamsSpec spec) {
        this.id = id;
        this.spec = spec;
    }

    @Override
    public void start(Platform platform,
                      WorkerStatusTracker status,
                      KafkaFutureImpl<String> haltFuture) throws Exception {
        // Atomic check-and-set, so two concurrent start calls cannot both proceed.
        if (!running.compareAndSet(false, true)) {
            throw new IllegalStateException("KafkaStreamsWorker is already running.");
        }
        this.status = status;
        this.haltFuture = haltFuture;
        LOG.info("{}: Activating KafkaStreamsWorker with {}", this.id, spec);
        status.update(new TextNode(this.id + ": Activating KafkaStreamsWorker with " + spec));
        // Setup runs asynchronously, so start returns right after submitting Prepare, and setup
        // failures surface through haltFuture rather than as exceptions from start.
        this.setupExecutor = Executors.newFixedThreadPool(1,
                ThreadUtils.createThreadFactory("KafkaStream-Setup-Thread", false));
        // Created before Prepare is submitted, so it already exists when the state listener
        // schedules a delayed halt.
        this.shutdownExecutor = Executors.newSingleThreadScheduledExecutor(
                ThreadUtils.createThreadFactory("KafkaStream-Shutdown-Thread", false));
        this.setupExecutor.submit(new Prepare());
    }

    /**
     * Copies clientConf first, then overwrites it with the spec's dedicated fields. For example,
     * an application.id inside clientConf is replaced by spec.applicationId(). Default serdes are
     * Integer keys and String values unless the topology type is restore.
     */
    static Properties getStreamsConfig(final KafkaStreamsSpec spec) {
        final Properties props = new Properties();

        props.putAll(spec.clientConf());

        props.put(StreamsConfig.BOOTSTRAP_SERVERS_CONFIG, spec.bootstrapServers());
        props.put(StreamsConfig.NUM_STREAM_THREADS_CONFIG, spec.numberOfStreamsThreads());
        props.put(StreamsConfig.APPLICATION_ID_CONFIG, spec.applicationId());
        props.put(StreamsConfig.GROUP_PROTOCOL_CONFIG, spec.groupProtocol());
        props.put(StreamsConfig.DEFAULT_KEY_SERDE_CLASS_CONFIG, Serdes.IntegerSerde.class.getName());
        props.put(StreamsConfig.DEFAULT_VALUE_SERDE_CLASS_CONFIG, Serdes.StringSerde.class.getName());

        // The restore topology reads String keys, so the default key serde is switched to match
        // it.
        if ("restore".equals(spec.topologyType())) {
            props.put(StreamsConfig.DEFAULT_KEY_SERDE_CLASS_CONFIG, Serdes.StringSerde.class.getName());
            props.put(StreamsConfig.DEFAULT_VALUE_SERDE_CLASS_CONFIG, Serdes.StringSerde.class.getName());
        }

        if (spec.stateDir() != null) {
            props.put(StreamsConfig.STATE_DIR_CONFIG, spec.stateDir());
        }

        // A value of zero or less leaves the Streams default standby count in place.
        if (spec.numberOfStandbyReplicas() > 0) {
            props.put(StreamsConfig.NUM_STANDBY_REPLICAS_CONFIG, spec.numberOfStandbyReplicas());
        }

        // An empty assignor string leaves the Streams default task assignor.
        if (!spec.assignor().isEmpty()) {
            props.put(StreamsConfig.TASK_ASSIGNOR_CLASS_CONFIG, spec.assignor());
        }

        return props;
    }

    /**
     * The order of steps matters. Sensors must exist before the client starts, because the state
     * listener records into them, and both listeners must be attached before client.start(). Any
     * Throwable is routed to WorkerUtils.abort with haltFuture.
     */
    private class Prepare implements Runnable {
        @Override
        public void run() {
            try {
                final Properties streamsProperties = getStreamsConfig(spec);

                // Must run before client.start(): the state listener below dereferences the three
                // sensor fields without null checks.
                registerMetrics(streamsProperties);

                final Topology topology = getTopology();

                client = new KafkaStreams(topology, streamsProperties);
                // Receives the same AtomicLong instances that the state listener reads, so
                // restoreStartTime and restoredRecords are shared state between the two listeners.
                // A missing log path is passed as null.
                restorationListener = new RestorationProgressListener(
                        spec.restorationLogPath() == null
                                ? null
                                : Paths.get(spec.restorationLogPath()),
                        restoreStartTime,
                        restoredRecords);
                client.setGlobalStateRestoreListener(restorationListener);

                // Measures rebalance time from the first transition out of CREATED to a qualifying
                // REBALANCING to RUNNING transition. For example, start 1000 and finish 4000
                // record 3000 ms. The !isStable() check runs before rebalancingFinishTime is
                // overwritten, so it compares against the previous finish.
                client.setStateListener((newState, oldState) -> {
                    // Record the start of the rebalancing process
                    if (oldState == KafkaStreams.State.CREATED) {
                        rebalancingStartTime = System.currentTimeMillis();
                        LOG.info("Rebalancing start time recorded at {}", rebalancingStartTime);
                    } else if (oldState == KafkaStreams.State.REBALANCING
                            && newState == KafkaStreams.State.RUNNING
                            && !isStable()) {

                        // Record the finish time of the rebalancing and calculate the duration
                        rebalancingFinishTime = System.currentTimeMillis();
                        LOG.info("Rebalancing finish time recorded at {}", rebalancingFinishTime);
                        // The value is only meaningful after the CREATED branch has stamped
                        // rebalancingStartTime; otherwise it is measured from the -1 sentinel.
                        final long duration = rebalancingFinishTime - rebalancingStartTime;
                        rebalancingDurationSensor.record(duration);
                        LOG.info("Rebalancing completed in {} ms", duration);

                        // Record the state-store restoration duration, if the restore phase ran.
                        final long restoreStart = restoreStartTime.get();
                        // A value above zero means the restore phase has started. Duration runs
                        // from restore start to now: restore starting at 2500 with now at 4000
                        // gives 1500 ms, recorded with the cumulative record count.
                        if (restoreStart > 0) {
                            final long restoreDuration = System.currentTimeMillis() - restoreStart;
                            final long records = restoredRecords.get();
                            stateRestoreDurationSensor.record(restoreDuration);
                            stateRestoreRecordsSensor.record(records);
                            LOG.info("State restoration completed: {} records in {} ms", records, restoreDuration);
                        }

                        // Rebalance stabilized after state-store restoration: schedule the halt so
                        // the task terminates via haltFuture. If the restore phase never ran,
                        // shutdown is skipped.
                        if (spec.shutdownAfterRestoration()
                                && restoreStartTime.get() > 0
                                && shutdownScheduled.compareAndSet(false, true)) {
                            LOG.info("shutdownAfterRestoration=true: scheduling halt in {} ms",
                                    spec.shutdownGraceMs());
                            // The compareAndSet sits last in the condition, so the flag is
                            // consumed only when shutdown is enabled and restore ran. For example,
                            // shutdownGraceMs 5000 completes haltFuture with an empty string five
                            // seconds after this transition.
                            shutdownExecutor.schedule(
                                    () -> haltFuture.complete(""),
                                    spec.shutdownGraceMs(),
                                    TimeUnit.MILLISECONDS);
                        }
                    }
                    // Reported on every transition, including those that record no metrics.
                    status.update(new TextNode(id + ": KafkaStreams state changed from " + oldState + " to " + newState));
                });
                // A dead stream thread ends the task through haltFuture and asks Streams to shut
                // the whole application down, not just replace the thread.
                client.setUncaughtExceptionHandler(exception -> {
                    WorkerUtils.abort(LOG, "A StreamsThread died", exception, haltFuture);
                    return StreamsUncaughtExceptionHandler.StreamThreadExceptionResponse.SHUTDOWN_APPLICATION;
                });
                client.start();
                status.update(new TextNode(id + ": KafkaStreams client started"));
            } catch (Throwable e) {
                // Catching Throwable keeps setup errors from staying inside the executor's unread
                // Future, and turns them into task failure.
                WorkerUtils.abort(LOG, "Failed to start KafkaStreams client", e, haltFuture);
            }
        }

        /**
         * Returns true only if a previous rebalance finished and at least stabilityBakeTimeMs has
         * passed since. With a bake time of 10000, a rebalance ending 4000 ms after the last one
         * is measured, while one ending 12000 ms after it is treated as stable and skipped. The
         * first rebalance is always measured because the finish time is still -1.
         */
        private boolean isStable() {
            final long rebalancingDuration = System.currentTimeMillis() - rebalancingFinishTime;
            if (rebalancingFinishTime != -1L
                    && rebalancingDuration >= spec.stabilityBakeTimeMs()) {
                LOG.info("The KafkaStreams client is stable.");
                return true;
            } else {
                LOG.info("The KafkaStreams client is not stable yet.");
                return false;
            }
        }

        /**
         * Builds one of two shapes. The restore type is a keyed reduce into a named store. Any
         * other type uses Integer/String records with an optional repartition, join, count and
         * output step.
         */
        private Topology getTopology() {
            final StreamsBuilder builder = new StreamsBuilder();

            if ("restore".equals(spec.topologyType())) {
                final KStream<String, String> in = builder.stream(spec.inputTopicName(),
                        Consumed.with(Serdes.String(), Serdes.String()));

                // The reducer keeps the newest value per key, so records (k,"a") then (k,"b")
                // leave "b" in the store named by spec.storeName().
                final KTable<String, String> reduced = in
                        .groupByKey(Grouped.with(Serdes.String(), Serdes.String()))
                        .reduce(
                                (aggValue, newValue) -> newValue,
                                Materialized.<String, String, KeyValueStore<Bytes, byte[]>>as(spec.storeName())
                                        .withKeySerde(Serdes.String())
                                        .withValueSerde(Serdes.String())
                        );

                if (spec.outputTopicName() != null) {
                    reduced.toStream().to(
                            spec.outputTopicName(),
                            Produced.with(Serdes.String(), Serdes.String())
                    );
                }

                return builder.build();
            }

            // No serdes are passed here, so the Integer key and String value defaults from
            // getStreamsConfig apply.
            KStream<Integer, String> processed = builder.stream(spec.inputTopicName());

            // Forces a repartition topic with a fixed name, so its internal topic name does not
            // depend on operator numbering.
            if (spec.repartition()) {
                LOG.info("The topology is starting with a repartition step.");
                processed = processed.repartition(Repartitioned.<Integer, String>with(Serdes.Integer(), Serdes.String())
                        .withName("custom-repartition"));
            }

            if (spec.secondInputTopic() != null) {
                // When a second topic is given, joinType must be "window" or "table". Any other
                // value throws IllegalArgumentException, which run catches and turns into an
                // abort. Joined values are concatenated, so "x" and "y" become "xy".
                if ("window".equals(spec.joinType())) {
                    LOG.info("The topology joins two streams over a {} ms window against {}.",
                            spec.joinWindowMs(), spec.secondInputTopic());
                    final KStream<Integer, String> other = builder.stream(spec.secondInputTopic());
                    processed = processed.join(
                            other,
                            (a, b) -> a + b,
                            JoinWindows.ofTimeDifferenceAndGrace(
                                    Duration.ofMillis(spec.joinWindowMs()),
                                    Duration.ofMillis(spec.windowGraceMs())),
                            StreamJoined.<Integer, String, String>as("join-store"));
                } else if ("table".equals(spec.joinType())) {
                    LOG.info("The topology joins the stream against table {}.", spec.secondInputTopic());
                    // Materializes the second topic as the table "join-table"; each stream record
                    // joins against the latest table value for its key.
                    final KTable<Integer, String> table = builder.table(spec.secondInputTopic(),
                            Materialized.as("join-table"));
                    processed = processed.join(table, (a, b) -> a + b);
                } else {
                    throw new IllegalArgumentException("Unknown joinType: " + spec.joinType());
                }
            }

            // Counts are kept in the store "state-store" and their stream is not assigned back to
            // processed. The output step below therefore carries the repartitioned or joined
            // records, not the counts.
            if (spec.stateful()) {
                // A positive window size selects tumbling windowed counts with the given grace;
                // zero or less falls back to an unwindowed count per key.
                if (spec.windowSizeMs() > 0) {
                    LOG.info("The topology aggregates over a {} ms window with {} ms grace.",
                            spec.windowSizeMs(), spec.windowGraceMs());
                    processed
                            .groupByKey()
                            .windowedBy(TimeWindows.ofSizeAndGrace(
                                    Duration.ofMillis(spec.windowSizeMs()),
                                    Duration.ofMillis(spec.windowGraceMs())))
                            .count(Materialized.as("state-store"))
                            .toStream();
                } else {
                    LOG.info("The topology is starting with a stateful step.");
                    processed
                            .groupByKey()
                            .count(Materialized.as("state-store"))
                            .toStream();
                }
            }

            // Without an output topic, the topology writes nothing to Kafka beyond its internal
            // topics and changelogs.
            if (spec.outputTopicName() != null) {
                LOG.info("The topology outputs to {}.", spec.outputTopicName());
                processed.to(spec.outputTopicName());
            }

            return builder.build();
        }

        /**
         * Configure and register the rebalancing and state restoration metrics.
         *
         * @param streamsConfig The actual streams configuration properties.
         */
        private void registerMetrics(final Properties streamsConfig) {
            // Built from the same properties as the client, so metric reporters configured there
            // also receive these worker metrics.
            final StreamsConfig config = new StreamsConfig(streamsConfig);

            // Every metric carries the worker id as a tag, which keeps workers in one process
            // apart.
            final MetricConfig metricConfig = new MetricConfig()
                    .recordLevel(Sensor.RecordingLevel.INFO)
                    .tags(Collections.singletonMap("trogdor-streams-worker-id", id));

            final MetricsContext metricsContext = new KafkaMetricsContext("trogdor.worker");

            final List<MetricsReporter> reporters = CommonClientConfigs.metricsReporters(
                    id,
                    config);

            metrics = new Metrics(
                    metricConfig, reporters, Time.SYSTEM, metricsContext);

            // The Value stat keeps the last recorded value, so each metric shows the most recent
            // rebalance or restore measurement, not a sum.
            rebalancingDurationSensor = metrics.sensor(REBALANCING_DURATION_METRIC_NAME);
            rebalancingDurationSensor.add(
                    metrics.metricName(
                            REBALANCING_DURATION_METRIC_NAME,
                            GROUP_NAME,
                            "The duration of a rebalance in milliseconds."),
                    new Value());

            stateRestoreDurationSensor = metrics.sensor(STATE_RESTORE_DURATION_METRIC_NAME);
            stateRestoreDurationSensor.add(
                    metrics.metricName(
                            STATE_RESTORE_DURATION_METRIC_NAME,
                            GROUP_NAME,
                            "The duration of state restoration in milliseconds."),
                    new Value());

            stateRestoreRecordsSensor = metrics.sensor(STATE_RESTORE_RECORDS_METRIC_NAME);
            stateRestoreRecordsSensor.add(
                    metrics.metricName(
                            STATE_RESTORE_RECORDS_METRIC_NAME,
                            GROUP_NAME,
                            "The total number of records restored to state stores."),
                    new Value());

            LOG.debug("Metrics configured and rebalancing duration sensor created.");
        }
    }

    /**
     * Shuts things down in this order: metrics, client and haltFuture, restoration listener, then
     * executors.
     */
    @Override
    public void stop(Platform platform) throws Exception {
        if (!running.compareAndSet(true, false)) {
            throw new IllegalStateException("KafkaStreamsWorker is not running.");
        }

        try {
            // Failures while removing sensors or closing metrics are logged and do not prevent the
            // client from closing.
            metrics.removeSensor(REBALANCING_DURATION_METRIC_NAME);
            metrics.removeSensor(STATE_RESTORE_DURATION_METRIC_NAME);
            metrics.removeSensor(STATE_RESTORE_RECORDS_METRIC_NAME);
            metrics.close();
            LOG.info("Successfully closed the rebalancing duration metric.");
        } catch (Exception e) {
            LOG.error("Failed to close metrics", e);
        }

        LOG.info("{}: Deactivating KafkaStreamsWorker.", this.id);
        status.update(new TextNode(id + ": Deactivating KafkaStreamsWorker."));
        // client is still null if Prepare failed before creating it. Otherwise close waits up to
        // 15 minutes, and its boolean result chooses between an empty completion and the timeout
        // message.
        if (client == null || client.close(Duration.ofMinutes(15L))) {
            haltFuture.complete("");
        } else {
            haltFuture.complete("KafkaStreams.close() timed out.");
        }
        // Null when Prepare never reached the point of creating the listener.
        if (restorationListener != null) restorationListener.close();
        if (shutdownExecutor != null) {
            // shutdownNow drops a halt that is still pending, so a delayed haltFuture completion
            // cannot fire after stop.
            shutdownExecutor.shutdownNow();
            shutdownExecutor.awaitTermination(5, TimeUnit.SECONDS);
        }
        // The long wait lets an in-progress Prepare finish before stop returns.
        setupExecutor.shutdownNow();
        setupExecutor.awaitTermination(1, TimeUnit.DAYS);
    }
}
