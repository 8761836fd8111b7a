/*
 * Drives a RaftClientTestContext through startup, leader election, appends, snapshots and log
 * deletion, and checks which RaftTracer events the context's tracer mock receives and how often.
 * The single-voter tests use an InOrder to pin the sequence: node start-up, leader change, high
 * watermark change, snapshot generation, then log start offset change. The multi-voter tests start
 * with an unknown leader and check that leader and high watermark events appear only after the
 * step that causes them. The private helpers wrap Mockito verification in loose matchers and check
 * exactly only the argument a test cares about: the snapshot set or the snapshot id.
 */
package io.confluent.kafka.raft;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

import org.apache.kafka.common.TopicIdPartition;
import org.apache.kafka.raft.RaftClientTestContext;
import org.apache.kafka.raft.ReplicaKey;
import org.apache.kafka.server.common.OffsetAndEpoch;
import org.junit.jupiter.api.Test;
import org.mockito.InOrder;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyInt;
import static org.mockito.Mockito.anyLong;
import static org.mockito.Mockito.anyMap;
import static org.mockito.Mockito.anySet;
import static org.mockito.Mockito.argThat;
import static org.mockito.Mockito.eq;
import static org.mockito.Mockito.inOrder;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;

public class RaftTracerTest {
    /**
     * Node 0 is the local replica and node 1 the other voter in the two-member quorum built from
     * voters.
     */
    private final int localId = 0;
    private final int remoteId = 1;
    private final Set<Integer> voters = Set.of(0, 1);

    @Test
    public void testNodeStartUpAndLeaderChangeTracedInSingleMemberQuorum() throws IOException {
        RaftClientTestContext context = new RaftClientTestContext.Builder(localId, Set.of(0)).build();
        // InOrder checks only the relative order of calls on the mock. Each later inOrder.verify
        // must match calls made after the ones already verified.
        InOrder inOrder = inOrder(context.raftTracer);

        // The test sends no request and does no poll here: building a context whose only voter is
        // the local node already yields a start-up event followed by one leader change.
        inOrderVerifyNodeStartedUp(inOrder, context.raftTracer, 1);
        inOrderVerifyLeaderChanged(inOrder, context.raftTracer, 1);
    }

    @Test
    public void testNodeStartUpTracedInMultiMemberQuorum() throws IOException {
        RaftClientTestContext context = new RaftClientTestContext.Builder(localId, voters).build();

        // No snapshots were configured, so the start-up event must report an empty snapshot set.
        verifyNodeStartedUp(context.raftTracer, 1, Collections.emptySortedSet());
    }

    @Test
    public void testNodeStartupWithMultipleSnapshots() throws IOException {
        int localId = 0;
        int otherNodeId = localId + 1;
        Set<Integer> voters = Set.of(localId, otherNodeId);

        // Both snapshots use epoch 1, the epoch of both appends. Offsets 3 and 6 are the ends of
        // the first and second three-record batches.
        OffsetAndEpoch snapshotId1 = new OffsetAndEpoch(3, 1);
        OffsetAndEpoch snapshotId2 = new OffsetAndEpoch(6, snapshotId1.epoch());

        RaftClientTestContext context = new RaftClientTestContext.Builder(localId, voters)
            .appendToLog(snapshotId1.epoch(), List.of("a", "b", "c"))
            .appendToLog(snapshotId2.epoch(), List.of("d", "e", "f"))
            .withEmptySnapshot(snapshotId1)
            .withEmptySnapshot(snapshotId2)
            .build();

        // eq compares sets by contents, so the start-up event must carry exactly these two ids,
        // regardless of the order in which they were found.
        verifyNodeStartedUp(context.raftTracer, 1, new TreeSet<>(List.of(snapshotId1, snapshotId2)));
    }

    @Test
    public void testLeaderChangeTracedInMultiMemberQuorum() throws Exception {
        int epoch = 1;
        // Starting with an unknown leader at epoch 0 keeps the node from leading right after
        // build, so zero leader changes are expected at first.
        RaftClientTestContext context = new RaftClientTestContext.Builder(localId, voters).
            withUnknownLeader(epoch - 1).build();

        verifyNodeStartedUp(context.raftTracer, 1, Collections.emptySortedSet());
        verifyLeaderChanged(context.raftTracer, 0);

        context.assertUnknownLeaderAndNoVotedCandidate(epoch - 1);
        // unattachedToLeader makes the local node leader. verify counts the mock's whole history,
        // so times(1) means exactly one leader change so far.
        context.unattachedToLeader();
        verifyLeaderChanged(context.raftTracer, 1);
    }

