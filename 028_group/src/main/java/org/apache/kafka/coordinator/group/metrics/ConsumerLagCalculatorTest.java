/*
 * Unit tests drive ConsumerLagCalculator.emitConsumerLag against Mockito stubs of the group
 * metadata client and the partition metadata client, then verify what it reports to a mocked
 * ConsumerLagMetrics. Each test stubs listGroups with the groups to cover, one describe call per
 * group type, fetchAllOffsets per group and listLatestOffsets for end offsets. The expected lag of
 * each member partition is the stubbed latest offset minus the group's fetched offset. New mocks
 * and a new calculator are built before each test, and the calculator is closed after it. The
 * tests cover member counts per group type, per-member lag (including a group-id prefix added to
 * assigned topics and a streams subtopology spanning topics with different partition counts) and
 * the pending rebalance time of a reconciling group.
 */
package org.apache.kafka.coordinator.group.metrics;
import java.util.HashMap;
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
import org.apache.kafka.common.message.StreamsGroupDescribeResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.coordinator.group.Group;
import org.apache.kafka.server.util.MockTime;
import org.apache.kafka.server.util.PartitionMetadataClient;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static java.util.Map.entry;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

/**
 * Every test follows the same order: stub the metadata mocks, call emitConsumerLag once or more,
 * then verify the calls recorded on the metrics mock.
 */
public class ConsumerLagCalculatorTest {
    /**
     * These mocks are recreated in setUp for each test, so stubbing and recorded calls never carry
     * over between tests; the rebalance-time test swaps in its own metrics mock.
     */
    private GroupMetadataClient mockGroupMetadataClient;
    private ConsumerLagMetrics mockConsumerLagMetrics;
    /**
     * Typed on Long because listLatestOffsets is stubbed to return a map from TopicPartition to a
     * Long end offset.
     */
    private PartitionMetadataClient<Long> mockPartitionMetadataClient;

    private final MockTime time = new MockTime();
    /**
     * Built in setUp around the three mocks; tearDown closes whichever instance the field holds at
     * the end of the test.
     */
    private ConsumerLagCalculator calculator;

    // Consumer group related constants.
    private final String protocolType = "consumer";
    /**
     * Group ids used in listings, descriptions and expected metric keys; inside the first test a
     * prefixed local value shadows groupId2.
     */
    private final String groupId0 = "group-0";
    private final String groupId1 = "group-1";
    private final String groupId2 = "group-2";
    private final String groupId3 = "group-3";
    private final String groupId4 = "group-4";

    // Streams group constants
    private final String streamsGroupId = "streams-group";

    // Share group constants
    private final String shareGroupId = "share-group";

    // Topic related constants.
    private final String topic0 = "topic-0";
    private final String topic1 = "topic-1";

    // Static member instance ids
    private final String instanceId0 = "group.instance.0";
    /**
     * Instance ids given to some members; expected lag entries carry them as Optional.of, and
     * members without one expect Optional.empty.
     */
    private final String instanceId1 = "group.instance.1";
    private final String instanceId2 = "group.instance.2";

    // Partitions for topic-0
    private final TopicPartition topic0Partition0 = new TopicPartition(topic0, 0);
    /**
     * The topic-0 partitions are shared across groups: group-0 holds 0 and 1, group-3 holds 2 and
     * 3, and reconciling group-4 is assigned all four.
     */
    private final TopicPartition topic0Partition1 = new TopicPartition(topic0, 1);
    private final TopicPartition topic0Partition2 = new TopicPartition(topic0, 2);
    private final TopicPartition topic0Partition3 = new TopicPartition(topic0, 3);

    // Partitions for topic-1
    private final TopicPartition topic1Partition0 = new TopicPartition(topic1, 0);
    private final TopicPartition topic1Partition1 = new TopicPartition(topic1, 1);

