/*
 * Tests CloudShareLagCalculator against mocked collaborators: a group coordinator, a persister, a
 * partition metadata client, a metrics sink and a metadata cache, plus spied schedulers. Each lag
 * test stubs the chain one emitShareLag run walks: listGroups, then shareGroupDescribe, then a
 * persister readSummary per group, then one batched listLatestOffsets call. It then checks the
 * ShareLagCalculatorSummary and the group-to-partition lag map passed to ShareLagMetrics.update. A
 * partition's expected lag is the latest offset minus the start offset minus the delivery complete
 * count, clamped at zero. Other tests cover start and close, feature gating, failures at each
 * stage, timeouts, and expiry of groups and partitions across successive runs.
 */
package org.apache.kafka.coordinator.group.metrics;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.kafka.common.GroupState;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.errors.NotCoordinatorException;
import org.apache.kafka.common.message.ListGroupsRequestData;
import org.apache.kafka.common.message.ListGroupsResponseData;
import org.apache.kafka.common.message.ListGroupsResponseData.ListedGroup;
import org.apache.kafka.common.message.ReadShareGroupStateSummaryRequestData;
import org.apache.kafka.common.message.ShareGroupDescribeResponseData.Assignment;
import org.apache.kafka.common.message.ShareGroupDescribeResponseData.DescribedGroup;
import org.apache.kafka.common.message.ShareGroupDescribeResponseData.Member;
import org.apache.kafka.common.message.ShareGroupDescribeResponseData.TopicPartitions;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.coordinator.group.Group;
import org.apache.kafka.coordinator.group.GroupCoordinator;
import org.apache.kafka.coordinator.group.metrics.CloudShareLagCalculator.ShareLagCalculatorSummary;
import org.apache.kafka.metadata.MetadataCache;
import org.apache.kafka.server.common.FinalizedFeatures;
import org.apache.kafka.server.common.MetadataVersion;
import org.apache.kafka.server.common.ShareVersion;
import org.apache.kafka.server.share.persister.PartitionFactory;
import org.apache.kafka.server.share.persister.PartitionIdLeaderEpochData;
import org.apache.kafka.server.share.persister.PartitionStateSummaryData;
import org.apache.kafka.server.share.persister.Persister;
import org.apache.kafka.server.share.persister.ReadShareGroupStateSummaryParameters;
import org.apache.kafka.server.share.persister.ReadShareGroupStateSummaryResult;
import org.apache.kafka.server.share.persister.TopicData;
import org.apache.kafka.server.util.KafkaScheduler;
import org.apache.kafka.server.util.MockTime;
import org.apache.kafka.server.util.PartitionMetadataClient;
import org.apache.kafka.server.util.PartitionMetadataClient.OffsetResponse;
import org.apache.kafka.test.TestUtils;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.MockedStatic;

