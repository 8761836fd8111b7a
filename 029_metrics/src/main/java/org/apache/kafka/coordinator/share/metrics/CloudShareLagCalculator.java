/*
 * Periodically computes, for each share group and partition, how far the partition's latest offset
 * is ahead of the group's recorded progress, and hands the result to ShareLagMetrics. start()
 * schedules emitShareLag every emitIntervalMs. Each run reads state summaries from the
 * ShareCoordinator, resolves topic IDs to names (tenant-prefixed per group) and drops idle
 * partitions. It then looks up latest offsets and writes lags into the shared shareLags map from
 * offset callbacks, then prunes entries for partitions that did not produce a lag. The whole chain
 * is bounded by a jittered timeout on a second scheduler, and the final update to the metrics is
 * serialized with close() on this object's monitor.
 */
package org.apache.kafka.coordinator.share.metrics;

import io.confluent.kafka.common.utils.Interner;
import io.confluent.kafka.multitenant.TenantUtils;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.coordinator.share.ReadShareGroupStateSummariesResult;
import org.apache.kafka.coordinator.share.ShareCoordinator;
import org.apache.kafka.metadata.MetadataCache;
import org.apache.kafka.server.common.ShareVersion;
import org.apache.kafka.server.util.KafkaScheduler;
import org.apache.kafka.server.util.PartitionMetadataClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The CloudShareLagCalculator is responsible for calculating the lag for all the share-partitions
 * of the share groups which are served by the Share Coordinator.
 * <p>
 * The lag of a share partition is measured as `latest offset - start offset - delivery complete count`.
 * Share partitions whose start offset or delivery complete count is -1 are skipped and counted as failed,
 * and share partitions which have not been updated within the idle emit duration are filtered out.
 * <p>
 * This class reads the state summaries from the Share Coordinator, fetches the latest offsets of the
 * share partitions and writes the calculated share lag using {@link ShareLagMetrics}.
 * The lag is emitted per share group and share partition every emit interval.
 * <p>
 * There is a timeout mechanism on top of metrics update to ensure that we don't get stuck at any point.
 */
public class CloudShareLagCalculator {
    /**
     * Used as both the initial delay and the period of the emit task; boxed, so a null value fails
     * when unboxed in start().
     */
    private final Long emitIntervalMs;
    /**
     * Base of each run's timeout; withTimeout adds 0 to 99 ms of jitter. Boxed, so a null value
     * fails when unboxed in withTimeout.
     */
    private final Long timeoutMs;
    /**
     * Must be true, together with a share.version feature level that supports share groups, for
     * any lag to be computed.
     */
    private final boolean isShareGroupRollOutReady;
    private final ShareCoordinator shareCoordinator;
    private final PartitionMetadataClient<CompletableFuture<PartitionMetadataClient.OffsetResponse>> partitionMetadataClient;
    private final ShareLagMetrics<ShareLagCalculatorSummary, TopicPartition> shareLagMetrics;
    private final Time time;
    private final KafkaScheduler shareLagTaskScheduler;
    private final KafkaScheduler timeoutTaskScheduler;
    /**
     * Group id to partition to last computed lag, kept across runs. It is a ConcurrentHashMap
     * because offset callbacks write to it from whatever thread completes them. Entries leave only
     * through expireSharePartitions or cleanup.
     */
    private final Map<String, Map<TopicPartition, Long>> shareLags;
    private final MetadataCache metadataCache;
    /**
     * A partition whose lastUpdatedTimestamp is more than this many seconds old is skipped for
     * that run and reported as expired.
     */
    private final long idleEmitDurationSeconds;
    /**
     * Only used to pick the timeout jitter.
     */
    private final Random random;

    // Monotonically increasing number of runs to help with debugging
    private final AtomicLong run = new AtomicLong(0);

    // Set on close so that late offset callbacks do not update the closed metrics.
    private volatile boolean closed = false;

    private static final Logger LOG = LoggerFactory.getLogger(CloudShareLagCalculator.class);

    /**
     * Static, so every calculator instance interns topic names and partitions through the same two
     * pools, via internString and internTopicPartition.
     */
    private static final Interner<String> STRING_INTERNER = new Interner<>();
    private static final Interner<TopicPartition> TOPIC_PARTITION_INTERNER = new Interner<>();

