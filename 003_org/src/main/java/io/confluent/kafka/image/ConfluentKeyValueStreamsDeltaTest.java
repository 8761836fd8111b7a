/*
 * Tests how ConfluentKeyValueStreamsDelta records key/value changes against a
 * ConfluentKeyValueStreamsImage and folds them into a new image. Change records carry a partition
 * and offset, so replaying one updates two nested maps: topic type to key to value, and topic type
 * to partition to offset. Entry records carry no offset and drive the snapshot path, where
 * finishSnapshot marks every image key that was not replayed as deleted. A value with zero
 * remaining bytes is a tombstone: a replay writes it over the key's slot, and apply keeps it in
 * the new image rather than dropping the key. Further tests check the per-value zstd flag and
 * reach the private static getEntryFieldsByteBuffer helper through reflection.
 */
package io.confluent.kafka.image;

import io.confluent.kafka.metadata.InternalTopicType;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.kafka.common.metadata.ConfluentKeyValueStreamChangeRecord;
import org.apache.kafka.common.metadata.ConfluentKeyValueStreamEntryRecord;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * JUnit reads this value in seconds, its default unit, and applies the limit to each test method
 * in the class.
 */
@Timeout(value = 40)
public class ConfluentKeyValueStreamsDeltaTest {

  @Test
  public void testNewRecordsInImage() {
    // Both maps are empty, so every change in this test comes from the replay below.
    ConfluentKeyValueStreamsImage image = new ConfluentKeyValueStreamsImage(Map.of(), Map.of());
    ConfluentKeyValueStreamsDelta delta = new ConfluentKeyValueStreamsDelta(image);
    ConfluentKeyValueStreamChangeRecord inputAuthRecord = testRbacAuthRecord();

    // Verify empty
    assertEquals(0, delta.keyValueStreamsChanges().size());
    assertEquals(0, delta.topicOffsetChanges().size());

    // First record
    delta.replay(inputAuthRecord);
    // The expected map is built from the same record, so the replay must store exactly one key
    // under RBAC_AUTH. Map.equals ignores map order, so the LinkedHashMap built here can match
    // whatever map the delta returns.
    assertEquals(singleTopicChange(inputAuthRecord), delta.keyValueStreamsChanges());
    // The expected offset map for this record is {RBAC_AUTH: {1: 100}}.
    assertEquals(singleTopicOffsetChange(inputAuthRecord), delta.topicOffsetChanges());
  }

  @Test
  public void testOverwritingRecordsInImage() {
    // The image is seeded with the original value and offset 100 for the key that the overwrite
    // record reuses.
    ConfluentKeyValueStreamsImage image = new ConfluentKeyValueStreamsImage(
        singleTopicChange(testRbacAuthRecord()), singleTopicOffsetChange(testRbacAuthRecord()));
    ConfluentKeyValueStreamsDelta delta = new ConfluentKeyValueStreamsDelta(image);
    ConfluentKeyValueStreamChangeRecord overWriteAuthRecord = testRbacAuthOverWriteRecord();

    // Verify empty
    assertEquals(0, delta.keyValueStreamsChanges().size());
    assertEquals(0, delta.topicOffsetChanges().size());

    // First record
    delta.replay(overWriteAuthRecord);
    // The delta holds only the overwrite's value and offset 111. It is not merged with the image's
    // old entry.
    assertEquals(singleTopicChange(overWriteAuthRecord), delta.keyValueStreamsChanges());
    assertEquals(singleTopicOffsetChange(overWriteAuthRecord), delta.topicOffsetChanges());
  }

  @Test
  public void testDeletingRecordsInImage() {
    ConfluentKeyValueStreamsImage image = new ConfluentKeyValueStreamsImage(
        singleTopicChange(testRbacAuthRecord()), singleTopicOffsetChange(testRbacAuthRecord()));
    ConfluentKeyValueStreamsDelta delta = new ConfluentKeyValueStreamsDelta(image);
    ConfluentKeyValueStreamChangeRecord inputAuthRecord = testRbacAuthRecord();
    ConfluentKeyValueStreamChangeRecord deleteAuthRecord = testRbacAuthDeleteRecord();


    // Verify empty
    assertEquals(0, delta.keyValueStreamsChanges().size());
    assertEquals(0, delta.topicOffsetChanges().size());

    // First record
    delta.replay(inputAuthRecord);
    // A single replay gives one key under RBAC_AUTH and one partition in the offset map.
    assertEquals(1, delta.keyValueStreamsChanges().get(InternalTopicType.RBAC_AUTH.value()).size());
    assertEquals(1, delta.topicOffsetChanges().get(InternalTopicType.RBAC_AUTH.value()).size());

    // Delete Record
    delta.replay(deleteAuthRecord);
    // The delete record uses the same key bytes, so it replaces the slot and the count stays at
    // one.
    assertEquals(1, delta.keyValueStreamsChanges().get(InternalTopicType.RBAC_AUTH.value()).size());
    // A freshly wrapped buffer finds the stored entry because ByteBuffer equality and hashCode
    // depend on the remaining bytes, not on object identity.
    ByteBuffer keyBuffer = ByteBuffer.wrap("test_auth_key".getBytes());
    ConfluentKeyValueStreamValue deleteValue = delta.keyValueStreamsChanges()
        .get(InternalTopicType.RBAC_AUTH.value())
        .get(keyBuffer);
    assertNotNull(deleteValue);
    // The deletion is kept as an entry whose value has no remaining bytes, not removed from the
    // map.
    assertEquals(0, deleteValue.value().remaining());
    // The delete record shares partition 1, so its offset 111 replaces 100 and the partition count
    // stays at one.
    assertEquals(1, delta.topicOffsetChanges().get(InternalTopicType.RBAC_AUTH.value()).size());

    // Validate the apply
    ConfluentKeyValueStreamsImage newImage = delta.apply();
    ConfluentKeyValueStreamValue imageDeleteValue = newImage.topicTypeKv()
        .get(InternalTopicType.RBAC_AUTH.value())
        .get(keyBuffer);
    assertNotNull(imageDeleteValue);
    assertEquals(0, imageDeleteValue.value().remaining());
  }


