/*
 * Exercises the coordinator's offset-commit path for simple, classic, consumer and transactional
 * commits, and checks both the response and the list of coordinator records each call produces.
 * Each test builds a fresh OffsetMetadataManagerTestContext and may set up a group and member
 * through its groupMetadataManager. It then calls commitOffset or commitTransactionalOffset
 * several times on that same context, so each later call sees the state the earlier ones left. The
 * common sequence is: a first commit writes one record, an identical repeat writes none, and a
 * change of leader epoch or metadata writes again; once the context clock passes the offsets
 * refresh interval, an identical commit writes a record with the new time. The dedup tests send
 * several entries for one partition in a single request and expect only the last of them to become
 * a record, while static helpers at the end build the fixed request and its matching expected
 * record.
 */
package org.apache.kafka.coordinator.group;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;
import java.util.stream.Stream;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.JoinGroupRequestData;
import org.apache.kafka.common.message.OffsetCommitRequestData;
import org.apache.kafka.common.message.OffsetCommitResponseData;
import org.apache.kafka.common.message.TxnOffsetCommitRequestData;
import org.apache.kafka.common.message.TxnOffsetCommitResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.coordinator.common.runtime.CoordinatorRecord;
import org.apache.kafka.coordinator.common.runtime.CoordinatorResult;
import org.apache.kafka.coordinator.group.OffsetMetadataManagerTest.OffsetMetadataManagerTestContext;
import org.apache.kafka.coordinator.group.classic.ClassicGroup;
import org.apache.kafka.coordinator.group.classic.ClassicGroupMember;
import org.apache.kafka.coordinator.group.classic.ClassicGroupState;
import org.apache.kafka.coordinator.group.modern.consumer.ConsumerGroup;
import org.apache.kafka.coordinator.group.modern.consumer.ConsumerGroupMember;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;
import org.mockito.Mockito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

/*
 * Confluent extensions of the OffsetMetadataManagerTest.
 */
public class ConfluentOffsetMetadataManagerTest {
    /**
     * Supplies two topic ids to the parameterized tests, Uuid.ZERO_UUID and a fresh random id, so
     * each of those tests runs twice and checks that the id given in the request is echoed on the
     * response topic and carried into the OffsetAndMetadata of the record.
     */
    private static Stream<Uuid> uuids() {
        return Stream.of(Uuid.ZERO_UUID, Uuid.randomUuid());
    }

    /**
     * Commits with a null member id and generation -1, the isSimpleGroup form of the helper, to a
     * group that does not exist beforehand. The steps share one context and must run in this
     * order, because each duplicate check compares against the offset left by the step before it.
     */
    @ParameterizedTest
    @MethodSource("uuids")
    public void testSimpleGroupOffsetCommit(Uuid topicId) {
        OffsetMetadataManagerTestContext context = new OffsetMetadataManagerTestContext.Builder().build();

        // Verify the initial offset commit.
        CoordinatorResult<OffsetCommitResponseData, CoordinatorRecord> result = context.commitOffset(
            buildOffsetCommitRequest(true, topicId)
        );

        // Built once and reused for every step below: each commit in this test is for partition 0
        // of "bar" and is expected to succeed with Errors.NONE, whether or not it writes a record.
        OffsetCommitResponseData expectedResponse = new OffsetCommitResponseData()
            .setTopics(List.of(
                new OffsetCommitResponseData.OffsetCommitResponseTopic()
                    .setName("bar")
                .setTopicId(topicId)
                    .setPartitions(List.of(
                        new OffsetCommitResponseData.OffsetCommitResponsePartition()
                            .setPartitionIndex(0)
                            .setErrorCode(Errors.NONE.code())
                    ))
            ));

        assertEquals(expectedResponse, result.response());
        // The expected record holds offset 100, no leader epoch (the request sent -1, which the
        // record helper maps to an empty OptionalInt) and the current context clock as its commit
        // time; the request's null metadata is expected as the "" that the two-argument record
        // helper fills in.
        assertEquals(buildOffsetCommitRecord(topicId, context.time.milliseconds()), result.records());

        // Verify that the group was created.
        ClassicGroup group = context.groupMetadataManager.getOrMaybeCreateClassicGroup(
            "foo",
            false
        );
        // The lookup passes false as its second argument, where the set-up calls in the other
        // tests pass true, so a non-null result here must come from the group the first commit
        // made.
        assertNotNull(group);
        assertEquals("foo", group.groupId());

        // Verify that a new commit with the same offset, leader epoch and metadata is ignored.
        result = context.commitOffset(
            buildOffsetCommitRequest(true, topicId)
        );

        assertEquals(expectedResponse, result.response());
        // Offset 100, epoch -1 and null metadata match what the first commit wrote and the clock
        // has not moved, so the response is still a success but the record list is empty.
        assertEquals(List.of(), result.records());

        // Verify that a new commit with a different leader epoch is accepted.
        result = context.commitOffset(
            buildOffsetCommitRequest(true, topicId, 1, null)
        );

        assertEquals(expectedResponse, result.response());
        // Only the leader epoch changed, from -1 to 1; the record now holds OptionalInt.of(1) and
        // still "" for the null metadata, and its time is the same clock reading since nothing
        // slept.
        assertEquals(buildOffsetCommitRecord(topicId, context.time.milliseconds(), 1, ""), result.records());

        // Verify that a new commit with a different metadata is accepted.
        result = context.commitOffset(
            buildOffsetCommitRequest(true, topicId, 1, "metadata")
        );

        assertEquals(expectedResponse, result.response());
        // Epoch stays 1 while metadata goes from null to "metadata"; that change alone is enough
        // for a new record.
        assertEquals(buildOffsetCommitRecord(topicId, context.time.milliseconds(), 1, "metadata"), result.records());

        // Advance time by the refresh interval.
        context.sleep(context.config().confluentConfig().groupCoordinatorOffsetsRefreshIntervalMs() + 1);

        // Verify that a commit is generated to update the commit time.
        result = context.commitOffset(
            buildOffsetCommitRequest(true, topicId, 1, "metadata")
        );

        // The sleep above moved the clock by the refresh interval plus 1 ms; with interval R, an
        // identical commit made R + 1 ms after the previous one is no longer dropped, and its
        // record differs from the one before only in commit time.
        assertEquals(expectedResponse, result.response());
        assertEquals(buildOffsetCommitRecord(topicId, context.time.milliseconds(), 1, "metadata"), result.records());
    }

