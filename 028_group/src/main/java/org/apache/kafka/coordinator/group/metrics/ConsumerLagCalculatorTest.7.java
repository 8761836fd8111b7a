/*
 * Tests that the lag calculator turns each listed group's state into a status entry and hands that
 * map to the metrics mock when status reporting is on. Each test stubs the group metadata client
 * so that listing returns a mix of consumer and classic groups and the two describe calls return
 * the matching described groups. It then builds the calculator, runs one emitConsumerLag pass and
 * captures the map given to updateGroupStatuses. The builder helpers make listed groups, described
 * groups, assignments, topologies and offset-fetch responses. The verify helpers use Mockito
 * argument captors on the metrics mock and compare the last captured call.
 */
package org.apache.kafka.coordinator.group.metrics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import org.apache.kafka.clients.consumer.ConsumerPartitionAssignor;
import org.apache.kafka.clients.consumer.internals.ConsumerProtocol;
import org.apache.kafka.common.GroupState;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.message.ConsumerGroupDescribeResponseData;
import org.apache.kafka.common.message.DescribeGroupsResponseData;
import org.apache.kafka.common.message.ListGroupsRequestData;
import org.apache.kafka.common.message.ListGroupsResponseData;
import org.apache.kafka.common.message.OffsetFetchResponseData;
import org.apache.kafka.common.message.OffsetFetchResponseData.OffsetFetchResponseGroup;
import org.apache.kafka.common.message.OffsetFetchResponseData.OffsetFetchResponseTopics;
import org.apache.kafka.common.message.StreamsGroupDescribeResponseData;
import org.apache.kafka.common.message.StreamsGroupDescribeResponseData.TopicInfo;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.coordinator.group.Group;
import org.apache.kafka.coordinator.group.metrics.ConsumerLagCalculator.ConsumerLagCalculatorSummary;
import org.apache.kafka.coordinator.group.metrics.ConsumerLagStore.GroupProtocolIdentifier;
import org.apache.kafka.coordinator.group.metrics.ConsumerLagStore.MemberTopicPartition;
import org.apache.kafka.server.util.MockTime;
import org.apache.kafka.server.util.PartitionMetadataClient;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class ConsumerLagCalculatorTest {

    /**
     * Group metadata mock that each test stubs so listGroups and the per-type describe calls
     * return already-completed futures for the calculator built in that test.
     */
    private GroupMetadataClient mockGroupMetadataClient;
    /**
     * Partition metadata client passed as the last constructor argument; no test here stubs it.
     */
    private PartitionMetadataClient<Long> mockPartitionMetadataClient;
    /**
     * Metrics mock whose update calls the verify helpers capture; isStatusEnabled is stubbed to
     * true only in the tests that expect status reporting.
     */
    private ConsumerLagMetrics mockConsumerLagMetrics;
    /**
     * Rebuilt inside each test after the stubs that test needs are set, so no calculator state
     * carries over between tests.
     */
    private ConsumerLagCalculator calculator;

    /**
     * Fills every required member field with fixed values (host "host", epochs 1, process
     * "process") so only the id, client id, instance id and assignment differ between members.
     */
    private StreamsGroupDescribeResponseData.Member createStreamsMember(
        String memberId,
        String clientId,
        String instanceId,
        Map<String, List<Integer>> assignment
    ) {
        StreamsGroupDescribeResponseData.Member member = new StreamsGroupDescribeResponseData.Member()
            .setMemberId(memberId)
            .setClientId(clientId)
            .setClientHost("host")
            .setMemberEpoch(1)
            .setProcessId("process")
            .setTopologyEpoch(1)
            .setAssignment(createStreamsGroupMemberAssignment(assignment));
        // A null instance id is skipped, so the field keeps the message's default and is not set
        // to null explicitly.
        if (instanceId != null) {
            member.setInstanceId(instanceId);
        }
        return member;
    }

    /**
     * Shorthand for a described streams group with no error code.
     */
    private StreamsGroupDescribeResponseData.DescribedGroup createStreamsGroup(
        String groupId,
        String groupState,
        StreamsGroupDescribeResponseData.Member... members
    ) {
        return createStreamsGroup(groupId, groupState, Errors.NONE, members);
    }

    /**
     * The topology is always built from an empty map, so the described group has no subtopologies
     * whatever its members' assignments say.
     */
    private StreamsGroupDescribeResponseData.DescribedGroup createStreamsGroup(
        String groupId,
        String groupState,
        Errors error,
        StreamsGroupDescribeResponseData.Member... members
    ) {
        return new StreamsGroupDescribeResponseData.DescribedGroup()
            .setGroupId(groupId)
            .setGroupState(groupState)
            .setMembers(List.of(members))
            .setTopology(createStreamsGroupTopology(Map.of()))
            .setErrorCode(error.code());
    }

    /**
     * Turns each map entry into one active TaskIds keyed by subtopology id; for example {"0": [1,
     * 2]} gives one TaskIds with subtopology "0" and partitions [1, 2], in the map's iteration
     * order.
     */
    private StreamsGroupDescribeResponseData.Assignment createStreamsGroupMemberAssignment(
        Map<String, List<Integer>> topicPartitions
    ) {
        StreamsGroupDescribeResponseData.Assignment assignment = new StreamsGroupDescribeResponseData.Assignment();
        ArrayList<StreamsGroupDescribeResponseData.TaskIds> activeTasks = new ArrayList<>();
        for (Map.Entry<String, List<Integer>> entry : topicPartitions.entrySet()) {
            StreamsGroupDescribeResponseData.TaskIds taskIds = new StreamsGroupDescribeResponseData.TaskIds()
                .setSubtopologyId(entry.getKey())
                .setPartitions(entry.getValue());
            activeTasks.add(taskIds);
        }
        assignment.setActiveTasks(activeTasks);
        return assignment;
    }

    /**
     * Shorthand for a topology whose subtopologies have no repartition source topics.
     */
    private StreamsGroupDescribeResponseData.Topology createStreamsGroupTopology(
        Map<String, List<String>> subtopologyToSourceTopics
    ) {
        return createStreamsGroupTopology(subtopologyToSourceTopics, Map.of());
    }

    /**
     * Builds one subtopology per key of the source-topic map; keys that appear only in the
     * repartition map are ignored.
     */
    private StreamsGroupDescribeResponseData.Topology createStreamsGroupTopology(
        Map<String, List<String>> subtopologyToSourceTopics,
        Map<String, List<String>> subtopologyToRepartitionSourceTopics
    ) {
        StreamsGroupDescribeResponseData.Topology topology = new StreamsGroupDescribeResponseData.Topology();
        ArrayList<StreamsGroupDescribeResponseData.Subtopology> subtopologies = new ArrayList<>(subtopologyToSourceTopics.size());
        for (Map.Entry<String, List<String>> entry : subtopologyToSourceTopics.entrySet()) {
            String subtopologyId = entry.getKey();
            // A subtopology missing from the repartition map gets an empty list, so it still gets
            // a non-null repartition source list.
            List<String> repartitionTopics = subtopologyToRepartitionSourceTopics.getOrDefault(subtopologyId, List.of());
            ArrayList<TopicInfo> repartitionTopicInfos = new ArrayList<>(repartitionTopics.size());
            repartitionTopics.forEach(
                topic -> repartitionTopicInfos.add(new TopicInfo().setName(topic))
            );
            // Repartition sink and state changelog lists are always empty, so only source and
            // repartition source topics carry data.
            StreamsGroupDescribeResponseData.Subtopology subtopology = new StreamsGroupDescribeResponseData.Subtopology()
                .setSubtopologyId(subtopologyId)
                .setSourceTopics(entry.getValue())
                .setRepartitionSinkTopics(List.of())
                .setRepartitionSourceTopics(repartitionTopicInfos)
                .setStateChangelogTopics(List.of());
            subtopologies.add(subtopology);
        }
        topology.setSubtopologies(subtopologies);
        return topology;
    }

    /**
     * Defaults the protocol type to "consumer" for the common case.
     */
    private ListGroupsResponseData.ListedGroup createListedGroup(String groupId, Group.GroupType groupType, String groupState) {
        return createListedGroup(groupId, groupType, groupState, "consumer");
    }

    /**
     * The group type is stored as its toString form, matching the type strings used in the
     * expected GroupProtocolIdentifier keys.
     */
    private ListGroupsResponseData.ListedGroup createListedGroup(String groupId, Group.GroupType groupType, String groupState, String protocolType) {
        return new ListGroupsResponseData.ListedGroup()
            .setGroupId(groupId)
            .setGroupType(groupType.toString())
            .setGroupState(groupState)
            .setProtocolType(protocolType);
    }

    /**
     * Serializes a classic consumer assignment with the client's ConsumerProtocol and returns the
     * backing array of the resulting buffer, the byte form a classic member's assignment takes.
     */
    private byte[] createClassicGroupMemberAssignment(List<TopicPartition> partitions) {
        return ConsumerProtocol.serializeAssignment(
            new ConsumerPartitionAssignor.Assignment(partitions)
        ).array();
    }

    /**
     * Same shape as the streams helper but keyed by topic name; {"t": [0, 1]} becomes one
     * TopicPartitions for "t" with partitions [0, 1].
     */
    private ConsumerGroupDescribeResponseData.Assignment createConsumerGroupMemberAssignment(
        Map<String, List<Integer>> topicPartitions
    ) {
        ArrayList<ConsumerGroupDescribeResponseData.TopicPartitions> tpList = new ArrayList<>();
        for (Map.Entry<String, List<Integer>> entry : topicPartitions.entrySet()) {
            ConsumerGroupDescribeResponseData.TopicPartitions tp = new ConsumerGroupDescribeResponseData.TopicPartitions()
                .setTopicName(entry.getKey())
                .setPartitions(entry.getValue());
            tpList.add(tp);
        }
        return new ConsumerGroupDescribeResponseData.Assignment()
            .setTopicPartitions(tpList);
    }

    /**
     * Shorthand with a latest commit timestamp of 0.
     */
    private CompletableFuture<OffsetFetchResponseGroup> createFetchOffsetsResponse(
        List<TopicPartition> partitions,
        long baseOffset,
        long incrementingOffset
    ) {
        return createFetchOffsetsResponse(partitions, baseOffset, incrementingOffset, 0L);
    }

    /**
     * Builds an offset-fetch result in which every partition succeeds, wrapped in a future that is
     * already completed.
     */
    private CompletableFuture<OffsetFetchResponseGroup> createFetchOffsetsResponse(
        List<TopicPartition> partitions,
        long baseOffset,
        long incrementingOffset,
        long latestCommitTimestampMs
    ) {
        // Groups partitions by topic so each topic appears once in the response; partitions keep
        // their list order within a topic, while topic order follows HashMap iteration.
        HashMap<String, List<OffsetFetchResponseData.OffsetFetchResponsePartitions>> topicPartitionsMap = new HashMap<>();
        for (int i = 0; i < partitions.size(); i++) {
            TopicPartition tp = partitions.get(i);
            // The committed offset for the i-th partition in the list is base + i * increment;
            // with base 100, increment 10 and three partitions the offsets are 100, 110 and 120.
            OffsetFetchResponseData.OffsetFetchResponsePartitions partition = new OffsetFetchResponseData.OffsetFetchResponsePartitions()
                .setPartitionIndex(tp.partition())
                .setCommittedOffset(baseOffset + (i * incrementingOffset))
                .setErrorCode(Errors.NONE.code())
                .setCommittedLeaderEpoch(-1)
                .setMetadata("");
            topicPartitionsMap.computeIfAbsent(tp.topic(), k -> new ArrayList<>()).add(partition);
        }

        ArrayList<OffsetFetchResponseData.OffsetFetchResponseTopics> topics = new ArrayList<>();
        for (Map.Entry<String, List<OffsetFetchResponseData.OffsetFetchResponsePartitions>> entry : topicPartitionsMap.entrySet()) {
            topics.add(new OffsetFetchResponseTopics()
                .setName(entry.getKey())
                .setPartitions(entry.getValue())
            );
        }

        OffsetFetchResponseGroup responseGroup = new OffsetFetchResponseGroup()
            .setTopics(topics)
            .setErrorCode(Errors.NONE.code())
            .setConfluentLatestCommitTimestampMs(latestCommitTimestampMs)
        ;

        return CompletableFuture.completedFuture(responseGroup);
    }

    /**
     * Uses the same base + i * increment rule as the fetch helper, so a test can set end offsets a
     * fixed distance from the committed ones; end offsets 150, 160, 170 against committed 100,
     * 110, 120 give a gap of 50 each.
     */
    private Map<TopicPartition, Long> createLatestOffsetsMap(
        List<TopicPartition> partitions,
        long baseOffset,
        long incrementingOffset
    ) {
        HashMap<TopicPartition, Long> result = new HashMap<>();
        for (int i = 0; i < partitions.size(); i++) {
            // If a partition appears twice in the list, the later index overwrites the earlier
            // value.
            result.put(partitions.get(i), baseOffset + (i * incrementingOffset));
        }
        return result;
    }

    /**
     * Shorthand that expects no groups skipped as empty.
     */
    private void verifyMetrics(
        int updatedGroupSize,
        int rebalancingGroupSize,
        int failedGroupSize,
        int expiredGroupSize,
        long metricsSize,
        Map<MemberTopicPartition, Long> lags
    ) {
        verifyMetrics(updatedGroupSize, rebalancingGroupSize, failedGroupSize, expiredGroupSize, 0, metricsSize, lags);
    }

    private void verifyMetrics(
        int updatedGroupSize,
        int rebalancingGroupSize,
        int failedGroupSize,
        int expiredGroupSize,
        int skippedEmptyGroupSize,
        long metricsSize,
        Map<MemberTopicPartition, Long> lags
    ) {
        // Regroups the flat expected lags by group id, giving the nested group id to
        // member-partition to lag shape that the calculator passes to update.
        HashMap<String, Map<MemberTopicPartition, Long>> groupLags = new HashMap<>();
        lags.forEach((memberTopicPartition, lag) -> {
            groupLags.computeIfAbsent(memberTopicPartition.groupId, __ -> new HashMap<>())
                .put(memberTopicPartition, lag);
        });

        ArgumentCaptor<ConsumerLagCalculatorSummary> summaryCaptor = ArgumentCaptor.forClass(ConsumerLagCalculatorSummary.class);
        ArgumentCaptor<Map> lagsCaptor = ArgumentCaptor.forClass(Map.class);
        // With atLeastOnce, getValue returns the arguments of the last update call, so earlier
        // calls in the same run are not checked.
        verify(mockConsumerLagMetrics, atLeastOnce()).update(
            summaryCaptor.capture(),
            lagsCaptor.capture()
        );
        ConsumerLagCalculatorSummary summary = summaryCaptor.getValue();
        assertEquals(updatedGroupSize, summary.updatedGroupSize());
        assertEquals(rebalancingGroupSize, summary.rebalancingGroupSize());
        assertEquals(failedGroupSize, summary.failedGroupSize());
        assertEquals(expiredGroupSize, summary.expiredGroupSize());
        assertEquals(skippedEmptyGroupSize, summary.skippedEmptyGroupSize());
        assertEquals(metricsSize, summary.metricsSize());
        // An empty lags argument expects an empty map, not a missing one; map equality ignores
        // insertion order.
        assertEquals(groupLags, lagsCaptor.getValue());
    }

    /**
     * Checks the last map of group id and type to longest pending rebalance time that was passed
     * to the metrics mock.
     */
    private void verifyRebalanceTimeMetrics(
        ConsumerLagMetrics mockConsumerLagMetricsService,
        Map<GroupProtocolIdentifier, Long> maxPendingRebalanceTime) {
        ArgumentCaptor<Map> maxPendingRebalanceTimeCaptor = ArgumentCaptor.forClass(Map.class);
        verify(mockConsumerLagMetricsService, atLeastOnce()).updateMaxPendingRebalanceTime(
            maxPendingRebalanceTimeCaptor.capture()
        );
        assertEquals(maxPendingRebalanceTime, maxPendingRebalanceTimeCaptor.getValue());
    }

    /**
     * Checks the last group-status map passed to the metrics mock against the expected entries.
     */
    private void verifyStatusMetrics(
        ConsumerLagMetrics mockConsumerLagMetrics,
        Map<GroupProtocolIdentifier, ConsumerGroupStatus> expectedStatuses) {
        ArgumentCaptor<Map> statusCaptor = ArgumentCaptor.forClass(Map.class);
        verify(mockConsumerLagMetrics, atLeastOnce()).updateGroupStatuses(
            statusCaptor.capture()
        );
        assertEquals(expectedStatuses, statusCaptor.getValue());
    }

    /**
     * Three groups of two types and three states; each must show up once, keyed by group id plus
     * type string.
     */
    @Test
    public void testConsumerGroupStatusTracking_WhenEnabled() {
        // Stubbed before the calculator is built and before the emit pass runs.
        when(mockConsumerLagMetrics.isStatusEnabled()).thenReturn(true);

        calculator = new ConsumerLagCalculator(
            mockGroupMetadataClient,
            mockConsumerLagMetrics,
            new MockTime(),
            -1L,
            false,
            mockPartitionMetadataClient
        );

        ConsumerGroupDescribeResponseData.DescribedGroup stableGroup = createConsumerGroup(
            "group-0",
            GroupState.STABLE.toString()
        );

        DescribeGroupsResponseData.DescribedGroup emptyGroup = createClassicGroup(
            "group-1",
            GroupState.EMPTY.toString()
        );

        ConsumerGroupDescribeResponseData.DescribedGroup rebalancingGroup = createConsumerGroup(
            "group-2",
            GroupState.PREPARING_REBALANCE.toString()
        );

        // Listing returns all three groups, each with the same state its described form reports.
        when(mockGroupMetadataClient.listGroups(any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(
                        createListedGroup("group-0", Group.GroupType.CONSUMER, GroupState.STABLE.toString()),
                        createListedGroup("group-1", Group.GroupType.CLASSIC, GroupState.EMPTY.toString()),
                        createListedGroup("group-2", Group.GroupType.CONSUMER, GroupState.PREPARING_REBALANCE.toString())
                    ))
            ));

        // any() makes this describe call return both consumer groups whatever ids the calculator
        // asks for.
        when(mockGroupMetadataClient.consumerGroupDescribe(any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(stableGroup, rebalancingGroup)));

        // The classic describe call returns only the empty classic group.
        when(mockGroupMetadataClient.classicGroupDescribe(any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(emptyGroup)));

        calculator.emitConsumerLag();

        // The group id and type string together form the key, so the same id under another type
        // would count as a separate entry.
        verifyStatusMetrics(
            mockConsumerLagMetrics,
            Map.of(
                new GroupProtocolIdentifier("group-0", Group.GroupType.CONSUMER.toString()), ConsumerGroupStatus.STABLE,
                new GroupProtocolIdentifier("group-1", Group.GroupType.CLASSIC.toString()), ConsumerGroupStatus.EMPTY,
                new GroupProtocolIdentifier("group-2", Group.GroupType.CONSUMER.toString()), ConsumerGroupStatus.PREPARING_REBALANCE
            )
        );
    }

    /**
     * isStatusEnabled is left unstubbed, so the mock returns Mockito's default of false for it.
     */
    @Test
    public void testConsumerGroupStatusTracking_WhenDisabled() {
        calculator = new ConsumerLagCalculator(
            mockGroupMetadataClient,
            mockConsumerLagMetrics,
            new MockTime(),
            0L,
            false,
            mockPartitionMetadataClient
        );

        ConsumerGroupDescribeResponseData.DescribedGroup stableGroup = createConsumerGroup(
            "group-0",
            GroupState.STABLE.toString()
        );

        // Only one stable consumer group is listed, and the classic describe call is not stubbed.
        when(mockGroupMetadataClient.listGroups(any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(
                        createListedGroup("group-0", Group.GroupType.CONSUMER, GroupState.STABLE.toString())
                    ))
            ));

        when(mockGroupMetadataClient.consumerGroupDescribe(any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(stableGroup)));

        // No verification follows, so this test passes as long as the emit pass completes without
        // throwing.
        calculator.emitConsumerLag();
    }

    /**
     * Covers five states over both group types, one group per state.
     */
    @Test
    public void testConsumerGroupStatusTracking_AllStates() {
        when(mockConsumerLagMetrics.isStatusEnabled()).thenReturn(true);

        calculator = new ConsumerLagCalculator(
            mockGroupMetadataClient,
            mockConsumerLagMetrics,
            new MockTime(),
            0L,
            false,
            mockPartitionMetadataClient
        );

        ConsumerGroupDescribeResponseData.DescribedGroup stableGroup = createConsumerGroup(
            "group-0",
            GroupState.STABLE.toString()
        );

        // A classic group in the preparing-rebalance state checks that this state is mapped for
        // classic groups as well as consumer groups.
        DescribeGroupsResponseData.DescribedGroup preparingGroup = createClassicGroup(
            "group-1",
            GroupState.PREPARING_REBALANCE.toString()
        );

        ConsumerGroupDescribeResponseData.DescribedGroup reconcilingGroup = createConsumerGroup(
            "group-2",
            GroupState.RECONCILING.toString()
        );

        ConsumerGroupDescribeResponseData.DescribedGroup assigningGroup = createConsumerGroup(
            "group-3",
            GroupState.ASSIGNING.toString()
        );

        DescribeGroupsResponseData.DescribedGroup emptyGroup = createClassicGroup(
            "group-4",
            GroupState.EMPTY.toString()
        );

        // Each listed state matches its described group, so a status can be checked against either
        // source.
        when(mockGroupMetadataClient.listGroups(any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(
                        createListedGroup("group-0", Group.GroupType.CONSUMER, GroupState.STABLE.toString()),
                        createListedGroup("group-1", Group.GroupType.CLASSIC, GroupState.PREPARING_REBALANCE.toString()),
                        createListedGroup("group-2", Group.GroupType.CONSUMER, GroupState.RECONCILING.toString()),
                        createListedGroup("group-3", Group.GroupType.CONSUMER, GroupState.ASSIGNING.toString()),
                        createListedGroup("group-4", Group.GroupType.CLASSIC, GroupState.EMPTY.toString())
                    ))
            ));

        // All three consumer groups come from one describe response; the calculator has to match
        // them to the listed ids.
        when(mockGroupMetadataClient.consumerGroupDescribe(any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(stableGroup, reconcilingGroup, assigningGroup)));

        when(mockGroupMetadataClient.classicGroupDescribe(any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(preparingGroup, emptyGroup)));

        calculator.emitConsumerLag();

        // Captures the map directly instead of using verifyStatusMetrics, so the size and each
        // entry can be asserted separately and a failure points at the wrong group.
        ArgumentCaptor<Map> statusCaptor = ArgumentCaptor.forClass(Map.class);
        verify(mockConsumerLagMetrics, atLeastOnce()).updateGroupStatuses(
            statusCaptor.capture()
        );

        Map<GroupProtocolIdentifier, ConsumerGroupStatus> statuses = statusCaptor.getValue();
        // A size of exactly 5 means no group is counted twice and no unlisted group is added.
        assertEquals(5, statuses.size());
        // Each lookup builds a fresh key, which relies on GroupProtocolIdentifier having
        // value-based equality on group id and type string.
        assertEquals(ConsumerGroupStatus.STABLE, statuses.get(new GroupProtocolIdentifier("group-0", Group.GroupType.CONSUMER.toString())));
        assertEquals(ConsumerGroupStatus.PREPARING_REBALANCE, statuses.get(new GroupProtocolIdentifier("group-1", Group.GroupType.CLASSIC.toString())));
        assertEquals(ConsumerGroupStatus.RECONCILING, statuses.get(new GroupProtocolIdentifier("group-2", Group.GroupType.CONSUMER.toString())));
        assertEquals(ConsumerGroupStatus.ASSIGNING, statuses.get(new GroupProtocolIdentifier("group-3", Group.GroupType.CONSUMER.toString())));
        assertEquals(ConsumerGroupStatus.EMPTY, statuses.get(new GroupProtocolIdentifier("group-4", Group.GroupType.CLASSIC.toString())));
    }

}