import static java.util.concurrent.CompletableFuture.completedFuture;
import static java.util.concurrent.CompletableFuture.failedFuture;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyBoolean;
import static org.mockito.ArgumentMatchers.anyInt;
import static org.mockito.ArgumentMatchers.anyLong;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.clearInvocations;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.mockStatic;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class CloudShareLagCalculatorTest {
    /**
     * Static, so every test shares this spied scheduler and its state. setUp clears the calls it
     * recorded and tearDown shuts it down if it was started; otherwise startup counts and queued
     * tasks from one test would leak into the next. Spying lets tests verify startup calls and
     * read size(), the number of queued tasks.
     */
    private static final KafkaScheduler SHARE_LAG_TASK_SCHEDULER = spy(new KafkaScheduler(1, true, "share-lag-calculator-", false));

    /**
     * Runs the timeout tasks that withTimeout schedules. verifyHandleTimeoutInvocation polls its
     * size() to watch such a task appear and then drain. The stage-timeout tests start only this
     * scheduler, because the timeout path is all they exercise.
     */
    private static final KafkaScheduler TIMEOUT_TASK_SCHEDULER = spy(new KafkaScheduler(1, true, "share-lag-timeout-", false));

    /**
     * Clock shared by the calculator in most tests. testExecutionTimeInSummary builds its own
     * calculator with Time.SYSTEM so the summary's execution time comes from a real clock.
     */
    private static final Time MOCK_TIME = new MockTime();

    private GroupCoordinator mockGroupCoordinator;
    /**
     * Tests stub listLatestOffsets to return a map from TopicPartition to a future of
     * OffsetResponse. Failed, error-coded or never-completing futures in that map drive the offset
     * failure and timeout paths.
     */
    private PartitionMetadataClient<CompletableFuture<OffsetResponse>> mockPartitionMetadataClient;
    private Persister mockPersister;
    /**
     * Sink for each run's result. update receives the summary and the lag map that verifyMetrics
     * inspects. clearMemberSizeMetrics and updateMemberSizeMetrics are checked per run and per
     * group.
     */
    private ShareLagMetrics mockShareLagMetrics;
    /**
     * Its features() decide whether a run does any work. setUp sets share.version to SV_1's level
     * so runs go ahead; the gating tests override this.
     */
    private MetadataCache mockMetadataCache;

    /**
     * A spy, so tests can verify calls to cleanup and handleTimeout while the real methods still
     * run. Several tests replace it with a differently built spy, and tearDown then closes that
     * replacement.
     */
    private CloudShareLagCalculator calculator;
    /**
     * Emit interval given to the constructor. The tests drive each run by calling emitShareLag
     * directly instead of waiting for a scheduled run.
     */
    private static final Long EMIT_INTERVAL_MS = 2000L;

    /**
     * Per-stage timeout of 1500 ms. The direct withTimeout test waits up to twice this, 3000 ms,
     * for the timeout to fire.
     */
    private static final Long TIMEOUT_MS = 1500L;
    /**
     * 1500 + 200 = 1700 ms. This bounds each wait in verifyHandleTimeoutInvocation and leaves 200
     * ms of slack over the timeout itself.
     */
    private static final Long JITTERRED_TIMEOUT_MS = TIMEOUT_MS + 200;

    /**
     * Passed as the first argument of withTimeout in the direct timeout tests; those tests match
     * handleTimeout's long argument with anyLong, so its value is not checked.
     */
    private static final Long DEFAULT_CURRENT_RUN = 0L;

    private final String groupId0 = "group-0";
    private final String groupId1 = "group-1";
    private final String groupId2 = "group-2";
    private final String topic0 = "topic-0";
    private final String topic1 = "topic-1";
    /**
     * Random for each test instance. The tests only need the id in a member's assignment to match
     * the id in the persister results for the same topic.
     */
    private final Uuid topic0Id = Uuid.randomUuid();
    private final Uuid topic1Id = Uuid.randomUuid();
    private final TopicPartition topic0Partition0 = new TopicPartition(topic0, 0);
    private final TopicPartition topic0Partition1 = new TopicPartition(topic0, 1);
    private final TopicPartition topic0Partition2 = new TopicPartition(topic0, 2);
    private final TopicPartition topic1Partition0 = new TopicPartition(topic1, 0);
    private final TopicPartition topic1Partition1 = new TopicPartition(topic1, 1);

    /**
     * Rebuilds every mock and the calculator spy before each test. The static schedulers and clock
     * are reused, so only their recorded calls are reset.
     */
    @BeforeEach
    public void setUp() {
        // Drops calls the static scheduler spies recorded in earlier tests, so times(1) on startup
        // counts only this test's calls.
        clearInvocations(SHARE_LAG_TASK_SCHEDULER, TIMEOUT_TASK_SCHEDULER);
        mockGroupCoordinator = mock(GroupCoordinator.class);
        mockShareLagMetrics = mock(ShareLagMetrics.class);
        mockPartitionMetadataClient = mock(PartitionMetadataClient.class);
        mockPersister = mock(Persister.class);
        mockMetadataCache = mock(MetadataCache.class);
        // Default feature state: share.version at SV_1's level. The gating tests show a run needs
        // this level to go past cleanup and reach listGroups.
        when(mockMetadataCache.features()).thenReturn(FinalizedFeatures.of(
            MetadataVersion.latestTesting(),
            Map.of("share.version", ShareVersion.SV_1.featureLevel()),
            0L
        ));

        // Built with the boolean third argument set to true.
        // testShareGroupEnabledWithFeatureLevelButNotRolloutReady shows that with this argument
        // false a run stops at cleanup, even at SV_1.
        calculator = spy(new CloudShareLagCalculator(
            EMIT_INTERVAL_MS,
            TIMEOUT_MS,
            true,
            mockGroupCoordinator,
            mockPartitionMetadataClient,
            mockPersister,
            mockShareLagMetrics,
            MOCK_TIME,
            SHARE_LAG_TASK_SCHEDULER,
            TIMEOUT_TASK_SCHEDULER,
            mockMetadataCache
        ));
    }

    /**
     * Shared schedulers are shut down only when a test started them. The calculator is closed in
     * every case, including after testClosePerformsAllRequiredCleanup has already closed it.
     */
    @AfterEach
    public void tearDown() throws Exception {
        if (SHARE_LAG_TASK_SCHEDULER.isStarted()) {
            SHARE_LAG_TASK_SCHEDULER.shutdown();
        }
        if (TIMEOUT_TASK_SCHEDULER.isStarted()) {
            TIMEOUT_TASK_SCHEDULER.shutdown();
        }

        // Closes whichever spy the test left in the field, which may be a replacement built inside
        // the test.
        if (calculator != null) {
            calculator.close();
        }
    }

    /**
     * start must bring up both schedulers exactly once. A second start leaves them running, and
     * each spy records a single startup call.
     */
    @Test
    public void testStartIdempotency() {
        calculator.start();
        assertTrue(SHARE_LAG_TASK_SCHEDULER.isStarted());
        assertTrue(TIMEOUT_TASK_SCHEDULER.isStarted());

        // Start again and verify idempotency.
        calculator.start();
        assertTrue(SHARE_LAG_TASK_SCHEDULER.isStarted());
        assertTrue(TIMEOUT_TASK_SCHEDULER.isStarted());

        assertTrue(SHARE_LAG_TASK_SCHEDULER.isStarted());
        assertTrue(TIMEOUT_TASK_SCHEDULER.isStarted());

        // times(1) on startup shows the second start did not start either scheduler again.
        verify(SHARE_LAG_TASK_SCHEDULER, times(1)).startup();
        verify(TIMEOUT_TASK_SCHEDULER, times(1)).startup();
    }

    /**
     * With share.version at SV_0 the run stops right after cleanup. It does not clear member
     * sizes, call the coordinator, update metrics or store any lag.
     */
    @Test
    public void testShareLagMetricsDisabledShareGroups() {
        when(mockMetadataCache.features()).thenReturn(FinalizedFeatures.of(
            MetadataVersion.latestTesting(),
            Map.of("share.version", ShareVersion.SV_0.featureLevel()),
            0L
        ));

        calculator.emitShareLag();

        // clearMemberSizeMetrics is not called here, yet an enabled run calls it once. So the
        // feature check comes before member sizes are cleared.
        verify(mockShareLagMetrics, times(0)).clearMemberSizeMetrics();
        verify(mockGroupCoordinator, times(0)).listGroups(any(), any());
        verify(mockGroupCoordinator, times(0)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(0)).update(any(), any());
        verify(calculator, times(1)).cleanup(); // Verify the cleanup method is called
        // shareLags() is the calculator's own store of lags. It stays empty because the run
        // gathered none.
        assertEquals(0, calculator.shareLags().size());
    }

    /**
     * Same gating outcome as SV_0, but here share.version is at SV_1 and the constructor's third
     * argument is false, which alone stops the run.
     */
    @Test
    public void testShareGroupEnabledWithFeatureLevelButNotRolloutReady() {
        when(mockMetadataCache.features()).thenReturn(FinalizedFeatures.of(
            MetadataVersion.latestTesting(),
            Map.of("share.version", ShareVersion.SV_1.featureLevel()),
            0L
        ));

        // Replaces the setUp spy so the third argument can be false. verify on cleanup then refers
        // to this instance.
        calculator = spy(new CloudShareLagCalculator(
            EMIT_INTERVAL_MS,
            TIMEOUT_MS,
            false,
            mockGroupCoordinator,
            mockPartitionMetadataClient,
            mockPersister,
            mockShareLagMetrics,
            MOCK_TIME,
            SHARE_LAG_TASK_SCHEDULER,
            TIMEOUT_TASK_SCHEDULER,
            mockMetadataCache
        ));
        calculator.emitShareLag();

        verify(mockShareLagMetrics, times(0)).clearMemberSizeMetrics();
        verify(mockGroupCoordinator, times(0)).listGroups(any(), any());
        verify(mockGroupCoordinator, times(0)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(0)).update(any(), any());
        verify(calculator, times(1)).cleanup(); // Verify the cleanup method is called
        assertEquals(0, calculator.shareLags().size());
    }

    /**
     * Builds its own spy with the third argument true and share.version at SV_0, so only the
     * feature level can stop the run.
     */
    @Test
    public void testShareGroupEnabledWithFeatureLevelSV0() {
        when(mockMetadataCache.features()).thenReturn(FinalizedFeatures.of(
            MetadataVersion.latestTesting(),
            Map.of("share.version", ShareVersion.SV_0.featureLevel()),
            0L
        ));

        calculator = spy(new CloudShareLagCalculator(
            EMIT_INTERVAL_MS,
            TIMEOUT_MS,
            true,
            mockGroupCoordinator,
            mockPartitionMetadataClient,
            mockPersister,
            mockShareLagMetrics,
            MOCK_TIME,
            SHARE_LAG_TASK_SCHEDULER,
            TIMEOUT_TASK_SCHEDULER,
            mockMetadataCache
        ));
        calculator.emitShareLag();

        verify(mockShareLagMetrics, times(0)).clearMemberSizeMetrics();
        verify(mockGroupCoordinator, times(0)).listGroups(any(), any());
        verify(mockGroupCoordinator, times(0)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(0)).update(any(), any());
        verify(calculator, times(1)).cleanup(); // Verify the cleanup method is called
        assertEquals(0, calculator.shareLags().size());
    }

    /**
     * Three stable groups on separate partitions, all with valid state and latest offsets. Every
     * lag is computed, and the run finishes without the timeout handler.
     */
    @Test
    public void testShareLagMetrics() {
        // Shadows the groupId2 field with an id that starts with lkc-xxxxx_. This group's member
        // is assigned topic-2, but the latest offsets and the expected lag are keyed by
        // lkc-xxxxx_topic-2. So the test expects that group's partitions to be reported under the
        // topic name carrying the same leading part as the group id.
        String groupId2 = "lkc-xxxxx_group-2";
        Uuid topic2Id = Uuid.randomUuid();
        String topic2 = "topic-2";
        String prefixedTopic2 = "lkc-xxxxx_topic-2";
        TopicPartition prefixedTopic2Partition0 = new TopicPartition(prefixedTopic2, 0);

        // Setup group with multiple members
        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(),
            createShareMember(groupId0 + ":member-0", "client-0", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0))),
            createShareMember(groupId0 + ":member-1", "client-1", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(1)))
        );

        DescribedGroup group1 = createShareGroup(groupId1, GroupState.STABLE.toString(),
            createShareMember(groupId1 + ":member-0", "client-2", Map.of(new TopicNameAndId(topic1, topic1Id), Set.of(0))),
            createShareMember(groupId1 + ":member-1", "client-3", Map.of(new TopicNameAndId(topic1, topic1Id), Set.of(1)))
        );

        DescribedGroup group2 = createShareGroup(groupId2, GroupState.STABLE.toString(),
            createShareMember(groupId2 + ":member-0", "client-4", Map.of(new TopicNameAndId(topic2, topic2Id), Set.of(0)))
        );

        // Mock listGroups to return our test groups
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(
                        createListedGroup(groupId0, GroupState.STABLE.toString()),
                        createListedGroup(groupId1, GroupState.STABLE.toString()),
                        createListedGroup(groupId2, GroupState.STABLE.toString())
                    ))
            ));

        // Mock shareGroupDescribe to return our test groups
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0, group1, group2)));

        // Mock readSummary responses with ReadShareGroupStateSummaryParameters
        when(mockPersister.readSummary(any(ReadShareGroupStateSummaryParameters.class)))
            .thenAnswer(invocation -> {
                ReadShareGroupStateSummaryParameters params = invocation.getArgument(0);
                String groupId = params.groupTopicPartitionData().groupId();

                // Picks the partition states by the group id in the request, so each group gets
                // its own start offsets and delivery complete counts. Example for group-0
                // partition 1: 29000 - 15000 - 3500 = 10500.
                if (groupId.equals(groupId0)) {
                    return completedFuture(createReadSummaryResult(
                        topic0Id,
                        List.of(
                            createPartitionSummary(0, 10000L, 5000, (short) 0),
                            createPartitionSummary(1, 15000L, 3500, (short) 0)
                        )
                    ));
                }
                if (groupId.equals(groupId1)) {
                    return completedFuture(createReadSummaryResult(
                        topic1Id,
                        List.of(
                            createPartitionSummary(0, 15000L, 3500, (short) 0),
                            createPartitionSummary(1, 18500L, 2000, (short) 0)
                        )
                    ));
                }
                if (groupId.equals(groupId2)) {
                    return completedFuture(createReadSummaryResult(
                        topic2Id,
                        List.of(
                            createPartitionSummary(0, 20000L, 5000, (short) 0)
                        )
                    ));
                }
                // Any other group id would get a null future. The three listed groups are the only
                // ones described, so this branch is not reached.
                return null;
            });

        // Mock latest offsets
        HashMap<TopicPartition, CompletableFuture<OffsetResponse>> allLatestOffsets = new HashMap<>();
        allLatestOffsets.put(topic0Partition0, completedFuture(new OffsetResponse(25000L, Errors.NONE)));
        allLatestOffsets.put(topic0Partition1, completedFuture(new OffsetResponse(29000L, Errors.NONE)));
        allLatestOffsets.put(topic1Partition0, completedFuture(new OffsetResponse(33000L, Errors.NONE)));
        allLatestOffsets.put(topic1Partition1, completedFuture(new OffsetResponse(35000L, Errors.NONE)));
        // Keyed by the prefixed topic name, the name under which the calculator is expected to ask
        // for the lkc-xxxxx_group-2 partition.
        allLatestOffsets.put(prefixedTopic2Partition0, completedFuture(new OffsetResponse(38000L, Errors.NONE)));

        // One map serves the whole run. Offsets for all groups' partitions come from a single
        // call, as testFailedTopicPartitionsAndSharePartitions checks with times(1).
        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(allLatestOffsets);

        calculator.emitShareLag();

        // Verify interactions
        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        // Member sizes are cleared once per run, then set for each group to its member count: two,
        // two and one here. The final flag is false for every group in this run.
        verify(mockShareLagMetrics, times(1)).clearMemberSizeMetrics();
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(groupId0, 2, Group.GroupType.SHARE.toString(), false);
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(groupId1, 2, Group.GroupType.SHARE.toString(), false);
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(groupId2, 1, Group.GroupType.SHARE.toString(), false);

        // Three updated groups and five lags. Worked values: group-0 p0 25000 - 10000 - 5000 =
        // 10000; group-1 p0 33000 - 15000 - 3500 = 14500 and p1 35000 - 18500 - 2000 = 14500; the
        // prefixed topic partition 38000 - 20000 - 5000 = 13000.
        verifyMetrics(3, 0, 0, 5L,
            Map.of(
                groupId0, Map.of(
                    topic0Partition0, 10000L,
                    topic0Partition1, 10500L
                ),
                groupId1, Map.of(
                    topic1Partition0, 14500L,
                    topic1Partition1, 14500L
                ),
                groupId2, Map.of(
                    prefixedTopic2Partition0, 13000L
                )
            ));

        // Verify that withTimeout was never used

        verify(calculator, times(0)).handleTimeout(
            anyLong(), any(AtomicBoolean.class), any(CompletableFuture.class), any(CompletableFuture.class));
    }

    /**
     * Members of one group overlap on partitions 1, 2 and 3. The run must ask for the union,
     * partitions 0 to 5, once and emit one lag per partition, not one per member.
     */
    @Test
    public void testShareLagMetricsWhenSharePartitionsAreShared() {
        TopicPartition tp0 = topic0Partition0;
        TopicPartition tp1 = topic0Partition1;
        TopicPartition tp2 = new TopicPartition(topic0, 2);
        TopicPartition tp3 = new TopicPartition(topic0, 3);
        TopicPartition tp4 = new TopicPartition(topic0, 4);
        TopicPartition tp5 = new TopicPartition(topic0, 5);

        // Setup group with multiple members
        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(),
            createShareMember(groupId0 + ":member-0", "client-0", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0, 1, 2))),
            createShareMember(groupId0 + ":member-1", "client-1", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(1, 2, 3))),
            createShareMember(groupId0 + ":member-2", "client-2", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(2, 3, 4, 5)))
        );

        // Mock listGroups to return our test groups
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(
                        createListedGroup(groupId0, GroupState.STABLE.toString())
                    ))
            ));

        // Mock shareGroupDescribe to return our test groups
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));

        // Mock readSummary responses with ReadShareGroupStateSummaryParameters
        ReadShareGroupStateSummaryRequestData expectedRequestData = new ReadShareGroupStateSummaryRequestData()
            .setGroupId(groupId0)
            .setTopics(
                List.of(
                    new ReadShareGroupStateSummaryRequestData.ReadStateSummaryData()
                        .setTopicId(topic0Id)
                        .setPartitions(
                            List.of(
                                new ReadShareGroupStateSummaryRequestData.PartitionData().setPartition(0),
                                new ReadShareGroupStateSummaryRequestData.PartitionData().setPartition(1),
                                new ReadShareGroupStateSummaryRequestData.PartitionData().setPartition(2),
                                new ReadShareGroupStateSummaryRequestData.PartitionData().setPartition(3),
                                new ReadShareGroupStateSummaryRequestData.PartitionData().setPartition(4),
                                new ReadShareGroupStateSummaryRequestData.PartitionData().setPartition(5)
                            )
                        )
                )
            );
        // Asserting inside the answer fails the run if the request differs. The single request for
        // group-0 must list each of partitions 0 to 5 once under topic-0's id, so a repeated
        // partition from the overlapping assignments would break the equality.
        when(mockPersister.readSummary(any()))
            .thenAnswer(invocation -> {
                ReadShareGroupStateSummaryParameters params = invocation.getArgument(0);
                assertEquals(params, ReadShareGroupStateSummaryParameters.from(expectedRequestData));
                return completedFuture(createReadSummaryResult(
                    topic0Id,
                    List.of(
                        createPartitionSummary(0, 10000L, 5000, (short) 0),
                        createPartitionSummary(1, 10000L, 5000, (short) 0),
                        createPartitionSummary(2, 10000L, 5000, (short) 0),
                        createPartitionSummary(3, 10000L, 5000, (short) 0),
                        createPartitionSummary(4, 10000L, 5000, (short) 0),
                        createPartitionSummary(5, 10000L, 5000, (short) 0)
                    )
                ));
            });

        // Mock latest offsets
        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenAnswer(invocation -> {
                Set<TopicPartition> params = invocation.getArgument(0);
                // The offset request must be exactly the six distinct partitions. Being a Set, it
                // would fold repeats anyway, so the readSummary assertion above is the stricter
                // check.
                assertEquals(params, Set.of(tp0, tp1, tp2, tp3, tp4, tp5));
                return Map.of(
                    tp0, CompletableFuture.completedFuture(new OffsetResponse(25000L, Errors.NONE)),
                    tp1, CompletableFuture.completedFuture(new OffsetResponse(25000L, Errors.NONE)),
                    tp2, CompletableFuture.completedFuture(new OffsetResponse(25000L, Errors.NONE)),
                    tp3, CompletableFuture.completedFuture(new OffsetResponse(25000L, Errors.NONE)),
                    tp4, CompletableFuture.completedFuture(new OffsetResponse(25000L, Errors.NONE)),
                    tp5, CompletableFuture.completedFuture(new OffsetResponse(25000L, Errors.NONE))
                );
            });

        calculator.emitShareLag();

        // Verify interactions
        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(1)).clearMemberSizeMetrics();
        // Three is the number of members, not the number of distinct partitions.
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(groupId0, 3, Group.GroupType.SHARE.toString(), false);

        // Six lags, each 25000 - 10000 - 5000 = 10000, in one updated group.
        verifyMetrics(1, 0, 0, 6L,
            Map.of(
                groupId0, Map.of(
                    tp0, 10000L,
                    tp1, 10000L,
                    tp2, 10000L,
                    tp3, 10000L,
                    tp4, 10000L,
                    tp5, 10000L
                )
            ));

        // Verify that withTimeout was never used
        verify(calculator, times(0)).handleTimeout(
            anyLong(), any(AtomicBoolean.class), any(CompletableFuture.class), any(CompletableFuture.class));
    }

    /**
     * Runs three times with changing stubs. First both groups own partitions 0 and 1; then group-0
     * keeps only partition 0; then group-0 is no longer listed. Dropped partitions and groups must
     * leave the lag map, and only the dropped group counts as expired.
     */
    @Test
    public void testExpireGroupsAndPartitions() {
        // Setup group with multiple members
        Member member0 = createShareMember(groupId0 + ":member-0", "client-0", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0, 1)));
        Member member1 = createShareMember(groupId0 + ":member-1", "client-1", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0, 1)));
        Member member2 = createShareMember(groupId1 + ":member-2", "client-2", Map.of(new TopicNameAndId(topic1, topic1Id), Set.of(0, 1)));
        Member member3 = createShareMember(groupId1 + ":member-3", "client-3", Map.of(new TopicNameAndId(topic1, topic1Id), Set.of(0, 1)));

        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(), member0, member1);
        DescribedGroup group1 = createShareGroup(groupId1, GroupState.STABLE.toString(), member2, member3);

        // Chained thenReturn answers are used one per call, and Mockito repeats the last one for
        // any further call. Each emitShareLag here makes exactly one listGroups call, so run n
        // gets answer n.
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            // First emitShareLag() returns group-0, group-1
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(
                        createListedGroup(groupId0, GroupState.STABLE.toString()),
                        createListedGroup(groupId1, GroupState.STABLE.toString())
                    ))
            ))
            // Second emitShareLag() returns group-0 and group-1
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(
                        createListedGroup(groupId0, GroupState.STABLE.toString()),
                        createListedGroup(groupId1, GroupState.STABLE.toString())
                    ))
            ))
            // Third emitShareLag() returns only group-1 (group-0 expired)
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(
                        createListedGroup(groupId1, GroupState.STABLE.toString())
                    ))
            ));

        // First call to get sharePartitions on both groups

        // Second call to get sharePartitions on group-0 and group-1 with group-0 partition-1 expired
        Member updatedMember0 = createShareMember(groupId0 + ":member-0", "client-0", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0)));
        Member updatedMember1 = createShareMember(groupId0 + ":member-1", "client-1", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0)));
        // Both members now hold only partition 0, so partition 1 is assigned to no member of
        // group-0 in the second run.
        DescribedGroup updatedGroup0 = createShareGroup(groupId0, GroupState.STABLE.toString(), updatedMember0, updatedMember1);

        // Third call to get sharePartitions on group-1 with group-0 expired
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            // First emitShareLag() returns group-0 and group-1
            .thenReturn(completedFuture(List.of(group0, group1)))
            // Second emitShareLag() returns group-0 with partition-1 expired, and group-1
            .thenReturn(completedFuture(List.of(updatedGroup0, group1)))
            // Third emitShareLag() returns only group-1 (group-0 expired)
            .thenReturn(completedFuture(List.of(group1)));

        // Mock readSummary responses
        when(mockPersister.readSummary(any(ReadShareGroupStateSummaryParameters.class)))
            .thenAnswer(invocation -> {
                ReadShareGroupStateSummaryParameters params = invocation.getArgument(0);
                String groupId = params.groupTopicPartitionData().groupId();

                // Tells runs apart by how many partitions the group-0 request carries: two in the
                // first run, one after partition 1 is dropped.
                if (groupId.equals(groupId0)) {
                    // Reads only the first topic entry; every request in this test names a single
                    // topic.
                    TopicData<PartitionIdLeaderEpochData> topicData = params.groupTopicPartitionData().topicsData().get(0);
                    List<PartitionIdLeaderEpochData> partitions = topicData.partitions();
                    if (partitions.size() == 2) {
                        return completedFuture(createReadSummaryResult(
                            topic0Id,
                            List.of(
                                createPartitionSummary(0, 10000L, 5000, (short) 0),
                                createPartitionSummary(1, 10000L, 5000, (short) 0)
                            )
                        ));
                    }
                    if (partitions.size() == 1) {
                        return completedFuture(createReadSummaryResult(
                            topic0Id,
                            List.of(
                                createPartitionSummary(0, 10000L, 5000, (short) 0)
                            )
                        ));
                    }
                } else if (groupId.equals(groupId1)) {
                    return completedFuture(createReadSummaryResult(
                        topic1Id,
                        List.of(createPartitionSummary(0, 10000L, 5000, (short) 0), createPartitionSummary(1, 10000L, 5000, (short) 0))));
                }
                // Null would be returned for any other request shape; each request here matches
                // one of the branches above.
                return null;
            });

        // mocked latest offsets
        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            // First emitShareLag() with all partitions
            .thenReturn(Map.of(
                topic0Partition0, completedFuture(new OffsetResponse(25000L, Errors.NONE)),
                topic0Partition1, completedFuture(new OffsetResponse(25000L, Errors.NONE)),
                topic1Partition0, completedFuture(new OffsetResponse(25000L, Errors.NONE)),
                topic1Partition1, completedFuture(new OffsetResponse(25000L, Errors.NONE))
            ))
            // Second emitShareLag() with updated partitions (group-0 partition-1 expired)
            .thenReturn(Map.of(
                topic0Partition0, completedFuture(new OffsetResponse(25000L, Errors.NONE)),
                topic1Partition0, completedFuture(new OffsetResponse(25000L, Errors.NONE)),
                topic1Partition1, completedFuture(new OffsetResponse(25000L, Errors.NONE))
            ))
            // Third emitShareLag() with only group-1 partitions
            .thenReturn(Map.of(
                topic1Partition0, completedFuture(new OffsetResponse(25000L, Errors.NONE)),
                topic1Partition1, completedFuture(new OffsetResponse(25000L, Errors.NONE))
            ));

        // First emitShareLag() inserts group-0, group-1
        calculator.emitShareLag();

        // Verify first state
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(groupId0, 2, Group.GroupType.SHARE.toString(), false);
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(groupId1, 2, Group.GroupType.SHARE.toString(), false);
        // After run one: two updated groups and four lags, each 25000 - 10000 - 5000 = 10000.
        verifyMetrics(2, 0, 0, 4L,
            Map.of(
                groupId0, Map.of(
                    topic0Partition0, 10000L,
                    topic0Partition1, 10000L
                ),
                groupId1, Map.of(
                    topic1Partition0, 10000L,
                    topic1Partition1, 10000L
                )
            ));

        // Second emitShareLag() updates member size for group-0 and group-1. group-0 partition-1 should be expired
        calculator.emitShareLag();

        // Verify second state. Group-0 partition-1 should be expired
        verify(mockShareLagMetrics, times(2)).updateMemberSizeMetrics(groupId0, 2, Group.GroupType.SHARE.toString(), false);
        // Mockito counts accumulate across runs, so times(2) means one call in each of the first
        // two runs.
        verify(mockShareLagMetrics, times(2)).updateMemberSizeMetrics(groupId1, 2, Group.GroupType.SHARE.toString(), false);
        // After run two: group-0 partition 1 has left the lag map, leaving three lags.
        // expiredGroupSize stays 0 because a partition was dropped, not a group.
        verifyMetrics(2, 0, 0, 3L,
            Map.of(
                groupId0, Map.of(
                    topic0Partition0, 10000L
                ),
                groupId1, Map.of(
                    topic1Partition0, 10000L,
                    topic1Partition1, 10000L
                )
            ));

        // Third emitShareLag() updates member size for group-1. group-0 should be expired
        calculator.emitShareLag();

        // Verify final state: group-0 is expired, only group-1 remains
        verify(mockShareLagMetrics, times(3)).updateMemberSizeMetrics(groupId1, 2, Group.GroupType.SHARE.toString(), false);
        // After run three: one updated group, one expired group and two lags. verifyMetrics reads
        // only the latest update, so earlier runs do not affect this check.
        verifyMetrics(1, 0, 1, 2L,
            Map.of(
                groupId1, Map.of(
                    topic1Partition0, 10000L,
                    topic1Partition1, 10000L
                )
            ));

        // Each run made exactly one listGroups call and one describe call, three of each in all.
        verify(mockGroupCoordinator, times(3)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(3)).shareGroupDescribe(any(), any());
    }

    /**
     * Resolving the local host fails. The test expects the run to stop after clearing member sizes
     * and before listing groups, with no metrics update.
     */
    @Test
    public void testMakeRequestContextThrowsError() {
        // Mock InetAddress.getLocalHost() to throw UnknownHostException
        try (MockedStatic<InetAddress> mockedInetAddress = mockStatic(InetAddress.class)) {
            // The static mock of InetAddress applies only inside this try block, so the run must
            // happen within it for getLocalHost to throw.
            mockedInetAddress.when(InetAddress::getLocalHost)
                .thenThrow(new UnknownHostException("Failed to resolve localhost"));

            calculator.emitShareLag();

            verify(mockShareLagMetrics, times(1)).clearMemberSizeMetrics();
            verify(mockGroupCoordinator, times(0)).listGroups(any(), any());
            verify(mockGroupCoordinator, times(0)).shareGroupDescribe(any(), any());
            verify(mockShareLagMetrics, times(0)).update(any(), any());
        }
    }

    /**
     * A list response carrying COORDINATOR_NOT_AVAILABLE ends the run before describe and without
     * a metrics update. Compare testExpireGroupFromCoordinatorChangeInListGroup, where the error
     * code NOT_COORDINATOR still leads to an update.
     */
    @Test
    public void testListGroupsReturnsErrorCode() {
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(
                completedFuture(
                    new ListGroupsResponseData().setErrorCode(Errors.COORDINATOR_NOT_AVAILABLE.code())
                )
            );
        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(0)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(0)).update(any(), any());
    }

    /**
     * A failed listGroups future with a generic exception also ends the run with no describe call
     * and no metrics update.
     */
    @Test
    public void testListGroupsThrowsException() {
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(failedFuture(new RuntimeException("List groups failed")));

        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(0)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(0)).update(any(), any());
    }

    /**
     * A NotCoordinatorException from listGroups is treated differently from a generic failure. The
     * run still publishes one update, with zero counts and an empty lag map.
     */
    @Test
    public void testListGroupsThrowsNotCoordinatorException() {
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(failedFuture(new NotCoordinatorException("Not coordinator")));

        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(0)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(1)).update(any(), any());
        verifyMetrics(0, 0, 0, 0L, Map.of());
    }

    /**
     * A null group list is handled like an empty one. There is no describe call, and the run still
     * publishes an all-zero summary; verifyMetrics requires at least one update.
     */
    @Test
    public void testListGroupsReturnsNull() {
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(
                completedFuture(
                    new ListGroupsResponseData().setErrorCode(Errors.NONE.code()).setGroups(null)
                )
            );
        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(0)).shareGroupDescribe(any(), any());
        verifyMetrics(0, 0, 0, 0L, Map.of());
    }

    /**
     * An empty group list skips describe and still publishes an all-zero summary.
     */
    @Test
    public void testListGroupsReturnsEmpty() {
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(
                completedFuture(
                    new ListGroupsResponseData().setErrorCode(Errors.NONE.code()).setGroups(List.of())
                )
            );
        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(0)).shareGroupDescribe(any(), any());
        verifyMetrics(0, 0, 0, 0L, Map.of());
    }

    /**
     * Describe returns three groups, two of which carry error codes. Only group-1 is read and
     * reported, and exactly one of the two error groups counts toward failedGroupSize.
     */
    @Test
    public void testDescribeGroupReturnsErrorGroups() {
        // Mock listGroups to return three groups
        when(mockGroupCoordinator.listGroups(any(), any()))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(
                        createListedGroup(groupId0, GroupState.STABLE.toString()),
                        createListedGroup(groupId1, GroupState.STABLE.toString()),
                        createListedGroup(groupId2, GroupState.STABLE.toString())
                    ))
            ));

        // Mock describeGroups to return: error group, valid group, error group
        DescribedGroup group0 = createShareGroup(groupId0, GroupState.EMPTY.toString(), Errors.COORDINATOR_LOAD_IN_PROGRESS);
        DescribedGroup group1 = createShareGroup(groupId1, GroupState.STABLE.toString(),
            createShareMember("member", "client", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0)))
        );
        DescribedGroup group2 = createShareGroup(groupId2, GroupState.EMPTY.toString(), Errors.NOT_COORDINATOR);

        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0, group1, group2)));

        ReadShareGroupStateSummaryRequestData expectedRequestData = new ReadShareGroupStateSummaryRequestData()
            .setGroupId(groupId1)
            .setTopics(
                List.of(
                    new ReadShareGroupStateSummaryRequestData.ReadStateSummaryData()
                        .setTopicId(topic0Id)
                        .setPartitions(
                            List.of(
                                new ReadShareGroupStateSummaryRequestData.PartitionData().setPartition(0)
                            )
                        )
                )
            );

        // The assertion proves readSummary runs only for group-1 partition 0. A read for either
        // error group would fail it.
        when(mockPersister.readSummary(any(ReadShareGroupStateSummaryParameters.class))).thenAnswer(invocation -> {
            ReadShareGroupStateSummaryParameters params = invocation.getArgument(0);
            assertEquals(params, ReadShareGroupStateSummaryParameters.from(expectedRequestData));
            return CompletableFuture.completedFuture(createReadSummaryResult(
                topic0Id,
                List.of(createPartitionSummary(0, 10000L, 5000, (short) 0))
            ));
        });

        // Mock latest offsets
        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(Map.of(topic0Partition0, completedFuture(new OffsetResponse(25000L, Errors.NONE))));

        calculator.emitShareLag();

        // Verify interactions
        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(1)).clearMemberSizeMetrics();
        // The final flag is matched with any here, while most tests expect false.
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(eq(groupId1), eq(1), eq(Group.GroupType.SHARE.toString()), any(Boolean.class));

        // One updated, one failed, none expired, and one lag of 25000 - 10000 - 5000 = 10000.
        verifyMetrics(1, 1, 0, 1L,
            Map.of(
                groupId1, Map.of(
                    topic0Partition0, 10000L
                )
            ));
    }

    /**
     * A generic describe failure comes after member sizes are cleared, but no metrics update is
     * published.
     */
    @Test
    public void testDescribeGroupThrowsException() {
        when(mockGroupCoordinator.listGroups(any(), any()))
            .thenReturn(
                completedFuture(
                    new ListGroupsResponseData()
                        .setErrorCode(Errors.NONE.code())
                        .setGroups(List.of(
                            createListedGroup(groupId0, GroupState.STABLE.toString())
                        ))
                )
            );
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(failedFuture(new RuntimeException("Describe group failed")));
        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(1)).clearMemberSizeMetrics();
        verify(mockShareLagMetrics, times(0)).update(any(), any());
    }

    /**
     * A NotCoordinatorException from describe still publishes one all-zero update, as with
     * listGroups.
     */
    @Test
    public void testDescribeGroupThrowsNotCoordinatorException() {
        when(mockGroupCoordinator.listGroups(any(), any()))
            .thenReturn(
                completedFuture(
                    new ListGroupsResponseData()
                        .setErrorCode(Errors.NONE.code())
                        .setGroups(List.of(
                            createListedGroup(groupId0, GroupState.STABLE.toString())
                        ))
                )
            );

        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(failedFuture(new NotCoordinatorException("Not coordinator")));

        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(1)).clearMemberSizeMetrics();
        verify(mockShareLagMetrics, times(1)).update(any(), any());
        verifyMetrics(0, 0, 0, 0L, Map.of());
    }

    /**
     * A null describe result leads to no reads and no member size updates, and the run publishes
     * an all-zero summary.
     */
    @Test
    public void testDescribeGroupReturnsNull() {
        when(mockGroupCoordinator.listGroups(any(), any()))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(
                        createListedGroup(groupId0, GroupState.STABLE.toString())
                    ))
            ));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(null));

        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockPersister, times(0)).readSummary(any());
        verify(mockShareLagMetrics, times(0)).updateMemberSizeMetrics(anyString(), anyInt(), anyString(), anyBoolean());
        verifyMetrics(0, 0, 0, 0L, Map.of());
    }

    /**
     * An empty describe result behaves like null: no reads, no member sizes and an all-zero
     * summary.
     */
    @Test
    public void testDescribeGroupReturnsEmpty() {
        when(mockGroupCoordinator.listGroups(any(), any()))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(
                        createListedGroup(groupId0, GroupState.STABLE.toString())
                    ))
            ));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of()));

        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockPersister, times(0)).readSummary(any());
        verify(mockShareLagMetrics, times(0)).updateMemberSizeMetrics(anyString(), anyInt(), anyString(), anyBoolean());
        verifyMetrics(0, 0, 0, 0L, Map.of());
    }

    /**
     * Both partition states carry a non-zero error code, so no partition is left to query.
     * listLatestOffsets is never called and the group counts as failed.
     */
    @Test
    public void testReadSummaryReturnsErrorInAllPartitionSummary() {
        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(),
            createShareMember("member", "client", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0, 1))));
        // The list response sets no error code and relies on the message default. The run still
        // goes on to describe, so that default is not treated as an error.
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData().setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));

        when(mockPersister.readSummary(any(ReadShareGroupStateSummaryParameters.class))).thenReturn(completedFuture(
            createReadSummaryResult(topic0Id, List.of(
                createPartitionSummary(0, -1L, -1, (short) -1),
                createPartitionSummary(1, -1L, -1, (short) -1)
            ))
        ));

        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(eq(groupId0), eq(1), eq(Group.GroupType.SHARE.toString()), eq(false));
        verify(mockPartitionMetadataClient, times(0)).listLatestOffsets(any());
        verifyMetrics(0, 1, 0, 0L, Map.of());
    }

    /**
     * Only partition 0 carries an error code. Partition 1 is still processed, and the group counts
     * as updated, not failed.
     */
    @Test
    public void testReadSummaryReturnsErrorInSomePartitionSummary() {
        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(),
            createShareMember("member", "client", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0, 1))));
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData().setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));

        when(mockPersister.readSummary(any(ReadShareGroupStateSummaryParameters.class))).thenReturn(completedFuture(
            createReadSummaryResult(topic0Id, List.of(
                createPartitionSummary(0, -1L, -1, (short) -1),
                createPartitionSummary(1, 10000L, 5000, (short) 0)
            ))
        ));

        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenAnswer(invocation -> {
            Set<TopicPartition> params = invocation.getArgument(0);
            // The offset request must leave out the errored partition 0.
            assertEquals(params, Set.of(topic0Partition1));
            return Map.of(
                topic0Partition1,
                completedFuture(new OffsetResponse(25000L, Errors.NONE))
            );
        });

        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(eq(groupId0), eq(1), eq(Group.GroupType.SHARE.toString()), eq(false));
        // Lag for partition 1 is 25000 - 10000 - 5000 = 10000.
        verifyMetrics(1, 0, 0, 1L,
            Map.of(
                groupId0, Map.of(
                    topic0Partition1, 10000L
                )
            ));
    }

    /**
     * A failed readSummary future with a generic exception marks the group failed, with no lags.
     */
    @Test
    public void testReadSummaryThrowsException() {
        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(),
            createShareMember("member", "client", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0))));
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData().setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));

        when(mockPersister.readSummary(any(ReadShareGroupStateSummaryParameters.class))).thenReturn(failedFuture(
            new Exception("Read summary failed")
        ));

        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(eq(groupId0), eq(1), eq(Group.GroupType.SHARE.toString()), eq(false));
        verifyMetrics(0, 1, 0, 0L, Map.of());
    }

    /**
     * A NotCoordinatorException from readSummary does not count as a failure. The summary is all
     * zeros, unlike the generic case above.
     */
    @Test
    public void testReadSummaryThrowsNotCoordinatorException() {
        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(),
            createShareMember("member", "client", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0))));
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData().setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));

        when(mockPersister.readSummary(any(ReadShareGroupStateSummaryParameters.class))).thenReturn(failedFuture(
            new NotCoordinatorException("Not coordinator")
        ));

        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(eq(groupId0), eq(1), eq(Group.GroupType.SHARE.toString()), eq(false));
        verifyMetrics(0, 0, 0, 0L, Map.of());
    }

    /**
     * A member built from an empty map gets no assignment, so the group has no share partitions
     * and counts as failed. Member size is still reported as one.
     */
    @Test
    public void testEmptySharePartitionInfo() {
        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(),
            createShareMember("member", "client", Map.of()));
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData().setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));

        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(eq(groupId0), eq(1), eq(Group.GroupType.SHARE.toString()), eq(false));
        verifyMetrics(0, 1, 0, 0L, Map.of());
    }

    /**
     * The persister answers with the topic but no partition entries, so the group counts as
     * failed.
     */
    @Test
    public void testReadSummaryReturnsEmpty() {
        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(),
            createShareMember("member", "client", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0))));
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData().setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));

        when(mockPersister.readSummary(any(ReadShareGroupStateSummaryParameters.class))).thenReturn(completedFuture(createReadSummaryResult(topic0Id, List.of())));

        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(eq(groupId0), eq(1), eq(Group.GroupType.SHARE.toString()), eq(false));
        verifyMetrics(0, 1, 0, 0L, Map.of());
    }

    /**
     * Only partition 1's offset future fails. Partition 0 still gives 25000 - 10000 - 5000 =
     * 10000, and the group is updated.
     */
    @Test
    public void testListLatestOffsetThrowsException() {
        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(),
            createShareMember("member", "client", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0, 1))));
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData().setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));

        when(mockPersister.readSummary(any(ReadShareGroupStateSummaryParameters.class))).thenReturn(completedFuture(
            createReadSummaryResult(topic0Id, List.of(
                createPartitionSummary(0, 10000L, 5000, (short) 0),
                createPartitionSummary(1, 10000L, 5000, (short) 0)
            ))
        ));

        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(Map.of(
            topic0Partition0, completedFuture(new OffsetResponse(25000L, Errors.NONE)),
            topic0Partition1, failedFuture(new Exception("List latest offsets failed"))
        ));

        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(eq(groupId0), eq(1), eq(Group.GroupType.SHARE.toString()), eq(false));
        verifyMetrics(1, 0, 0, 1L,
            Map.of(
                groupId0, Map.of(
                    topic0Partition0, 10000L
                )
            ));
    }

    /**
     * When the only partition's offset future fails, no lag remains. The group counts as neither
     * updated nor failed, so the summary is all zeros.
     */
    @Test
    public void testListLatestOffsetThrowsExceptionWithSingleSharePartitionInGroup() {
        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(),
            createShareMember("member", "client", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0))));
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData().setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));

        when(mockPersister.readSummary(any(ReadShareGroupStateSummaryParameters.class))).thenReturn(completedFuture(
            createReadSummaryResult(topic0Id, List.of(
                createPartitionSummary(0, 10000L, 5000, (short) 0)
            ))
        ));

        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(Map.of(
            topic0Partition0, failedFuture(new Exception("List latest offsets failed"))
        ));

        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(eq(groupId0), eq(1), eq(Group.GroupType.SHARE.toString()), eq(false));
        verifyMetrics(0, 0, 0, 0L, Map.of());
    }

    /**
     * LEADER_NOT_AVAILABLE removes partition 0. Partition 1 gives 29000 - 15000 - 3500 = 10500.
     */
    @Test
    public void testListLatestOffsetsReturnErrorCode() {
        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(),
            createShareMember("member", "client", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0, 1))));
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));

        when(mockPersister.readSummary(any(ReadShareGroupStateSummaryParameters.class))).thenReturn(completedFuture(
            createReadSummaryResult(topic0Id, List.of(
                createPartitionSummary(0, 10000L, 5000, (short) 0),
                createPartitionSummary(1, 15000L, 3500, (short) 0)
            ))
        ));

        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(Map.of(
            topic0Partition0, completedFuture(new OffsetResponse(-1L, Errors.LEADER_NOT_AVAILABLE)),
            topic0Partition1, completedFuture(new OffsetResponse(29000L, Errors.NONE))
        ));

        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(eq(groupId0), eq(1), eq(Group.GroupType.SHARE.toString()), eq(false));
        verifyMetrics(1, 0, 0, 1L,
            Map.of(groupId0, Map.of(topic0Partition1, 10500L)));
    }

    /**
     * Every offset response carries an error, so the group ends with no lags. As with failed
     * offset futures, it is not counted as failed.
     */
    @Test
    public void testListLatestOffsetsReturnErrorCodeInAllPartitions() {
        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(),
            createShareMember("member", "client", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0, 1))));
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));

        when(mockPersister.readSummary(any(ReadShareGroupStateSummaryParameters.class))).thenReturn(completedFuture(
            createReadSummaryResult(topic0Id, List.of(
                createPartitionSummary(0, 10000L, 5000, (short) 0),
                createPartitionSummary(1, 15000L, 3500, (short) 0)
            ))
        ));

        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(Map.of(
            topic0Partition0, completedFuture(new OffsetResponse(-1L, Errors.LEADER_NOT_AVAILABLE)),
            topic0Partition1, completedFuture(new OffsetResponse(-1L, Errors.LEADER_NOT_AVAILABLE))
        ));

        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(eq(groupId0), eq(1), eq(Group.GroupType.SHARE.toString()), eq(false));
        verifyMetrics(0, 0, 0, 0L, Map.of());
    }

    /**
     * Start offset -1 with error code 0 skips the partition without marking the group failed,
     * unlike a non-zero error code in testReadSummaryReturnsErrorInAllPartitionSummary.
     */
    @Test
    public void testReadSummaryReturnNegativeStartOffset() {
        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(),
            createShareMember("member", "client", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0))));
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));

        when(mockPersister.readSummary(any(ReadShareGroupStateSummaryParameters.class)))
            .thenReturn(completedFuture(createReadSummaryResult(topic0Id, List.of(createPartitionSummary(0, -1L, -1, (short) 0)))));

        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(Map.of(topic0Partition0, completedFuture(new OffsetResponse(29000L, Errors.NONE))));

        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(eq(groupId0), eq(1), eq(Group.GroupType.SHARE.toString()), eq(false));
        verifyMetrics(0, 0, 0, 0L, Map.of());
    }

    /**
     * Partition 0 is skipped for its -1 values while partition 1 is kept, so the group counts as
     * updated.
     */
    @Test
    public void testReadSummaryReturnNegativeStartOffsetInSomePartitions() {
        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(),
            createShareMember("member", "client", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0, 1))));
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));

        when(mockPersister.readSummary(any(ReadShareGroupStateSummaryParameters.class))).thenReturn(completedFuture(
            createReadSummaryResult(topic0Id, List.of(
                createPartitionSummary(0, -1L, -1, (short) 0),
                createPartitionSummary(1, 5000L, 0, (short) 0)
            ))
        ));

        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(Map.of(
            topic0Partition0, completedFuture(new OffsetResponse(20000L, Errors.NONE)),
            topic0Partition1, completedFuture(new OffsetResponse(20000L, Errors.NONE))
        ));

        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(eq(groupId0), eq(1), eq(Group.GroupType.SHARE.toString()), eq(false));
        verifyMetrics(1, 0, 0, 1L,
            Map.of(
                groupId0, Map.of(
                    // latestOffset(20000) - startOffset(5000) - deliveryCompleteCount(0) = 15000
                    topic0Partition1, 15000L
                )
            ));
    }

    /**
     * A negative delivery complete count alone also skips the partition, leaving an all-zero
     * summary.
     */
    @Test
    public void testReadSummaryReturnNegativeDeliveryCompleteCount() {
        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(),
            createShareMember("member", "client", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0))));
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));

        when(mockPersister.readSummary(any(ReadShareGroupStateSummaryParameters.class))).thenReturn(completedFuture(
            createReadSummaryResult(topic0Id, List.of(createPartitionSummary(0, 10000L, -1, (short) 0)))
        ));

        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(Map.of(
            topic0Partition0, completedFuture(new OffsetResponse(29000L, Errors.NONE))
        ));

        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(eq(groupId0), eq(1), eq(Group.GroupType.SHARE.toString()), eq(false));
        verifyMetrics(0, 0, 0, 0L, Map.of());
    }

    /**
     * Both values negative gives the same outcome as either one alone: the partition is skipped
     * and the group is not counted as failed.
     */
    @Test
    public void testReadSummaryReturnBothNegativeStartOffsetAndDeliveryCompleteCount() {
        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(),
            createShareMember("member", "client", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0))));
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));

        when(mockPersister.readSummary(any(ReadShareGroupStateSummaryParameters.class)))
            .thenReturn(completedFuture(createReadSummaryResult(topic0Id, List.of(createPartitionSummary(0, -1L, -1, (short) 0)))));

        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(Map.of(topic0Partition0, completedFuture(new OffsetResponse(29000L, Errors.NONE))));

        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(eq(groupId0), eq(1), eq(Group.GroupType.SHARE.toString()), eq(false));
        verifyMetrics(0, 0, 0, 0L, Map.of());
    }

    /**
     * The stored start offset is ahead of the latest offset. The clamped lag of zero still counts
     * as one metric in an updated group.
     */
    @Test
    public void testNegativeShareLagShouldBeRecordedAsZero() {
        // Set up a group with one partition
        DescribedGroup group = createShareGroup(groupId0, GroupState.STABLE.toString(),
            createShareMember("member", "client", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0)))
        );

        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group)));

        // Mock target offset being higher than latest offset, which would result in negative lag
        when(mockPersister.readSummary(any(ReadShareGroupStateSummaryParameters.class))).thenReturn(completedFuture(
            createReadSummaryResult(topic0Id, List.of(
                createPartitionSummary(0, 30000L, 0, (short) Errors.NONE.code())
            ))
        )); // Target offset: 30000

        HashMap<TopicPartition, CompletableFuture<OffsetResponse>> latestOffsets = new HashMap<>();
        latestOffsets.put(topic0Partition0, completedFuture(
            new OffsetResponse(25000L, Errors.NONE)
        )); // Latest offset: 25000

        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(latestOffsets);

        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());

        verifyMetrics(1, 0, 0, 1L,
            Map.of(
                groupId0, Map.of(
                    topic0Partition0, 0L // Lag should be 0 since latestOffset(25000) - targetOffset(30000) = -5000 should be clamped to 0
                )
            ));
    }

    /**
     * A tracked group expires when the next list response carries NOT_COORDINATOR as its error
     * code. The second run makes no describe call but still publishes a summary with one expired
     * group and no lags.
     */
    @Test
    public void testExpireGroupFromCoordinatorChangeInListGroup() {
        Member member0 = createShareMember(groupId0 + ":member-0", "client-0", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0)));
        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(), member0);
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ))
            .thenReturn(completedFuture(
                new ListGroupsResponseData().setErrorCode(Errors.NOT_COORDINATOR.code())
            ));
        // Describe is stubbed for every call, but only the first run reaches it, as the times(1)
        // check at the end confirms.
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));
        when(mockPersister.readSummary(any(ReadShareGroupStateSummaryParameters.class)))
            .thenReturn(completedFuture(createReadSummaryResult(topic0Id, List.of(createPartitionSummary(0, 10000L, 5000, (short) 0)))));
        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(Map.of(topic0Partition0, completedFuture(new OffsetResponse(25000L, Errors.NONE))));

        calculator.emitShareLag();

        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(eq(groupId0), eq(1), eq(Group.GroupType.SHARE.toString()), eq(false));
        verifyMetrics(1, 0, 0, 1L,
            Map.of(
                groupId0, Map.of(topic0Partition0, 10000L)
            ));

        // Verify that calling cleanup expires the group.
        calculator.emitShareLag();
        verifyMetrics(0, 0, 1, 0L,
            Map.of());

        verify(mockGroupCoordinator, times(2)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
    }

    /**
     * In the second run the group is listed and described again, but readSummary fails with
     * NotCoordinatorException. That expires the group instead of counting it failed.
     */
    @Test
    public void testExpireGroupFromCoordinatorChangeInReadSummary() {
        Member member0 = createShareMember(groupId0 + ":member-0", "client-0", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0)));
        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(), member0);
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));
        // The first read succeeds and the second fails; each run reads once for the single group.
        when(mockPersister.readSummary(any(ReadShareGroupStateSummaryParameters.class)))
            .thenReturn(completedFuture(createReadSummaryResult(topic0Id, List.of(createPartitionSummary(0, 10000L, 5000, (short) 0)))))
            .thenReturn(failedFuture(new NotCoordinatorException("Not coordinator anymore")));
        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(Map.of(topic0Partition0, completedFuture(new OffsetResponse(25000L, Errors.NONE))));

        calculator.emitShareLag();

        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(eq(groupId0), eq(1), eq(Group.GroupType.SHARE.toString()), eq(false));
        verifyMetrics(1, 0, 0, 1L,
            Map.of(
                groupId0, Map.of(topic0Partition0, 10000L)
            ));

        // Verify that calling cleanup expires the group.
        calculator.emitShareLag();
        verifyMetrics(0, 0, 1, 0L,
            Map.of());

        verify(mockGroupCoordinator, times(2)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(2)).shareGroupDescribe(any(), any());
    }

    /**
     * An empty list on the second run expires the group tracked in the first. The summary must
     * name it in expiredGroups.
     */
    @Test
    public void testExpiredGroupsSetInSummary() {
        Member member0 = createShareMember(groupId0 + ":member-0", "client-0", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0)));
        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(), member0);

        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of())
            ));

        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));

        when(mockPersister.readSummary(any(ReadShareGroupStateSummaryParameters.class)))
            .thenReturn(completedFuture(createReadSummaryResult(topic0Id, List.of(createPartitionSummary(0, 10000L, 5000, (short) 0)))));

        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(Map.of(topic0Partition0, completedFuture(new OffsetResponse(25000L, Errors.NONE))));

        // First call - should track the group
        calculator.emitShareLag();

        // Second call - should expire the group
        calculator.emitShareLag();

        // Capture the summary to verify expiredGroups is populated
        ArgumentCaptor<ShareLagCalculatorSummary> summaryCaptor =
            ArgumentCaptor.forClass(ShareLagCalculatorSummary.class);
        // Captures the update calls from both runs. The last captured summary belongs to the
        // second run.
        verify(mockShareLagMetrics, atLeastOnce()).update(summaryCaptor.capture(), any());

        // Get the last summary (from the second emitShareLag call)
        java.util.List<ShareLagCalculatorSummary> summaries = summaryCaptor.getAllValues();
        ShareLagCalculatorSummary lastSummary = summaries.get(summaries.size() - 1);

        // Verify expiredGroups set contains the expired group
        assertTrue(lastSummary.expiredGroups().contains(groupId0),
            "Expired groups set should contain the expired group ID");
        assertEquals(1, lastSummary.expiredGroupSize(), "Expired group size should be 1");
    }

    /**
     * The group stays listed, but its only member loses its assignment. In the second run it
     * counts as failed and its lag is removed, while expiredGroupSize stays 0.
     */
    @Test
    public void testGroupNotExpiredButRemoved() {
        Member member0 = createShareMember(groupId0 + ":member-0", "client-0", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0)));
        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(), member0);

        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));
        when(mockPersister.readSummary(any(ReadShareGroupStateSummaryParameters.class)))
            .thenReturn(completedFuture(createReadSummaryResult(topic0Id, List.of(createPartitionSummary(0, 10000L, 5000, (short) 0)))));
        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(Map.of(topic0Partition0, completedFuture(new OffsetResponse(25000L, Errors.NONE))));

        // First call - should track the group
        calculator.emitShareLag();
        verifyMetrics(1, 0, 0, 1L,
            Map.of(
                groupId0, Map.of(topic0Partition0, 10000L)
            ));

        // Update summary
        member0 = createShareMember(groupId0 + ":member-0", "client-0", Map.of());
        group0 = createShareGroup(groupId0, GroupState.STABLE.toString(), member0);
        // Restubbing changes the describe answer for later calls only. listGroups and the other
        // stubs keep their earlier answers.
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));

        calculator.emitShareLag();
        verifyMetrics(0, 1, 0, 0L, Map.of());
    }

    /**
     * close must shut down both schedulers and close the metrics. tearDown then finds the
     * schedulers stopped and closes the calculator a second time.
     */
    @Test
    public void testClosePerformsAllRequiredCleanup() throws Exception {
        calculator.start();
        assertTrue(SHARE_LAG_TASK_SCHEDULER.isStarted());
        assertTrue(TIMEOUT_TASK_SCHEDULER.isStarted());

        calculator.close();
        verify(mockShareLagMetrics, times(1)).close();
        assertFalse(SHARE_LAG_TASK_SCHEDULER.isStarted());
        assertFalse(TIMEOUT_TASK_SCHEDULER.isStarted());
    }

    /**
     * A future that never completes must make the result of withTimeout fail with TimeoutException
     * after TIMEOUT_MS. It must also cancel the source future and call handleTimeout once.
     */
    @Test
    public void testWithTimeoutCompletesWithTimeoutException() {
        calculator.start();
        assertTrue(SHARE_LAG_TASK_SCHEDULER.isStarted());
        assertTrue(TIMEOUT_TASK_SCHEDULER.isStarted());

        CompletableFuture<String> neverCompletingFuture = new CompletableFuture<>();

        CompletableFuture<String> timedFuture = calculator.withTimeout(DEFAULT_CURRENT_RUN, neverCompletingFuture);

        // Waiting 3000 ms, twice the 1500 ms timeout, gives the timeout task time to fire. get
        // wraps the failure in ExecutionException.
        ExecutionException exception = assertThrows(
            ExecutionException.class,
            () -> timedFuture.get(2 * TIMEOUT_MS, TimeUnit.MILLISECONDS)
        );

        assertTrue(exception.getCause() instanceof TimeoutException);

        // Cancelling the source shows the timeout path does more than fail the returned future.
        assertTrue(neverCompletingFuture.isCancelled());

        verify(calculator, times(1)).handleTimeout(
            anyLong(), any(AtomicBoolean.class), any(CompletableFuture.class), any(CompletableFuture.class));
    }

    /**
     * A future that is already complete passes its value through. The 100 ms wait is far below the
     * timeout, so the value cannot come from the timeout path.
     */
    @Test
    public void testWithTimeoutDoesNotFireWhenFutureCompletesEarly() throws Exception {
        calculator.start();
        assertTrue(SHARE_LAG_TASK_SCHEDULER.isStarted());
        assertTrue(TIMEOUT_TASK_SCHEDULER.isStarted());

        String expectedValue = "test-value";
        CompletableFuture<String> completingFuture = completedFuture(expectedValue);

        CompletableFuture<String> timedFuture = calculator.withTimeout(DEFAULT_CURRENT_RUN, completingFuture);

        String result = timedFuture.get(100, TimeUnit.MILLISECONDS);
        assertEquals(expectedValue, result);

        assertFalse(completingFuture.isCancelled());

        verify(calculator, times(0)).handleTimeout(
            anyLong(), any(AtomicBoolean.class), any(CompletableFuture.class), any(CompletableFuture.class));
    }

    /**
     * A future that has already failed passes its exception through. It is not cancelled, and no
     * timeout handling runs.
     */
    @Test
    public void testWithTimeoutDoesNotFireWhenFutureCompletesWithException() {
        calculator.start();
        assertTrue(SHARE_LAG_TASK_SCHEDULER.isStarted());
        assertTrue(TIMEOUT_TASK_SCHEDULER.isStarted());

        CompletableFuture<String> failedFuture = failedFuture(new RuntimeException("future failed!"));

        CompletableFuture<String> timedFuture = calculator.withTimeout(DEFAULT_CURRENT_RUN, failedFuture);

        ExecutionException exception = assertThrows(
            ExecutionException.class,
            () -> timedFuture.get(100, TimeUnit.MILLISECONDS)
        );

        assertInstanceOf(RuntimeException.class, exception.getCause());

        assertFalse(failedFuture.isCancelled());

        verify(calculator, times(0)).handleTimeout(
            anyLong(), any(AtomicBoolean.class), any(CompletableFuture.class), any(CompletableFuture.class));
    }

    /**
     * Only the timeout scheduler is started, which is all the timeout path needs. listGroups
     * returns a future that never completes.
     */
    @Test
    public void testEmitShareLagListGroupsTimeout() throws InterruptedException {
        TIMEOUT_TASK_SCHEDULER.startup();

        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(new CompletableFuture<>());

        // Call emitShareLag, which should timeout on the CompletableFuture since the timeout delay is one and a half seconds
        calculator.emitShareLag();

        // Waits until the timeout task is queued, run and handleTimeout has been called. Then it
        // checks that no later stage ran and no update was published.
        verifyHandleTimeoutInvocation();
        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(0)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(0)).update(any(), any());
    }

    /**
     * Describe hangs, so readSummary is never called and no update is published.
     */
    @Test
    public void testEmitShareLagShareGroupDescribeTimeout() throws Exception {
        TIMEOUT_TASK_SCHEDULER.startup();

        // Mock listGroups to return successfully
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));

        // Mock shareGroupDescribe to block indefinitely
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(new CompletableFuture<>());

        // Call emitShareLag, which should timeout on the CompletableFuture since the timeout delay is one and a half seconds
        calculator.emitShareLag();

        verifyHandleTimeoutInvocation();
        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockPersister, times(0)).readSummary(any(ReadShareGroupStateSummaryParameters.class));
        verify(mockShareLagMetrics, times(0)).update(any(), any());
    }

    /**
     * readSummary hangs, so offsets are never listed and no update is published.
     */
    @Test
    public void testEmitShareLagReadSummaryTimeout() throws Exception {
        TIMEOUT_TASK_SCHEDULER.startup();

        // Setup successful responses up to readSummary
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));

        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(),
            createShareMember("group-0:member-0", "client-0", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0))));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));

        // Mock readSummary to block indefinitely
        when(mockPersister.readSummary(any(ReadShareGroupStateSummaryParameters.class)))
            .thenReturn(new CompletableFuture<>());

        // Call emitShareLag, which should timeout on the CompletableFuture since the timeout delay is one and a half seconds
        calculator.emitShareLag();

        verifyHandleTimeoutInvocation();
        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockPersister, times(1)).readSummary(any(ReadShareGroupStateSummaryParameters.class));
        verify(mockPartitionMetadataClient, times(0)).listLatestOffsets(any(Set.class));
        verify(mockShareLagMetrics, times(0)).update(any(), any());
    }

    /**
     * The offset map holds a never-completing future for partition 0, so the run times out at the
     * last stage and publishes no update.
     */
    @Test
    public void testEmitShareLagListLatestOffsetsTimeout() throws InterruptedException {
        TIMEOUT_TASK_SCHEDULER.startup();

        // Setup successful responses up to listLatestOffsets
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));

        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(),
            createShareMember("group-0:member-0", "client-0", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0))));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));

        when(mockPersister.readSummary(any(ReadShareGroupStateSummaryParameters.class)))
            .thenReturn(completedFuture(createReadSummaryResult(
                topic0Id,
                List.of(createPartitionSummary(0, 10000L, 5000, (short) 0))
            )));

        // Mock listLatestOffsets to block indefinitely

        when(mockPartitionMetadataClient.listLatestOffsets(any(Set.class)))
            .thenReturn(Map.of(
                new TopicPartition(topic0, 0), new CompletableFuture<>()
            ));

        // Call emitShareLag, which should timeout on the CompletableFuture since the timeout delay is one and a half seconds
        calculator.emitShareLag();

        verifyHandleTimeoutInvocation();
        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockPersister, times(1)).readSummary(any(ReadShareGroupStateSummaryParameters.class));
        verify(mockPartitionMetadataClient, times(1)).listLatestOffsets(any(Set.class));
        verify(mockShareLagMetrics, times(0)).update(any(), any());
    }

    /**
     * Uses the real clock so the summary's execution time reflects elapsed time. The assertion
     * only checks that it is not negative.
     */
    @Test
    public void testExecutionTimeInSummary() {
        calculator = spy(new CloudShareLagCalculator(
            EMIT_INTERVAL_MS,
            TIMEOUT_MS,
            true,
            mockGroupCoordinator,
            mockPartitionMetadataClient,
            mockPersister,
            mockShareLagMetrics,
            Time.SYSTEM,
            SHARE_LAG_TASK_SCHEDULER,
            TIMEOUT_TASK_SCHEDULER,
            mockMetadataCache
        ));

        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(),
            createShareMember("member", "client", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0))));
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));

        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));

        when(mockPersister.readSummary(any(ReadShareGroupStateSummaryParameters.class))).thenReturn(completedFuture(
            createReadSummaryResult(topic0Id, List.of(createPartitionSummary(0, 10000L, 5000, (short) 0)))
        ));
        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(Map.of(
            topic0Partition0, completedFuture(new OffsetResponse(25000L, Errors.NONE))
        ));

        calculator.emitShareLag();

        ArgumentCaptor<ShareLagCalculatorSummary> summaryCaptor = ArgumentCaptor.forClass(ShareLagCalculatorSummary.class);
        verify(mockShareLagMetrics, atLeastOnce()).update(summaryCaptor.capture(), any());
        // getValue returns the last captured summary, the one from this single run.
        ShareLagCalculatorSummary summary = summaryCaptor.getValue();

        assertTrue(summary.executionTime() >= 0, "Execution time should be non-negative");
    }

    /**
     * A member whose assignment is null still counts in member size but gives no partitions, so
     * the group counts as failed.
     */
    @Test
    public void testMemberWithNullAssignment() {
        Member member = new Member()
            .setMemberId("member")
            .setClientId("client")
            .setClientHost("host")
            .setMemberEpoch(0)
            .setAssignment(null);

        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(), member);
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));

        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(eq(groupId0), eq(1), eq(Group.GroupType.SHARE.toString()), eq(false));
        verifyMetrics(0, 1, 0, 0L, Map.of());
    }

    /**
     * An assignment whose topic partition list is null behaves like a null assignment.
     */
    @Test
    public void testMemberWithNullTopicPartitions() {
        Member member = new Member()
            .setMemberId("member")
            .setClientId("client")
            .setClientHost("host")
            .setMemberEpoch(0)
            .setAssignment(new Assignment().setTopicPartitions(null));

        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(), member);
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));

        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(eq(groupId0), eq(1), eq(Group.GroupType.SHARE.toString()), eq(false));
        verifyMetrics(0, 1, 0, 0L, Map.of());
    }

    /**
     * A topic entry without an id is not used, so the group has no partitions to read and counts
     * as failed.
     */
    @Test
    public void testTopicPartitionWithNullTopicId() {
        Member member = new Member()
            .setMemberId("member")
            .setClientId("client")
            .setClientHost("host")
            .setMemberEpoch(0);

        List<TopicPartitions> topicPartitions = new ArrayList<>();
        topicPartitions.add(new TopicPartitions()
            .setTopicId(null)
            .setTopicName(topic0)
            .setPartitions(List.of(0))
        );

        member.setAssignment(new Assignment().setTopicPartitions(topicPartitions));

        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(), member);
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));

        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(eq(groupId0), eq(1), eq(Group.GroupType.SHARE.toString()), eq(false));
        verifyMetrics(0, 1, 0, 0L, Map.of());
    }

    /**
     * A topic entry without a name is likewise not used, and the group counts as failed.
     */
    @Test
    public void testTopicPartitionWithNullTopicName() {
        Member member = new Member()
            .setMemberId("member")
            .setClientId("client")
            .setClientHost("host")
            .setMemberEpoch(0);

        List<TopicPartitions> topicPartitions = new ArrayList<>();
        topicPartitions.add(new TopicPartitions()
            .setTopicId(topic0Id)
            .setTopicName(null)
            .setPartitions(List.of(0))
        );

        member.setAssignment(new Assignment().setTopicPartitions(topicPartitions));

        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(), member);
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup(groupId0, GroupState.STABLE.toString())))
            ));
        when(mockGroupCoordinator.shareGroupDescribe(any(), any()))
            .thenReturn(completedFuture(List.of(group0)));

        calculator.emitShareLag();

        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(eq(groupId0), eq(1), eq(Group.GroupType.SHARE.toString()), eq(false));
        verifyMetrics(0, 1, 0, 0L, Map.of());
    }

    /**
     * Two groups share topic-0 partitions 0 to 2. group-0 loses partition 0 to a negative start
     * offset, and both groups lose partition 1 to an offset error. That leaves three lags, each
     * 200 - 100 - 10 = 90.
     */
    @Test
    public void testFailedTopicPartitionsAndSharePartitions() {
        DescribedGroup group0 = createShareGroup(groupId0, GroupState.STABLE.toString(),
            createShareMember("member", "client", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0, 1, 2)))
        );

        // Describe is stubbed only for both ids together in listing order. So the run must
        // describe all listed groups in one call.
        DescribedGroup group1 = createShareGroup(groupId1, GroupState.STABLE.toString(),
            createShareMember("member", "client", Map.of(new TopicNameAndId(topic0, topic0Id), Set.of(0, 1, 2)))
        );

        // Mock listGroups
        when(mockGroupCoordinator.listGroups(any(), any(ListGroupsRequestData.class)))
            .thenReturn(completedFuture(
                new ListGroupsResponseData()
                    .setGroups(List.of(
                        createListedGroup(groupId0, GroupState.STABLE.toString()),
                        createListedGroup(groupId1, GroupState.STABLE.toString())
                    ))
            ));

        // Mock shareGroupDescribe for both groups
        when(mockGroupCoordinator.shareGroupDescribe(any(), eq(List.of(groupId0, groupId1))))
            .thenReturn(completedFuture(List.of(group0, group1)));

        // Create a list to hold expected requests for both groups
        List<ReadShareGroupStateSummaryRequestData.ReadStateSummaryData> topicsData = List.of(
            new ReadShareGroupStateSummaryRequestData.ReadStateSummaryData()
                .setTopicId(topic0Id)
                .setPartitions(
                    List.of(
                        new ReadShareGroupStateSummaryRequestData.PartitionData().setPartition(0),
                        new ReadShareGroupStateSummaryRequestData.PartitionData().setPartition(1),
                        new ReadShareGroupStateSummaryRequestData.PartitionData().setPartition(2)
                    ))
        );

        ReadShareGroupStateSummaryParameters requestForGroup1 = ReadShareGroupStateSummaryParameters.from(
            new ReadShareGroupStateSummaryRequestData()
                .setGroupId(groupId0)
                .setTopics(topicsData)
        );

        // readSummary is stubbed with eq on these two parameter objects. The calculator must
        // therefore send one request per group, each listing partitions 0 to 2 of topic-0.
        ReadShareGroupStateSummaryParameters requestForGroup2 = ReadShareGroupStateSummaryParameters.from(
            new ReadShareGroupStateSummaryRequestData()
                .setGroupId(groupId1)
                .setTopics(topicsData)
        );

        // Mock readSummary for group-0 with only partition 0 in error
        when(mockPersister.readSummary(eq(requestForGroup1)))
            .thenReturn(completedFuture(
                createReadSummaryResult(
                    topic0Id,
                    List.of(
                        createPartitionSummary(0, -1L, -1, (short) 0),   // error: startOffset is -1
                        createPartitionSummary(1, 100L, 10, (short) 0),  // No error: valid startOffset and deliveryCompleteCount
                        createPartitionSummary(2, 100L, 10, (short) 0)   // No error: valid startOffset and deliveryCompleteCount
                    )
                )
            ));

        // Mock readSummary for group-1 with no partitions in error
        when(mockPersister.readSummary(eq(requestForGroup2)))
            .thenReturn(completedFuture(
                createReadSummaryResult(
                    topic0Id,
                    List.of(
                        // Lag calculation for partition 0: latestOffset(200L) - startOffset(100L) - deliveryCompleteCount(10) = 90L
                        createPartitionSummary(0, 100L, 10, (short) 0),  // No error: valid startOffset and deliveryCompleteCount
                        createPartitionSummary(1, 100L, 10, (short) 0),  // No error: valid startOffset and deliveryCompleteCount
                        // Lag calculation for partition 2: latestOffset(200L) - startOffset(100L) - deliveryCompleteCount(10) = 90L
                        createPartitionSummary(2, 100L, 10, (short) 0)
                    )
                )
            ));

        // Mock latest offsets - only partition 1 in error
        HashMap<TopicPartition, CompletableFuture<OffsetResponse>> allLatestOffsets = new HashMap<>();
        // partition 0 has no error.
        allLatestOffsets.put(topic0Partition0, completedFuture(new OffsetResponse(200L, Errors.NONE)));
        // partition 1 has an error.
        allLatestOffsets.put(topic0Partition1, completedFuture(new OffsetResponse(-1L, Errors.UNKNOWN_SERVER_ERROR)));
        // partition 2 has no error.
        allLatestOffsets.put(topic0Partition2, completedFuture(new OffsetResponse(200L, Errors.NONE)));
        // One batched offset call serves both groups, so partition 1's UNKNOWN_SERVER_ERROR
        // removes it from both.
        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(allLatestOffsets);

        calculator.emitShareLag();

        // Verify the calls
        verify(mockGroupCoordinator, times(1)).listGroups(any(), any(ListGroupsRequestData.class));
        verify(mockGroupCoordinator, times(1)).shareGroupDescribe(any(), any());
        // Member size is checked for group-0 only; group-1 also has one member.
        verify(mockShareLagMetrics, times(1)).updateMemberSizeMetrics(eq(groupId0), eq(1), eq(Group.GroupType.SHARE.toString()), eq(false));
        verify(mockPartitionMetadataClient, times(1)).listLatestOffsets(any());

        // group-0 keeps only partition 2, group-1 keeps partitions 0 and 2.
        verifyMetrics(2, 0, 0, 3L,
            Map.of(
                groupId0, Map.of(topic0Partition2, 90L),
                groupId1, Map.of(topic0Partition0, 90L, topic0Partition2, 90L)
            ));
    }

    /**
     * Builds a described member. A null or empty assignment map leaves the assignment unset, which
     * testEmptySharePartitionInfo relies on. Each map entry becomes one TopicPartitions, with the
     * partition set copied into a list in the set's iteration order.
     */
    private Member createShareMember(String memberId, String clientId, Map<TopicNameAndId, Set<Integer>> assignment) {
        Member member = new Member()
            .setMemberId(memberId)
            .setClientId(clientId)
            .setClientHost("host")
            .setMemberEpoch(0);

        if (assignment != null && !assignment.isEmpty()) {
            List<TopicPartitions> topicPartitions = new ArrayList<>();
            assignment.forEach((topicNameAndId, partitions) -> topicPartitions.add(
                new TopicPartitions()
                    .setTopicId(topicNameAndId.topicId)
                    .setTopicName(topicNameAndId.topicName)
                    .setPartitions(new ArrayList<>(partitions))
            ));
            member.setAssignment(new Assignment().setTopicPartitions(topicPartitions));
        }
        return member;
    }

    /**
     * Defaults the group's error code to NONE.
     */
    private DescribedGroup createShareGroup(String groupId, String groupState, Member... members) {
        return createShareGroup(groupId, groupState, Errors.NONE, members);
    }

    /**
     * Members are wrapped with List.of, so none may be null.
     */
    private DescribedGroup createShareGroup(String groupId, String groupState, Errors error, Member... members) {
        return new DescribedGroup()
            .setGroupId(groupId)
            .setGroupState(groupState)
            .setMembers(List.of(members))
            .setErrorCode(error.code());
    }

    /**
     * Every listed group is typed SHARE, so the calculator sees each one as a share group.
     */
    private ListedGroup createListedGroup(String groupId, String groupState) {
        return new ListedGroup()
            .setGroupId(groupId)
            .setGroupType(Group.GroupType.SHARE.toString())
            .setGroupState(groupState);
    }

    /**
     * Only the partition, start offset, delivery complete count and error code vary across tests.
     * The other arguments are fixed at zero or null.
     */
    private PartitionStateSummaryData createPartitionSummary(
        int partition,
        long startOffset,
        int deliveryCompleteCount,
        short errorCode
    ) {
        return PartitionFactory.newPartitionStateSummaryData(
            partition,
            0,
            startOffset,
            deliveryCompleteCount,
            0,
            errorCode,
            null
        );
    }

    /**
     * Wraps the partitions in one TopicData for the given topic id, the single-topic shape every
     * readSummary stub here uses.
     */
    private ReadShareGroupStateSummaryResult createReadSummaryResult(Uuid topicId, List<PartitionStateSummaryData> partitions) {
        return new ReadShareGroupStateSummaryResult.Builder()
            .setTopicsData(List.of(new TopicData<>(topicId, partitions)))
            .build();
    }

    /**
     * Checks the last update call: its summary counts and its lag map. Mockito keeps every
     * captured value and getValue returns the latest, so in multi-run tests this reads the most
     * recent run.
     */
    private void verifyMetrics(
        int updatedGroupSize,
        int failedGroupSize,
        int expiredGroupSize,
        long metricsSize,
        Map<String, Map<TopicPartition, Long>> expectedLags
    ) {
        ArgumentCaptor<ShareLagCalculatorSummary> summaryCaptor = ArgumentCaptor.forClass(ShareLagCalculatorSummary.class);
        // A raw Map captor, because ArgumentCaptor.forClass cannot name a parameterized type; the
        // unchecked assignment follows below.
        ArgumentCaptor<Map> lagsCaptor = ArgumentCaptor.forClass(Map.class);

        verify(mockShareLagMetrics, atLeastOnce()).update(summaryCaptor.capture(), lagsCaptor.capture());

        ShareLagCalculatorSummary summary = summaryCaptor.getValue();
        assertEquals(updatedGroupSize, summary.updatedGroupSize());
        assertEquals(failedGroupSize, summary.failedGroupSize());
        assertEquals(expiredGroupSize, summary.expiredGroupSize());
        assertEquals(metricsSize, summary.metricsSize());

        @SuppressWarnings("unchecked")
        Map<String, Map<TopicPartition, Long>> actualLags = lagsCaptor.getValue();
        // Equal sizes plus a lookup of each expected group make the two group key sets identical.
        // An absent group returns null and fails the equality per group.
        assertEquals(expectedLags.size(), actualLags.size());
        expectedLags.forEach((groupId, expectedPartitionLags) -> {
            Map<TopicPartition, Long> actualPartitionLags = actualLags.get(groupId);
            assertEquals(expectedPartitionLags, actualPartitionLags);
        });
    }

    /**
     * Polls in three steps, each bounded by 1700 ms. First the timeout task appears on the timeout
     * scheduler, then its queue empties, then handleTimeout has been called once.
     */
    private void verifyHandleTimeoutInvocation() throws InterruptedException {
        // Wait for the task to be scheduled
        TestUtils.waitForCondition(
            () -> TIMEOUT_TASK_SCHEDULER.size() == 1,
            JITTERRED_TIMEOUT_MS,
            () -> ("timeout task not scheduled")
        );

        TestUtils.waitForCondition(
            () -> TIMEOUT_TASK_SCHEDULER.size() == 0,
            JITTERRED_TIMEOUT_MS,
            () -> ("timeout task not scheduled")
        );
        // verify throws until the call is recorded, so the Throwable is turned into false and the
        // poll retries.
        TestUtils.waitForCondition(
            () -> {
                try {
                    verify(calculator, times(1)).handleTimeout(
                        anyLong(), any(AtomicBoolean.class), any(CompletableFuture.class), any(CompletableFuture.class));
                    return true;
                } catch (Throwable e) {
                    return false;
                }
            },
            JITTERRED_TIMEOUT_MS,
            () -> ("handleTimeout was not called")
        );
    }

    /**
     * Key of createShareMember's assignment map, pairing a topic's name with its id.
     */
    private record TopicNameAndId(String topicName, Uuid topicId) {

    }
}
