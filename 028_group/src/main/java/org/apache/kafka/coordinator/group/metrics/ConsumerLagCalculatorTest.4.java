/*
 * Exercises ConsumerLagCalculator.emitConsumerLag against mocked group and partition metadata
 * clients. It checks how one pass turns a listed group, its described members, their committed
 * offsets and the latest partition offsets into per-member, per-partition lag gauges. Each test
 * stubs the chain the calculator walks: listGroups, then a classic or consumer describe, then
 * fetchAllOffsets, with listLatestOffsets supplying end offsets. Chained stubs hand out one
 * response per call, so repeated emitConsumerLag calls play out a scripted run of success, a
 * retriable error and NOT_COORDINATOR. The verify counts then show which later steps ran after
 * each outcome.
 */
package org.apache.kafka.coordinator.group.metrics;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import org.apache.kafka.clients.consumer.GroupProtocol;
import org.apache.kafka.common.GroupState;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.message.ConsumerGroupDescribeResponseData;
import org.apache.kafka.common.message.ConsumerGroupDescribeResponseData.Member;
import org.apache.kafka.common.message.DescribeGroupsResponseData;
import org.apache.kafka.common.message.DescribeGroupsResponseData.DescribedGroup;
import org.apache.kafka.common.message.DescribeGroupsResponseData.DescribedGroupMember;
import org.apache.kafka.common.message.ListGroupsRequestData;
import org.apache.kafka.common.message.ListGroupsResponseData;
import org.apache.kafka.common.message.OffsetFetchResponseData;
import org.apache.kafka.common.message.OffsetFetchResponseData.OffsetFetchResponseGroup;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.coordinator.group.Group;
import org.apache.kafka.coordinator.group.metrics.ConsumerLagStore.MemberTopicPartition;
import org.apache.kafka.server.util.PartitionMetadataClient;
import org.junit.jupiter.api.Test;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class ConsumerLagCalculatorTest {
    private GroupMetadataClient mockGroupMetadataClient;
    private PartitionMetadataClient<Long> mockPartitionMetadataClient;
    /**
     * The calculator under test; every test drives it only through emitConsumerLag and observes it
     * through verifyMetrics and the mock call counts.
     */
    private ConsumerLagCalculator calculator;
    /**
     * Two partitions of one topic, so the partition-error test can fail one partition and keep the
     * other.
     */
    private final TopicPartition topic0Partition0 = new TopicPartition("topic-0", 0);
    private final TopicPartition topic0Partition1 = new TopicPartition("topic-0", 1);

    /**
     * Three passes: a healthy describe, a retriable describe error that keeps the gauge, then
     * NOT_COORDINATOR, which drops it.
     */
    @Test
    public void testDescribeGroupHandlerErrorShouldExpireGaugeWhenNotCoordinator() {
        // Classic member assigned only topic-0 partition 0; its member and client ids reappear in
        // the expected gauge key below.
        DescribedGroupMember member = createClassicMember("member", "client", null, List.of(topic0Partition0));
        DescribedGroup group = createClassicGroup("group-0", GroupState.STABLE.toString(), member);

        // Three identical listings, one per emitConsumerLag call, keep the group visible on every
        // pass so only the describe outcome changes between passes.
        when(mockGroupMetadataClient.listGroups(any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.STABLE.toString())))))
            .thenReturn(CompletableFuture.completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.STABLE.toString())))))
            .thenReturn(CompletableFuture.completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.STABLE.toString())))));

        // Mockito returns these in order: a healthy group on pass one,
        // COORDINATOR_LOAD_IN_PROGRESS on pass two and NOT_COORDINATOR on pass three; a further
        // call would repeat the last.
        when(mockGroupMetadataClient.classicGroupDescribe(any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(group)))
            .thenReturn(CompletableFuture.completedFuture(List.of(
                createClassicGroup("group-0", GroupState.EMPTY.toString(), Errors.COORDINATOR_LOAD_IN_PROGRESS))))
            .thenReturn(CompletableFuture.completedFuture(List.of(
                createClassicGroup("group-0", GroupState.EMPTY.toString(), Errors.NOT_COORDINATOR))));

        // Stubbed once; because describe fails on the later passes, offsets are fetched only on
        // the first pass, as the times(1) check below confirms.
        when(mockGroupMetadataClient.fetchAllOffsets("group-0"))
            .thenReturn(createFetchOffsetsResponse(List.of(topic0Partition0), 15000L, 0L));

        // Latest offset 25,000 against the committed 15,000 gives the 10,000 lag expected after
        // the first pass.
        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(createLatestOffsetsMap(List.of(topic0Partition0), 25000L, 0L));

        // Pass one: listing, describe, offset fetch and latest offsets all succeed.
        calculator.emitConsumerLag();

        // One gauge for member on topic-0 partition 0 with lag 25,000 - 15,000 = 10,000, and the
        // count sits in the first slot for the single healthy group.
        verifyMetrics(1, 0, 0, 0, 1L, Map.of(
            new MemberTopicPartition("group-0", Optional.empty(), "member", "client", GroupProtocol.CLASSIC.toString(), topic0Partition0), 10_000L));

        // will not record consumer data because describing the group is with error, but will not expire the group because the error is not NOT_COORDINATOR
        calculator.emitConsumerLag();

        // The count moves to the third slot while the gauge count stays 1 and the earlier 10,000
        // value is still expected, so a retriable error keeps the existing gauge instead of
        // removing it.
        verifyMetrics(0, 0, 1, 0, 1L, Map.of(
            new MemberTopicPartition("group-0", Optional.empty(), "member", "client", GroupProtocol.CLASSIC.toString(), topic0Partition0), 10_000L));

        // the group will be expired because not the coordinator anymore
        calculator.emitConsumerLag();

        // NOT_COORDINATOR moves the count to the fourth slot and removes the group's gauge,
        // leaving zero gauges and an empty lag map.
        verifyMetrics(0, 0, 0, 1, 0L, Map.of());
        // Every pass lists and describes, but fetchAllOffsets ran only once because a failed
        // describe ends the pass before offsets are fetched.
        verify(mockGroupMetadataClient, times(3)).listGroups(any(ListGroupsRequestData.class));
        verify(mockGroupMetadataClient, times(3)).classicGroupDescribe(any());
        verify(mockGroupMetadataClient, times(1)).fetchAllOffsets(any());
    }

    /**
     * Same three-pass script, but the describe always succeeds and the failure comes from fetching
     * offsets instead.
     */
    @Test
    public void testFetchOffsetsHandlerErrorShouldExpireGaugeWhenNotCoordinator() {
        DescribedGroupMember member = createClassicMember("member", "client", null, List.of(topic0Partition0));
        DescribedGroup group = createClassicGroup("group-0", GroupState.STABLE.toString(), member);

        when(mockGroupMetadataClient.listGroups(any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.STABLE.toString())))))
            .thenReturn(CompletableFuture.completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.STABLE.toString())))))
            .thenReturn(CompletableFuture.completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.STABLE.toString())))));

        // The same healthy group on all three passes, so each pass reaches fetchAllOffsets.
        when(mockGroupMetadataClient.classicGroupDescribe(any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(group)))
            .thenReturn(CompletableFuture.completedFuture(List.of(group)))
            .thenReturn(CompletableFuture.completedFuture(List.of(group)));

        // thenThrow makes the call itself throw rather than return a failed future: pass two
        // throws COORDINATOR_NOT_AVAILABLE and pass three NOT_COORDINATOR, and the calculator must
        // catch both and sort them like the describe errors.
        when(mockGroupMetadataClient.fetchAllOffsets("group-0"))
            .thenReturn(createFetchOffsetsResponse(List.of(topic0Partition0), 15000L, 0L))
            .thenThrow(Errors.COORDINATOR_NOT_AVAILABLE.exception())
            .thenThrow(Errors.NOT_COORDINATOR.exception());

        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(createLatestOffsetsMap(List.of(topic0Partition0), 25000L, 0L));

        // Pass one succeeds end to end.
        calculator.emitConsumerLag();

        verifyMetrics(1, 0, 0, 0, 1L, Map.of(
            new MemberTopicPartition("group-0", Optional.empty(), "member", "client", GroupProtocol.CLASSIC.toString(), topic0Partition0), 10_000L));

        // will not record consumer data because fetching offsets is with error, but will not expire the group because the error is not NOT_COORDINATOR
        calculator.emitConsumerLag();

        // A retriable fetch error is counted in the third slot and the 10,000 gauge is kept.
        verifyMetrics(0, 0, 1, 0, 1L, Map.of(
            new MemberTopicPartition("group-0", Optional.empty(), "member", "client", GroupProtocol.CLASSIC.toString(), topic0Partition0), 10_000L));

        // the group will be expired because not the coordinator anymore
        calculator.emitConsumerLag();

        // NOT_COORDINATOR from the fetch removes the gauge just as it does from the describe.
        verifyMetrics(0, 0, 0, 1, 0L, Map.of());
        verify(mockGroupMetadataClient, times(3)).listGroups(any(ListGroupsRequestData.class));
        verify(mockGroupMetadataClient, times(3)).classicGroupDescribe(any());
        // Unlike the describe-error test, all three passes reach fetchAllOffsets because the
        // describe succeeds each time.
        verify(mockGroupMetadataClient, times(3)).fetchAllOffsets(any());
    }

    /**
     * Consumer-protocol counterpart of the first test, routed through consumerGroupDescribe and
     * expecting the CONSUMER protocol label in the gauge key.
     */
    @Test
    public void testConsumerGroupDescribeHandlerErrorShouldExpireGaugeWhenNotCoordinator() {
        // The member's assignment is given as topic name to partition indexes, here topic-0
        // partition 0.
        Member member = createConsumerMember("member", "client", null, (byte) 1, Map.of("topic-0", List.of(0)));
        ConsumerGroupDescribeResponseData.DescribedGroup group = createConsumerGroup("group-0", GroupState.STABLE.toString(), member);

        // One CONSUMER-type listing per pass, so the calculator picks consumerGroupDescribe rather
        // than classicGroupDescribe.
        when(mockGroupMetadataClient.listGroups(any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CONSUMER, GroupState.STABLE.toString())))))
            .thenReturn(CompletableFuture.completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CONSUMER, GroupState.STABLE.toString())))))
            .thenReturn(CompletableFuture.completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CONSUMER, GroupState.STABLE.toString())))));

        // Healthy, then COORDINATOR_LOAD_IN_PROGRESS, then NOT_COORDINATOR, one per pass.
        when(mockGroupMetadataClient.consumerGroupDescribe(any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(group)))
            .thenReturn(CompletableFuture.completedFuture(List.of(
                createConsumerGroup("group-0", GroupState.EMPTY.toString(), Errors.COORDINATOR_LOAD_IN_PROGRESS))))
            .thenReturn(CompletableFuture.completedFuture(List.of(
                createConsumerGroup("group-0", GroupState.EMPTY.toString(), Errors.NOT_COORDINATOR))));

        when(mockGroupMetadataClient.fetchAllOffsets("group-0"))
            .thenReturn(createFetchOffsetsResponse(List.of(topic0Partition0), 15000L, 0L));

        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(createLatestOffsetsMap(List.of(topic0Partition0), 25000L, 0L));

        calculator.emitConsumerLag();

        // Same 10,000 lag as the classic case, but keyed with GroupProtocol.CONSUMER.
        verifyMetrics(1, 0, 0, 0, 1L, Map.of(
            new MemberTopicPartition("group-0", Optional.empty(), "member", "client", GroupProtocol.CONSUMER.toString(), topic0Partition0), 10_000L));

        // will not record consumer data because describing the group is with error, but will not expire the group because the error is not NOT_COORDINATOR
        calculator.emitConsumerLag();

        verifyMetrics(0, 0, 1, 0, 1L, Map.of(
            new MemberTopicPartition("group-0", Optional.empty(), "member", "client", GroupProtocol.CONSUMER.toString(), topic0Partition0), 10_000L));

        // the group will be expired because not the coordinator anymore
        calculator.emitConsumerLag();

        // NOT_COORDINATOR from the consumer describe also leaves no gauges.
        verifyMetrics(0, 0, 0, 1, 0L, Map.of());
        verify(mockGroupMetadataClient, times(3)).listGroups(any(ListGroupsRequestData.class));
        verify(mockGroupMetadataClient, times(3)).consumerGroupDescribe(any());
        // Offsets are fetched only on the first pass, when the describe succeeded.
        verify(mockGroupMetadataClient, times(1)).fetchAllOffsets(any());
    }

    /**
     * Members whose assignment bytes cannot be deserialized must be skipped one by one without
     * failing the whole group.
     */
    @Test
    public void testExceptionInDeserializeAssignmentShouldSkipMember() {
        // Hand-built raw assignment bytes that the test expects to fail deserialization.
        DescribedGroupMember member0 = new DescribeGroupsResponseData.DescribedGroupMember()
            .setMemberId("group-0:member-0")
            .setClientId("client-0")
            .setClientHost("host-0")
            .setMemberAssignment(new byte[]{0x0, 0x1});

        // The only member built by the helper with a real assignment, so the only one expected to
        // yield a gauge.
        DescribedGroupMember member1 = createClassicMember("group-0:member-1", "client-1", null, List.of(topic0Partition0));

        // An empty assignment byte array, also expected to be skipped.
        DescribedGroupMember member2 = new DescribeGroupsResponseData.DescribedGroupMember()
            .setMemberId("group-0:member-2")
            .setClientId("client-2")
            .setClientHost("host-2")
            .setMemberAssignment(new byte[0]);

        // Another hand-built assignment expected to fail deserialization.
        DescribedGroupMember member3 = new DescribeGroupsResponseData.DescribedGroupMember()
            .setMemberId("group-0:member-3")
            .setClientId("client-3")
            .setClientHost("host-3")
            .setMemberAssignment(new byte[]{0x0, 0x1, -1, -1, -1, -1});

        // Bad members surround the good one, so skipping must not stop processing of the members
        // after a failure.
        DescribedGroup group = createClassicGroup("group-0", GroupState.STABLE.toString(), member0, member1, member2, member3);

        when(mockGroupMetadataClient.listGroups(any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.STABLE.toString())))));

        when(mockGroupMetadataClient.classicGroupDescribe(any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(group)));

        when(mockGroupMetadataClient.fetchAllOffsets("group-0"))
            .thenReturn(createFetchOffsetsResponse(List.of(topic0Partition0), 15000L, 0L));

        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(createLatestOffsetsMap(List.of(topic0Partition0), 25000L, 0L));

        // A single pass is enough, since all four members are handled within it.
        calculator.emitConsumerLag();

        verify(mockGroupMetadataClient, times(1)).listGroups(any(ListGroupsRequestData.class));
        verify(mockGroupMetadataClient, times(1)).classicGroupDescribe(any());
        verify(mockGroupMetadataClient, times(1)).fetchAllOffsets(any());
        // The group still counts in the first slot as a success, and only group-0:member-1 reports
        // 10,000 lag; the three skipped members add no gauge and no error count.
        verifyMetrics(1, 0, 0, 0, 1L, Map.of(
            new MemberTopicPartition("group-0", Optional.empty(), "group-0:member-1", "client-1", GroupProtocol.CLASSIC.toString(), topic0Partition0), 10_000L));
    }

    /**
     * A per-partition error in the offset fetch must drop just that partition, not the member or
     * the group.
     */
    @Test
    public void testFetchOffsetsHandlerPartitionErrorShouldSkipPartition() {
        DescribedGroupMember member = createClassicMember("member", "client", null, List.of(topic0Partition0, topic0Partition1));
        DescribedGroup group = createClassicGroup("group-0", GroupState.STABLE.toString(), member);

        when(mockGroupMetadataClient.listGroups(any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.STABLE.toString())))));

        when(mockGroupMetadataClient.classicGroupDescribe(any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(group)));

        // Partition 0 carries UNKNOWN_TOPIC_OR_PARTITION with committed offset -1; if it were not
        // skipped it would show 25,000 - (-1) = 25,001 lag.
        OffsetFetchResponseData.OffsetFetchResponsePartitions partition0 =
            new OffsetFetchResponseData.OffsetFetchResponsePartitions()
                .setPartitionIndex(topic0Partition0.partition())
                .setErrorCode(Errors.UNKNOWN_TOPIC_OR_PARTITION.code())
                .setCommittedOffset(-1)
                .setCommittedLeaderEpoch(-1)
                .setMetadata("");

        // Partition 1 is healthy with committed offset 15,000.
        OffsetFetchResponseData.OffsetFetchResponsePartitions partition1 =
            new OffsetFetchResponseData.OffsetFetchResponsePartitions()
                .setPartitionIndex(topic0Partition1.partition())
                .setErrorCode(Errors.NONE.code())
                .setCommittedOffset(15000L)
                .setCommittedLeaderEpoch(-1)
                .setMetadata("");

        ArrayList<OffsetFetchResponseData.OffsetFetchResponseTopics> topics = new ArrayList<>();
        topics.add(new OffsetFetchResponseData.OffsetFetchResponseTopics()
            .setName("topic-0")
            .setPartitions(List.of(partition0, partition1)));

        // The group-level error is NONE, so the failure stays confined to one partition.
        OffsetFetchResponseGroup responseGroup = new OffsetFetchResponseGroup()
            .setTopics(topics)
            .setErrorCode(Errors.NONE.code());

        when(mockGroupMetadataClient.fetchAllOffsets("group-0"))
            .thenReturn(CompletableFuture.completedFuture(responseGroup));

        // Latest offsets exist for both partitions, so only the fetch error decides which one is
        // dropped.
        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(createLatestOffsetsMap(List.of(topic0Partition0, topic0Partition1), 25000L, 0L));

        // One pass covers both partitions of the single member.
        calculator.emitConsumerLag();

        verify(mockGroupMetadataClient, times(1)).listGroups(any(ListGroupsRequestData.class));
        verify(mockGroupMetadataClient, times(1)).classicGroupDescribe(any());
        verify(mockGroupMetadataClient, times(1)).fetchAllOffsets(any());
        // Only topic-0 partition 1 appears, at 25,000 - 15,000 = 10,000, and the group still
        // counts as a success in the first slot.
        verifyMetrics(1, 0, 0, 0, 1L, Map.of(
            new MemberTopicPartition("group-0", Optional.empty(), "member", "client", GroupProtocol.CLASSIC.toString(), topic0Partition1), 10_000L));
    }

}
