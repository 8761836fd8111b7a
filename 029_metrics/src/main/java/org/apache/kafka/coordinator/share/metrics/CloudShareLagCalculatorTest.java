/*
 * Tests a share-group lag calculator against mocked collaborators. A share coordinator supplies
 * per-group, per-partition state summaries, and a partition metadata client supplies latest
 * offsets. A metadata cache supplies the share feature level and the topic-id-to-name mapping, and
 * a metrics sink records each update call. Each test stubs these mocks, runs emitShareLag one or
 * more times, then checks the failed, expired and metric counts in the last summary passed to
 * update, together with the per-group lag map passed with it. Every expected lag fits the rule
 * latest offset minus start offset minus delivery-complete count, floored at zero. Other tests
 * cover start, close, cleanup when share groups are off, and the timeout wrapper that runs on a
 * second scheduler.
 */
package org.apache.kafka.coordinator.share.metrics;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.coordinator.share.ReadShareGroupStateSummariesResult;
import org.apache.kafka.coordinator.share.ShareCoordinator;
import org.apache.kafka.metadata.MetadataCache;
import org.apache.kafka.server.common.FinalizedFeatures;
import org.apache.kafka.server.common.MetadataVersion;
import org.apache.kafka.server.common.ShareVersion;
import org.apache.kafka.server.util.KafkaScheduler;
import org.apache.kafka.server.util.MockTime;
import org.apache.kafka.server.util.PartitionMetadataClient;
import org.apache.kafka.test.TestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * JUnit builds a fresh instance for each test and setUp rebuilds every mock and the calculator, so
 * a stub set in one test never carries into another.
 */
public class CloudShareLagCalculatorTest {
    /**
     * Both schedulers are Mockito spies wrapped around real single-thread schedulers. Scheduled
     * tasks really run, and tests can still count startup calls. verifyHandleTimeoutInvocation
     * polls the timeout scheduler's queue size to see a timeout task appear and then finish.
     */
    private KafkaScheduler shareLagTaskScheduler;
    private KafkaScheduler timeoutTaskScheduler;
    /**
     * The same clock instance is handed to the calculator. Tests take recentTimestamp from it, so
     * partition timestamps match the calculator's view of now and are not filtered as idle.
     */
    private final Time mockTime = new MockTime();
    private ShareCoordinator mockShareCoordinator;
    /**
     * Each latest-offset lookup is a map from TopicPartition to its own future. This lets tests
     * make single partitions succeed, fail, return an error code or never complete.
     */
    private PartitionMetadataClient<CompletableFuture<PartitionMetadataClient.OffsetResponse>> mockPartitionMetadataClient;
    /**
     * The sink's update(summary, lags) call is the main thing these tests observe. Its close call
     * is what the lifecycle and cleanup tests check.
     */
    private ShareLagMetrics<CloudShareLagCalculator.ShareLagCalculatorSummary, TopicPartition> mockShareLagMetrics;
    private MetadataCache mockMetadataCache;
    /**
     * Spying on the calculator keeps its real logic running while letting tests verify calls to
     * cleanup and handleTimeout. Some tests swap in a fresh spy with different constructor
     * arguments before running.
     */
    private CloudShareLagCalculator calculator;

    /**
     * Only passed to the constructor. No test here waits on the emit interval, because each test
     * calls emitShareLag directly.
     */
    private static final Long EMIT_INTERVAL_MS = 2000L;
    /**
     * This bound drives the withTimeout tests. The never-completing case waits up to 2 × 1500 =
     * 3000 ms for the timed future to fail, then up to 1500 ms for the source future to be
     * cancelled.
     */
    private static final Long TIMEOUT_MS = 1500L;
    /**
     * 1500 + 200 = 1700 ms is the bound for each of the three waits in
     * verifyHandleTimeoutInvocation. It gives the scheduled timeout task 200 ms beyond the
     * configured timeout before a wait gives up.
     */
    private static final Long JITTERED_TIMEOUT_MS = TIMEOUT_MS + 200L;
    /**
     * Passed straight into withTimeout and handleTimeout. The verifications match it with anyLong,
     * so these tests do not depend on its value.
     */
    private static final Long DEFAULT_CURRENT_RUN = 0L;
    /**
     * The idle window in seconds. Idle tests set a partition's timestamp to now − 300 × 1000 − 1 =
     * now − 300001 ms, which is one millisecond past the window.
     */
    private static final long IDLE_EMIT_DURATION_SECONDS = 300L;

    private final String groupId0 = "group-0";
    private final String groupId1 = "group-1";
    private final String topic0 = "topic-0";
    private final String topic1 = "topic-1";
    /**
     * Topic ids are random for each test instance and reach a name only through the stubbed
     * topicIdsToNames. Summaries carry ids, while offset stubs and expected lags are keyed by
     * named TopicPartitions, so this mapping is what joins the two.
     */
    private final Uuid topic0Id = Uuid.randomUuid();
    private final Uuid topic1Id = Uuid.randomUuid();
    /**
     * These keys must equal the TopicPartitions the calculator builds from a resolved topic name
     * and a partition index. Both the listLatestOffsets stubs and the expected lag maps look
     * values up by them.
     */
    private final TopicPartition topic0Partition0 = new TopicPartition(topic0, 0);
    private final TopicPartition topic0Partition1 = new TopicPartition(topic0, 1);
    private final TopicPartition topic1Partition0 = new TopicPartition(topic1, 0);
    private final TopicPartition topic1Partition1 = new TopicPartition(topic1, 1);

    /**
     * Runs before every test so each one starts with unstarted schedulers, fresh mocks and a
     * calculator in which share groups are enabled.
     */
    @BeforeEach
    public void setUp() {
        // The spy has to wrap the real scheduler before the calculator receives it. Otherwise the
        // startup counts checked in testStartIdempotency would not be recorded.
        shareLagTaskScheduler = spy(new KafkaScheduler(1, true, "share-lag-calculator-v2-", false));
        timeoutTaskScheduler = spy(new KafkaScheduler(1, true, "share-lag-timeout-v2-", false));
        mockShareCoordinator = mock(ShareCoordinator.class);
        mockShareLagMetrics = mock(ShareLagMetrics.class);
        mockPartitionMetadataClient = mock(PartitionMetadataClient.class);
        mockMetadataCache = mock(MetadataCache.class);
        // Share version feature level 1, together with the true third constructor argument, lets
        // emitShareLag go on to read summaries. Tests that cover the disabled paths restub this to
        // level 0 or build a calculator with false.
        when(mockMetadataCache.features()).thenReturn(FinalizedFeatures.of(MetadataVersion.latestTesting(), Map.of(ShareVersion.FEATURE_NAME, (short) 1), 0));
        // Both fixture topic ids resolve by default. The unresolvable-id, null-mapping and tenant
        // tests replace this stub before running.
        when(mockMetadataCache.topicIdsToNames()).thenReturn(Map.of(topic0Id, topic0, topic1Id, topic1));
        // Argument order is interval, timeout, rollout flag, coordinator, offset client, metrics,
        // clock, lag scheduler, timeout scheduler, metadata cache, idle seconds. The constructor
        // tests null out the scheduler and cache positions.
        calculator = spy(new CloudShareLagCalculator(EMIT_INTERVAL_MS, TIMEOUT_MS, true, mockShareCoordinator, mockPartitionMetadataClient, mockShareLagMetrics, mockTime, shareLagTaskScheduler, timeoutTaskScheduler, mockMetadataCache, IDLE_EMIT_DURATION_SECONDS));
    }

    /**
     * Most tests never call start, so each scheduler is shut down only if it reports itself
     * started. The calculator is closed last, including in tests that already closed it.
     */
    @AfterEach
    public void tearDown() throws Exception {
        if (shareLagTaskScheduler.isStarted()) {
            shareLagTaskScheduler.shutdown();
        }
        if (timeoutTaskScheduler.isStarted()) {
            timeoutTaskScheduler.shutdown();
        }
        if (calculator != null) {
            calculator.close();
        }
    }

    /**
     * Construction with a null lag scheduler must throw IllegalArgumentException rather than build
     * a calculator that fails later when it schedules work.
     */
    @Test
    public void testConstructorThrowsOnNullShareLagTaskScheduler() {
        assertThrows(IllegalArgumentException.class,
            () -> new CloudShareLagCalculator(
                EMIT_INTERVAL_MS,
                TIMEOUT_MS,
                true,
                mockShareCoordinator,
                mockPartitionMetadataClient,
                mockShareLagMetrics,
                mockTime,
                null,  // scheduler is null
                timeoutTaskScheduler,
                mockMetadataCache,
                IDLE_EMIT_DURATION_SECONDS)
        );
    }

    /**
     * Same check for the timeout scheduler position, which is the ninth constructor argument.
     */
    @Test
    public void testConstructorThrowsOnNullTimeoutTaskScheduler() {
        assertThrows(IllegalArgumentException.class,
            () -> new CloudShareLagCalculator(
                EMIT_INTERVAL_MS,
                TIMEOUT_MS,
                true,
                mockShareCoordinator,
                mockPartitionMetadataClient,
                mockShareLagMetrics,
                mockTime,
                shareLagTaskScheduler,
                null, // scheduler is null
                mockMetadataCache,
                IDLE_EMIT_DURATION_SECONDS)
        );
    }

