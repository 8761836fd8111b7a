/*
 * Checks, with no broker at all, the conversions in KafkaUtil and KafkaRecord and the argument and
 * configuration checks of the script-facing classes. Every client points at BOOT, and each case is
 * decided before any connection is made, so nothing waits on the network. Two failure styles are
 * checked: some calls throw aussomException in Java, while script calls with bad arguments return
 * an exception value, which errorOf reads.
 */
package com.jalsalix.aussom;

import static com.jalsalix.aussom.KafkaExample.list;
import static com.jalsalix.aussom.KafkaExample.map;
import static com.jalsalix.aussom.KafkaExample.n;
import static com.jalsalix.aussom.KafkaExample.s;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.stdlib.ABuffer;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.record.TimestampType;
import org.junit.jupiter.api.Test;

/** The rules the jobs rest on, without a broker: argument checks and the KafkaUtil conversions. */
class KafkaRulesTest {
    /** Never connected to: every call here fails or is refused before a client is built. */
    static final String BOOT = "localhost:0";
    /**
     * JUnit makes a new test instance per test method, so each test gets its own example and
     * engine.
     */
    final KafkaExample ex = new KafkaExample(BOOT);
    /**
     * An environment on the same engine, needed to build script values such as buffers and
     * records.
     */
    final Environment env = new Environment(ex.engine);

    /**
     * Calls through the engine, asserts that the call returned an exception value rather than
     * throwing, and gives that value's text. A thrown aussomException passes straight out and
     * fails the test.
     */
    String errorOf(AussomObject obj, String method, AussomType... args) throws aussomException {
        AussomType ret = ex.engine.call(obj, method, args);
        assertTrue(ret.isEx(), method + " should give an exception value");
        return ((AussomException) ret).getText();
    }

    @Test
    void formatsConvertKeysAndValues() throws Exception {
        // Format names match regardless of case: "BYTES" gives FMT_BYTES, while an unknown name
        // such as "json" throws.
        assertEquals(KafkaUtil.FMT_BYTES, KafkaUtil.parseFormat("BYTES"));
        assertThrows(aussomException.class, () -> KafkaUtil.parseFormat("json"));
        // String format encodes UTF-8: "h" is one byte and "é" is two, so "hé" gives 3.
        assertEquals(3, KafkaUtil.toBytes(s("hé"), KafkaUtil.FMT_STRING).length);
        // A null value maps to null bytes. A value of the wrong type for the format is refused: a
        // number in string format, or a string in bytes format.
        assertNull(KafkaUtil.toBytes(new AussomNull(), KafkaUtil.FMT_BYTES));
        assertThrows(aussomException.class, () -> KafkaUtil.toBytes(n(5), KafkaUtil.FMT_STRING));
        assertThrows(aussomException.class, () -> KafkaUtil.toBytes(s("x"), KafkaUtil.FMT_BYTES));

        byte[] data = {1, 2, 3};
        // Bytes format shares the array: the buffer wraps data itself, and toBytes gives the same
        // array back, so neither direction copies.
        AussomType buf = KafkaUtil.fromBytes(env, data, KafkaUtil.FMT_BYTES);
        assertSame(data, ((ABuffer) ((AussomObject) buf).getExternObject()).getBuffer());
        assertSame(data, KafkaUtil.toBytes(buf, KafkaUtil.FMT_BYTES));
        assertEquals("é", KafkaUtil.fromBytes(env, "é".getBytes(StandardCharsets.UTF_8), KafkaUtil.FMT_STRING).toString());
        // Null bytes come back as a script null.
        assertTrue(KafkaUtil.fromBytes(env, null, KafkaUtil.FMT_BYTES) instanceof AussomNull);
    }