    @BeforeEach
    public void setUp() {
        // Set up mocks
        mockGroupMetadataClient = mock(GroupMetadataClient.class);
        mockConsumerLagMetrics = mock(ConsumerLagMetrics.class);
        // Mocking the raw PartitionMetadataClient class and assigning it to the Long-typed field
        // goes through an unchecked conversion.
        mockPartitionMetadataClient = mock(PartitionMetadataClient.class);

        // Create calculator with default config
        calculator = new ConsumerLagCalculator(
            mockGroupMetadataClient,
            mockConsumerLagMetrics,
            new MockTime(),
            0L,
            false,
            mockPartitionMetadataClient
        );
    }

    /**
     * Runs after each test, including the rebalance-time test that reassigns the calculator field.
     */
    @AfterEach
    public void tearDown() throws Exception {
        // Clean up calculator
        if (calculator != null) {
            // The null check covers a setUp that failed before the calculator was assigned.
            calculator.close();
        }
    }

    /**
     * Test case involving:
     * - Classic Groups (three groups, one of them prefixed)
     * - Consumer Groups (one stable group with a static member, one reconciling group)
     * - Streams Groups (2 consumers with topology)
     * - Share Groups (3 consumers)
     */
    @Test
    public void testConsumerLagMetrics() {

        // This local shadows the groupId2 field, which is why the other group ids are written
        // through ConsumerLagCalculatorTest.this; this group's members and offsets use the
        // prefixed value.
        String groupId2 = "lkc-xxxxx_" + ConsumerLagCalculatorTest.this.groupId2;
        // Offsets and latest offsets for the prefixed group are keyed on this prefixed topic, and
        // its expected lag entry uses it too.
        TopicPartition topic2Partition0 = new TopicPartition("lkc-xxxxx_topic-2", 0);
        // The prefixed group's member is assigned the unprefixed topic, so a matching lag entry
        // requires the calculator to add the group's prefix to assigned topics before looking up
        // offsets.
        TopicPartition unprefixedTopic2Partition0 = new TopicPartition("topic-2", 0);

        //  Create test data for classic group (2 consumers)
        DescribeGroupsResponseData.DescribedGroup group0 = createClassicGroup(
            ConsumerLagCalculatorTest.this.groupId0,
            GroupState.STABLE.toString(),
            createClassicMember(groupId0 + ":member-0", "client-0", instanceId0, 
                               List.of(topic0Partition0)),
            createClassicMember(groupId0 + ":member-1", "client-1", null, 
                               List.of(topic0Partition1))
        );

        // Create test data for classic group (2 consumers)
        DescribeGroupsResponseData.DescribedGroup group1 = createClassicGroup(
            ConsumerLagCalculatorTest.this.groupId1,
            GroupState.STABLE.toString(),
            createClassicMember(groupId1 + ":member-0", "client-2", instanceId1, 
                               List.of(topic1Partition0)),
            createClassicMember(groupId1 + ":member-1", "client-3", null, 
                               List.of(topic1Partition1))
        );

        // Create test data for prefixed classic group (1 consumer assigned an unprefixed partition)
        DescribeGroupsResponseData.DescribedGroup group2 = createClassicGroup(
            groupId2,
            GroupState.STABLE.toString(),
            createClassicMember(groupId2 + ":member-0", "client-4", null, 
                               List.of(unprefixedTopic2Partition0))
        );

        // Create test data for consumer group (2 members, one of them static)
        ConsumerGroupDescribeResponseData.DescribedGroup group3 = createConsumerGroup(
            ConsumerLagCalculatorTest.this.groupId3,
            GroupState.STABLE.toString(),
            createConsumerMember(groupId3 + ":member-0", "client-5", null, (byte) 0, 
                               Map.of(topic0, List.of(2))),
            createConsumerMember(groupId3 + ":member-1", "client-6", instanceId2, (byte) 1, 
                               Map.of(topic0, List.of(3)))
        );

        // Create test data for consumer group with a reconciling member
        ConsumerGroupDescribeResponseData.DescribedGroup group4 = createConsumerGroup(
            ConsumerLagCalculatorTest.this.groupId4,
            GroupState.RECONCILING.toString(),
            createConsumerMember(groupId4 + ":member-0", "client-7", null, (byte) 1, 
                               Map.of(topic0, List.of(0, 1, 2, 3)))
        );
        
        // Create test data for streams group (2 consumers)
        String streamsTopic = "streams-topic";
        // Streams member assignments are keyed by subtopology id; here the id equals the topic
        // name, and setTopology below maps it to that topic.
        TopicPartition streamsTopicPartition0 = new TopicPartition(streamsTopic, 0);
        TopicPartition streamsTopicPartition1 = new TopicPartition(streamsTopic, 1);
        // Both streams members carry instance ids, and their expected lag entries use the literal
        // protocol label STREAMS.
        StreamsGroupDescribeResponseData.DescribedGroup streamsGroup = createStreamsGroup(
            ConsumerLagCalculatorTest.this.streamsGroupId,
            GroupState.STABLE.toString(),
            createStreamsMember("streams-member-1", "streams-client-1", "streams-instance-1", 
                               Map.of(streamsTopic, List.of(0))),
            createStreamsMember("streams-member-2", "streams-client-2", "streams-instance-2", 
                               Map.of(streamsTopic, List.of(1)))
        );
        // Set topology for streams group
        streamsGroup.setTopology(createStreamsGroupTopology(Map.of(streamsTopic, List.of(streamsTopic))));

        // Create test data for share group (3 consumers)
        ShareGroupDescribeResponseData.DescribedGroup shareGroup = createShareGroup(
            ConsumerLagCalculatorTest.this.shareGroupId,
            GroupState.STABLE.toString(),
            createShareGroupMember("share-member-1", "share-client-1"),
            createShareGroupMember("share-member-2", "share-client-2"),
            createShareGroupMember("share-member-3", "share-client-3")
        );       

        // Set up mock responses
        when(mockGroupMetadataClient.listGroups(any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(
                        createListedGroup(ConsumerLagCalculatorTest.this.groupId0, Group.GroupType.CLASSIC, GroupState.STABLE.toString()),
                        createListedGroup(ConsumerLagCalculatorTest.this.groupId1, Group.GroupType.CLASSIC, GroupState.STABLE.toString()),
                        createListedGroup(groupId2, Group.GroupType.CLASSIC, GroupState.STABLE.toString()),
                        createListedGroup(ConsumerLagCalculatorTest.this.groupId3, Group.GroupType.CONSUMER, GroupState.STABLE.toString()),
                        createListedGroup(ConsumerLagCalculatorTest.this.groupId4, Group.GroupType.CONSUMER, GroupState.RECONCILING.toString()),
                        createListedGroup(ConsumerLagCalculatorTest.this.streamsGroupId, Group.GroupType.STREAMS, GroupState.STABLE.toString()),
                        createListedGroup(ConsumerLagCalculatorTest.this.shareGroupId, Group.GroupType.SHARE, GroupState.STABLE.toString())
                    ))
            ));