    /**
     * Same sequence as the simple-group test, but through a classic group that already has one
     * member and sits in generation 1, so the commits carry member id "member" and generation 1 as
     * the non-simple helper form sets them.
     */
    @Test
    public void testClassicGroupOffsetCommit() {
        OffsetMetadataManagerTestContext context = new OffsetMetadataManagerTestContext.Builder().build();

        // Add member.
        ClassicGroup group = context.groupMetadataManager.getOrMaybeCreateClassicGroup(
            "foo",
            true
        );
        // The timeout given as refresh interval plus 2 ms is one millisecond longer than the
        // refresh interval plus 1 ms that this test later sleeps.
        group.add(new ClassicGroupMember(
            "member",
            Optional.of("new-instance-id"),
            "client-id",
            "host",
            5000,
            (int) (context.config().confluentConfig().groupCoordinatorOffsetsRefreshIntervalMs() + 2),
            "consumer",
            new JoinGroupRequestData.JoinGroupRequestProtocolCollection(
                List.of(new JoinGroupRequestData.JoinGroupRequestProtocol()
                    .setName("range")
                    .setMetadata(new byte[0])
                ).iterator()
            )
        ));

        // The group is moved to PREPARING_REBALANCE before initNextGeneration, which the assert
        // below shows leaves the generation at 1, the same value buildOffsetCommitRequest sends
        // for non-simple groups.
        group.transitionTo(ClassicGroupState.PREPARING_REBALANCE);
        group.initNextGeneration();
        assertEquals(1, group.generationId());

        // Leaves the group STABLE before any commit is sent.
        group.transitionTo(ClassicGroupState.STABLE);

        // Verify the initial offset commit.
        CoordinatorResult<OffsetCommitResponseData, CoordinatorRecord> result = context.commitOffset(
            buildOffsetCommitRequest(Uuid.ZERO_UUID)
        );

        // Unlike the parameterized tests, no topic id is set on the expected topic; every request
        // in this test uses Uuid.ZERO_UUID.
        OffsetCommitResponseData expectedResponse = new OffsetCommitResponseData()
            .setTopics(List.of(
                new OffsetCommitResponseData.OffsetCommitResponseTopic()
                    .setName("bar")
                    .setPartitions(List.of(
                        new OffsetCommitResponseData.OffsetCommitResponsePartition()
                            .setPartitionIndex(0)
                            .setErrorCode(Errors.NONE.code())
                    ))
            ));

        assertEquals(expectedResponse, result.response());
        // buildOffsetCommitRequest(Uuid.ZERO_UUID) is the non-simple form, so this first commit is
        // made as "member" at generation 1 with epoch -1 and null metadata.
        assertEquals(buildOffsetCommitRecord(Uuid.ZERO_UUID, context.time.milliseconds()), result.records());

        // Verify that a new commit with the same offset, leader epoch and metadata is ignored.
        result = context.commitOffset(
            buildOffsetCommitRequest(Uuid.ZERO_UUID)
        );

        assertEquals(expectedResponse, result.response());
        // Repeating that exact commit without moving the clock yields a success response and no
        // records.
        assertEquals(List.of(), result.records());

        // Verify that a new commit with a different leader epoch is accepted.
        result = context.commitOffset(
            buildOffsetCommitRequest(false, Uuid.ZERO_UUID, 1, null)
        );

        assertEquals(expectedResponse, result.response());
        // From here the four-argument helper is called with false, keeping the member id and
        // generation of the earlier steps while the leader epoch becomes 1.
        assertEquals(buildOffsetCommitRecord(Uuid.ZERO_UUID, context.time.milliseconds(), 1, ""), result.records());

        // Verify that a new commit with a different metadata is accepted.
        result = context.commitOffset(
            buildOffsetCommitRequest(false, Uuid.ZERO_UUID, 1, "metadata")
        );

        assertEquals(expectedResponse, result.response());
        assertEquals(
            buildOffsetCommitRecord(Uuid.ZERO_UUID, context.time.milliseconds(), 1, "metadata"),
            result.records()
        );

        // Advance time by the refresh interval.
        context.sleep(context.config().confluentConfig().groupCoordinatorOffsetsRefreshIntervalMs() + 1);

        // Verify that a commit is generated to update the commit time.
        result = context.commitOffset(
            buildOffsetCommitRequest(false, Uuid.ZERO_UUID, 1, "metadata")
        );

        // After sleeping the refresh interval plus 1 ms, the unchanged commit (epoch 1,
        // "metadata") writes one record whose only difference from the previous one is the later
        // commit time.
        assertEquals(expectedResponse, result.response());
        assertEquals(
            buildOffsetCommitRecord(Uuid.ZERO_UUID, context.time.milliseconds(), 1, "metadata"),
            result.records()
        );

    }

