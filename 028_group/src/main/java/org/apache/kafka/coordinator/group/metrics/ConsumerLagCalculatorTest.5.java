/*
 * Tests ConsumerLagCalculator against Mockito stubs of the group metadata client and the partition
 * metadata client, running one or more emitConsumerLag rounds per test. In each round, as stubbed
 * and verified, the calculator lists groups, describes each one through its protocol (classic or
 * consumer), fetches the group's committed offsets and reads the partitions' latest offsets. The
 * expected lag for a member and partition is the latest offset minus the committed offset. Chained
 * thenReturn stubs give each round a different answer, so the number and order of emitConsumerLag
 * calls decide which answer each round sees. The retention tests build their own calculator so
 * they can vary the fourth constructor argument.
 */
package org.apache.kafka.coordinator.group.metrics;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import org.apache.kafka.clients.consumer.GroupProtocol;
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
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class ConsumerLagCalculatorTest {
    private GroupMetadataClient mockGroupMetadataClient;
    /**
     * Typed on Long because listLatestOffsets supplies the latest offset of each partition, which
     * is the minuend in every expected lag below.
     */
    private PartitionMetadataClient<Long> mockPartitionMetadataClient;
    private ConsumerLagMetrics mockConsumerLagMetrics;
    /**
     * The retention tests replace this with a calculator built with their own retention argument,
     * so whatever instance the field held before plays no part in those tests.
     */
    private ConsumerLagCalculator calculator;
    /**
     * Both partitions belong to topic-0, so the consumer member's assignment map from topic-0 to
     * [1] matches topic0Partition1.
     */
    private final TopicPartition topic0Partition0 = new TopicPartition("topic-0", 0);
    private final TopicPartition topic0Partition1 = new TopicPartition("topic-0", 1);

    @Test
    public void testChangeInMembershipShouldUpdateGauge() {
        // Both members own the same partition, and both described groups below are named group-0,
        // so the second round sees the same group and partition with a different member.
        DescribeGroupsResponseData.DescribedGroupMember member0 = createClassicMember("group-0:member-0", "client-0", null, List.of(topic0Partition0));
        DescribeGroupsResponseData.DescribedGroupMember member1 = createClassicMember("group-0:member-1", "client-1", null, List.of(topic0Partition0));
        DescribeGroupsResponseData.DescribedGroup group0 = createClassicGroup("group-0", GroupState.STABLE.toString(), member0);
        DescribeGroupsResponseData.DescribedGroup group1 = createClassicGroup("group-0", GroupState.STABLE.toString(), member1);

        // Mockito hands successive calls the successive thenReturn values and repeats the last
        // value for any further calls, so round one gets the first answer and round two gets the
        // second.
        when(mockGroupMetadataClient.listGroups(any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.STABLE.toString())))))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.STABLE.toString())))));

        when(mockGroupMetadataClient.classicGroupDescribe(any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(group0)))
            .thenReturn(CompletableFuture.completedFuture(List.of(group1)));

        // Committed offsets are 15000 and then 20000, against latest offsets of 25000 and then
        // 30000, so both rounds expect a lag of 25000 - 15000 = 30000 - 20000 = 10000.
        when(mockGroupMetadataClient.fetchAllOffsets("group-0"))
            .thenReturn(createFetchOffsetsResponse(List.of(topic0Partition0), 15000, 0L))
            .thenReturn(createFetchOffsetsResponse(List.of(topic0Partition0), 20000, 0L));
        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(createLatestOffsetsMap(List.of(topic0Partition0), 25000, 0L))
            .thenReturn(createLatestOffsetsMap(List.of(topic0Partition0), 30000, 0L));

        calculator.emitConsumerLag();
        verifyMetrics(1, 0, 0, 0, 1L, Map.of(
            new ConsumerLagStore.MemberTopicPartition("group-0", Optional.empty(), "group-0:member-0", "client-0", GroupProtocol.CLASSIC.toString(), topic0Partition0),
            10_000L
        ));

        // Only member-1 appears in the expected map after the second round, so the lag entry keyed
        // by member-0 is no longer expected once the membership changes.
        calculator.emitConsumerLag();
        verifyMetrics(1, 0, 0, 0, 1L, Map.of(
            new ConsumerLagStore.MemberTopicPartition("group-0", Optional.empty(), "group-0:member-1", "client-1", GroupProtocol.CLASSIC.toString(), topic0Partition0),
            10_000L
        ));

        // Two calls each means exactly one listing, one describe and one offset fetch per round.
        verify(mockGroupMetadataClient, times(2)).listGroups(any(ListGroupsRequestData.class));
        verify(mockGroupMetadataClient, times(2)).classicGroupDescribe(any());
        verify(mockGroupMetadataClient, times(2)).fetchAllOffsets(any());
    }

    @Test
    public void testRebalancingGroupShouldRetainGauge() {
        DescribeGroupsResponseData.DescribedGroupMember member0 = createClassicMember("group-0:member-0", "client-0", null, List.of(topic0Partition0));
        ConsumerGroupDescribeResponseData.Member member1 = createConsumerMember("group-1:member-0", "client-1", null, (byte) 1, Map.of("topic-0", List.of(1)));

        DescribeGroupsResponseData.DescribedGroup stableGroup0 = createClassicGroup("group-0", GroupState.STABLE.toString(), member0);
        ConsumerGroupDescribeResponseData.DescribedGroup stableGroup1 = createConsumerGroup("group-1", GroupState.STABLE.toString(), member1);
        // Apart from their state, the rebalancing and reconciling descriptions reuse the same
        // members and assignments as the stable ones, so only the state differs between rounds.
        DescribeGroupsResponseData.DescribedGroup rebalancingGroup0 = createClassicGroup("group-0", GroupState.PREPARING_REBALANCE.toString(), member0);
        ConsumerGroupDescribeResponseData.DescribedGroup reconcilingGroup1 = createConsumerGroup("group-1", GroupState.RECONCILING.toString(), member1);

        when(mockGroupMetadataClient.listGroups(any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(
                    createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.STABLE.toString()),
                    createListedGroup("group-1", Group.GroupType.CONSUMER, GroupState.STABLE.toString()))
                )))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(
                    createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.STABLE.toString()),
                    createListedGroup("group-1", Group.GroupType.CONSUMER, GroupState.STABLE.toString())))));

        // In the second round the listing still reports both groups as STABLE, so only the
        // described state shows the rebalance and the reconciliation.
        when(mockGroupMetadataClient.classicGroupDescribe(any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(stableGroup0)))
            .thenReturn(CompletableFuture.completedFuture(List.of(rebalancingGroup0)));

        when(mockGroupMetadataClient.consumerGroupDescribe(any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(stableGroup1)))
            .thenReturn(CompletableFuture.completedFuture(List.of(reconcilingGroup1)));

        // Each group has a single committed-offset stub, and both partitions share a latest offset
        // of 46000, giving 46000 - 40000 = 6000 for group-0 and 46000 - 45000 = 1000 for group-1.
        when(mockGroupMetadataClient.fetchAllOffsets("group-0"))
            .thenReturn(createFetchOffsetsResponse(List.of(topic0Partition0), 40000, 0L));
        when(mockGroupMetadataClient.fetchAllOffsets("group-1"))
            .thenReturn(createFetchOffsetsResponse(List.of(topic0Partition1), 45000, 0L));

        List<TopicPartition> topicPartitions = List.of(topic0Partition0, topic0Partition1);
        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(createLatestOffsetsMap(topicPartitions, 46000, 0L));

        calculator.emitConsumerLag();
        verifyMetrics(2, 0, 0, 0, 2L, Map.of(
            new ConsumerLagStore.MemberTopicPartition("group-0", Optional.empty(), "group-0:member-0", "client-0", GroupProtocol.CLASSIC.toString(), topic0Partition0),
            6_000L,
            new ConsumerLagStore.MemberTopicPartition("group-1", Optional.empty(), "group-1:member-0", "client-1", GroupProtocol.CONSUMER.toString(), topic0Partition1),
            1_000L
        ));

        calculator.emitConsumerLag();
        // The expected lags equal the first round's values, while the two leading counts swap from
        // 2,0 to 0,2 now that both groups are mid-rebalance.
        verifyMetrics(0, 2, 0, 0, 2L, Map.of(
            new ConsumerLagStore.MemberTopicPartition("group-0", Optional.empty(), "group-0:member-0", "client-0", GroupProtocol.CLASSIC.toString(), topic0Partition0),
            6_000L,
            new ConsumerLagStore.MemberTopicPartition("group-1", Optional.empty(), "group-1:member-0", "client-1", GroupProtocol.CONSUMER.toString(), topic0Partition1),
            1_000L
        ));

        verify(mockGroupMetadataClient, times(2)).listGroups(any(ListGroupsRequestData.class));
        verify(mockGroupMetadataClient, times(2)).classicGroupDescribe(any());
        verify(mockGroupMetadataClient, times(2)).consumerGroupDescribe(any());
        // Only two fetches are allowed in total, and the first round needs both of them to produce
        // its two lags, so the second round fetches no offsets and the lags it expects can only
        // come from the previous round.
        verify(mockGroupMetadataClient, times(2)).fetchAllOffsets(any());
    }

    @Test
    public void testNegativeConsumerLagShouldBeRecordedAsZero() {
        DescribeGroupsResponseData.DescribedGroupMember member = createClassicMember("member", "client", null, List.of(topic0Partition0));
        DescribeGroupsResponseData.DescribedGroup group = createClassicGroup("group-0", GroupState.STABLE.toString(), member);
        when(mockGroupMetadataClient.listGroups(any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.STABLE.toString())))));

        when(mockGroupMetadataClient.classicGroupDescribe(any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(group)));

        when(mockGroupMetadataClient.fetchAllOffsets("group-0"))
            .thenReturn(createFetchOffsetsResponse(List.of(topic0Partition0), 30000, 0L));
        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(createLatestOffsetsMap(List.of(topic0Partition0), 25000, 0L));

        calculator.emitConsumerLag();
        verify(mockGroupMetadataClient, times(1)).listGroups(any(ListGroupsRequestData.class));
        verify(mockGroupMetadataClient, times(1)).classicGroupDescribe(any());
        verify(mockGroupMetadataClient, times(1)).fetchAllOffsets(any());
        verifyMetrics(1, 0, 0, 0, 1L, Map.of(
            new ConsumerLagStore.MemberTopicPartition("group-0", Optional.empty(), "member", "client", GroupProtocol.CLASSIC.toString(), topic0Partition0),
            0L
        ));
    }

    @Test
    public void testEmptyCurrentOffsetsShouldNotCountAsExpired() {
        DescribeGroupsResponseData.DescribedGroupMember member = createClassicMember("member", "client", null, List.of(topic0Partition0));
        DescribeGroupsResponseData.DescribedGroup group = createClassicGroup("group-0", GroupState.STABLE.toString(), member);
        when(mockGroupMetadataClient.listGroups(any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.STABLE.toString())))));

        when(mockGroupMetadataClient.classicGroupDescribe(any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(group)));

        // The group answers without error but with no topics, so the member assigned partition 0
        // has no committed offset at all.
        when(mockGroupMetadataClient.fetchAllOffsets("group-0"))
            .thenReturn(CompletableFuture.completedFuture(new OffsetFetchResponseData.OffsetFetchResponseGroup()
                .setTopics(List.of()).setErrorCode(Errors.NONE.code())));
        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(createLatestOffsetsMap(List.of(topic0Partition0), 25000, 0L));

        calculator.emitConsumerLag();
        verify(mockGroupMetadataClient, times(1)).listGroups(any(ListGroupsRequestData.class));
        verify(mockGroupMetadataClient, times(1)).classicGroupDescribe(any());
        verify(mockGroupMetadataClient, times(1)).fetchAllOffsets(any());
        // With no committed offset there is no lag entry, and every count is zero, even though the
        // member and the latest offset are present.
        verifyMetrics(0, 0, 0, 0, 0L, Map.of());
    }

    @Test
    public void testEmptyGroupEmittedWithinRetention() {
        // This calculator is built with -1L as the retention argument, and the EMPTY group below
        // is still expected to produce a lag.
        calculator = new ConsumerLagCalculator(mockGroupMetadataClient, mockConsumerLagMetrics, new MockTime(), -1L, false, mockPartitionMetadataClient);
        // The group is described with no members.
        ConsumerGroupDescribeResponseData.DescribedGroup group0 = createConsumerGroup("group-0", GroupState.EMPTY.toString());

        when(mockGroupMetadataClient.listGroups(any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CONSUMER, GroupState.EMPTY.toString())))));

        when(mockGroupMetadataClient.consumerGroupDescribe(any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(group0)));

        when(mockGroupMetadataClient.fetchAllOffsets("group-0"))
            .thenReturn(createFetchOffsetsResponse(List.of(topic0Partition0), 10000, 0L, System.currentTimeMillis()));
        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(createLatestOffsetsMap(List.of(topic0Partition0), 25000, 0L));

        calculator.emitConsumerLag();
        // The member id, client id and protocol all appear as NONE because the empty group has no
        // member to attribute the partition to.
        verifyMetrics(1, 0, 0, 0, 0,
            1L,
            Map.of(new ConsumerLagStore.MemberTopicPartition("group-0", Optional.empty(), "NONE", "NONE", "NONE", topic0Partition0), 15_000L
        ));
    }

    @Test
    public void testEmptyGroupRetentionResetsWithNewOffset() {
        // Retention is set to 30000 here, and the group goes EMPTY, then STABLE, then EMPTY across
        // three rounds.
        calculator = new ConsumerLagCalculator(mockGroupMetadataClient, mockConsumerLagMetrics, new MockTime(), 30000L, false, mockPartitionMetadataClient);
        ConsumerGroupDescribeResponseData.Member member0 = createConsumerMember("group-0:member-0", "client-0", null, (byte) 1, Map.of("topic-0", List.of(0)));
        ConsumerGroupDescribeResponseData.DescribedGroup emptyGroup = createConsumerGroup("group-0", GroupState.EMPTY.toString());
        ConsumerGroupDescribeResponseData.DescribedGroup stableGroup = createConsumerGroup("group-0", GroupState.STABLE.toString(), member0);

        when(mockGroupMetadataClient.listGroups(any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CONSUMER, GroupState.EMPTY.toString())))))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CONSUMER, GroupState.STABLE.toString())))))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(createListedGroup("group-0", Group.GroupType.CONSUMER, GroupState.EMPTY.toString())))));

        when(mockGroupMetadataClient.consumerGroupDescribe(any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(emptyGroup)))
            .thenReturn(CompletableFuture.completedFuture(List.of(stableGroup)))
            .thenReturn(CompletableFuture.completedFuture(List.of(emptyGroup)));

        // This single stub answers every round, so the committed offset stays at 10000 and the
        // latest offset stays at 25000 throughout.
        when(mockGroupMetadataClient.fetchAllOffsets("group-0"))
            .thenReturn(createFetchOffsetsResponse(List.of(topic0Partition0), 10000, 0L, System.currentTimeMillis()));
        when(mockPartitionMetadataClient.listLatestOffsets(any()))
            .thenReturn(createLatestOffsetsMap(List.of(topic0Partition0), 25000, 0L));

        calculator.emitConsumerLag();
        verifyMetrics(1, 0, 0, 0, 0,
            1L,
            Map.of(new ConsumerLagStore.MemberTopicPartition("group-0", Optional.empty(), "NONE", "NONE", "NONE", topic0Partition0), 15_000L));

        // The middle round describes the group as STABLE, with member0 on partition 0, and its
        // metrics are not asserted.
        calculator.emitConsumerLag();

        // When the group is empty again after the stable round, the same 15000 lag returns under
        // the NONE placeholders.
        calculator.emitConsumerLag();
        verifyMetrics(1, 0, 0, 0, 0,
            1L,
            Map.of(new ConsumerLagStore.MemberTopicPartition("group-0", Optional.empty(), "NONE", "NONE", "NONE", topic0Partition0), 15_000L));
    }

    @Test
    public void testEmptyGroupRetentionZeroDisablesEmptyGroups() {
        // Retention is zero for this calculator.
        calculator = new ConsumerLagCalculator(mockGroupMetadataClient, mockConsumerLagMetrics, new MockTime(), 0L, false, mockPartitionMetadataClient);

        // The listing returns no groups, so the round has nothing to describe or fetch.
        when(mockGroupMetadataClient.listGroups(any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of())));

        calculator.emitConsumerLag();
        // The captor keeps the request that was actually sent, so its states filter can be checked
        // for EMPTY.
        ArgumentCaptor<ListGroupsRequestData> listGroupsCaptor = ArgumentCaptor.forClass(ListGroupsRequestData.class);
        verify(mockGroupMetadataClient, times(1)).listGroups(listGroupsCaptor.capture());
        List<String> statesFilter = listGroupsCaptor.getValue().statesFilter();
        assertFalse(statesFilter.contains(GroupState.EMPTY.toString()), "States filter should not contain EMPTY when emptyGroupRetentionMs is 0");
        // No offset fetch is made and every expected count is zero, with an empty lag map, because
        // no group was listed.
        verify(mockGroupMetadataClient, times(0)).fetchAllOffsets(any());
        verifyMetrics(0, 0, 0, 0, 0, 0L, Map.of());
    }
}