    /**
     * Builds two single-thread daemon schedulers, so timeout tasks run on a different thread from
     * the periodic emit task.
     */
    public CloudShareLagCalculator(Long emitIntervalMs,
                                   Long timeoutMs,
                                   boolean isShareGroupRollOutReady,
                                   ShareCoordinator shareCoordinator,
                                   PartitionMetadataClient<CompletableFuture<PartitionMetadataClient.OffsetResponse>> partitionMetadataClient,
                                   ShareLagMetrics<ShareLagCalculatorSummary, TopicPartition> shareLagMetrics,
                                   Time time,
                                   MetadataCache metadataCache,
                                   long idleEmitDurationSeconds) {
        this(emitIntervalMs,
            timeoutMs,
            isShareGroupRollOutReady,
            shareCoordinator,
            partitionMetadataClient,
            shareLagMetrics,
            time,
            new KafkaScheduler(
                1,
                true /* daemon */,
                "share-lag-calculator-v2-scheduler-",
                false /* disableInstanceName */
            ),
            new KafkaScheduler(
                1,
                true /* daemon */,
                "share-lag-timeout-v2-scheduler-",
                false /* disableInstanceName */
            ),
            metadataCache,
            idleEmitDurationSeconds
        );
    }

    /**
     * Takes the schedulers as arguments. Null schedulers or a null metadataCache are rejected with
     * IllegalArgumentException; the other arguments are not checked here.
     */
    @SuppressWarnings("ParameterNumber")
    CloudShareLagCalculator(Long emitIntervalMs,
                            Long timeoutMs,
                            boolean isShareGroupRollOutReady,
                            ShareCoordinator shareCoordinator,
                            PartitionMetadataClient<CompletableFuture<PartitionMetadataClient.OffsetResponse>> partitionMetadataClient,
                            ShareLagMetrics<ShareLagCalculatorSummary, TopicPartition> shareLagMetrics,
                            Time time,
                            KafkaScheduler shareLagTaskScheduler,
                            KafkaScheduler timeoutTaskScheduler,
                            MetadataCache metadataCache,
                            long idleEmitDurationSeconds) {
        this.emitIntervalMs = emitIntervalMs;
        this.timeoutMs = timeoutMs;
        this.isShareGroupRollOutReady = isShareGroupRollOutReady;
        this.shareLagMetrics = shareLagMetrics;
        this.shareCoordinator = shareCoordinator;
        this.partitionMetadataClient = partitionMetadataClient;
        // Created per instance, so lags never carry over between calculators.
        this.shareLags = new ConcurrentHashMap<>();
        this.time = time;
        if (shareLagTaskScheduler == null) {
            throw new IllegalArgumentException("shareLagTaskScheduler should not be null");
        }
        this.shareLagTaskScheduler = shareLagTaskScheduler;
        if (timeoutTaskScheduler == null) {
            throw new IllegalArgumentException("timeoutTaskScheduler should not be null");
        }
        this.timeoutTaskScheduler = timeoutTaskScheduler;
        if (metadataCache == null) {
            throw new IllegalArgumentException("metadataCache should not be null");
        }
        this.metadataCache = metadataCache;
        this.idleEmitDurationSeconds = idleEmitDurationSeconds;

        // Seeded from the injected clock, so with a fixed mocked Time the jitter sequence is
        // repeatable.
        this.random = new Random(time.milliseconds());
    }

    /**
     * Clears closed so a calculator can be restarted after close(), starts each scheduler only if
     * it is not already running, and schedules the first emit one full interval after start.
     */
    public void start() {
        LOG.info("Share lag calculator V2 starting up.");
        closed = false;
        if (!shareLagTaskScheduler.isStarted()) {
            shareLagTaskScheduler.startup();
        }
        if (!timeoutTaskScheduler.isStarted()) {
            timeoutTaskScheduler.startup();
        }
        shareLagTaskScheduler.schedule("emit-share-lag-v2", this::emitShareLag, emitIntervalMs, emitIntervalMs);
    }

    /**
     * Setting closed before anything else makes any run that completes during shutdown skip its
     * metrics update.
     */
    public void close() throws InterruptedException {
        LOG.info("Share lag calculator V2 shutting down.");
        // Metrics are closed after the schedulers are stopped.
        closed = true;
        if (shareLagTaskScheduler.isStarted()) {
            shareLagTaskScheduler.shutdown();
        }
        if (timeoutTaskScheduler.isStarted()) {
            timeoutTaskScheduler.shutdown();
        }
        // Uses the same monitor as the update in emitShareLag, so the metrics are never closed in
        // the middle of an update. Once this lock is held, later completions see closed and
        // return.
        synchronized (this) {
            Utils.closeQuietly(shareLagMetrics, "share lag metrics V2", LOG);
        }
        LOG.info("Share lag calculator V2 shutdown complete.");
    }

