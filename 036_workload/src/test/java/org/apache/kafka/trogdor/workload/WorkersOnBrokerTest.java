package org.apache.kafka.trogdor.workload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.common.internals.KafkaFutureImpl;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.apache.kafka.trogdor.task.AgentWorkerStatusTracker;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the workers of this part against one in-process broker, as the agent runs them.
 */
@Timeout(120)
public class WorkersOnBrokerTest {
    private static KafkaClusterTestKit cluster;
    private static Admin admin;

    @BeforeAll
    public static void startBroker() throws Exception {
        cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
                .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
            .setConfigProp("offsets.topic.replication.factor", "1")
            .setConfigProp("transaction.state.log.replication.factor", "1")
            .setConfigProp("transaction.state.log.min.isr", "1")
            .setConfigProp("group.initial.rebalance.delay.ms", "0")
            .build();
        cluster.format();
        cluster.startup();
        cluster.waitForReadyBrokers();
        admin = Admin.create(Map.of("bootstrap.servers", cluster.bootstrapServers()));
    }

    @AfterAll
    public static void stopBroker() throws Exception {
        if (admin != null) admin.close();
        if (cluster != null) cluster.close();
    }

    private static JsonNode awaitStatus(AgentWorkerStatusTracker status, Predicate<JsonNode> done) throws Exception {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.test(status.get()) && System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
        }
        return status.get();
    }

    @Test
    public void longTransactionsCommitAndConsumerLatencyIsRecorded() throws Exception {
        // The latency consumer subscribes before the worker creates the topic, so it must not
        // auto-create it with the broker's partition count (see config/spec-long-transaction-bench.json).
        LongTransactionBenchSpec spec = new LongTransactionBenchSpec(0, 100_000, "node0", cluster.bootstrapServers(),
            1000, 0.0, 256, 20, 8, 2, 2, 1, 1, null,
            Map.of(), Map.of("allow.auto.create.topics", "false"), Map.of(), Map.of(), null);
        LongTransactionBenchWorker worker = new LongTransactionBenchWorker("ltb", spec);
        AgentWorkerStatusTracker status = new AgentWorkerStatusTracker();
        KafkaFutureImpl<String> done = new KafkaFutureImpl<>();
        worker.start(null, status, done);
        try {
            assertEquals("", done.get(60, TimeUnit.SECONDS));
        } finally {
            worker.stop(null);
            worker.metrics.close();
        }
        JsonNode result = status.get();
        assertEquals(8, result.path("totalTransactions").asLong(), result.toString());
        assertTrue(result.path("averageTransactionDurationMs").asDouble() >= 1000, result.toString());
        assertTrue(result.path("recordProcessorStatus").path("averageLatencyMs").asDouble() > 0, result.toString());
    }

    @Test
    public void topicStreamCreatesNewTopicsAndCountsExistingOnes() throws Exception {
        admin.createTopics(List.of(new NewTopic("ts-existing", 1, (short) 1))).all().get();
        TopicStreamSpec spec = new TopicStreamSpec(0, 60_000, "node0", cluster.bootstrapServers(),
            null, null, 0.25, 4, "ts", new PartitionsSpec(2, (short) 1, null, null),
            new ConstantThroughputGenerator(1, 200));
        TopicStreamWorker worker = new TopicStreamWorker("ts", spec);
        AgentWorkerStatusTracker status = new AgentWorkerStatusTracker();
        worker.start(null, status, new KafkaFutureImpl<>());
        try {
            long deadline = System.currentTimeMillis() + 60_000;
            while (!admin.listTopics().names().get().contains("ts-0-batch_1") && System.currentTimeMillis() < deadline) {
                Thread.sleep(100);
            }
        } finally {
            worker.stop(null);
        }
        // The status after stop holds the final counts, also before the first periodic update: each
        // batch of 4 re-uses 1 existing topic and creates 3 new ones, all counted once done.
        JsonNode result = status.get();
        Set<String> names = admin.listTopics().names().get();
        long batches = names.stream().filter(n -> n.startsWith("ts-0-batch_")).count();
        assertTrue(batches >= 2, names.toString());
        assertEquals(batches, result.path("totalSent").asLong(), result + " " + names);
        assertEquals(batches * 4, result.path("successfulTopics").asLong(), result.toString());
        assertTrue(names.containsAll(Set.of("ts-1-batch_0", "ts-2-batch_1")), names.toString());
        assertTrue(names.stream().noneMatch(n -> n.startsWith("ts-3-")), names.toString());
        assertEquals(2, admin.describeTopics(List.of("ts-0-batch_0")).allTopicNames().get()
            .get("ts-0-batch_0").partitions().size());
    }

    @Test
    public void topicStreamClosesItsAdminClientOnStop() throws Exception {
        TopicStreamSpec spec = new TopicStreamSpec(0, 60_000, "node0", cluster.bootstrapServers(),
            null, null, 0.0, 1, "tsc", new PartitionsSpec(1, (short) 1, null, null),
            new ConstantThroughputGenerator(1, 200));
        long before = adminClientThreads();
        TopicStreamWorker worker = new TopicStreamWorker("tsc", spec);
        worker.start(null, new AgentWorkerStatusTracker(), new KafkaFutureImpl<>());
        worker.stop(null);
        assertEquals(before, adminClientThreads());
    }

    private static long adminClientThreads() {
        return Thread.getAllStackTraces().keySet().stream()
            .filter(t -> t.getName().startsWith("kafka-admin-client-thread")).count();
    }

    @Test
    public void kafkaStreamsWorkerRunsWithoutClientConf(@TempDir Path stateDir) throws Exception {
        admin.createTopics(List.of(new NewTopic("ks-input", 2, (short) 1))).all().get();
        // The agent drops empty maps, so clientConf arrives as null.
        KafkaStreamsSpec spec = new KafkaStreamsSpec(0, 60_000, "node0", cluster.bootstrapServers(), "classic",
            "ks-input", null, null, 1, "ks-app", true, false, 0, 1000L, null, null, null, null, null, null,
            null, null, null, null, null, stateDir.toString());
        KafkaStreamsWorker worker = new KafkaStreamsWorker("ks", spec);
        AgentWorkerStatusTracker status = new AgentWorkerStatusTracker();
        KafkaFutureImpl<String> done = new KafkaFutureImpl<>();
        worker.start(null, status, done);
        try {
            JsonNode result = awaitStatus(status, s -> done.isDone() || s.asText().endsWith("to RUNNING"));
            assertTrue(result.asText().endsWith("from REBALANCING to RUNNING"), result.toString());
            assertFalse(done.isDone(), result.toString());
        } finally {
            worker.stop(null);
        }
        assertEquals("", done.get());
    }
}