  /**
   * The three builders share key bytes, partition 1 and type RBAC_AUTH, so their replays all land
   * in the same slot. They differ only in value bytes and offset: 100, 111 and 111.
   */
  private ConfluentKeyValueStreamChangeRecord testRbacAuthRecord() {
    ConfluentKeyValueStreamChangeRecord record = new ConfluentKeyValueStreamChangeRecord();
    record.setEntryKeyBytes("test_auth_key".getBytes());
    record.setEntryValueBytes("test_auth_value".getBytes());
    record.setOffset(100L);
    record.setPartition((short) 1);
    record.setType(InternalTopicType.RBAC_AUTH.value());
    return record;
  }

  /**
   * Same key and partition as the base record, with a longer value and a later offset, so the
   * overwrite is visible in both maps.
   */
  private ConfluentKeyValueStreamChangeRecord testRbacAuthOverWriteRecord() {
    ConfluentKeyValueStreamChangeRecord record = new ConfluentKeyValueStreamChangeRecord();
    record.setEntryKeyBytes("test_auth_key".getBytes());
    record.setEntryValueBytes("test_auth_value_overwrite".getBytes());
    record.setOffset(111L);
    record.setPartition((short) 1);
    record.setType(InternalTopicType.RBAC_AUTH.value());
    return record;
  }

  /**
   * Empty value bytes are what the delta treats as a deletion of the key.
   */
  private ConfluentKeyValueStreamChangeRecord testRbacAuthDeleteRecord() {
    ConfluentKeyValueStreamChangeRecord record = new ConfluentKeyValueStreamChangeRecord();
    record.setEntryKeyBytes("test_auth_key".getBytes());
    record.setEntryValueBytes("".getBytes());
    record.setOffset(111L);
    record.setPartition((short) 1);
    record.setType(InternalTopicType.RBAC_AUTH.value());
    return record;
  }

  /**
   * Builds the expected shape of keyValueStreamsChanges for one record: its type maps to a single
   * key, and that key maps to the value wrapped together with the record's compression flag.
   * Wrapping shares the record's arrays rather than copying them.
   */
  public Map<Short, Map<ByteBuffer, ConfluentKeyValueStreamValue>> singleTopicChange(
      ConfluentKeyValueStreamChangeRecord r) {
    Map<ByteBuffer, ConfluentKeyValueStreamValue> change = new LinkedHashMap<>();
    ByteBuffer entryKey = ByteBuffer.wrap(r.entryKeyBytes());
    ConfluentKeyValueStreamValue streamValue = new ConfluentKeyValueStreamValue(
        ByteBuffer.wrap(r.entryValueBytes()), r.isValueZstdCompressed());
    change.put(entryKey, streamValue);
    Map<Short, Map<ByteBuffer, ConfluentKeyValueStreamValue>> changeWithTopicType = new LinkedHashMap<>();
    changeWithTopicType.put(r.type(), change);
    return changeWithTopicType;
  }

  /**
   * Builds the expected shape of topicOffsetChanges for one record. For testRbacAuthRecord this
   * yields {RBAC_AUTH: {1: 100}}.
   */
  public Map<Short, Map<Short, Long>> singleTopicOffsetChange(
      ConfluentKeyValueStreamChangeRecord r) {
    Map<Short, Long> change = new LinkedHashMap<>();
    change.put(r.partition(), r.offset());
    Map<Short, Map<Short, Long>> changeWithTopicType = new LinkedHashMap<>();
    changeWithTopicType.put(r.type(), change);
    return changeWithTopicType;
  }

