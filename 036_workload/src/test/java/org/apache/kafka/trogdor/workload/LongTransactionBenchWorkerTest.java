/*
 * Builds LongTransactionBenchSpec objects through two positional helpers and checks the derived
 * rates of LongTransactionBenchWorker, the defaults the spec substitutes for degenerate arguments,
 * and that specs survive a JSON round trip through the TaskSpec base type. Every worker is created
 * inside withWorker, which closes its metrics afterwards.
 */
package org.apache.kafka.trogdor.workload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.function.Consumer;

import org.apache.kafka.trogdor.common.JsonUtil;
import org.apache.kafka.trogdor.task.TaskSpec;
import org.junit.jupiter.api.Test;

/**
 * Unit tests for LongTransactionBenchWorker.
 * 
 * This test verifies the core functionality of LongTransactionBenchWorker:
 * 1. Records per transaction calculation based on target throughput
 * 2. Records per transaction calculation with different throughput targets
 * 3. Records per transaction calculation with zero throughput (fallback)
 * 4. Spec validation and serialization roundtrip
 */
public class LongTransactionBenchWorkerTest {

    /**
     * Short form fixing maxMessages at 5000 and offsetsPerTransaction at 0.
     */
    private LongTransactionBenchSpec spec(long durationMs, double mbPerSec,
                                          int messageSizeBytes, int messagesPerTransaction) {
        return spec(durationMs, mbPerSec, messageSizeBytes, messagesPerTransaction, 5_000, 0);
    }

    /**
     * Passes null for two arguments and empty maps for four; testSpecAppliesDefaults shows which
     * values the spec fills in on its own.
     */
    private LongTransactionBenchSpec spec(long durationMs, double mbPerSec,
                                          int messageSizeBytes, int messagesPerTransaction,
                                          long maxMessages, int offsetsPerTransaction) {
        return new LongTransactionBenchSpec(0, 0, "node0", "localhost:9092",
            durationMs, mbPerSec,
            messageSizeBytes, messagesPerTransaction,
            maxMessages,
            1, 3, 4,
            offsetsPerTransaction,
            null,
            Map.of(), Map.of(), Map.of(), Map.of(), null);
    }

    /**
     * Closes worker.metrics in a finally block, so metrics are released even when an assertion
     * inside the lambda throws.
     */
    private void withWorker(LongTransactionBenchSpec spec,
                            Consumer<LongTransactionBenchWorker> test) {
        LongTransactionBenchWorker worker =
            new LongTransactionBenchWorker("worker-1", spec);
        try {
            test.accept(worker);
        } finally {
            worker.metrics.close();
        }
    }

    @Test
    public void testRecordsPerTransactionDerivedFromThroughput() {
        // 1 MB/sec target, 512 B/record, 1 s transactions:
        // (1 * 1024 * 1024 / 512) * 1 s = 2048 records per transaction
        LongTransactionBenchSpec spec = spec(1_000, 1.0, 512, 100);

        withWorker(spec, worker -> {
            assertEquals(2048L, worker.recordsPerTransaction());
            // Rate is a float: 1 * 1024 * 1024 / 512 = 2048 records per second, and with 1 s
            // transactions that is also the per-transaction count.
            assertEquals(2048.0f, worker.recordsPerSec());
        });
    }

    @Test
    public void testRecordsPerTransactionScalesWithDuration() {
        // 2 MB/sec target, 1 KiB records, 5 s transactions:
        // (2 * 1024 * 1024 / 1024) * 5 s = 10240 records per transaction
        LongTransactionBenchSpec spec = spec(5_000, 2.0, 1024, 100);

        withWorker(spec, worker -> {
            double recordsPerSec = 2048.0;
            // 2 * 1024 * 1024 / 1024 = 2048 records per second; times 5 s gives 10240, and
            // Math.round turns the double into the long that recordsPerTransaction returns.
            assertEquals((float) recordsPerSec, worker.recordsPerSec());
            assertEquals(Math.round(recordsPerSec * 5), worker.recordsPerTransaction());
        });
    }

