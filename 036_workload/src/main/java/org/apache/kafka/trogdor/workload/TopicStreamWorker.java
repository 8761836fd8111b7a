/*
 * Drives a topic-creation load test: start() builds a StreamTopics task and submits it to a
 * two-thread scheduler, whose loop keeps sending batches of createTopics requests through one
 * admin client until running turns false. Each batch mixes names picked at random from the
 * cluster's existing topics with freshly named topics, in the share the spec asks for. Per-topic
 * completions feed a shared histogram and counters, which a StatusUpdater on the same scheduler
 * publishes every five seconds and once more when the loop ends. stop() clears running, completes
 * the done future and waits for the scheduler to drain before dropping its references.
 */
package org.apache.kafka.trogdor.workload;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.CreateTopicsResult;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.KafkaFuture;
import org.apache.kafka.common.errors.TopicExistsException;
import org.apache.kafka.common.internals.KafkaFutureImpl;
import org.apache.kafka.common.utils.ThreadUtils;
import org.apache.kafka.trogdor.common.JsonUtil;
import org.apache.kafka.trogdor.common.Platform;
import org.apache.kafka.trogdor.common.WorkerUtils;
import org.apache.kafka.trogdor.task.TaskWorker;
import org.apache.kafka.trogdor.task.WorkerStatusTracker;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TopicStreamWorker implements TaskWorker {
    private static final Logger log = LoggerFactory.getLogger(TopicStreamWorker.class);

    private final TopicStreamSpec spec;
    /**
     * Guards the start/stop lifecycle through compareAndSet and is also the flag the StreamTopics
     * loop polls; clearing it is what ends the batch loop.
     */
    private final AtomicBoolean running = new AtomicBoolean(false);
    /**
     * Set in start() and nulled in stop(); the inner StreamTopics and StatusUpdater reach these
     * through the outer instance, so they are only usable between those two calls.
     */
    private ScheduledExecutorService executor;
    private WorkerStatusTracker status;
    private KafkaFutureImpl<String> doneFuture;

    public TopicStreamWorker(String id, TopicStreamSpec spec) {
        this.spec = spec;
    }

    @Override
    public void start(Platform platform, WorkerStatusTracker status,
                      KafkaFutureImpl<String> haltFuture) {
        // A second start() without an intervening stop() fails here before a second executor or
        // admin client is built.
        if (!running.compareAndSet(false, true)) {
            throw new IllegalStateException("TopicStreamWorker is already running.");
        }
        this.status = status;
        this.doneFuture = haltFuture;
        // Two threads: one is held by the StreamTopics loop for its whole run, leaving the other
        // for the periodic StatusUpdater.
        this.executor = Executors.newScheduledThreadPool(2,
            ThreadUtils.createThreadFactory("TopicStreamWorkerThread%d", false));
        // The StreamTopics constructor runs here on the caller's thread, so creating the admin
        // client and listing the cluster's topics happen before start() returns; only call() runs
        // on the pool.
        executor.submit(new StreamTopics());
    }

    /**
     * One instance serves every topic future of a batch: the start instant is taken once when the
     * batch is sent, so each topic's recorded duration is measured from the batch request.
     */
    private static class CreateTopicsCallback {
        private final StreamTopics streamTopics;
        private final Instant start;

        CreateTopicsCallback(StreamTopics streamTopics, Instant start) {
            this.start = start;
            this.streamTopics = streamTopics;
            // Counted once per createTopicsRequest call, that is per batch, while successfulTopics
            // grows once per topic; with a batch of 10, a fully successful batch adds 1 to
            // totalSent and 10 to successfulTopics.
            this.streamTopics.totalSent.getAndIncrement();
        }

        public void onCompletion(Void result, Throwable exception) {
            Duration duration = Duration.between(start, Instant.now());
            if (exception == null) {
                streamTopics.topicDuration(duration.toMillis());
                streamTopics.successfulTopics.getAndIncrement();
            } else {
                // TopicExistsException is expected when using existing topics
                if (exception.getCause() != null && exception.getCause() instanceof TopicExistsException) {
                    streamTopics.topicDuration(duration.toMillis());
                    streamTopics.successfulTopics.getAndIncrement();
                    log.debug("Topic already exists (expected for existing topics): {}", exception.getMessage());
                } else {
                    // Thrown so the lambda in createTopicsRequest fails that topic's future, which
                    // fails the batch future and then the run's combined future.
                    throw new RuntimeException(exception);
                }
            }
        }
    }

    public class StreamTopics implements Callable<Void> {
        private final Histogram histogram;
        private final Future<?> statusUpdaterFuture;
        private final Admin adminClient;
        private final AtomicLong successfulTopics;
        private final AtomicLong totalSent;
        private final List<String> existingTopics;
        private final Random random;

        /**
         * The status updater is scheduled last, once the histogram and counters it reads exist,
         * with its first run five seconds out.
         */
        StreamTopics() {

            this.adminClient = WorkerUtils.createAdminClient(
                spec.bootstrapServers(),
                spec.commonClientConf(),
                spec.adminClientConf());

            this.histogram = new Histogram(60000);
            this.successfulTopics = new AtomicLong();
            this.totalSent = new AtomicLong();
            this.random = new Random();
            this.existingTopics = fetchExistingTopics();
            this.statusUpdaterFuture = executor.scheduleWithFixedDelay(
                new StatusUpdater(histogram, successfulTopics, totalSent),
                5, 5, TimeUnit.SECONDS
            );
        }

        private List<String> fetchExistingTopics() {
            // With no existing-topic share requested, the cluster is not queried at all.
            if (spec.existingTopicPercentage() <= 0.0) {
                return Collections.emptyList();
            }
            
            try {
                // Listed once; topics created later in the run, including this worker's own, never
                // join the pool.
                Set<String> topicNames = adminClient.listTopics().names().get();
                List<String> topics = new ArrayList<>(topicNames);
                log.info("Found {} existing topics in cluster for topic selection", topics.size());
                return topics;
            } catch (Exception e) {
                // A listing failure is not fatal: the empty list makes call() clamp every batch to
                // all-new topics.
                log.warn("Failed to fetch existing topics, will create all new topics: {}", e.getMessage());
                return Collections.emptyList();
            }
        }

        @Override
        public Void call() throws Exception {
            // Starts as an already-completed future so the first allOf has something to combine
            // with; each batch is folded in, so this completes only when every batch sent so far
            // has.
            KafkaFuture<Void> allTopicFutures = KafkaFuture.completedFuture(null);
            
            try {
                long batchIdentifier = 0L;
                Collection<NewTopic> batch = new ArrayList<>();
                
                while (running.get()) {
                    // Worked example: batch size 10 and share 0.25 give round(2.5) = 3 existing
                    // and 7 new topics per batch.
                    int existingTopicCount = (int) Math.round(spec.topicBatchSize() * spec.existingTopicPercentage());
                    int newTopicCount = (int)spec.topicBatchSize() - existingTopicCount;
                    
                    log.debug("Preparing batch {} with {} existing topics and {} new topics", 
                        batchIdentifier + 1, existingTopicCount, newTopicCount);
                    
                    // Check if we have enough existing topics if we need them
                    if (existingTopicCount > 0 && existingTopics.size() < existingTopicCount) {
                        log.warn("Requested {} existing topics but only {} available. Using all available existing topics.", 
                            existingTopicCount, existingTopics.size());
                        // In that example, with only 2 names in the pool, the batch becomes 2
                        // existing and 8 new, keeping the batch size constant.
                        existingTopicCount = existingTopics.size();
                        newTopicCount = (int)spec.topicBatchSize() - existingTopicCount;
                    }
                    
                    // Select existing topics from the cluster
                    for (int i = 0; i < existingTopicCount; i++) {
                        // Picked with replacement, so one name can appear more than once in a
                        // batch, and the same names recur across batches.
                        String existingTopicName = existingTopics.get(random.nextInt(existingTopics.size()));
                        // Partition count and replication factor are fixed at one for reused
                        // names; a TopicExistsException for them is counted as success by
                        // CreateTopicsCallback.
                        batch.add(new NewTopic(existingTopicName, 1, (short) 1));
                        log.debug("Adding existing topic '{}' to batch {}", existingTopicName, batchIdentifier + 1);
                    }
                    
                    // Create new topics for the remaining slots
                    for (int topicIdentifier = 0; topicIdentifier < newTopicCount; topicIdentifier++) {
                        // Names join the slot and batch counters, e.g. prefix "t", slot 3, batch 0
                        // gives "t-3-batch_0"; the batch counter keeps names distinct across
                        // iterations.
                        String name = String.format("%s-%d-batch_%d", spec.topicPrefix(), topicIdentifier, batchIdentifier);
                        batch.add(spec.partitionsSpec().newTopic(name));
                        log.debug("Adding new topic '{}' to batch {}", name, batchIdentifier + 1);
                    }
                    
                    // Add the topic creation request to futures
                    KafkaFuture<Void> newTopicFuture = createTopicsRequest(batch);
                    // A new list per batch, so the collection just passed to createTopics is never
                    // modified afterwards.
                    batch = new ArrayList<>();
                    allTopicFutures = KafkaFuture.allOf(allTopicFutures, newTopicFuture);
                    // Paces batch sends; the loop sees a cleared running flag only once this
                    // returns.
                    spec.throughputGenerator().throttle();
                    batchIdentifier++;
                }
                
                // Wait for all topic operations to complete
                allTopicFutures.get(spec.durationMs(), TimeUnit.MILLISECONDS);
                
            } catch (Exception e) {
                WorkerUtils.abort(log, "StreamTopics", e, doneFuture);
            } finally {
                // Cancelled without interrupting, then one last update is published directly so
                // the final counts appear even if no periodic run fired.
                statusUpdaterFuture.cancel(false);
                adminClient.close();
                new StatusUpdater(histogram, successfulTopics, totalSent).update();
            }
            
            doneFuture.complete("");
            return null;
        }

        /**
         * The returned future completes once every topic in the request has passed through the
         * callback; if a topic's callback throws, it completes exceptionally with that topic's
         * admin exception.
         */
        public KafkaFuture<Void> createTopicsRequest(final Collection<NewTopic> topics) {

            KafkaFuture<Void> batchTopicFutures = KafkaFuture.completedFuture(null);
            CreateTopicsCallback callback = new CreateTopicsCallback(this, Instant.now());
            CreateTopicsResult result = adminClient.createTopics(topics);

            for (KafkaFuture<Void> future : result.values().values()) {
                KafkaFutureImpl<Void> topicFuture = new KafkaFutureImpl<>();
                future.whenComplete((value, exception) -> {
                    try {
                        callback.onCompletion(value, exception);
                        topicFuture.complete(null);
                    } catch (RuntimeException e) {
                        topicFuture.completeExceptionally(exception);
                    }
                });
                batchTopicFutures = KafkaFuture.allOf(batchTopicFutures, topicFuture);
            }
            return batchTopicFutures;
        }

        void topicDuration(long durationMs) {
            histogram.add(durationMs);
        }
    }

    /**
     * Reads the same histogram and counter objects StreamTopics writes; run() is the periodic
     * entry point and update() the direct one used when the loop ends.
     */
    public class StatusUpdater implements Runnable {
        private final Histogram histogram;
        private final AtomicLong successfulTopics;
        private final AtomicLong totalSent;

        StatusUpdater(Histogram histogram, AtomicLong successfulTopics, AtomicLong totalSent) {
            this.histogram = histogram;
            this.successfulTopics = successfulTopics;
            this.totalSent = totalSent;
        }

        @Override
        public void run() {
            try {
                update();
            } catch (Exception e) {
                // Failures go to WorkerUtils.abort instead of escaping, since an exception
                // escaping a fixed-delay task stops all its later runs.
                WorkerUtils.abort(log, "StatusUpdater", e, doneFuture);
            }
        }

        StatusData update() {
            // Summarizes the durations recorded so far at the percentiles below.
            Histogram.Summary summary = histogram.summarize(StatusData.PERCENTILES);

            StatusData statusData = new StatusData(
                totalSent.get(),
                summary.average(),
                summary.percentiles().get(0).value(),
                summary.percentiles().get(1).value(),
                summary.percentiles().get(2).value(),
                successfulTopics.get()
            );

            // Serialized through StatusData's JsonProperty annotations into a JSON tree for the
            // status tracker.
            status.update(JsonUtil.JSON_SERDE.valueToTree(statusData));
            return statusData;
        }
    }

    /**
     * Immutable status snapshot; the JsonCreator constructor lets it be read back from the same
     * field names.
     */
    public static class StatusData {
        /**
         * Order matters: update() maps indexes 0, 1 and 2 to the p50, p95 and p99 fields.
         */
        static final float[] PERCENTILES = {0.5f, 0.95f, 0.99f};

        @JsonProperty private final long totalSent;
        @JsonProperty private final float averageLatencyMs;
        @JsonProperty private final int p50LatencyMs;
        @JsonProperty private final int p95LatencyMs;
        @JsonProperty private final int p99LatencyMs;
        @JsonProperty private final long successfulTopics;

        @JsonCreator
        StatusData(
            @JsonProperty("totalSent") long totalSent,
            @JsonProperty("averageLatencyMs") float averageLatencyMs,
            @JsonProperty("p50LatencyMs") int p50latencyMs,
            @JsonProperty("p95LatencyMs") int p95latencyMs,
            @JsonProperty("p99LatencyMs") int p99latencyMs,
            @JsonProperty("successfulTopics") long successfulTopics) {
            this.totalSent = totalSent;
            this.averageLatencyMs = averageLatencyMs;
            this.p50LatencyMs = p50latencyMs;
            this.p95LatencyMs = p95latencyMs;
            this.p99LatencyMs = p99latencyMs;
            this.successfulTopics = successfulTopics;
        }
    }

    @Override
    public void stop(Platform platform) throws Exception {
        // Only the first stop() after a start() proceeds; clearing running here is what lets the
        // StreamTopics loop exit.
        if (!running.compareAndSet(true, false)) {
            throw new IllegalStateException("TopicStreamWorker is not running.");
        }
        // Completed before shutdown, so anything waiting on the done future is released before the
        // streaming thread finishes.
        doneFuture.complete("");
        // Cancels the status updater without interrupting the streaming thread, and waits for that
        // thread to end its throttle wait, await its last batch and publish the final status
        // before the fields below are cleared.
        executor.shutdown();
        executor.awaitTermination(1, TimeUnit.DAYS);
        // Dropped only after termination, because call() and StatusUpdater.update() still
        // dereference status and doneFuture until then.
        executor = null;
        status = null;
        doneFuture = null;
    }
}