  /**
   * The next five tests pin down the helper's choice. A non-empty string wins; otherwise the byte
   * array is used; if both are missing, the result is an empty buffer, never null. Each test also
   * requires the result to start at position 0.
   */
  @Test
  void returnsBufferFromStringWhenNonEmpty() throws Exception {
    String entryValue = "hello";
    byte[] fallback = "fallback".getBytes();
    // "hello" is non-empty, so its five bytes are returned and the "fallback" bytes are ignored.
    ByteBuffer result = invoke(entryValue, fallback);
    assertEquals(0, result.position());
    assertEquals(entryValue.getBytes().length, result.remaining());
    assertArrayEquals(entryValue.getBytes(), toByteArray(result));
  }

  @Test
  void fallsBackToBytesWhenStringIsNull() throws Exception {
    // A null string falls back to the four-byte array, returned in full and in order.
    String entryValue = null;
    byte[] fallback = new byte[]{1, 2, 3, 4};
    ByteBuffer result = invoke(entryValue, fallback);
    assertEquals(0, result.position());
    assertEquals(fallback.length, result.remaining());
    assertArrayEquals(fallback, toByteArray(result));
  }

  @Test
  void fallsBackToBytesWhenStringIsEmpty() throws Exception {
    // An empty string counts as missing, the same as null, so the three fallback bytes are
    // returned.
    String entryValue = "";
    byte[] fallback = new byte[]{9, 8, 7};
    ByteBuffer result = invoke(entryValue, fallback);
    assertEquals(0, result.position());
    assertEquals(fallback.length, result.remaining());
    assertArrayEquals(fallback, toByteArray(result));
  }

  @Test
  void returnsEmptyBufferWhenBothAreNull() throws Exception {
    // With both inputs null, the helper must still return a buffer, one with zero remaining bytes.
    String entryValue = null;
    byte[] fallback = null;
    ByteBuffer result = invoke(entryValue, fallback);
    assertEquals(0, result.position());
    assertEquals(0, result.remaining());
    assertArrayEquals(new byte[0], toByteArray(result));
  }

  @Test
  void returnsEmptyBufferWhenStringIsEmptyAndBytesAreNull() throws Exception {
    // An empty string together with a null array also gives an empty buffer, which confirms the
    // empty string is never encoded as the value.
    String entryValue = "";
    byte[] fallback = null;
    ByteBuffer result = invoke(entryValue, fallback);
    assertEquals(0, result.position());
    assertEquals(0, result.remaining());
    assertArrayEquals(new byte[0], toByteArray(result));
  }

  /**
   * getDeclaredMethod finds the helper even though it is private, and setAccessible(true) is
   * needed before invoke will call it. The receiver is null because the method is static. An
   * exception thrown inside the helper comes back wrapped in InvocationTargetException.
   */
  private static ByteBuffer invoke(String entryValue, byte[] entryValueBytes) throws Exception {
    Method m = ConfluentKeyValueStreamsDelta.class.getDeclaredMethod("getEntryFieldsByteBuffer",
        String.class, byte[].class);
    m.setAccessible(true);
    return (ByteBuffer) m.invoke(null, entryValue, entryValueBytes);
  }

  /**
   * Copies the bytes from the buffer's current position to its limit.
   */
  private static byte[] toByteArray(ByteBuffer buffer) {
    // Don't mutate position of the buffer:
    ByteBuffer dup = buffer.asReadOnlyBuffer();
    byte[] out = new byte[dup.remaining()];
    dup.get(out);
    return out;
  }

  // ==================== Compression Tests ====================

  /**
   * Test that compression flag is tracked when processing ConfluentKeyValueStreamChangeRecord.
   */
  @Test
  public void testCompressionFlagTrackedForChangeRecord() {
    // Starts from an empty image so the only entry is the one replayed below.
    ConfluentKeyValueStreamsImage image = new ConfluentKeyValueStreamsImage(Map.of(), Map.of());
    ConfluentKeyValueStreamsDelta delta = new ConfluentKeyValueStreamsDelta(image);

    // Create a change record with compression flag set to true
    ConfluentKeyValueStreamChangeRecord compressedRecord = new ConfluentKeyValueStreamChangeRecord()
        .setEntryKeyBytes("compressed_key".getBytes())
        .setEntryValueBytes("compressed_value".getBytes())
        .setOffset(100L)
        .setPartition((short) 1)
        .setType(InternalTopicType.RBAC_AUTH.value())
        .setIsValueZstdCompressed(true);

    // Replay the record
    delta.replay(compressedRecord);

    // Verify the compression flag was tracked
    assertEquals(1, delta.keyValueStreamsChanges().size());
    Map<ByteBuffer, ConfluentKeyValueStreamValue> entries = delta.keyValueStreamsChanges()
        .get(InternalTopicType.RBAC_AUTH.value());
    assertEquals(1, entries.size());

    // The lookup key is a new wrap of the same bytes. The flag must come from the record's
    // setIsValueZstdCompressed(true).
    ConfluentKeyValueStreamValue value = entries.get(ByteBuffer.wrap("compressed_key".getBytes()));
    assertTrue(value.isValueZstdCompressed());
  }