    /**
     * Runs the same five-step sequence against a consumer group whose single member is at epoch 1,
     * matching the generation-or-epoch value 1 that the non-simple request helper sends.
     */
    @ParameterizedTest
    @MethodSource("uuids")
    public void testConsumerGroupOffsetCommit(Uuid topicId) {
        OffsetMetadataManagerTestContext context = new OffsetMetadataManagerTestContext.Builder().build();

        // Called with true to set the group up before the first commit; the member added next is
        // the one all requests in this test name.
        ConsumerGroup group = context.groupMetadataManager.getOrMaybeCreatePersistedConsumerGroup(
            "foo",
            true
        );
        // Previous epoch 0 and current epoch 1; the requests' GenerationIdOrMemberEpoch of 1
        // equals this member epoch.
        group.updateMember(new ConsumerGroupMember.Builder("member")
            .setMemberEpoch(1)
            .setPreviousMemberEpoch(0)
            .build());

        // Verify the initial offset commit.
        CoordinatorResult<OffsetCommitResponseData, CoordinatorRecord> result = context.commitOffset(
            buildOffsetCommitRequest(topicId)
        );

        OffsetCommitResponseData expectedResponse = new OffsetCommitResponseData()
            .setTopics(List.of(
                new OffsetCommitResponseData.OffsetCommitResponseTopic()
                    .setName("bar")
                    .setTopicId(topicId)
                    .setPartitions(List.of(
                        new OffsetCommitResponseData.OffsetCommitResponsePartition()
                            .setPartitionIndex(0)
                            .setErrorCode(Errors.NONE.code())
                    ))
            ));

        assertEquals(expectedResponse, result.response());
        assertEquals(buildOffsetCommitRecord(topicId, context.time.milliseconds()), result.records());

        // Verify that a new commit with the same offset, leader epoch and metadata is ignored.
        result = context.commitOffset(
            buildOffsetCommitRequest(topicId)
        );

        assertEquals(expectedResponse, result.response());
        // The repeat writes nothing, as for simple and classic groups, with the member-scoped
        // request.
        assertEquals(List.of(), result.records());

        // Verify that a new commit with a different leader epoch is accepted.
        result = context.commitOffset(
            buildOffsetCommitRequest(false, topicId, 1, null)
        );

        assertEquals(expectedResponse, result.response());
        assertEquals(buildOffsetCommitRecord(topicId, context.time.milliseconds(), 1, ""), result.records());

        // Verify that a new commit with a different metadata is accepted.
        result = context.commitOffset(
            buildOffsetCommitRequest(false, topicId, 1, "metadata")
        );

        assertEquals(expectedResponse, result.response());
        assertEquals(buildOffsetCommitRecord(topicId, context.time.milliseconds(), 1, "metadata"), result.records());

        // Advance time by the refresh interval.
        context.sleep(context.config().confluentConfig().groupCoordinatorOffsetsRefreshIntervalMs() + 1);

        // Verify that a commit is generated to update the commit time.
        result = context.commitOffset(
            buildOffsetCommitRequest(false, topicId, 1, "metadata")
        );

        assertEquals(expectedResponse, result.response());
        assertEquals(
            buildOffsetCommitRecord(topicId, context.time.milliseconds(), 1, "metadata"),
            result.records()
        );
    }