    @Test
    public void testRecordsPerTransactionFallsBackToMessageCount() {
        // No throughput target: fall back to messagesPerTransaction
        LongTransactionBenchSpec spec = spec(2_000, 0.0, 512, 100);

        withWorker(spec, worker -> {
            assertEquals(100L, worker.recordsPerTransaction());
            // The rate is derived backwards: 100 records per 2000 ms transaction is 50 records per
            // second.
            assertEquals(50f, worker.recordsPerSec());
        });
    }

    @Test
    public void testSpecAppliesDefaults() {
        // Constructing with degenerate values still yields a usable benchmark
        LongTransactionBenchSpec spec = spec(0, 0.0, 0, 0, 0, -1);

        assertEquals(1_000L, spec.targetTransactionDurationMs());
        assertEquals(512, spec.recordSizeBytes());
        assertEquals(100, spec.messagesPerTransaction());
        assertEquals("classic", spec.consumerProtocol());
        // The -1 passed in comes back as 0.
        assertEquals(0, spec.offsetsPerTransaction());
        // A zero throughput target is kept rather than defaulted, which is what sends the worker
        // to the message-count fallback.
        assertEquals(0.0, spec.targetMbPerSec());
        // A maxMessages of 0 is read back through maxTransactions() as Long.MAX_VALUE, which is
        // effectively unbounded.
        assertEquals(Long.MAX_VALUE, spec.maxTransactions());

        // valueGenerator is timestamped; size matches recordSizeBytes
        PayloadGenerator valueGenerator = spec.valueGenerator();
        TimestampConstantPayloadGenerator timestamped = assertInstanceOf(TimestampConstantPayloadGenerator.class, valueGenerator);
        // The generator size follows the defaulted record size of 512, not the 0 that was passed.
        assertEquals(512, timestamped.size());
    }

    @Test
    public void testOffsetsPerTransactionRetainedAndRoundTrips() throws Exception {
        LongTransactionBenchSpec original = spec(5_000, 0.0, 512, 100, 5_000, 3);
        assertEquals(3, original.offsetsPerTransaction());

        // Deserialized through the TaskSpec base type, so the JSON must carry enough type
        // information to yield a LongTransactionBenchSpec; a failure shows up as a
        // ClassCastException or a Jackson error.
        LongTransactionBenchSpec roundTripped = (LongTransactionBenchSpec) JsonUtil.JSON_SERDE.readValue(
            JsonUtil.toJsonString(original), TaskSpec.class);
        assertEquals(3, roundTripped.offsetsPerTransaction());
    }

    @Test
    public void testSpecJsonRoundTrip() throws Exception {
        LongTransactionBenchSpec original = spec(5_000, 2.0, 1024, 200);

        String json = JsonUtil.toJsonString(original);
        // The class name in the JSON is what lets readValue on TaskSpec choose the subclass.
        assertTrue(json.contains("LongTransactionBenchSpec"));
        assertTrue(json.contains("valueGenerator"));

        LongTransactionBenchSpec roundTripped =
            (LongTransactionBenchSpec) JsonUtil.JSON_SERDE.readValue(json, TaskSpec.class);

        assertEquals(original.targetTransactionDurationMs(),
                     roundTripped.targetTransactionDurationMs());
        assertEquals(original.targetMbPerSec(), roundTripped.targetMbPerSec());
        assertEquals(original.recordSizeBytes(), roundTripped.recordSizeBytes());
        assertEquals(original.messagesPerTransaction(),
                     roundTripped.messagesPerTransaction());
        assertEquals(original.numProducers(), roundTripped.numProducers());
        // valueGenerator survives round-trip as the timestamped type
        assertInstanceOf(TimestampConstantPayloadGenerator.class, roundTripped.valueGenerator());
        // The round-tripped generator must be the timestamped type with its size still equal to
        // the 1024-byte record size.
        assertEquals(original.recordSizeBytes(),
            ((TimestampConstantPayloadGenerator) roundTripped.valueGenerator()).size());
    }
}