  /**
   * Test that compression flag is false for uncompressed records.
   */
  @Test
  public void testCompressionFlagFalseForUncompressedChangeRecord() {
    // Same setup as the previous test with the flag set to false, to show the flag is carried
    // through rather than always true.
    ConfluentKeyValueStreamsImage image = new ConfluentKeyValueStreamsImage(Map.of(), Map.of());
    ConfluentKeyValueStreamsDelta delta = new ConfluentKeyValueStreamsDelta(image);

    // Create a change record with compression flag set to false
    ConfluentKeyValueStreamChangeRecord uncompressedRecord = new ConfluentKeyValueStreamChangeRecord()
        .setEntryKeyBytes("uncompressed_key".getBytes())
        .setEntryValueBytes("uncompressed_value".getBytes())
        .setOffset(100L)
        .setPartition((short) 1)
        .setType(InternalTopicType.RBAC_AUTH.value())
        .setIsValueZstdCompressed(false);

    // Replay the record
    delta.replay(uncompressedRecord);

    // Verify the compression flag was tracked as false
    Map<ByteBuffer, ConfluentKeyValueStreamValue> entries = delta.keyValueStreamsChanges()
        .get(InternalTopicType.RBAC_AUTH.value());
    ConfluentKeyValueStreamValue value = entries.get(ByteBuffer.wrap("uncompressed_key".getBytes()));
    assertFalse(value.isValueZstdCompressed());
  }

  /**
   * Test that compression flag is tracked when processing ConfluentKeyValueStreamEntryRecord.
   */
  @Test
  public void testCompressionFlagTrackedForEntryRecord() {
    // An entry record has no offset or partition, so this test checks only the key/value changes.
    ConfluentKeyValueStreamsImage image = new ConfluentKeyValueStreamsImage(Map.of(), Map.of());
    ConfluentKeyValueStreamsDelta delta = new ConfluentKeyValueStreamsDelta(image);

    // Create an entry record with compression flag set to true
    ConfluentKeyValueStreamEntryRecord compressedEntry = new ConfluentKeyValueStreamEntryRecord()
        .setEntryKeyBytes("entry_key".getBytes())
        .setEntryValueBytes("entry_value".getBytes())
        .setType(InternalTopicType.RBAC_AUTH.value())
        .setIsValueZstdCompressed(true);

    // Replay the record
    delta.replay(compressedEntry);

    // Verify the compression flag was tracked
    Map<ByteBuffer, ConfluentKeyValueStreamValue> entries = delta.keyValueStreamsChanges()
        .get(InternalTopicType.RBAC_AUTH.value());
    assertEquals(1, entries.size());

    ConfluentKeyValueStreamValue value = entries.get(ByteBuffer.wrap("entry_key".getBytes()));
    assertTrue(value.isValueZstdCompressed());
  }

  /**
   * Test that compression flag is removed when a key is deleted.
   */
  @Test
  public void testCompressionFlagRemovedOnDelete() {
    // Create an image with an existing compressed entry
    Map<Short, Map<ByteBuffer, ConfluentKeyValueStreamValue>> topicKv = new LinkedHashMap<>();
    // The image already holds this key with the compressed flag set, so the test can show that a
    // later tombstone does not keep that flag.
    Map<ByteBuffer, ConfluentKeyValueStreamValue> kv = new LinkedHashMap<>();
    kv.put(ByteBuffer.wrap("delete_key".getBytes()),
        new ConfluentKeyValueStreamValue(ByteBuffer.wrap("delete_value".getBytes()), true));
    topicKv.put(InternalTopicType.RBAC_AUTH.value(), kv);

    ConfluentKeyValueStreamsImage image = new ConfluentKeyValueStreamsImage(topicKv, Map.of());
    ConfluentKeyValueStreamsDelta delta = new ConfluentKeyValueStreamsDelta(image);

    // Add the compressed entry to the delta
    ConfluentKeyValueStreamChangeRecord addRecord = new ConfluentKeyValueStreamChangeRecord()
        .setEntryKeyBytes("delete_key".getBytes())
        .setEntryValueBytes("delete_value".getBytes())
        .setOffset(100L)
        .setPartition((short) 1)
        .setType(InternalTopicType.RBAC_AUTH.value())
        .setIsValueZstdCompressed(true);

    // After this replay the delta holds the compressed value for the key.
    delta.replay(addRecord);

    // Delete the entry (tombstone)
    ConfluentKeyValueStreamChangeRecord deleteRecord = new ConfluentKeyValueStreamChangeRecord()
        .setEntryKeyBytes("delete_key".getBytes())
        .setEntryValueBytes("".getBytes())
        .setOffset(101L)
        .setPartition((short) 1)
        .setType(InternalTopicType.RBAC_AUTH.value());

    // The tombstone never sets the compression flag, so the replaced entry is expected to read
    // false even though both the image and the earlier replay had true.
    delta.replay(deleteRecord);

    // Verify the entry is marked as deleted and compression flag is false
    Map<ByteBuffer, ConfluentKeyValueStreamValue> entries = delta.keyValueStreamsChanges()
        .get(InternalTopicType.RBAC_AUTH.value());
    ByteBuffer keyBuffer = ByteBuffer.wrap("delete_key".getBytes());
    // The key is still present, now holding the tombstone, rather than being removed.
    assertTrue(entries.containsKey(keyBuffer));

    ConfluentKeyValueStreamValue deleteValue = entries.get(keyBuffer);
    assertNotNull(deleteValue);
    assertEquals(0, deleteValue.value().remaining());
    assertFalse(deleteValue.isValueZstdCompressed());
  }