    /**
     * Checks how a pending transactional offset for the same partition affects duplicate detection
     * for a later regular commit. The set-up matches the consumer-group test: group "foo" with
     * member "member" at epoch 1.
     */
    @ParameterizedTest
    @MethodSource("uuids")
    public void testConsumerGroupOffsetCommitWithPendingTxnOffset(Uuid topicId) {
        OffsetMetadataManagerTestContext context = new OffsetMetadataManagerTestContext.Builder().build();

        ConsumerGroup group = context.groupMetadataManager.getOrMaybeCreatePersistedConsumerGroup(
            "foo",
            true
        );
        // The transactional commit below uses the same member id and epoch 1 as this member.
        group.updateMember(new ConsumerGroupMember.Builder("member")
            .setMemberEpoch(1)
            .setPreviousMemberEpoch(0)
            .build());

        // Verify the initial offset commit.
        CoordinatorResult<OffsetCommitResponseData, CoordinatorRecord> result = context.commitOffset(
            buildOffsetCommitRequest(topicId)
        );

        OffsetCommitResponseData expectedResponse = new OffsetCommitResponseData()
            .setTopics(List.of(
                new OffsetCommitResponseData.OffsetCommitResponseTopic()
                    .setName("bar")
                    .setTopicId(topicId)
                    .setPartitions(List.of(
                        new OffsetCommitResponseData.OffsetCommitResponsePartition()
                            .setPartitionIndex(0)
                            .setErrorCode(Errors.NONE.code())
                    ))
            ));

        // After this first regular commit, partition 0 of "bar" holds offset 100 with no epoch and
        // the "" metadata of the record helper.
        assertEquals(expectedResponse, result.response());
        assertEquals(buildOffsetCommitRecord(topicId, context.time.milliseconds()), result.records());

        // Add pending transactional offset commit.
        context.commitTransactionalOffset(
            new TxnOffsetCommitRequestData()
                .setGroupId("foo")
                .setMemberId("member")
                .setGenerationIdOrMemberEpoch(1)
                .setTopics(List.of(
                    new TxnOffsetCommitRequestData.TxnOffsetCommitRequestTopic()
                        .setName("bar")
                        .setPartitions(List.of(
                            new TxnOffsetCommitRequestData.TxnOffsetCommitRequestPartition()
                                .setPartitionIndex(0)
                                .setCommittedOffset(100L)
                                .setCommittedLeaderEpoch(10)
                                .setCommittedMetadata("metadata")
                        ))
                ))
        );

        // Verify that the pending transactional offset is taken into account.
        result = context.commitOffset(
            buildOffsetCommitRequest(topicId)
        );

        // This regular commit is identical to the first, yet a record is written again; the only
        // thing done in between is the transactional commit of offset 100 with epoch 10 and
        // "metadata", which nothing in this test completes. So the pending transactional entry,
        // and not only the last regular offset, decides whether a commit counts as a repeat.
        assertEquals(expectedResponse, result.response());
        assertEquals(buildOffsetCommitRecord(topicId, context.time.milliseconds()), result.records());

        // Verify that a new commit with the same offset, leader epoch and metadata is ignored.
        result = context.commitOffset(
            buildOffsetCommitRequest(topicId)
        );

        assertEquals(expectedResponse, result.response());
        // A third identical commit made right after the second, with no clock change, writes no
        // record.
        assertEquals(List.of(), result.records());
    }

