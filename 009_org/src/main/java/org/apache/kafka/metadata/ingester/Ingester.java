/*
 * Runs one ingestion worker at a time, each tied to an epoch, and forwards the records that worker
 * reads to a single handler. start begins stopping the current worker, creates a per-epoch
 * WorkerManager, has the factory build a worker around it and then makes that manager current; a
 * worker's records reach the handler only while its manager is still current. Each manager counts
 * records handed to the handler whose futures have not completed, and handleRecords returns false
 * once that count reaches the configured limit so the worker can pause. Workers stay registered by
 * epoch until they report shutdown complete, and close waits for all of them.
 */
package org.apache.kafka.metadata.ingester;

import io.confluent.shaded.org.slf4j.Logger;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BiConsumer;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.metadata.InternalTopicType;

/**
 * The Ingester consumes from some source, starting at a certain point, and
 * sends what it reads to an IngestionHandler.
 */
public final class Ingester implements AutoCloseable {
    /**
     * Per-epoch link between the ingester and one worker; object identity, not the epoch number,
     * decides whether it is current.
     */
    class WorkerManager implements IngestionWorkerManager {

        final long epoch;
        /**
         * Records this manager passed to the handler whose futures have not completed; each new
         * manager starts at zero.
         */
        final AtomicInteger outstandingRecords;

        WorkerManager(long epoch) {
            this.epoch = epoch;
            this.outstandingRecords = new AtomicInteger(0);
        }

        @Override
        public LogContext logContext() {
            return logContext;
        }

        @Override
        public long epoch() {
            return epoch;
        }

        @Override
        public boolean handleRecords(List<IngesterRecord> records) {
            if (!isCurrentWorker()) {
                log.debug("Ignoring {} records from previous epoch {}.", records.size(), epoch);
                return false;
            }


            // The completion handler's constructor adds the batch size before whenComplete
            // registers it, so the check below already counts this batch, and a future that is
            // already done subtracts it again at once.
            var future = handler.handle(epoch, records);
            future.whenComplete(new IngestionCompletionHandler(this, records.size()));
            // With a limit of 1000, 600 outstanding and a pending batch of 500, the count is 1100
            // and false is returned.
            return outstandingRecords.get() < maxOutstandingRecords;
        }


        @Override
        public void handleWorkerShutdownComplete(Throwable e) {
            // The throwable is not used; only this epoch's bookkeeping is removed.
            Ingester.this.handleWorkerShutdownComplete(this);
        }

        private boolean isCurrentWorker() {
            return Ingester.this.isCurrentWorker(this);
        }
    }

    public static class Builder {
        private LogContext logContext = null;
        private IngestionWorkerFactory workerFactory = null;
        private IngestionHandler handler = null;
        /**
         * A single batch can push the count past this cap, since the check comes after adding the
         * batch.
         */
        private int maxOutstandingRecords = 1000;
        private Metrics metrics = null;
        private InternalTopicType type = null;

        public Builder setMetrics(Metrics metrics) {
            this.metrics = metrics;
            return this;
        }

        public Builder setInternalTopicType(InternalTopicType type) {
            this.type = type;
            return this;
        }

        public Builder setLogContext(LogContext logContext) {
            this.logContext = logContext;
            return this;
        }

        public Builder setWorkerFactory(IngestionWorkerFactory workerFactory) {
            this.workerFactory = workerFactory;
            return this;
        }

        public Builder setHandler(IngestionHandler handler) {
            this.handler = handler;
            return this;
        }

        public Builder setMaxOutstandingRecords(int maxOutstandingRecords) {
            this.maxOutstandingRecords = maxOutstandingRecords;
            return this;
        }

        /**
         * Only the log context has a default; a missing worker factory, handler, metrics or topic
         * type fails with a RuntimeException.
         */
        public Ingester build() {
            if (logContext == null)
                logContext = new LogContext("[Ingester] ");

            if (workerFactory == null)
                throw new RuntimeException("You must set the IngestionWorkerFactory.");

            if (handler == null)
                throw new RuntimeException("You must set the IngestionHandler.");

            if (metrics == null)
                throw new RuntimeException("You must set the metrics.");

            if (type == null)
                throw new RuntimeException("You must set the internal topic type.");

            return new Ingester(logContext, workerFactory, handler, maxOutstandingRecords, metrics, type);
        }
    }


    /**
     * Sorts by topic name, then partition number, so log output is stable; {b-0: 5, a-1: empty,
     * a-0: 3} prints as [a-0: Optional[3], a-1: Optional.empty, b-0: Optional[5]].
     */
    static String offsetsToString(Map<TopicPartition, Optional<Long>> offsets) {
        TreeMap<TopicPartition, Optional<Long>> sortedOffsets = new TreeMap<TopicPartition, Optional<Long>>((a, b) -> {
            int result = a.topic().compareTo(b.topic());
            if (result != 0) {
                return result;
            }
            return Integer.compare(a.partition(), b.partition());
        });
        sortedOffsets.putAll(offsets);

        StringBuilder bld = new StringBuilder();
        bld.append("[");
        var prefix = "";
        for (var entry : sortedOffsets.entrySet()) {
            bld.append(prefix);
            prefix = ", ";
            bld.append(entry.getKey()).append(": ").append(entry.getValue());
        }
        bld.append("]");
        return bld.toString();
    }