    @Test
    void recordGettersDecodeInTheirFormats() throws Exception {
        // Two headers with the same key, "trace": first a, then b.
        RecordHeaders headers = new RecordHeaders();
        headers.add(new RecordHeader("trace", "a".getBytes(StandardCharsets.UTF_8)));
        headers.add(new RecordHeader("trace", "b".getBytes(StandardCharsets.UTF_8)));
        // Topic t, partition 2, offset 7 and timestamp 99, with a one-byte key and a null value.
        ConsumerRecord<byte[], byte[]> r = new ConsumerRecord<>("t", 2, 7L, 99L, TimestampType.CREATE_TIME, 1, 0,
                new byte[] {9}, null, headers, Optional.empty());
        // The key is decoded as bytes and the value as a string.
        AussomObject rec = KafkaRecord.wrapRecord(env, r, KafkaUtil.FMT_BYTES, KafkaUtil.FMT_STRING);
        assertArrayEquals(new byte[] {9}, KafkaUtil.getBufferBytes(ex.call(rec, "getKey")));
        assertTrue(ex.call(rec, "getValue") instanceof AussomNull, "a tombstone value is null");
        // getHeaders keeps one value per key, the last one added (b), while getHeaderList keeps
        // every header in order.
        assertEquals("{trace=b}", ex.call(rec, "getHeaders").toString());
        assertEquals("[{key=trace, value=a}, {key=trace, value=b}]", ex.call(rec, "getHeaderList").toString());
        assertEquals("bytes string", ex.call(rec, "getKeyFormat") + " " + ex.call(rec, "getValueFormat"));
        assertEquals("t 2 7 99", ex.call(rec, "getTopic") + " " + ex.call(rec, "getPartition") + " "
                + ex.call(rec, "getOffset") + " " + ex.call(rec, "getTimestamp"));
        // The wrapper keeps the original record object itself.
        assertSame(r, ((KafkaRecord) rec.getExternObject()).getBackingRecord());
    }

    @Test
    void offsetsAndTopicPartitionsConvert() throws Exception {
        // Metadata is optional: the first entry has none, and the second has "m".
        Map<TopicPartition, OffsetAndMetadata> offsets = KafkaUtil.toOffsets(list(
                map("topic", s("a"), "partition", n(0), "offset", n(42)),
                map("topic", s("a"), "partition", n(1), "offset", n(7), "metadata", s("m"))));
        assertEquals(new OffsetAndMetadata(42), offsets.get(new TopicPartition("a", 0)));
        assertEquals(new OffsetAndMetadata(7, "m"), offsets.get(new TopicPartition("a", 1)));
        // A partition mapped to null is left out of the list, so b-0 does not appear below.
        offsets.put(new TopicPartition("b", 0), null);
        assertEquals("[{topic=a, partition=0, offset=42}, {topic=a, partition=1, offset=7, metadata=m}]",
                KafkaUtil.offsetsToList(offsets).toString());
        // A topic partition needs a partition, and an offset entry needs an offset.
        assertThrows(aussomException.class, () -> KafkaUtil.toTopicPartition(map("topic", s("a"))));
        assertThrows(aussomException.class, () -> KafkaUtil.toOffsets(list(map("topic", s("a"), "partition", n(0)))));
    }

    @Test
    void configValuesAndGuardedKeys() throws Exception {
        // Config values become strings: a list becomes a list of strings and a number becomes its
        // text; null is refused.
        assertEquals(List.of("1", "true"), KafkaUtil.configValue(list(n(1), new com.aussom.types.AussomBool(true))));
        assertEquals("500", KafkaUtil.configValue(n(500)));
        assertThrows(aussomException.class, () -> KafkaUtil.configValue(new AussomNull()));
        Map<String, Object> raw = new LinkedHashMap<>(Map.of("acks", "1"));
        Map<String, Object> typed = new LinkedHashMap<>(Map.of("acks", "all"));
        // When both maps set the same key, the typed setting wins over the raw one.
        assertEquals("all", KafkaUtil.buildProps(raw, typed).get("acks"));

        AussomObject p = ex.make("KafkaProducer", "newProducer", s(BOOT));
        // setConfig refuses the ssl.truststore.location key, and setAcks refuses "2"; both throw
        // rather than return an exception value.
        assertThrows(aussomException.class, () -> ex.call(p, "setConfig", s("ssl.truststore.location"), s("/etc/x")));
        assertThrows(aussomException.class, () -> ex.call(p, "setAcks", s("2")));
    }