    /**
     * Sends one classic-group request with four entries for partition 0 of topic1 and one for
     * partition 0 of topic2, then checks that every entry gets a response while only the last
     * entry for each partition becomes a record.
     */
    @Test
    public void testClassicGroupOffsetCommitDedup() {
        String groupId = "foo";
        String topicName1 = "topic1";
        String topicName2 = "topic2";

        OffsetMetadataManagerTestContext context = new OffsetMetadataManagerTestContext.Builder().build();

        // Add member.
        ClassicGroup group = context.groupMetadataManager.getOrMaybeCreateClassicGroup(
                groupId,
                true
        );
        // Same member and generation set-up as testClassicGroupOffsetCommit; the request below
        // uses member "member" and generation 1 to match it.
        group.add(new ClassicGroupMember(
                "member",
                Optional.of("new-instance-id"),
                "client-id",
                "host",
                5000,
                (int) (context.config().confluentConfig().groupCoordinatorOffsetsRefreshIntervalMs() + 2),
                "consumer",
                new JoinGroupRequestData.JoinGroupRequestProtocolCollection(
                        List.of(new JoinGroupRequestData.JoinGroupRequestProtocol()
                                .setName("range")
                                .setMetadata(new byte[0])
                        ).iterator()
                )
        ));
        group.transitionTo(ClassicGroupState.PREPARING_REBALANCE);
        group.initNextGeneration();
        assertEquals(1, group.generationId());
        group.transitionTo(ClassicGroupState.STABLE);

        // Verify that multiple commits to the same partition are squashed to the last commit block
        // in a single batch.
        ArrayList<OffsetCommitRequestData.OffsetCommitRequestPartition> topic1Partitions = new ArrayList<>();
        // Four entries, all for partition 0, at offsets 100, 101, 102 and 103 with the same epoch
        // and metadata, so they differ only in offset.
        for (var i = 0; i < 4; i++) {
            topic1Partitions.add(new OffsetCommitRequestData.OffsetCommitRequestPartition()
                    .setPartitionIndex(0)
                    .setCommittedOffset(100L + i)
                    .setCommittedLeaderEpoch(10)
                    .setCommittedMetadata("metadata")
            );
        }
        // topic2 carries a single entry at offset 200, giving two distinct partitions in all:
        // topic1-0 and topic2-0.
        OffsetCommitRequestData request = new OffsetCommitRequestData()
                .setGroupId(groupId)
                .setMemberId("member")
                .setGenerationIdOrMemberEpoch(1)
                .setTopics(List.of(
                        new OffsetCommitRequestData.OffsetCommitRequestTopic()
                                .setName(topicName1)
                                .setPartitions(topic1Partitions),
                        new OffsetCommitRequestData.OffsetCommitRequestTopic()
                                .setName(topicName2)
                                .setPartitions(List.of(
                                        new OffsetCommitRequestData.OffsetCommitRequestPartition()
                                                .setPartitionIndex(0)
                                                .setCommittedOffset(200L)
                                                .setCommittedLeaderEpoch(10)
                                                .setCommittedMetadata("metadata")
                                ))
                ));

        CoordinatorResult<OffsetCommitResponseData, CoordinatorRecord> result = context.commitOffset(request);

        // The response keeps one success entry per request entry, duplicates included: four
        // partition-0 entries for topic1 and one for topic2, five in all.
        OffsetCommitResponseData expectedResponse = new OffsetCommitResponseData()
                .setTopics(List.of(
                        new OffsetCommitResponseData.OffsetCommitResponseTopic()
                                .setName(topicName1)
                                .setPartitions(successResponsePartitions(4)),
                        new OffsetCommitResponseData.OffsetCommitResponseTopic()
                                .setName(topicName2)
                                .setPartitions(List.of(
                                        new OffsetCommitResponseData.OffsetCommitResponsePartition()
                                                .setPartitionIndex(0)
                                                .setErrorCode(Errors.NONE.code())
                                ))
                ));

        assertEquals(expectedResponse, result.response());
        // Five request entries collapse to two records: topic1-0 keeps only offset 103, the last
        // of 100 to 103, and topic2-0 keeps 200. The OffsetCommits metric is then verified to be
        // recorded once with 2.0, the record count, rather than 5.
        assertEquals(2, result.records().size());
        // Compared as sets because the test does not depend on the order of the two records; both
        // carry epoch 10, "metadata", the context time, an empty expire timestamp and
        // Uuid.ZERO_UUID, as neither request topic set an id.
        assertEquals(
                Set.of(
                        GroupCoordinatorRecordHelpers.newOffsetCommitRecord(
                                groupId,
                                topicName1,
                                0,
                                new OffsetAndMetadata(
                                        103L,
                                        OptionalInt.of(10),
                                        "metadata",
                                        context.time.milliseconds(),
                                        OptionalLong.empty(),
                                        Uuid.ZERO_UUID
                                )
                        ),
                        GroupCoordinatorRecordHelpers.newOffsetCommitRecord(
                                groupId,
                                topicName2,
                                0,
                                new OffsetAndMetadata(
                                        200L,
                                        OptionalInt.of(10),
                                        "metadata",
                                        context.time.milliseconds(),
                                        OptionalLong.empty(),
                                        Uuid.ZERO_UUID
                                )
                        )
                ),
                new HashSet<>(result.records())
        );

        // Check effects on the metrics.
        Mockito.verify(context.metrics, Mockito.times(1)).record(
                "OffsetCommits", 2.0
        );
    }