    /**
     * Returns each topic once, in HashSet order.
     */
    static Collection<String> findUniqueTopicNames(Collection<TopicPartition> partitions) {
        Set<String> topicNames = new HashSet<>();

        partitions.forEach(partition -> {
            topicNames.add(partition.topic());
        });

        return topicNames;
    }


    /**
     * Counts a batch as outstanding when created and uncounts it when the handler's future
     * completes, with or without an error.
     */
    static class IngestionCompletionHandler implements BiConsumer<Void, Throwable> {
        private final WorkerManager workerManager;
        private final int numRecords;

        IngestionCompletionHandler(WorkerManager workerManager, int numRecords) {
            this.workerManager = workerManager;
            this.numRecords = numRecords;
            this.workerManager.outstandingRecords.getAndAdd(this.numRecords);
        }

        @Override
        public void accept(Void v, Throwable t) {
            workerManager.outstandingRecords.getAndAdd(-numRecords);
        }
    }

    private final LogContext logContext;
    private final Logger log;
    private final IngestionWorkerFactory workerFactory;
    private final IngestionHandler handler;
    private final int maxOutstandingRecords;
    /**
     * Workers by epoch that have been created but have not reported shutdown complete, including
     * ones already told to stop; close waits for this to drain.
     */
    private final Map<Long, IngestionWorker> unclosedWorkers;
    private final Map<Long, IngestionWorkerMetrics> unclosedWorkerMetric;
    private boolean closed;
    /**
     * Volatile because worker threads read it through isCurrentWorker without taking the ingester
     * lock; null when no worker is current.
     */
    private volatile WorkerManager workerManager;
    private Metrics metrics;
    private InternalTopicType type;

    private boolean isCurrentWorker(WorkerManager state) {
        return this.workerManager == state;
    }

    /**
     * Synchronized with start and close; notifyAll wakes a close that is waiting for the map to
     * empty.
     */
    private synchronized void handleWorkerShutdownComplete(WorkerManager state) {
        unclosedWorkers.remove(state.epoch);
        unclosedWorkerMetric.remove(state.epoch);
        notifyAll();
    }

    private Ingester(LogContext logContext,
            IngestionWorkerFactory workerFactory,
            IngestionHandler handler,
            int maxOutstandingRecords,
            Metrics metrics,
            InternalTopicType type) {
        this.logContext = logContext;
        this.log = logContext.logger(Ingester.class);
        this.workerFactory = workerFactory;
        this.handler = handler;
        this.maxOutstandingRecords = maxOutstandingRecords;
        this.metrics = metrics;
        this.type = type;
        synchronized (this) {
            this.log.info("starting ingester");
            this.unclosedWorkers = new HashMap<>();
            this.unclosedWorkerMetric = new HashMap<>();
            this.closed = false;
            this.workerManager = null;
        }
    }

    @Override
    public synchronized void close() throws InterruptedException {
        log.info("shutting down ingester. state: " + closed);
        if (closed) {
            return; // Preserve idempotence of close()
        }
        closed = true;
        maybeBeginWorkerShutdown("we are closing the ingester");
        while (!unclosedWorkers.isEmpty()) {
            this.wait(500L);
        }
    }

    public synchronized void start(long epoch, Map<TopicPartition, Optional<Long>> offsets) {
        log.info("try to start ingester, epoch: " + epoch + " offsets:" + offsets);
        if (closed) {
            throw new RuntimeException("Cannot start a new ingestion " +
                "epoch, because the ingester is closed.");
        }
        // Only the current epoch is rejected; any other epoch, lower or higher, replaces the
        // running worker.
        if (this.workerManager != null) {
            if (this.workerManager.epoch == epoch) {
                throw new RuntimeException("Cannot start a new epoch " +
                    epoch + " because that is the same as the current epoch.");
            }
        }
        // Stopping the old worker is only begun here; it may still be shutting down while the new
        // one runs.
        this.maybeBeginWorkerShutdown("we are starting epoch " +
            epoch);

        var newWorkerManager = new WorkerManager(epoch);
        var worker = workerFactory.create(newWorkerManager, offsets);
        var workerMetrics = new IngestionWorkerMetrics(metrics, type, worker);
        // Registered before it becomes current; if create or the metrics constructor throws, the
        // old worker has already been told to stop and no manager is current.
        unclosedWorkers.put(epoch, worker);
        unclosedWorkerMetric.put(epoch, workerMetrics);
        // From here on this manager's handleRecords calls reach the handler, while the previous
        // manager's calls are ignored.
        this.workerManager = newWorkerManager;
        log.info("start ingestion worker at epoch {} with offsets {}",
            epoch, offsetsToString(offsets));
    }

    /**
     * Does not wait for the worker to stop: it begins the shutdown, closes the worker's metrics
     * and clears the current manager, and the worker stays in unclosedWorkers until it reports
     * completion.
     */
    private synchronized void maybeBeginWorkerShutdown(String reason) {
        if (workerManager != null) {
            var worker = unclosedWorkers.get(this.workerManager.epoch);
            var workerMetric = unclosedWorkerMetric.get(this.workerManager.epoch);
            if (worker != null) {
                log.info("Stopping ingestion worker at epoch {} because {}.",
                    workerManager.epoch, reason);
                worker.beginShutdown();
            } else {
                log.info("Found no ingestion worker to stop at " +
                    "epoch {} because {}.", workerManager.epoch, reason);
            }

            if (workerMetric != null) {
                workerMetric.close();
            }
            this.workerManager = null;
        } else {
            log.debug("No need to stop because {}. There is no " +
                "current ingestion worker.", reason);
        }
    }
}
