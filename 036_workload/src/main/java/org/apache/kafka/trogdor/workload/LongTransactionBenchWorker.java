/*
 * Runs a benchmark task that holds Kafka transactions open for a target time while writing records
 * at a target rate. start opens a thread pool, schedules a StatusUpdater every 30 s, and submits a
 * read_committed TransactionConsumer that feeds a RecordProcessor, plus a Prepare task. Prepare
 * creates the data topic and an optional offsets topic, sizes each transaction, then submits one
 * SendTransactions per producer. The producers share a transaction counter, a byte counter and a
 * duration histogram, and the last one to finish publishes a final status and completes
 * doneFuture. stop clears running, completes the future, shuts the pool down and closes the
 * metrics.
 */
package org.apache.kafka.trogdor.workload;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.TextNode;

import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.errors.UnknownTopicOrPartitionException;
import org.apache.kafka.common.internals.KafkaFutureImpl;
import org.apache.kafka.common.metrics.KafkaMetricsContext;
import org.apache.kafka.common.metrics.MetricConfig;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.MetricsContext;
import org.apache.kafka.common.metrics.MetricsReporter;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.ThreadUtils;
import org.apache.kafka.trogdor.common.JsonUtil;
import org.apache.kafka.trogdor.common.Platform;
import org.apache.kafka.trogdor.common.WorkerUtils;
import org.apache.kafka.trogdor.task.TaskWorker;
import org.apache.kafka.trogdor.task.WorkerStatusTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Benchmarks long-running transactions: each producer keeps a transaction open
 * for a target duration while producing records into the same set of partitions,
 * then flushes and commits it.
 */
public class LongTransactionBenchWorker implements TaskWorker {
    private static final Logger log = LoggerFactory.getLogger(LongTransactionBenchWorker.class);

    /**
     * One throttle period of one second; the records-per-second rate is turned into a per-period
     * quota against this length.
     */
    private static final int THROTTLE_PERIOD_MS = 1000;

    /**
     * 2^20 bytes, so every MB/s figure here (target and achieved) is counted in mebibytes.
     */
    private static final long BYTES_PER_MB = 1048576L;

    /**
     * Together with the 5 s backoff, topic creation waits up to five times, about 25 s in total,
     * before the sixth failure is rethrown.
     */
    private static final int TOPIC_CREATE_MAX_ATTEMPTS = 6;

    private static final long TOPIC_CREATE_RETRY_BACKOFF_MS = 5_000L;

    private final String id;

    private final LongTransactionBenchSpec spec;

    /**
     * Guards against double start or stop, and ends the consumer loop once cleared; the consumer
     * also checks it to decide whether a failure is worth aborting the task.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    private ScheduledExecutorService executor;

    private WorkerStatusTracker status;

    private KafkaFutureImpl<String> doneFuture;

    /**
     * Durations in ms of committed transactions only, shared by all producers and summarised by
     * StatusUpdater.
     */
    private final Histogram histogram;

    /**
     * Shared by all producers: each getAndIncrement claims one transaction slot, so the combined
     * count of transactions begun is capped at maxTransactions.
     */
    private final AtomicLong transactionsStarted = new AtomicLong();

    private final AtomicLong bytesProduced = new AtomicLong();

    private Future<?> statusUpdaterFuture;

    private final long startTimeMs;

    /**
     * Suffixed with the construction time in ms so each worker instance writes to a fresh topic;
     * the two names read the clock separately.
     */
    private final String topicName = "long-transactional-topic-" + System.currentTimeMillis();

    private final String offsetsTopicName = "long-transactional-offsets-topic-" + System.currentTimeMillis();

    /**
     * Producers still running: starts at numProducers and is decremented in each SendTransactions
     * finally block; the one that reaches zero publishes the final status.
     */
    private final AtomicInteger taskToComplete;

    final Metrics metrics;

    private final TransactionBenchWorkerMetrics workerMetrics;

