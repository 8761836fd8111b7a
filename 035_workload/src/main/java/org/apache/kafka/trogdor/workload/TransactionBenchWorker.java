/*
 * Runs a transactional producer benchmark as a task worker. start puts a latency consumer, a
 * 30-second status updater and one Prepare per configured producer on a shared scheduled pool.
 * Each Prepare creates the benchmark topic, plus its own offset-commit topic when offsets per
 * transaction is positive, then submits a SendTransactions task that loops begin, send, commit
 * until a counter shared by all producers reaches the maximum. Committed transaction durations
 * feed a shared histogram and the worker metrics, and the last producer task to end publishes
 * final status and completes the done future. stop interrupts all tasks and closes the metrics.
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
import java.util.Locale;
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
import java.util.stream.Collectors;

import org.apache.kafka.clients.CommonClientConfigs;
import org.apache.kafka.clients.admin.AdminClientConfig;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.CommitFailedException;
import org.apache.kafka.clients.consumer.ConsumerConfig;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.Callback;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerConfig;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.IsolationLevel;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.internals.KafkaFutureImpl;
import org.apache.kafka.common.metrics.KafkaMetricsContext;
import org.apache.kafka.common.metrics.MetricConfig;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.metrics.MetricsContext;
import org.apache.kafka.common.metrics.MetricsReporter;
import org.apache.kafka.common.metrics.Sensor;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;
import org.apache.kafka.common.utils.ThreadUtils;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.trogdor.common.JsonUtil;
import org.apache.kafka.trogdor.common.Platform;
import org.apache.kafka.trogdor.common.WorkerUtils;
import org.apache.kafka.trogdor.task.TaskWorker;
import org.apache.kafka.trogdor.task.WorkerStatusTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TransactionBenchWorker implements TaskWorker {
    private static final Logger log = LoggerFactory.getLogger(TransactionBenchWorker.class);
    /**
     * Length of one throttle period; the per-second message target is converted to a budget per
     * period of this length, and SendTransactionsThrottle passes it to Throttle.
     */
    private static final int THROTTLE_PERIOD_MS = 1000;

    private final String id;

    private final TransactionBenchSpec spec;

    /**
     * Set by start and cleared by stop; the compareAndSet in each makes a second start, or a stop
     * while not running, throw. TransactionConsumer reads it to know when to leave its loop and
     * whether an exception should abort the task.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);

    private ScheduledExecutorService executor;

    private WorkerStatusTracker status;

    private KafkaFutureImpl<String> doneFuture;

    private final Histogram histogram;

    /**
     * Shared by every SendTransactions task: each loop iteration claims one slot with
     * getAndIncrement, so the transactions attempted across all producers stop at maxTransactions,
     * and aborted ones also use a slot. Its final value ends above maxTransactions, because each
     * losing check still increments it.
     */
    private AtomicLong transactionsCompleted = new AtomicLong();

    private Future<?> statusUpdaterFuture;

    private final long startTimeMs;

    /**
     * Starts at numProducers and is decremented once as each SendTransactions task ends, however
     * it ends; the task that brings it to zero finalises the run.
     */
    private AtomicInteger taskToComplete;

    final Metrics metrics;

    private final TransactionBenchWorkerMetrics workerMetrics;

    private final RecordProcessor recordProcessor;

    private Future<?> consumerFuture;

    /**
     * Latest consumer latency summary parsed from the record processor status; StatusUpdater
     * writes it and the worker metrics read it through a supplier, and it holds the empty summary
     * until the first update.
     */
    private final AtomicReference<TransactionBenchWorkerMetrics.LatencySummary> consumerLatencySummary =
        new AtomicReference<>(TransactionBenchWorkerMetrics.LatencySummary.empty());

    /**
     * All producer tasks write to this one topic name and the latency consumer reads it, so every
     * Prepare creates the same topic.
     */
    private final String topicName = "transactional-topic";

    public TransactionBenchWorker(String id, TransactionBenchSpec spec) {
        this.id = id;
        this.spec = spec;
        this.histogram = new Histogram(10000);
        this.startTimeMs = Time.SYSTEM.milliseconds();
        this.taskToComplete = new AtomicInteger(spec.numProducers());
        this.recordProcessor = TransactionBenchSpec.defaultTimestampRecordProcessor();

        // Metric sampling settings are read from a ProducerConfig built from the spec, so the
        // sample count, window and recording level follow the user's client and producer settings
        // or the producer defaults.
        ProducerConfig config = new ProducerConfig(getBasicProducerConfig(spec));
        Map<String, String> metricTags = Map.of(
            "trogdor-transaction-worker-id", id
        );
        MetricConfig metricConfig = new MetricConfig()
            .samples(config.getInt(CommonClientConfigs.METRICS_NUM_SAMPLES_CONFIG))
            .timeWindow(config.getLong(CommonClientConfigs.METRICS_SAMPLE_WINDOW_MS_CONFIG), TimeUnit.MILLISECONDS)
            .recordLevel(Sensor.RecordingLevel.forName(config.getString(CommonClientConfigs.METRICS_RECORDING_LEVEL_CONFIG)))
            .tags(metricTags);
        // Reporters and the metrics context labels come from the same config, and every metric
        // carries the worker id tag.
        List<MetricsReporter> reporters = CommonClientConfigs.metricsReporters(id, config);
        MetricsContext metricsContext = new KafkaMetricsContext("trogdor.worker",
            config.originalsWithPrefix(CommonClientConfigs.METRICS_CONTEXT_PREFIX));
        this.metrics = new Metrics(metricConfig, reporters, Time.SYSTEM, metricsContext);
        this.workerMetrics = new TransactionBenchWorkerMetrics(metrics, consumerLatencySummary::get);
    }

    @Override
    public void start(Platform platform, WorkerStatusTracker status,
                      KafkaFutureImpl<String> doneFuture) {
        // Only a start while the worker is not running passes; any other call throws before the
        // pool is created.
        if (!running.compareAndSet(false, true)) {
            throw new IllegalStateException("TransactionBenchWorker is already running.");
        }
        log.info("{}: Activating TransactionBenchWorker with {}", id, spec);

        // Create the thread pool for Prepare and SendTransactions and Consume
        int threadPoolSize = taskToComplete.get() + 2;
        // One thread per producer task, plus one for the long-running consumer loop and one for
        // the status updater; Prepare and the SendTransactions it submits take the same slot in
        // turn. For example 3 producers give a pool of 5 threads.
        this.executor = Executors.newScheduledThreadPool(threadPoolSize,
            ThreadUtils.createThreadFactory("TransactionBenchWorkerThread%d", false));

        // Status is published every 30 seconds after an initial 30-second delay, so a shorter run
        // reports status only through the final update in SendTransactions.
        this.statusUpdaterFuture = executor.scheduleWithFixedDelay(
            new StatusUpdater(histogram, recordProcessor, consumerLatencySummary), 30, 30, TimeUnit.SECONDS);
        // status and doneFuture are read from pool threads by Prepare, SendTransactions and the
        // consumer, so they are assigned before any of those tasks is submitted.
        this.status = status;
        this.doneFuture = doneFuture;
        this.consumerFuture = executor.submit(new TransactionConsumer(recordProcessor));
        // One Prepare per producer; each submits its own SendTransactions, so every producer gets
        // its own transactional id, clients and offset topic.
        for (int ii = taskToComplete.get(); ii > 0; ii--) {
            executor.submit(new Prepare());
        }
    }

    /**
     * Bootstrap servers go in first, then the spec's common and producer client settings;
     * byte-array serializers apply only where those settings chose none.
     */
    static Properties getBasicProducerConfig(TransactionBenchSpec spec) {
        Properties props = new Properties();
        props.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, spec.bootstrapServers());
        WorkerUtils.addConfigsToProperties(props, spec.commonClientConf(), spec.producerConf());
        props.putIfAbsent(ProducerConfig.KEY_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        props.putIfAbsent(ProducerConfig.VALUE_SERIALIZER_CLASS_CONFIG, ByteArraySerializer.class.getName());
        return props;
    }

    /**
     * Consumer properties start from the same base and then layer the spec's consumer settings.
     * Deserializers and read_committed isolation are defaults only, so a configured isolation
     * level wins; READ_COMMITTED is lowered to read_committed, the form the client config expects.
     */
    static Properties getBasicConsumerConfig(TransactionBenchSpec spec) {
        Properties props = new Properties();
        props.put(AdminClientConfig.BOOTSTRAP_SERVERS_CONFIG, spec.bootstrapServers());
        WorkerUtils.addConfigsToProperties(props, spec.commonClientConf(), spec.producerConf());
        WorkerUtils.addConfigsToProperties(props, Collections.emptyMap(), spec.consumerConf());
        props.putIfAbsent(ConsumerConfig.KEY_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        props.putIfAbsent(ConsumerConfig.VALUE_DESERIALIZER_CLASS_CONFIG, ByteArrayDeserializer.class.getName());
        props.putIfAbsent(ConsumerConfig.ISOLATION_LEVEL_CONFIG, IsolationLevel.READ_COMMITTED.name().toLowerCase(Locale.ROOT));
        return props;
    }

    /**
     * Creates the topics for one producer and then submits its SendTransactions; any failure,
     * including topic creation, is passed to WorkerUtils.abort with the done future.
     */
    public class Prepare implements Runnable {
        @Override
        public void run() {
            try {
                Map<String, NewTopic> newTopics = new HashMap<>();
                HashSet<TopicPartition> active = new HashSet<>();
                // The benchmark topic gets numPartitionsPerTopic partitions, and every partition
                // number it yields becomes an active partition for round-robin sends.
                PartitionsSpec partSpec = new PartitionsSpec(spec.numPartitionsPerTopic(), (short) spec.replicationFactor(), null, null);
                newTopics.put(topicName, partSpec.newTopic(topicName));
                for (Integer partitionNumber : partSpec.partitionNumbers()) {
                    active.add(new TopicPartition(topicName, partitionNumber));
                }

                // With no partitions there is nothing to send to, so the task stops here before
                // creating any topic.
                if (active.isEmpty()) {
                    throw new RuntimeException("You must specify at least one active topic.");
                }

                status.update(new TextNode("Creating " + newTopics.keySet().size() + " topic(s)"));
                WorkerUtils.createTopics(
                    log, spec.bootstrapServers(), spec.commonClientConf(), spec.adminClientConf(), newTopics, false);
                status.update(new TextNode("Created " + newTopics.keySet().size() + " topic(s)"));

                Map<String, NewTopic> offsetsTopicMap = new HashMap<>();
                HashSet<TopicPartition> offsetsTopic = new HashSet<>();
                // Offset testing is on only when offsetsPerTransaction is positive; that value
                // becomes the partition count of a dedicated topic, so each transaction writes one
                // record per partition and commits those offsets.
                if (spec.offsetsPerTransaction() > 0) {
                    status.update(new TextNode("Creating offset commit testing topic."));

                    // Do not specify a prefix here: pass in the full offset commit topic name
                    String offsetCommitTopicName =
                        "TransactionBenchWorker-offset-commit-" + spec.producerNode() + "-" + (int) (Math.random() * 10000) + "-" + System.currentTimeMillis();
                    // The random number and current time in the name above give each Prepare its
                    // own offset topic, even for producers on the same node.
                    PartitionsSpec offsetPartSpec =
                        new PartitionsSpec(spec.offsetsPerTransaction(), (short) spec.replicationFactor(), null, null);
                    offsetsTopicMap.put(offsetCommitTopicName, offsetPartSpec.newTopic(offsetCommitTopicName));
                    for (Integer partitionNumber : offsetPartSpec.partitionNumbers()) {
                        offsetsTopic.add(new TopicPartition(offsetCommitTopicName, partitionNumber));
                    }
                    WorkerUtils.createTopics(
                        log, spec.bootstrapServers(), spec.commonClientConf(), spec.adminClientConf(), offsetsTopicMap, false);
                    status.update(new TextNode("Created offset commit testing topic."));
                }
                // Runs on the same pool; an empty offsetsTopic set tells SendTransactions to skip
                // every offset step.
                executor.submit(new SendTransactions(active, offsetsTopic));
            } catch (Throwable e) {
                WorkerUtils.abort(log, "Prepare", e, doneFuture);
            }
        }
    }

    /**
     * Throttle whose wait first flushes the transactional producer and counts the flush time
     * against the wait, so a flush replaces part of the sleep.
     */
    private static class SendTransactionsThrottle extends Throttle {
        private final KafkaProducer<?, ?> producer;

        SendTransactionsThrottle(int maxPerPeriod, KafkaProducer<?, ?> producer) {
            super(maxPerPeriod, THROTTLE_PERIOD_MS);
            this.producer = producer;
        }

        @Override
        protected synchronized void delay(long amount) throws InterruptedException {
            long startMs = time().milliseconds();
            producer.flush();
            long endMs = time().milliseconds();
            // For example, a required delay of 300 ms with a 120 ms flush leaves 180 ms passed on
            // to Throttle.
            long delta = endMs - startMs;
            super.delay(amount - delta);
        }
    }

    /**
     * One producer's transaction loop, built on Prepare's thread and run as its own pool task. It
     * owns three clients: a transactional producer for the benchmark topic, a non-transactional
     * producer for the offset topic, and a consumer whose group metadata goes with each offset
     * commit.
     */
    public class SendTransactions implements Callable<Void> {
        private final HashSet<TopicPartition> activePartitions;
        private final HashSet<TopicPartition> offsetsPartitions;
        private final KafkaProducer<byte[], byte[]> producer;
        private final KafkaProducer<byte[], byte[]> offsetProducer;
        private final KafkaConsumer<byte[], byte[]> consumer;
        private final PayloadIterator keys;
        private final PayloadIterator values;
        private final Throttle throttle;
        private Iterator<TopicPartition> partitionsIterator;
        private final boolean offsetsTestingEnabled;
        /**
         * Latest offset per offset-topic partition, filled by SendRecordsCallback and emptied
         * after each transaction tries to commit it.
         */
        private HashMap<TopicPartition, OffsetAndMetadata> availableOffsets = new HashMap<>();

        private final String consumerGroupId;

        SendTransactions(HashSet<TopicPartition> activePartitions, HashSet<TopicPartition> offsetPartitions) {
            this.activePartitions = activePartitions;
            this.partitionsIterator = activePartitions.iterator();
            this.offsetsPartitions = offsetPartitions;
            this.offsetsTestingEnabled = !offsetsPartitions.isEmpty();
            // The budget counts messages, not transactions: target transactions per second times
            // messages per transaction times ten, converted to the 1000 ms period. For example 50
            // transactions per second with 20 messages each gives 10000 per second.
            int perPeriod = WorkerUtils.perSecToPerPeriod(spec.targetTransactionsPerSec() * spec.messagesPerTransaction() * 10, THROTTLE_PERIOD_MS);
            // One random id feeds both the transactional id and the group id, so each task gets a
            // unique pair.
            Uuid randomId = Uuid.randomUuid();

            Properties producerProps = getBasicProducerConfig(spec);
            // producer for offsets topic
            offsetProducer = new KafkaProducer<>(producerProps);
            // Add transactional id to basic producer properties
            producerProps.put(
                ProducerConfig.TRANSACTIONAL_ID_CONFIG,
                "transaction-bench-transaction-id-" + randomId);
            // Built after the transactional id is added, so only this producer is transactional;
            // offsetProducer was created from the same properties before that key existed.
            producer = new KafkaProducer<>(producerProps);
            Properties consumerProps = getBasicConsumerConfig(spec);
            consumerGroupId = "transaction-bench-consumer-id-" + randomId;
            consumerProps.put(ConsumerConfig.GROUP_ID_CONFIG, consumerGroupId);
            // Setting the group protocol config for consumer (classic vs. consumer)
            consumerProps.put(ConsumerConfig.GROUP_PROTOCOL_CONFIG, spec.consumerProtocol());
            consumer = new KafkaConsumer<>(consumerProps);
            this.keys = new PayloadIterator(spec.keyGenerator());
            this.values = new PayloadIterator(spec.valueGenerator());
            // The throttle holds the transactional producer so that its delays flush pending
            // sends.
            this.throttle = new SendTransactionsThrottle(perPeriod, producer);
        }

        @Override
        public Void call() throws Exception {
            try {
                try {
                    // Subscribing and polling once before the first transaction gives the consumer
                    // group metadata for sendOffsetsToTransaction.
                    if (this.offsetsTestingEnabled) {
                        consumer.subscribe(
                            offsetsPartitions.stream().map(tp -> tp.topic()).collect(Collectors.toSet()));
                        consumer.poll(Duration.ofMillis(500));
                    }
                    long finishedTransactions = 0;
                    // initTransactions must come before the first beginTransaction on a
                    // transactional producer.
                    producer.initTransactions();
                    log.debug("Init transaction " + finishedTransactions);
                    while (transactionsCompleted.getAndIncrement() < spec.maxTransactions()) {
                        // For transactional consumers -- if any parameters are specified
                        if (this.offsetsTestingEnabled) {
                            // Offset records are written and flushed outside the transaction,
                            // before beginTransaction, so their offsets are known by the time this
                            // transaction commits them.
                            sendOffsetsMessages();
                        }
                        long startMs = Time.SYSTEM.milliseconds();
                        producer.beginTransaction();
                        // Each message goes to the next active partition and counts one unit
                        // against the throttle, which may flush and sleep in the middle of the
                        // transaction.
                        for (int count = 0; count < spec.messagesPerTransaction(); count++) {
                            sendMessage();
                        }

                        // For transactional consumers -- if any parameters are specified
                        if (this.offsetsTestingEnabled) {
                            // Consumer polls in here
                            consumer.poll(Duration.ofMillis(500));
                            // Each recorded offset is sent in its own call. The first commit
                            // failure caused by a stale member epoch, illegal generation or
                            // unknown member id ends the loop and marks the transaction for abort;
                            // any other CommitFailedException leaves call.
                            boolean successSendingOffsets = true;
                            for (Map.Entry<TopicPartition, OffsetAndMetadata> entry : availableOffsets.entrySet()) {
                                try {
                                    producer.sendOffsetsToTransaction(Map.of(entry.getKey(), entry.getValue()), consumer.groupMetadata());
                                    continue;
                                } catch (CommitFailedException e) {
                                    if (e.getMessage().contains(Errors.STALE_MEMBER_EPOCH.message()) || e.getMessage().contains(Errors.ILLEGAL_GENERATION.message()) || e.getMessage().contains(Errors.UNKNOWN_MEMBER_ID.message())) {
                                        // may be transient exception, just log error and abort transaction
                                        successSendingOffsets = false;
                                        log.error("Offset commit failed. Consumer group metadata=" + consumer.groupMetadata() + ". Error=" + e.getMessage());
                                    } else {
                                        throw e;
                                    }
                                }
                                // Reached only after a tolerated failure, since a successful send
                                // continues and other failures are rethrown.
                                break;
                            }
                            // Cleared whether or not the offsets were sent, so the next
                            // transaction commits only offsets recorded after this point.
                            availableOffsets.clear();
                            if (!successSendingOffsets) {
                                // The aborted transaction has still used its slot in
                                // transactionsCompleted, and no duration is recorded for it.
                                producer.abortTransaction();
                                continue;
                            }
                        }
                        producer.flush();
                        producer.commitTransaction();
                        // The timed span runs from beginTransaction through commit, including
                        // throttle waits and flushes, but not the offset records written before
                        // it.
                        long durationMs = Time.SYSTEM.milliseconds() - startMs;
                        recordDuration(durationMs);
                        finishedTransactions++;
                    }
                } catch (Exception e) {
                    // Logged and rethrown so the finally below closes the clients before the outer
                    // catch aborts the task.
                    log.warn("Hit exception when making transactions: " + e);
                    throw e;
                } finally {
                    // The producers and consumer are closed on every exit path, including after an exception.
                    // The quiet closes come first: an interrupt from stop() makes close() throw.
                    Utils.closeQuietly(offsetProducer, "offsetProducer");
                    Utils.closeQuietly(consumer, "consumer");
                    producer.close();
                }
            } catch (Exception e) {
                // A failure from any client call, or from producer.close in the finally, reaches
                // WorkerUtils.abort here.
                WorkerUtils.abort(log, "SendRecords", e, doneFuture);
            } finally {
                // Runs for every task however it ended; only the last task to finish, and only
                // while the done future is not yet done, publishes the final status.
                if (taskToComplete.decrementAndGet() == 0 && !doneFuture.isDone()) {
                    // The periodic updater is cancelled without interrupting, then one last update
                    // runs here so the final status includes every recorded transaction.
                    statusUpdaterFuture.cancel(false);
                    StatusData statusData = new StatusUpdater(histogram, recordProcessor, consumerLatencySummary).update();
                    long curTimeMs = Time.SYSTEM.milliseconds();
                    doneFuture.complete("");
                    // numSamples counts committed transactions only, since aborted ones never
                    // reach recordDuration.
                    log.info("Sent {} total transaction(s) in {} ms.  status={}",
                            histogram.summarize().numSamples(), curTimeMs - startTimeMs,
                            JsonUtil.toJsonString(statusData));
                }
            }
            return null;
        }

        /**
         * Cycles through the active partitions, restarting the iterator when it runs out. For
         * example with partitions A and B and three messages, the sends go A, B, A, and the next
         * transaction continues with B because the iterator is a field.
         */
        private void sendMessage() throws InterruptedException {
            if (!partitionsIterator.hasNext()) {
                partitionsIterator = activePartitions.iterator();
            }
            TopicPartition partition = partitionsIterator.next();
            final ProducerRecord<byte[], byte[]> record;
            record = new ProducerRecord<>(partition.topic(), partition.partition(),
                keys.next(), values.next());
            producer.send(record);
            throttle.increment();
        }

        /**
         * Writes one record to every offset-topic partition through the non-transactional
         * producer; the callback stores each record's offset, and the flush waits for these sends
         * before the transaction begins. These records also count against the throttle.
         */
        private void sendOffsetsMessages() throws InterruptedException {
            for (TopicPartition tp : offsetsPartitions) {
                final ProducerRecord<byte[], byte[]> record;
                record = new ProducerRecord<>(tp.topic(), tp.partition(), keys.next(), values.next());
                offsetProducer.send(record, new SendRecordsCallback(availableOffsets));
                throttle.increment();
            }
            offsetProducer.flush();
        }

        /**
         * Feeds both the status histogram and the worker's transaction end-to-end latency metric.
         */
        void recordDuration(long durationMs) {
            histogram.add(durationMs);
            workerMetrics.recordTxnE2eLatency(durationMs);
        }
    }

    /**
     * Long-running reader of the benchmark topic that hands every non-empty batch to the record
     * processor, whose status later yields the consumer latency summary.
     */
    public class TransactionConsumer implements Runnable {
        private final RecordProcessor recordProcessor;

        TransactionConsumer(RecordProcessor recordProcessor) {
            this.recordProcessor = recordProcessor;
        }

        @Override
        public void run() {
            Properties consumerProps = getBasicConsumerConfig(spec);
            // The random group id and latest offset reset are defaults only; with them the
            // consumer starts at the end of the topic, and under the read_committed default it
            // sees only committed records.
            consumerProps.putIfAbsent(ConsumerConfig.GROUP_ID_CONFIG,
                    "transaction-bench-latency-consumer-" + Uuid.randomUuid());
            consumerProps.putIfAbsent(ConsumerConfig.AUTO_OFFSET_RESET_CONFIG, "latest");
            
            try (KafkaConsumer<byte[], byte[]> consumer = new KafkaConsumer<>(consumerProps)) {
                consumer.subscribe(Collections.singleton(topicName));
                // Ends when stop clears running or when shutdownNow interrupts the thread.
                while (running.get() && !Thread.currentThread().isInterrupted()) {
                    ConsumerRecords<byte[], byte[]> records = consumer.poll(Duration.ofMillis(500));
                    if (!records.isEmpty()) {
                        this.recordProcessor.processRecords(records);
                    }
                }
            } catch (Exception e) {
                // Abort the task only if the worker has not been stopped
                if (running.get())
                    WorkerUtils.abort(log, "TransactionConsumer", e, doneFuture);
            }
        }
    }

    /**
     * Stores, per offset-topic partition, the offset of the most recent successful send; a failed
     * send is only logged, so its partition can be missing from the next commit. The map is locked
     * because producer callbacks run on the producer's I/O thread.
     */
    private static class SendRecordsCallback implements Callback {
        private HashMap<TopicPartition, OffsetAndMetadata> availableOffsets;

        SendRecordsCallback(HashMap<TopicPartition, OffsetAndMetadata> availableOffsets) {
            this.availableOffsets = availableOffsets;
        }

        @Override
        public void onCompletion(RecordMetadata metadata, Exception exception) {
            if (exception != null) {
                log.error("SendRecordsCallback: error", exception);
                return;
            }
            TopicPartition tp = new TopicPartition(metadata.topic(), metadata.partition());
            synchronized (availableOffsets) {
                availableOffsets.put(tp, new OffsetAndMetadata(metadata.offset()));
            }
        }
    }

    /**
     * Builds one status snapshot; run is the periodic entry point and turns exceptions into a task
     * abort, while update is also called directly for the final status.
     */
    public class StatusUpdater implements Runnable {
        private final Histogram histogram;
        private final RecordProcessor recordProcessor;
        private final AtomicReference<TransactionBenchWorkerMetrics.LatencySummary> consumerLatency;

        StatusUpdater(Histogram histogram, RecordProcessor recordProcessor,
                      AtomicReference<TransactionBenchWorkerMetrics.LatencySummary> consumerLatency) {
            this.histogram = histogram;
            this.recordProcessor = recordProcessor;
            this.consumerLatency = consumerLatency;
        }

        @Override
        public void run() {
            try {
                update();
            } catch (Exception e) {
                WorkerUtils.abort(log, "StatusUpdater", e, doneFuture);
            }
        }

        StatusData update() {
            // Percentiles come back in the order of PERCENTILES, so indices 0, 1 and 2 are p50,
            // p95 and p99.
            Histogram.Summary summary = histogram.summarize(StatusData.PERCENTILES);
            JsonNode processorStatus = recordProcessor.processorStatus();
            // Refreshes the consumer latency read by the metrics from the processor's JSON before
            // the status is built.
            consumerLatency.set(toLatencySummary(processorStatus));
            // latency is the end-to-end transaction execution time
            StatusData statusData = new StatusData(
                summary.numSamples(),
                summary.average(),
                summary.percentiles().get(0).value(),
                summary.percentiles().get(1).value(),
                summary.percentiles().get(2).value(),
                processorStatus
            );
            // The snapshot goes to the tracker as a JSON tree and to the log, and is returned for
            // the final log line.
            status.update(JsonUtil.JSON_SERDE.valueToTree(statusData));
            log.info("Status={}", JsonUtil.toJsonString(statusData));
            return statusData;
        }
    }

    /**
     * A null or JSON-null status gives the empty summary, and a missing field becomes zero. For
     * example {"averageLatencyMs": 12.5, "p50LatencyMs": 9} yields average 12.5, p50 9, p95 0 and
     * p99 0.
     */
    private TransactionBenchWorkerMetrics.LatencySummary toLatencySummary(JsonNode statusNode) {
        if (statusNode == null || statusNode.isNull()) {
            return TransactionBenchWorkerMetrics.LatencySummary.empty();
        }

        double average = statusNode.path("averageLatencyMs").asDouble(0.0);
        int p50 = statusNode.path("p50LatencyMs").asInt(0);
        int p95 = statusNode.path("p95LatencyMs").asInt(0);
        int p99 = statusNode.path("p99LatencyMs").asInt(0);

        return new TransactionBenchWorkerMetrics.LatencySummary(
            average,
            p50,
            p95,
            p99
        );
    }

    /**
     * Snapshot serialised with Jackson; the JsonCreator constructor and the annotated accessors
     * use the same property names so it round-trips. totalSent is the histogram sample count,
     * which counts committed transactions.
     */
    public static class StatusData {
        private final long totalSent;
        private final float averageLatencyMs;
        private final int p50LatencyMs;
        private final int p95LatencyMs;
        private final int p99LatencyMs;
        private final JsonNode recordProcessorStatus;

        /**
         * Order matters: StatusUpdater reads the summary's percentiles by index in this order.
         */
        static final float[] PERCENTILES = {0.5f, 0.95f, 0.99f};

        @JsonCreator
        StatusData(@JsonProperty("totalSent") long totalSent,
                   @JsonProperty("averageLatencyMs") float averageLatencyMs,
                   @JsonProperty("p50LatencyMs") int p50latencyMs,
                   @JsonProperty("p95LatencyMs") int p95latencyMs,
                   @JsonProperty("p99LatencyMs") int p99latencyMs,
                   @JsonProperty("recordProcessorStatus") JsonNode recordProcessorStatus) {
            this.totalSent = totalSent;
            this.averageLatencyMs = averageLatencyMs;
            this.p50LatencyMs = p50latencyMs;
            this.p95LatencyMs = p95latencyMs;
            this.p99LatencyMs = p99latencyMs;
            this.recordProcessorStatus = recordProcessorStatus;
        }

        @JsonProperty
        public long totalSent() {
            return totalSent;
        }

        @JsonProperty
        public float averageLatencyMs() {
            return averageLatencyMs;
        }

        @JsonProperty
        public int p50LatencyMs() {
            return p50LatencyMs;
        }

        @JsonProperty
        public int p95LatencyMs() {
            return p95LatencyMs;
        }

        @JsonProperty
        public int p99LatencyMs() {
            return p99LatencyMs;
        }

        @JsonProperty
        public JsonNode recordProcessorStatus() {
            return recordProcessorStatus;
        }
    }

    @Override
    public void stop(Platform platform) throws Exception {
        // Clearing running first lets the consumer loop end and keeps its exception handler from
        // aborting the task.
        if (!running.compareAndSet(true, false)) {
            throw new IllegalStateException("TransactionBenchWorker is not running.");
        }
        // Completing the done future before the tasks are interrupted makes the last
        // SendTransactions skip its final status.
        doneFuture.complete("");
        log.info("{}: Deactivating TransactionBenchWorker.", id);
        // shutdownNow cancels the periodic updater and interrupts every task, which is why the
        // producer task closes its clients quietly first; the wait then blocks until the tasks
        // exit.
        this.executor.shutdownNow();
        this.executor.awaitTermination(1, TimeUnit.DAYS);
        // Metrics are closed only after awaitTermination returns.
        this.metrics.close();
        // The pool, tracker and future are dropped here; start assigns them again.
        this.executor = null;
        this.status = null;
        this.doneFuture = null;
    }
}
