/*
 * Runs ConsumerLagCalculator.emitConsumerLag against Mockito-stubbed group and partition metadata
 * clients and checks what it reports to the lag metrics. Each test builds its own calculator from
 * the shared fields, choosing an empty-group retention in milliseconds and an assign-mode flag. It
 * then stubs listGroups, the describe call that matches the listed group's type, fetchAllOffsets
 * and listLatestOffsets, calls emitConsumerLag once or twice, and checks the outcome through
 * verifyMetrics and direct Mockito verify calls. The private builders assemble classic and
 * consumer describe responses and fill in a zero pending rebalance time and Errors.NONE when a
 * caller leaves them out.
 */
package org.apache.kafka.coordinator.group.metrics;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;
import org.apache.kafka.common.GroupState;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.message.ConsumerGroupDescribeResponseData;
import org.apache.kafka.common.message.DescribeGroupsResponseData;
import org.apache.kafka.common.message.ListGroupsRequestData;
import org.apache.kafka.common.message.ListGroupsResponseData;
import org.apache.kafka.common.message.OffsetFetchResponseData;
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
 * The tests cover empty groups under zero, positive and negative retention, offset skipping,
 * non-consumer protocols and the tenant prefix helper.
 */
public class ConsumerLagCalculatorTest {
    
    /**
     * Stubbed with Mockito.when in each test to supply listGroups, describe and committed-offset
     * responses to the calculator.
     */
    private GroupMetadataClient mockGroupMetadataClient;
    /**
     * Supplies the latest offsets for each partition; the calculator subtracts the committed
     * offset from these to get lag.
     */
    private PartitionMetadataClient<Long> mockPartitionMetadataClient;
    /**
     * Receives the calculator's output; tests verify calls on it directly or through
     * verifyMetrics.
     */
    private ConsumerLagMetrics mockConsumerLagMetrics;
    /**
     * Rebuilt in every test, so retention and assign-mode settings never carry over between tests.
     */
    private ConsumerLagCalculator calculator;
    
    /**
     * Shared partition keys; they must equal the ones used in the stubbed offset maps, or the
     * expected lag entries will not match.
     */
    private final TopicPartition topic0Partition0 = new TopicPartition("topic-0", 0);
    private final TopicPartition topic0Partition1 = new TopicPartition("topic-0", 1);

    /**
     * Checks the shape of the list request, not its result, since the stub returns no groups.
     */
    @Test
    public void testNonZeroRetentionIncludesEmptyStateInListGroups() {
        // A retention of 30000 ms is the non-zero case; the false flag keeps assign-mode consumers
        // off.
        calculator = new ConsumerLagCalculator(mockGroupMetadataClient, mockConsumerLagMetrics,
            new MockTime(), 30000L, false, mockPartitionMetadataClient);
        // An empty but successful list means no describe or offset stubs are needed.
        Mockito.when(mockGroupMetadataClient.listGroups(ArgumentMatchers.any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of())));

        calculator.emitConsumerLag();

