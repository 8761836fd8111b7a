/*
 * Gathers key-value and partition-offset changes per topic type on top of a base image, then
 * merges them into a new image. Change records update both an entry and its partition offset.
 * Entry records update only the entry, and topic records only offsets. apply copies the base maps
 * and overlays the changes for each type, with the latest write for a key winning. finishSnapshot
 * gives every base key not seen in the delta an empty value. Such entries stay in the merged map,
 * and the image writer skips them.
 */
package io.confluent.kafka.image;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.kafka.common.metadata.ConfluentKeyValueStreamChangeRecord;
import org.apache.kafka.common.metadata.ConfluentKeyValueStreamEntryRecord;
import org.apache.kafka.common.metadata.ConfluentKeyValueStreamTopicRecord;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ConfluentKeyValueStreamsDelta {

    private final ConfluentKeyValueStreamsImage image;

    // Map<Short, Map<ByteBuffer, ConfluentKeyValueStreamValue>>:
    //   first key is the topic type, the second is the key bytes and value bytes in a Map
    private final Map<Short, Map<ByteBuffer, ConfluentKeyValueStreamValue>> keyValueStreamsChanges =
            new LinkedHashMap<>();

    // Map<Short, Map<Short, Long>>: first key is the topic type, the second is the
    // {partition, offset} map
    private final Map<Short, Map<Short, Long>> topicOffsetChanges =
            new LinkedHashMap<>();

    public ConfluentKeyValueStreamsDelta(ConfluentKeyValueStreamsImage image) {
        this.image = image;
    }

    public Map<Short, Map<ByteBuffer, ConfluentKeyValueStreamValue>> keyValueStreamsChanges() {
        return keyValueStreamsChanges;
    }

    public Map<Short, Map<Short, Long>> topicOffsetChanges() {
        return topicOffsetChanges;
    }

    private Logger log = LoggerFactory.getLogger(ConfluentKeyValueStreamsDelta.class);

    /**
     * Both inner maps are created together on first sight of a type. The two change maps therefore
     * always hold the same type keys, and the get calls after this never return null.
     */
    private void checkExistingTopicType(short type) {
        if (!keyValueStreamsChanges.containsKey(type)) {
            keyValueStreamsChanges.put(type, new LinkedHashMap<>());
            topicOffsetChanges.put(type, new LinkedHashMap<>());
        }
    }

    public void replay(
        ConfluentKeyValueStreamChangeRecord record
    ) {
        checkExistingTopicType(record.type());

        var entryKeyBytes = getEntryFieldsByteBuffer(
                record.entryKey(),
                record.entryKeyBytes()
        );
        var entryValueBytes = getEntryFieldsByteBuffer(
                record.entryValue(),
                record.entryValueBytes()
        );
        // ByteBuffer keys compare by content, so replaying the same key bytes again replaces the
        // earlier value.
        ConfluentKeyValueStreamValue streamValue = new ConfluentKeyValueStreamValue(
            entryValueBytes,
            record.isValueZstdCompressed()
        );

        keyValueStreamsChanges.get(record.type()).put(
            entryKeyBytes,
            streamValue
        );
        // Only the latest offset per partition is kept.
        topicOffsetChanges.get(record.type()).put(
            record.partition(),
            record.offset()
        );
    }

    public void replay(
        ConfluentKeyValueStreamTopicRecord record
    ) {
        checkExistingTopicType(record.type());
        // Overwrites the offset of each listed partition and leaves other partitions alone.
        for (var partition : record.partitions()) {
            this.topicOffsetChanges.get(record.type()).put(
                partition.id(),
                partition.offset()
            );
        }
    }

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

        keyValueStreamsChanges.get(record.type()).put(
            entryKeyBytes,
            streamValue
        );
    }

    /**
     * Outer maps are copied, so types without changes keep the base image's inner maps. Example:
     * base {1: {k1: v1}} with changes {1: {k1: empty, k2: v2}} gives {1: {k1: empty, k2: v2}}.
     */
    public ConfluentKeyValueStreamsImage apply() {
        Map<Short, Map<ByteBuffer, ConfluentKeyValueStreamValue>> newTopicKv =
                new LinkedHashMap<>(image.topicTypeKv());

        Map<Short, Map<Short, Long>> newTopicOffset =
                new LinkedHashMap<>(image.topicTypeOffset());

        for (Map.Entry<Short, Map<ByteBuffer, ConfluentKeyValueStreamValue>> topicKvEntry :
            keyValueStreamsChanges.entrySet()) {
            Short topicType = topicKvEntry.getKey();
            // Changed types get a fresh inner copy, so the base image's maps are not modified.
            Map<ByteBuffer, ConfluentKeyValueStreamValue> newKvRecords =
                    new LinkedHashMap<>(image.topicTypeKv().getOrDefault(topicType, new LinkedHashMap<>()));

            for (Map.Entry<ByteBuffer, ConfluentKeyValueStreamValue> kvEntry : topicKvEntry.getValue().entrySet()) {
                newKvRecords.put(kvEntry.getKey(), kvEntry.getValue());
            }

            newTopicKv.put(topicType, newKvRecords);
        }

        for (var topicOffsetEntry : topicOffsetChanges.entrySet()) {
            Short topicType = topicOffsetEntry.getKey();
            Map<Short, Long> newInternalTopicOffsets =
                new LinkedHashMap<>(image.topicTypeOffset().getOrDefault(topicType, new LinkedHashMap<>()));
            // Partitions in the change overwrite base partitions; partitions missing from the
            // change keep their base offset.
            newInternalTopicOffsets.putAll(topicOffsetEntry.getValue());
            newTopicOffset.put(topicType, newInternalTopicOffsets);
        }

        return new ConfluentKeyValueStreamsImage(
            newTopicKv,
            newTopicOffset
        );
    }

    /**
     * Only key-value entries are marked; offsets and types missing from the base image are
     * untouched. A key replayed later would still overwrite its empty marker.
     */
    public void finishSnapshot() {
        for (Map.Entry<Short, Map<ByteBuffer, ConfluentKeyValueStreamValue>> topicKvEntry :
            image.topicTypeKv().entrySet()) {
            Short topicType = topicKvEntry.getKey();
            Map<ByteBuffer, ConfluentKeyValueStreamValue> imageKvMap = topicKvEntry.getValue();
            Map<ByteBuffer, ConfluentKeyValueStreamValue> changesForType = keyValueStreamsChanges.get(topicType);

            for (ByteBuffer key : imageKvMap.keySet()) {
                if (changesForType == null || !changesForType.containsKey(key)) {
                    checkExistingTopicType(topicType);
                    ConfluentKeyValueStreamValue deleteEntry = new ConfluentKeyValueStreamValue(
                            ByteBuffer.wrap(new byte[0]), false
                    );
                    keyValueStreamsChanges.get(topicType).put(key, deleteEntry);
                }
            }
        }
    }

    @Override
    public String toString() {
        // Prints only per-type map sizes, not keys or values.
        return "ConfluentKeyValueStreamsDelta(KeyValueStreamsChanges=" +
                keyValueStreamsChanges.entrySet().stream().map(
                    (e) -> e.getKey() + "= MapSize<" + e.getValue().size() + ">"
                ).collect(Collectors.joining(", ")) + ", " +
                "TopicOffsetChanges=" +
                topicOffsetChanges.entrySet().stream().map(
                    (e) -> e.getKey() + "= MapSize<" + e.getValue().size() + ">"
                ).collect(Collectors.joining(", ")) +
                ")";
    }

    /**
     * A non-empty string wins over the byte field and is encoded as UTF-8. If both are absent,
     * the result is empty bytes, which act as a deletion.
     */
    private static ByteBuffer getEntryFieldsByteBuffer(
        String entryValue,
        byte[] entryValueBytes
    ) {
        // ByteBuffer.wrap shares the given array rather than copying it.
        if (entryValue != null && !entryValue.isEmpty()) {
            return ByteBuffer.wrap(entryValue.getBytes(StandardCharsets.UTF_8));
        } else {
            if (entryValueBytes != null) {
                return ByteBuffer.wrap(entryValueBytes);
            } else {
                return ByteBuffer.wrap(new byte[0]);
            }
        }
    }
}