    private final RecordProcessor recordProcessor;

    /**
     * Latest consumer-side latency, written by StatusUpdater.update and read lazily by
     * workerMetrics through the supplier below.
     */
    private final AtomicReference<TransactionBenchWorkerMetrics.LatencySummary> consumerLatencySummary =
            new AtomicReference<>(TransactionBenchWorkerMetrics.LatencySummary.empty());

    public LongTransactionBenchWorker(String id, LongTransactionBenchSpec spec) {
        this.id = id;
        this.spec = spec;
        this.histogram = new Histogram(10000);
        this.startTimeMs = Time.SYSTEM.milliseconds();
        this.taskToComplete = new AtomicInteger(spec.numProducers());

        this.recordProcessor = LongTransactionBenchSpec.defaultTimestampRecordProcessor();

        // The ProducerConfig is built only to read the metrics settings with their defaults filled
        // in, so the worker's metrics follow the same sample count, window and recording level as
        // the producer.
        ProducerConfig config = new ProducerConfig(getBasicProducerConfig(spec));
        Map<String, String> metricTags = Map.of("trogdor-transaction-worker-id", id);

        MetricConfig metricConfig = new MetricConfig()
                .samples(config.getInt(CommonClientConfigs.METRICS_NUM_SAMPLES_CONFIG))
                .timeWindow(config.getLong(CommonClientConfigs.METRICS_SAMPLE_WINDOW_MS_CONFIG), TimeUnit.MILLISECONDS)
                .recordLevel(Sensor.RecordingLevel.forName(config.getString(CommonClientConfigs.METRICS_RECORDING_LEVEL_CONFIG)))
                .tags(metricTags);

        List<MetricsReporter> reporters = CommonClientConfigs.metricsReporters(
                id,
                config);

        MetricsContext metricsContext = new KafkaMetricsContext("trogdor.worker",
                config.originalsWithPrefix(CommonClientConfigs.METRICS_CONTEXT_PREFIX));

        this.metrics = new Metrics(metricConfig, reporters, Time.SYSTEM, metricsContext);
        // A supplier rather than a value, so the metrics always see whatever summary the status
        // updater stored last.
        this.workerMetrics = new TransactionBenchWorkerMetrics(metrics, consumerLatencySummary::get);
    }

    @Override
    public void start(Platform platform, WorkerStatusTracker status,
                      KafkaFutureImpl<String> doneFuture) {
        // The compare-and-set lets only one caller start the worker; a second start fails without
        // touching the pool.
        if (!running.compareAndSet(false, true)) {
            throw new IllegalStateException("LongTransactionBenchWorker is already running.");
        }
        log.info("{}: Activating LongTransactionBenchWorker with {}", id, spec);
        // One thread per producer, plus one for the consumer and one for the scheduled status
        // updater; Prepare frees its thread after submitting the producers. For example, 3
        // producers give 5 threads.
        int numThreads = taskToComplete.get() + 2;
        this.executor = Executors.newScheduledThreadPool(numThreads,
                ThreadUtils.createThreadFactory("LongTransactionBenchWorkerThread%d", false));
        // Fixed delay: first update after 30 s, then 30 s after each run finishes, so slow updates
        // never overlap.
        this.statusUpdaterFuture = this.executor.scheduleWithFixedDelay(
            new StatusUpdater(histogram, recordProcessor, consumerLatencySummary), 30, 30, TimeUnit.SECONDS);
        // status and doneFuture are set before the consumer and Prepare are submitted, since both
        // read them; the updater's first run is 30 s away.
        this.status = status;
        this.doneFuture = doneFuture;
        this.executor.submit(new TransactionConsumer(recordProcessor));
        this.executor.submit(new Prepare());
    }