    /**
     * Runs on the emit scheduler thread and returns without waiting; the completion callback runs
     * on whichever thread finishes the chain or on the timeout thread. While share groups are
     * disabled, each tick clears the stored lags and closes the metrics instead.
     */
    public void emitShareLag() {
        if (!isShareGroupEnabled()) {
            cleanup();
            return;
        }

        // The run number ties together all log lines of one run, including late callbacks.
        long currentRun = run.incrementAndGet();
        this.shareLagMetrics.setup();
        LOG.debug("Run {}: Share groups are enabled, calculating lags (V2)", currentRun);
        long startTime = time.hiResClockMs();
        // An error here is either the TimeoutException from handleTimeout or the RuntimeException
        // from fetchOffsetsAndRecordLag. In both cases the metrics are not updated this run,
        // although offset callbacks may already have written into shareLags.
        withTimeout(currentRun, fetchOffsetsAndRecordLag(currentRun))
            .whenComplete(((result, error) -> {
                if (error != null) {
                    LOG.warn("Run {}: Could not fetch offsets and record share lag (V2).", currentRun, error);
                } else {
                    // Measured from just before the chain started, so it covers reading summaries,
                    // awaiting offsets and expiry.
                    ShareLagCalculatorSummary summary = result.executionTime(time.hiResClockMs() - startTime)
                        .build();
                    synchronized (this) {
                        // Checked under the lock so a run finishing after close() never touches
                        // the closed metrics.
                        if (closed) {
                            return;
                        }
                        this.shareLagMetrics.update(summary, this.shareLags);
                    }
                    LOG.info("Run {}: Updated lag for {} metrics, {} share partitions failed due to errors, and {} share partitions expired (V2).",
                        currentRun, summary.metricsSize(), summary.failedSharePartitionsSize(), summary.expiredSharePartitionsSize());
                }
            }));
    }

    /**
     * Immutable per-run snapshot of failure, expiry and size counts, passed to
     * ShareLagMetrics.update together with shareLags.
     */
    static class ShareLagCalculatorSummary {
        private final int failedSharePartitionsSize;
        private final int expiredSharePartitionsSize;
        private final long metricsSize;
        private final long executionTime;
        private final Map<String, Set<TopicPartition>> expiredSharePartitions;

        /**
         * Fields default to 0 or null; fetchOffsetsAndRecordLag sets the counts and expired map,
         * and emitShareLag adds executionTime before build().
         */
        static class Builder {
            private int failedSharePartitionsSize;
            private int expiredSharePartitionsSize;
            private long metricsSize;
            private long executionTime;
            private Map<String, Set<TopicPartition>> expiredSharePartitions;

            public Builder failedSharePartitionsSize(final int failedSharePartitionsSize) {
                this.failedSharePartitionsSize = failedSharePartitionsSize;
                return this;
            }

            public Builder expiredSharePartitionsSize(final int expiredSharePartitionsSize) {
                this.expiredSharePartitionsSize = expiredSharePartitionsSize;
                return this;
            }

            public Builder metricsSize(final long metricsSize) {
                this.metricsSize = metricsSize;
                return this;
            }

            public Builder executionTime(final long executionTime) {
                this.executionTime = executionTime;
                return this;
            }

            public Builder expiredSharePartitions(final Map<String, Set<TopicPartition>> expiredSharePartitions) {
                this.expiredSharePartitions = expiredSharePartitions;
                return this;
            }

            public ShareLagCalculatorSummary build() {
                return new ShareLagCalculatorSummary(
                    failedSharePartitionsSize,
                    expiredSharePartitionsSize,
                    metricsSize,
                    executionTime,
                    expiredSharePartitions
                );
            }
        }

        private ShareLagCalculatorSummary(
            int failedSharePartitionsSize,
            int expiredSharePartitionsSize,
            long metricsSize,
            long executionTime,
            Map<String, Set<TopicPartition>> expiredSharePartitions
        ) {
            this.failedSharePartitionsSize = failedSharePartitionsSize;
            this.expiredSharePartitionsSize = expiredSharePartitionsSize;
            this.metricsSize = metricsSize;
            this.executionTime = executionTime;
            // A null map becomes an empty map, so readers of expiredSharePartitions need no null
            // check.
            this.expiredSharePartitions = expiredSharePartitions != null ? expiredSharePartitions : Map.of();
        }

        public int failedSharePartitionsSize() {
            return failedSharePartitionsSize;
        }

        public int expiredSharePartitionsSize() {
            return expiredSharePartitionsSize;
        }

        public long metricsSize() {
            return metricsSize;
        }

        public long executionTime() {
            return executionTime;
        }

        public Map<String, Set<TopicPartition>> expiredSharePartitions() {
            return expiredSharePartitions;
        }
    }

