/*
 * Runs the delay scan service and a producer that carries both interceptors against one combined
 * broker-controller node in the same JVM. start builds the cluster and writes a properties file
 * with the bootstrap address, delay topic and commit interval. It starts the service from that
 * file, then calls KafkaExtend.init with the same properties before it builds the producer. The
 * cluster, service and producer are static and shared by every test, so each test uses its own
 * topic to keep its records apart. consume reads records back from the beginning of partitions 0
 * upward, with a 30 s limit.
 */
package org.apache.kafka.extend;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.FileWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.admin.NewTopic;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.IntegerSerializer;
import org.apache.kafka.common.serialization.LongSerializer;
import org.apache.kafka.common.serialization.StringSerializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.apache.kafka.extend.deadletter.DeadLetterProducerInterceptor;
import org.apache.kafka.extend.reconsume.DelayProducerInterceptor;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The delay service and a producer with both interceptors on an in-process broker.
 */
class DelayServiceTest {

    /**
     * Delay topic name given to both the service and the producer's init; its partitions are the
     * delay levels that the tests assert on.
     */
    private static final String DELAY_TOPIC = "__delay_test";

    private static KafkaClusterTestKit cluster;
    private static DelayScanStartable service;
    private static KafkaProducer<String, String> producer;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        // With a single node, the offsets topic can only be created with replication factor 1, and
        // a zero rebalance delay keeps group joins quick.
        cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
                .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
                .setConfigProp("offsets.topic.replication.factor", "1")
                .setConfigProp("group.initial.rebalance.delay.ms", "0")
                .build();
        cluster.format();
        cluster.startup();
        cluster.waitForReadyBrokers();

        // The service takes its settings from a file path, so the properties are first written to
        // a temporary file.
        Path config = dir.resolve("kafka-extend.properties");
        Properties props = new Properties();
        props.put("bootstrap.servers", cluster.bootstrapServers());
        props.put("delay.topic", DELAY_TOPIC);
        props.put("commit.interval.ms", "500");
        try (Writer out = new FileWriter(config.toFile())) {
            props.store(out, null);
        }
        service = new DelayScanStartable(config.toString());
        service.startup();