    static Properties getBasicProducerConfig(LongTransactionBenchSpec spec) {
        // Bootstrap servers come from the spec, then the common and producer configs are layered
        // on; serializers default to byte arrays only when those configs leave them unset.
        Properties props = new Properties();
        props.put("bootstrap.servers", spec.bootstrapServers());
        WorkerUtils.addConfigsToProperties(props, spec.commonClientConf(), spec.producerConf());
        props.putIfAbsent("key.serializer", ByteArraySerializer.class.getName());
        props.putIfAbsent("value.serializer", ByteArraySerializer.class.getName());
        return props;
    }

    static Properties getBasicConsumerConfig(LongTransactionBenchSpec spec) {
        Properties props = new Properties();
        props.put("bootstrap.servers", spec.bootstrapServers());
        WorkerUtils.addConfigsToProperties(props, spec.commonClientConf(), spec.producerConf());
        // The common configs were already applied above, so only the consumer configs are added
        // here.
        WorkerUtils.addConfigsToProperties(props, Collections.emptyMap(), spec.consumerConf());
        props.putIfAbsent("key.deserializer", ByteArrayDeserializer.class.getName());
        props.putIfAbsent("value.deserializer", ByteArrayDeserializer.class.getName());
        // Defaults to read_committed so the latency consumer sees only records of committed
        // transactions, unless the configs say otherwise.
        props.putIfAbsent("isolation.level", "read_committed");
        return props;
    }

    long recordsPerTransaction() {
        // With a throughput target, records are sized to fill the transaction's duration: 2 MB/s
        // of 1024-byte records is 2048 records/s, and over 5000 ms that is 10240 records. Math.max
        // keeps at least one record when the rate is tiny. Without a target the spec's fixed count
        // is used.
        double durationSec = spec.targetTransactionDurationMs() / 1000.0;
        if (spec.targetMbPerSec() > 0) {
            double recordsPerSec = spec.targetMbPerSec() * BYTES_PER_MB / spec.recordSizeBytes();
            return Math.max(1, Math.round(recordsPerSec * durationSec));
        }
        return spec.messagesPerTransaction();
    }

    float recordsPerSec() {
        // Pacing rate for the throttle. With a throughput target it matches recordsPerTransaction;
        // otherwise the fixed count is spread over the target duration, e.g. 500 records over
        // 10000 ms gives 50 records/s.
        if (spec.targetMbPerSec() > 0) {
            return (float) (spec.targetMbPerSec() * BYTES_PER_MB / spec.recordSizeBytes());
        } else {
            return (float) (spec.messagesPerTransaction() * 1000.0 / spec.targetTransactionDurationMs());
        }
    }

    private void createTopicsWithMetadataRetry(Map<String, NewTopic> newTopics) throws Throwable {
        // Only UnknownTopicOrPartitionException is retried; any other failure, and an interrupt
        // during the sleep, propagates at once.
        for (int attempt = 1; ; attempt++) {
            try {
                WorkerUtils.createTopics(log, spec.bootstrapServers(), spec.commonClientConf(),
                        spec.adminClientConf(), newTopics, false);
                return;
            } catch (UnknownTopicOrPartitionException e) {
                if (attempt >= TOPIC_CREATE_MAX_ATTEMPTS) {
                    throw e;
                }
                log.warn("Topic metadata for {} not yet propagated (attempt {}/{}); retrying in {} ms.",
                        newTopics.keySet(), attempt, TOPIC_CREATE_MAX_ATTEMPTS, TOPIC_CREATE_RETRY_BACKOFF_MS, e);
                Thread.sleep(TOPIC_CREATE_RETRY_BACKOFF_MS);
            }
        }
    }