    /**
     * Derives a tenant prefix from the group id. If there is one, the prefixed and interned topic
     * name is returned, so lags of different tenants' same-named topics stay apart; otherwise the
     * name is returned unchanged.
     */
    static String maybePrefixTopicNameWithTenantFunction(String groupId, String topicName) {
        String prefix = TenantUtils.extractTenantPrefix(groupId, true);
        if (prefix != null) {
            return internString(TenantUtils.prefixTopicNameWithTenant(prefix, topicName));
        }
        return topicName;
    }

    /**
     * Called once on the timeout thread. The log line appears only if this call is the one that
     * completes result, which is not the case when the chain already finished.
     */
    void handleTimeout(long currentRun, CompletableFuture<?> future, CompletableFuture<?> result) {
        // With timeoutMs 5000 the message reads "Timeout after 5000 MILLISECONDS".
        if (result.completeExceptionally(new TimeoutException("Timeout after " + timeoutMs + " "
            + TimeUnit.MILLISECONDS))) {
            LOG.info("Run {}: Share lag calculation V2 timed out after {} ms.", currentRun, timeoutMs);
        }
        // Cancelling a CompletableFuture only completes that one stage with a
        // CancellationException. The upstream reads and offset callbacks keep running and can
        // still write into shareLags.
        future.cancel(true);
    }

    /**
     * Returns the live map, not a copy.
     */
    Map<String, Map<TopicPartition, Long>> shareLags() {
        return shareLags;
    }

    <T> CompletableFuture<T> withTimeout(long currentRun, CompletableFuture<T> future) {
        // Wraps future in a separate result, so the caller sees whichever comes first: the
        // future's outcome or a timeout.
        CompletableFuture<T> result = new CompletableFuture<>();
        // nextInt(0, 100) yields 0 to 99. For example, with timeoutMs 5000 the timeout fires after
        // 5000 to 5099 ms.
        long timeoutWithJitter = timeoutMs + random.nextInt(0, 100);
        // A period of 0 makes this a single delayed run rather than a repeating task.
        ScheduledFuture<?> cancelAfterTimeoutTask = timeoutTaskScheduler.schedule(
            "timeout task",
            () -> handleTimeout(currentRun, future, result),
            timeoutWithJitter, // timeout plus a random jitter of up to 100 ms
            0
        );
        // Runs immediately on the calling thread if the future is already done. Cancelling the
        // pending timeout task without interrupting stops it if it has not fired yet. If
        // handleTimeout already completed result, the complete calls below return false and
        // nothing is logged.
        future.whenComplete((value, throwable) -> {
            cancelAfterTimeoutTask.cancel(false);
            if (throwable == null) {
                if (result.complete(value)) {
                    LOG.debug("Run {}: Original future completed successfully before timeout (V2).", currentRun);
                }
            } else {
                if (result.completeExceptionally(throwable)) {
                    LOG.debug("Run {}: Original future failed before timeout (V2).", currentRun);
                }
            }
        });
        return result;
    }

    /**
     * Called on every tick while share groups are disabled. Stored lags are dropped, so
     * re-enabling starts from an empty map. A failure while closing the metrics is only logged at
     * debug level.
     */
    void cleanup() {
        LOG.debug("Share groups are not enabled. Closing the metrics and skipping share lag calculation (V2).");
        try {
            this.shareLags.clear();
            this.shareLagMetrics.close();
        } catch (Exception e) {
            LOG.debug("Error while closing share lag metrics V2.", e);
        }
    }

    @SuppressWarnings("NPathComplexity")
    private static String internString(String str) {
        // Null passes through without touching the interner.
        return str == null ? null : STRING_INTERNER.intern(str);
    }

    @SuppressWarnings("NPathComplexity")
    private static TopicPartition internTopicPartition(TopicPartition tp) {
        // Null passes through without touching the interner.
        return tp == null ? null : TOPIC_PARTITION_INTERNER.intern(tp);
    }

