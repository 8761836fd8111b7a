/*
 * Holds one metadata record about a mirror topic's state change and converts it to and from a
 * compact binary form, with version 0 the only supported version. A record is filled either by the
 * setters or by read() from a Readable. Before write(), addSize() must be called with the same
 * ObjectSerializationCache, because it stores the UTF-8 bytes of each string and the byte size of
 * the offsets list, and write() looks them up there. The wire layout puts four fixed fields first,
 * then a tagged section with the optional paused-from state (tag 0), the optional stopped offsets
 * (tag 1) and any unknown tags kept from reading.
 */
package org.apache.kafka.common.metadata;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.common.protocol.MessageSizeAccumulator;
import org.apache.kafka.common.protocol.MessageUtil;
import org.apache.kafka.common.protocol.ObjectSerializationCache;
import org.apache.kafka.common.protocol.Readable;
import org.apache.kafka.common.protocol.Writable;
import org.apache.kafka.common.protocol.types.CompactArrayOf;
import org.apache.kafka.common.protocol.types.Field;
import org.apache.kafka.common.protocol.types.RawTaggedField;
import org.apache.kafka.common.protocol.types.RawTaggedFieldWriter;
import org.apache.kafka.common.protocol.types.Schema;
import org.apache.kafka.common.protocol.types.Type;
import org.apache.kafka.common.utils.ByteUtils;

public class MirrorTopicChangeRecord implements ApiMessage {
    Uuid topicId;
    Uuid clusterLinkId;
    long timeMs;
    String mirrorTopicState;
    String previousToPausedState;
    List<Long> stoppedLogEndOffsets;
    /**
     * Tags other than 0 and 1 met during read(), kept as raw bytes so write() can emit them again;
     * null until read() sees one or unknownTaggedFields() is called.
     */
    private List<RawTaggedField> _unknownTaggedFields;

    /**
     * Tags 0 and 1 are nullable and are written only when their field is non-null, so records
     * without them stay compact.
     */
    public static final Schema SCHEMA_0 =
        new Schema(
            new Field("topic_id", Type.UUID, "The unique ID for this mirror topic."),
            new Field("cluster_link_id", Type.UUID, "The unique ID of this cluster link."),
            new Field("time_ms", Type.INT64, "The epoch time at which the state change occurred."),
            new Field("mirror_topic_state", Type.COMPACT_STRING, "The new state of the mirror topic. Valid States: Mirror, FailedMirror, PendingStoppedMirror, PausedMirror and StoppedMirror"),
            Field.TaggedFieldsSection.of(
              0, new Field("previous_to_paused_state", Type.COMPACT_NULLABLE_STRING, "The state this mirror topic will go into if unpaused. Null if mirror topic is not paused."),
              1, new Field("stopped_log_end_offsets", CompactArrayOf.nullable(Type.INT64), "List of log end offsets ordered by partition ids that the mirror topic was stopped at if mirror topic was state. Null if mirror topic is not stopped.")
            )
        );

    public static final Schema[] SCHEMAS = new Schema[] {
        SCHEMA_0
    };

    public static final short LOWEST_SUPPORTED_VERSION = 0;
    public static final short HIGHEST_SUPPORTED_VERSION = 0;

    public MirrorTopicChangeRecord(Readable _readable, short _version) {
        read(_readable, _version);
    }

    /**
     * The two tagged fields default to null, so a fresh record writes an empty tagged section
     * unless they are set.
     */
    public MirrorTopicChangeRecord() {
        this.topicId = Uuid.ZERO_UUID;
        this.clusterLinkId = Uuid.ZERO_UUID;
        this.timeMs = 0L;
        this.mirrorTopicState = "";
        this.previousToPausedState = null;
        this.stoppedLogEndOffsets = null;
    }

    @Override
    public short apiKey() {
        return 10002;
    }

    @Override
    public short lowestSupportedVersion() {
        return 0;
    }

    @Override
    public short highestSupportedVersion() {
        return 0;
    }

