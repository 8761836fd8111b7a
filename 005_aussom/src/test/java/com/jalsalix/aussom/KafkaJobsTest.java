/*
 * Runs the example's six jobs against a one-node Kafka cluster started in-process once for the
 * whole class, then checks the guards and error paths of the listeners. Tests run in @Order order
 * because they share the broker's state: test 1 creates the topic, test 2 writes the records, and
 * the later tests read them back. Each reading test uses a group of its own, so each starts from
 * the beginning and sees the same four records in RECORDS. Listener runs block, so they go on a
 * separate thread and are stopped from the test thread after a bounded wait.
 */
package com.jalsalix.aussom;

import static com.jalsalix.aussom.KafkaExample.list;
import static com.jalsalix.aussom.KafkaExample.n;
import static com.jalsalix.aussom.KafkaExample.s;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aussom.ast.aussomException;
import com.aussom.types.AussomException;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomType;
import com.jalsalix.aussomserver.listener.ClientListenerInt;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.test.KafkaClusterTestKit;
import org.apache.kafka.common.test.TestKitNodes;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The six jobs of the example on an in-process broker, in order (admin makes the topic, produce fills it). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class KafkaJobsTest {
    static final String TOPIC = "jobs";
    static final List<String> RECORDS = List.of(
            "k0=v0{source=example}@0", "k1=v1{source=example}@1", "k2=v2{source=example}@2", "k3=v3{}@3");
    /**
     * Shared by every test: built in startBroker and closed only in stopBroker.
     */
    static KafkaClusterTestKit cluster;
    static KafkaExample ex;

    @BeforeAll
    static void startBroker() throws Exception {
        // Combined mode puts broker and controller in one node. With a single broker no internal
        // topic can have more than one replica, so the replication factor and min ISR of the
        // offsets, transaction and share state topics are lowered to 1. The zero rebalance delay
        // lets the first group member get its partitions at once.
        cluster = new KafkaClusterTestKit.Builder(new TestKitNodes.Builder()
                .setCombined(true).setNumBrokerNodes(1).setNumControllerNodes(1).build())
                .setConfigProp("offsets.topic.replication.factor", "1")
                .setConfigProp("transaction.state.log.replication.factor", "1")
                .setConfigProp("transaction.state.log.min.isr", "1")
                .setConfigProp("share.coordinator.state.topic.replication.factor", "1")
                .setConfigProp("share.coordinator.state.topic.min.isr", "1")
                .setConfigProp("group.initial.rebalance.delay.ms", "0")
                .build();
        // Storage must be formatted before startup, and clients must wait for a ready broker
        // before they connect.
        cluster.format();
        cluster.startup();
        cluster.waitForReadyBrokers();
        // Every job then connects through this one example object.
        ex = new KafkaExample(cluster.bootstrapServers());
    }

    @AfterAll
    static void stopBroker() throws Exception {
        cluster.close();
    }

    @Test
    @Order(1)
    void adminCreatesAndListsTopic() throws Exception {
        // Creates the topic that the later tests rely on; the share group names are passed along
        // too.
        assertTrue(ex.admin(TOPIC, "share1", "share2").contains(TOPIC));
    }

    @Test
    @Order(2)
    void producerSendsWithHeadersAndInTransaction() throws Exception {
        // out holds one metadata map per sent record at indexes 0 to 2, then the flush result at
        // index 3.
        List<AussomType> out = ex.produce(TOPIC, 3);
        for (int i = 0; i < 3; i++) {
            Map<String, AussomType> md = ((AussomMap) out.get(i)).getValue();
            assertEquals(TOPIC, md.get("topic").toString());
            // The topic is new and has one partition, so record i lands at offset i.
            assertEquals(i, Long.parseLong(md.get("offset").toString()));
        }
        assertEquals("0", out.get(3).toString(), "flush() counts no async errors");
    }

    @Test
    @Order(3)
    void consumerPollsCommitsAndSeeks() throws Exception {
        KafkaExample.Consumed c = ex.consume(TOPIC, "group1");
        assertEquals(RECORDS, c.records());
        // Only partition 0 exists, so the first assignment names just that partition.
        assertEquals("[{topic=jobs, partition=0}]", c.assigned().get(0));
        // 4 records and the transaction marker: the next offset is 5.
        assertEquals("[{topic=jobs, partition=0, offset=5}]", c.committed().toString());
        // The async commit reports the same offsets and no error.
        assertEquals("[{topic=jobs, partition=0, offset=5}] error=null", c.asyncCommit());
        // After a seek back to the start, the next record read is the first one again.
        assertEquals(RECORDS.get(0), c.afterSeek());
    }

    @Test
    @Order(4)
    void shareConsumerAcknowledges() throws Exception {
        // This job and the next two each use a group not used before, so each must get all four
        // records in offset order.
        assertEquals(RECORDS, ex.shareConsume(TOPIC, "share1"));
    }

    @Test
    @Order(5)
    void listenerHandsRecordsToHandler() throws Exception {
        assertEquals(RECORDS, ex.listen(TOPIC, "listener1"));
    }

    @Test
    @Order(6)
    void shareListenerRunsUnderServer() throws Exception {
        assertEquals(RECORDS, ex.shareListen(TOPIC, "share2"));
    }

    @Test
    @Order(7)
    void configureAfterConnectIsRefused() throws Exception {
        AussomObject p = ex.make("KafkaProducer", "newProducer", s(cluster.bootstrapServers()));
        // Configuring is allowed only before connect. After connect, a setter throws a Java
        // exception, while a second connect returns an exception value instead of throwing.
        ex.call(p, "connect");
        assertThrows(aussomException.class, () -> ex.engine.call(p, "setAcks", s("all")));
        assertTrue(((AussomException) ex.engine.call(p, "connect")).getText().contains("Already connected"));
        ex.call(p, "close");
    }

    @Test
    @Order(8)
    void failedRecordGoesToDeadLetterTopicAndOnError() throws Exception {
        // Built by script calls with a dead-letter topic and no error mode set, so the listener's
        // default mode handles the failure; the assertion below expects it to go on to the next
        // record.
        AussomObject l = ex.make("KafkaListener", "newListener", s("dlt-listener"));
        ex.call(l, "setBootstrap", s(cluster.bootstrapServers()));
        ex.call(l, "setTopics", list(s(TOPIC)));
        ex.call(l, "setAutoOffsetReset", s("earliest"));
        ex.call(l, "setPollTimeoutMs", n(200));
        ex.call(l, "setDeadLetterTopic", s("jobs.dlt"));
        // Copy-on-write lists, because the handlers run on the listener thread while this thread
        // reads the lists.
        List<String> errors = new CopyOnWriteArrayList<>();
        List<String> handled = new CopyOnWriteArrayList<>();
        ex.call(l, "setOnMessage", ex.fn((env, args) -> {
            AussomObject rec = (AussomObject) args.getValue().get(0);
            KafkaRecord kr = (KafkaRecord) rec.getExternObject();
            handled.add(new String(kr.getBackingRecord().key()));
            // Returning an exception value marks the record as failed. handled holds k0 and then
            // k1, so k1, at offset 1, is the record that fails and goes to jobs.dlt.
            return handled.size() == 2 ? new AussomException("bad record") : null;
        }));
        // onError receives the failure's text, here "bad record".
        ex.call(l, "setOnError", ex.fn((env, args) -> {
            errors.add(args.getValue().get(0).toString());
            return null;
        }));
        // startListener blocks until stopListener is called, so it runs on its own thread. Any
        // exception it throws is also put in errors, which the check below expects to hold only
        // the handler's one failure.
        Thread t = new Thread(() -> {
            try {
                ex.call(l, "startListener");
            } catch (aussomException e) {
                errors.add(e.getMessage());
            }
        });
        t.start();
        // Waits up to 300 × 100 ms = 30 s for all four records to be handled.
        for (int i = 0; i < 300 && handled.size() < 4; i++) {
            Thread.sleep(100);
        }
        ex.call(l, "stopListener");
        // The join is bounded, so a listener that does not stop cannot hang the build.
        t.join(10_000);
        assertEquals(List.of("k0", "k1", "k2", "k3"), handled, "continue mode goes on past the failure");
        assertEquals(List.of("bad record"), errors);

        // A plain consumer in a new group reads the dead-letter topic from the start, polling up
        // to 20 × 500 ms until something arrives.
        try (KafkaConsumer<byte[], byte[]> c = new KafkaConsumer<>(Map.of("bootstrap.servers", cluster.bootstrapServers(),
                "group.id", "dlt-check", "auto.offset.reset", "earliest"), new ByteArrayDeserializer(), new ByteArrayDeserializer())) {
            c.subscribe(List.of("jobs.dlt"));
            List<ConsumerRecord<byte[], byte[]>> got = new ArrayList<>();
            for (int i = 0; i < 20 && got.isEmpty(); i++) {
                c.poll(Duration.ofMillis(500)).forEach(got::add);
            }
            // Only k1 failed, so one record is expected. It carries the failed record's value v1,
            // and its headers hold the handler's error text and the original offset 1.
            assertEquals(1, got.size());
            assertEquals("v1", new String(got.get(0).value()));
            Header err = got.get(0).headers().lastHeader("dlt.error");
            assertEquals("bad record", new String(err.value()));
            assertEquals("1", new String(got.get(0).headers().lastHeader("dlt.original.offset").value()));
        }
    }

    @Test
    @Order(9)
    void listenerTreatsAnExceptionWithoutMessageAsAFailure() throws Exception {
        // Configured through Java setters rather than script calls, with a Java handler that
        // throws an exception whose message is null.
        KafkaListener l = new KafkaListener();
        l.configName("no-message");
        l.configBootstrap(cluster.bootstrapServers());
        l.configTopics(List.of(TOPIC));
        l.configAutoOffsetReset("earliest");
        l.configPollTimeoutMs(200);
        l.configErrorMode("stop");
        l.javaOnMessage = r -> {
            throw new IllegalStateException();
        };
        // With errorMode stop, start() throws. Because the handler's exception has no message, the
        // text ends with the exception's class name instead.
        assertEquals(List.of("KafkaListener[no-message]: handler error with errorMode=stop: java.lang.IllegalStateException"), errorsOfARun(l));
    }

    @Test
    @Order(10)
    void shareListenerReleasesARecordWhoseHandlerThrowsWithoutMessage() throws Exception {
        // A share group otherwise starts from the latest offset and would see none of the four
        // existing records. So share3 is set to read from earliest before the listener joins it.
        AussomObject admin = ex.make("KafkaAdmin", "newAdmin", s(cluster.bootstrapServers()));
        ex.call(admin, "connect");
        ex.call(admin, "alterConfigs", s("group"), s("share3"),
                list(KafkaExample.map("name", s("share.auto.offset.reset"), "value", s("earliest"))));
        ex.call(admin, "close");
        KafkaShareListener l = new KafkaShareListener();
        l.configName("no-message");
        l.configBootstrap(cluster.bootstrapServers());
        l.configGroupId("share3");
        l.configTopics(List.of(TOPIC));
        l.configPollTimeoutMs(200);
        l.configErrorMode("stop");
        l.javaOnMessage = r -> {
            throw new IllegalStateException();
        };
        // Same expectation as for the plain listener, with the share listener's name in the text.
        assertEquals(List.of("KafkaShareListener[no-message]: handler error with errorMode=stop: java.lang.IllegalStateException"), errorsOfARun(l));
    }

    /** Runs start() on a thread for up to 10 s, then stops; gives what start() threw. */
    private static List<String> errorsOfARun(ClientListenerInt l) throws InterruptedException {
        // Collects the message of the exception, if any, that start() throws on its own thread.
        List<String> errors = new CopyOnWriteArrayList<>();
        Thread t = new Thread(() -> {
            try {
                l.start();
            } catch (Exception e) {
                errors.add(e.getMessage());
            }
        });
        t.start();
        // In stop mode start() ends by throwing, so this first join can end early. stop() then
        // ends a run that had not failed within 10 s, and the second join waits for that thread.
        // If start() never threw, the list comes back empty and the caller's assertion fails.
        t.join(10_000);
        l.stop();
        t.join(10_000);
        return errors;
    }
}