    /**
     * Turns the coordinator's summaries into three maps: surviving partition summaries by group,
     * partition counts of unresolvable topics by topic ID, and idle partitions by group.
     */
    private CompletableFuture<ReadAndFilterResult> readAndFilterStateSummaries(long currentRun) {
        return shareCoordinator.readStateSummaries()
            .thenApply(result -> {
                // An error code yields an all-empty result, so the later expiry step treats every
                // group in shareLags as gone and reports its partitions as expired.
                if (result.errorCode() != Errors.NONE.code()) {
                    LOG.error("Run {}: Failed to read state summaries from ShareCoordinator: {} ({})",
                        currentRun, result.errorMessage(), Errors.forCode(result.errorCode()));
                    return new ReadAndFilterResult(Map.of(), Map.of(), Map.of());
                }
                if (result.results() == null || result.results().isEmpty()) {
                    LOG.debug("Run {}: No share group state summaries found (V2)", currentRun);
                    return new ReadAndFilterResult(Map.of(), Map.of(), Map.of());
                }
                // Only used for the trace log below.
                int numPartitionSummaries = result.results()
                    .stream()
                    .mapToInt(group -> group.topics()
                        .stream()
                        .mapToInt(topic -> topic.partitions().size())
                        .sum())
                    .sum();
                LOG.trace("Run {}: Found {} partition summaries", currentRun, numPartitionSummaries);
                // Taken once per run, so every group in this run sees the same topic-name mapping.
                Map<Uuid, String> topicIdsToNames = metadataCache.topicIdsToNames();
                long currentTimeMs = time.milliseconds();
                // For example, 600 seconds gives 600000 ms. A partition last updated 600001 ms ago
                // is idle; one updated exactly 600000 ms ago is not, because the comparison is
                // strict.
                long idleThresholdMs = Duration.ofSeconds(idleEmitDurationSeconds).toMillis();
                Map<String, Map<TopicPartition, SharePartitionSummary>> groupsToSharePartitions = new HashMap<>();
                Map<Uuid, Integer> failedTopicsToNumSharePartitions = new HashMap<>();
                Map<String, Set<TopicPartition>> idleFilteredSharePartitions = new HashMap<>();
                for (ReadShareGroupStateSummariesResult.GroupResult groupResult : result.results()) {
                    String groupId = groupResult.groupId();
                    for (ReadShareGroupStateSummariesResult.TopicResult topicResult : groupResult.topics()) {
                        final Uuid topicId = topicResult.topicId();
                        if (topicIdsToNames == null || !topicIdsToNames.containsKey(topicId)) {
                            // The topic ID could not be resolved in the metadata cache.
                            // Count the number of partitions for this topic as failed.
                            LOG.debug("Run {}: Could not resolve topic ID {} to a topic name. Marking {} partitions as failed.",
                                currentRun, topicId, topicResult.partitions().size());
                            // Counts are summed per topic ID across groups. If a topic has 3
                            // partitions under one group and 2 under another, it contributes 5
                            // failures.
                            failedTopicsToNumSharePartitions.merge(topicId, topicResult.partitions().size(), Integer::sum);
                            continue;
                        }
                        String topicName = internString(topicIdsToNames.get(topicId));
                        // The tenant-prefixed name is the key used for the offset lookup, for
                        // shareLags and for the expired sets.
                        String resolvedTopicName = internString(maybePrefixTopicNameWithTenantFunction(groupId, topicName));
                        for (ReadShareGroupStateSummariesResult.PartitionResult partitionResult : topicResult.partitions()) {
                            // Filter out idle partitions based on lastUpdatedTimestamp
                            if (currentTimeMs - partitionResult.lastUpdatedTimestamp() > idleThresholdMs) {
                                // Idle partitions are kept out of groupsToSharePartitions, so any
                                // lag stored for them is also removed by expireSharePartitions.
                                TopicPartition idlePartition = internTopicPartition(new TopicPartition(resolvedTopicName, partitionResult.partition()));
                                LOG.trace("Run {}: Skipping idle partition {} in group {} (last updated: {}, threshold: {}ms)",
                                    currentRun, idlePartition, groupId, partitionResult.lastUpdatedTimestamp(), idleThresholdMs);
                                idleFilteredSharePartitions
                                    .computeIfAbsent(groupId, __ -> new HashSet<>())
                                    .add(idlePartition);
                                continue;
                            }
                            TopicPartition topicPartition = internTopicPartition(new TopicPartition(resolvedTopicName, partitionResult.partition()));
                            // Values are copied as read, including a -1 sentinel, which is only
                            // checked once the offset arrives.
                            SharePartitionSummary summary = new SharePartitionSummary(partitionResult.startOffset(), partitionResult.deliveryCompleteCount());
                            // If the same partition appears twice under one group, the later
                            // summary replaces the earlier one.
                            groupsToSharePartitions.computeIfAbsent(groupId, __ -> new HashMap<>()).put(topicPartition, summary);
                        }
                    }
                }
                // Only used for the debug log below.
                int idleFilteredCount = idleFilteredSharePartitions.values()
                    .stream()
                    .mapToInt(Set::size)
                    .sum();
                LOG.debug("Run {}: Found {} groups with share partitions after filtering, {} idle partitions filtered out (V2)",
                    currentRun, groupsToSharePartitions.size(), idleFilteredCount);
                return new ReadAndFilterResult(groupsToSharePartitions, failedTopicsToNumSharePartitions, idleFilteredSharePartitions);
            });
    }

    /**
     * Holds the per-partition state needed for the lag formula. A value of -1 in either field
     * means the lag cannot be computed.
     */
    record SharePartitionSummary(
        long startOffset,
        int deliveryCompleteCount
    ) {
    }