    /**
     * Same check for the metadata cache. The calculator reads the feature level and the topic-id
     * mapping from it on every run.
     */
    @Test
    public void testConstructorThrowsOnNullMetadataCache() {
        assertThrows(IllegalArgumentException.class,
            () -> new CloudShareLagCalculator(
                EMIT_INTERVAL_MS,
                TIMEOUT_MS,
                true,
                mockShareCoordinator,
                mockPartitionMetadataClient,
                mockShareLagMetrics,
                mockTime,
                shareLagTaskScheduler,
                timeoutTaskScheduler,
                null,  // metadata cache is null
                IDLE_EMIT_DURATION_SECONDS)
        );
    }

    /**
     * Calling start twice must leave both schedulers running and call startup on each only once.
     * The spies count the calls, and the times(1) verifications fail if the second start restarts
     * them.
     */
    @Test
    public void testStartIdempotency() {
        calculator.start();
        assertTrue(shareLagTaskScheduler.isStarted());
        assertTrue(timeoutTaskScheduler.isStarted());

        calculator.start();
        assertTrue(shareLagTaskScheduler.isStarted());
        assertTrue(timeoutTaskScheduler.isStarted());

        verify(shareLagTaskScheduler, times(1)).startup();
        verify(timeoutTaskScheduler, times(1)).startup();
    }

    /**
     * close must close the metrics sink exactly once and shut down both schedulers. The isStarted
     * checks before and after show the shutdown comes from close itself.
     */
    @Test
    public void testClosePerformsAllRequiredCleanup() throws Exception {
        // Start the calculator
        calculator.start();

        assertTrue(shareLagTaskScheduler.isStarted());
        assertTrue(timeoutTaskScheduler.isStarted());

        // Clean up
        calculator.close();

        // Verify expectations
        verify(mockShareLagMetrics, times(1)).close();
        assertFalse(shareLagTaskScheduler.isStarted());
        assertFalse(timeoutTaskScheduler.isStarted());
    }

