/*
 * Collects metadata records for key-value streams into per-type pending changes layered over a
 * base image, then builds a new image from them. Each replay method first makes sure both per-type
 * inner maps exist, then stores entry bytes under their key bytes, partition offsets, or both; a
 * later record for the same key or partition replaces an earlier one. finishSnapshot gives every
 * image key the delta has not set an empty value, and apply merges the pending changes over the
 * image's maps into a fresh image.
 */
package org.apache.kafka.image;

import io.confluent.shaded.org.slf4j.Logger;
import io.confluent.shaded.org.slf4j.LoggerFactory;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.metadata.ConfluentKeyValueStreamChangeRecord;
import org.apache.kafka.common.metadata.ConfluentKeyValueStreamEntryRecord;
import org.apache.kafka.common.metadata.ConfluentKeyValueStreamTopicRecord;

/**
 * Represents changes made to a key-value store type in the metadata image.
 */

public final class ConfluentKeyValueStreamsDelta {

    private final ConfluentKeyValueStreamsImage image;

    /**
     * Pending entries per store type. ByteBuffer keys compare by their remaining bytes, so two
     * records with equal key bytes land in the same slot and the last one replayed wins.
     */
    private final Map<Short, Map<ByteBuffer, ConfluentKeyValueStreamValue>> keyValueStreamsChanges;

    /**
     * Pending offsets per type, keyed by partition id; it has the same type keys as the entry map
     * because checkExistingTopicType creates both together.
     */
    private final Map<Short, Map<Short, Long>> topicOffsetChanges;

    public ConfluentKeyValueStreamsDelta(ConfluentKeyValueStreamsImage image) {
        this.image = image;
        this.keyValueStreamsChanges = new LinkedHashMap<>();
        this.topicOffsetChanges = new LinkedHashMap<>();
    }

    /**
     * Returns the live map, so a caller's changes alter what apply later merges.
     */
    public Map<Short, Map<ByteBuffer, ConfluentKeyValueStreamValue>> keyValueStreamsChanges() {
        return keyValueStreamsChanges;
    }

    public Map<Short, Map<Short, Long>> topicOffsetChanges() {
        return topicOffsetChanges;
    }

    private Logger log = LoggerFactory.getLogger(ConfluentKeyValueStreamsDelta.class);

    /**
     * Creates empty inner maps for a new type in both change maps at once; the replay methods and
     * finishSnapshot rely on this so their get(type) calls never return null. Maps for a type
     * already present are left as they are.
     */
    private void checkExistingTopicType(short type) {
        if (!keyValueStreamsChanges.containsKey(type)) {
            keyValueStreamsChanges.put(type, new LinkedHashMap<>());
            topicOffsetChanges.put(type, new LinkedHashMap<>());
        }
    }

    /**
     * Replays a key value store change record, updating the delta for the key-value store type.
     *
     * @param record The key-value store change record to replay.
     */
    public void replay(ConfluentKeyValueStreamChangeRecord record) {
        checkExistingTopicType(record.type());
        ByteBuffer entryKeyBytes = getEntryFieldsByteBuffer(
            record.entryKey(),
            record.entryKeyBytes()
        );

        ByteBuffer entryValueBytes = getEntryFieldsByteBuffer(
            record.entryValue(),
            record.entryValueBytes()
        );

        ConfluentKeyValueStreamValue streamValue = new ConfluentKeyValueStreamValue(
            entryValueBytes,
            record.isValueZstdCompressed()
        );

        // Change records update both an entry and the offset of the partition they came from.
        keyValueStreamsChanges.get(record.type()).put(entryKeyBytes, streamValue);
        topicOffsetChanges.get(record.type()).put(record.partition(), record.offset());
    }

    /**
     * Replays a key-value topic record, updating the delta for the key-value store type.
     *
     * @param record The key-value topic record to replay.
     */
    public void replay(ConfluentKeyValueStreamTopicRecord record) {
        checkExistingTopicType(record.type());
        for (ConfluentKeyValueStreamTopicRecord.Partition partition : record.partitions()) {
            // Topic records only move offsets; a partition listed twice keeps the offset of its
            // last listing.
            topicOffsetChanges.get(record.type()).put(partition.id(), partition.offset());
        }
    }

