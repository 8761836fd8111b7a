/*
 * Exercises RecordKeyCollector on a fresh two-byte-key instance per test: converting a key to a
 * long, feeding it polled records while a mocked consumer reports lag, resetting the keys of one
 * partition, and validating one partition after its private old and current key maps are replaced
 * by reflection. The addRecords and reset tests have no assertions, so they only check that those
 * calls complete without throwing.
 */
package org.apache.kafka.trogdor.workload;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;

import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.common.TopicPartition;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RecordKeyCollectorTest {
    /**
     * Rebuilt by setUp before every test, so no collected keys carry over from one test to the
     * next.
     */
    private RecordKeyCollector collector;
    /**
     * Passed to the collector constructor, and the keys below are two bytes long to match it.
     */
    private final int keySize = 2;
    private final TopicPartition tp = new TopicPartition("test", 0);

    @BeforeEach
    void setUp() {
        collector = new RecordKeyCollector(keySize);
    }

    @Test
    void testKeySizeProperty() {
        assertEquals(keySize, collector.keySize());
    }

    @Test
    void testConvertKeyToLong() throws Exception {
        byte[] key = {1, 2};
        long result = collector.convertToLong(key);
        // 513 is 1 + 2 * 256, so the first byte is read as the low-order byte and the second as
        // the high-order byte.
        assertEquals(513L, result);
    }

    @Test
    void testAddRecordsAndIsCaughtUp() {
        ConsumeBenchWorker.ThreadSafeConsumer mockConsumer = mock(ConsumeBenchWorker.ThreadSafeConsumer.class);
        // Consecutive stubbing: the first currentLag call returns 200 and every later call returns
        // 0, so the first addRecords sees the partition behind and the second sees it caught up.
        when(mockConsumer.currentLag(tp)).thenReturn(OptionalLong.of(200), OptionalLong.of(0));
        // Setup fake records
        List<ConsumerRecord<byte[], byte[]>> records = new ArrayList<>();
        // One record at offset 0 with key {1, 0}, which by the byte order checked above converts
        // to 1.
        records.add(new ConsumerRecord<>("test", 0, 0L, new byte[]{1, 0}, new byte[]{2, 0}));
        Map<TopicPartition, List<ConsumerRecord<byte[], byte[]>>> map = new HashMap<>();
        map.put(tp, records);
        ConsumerRecords<byte[], byte[]> consumerRecords = new ConsumerRecords<>(map, Map.of());

        // The same batch is added twice, so the second call repeats an offset and key the
        // collector has already seen.
        collector.addRecords(mockConsumer, consumerRecords);
        collector.addRecords(mockConsumer, consumerRecords);
    }

    @Test
    void testValidateThrowsOnFailure() throws Exception {
        // These lookups depend on the exact private field names oldCollectedKeys and
        // collectedKeys; renaming either field makes this test fail with NoSuchFieldException.
        Field oldField = RecordKeyCollector.class.getDeclaredField("oldCollectedKeys");
        Field curField = RecordKeyCollector.class.getDeclaredField("collectedKeys");
        oldField.setAccessible(true);
        curField.setAccessible(true);
        // Prepare maps with inconsistent data
        Map<TopicPartition, Map<Long, RecordKeyCollector.OffsetValue>> oldMap = new HashMap<>();
        Map<TopicPartition, Map<Long, RecordKeyCollector.OffsetValue>> curMap = new HashMap<>();
        Map<Long, RecordKeyCollector.OffsetValue> oldVals = new HashMap<>();
        Map<Long, RecordKeyCollector.OffsetValue> curVals = new HashMap<>();
        // The same key 1 is stored with different OffsetValue contents in the old and current
        // maps, and validate is expected to report that mismatch by throwing.
        oldVals.put(1L, new RecordKeyCollector.OffsetValue(0L, 10L));
        curVals.put(1L, new RecordKeyCollector.OffsetValue(1L, 5L));
        oldMap.put(tp, oldVals);
        curMap.put(tp, curVals);
        // Field.set replaces the collector's maps outright rather than merging into them, so these
        // maps hold the only entries for tp.
        oldField.set(collector, oldMap);
        curField.set(collector, curMap);

        assertThrows(RecordKeyCollectorFailureException.class, () -> collector.validate(tp));
    }
    @Test
    void testResetCollectedKeys() {
        ConsumeBenchWorker.ThreadSafeConsumer mockConsumer = mock(ConsumeBenchWorker.ThreadSafeConsumer.class);
        // Lag is always 0 here, so the partition counts as caught up from the first poll on.
        when(mockConsumer.currentLag(tp)).thenReturn(OptionalLong.of(0));
        // Setup fake records
        List<ConsumerRecord<byte[], byte[]>> records = new ArrayList<>();
        records.add(new ConsumerRecord<>("test", 0, 0L, new byte[]{1, 0}, new byte[]{2, 0}));
        Map<TopicPartition, List<ConsumerRecord<byte[], byte[]>>> map = new HashMap<>();
        map.put(tp, records);
        ConsumerRecords<byte[], byte[]> consumerRecords = new ConsumerRecords<>(map, Map.of());

        collector.addRecords(mockConsumer, consumerRecords);
        collector.resetCollectedKeys(tp);
    }
}