    @Test
    public void testHWMChangeTracedInSingleMemberQuorum() throws Exception {
        RaftClientTestContext context = new RaftClientTestContext.Builder(localId, Set.of(0)).build();
        InOrder inOrder = inOrder(context.raftTracer);

        inOrderVerifyNodeStartedUp(inOrder, context.raftTracer, 1);
        inOrderVerifyLeaderChanged(inOrder, context.raftTracer, 1);

        String[] appendRecords = new String[]{"foo", "bar", "foobar"};
        context.client.prepareAppend(context.currentEpoch(), List.of(appendRecords));
        context.client.schedulePreparedAppend();
        // The poll writes the three records. With the local node as the only voter, its own
        // progress is enough to advance the high watermark, so exactly one event follows the
        // leader change.
        context.client.poll();
        inOrderVerifyHWMChanged(inOrder, context.raftTracer, 1);
    }

    @Test
    public void testHWMChangeTracedInMultiMemberQuorum() throws Exception {
        int epoch = 1;
        RaftClientTestContext context = new RaftClientTestContext.Builder(localId, voters).
        withUnknownLeader(epoch - 1).build();

        verifyNodeStartedUp(context.raftTracer, 1, Collections.emptySortedSet());
        verifyLeaderChanged(context.raftTracer, 0);

        context.assertUnknownLeaderAndNoVotedCandidate(epoch - 1);
        context.unattachedToLeader();
        verifyLeaderChanged(context.raftTracer, 1);

        String[] appendRecords = new String[]{"foo", "bar", "foobar"};
        context.client.prepareAppend(context.currentEpoch(), List.of(appendRecords));
        context.client.schedulePreparedAppend();
        context.client.poll();
        // Right after the append no high watermark event is expected, because the other voter has
        // not fetched yet.
        verifyHWMChanged(context.raftTracer, 0);

        // A fetch from voter 1 at the current epoch reports that replica's progress to the leader.
        // The next poll handles it and the high watermark advances, giving exactly one event.
        context.deliverRequest(context.fetchRequest(epoch, ReplicaKey.of(1, ReplicaKey.NO_DIRECTORY_ID), 1L, epoch, 500));
        context.client.poll();
        verifyHWMChanged(context.raftTracer, 1);
    }

    @Test
    public void testSnapshotGenerationTracedInSingleMemberQuorum() throws IOException {
        RaftClientTestContext context = new RaftClientTestContext.Builder(localId, Set.of(0)).build();
        InOrder inOrder = inOrder(context.raftTracer);

        inOrderVerifyNodeStartedUp(inOrder, context.raftTracer, 1);
        inOrderVerifyLeaderChanged(inOrder, context.raftTracer, 1);

        String[] appendRecords = new String[]{"foo", "bar", "foobar"};
        context.client.prepareAppend(context.currentEpoch(), List.of(appendRecords));
        context.client.schedulePreparedAppend();
        context.client.poll();
        inOrderVerifyHWMChanged(inOrder, context.raftTracer, 1);

        // The snapshot id uses the log end offset and the current epoch, so the snapshot covers
        // every appended record.
        context.takeEmptySnapshot(
            new OffsetAndEpoch(context.log.endOffset().offset(), context.currentEpoch()));
        inOrderVerifySnapshotGenerated(inOrder, context.raftTracer, 1);
    }

    @Test
    public void testLogStartOffsetChangeTracedInSingleMemberQuorum() throws IOException {
        RaftClientTestContext context = new RaftClientTestContext.Builder(localId, Set.of(0)).build();
        InOrder inOrder = inOrder(context.raftTracer);

        inOrderVerifyNodeStartedUp(inOrder, context.raftTracer, 1);
        inOrderVerifyLeaderChanged(inOrder, context.raftTracer, 1);

        String[] appendRecords = new String[]{"foo", "bar", "foobar"};
        context.client.prepareAppend(context.currentEpoch(), List.of(appendRecords));
        context.client.schedulePreparedAppend();
        context.client.poll();
        inOrderVerifyHWMChanged(inOrder, context.raftTracer, 1);

        OffsetAndEpoch snapshotId =
            new OffsetAndEpoch(context.log.endOffset().offset(), context.currentEpoch());
        context.takeEmptySnapshot(snapshotId);
        inOrderVerifySnapshotGenerated(inOrder, context.raftTracer, 1);

        // Taking a snapshot alone is expected to produce no log start offset event.
        inOrderVerifyLogStartOffsetChanged(inOrder, context.raftTracer, 0, snapshotId);

        // Deleting the log before the snapshot moves the log start offset, and the event must name
        // this snapshot id.
        context.deleteBeforeSnapshot(snapshotId);
        inOrderVerifyLogStartOffsetChanged(inOrder, context.raftTracer, 1, snapshotId);
    }