  /**
   * Test that compression flags are correctly applied to the image.
   */
  @Test
  public void testCompressionFlagsAppliedToImage() {
    // The image starts empty, so after apply the image entries come only from the delta.
    ConfluentKeyValueStreamsImage image = new ConfluentKeyValueStreamsImage(Map.of(), Map.of());
    ConfluentKeyValueStreamsDelta delta = new ConfluentKeyValueStreamsDelta(image);

    // Add a compressed entry
    ConfluentKeyValueStreamChangeRecord compressedRecord = new ConfluentKeyValueStreamChangeRecord()
        .setEntryKeyBytes("key1".getBytes())
        .setEntryValueBytes("value1".getBytes())
        .setOffset(100L)
        .setPartition((short) 1)
        .setType(InternalTopicType.RBAC_AUTH.value())
        .setIsValueZstdCompressed(true);
    // One compressed entry is replayed. apply must carry its flag into the new image, not just its
    // bytes.
    delta.replay(compressedRecord);

    // Apply the delta
    ConfluentKeyValueStreamsImage newImage = delta.apply();

    // Verify the compression flag is preserved in the new image
    Map<ByteBuffer, ConfluentKeyValueStreamValue> imageEntries = newImage.topicTypeKv()
        .get(InternalTopicType.RBAC_AUTH.value());
    // The new image has exactly the one replayed key under RBAC_AUTH.
    assertEquals(1, imageEntries.size());

    ConfluentKeyValueStreamValue value = imageEntries.get(ByteBuffer.wrap("key1".getBytes()));
    assertTrue(value.isValueZstdCompressed());
  }

  /**
   * Test that compression flags from previous image are preserved for unchanged entries.
   */
  @Test
  public void testCompressionFlagsPreservedFromPreviousImage() {
    // Create an initial image with compressed entries
    Map<Short, Map<ByteBuffer, ConfluentKeyValueStreamValue>> topicKv = new LinkedHashMap<>();
    // The existing entry is compressed while the replayed one below is not, so a mix-up of the two
    // flags would fail one of the final asserts.
    Map<ByteBuffer, ConfluentKeyValueStreamValue> kv = new LinkedHashMap<>();
    kv.put(ByteBuffer.wrap("existing_key".getBytes()),
        new ConfluentKeyValueStreamValue(
            ByteBuffer.wrap("existing_value".getBytes()), true));
    topicKv.put(InternalTopicType.RBAC_AUTH.value(), kv);

    Map<Short, Map<Short, Long>> topicOffset = new LinkedHashMap<>();
    Map<Short, Long> offset = new LinkedHashMap<>();
    offset.put((short) 1, 100L);
    topicOffset.put(InternalTopicType.RBAC_AUTH.value(), offset);

    // The image also holds partition 1 at offset 100 for RBAC_AUTH. The replay below advances it
    // to 101.
    ConfluentKeyValueStreamsImage image = new ConfluentKeyValueStreamsImage(topicKv, topicOffset);
    ConfluentKeyValueStreamsDelta delta = new ConfluentKeyValueStreamsDelta(image);

    // Add a new uncompressed entry
    ConfluentKeyValueStreamChangeRecord newRecord = new ConfluentKeyValueStreamChangeRecord()
        .setEntryKeyBytes("new_key".getBytes())
        .setEntryValueBytes("new_value".getBytes())
        .setOffset(101L)
        .setPartition((short) 1)
        .setType(InternalTopicType.RBAC_AUTH.value())
        .setIsValueZstdCompressed(false);
    // This adds a second key and leaves the image's existing key untouched.
    delta.replay(newRecord);

    // Apply the delta
    ConfluentKeyValueStreamsImage newImage = delta.apply();

    // Verify both entries and their compression flags
    Map<ByteBuffer, ConfluentKeyValueStreamValue> imageEntries = newImage.topicTypeKv()
        .get(InternalTopicType.RBAC_AUTH.value());
    // apply keeps the untouched image entry alongside the new one: 1 existing plus 1 new gives 2.
    assertEquals(2, imageEntries.size());

    // Existing entry should have preserved compression flag
    ConfluentKeyValueStreamValue existingValue = imageEntries.get(
        ByteBuffer.wrap("existing_key".getBytes()));
    assertTrue(existingValue.isValueZstdCompressed());

    // New entry should have its compression flag
    ConfluentKeyValueStreamValue newValue = imageEntries.get(
        ByteBuffer.wrap("new_key".getBytes()));
    assertFalse(newValue.isValueZstdCompressed());
  }