        // Each describe stub returns every group of its type in one list; the times(1) checks
        // below require a single batched describe call per type.
        when(mockGroupMetadataClient.classicGroupDescribe(any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(group0, group1, group2)));

        when(mockGroupMetadataClient.consumerGroupDescribe(any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(group3, group4)));

        when(mockGroupMetadataClient.streamsGroupDescribe(any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(streamsGroup)));

        when(mockGroupMetadataClient.shareGroupDescribe(any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(shareGroup)));

        // Read against the expected lags, the helper gives the nth listed partition the base plus
        // n times the step: group-0 has 10000 and 15000, so topic-0 partition 0 lag is 25000 -
        // 10000 = 15000.
        when(mockGroupMetadataClient.fetchAllOffsets(ConsumerLagCalculatorTest.this.groupId0))
            .thenReturn(createFetchOffsetsResponse(List.of(topic0Partition0, topic0Partition1), 10000, 5000));

        when(mockGroupMetadataClient.fetchAllOffsets(ConsumerLagCalculatorTest.this.groupId1))
            .thenReturn(createFetchOffsetsResponse(List.of(topic1Partition0, topic1Partition1), 15000, 3500));

        // A step of 0 with one partition leaves group-2 at 6000 on the prefixed topic, giving
        // 35000 - 6000 = 29000.
        when(mockGroupMetadataClient.fetchAllOffsets(groupId2))
            .thenReturn(createFetchOffsetsResponse(List.of(topic2Partition0), 6000, 0));

