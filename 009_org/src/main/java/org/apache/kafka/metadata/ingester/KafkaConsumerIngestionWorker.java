/*
 * Reads byte-array records from a Kafka consumer on its own thread and hands each polled batch to
 * an ingestion manager. The thread loops over a small state machine: it first assigns and
 * positions the partitions, then polls; an invalid offset sends it back to the beginning of every
 * partition, and the manager's answer to each batch pauses or resumes all partitions.
 * beginShutdown sets a final state from another thread and wakes the consumer, after which the
 * thread closes the consumer and reports completion with any error that ended it. State is read
 * and changed only under the worker's lock.
 */
package org.apache.kafka.metadata.ingester;

import io.confluent.shaded.org.slf4j.Logger;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import org.apache.kafka.clients.consumer.CloseOptions;
import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.InvalidOffsetException;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.InterruptException;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.common.utils.ThreadUtils;

/**
 * A worker which brings records from a KafkaConsumer into a Ingester.
 * <p>
 * When a worker is created it starts at the given initial offsets, or at the beginning
 * of partitions that have no initial offset.
 * <p>
 * A worker exits once it enters the SHUTTING_DOWN state.
 * <p>
 * The worker pauses or resumes its partitions according to the return value of
 * {@code manager.handleRecords()}.
 */
public final class KafkaConsumerIngestionWorker implements IngestionWorker, Runnable {

    public static class Factory implements IngestionWorkerFactory {
        private final String name;
        /**
         * Longest time one poll may block; also how long a throttled worker waits before asking
         * the manager again, since paused partitions give empty polls.
         */
        private long maxPollMs = 20000L;
        private Map<String, Object> configs;

        private Function<Map<String, Object>, Consumer<byte[], byte[]>> consumerFactory =
            (it) -> new KafkaConsumer<byte[], byte[]>(it,
                    new ByteArrayDeserializer(),
                    new ByteArrayDeserializer());

        /**
         * Package-private hook to substitute the consumer that workers will use.
         */
        Factory setConsumerFactory(Function<Map<String, Object>, Consumer<byte[], byte[]>> consumerFactory) {
            this.consumerFactory = consumerFactory;
            return this;
        }


        public Factory(String name, Map<String, Object> configs) {
            this.name = name;
            this.configs = new HashMap<>(configs);
            // Auto-commit is forced off on a private copy of the configs, so the consumer never
            // commits offsets itself and positions are set from the given offsets.
            this.configs.put("enable.auto.commit", "false");
        }

        @Override
        public IngestionWorker create(IngestionWorkerManager manager,
                Map<TopicPartition, Optional<Long>> initialOffsets) {
            return new KafkaConsumerIngestionWorker(this, manager, initialOffsets);
        }
    }

    /**
     * UNINITIALIZED and OFFSET_OUT_OF_RANGE lead to RUNNING, RUNNING and THROTTLED swap on the
     * manager's answer, an invalid offset leads to OFFSET_OUT_OF_RANGE, and SHUTTING_DOWN is
     * final.
     */
    enum IngestionWorkerState {
        UNINITIALIZED, // initialize from initialOffsets
        OFFSET_OUT_OF_RANGE, // reset to the beginning
        RUNNING, // active worker
        THROTTLED, // paused until the handler accepts more records
        SHUTTING_DOWN, // we've been requested to stop
    }

    private final Logger log;
    private final long maxPollMs;
    private final IngestionWorkerManager manager;
    private final Consumer<byte[], byte[]> consumer;
    private final Thread thread;
    private final Map<TopicPartition, Optional<Long>> initialOffsets;
    private IngestionWorkerState state;

    /**
     * Puts the epoch inside the last closing bracket: "[Ingester] " with epoch 5 becomes
     * "[Ingester, epoch=5] ". Text after that bracket is dropped, and a prefix without ']' is
     * returned unchanged.
     */
    static String effectiveLogContextPrefix(String input, long epoch) {
        int lastBracketIndex = input.lastIndexOf(']');
        if (lastBracketIndex < 0) {
            return input;
        }
        return input.substring(0, lastBracketIndex) +
            ", epoch=" + epoch + "] ";
    }

    private KafkaConsumerIngestionWorker(Factory factory,
            IngestionWorkerManager manager,
            Map<TopicPartition, Optional<Long>> initialOffsets) {
        this.log = new LogContext(
            effectiveLogContextPrefix(manager.logContext().logPrefix(),
            manager.epoch())).logger(KafkaConsumerIngestionWorker.class);

        this.maxPollMs = factory.maxPollMs;
        this.manager = manager;

        synchronized (this) {
            this.initialOffsets = new HashMap<>(initialOffsets);
            this.state = IngestionWorkerState.UNINITIALIZED;
            this.consumer = factory.consumerFactory.apply(factory.configs);

            this.log.info("creating consumer");

            // The daemon thread starts before the constructor returns; if creating or starting it
            // fails, the consumer is closed and the error rethrown, so no consumer is left open.
            try {
                this.thread = ThreadUtils.createThreadFactory(factory.name + "-kafka-consumer-ingestion-worker-" +
                    manager.epoch(), true).newThread(this);

                this.thread.start();
            } catch (Exception e) {
                consumer.close();
                throw e;
            }
        }

        this.log.info("CREATED KafkaConsumerIngestionWorker with factory = " + factory);
    }


    @Override
    public Map<MetricName, ? extends Metric> getConsumerMetrics() {
        return consumer.metrics();
    }