    /**
     * Carries the three maps built by readAndFilterStateSummaries into fetchOffsetsAndRecordLag.
     */
    record ReadAndFilterResult(
        Map<String, Map<TopicPartition, SharePartitionSummary>> groupsToSharePartitions,
        Map<Uuid, Integer> failedTopicsToNumSharePartitions,
        Map<String, Set<TopicPartition>> idleFilteredSharePartitions
    ) {
    }

    /**
     * Issues a single listLatestOffsets call for the union of partitions across all groups, so a
     * partition read by several groups is looked up once. It then attaches one lag callback per
     * group-partition pair. Each failure is added to failedSharePartitions, whose inner sets are
     * concurrent because callbacks may run on different threads. The returned future completes
     * once every callback has finished.
     */
    private CompletableFuture<Void> processLatestOffsetsAndComputeLag(
        long currentRun,
        Map<String, Map<TopicPartition, SharePartitionSummary>> groupsToSharePartitions,
        Map<String, Set<TopicPartition>> failedSharePartitions) {
        // No partitions means nothing to look up; the expiry step still runs afterwards.
        if (groupsToSharePartitions.isEmpty()) {
            return CompletableFuture.completedFuture(null);
        }

        Set<TopicPartition> allTopicPartitions = new HashSet<>();
        groupsToSharePartitions.values().forEach(partitionSummaries -> allTopicPartitions.addAll(partitionSummaries.keySet()));

        Map<TopicPartition, CompletableFuture<PartitionMetadataClient.OffsetResponse>> latestOffsets =
            partitionMetadataClient.listLatestOffsets(allTopicPartitions);

        List<CompletableFuture<Void>> lagComputationFutures = new ArrayList<>();
        groupsToSharePartitions.forEach((groupId, partitionSummaries) ->
            partitionSummaries.forEach((topicPartition, summary) -> {
                // A partition missing from the returned map fails at once, with no callback.
                if (!latestOffsets.containsKey(topicPartition)) {
                    LOG.debug("Run {}: Latest offset for topic partition {} not found. Marking this share partition in group {} as failed.",
                        currentRun, topicPartition, groupId);
                    failedSharePartitions
                        .computeIfAbsent(groupId, __ -> ConcurrentHashMap.newKeySet())
                        .add(topicPartition);
                    return;
                }

                CompletableFuture<PartitionMetadataClient.OffsetResponse> offsetResponseFuture = latestOffsets.get(topicPartition);
                if (offsetResponseFuture != null) {
                    CompletableFuture<Void> lagFuture = offsetResponseFuture
                        .thenAccept(offsetResponse -> {
                            if (offsetResponse.error() != Errors.NONE) {
                                LOG.debug("Run {}: Could not fetch latest offset for topic partition {} due to {}.",
                                    currentRun, topicPartition, offsetResponse.error().exception());
                                failedSharePartitions
                                    .computeIfAbsent(groupId, __ -> ConcurrentHashMap.newKeySet())
                                    .add(topicPartition);
                                return;
                            }

                            long startOffset = summary.startOffset();
                            int deliveryCompleteCount = summary.deliveryCompleteCount();

                            // For example, a startOffset of -1 marks the partition failed even if
                            // the latest offset is known.
                            if (startOffset == -1 || deliveryCompleteCount == -1) {
                                // The lag cannot be computed if the startOffset or deliveryCompleteCount is -1,
                                // so the partition is marked as failed.
                                LOG.debug("Run {}: The startOffset or deliveryCompleteCount for share partition {} in group {} is -1. startOffset: {}, deliveryCompleteCount: {}.",
                                    currentRun, topicPartition, groupId, startOffset, deliveryCompleteCount);
                                failedSharePartitions
                                    .computeIfAbsent(groupId, __ -> ConcurrentHashMap.newKeySet())
                                    .add(topicPartition);
                                return;
                            }

                            // Worked example: latest offset 1000, startOffset 900 and
                            // deliveryCompleteCount 40 give a lag of 60. With latest 100 and
                            // startOffset 900 the result is negative and is clamped to 0 below.
                            long shareLag = offsetResponse.offset() - startOffset - deliveryCompleteCount;
                            if (shareLag < 0) {
                                // If the share lag is negative, the topic may have been recreated; the lag is clamped to 0.
                                LOG.warn("Run {}: Share lag of partition {} is negative. Latest offset is {}, start offset is {}, delivery complete count is {}. The topic may have been recreated. Setting lag to 0.",
                                    currentRun, topicPartition, offsetResponse.offset(), startOffset, deliveryCompleteCount);
                                shareLag = 0;
                            } else {
                                LOG.trace("Run {}: For group {}, topic partition {}, latest offset is {}, start offset is {}, delivery complete count is {}, computed share lag is {}.",
                                    currentRun, groupId, topicPartition, offsetResponse.offset(), startOffset, deliveryCompleteCount, shareLag);
                            }

                            // Update the shareLags map with group-partition->lag mapping
                            Map<TopicPartition, Long> groupShareLags = shareLags.computeIfAbsent(groupId, __ -> new ConcurrentHashMap<>());
                            // The atomic computeIfAbsent above ensures concurrent callbacks for
                            // one group share a single inner map.
                            groupShareLags.put(topicPartition, shareLag);
                            LOG.debug("Run {}: Updated lag for {} in group {} to {} (V2)",
                                currentRun, topicPartition, groupId, shareLag);
                        })
                        .exceptionally(e -> {
                            // Also reached when the thenAccept body itself throws. Returning null
                            // keeps this future successful, so allOf never fails because of a
                            // single partition.
                            LOG.debug("Run {}: Could not fetch latest offset for topic partition {} due to {}", currentRun, topicPartition, e);
                            // If the latest offset cannot be fetched, the lag cannot be computed,
                            // so the partition is marked as failed.
                            failedSharePartitions
                                    .computeIfAbsent(groupId, __ -> ConcurrentHashMap.newKeySet())
                                    .add(topicPartition);
                            return null;
                        });
                    lagComputationFutures.add(lagFuture);
                }
            })
        );
        // Completes when all lag callbacks have finished, whether each succeeded or recorded a
        // failure.
        return CompletableFuture.allOf(lagComputationFutures.toArray(new CompletableFuture[0]));
    }