    /**
     * Consumer-group form of the dedup test, parameterized by the topic id, which is set on topic1
     * only.
     */
    @ParameterizedTest
    @MethodSource("uuids")
    public void testConsumerGroupOffsetCommitDedup(Uuid topicId) {
        String groupId = "group";
        String topicName1 = "topic1";
        String topicName2 = "topic2";

        OffsetMetadataManagerTestContext context = new OffsetMetadataManagerTestContext.Builder().build();

        // Add member.
        ConsumerGroup group = context.groupMetadataManager.getOrMaybeCreatePersistedConsumerGroup(
                groupId,
                true
        );
        // Member epoch 10 matches the GenerationIdOrMemberEpoch of 10 in the request built below,
        // instead of the epoch 1 used by the shared helpers.
        group.updateMember(new ConsumerGroupMember.Builder("member")
                .setMemberEpoch(10)
                .setPreviousMemberEpoch(10)
                .build());

        // Verify that multiple commits to the same partition are squashed to the last commit block
        // in a single batch.
        ArrayList<OffsetCommitRequestData.OffsetCommitRequestPartition> topic1Partitions = new ArrayList<>();
        // Offsets 100 to 103 for one partition; only 103 is expected in a record.
        for (var i = 0; i < 4; i++) {
            topic1Partitions.add(new OffsetCommitRequestData.OffsetCommitRequestPartition()
                    .setPartitionIndex(0)
                    .setCommittedOffset(100L + i)
                    .setCommittedLeaderEpoch(10)
                    .setCommittedMetadata("metadata")
            );
        }
        // Only topic1 gets the parameterized topicId; topic2's expected record carries
        // Uuid.ZERO_UUID.
        OffsetCommitRequestData request = new OffsetCommitRequestData()
                .setGroupId(groupId)
                .setMemberId("member")
                .setGenerationIdOrMemberEpoch(10)
                .setTopics(List.of(
                        new OffsetCommitRequestData.OffsetCommitRequestTopic()
                                .setName(topicName1)
                                .setTopicId(topicId)
                                .setPartitions(topic1Partitions),
                        new OffsetCommitRequestData.OffsetCommitRequestTopic()
                                .setName(topicName2)
                                .setPartitions(List.of(
                                        new OffsetCommitRequestData.OffsetCommitRequestPartition()
                                                .setPartitionIndex(0)
                                                .setCommittedOffset(200L)
                                                .setCommittedLeaderEpoch(10)
                                                .setCommittedMetadata("metadata")
                                ))
                ));

        CoordinatorResult<OffsetCommitResponseData, CoordinatorRecord> result = context.commitOffset(request);

        // Five success entries again, four for topic1, whose expected response topic echoes the
        // parameterized id, and one for topic2.
        OffsetCommitResponseData expectedResponse = new OffsetCommitResponseData()
                .setTopics(List.of(
                        new OffsetCommitResponseData.OffsetCommitResponseTopic()
                                .setName(topicName1)
                                .setTopicId(topicId)
                                .setPartitions(successResponsePartitions(4)),
                        new OffsetCommitResponseData.OffsetCommitResponseTopic()
                                .setName(topicName2)
                                .setPartitions(List.of(
                                        new OffsetCommitResponseData.OffsetCommitResponsePartition()
                                                .setPartitionIndex(0)
                                                .setErrorCode(Errors.NONE.code())
                                ))
                ));

        assertEquals(expectedResponse, result.response());
        assertEquals(2, result.records().size());
        // The topic1 record takes its topic id from the request, so in the random-id run it
        // differs from the topic2 record's Uuid.ZERO_UUID; the metric check below again expects a
        // single OffsetCommits sample of 2.0.
        assertEquals(
                Set.of(
                        GroupCoordinatorRecordHelpers.newOffsetCommitRecord(
                                groupId,
                                topicName1,
                                0,
                                new OffsetAndMetadata(
                                        103L,
                                        OptionalInt.of(10),
                                        "metadata",
                                        context.time.milliseconds(),
                                        OptionalLong.empty(),
                                        topicId
                                )
                        ),
                        GroupCoordinatorRecordHelpers.newOffsetCommitRecord(
                                groupId,
                                topicName2,
                                0,
                                new OffsetAndMetadata(
                                        200L,
                                        OptionalInt.of(10),
                                        "metadata",
                                        context.time.milliseconds(),
                                        OptionalLong.empty(),
                                        Uuid.ZERO_UUID
                                )
                        )
                ),
                new HashSet<>(result.records())
        );

        // Check effects on the metrics.
        Mockito.verify(context.metrics, Mockito.times(1)).record(
                "OffsetCommits", 2.0
        );
    }

