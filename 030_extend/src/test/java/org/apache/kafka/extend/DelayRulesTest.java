/*
 * Checks, with no broker running, how a delay picks its level, how the delay header is read, how
 * numbers are encoded in headers and how the dead-letter interceptor treats its limit. Each test
 * calls the static helpers of DelaySupport, ReflectUtil and KafkaUtil directly on hand-built
 * RecordHeaders, so no network or timing effects are involved. The dead-letter test builds the
 * interceptor itself and calls configure before onSend, the order a producer uses.
 */
package org.apache.kafka.extend;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.Map;

import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeaders;
import org.apache.kafka.common.serialization.IntegerSerializer;
import org.apache.kafka.common.serialization.LongSerializer;
import org.apache.kafka.extend.deadletter.DeadLetterProducerInterceptor;
import org.apache.kafka.extend.delay.DelayLevel;
import org.apache.kafka.extend.delay.DelaySupport;
import org.apache.kafka.extend.utils.KafkaUtil;
import org.apache.kafka.extend.utils.ReflectUtil;
import org.junit.jupiter.api.Test;

/**
 * The rules the delay service and the interceptors rest on, without a broker.
 */
class DelayRulesTest {

    /**
     * Turns a delay into the partition number of its chosen level, or null when no level is
     * chosen, so the assertions below compare plain integers.
     */
    private static Integer level(long delayMs) {
        DelayLevel level = DelaySupport.selectDelayLevel(delayMs);
        return level == null ? null : level.getDelayPartition();
    }

    @Test
    void delayLevelIsTheLongestLevelNotAboveTheDelay() {
        // The expected table: below 1000 ms there is no level, 1000 to 4999 ms gives partition 0,
        // and 5000 ms starts partition 1. From 86,400,000 ms (one day) on, the level stays at
        // partition 11 however long the delay. The level number 99 lies past the table and is
        // expected to report the one-day delay.
        assertNull(level(999));
        assertEquals(0, level(1000));
        assertEquals(0, level(4999));
        assertEquals(1, level(5000));
        assertEquals(1, level(7000));
        assertEquals(11, level(86_400_000L));
        assertEquals(11, level(10 * 86_400_000L));
        assertEquals(86_400_000L, DelaySupport.getDelayTimeByLevel(99));
    }

    @Test
    void delayHeaderSeedsTheRemainingDelayAndShortDelaysAreNotDelayed() {
        // A 2000 ms delay header is expected to be returned and also copied into a remaining-delay
        // header on the same Headers, so getDelayTime writes to its argument.
        Headers headers = new RecordHeaders().add("msg.delay.key", ReflectUtil.long2Bytes(2000));
        assertEquals(2000L, DelaySupport.getDelayTime(headers));
        assertEquals(2000L, ReflectUtil.byte2Long(KafkaUtil.getHeader(headers, "msg.delay.remaining.key")));

        // 999 ms is below the smallest level, so it counts as no delay, the same as a record with
        // no delay header at all.
        assertNull(DelaySupport.getDelayTime(new RecordHeaders().add("msg.delay.key", ReflectUtil.long2Bytes(999))));
        assertNull(DelaySupport.getDelayTime(new RecordHeaders()));
    }

    @Test
    void headersAreBigEndianLikeKafkaSerializers() {
        // Comparing against Kafka's own serializers pins the byte order, and -5 checks that the
        // sign bits survive the round trip.
        assertArrayEquals(new LongSerializer().serialize(null, 123456789012L), ReflectUtil.long2Bytes(123456789012L));
        assertEquals(-5L, ReflectUtil.byte2Long(new LongSerializer().serialize(null, -5L)));
        assertArrayEquals(new IntegerSerializer().serialize(null, 258), ReflectUtil.int2Bytes(258));
        assertNull(ReflectUtil.int2Bytes(null));

        // The topic header is added twice, so the read must take the last value. The non-ASCII
        // name checks UTF-8 decoding, and a header added with a null value must read back as null
        // rather than throw.
        Headers headers = new RecordHeaders()
                .add("origin.msg.partition", ReflectUtil.int2Bytes(3))
                .add("origin.msg.topic", ReflectUtil.str2Bytes("old"))
                .add("origin.msg.topic", ReflectUtil.str2Bytes("zamówienia"))
                .add("no.partition", ReflectUtil.int2Bytes(null));
        assertEquals(3, KafkaUtil.getIntHeader(headers, "origin.msg.partition"));
        assertEquals("zamówienia", KafkaUtil.getStringHeader(headers, "origin.msg.topic"));
        assertNull(KafkaUtil.getIntHeader(headers, "no.partition"));
        assertNull(KafkaUtil.getStringHeader(headers, "missing"));
    }

    @Test
    void deadLetterInterceptorKeepsRecordsBelowTheLimitAndRejectsBadLimits() {
        DeadLetterProducerInterceptor<String, String> interceptor = new DeadLetterProducerInterceptor<>();
        // onSend before configure is expected to throw, and a limit of 6 is expected to be
        // rejected.
        assertThrows(RuntimeException.class, () -> interceptor.onSend(new ProducerRecord<>("t", "v")));
        assertThrows(IllegalArgumentException.class, () -> interceptor.configure(Map.of("dead.letter.counter.limit", "6")));

        interceptor.configure(Map.of("dead.letter.counter.limit", "3"));
        ProducerRecord<String, String> plain = new ProducerRecord<>("t", "v");
        ProducerRecord<String, String> below = new ProducerRecord<>("t", "v");
        // A counter byte of 2 is below the limit of 3, so both records must come back as the very
        // same objects.
        below.headers().add("msg.reconsume.counter", new byte[]{2});
        assertSame(plain, interceptor.onSend(plain));
        assertSame(below, interceptor.onSend(below));
    }
}