    public class Prepare implements Runnable {
        @Override public void run() {
            try {
                Map<String, NewTopic> newTopics = new HashMap<>();

                // Every partition of the data topic; the same set is handed to all producers and
                // only read after this point.
                HashSet<TopicPartition> active = new HashSet<>();
                PartitionsSpec partSpec = new PartitionsSpec(spec.numPartitionsPerTopic(),
                        (short) spec.replicationFactor(), null, null);
                newTopics.put(topicName, partSpec.newTopic(topicName));
                for (Integer partitionNumber : partSpec.partitionNumbers()) {
                    active.add(new TopicPartition(topicName, partitionNumber));
                }

                HashSet<TopicPartition> offsetsPartitions = new HashSet<>();
                // The offsets topic gets one partition per offset to commit, so each transaction
                // commits offsetsPerTransaction offsets, one per partition.
                if (spec.offsetsPerTransaction() > 0) {
                    PartitionsSpec offsetPartSpec = new PartitionsSpec(spec.offsetsPerTransaction(),
                            (short) spec.replicationFactor(), null, null);
                    newTopics.put(offsetsTopicName, offsetPartSpec.newTopic(offsetsTopicName));
                    for (Integer partitionNumber : offsetPartSpec.partitionNumbers()) {
                        offsetsPartitions.add(new TopicPartition(offsetsTopicName, partitionNumber));
                    }
                }

                status.update(new TextNode("Creating " + newTopics.size() + " topic(s)"));
                createTopicsWithMetadataRetry(newTopics);
                status.update(new TextNode("Created " + newTopics.size() + " topic(s)"));

                // Both values are computed once and shared, so every producer paces itself the
                // same way and the aggregate rate is numProducers times recordsPerSec.
                long recordsPerTransaction = recordsPerTransaction();
                float recordsPerSec = recordsPerSec();
                log.info("{}: each transaction holds open for ~{} ms producing {} record(s) of {} bytes at ~{} records/sec, "
                                + "committing {} offset(s).",
                        id, spec.targetTransactionDurationMs(), recordsPerTransaction,
                        spec.recordSizeBytes(), recordsPerSec, offsetsPartitions.size());
                for (int i = 0; i < spec.numProducers(); i++) {
                    executor.submit(new SendTransactions(active, offsetsPartitions, recordsPerTransaction, recordsPerSec));
                }
            } catch (Throwable e) {
                // Any failure here, including running out of topic-creation attempts, aborts the
                // whole worker through doneFuture, and no producers are started.
                WorkerUtils.abort(log, "Prepare", e, doneFuture);
            }
        }
    }

    /**
     * Flushes the producer before pausing, so that all in-flight records in the
     * current transaction are acknowledged before the rate-limiter makes the
     * produce loop pause.
     */
    private static class FlushingThrottle extends Throttle {
        private final KafkaProducer<?, ?> producer;

        FlushingThrottle(int maxPerPeriod, KafkaProducer<?, ?> producer) {
            super(maxPerPeriod, THROTTLE_PERIOD_MS);
            this.producer = producer;
        }

        /**
         * Subtracts the time spent flushing the producer from the delay at the end
         * of a throttle period; if the flush already took longer, there is no delay.
         */
        @Override
        protected synchronized void delay(long amount) throws InterruptedException {
            // Flush time is measured on the throttle's own clock so it can be subtracted from the
            // pause that clock asked for.
            long startMs = time().milliseconds();
            producer.flush();
            long delta = time().milliseconds() - startMs;
            super.delay(amount - delta);
        }
    }

    public class SendTransactions implements Callable<Void> {
        private final HashSet<TopicPartition> activePartitions;

        private final HashSet<TopicPartition> offsetsPartitions;

        private final boolean offsetsCommitEnabled;

        private final KafkaConsumer<byte[], byte[]> offsetsConsumer;

        /**
         * Starts at 0 and rises by one per commit, so transaction n commits offset n-1 on every
         * offsets partition.
         */
        private long committedOffset;

        private final long recordsPerTransaction;

        private final KafkaProducer<byte[], byte[]> producer;

        private final PayloadIterator keys;

        private final PayloadIterator values;

        private final Throttle throttle;

        /**
         * Walks the shared partition set round-robin and is restarted whenever it runs out.
         */
        private Iterator<TopicPartition> partitionsIterator;

        /**
         * True between beginTransaction and a successful commit; tells the cleanup whether an
         * abort is needed.
         */
        private boolean transactionOpen;