    /**
     * Run 1 stores one lag for group-0, 25000 − 10000 − 5000 = 10000. The feature level is then
     * dropped to 0 on the shared cache mock. Run 2 must empty shareLags and close the metrics
     * sink, so turning share groups off mid-life discards stored state.
     */
    @Test
    public void testCleanupClearsLagsAndClosesMetrics() throws Exception {
        long recentTimestamp = mockTime.milliseconds();

        // Set up expectations - run 1 with lagging partitions
        when(mockShareCoordinator.readStateSummaries()).thenReturn(
            CompletableFuture.completedFuture(
                createStateSummariesResult(
                    List.of(
                        new ReadShareGroupStateSummariesResult.GroupResult(
                            groupId0,
                            List.of(
                                new ReadShareGroupStateSummariesResult.TopicResult(
                                    topic0Id,
                                    List.of(
                                        new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, recentTimestamp, 5000)
                                    )
                                )
                            )
                        )
                    )
                )
            )
        );

        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(
            Map.of(topic0Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000, Errors.NONE)))
        );

        // Run 1: Emit share lag metrics with some lagging partitions
        calculator.emitShareLag();

        // Verify lags were populated
        assertFalse(calculator.shareLags().isEmpty());

        // Set up expectations - run 2 with SV_0 feature (disabling share groups)
        when(mockMetadataCache.features()).thenReturn(FinalizedFeatures.of(MetadataVersion.latestTesting(), Map.of(ShareVersion.FEATURE_NAME, (short) 0), 0));

        // Run 2: Emit share lag again with share groups disabled
        calculator.emitShareLag();

        // Verify lags are now cleared
        assertTrue(calculator.shareLags().isEmpty());

        // Verify metrics were closed (via cleanup)
        verify(mockShareLagMetrics, atLeastOnce()).close();
    }

    /**
     * At feature level 0 the run stops before reading summaries: no coordinator call, no update,
     * one cleanup call, and an empty lag map.
     */
    @Test
    public void testShareGroupsDisabled() {
        // Set up call context - share groups explicitly disabled
        when(mockMetadataCache.features()).thenReturn(FinalizedFeatures.of(
            MetadataVersion.latestTesting(),
            Map.of(ShareVersion.FEATURE_NAME, (short) 0), 0));

        // Emit share lag metrics
        calculator.emitShareLag();

        // Verify expectations
        verify(mockShareCoordinator, times(0)).readStateSummaries();
        verify(mockShareLagMetrics, times(0)).update(any(), any());
        verify(calculator, times(1)).cleanup();
        assertEquals(0, calculator.shareLags().size());
    }

    /**
     * Level 1 alone is not enough. With the third constructor argument false, the run takes the
     * same skip path, so both conditions must hold for lag to be computed.
     */
    @Test
    public void testShareGroupV1FeatureLevelButNotRolloutReady() {
        // Feature level is SV_1 but rollout is NOT ready (e.g., cluster down-leveled)
        when(mockMetadataCache.features()).thenReturn(FinalizedFeatures.of(
            MetadataVersion.latestTesting(),
            Map.of(ShareVersion.FEATURE_NAME, (short) 1), 0));

        // Create calculator with isRolloutReady = false to simulate down-leveled state
        calculator = spy(new CloudShareLagCalculator(
            EMIT_INTERVAL_MS,
            TIMEOUT_MS,
            false, // isRolloutReady = false (simulating down-leveled state)
            mockShareCoordinator,
            mockPartitionMetadataClient,
            mockShareLagMetrics,
            mockTime,
            shareLagTaskScheduler,
            timeoutTaskScheduler,
            mockMetadataCache,
            IDLE_EMIT_DURATION_SECONDS));

        // Emit share lag metrics
        calculator.emitShareLag();

        // Verify expectations - should be skipped due to isRolloutReady = false
        verify(mockShareCoordinator, times(0)).readStateSummaries();
        verify(mockShareLagMetrics, times(0)).update(any(), any());
        verify(calculator, times(1)).cleanup();
        assertEquals(0, calculator.shareLags().size());
    }

    /**
     * The mirror case: with the flag true but level 0, processing is still skipped and cleanup
     * runs once. This shows the feature level is checked on its own.
     */
    @Test
    public void testShareGroupEnabledWithFeatureLevelSV0() {
        // Feature level is SV_0 (share groups disabled)
        when(mockMetadataCache.features()).thenReturn(FinalizedFeatures.of(
            MetadataVersion.latestTesting(),
            Map.of(ShareVersion.FEATURE_NAME, (short) 0), 0));

        // Even with isRolloutReady = true, SV_0 feature level should skip processing
        calculator = spy(new CloudShareLagCalculator(
            EMIT_INTERVAL_MS,
            TIMEOUT_MS,
            true,
            mockShareCoordinator,
            mockPartitionMetadataClient,
            mockShareLagMetrics,
            mockTime,
            shareLagTaskScheduler,
            timeoutTaskScheduler,
            mockMetadataCache,
            IDLE_EMIT_DURATION_SECONDS));

        // Emit share lag metrics
        calculator.emitShareLag();

        // Verify expectations - should be skipped due to SV_0 feature level
        verify(mockShareCoordinator, times(0)).readStateSummaries();
        verify(mockShareLagMetrics, times(0)).update(any(), any());
        verify(calculator, times(1)).cleanup();
        assertEquals(0, calculator.shareLags().size());
    }

        /**
         * With every future already complete, no timeout handling is triggered. The one
         * partition's lag is 25000 − 10000 − 5000 = 10000, and the metric count is 1.
         */
        @Test
        public void testLagCalculationWithSingleGroupAndPartition() {
            long recentTimestamp = mockTime.milliseconds();

            // Set up expectations
            when(mockShareCoordinator.readStateSummaries()).thenReturn(
                CompletableFuture.completedFuture(
                    createStateSummariesResult(
                        List.of(
                            new ReadShareGroupStateSummariesResult.GroupResult(
                                groupId0,
                                List.of(
                                    new ReadShareGroupStateSummariesResult.TopicResult(
                                        topic0Id,
                                        List.of(
                                            new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, recentTimestamp, 5000)
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
            );

            when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(
                Map.of(topic0Partition0,
                    CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000, Errors.NONE)))
            );

            // Emit share lag metrics
            calculator.emitShareLag();

            // Verify expectations
            verify(mockShareCoordinator, times(1)).readStateSummaries();
            verifyMetrics(0, 0, 1L, Map.of(groupId0, Map.of(topic0Partition0, 10000L)));
            verify(calculator, times(0)).handleTimeout(anyLong(), any(CompletableFuture.class), any(CompletableFuture.class));
        }

        /**
         * The third group's id carries a tenant prefix. The metadata cache names topic-2 without
         * that prefix, but the offset map is keyed by the prefixed name, so a lookup only succeeds
         * if the calculator copies the group's prefix onto the resolved topic name.
         */
        @Test
        public void testLagCalculationWithMultipleGroupsAndPartitions() {
            String tenantGroupId = "lkc-xxxxx_group-2";
            Uuid topic2Id = Uuid.randomUuid();
            String topic2 = "topic-2";
            String prefixedTopic2 = "lkc-xxxxx_" + topic2;
            TopicPartition prefixedTopic2Partition0 = new TopicPartition(prefixedTopic2, 0);
            // Adds topic2Id to the default mapping. Without it the tenant topic would be counted
            // as unresolvable instead of being looked up.
            when(mockMetadataCache.topicIdsToNames()).thenReturn(Map.of(topic0Id, topic0, topic1Id, topic1, topic2Id, topic2));

            long recentTimestamp = mockTime.milliseconds();

            // Set up expectations
            when(mockShareCoordinator.readStateSummaries()).thenReturn(
                CompletableFuture.completedFuture(
                    createStateSummariesResult(
                        List.of(
                            new ReadShareGroupStateSummariesResult.GroupResult(
                                groupId0,
                                List.of(
                                    new ReadShareGroupStateSummariesResult.TopicResult(
                                        topic0Id,
                                        List.of(
                                            new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, recentTimestamp, 5000),
                                            new ReadShareGroupStateSummariesResult.PartitionResult(1, 1, 1, 15000L, recentTimestamp, 3500)
                                        )
                                    )
                                )
                            ),
                            new ReadShareGroupStateSummariesResult.GroupResult(
                                groupId1,
                                List.of(
                                    new ReadShareGroupStateSummariesResult.TopicResult(
                                        topic1Id,
                                        List.of(
                                            new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 15000L, recentTimestamp, 3500),
                                            new ReadShareGroupStateSummariesResult.PartitionResult(1, 1, 1, 18500L, recentTimestamp, 2000)
                                        )
                                    )
                                )
                            ),
                            new ReadShareGroupStateSummariesResult.GroupResult(
                                tenantGroupId,
                                List.of(
                                    new ReadShareGroupStateSummariesResult.TopicResult(
                                        topic2Id,
                                        List.of(
                                            new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 20000L, recentTimestamp, 5000)
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
            );

            // A mutable HashMap is used because this map has five entries. Each key matches one
            // summary partition, including the prefixed tenant partition.
            HashMap<TopicPartition, CompletableFuture<PartitionMetadataClient.OffsetResponse>> allLatestOffsets = new HashMap<>();
            allLatestOffsets.put(topic0Partition0,
                CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000, Errors.NONE)));
            allLatestOffsets.put(topic0Partition1,
                CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(29000, Errors.NONE)));
            allLatestOffsets.put(topic1Partition0,
                CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(33000, Errors.NONE)));
            allLatestOffsets.put(topic1Partition1,
                CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(35000, Errors.NONE)));
            allLatestOffsets.put(prefixedTopic2Partition0,
                CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(38000, Errors.NONE)));

            when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(allLatestOffsets);

            // Emit share lag metrics
            calculator.emitShareLag();

            // Verify expectations
            verify(mockShareCoordinator, times(1)).readStateSummaries();
            // Each lag is latest minus start minus delivery-complete. group-0: 25000 − 10000 −
            // 5000 = 10000 and 29000 − 15000 − 3500 = 10500. group-1: 33000 − 15000 − 3500 = 14500
            // and 35000 − 18500 − 2000 = 14500. Tenant group: 38000 − 20000 − 5000 = 13000. That
            // gives five metrics.
            verifyMetrics(0, 0, 5L, Map.of(groupId0, Map.of(topic0Partition0, 10000L, topic0Partition1, 10500L),
                                    groupId1, Map.of(topic1Partition0, 14500L, topic1Partition1, 14500L), tenantGroupId, Map.of(prefixedTopic2Partition0, 13000L)));
        }

    /**
     * When the latest offset is exactly the start offset plus the delivery-complete count, 15000 −
     * 10000 − 5000 = 0, the partition is still reported, with lag 0, and counts toward the metric
     * total of 1.
     */
    @Test
    public void testZeroLagWhenFullyConsumed() {
        long recentTimestamp = mockTime.milliseconds();

        // Set up expectations - last stable offset equals end offset
        when(mockShareCoordinator.readStateSummaries()).thenReturn(
            CompletableFuture.completedFuture(
                createStateSummariesResult(
                    List.of(
                        new ReadShareGroupStateSummariesResult.GroupResult(
                            groupId0,
                            List.of(
                                new ReadShareGroupStateSummariesResult.TopicResult(
                                    topic0Id,
                                    List.of(
                                        new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, recentTimestamp, 5000)
                                    )
                                )
                            )
                        )
                    )
                )
            )
        );

        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(
            Map.of(topic0Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(15000L, Errors.NONE)))
        );

        // Emit share lag metrics
        calculator.emitShareLag();

        // Verify expectations - lag should be 0
        verifyMetrics(0, 0, 1L, Map.of(groupId0, Map.of(topic0Partition0, 0L)));
    }

    /**
     * Two topics under one group are kept in a single per-group map: topic-0 gives 25000 − 10000 −
     * 5000 = 10000 and topic-1 gives 30000 − 20000 − 3000 = 7000.
     */
    @Test
    public void testMultipleTopicsInSameGroup() {
        long recentTimestamp = mockTime.milliseconds();

        // Set up expectations - one group with two topics
        when(mockShareCoordinator.readStateSummaries()).thenReturn(
            CompletableFuture.completedFuture(
                createStateSummariesResult(
                    List.of(
                        new ReadShareGroupStateSummariesResult.GroupResult(
                            groupId0,
                            List.of(
                                new ReadShareGroupStateSummariesResult.TopicResult(
                                    topic0Id,
                                    List.of(
                                        new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, recentTimestamp, 5000)
                                    )
                                ),
                                new ReadShareGroupStateSummariesResult.TopicResult(
                                    topic1Id,
                                    List.of(
                                        new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 20000L, recentTimestamp, 3000)
                                    )
                                )
                            )
                        )
                    )
                )
            )
        );

        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(
            Map.of(
                topic0Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000L, Errors.NONE)),
                topic1Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(30000L, Errors.NONE))
            )
        );

        // Emit share lag metrics
        calculator.emitShareLag();

        // Verify expectations - both topics in same group
        verifyMetrics(0, 0, 2L, Map.of(groupId0, Map.of(topic0Partition0, 10000L, topic1Partition0, 7000L)));
    }

    /**
     * Calls the static helper directly. For a group id of the form prefix_name the same prefix is
     * put in front of the topic name. A group id without that form leaves the topic name
     * unchanged.
     */
    @Test
    public void testMaybePrefixTopicNameWithTenantFunction() {
        // Group ID with tenant prefix - topic name should get the same prefix
        String result = CloudShareLagCalculator.maybePrefixTopicNameWithTenantFunction("lkc-xxxxx_my-group", "my-topic");
        assertEquals("lkc-xxxxx_my-topic", result);

        // No tenant prefix in group ID - topic name should be returned as-is
        String result2 = CloudShareLagCalculator.maybePrefixTopicNameWithTenantFunction("my-group", "my-topic");
        assertEquals("my-topic", result2);
    }

    /**
     * Partition 1's timestamp lies one millisecond outside the idle window. Only partition 0 has
     * an offset stub, yet the expected failure count is 0, so idle partitions are removed before
     * offsets are looked up and are counted as expired instead.
     */
    @Test
    public void testIdlePartitionsAreFiltered() {
        long recentTimestamp = mockTime.milliseconds();
        long idleTimestamp = mockTime.milliseconds() - IDLE_EMIT_DURATION_SECONDS * 1000 - 1;

        // One partition is active, one is idle (last updated IDLE_EMIT_DURATION_SECONDS plus 1 ms ago)
        when(mockShareCoordinator.readStateSummaries()).thenReturn(
            CompletableFuture.completedFuture(
                createStateSummariesResult(
                    List.of(
                        new ReadShareGroupStateSummariesResult.GroupResult(
                            groupId0,
                            List.of(
                                new ReadShareGroupStateSummariesResult.TopicResult(
                                    topic0Id,
                                    List.of(
                                        // Active partition
                                        new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, recentTimestamp, 5000),
                                        // Idle partition
                                        new ReadShareGroupStateSummariesResult.PartitionResult(1, 1, 1, 10000L, idleTimestamp, 5000)
                                    )
                                )
                            )
                        )
                    )
                )
            )
        );

        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(
            Map.of(topic0Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000L, Errors.NONE)))
        );

        // Emit share lag metrics
        calculator.emitShareLag();

        // Verify that only the active partition was processed
        ArgumentCaptor<CloudShareLagCalculator.ShareLagCalculatorSummary> summary = ArgumentCaptor.forClass(CloudShareLagCalculator.ShareLagCalculatorSummary.class);
        // getValue returns the summary from the last update call, which is the only one in this
        // test.
        verify(mockShareLagMetrics, atLeastOnce()).update(summary.capture(), any());

        // Verify idle partition is counted as expired but not failed (it was filtered before processing)
        assertEquals(1, summary.getValue().expiredSharePartitionsSize(), "Idle-filtered partition should be counted as expired");

        // Only the active partition should be in the results
        verifyMetrics(0, 1, 1L, Map.of(groupId0, Map.of(topic0Partition0, 10_000L)));
    }

    /**
     * When every partition in the group is idle, no offset lookup happens at all. update is still
     * called, with both partitions counted as expired and no lags stored.
     */
    @Test
    public void testAllIdlePartitionsInGroupFiltered() {
        long idleTimestamp = mockTime.milliseconds() - IDLE_EMIT_DURATION_SECONDS * 1000 - 1;

        // All partitions in the group are idle
        when(mockShareCoordinator.readStateSummaries()).thenReturn(
            CompletableFuture.completedFuture(
                createStateSummariesResult(
                    List.of(
                        new ReadShareGroupStateSummariesResult.GroupResult(
                            groupId0,
                            List.of(
                                new ReadShareGroupStateSummariesResult.TopicResult(
                                    topic0Id,
                                    List.of(
                                        // Both partitions are idle
                                        new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, idleTimestamp, 5000),
                                        new ReadShareGroupStateSummariesResult.PartitionResult(1, 1, 1, 10000L, idleTimestamp, 5000)
                                    )
                                )
                            )
                        )
                    )
                )
            )
        );

        // No offset requests should be made since all partitions are idle
        calculator.emitShareLag();

        // times(0) shows the offset request is skipped entirely when nothing is left to look up,
        // rather than being sent with an empty set.
        verify(mockPartitionMetadataClient, times(0)).listLatestOffsets(any());

        ArgumentCaptor<CloudShareLagCalculator.ShareLagCalculatorSummary> summaryCaptor = ArgumentCaptor.forClass(CloudShareLagCalculator.ShareLagCalculatorSummary.class);
        verify(mockShareLagMetrics, atLeastOnce()).update(summaryCaptor.capture(), any());
        assertEquals(2, summaryCaptor.getValue().expiredSharePartitionsSize());
        assertEquals(0, calculator.shareLags().size());
    }

    /**
     * Run 1 sees partitions 0 and 1; run 2's summaries lack partition 1. Expiry compares runs: a
     * partition that had a lag before and is now absent from the summaries is reported as expired
     * under its group.
     */
    @Test
    public void testExpireSharePartitions() {
        long recentTimestamp = mockTime.milliseconds();

        // First call has 2 partitions, second call has 1 partition
        when(mockShareCoordinator.readStateSummaries())
            .thenReturn(
                CompletableFuture.completedFuture(
                    createStateSummariesResult(
                        List.of(
                            new ReadShareGroupStateSummariesResult.GroupResult(
                                groupId0,
                                List.of(
                                    new ReadShareGroupStateSummariesResult.TopicResult(
                                        topic0Id,
                                        List.of(
                                            new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, recentTimestamp, 5000),
                                            new ReadShareGroupStateSummariesResult.PartitionResult(1, 1, 1, 10000L, recentTimestamp, 5000)
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
            )
            .thenReturn(
                CompletableFuture.completedFuture(
                    createStateSummariesResult(
                        List.of(
                            new ReadShareGroupStateSummariesResult.GroupResult(
                                groupId0,
                                List.of(
                                    new ReadShareGroupStateSummariesResult.TopicResult(
                                        topic0Id,
                                        List.of(
                                            new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, recentTimestamp, 5000)
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
            );

        // Consecutive thenReturn stubs answer the first and second emitShareLag calls in order.
        // The second map covers only the partition still present in run 2.
        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(
                Map.of(
                    topic0Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000L, Errors.NONE)),
                    topic0Partition1, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000L, Errors.NONE))
                )
            )
            .thenReturn(Map.of(
                topic0Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000L, Errors.NONE))
            ));

        // Emit share lag metrics 1st run
        calculator.emitShareLag();

        // Verify that both partitions are in the results
        verifyMetrics(0, 0, 2L, Map.of(groupId0, Map.of(topic0Partition0, 10000L, topic0Partition1, 10000L)));

        // Emit share lag metrics 2nd run
        calculator.emitShareLag();

        // Verify expectations for the 2nd run
        ArgumentCaptor<CloudShareLagCalculator.ShareLagCalculatorSummary> summaryCaptor = ArgumentCaptor.forClass(CloudShareLagCalculator.ShareLagCalculatorSummary.class);
        verify(mockShareLagMetrics, atLeastOnce()).update(summaryCaptor.capture(), any());

        // update was called once per run. The last captured summary belongs to run 2, the run in
        // which partition 1 dropped out.
        CloudShareLagCalculator.ShareLagCalculatorSummary lastSummary = summaryCaptor.getAllValues().get(summaryCaptor.getAllValues().size() - 1);

        assertEquals(1, lastSummary.expiredSharePartitionsSize());
        assertTrue(lastSummary.expiredSharePartitions().containsKey(groupId0));
        assertTrue(lastSummary.expiredSharePartitions().get(groupId0).contains(topic0Partition1));
    }

    /**
     * Run 2's summaries contain no groups at all. The one partition stored in run 1 must still
     * show up as expired under group-0, so a whole group vanishing is reported rather than
     * silently dropped.
     */
    @Test
    public void testExpireEntireGroup() {
        long recentTimestamp = mockTime.milliseconds();

        // First call has 1 partition, second call has 0 partitions (simulating group/partition expiration)
        when(mockShareCoordinator.readStateSummaries())
            .thenReturn(
                // First call - group with one partition
                CompletableFuture.completedFuture(
                    createStateSummariesResult(
                        List.of(
                            new ReadShareGroupStateSummariesResult.GroupResult(
                                groupId0,
                                List.of(
                                    new ReadShareGroupStateSummariesResult.TopicResult(
                                        topic0Id,
                                        List.of(
                                            new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, recentTimestamp, 5000)
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
            )
            .thenReturn(
                // Second call - no groups at all (simulating everything expired)
                CompletableFuture.completedFuture(createStateSummariesResult(List.of()))
            );

        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(Map.of(
                topic0Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000L, Errors.NONE))
            ));

        // Emit share lag metrics 1st run
        calculator.emitShareLag();

        // Verify initial state
        verifyMetrics(0, 0, 1L, Map.of(groupId0, Map.of(topic0Partition0, 10000L)));

        // Emit share lag metrics 2nd run
        calculator.emitShareLag();

        // Verify expectations for the 2nd run
        ArgumentCaptor<CloudShareLagCalculator.ShareLagCalculatorSummary> summaryCaptor = ArgumentCaptor.forClass(CloudShareLagCalculator.ShareLagCalculatorSummary.class);
        verify(mockShareLagMetrics, atLeastOnce()).update(summaryCaptor.capture(), any());

        // Get the last captured summary
        CloudShareLagCalculator.ShareLagCalculatorSummary lastSummary = summaryCaptor.getAllValues().get(summaryCaptor.getAllValues().size() - 1);

        // Verify expiration
        assertEquals(1, lastSummary.expiredSharePartitionsSize());
        assertTrue(lastSummary.expiredSharePartitions().containsKey(groupId0));
    }

    /**
     * Partition 1 stays in both runs' summaries, but its second offset lookup returns an error.
     * That makes it failed in run 2, not expired: expiry is judged by absence from the summaries,
     * not by whether lag could be computed.
     */
    @Test
    public void testFailedPartitionNotCountedAsExpired() {
        long recentTimestamp = mockTime.milliseconds();

        // Both calls have 2 partitions, but partition1's offset lookup fails in the second run
        // This tests that failed partitions (which got offset responses but no lag data) are not counted as expired
        when(mockShareCoordinator.readStateSummaries())
            .thenReturn(
                CompletableFuture.completedFuture(
                    createStateSummariesResult(
                        List.of(
                            new ReadShareGroupStateSummariesResult.GroupResult(
                                groupId0,
                                List.of(
                                    new ReadShareGroupStateSummariesResult.TopicResult(
                                        topic0Id,
                                        List.of(
                                            new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, recentTimestamp, 5000),
                                            new ReadShareGroupStateSummariesResult.PartitionResult(1, 1, 1, 10000L, recentTimestamp, 5000)
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
            )
            .thenReturn(
                CompletableFuture.completedFuture(
                    createStateSummariesResult(
                        List.of(
                            new ReadShareGroupStateSummariesResult.GroupResult(
                                groupId0,
                                List.of(
                                    new ReadShareGroupStateSummariesResult.TopicResult(
                                        topic0Id,
                                        List.of(
                                            new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, recentTimestamp, 5000),
                                            // partition1 still in summaries
                                            new ReadShareGroupStateSummariesResult.PartitionResult(1, 1, 1, 10000L, recentTimestamp, 5000)
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
            );

        // The second stub returns -1 with LEADER_NOT_AVAILABLE for partition 1. The error code,
        // not just the offset value, is what marks the lookup as failed.
        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(
                Map.of(
                    topic0Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000L, Errors.NONE)),
                    topic0Partition1, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000L, Errors.NONE))
                )
            )
            .thenReturn(
                Map.of(
                    topic0Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000L, Errors.NONE)),
                    topic0Partition1, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(-1L, Errors.LEADER_NOT_AVAILABLE))
                )
            );

        // Emit share lag metrics 1st run
        calculator.emitShareLag();

        // Verify that both partitions are in the results
        verifyMetrics(0, 0, 2L, Map.of(groupId0, Map.of(topic0Partition0, 10000L, topic0Partition1, 10000L)));

        // Emit share lag metrics 2nd run
        calculator.emitShareLag();

        // Verify partition1 failed but was NOT counted as expired (it exists in summaries)
        verifyMetrics(1, 0, 1L, Map.of(groupId0, Map.of(topic0Partition0, 10000L)));
    }

    /**
     * Only the latest run's partitions are kept in shareLags. Partition 1 is dropped in run 2 and
     * then recomputed in run 3 from its new summary: 25000 − 12000 − 3000 = 10000, not carried
     * over from run 1.
     */
    @Test
    public void testPartitionDisappearsAndReappearsAcrossRuns() {
        long recentTimestamp = mockTime.milliseconds();

        // Test scenario: partition disappears in middle run, then reappears
        when(mockShareCoordinator.readStateSummaries())
            .thenReturn(
                // Run 1: Partition1 present
                CompletableFuture.completedFuture(
                    createStateSummariesResult(
                        List.of(
                            new ReadShareGroupStateSummariesResult.GroupResult(
                                groupId0,
                                List.of(
                                    new ReadShareGroupStateSummariesResult.TopicResult(
                                        topic0Id,
                                        List.of(
                                            new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, recentTimestamp, 5000),
                                            new ReadShareGroupStateSummariesResult.PartitionResult(1, 1, 1, 10000L, recentTimestamp, 5000)
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
            )
            .thenReturn(
                // Run 2: Partition1 absent, only partition0 present
                CompletableFuture.completedFuture(
                    createStateSummariesResult(
                        List.of(
                            new ReadShareGroupStateSummariesResult.GroupResult(
                                groupId0,
                                List.of(
                                    new ReadShareGroupStateSummariesResult.TopicResult(
                                        topic0Id,
                                        List.of(
                                            new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, recentTimestamp, 5000)
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
            )
            .thenReturn(
                // Run 3: Partition1 reappears
                CompletableFuture.completedFuture(
                    createStateSummariesResult(
                        List.of(
                            new ReadShareGroupStateSummariesResult.GroupResult(
                                groupId0,
                                List.of(
                                    new ReadShareGroupStateSummariesResult.TopicResult(
                                        topic0Id,
                                        List.of(
                                            new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, recentTimestamp, 5000),
                                            new ReadShareGroupStateSummariesResult.PartitionResult(1, 1, 1, 12000L, recentTimestamp, 3000)
                                        )
                                    )
                                )
                            )
                        )
                    )
                )
            );

        // Three stubs, one per run. The middle map omits partition 1 to match the middle run's
        // summaries.
        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(Map.of(
                topic0Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000L, Errors.NONE)),
                topic0Partition1, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000L, Errors.NONE))
            ))
            .thenReturn(Map.of(
                topic0Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000L, Errors.NONE))
            ))
            .thenReturn(Map.of(
                topic0Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000L, Errors.NONE)),
                topic0Partition1, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000L, Errors.NONE))
            ));

        // Run 1: Both partitions present
        calculator.emitShareLag();
        assertEquals(2, calculator.shareLags().get(groupId0).size());

        // Run 2: Only partition0 present
        calculator.emitShareLag();
        assertEquals(1, calculator.shareLags().get(groupId0).size());
        assertFalse(calculator.shareLags().get(groupId0).containsKey(topic0Partition1));

        // Run 3: Both partitions present
        calculator.emitShareLag();
        assertEquals(2, calculator.shareLags().get(groupId0).size());
        assertEquals(10000L, calculator.shareLags().get(groupId0).get(topic0Partition1));
    }

    /**
     * A summaries result with a non-NONE error code stops the run before any offset lookup. update
     * is still called, with zero counts and an empty lag map, as verifyMetrics(0, 0, 0L, Map.of())
     * shows.
     */
    @Test
    public void testReadStateSummariesReturnsError() {
        // Simulate readStateSummaries returning an error
        when(mockShareCoordinator.readStateSummaries()).thenReturn(
            CompletableFuture.completedFuture(
                new ReadShareGroupStateSummariesResult(
                    Errors.COORDINATOR_NOT_AVAILABLE.code(),
                    "Coordinator not available",
                    List.of()
                )
            )
        );

        // Emit share lag metrics
        calculator.emitShareLag();

        // Verify expectations - no offset requests should be made when summaries fail
        verify(mockShareCoordinator, times(1)).readStateSummaries();
        verify(mockPartitionMetadataClient, times(0)).listLatestOffsets(any());
        verifyMetrics(0, 0, 0L, Map.of());
    }

    /**
     * An error-free result with no groups takes the same path: no offset request, and one update
     * with zero counts and no lags.
     */
    @Test
    public void testReadStateSummariesReturnsEmptyResults() {
        // Simulate readStateSummaries returning empty results
        when(mockShareCoordinator.readStateSummaries()).thenReturn(
            CompletableFuture.completedFuture(createStateSummariesResult(List.of()))
        );

        // Emit share lag metrics
        calculator.emitShareLag();

        // Verify expectations - no offset requests should be made with empty results
        verify(mockShareCoordinator, times(1)).readStateSummaries();
        verify(mockPartitionMetadataClient, times(0)).listLatestOffsets(any());
        verifyMetrics(0, 0, 0L, Map.of());
    }

    /**
     * A NONE error code with null results is handled like an empty list rather than throwing. The
     * outcome is again one update with zero counts.
     */
    @Test
    public void testReadStateSummariesReturnsNullResults() {
        // Simulate readStateSummaries returning NONE error but null results
        when(mockShareCoordinator.readStateSummaries()).thenReturn(
            CompletableFuture.completedFuture(
                new ReadShareGroupStateSummariesResult(
                    Errors.NONE.code(),
                    null,  // errorMessage
                    null   // null results
                )
            )
        );

        // Emit share lag metrics
        calculator.emitShareLag();

        // Verify expectations - no offset requests should be made when results are null
        verify(mockShareCoordinator, times(1)).readStateSummaries();
        verify(mockPartitionMetadataClient, times(0)).listLatestOffsets(any());
        verifyMetrics(0, 0, 0L, Map.of());
    }

    /**
     * A failed summaries future ends differently from an error-code result: update is never
     * called, so that run publishes no summary.
     */
    @Test
    public void testReadStateSummariesThrowsException() {
        // Simulate readStateSummaries throwing an exception
        when(mockShareCoordinator.readStateSummaries()).thenReturn(
            CompletableFuture.failedFuture(new RuntimeException("Read summaries failed"))
        );

        // Emit share lag metrics
        calculator.emitShareLag();

        // Verify expectations - exception is caught and no metrics updated
        verify(mockShareCoordinator, times(1)).readStateSummaries();
        verify(mockShareLagMetrics, times(0)).update(any(), any());
    }

    /**
     * Only topic-0 resolves. Both topic-1 partitions count as failed, giving 2, and neither is
     * counted as expired. The resolvable topic-0 partition in the same group is still processed
     * with lag 25000 − 10000 − 5000 = 10000.
     */
    @Test
    public void testUnresolvableTopicIdCountedAsFailed() {
        // Only topic0Id is in the topicIdsToNames mapping
        when(mockMetadataCache.topicIdsToNames()).thenReturn(Map.of(topic0Id, topic0));

        long recentTimestamp = mockTime.milliseconds();

        // Two topics: one resolvable (topic0), one unresolvable (topic1Id not in mapping)
        when(mockShareCoordinator.readStateSummaries()).thenReturn(
            CompletableFuture.completedFuture(
                createStateSummariesResult(
                    List.of(
                        new ReadShareGroupStateSummariesResult.GroupResult(
                            groupId0,
                            List.of(
                                new ReadShareGroupStateSummariesResult.TopicResult(
                                    topic0Id,
                                    List.of(
                                        new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, recentTimestamp, 5000)
                                    )
                                ),
                                new ReadShareGroupStateSummariesResult.TopicResult(
                                    topic1Id,
                                    List.of(
                                        new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, recentTimestamp, 5000),
                                        new ReadShareGroupStateSummariesResult.PartitionResult(1, 1, 1, 10000L, recentTimestamp, 5000)
                                    )
                                )
                            )
                        )
                    )
                )
            )
        );

        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(
            Map.of(topic0Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000L, Errors.NONE)))
        );

        // Emit share lag metrics
        calculator.emitShareLag();

        // Verify unresolvable topic partitions are counted as failed (not expired)
        ArgumentCaptor<CloudShareLagCalculator.ShareLagCalculatorSummary> summaryCaptor = ArgumentCaptor.forClass(CloudShareLagCalculator.ShareLagCalculatorSummary.class);
        verify(mockShareLagMetrics, atLeastOnce()).update(summaryCaptor.capture(), any());
        // getValue gives the summary from the single update call made by this run.
        CloudShareLagCalculator.ShareLagCalculatorSummary summary = summaryCaptor.getValue();

        assertEquals(2, summary.failedSharePartitionsSize()); // Both topic1 partitions failed
        assertEquals(1, calculator.shareLags().get(groupId0).size()); // Only topic0 partition0 resolved and processed
        assertEquals(10000L, calculator.shareLags().get(groupId0).get(topic0Partition0));
    }

    /**
     * One partition's offset future fails with an exception. The failure stays with that
     * partition: partition 1 is counted as failed, while partition 0 still gets lag 10000.
     */
    @Test
    public void testListLatestOffsetsThrowsException() {
        long recentTimestamp = mockTime.milliseconds();

        // Set up expectations
        when(mockShareCoordinator.readStateSummaries()).thenReturn(
            CompletableFuture.completedFuture(
                createStateSummariesResult(
                    List.of(
                        new ReadShareGroupStateSummariesResult.GroupResult(
                            groupId0,
                            List.of(
                                new ReadShareGroupStateSummariesResult.TopicResult(
                                    topic0Id,
                                    List.of(
                                        new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, recentTimestamp, 5000),
                                        new ReadShareGroupStateSummariesResult.PartitionResult(1, 1, 1, 10000L, recentTimestamp, 5000)
                                    )
                                )
                            )
                        )
                    )
                )
            )
        );

        // Mock listLatestOffsets to return a map with one successful and one failed future
        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(
            Map.of(
                topic0Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000L, Errors.NONE)),
                topic0Partition1, CompletableFuture.failedFuture(new Exception("Offset fetch failed"))
            )
        );

        // Emit share lag metrics
        calculator.emitShareLag();

        // The failed future is caught per-partition, so one partition fails and one succeeds
        verifyMetrics(1, 0, 1L, Map.of(groupId0, Map.of(topic0Partition0, 10000L)));
    }

    /**
     * Partition 0's lookup returns LEADER_NOT_AVAILABLE and is counted as failed. Partition 1
     * succeeds with 29000 − 15000 − 3500 = 10500.
     */
    @Test
    public void testListLatestOffsetsReturnsErrorCode() {
        long recentTimestamp = mockTime.milliseconds();

        // Set up expectations
        when(mockShareCoordinator.readStateSummaries()).thenReturn(
            CompletableFuture.completedFuture(
                createStateSummariesResult(
                    List.of(
                        new ReadShareGroupStateSummariesResult.GroupResult(
                            groupId0,
                            List.of(
                                new ReadShareGroupStateSummariesResult.TopicResult(
                                    topic0Id,
                                    List.of(
                                        new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, recentTimestamp, 5000),
                                        new ReadShareGroupStateSummariesResult.PartitionResult(1, 1, 1, 15000L, recentTimestamp, 3500)
                                    )
                                )
                            )
                        )
                    )
                )
            )
        );

        // One partition succeeds, one returns an error code
        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(
            Map.of(
                topic0Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(-1L, Errors.LEADER_NOT_AVAILABLE)),
                topic0Partition1, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(29000L, Errors.NONE))
            )
        );

        // Emit share lag metrics
        calculator.emitShareLag();

        // Verify expectations - one failure, one success
        verifyMetrics(1, 0, 1L, Map.of(groupId0, Map.of(topic0Partition1, 10500L)));
    }

    /**
     * The offset map has no entry for partition 1. A missing key counts as a failure just like an
     * error response, so failed is 1 and only partition 0's 10000 is reported.
     */
    @Test
    public void testLatestOffsetsNotFoundForPartition() {
        long recentTimestamp = mockTime.milliseconds();

        // Set up expectations
        when(mockShareCoordinator.readStateSummaries()).thenReturn(
            CompletableFuture.completedFuture(
                createStateSummariesResult(
                    List.of(
                        new ReadShareGroupStateSummariesResult.GroupResult(
                            groupId0,
                            List.of(
                                new ReadShareGroupStateSummariesResult.TopicResult(
                                    topic0Id,
                                    List.of(
                                        new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, recentTimestamp, 5000),
                                        new ReadShareGroupStateSummariesResult.PartitionResult(1, 1, 1, 10000L, recentTimestamp, 5000)
                                    )
                                )
                            )
                        )
                    )
                )
            )
        );

        // Only partition0's offset is returned, partition1's is missing from the map
        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(
            Map.of(topic0Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000L, Errors.NONE)))
        );

        // Emit share lag metrics
        calculator.emitShareLag();

        // Verify expectations - partition1 is counted as failed since there is no offset response
        verifyMetrics(1, 0, 1L, Map.of(groupId0, Map.of(topic0Partition0, 10000L)));
    }

    /**
     * Both lookups return error codes. Both partitions are counted as failed, and update is still
     * called with an empty lag map and a metric count of 0.
     */
    @Test
    public void testAllPartitionsFailedInOffset() {
        long recentTimestamp = mockTime.milliseconds();

        // Set up expectations
        when(mockShareCoordinator.readStateSummaries()).thenReturn(
            CompletableFuture.completedFuture(
                createStateSummariesResult(
                    List.of(
                        new ReadShareGroupStateSummariesResult.GroupResult(
                            groupId0,
                            List.of(
                                new ReadShareGroupStateSummariesResult.TopicResult(
                                    topic0Id,
                                    List.of(
                                        new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, recentTimestamp, 5000),
                                        new ReadShareGroupStateSummariesResult.PartitionResult(1, 1, 1, 15000L, recentTimestamp, 3500)
                                    )
                                )
                            )
                        )
                    )
                )
            )
        );

        // All partitions return error codes
        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(
            Map.of(
                topic0Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(-1L, Errors.LEADER_NOT_AVAILABLE)),
                topic0Partition1, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(-1L, Errors.LEADER_NOT_AVAILABLE))
            )
        );

        // Emit share lag metrics
        calculator.emitShareLag();

        // Verify expectations - all partitions failed, no metrics
        verifyMetrics(2, 0, 0L, Map.of());
    }

    /**
     * A null topic-id mapping makes every summary partition unresolvable. The one partition is
     * counted as failed and no lags are stored. No offset stub is needed because no partition
     * resolves.
     */
    @Test
    public void testTopicIdsToNamesReturnsNull() {
        // Set metadata cache to return null for topicIdsToNames
        when(mockMetadataCache.topicIdsToNames()).thenReturn(null);

        long recentTimestamp = mockTime.milliseconds();

        when(mockShareCoordinator.readStateSummaries()).thenReturn(
            CompletableFuture.completedFuture(
                createStateSummariesResult(
                    List.of(
                        new ReadShareGroupStateSummariesResult.GroupResult(
                            groupId0,
                            List.of(
                                new ReadShareGroupStateSummariesResult.TopicResult(
                                    topic0Id,
                                    List.of(
                                        new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, recentTimestamp, 5000)
                                    )
                                )
                            )
                        )
                    )
                )
            )
        );

        calculator.emitShareLag();

        // Verify topic ID is counted as failed when mapping returns null
        ArgumentCaptor<CloudShareLagCalculator.ShareLagCalculatorSummary> summaryCaptor = ArgumentCaptor.forClass(CloudShareLagCalculator.ShareLagCalculatorSummary.class);
        verify(mockShareLagMetrics, atLeastOnce()).update(summaryCaptor.capture(), any());

        assertEquals(1, summaryCaptor.getValue().failedSharePartitionsSize());
        assertEquals(0, calculator.shareLags().size());
    }

    /**
     * A start offset of -1 marks the partition as failed even though its offset lookup succeeds,
     * so no lag is computed from the invalid value.
     */
    @Test
    public void testNegativeStartOffsetCountedAsFailed() {
        long recentTimestamp = mockTime.milliseconds();

        // Partition with negative start offset (-1) should be counted as failed
        when(mockShareCoordinator.readStateSummaries()).thenReturn(
            CompletableFuture.completedFuture(
                createStateSummariesResult(
                    List.of(
                        new ReadShareGroupStateSummariesResult.GroupResult(
                            groupId0,
                            List.of(
                                new ReadShareGroupStateSummariesResult.TopicResult(
                                    topic0Id,
                                    List.of(
                                        new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, -1L, recentTimestamp, 5000)
                                    )
                                )
                            )
                        )
                    )
                )
            )
        );

        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(
            Map.of(topic0Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000L, Errors.NONE)))
        );

        calculator.emitShareLag();

        verifyMetrics(1, 0, 0L, Map.of());
    }

    /**
     * A delivery-complete count of -1 is rejected the same way as a negative start offset. The
     * partition is counted as failed and produces no metric.
     */
    @Test
    public void testNegativeDeliveryCompleteCountCountedAsFailed() {
        long recentTimestamp = mockTime.milliseconds();

        // Partition with negative delivery complete count (-1) should be counted as failed
        when(mockShareCoordinator.readStateSummaries()).thenReturn(
            CompletableFuture.completedFuture(
                createStateSummariesResult(
                    List.of(
                        new ReadShareGroupStateSummariesResult.GroupResult(
                            groupId0,
                            List.of(
                                new ReadShareGroupStateSummariesResult.TopicResult(
                                    topic0Id,
                                    List.of(
                                        new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, recentTimestamp, -1)
                                    )
                                )
                            )
                        )
                    )
                )
            )
        );

        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(
            Map.of(topic0Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000L, Errors.NONE)))
        );

        calculator.emitShareLag();

        verifyMetrics(1, 0, 0L, Map.of());
    }

    /**
     * With start offset 30000 above latest offset 25000, the formula gives 25000 − 30000 − 0 =
     * −5000. The calculator floors this to 0 and still reports the partition.
     */
    @Test
    public void testNegativeLagRecordedAsZero() {
        long recentTimestamp = mockTime.milliseconds();

        // Start offset (30000) > end offset (25000), so negative lag should record as 0
        when(mockShareCoordinator.readStateSummaries()).thenReturn(
            CompletableFuture.completedFuture(
                createStateSummariesResult(
                    List.of(
                        new ReadShareGroupStateSummariesResult.GroupResult(
                            groupId0,
                            List.of(
                                new ReadShareGroupStateSummariesResult.TopicResult(
                                    topic0Id,
                                    List.of(
                                        new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 30000L, recentTimestamp, 0)
                                    )
                                )
                            )
                        )
                    )
                )
            )
        );

        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(
            Map.of(topic0Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000L, Errors.NONE)))
        );

        calculator.emitShareLag();

        verifyMetrics(0, 0, 1L, Map.of(groupId0, Map.of(topic0Partition0, 0L)));
    }

    /**
     * Partition 0 has both values negative and is failed. Partition 1 in the same topic is
     * unaffected: 20000 − 5000 − 0 = 15000.
     */
    @Test
    public void testNegativeStartOffsetInSomePartitions() {
        long recentTimestamp = mockTime.milliseconds();

        // Two partitions: one with negative start offset, one valid
        when(mockShareCoordinator.readStateSummaries()).thenReturn(
            CompletableFuture.completedFuture(
                createStateSummariesResult(
                    List.of(
                        new ReadShareGroupStateSummariesResult.GroupResult(
                            groupId0,
                            List.of(
                                new ReadShareGroupStateSummariesResult.TopicResult(
                                    topic0Id,
                                    List.of(
                                        new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, -1L, recentTimestamp, -1),
                                        new ReadShareGroupStateSummariesResult.PartitionResult(1, 1, 1, 5000L, recentTimestamp, 0)
                                    )
                                )
                            )
                        )
                    )
                )
            )
        );

        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(
            Map.of(
                topic0Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(20000L, Errors.NONE)),
                topic0Partition1, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(20000L, Errors.NONE))
            )
        );

        calculator.emitShareLag();

        verifyMetrics(1, 0, 1L, Map.of(groupId0, Map.of(topic0Partition1, 15000L)));
    }

    /**
     * A partition with two invalid values is still counted once, so the failed count is 1, not 2.
     */
    @Test
    public void testBothStartOffsetAndDeliveryCompleteCountNegative() {
        long recentTimestamp = mockTime.milliseconds();

        // Both startOffset and deliveryCompleteCount are negative
        when(mockShareCoordinator.readStateSummaries()).thenReturn(
            CompletableFuture.completedFuture(
                createStateSummariesResult(
                    List.of(
                        new ReadShareGroupStateSummariesResult.GroupResult(
                            groupId0,
                            List.of(
                                new ReadShareGroupStateSummariesResult.TopicResult(
                                    topic0Id,
                                    List.of(
                                        new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, -1L, recentTimestamp, -1)
                                    )
                                )
                            )
                        )
                    )
                )
            )
        );

        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(
            Map.of(topic0Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000L, Errors.NONE)))
        );

        calculator.emitShareLag();

        verifyMetrics(1, 0, 0L, Map.of());
    }

    /**
     * The timeout scheduler has to be started here, because withTimeout schedules its timeout task
     * on it and setUp does not start it.
     */
    @Test
    public void testWithTimeoutCompletesWithTimeoutException() throws InterruptedException {
        timeoutTaskScheduler.startup();
        CompletableFuture<String> neverCompletingFuture = new CompletableFuture<>();

        // Wraps a future that never completes. After the timeout the wrapper must fail with a
        // TimeoutException, which get reports as the cause of an ExecutionException within the
        // 3000 ms wait.
        CompletableFuture<String> timedFuture = calculator.withTimeout(DEFAULT_CURRENT_RUN, neverCompletingFuture);

        ExecutionException exception = assertThrows(
            ExecutionException.class,
            () -> timedFuture.get(2 * TIMEOUT_MS, TimeUnit.MILLISECONDS)
        );
        assertInstanceOf(TimeoutException.class, exception.getCause());

        // Wait for handleTimeout to actually run (it's scheduled asynchronously)
        // handleTimeout cancels the future, so neverCompletingFuture should be cancelled
        TestUtils.waitForCondition(neverCompletingFuture::isCancelled, TIMEOUT_MS,
            "Expected neverCompletingFuture to be cancelled by handleTimeout");

        verify(calculator, times(1)).handleTimeout(anyLong(), any(CompletableFuture.class), any(CompletableFuture.class));
    }

    /**
     * A future that is already complete passes its value through unchanged. handleTimeout is never
     * called and the source is not cancelled. The 100 ms bound shows no waiting is involved.
     */
    @Test
    public void testWithTimeoutDoesNotFireWhenFutureCompletesEarly() throws Exception {
        timeoutTaskScheduler.startup();
        String expectedValue = "test-value";
        CompletableFuture<String> completingFuture = CompletableFuture.completedFuture(expectedValue);

        CompletableFuture<String> timedFuture = calculator.withTimeout(DEFAULT_CURRENT_RUN, completingFuture);

        String result = timedFuture.get(100, TimeUnit.MILLISECONDS);
        assertEquals(expectedValue, result);

        assertFalse(completingFuture.isCancelled());
        verify(calculator, times(0)).handleTimeout(anyLong(), any(CompletableFuture.class), any(CompletableFuture.class));
    }

    /**
     * An already-failed source passes its RuntimeException through as the cause, without
     * cancellation or timeout handling.
     */
    @Test
    public void testWithTimeoutDoesNotFireWhenFutureCompletesWithException() {
        timeoutTaskScheduler.startup();
        CompletableFuture<String> failedFuture = CompletableFuture.failedFuture(new RuntimeException("future failed!"));

        CompletableFuture<String> timedFuture = calculator.withTimeout(DEFAULT_CURRENT_RUN, failedFuture);

        ExecutionException exception = assertThrows(
            ExecutionException.class,
            () -> timedFuture.get(100, TimeUnit.MILLISECONDS)
        );
        assertInstanceOf(RuntimeException.class, exception.getCause());

        assertFalse(failedFuture.isCancelled());
        verify(calculator, times(0)).handleTimeout(anyLong(), any(CompletableFuture.class), any(CompletableFuture.class));
    }

    /**
     * A summaries future that never completes makes the run's timeout fire exactly once. The run
     * then stops, with no offset lookup and no update call.
     */
    @Test
    public void testEmitShareLagReadStateSummariesTimeout() throws InterruptedException {
        timeoutTaskScheduler.startup();

        // Set up expectations - readStateSummaries never completes
        when(mockShareCoordinator.readStateSummaries()).thenReturn(new CompletableFuture<>());

        // Emit share lag metrics
        calculator.emitShareLag();

        verifyHandleTimeoutInvocation();
        verify(mockShareCoordinator, times(1)).readStateSummaries();
        verify(mockPartitionMetadataClient, times(0)).listLatestOffsets(any());
        verify(mockShareLagMetrics, times(0)).update(any(), any());
    }

    /**
     * Summaries arrive but partition 0's offset future never completes. The timeout fires after
     * the single offset request, and no update is published.
     */
    @Test
    public void testEmitShareLagListLatestOffsetsTimeout() throws InterruptedException {
        timeoutTaskScheduler.startup();

        long recentTimestamp = mockTime.milliseconds();
        // Set up expectations
        when(mockShareCoordinator.readStateSummaries()).thenReturn(
            CompletableFuture.completedFuture(
                createStateSummariesResult(
                    List.of(
                        new ReadShareGroupStateSummariesResult.GroupResult(
                            groupId0,
                            List.of(
                                new ReadShareGroupStateSummariesResult.TopicResult(
                                    topic0Id,
                                    List.of(
                                        new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, recentTimestamp, 5000)
                                    )
                                )
                            )
                        )
                    )
                )
            )
        );

        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(Map.of(
                topic0Partition0, new CompletableFuture<>() // intentionally incomplete
            ));

        // Emit share lag metrics
        calculator.emitShareLag();

        verifyHandleTimeoutInvocation();
        verify(mockShareCoordinator, times(1)).readStateSummaries();
        verify(mockPartitionMetadataClient, times(1)).listLatestOffsets(any());
        verify(mockShareLagMetrics, times(0)).update(any(), any());
    }

    /**
     * handleTimeout is called directly with a result that is already complete. The result keeps
     * its value and is not failed, but the source future is still cancelled, so cancellation does
     * not depend on the result's state.
     */
    @Test
    public void testHandleTimeoutNoOpWhenResultAlreadyCompleted() {
        CompletableFuture<String> future = new CompletableFuture<>();
        CompletableFuture<String> result = new CompletableFuture<>();
        result.complete("already-done");

        // handleTimeout should leave the result alone since it is already done
        calculator.handleTimeout(DEFAULT_CURRENT_RUN, future, result);

        // Result should remain unchanged
        assertFalse(result.isCompletedExceptionally());
        assertEquals("already-done", result.getNow(null));
        assertTrue(future.isCancelled());
    }

    /**
     * Builds a calculator on the system clock so that execution time is measured in real time.
     * recentTimestamp also comes from the system clock so the partition is not treated as idle.
     */
    @Test
    public void testExecutionTimeInSummary() {
        // Use real time to measure actual execution time
        calculator = spy(new CloudShareLagCalculator(EMIT_INTERVAL_MS, TIMEOUT_MS, true, mockShareCoordinator,
            mockPartitionMetadataClient, mockShareLagMetrics, Time.SYSTEM, shareLagTaskScheduler, timeoutTaskScheduler, mockMetadataCache, IDLE_EMIT_DURATION_SECONDS));

        long recentTimestamp = System.currentTimeMillis();

        // Set up simple expectations
        when(mockShareCoordinator.readStateSummaries()).thenReturn(
            CompletableFuture.completedFuture(
                createStateSummariesResult(
                    List.of(
                        new ReadShareGroupStateSummariesResult.GroupResult(
                            groupId0,
                            List.of(
                                new ReadShareGroupStateSummariesResult.TopicResult(
                                    topic0Id,
                                    List.of(
                                        new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 10000L, recentTimestamp, 5000)
                                    )
                                )
                            )
                        )
                    )
                )
            )
        );

        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(
            Map.of(topic0Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(25000L, Errors.NONE)))
        );

        // Emit share lag metrics
        calculator.emitShareLag();

        // Verify execution time is tracked
        ArgumentCaptor<CloudShareLagCalculator.ShareLagCalculatorSummary> summaryCaptor = ArgumentCaptor.forClass(CloudShareLagCalculator.ShareLagCalculatorSummary.class);
        verify(mockShareLagMetrics, atLeastOnce()).update(summaryCaptor.capture(), any());

        CloudShareLagCalculator.ShareLagCalculatorSummary summary = summaryCaptor.getValue();
        // Only non-negativity is asserted. A run over already-completed futures can finish within
        // the same millisecond.
        assertTrue(summary.executionTime() >= 0, "Execution time should be non-negative");
    }

    /**
     * Two groups share the same topic-0 partitions. This checks that one offset failure is charged
     * to each group that reads the partition, while bad summary values affect only their own
     * group.
     */
    @Test
    public void testMixedFailuresAcrossGroups() {
        long recentTimestamp = mockTime.milliseconds();

        when(mockShareCoordinator.readStateSummaries()).thenReturn(
            CompletableFuture.completedFuture(
                createStateSummariesResult(
                    List.of(
                        // Group 0: partition0 has negative startOffset and deliveryComplete, partition1-2 have healthy input
                        new ReadShareGroupStateSummariesResult.GroupResult(
                            groupId0,
                            List.of(
                                new ReadShareGroupStateSummariesResult.TopicResult(
                                    topic0Id,
                                    List.of(
                                        new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, -1L, recentTimestamp, -1),     // startOffset == -1
                                        new ReadShareGroupStateSummariesResult.PartitionResult(1, 1, 1, 100L, recentTimestamp, 10),    // healthy input
                                        new ReadShareGroupStateSummariesResult.PartitionResult(2, 1, 1, 100L, recentTimestamp, 10)     // valid
                                    )
                                )
                            )
                        ),
                        // Group 1: all partitions have healthy input
                        new ReadShareGroupStateSummariesResult.GroupResult(
                            groupId1,
                            List.of(
                                new ReadShareGroupStateSummariesResult.TopicResult(
                                    topic0Id,
                                    List.of(
                                        new ReadShareGroupStateSummariesResult.PartitionResult(0, 1, 1, 100L, recentTimestamp, 10),    // healthy
                                        new ReadShareGroupStateSummariesResult.PartitionResult(1, 1, 1, 100L, recentTimestamp, 10),  // healthy
                                        new ReadShareGroupStateSummariesResult.PartitionResult(2, 1, 1, 100L, recentTimestamp, 10)   // healthy
                                    )
                                )
                            )
                        )
                    )
                )
            )
        );

        // Built locally because the fixture defines only partitions 0 and 1 of topic-0.
        TopicPartition topic0Partition2 = new TopicPartition(topic0, 2);
        HashMap<TopicPartition, CompletableFuture<PartitionMetadataClient.OffsetResponse>> allLatestOffsets = new HashMap<>();
        // One map serves both groups because it is keyed only by TopicPartition. The
        // UNKNOWN_SERVER_ERROR on partition 1 therefore fails that partition for group-0 and
        // group-1 alike.
        allLatestOffsets.put(topic0Partition0, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(200L, Errors.NONE))); // Group0 partition0 & Group1 partition0
        allLatestOffsets.put(topic0Partition1, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(-1L, Errors.UNKNOWN_SERVER_ERROR))); // Group0 partition1 & Group1 partition1 (offset lookup fails)
        allLatestOffsets.put(topic0Partition2, CompletableFuture.completedFuture(new PartitionMetadataClient.OffsetResponse(200L, Errors.NONE))); // Group0 partition2 & Group1 partition2

        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(allLatestOffsets);

        calculator.emitShareLag();

        // 3 total failures: Group0 partition0 (negative startOffset), Group0 partition1 and Group1 partition1 (offset error)
        // 3 successful partitions: Group0 partition2, Group1 partition0 and partition2
        verifyMetrics(3, 0, 3L,
            Map.of(
                groupId0, Map.of(topic0Partition2, 90L),
                groupId1, Map.of(topic0Partition0, 90L, topic0Partition2, 90L)
            ));
    }

    /**
     * Wraps group results in an error-free summaries result with a null error message, so most
     * tests only have to spell out the groups.
     */
    private ReadShareGroupStateSummariesResult createStateSummariesResult(List<ReadShareGroupStateSummariesResult.GroupResult> groups) {
        return new ReadShareGroupStateSummariesResult(Errors.NONE.code(), null, groups);
    }

    /**
     * Checks the last update call: getValue returns the most recently captured arguments, so after
     * several runs only the latest summary and lags are compared.
     */
    private void verifyMetrics(final int expectedFailedSharePartitionsSize,
                               final int expectedExpiredSharePartitionsSize,
                               final long expectedMetricsSize,
                               Map<String, Map<TopicPartition, Long>> expectedLags) {
        ArgumentCaptor<CloudShareLagCalculator.ShareLagCalculatorSummary> summaryCaptor = ArgumentCaptor.forClass(CloudShareLagCalculator.ShareLagCalculatorSummary.class);
        // Captured through the raw Map class, because a class literal cannot carry the nested
        // generic type.
        ArgumentCaptor<Map<String, Map<TopicPartition, Long>>> lagsCaptor = ArgumentCaptor.forClass(Map.class);
        verify(mockShareLagMetrics, atLeastOnce()).update(summaryCaptor.capture(), lagsCaptor.capture());
        CloudShareLagCalculator.ShareLagCalculatorSummary summary = summaryCaptor.getValue();
        assertEquals(expectedFailedSharePartitionsSize, summary.failedSharePartitionsSize());
        assertEquals(expectedExpiredSharePartitionsSize, summary.expiredSharePartitionsSize());
        assertEquals(expectedMetricsSize, summary.metricsSize());

        Map<String, Map<TopicPartition, Long>> actualLags = lagsCaptor.getValue();
        // Checking the size first catches groups that are present but not expected. The loop below
        // then compares each expected group's whole partition map, so missing and extra partitions
        // fail too.
        assertEquals(expectedLags.size(), actualLags.size());

        expectedLags.forEach((groupId, expectedPartitionLags) -> {
            Map<TopicPartition, Long> actualPartitionLags = actualLags.get(groupId);
            assertEquals(expectedPartitionLags, actualPartitionLags);
        });
    }

    /**
     * Three polls, each bounded by 1700 ms: the timeout task appears in the scheduler queue, the
     * queue empties once it has run, and handleTimeout has been called exactly once.
     */
    private void verifyHandleTimeoutInvocation() throws InterruptedException {
        TestUtils.waitForCondition(() -> timeoutTaskScheduler.size() == 1, JITTERED_TIMEOUT_MS, () -> "timeout task not scheduled");
        TestUtils.waitForCondition(() -> timeoutTaskScheduler.size() == 0, JITTERED_TIMEOUT_MS, () -> "timeout task did not execute");
        // verify throws when the call count does not match. The catch turns that into false so
        // waitForCondition keeps polling until the asynchronous call shows up or the bound runs
        // out.
        TestUtils.waitForCondition(() -> {
            try {
                verify(calculator, times(1)).handleTimeout(anyLong(), any(CompletableFuture.class), any(CompletableFuture.class));
                return true;
            } catch (Throwable e) {
                return false;
            }
        }, JITTERED_TIMEOUT_MS, () -> "handleTimeout was not called");
    }

}