        // The list request must ask for EMPTY groups as well
        ArgumentCaptor<ListGroupsRequestData> listGroupsCaptor = ArgumentCaptor.forClass(ListGroupsRequestData.class);
        // Exactly one list call is expected per emitConsumerLag run; the captor keeps the request
        // so its states filter can be read.
        Mockito.verify(mockGroupMetadataClient, Mockito.times(1)).listGroups(listGroupsCaptor.capture());
        List<String> statesFilter = listGroupsCaptor.getValue().statesFilter();
        Assertions.assertTrue(statesFilter.contains(GroupState.EMPTY.toString()),
            "States filter should contain EMPTY when emptyGroupRetentionMs is non-zero");
        // With no groups listed, the expected lag map is empty.
        verifyMetrics(0, 0, 0, 0, 0, 0L, Map.of());
    }

    /**
     * A retention of -1 should never expire an empty group, so a single run must report its lag.
     */
    @Test
    public void testEmptyGroupRetentionNegativeAlwaysEmits() {
        // emptyGroupRetentionMs = -1 means infinite retention
        calculator = new ConsumerLagCalculator(mockGroupMetadataClient, mockConsumerLagMetrics,
            new MockTime(), -1L, false, mockPartitionMetadataClient);
        // No members are passed, so the described group has an empty member list.
        ConsumerGroupDescribeResponseData.DescribedGroup consumerGroup0 = createConsumerGroup(
            "group-0",
            GroupState.EMPTY.toString());
        // The listed state must be EMPTY so the group goes through the empty-group retention path.
        Mockito.when(mockGroupMetadataClient.listGroups(ArgumentMatchers.any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CONSUMER, GroupState.EMPTY.toString())))));
        Mockito.when(mockGroupMetadataClient.consumerGroupDescribe(ArgumentMatchers.any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(consumerGroup0)));
        // The commit timestamp comes from the wall clock; with infinite retention its age does not
        // matter.
        Mockito.when(mockGroupMetadataClient.fetchAllOffsets("group-0"))
            .thenReturn(createFetchOffsetsResponse(List.of(topic0Partition0),
                10000L, 0L, System.currentTimeMillis()));
        // The latest offset is 25000 against a committed 10000, so the expected lag is 25000 -
        // 10000 = 15000.
        Mockito.when(mockPartitionMetadataClient.listLatestOffsets(ArgumentMatchers.any()))
            .thenReturn(createLatestOffsetsMap(List.of(topic0Partition0), 25000L, 0L));

        calculator.emitConsumerLag();

        // Empty group should still be emitted (retention is infinite)
        verifyMetrics(1, 0, 0, 0, 0, 1L, Map.of(
            new ConsumerLagStore.MemberTopicPartition("group-0", Optional.empty(), "NONE", "NONE", "NONE", topic0Partition0),
            Long.valueOf(15000L)));
        // One offset fetch proves the empty group was not dropped before its offsets were read.
        Mockito.verify(mockGroupMetadataClient, Mockito.times(1)).fetchAllOffsets("group-0");
    }

    /**
     * Retention is 30000 ms. The first run sees a commit made "now" and keeps the group; the
     * second sees a commit 60000 ms old and expires it, because 60000 > 30000.
     */
    @Test
    public void testEmptyGroupExpiredAfterRetentionExceeded() {
        // The clock is never advanced; the group ages only through the commit timestamps stubbed
        // below.
        MockTime mockTime = new MockTime();
        // Use a short retention for easier testing
        calculator = new ConsumerLagCalculator(mockGroupMetadataClient, mockConsumerLagMetrics,
            mockTime, 30000L, false, mockPartitionMetadataClient);
        // Use current time as base to ensure we have time before expiration
        long now = mockTime.milliseconds();
        
        ConsumerGroupDescribeResponseData.DescribedGroup consumerGroup0 = createConsumerGroup(
            "group-0",
            GroupState.EMPTY.toString());
        // Both runs list and describe the same group; only the fetched offsets change between
        // them.
        Mockito.when(mockGroupMetadataClient.listGroups(ArgumentMatchers.any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CONSUMER, GroupState.EMPTY.toString())))));
        Mockito.when(mockGroupMetadataClient.consumerGroupDescribe(ArgumentMatchers.any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(consumerGroup0)));
        // First call: latest commit is recent
        Mockito.when(mockGroupMetadataClient.fetchAllOffsets("group-0"))
            .thenReturn(createFetchOffsetsResponse(List.of(topic0Partition0),
                10000L, 0L, now))
            // Second call: latest commit is older than the retention
            .thenReturn(createFetchOffsetsResponse(List.of(topic0Partition0),
                10000L, 0L, now - 60000L));
        // One stub serves both runs, because only the committed side decides whether the group
        // expires.
        Mockito.when(mockPartitionMetadataClient.listLatestOffsets(ArgumentMatchers.any()))
            .thenReturn(createLatestOffsetsMap(List.of(topic0Partition0), 25000L, 0L));

        // First run: the commit age is 0 ms, within the 30000 ms retention, so lag 15000 is
        // reported.
        calculator.emitConsumerLag();
        // Empty group still emitted because retention not expired
        verifyMetrics(1, 0, 0, 0, 0, 1L, Map.of(
            new ConsumerLagStore.MemberTopicPartition("group-0", Optional.empty(), "NONE", "NONE", "NONE", topic0Partition0),
            Long.valueOf(15000L)));
        // Retention exceeded on the second run
        calculator.emitConsumerLag();
        // Group expired
        verifyMetrics(0, 0, 0, 1, 1, 0L, Map.of());
    }

    /**
     * A classic group with an empty protocol type and no members stands for assign-mode consumers;
     * with the flag set to true its lag is still reported.
     */
    @Test
    public void testAssignConsumerAlwaysEmittedWhileCommitting() {
        // Simple classic groups are emitted when assign-mode consumers are enabled
        calculator = new ConsumerLagCalculator(mockGroupMetadataClient, mockConsumerLagMetrics,
            new MockTime(), -1L, true, mockPartitionMetadataClient);
        // createSimpleClassicGroup sets an empty protocol type, unlike createClassicGroup, which
        // sets "consumer".
        DescribeGroupsResponseData.DescribedGroup classicGroup0 = createSimpleClassicGroup("group-0");
        // The listed protocol type is the empty string too, matching the described group.
        Mockito.when(mockGroupMetadataClient.listGroups(ArgumentMatchers.any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.EMPTY.toString(), "")))));
        // Classic groups go through classicGroupDescribe, so consumerGroupDescribe is left
        // unstubbed here.
        Mockito.when(mockGroupMetadataClient.classicGroupDescribe(ArgumentMatchers.any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(classicGroup0)));
        Mockito.when(mockGroupMetadataClient.fetchAllOffsets("group-0"))
            .thenReturn(createFetchOffsetsResponse(List.of(topic0Partition0),
                10000L, 0L, System.currentTimeMillis()));
        Mockito.when(mockPartitionMetadataClient.listLatestOffsets(ArgumentMatchers.any()))
            .thenReturn(createLatestOffsetsMap(List.of(topic0Partition0), 25000L, 0L));

        // The expected lag is again 25000 - 10000 = 15000 for the single partition.
        calculator.emitConsumerLag();

        // Empty group should still be emitted (retention is infinite)
        verifyMetrics(1, 0, 0, 0, 0, 1L, Map.of(
            new ConsumerLagStore.MemberTopicPartition("group-0", Optional.empty(), "NONE", "NONE", "NONE", topic0Partition0),
            Long.valueOf(15000L)));
    }

    /**
     * A committed offset of -1 means there is no usable position, so that partition must be left
     * out of the lag map while the other partition is still reported.
     */
    @Test
    public void testEmptyGroupInvalidOffsetShouldSkipPartition() {
        calculator = new ConsumerLagCalculator(mockGroupMetadataClient, mockConsumerLagMetrics,
            new MockTime(), -1L, true, mockPartitionMetadataClient);
        DescribeGroupsResponseData.DescribedGroup classicGroup0 = createSimpleClassicGroup("group-0");
        Mockito.when(mockGroupMetadataClient.listGroups(ArgumentMatchers.any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.EMPTY.toString(), "")))));
        Mockito.when(mockGroupMetadataClient.classicGroupDescribe(ArgumentMatchers.any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(classicGroup0)));

        // Partition 0 carries the -1 offset that should be skipped.
        OffsetFetchResponseData.OffsetFetchResponsePartitions partition0 = new OffsetFetchResponseData.OffsetFetchResponsePartitions()
            .setPartitionIndex(topic0Partition0.partition())
            .setErrorCode(Errors.NONE.code())
            .setCommittedOffset(-1L) // invalid offset partition
            .setCommittedLeaderEpoch(-1)
            .setMetadata("");
        // Partition 1 has a valid commit of 10000, which gives lag 25000 - 10000 = 15000.
        OffsetFetchResponseData.OffsetFetchResponsePartitions partition1 = new OffsetFetchResponseData.OffsetFetchResponsePartitions()
            .setPartitionIndex(topic0Partition1.partition())
            .setErrorCode(Errors.NONE.code())
            .setCommittedOffset(10000L) // valid non-zero offset partition
            .setCommittedLeaderEpoch(-1)
            .setMetadata("");
        // The response is built by hand, rather than through createFetchOffsetsResponse, so the
        // two partitions can carry different committed offsets.
        OffsetFetchResponseData.OffsetFetchResponseGroup responseData = new OffsetFetchResponseData.OffsetFetchResponseGroup()
            .setErrorCode(Errors.NONE.code())
            .setTopics(List.of(
                new OffsetFetchResponseData.OffsetFetchResponseTopics()
                    .setName("topic-0")
                    .setPartitions(List.of(partition0, partition1))
            ));
        Mockito.when(mockGroupMetadataClient.fetchAllOffsets("group-0"))
            .thenReturn(CompletableFuture.completedFuture(responseData));
        // Latest offsets cover both partitions, so partition 0 can only be missing from the result
        // because of its -1 commit.
        Mockito.when(mockPartitionMetadataClient.listLatestOffsets(ArgumentMatchers.any()))
            .thenReturn(createLatestOffsetsMap(List.of(topic0Partition0, topic0Partition1), 25000L, 0L));

        calculator.emitConsumerLag();

        // Only topic0Partition1 appears in the expected map.
        verifyMetrics(1, 0, 0, 0, 0, 1L, Map.of(
            new ConsumerLagStore.MemberTopicPartition("group-0", Optional.empty(), "NONE", "NONE", "NONE", topic0Partition1),
            Long.valueOf(15000L)));
    }

    /**
     * A classic group whose protocol type is "connect" should get member-size metrics but no lag,
     * even with assign mode on.
     */
    @Test
    public void testEmptyClassicGroupWithNonConsumerProtocolIsIgnored() {
        calculator = new ConsumerLagCalculator(mockGroupMetadataClient, mockConsumerLagMetrics,
            new MockTime(), -1L, true, mockPartitionMetadataClient);
        // The protocol type "connect" is what separates this case from createSimpleClassicGroup,
        // whose protocol type is empty.
        DescribeGroupsResponseData.DescribedGroup group0 = new DescribeGroupsResponseData.DescribedGroup()
            .setGroupId("group-0")
            .setGroupState(GroupState.EMPTY.toString())
            .setProtocolType("connect")
            .setErrorCode(Errors.NONE.code())
            .setMembers(List.of());
        Mockito.when(mockGroupMetadataClient.listGroups(ArgumentMatchers.any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.EMPTY.toString(), "connect")))));
        Mockito.when(mockGroupMetadataClient.classicGroupDescribe(ArgumentMatchers.any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(group0)));

        calculator.emitConsumerLag();

        // The member count is 0 because the member list is empty, and the type string comes from
        // Group.GroupType.CLASSIC.
        Mockito.verify(mockConsumerLagMetrics, Mockito.times(1)).updateMemberSizeMetrics(
            ArgumentMatchers.eq("group-0"),
            ArgumentMatchers.eq(0),
            ArgumentMatchers.eq(Group.GroupType.CLASSIC.toString()),
            ArgumentMatchers.eq(false));
        // Zero offset fetches show the group was dropped before any committed offsets were read.
        Mockito.verify(mockGroupMetadataClient, Mockito.times(0)).fetchAllOffsets(ArgumentMatchers.any());
        verifyMetrics(0, 0, 0, 0, 0, 0L, Map.of());
    }

    /**
     * Uses the same simple classic group as the assign-mode test but with the flag false, so the
     * group is sized but not fetched.
     */
    @Test
    public void testSimpleClassicGroupNotEmittedWhenAssignDisabled() {
        calculator = new ConsumerLagCalculator(mockGroupMetadataClient, mockConsumerLagMetrics,
            new MockTime(), -1L, false, mockPartitionMetadataClient);
        // No fetchAllOffsets or listLatestOffsets stubs are set, because neither call is expected.
        DescribeGroupsResponseData.DescribedGroup classicGroup0 = createSimpleClassicGroup("group-0");
        Mockito.when(mockGroupMetadataClient.listGroups(ArgumentMatchers.any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.EMPTY.toString(), "")))));
        Mockito.when(mockGroupMetadataClient.classicGroupDescribe(ArgumentMatchers.any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(classicGroup0)));

        calculator.emitConsumerLag();

        // Verify that updateMemberSizeMetrics was called
        Mockito.verify(mockConsumerLagMetrics, Mockito.times(1)).updateMemberSizeMetrics(
            ArgumentMatchers.eq("group-0"),
            ArgumentMatchers.eq(0),
            ArgumentMatchers.eq(Group.GroupType.CLASSIC.toString()),
            ArgumentMatchers.eq(false));

        // The offset fetch count must stay at zero when assign mode is off.
        Mockito.verify(mockGroupMetadataClient, Mockito.times(0)).fetchAllOffsets(ArgumentMatchers.any());
        verifyMetrics(0, 0, 0, 0, 0, 0L, Map.of());
    }

    /**
     * Retention 0 is combined with an offset response holding no partitions; the group is expected
     * to produce no lag entries.
     */
    @Test
    public void testEmptyGroupWithNoOffsetsIsSkipped() {
        // Empty retention set to 0
        calculator = new ConsumerLagCalculator(mockGroupMetadataClient, mockConsumerLagMetrics,
            new MockTime(), 0L, false, mockPartitionMetadataClient);
        ConsumerGroupDescribeResponseData.DescribedGroup consumerGroup0 = createConsumerGroup(
            "group-0",
            GroupState.EMPTY.toString());
        Mockito.when(mockGroupMetadataClient.listGroups(ArgumentMatchers.any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CONSUMER, GroupState.EMPTY.toString())))));
        Mockito.when(mockGroupMetadataClient.consumerGroupDescribe(ArgumentMatchers.any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(consumerGroup0)));
        // The empty partition list means there are no committed offsets to measure lag from.
        Mockito.when(mockGroupMetadataClient.fetchAllOffsets("group-0"))
            .thenReturn(createFetchOffsetsResponse(List.of(), 0L, 0L, 0L));

        calculator.emitConsumerLag();

        // Empty group with no offsets is skipped
        verifyMetrics(0, 0, 0, 0, 1, 0L, Map.of());
    }

    /**
     * Checks the static helper that rewrites topic names using the group id.
     */
    @Test
    public void testMaybePrefixTopicPartitionsWithTenantFunction() {
        List<TopicPartition> unprefixedTopicPartitions = List.of(
            new TopicPartition("test-topic", 0),
            new TopicPartition("test-topic", 1),
            new TopicPartition("test-topic", 2),
            new TopicPartition("test-topic", 3)
        );

        // The group id carries a prefix up to and including the underscore; the test expects that
        // prefix to be put in front of each topic.
        String externalGroup = "lkc-yyyyy_test-group";
        Function<List<TopicPartition>, List<TopicPartition>> maybePrefixTopicPartitionsWithTenant
            = ConsumerLagCalculator.maybePrefixTopicPartitionsWithTenantFunction(externalGroup);
        // Four partitions go in and four must come out, each with the topic renamed but not
        // dropped or merged.
        List<TopicPartition> prefixedTopicPartitions = maybePrefixTopicPartitionsWithTenant.apply(unprefixedTopicPartitions);

        Assertions.assertEquals(4, prefixedTopicPartitions.size());
        for (TopicPartition topicPartition : prefixedTopicPartitions) {
            // Only the topic name is checked; partition numbers are not asserted.
            Assertions.assertEquals("lkc-yyyyy_test-topic", topicPartition.topic());
        }
    }

    /**
     * Builds a classic member whose assignment is encoded by createClassicGroupMemberAssignment
     * from the given partitions.
     */
    private DescribeGroupsResponseData.DescribedGroupMember createClassicMember(
        String memberId,
        String clientId,
        String groupInstanceId,
        List<TopicPartition> assignment
    ) {
        DescribeGroupsResponseData.DescribedGroupMember member = new DescribeGroupsResponseData.DescribedGroupMember()
            .setMemberId(memberId)
            .setClientId(clientId)
            .setClientHost("host")
            .setMemberAssignment(createClassicGroupMemberAssignment(assignment));

        // The instance id is set only when one is given, so a null argument leaves the message's
        // default in place.
        if (groupInstanceId != null) {
            member.setGroupInstanceId(groupInstanceId);
        }
        return member;
    }

    /**
     * The consumer-protocol counterpart of createClassicMember; here the assignment is passed as a
     * map of topic to partition indexes.
     */
    private ConsumerGroupDescribeResponseData.Member createConsumerMember(
        String memberId,
        String clientId,
        String instanceId,
        byte memberType,
        Map<String, List<Integer>> assignment
    ) {
        ConsumerGroupDescribeResponseData.Member member = new ConsumerGroupDescribeResponseData.Member()
            .setMemberId(memberId)
            .setClientId(clientId)
            .setClientHost("host")
            .setMemberType(memberType)
            .setAssignment(createConsumerGroupMemberAssignment(assignment));

        // Same rule as the classic builder: a null instance id is not written into the member.
        if (instanceId != null) {
            member.setInstanceId(instanceId);
        }
        return member;
    }

    /**
     * The full classic builder that the other overloads delegate to; the protocol type is fixed to
     * "consumer".
     */
    private DescribeGroupsResponseData.DescribedGroup createClassicGroup(
        String groupId,
        String state,
        long pendingRebalanceTimeMs,
        Errors error,
        DescribeGroupsResponseData.DescribedGroupMember... members
    ) {
        return new DescribeGroupsResponseData.DescribedGroup()
            .setGroupId(groupId)
            .setGroupState(state)
            .setProtocolType("consumer")
            .setConfluentMaxPendingRebalanceTimeMs(pendingRebalanceTimeMs)
            .setErrorCode(error.code())
            .setMembers(List.of(members));
    }

    /**
     * Defaults to a zero pending rebalance time and Errors.NONE.
     */
    private DescribeGroupsResponseData.DescribedGroup createClassicGroup(
        String groupId,
        String state,
        DescribeGroupsResponseData.DescribedGroupMember... members
    ) {
        return createClassicGroup(groupId, state, 0L, Errors.NONE, members);
    }

    /**
     * Keeps the given error and defaults the pending rebalance time to 0.
     */
    private DescribeGroupsResponseData.DescribedGroup createClassicGroup(
        String groupId,
        String state,
        Errors error,
        DescribeGroupsResponseData.DescribedGroupMember... members
    ) {
        return createClassicGroup(groupId, state, 0L, error, members);
    }

    /**
     * Takes a boxed Long and unboxes it, so a null argument throws NullPointerException instead of
     * defaulting.
     */
    private DescribeGroupsResponseData.DescribedGroup createClassicGroup(
        String groupId,
        String state,
        Long pendingRebalanceTimeMs,
        DescribeGroupsResponseData.DescribedGroupMember... members
    ) {
        return createClassicGroup(groupId, state, pendingRebalanceTimeMs.longValue(), Errors.NONE, members);
    }

    /**
     * Used for the assign-mode cases: EMPTY state, empty protocol type and no members.
     */
    private DescribeGroupsResponseData.DescribedGroup createSimpleClassicGroup(String groupId) {
        return new DescribeGroupsResponseData.DescribedGroup()
            .setGroupId(groupId)
            .setGroupState(GroupState.EMPTY.toString())
            .setProtocolType("")
            .setErrorCode(Errors.NONE.code())
            .setMembers(List.of());
    }

    /**
     * The full consumer-group builder; unlike the classic one it sets no protocol type.
     */
    private ConsumerGroupDescribeResponseData.DescribedGroup createConsumerGroup(
        String groupId,
        String state,
        long pendingRebalanceTimeMs,
        Errors error,
        ConsumerGroupDescribeResponseData.Member... members
    ) {
        return new ConsumerGroupDescribeResponseData.DescribedGroup()
            .setGroupId(groupId)
            .setGroupState(state)
            .setConfluentMaxPendingRebalanceTimeMs(pendingRebalanceTimeMs)
            .setErrorCode(error.code())
            .setMembers(List.of(members));
    }

    /**
     * Defaults to a zero pending rebalance time and Errors.NONE, matching the classic overload.
     */
    private ConsumerGroupDescribeResponseData.DescribedGroup createConsumerGroup(
        String groupId,
        String state,
        ConsumerGroupDescribeResponseData.Member... members
    ) {
        return createConsumerGroup(groupId, state, 0L, Errors.NONE, members);
    }

    /**
     * Keeps the given error and defaults the pending rebalance time to 0.
     */
    private ConsumerGroupDescribeResponseData.DescribedGroup createConsumerGroup(
        String groupId,
        String state,
        Errors error,
        ConsumerGroupDescribeResponseData.Member... members
    ) {
        return createConsumerGroup(groupId, state, 0L, error, members);
    }

    /**
     * The boxed Long is unboxed, so null is not accepted.
     */
    private ConsumerGroupDescribeResponseData.DescribedGroup createConsumerGroup(
        String groupId,
        String state,
        Long pendingRebalanceTimeMs,
        ConsumerGroupDescribeResponseData.Member... members
    ) {
        return createConsumerGroup(groupId, state, pendingRebalanceTimeMs.longValue(), Errors.NONE, members);
    }

}
