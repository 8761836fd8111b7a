/*
 * Unit tests for ConsumerLagCalculator run one emitConsumerLag pass against mocked group and
 * partition metadata clients. They then check which client calls were made, which member-size
 * metrics were reported and what lag landed in the consumer lag store. Each test stubs the same
 * pipeline in order: listGroups names groups and their types, classicGroupDescribe and
 * consumerGroupDescribe supply state and members, fetchAllOffsets supplies committed offsets per
 * group, and listLatestOffsets supplies latest offsets. Every expected lag is latest minus
 * committed; for example, 25000 - 15000 = 10000. The cases cover an unrecognised protocol type,
 * thrown and error-coded offset fetches, and groups that are not stable.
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
import org.apache.kafka.server.util.PartitionMetadataClient;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

/**
 * Tests share the mock fields and the calculator; each test stubs every client call it expects to
 * happen before it invokes emitConsumerLag, then asserts against call counts and the metrics
 * helper.
 */
public class ConsumerLagCalculatorTest {

    /**
     * Source of group listings, batched group descriptions and committed offsets per group; tests
     * stub it per group id and verify how many times each method was called.
     */
    private GroupMetadataClient mockGroupMetadataClient;
    /**
     * Supplies latest offsets per partition as Long values; every test stubs listLatestOffsets
     * with any(), so the same map answers whatever partitions the calculator asks for.
     */
    private PartitionMetadataClient<Long> mockPartitionMetadataClient;
    /**
     * Target of the updateMemberSizeMetrics verifications, which check group id, member count,
     * group type string and a final boolean flag.
     */
    private ConsumerLagMetrics mockConsumerLagMetrics;
    /**
     * Object under test; each test makes a single direct call to emitConsumerLag on it.
     */
    private ConsumerLagCalculator calculator;

    /**
     * Partitions of one topic; tests give different groups different partitions so each expected
     * lag entry can be traced back to exactly one group and member.
     */
    private final TopicPartition topic0Partition0 = new TopicPartition("topic-0", 0);
    private final TopicPartition topic0Partition1 = new TopicPartition("topic-0", 1);
    private final TopicPartition topic0Partition2 = new TopicPartition("topic-0", 2);