        SendTransactions(HashSet<TopicPartition> activePartitions, HashSet<TopicPartition> offsetsPartitions,
                          long recordsPerTransaction, float recordsPerSec) {
            this.activePartitions = activePartitions;
            this.partitionsIterator = activePartitions.iterator();

            this.offsetsPartitions = offsetsPartitions;
            this.offsetsCommitEnabled = !offsetsPartitions.isEmpty();

            this.recordsPerTransaction = recordsPerTransaction;

            // The per-period quota for a one-second period, used by the throttle to pace
            // sendMessage.
            int perPeriod = WorkerUtils.perSecToPerPeriod(recordsPerSec, THROTTLE_PERIOD_MS);

            // One random id per producer names both its consumer group and its transactional id,
            // so producers never share a transactional id and so never fence each other.
            final Uuid randomId = Uuid.randomUuid();
            if (offsetsCommitEnabled) {
                Properties consumerProps = getBasicConsumerConfig(spec);
                // This consumer only supplies group metadata for sendOffsetsToTransaction; it is
                // never subscribed or polled here.
                consumerProps.put("group.id", "long-transaction-bench-offset-consumer-" + randomId);
                consumerProps.put("group.protocol", spec.consumerProtocol());
                this.offsetsConsumer = new KafkaConsumer<>(consumerProps);
            } else {
                this.offsetsConsumer = null;
            }

            Properties producerProps = getBasicProducerConfig(spec);
            producerProps.put("transactional.id", "long-transaction-bench-transaction-id-" + randomId);
            this.producer = new KafkaProducer<>(producerProps);

            this.keys = new PayloadIterator(spec.keyGenerator());
            this.values = new PayloadIterator(spec.valueGenerator());
            this.throttle = new FlushingThrottle(perPeriod, producer);
        }

        @Override 
        public Void call() throws Exception {
            try {
                try {
                    // Must run before the first beginTransaction; it registers this transactional
                    // id with the coordinator.
                    producer.initTransactions();
                    // The shared counter is claimed before each transaction. With maxTransactions
                    // 10 and two producers, at most 10 transactions begin in total; each
                    // producer's final failed check still increments the counter past 10.
                    while (transactionsStarted.getAndIncrement() < spec.maxTransactions()) {
                        // Taken before beginTransaction, so the recorded duration spans sending,
                        // flushing, the padding sleep and the commit.
                        long startMs = Time.SYSTEM.milliseconds();
                        producer.beginTransaction();
                        // Set immediately so that a failure anywhere in the sends, sleep or commit
                        // leaves the finally block knowing a transaction must be aborted.
                        transactionOpen = true;
                        for (long i = 0; i < recordsPerTransaction; i++) {
                            sendMessage();
                        }

                        // Flush all records before computing the remaining time and
                        // sleeping, ensuring that all in-flight records are accounted
                        // for before commiting to the broker.
                        producer.flush();

                        // Delay (before commit) so that, by the sleep, the
                        // transaction has taken the desired amount of time
                        // since the beginning.
                        long remainingMs = spec.targetTransactionDurationMs() -
                                (Time.SYSTEM.milliseconds() - startMs);
                        // Sleeps only for the time left: with a 10000 ms target and 3500 ms spent
                        // sending and flushing, it sleeps 6500 ms; if sending overran the target,
                        // there is no sleep.
                        if (remainingMs > 0) {
                            Thread.sleep(remainingMs);
                        }

                        // Offsets are added inside the open transaction, so they become visible
                        // atomically with its records at commit.
                        if (offsetsCommitEnabled) {
                            commitOffsets();
                        }
                        producer.commitTransaction();
                        transactionOpen = false;

                        // Measured after the commit, so commit latency is included; failed or
                        // aborted transactions are never recorded.
                        long durationMs = Time.SYSTEM.milliseconds() - startMs;
                        recordDuration(durationMs);
                    }
                } catch (Exception e) {
                    log.warn("Hit exception when making transactions: " + e);
                    // Rethrown so the outer handler aborts the worker, after the finally block
                    // below has cleaned up.
                    throw e;
                } finally {
                    // Runs on normal exit, error and interrupt alike: an open transaction is
                    // aborted before the producer closes.
                    abortOpenTransaction();
                    producer.close();
                    if (offsetsConsumer != null) {
                        offsetsConsumer.close();
                    }
                }
            } catch (Exception e) {
                WorkerUtils.abort(log, "SendTransactions", e, doneFuture);
            } finally {
                // Runs whether this producer succeeded or failed, so the count always reaches zero
                // once every producer has exited.
                if (taskToComplete.decrementAndGet() == 0) {
                    // Skipped when the future was already completed by an abort or by stop, so the
                    // final status is written only on a normal finish.
                    if (!doneFuture.isDone()) {
                        // cancel(false) lets an update that is already running finish instead of
                        // interrupting it.
                        statusUpdaterFuture.cancel(false);
                        // A last synchronous update publishes the final numbers, since the
                        // periodic updater has just been cancelled.
                        StatusData statusData = new StatusUpdater(histogram, recordProcessor,
                                consumerLatencySummary).update();
                        long curTimeMs = Time.SYSTEM.milliseconds();
                        doneFuture.complete("");
                        log.info("Committed {} total transaction(s) in {} ms.  status={}",
                                histogram.summarize().numSamples(),
                                curTimeMs - startTimeMs,
                                JsonUtil.toJsonString(statusData));
                    }
                }
            }
            return null;
        }