        // Group-3 gets 20000 and 25000 on topic-0 partitions 2 and 3, giving lags 33000 - 20000 =
        // 13000 and 37000 - 25000 = 12000. Group-4 and the share group get no fetchAllOffsets stub
        // and have no expected lag entries.
        when(mockGroupMetadataClient.fetchAllOffsets(ConsumerLagCalculatorTest.this.groupId3))
            .thenReturn(createFetchOffsetsResponse(List.of(topic0Partition2, topic0Partition3), 20000, 5000));

        // Streams partitions get 8000 and 9000, giving lags 15000 - 8000 = 7000 and 17000 - 9000 =
        // 8000.
        when(mockGroupMetadataClient.fetchAllOffsets(ConsumerLagCalculatorTest.this.streamsGroupId))
            .thenReturn(createFetchOffsetsResponse(List.of(streamsTopicPartition0, streamsTopicPartition1), 8000, 1000));

        // One map holds end offsets for every topic and is returned for any listLatestOffsets
        // request: topic-0 gets 25000, 29000, 33000, 37000 and topic-1 gets 35000, 38000.
        HashMap<TopicPartition, Long> allLatestOffsets = new HashMap<>();
        allLatestOffsets.putAll(createLatestOffsetsMap(
                List.of(topic0Partition0, topic0Partition1, topic0Partition2, topic0Partition3),
                25000,  // baseOffset
                4000    // incrementingOffset
        ));
        allLatestOffsets.putAll(createLatestOffsetsMap(
                List.of(topic1Partition0, topic1Partition1),
                35000,  // baseOffset
                3000    // incrementingOffset
        ));
        // Put directly, since the prefixed topic has only one partition.
        allLatestOffsets.put(topic2Partition0, 35000L);
        allLatestOffsets.putAll(createLatestOffsetsMap(
                        List.of(streamsTopicPartition0, streamsTopicPartition1),
                        15000,  // baseOffset
                        2000    // incrementingOffset
        ));

        // Set mock latest offsets for lag calculation
        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(allLatestOffsets);

        // A single pass drives every stub above: list, describe per type, fetch offsets per group,
        // then latest offsets.
        calculator.emitConsumerLag();

        // Verify interactions
        verify(mockGroupMetadataClient, times(1)).listGroups(any(ListGroupsRequestData.class));
        // Each group type is described exactly once even though several groups of the same type
        // are listed.
        verify(mockGroupMetadataClient, times(1)).classicGroupDescribe(any());
        verify(mockGroupMetadataClient, times(1)).consumerGroupDescribe(any());
        verify(mockGroupMetadataClient, times(1)).streamsGroupDescribe(any());
        verify(mockGroupMetadataClient, times(1)).shareGroupDescribe(any());

