/*
 * Checks the Properties that KafkaStreamsWorker.getStreamsConfig builds from a KafkaStreamsSpec,
 * without starting a Streams client, then drives RestorationProgressListener callbacks by hand and
 * inspects the two AtomicLongs it updates and the JSON-lines file it writes. Specs come from one
 * long positional constructor, so each helper and inline spec pins its argument order. The last
 * test runs a full start and stop on a worker whose setup cannot succeed.
 */
package org.apache.kafka.trogdor.workload;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.internals.KafkaFutureImpl;
import org.apache.kafka.common.serialization.Serdes;
import org.apache.kafka.streams.StreamsConfig;
import org.apache.kafka.trogdor.task.AgentWorkerStatusTracker;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Verifies the Streams configuration built for the benchmark and
 * {@code restore} topology types, spec validation of the topology type,
 * and the restoration progress listener.
 */
@Timeout(60)
public class KafkaStreamsWorkerTest {

    /**
     * Used only to parse each restoration log line, so that a malformed line makes readTree throw
     * and fails the test.
     */
    private static final ObjectMapper OBJECT_MAPPER = new ObjectMapper();

    /**
     * Spec with topology type "restore" followed by the store name, a true flag, 60000L, the
     * restoration log path and the state directory; no output topic is given, and the application
     * id is the one asserted in the restore test.
     */
    private static KafkaStreamsSpec restoreSpec(String storeName, String restorationLogPath,
                                                String stateDir) {
        return new KafkaStreamsSpec(0, 600000, "node0", "localhost:9092",
                "classic",
                "inputTopic", null,
                Collections.emptyMap(),
                1, "kip-1035-restore-test", false, false,
                0, 1000L, "",
                null, "", 60000L, 0L, 0L, "restore",
                storeName, true, 60000L, restorationLogPath, stateDir);
    }

    /**
     * Spec whose six trailing arguments are all null, so it names no topology type, store,
     * restoration log path or state directory; the benchmark test relies on that missing state
     * directory.
     */
    private static KafkaStreamsSpec benchmarkStatefulSpec() {
        return new KafkaStreamsSpec(0, 600000, "node0", "localhost:9092",
                "classic",
                "inputTopic", "outputTopic",
                Collections.emptyMap(),
                1, "kafka-streams-app-id", true, false,
                0, 1000L, "",
                null, "", 60000L, 0L, 0L, null, null, null, null, null, null);
    }

    /**
     * Restore mode must switch default serdes to {@link Serdes.StringSerde}
     * and apply the configured state directory.
     */
    @Test
    public void restoreModeUsesStringSerdesAndStateDir() {
        // The restoration log path is null because building the config does not need it; only the
        // state directory and application id are checked.
        KafkaStreamsSpec spec = restoreSpec("log-data-by-node-name-latest", null,
                "/mnt/run/streams-restore-state");
        // getStreamsConfig is static and only builds Properties, so no broker has to be reachable
        // at localhost:9092.
        Properties config = KafkaStreamsWorker.getStreamsConfig(spec);
        Assertions.assertEquals(Serdes.StringSerde.class.getName(),
                config.get(StreamsConfig.DEFAULT_KEY_SERDE_CLASS_CONFIG));
        Assertions.assertEquals(Serdes.StringSerde.class.getName(),
                config.get(StreamsConfig.DEFAULT_VALUE_SERDE_CLASS_CONFIG));
        Assertions.assertEquals("/mnt/run/streams-restore-state",
                config.get(StreamsConfig.STATE_DIR_CONFIG));
        Assertions.assertEquals("kip-1035-restore-test",
                config.get(StreamsConfig.APPLICATION_ID_CONFIG));
    }

    /**
     * Benchmark mode keeps the Integer key serde and String value serde
     * and does not override the state directory.
     */
    @Test
    public void benchmarkModeKeepsIntegerKeySerdeAndDefaultStateDir() {
        KafkaStreamsSpec spec = benchmarkStatefulSpec();
        Properties config = KafkaStreamsWorker.getStreamsConfig(spec);
        Assertions.assertEquals(Serdes.IntegerSerde.class.getName(),
                config.get(StreamsConfig.DEFAULT_KEY_SERDE_CLASS_CONFIG));
        Assertions.assertEquals(Serdes.StringSerde.class.getName(),
                config.get(StreamsConfig.DEFAULT_VALUE_SERDE_CLASS_CONFIG));
        // Checks that the key is absent, not that it has some default value, so any code that
        // always sets a state directory would fail here.
        Assertions.assertFalse(config.containsKey(StreamsConfig.STATE_DIR_CONFIG));
    }

    /**
     * An unknown topologyType is rejected at
     * {@link KafkaStreamsSpec} constructor time.
     */
    @Test
    public void invalidTopologyTypeIsRejected() {
        // "bogus" sits in the topology type position; the constructor itself throws, so no worker
        // or config is involved.
        IllegalArgumentException ex = Assertions.assertThrows(IllegalArgumentException.class, () ->
                new KafkaStreamsSpec(0, 600000, "node0", "localhost:9092",
                        "classic", "inputTopic", null, Collections.emptyMap(),
                        1, "app", false, false, 0, 1000L, "", null, "",
                        60000L, 0L, 0L, "bogus", "store", false, 60000L, null, null));
        // The message must name the offending field, not merely fail.
        Assertions.assertTrue(ex.getMessage().contains("topologyType"));
    }