  // ==================== Finish Snapshot Tests ====================

  /**
   * Test that finishSnapshot correctly marks keys not in the snapshot as deleted.
   */
  @Test
  public void testFinishSnapshotMarksDeletedKeysWhenKeyMissingFromSnapshot() {
    // Create image with two existing keys
    Map<Short, Map<ByteBuffer, ConfluentKeyValueStreamValue>> topicKv = new LinkedHashMap<>();
    // Two keys in the image, of which only key1 is replayed below, so key2 is the one the snapshot
    // leaves out.
    Map<ByteBuffer, ConfluentKeyValueStreamValue> kv = new LinkedHashMap<>();
    kv.put(ByteBuffer.wrap("key1".getBytes()),
        new ConfluentKeyValueStreamValue(ByteBuffer.wrap("value1".getBytes()), false));
    kv.put(ByteBuffer.wrap("key2".getBytes()),
        new ConfluentKeyValueStreamValue(ByteBuffer.wrap("value2".getBytes()), false));
    topicKv.put(InternalTopicType.RBAC_AUTH.value(), kv);

    Map<Short, Map<Short, Long>> topicOffset = new LinkedHashMap<>();
    Map<Short, Long> offset = new LinkedHashMap<>();
    offset.put((short) 1, 100L);
    topicOffset.put(InternalTopicType.RBAC_AUTH.value(), offset);

    ConfluentKeyValueStreamsImage image = new ConfluentKeyValueStreamsImage(topicKv, topicOffset);
    ConfluentKeyValueStreamsDelta delta = new ConfluentKeyValueStreamsDelta(image);

    // Replay only key1 (key2 is missing from snapshot)
    ConfluentKeyValueStreamEntryRecord snapshotRecord = new ConfluentKeyValueStreamEntryRecord()
        .setEntryKeyBytes("key1".getBytes())
        .setEntryValueBytes("value1_updated".getBytes())
        .setType(InternalTopicType.RBAC_AUTH.value());
    // Entry records act as snapshot contents here. Replaying key1 marks it as present.
    delta.replay(snapshotRecord);

    // Finish snapshot - this should mark key2 as deleted
    delta.finishSnapshot();

    // Verify delta changes
    Map<ByteBuffer, ConfluentKeyValueStreamValue> changes = delta.keyValueStreamsChanges()
        .get(InternalTopicType.RBAC_AUTH.value());
    // There are two changes: key1 from the replay, and a tombstone for key2 that finishSnapshot
    // added because key2 was never replayed.
    assertEquals(2, changes.size());

    // key1 should have updated value
    ConfluentKeyValueStreamValue key1Value = changes.get(ByteBuffer.wrap("key1".getBytes()));
    assertNotNull(key1Value);
    // array() returns the whole backing array, so this passes only if the stored value wraps an
    // array holding exactly these bytes.
    assertArrayEquals("value1_updated".getBytes(), key1Value.value().array());

    // key2 should be marked as deleted (empty value)
    ConfluentKeyValueStreamValue key2Value = changes.get(ByteBuffer.wrap("key2".getBytes()));
    assertNotNull(key2Value);
    assertEquals(0, key2Value.value().remaining());
  }

  /**
   * Test that finishSnapshot with empty snapshot marks all keys as deleted.
   */
  @Test
  public void testFinishSnapshotMarksAllKeysDeletedWhenSnapshotIsEmpty() {
    // Create image with two existing keys
    Map<Short, Map<ByteBuffer, ConfluentKeyValueStreamValue>> topicKv = new LinkedHashMap<>();
    Map<ByteBuffer, ConfluentKeyValueStreamValue> kv = new LinkedHashMap<>();
    kv.put(ByteBuffer.wrap("key1".getBytes()),
        new ConfluentKeyValueStreamValue(ByteBuffer.wrap("value1".getBytes()), false));
    kv.put(ByteBuffer.wrap("key2".getBytes()),
        new ConfluentKeyValueStreamValue(ByteBuffer.wrap("value2".getBytes()), false));
    topicKv.put(InternalTopicType.RBAC_AUTH.value(), kv);

    Map<Short, Map<Short, Long>> topicOffset = new LinkedHashMap<>();
    Map<Short, Long> offset = new LinkedHashMap<>();
    offset.put((short) 1, 100L);
    topicOffset.put(InternalTopicType.RBAC_AUTH.value(), offset);

    ConfluentKeyValueStreamsImage image = new ConfluentKeyValueStreamsImage(topicKv, topicOffset);
    // Nothing is replayed, so every key in the image counts as absent from the snapshot.
    ConfluentKeyValueStreamsDelta delta = new ConfluentKeyValueStreamsDelta(image);

    // Don't replay any records - empty snapshot

    // Finish snapshot - this should mark all keys as deleted
    delta.finishSnapshot();

    // Verify all keys are marked as deleted
    Map<ByteBuffer, ConfluentKeyValueStreamValue> changes = delta.keyValueStreamsChanges()
        .get(InternalTopicType.RBAC_AUTH.value());
    // Both image keys were missing, so finishSnapshot adds a tombstone for each: 2 changes.
    assertEquals(2, changes.size());

    ConfluentKeyValueStreamValue key1Value = changes.get(ByteBuffer.wrap("key1".getBytes()));
    assertNotNull(key1Value);
    assertEquals(0, key1Value.value().remaining());

    ConfluentKeyValueStreamValue key2Value = changes.get(ByteBuffer.wrap("key2".getBytes()));
    assertNotNull(key2Value);
    assertEquals(0, key2Value.value().remaining());
  }

