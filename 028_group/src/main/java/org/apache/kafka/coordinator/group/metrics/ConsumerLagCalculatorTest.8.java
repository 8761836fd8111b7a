/*
 * Tests ConsumerLagCalculator against mocked group and partition metadata clients and a mocked
 * metrics sink. Each scenario runs emitConsumerLag once or twice and then checks what reached the
 * metrics mock. Group listing, per-type describe calls and offset fetches are stubbed as
 * already-completed futures, so a run never waits on them. The status tests capture the map passed
 * to updateGroupStatuses and check the latest one, covering expiry once a group stops being listed
 * and the retention window for EMPTY groups. The describe-failure tests complete one group type's
 * future exceptionally and check that the other group's member count and lag still come through.
 */
package org.apache.kafka.coordinator.group.metrics;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import org.apache.kafka.clients.consumer.GroupProtocol;
import org.apache.kafka.common.GroupState;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.message.ConsumerGroupDescribeResponseData;
import org.apache.kafka.common.message.DescribeGroupsResponseData;
import org.apache.kafka.common.message.ListGroupsRequestData;
import org.apache.kafka.common.message.ListGroupsResponseData;
import org.apache.kafka.common.message.ShareGroupDescribeResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.coordinator.group.Group;
import org.apache.kafka.server.util.MockTime;
import org.apache.kafka.server.util.PartitionMetadataClient;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

/**
 * The mocks and the calculator are shared fields, and a test that needs its own retention or clock
 * assigns a new calculator before its first run.
 */
public class ConsumerLagCalculatorTest {
    /**
     * Source of the group listing, the classic, consumer and share describe results, and per-group
     * committed offsets, each stubbed per test.
     */
    private GroupMetadataClient mockGroupMetadataClient;
    /**
     * Supplies the latest offset per partition as Long values. The lag expected in the failure
     * tests is these values minus the committed offsets.
     */
    private PartitionMetadataClient<Long> mockPartitionMetadataClient;
    /**
     * Metrics sink whose calls are verified. Status tests stub isStatusEnabled to true; left
     * unstubbed, Mockito answers false.
     */
    private ConsumerLagMetrics mockConsumerLagMetrics;
    /**
     * Object under test, driven only through emitConsumerLag.
     */
    private ConsumerLagCalculator calculator;

    /**
     * One partition shared by member assignment, committed offsets and latest offsets, so
     * committed and latest values meet on the same key.
     */
    private final TopicPartition topic0Partition0 = new TopicPartition("topic-0", 0);