        // Verify member size metrics calls for all groups
        verify(mockConsumerLagMetrics, times(1)).clearMemberSizeMetrics();
        // Expected counts equal the members built for each group: 2 for group-0 and group-1, 1 for
        // the prefixed group-2.
        verify(mockConsumerLagMetrics, times(1)).updateMemberSizeMetrics(eq(ConsumerLagCalculatorTest.this.groupId0), eq(2), eq(Group.GroupType.CLASSIC.toString()), eq(false));
        verify(mockConsumerLagMetrics, times(1)).updateMemberSizeMetrics(eq(ConsumerLagCalculatorTest.this.groupId1), eq(2), eq(Group.GroupType.CLASSIC.toString()), eq(false));
        verify(mockConsumerLagMetrics, times(1)).updateMemberSizeMetrics(eq(groupId2), eq(1), eq(Group.GroupType.CLASSIC.toString()), eq(false));
        // Only group-3, a consumer-type group with a member holding an instance id, expects true
        // as the last argument; group-0 and group-1 also have instance-id members but expect
        // false.
        verify(mockConsumerLagMetrics, times(1)).updateMemberSizeMetrics(eq(ConsumerLagCalculatorTest.this.groupId3), eq(2), eq(Group.GroupType.CONSUMER.toString()), eq(true));
        // The reconciling group still reports its one member although no offsets are stubbed for
        // it and it has no lag entry.
        verify(mockConsumerLagMetrics, times(1)).updateMemberSizeMetrics(eq(ConsumerLagCalculatorTest.this.groupId4), eq(1), eq(Group.GroupType.CONSUMER.toString()), eq(false));
        verify(mockConsumerLagMetrics, times(1)).updateMemberSizeMetrics(eq(ConsumerLagCalculatorTest.this.streamsGroupId), eq(2), eq(Group.GroupType.STREAMS.toString()), eq(false));
        // The share group reports 3 members but has no lag entries. In the check below, 9L equals
        // the nine listed entries, and group-3's member built with type byte 0 expects the CLASSIC
        // label while its byte 1 member expects CONSUMER.
        verify(mockConsumerLagMetrics, times(1)).updateMemberSizeMetrics(eq(ConsumerLagCalculatorTest.this.shareGroupId), eq(3), eq(Group.GroupType.SHARE.toString()), eq(false));