    /**
     * Must run after failed partitions and empty groups have been removed from
     * groupsToSharePartitions. Stored lags for partitions with no fresh lag this run are removed,
     * and only those that did not fail this run are reported as expired. Failed partitions are
     * removed too, but they are counted as failures. Example: group g stores lags for p0, p1 and
     * p2, the current set is {p0}, and p1 failed. Afterwards g keeps only p0, and the expired set
     * is {p2}.
     */
    @SuppressWarnings("NPathComplexity")
    private Map<String, Set<TopicPartition>> expireSharePartitions(Map<String, Map<TopicPartition, SharePartitionSummary>> groupsToSharePartitions,
                                                                   Map<String, Set<TopicPartition>> failedSharePartitions) {
        Map<String, Set<TopicPartition>> expiredSharePartitions = new HashMap<>();
        shareLags.entrySet().removeIf(entry -> {
            String groupId = entry.getKey();
            Map<TopicPartition, Long> groupShareLags = entry.getValue();
            boolean shouldRemove;
            if (groupsToSharePartitions.containsKey(groupId)) {
                Set<TopicPartition> currentSharePartitions = groupsToSharePartitions.get(groupId).keySet();
                // Copies the key set so the removals below do not disturb the set being iterated.
                Set<TopicPartition> expiredPartitions = new HashSet<>(groupShareLags.keySet());
                expiredPartitions.removeAll(currentSharePartitions);
                expiredPartitions.forEach(groupShareLags::remove);

                expiredPartitions.forEach(partition -> {
                    if (!isPartitionFailed(groupId, partition, failedSharePartitions)) {
                        expiredSharePartitions.computeIfAbsent(groupId, __ -> new HashSet<>()).add(partition);
                    }
                });

                // A group whose last partition expired is dropped entirely.
                shouldRemove = groupShareLags.isEmpty();
            } else {
                // A group absent this run loses all its stored lags.
                shouldRemove = true;

                groupShareLags.keySet().forEach(partition -> {
                    if (!isPartitionFailed(groupId, partition, failedSharePartitions)) {
                        expiredSharePartitions.computeIfAbsent(groupId, __ -> new HashSet<>()).add(partition);
                    }
                });
            }
            return shouldRemove;
        });

        return expiredSharePartitions;
    }