    /**
     * Two runs on one calculator: group-0 is listed in the first run and absent from the second,
     * so its status from the first run must not carry over.
     */
    @Test
    public void testConsumerGroupStatusExpiration_GroupMigration() {
        Mockito.when(mockConsumerLagMetrics.isStatusEnabled()).thenReturn(true);

        // The fourth argument is the position the retention tests fill with 30000 ms; here it is
        // zero.
        calculator = new ConsumerLagCalculator(
            mockGroupMetadataClient,
            mockConsumerLagMetrics,
            new MockTime(),
            0L,
            false,
            mockPartitionMetadataClient
        );

        // Create static response data for consumer group in STABLE state
        ConsumerGroupDescribeResponseData.DescribedGroup stableGroup = createConsumerGroup("group-0", GroupState.STABLE.toString());

        // First run: group in STABLE state
        Mockito.when(mockGroupMetadataClient.listGroups(ArgumentMatchers.any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CONSUMER, GroupState.STABLE.toString())))));

        // Any describe request answers with the single STABLE group, whatever ids it asks for.
        Mockito.when(mockGroupMetadataClient.consumerGroupDescribe(ArgumentMatchers.any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(stableGroup)));

        // Listing and describe futures are already complete, so the statuses are ready for
        // inspection as soon as the call returns.
        calculator.emitConsumerLag();

        // Capture the groupStatuses parameter from the first updateGroupStatuses() call which should contain a STABLE status for the group
        ArgumentCaptor<Map<ConsumerLagStore.GroupProtocolIdentifier, ConsumerGroupStatus>> statusCaptor = 
            ArgumentCaptor.forClass(Map.class);
        // atLeastOnce tolerates several status updates in one run, and getValue then returns the
        // most recently captured map, which must hold exactly one entry for group-0.
        Mockito.verify(mockConsumerLagMetrics, Mockito.atLeastOnce())
            .updateGroupStatuses(statusCaptor.capture());
        Assertions.assertEquals(1, statusCaptor.getValue().size());

        // Second run: group no longer exists in the listed groups
        Mockito.when(mockGroupMetadataClient.listGroups(ArgumentMatchers.any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of())));

        // The new listGroups stubbing above replaces the first answer, so this run sees no groups
        // even though consumerGroupDescribe would still answer with the stable group.
        calculator.emitConsumerLag();

        // No status is emitted because there's no evidence of the existence of a group anymore
        Mockito.verify(mockConsumerLagMetrics, Mockito.atLeastOnce()).updateGroupStatuses(statusCaptor.capture());
        // Verifying again with the same captor records every call so far, and getValue yields the
        // last one, which is the map from the second run.
        Map<ConsumerLagStore.GroupProtocolIdentifier, ConsumerGroupStatus> finalStatuses = statusCaptor.getValue();
        // A size of zero shows the map was emptied, not merely that the status value changed.
        Assertions.assertEquals(0, finalStatuses.size(), "Status should be expired after group migration");
    }

    /**
     * isStatusEnabled is not stubbed, so the mock answers false. The test asserts nothing beyond
     * both runs finishing without an exception while the listing changes between them.
     */
    @Test
    public void testConsumerGroupStatusExpiration_NotCalledWhenDisabled() {
        // Use default disabled config
        calculator = new ConsumerLagCalculator(
            mockGroupMetadataClient,
            mockConsumerLagMetrics,
            new MockTime(),
            0L,
            false,
            mockPartitionMetadataClient
        );

        // Described as STABLE to match the listing; with statuses disabled this only feeds the
        // describe path.
        ConsumerGroupDescribeResponseData.DescribedGroup stableGroup = createConsumerGroup("group-0", GroupState.STABLE.toString());

        // First run: group exists
        Mockito.when(mockGroupMetadataClient.listGroups(ArgumentMatchers.any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CONSUMER, GroupState.STABLE.toString())))))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of()))); // Disappears on second call

        // The same answer is returned on both runs, so only the listing differs between them.
        Mockito.when(mockGroupMetadataClient.consumerGroupDescribe(ArgumentMatchers.any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(stableGroup)));

        calculator.emitConsumerLag();
        // The chained thenReturn gives the first listGroups call group-0. This call and any later
        // one get the empty list, since Mockito repeats the last stubbed answer.
        calculator.emitConsumerLag();
    }

    /**
     * One run with a 30000 ms retention and an EMPTY group whose last commit is 60000 ms old.
     */
    @Test
    public void testConsumerGroupStatusTracking_SkipsOldEmptyGroupWithPositiveRetention() {
        // Old EMPTY groups should not be emitted if they exceed the retention window
        Mockito.when(mockConsumerLagMetrics.isStatusEnabled()).thenReturn(true);

        // This same MockTime instance goes to the calculator, so now here and the calculator's
        // clock read from one source.
        MockTime mockTime = new MockTime();
        long now = mockTime.milliseconds();
        long oldCommitTimestamp = now - 60000L; // 60 seconds ago, beyond 30 second retention

        // Retention goes in as the fourth argument; the fifth, false, is used in every test in
        // this class.
        calculator = new ConsumerLagCalculator(
            mockGroupMetadataClient,
            mockConsumerLagMetrics,
            mockTime,
            30000L, // 30 second retention
            false,
            mockPartitionMetadataClient
        );

        // The group state in the describe result matches the EMPTY state in the listing, so both
        // sources agree on the state.
        ConsumerGroupDescribeResponseData.DescribedGroup emptyGroup = createConsumerGroup("group-0", GroupState.EMPTY.toString());

        // The group is listed in EMPTY state
        Mockito.when(mockGroupMetadataClient.listGroups(ArgumentMatchers.any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CONSUMER, GroupState.EMPTY.toString())))));

        Mockito.when(mockGroupMetadataClient.consumerGroupDescribe(ArgumentMatchers.any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(emptyGroup)));

        // The offsets response has no partitions and carries oldCommitTimestamp. Its age is now
        // minus (now - 60000) = 60000 ms, which is above the 30000 ms window, so the group should
        // be dropped.
        Mockito.when(mockGroupMetadataClient.fetchAllOffsets("group-0"))
            .thenReturn(createFetchOffsetsResponse(List.of(), 0L, 0L, oldCommitTimestamp));

        // Only the status map is inspected afterwards; lag output for the partition-less response
        // is not checked.
        calculator.emitConsumerLag();

        // Capture the groupStatuses parameter
        ArgumentCaptor<Map<ConsumerLagStore.GroupProtocolIdentifier, ConsumerGroupStatus>> statusCaptor = 
            ArgumentCaptor.forClass(Map.class);
        // The key checked below pairs the group id with the CONSUMER type name; both must match
        // for containsKey to find it.
        Mockito.verify(mockConsumerLagMetrics, Mockito.atLeastOnce())
            .updateGroupStatuses(statusCaptor.capture());

        // Verify group status is not emitted due to the latest commit time exceeding the retention window of the group
        Assertions.assertFalse(
            statusCaptor.getValue().containsKey(new ConsumerLagStore.GroupProtocolIdentifier("group-0", Group.GroupType.CONSUMER.toString())), 
            "Status should not be emitted for empty group older than retention window"
        );
    }

    /**
     * The counterpart of the previous test: same 30000 ms window, but the commit has age 0, so the
     * EMPTY group must appear.
     */
    @Test
    public void testConsumerGroupStatusTracking_EmitsYoungEmptyGroupWithPositiveRetention() {
        // Young EMPTY groups should be emitted when retention > 0
        Mockito.when(mockConsumerLagMetrics.isStatusEnabled()).thenReturn(true);
        
        // Shared with the calculator so that youngCommitTimestamp equals the calculator's current
        // time.
        MockTime mockTime = new MockTime();
        long now = mockTime.milliseconds();
        long youngCommitTimestamp = now; // Recent, within 30 second retention
        
        calculator = new ConsumerLagCalculator(
            mockGroupMetadataClient,
            mockConsumerLagMetrics,
            mockTime,
            30000L, // 30 second retention
            false,
            mockPartitionMetadataClient
        );
        
        ConsumerGroupDescribeResponseData.DescribedGroup emptyGroup = createConsumerGroup("group-0", GroupState.EMPTY.toString());
        
        // The group is listed in EMPTY state
        Mockito.when(mockGroupMetadataClient.listGroups(ArgumentMatchers.any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CONSUMER, GroupState.EMPTY.toString())))));
        
        Mockito.when(mockGroupMetadataClient.consumerGroupDescribe(ArgumentMatchers.any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(emptyGroup)));
        
        // The commit time equals now, giving age 0 ms, which is within the 30000 ms window.
        Mockito.when(mockGroupMetadataClient.fetchAllOffsets("group-0"))
            .thenReturn(createFetchOffsetsResponse(List.of(), 0L, 0L, youngCommitTimestamp));

        // One run is enough because the status map is replaced on each update, and the last
        // capture is the one checked.
        calculator.emitConsumerLag();

        // Capture the groupStatuses parameter
        ArgumentCaptor<Map<ConsumerLagStore.GroupProtocolIdentifier, ConsumerGroupStatus>> statusCaptor = 
            ArgumentCaptor.forClass(Map.class);
        // The assertion below checks the value EMPTY itself, so the recorded state must come from
        // the listing or the describe result, not from a default.
        Mockito.verify(mockConsumerLagMetrics, Mockito.atLeastOnce())
            .updateGroupStatuses(statusCaptor.capture());

        // Verify the group status is emitted as it is within the retention window of the group
        Assertions.assertEquals(ConsumerGroupStatus.EMPTY, statusCaptor.getValue().get(
            new ConsumerLagStore.GroupProtocolIdentifier("group-0", Group.GroupType.CONSUMER.toString())
        ), "Status should be emitted for empty group within retention window");
    }

    /**
     * One calculator and two runs: the listing and describe stay the same while the commit age
     * moves from 0 ms to 60000 ms.
     */
    @Test
    public void testConsumerGroupStatusTracking_StatusRemovedWhenGroupExceedsRetention() {
        // Group was younger but now reports an old commit time, causing the status to be removed
        Mockito.when(mockConsumerLagMetrics.isStatusEnabled()).thenReturn(true);

        // now is read once and both stubbed timestamps derive from it, so the two ages are exactly
        // 0 and 60000 ms.
        MockTime mockTime = new MockTime();
        long now = mockTime.milliseconds();

        // 30000 ms retention, so the first commit (age 0) is inside the window and the second (age
        // 60000) is outside.
        calculator = new ConsumerLagCalculator(
            mockGroupMetadataClient,
            mockConsumerLagMetrics,
            mockTime,
            30000L,
            false,
            mockPartitionMetadataClient
        );

        // Used on both runs; the group stays EMPTY throughout, so only the retention check can
        // remove it.
        ConsumerGroupDescribeResponseData.DescribedGroup emptyGroup = createConsumerGroup("group-0", GroupState.EMPTY.toString());

        // Step 1: Group is new, commit was recent, recorded as EMPTY
        Mockito.when(mockGroupMetadataClient.listGroups(ArgumentMatchers.any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CONSUMER, GroupState.EMPTY.toString())))));

        Mockito.when(mockGroupMetadataClient.consumerGroupDescribe(ArgumentMatchers.any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(emptyGroup)));

        // The first fetchAllOffsets call answers with commit time now; every later call answers
        // with now - 60000. This ordering relies on one fetch for group-0 per run.
        Mockito.when(mockGroupMetadataClient.fetchAllOffsets("group-0"))
            .thenReturn(createFetchOffsetsResponse(List.of(), 0L, 0L, now))
            .thenReturn(createFetchOffsetsResponse(List.of(), 0L, 0L, now - 60000L));

        // First run: age 0 ms, inside the window.
        calculator.emitConsumerLag();

        ArgumentCaptor<Map<ConsumerLagStore.GroupProtocolIdentifier, ConsumerGroupStatus>> statusCaptor =
            ArgumentCaptor.forClass(Map.class);
        // Captures the status map from the first run before the second run adds more calls.
        Mockito.verify(mockConsumerLagMetrics, Mockito.atLeastOnce())
            .updateGroupStatuses(statusCaptor.capture());

        // Step 2: Group is recorded as EMPTY
        Assertions.assertEquals(
            ConsumerGroupStatus.EMPTY,
            statusCaptor.getValue().get(new ConsumerLagStore.GroupProtocolIdentifier("group-0", Group.GroupType.CONSUMER.toString())),
            "Status should be emitted for empty group within retention window"
        );

        // Second run: the listing still reports group-0 as EMPTY, so its removal below can only
        // come from the 60000 ms age exceeding the window.
        calculator.emitConsumerLag();

        // Step 3: status update is emitted again, and group is not recorded anymore
        Mockito.verify(mockConsumerLagMetrics, Mockito.atLeastOnce())
            .updateGroupStatuses(statusCaptor.capture());

        // The same captor now holds the calls from both runs, and getValue returns the second
        // run's map.
        Assertions.assertFalse(
            statusCaptor.getValue().containsKey(new ConsumerLagStore.GroupProtocolIdentifier("group-0", Group.GroupType.CONSUMER.toString())),
            "Status should not be emitted for empty group that has exceeded retention window"
        );
    }

    /**
     * One CLASSIC and one SHARE group are listed; the share describe fails while the classic side
     * succeeds.
     */
    @Test
    public void testShareGroupDescribeFailureShouldNotAffectOtherGroups() {
        // Use mixed types: classic (success) and share (failure)
        DescribeGroupsResponseData.DescribedGroupMember member0 = 
            createClassicMember("member-0", "client-0", null, List.of(topic0Partition0));
        // Classic group with one member, member-0, assigned partition 0 of topic-0; it is the only
        // source of lag output here.
        DescribeGroupsResponseData.DescribedGroup group0 = 
            createClassicGroup("group-0", GroupState.STABLE.toString(), member0);

        // Both groups are listed as STABLE, so the only difference in how they are handled is
        // their type and whether describe succeeds.
        Mockito.when(mockGroupMetadataClient.listGroups(ArgumentMatchers.any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(
                    createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.STABLE.toString()),
                    createListedGroup("share-group", Group.GroupType.SHARE, GroupState.STABLE.toString())))));

        // Any classic describe request answers with group0 only.
        Mockito.when(mockGroupMetadataClient.classicGroupDescribe(ArgumentMatchers.any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(group0)));

        // Share group describe fails - should not affect other groups
        CompletableFuture<List<ShareGroupDescribeResponseData.DescribedGroup>> failedFuture = new CompletableFuture<>();
        // A future already completed exceptionally, so the failure shows up as soon as the
        // calculator reads the result.
        failedFuture.completeExceptionally(new RuntimeException("Share group describe failed"));
        // Any share describe request gets this failed future.
        Mockito.when(mockGroupMetadataClient.shareGroupDescribe(ArgumentMatchers.any()))
            .thenReturn(failedFuture);

        // Committed offset 10000 on the partition; with a latest offset of 25000 the expected lag
        // is 25000 - 10000 = 15000.
        Mockito.when(mockGroupMetadataClient.fetchAllOffsets("group-0"))
            .thenReturn(createFetchOffsetsResponse(List.of(topic0Partition0), 10000L, 0L));

        // Latest offset 25000 for the same partition.
        Mockito.when(mockPartitionMetadataClient.listLatestOffsets(ArgumentMatchers.any()))
            .thenReturn(createLatestOffsetsMap(List.of(topic0Partition0), 25000L, 0L));

        // The run must complete even though one describe future failed.
        calculator.emitConsumerLag();

        // Each client call happens exactly once in the run: one listing, then one describe for
        // each of the two listed types.
        Mockito.verify(mockGroupMetadataClient, Mockito.times(1)).listGroups(ArgumentMatchers.any(ListGroupsRequestData.class));
        Mockito.verify(mockGroupMetadataClient, Mockito.times(1)).classicGroupDescribe(ArgumentMatchers.any());
        Mockito.verify(mockGroupMetadataClient, Mockito.times(1)).shareGroupDescribe(ArgumentMatchers.any());
        // The member-size metrics are cleared once in the run, even though one describe failed.
        Mockito.verify(mockConsumerLagMetrics, Mockito.times(1)).clearMemberSizeMetrics();

        // group-0 reports one member under the CLASSIC type name, with the boolean argument
        // matched exactly as false.
        Mockito.verify(mockConsumerLagMetrics, Mockito.times(1))
            .updateMemberSizeMetrics(
                ArgumentMatchers.eq("group-0"),
                ArgumentMatchers.eq(1),
                ArgumentMatchers.eq(Group.GroupType.CLASSIC.toString()),
                ArgumentMatchers.eq(false)
            );
        // times(0) with wildcard matchers rules out any member-size update for share-group,
        // whatever its other arguments.
        Mockito.verify(mockConsumerLagMetrics, Mockito.times(0))
            .updateMemberSizeMetrics(
                ArgumentMatchers.eq("share-group"),
                ArgumentMatchers.anyInt(),
                ArgumentMatchers.anyString(),
                ArgumentMatchers.any(Boolean.class)
            );

        // Verify group-0 metrics were still emitted
        verifyMetrics(
            1, 0, 1, 0,
            1L,
            Map.of(new ConsumerLagStore.MemberTopicPartition("group-0", Optional.empty(), "member-0", "client-0", GroupProtocol.CLASSIC.toString(), topic0Partition0), 15000L)
        );
    }

    /**
     * Mirror of the share case with a CONSUMER group-1 whose describe fails. The offsets are the
     * same, so the expected lag for group-0 is again 15000.
     */
    @Test
    public void testConsumerGroupDescribeFailureShouldNotAffectOtherGroups() {
        // Use mixed types: classic (success) and consumer (failure)
        DescribeGroupsResponseData.DescribedGroupMember member0 = createClassicMember("member-0", "client-0", null, List.of(topic0Partition0));
        DescribeGroupsResponseData.DescribedGroup group0 = createClassicGroup("group-0", GroupState.STABLE.toString(), member0);

        Mockito.when(mockGroupMetadataClient.listGroups(ArgumentMatchers.any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(
                    createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.STABLE.toString()),
                    createListedGroup("group-1", Group.GroupType.CONSUMER, GroupState.STABLE.toString())))));

        Mockito.when(mockGroupMetadataClient.classicGroupDescribe(ArgumentMatchers.any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(group0)));

        // Consumer group describe fails - should not affect other groups
        CompletableFuture<List<ConsumerGroupDescribeResponseData.DescribedGroup>> failedFuture2 = new CompletableFuture<>();
        // Completed exceptionally before stubbing, so the consumer describe path sees the failure
        // immediately.
        failedFuture2.completeExceptionally(new RuntimeException("Consumer group describe failed"));
        Mockito.when(mockGroupMetadataClient.consumerGroupDescribe(ArgumentMatchers.any()))
            .thenReturn(failedFuture2);

        // Committed 10000 against the latest 25000 stubbed below, giving lag 15000 on topic-0
        // partition 0.
        Mockito.when(mockGroupMetadataClient.fetchAllOffsets("group-0"))
            .thenReturn(createFetchOffsetsResponse(List.of(topic0Partition0), 10000L, 0L));

        Mockito.when(mockPartitionMetadataClient.listLatestOffsets(ArgumentMatchers.any()))
            .thenReturn(createLatestOffsetsMap(List.of(topic0Partition0), 25000L, 0L));

        calculator.emitConsumerLag();

        // The listing, the classic describe and the consumer describe each run exactly once; the
        // failure does not trigger a retry.
        Mockito.verify(mockGroupMetadataClient, Mockito.times(1)).listGroups(ArgumentMatchers.any(ListGroupsRequestData.class));
        Mockito.verify(mockGroupMetadataClient, Mockito.times(1)).classicGroupDescribe(ArgumentMatchers.any());
        Mockito.verify(mockGroupMetadataClient, Mockito.times(1)).consumerGroupDescribe(ArgumentMatchers.any());
        Mockito.verify(mockConsumerLagMetrics, Mockito.times(1)).clearMemberSizeMetrics();

        Mockito.verify(mockConsumerLagMetrics, Mockito.times(1))
            .updateMemberSizeMetrics(
                ArgumentMatchers.eq("group-0"),
                ArgumentMatchers.eq(1),
                ArgumentMatchers.eq(Group.GroupType.CLASSIC.toString()),
                ArgumentMatchers.eq(false)
            );
        // No member-size update may name group-1, since its describe result never arrived.
        Mockito.verify(mockConsumerLagMetrics, Mockito.times(0))
            .updateMemberSizeMetrics(
                ArgumentMatchers.eq("group-1"),
                ArgumentMatchers.anyInt(),
                ArgumentMatchers.anyString(),
                ArgumentMatchers.any(Boolean.class)
            );

        // Verify group-0 metrics were still emitted
        verifyMetrics(
            1, 0, 1, 0,
            1L,
            Map.of(new ConsumerLagStore.MemberTopicPartition("group-0", Optional.empty(), "member-0", "client-0", GroupProtocol.CLASSIC.toString(), topic0Partition0), 15000L)
        );
    }

    /**
     * Builds a share group member with only the member id and client id set; all other fields keep
     * the message defaults.
     */
    private ShareGroupDescribeResponseData.Member createShareGroupMember(
        String memberId,
        String clientId
    ) {
        return new ShareGroupDescribeResponseData.Member()
            .setMemberId(memberId).setClientId(clientId);
    }

    /**
     * Wraps the given members in a DescribedGroup with the given id and state.
     */
    private ShareGroupDescribeResponseData.DescribedGroup createShareGroup(
        String groupId,
        String groupState,
        ShareGroupDescribeResponseData.Member... members
    ) {
        // List.of copies the varargs array and rejects null elements, so every member passed in
        // must be non-null.
        return new ShareGroupDescribeResponseData.DescribedGroup()
            .setGroupId(groupId)
            .setGroupState(groupState)
            .setMembers(List.of(members));
    }

}
