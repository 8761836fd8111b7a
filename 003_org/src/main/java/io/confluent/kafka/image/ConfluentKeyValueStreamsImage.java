/*
 * Holds an immutable snapshot of key-value entries and partition offsets per topic type, and
 * writes it out as metadata records. For each type in the key-value map, write emits one entry
 * record per non-empty value, then one topic record with that type's partition offsets. It writes
 * nothing when the metadata version lacks support. Equality and hashing cover both maps.
 */
package io.confluent.kafka.image;

import io.confluent.kafka.image.node.ConfluentKeyValueStreamsImageNode;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Map;
import java.util.Objects;

import org.apache.kafka.common.metadata.ConfluentKeyValueStreamEntryRecord;
import org.apache.kafka.common.metadata.ConfluentKeyValueStreamTopicRecord;
import org.apache.kafka.image.writer.ImageWriter;
import org.apache.kafka.image.writer.ImageWriterOptions;
import org.apache.kafka.server.immutable.ImmutableMap;

public class ConfluentKeyValueStreamsImage {
    public static final ConfluentKeyValueStreamsImage EMPTY =
            new ConfluentKeyValueStreamsImage(
                    Map.of(),
                    Map.of()
            );

    private final ImmutableMap<Short, Map<ByteBuffer, ConfluentKeyValueStreamValue>> topicTypeKv;

    private final ImmutableMap<Short, Map<Short, Long>> topicTypeOffset;

    public ConfluentKeyValueStreamsImage(
        Map<Short, Map<ByteBuffer, ConfluentKeyValueStreamValue>> kv,
        Map<Short, Map<Short, Long>> offset
    ) {
        // Only the outer maps are wrapped as ImmutableMap.
        this.topicTypeKv = ImmutableMap.from(kv);
        this.topicTypeOffset = ImmutableMap.from(offset);
    }

    public Map<Short, Map<ByteBuffer, ConfluentKeyValueStreamValue>> topicTypeKv() {
        return this.topicTypeKv;
    }

    public Map<Short, Map<Short, Long>> topicTypeOffset() {
        return this.topicTypeOffset;
    }

    public boolean isEmpty() {
        return this.topicTypeKv.isEmpty() && this.topicTypeOffset.isEmpty();
    }

    public void write(ImageWriter writer, ImageWriterOptions options) {
        // On an unsupported metadata version, the image content is left out of the output
        // entirely.
        if (!options.metadataVersion().isConfluentKeyValueStreamsSupported()) {
            return;
        }

        boolean zstdCompressionSupported = options
            .metadataVersion()
            .isConfluentKeyValueStreamsZstdCompressionSupported();

        // topicType -> (byte buffer key -> byte buffer value)
        for (var topicKvEntry : topicTypeKv.entrySet()) {
            Short topicType = topicKvEntry.getKey();
            Map<ByteBuffer, ConfluentKeyValueStreamValue> kv = topicKvEntry.getValue();

            // Only types present in topicTypeKv are written, so offsets for a type with no
            // key-value map are not emitted.
            Map<Short, Long> offset = topicTypeOffset.get(topicType);

            for (Map.Entry<ByteBuffer, ConfluentKeyValueStreamValue> entry : kv.entrySet()) {
                ConfluentKeyValueStreamValue streamValue = entry.getValue();
                // Empty values are deletions from finishSnapshot or from replayed empty fields.
                // They stay in memory but are never written.
                if (streamValue.value() == null || streamValue.value().remaining() == 0) {
                    continue;  // Skip records with no value bytes (tombstones)
                }
                // The compression flag survives only when the version supports it. A compressed
                // value is written at record version 2, and anything else at version 1.
                boolean isValueZstdCompressed = zstdCompressionSupported && streamValue.isValueZstdCompressed();
                ConfluentKeyValueStreamEntryRecord recordEntry = new ConfluentKeyValueStreamEntryRecord()
                    .setType(topicType)
                    .setEntryKeyBytes(entry.getKey().array())
                    .setEntryValueBytes(streamValue.value().array())
                    .setIsValueZstdCompressed(isValueZstdCompressed);
                int recordVersion = isValueZstdCompressed ? (short) 2 : (short) 1;
                writer.write(recordVersion, recordEntry);
            }

            var partitions = new ArrayList<ConfluentKeyValueStreamTopicRecord.Partition>();
            for (Map.Entry<Short, Long> entry : offset.entrySet()) {
                partitions.add(
                    new ConfluentKeyValueStreamTopicRecord.Partition()
                        .setId(entry.getKey())
                        .setOffset(entry.getValue())
                );
            }

            // The topic offset is always V0
            short version = 0;
            ConfluentKeyValueStreamTopicRecord rbacRecordOffset =
                new ConfluentKeyValueStreamTopicRecord()
                    .setType(topicType)
                    .setPartitions(partitions);
            writer.write(version, rbacRecordOffset);
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(topicTypeKv, topicTypeOffset);
    }

    @Override
    public boolean equals(Object o) {
        // Two images are equal when both the key-value maps and the offset maps match by content.
        if (!(o instanceof ConfluentKeyValueStreamsImage)) return false;
        ConfluentKeyValueStreamsImage other = (ConfluentKeyValueStreamsImage) o;
        return topicTypeKv.equals(other.topicTypeKv) &&
                topicTypeOffset.equals(other.topicTypeOffset);
    }

    @Override
    public String toString() {
        return new ConfluentKeyValueStreamsImageNode(this).stringify();
    }
}