    /**
     * The restoration listener writes one well-formed JSON object per
     * line and feeds the restore start time and restored records atomics.
     */
    @Test
    public void restorationListenerWritesSoakJsonAndFeedsMetricAtomics(@TempDir Path tempDir) throws Exception {
        Path logFile = tempDir.resolve("restoration.log");
        // Starts at -1 so that the later check for a value above 0 proves the listener actually
        // stored a start time.
        AtomicLong restoreStartTime = new AtomicLong(-1);
        AtomicLong restoredRecords = new AtomicLong(0);
        RestorationProgressListener listener =
                new RestorationProgressListener(
                        logFile, restoreStartTime, restoredRecords);
        TopicPartition tp = new TopicPartition(
                "kip-1035-restore-test-log-data-by-node-name-latest-changelog", 0);

        // Callback order matters: start with offsets 0 to 100, one batch reporting 60 records,
        // then end with a total of 100.
        listener.onRestoreStart(tp, "log-data-by-node-name-latest", 0L, 100L);
        listener.onBatchRestored(tp, "log-data-by-node-name-latest", 60L, 60L);
        listener.onRestoreEnd(tp, "log-data-by-node-name-latest", 100L);

        // Atomics fed: start time set, total == to-restore
        Assertions.assertTrue(restoreStartTime.get() > 0);
        // The only batch reports 60, so 100 cannot come from summing batches; it matches the total
        // passed to onRestoreEnd.
        Assertions.assertEquals(100L, restoredRecords.get());

        // JSON-lines log: three well-formed lines
        java.util.List<String> lines = Files.readAllLines(logFile);
        // One line per callback: start, batch, end.
        Assertions.assertEquals(3, lines.size());
        for (String line : lines) {
            // Each line must be parseable JSON
            OBJECT_MAPPER.readTree(line);
        }
        // Fields are checked by substring, which relies on compact JSON with no space after each
        // colon.
        Assertions.assertTrue(lines.get(0).contains("\"event\":\"restore_start\""));
        Assertions.assertTrue(lines.get(0).contains("\"to_restore\":100"));
        Assertions.assertTrue(lines.get(1).contains("\"event\":\"batch_restored\""));
        Assertions.assertTrue(lines.get(2).contains("\"event\":\"restore_end\""));
        Assertions.assertTrue(lines.get(2).contains("\"total_restored\":100"));
    }

    /**
     * A null restoration-log path must still feed the restore start time
     * and restored records atomics.
     */
    @Test
    public void restorationListenerNullPathStillFeedsAtomics() {
        AtomicLong restoreStartTime = new AtomicLong(-1);
        AtomicLong restoredRecords = new AtomicLong(0);
        // With a null path no log file is involved, yet both atomics must still be updated.
        RestorationProgressListener listener =
                new RestorationProgressListener(
                        null, restoreStartTime, restoredRecords);
        TopicPartition tp = new TopicPartition("changelog", 0);

        listener.onRestoreStart(tp, "store", 0L, 10L);
        listener.onBatchRestored(tp, "store", 10L, 10L);
        listener.onRestoreEnd(tp, "store", 10L);

        Assertions.assertTrue(restoreStartTime.get() > 0);
        // Here the batch count and the end total are both 10, so this check does not show which
        // callback set the value; it only shows that the atomics are fed without a log file.
        Assertions.assertEquals(10L, restoredRecords.get());
    }

    /**
     * A setup that fails before the client is built ends the task with its error, and the stop()
     * that follows still completes.
     */
    @Test
    public void stopAfterFailedSetupKeepsTheErrorAndDoesNotThrow() throws Exception {
        // The override map sets processing.guarantee to "bogus", which makes setup fail before a
        // Streams client exists.
        KafkaStreamsSpec spec = new KafkaStreamsSpec(0, 600000, "node0", "localhost:9092",
                "classic", "inputTopic", null, Collections.singletonMap("processing.guarantee", "bogus"),
                1, "app", false, false, 0, 1000L, "", null, "",
                60000L, 0L, 0L, null, null, null, null, null, null);
        KafkaStreamsWorker worker = new KafkaStreamsWorker("ks", spec);
        KafkaFutureImpl<String> halt = new KafkaFutureImpl<>();
        // The halt future is how the worker reports its end; it completes with the error text
        // instead of hanging.
        worker.start(null, new AgentWorkerStatusTracker(), halt);
        // Waits at most 30 s, well inside the 60 s class timeout, so a worker that never completes
        // halt fails here first.
        String result = halt.get(30, TimeUnit.SECONDS);
        // stop must complete even though there is no client to close.
        worker.stop(null);
        // The result is also passed as the assertion message, so a failure shows the actual error
        // text.
        Assertions.assertTrue(result.contains("processing.guarantee"), result);
    }
}