    @Override
    public void beginShutdown() {
        // A second call returns before waking the consumer again.
        synchronized (this) {
            log.info("BEGINSHUTDOWN. state = " + state);
            if (state == IngestionWorkerState.SHUTTING_DOWN) {
                return;
            }
            this.state = IngestionWorkerState.SHUTTING_DOWN;
        }
        // Called outside the lock so the lock is not held while the worker thread blocks in poll;
        // wakeup makes the current or next poll throw WakeupException, which poll() swallows so
        // execute then sees SHUTTING_DOWN.
        consumer.wakeup();
    }

    @Override
    public void run() {
        log.info("starting thread.");
        Throwable exitException = null;
        try {
            // Any throwable from a step ends the loop and is reported to the manager; the consumer
            // is still closed.
            while (execute()) {
                // do nothing
            }
        } catch (Throwable e) {
            log.error("thread exiting with error", e);
            exitException = e;
        }

        try {
            // Close gets at most one minute, and its errors are only logged so
            // handleWorkerShutdownComplete below always runs.
            consumer.close(CloseOptions.timeout(Duration.ofMinutes(1)));
        } catch (Throwable e) {
            log.error("Error closing consumer", e);
        }

        // exitException is null after a normal shutdown.
        manager.handleWorkerShutdownComplete(exitException);
    }

    private boolean execute() throws Throwable {
        IngestionWorkerState curState;
        // Only the read is locked; the step runs without the lock so beginShutdown is never
        // blocked by a long poll.
        synchronized (this) {
            curState = this.state;
        }
        switch (curState) {
            case UNINITIALIZED:
                this.initialize();
                break;
            case OFFSET_OUT_OF_RANGE:
                reinitialize();
                break;
            case THROTTLED:
            case RUNNING:
                poll();
                break;
            case SHUTTING_DOWN:
                log.debug("entered SHUTTING_DOWN state.");
                return false;
            default:
                break;
        }
        return true;
    }

    void initialize() {
        log.info("initializing offsets: {}.", Ingester.offsetsToString(initialOffsets));
        // Partitions are assigned manually, without group rebalancing; {t-0: 42, t-1: empty} seeks
        // t-0 to offset 42 and t-1 to its earliest offset.
        consumer.assign(initialOffsets.keySet());
        var unInitializedPartitions = new HashSet<TopicPartition>();
        for (var entry : initialOffsets.entrySet()) {
            if (entry.getValue().isPresent()) {
                consumer.seek(entry.getKey(), entry.getValue().get());
            } else {
                unInitializedPartitions.add(entry.getKey());
            }
        }
        if (!unInitializedPartitions.isEmpty()) {
            consumer.seekToBeginning(unInitializedPartitions);
        }

        if (maybeTransition(IngestionWorkerState.RUNNING)) {
            log.info("entering RUNNING state.");
        }
    }


    /**
     * Returns true only when the state actually changes, so callers log, pause or resume once per
     * change; no transition leaves SHUTTING_DOWN.
     */
    synchronized boolean maybeTransition(IngestionWorkerState newState) {
        if (this.state == IngestionWorkerState.SHUTTING_DOWN) {
            return false;
        }
        if (this.state == newState) {
            return false;
        }
        this.state = newState;
        return true;
    }

    void reinitialize() {
        log.error("resetting offsets to the beginning for: {}",
            Ingester.findUniqueTopicNames(initialOffsets.keySet()));
        // Every assigned partition goes back to its earliest offset, not only the one whose offset
        // was invalid, so records from there are delivered again.
        consumer.seekToBeginning(initialOffsets.keySet());
        if (maybeTransition(IngestionWorkerState.RUNNING)) {
            log.info("re-entering RUNNING state.");
        }
    }

    void poll() throws Throwable {
        ConsumerRecords<byte[], byte[]> records;
        try {
            if (log.isTraceEnabled()) {
                log.trace("polling for {} ms", maxPollMs);
            }
            records = consumer.poll(Duration.ofMillis(maxPollMs));
            if (log.isTraceEnabled()) {
                log.trace("got {} records", records.count());
            }
        } catch (WakeupException e) {
            log.debug("Received wakeup exception");
            return;
        } catch (InterruptException e) {
            log.warn("interrupted", e);
            // Restores the interrupt flag and rethrows as a checked exception, which ends run()
            // with that error.
            Thread.currentThread().interrupt();
            throw new InterruptedException();
        } catch (InvalidOffsetException e) {
            log.error("Offset out of range error", e);
            // No records are handed over for this poll; the next execute step performs the reset.
            maybeTransition(IngestionWorkerState.OFFSET_OUT_OF_RANGE);
            return;
        }


        List<IngesterRecord> ingesterRecords;
        if (records.isEmpty()) {
            // An empty poll is still passed on, so a throttled worker keeps asking the manager and
            // resumes once it accepts again.
            ingesterRecords = List.of();
        } else {
            ingesterRecords = new ArrayList<>(records.count());
            records.forEach((it) -> {
                ingesterRecords.add(IngesterRecord.fromConsumerRecord(it));
            });
        }

        if (manager.handleRecords(ingesterRecords)) {
            if (maybeTransition(IngestionWorkerState.RUNNING)) {
                log.debug("re-entering RUNNING state.");
                // True only when leaving THROTTLED; pause and resume always cover all assigned
                // partitions.
                consumer.resume(initialOffsets.keySet());
            }
        } else {
            if (maybeTransition(IngestionWorkerState.THROTTLED)) {
                log.debug("throttling for {} ms.", maxPollMs);
                // Paused partitions return no records from later polls but keep their position, so
                // nothing is skipped on resume.
                consumer.pause(initialOffsets.keySet());
            }
        }
    }
}