    /**
     * Transactional version of the dedup check, run without setting up any group or member first;
     * the request carries generation -1 and a transactional id with producer id 1 and producer
     * epoch 0.
     */
    @Test
    public void testTransactionalOffsetCommitDedup() {
        String groupId = "foo";
        String topicName1 = "topic1";
        String topicName2 = "topic2";

        OffsetMetadataManagerTestContext context = new OffsetMetadataManagerTestContext.Builder().build();

        // Verify that multiple commits to the same partition are squashed to the last commit block
        // in a single batch.
        ArrayList<TxnOffsetCommitRequestData.TxnOffsetCommitRequestPartition> topic1Partitions = new ArrayList<>();
        // Four transactional entries for partition 0 of topic1 at offsets 100 through 103.
        for (var i = 0; i < 4; i++) {
            topic1Partitions.add(new TxnOffsetCommitRequestData.TxnOffsetCommitRequestPartition()
                    .setPartitionIndex(0)
                    .setCommittedOffset(100L + i)
                    .setCommittedLeaderEpoch(10)
                    .setCommittedMetadata("metadata")
            );
        }
        // No member exists in the context for this group, so the request identifies itself through
        // the transactional fields rather than a member set up earlier.
        TxnOffsetCommitRequestData request = new TxnOffsetCommitRequestData()
                .setGroupId(groupId)
                .setMemberId("")
                .setGenerationIdOrMemberEpoch(-1)
                .setTransactionalId("txn-id")
                .setProducerId(1L)
                .setProducerEpoch((short) 0)
                .setTopics(List.of(
                        new TxnOffsetCommitRequestData.TxnOffsetCommitRequestTopic()
                                .setName(topicName1)
                                .setPartitions(topic1Partitions),
                        new TxnOffsetCommitRequestData.TxnOffsetCommitRequestTopic()
                                .setName(topicName2)
                                .setPartitions(List.of(
                                        new TxnOffsetCommitRequestData.TxnOffsetCommitRequestPartition()
                                                .setPartitionIndex(0)
                                                .setCommittedOffset(200L)
                                                .setCommittedLeaderEpoch(10)
                                                .setCommittedMetadata("metadata")
                                ))
                ));

        // Goes through commitTransactionalOffset, whose result carries a
        // TxnOffsetCommitResponseData instead of the regular response type.
        CoordinatorResult<TxnOffsetCommitResponseData, CoordinatorRecord> result = context.commitTransactionalOffset(request);

        // txnSuccessResponsePartitions(4) stands for the four topic1 entries; each request entry
        // gets its own success entry even though all of them name partition 0.
        TxnOffsetCommitResponseData expectedResponse = new TxnOffsetCommitResponseData()
                .setTopics(List.of(
                        new TxnOffsetCommitResponseData.TxnOffsetCommitResponseTopic()
                                .setName(topicName1)
                                .setPartitions(txnSuccessResponsePartitions(4)),
                        new TxnOffsetCommitResponseData.TxnOffsetCommitResponseTopic()
                                .setName(topicName2)
                                .setPartitions(List.of(
                                        new TxnOffsetCommitResponseData.TxnOffsetCommitResponsePartition()
                                                .setPartitionIndex(0)
                                                .setErrorCode(Errors.NONE.code())
                                ))
                ));

        // As in the regular dedup tests, five entries give two records and one OffsetCommits
        // metric sample of 2.0; the expected records are built with the same newOffsetCommitRecord
        // helper as regular commits.
        assertEquals(expectedResponse, result.response());
        assertEquals(2, result.records().size());
        // topic1-0 at 103 and topic2-0 at 200, each with epoch 10, "metadata", the context time,
        // no expire timestamp and Uuid.ZERO_UUID.
        assertEquals(
                Set.of(
                        GroupCoordinatorRecordHelpers.newOffsetCommitRecord(
                                groupId,
                                topicName1,
                                0,
                                new OffsetAndMetadata(
                                        103L,
                                        OptionalInt.of(10),
                                        "metadata",
                                        context.time.milliseconds(),
                                        OptionalLong.empty(),
                                        Uuid.ZERO_UUID
                                )
                        ),
                        GroupCoordinatorRecordHelpers.newOffsetCommitRecord(
                                groupId,
                                topicName2,
                                0,
                                new OffsetAndMetadata(
                                        200L,
                                        OptionalInt.of(10),
                                        "metadata",
                                        context.time.milliseconds(),
                                        OptionalLong.empty(),
                                        Uuid.ZERO_UUID
                                )
                        )
                ),
                new HashSet<>(result.records())
        );

        // Check effects on the metrics.
        Mockito.verify(context.metrics, Mockito.times(1)).record(
                "OffsetCommits", 2.0
        );
    }