        private void sendMessage() throws InterruptedException {
            // Restarting the iterator cycles records over every partition in turn: with three
            // partitions, records 1 to 3 hit each once and record 4 starts the cycle again, in the
            // set's iteration order.
            if (!partitionsIterator.hasNext()) {
                partitionsIterator = activePartitions.iterator();
            }
            TopicPartition partition = partitionsIterator.next();
            byte[] value = values.next();
            producer.send(new ProducerRecord<>(partition.topic(), partition.partition(), keys.next(), value));
            // Only value bytes are counted; keys are left out of the achieved-throughput figure.
            bytesProduced.addAndGet(value.length);
            // Called after each send; the throttle may block here, flushing first, once the
            // period's quota is used.
            throttle.increment();
        }

        private void commitOffsets() {
            // All offsets partitions get the same offset: with 3 partitions, the first transaction
            // commits offset 0 on all three and the next commits 1. Only called when
            // offsetsConsumer is non-null.
            final OffsetAndMetadata offset = new OffsetAndMetadata(committedOffset);
            final Map<TopicPartition, OffsetAndMetadata> offsets = new HashMap<>();
            for (TopicPartition tp : offsetsPartitions) {
                offsets.put(tp, offset);
            }
            producer.sendOffsetsToTransaction(offsets, offsetsConsumer.groupMetadata());
            committedOffset++;
        }

        void recordDuration(long durationMs) {
            // Feeds both the histogram, used for the status, and the worker's latency metric.
            histogram.add(durationMs);
            workerMetrics.recordTxnE2eLatency(durationMs);
        }

        /**
         * Aborts any open transaction so that it is not left pending if this task
         * is torn down mid-transaction.
         */
        private void abortOpenTransaction() {
            if (!transactionOpen) {
                return;
            }
            // Clear the interrupt flag so the abort request can complete.
            Thread.interrupted();
            try {
                // Failures are logged, not thrown, so the producer and consumer are still closed
                // by the caller's finally block.
                producer.abortTransaction();
            } catch (Exception e) {
                log.warn("Failed to abort in-flight transaction during shutdown; it will be "
                        + "aborted by the coordinator after transaction.timeout.ms.", e);
            } finally {
                // Cleared even if the abort failed, so no second abort is attempted.
                transactionOpen = false;
            }
        }
    }

