/*
 * Checks that CompositeRaftTracer passes each trace event on to every tracer in its list, with the
 * exact arguments it received. Each test wraps two Mockito mocks in the composite, fires one event
 * with the shared fixture values, then verifies that both mocks saw that same call. testException
 * also makes the first mock throw. It confirms that the call still returns normally and still
 * reaches the second mock.
 */
package io.confluent.kafka.raft;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.OptionalLong;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.Supplier;

import org.apache.kafka.common.TopicIdPartition;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.server.common.OffsetAndEpoch;
import org.junit.jupiter.api.Test;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyInt;
import static org.mockito.Mockito.anyLong;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;

public final class CompositeRaftTracerTest {
    /**
     * Every test shares these fixture values. Mockito's verify compares them with equals, so the
     * checks match only if the composite passes each value through unchanged.
     */
    private final TopicIdPartition tpId =
        new TopicIdPartition(Uuid.randomUuid(), new TopicPartition("test", 0));
    private final int epoch = 10;
    private final OptionalInt nodeId = OptionalInt.of(2);
    private final OptionalLong hwm = OptionalLong.of(100);
    private final long logStartOffset = 9;
    private final long logEndOffset = 199;
    /**
     * A method reference has identity equality, so verification matches only if the composite
     * hands on this same supplier instance rather than a wrapper or a new one.
     */
    private final Supplier<Map<Integer, Long>> epochChainSupplier = Map::of;

    private final Map<Integer, OptionalLong> quorumFetchOffsets = Map.of();
    /**
     * yesVoters holds two of the three currentVoters. The tests only check that both sets arrive
     * unchanged, not how tracers use them.
     */
    private final Set<Integer> yesVoters = new HashSet<>(List.of(1, 2));
    private final Set<Integer> currentVoters = new HashSet<>(List.of(1, 2, 3));
    private final Optional<OffsetAndEpoch> snapshotId = Optional.of(new OffsetAndEpoch(2524, 78));

    private final OptionalInt leaderId = OptionalInt.of(1);

    @Test
    void testException() {
        RaftTracer errorTracer = mock(RaftTracer.class);
        List<RaftTracer> mockTracers = List.of(errorTracer, mock(RaftTracer.class));
        CompositeRaftTracer tracers = new CompositeRaftTracer(mockTracers, new LogContext());

        // Only errorTracer is stubbed to throw; the second mock keeps Mockito's default do-nothing
        // answer. If the composite let the exception escape, the test would fail on the next call.
        // If it stopped at the first failure, verifying the second mock would fail.
        doThrow(RuntimeException.class)
            .when(errorTracer)
            .leaderChanged(any(), anyInt(), any(), any(), anyLong(), anyLong(), any(), any(), any());

        tracers.leaderChanged(tpId, epoch, nodeId, hwm, logStartOffset, logEndOffset, epochChainSupplier,
            yesVoters, currentVoters);

        // Verification succeeds on errorTracer too, because Mockito records an invocation even
        // when the stubbed answer throws.
        mockTracers.forEach(tracer -> verify(tracer).leaderChanged(tpId, epoch, nodeId, hwm,
            logStartOffset, logEndOffset, epochChainSupplier, yesVoters, currentVoters));
    }

    @Test
    void testLeaderChanged() {
        List<RaftTracer> mockTracers = List.of(mock(RaftTracer.class), mock(RaftTracer.class));
        CompositeRaftTracer tracers = new CompositeRaftTracer(mockTracers, new LogContext());

        tracers.leaderChanged(tpId, epoch, nodeId, hwm, logStartOffset, logEndOffset, epochChainSupplier,
            yesVoters, currentVoters);

        mockTracers.forEach(tracer -> verify(tracer).leaderChanged(tpId, epoch, nodeId, hwm,
            logStartOffset, logEndOffset, epochChainSupplier, yesVoters, currentVoters));
    }

    @Test
    void testHighWatermarkChanged() {
        List<RaftTracer> mockTracers = List.of(mock(RaftTracer.class), mock(RaftTracer.class));
        CompositeRaftTracer tracers = new CompositeRaftTracer(mockTracers, new LogContext());

        // highWatermarkChanged takes a plain long rather than an OptionalLong, so the fixture
        // value is unwrapped here.
        tracers.highWatermarkChanged(tpId, epoch, nodeId, hwm.getAsLong(), logStartOffset, quorumFetchOffsets, currentVoters);

        mockTracers.forEach(tracer -> verify(tracer).highWatermarkChanged(tpId, epoch, nodeId, hwm.getAsLong(), logStartOffset, quorumFetchOffsets, currentVoters));
    }

    @Test
    void logStartOffsetChanged() {
        List<RaftTracer> mockTracers = List.of(mock(RaftTracer.class), mock(RaftTracer.class));
        CompositeRaftTracer tracers = new CompositeRaftTracer(mockTracers, new LogContext());

        tracers.logStartOffsetChanged(tpId, epoch, nodeId, hwm, logStartOffset, logEndOffset, snapshotId, leaderId, currentVoters);

        mockTracers.forEach(tracer -> verify(tracer).logStartOffsetChanged(tpId, epoch, nodeId, hwm, logStartOffset, logEndOffset, snapshotId, leaderId, currentVoters));
    }

    @Test
    void testSnapshotGenerated() {
        List<RaftTracer> mockTracers = List.of(mock(RaftTracer.class), mock(RaftTracer.class));
        CompositeRaftTracer tracers = new CompositeRaftTracer(mockTracers, new LogContext());

        // snapshotGenerated takes a bare OffsetAndEpoch, so the Optional fixture, which is always
        // present, is unwrapped with get().
        tracers.snapshotGenerated(tpId, epoch, nodeId, hwm, logStartOffset, logEndOffset, snapshotId.get(), leaderId, currentVoters);

        mockTracers.forEach(tracer -> verify(tracer).snapshotGenerated(tpId, epoch, nodeId, hwm, logStartOffset, logEndOffset, snapshotId.get(), leaderId, currentVoters));
    }

    @Test
    void testNodeStartedUp() {
        List<RaftTracer> mockTracers = List.of(mock(RaftTracer.class), mock(RaftTracer.class));
        CompositeRaftTracer tracers = new CompositeRaftTracer(mockTracers, new LogContext());

        tracers.nodeStartedUp(tpId, epoch, nodeId, hwm, logStartOffset, logEndOffset, new TreeSet<>(List.of(snapshotId.get())), leaderId, currentVoters);

        // A fresh TreeSet is built for verification. It still matches the argument passed above
        // because set equality compares contents, not identity.
        mockTracers.forEach(tracer -> verify(tracer).nodeStartedUp(tpId, epoch, nodeId, hwm, logStartOffset, logEndOffset, new TreeSet<>(List.of(snapshotId.get())), leaderId, currentVoters));
    }
}