    /**
     * Builds a commit to group "foo", topic "bar", partition 0, offset 100 with the given topic
     * id, epoch and metadata. With isSimpleGroup it sends a null member id and generation -1;
     * otherwise member "member" and generation 1, which the classic and consumer tests set up
     * beforehand. For example, (true, id, 1, null) gives a member-less commit with epoch 1 and
     * null metadata.
     */
    private static OffsetCommitRequestData buildOffsetCommitRequest(
        boolean isSimpleGroup,
        Uuid topicId,
        int leaderEpoch,
        String metadata
    ) {
        return new OffsetCommitRequestData()
            .setGroupId("foo")
            .setMemberId(isSimpleGroup ? null : "member")
            .setGenerationIdOrMemberEpoch(isSimpleGroup ? -1 : 1)
            .setTopics(List.of(
                new OffsetCommitRequestData.OffsetCommitRequestTopic()
                    .setName("bar")
                    .setTopicId(topicId)
                    .setPartitions(List.of(
                        new OffsetCommitRequestData.OffsetCommitRequestPartition()
                            .setPartitionIndex(0)
                            .setCommittedOffset(100L)
                            .setCommittedLeaderEpoch(leaderEpoch)
                            .setCommittedMetadata(metadata)
                    ))
            ));
    }

    /**
     * Shorthand for epoch -1 and null metadata, the pair that buildOffsetCommitRecord(topicId,
     * time) expects to see recorded as no epoch and "".
     */
    private static OffsetCommitRequestData buildOffsetCommitRequest(
        boolean isSimpleGroup,
        Uuid topicId
    ) {
        return buildOffsetCommitRequest(isSimpleGroup, topicId, -1, null);
    }

    /**
     * Non-simple shorthand: member "member", generation 1, epoch -1, null metadata.
     */
    private static OffsetCommitRequestData buildOffsetCommitRequest(
        Uuid topicId
    ) {
        return buildOffsetCommitRequest(false, topicId, -1, null);
    }

    /**
     * Expected single-record list for a commit of offset 100 to "foo", "bar", partition 0 at the
     * given time; epoch -1 becomes an empty OptionalInt and any other value, such as 1, becomes
     * OptionalInt.of(1). The expire timestamp is always empty, and the result is a List so it
     * compares directly with result.records().
     */
    private static List<CoordinatorRecord> buildOffsetCommitRecord(Uuid topicId, long commitTimestampMs, int leaderEpoch, String metadata) {
        return List.of(GroupCoordinatorRecordHelpers.newOffsetCommitRecord(
            "foo",
            "bar",
            0,
            new OffsetAndMetadata(
                100L,
                leaderEpoch == -1 ? OptionalInt.empty() : OptionalInt.of(leaderEpoch),
                metadata,
                commitTimestampMs,
                OptionalLong.empty(),
                topicId
            )
        ));
    }

    /**
     * Defaults to epoch -1 and "" metadata, the expected form of a request sent with epoch -1 and
     * null metadata.
     */
    private static List<CoordinatorRecord> buildOffsetCommitRecord(Uuid topicId, long commitTimestampMs) {
        return buildOffsetCommitRecord(topicId, commitTimestampMs, -1, "");
    }

    /**
     * Builds count identical success entries, all for partition 0, matching a response that
     * answers each request entry separately; a count of 0 gives an empty list.
     */
    private static List<OffsetCommitResponseData.OffsetCommitResponsePartition> successResponsePartitions(int count) {
        List<OffsetCommitResponseData.OffsetCommitResponsePartition> partitions = new ArrayList<>();
        for (int i = 0; i < count; i++) partitions.add(
                new OffsetCommitResponseData.OffsetCommitResponsePartition()
                        .setPartitionIndex(0)
                        .setErrorCode(Errors.NONE.code())
        );
        return partitions;
    }

    /**
     * Same as successResponsePartitions, but with the transactional response partition type, for
     * comparison with TxnOffsetCommitResponseData.
     */
    private static List<TxnOffsetCommitResponseData.TxnOffsetCommitResponsePartition> txnSuccessResponsePartitions(int count) {
        List<TxnOffsetCommitResponseData.TxnOffsetCommitResponsePartition> partitions = new ArrayList<>();
        for (int i = 0; i < count; i++) partitions.add(
                new TxnOffsetCommitResponseData.TxnOffsetCommitResponsePartition()
                        .setPartitionIndex(0)
                        .setErrorCode(Errors.NONE.code())
        );
        return partitions;
    }
}