    private void verifyNodeStartedUp(
        RaftTracer tracer,
        int times,
        SortedSet<OffsetAndEpoch> snapshotIds
    ) {
        // Only the snapshot set is matched exactly. The typed any matchers accept any value of
        // their type, and the times count makes this helper check event frequency, not content.
        verify(tracer, times(times)).nodeStartedUp(
            any(TopicIdPartition.class),
            anyInt(),
            any(OptionalInt.class),
            any(OptionalLong.class),
            anyLong(),
            anyLong(),
            eq(snapshotIds),
            any(OptionalInt.class),
            anySet());
    }

    private void verifyLeaderChanged(RaftTracer tracer, int times) {
        // argThat with an always-true predicate accepts whatever supplier is passed, so the epoch
        // chain it would produce is never inspected.
        verify(tracer, times(times)).leaderChanged(
            any(TopicIdPartition.class),
            anyInt(),
            any(OptionalInt.class),
            any(OptionalLong.class),
            anyLong(),
            anyLong(),
            argThat(supplier -> true),
            anySet(),
            anySet());
    }

    private void verifyHWMChanged(RaftTracer tracer, int times) {
        verify(tracer, times(times)).highWatermarkChanged(
            any(TopicIdPartition.class),
            anyInt(),
            any(OptionalInt.class),
            anyLong(),
            anyLong(),
            anyMap(),
            anySet());
    }

    private void inOrderVerifyNodeStartedUp(
        InOrder inOrder,
        RaftTracer tracer,
        int times
    ) {
        // The expected snapshot set is fixed to empty, so this helper suits only contexts built
        // without snapshots.
        inOrder.verify(tracer, times(times)).nodeStartedUp(
            any(TopicIdPartition.class),
            anyInt(),
            any(OptionalInt.class),
            any(OptionalLong.class),
            anyLong(),
            anyLong(),
            eq(new TreeSet<>()),
            any(OptionalInt.class),
            anySet());
    }

    private void inOrderVerifyLeaderChanged(
        InOrder inOrder,
        RaftTracer tracer,
        int times
    ) {
        inOrder.verify(tracer, times(times)).leaderChanged(
            any(TopicIdPartition.class),
            anyInt(),
            any(OptionalInt.class),
            any(OptionalLong.class),
            anyLong(),
            anyLong(),
            argThat(supplier -> true),
            anySet(),
            anySet());
    }

    private void inOrderVerifyHWMChanged(
        InOrder inOrder,
        RaftTracer tracer,
        int times
    ) {
        inOrder.verify(tracer, times(times)).highWatermarkChanged(
            any(TopicIdPartition.class),
            anyInt(),
            any(OptionalInt.class),
            anyLong(),
            anyLong(),
            anyMap(),
            anySet());
    }

    private void inOrderVerifySnapshotGenerated(
        InOrder inOrder,
        RaftTracer tracer,
        int times
    ) {
        inOrder.verify(tracer, times(times)).snapshotGenerated(
            any(TopicIdPartition.class),
            anyInt(),
            any(OptionalInt.class),
            any(OptionalLong.class),
            anyLong(),
            anyLong(),
            any(OffsetAndEpoch.class),
            any(OptionalInt.class),
            anySet());
    }

    private void inOrderVerifyLogStartOffsetChanged(
        InOrder inOrder,
        RaftTracer tracer,
        int times,
        OffsetAndEpoch snapshotId
    ) {
        // Callers pass 0 and then 1 to check the count at each step. The id must arrive as an
        // Optional equal to Optional.of(snapshotId).
        inOrder.verify(tracer, times(times)).logStartOffsetChanged(
            any(TopicIdPartition.class),
            anyInt(),
            any(OptionalInt.class),
            any(OptionalLong.class),
            anyLong(),
            anyLong(),
            eq(Optional.of(snapshotId)),
            any(OptionalInt.class),
            anySet());
    }
}