    @Override
    public void read(Readable _readable, short _version) {
        this.topicId = _readable.readUuid();
        this.clusterLinkId = _readable.readUuid();
        this.timeMs = _readable.readLong();
        // Compact strings carry length plus one as an unsigned varint, with 0 meaning null;
        // "Mirror" (6 bytes) is prefixed by 7 and read back as length 6. Null is rejected for this
        // non-nullable field, as is any length above 0x7fff (32767).
        int length = _readable.readUnsignedVarint() - 1;
        if (length < 0) {
            throw new RuntimeException("non-nullable field mirrorTopicState was serialized as null");
        } else if (length > 0x7fff) {
            throw new RuntimeException("string field mirrorTopicState had invalid length " + length);
        } else {
            this.mirrorTopicState = _readable.readString(length);
        }
        // Tagged fields are cleared first, so a tag missing from the input leaves null rather than
        // a value from an earlier read into this object.
        this.previousToPausedState = null;
        this.stoppedLogEndOffsets = null;
        _unknownTaggedFields = null;
        int _numTaggedFields = _readable.readUnsignedVarint();
        for (int _i = 0; _i < _numTaggedFields; _i++) {
            int _tag = _readable.readUnsignedVarint();
            // _size is the byte length of the tag's payload; the known tags parse their payload
            // directly, and only unknown tags use it to copy raw bytes.
            int _size = _readable.readUnsignedVarint();
            switch (_tag) {
                case 0: {
                    int length1 = _readable.readUnsignedVarint() - 1;
                    if (length1 < 0) {
                        this.previousToPausedState = null;
                    } else if (length1 > 0x7fff) {
                        throw new RuntimeException("string field previousToPausedState had invalid length " + length1);
                    } else {
                        this.previousToPausedState = _readable.readString(length1);
                    }
                    break;
                }
                case 1: {
                    int arrayLength = _readable.readUnsignedVarint() - 1;
                    if (arrayLength < 0) {
                        this.stoppedLogEndOffsets = null;
                    } else {
                        // Rejects an element count larger than the bytes left before allocating,
                        // so a corrupt count fails fast instead of reserving a huge list; each
                        // element takes 8 bytes.
                        if (arrayLength > _readable.remaining()) {
                            throw new RuntimeException("Tried to allocate a collection of size " + arrayLength + ", but there are only " + _readable.remaining() + " bytes remaining.");
                        }
                        ArrayList<Long> newCollection = new ArrayList<>(arrayLength);
                        for (int i = 0; i < arrayLength; i++) {
                            newCollection.add(_readable.readLong());
                        }
                        this.stoppedLogEndOffsets = newCollection;
                    }
                    break;
                }
                default:
                    this._unknownTaggedFields = _readable.readUnknownTaggedField(this._unknownTaggedFields, _tag, _size);
                    break;
            }
        }
    }

    @Override
    public void write(Writable _writable, ObjectSerializationCache _cache, short _version) {
        int _numTaggedFields = 0;
        _writable.writeUuid(topicId);
        _writable.writeUuid(clusterLinkId);
        _writable.writeLong(timeMs);
        {
            // Takes the bytes cached by addSize(), so write() fails unless addSize() ran first
            // with this cache.
            byte[] _stringBytes = _cache.getSerializedValue(mirrorTopicState);
            _writable.writeUnsignedVarint(_stringBytes.length + 1);
            _writable.writeByteArray(_stringBytes);
        }
        // Tagged fields are counted before any is written, because the count goes on the wire
        // ahead of them.
        if (this.previousToPausedState != null) {
            _numTaggedFields++;
        }
        if (this.stoppedLogEndOffsets != null) {
            _numTaggedFields++;
        }
        RawTaggedFieldWriter _rawWriter = RawTaggedFieldWriter.forFields(_unknownTaggedFields);
        _numTaggedFields += _rawWriter.numFields();
        _writable.writeUnsignedVarint(_numTaggedFields);
        if (previousToPausedState != null) {
            _writable.writeUnsignedVarint(0);
            byte[] _stringBytes = _cache.getSerializedValue(previousToPausedState);
            // The tag payload size covers the string and its own length prefix: "Paused" gives 6
            // bytes plus a one-byte varint of 7, so 7 is written.
            _writable.writeUnsignedVarint(_stringBytes.length + ByteUtils.sizeOfUnsignedVarint(_stringBytes.length + 1));
            _writable.writeUnsignedVarint(_stringBytes.length + 1);
            _writable.writeByteArray(_stringBytes);
        }
        if (stoppedLogEndOffsets != null) {
            _writable.writeUnsignedVarint(1);
            // Byte size stored by addSize(): the count prefix plus 8 bytes per offset, so 3
            // offsets give 1 + 24 = 25.
            _writable.writeUnsignedVarint(_cache.getArraySizeInBytes(stoppedLogEndOffsets));
            _writable.writeUnsignedVarint(stoppedLogEndOffsets.size() + 1);
            for (Long stoppedLogEndOffsetsElement : stoppedLogEndOffsets) {
                _writable.writeLong(stoppedLogEndOffsetsElement);
            }
        }
        // Raw unknown tags follow the known ones; Integer.MAX_VALUE lets every remaining raw tag
        // be written.
        _rawWriter.writeRawTags(_writable, Integer.MAX_VALUE);
    }