    public class TransactionConsumer implements Runnable {
        private final RecordProcessor recordProcessor;

        TransactionConsumer(RecordProcessor recordProcessor) {
            this.recordProcessor = recordProcessor;
        }

        @Override
        public void run() {
            Properties consumerProps = getBasicConsumerConfig(spec);
            // putIfAbsent lets a configured group id or reset policy win; by default each run
            // joins a fresh group and reads only records written after it joins.
            consumerProps.putIfAbsent("group.id", "long-transaction-bench-latency-consumer-" + Uuid.randomUuid());
            consumerProps.putIfAbsent("auto.offset.reset", "latest");
            consumerProps.putIfAbsent("group.protocol", spec.consumerProtocol());
            try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(consumerProps)) {
                consumer.subscribe(Collections.singleton(topicName));
                // Exits once stop clears running or shutdownNow interrupts this thread; the
                // try-with-resources then closes the consumer.
                while (running.get() && !Thread.currentThread().isInterrupted()) {
                    ConsumerRecords<byte[], byte[]> records = consumer.poll(Duration.ofMillis(500));
                    if (records.isEmpty()) {
                        continue;
                    }
                    // Only non-empty batches reach the processor, which tracks the latency that
                    // the status reports.
                    recordProcessor.processRecords(records);
                }
            } catch (Exception e) {
                // Errors raised after stop, for example from the shutdown interrupt, are ignored;
                // only a failure while still running aborts the worker.
                if (running.get()) {
                    WorkerUtils.abort(log, "TransactionConsumer", e, doneFuture);
                }
            }
        }
    }

    public class StatusUpdater implements Runnable {
        private final Histogram histogram;
        private final RecordProcessor recordProcessor;
        private final AtomicReference<TransactionBenchWorkerMetrics.LatencySummary> consumerLatency;

        StatusUpdater(Histogram histogram,
                      RecordProcessor recordProcessor,
                      AtomicReference<TransactionBenchWorkerMetrics.LatencySummary> consumerLatency) {
            this.histogram = histogram;
            this.recordProcessor = recordProcessor;
            this.consumerLatency = consumerLatency;
        }

        @Override
        public void run() {
            try {
                // Catching here means one failed update aborts the worker instead of silently
                // ending the scheduled task's later runs.
                update();
            } catch (Exception e) {
                WorkerUtils.abort(log, "StatusUpdater", e, doneFuture);
            }
        }

        StatusData update() {
            // PERCENTILES lists 0.5, 0.95 and 0.99 in that order, which is why get(0), get(1) and
            // get(2) below map to p50, p95 and p99.
            Histogram.Summary summary = histogram.summarize(StatusData.PERCENTILES);
            JsonNode processorStatus = recordProcessor.processorStatus();
            // Also stores the consumer latency that the worker metrics read through their
            // supplier.
            consumerLatency.set(toLatencySummary(processorStatus));
            // The elapsed time is floored at 1 ms to avoid dividing by zero. For example,
            // 524288000 bytes after 100000 ms is 500 MB over 100 s, or 5 MB/s.
            double elapsedSec = Math.max(1, Time.SYSTEM.milliseconds() - startTimeMs) / 1000.0;
            double achievedMbPerSec = (bytesProduced.get() / (double) BYTES_PER_MB) / elapsedSec;
            StatusData statusData = new StatusData(summary.numSamples(), summary.average(),
                    summary.percentiles().get(0).value(), summary.percentiles().get(1).value(),
                    summary.percentiles().get(2).value(), achievedMbPerSec, processorStatus);
            status.update(JsonUtil.JSON_SERDE.valueToTree(statusData));
            log.info("Status={}", JsonUtil.toJsonString(statusData));
            return statusData;
        }
    }

    private TransactionBenchWorkerMetrics.LatencySummary toLatencySummary(JsonNode statusNode) {
        // A null or JSON-null status, as before the processor has data, yields the empty summary.
        if (statusNode == null || statusNode.isNull()) {
            return TransactionBenchWorkerMetrics.LatencySummary.empty();
        }
        // path() gives a missing node for absent fields, so each missing field falls back to the 0
        // default instead of throwing.
        double average = statusNode.path("averageLatencyMs").asDouble(0.0);
        int p50 = statusNode.path("p50LatencyMs").asInt(0);
        int p95 = statusNode.path("p95LatencyMs").asInt(0);
        int p99 = statusNode.path("p99LatencyMs").asInt(0);
        return new TransactionBenchWorkerMetrics.LatencySummary(average, p50, p95, p99);
    }

    /**
     * Status snapshot that is serialized to JSON; the annotated constructor and getters use the
     * same property names, so it round-trips through Jackson.
     */
    public static class StatusData {
        private final long totalTransactions;
        private final float averageTransactionDurationMs;
        private final int p50TransactionDurationMs;
        private final int p95TransactionDurationMs;
        private final int p99TransactionDurationMs;
        private final double achievedMbPerSec;
        private final JsonNode recordProcessorStatus;

        /**
         * Requested from the histogram in this order; update reads the results by index.
         */
        static final float[] PERCENTILES = {0.5f, 0.95f, 0.99f};

        @JsonCreator
        StatusData(@JsonProperty("totalTransactions") long totalTransactions,
                   @JsonProperty("averageTransactionDurationMs") float averageTransactionDurationMs,
                   @JsonProperty("p50TransactionDurationMs") int p50TransactionDurationMs,
                   @JsonProperty("p95TransactionDurationMs") int p95TransactionDurationMs,
                   @JsonProperty("p99TransactionDurationMs") int p99TransactionDurationMs,
                   @JsonProperty("achievedMbPerSec") double achievedMbPerSec,
                   @JsonProperty("recordProcessorStatus") JsonNode recordProcessorStatus) {
            this.totalTransactions = totalTransactions;
            this.averageTransactionDurationMs = averageTransactionDurationMs;
            this.p50TransactionDurationMs = p50TransactionDurationMs;
            this.p95TransactionDurationMs = p95TransactionDurationMs;
            this.p99TransactionDurationMs = p99TransactionDurationMs;
            this.achievedMbPerSec = achievedMbPerSec;
            this.recordProcessorStatus = recordProcessorStatus;
        }

        @JsonProperty
        public long totalTransactions() {
            return totalTransactions;
        }

        @JsonProperty
        public float averageTransactionDurationMs() {
            return averageTransactionDurationMs;
        }

        @JsonProperty
        public int p50TransactionDurationMs() {
            return p50TransactionDurationMs;
        }

        @JsonProperty
        public int p95TransactionDurationMs() {
            return p95TransactionDurationMs;
        }

        @JsonProperty
        public int p99TransactionDurationMs() {
            return p99TransactionDurationMs;
        }

        @JsonProperty
        public double achievedMbPerSec() {
            return achievedMbPerSec;
        }

        @JsonProperty
        public JsonNode recordProcessorStatus() {
            return recordProcessorStatus;
        }
    }

    @Override
    public void stop(Platform platform) throws Exception {
        // Fails unless the worker was started and not yet stopped.
        if (!running.compareAndSet(true, false)) {
            throw new IllegalStateException("LongTransactionBenchWorker is not running.");
        }
        // Completed before the pool is shut down, so the last producer finds the future done and
        // skips its final status.
        doneFuture.complete("");
        log.info("{}: Deactivating LongTransactionBenchWorker.", id);
        // Interrupts every task: the producers' sleeps and throttle waits end and their open
        // transactions are aborted, and the consumer loop stops.
        executor.shutdownNow();
        executor.awaitTermination(1, TimeUnit.DAYS);
        // Closed only after all tasks have ended, so no producer records into closed metrics.
        metrics.close();
        executor = null;
        status = null;
        doneFuture = null;
    }
}
