/*
 * Starts a single-node cluster in process, runs one TransactionBenchWorker until it completes,
 * then checks its reported status and the topic it created. The worker is driven directly through
 * start and a KafkaFutureImpl that it completes. stop and metrics.close run in finally, so a
 * failed wait still releases the worker.
 */
package org.apache.kafka.trogdor.workload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.common.internals.KafkaFutureImpl;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.apache.kafka.trogdor.task.AgentWorkerStatusTracker;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Runs the transaction benchmark against an in-process broker.
 */
@Timeout(180)
public class TransactionBenchWorkerTest {

    @Test
    public void transactionsCommitAndConsumerLatencyIsRecorded() throws Exception {
        // Transaction state log replication factor 1 and min ISR 1 let the transaction state topic
        // be created on a single broker, which transactional producers need.
        try (KafkaClusterTestKit cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
                .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
                .setConfigProp("offsets.topic.replication.factor", "1")
                .setConfigProp("transaction.state.log.replication.factor", "1")
                .setConfigProp("transaction.state.log.min.isr", "1")
                .setConfigProp("group.initial.rebalance.delay.ms", "0")
                .build()) {
            cluster.format();
            cluster.startup();
            cluster.waitForReadyBrokers();
            // The latency consumer subscribes before the worker creates the topic, so it must not
            // auto-create it with the broker's partition count (see config/spec-transaction-bench.json).
            TransactionBenchSpec spec = new TransactionBenchSpec(0, 120_000, "node0", cluster.bootstrapServers(),
                10, 5, 120, 2, 3, 1, 2, null, null, null,
                Map.of(), Map.of("allow.auto.create.topics", "false"), Map.of(), Map.of());
            // The spec asks for 10 transactions a second of 5 messages each, a cap of 120
            // transactions, 2 producers, 3 partitions, replication 1 and 2 offsets per
            // transaction, over 120 s. The null protocol and generators take the spec's defaults.
            TransactionBenchWorker worker = new TransactionBenchWorker("tb", spec);
            AgentWorkerStatusTracker status = new AgentWorkerStatusTracker();
            KafkaFutureImpl<String> done = new KafkaFutureImpl<>();
            worker.start(null, status, done);
            try {
                // An empty-string result means success. The 150 s wait stays inside the class's
                // 180 s timeout.
                assertEquals("", done.get(150, TimeUnit.SECONDS));
            } finally {
                worker.stop(null);
                worker.metrics.close();
            }

            JsonNode result = status.get();
            // totalSent is expected to equal 120, the maxTransactions value given to the spec.
            assertEquals(120, result.path("totalSent").asLong(), result.toString());
            // A positive average latency shows that the consumer read and timed the default
            // timestamped values.
            assertTrue(result.path("recordProcessorStatus").path("averageLatencyMs").asDouble() > 0, result.toString());
            try (Admin admin = Admin.create(Map.of("bootstrap.servers", cluster.bootstrapServers()))) {
                // Three partitions show that the worker created the topic from
                // numPartitionsPerTopic, and that the consumer, with auto-creation off, did not
                // create it first.
                assertEquals(3, admin.describeTopics(java.util.List.of("transactional-topic")).allTopicNames().get()
                    .get("transactional-topic").partitions().size());
            }
        }
    }
}
