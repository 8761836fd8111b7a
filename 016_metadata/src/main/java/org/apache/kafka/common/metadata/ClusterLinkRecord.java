/*
 * Holds one cluster-link metadata record (a link name, a UUID link id, a source cluster id and an
 * optional tenant prefix) and converts it to and from a compact binary form. `read` fills the
 * fields from a `Readable`, and the `Readable` constructor calls it. `addSize` checks string
 * lengths, encodes each string to UTF-8 and stores the bytes in the `ObjectSerializationCache`;
 * `write` then takes those cached bytes, so `addSize` must run first with the same cache. The
 * tenant prefix travels as tagged field 0. Tags that `read` does not recognise are kept and
 * written back after it.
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
import org.apache.kafka.common.protocol.types.Field;
import org.apache.kafka.common.protocol.types.RawTaggedField;
import org.apache.kafka.common.protocol.types.RawTaggedFieldWriter;
import org.apache.kafka.common.protocol.types.Schema;
import org.apache.kafka.common.protocol.types.Type;
import org.apache.kafka.common.utils.ByteUtils;

public class ClusterLinkRecord implements ApiMessage {
    String clusterLinkName;
    Uuid clusterLinkId;
    String sourceClusterId;
    String tenantPrefix;
    /**
     * Stays null until `read` meets an unrecognised tag or `unknownTaggedFields()` is called; each
     * entry keeps its raw tag, size and payload.
     */
    private List<RawTaggedField> _unknownTaggedFields;
    /**
     * Three required compact fields come first, followed by a tagged section in which tag 0
     * carries the nullable tenant prefix.
     */
    public static final Schema SCHEMA_0 =
        new Schema(
            new Field("cluster_link_name", Type.COMPACT_STRING, "The name of this cluster link."),
            new Field("cluster_link_id", Type.UUID, "The unique ID of this cluster link."),
            new Field("source_cluster_id", Type.COMPACT_STRING, "The ID of the source cluster for this cluster link."),
            Field.TaggedFieldsSection.of(
                0, new Field("tenant_prefix", Type.COMPACT_NULLABLE_STRING, "The tenant prefix of this cluster link if it exists. Default is null")
            )
        );

    public static final Schema[] SCHEMAS = new Schema[] {
        SCHEMA_0
    };

    /**
     * Only version 0 exists, so the `_version` arguments never change the layout.
     */
    public static final short LOWEST_SUPPORTED_VERSION = 0;
    public static final short HIGHEST_SUPPORTED_VERSION = 0;

    public ClusterLinkRecord(Readable _readable, short _version) {
        read(_readable, _version);
    }

    /**
     * Required strings default to empty and the id to the zero UUID, so `addSize` and `write` can
     * run on a fresh record without hitting a null.
     */
    public ClusterLinkRecord() {
        this.clusterLinkName = "";
        this.clusterLinkId = Uuid.ZERO_UUID;
        this.sourceClusterId = "";
        this.tenantPrefix = null;
    }

    @Override
    public short apiKey() {
        return 10000;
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
        int length;
        {
            // Compact strings store length plus one, so 0 marks null; "abc" arrives as varint 4
            // and gives length 3. Null is rejected for this required field, and lengths above
            // 32767 are refused.
            length = _readable.readUnsignedVarint() - 1;
            if (length < 0) {
                throw new RuntimeException("non-nullable field clusterLinkName was serialized as null");
            } else if (length > 0x7fff) {
                throw new RuntimeException("string field clusterLinkName had invalid length " + length);
            } else {
                this.clusterLinkName = _readable.readString(length);
            }
        }
        // A UUID has a fixed 16-byte width with no length prefix.
        this.clusterLinkId = _readable.readUuid();
        {
            length = _readable.readUnsignedVarint() - 1;
            if (length < 0) {
                throw new RuntimeException("non-nullable field sourceClusterId was serialized as null");
            } else if (length > 0x7fff) {
                throw new RuntimeException("string field sourceClusterId had invalid length " + length);
            } else {
                this.sourceClusterId = _readable.readString(length);
            }
        }
        // Both fields are reset first, so a reused instance does not keep a prefix or unknown tags
        // from an earlier read when the new data omits them.
        this.tenantPrefix = null;
        this._unknownTaggedFields = null;
        // The tagged section is a varint count, followed by tag, size and payload for each entry.
        int _numTaggedFields = _readable.readUnsignedVarint();
        for (int _i = 0; _i < _numTaggedFields; _i++) {
            int _tag = _readable.readUnsignedVarint();
            int _size = _readable.readUnsignedVarint();
            switch (_tag) {
                case 0: {
                    {
                        // A length of -1 sets the prefix to null; the inner `break` only leaves
                        // the switch case, and the loop moves on to the next tag.
                        int length2 = _readable.readUnsignedVarint() - 1;
                        if (length2 < 0) {
                            this.tenantPrefix = null;
                            break;
                        }
                        if (length2 > 0x7fff) {
                            throw new RuntimeException("string field tenantPrefix had invalid length " + length2);
                        } else {
                            this.tenantPrefix = _readable.readString(length2);
                        }
                    }
                    break;
                }
                default:
                    // Unknown tags are kept raw with their declared size so `write` can emit them
                    // again unchanged.
                    this._unknownTaggedFields = _readable.readUnknownTaggedField(this._unknownTaggedFields, _tag, _size);
                    break;
            }
        }
    }

    @Override
    public void write(Writable _writable, ObjectSerializationCache _cache, short _version) {
        int _numTaggedFields = 0;
        {
            // These are the UTF-8 bytes that `addSize` stored under this same string.
            byte[] _stringBytes = _cache.getSerializedValue(clusterLinkName);
            _writable.writeUnsignedVarint(_stringBytes.length + 1);
            _writable.writeByteArray(_stringBytes);
        }
        _writable.writeUuid(clusterLinkId);
        {
            byte[] _stringBytes = _cache.getSerializedValue(sourceClusterId);
            _writable.writeUnsignedVarint(_stringBytes.length + 1);
            _writable.writeByteArray(_stringBytes);
        }
        // Tag 0 is counted only when a prefix is set, so an absent prefix costs nothing beyond the
        // count varint.
        if (tenantPrefix != null) {
            _numTaggedFields++;
        }
        RawTaggedFieldWriter _rawWriter = RawTaggedFieldWriter.forFields(_unknownTaggedFields);
        _numTaggedFields += _rawWriter.numFields();
        _writable.writeUnsignedVarint(_numTaggedFields);
        if (tenantPrefix != null) {
            _writable.writeUnsignedVarint(0);
            byte[] _stringBytes = _cache.getSerializedValue(tenantPrefix);
            // The declared size covers the inner length varint plus the bytes. For prefix "t1" (2
            // bytes), varint(3) takes 1 byte, so the size written is 3.
            _writable.writeUnsignedVarint(ByteUtils.sizeOfUnsignedVarint(_stringBytes.length + 1) + _stringBytes.length);
            _writable.writeUnsignedVarint(_stringBytes.length + 1);
            _writable.writeByteArray(_stringBytes);
        }
        // Unknown raw tags follow tag 0; `Integer.MAX_VALUE` is the upper tag bound handed to the
        // raw writer.
        _rawWriter.writeRawTags(_writable, Integer.MAX_VALUE);
    }

    @Override
    public void addSize(MessageSizeAccumulator _size, ObjectSerializationCache _cache, short _version) {
        // Mirrors `write` step by step. This is where the 32767-byte limit is enforced and where
        // UTF-8 bytes are cached for `write`.
        int _numTaggedFields = 0;
        {
            byte[] _stringBytes = clusterLinkName.getBytes(StandardCharsets.UTF_8);
            if (_stringBytes.length > 32767) {
                throw new RuntimeException("'clusterLinkName' field is too long to be serialized");
            }
            _cache.cacheSerializedValue(clusterLinkName, _stringBytes);
            // For "link": 4 bytes plus varint(5), which is 1 byte, adds 5.
            _size.addBytes(_stringBytes.length + ByteUtils.sizeOfUnsignedVarint(_stringBytes.length + 1));
        }
        // A UUID is always 16 bytes.
        _size.addBytes(16);
        {
            byte[] _stringBytes = sourceClusterId.getBytes(StandardCharsets.UTF_8);
            if (_stringBytes.length > 32767) {
                throw new RuntimeException("'sourceClusterId' field is too long to be serialized");
            }
            _cache.cacheSerializedValue(sourceClusterId, _stringBytes);
            _size.addBytes(_stringBytes.length + ByteUtils.sizeOfUnsignedVarint(_stringBytes.length + 1));
        }
        if (tenantPrefix != null) {
            _numTaggedFields++;
            // Tag 0 encodes as a one-byte varint.
            _size.addBytes(1);
            byte[] _stringBytes = tenantPrefix.getBytes(StandardCharsets.UTF_8);
            if (_stringBytes.length > 32767) {
                throw new RuntimeException("'tenantPrefix' field is too long to be serialized");
            }
            _cache.cacheSerializedValue(tenantPrefix, _stringBytes);
            int _stringPrefixSize = ByteUtils.sizeOfUnsignedVarint(_stringBytes.length + 1);
            // Adds the payload (bytes plus length varint) and the varint that states its size. For
            // "t1": 2 + 1 + 1 = 4, plus the tag byte above, gives 5.
            _size.addBytes(_stringBytes.length + _stringPrefixSize + ByteUtils.sizeOfUnsignedVarint(_stringPrefixSize + _stringBytes.length));
        }
        // Each unknown field adds its tag varint, its size varint and its payload, matching what
        // `write` emits.
        if (_unknownTaggedFields != null) {
            _numTaggedFields += _unknownTaggedFields.size();
            for (RawTaggedField _field : _unknownTaggedFields) {
                _size.addBytes(ByteUtils.sizeOfUnsignedVarint(_field.tag()));
                _size.addBytes(ByteUtils.sizeOfUnsignedVarint(_field.size()));
                _size.addBytes(_field.size());
            }
        }
        // The count varint is added last here although `write` emits it first; only the total
        // matters for the size.
        _size.addBytes(ByteUtils.sizeOfUnsignedVarint(_numTaggedFields));
    }

    @Override
    public boolean equals(Object obj) {
        // String fields are compared null-safely, but `clusterLinkId` is assumed non-null. Unknown
        // tagged fields also take part in equality.
        if (!(obj instanceof ClusterLinkRecord)) return false;
        ClusterLinkRecord other = (ClusterLinkRecord) obj;
        if (this.clusterLinkName == null) {
            if (other.clusterLinkName != null) return false;
        } else {
            if (!this.clusterLinkName.equals(other.clusterLinkName)) return false;
        }
        if (!this.clusterLinkId.equals(other.clusterLinkId)) return false;
        if (this.sourceClusterId == null) {
            if (other.sourceClusterId != null) return false;
        } else {
            if (!this.sourceClusterId.equals(other.sourceClusterId)) return false;
        }
        if (this.tenantPrefix == null) {
            if (other.tenantPrefix != null) return false;
        } else {
            if (!this.tenantPrefix.equals(other.tenantPrefix)) return false;
        }
        return MessageUtil.compareRawTaggedFields(_unknownTaggedFields, other._unknownTaggedFields);
    }

    @Override
    public int hashCode() {
        // Unknown tagged fields are left out. Records that differ only in those share a hash,
        // which still agrees with `equals`.
        int hashCode = 0;
        hashCode = 31 * hashCode + (clusterLinkName == null ? 0 : clusterLinkName.hashCode());
        hashCode = 31 * hashCode + clusterLinkId.hashCode();
        hashCode = 31 * hashCode + (sourceClusterId == null ? 0 : sourceClusterId.hashCode());
        hashCode = 31 * hashCode + (tenantPrefix == null ? 0 : tenantPrefix.hashCode());
        return hashCode;
    }

    @Override
    public ClusterLinkRecord duplicate() {
        // Field values are shared by reference, and unknown tagged fields are not carried into the
        // copy.
        ClusterLinkRecord _duplicate = new ClusterLinkRecord();
        _duplicate.clusterLinkName = clusterLinkName;
        _duplicate.clusterLinkId = clusterLinkId;
        _duplicate.sourceClusterId = sourceClusterId;
        if (tenantPrefix == null) {
            _duplicate.tenantPrefix = null;
        } else {
            _duplicate.tenantPrefix = tenantPrefix;
        }
        return _duplicate;
    }

    @Override
    public String toString() {
        // Strings are shown in single quotes, and a null string shows as bare `null`.
        return "ClusterLinkRecord("
            + "clusterLinkName=" + ((clusterLinkName == null) ? "null" : "'" + clusterLinkName.toString() + "'")
            + ", clusterLinkId=" + clusterLinkId.toString()
            + ", sourceClusterId=" + ((sourceClusterId == null) ? "null" : "'" + sourceClusterId.toString() + "'")
            + ", tenantPrefix=" + ((tenantPrefix == null) ? "null" : "'" + tenantPrefix.toString() + "'")
            + ")";
    }

    public String clusterLinkName() {
        return this.clusterLinkName;
    }

    public Uuid clusterLinkId() {
        return this.clusterLinkId;
    }

    public String sourceClusterId() {
        return this.sourceClusterId;
    }

    public String tenantPrefix() {
        return this.tenantPrefix;
    }

    @Override
    public List<RawTaggedField> unknownTaggedFields() {
        // Creates the list on first access so callers can add entries; after this call the field
        // is never null again.
        if (_unknownTaggedFields == null) {
            _unknownTaggedFields = new ArrayList<>(0);
        }
        return _unknownTaggedFields;
    }

    /**
     * Setters return `this` for chaining and do no checks; null or over-long values only fail
     * later in `addSize` or `write`.
     */
    public ClusterLinkRecord setClusterLinkName(String v) {
        this.clusterLinkName = v;
        return this;
    }

    public ClusterLinkRecord setClusterLinkId(Uuid v) {
        this.clusterLinkId = v;
        return this;
    }

    public ClusterLinkRecord setSourceClusterId(String v) {
        this.sourceClusterId = v;
        return this;
    }

    public ClusterLinkRecord setTenantPrefix(String v) {
        this.tenantPrefix = v;
        return this;
    }
}
