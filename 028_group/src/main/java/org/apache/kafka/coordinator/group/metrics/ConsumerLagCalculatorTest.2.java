/*
 * Tests that one call to emitConsumerLag on the calculator works through the mocks in order. It
 * lists groups, then describes each listed group with the describe call for its type (classic,
 * consumer or streams). It then fetches that group's committed offsets, reads latest offsets from
 * the partition metadata client, and reports lag and member counts to the lag metrics mock. Every
 * stub returns an already completed future, so each pass finishes before the checks that follow
 * it. Each expected lag here equals the latest offset minus the committed one. A failed listing
 * stops the whole pass, while a failed describe or offset fetch leaves out only that group.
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
import org.apache.kafka.common.message.StreamsGroupDescribeResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.coordinator.group.Group;
import org.apache.kafka.server.util.PartitionMetadataClient;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

public class ConsumerLagCalculatorTest {
    /**
     * Group metadata mock: its stubs decide which groups exist, what each describe returns and
     * which committed offsets each group has.
     */
    private GroupMetadataClient mockGroupMetadataClient;
    /**
     * Supplies latest offsets per partition; each test stubs listLatestOffsets with any() so one
     * map serves every partition asked for.
     */
    private PartitionMetadataClient<Long> mockPartitionMetadataClient;
    /**
     * Receives lag and member-count updates; the tests check it only through Mockito.verify and
     * the verifyMetrics helper.
     */
    private ConsumerLagMetrics mockConsumerLagMetrics;
    /**
     * Object under test; the tests drive it only through emitConsumerLag, one pass per call.
     */
    private ConsumerLagCalculator calculator;
    /**
     * Four partitions of one topic, so the expiry test can give each of its four starting members
     * its own partition.
     */
    private final TopicPartition topic0Partition0 = new TopicPartition("topic-0", 0);
    private final TopicPartition topic0Partition1 = new TopicPartition("topic-0", 1);
    private final TopicPartition topic0Partition2 = new TopicPartition("topic-0", 2);
    private final TopicPartition topic0Partition3 = new TopicPartition("topic-0", 3);

    /**
     * A streams member owning task 0 of one subtopology gets lag on both the source topic and the
     * repartition source topic of that subtopology.
     */
    @Test
    public void testStreamsAssignmentWithRepartitionSourceTopics() {
        String sourceTopic = "source-topic";
        String repartitionTopic = "repartition-topic";
        TopicPartition sourceTopicPartition0 = new TopicPartition(sourceTopic, 0);
        TopicPartition repartitionTopicPartition0 = new TopicPartition(repartitionTopic, 0);
        
        // The member's only task is partition 0 of subtopology-A, which maps to partition 0 of
        // each topic in that subtopology.
        StreamsGroupDescribeResponseData.Member streamsMember = createStreamsMember(
            "streams-member-1",
            "streams-client-1",
            "streams-instance-1",
            Map.of("subtopology-A", List.of(0))
        );
        
        // The second map lists repartition-topic as a repartition source of the same subtopology,
        // so its partition 0 should count as owned by the member too.
        StreamsGroupDescribeResponseData.Topology topology = createStreamsGroupTopology(
            Map.of("subtopology-A", List.of(sourceTopic)),
            Map.of("subtopology-A", List.of(repartitionTopic))
        );
        
        StreamsGroupDescribeResponseData.DescribedGroup streamsGroup = createStreamsGroup(
            "streams-group",
            GroupState.STABLE.toString(),
            streamsMember
        );
        // The topology goes on the described group, so the calculator can turn the member's
        // subtopology tasks into topic partitions.
        streamsGroup.setTopology(topology);
        
        // Only a streams group is listed, so only streamsGroupDescribe should follow, and classic
        // or consumer describes are not stubbed.
        Mockito.when(mockGroupMetadataClient.listGroups(ArgumentMatchers.any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(
                    createListedGroup("streams-group", Group.GroupType.STREAMS, GroupState.STABLE.toString())
                ))));
        Mockito.when(mockGroupMetadataClient.streamsGroupDescribe(ArgumentMatchers.any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(streamsGroup)));

        // Mock offsets fetch - both the source and the repartition source topic partitions have committed offsets.
        Mockito.when(mockGroupMetadataClient.fetchAllOffsets("streams-group"))
            .thenReturn(createFetchOffsetsResponse(List.of(sourceTopicPartition0, repartitionTopicPartition0), 1000L, 0L));

        // Mock latest offsets
        Mockito.when(mockPartitionMetadataClient.listLatestOffsets(ArgumentMatchers.any()))
            .thenReturn(createLatestOffsetsMap(List.of(sourceTopicPartition0, repartitionTopicPartition0), 5000L, 0L));

        // Emit consumer lag once
        calculator.emitConsumerLag();

        // Verify listGroups, streamsGroupDescribe, and fetchOffsets are all called.
        Mockito.verify(mockGroupMetadataClient, Mockito.times(1)).listGroups(ArgumentMatchers.any(ListGroupsRequestData.class));
        Mockito.verify(mockGroupMetadataClient, Mockito.times(1)).streamsGroupDescribe(ArgumentMatchers.any());
        Mockito.verify(mockGroupMetadataClient, Mockito.times(1)).fetchAllOffsets("streams-group");
        
        // Verify metrics
        Mockito.verify(mockConsumerLagMetrics, Mockito.times(1)).updateMemberSizeMetrics(
                ArgumentMatchers.eq("streams-group"), ArgumentMatchers.eq(1), ArgumentMatchers.eq(Group.GroupType.STREAMS.toString()), ArgumentMatchers.eq(false));

        // Latest offset 5000 minus committed 1000 gives the expected lag of 4000 on each of the
        // two partitions, both keyed to the same member and instance id.
        verifyMetrics(1, 0, 0, 0, 2L, Map.of(
            new ConsumerLagStore.MemberTopicPartition("streams-group", Optional.of("streams-instance-1"), "streams-member-1", "streams-client-1", "STREAMS", sourceTopicPartition0),
            4000L,
            new ConsumerLagStore.MemberTopicPartition("streams-group", Optional.of("streams-instance-1"), "streams-member-1", "streams-client-1", "STREAMS", repartitionTopicPartition0),
            4000L
        ));
    }
    
    /**
     * A throwing offset fetch is contained by the calculator: emitConsumerLag returns normally and
     * the group gets no lag entries.
     */
    @Test
    public void testStreamsOffsetsFetchFailed() {
        String streamsTopic = "streams-topic";
        TopicPartition streamsTopicPartition0 = new TopicPartition(streamsTopic, 0);
        
        StreamsGroupDescribeResponseData.Member streamsMember = createStreamsMember(
            "streams-member-1",
            "streams-client-1",
            "streams-instance-1",
            Map.of("subtopology-A", List.of(0))
        );
        
        // This overload takes only source topics, so the subtopology has no repartition source
        // topic here.
        StreamsGroupDescribeResponseData.Topology topology = createStreamsGroupTopology(
            Map.of("subtopology-A", List.of(streamsTopic))
        );
        
        StreamsGroupDescribeResponseData.DescribedGroup streamsGroup = createStreamsGroup(
            "streams-group",
            GroupState.STABLE.toString(),
            streamsMember
        );
        // The topology is still needed, because the group reaches the offset fetch before it
        // fails.
        streamsGroup.setTopology(topology);
        
        Mockito.when(mockGroupMetadataClient.listGroups(ArgumentMatchers.any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                .setErrorCode(Errors.NONE.code())
                .setGroups(List.of(
                    createListedGroup("streams-group", Group.GroupType.STREAMS, GroupState.STABLE.toString())
                ))));
        Mockito.when(mockGroupMetadataClient.streamsGroupDescribe(ArgumentMatchers.any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(streamsGroup)));

        // Mock offsets fetch to fail.
        Mockito.when(mockGroupMetadataClient.fetchAllOffsets("streams-group"))
            .thenThrow(new RuntimeException("fetch failure"));

        // Mock latest offsets call.
        Mockito.when(mockPartitionMetadataClient.listLatestOffsets(ArgumentMatchers.any()))
            .thenReturn(createLatestOffsetsMap(List.of(streamsTopicPartition0), 5000L, 0L));

        // Emit consumer lag once.
        calculator.emitConsumerLag();
        // Verify listGroups, streamsGroupDescribe, and fetchOffsets are all called.
        Mockito.verify(mockGroupMetadataClient, Mockito.times(1)).listGroups(ArgumentMatchers.any(ListGroupsRequestData.class));
        Mockito.verify(mockGroupMetadataClient, Mockito.times(1)).streamsGroupDescribe(ArgumentMatchers.any());
        // The fetch is still attempted exactly once; the exception does not lead to a retry within
        // the pass.
        Mockito.verify(mockGroupMetadataClient, Mockito.times(1)).fetchAllOffsets("streams-group");

        // No lag entries are expected even though latest offsets are stubbed, because without
        // committed offsets no lag can be computed.
        verifyMetrics(0, 0, 1, 0, 0L, Map.of());
    }

    /**
     * Three passes shrink the groups: pass one has two members per group, pass two has one member
     * per group owning both partitions, and pass three lists no groups.
     */
    @Test
    public void testExpireMembersAndGroups() {
        List<TopicPartition> topicPartitions = List.of(topic0Partition0, topic0Partition1, topic0Partition2, topic0Partition3);
        // Each starting member owns one partition; group-0 members use the classic describe format
        // and group-1 members the consumer format.
        DescribeGroupsResponseData.DescribedGroupMember member0 = createClassicMember
                ("group-0:member-0", "client-0", null, List.of(topic0Partition0));
        DescribeGroupsResponseData.DescribedGroupMember member1 = createClassicMember
                ("group-0:member-1", "client-1", null, List.of(topic0Partition1));
        // The byte argument differs between member2 and member3 (0 and 1); the helper's use of it
        // is not relied on by the checks below.
        ConsumerGroupDescribeResponseData.Member member2 = createConsumerMember
                ("group-1:member-2", "client-2", null, (byte) 0, Map.of("topic-0", List.of(2)));
        ConsumerGroupDescribeResponseData.Member member3 = createConsumerMember
                ("group-1:member-3", "client-3", null, (byte) 1, Map.of("topic-0", List.of(3)));
        DescribeGroupsResponseData.DescribedGroup group0 = createClassicGroup("group-0", GroupState.STABLE.toString(), member0, member1);
        ConsumerGroupDescribeResponseData.DescribedGroup group1 = createConsumerGroup("group-1", GroupState.STABLE.toString(), member2, member3);
        // Consecutive stubs serve consecutive passes: two listings with both groups, then an empty
        // listing that exercises expiry.
        Mockito.when(mockGroupMetadataClient.listGroups(ArgumentMatchers.any(ListGroupsRequestData.class)))
                .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                        .setErrorCode(Errors.NONE.code())
                        .setGroups(List.of(
                                createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.STABLE.toString()),
                                createListedGroup("group-1", Group.GroupType.CONSUMER, GroupState.STABLE.toString())
                        ))))
                .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                        .setErrorCode(Errors.NONE.code())
                        .setGroups(List.of(
                                createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.STABLE.toString()),
                                createListedGroup("group-1", Group.GroupType.CONSUMER, GroupState.STABLE.toString())
                        ))))
                .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                        .setErrorCode(Errors.NONE.code())
                        .setGroups(List.of())));
        // The first describe returns group0 unchanged; the second mutates the same shared objects
        // before returning them, so pass two sees member0 alone owning partitions 0 and 1, and any
        // later call returns an empty list.
        Mockito.when(mockGroupMetadataClient.classicGroupDescribe(ArgumentMatchers.any())).thenReturn(CompletableFuture.completedFuture(List.of(group0)))
                .thenAnswer(invocation -> {
                    member0.setMemberAssignment(createClassicGroupMemberAssignment(List.of(topic0Partition0, topic0Partition1)));
                    group0.setMembers(List.of(member0));
                    return CompletableFuture.completedFuture(List.of(group0));
                }).thenReturn(CompletableFuture.completedFuture(List.of()));
        // Same pattern for the consumer group: on the second describe member2 alone owns
        // partitions 2 and 3.
        Mockito.when(mockGroupMetadataClient.consumerGroupDescribe(ArgumentMatchers.any())).thenReturn(CompletableFuture.completedFuture(List.of(group1)))
                .thenAnswer(invocation -> {
                    member2.setAssignment(createConsumerGroupMemberAssignment(Map.of("topic-0", List.of(2, 3))));
                    group1.setMembers(List.of(member2));
                    return CompletableFuture.completedFuture(List.of(group1));
                }).thenReturn(CompletableFuture.completedFuture(List.of()));
        // Committed offsets move from 10000 to 20000 between passes for group-0, and from 15000 to
        // 30000 for group-1.
        Mockito.when(mockGroupMetadataClient.fetchAllOffsets("group-0")).thenReturn(createFetchOffsetsResponse(List.of(topic0Partition0, topic0Partition1), 10000L, 0L))
                .thenReturn(createFetchOffsetsResponse(List.of(topic0Partition0, topic0Partition1), 20000L, 0L));
        Mockito.when(mockGroupMetadataClient.fetchAllOffsets("group-1")).thenReturn(createFetchOffsetsResponse(List.of(topic0Partition2, topic0Partition3), 15000L, 0L))
                .thenReturn(createFetchOffsetsResponse(List.of(topic0Partition2, topic0Partition3), 30000L, 0L));
        // Pass one uses latest offset 25000, which gives lag 15000 for group-0 and 10000 for
        // group-1.
        Map<TopicPartition, Long> latestOffsets = createLatestOffsetsMap(topicPartitions, 25000L, 0L);
        Mockito.when(mockPartitionMetadataClient.listLatestOffsets(ArgumentMatchers.any())).thenReturn(latestOffsets);

        calculator.emitConsumerLag();
        // Pass one reports two members for each group, with the type string and flag for its group
        // type.
        Mockito.verify(mockConsumerLagMetrics, Mockito.times(1))
                .updateMemberSizeMetrics(ArgumentMatchers.eq("group-0"), ArgumentMatchers.eq(2), ArgumentMatchers.eq(Group.GroupType.CLASSIC.toString()), ArgumentMatchers.eq(false));
        Mockito.verify(mockConsumerLagMetrics, Mockito.times(1))
                .updateMemberSizeMetrics(ArgumentMatchers.eq("group-1"), ArgumentMatchers.eq(2), ArgumentMatchers.eq(Group.GroupType.CONSUMER.toString()), ArgumentMatchers.eq(true));

        // The latest offsets are raised to 35000 before pass two, so lag is 35000 − 20000 = 15000
        // for group-0 and 35000 − 30000 = 5000 for group-1.
        Mockito.when(mockPartitionMetadataClient.listLatestOffsets(ArgumentMatchers.any())).thenReturn(createLatestOffsetsMap(topicPartitions, 35000L, 0L));

        calculator.emitConsumerLag();
        // Exactly one call with count 1 per group: pass two reports the reduced membership.
        Mockito.verify(mockConsumerLagMetrics, Mockito.times(1))
                .updateMemberSizeMetrics(ArgumentMatchers.eq("group-0"), ArgumentMatchers.eq(1), ArgumentMatchers.eq(Group.GroupType.CLASSIC.toString()), ArgumentMatchers.eq(false));
        Mockito.verify(mockConsumerLagMetrics, Mockito.times(1))
                .updateMemberSizeMetrics(ArgumentMatchers.eq("group-1"), ArgumentMatchers.eq(1), ArgumentMatchers.eq(Group.GroupType.CONSUMER.toString()), ArgumentMatchers.eq(true));

        // The expected lag map holds only pass two's entries, and only member0 and member2 appear,
        // now each owning two partitions.
        verifyMetrics(2, 0, 0, 0, 4L, Map.of(
                new ConsumerLagStore.MemberTopicPartition("group-0", Optional.empty(), member0.memberId(), member0.clientId(), GroupProtocol.CLASSIC.toString(), topic0Partition0), 15000L,
                new ConsumerLagStore.MemberTopicPartition("group-0", Optional.empty(), member0.memberId(), member0.clientId(), GroupProtocol.CLASSIC.toString(), topic0Partition1), 15000L,
                new ConsumerLagStore.MemberTopicPartition("group-1", Optional.empty(), member2.memberId(), member2.clientId(), GroupProtocol.CLASSIC.toString(), topic0Partition2), 5000L,
                new ConsumerLagStore.MemberTopicPartition("group-1", Optional.empty(), member2.memberId(), member2.clientId(), GroupProtocol.CLASSIC.toString(), topic0Partition3), 5000L
        ));

        // Pass three lists no groups, so no describe or offset fetch should run and no lag entries
        // are expected.
        calculator.emitConsumerLag();
        verifyMetrics(0, 0, 0, 2, 0L, Map.of());
        // Three listings for three passes, but only two describes per type and four offset fetches
        // (two groups × two passes), because pass three lists no groups.
        Mockito.verify(mockGroupMetadataClient, Mockito.times(3)).listGroups(ArgumentMatchers.any(ListGroupsRequestData.class));
        Mockito.verify(mockGroupMetadataClient, Mockito.times(2)).classicGroupDescribe(ArgumentMatchers.any());
        Mockito.verify(mockGroupMetadataClient, Mockito.times(2)).consumerGroupDescribe(ArgumentMatchers.any());
        Mockito.verify(mockGroupMetadataClient, Mockito.times(4)).fetchAllOffsets(ArgumentMatchers.any());
    }

    /**
     * A listing error ends the pass early, before any describe, metric clearing or lag update.
     */
    @Test
    public void testListGroupsHandlerErrorShouldSkipAll() {
        // The response carries only an error code and no groups, so nothing is left to describe.
        Mockito.when(mockGroupMetadataClient.listGroups(ArgumentMatchers.any(ListGroupsRequestData.class)))
                .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                        .setErrorCode(Errors.COORDINATOR_NOT_AVAILABLE.code())));

        calculator.emitConsumerLag();
        Mockito.verify(mockGroupMetadataClient, Mockito.times(1)).listGroups(ArgumentMatchers.any(ListGroupsRequestData.class));
        // Neither describe runs, so the error is caught before the groups are split by type.
        Mockito.verify(mockGroupMetadataClient, Mockito.times(0)).classicGroupDescribe(ArgumentMatchers.any());
        Mockito.verify(mockGroupMetadataClient, Mockito.times(0)).consumerGroupDescribe(ArgumentMatchers.any());
        Mockito.verify(mockConsumerLagMetrics, Mockito.times(0)).update(ArgumentMatchers.any(), ArgumentMatchers.any());
        // Member-size metrics are not cleared either, so values from an earlier pass would survive
        // a failed listing.
        Mockito.verify(mockConsumerLagMetrics, Mockito.times(0)).clearMemberSizeMetrics();
        Mockito.verify(mockConsumerLagMetrics, Mockito.times(0)).update(ArgumentMatchers.any(), ArgumentMatchers.any());
    }

    /**
     * Describe errors are handled per group: group-0 and group-2 return errors and are skipped,
     * while group-1 in the same classic response is still processed.
     */
    @Test
    public void testDescribeGroupHandlerErrorShouldSkipGroup() {
        Mockito.when(mockGroupMetadataClient.listGroups(ArgumentMatchers.any(ListGroupsRequestData.class)))
                .thenReturn(CompletableFuture.completedFuture(new ListGroupsResponseData()
                        .setErrorCode(Errors.NONE.code())
                        .setGroups(List.of(
                                createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.STABLE.toString()),
                                createListedGroup("group-1", Group.GroupType.CLASSIC, GroupState.STABLE.toString()),
                                createListedGroup("group-2", Group.GroupType.CONSUMER, GroupState.STABLE.toString())
                        ))));
        // group-0 comes back with an error code and no members, as a group whose coordinator is
        // still loading.
        DescribeGroupsResponseData.DescribedGroup group0 = createClassicGroup("group-0", GroupState.EMPTY.toString(), Errors.COORDINATOR_LOAD_IN_PROGRESS);
        DescribeGroupsResponseData.DescribedGroup group1 = createClassicGroup("group-1", GroupState.STABLE.toString(),
                createClassicMember("member", "client", null, List.of(topic0Partition0)));
        // The consumer group gets a different error, so both describe paths have their error
        // handling checked.
        ConsumerGroupDescribeResponseData.DescribedGroup group2 = createConsumerGroup("group-2", GroupState.EMPTY.toString(), Errors.NOT_COORDINATOR);
        Mockito.when(mockGroupMetadataClient.classicGroupDescribe(ArgumentMatchers.any())).thenReturn(CompletableFuture.completedFuture(List.of(group0, group1)));
        Mockito.when(mockGroupMetadataClient.consumerGroupDescribe(ArgumentMatchers.any())).thenReturn(CompletableFuture.completedFuture(List.of(group2)));
        // Only group-1's offsets are stubbed, since the described-with-error groups should never
        // reach the offset fetch.
        Mockito.when(mockGroupMetadataClient.fetchAllOffsets("group-1")).thenReturn(createFetchOffsetsResponse(List.of(topic0Partition0), 10000L, 0L));
        // Latest 25000 minus committed 10000 gives group-1's expected lag of 15000 on partition 0.
        Mockito.when(mockPartitionMetadataClient.listLatestOffsets(ArgumentMatchers.any()))
                .thenReturn(createLatestOffsetsMap(List.of(topic0Partition0), 25000L, 0L));

        calculator.emitConsumerLag();
        Mockito.verify(mockGroupMetadataClient, Mockito.times(1)).listGroups(ArgumentMatchers.any(ListGroupsRequestData.class));
        Mockito.verify(mockGroupMetadataClient, Mockito.times(1)).classicGroupDescribe(ArgumentMatchers.any());
        Mockito.verify(mockGroupMetadataClient, Mockito.times(1)).consumerGroupDescribe(ArgumentMatchers.any());
        // One fetch in total confirms that neither errored group got as far as an offset fetch.
        Mockito.verify(mockGroupMetadataClient, Mockito.times(1)).fetchAllOffsets(ArgumentMatchers.any());
        // Member-size metrics are cleared once per pass when the listing succeeds, even though
        // some describes fail.
        Mockito.verify(mockConsumerLagMetrics, Mockito.times(1)).clearMemberSizeMetrics();
        // The errored groups get no member-size update at all, whatever the arguments.
        Mockito.verify(mockConsumerLagMetrics, Mockito.times(0))
                .updateMemberSizeMetrics(ArgumentMatchers.eq("group-0"), ArgumentMatchers.anyInt(), ArgumentMatchers.anyString(), ArgumentMatchers.any(Boolean.class));
        Mockito.verify(mockConsumerLagMetrics, Mockito.times(1))
                .updateMemberSizeMetrics(ArgumentMatchers.eq("group-1"), ArgumentMatchers.eq(1), ArgumentMatchers.eq(Group.GroupType.CLASSIC.toString()), ArgumentMatchers.eq(false));
        Mockito.verify(mockConsumerLagMetrics, Mockito.times(0))
                .updateMemberSizeMetrics(ArgumentMatchers.eq("group-2"), ArgumentMatchers.anyInt(), ArgumentMatchers.anyString(), ArgumentMatchers.any(Boolean.class));
        // The lag map holds a single entry: group-1's one member on partition 0 with lag 15000.
        verifyMetrics(1, 0, 1, 0, 1L, Map.of(
                new ConsumerLagStore.MemberTopicPartition("group-1", Optional.empty(), "member", "client", GroupProtocol.CLASSIC.toString(), topic0Partition0), 15000L
        ));
    }
}