        // what a producer application does: init, then a producer with both interceptors
        KafkaExtend.init(props);
        // The interceptor classes and the limit are added after init, so init sees only the
        // connection and delay settings. The dead-letter interceptor is listed first, and Kafka
        // runs producer interceptors in list order.
        props.put("interceptor.classes", DeadLetterProducerInterceptor.class.getName() + ","
                + DelayProducerInterceptor.class.getName());
        // With a limit of 2, a record whose reconsume counter is 2 is expected on the dead-letter
        // topic, as a test below checks.
        props.put("dead.letter.counter.limit", "2");
        producer = new KafkaProducer<>(props, new StringSerializer(), new StringSerializer());
    }

    @AfterAll
    static void stop() throws Exception {
        // Closed in reverse order of creation. Each one is null-checked because start may have
        // failed part way.
        if (producer != null) {
            producer.close();
        }
        if (service != null) {
            service.shutdown();
        }
        if (cluster != null) {
            cluster.close();
        }
    }

    @Test
    void aStartWithAMissingConfigFileExitsWithAnError(@TempDir Path dir) throws Exception {
        // Launches the service's main class in a separate JVM with the same class path and a
        // config path that does not exist, so its exit status can be checked without ending this
        // JVM.
        Process start = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), DelayScanStartable.class.getName(),
                dir.resolve("missing.properties").toString())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        try {
            // The process must end within 60 s with status 1. destroyForcibly in finally stops it
            // if the wait timed out.
            assertTrue(start.waitFor(60, TimeUnit.SECONDS), "the start does not end");
            assertEquals(1, start.exitValue());
        } finally {
            start.destroyForcibly();
        }
    }

    @Test
    void delayedRecordsComeBackToTheirOriginPartitionNoSoonerThanTheirDelay() throws Exception {
        // Two partitions let one record take any partition while another is pinned to partition 1.
        // LogAppendTime makes each record's timestamp the broker's append time, so the timestamps
        // show when a record actually arrived.
        try (Admin admin = cluster.admin()) {
            admin.createTopics(List.of(new NewTopic("orders", 2, (short) 1)
                    .configs(Map.of("message.timestamp.type", "LogAppendTime")))).all().get();
        }
        byte[] twoSeconds = new LongSerializer().serialize(null, 2000L);
        ProducerRecord<String, String> anyPartition = new ProducerRecord<>("orders", "k", "any");
        ProducerRecord<String, String> partitionOne = new ProducerRecord<>("orders", 1, "k", "one");
        anyPartition.headers().add("msg.delay.key", twoSeconds);
        partitionOne.headers().add("msg.delay.key", twoSeconds);
        // send(...).get() waits for the write, so the returned metadata carries the delay topic's
        // append time, which is the base for the elapsed-time check.
        RecordMetadata sent = producer.send(anyPartition).get();
        producer.send(partitionOne).get();
        // 2 s is at least the 1 s level (partition 0) and below the 5 s level
        assertEquals(DELAY_TOPIC, sent.topic());
        assertEquals(0, sent.partition());

        List<ConsumerRecord<byte[], byte[]>> back = consume("orders", 2, 2);
        for (ConsumerRecord<byte[], byte[]> record : back) {
            // Example: written to the delay topic at time t and appended back to orders at t +
            // 2100 gives 2100, which passes; 1900 would fail. Both records are measured against
            // the first record's append time.
            long delayed = record.timestamp() - sent.timestamp();
            assertTrue(delayed >= 2000, "came back after " + delayed + " ms");
            // Routing headers are expected to be removed before the record goes back to its origin
            // topic.
            assertNull(record.headers().lastHeader("origin.msg.topic"));
            assertNull(record.headers().lastHeader("msg.delay.remaining.key"));
            // Only the record sent to partition 1 has a fixed expected partition; the other may
            // land on either one.
            if ("one".equals(new String(record.value()))) {
                assertEquals(1, record.partition());
            }
        }
    }

    @Test
    void recordAtTheReconsumeLimitGoesToTheDeadLetterTopicAndOneBelowItIsDelayed() throws Exception {
        // Counter 2 equals the configured limit of 2, so the record is expected on __dead_letter_
        // followed by the topic name, and must be readable there.
        ProducerRecord<String, String> dead = new ProducerRecord<>("payments", "k", "dead");
        dead.headers().add("msg.reconsume.counter", new byte[]{2});
        assertEquals("__dead_letter_payments", producer.send(dead).get().topic());
        assertEquals("dead", new String(consume("__dead_letter_payments", 1, 1).get(0).value()));

        // counter 1 means a 10 s retry delay: the 10 s level, partition 2
        ProducerRecord<String, String> retry = new ProducerRecord<>("payments", "k", "retry");
        retry.headers().add("msg.reconsume.counter", new byte[]{1});
        RecordMetadata sent = producer.send(retry).get();
        assertEquals(DELAY_TOPIC, sent.topic());
        assertEquals(2, sent.partition());
    }

    @Test
    void aRecordWithoutHeadersOnTheDelayTopicDoesNotStallItsLevel() throws Exception {
        // A record with no headers is written straight to delay partition 0, ahead of a 1 s
        // delayed record that also lands on partition 0. The delayed record must still reach
        // refunds, so the service has to move past the headerless one.
        producer.send(new ProducerRecord<>(DELAY_TOPIC, 0, "k", "no headers")).get();
        ProducerRecord<String, String> delayed = new ProducerRecord<>("refunds", "k", "after");
        delayed.headers().add("msg.delay.key", new LongSerializer().serialize(null, 1000L));
        producer.send(delayed).get();

        assertEquals("after", new String(consume("refunds", 1, 1).get(0).value()));
    }

    @Test
    void aReconsumeTopicThatCannotBeCreatedDoesNotStallItsLevel() throws Exception {
        // "a b" is a valid group id but "invoices_a b" is no valid topic name
        ProducerRecord<String, String> bad = new ProducerRecord<>("invoices", "k", "bad");
        bad.headers().add("msg.delay.key", new LongSerializer().serialize(null, 1000L));
        bad.headers().add("use.diff.delay.topic", new IntegerSerializer().serialize(null, 1));
        bad.headers().add("msg.group.key", "a b".getBytes(StandardCharsets.UTF_8));
        producer.send(bad).get();
        // The bad record goes first on the same 1 s level, so the good record arriving in invoices
        // shows that the failed topic creation did not block the records after it.
        ProducerRecord<String, String> good = new ProducerRecord<>("invoices", "k", "good");
        good.headers().add("msg.delay.key", new LongSerializer().serialize(null, 1000L));
        producer.send(good).get();

        assertEquals("good", new String(consume("invoices", 1, 1).get(0).value()));
    }

    /**
     * Assigns partitions 0 to partitions - 1 by hand and seeks to the beginning, so no group id or
     * commits are needed and earlier records are included. Polls in 200 ms steps until count
     * records arrive and fails after 30 s. It can return more than count if the last poll brings
     * extra records.
     */
    private static List<ConsumerRecord<byte[], byte[]>> consume(String topic, int partitions, int count) {
        Properties props = new Properties();
        props.put("bootstrap.servers", cluster.bootstrapServers());
        List<ConsumerRecord<byte[], byte[]>> records = new ArrayList<>();
        try (KafkaConsumer<byte[], byte[]> consumer =
                     new KafkaConsumer<>(props, new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            List<TopicPartition> tps = new ArrayList<>();
            for (int i = 0; i < partitions; i++) {
                tps.add(new TopicPartition(topic, i));
            }
            consumer.assign(tps);
            consumer.seekToBeginning(tps);
            long deadline = System.currentTimeMillis() + 30_000;
            while (records.size() < count) {
                if (System.currentTimeMillis() > deadline) {
                    fail("only " + records.size() + " of " + count + " records in " + topic);
                }
                consumer.poll(Duration.ofMillis(200)).forEach(records::add);
            }
        }
        return records;
    }
}