        // Verify consumer lag metrics
        verifyMetrics(5, 1, 0, 0, 9L,
            Map.ofEntries(
                entry(new ConsumerLagStore.MemberTopicPartition(ConsumerLagCalculatorTest.this.groupId0, java.util.Optional.of(instanceId0), "group-0:member-0", "client-0", GroupProtocol.CLASSIC.toString(), topic0Partition0), 15000L),
                entry(new ConsumerLagStore.MemberTopicPartition(ConsumerLagCalculatorTest.this.groupId0, java.util.Optional.empty(), "group-0:member-1", "client-1", GroupProtocol.CLASSIC.toString(), topic0Partition1), 14000L),
                entry(new ConsumerLagStore.MemberTopicPartition(ConsumerLagCalculatorTest.this.groupId1, java.util.Optional.of(instanceId1), "group-1:member-0", "client-2", GroupProtocol.CLASSIC.toString(), topic1Partition0), 20000L),
                entry(new ConsumerLagStore.MemberTopicPartition(ConsumerLagCalculatorTest.this.groupId1, java.util.Optional.empty(), "group-1:member-1", "client-3", GroupProtocol.CLASSIC.toString(), topic1Partition1), 19500L),
                entry(new ConsumerLagStore.MemberTopicPartition(groupId2, java.util.Optional.empty(), "lkc-xxxxx_group-2:member-0", "client-4", GroupProtocol.CLASSIC.toString(), topic2Partition0), 29000L),
                entry(new ConsumerLagStore.MemberTopicPartition(ConsumerLagCalculatorTest.this.groupId3, java.util.Optional.empty(), ConsumerLagCalculatorTest.this.groupId3 + ":member-0", "client-5", GroupProtocol.CLASSIC.toString(), topic0Partition2), 13000L),
                entry(new ConsumerLagStore.MemberTopicPartition(ConsumerLagCalculatorTest.this.groupId3, java.util.Optional.of(instanceId2), ConsumerLagCalculatorTest.this.groupId3 + ":member-1", "client-6", GroupProtocol.CONSUMER.toString(), topic0Partition3), 12000L),
                // Streams group member lag entries
                entry(new ConsumerLagStore.MemberTopicPartition(ConsumerLagCalculatorTest.this.streamsGroupId, java.util.Optional.of("streams-instance-1"), "streams-member-1", "streams-client-1", "STREAMS", streamsTopicPartition0), 7000L),
                entry(new ConsumerLagStore.MemberTopicPartition(ConsumerLagCalculatorTest.this.streamsGroupId, java.util.Optional.of("streams-instance-2"), "streams-member-2", "streams-client-2", "STREAMS", streamsTopicPartition1), 8000L)
            )
        );
    }

    /**
     * Needs a ConsumerLagMetricsService mock instead of the interface mock from setUp, so the
     * metrics field and calculator are rebuilt before any stubbing.
     */
    @Test
    public void testMaxPendingRebalanceTimeMetrics() {
        // create a new mockConsumerLagMetrics for this test
        mockConsumerLagMetrics = mock(ConsumerLagMetricsService.class);
        // recreate the calculator with the new mockConsumerLagMetrics
        calculator = new ConsumerLagCalculator(
            mockGroupMetadataClient,
            mockConsumerLagMetrics,
            new MockTime(),
            0L,
            false,
            mockPartitionMetadataClient
        );

        // Passed into the reconciling consumer group description and expected back as the reported
        // value keyed by group id and type.
        long maxPendingRebalanceTime = 10000L;
        // Create a test data for consumer group in consumer with RECONCILING state
        ConsumerGroupDescribeResponseData.DescribedGroup rebalancingGroup = createConsumerGroup(
            ConsumerLagCalculatorTest.this.groupId0,
            GroupState.RECONCILING.toString(),
            Long.valueOf(maxPendingRebalanceTime)
        );

        // Set up mock to only return CONSUMER type groups
        when(mockGroupMetadataClient.listGroups(any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(
                        createListedGroup(ConsumerLagCalculatorTest.this.groupId0, Group.GroupType.CONSUMER, GroupState.RECONCILING.toString())
                    ))
            ));

        // Only the consumer describe call and listGroups are stubbed, since this test checks
        // rebalance time and not lag.
        when(mockGroupMetadataClient.consumerGroupDescribe(any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(rebalancingGroup)));
        
        // The first pass sees the reconciling group and should report its 10000 value.
        calculator.emitConsumerLag();

        // Verify interactions
        verifyRebalanceTimeMetrics(mockConsumerLagMetrics, Map.of(
            new ConsumerLagStore.GroupProtocolIdentifier(ConsumerLagCalculatorTest.this.groupId0, Group.GroupType.CONSUMER.toString()),
            maxPendingRebalanceTime
        ));

        // No consumer groups are in reconciling state anymore
        when(mockGroupMetadataClient.listGroups(any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(
                new ListGroupsResponseData().setErrorCode(Errors.NONE.code())
                    .setGroups(List.of())
            ));
        // The second pass runs on the same calculator and metrics mock with an empty listing.
        calculator.emitConsumerLag();
        // An empty expected map means the value from the first pass must not remain once the group
        // is no longer listed.
        verifyRebalanceTimeMetrics(mockConsumerLagMetrics, Map.of());
    }

    /**
     * Checks that a member's subtopology partition index is applied to each topic of the
     * subtopology only where that topic has such a partition.
     */
    @Test
    public void testStreamsAssignmentWithDifferentPartitionCounts() {
        // Topics A and B belong to the same subtopology but have different partition counts:
        // A has 2 partitions and B has 1 partition.

        String topicA = "topic-A";
        String topicB = "topic-B";
        // Topic-A has partitions 0 and 1, while topic-B has only partition 0.
        TopicPartition topicAPartition0 = new TopicPartition(topicA, 0);
        TopicPartition topicAPartition1 = new TopicPartition(topicA, 1);
        TopicPartition topicBPartition0 = new TopicPartition(topicB, 0);

        // Assignments name subtopology-A and a partition index, not a topic; the topology below
        // resolves the index against topics A and B.
        StreamsGroupDescribeResponseData.Member streamsMember1 = createStreamsMember(
            "streams-member-1", "streams-client-1", "streams-instance-1",
            Map.of("subtopology-A", List.of(0)));
        StreamsGroupDescribeResponseData.Member streamsMember2 = createStreamsMember(
            "streams-member-2", "streams-client-2", "streams-instance-2",
            Map.of("subtopology-A", List.of(1)));

        // Ties subtopology-A to both topics, so index 0 maps to A-0 and B-0, and index 1 maps to
        // A-1 only.
        StreamsGroupDescribeResponseData.Topology topology = createStreamsGroupTopology(
                Map.of("subtopology-A", List.of(topicA, topicB)));
        StreamsGroupDescribeResponseData.DescribedGroup streamsGroup = createStreamsGroup(
            ConsumerLagCalculatorTest.this.streamsGroupId, GroupState.STABLE.toString(),
            streamsMember1, streamsMember2);
        streamsGroup.setTopology(topology);

        when(mockGroupMetadataClient.listGroups(any(ListGroupsRequestData.class)))
            .thenReturn(CompletableFuture.completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of(
                        createListedGroup(ConsumerLagCalculatorTest.this.streamsGroupId, Group.GroupType.STREAMS, GroupState.STABLE.toString())
                    ))
            ));

        when(mockGroupMetadataClient.streamsGroupDescribe(any()))
            .thenReturn(CompletableFuture.completedFuture(List.of(streamsGroup)));

        // Fetched offsets step by 1000 in list order: A-0 is 1000, A-1 is 2000, B-0 is 3000.
        when(mockGroupMetadataClient.fetchAllOffsets(ConsumerLagCalculatorTest.this.streamsGroupId))
            .thenReturn(createFetchOffsetsResponse(
                List.of(topicAPartition0, topicAPartition1, topicBPartition0), 1000, 1000));

        // Latest offsets are 5000, 6000 and 7000 in the same order, so each lag is 4000.
        when(mockPartitionMetadataClient.listLatestOffsets(any())).thenReturn(
                createLatestOffsetsMap(List.of(topicAPartition0, topicAPartition1, topicBPartition0), 5000, 1000));

        // One pass over the single streams group is enough for all three lag entries.
        calculator.emitConsumerLag();

        // Verify interactions
        verify(mockGroupMetadataClient, times(1)).listGroups(any(ListGroupsRequestData.class));
        verify(mockGroupMetadataClient, times(1)).streamsGroupDescribe(any());
        // The expected entries give member-1 both A-0 and B-0 and member-2 only A-1, because
        // topic-B has no partition 1; 3L equals those three entries.
        verify(mockGroupMetadataClient, times(1)).fetchAllOffsets(ConsumerLagCalculatorTest.this.streamsGroupId);

        // One group with three member topic partitions, each with a lag of 4000.
        verifyMetrics(1, 0, 0, 0, 3L,
            Map.ofEntries(
                entry(new ConsumerLagStore.MemberTopicPartition(ConsumerLagCalculatorTest.this.streamsGroupId, java.util.Optional.of("streams-instance-1"), "streams-member-1", "streams-client-1", "STREAMS", topicAPartition0), 4000L),
                entry(new ConsumerLagStore.MemberTopicPartition(ConsumerLagCalculatorTest.this.streamsGroupId, java.util.Optional.of("streams-instance-1"), "streams-member-1", "streams-client-1", "STREAMS", topicBPartition0), 4000L),
                entry(new ConsumerLagStore.MemberTopicPartition(ConsumerLagCalculatorTest.this.streamsGroupId, java.util.Optional.of("streams-instance-2"), "streams-member-2", "streams-client-2", "STREAMS", topicAPartition1), 4000L)
            )
        );
    }

}