    /**
     * Chains the steps of one run: reading and filtering summaries, computing lags, removing
     * failed partitions, expiry, then counting. Returns a partly filled builder for emitShareLag.
     */
    @SuppressWarnings("NPathComplexity")
    private CompletableFuture<ShareLagCalculatorSummary.Builder> fetchOffsetsAndRecordLag(long currentRun) {
        // First, read share partition states for all groups and topics.
        return readAndFilterStateSummaries(currentRun)
            .thenCompose(readAndFilterResult -> {
                Map<String, Map<TopicPartition, SharePartitionSummary>> groupsToSharePartitions = readAndFilterResult.groupsToSharePartitions();
                Map<Uuid, Integer> failedTopicsToNumSharePartitions = readAndFilterResult.failedTopicsToNumSharePartitions();
                Map<String, Set<TopicPartition>> idleFilteredSharePartitions = readAndFilterResult.idleFilteredSharePartitions();
                // Fresh for each run and shared by all offset callbacks, so it must be concurrent.
                Map<String, Set<TopicPartition>> failedSharePartitions = new ConcurrentHashMap<>();

                return processLatestOffsetsAndComputeLag(currentRun, groupsToSharePartitions, failedSharePartitions)
                    .thenApply(v -> {
                        LOG.trace("Run {}: Completed the processing of latest offsets and computation of share lag. Found {} failed share partitions: {}",
                            currentRun, failedSharePartitions.values().stream().mapToInt(Set::size).sum(), failedSharePartitions);
                        // Remove failed partitions and partitions where deliveryCompleteCount is -1 from groupsToSharePartitions
                        failedSharePartitions.forEach((groupId, partitions) -> {
                            // Failed partitions are removed here so that expiry also removes their
                            // previously stored lag.
                            Map<TopicPartition, SharePartitionSummary> partitionSummaries = groupsToSharePartitions.get(groupId);
                            if (partitionSummaries != null) {
                                partitions.forEach(partitionSummaries::remove);
                            }
                        });
                        // Dropping groups left empty lets expiry remove those groups from
                        // shareLags as a whole.
                        groupsToSharePartitions.entrySet().removeIf(entry -> entry.getValue().isEmpty());

                        ShareLagCalculatorSummary.Builder builder = new ShareLagCalculatorSummary.Builder();
                        // Example: 2 partitions that failed on offsets plus an unresolvable topic
                        // with 3 partitions give 5.
                        int totalFailedSharePartitions = failedSharePartitions.values().stream().mapToInt(Set::size).sum();
                        // Add the partitions which failed to resolve.
                        totalFailedSharePartitions += failedTopicsToNumSharePartitions.values().stream().mapToInt(Integer::intValue).sum();
                        LOG.trace("Run {}: Total failed share partitions size is {} (V2)", currentRun, totalFailedSharePartitions);
                        builder.failedSharePartitionsSize(totalFailedSharePartitions);
                        // Now let's expire old metrics
                        Map<String, Set<TopicPartition>> expiredSharePartitions = expireSharePartitions(groupsToSharePartitions, failedSharePartitions);
                        // Add the partitions which were filtered out because they are idle.
                        idleFilteredSharePartitions.forEach((groupId, partitions) ->
                            expiredSharePartitions.computeIfAbsent(groupId, __ -> new HashSet<>()).addAll(partitions));
                        // Expired and idle partitions are merged into per-group sets, so a
                        // partition found by both is counted once.
                        int totalExpiredSharePartitions = expiredSharePartitions.values()
                            .stream()
                            .mapToInt(Set::size)
                            .sum();
                        LOG.trace("Run {}: Total expired share partitions size is {} (V2)", currentRun, totalExpiredSharePartitions);
                        // Measured after expiry, so it is the number of group-partition lag
                        // entries that remain.
                        builder.expiredSharePartitionsSize(totalExpiredSharePartitions)
                            .metricsSize(currentMetricsSize())
                            .expiredSharePartitions(expiredSharePartitions);
                        return builder;
                    });
            })
            .exceptionally(e -> {
                // The exception is usually a CompletionException, so its cause is logged.
                // Rethrowing keeps the returned future failed, and emitShareLag then skips the
                // metrics update.
                LOG.debug("Run {}: Could not process latest offsets and compute share lag (V2)", currentRun, e.getCause());
                throw new RuntimeException(e);
            });
    }

    /**
     * Sums the inner map sizes. For example, two groups with 3 and 4 partitions give 7.
     */
    private long currentMetricsSize() {
        long totalSize = 0;
        for (Map<TopicPartition, Long> groupShareLags : shareLags.values()) {
            totalSize += groupShareLags.size();
        }
        return totalSize;
    }

    /**
     * Evaluated on every tick, so a change to the share.version feature level or the roll-out flag
     * takes effect on the next run. An absent feature is read as level 0.
     */
    private boolean isShareGroupEnabled() {
        return ShareVersion.fromFeatureLevel(
            metadataCache.features()
                .finalizedFeatures()
                .getOrDefault("share.version", (short) 0)
        ).supportsShareGroups() && isShareGroupRollOutReady;
    }

    /**
     * True only when the group has a failure set that contains the partition.
     */
    private boolean isPartitionFailed(
        String groupId,
        TopicPartition partition,
        Map<String, Set<TopicPartition>> failedSharePartitions
    ) {
        return failedSharePartitions.containsKey(groupId) && failedSharePartitions.get(groupId) != null && failedSharePartitions.get(groupId).contains(partition);
    }
}