    /**
     * Replays a key-value store entry record, updating the delta for the key-value store type.
     *
     * @param record The key-value store entry record to replay.
     */
    public void replay(ConfluentKeyValueStreamEntryRecord record) {
        checkExistingTopicType(record.type());

        ByteBuffer entryKeyBytes = getEntryFieldsByteBuffer(
            record.entryKey(),
            record.entryKeyBytes()
        );

        ByteBuffer entryValueBytes = getEntryFieldsByteBuffer(
            record.entryValue(),
            record.entryValueBytes()
        );

        ConfluentKeyValueStreamValue streamValue = new ConfluentKeyValueStreamValue(
            entryValueBytes,
            record.isValueZstdCompressed()
        );

        // Unlike change records, entry records leave offsets untouched.
        keyValueStreamsChanges.get(record.type()).put(entryKeyBytes, streamValue);
    }

    public ConfluentKeyValueStreamsImage apply() {
        // Shallow copies of the image's outer maps: types the delta did not touch keep sharing the
        // image's inner maps, while each changed type gets a new inner map below.
        var newTopicKv = new LinkedHashMap<Short, Map<ByteBuffer, ConfluentKeyValueStreamValue>>(image.topicTypeKv());
        var newTopicOffset = new LinkedHashMap<Short, Map<Short, Long>>(image.topicTypeOffset());


        for (var topicKvEntry : keyValueStreamsChanges.entrySet()) {
            var topicType = topicKvEntry.getKey();
            // Starts from the image's entries for this type, or none for a new type, and overlays
            // the delta's; image {a:1, b:2} with delta {b:3, c:4} gives {a:1, b:3, c:4}. No key is
            // removed here.
            var newKvRecords = new LinkedHashMap<ByteBuffer, ConfluentKeyValueStreamValue>(
                image.topicTypeKv().getOrDefault(topicType, new LinkedHashMap<>()));
            for (var kvEntry : topicKvEntry.getValue().entrySet()) {
                newKvRecords.put(kvEntry.getKey(), kvEntry.getValue());
            }
            newTopicKv.put(topicType, newKvRecords);
        }

        for (var topicOffsetEntry : topicOffsetChanges.entrySet()) {
            var topicType = topicOffsetEntry.getKey();
            // Offsets merge the same way: partitions only in the image keep their offset and the
            // delta's partitions override.
            var newInternalTopicOffsets = new LinkedHashMap<Short, Long>(
                image.topicTypeOffset().getOrDefault(topicType, new LinkedHashMap<>()));
            for (var offsetEntry : topicOffsetEntry.getValue().entrySet()) {
                newInternalTopicOffsets.put(offsetEntry.getKey(), offsetEntry.getValue());
            }
            newTopicOffset.put(topicType, newInternalTopicOffsets);
        }
        return new ConfluentKeyValueStreamsImage(newTopicKv, newTopicOffset);
    }

    public void finishSnapshot() {
        // Every image key of every type that the delta has not already set gets an empty,
        // uncompressed value, which apply then writes over the old one; keys replayed after this
        // call replace that empty value.
        for (var topicKvEntry : image.topicTypeKv().entrySet()) {
            var topicType = topicKvEntry.getKey();
            var imageKvMap = topicKvEntry.getValue();
            // Looked up once per type; if null, the first missing key creates the inner map but
            // this local stays null, so every key of that type takes the branch.
            var changesForType = keyValueStreamsChanges.get(topicType);
            for (var key : imageKvMap.keySet()) {
                if (changesForType == null || !changesForType.containsKey(key)) {
                    checkExistingTopicType(topicType);
                    keyValueStreamsChanges.get(topicType).put(key,
                        new ConfluentKeyValueStreamValue(ByteBuffer.wrap(new byte[0]), false));
                }
            }
        }
    }

    @Override
    public String toString() {
        // Prints only per-type map sizes, not keys, values or offsets.
        return "ConfluentKeyValueStreamsDelta(" +
            "KeyValueStreamsChanges=" + keyValueStreamsChanges.entrySet().stream().map(e -> e.getKey() + "= MapSize<" + e.getValue().size() + ">").collect(Collectors.joining(", ")) +
            ", TopicOffsetChanges=" + topicOffsetChanges.entrySet().stream().map(e -> e.getKey() + "= MapSize<" + e.getValue().size() + ">").collect(Collectors.joining(", ")) +
            ")";
    }

    /**
     * A non-empty string wins and is encoded as UTF-8; otherwise the byte array is wrapped without
     * copying, and if both are absent the result is an empty buffer. An empty string with bytes
     * {1, 2} therefore yields a two-byte buffer.
     */
    private static ByteBuffer getEntryFieldsByteBuffer(
        String entryValue, byte[] entryValueBytes) {
        if (entryValue != null && !entryValue.isEmpty()) {
            return ByteBuffer.wrap(entryValue.getBytes(StandardCharsets.UTF_8));
        }

        if (entryValueBytes != null) {
            return ByteBuffer.wrap(entryValueBytes);
        }

        return ByteBuffer.wrap(new byte[0]);
    }
}