  /**
   * Test that finishSnapshot handles keys across multiple topic types.
   */
  @Test
  public void testFinishSnapshotWithMultipleTopicTypes() {
    // Create image with keys in multiple topic types
    Map<Short, Map<ByteBuffer, ConfluentKeyValueStreamValue>> topicKv = new LinkedHashMap<>();

    // RBAC_AUTH topic with two keys
    Map<ByteBuffer, ConfluentKeyValueStreamValue> authKv = new LinkedHashMap<>();
    // RBAC_AUTH starts with two keys. Only auth_key1 is replayed below, so auth_key2 should be
    // tombstoned.
    authKv.put(ByteBuffer.wrap("auth_key1".getBytes()),
        new ConfluentKeyValueStreamValue(ByteBuffer.wrap("auth_value1".getBytes()), false));
    authKv.put(ByteBuffer.wrap("auth_key2".getBytes()),
        new ConfluentKeyValueStreamValue(ByteBuffer.wrap("auth_value2".getBytes()), false));
    topicKv.put(InternalTopicType.RBAC_AUTH.value(), authKv);

    // USER_METADATA topic with one key
    Map<ByteBuffer, ConfluentKeyValueStreamValue> auditKv = new LinkedHashMap<>();
    auditKv.put(ByteBuffer.wrap("audit_key1".getBytes()),
        new ConfluentKeyValueStreamValue(ByteBuffer.wrap("audit_value1".getBytes()), false));
    // A second topic type checks that finishSnapshot looks for missing keys in each type on its
    // own.
    topicKv.put(InternalTopicType.USER_METADATA.value(), auditKv);

    Map<Short, Map<Short, Long>> topicOffset = new LinkedHashMap<>();
    Map<Short, Long> authOffset = new LinkedHashMap<>();
    authOffset.put((short) 1, 100L);
    topicOffset.put(InternalTopicType.RBAC_AUTH.value(), authOffset);
    Map<Short, Long> auditOffset = new LinkedHashMap<>();
    auditOffset.put((short) 1, 50L);
    // The offsets for the two types are set up but not checked by this test.
    topicOffset.put(InternalTopicType.USER_METADATA.value(), auditOffset);

    ConfluentKeyValueStreamsImage image = new ConfluentKeyValueStreamsImage(topicKv, topicOffset);
    ConfluentKeyValueStreamsDelta delta = new ConfluentKeyValueStreamsDelta(image);

    // Replay only auth_key1 for RBAC_AUTH topic
    ConfluentKeyValueStreamEntryRecord authRecord = new ConfluentKeyValueStreamEntryRecord()
        .setEntryKeyBytes("auth_key1".getBytes())
        .setEntryValueBytes("auth_value1_updated".getBytes())
        .setType(InternalTopicType.RBAC_AUTH.value());
    delta.replay(authRecord);

    // Replay audit_key1 for USER_METADATA topic
    ConfluentKeyValueStreamEntryRecord auditRecord = new ConfluentKeyValueStreamEntryRecord()
        .setEntryKeyBytes("audit_key1".getBytes())
        .setEntryValueBytes("audit_value1_updated".getBytes())
        .setType(InternalTopicType.USER_METADATA.value());
    delta.replay(auditRecord);

    // Finish snapshot
    delta.finishSnapshot();

    // Verify RBAC_AUTH topic: auth_key1 updated, auth_key2 deleted
    Map<ByteBuffer, ConfluentKeyValueStreamValue> authChanges = delta.keyValueStreamsChanges()
        .get(InternalTopicType.RBAC_AUTH.value());
    // For RBAC_AUTH this gives 2: the updated auth_key1 plus the tombstone for auth_key2.
    assertEquals(2, authChanges.size());
    assertArrayEquals("auth_value1_updated".getBytes(),
        authChanges.get(ByteBuffer.wrap("auth_key1".getBytes())).value().array());
    assertEquals(0, authChanges.get(ByteBuffer.wrap("auth_key2".getBytes())).value().remaining());

    // Verify USER_METADATA topic: audit_key1 updated
    Map<ByteBuffer, ConfluentKeyValueStreamValue> auditChanges = delta.keyValueStreamsChanges()
        .get(InternalTopicType.USER_METADATA.value());
    // Only 1 change for USER_METADATA, because its single image key was replayed and so has no
    // tombstone.
    assertEquals(1, auditChanges.size());
    assertArrayEquals("audit_value1_updated".getBytes(),
        auditChanges.get(ByteBuffer.wrap("audit_key1".getBytes())).value().array());
  }