    @Override
    public void addSize(MessageSizeAccumulator _size, ObjectSerializationCache _cache, short _version) {
        int _numTaggedFields = 0;
        // Two UUIDs of 16 bytes each, then 8 bytes for the long timestamp.
        _size.addBytes(16);
        _size.addBytes(16);
        _size.addBytes(8);
        {
            // Encodes and caches the bytes for write(); this is where an over-long value is
            // rejected, and a null state throws NullPointerException here.
            byte[] _stringBytes = mirrorTopicState.getBytes(StandardCharsets.UTF_8);
            if (_stringBytes.length > 0x7fff) {
                throw new RuntimeException("'mirrorTopicState' field is too long to be serialized");
            }
            _cache.cacheSerializedValue(mirrorTopicState, _stringBytes);
            _size.addBytes(_stringBytes.length + ByteUtils.sizeOfUnsignedVarint(_stringBytes.length + 1));
        }
        if (previousToPausedState != null) {
            _numTaggedFields++;
            // One byte for the tag number, since tags 0 and 1 each fit in a one-byte varint.
            _size.addBytes(1);
            byte[] _stringBytes = previousToPausedState.getBytes(StandardCharsets.UTF_8);
            if (_stringBytes.length > 0x7fff) {
                throw new RuntimeException("'previousToPausedState' field is too long to be serialized");
            }
            _cache.cacheSerializedValue(previousToPausedState, _stringBytes);
            int _stringPrefixSize = ByteUtils.sizeOfUnsignedVarint(_stringBytes.length + 1);
            // Adds the string, its length prefix and the varint holding the payload size: 6 bytes
            // of text plus 1 prefix byte makes a 7-byte payload, plus 1 byte for the size, so 8 in
            // all.
            _size.addBytes(_stringBytes.length + _stringPrefixSize + ByteUtils.sizeOfUnsignedVarint(_stringPrefixSize + _stringBytes.length));
        }
        if (stoppedLogEndOffsets != null) {
            _numTaggedFields++;
            _size.addBytes(1);
            // The array's byte size is measured as the change in the running total, then cached so
            // write() can emit it as the tag's payload size.
            int _sizeBeforeArray = _size.totalSize();
            _size.addBytes(ByteUtils.sizeOfUnsignedVarint(stoppedLogEndOffsets.size() + 1));
            _size.addBytes(stoppedLogEndOffsets.size() * 8);
            int _arraySize = _size.totalSize() - _sizeBeforeArray;
            _cache.setArraySizeInBytes(stoppedLogEndOffsets, _arraySize);
            _size.addBytes(ByteUtils.sizeOfUnsignedVarint(_arraySize));
        }
        if (_unknownTaggedFields != null) {
            _numTaggedFields += _unknownTaggedFields.size();
            for (RawTaggedField _field : _unknownTaggedFields) {
                _size.addBytes(ByteUtils.sizeOfUnsignedVarint(_field.tag()));
                _size.addBytes(ByteUtils.sizeOfUnsignedVarint(_field.size()));
                _size.addBytes(_field.size());
            }
        }
        // The tagged-field count is added last here, but write() emits it before the tags; the
        // total is the same either way.
        _size.addBytes(ByteUtils.sizeOfUnsignedVarint(_numTaggedFields));
    }

    @Override
    public boolean equals(Object obj) {
        if (!(obj instanceof MirrorTopicChangeRecord)) return false;
        MirrorTopicChangeRecord other = (MirrorTopicChangeRecord) obj;
        if (!this.topicId.equals(other.topicId)) return false;
        if (!this.clusterLinkId.equals(other.clusterLinkId)) return false;
        if (timeMs != other.timeMs) return false;
        if (this.mirrorTopicState == null) {
            if (other.mirrorTopicState != null) return false;
        } else {
            if (!this.mirrorTopicState.equals(other.mirrorTopicState)) return false;
        }
        if (this.previousToPausedState == null) {
            if (other.previousToPausedState != null) return false;
        } else {
            if (!this.previousToPausedState.equals(other.previousToPausedState)) return false;
        }
        if (this.stoppedLogEndOffsets == null) {
            if (other.stoppedLogEndOffsets != null) return false;
        } else {
            if (!this.stoppedLogEndOffsets.equals(other.stoppedLogEndOffsets)) return false;
        }
        // Unknown tagged fields take part in equality; hashCode leaves them out, so equal records
        // still hash alike.
        return MessageUtil.compareRawTaggedFields(_unknownTaggedFields, other._unknownTaggedFields);
    }