    @Test
    void scriptCallsGiveExceptionValuesForBadArguments() throws Exception {
        AussomObject p = ex.make("KafkaProducer", "newProducer", s(BOOT));
        // Calls that need a client fail with "Not connected" until connect() has been called.
        assertEquals("KafkaProducer.send(): Not connected. Call connect() first.", errorOf(p, "send", s("t"), s("k"), s("v")));
        AussomObject c = ex.make("KafkaConsumer", "newConsumer", s(BOOT), s("g"));
        // Wrong argument types are reported per method: subscribe wants a list, commitAsync a
        // callback, and acknowledge a KafkaRecord.
        assertEquals("KafkaConsumer.subscribe(): Expected a list of topic names.", errorOf(c, "subscribe", s("t")));
        assertEquals("KafkaConsumer.commitAsync(): Argument must be a callback.", errorOf(c, "commitAsync", s("cb")));
        AussomObject sc = ex.make("KafkaShareConsumer", "newShareConsumer", s(BOOT), s("g"));
        assertEquals("KafkaShareConsumer.acknowledge(): Expected a KafkaRecord object argument.", errorOf(sc, "acknowledge", s("r")));
        // A real record is passed, so only the acknowledge type is wrong; "drop" is not a known
        // type.
        AussomObject rec = KafkaRecord.wrapRecord(env, new ConsumerRecord<>("t", 0, 0L, new byte[0], new byte[0]), 0, 0);
        assertTrue(errorOf(sc, "acknowledge", rec, s("drop")).contains("Unknown acknowledge type 'drop'"));
        AussomObject a = ex.make("KafkaAdmin", "newAdmin", s(BOOT));
        assertEquals("KafkaAdmin.listTopics(): Not connected. Call connect() first.", errorOf(a, "listTopics"));
    }

    @Test
    void listenersRefuseIncompleteConfigs() throws Exception {
        // startListener reports the first problem it finds: first the bootstrap, then the handler,
        // then how the commit mode fits the handler, then whether both handlers are set.
        AussomObject l = ex.make("KafkaListener", "newListener", s("L"));
        assertTrue(errorOf(l, "startListener").contains("No bootstrap set"));
        ex.call(l, "setBootstrap", s(BOOT));
        ex.call(l, "setTopics", list(s("t")));
        assertTrue(errorOf(l, "startListener").contains("No handler set"));
        ex.call(l, "setOnBatch", ex.fn((e, args) -> null));
        // The mode name is taken without regard to case: "RECORD" is reported as 'record', which
        // cannot go with a batch handler.
        ex.call(l, "setCommitMode", s("RECORD"));
        assertTrue(errorOf(l, "startListener").contains("Commit mode 'record' does not compose"));
        // Adding a message handler next to the batch handler is refused at start, not when the
        // handler is set.
        ex.call(l, "setOnMessage", ex.fn((e, args) -> null));
        assertTrue(errorOf(l, "startListener").contains("Both a message and a batch handler"));
        // A non-function error handler and an unknown error mode such as "retry" are refused when
        // they are set.
        assertThrows(aussomException.class, () -> ex.call(l, "setOnError", s("not a function")));
        assertThrows(aussomException.class, () -> ex.call(l, "setErrorMode", s("retry")));

        AussomObject l2 = ex.make("KafkaListener", "newListener", s("L2"));
        ex.call(l2, "setBootstrap", s(BOOT));
        // A topic pattern takes the place of a topic list.
        ex.call(l2, "setTopicPattern", s("t.*"));
        ex.call(l2, "setOnMessage", ex.fn((e, args) -> null));
        // Auto commit cannot go with the seek error mode, and that pair is caught at start.
        ex.call(l2, "setCommitMode", s("auto"));
        ex.call(l2, "setErrorMode", s("seek"));
        assertTrue(errorOf(l2, "startListener").contains("Error mode 'seek' does not compose"));

        AussomObject sl = ex.make("KafkaShareListener", "newListener", s("S"));
        ex.call(sl, "setBootstrap", s(BOOT));
        // Once the bootstrap is given, the share listener reports that no topics are set.
        assertTrue(errorOf(sl, "startListener").contains("No topics set"));
    }
}