  /**
   * Test that finishSnapshot handles empty image correctly.
   */
  @Test
  public void testFinishSnapshotWithEmptyImage() {
    // Create empty image
    ConfluentKeyValueStreamsImage image = new ConfluentKeyValueStreamsImage(Map.of(), Map.of());
    // With an empty image there are no earlier keys, so finishSnapshot has nothing to mark as
    // deleted.
    ConfluentKeyValueStreamsDelta delta = new ConfluentKeyValueStreamsDelta(image);

    // Replay a record
    ConfluentKeyValueStreamEntryRecord snapshotRecord = new ConfluentKeyValueStreamEntryRecord()
        .setEntryKeyBytes("new_key".getBytes())
        .setEntryValueBytes("new_value".getBytes())
        .setType(InternalTopicType.RBAC_AUTH.value());
    delta.replay(snapshotRecord);

    // Finish snapshot - nothing to delete
    delta.finishSnapshot();

    // Verify only the new key is in changes
    Map<ByteBuffer, ConfluentKeyValueStreamValue> changes = delta.keyValueStreamsChanges()
        .get(InternalTopicType.RBAC_AUTH.value());
    // Only the replayed key appears. finishSnapshot added no extra entries.
    assertEquals(1, changes.size());
    assertArrayEquals("new_value".getBytes(),
        changes.get(ByteBuffer.wrap("new_key".getBytes())).value().array());
  }


  /**
   * Test that finishSnapshot properly marks deleted keys and they remain as tombstones after apply.
   */
  @Test
  public void testFinishSnapshotDeletionMarkersPropagateThroughApply() {
    // Create image with two existing keys
    Map<Short, Map<ByteBuffer, ConfluentKeyValueStreamValue>> topicKv = new LinkedHashMap<>();
    // Same setup as the first snapshot test, this time followed by apply to check what reaches the
    // new image.
    Map<ByteBuffer, ConfluentKeyValueStreamValue> kv = new LinkedHashMap<>();
    kv.put(ByteBuffer.wrap("key1".getBytes()),
        new ConfluentKeyValueStreamValue(ByteBuffer.wrap("value1".getBytes()), false));
    kv.put(ByteBuffer.wrap("key2".getBytes()),
        new ConfluentKeyValueStreamValue(ByteBuffer.wrap("value2".getBytes()), false));
    topicKv.put(InternalTopicType.RBAC_AUTH.value(), kv);

    Map<Short, Map<Short, Long>> topicOffset = new LinkedHashMap<>();
    Map<Short, Long> offset = new LinkedHashMap<>();
    offset.put((short) 1, 100L);
    topicOffset.put(InternalTopicType.RBAC_AUTH.value(), offset);

    ConfluentKeyValueStreamsImage image = new ConfluentKeyValueStreamsImage(topicKv, topicOffset);
    ConfluentKeyValueStreamsDelta delta = new ConfluentKeyValueStreamsDelta(image);

    // Replay only key1 (key2 missing from snapshot)
    ConfluentKeyValueStreamEntryRecord snapshotRecord = new ConfluentKeyValueStreamEntryRecord()
        .setEntryKeyBytes("key1".getBytes())
        .setEntryValueBytes("value1_updated".getBytes())
        .setType(InternalTopicType.RBAC_AUTH.value());
    // Only key1 is replayed, leaving key2 absent from the snapshot.
    delta.replay(snapshotRecord);

    // Finish snapshot - marks key2 as deleted
    delta.finishSnapshot();

    // Apply the delta
    ConfluentKeyValueStreamsImage newImage = delta.apply();

    // Verify the deleted keys are in the new image as tombstones
    Map<ByteBuffer, ConfluentKeyValueStreamValue> imageKv = newImage.topicTypeKv()
        .get(InternalTopicType.RBAC_AUTH.value());

    // The tombstone stays after apply, so the image still has both keys rather than shrinking to
    // one.
    assertEquals(2, imageKv.size());

    // key1 should have updated value
    ConfluentKeyValueStreamValue key1Value = imageKv.get(ByteBuffer.wrap("key1".getBytes()));
    assertNotNull(key1Value);
    // The full-backing-array comparison again requires that the stored value wraps exactly these
    // bytes.
    assertArrayEquals("value1_updated".getBytes(), key1Value.value().array());

    // key2 should be tombstone (empty value)
    ConfluentKeyValueStreamValue key2Value = imageKv.get(ByteBuffer.wrap("key2".getBytes()));
    assertNotNull(key2Value);
    // key2 is present in the new image with a zero-length value, the same tombstone form the delta
    // recorded.
    assertEquals(0, key2Value.value().remaining());
  }

}