    @Override
    public int hashCode() {
        int hashCode = 0;
        hashCode = 31 * hashCode + topicId.hashCode();
        hashCode = 31 * hashCode + clusterLinkId.hashCode();
        // Folds the 64-bit time into 32 bits by XOR of its high and low halves.
        hashCode = 31 * hashCode + ((int) (timeMs >> 32) ^ (int) timeMs);
        hashCode = 31 * hashCode + (mirrorTopicState == null ? 0 : mirrorTopicState.hashCode());
        hashCode = 31 * hashCode + (previousToPausedState == null ? 0 : previousToPausedState.hashCode());
        hashCode = 31 * hashCode + (stoppedLogEndOffsets == null ? 0 : stoppedLogEndOffsets.hashCode());
        return hashCode;
    }

    @Override
    public MirrorTopicChangeRecord duplicate() {
        // UUIDs and strings are shared, as they are immutable; the offsets list gets a new copy so
        // changing it leaves this record alone. _unknownTaggedFields is not carried over, so the
        // duplicate starts with none.
        MirrorTopicChangeRecord _duplicate = new MirrorTopicChangeRecord();
        _duplicate.topicId = topicId;
        _duplicate.clusterLinkId = clusterLinkId;
        _duplicate.timeMs = timeMs;
        _duplicate.mirrorTopicState = mirrorTopicState;
        if (previousToPausedState == null) {
            _duplicate.previousToPausedState = null;
        } else {
            _duplicate.previousToPausedState = previousToPausedState;
        }
        if (stoppedLogEndOffsets == null) {
            _duplicate.stoppedLogEndOffsets = null;
        } else {
            ArrayList<Long> newStoppedLogEndOffsets = new ArrayList<>(stoppedLogEndOffsets.size());
            for (Long _element : stoppedLogEndOffsets) {
                newStoppedLogEndOffsets.add(_element);
            }
            _duplicate.stoppedLogEndOffsets = newStoppedLogEndOffsets;
        }
        return _duplicate;
    }

    @Override
    public String toString() {
        return "MirrorTopicChangeRecord("
            + "topicId=" + topicId.toString()
            + ", clusterLinkId=" + clusterLinkId.toString()
            + ", timeMs=" + timeMs
            + ", mirrorTopicState=" + ((mirrorTopicState == null) ? "null" : "'" + mirrorTopicState.toString() + "'")
            + ", previousToPausedState=" + ((previousToPausedState == null) ? "null" : "'" + previousToPausedState.toString() + "'")
            + ", stoppedLogEndOffsets=" + (stoppedLogEndOffsets == null ? "null" : MessageUtil.deepToString(stoppedLogEndOffsets.iterator()))
            + ")";
    }

    public Uuid topicId() {
        return this.topicId;
    }

    public Uuid clusterLinkId() {
        return this.clusterLinkId;
    }

    public long timeMs() {
        return this.timeMs;
    }

    public String mirrorTopicState() {
        return this.mirrorTopicState;
    }

    public String previousToPausedState() {
        return this.previousToPausedState;
    }

    /**
     * Returns the stored list itself, so changes made through it alter this record; null means the
     * mirror topic has no stopped offsets.
     */
    public List<Long> stoppedLogEndOffsets() {
        return this.stoppedLogEndOffsets;
    }

    @Override
    public List<RawTaggedField> unknownTaggedFields() {
        // Creates an empty list on first call so callers can add raw tags that write() will then
        // emit.
        if (_unknownTaggedFields == null) {
            _unknownTaggedFields = new ArrayList<>(0);
        }
        return _unknownTaggedFields;
    }

    public MirrorTopicChangeRecord setTopicId(Uuid v) {
        this.topicId = v;
        return this;
    }

    public MirrorTopicChangeRecord setClusterLinkId(Uuid v) {
        this.clusterLinkId = v;
        return this;
    }

    public MirrorTopicChangeRecord setTimeMs(long v) {
        this.timeMs = v;
        return this;
    }

    /**
     * No length check here; a value over 32767 UTF-8 bytes is rejected later by addSize().
     */
    public MirrorTopicChangeRecord setMirrorTopicState(String v) {
        this.mirrorTopicState = v;
        return this;
    }

    /**
     * Null leaves tag 0 out of the written record.
     */
    public MirrorTopicChangeRecord setPreviousToPausedState(String v) {
        this.previousToPausedState = v;
        return this;
    }

    /**
     * The list is stored as given, not copied; null leaves tag 1 out of the written record.
     */
    public MirrorTopicChangeRecord setStoppedLogEndOffsets(List<Long> v) {
        this.stoppedLogEndOffsets = v;
        return this;
    }
}