    /**
     * Group-0 is listed as CLASSIC but described with a protocol type the calculator does not
     * handle, so it must get no offset fetch and no lag entry while group-1 beside it is processed
     * normally.
     */
    @Test
    public void testInvalidProtocolTypeShouldSkipGroup() {
        // Any string the calculator does not recognise as a protocol type serves here; only the
        // mismatch with the listed CLASSIC type matters.
        String invalidProtocolType = "invalid-protocol";
        // One member object is shared by both groups, so each reports a member count of 1 and the
        // expected lag key differs from group-0 only by group id.
        DescribeGroupsResponseData.DescribedGroupMember member = createClassicMember(
            "member", "client", null, List.of(topic0Partition0)
        );

        DescribeGroupsResponseData.DescribedGroup validGroup = createClassicGroup(
            "group-1", GroupState.STABLE.toString(), member
        );
        // Built directly instead of through the classic-group helper so the protocol type can be
        // set to the unrecognised value.
        DescribeGroupsResponseData.DescribedGroup invalidGroup = new DescribeGroupsResponseData.DescribedGroup()
            .setGroupId("group-0")
            .setGroupState(GroupState.STABLE.toString())
            .setProtocolType(invalidProtocolType) // Invalid protocol
            .setMembers(List.of(member));

        // Mock the list groups response.
        Mockito.when(mockGroupMetadataClient.listGroups(
                any(ListGroupsRequestData.class)
            )
        ).thenReturn(
            CompletableFuture.completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(
                        List.of(
                            createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.STABLE.toString()),
                            createListedGroup("group-1", Group.GroupType.CLASSIC, GroupState.STABLE.toString())
                        )
                    )
            )
        );

        // Mock the describe groups response.
        Mockito.when(
            mockGroupMetadataClient.classicGroupDescribe(any())
        ).thenReturn(
            CompletableFuture.completedFuture(List.of(
                invalidGroup,
                validGroup
            ))
        );

        // Mock the fetch offsets response for valid group.
        Mockito.when(
            mockGroupMetadataClient.fetchAllOffsets("group-1")
        ).thenReturn(
            createFetchOffsetsResponse(List.of(topic0Partition0), 25000L - 10000, 0L)
        );

        // Mock the list latest offsets response.
        Mockito.when(
            mockPartitionMetadataClient.listLatestOffsets(any())
        ).thenReturn(
            createLatestOffsetsMap(List.of(topic0Partition0), 25000L, 0L)
        );

        // The first invocation.
        calculator.emitConsumerLag();

        // Verify the group metadata client calls on the first invocation.
        verify(mockGroupMetadataClient, times(1)).listGroups(any(ListGroupsRequestData.class));
        verify(mockGroupMetadataClient, times(1)).classicGroupDescribe(any());
        // A single fetch across two described groups shows the unrecognised group never reached
        // the offset-fetch step; only group-1 has a fetchAllOffsets stub.
        verify(mockGroupMetadataClient, times(1)).fetchAllOffsets(any());

        // Verify the group has been updated on the first invocation.
        verify(mockConsumerLagMetrics, times(1)).updateMemberSizeMetrics(eq("group-0"), eq(1), eq(Group.GroupType.CLASSIC.toString()), eq(false));
        // Member sizes are still reported for group-0 even though it is kept out of offset
        // fetching, and the expected metrics below count it as neither processed nor skipped.
        verify(mockConsumerLagMetrics, times(1)).updateMemberSizeMetrics(eq("group-1"), eq(1), eq(Group.GroupType.CLASSIC.toString()), eq(false));

        // Verify the metrics.
        verifyMetrics(
            1, // Processed groups.
            0, // Skipped groups.
            0,  // Failed fetch requests.
            0, // Failed list offsets requests.
            1, // Emit consumer lag invocations.
            Map.of(
                // Verify the consumer lag store.
                new ConsumerLagStore.MemberTopicPartition(
                    "group-1",
                    Optional.empty(),
                    "member",
                    "client",
                    GroupProtocol.CLASSIC.toString(),
                    topic0Partition0
                ), 10000L
            )
        );
    }

    /**
     * Offset fetches that throw, here for classic group-0 and consumer group-2, must be counted as
     * failed fetch requests while group-1's lag is still stored.
     */
    @Test
    public void testFetchOffsetsHandlerErrorShouldSkipGroup() {
        // Same member is placed in group-0 and group-1; since group-0's fetch throws, the only
        // stored entry for member-0 is the one under group-1.
        DescribeGroupsResponseData.DescribedGroupMember member0 = createClassicMember(
            "member-0", "client-0", null, List.of(topic0Partition0)
        );
        // Consumer-protocol member assigned topic-0 partition 0; its byte argument of 1 lines up
        // with the false final flag expected in the group-2 size metric below.
        ConsumerGroupDescribeResponseData.Member member1 = createConsumerMember(
            "member-1", "client-1", null, (byte) 1, Map.of("topic-0", List.of(0))
        );

        DescribeGroupsResponseData.DescribedGroup group0 = createClassicGroup(
            "group-0", GroupState.STABLE.toString(), member0
        );
        DescribeGroupsResponseData.DescribedGroup group1 = createClassicGroup(
            "group-1", GroupState.STABLE.toString(), member0
        );
        ConsumerGroupDescribeResponseData.DescribedGroup group2 = createConsumerGroup(
            "group-2", GroupState.STABLE.toString(), member1
        );

        // Mock the list groups response.
        Mockito.when(mockGroupMetadataClient.listGroups(
                any(ListGroupsRequestData.class)
            )
        ).thenReturn(
            CompletableFuture.completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(
                        List.of(
                            createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.STABLE.toString()),
                            createListedGroup("group-1", Group.GroupType.CLASSIC, GroupState.STABLE.toString()),
                            createListedGroup("group-2", Group.GroupType.CONSUMER, GroupState.STABLE.toString())
                        )
                    )
            )
        );

        // Mock the describe classic group response.
        Mockito.when(mockGroupMetadataClient.classicGroupDescribe(any())
        ).thenReturn(CompletableFuture.completedFuture(List.of(
                group0,
                group1
            ))
        );

        // Mock the describe consumer group response.
        Mockito.when(mockGroupMetadataClient.consumerGroupDescribe(any())
        ).thenReturn(CompletableFuture.completedFuture(List.of(
                group2
            ))
        );

        // Mock the fetch offsets response for valid group.
        Mockito.when(mockGroupMetadataClient.fetchAllOffsets("group-1")
        ).thenReturn(createFetchOffsetsResponse(List.of(topic0Partition0), 25000L - 10000, 0L));

        // Mock the fetch offsets response for the first group with exception.
        Mockito.when(mockGroupMetadataClient.fetchAllOffsets("group-0")
        ).thenThrow(Errors.COORDINATOR_NOT_AVAILABLE.exception());

        // thenThrow raises the exception at call time rather than returning a failed future, so
        // the calculator must catch errors thrown by fetchAllOffsets itself.
        Mockito.when(mockGroupMetadataClient.fetchAllOffsets("group-2")
        ).thenThrow(Errors.COORDINATOR_NOT_AVAILABLE.exception());

        // Mock the list latest offsets response.
        Mockito.when(mockPartitionMetadataClient.listLatestOffsets(any())
        ).thenReturn(createLatestOffsetsMap(List.of(topic0Partition0), 25000L, 0L));

        // The first invocation.
        calculator.emitConsumerLag();

        // Verify the group metadata client calls on the first invocation.
        verify(mockGroupMetadataClient, times(1)).listGroups(any(ListGroupsRequestData.class));
        // Both describe methods are called once, so groups of each type are described in one batch
        // rather than one request per group.
        verify(mockGroupMetadataClient, times(1)).classicGroupDescribe(any());
        verify(mockGroupMetadataClient, times(1)).consumerGroupDescribe(any());
        // All three groups reach fetchAllOffsets even though two of them throw, so one failure
        // does not stop the pass over the remaining groups.
        verify(mockGroupMetadataClient, times(3)).fetchAllOffsets(any());

        // Verify the group has been updated.
        verify(mockConsumerLagMetrics, times(1)).updateMemberSizeMetrics(eq("group-0"), eq(1), eq(Group.GroupType.CLASSIC.toString()), eq(false));
        verify(mockConsumerLagMetrics, times(1)).updateMemberSizeMetrics(eq("group-1"), eq(1), eq(Group.GroupType.CLASSIC.toString()), eq(false));
        // The consumer group's size metric is reported despite its failed fetch, and the expected
        // failed-fetch count of 2 covers group-0 and group-2.
        verify(mockConsumerLagMetrics, times(1)).updateMemberSizeMetrics(eq("group-2"), eq(1), eq(Group.GroupType.CONSUMER.toString()), eq(false));

        // Verify the metrics.
        verifyMetrics(
            1, // Processed groups.
            0, // Skipped groups.
            2,  // Failed fetch requests.
            0, // Failed list offsets requests.
            1, // Emit consumer lag invocations.
            Map.of(
                // Verify the consumer lag store.
                new ConsumerLagStore.MemberTopicPartition(
                    "group-1",
                    Optional.empty(),
                    "member-0",
                    "client-0",
                    GroupProtocol.CLASSIC.toString(),
                    topic0Partition0
                ), 10000L
            )
        );
    }

    /**
     * Offset fetches that complete normally but carry a group-level error code must not yield lag
     * entries; only group-1, with a clean response, appears in the expected store.
     */
    @Test
    public void testFetchOffsetsResponseErrorShouldSkipGroup() {
        DescribeGroupsResponseData.DescribedGroupMember member0 = createClassicMember(
            "member-0", "client-0", null, List.of(topic0Partition0)
        );
        // Each group uses its own partition (0, 1 and 2), so a stray lag entry for group-0 or
        // group-2 would appear as an extra key in the store.
        DescribeGroupsResponseData.DescribedGroupMember member1 = createClassicMember(
            "member-1", "client-1", null, List.of(topic0Partition1)
        );
        // Built with byte argument 0; the group-2 size metric below is expected with a true final
        // flag, unlike consumer members built with 1 elsewhere in this class.
        ConsumerGroupDescribeResponseData.Member member2 = createConsumerMember(
            "member-2", "client-2", null, (byte) 0, Map.of("topic-0", List.of(2))
        );

        DescribeGroupsResponseData.DescribedGroup group0 = createClassicGroup(
            "group-0", GroupState.STABLE.toString(), member0
        );
        DescribeGroupsResponseData.DescribedGroup group1 = createClassicGroup(
            "group-1", GroupState.STABLE.toString(), member1
        );
        ConsumerGroupDescribeResponseData.DescribedGroup group2 = createConsumerGroup(
            "group-2", GroupState.STABLE.toString(), member2
        );

        // Mock the list groups response.
        Mockito.when(mockGroupMetadataClient.listGroups(
                any(ListGroupsRequestData.class)
            )
        ).thenReturn(
            CompletableFuture.completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(
                        List.of(
                            createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.STABLE.toString()),
                            createListedGroup("group-1", Group.GroupType.CLASSIC, GroupState.STABLE.toString()),
                            createListedGroup("group-2", Group.GroupType.CONSUMER, GroupState.STABLE.toString())
                        )
                    )
            )
        );

        // Mock the describe classic group response.
        Mockito.when(mockGroupMetadataClient.classicGroupDescribe(any())
        ).thenReturn(CompletableFuture.completedFuture(List.of(
                group0,
                group1
            ))
        );

        // Mock the describe consumer group response.
        Mockito.when(mockGroupMetadataClient.consumerGroupDescribe(any())
        ).thenReturn(CompletableFuture.completedFuture(List.of(
                group2
            ))
        );

        // Mock the fetch offsets responses, with errors for group-0 and group-2.
        Mockito.when(mockGroupMetadataClient.fetchAllOffsets("group-0")
        ).thenReturn(
            CompletableFuture.completedFuture(
                new OffsetFetchResponseData.OffsetFetchResponseGroup()
                    .setTopics(List.of())
                    .setErrorCode(Errors.COORDINATOR_LOAD_IN_PROGRESS.code())
            )
        );
        // Only group-1 gets a clean response: committed 15000 against latest 25000 on partition 1
        // gives the single expected lag of 10000.
        Mockito.when(mockGroupMetadataClient.fetchAllOffsets("group-1")
        ).thenReturn(createFetchOffsetsResponse(List.of(topic0Partition1), 25000L - 10000, 0L));
        // An empty topic list plus an error code; the expected store has no entry for group-2, and
        // the asserted failed-fetch count below is 1 across the two error-coded responses.
        Mockito.when(mockGroupMetadataClient.fetchAllOffsets("group-2")
        ).thenReturn(
            CompletableFuture.completedFuture(
                new OffsetFetchResponseData.OffsetFetchResponseGroup()
                    .setTopics(List.of())
                    .setErrorCode(Errors.NOT_COORDINATOR.code())
            )
        );

        // Mock the list latest offsets response.
        Mockito.when(mockPartitionMetadataClient.listLatestOffsets(any())
        ).thenReturn(createLatestOffsetsMap(List.of(
            topic0Partition0,
            topic0Partition1,
            topic0Partition2
        ), 25000L, 0L));

        // The first invocation.
        calculator.emitConsumerLag();

        // Verify the group metadata client calls on the first invocation.
        verify(mockGroupMetadataClient, times(1)).listGroups(any(ListGroupsRequestData.class));
        verify(mockGroupMetadataClient, times(1)).classicGroupDescribe(any());
        verify(mockGroupMetadataClient, times(1)).consumerGroupDescribe(any());
        // Three fetches again: an error code in one group's response does not stop the calculator
        // fetching for every other stable group.
        verify(mockGroupMetadataClient, times(3)).fetchAllOffsets(any());

        // Verify the group has been updated.
        verify(mockConsumerLagMetrics, times(1)).updateMemberSizeMetrics(eq("group-0"), eq(1), eq(Group.GroupType.CLASSIC.toString()), eq(false));
        verify(mockConsumerLagMetrics, times(1)).updateMemberSizeMetrics(eq("group-1"), eq(1), eq(Group.GroupType.CLASSIC.toString()), eq(false));
        // True final flag for group-2, matching its only member being built with byte argument 0.
        verify(mockConsumerLagMetrics, times(1)).updateMemberSizeMetrics(eq("group-2"), eq(1), eq(Group.GroupType.CONSUMER.toString()), eq(true));

        // Verify the metrics.
        verifyMetrics(
            1, // Processed groups.
            0, // Skipped groups.
            1,  // Failed fetch requests.
            0, // Failed list offsets requests.
            1, // Emit consumer lag invocations.
            Map.of(
                // Verify the consumer lag store.
                new ConsumerLagStore.MemberTopicPartition(
                    "group-1",
                    Optional.empty(),
                    "member-1",
                    "client-1",
                    GroupProtocol.CLASSIC.toString(),
                    topic0Partition1
                ), 10000L
            )
        );
    }

    /**
     * Groups listed as PREPARING_REBALANCE, RECONCILING or ASSIGNING must be described and have
     * member sizes reported but no offsets fetched; only the two STABLE groups produce lag.
     */
    @Test
    public void testOnlyFetchOffsetsForStableGroups() {
        // Create classic group members.
        DescribeGroupsResponseData.DescribedGroupMember member0 = createClassicMember(
            "member-0", "client-0", null, List.of(topic0Partition0)
        );

        // Create consumer group members.
        ConsumerGroupDescribeResponseData.Member member1 = createConsumerMember(
            "member-1", "client-1", null, (byte) 1, Map.of("topic-0", List.of(1))
        );
        // Second consumer member, built with byte argument 0, is added only to group-4, giving it
        // two members and the one true flag verified in this test.
        ConsumerGroupDescribeResponseData.Member member2 = createConsumerMember(
            "member-2", "client-2", null, (byte) 0, Map.of("topic-0", List.of(0))
        );

        // Group-0 reuses member0 from group-1, so the expected store must hold member-0 under
        // group-1 alone, proving the rebalancing group produced no entry.
        DescribeGroupsResponseData.DescribedGroup group1 = createClassicGroup("group-1", GroupState.STABLE.toString(), member0);
        ConsumerGroupDescribeResponseData.DescribedGroup group2 = createConsumerGroup("group-2", GroupState.STABLE.toString(), member1);
        DescribeGroupsResponseData.DescribedGroup group0 = createClassicGroup("group-0", GroupState.PREPARING_REBALANCE.toString(), member0);
        ConsumerGroupDescribeResponseData.DescribedGroup group3 = createConsumerGroup("group-3", GroupState.RECONCILING.toString(), member1);
        // Group-4 holds both consumer members, so its size metric expects 2; listGroups below
        // answers a first call with all five groups and any later call with an empty list.
        ConsumerGroupDescribeResponseData.DescribedGroup group4 = createConsumerGroup("group-4", GroupState.ASSIGNING.toString(), member1, member2);

        // Mock the list groups response.
        Mockito.when(mockGroupMetadataClient.listGroups(
                any(ListGroupsRequestData.class)
            )
        ).thenReturn(
            CompletableFuture.completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(
                        List.of(
                            createListedGroup("group-0", Group.GroupType.CLASSIC, GroupState.PREPARING_REBALANCE.toString()),
                            createListedGroup("group-1", Group.GroupType.CLASSIC, GroupState.STABLE.toString()),
                            createListedGroup("group-2", Group.GroupType.CONSUMER, GroupState.STABLE.toString()),
                            createListedGroup("group-3", Group.GroupType.CONSUMER, GroupState.RECONCILING.toString()),
                            createListedGroup("group-4", Group.GroupType.CONSUMER, GroupState.ASSIGNING.toString())
                        )
                    )
            )
        ).thenReturn(
            CompletableFuture.completedFuture(
                new ListGroupsResponseData()
                    .setErrorCode(Errors.NONE.code())
                    .setGroups(List.of())
            )
        );

        // Mock the describe classic group response.
        Mockito.when(mockGroupMetadataClient.classicGroupDescribe(any())
        ).thenReturn(CompletableFuture.completedFuture(List.of(
                group0, // Preparing rebalance state - should be filtered out.
                group1
            ))
        );

        // Mock the describe consumer group response.
        Mockito.when(mockGroupMetadataClient.consumerGroupDescribe(any())
        ).thenReturn(CompletableFuture.completedFuture(List.of(
                group2, // Stable state - should be processed.
                group3, // Reconciling state - should be filtered out.
                group4  // Assigning state - should be filtered out.
            ))
        );

        // Mock the fetch offsets response for stable groups.
        Mockito.when(mockGroupMetadataClient.fetchAllOffsets("group-1")
        ).thenReturn(createFetchOffsetsResponse(List.of(topic0Partition0), 25000L - 10000, 0L));

        // Group-2 committed 20000 against a latest 25000, giving an expected lag of 5000 that
        // cannot be confused with group-1's 10000.
        Mockito.when(mockGroupMetadataClient.fetchAllOffsets("group-2")
        ).thenReturn(createFetchOffsetsResponse(List.of(topic0Partition1), 25000L - 5000, 0L));

        // Mock the list latest offsets response.
        List<TopicPartition> topicPartitions = List.of(topic0Partition0, topic0Partition1);
        // The latest-offsets map covers only partitions 0 and 1, the partitions of the two STABLE
        // groups; filtered groups need no latest offsets.
        Mockito.when(mockPartitionMetadataClient.listLatestOffsets(any())
        ).thenReturn(createLatestOffsetsMap(topicPartitions, 25000L, 0L));

        // The first invocation.
        calculator.emitConsumerLag();

        // Verify the group metadata client calls on the first invocation.
        verify(mockGroupMetadataClient, times(1)).listGroups(any(ListGroupsRequestData.class));
        verify(mockGroupMetadataClient, times(1)).classicGroupDescribe(any());
        verify(mockGroupMetadataClient, times(1)).consumerGroupDescribe(any());
        // Two fetches, one per STABLE group: group-0, group-3 and group-4 are filtered by state
        // before the offset fetch.
        verify(mockGroupMetadataClient, times(2)).fetchAllOffsets(any());

        // Verify the group has been updated.
        verify(mockConsumerLagMetrics, times(1)).updateMemberSizeMetrics(eq("group-0"), eq(1), eq(Group.GroupType.CLASSIC.toString()), eq(false));
        verify(mockConsumerLagMetrics, times(1)).updateMemberSizeMetrics(eq("group-1"), eq(1), eq(Group.GroupType.CLASSIC.toString()), eq(false));
        verify(mockConsumerLagMetrics, times(1)).updateMemberSizeMetrics(eq("group-2"), eq(1), eq(Group.GroupType.CONSUMER.toString()), eq(false));
        // Group-3 is skipped by state yet still reports one member and a false flag, the same as
        // stable group-2 which shares its member.
        verify(mockConsumerLagMetrics, times(1)).updateMemberSizeMetrics(eq("group-3"), eq(1), eq(Group.GroupType.CONSUMER.toString()), eq(false));
        // Group-4 reports two members and a true flag although it is skipped; the expected skipped
        // count of 3 covers group-0, group-3 and group-4.
        verify(mockConsumerLagMetrics, times(1)).updateMemberSizeMetrics(eq("group-4"), eq(2), eq(Group.GroupType.CONSUMER.toString()), eq(true));

        // Verify the metrics.
        verifyMetrics(
            2, // Processed groups.
            3, // Skipped groups (group-0 and group-3 and group-4).
            0,  // Failed fetch requests.
            0, // Failed list offsets requests.
            2, // Emit consumer lag invocations.
            Map.of(
                // Verify the consumer lag store.
                new ConsumerLagStore.MemberTopicPartition(
                    "group-1",
                    Optional.empty(),
                    "member-0",
                    "client-0",
                    GroupProtocol.CLASSIC.toString(),
                    topic0Partition0
                ), 10000L,
                new ConsumerLagStore.MemberTopicPartition(
                    "group-2",
                    Optional.empty(),
                    "member-1",
                    "client-1",
                    GroupProtocol.CONSUMER.toString(),
                    topic0Partition1
                ), 5000L
            )
        );
    }

}
