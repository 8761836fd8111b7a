package io.confluent.protobuf.cloud.events.v1;

import io.confluent.shaded.com.google.protobuf.AbstractMessageLite;
import io.confluent.shaded.com.google.protobuf.AbstractParser;
import io.confluent.shaded.com.google.protobuf.ByteString;
import io.confluent.shaded.com.google.protobuf.CodedInputStream;
import io.confluent.shaded.com.google.protobuf.CodedOutputStream;
import io.confluent.shaded.com.google.protobuf.Descriptors;
import io.confluent.shaded.com.google.protobuf.ExtensionRegistryLite;
import io.confluent.shaded.com.google.protobuf.GeneratedMessageV3;
import io.confluent.shaded.com.google.protobuf.InvalidProtocolBufferException;
import io.confluent.shaded.com.google.protobuf.LazyStringArrayList;
import io.confluent.shaded.com.google.protobuf.LazyStringList;
import io.confluent.shaded.com.google.protobuf.Message;
import io.confluent.shaded.com.google.protobuf.Parser;
import io.confluent.shaded.com.google.protobuf.ProtocolStringList;
import io.confluent.shaded.com.google.protobuf.SingleFieldBuilderV3;
import io.confluent.shaded.com.google.protobuf.Timestamp;
import io.confluent.shaded.com.google.protobuf.TimestampOrBuilder;
import io.confluent.shaded.com.google.protobuf.UnknownFieldSet;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

/**
 * <pre>
 * This represents a snapshot of the private connect info for the Access Point.
 * </pre>
 *
 * Protobuf type {@code traffic.v1.AccessPointPrivateConnectRecord}
 */
public  final class AccessPointPrivateConnectRecord extends
    GeneratedMessageV3 implements
    // @@protoc_insertion_point(message_implements:traffic.v1.AccessPointPrivateConnectRecord)
    AccessPointPrivateConnectRecordOrBuilder {
private static final long serialVersionUID = 0L;
  // Use AccessPointPrivateConnectRecord.newBuilder() to construct.
  private AccessPointPrivateConnectRecord(GeneratedMessageV3.Builder<?> builder) {
    super(builder);
  }
  private AccessPointPrivateConnectRecord() {
    // The defaults are empty strings, the shared empty list, and a null timestamp meaning unset.
    // DEFAULT_INSTANCE is built this way too.
    id_ = "";
    accessPointId_ = "";
    gatewayId_ = "";
    environmentId_ = "";
    networkInterfaceIds_ = LazyStringArrayList.EMPTY;
    actualState_ = "";
  }

  @Override
  @SuppressWarnings({"unused"})
  protected Object newInstance(
      UnusedPrivateParameter unused) {
    // A new record is returned with all fields at their defaults.
    return new AccessPointPrivateConnectRecord();
  }

  @Override
  public final UnknownFieldSet
  getUnknownFields() {
    return this.unknownFields;
  }
  private AccessPointPrivateConnectRecord(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    this();
    // The registry is checked before any input is read, so a null fails at once.
    if (extensionRegistry == null) {
      throw new NullPointerException();
    }
    int mutable_bitField0_ = 0;
    UnknownFieldSet.Builder unknownFields =
        UnknownFieldSet.newBuilder();
    try {
      boolean done = false;
      while (!done) {
        int tag = input.readTag();
        switch (tag) {
          // A tag of 0 means the input is exhausted.
          case 0:
            done = true;
            break;
          // Each tag is (field number << 3) | wire type. All fields here use wire type 2
          // (length-delimited), so field 1 gives 10, field 2 gives 18, and so on up to 58 for
          // field 7. For a singular string, a later occurrence overwrites an earlier one.
          case 10: {
            String s = input.readStringRequireUtf8();

            id_ = s;
            break;
          }
          case 18: {
            String s = input.readStringRequireUtf8();

            accessPointId_ = s;
            break;
          }
          case 26: {
            String s = input.readStringRequireUtf8();

            gatewayId_ = s;
            break;
          }
          case 34: {
            String s = input.readStringRequireUtf8();

            environmentId_ = s;
            break;
          }
          case 42: {
            Timestamp.Builder subBuilder = null;
            // A repeated occurrence of field 5 (tag 42 = (5 << 3) | 2) is merged into the value
            // read earlier, field by field, rather than replacing it.
            if (deactivated_ != null) {
              subBuilder = deactivated_.toBuilder();
            }
            deactivated_ = input.readMessage(Timestamp.parser(), extensionRegistry);
            if (subBuilder != null) {
              subBuilder.mergeFrom(deactivated_);
              deactivated_ = subBuilder.buildPartial();
            }

            break;
          }
          case 50: {
            String s = input.readStringRequireUtf8();
            // The list starts as the shared EMPTY instance, so a private list is created on the
            // first element. Bit 0x1 records this and tells the finally block to freeze the list.
            if (!((mutable_bitField0_ & 0x00000001) != 0)) {
              networkInterfaceIds_ = new LazyStringArrayList();
              mutable_bitField0_ |= 0x00000001;
            }
            networkInterfaceIds_.add(s);
            break;
          }
          case 58: {
            String s = input.readStringRequireUtf8();

            actualState_ = s;
            break;
          }
          default: {
            // Unrecognised fields are kept in unknownFields so they are written back out
            // unchanged. A false return (an end-group tag) stops the loop.
            if (!parseUnknownField(
                input, unknownFields, extensionRegistry, tag)) {
              done = true;
            }
            break;
          }
        }
      }
    } catch (InvalidProtocolBufferException e) {
      // The partly filled message is attached so a caller can still get at what was read before
      // the failure.
      throw e.setUnfinishedMessage(this);
    } catch (IOException e) {
      // Plain I/O errors are wrapped so callers see one exception type, which still carries the
      // partial message.
      throw new InvalidProtocolBufferException(e)
          .setUnfinishedMessage(this);
    } finally {
      // This runs on success and on failure alike, so even a partly parsed message handed out
      // through setUnfinishedMessage has a read-only list and its unknown fields set.
      if (((mutable_bitField0_ & 0x00000001) != 0)) {
        networkInterfaceIds_ = networkInterfaceIds_.getUnmodifiableView();
      }
      this.unknownFields = unknownFields.build();
      makeExtensionsImmutable();
    }
  }
  public static final Descriptors.Descriptor
      getDescriptor() {
    return TrafficMetadata.internal_static_traffic_v1_AccessPointPrivateConnectRecord_descriptor;
  }

  @Override
  protected FieldAccessorTable
      internalGetFieldAccessorTable() {
    // This binds reflective field access to this class and its Builder. The table is set up on
    // first use.
    return TrafficMetadata.internal_static_traffic_v1_AccessPointPrivateConnectRecord_fieldAccessorTable
        .ensureFieldAccessorsInitialized(
            AccessPointPrivateConnectRecord.class, AccessPointPrivateConnectRecord.Builder.class);
  }

  public static final int ID_FIELD_NUMBER = 1;
  private volatile Object id_;
  /**
   * <pre>
   * This is the id of the access point
   * </pre>
   *
   * <code>string id = 1;</code>
   * @return The id.
   */
  @Override
  public String getId() {
    // The field holds either a String or the UTF-8 ByteString read off the wire. Whichever form is
    // asked for is cached back, and volatile makes the replacement visible to other threads. Both
    // forms stand for the same text, so the swap changes neither equality nor output.
    Object ref = id_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      id_ = s;
      return s;
    }
  }
  /**
   * <pre>
   * This is the id of the access point
   * </pre>
   *
   * <code>string id = 1;</code>
   * @return The bytes for id.
   */
  @Override
  public ByteString
      getIdBytes() {
    // The encoded form is cached so that repeated serialisation does not re-encode the String each
    // time.
    Object ref = id_;
    if (ref instanceof String) {
      ByteString b = ByteString.copyFromUtf8(
          (String) ref);
      id_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int ACCESS_POINT_ID_FIELD_NUMBER = 2;
  private volatile Object accessPointId_;
  /**
   * <pre>
   * This is the id of the Access Point to which connect info is attached
   * </pre>
   *
   * <code>string access_point_id = 2;</code>
   * @return The accessPointId.
   */
  @Override
  public String getAccessPointId() {
    Object ref = accessPointId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      accessPointId_ = s;
      return s;
    }
  }
  /**
   * <pre>
   * This is the id of the Access Point to which connect info is attached
   * </pre>
   *
   * <code>string access_point_id = 2;</code>
   * @return The bytes for accessPointId.
   */
  @Override
  public ByteString
      getAccessPointIdBytes() {
    Object ref = accessPointId_;
    if (ref instanceof String) {
      ByteString b = ByteString.copyFromUtf8(
          (String) ref);
      accessPointId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int GATEWAY_ID_FIELD_NUMBER = 3;
  private volatile Object gatewayId_;
  /**
   * <pre>
   * This is the id of the gateway to which the Access Point belongs
   * </pre>
   *
   * <code>string gateway_id = 3;</code>
   * @return The gatewayId.
   */
  @Override
  public String getGatewayId() {
    Object ref = gatewayId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      gatewayId_ = s;
      return s;
    }
  }
  /**
   * <pre>
   * This is the id of the gateway to which the Access Point belongs
   * </pre>
   *
   * <code>string gateway_id = 3;</code>
   * @return The bytes for gatewayId.
   */
  @Override
  public ByteString
      getGatewayIdBytes() {
    Object ref = gatewayId_;
    if (ref instanceof String) {
      ByteString b = ByteString.copyFromUtf8(
          (String) ref);
      gatewayId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int ENVIRONMENT_ID_FIELD_NUMBER = 4;
  private volatile Object environmentId_;
  /**
   * <pre>
   * This is the environment id to which the Access Point belongs
   * </pre>
   *
   * <code>string environment_id = 4;</code>
   * @return The environmentId.
   */
  @Override
  public String getEnvironmentId() {
    Object ref = environmentId_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      environmentId_ = s;
      return s;
    }
  }
  /**
   * <pre>
   * This is the environment id to which the Access Point belongs
   * </pre>
   *
   * <code>string environment_id = 4;</code>
   * @return The bytes for environmentId.
   */
  @Override
  public ByteString
      getEnvironmentIdBytes() {
    Object ref = environmentId_;
    if (ref instanceof String) {
      ByteString b = ByteString.copyFromUtf8(
          (String) ref);
      environmentId_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  public static final int DEACTIVATED_FIELD_NUMBER = 5;
  private Timestamp deactivated_;
  /**
   * <pre>
   * The timestamp when this Access Point was deactivated
   * </pre>
   *
   * <code>.google.protobuf.Timestamp deactivated = 5;</code>
   * @return Whether the deactivated field is set.
   */
  @Override
  public boolean hasDeactivated() {
    return deactivated_ != null;
  }
  /**
   * <pre>
   * The timestamp when this Access Point was deactivated
   * </pre>
   *
   * <code>.google.protobuf.Timestamp deactivated = 5;</code>
   * @return The deactivated.
   */
  @Override
  public Timestamp getDeactivated() {
    // An unset field reads as the default Timestamp. Only hasDeactivated() tells that case apart
    // from a field set to that same value.
    return deactivated_ == null ? Timestamp.getDefaultInstance() : deactivated_;
  }
  /**
   * <pre>
   * The timestamp when this Access Point was deactivated
   * </pre>
   *
   * <code>.google.protobuf.Timestamp deactivated = 5;</code>
   */
  @Override
  public TimestampOrBuilder getDeactivatedOrBuilder() {
    return getDeactivated();
  }

  public static final int NETWORK_INTERFACE_IDS_FIELD_NUMBER = 6;
  private LazyStringList networkInterfaceIds_;
  /**
   * <pre>
   * ID of network interface(s) that are used by this access point for private connect.
   * </pre>
   *
   * <code>repeated string network_interface_ids = 6;</code>
   * @return A list containing the networkInterfaceIds.
   */
  @Override
  public ProtocolStringList
      getNetworkInterfaceIdsList() {
    // The list is returned directly. After parsing or building, it is either the shared EMPTY
    // instance or a read-only view.
    return networkInterfaceIds_;
  }
  /**
   * <pre>
   * ID of network interface(s) that are used by this access point for private connect.
   * </pre>
   *
   * <code>repeated string network_interface_ids = 6;</code>
   * @return The count of networkInterfaceIds.
   */
  @Override
  public int getNetworkInterfaceIdsCount() {
    return networkInterfaceIds_.size();
  }
  /**
   * <pre>
   * ID of network interface(s) that are used by this access point for private connect.
   * </pre>
   *
   * <code>repeated string network_interface_ids = 6;</code>
   * @param index The index of the element to return.
   * @return The networkInterfaceIds at the given index.
   */
  @Override
  public String getNetworkInterfaceIds(int index) {
    return networkInterfaceIds_.get(index);
  }
  /**
   * <pre>
   * ID of network interface(s) that are used by this access point for private connect.
   * </pre>
   *
   * <code>repeated string network_interface_ids = 6;</code>
   * @param index The index of the element to return.
   * @return The bytes of the networkInterfaceIds at the given index.
   */
  @Override
  public ByteString
      getNetworkInterfaceIdsBytes(int index) {
    return networkInterfaceIds_.getByteString(index);
  }

  public static final int ACTUAL_STATE_FIELD_NUMBER = 7;
  private volatile Object actualState_;
  /**
   * <pre>
   * The &quot;actual state&quot; of the resource
   * </pre>
   *
   * <code>string actual_state = 7;</code>
   * @return The actualState.
   */
  @Override
  public String getActualState() {
    Object ref = actualState_;
    if (ref instanceof String) {
      return (String) ref;
    } else {
      ByteString bs =
          (ByteString) ref;
      String s = bs.toStringUtf8();
      actualState_ = s;
      return s;
    }
  }
  /**
   * <pre>
   * The &quot;actual state&quot; of the resource
   * </pre>
   *
   * <code>string actual_state = 7;</code>
   * @return The bytes for actualState.
   */
  @Override
  public ByteString
      getActualStateBytes() {
    Object ref = actualState_;
    if (ref instanceof String) {
      ByteString b = ByteString.copyFromUtf8(
          (String) ref);
      actualState_ = b;
      return b;
    } else {
      return (ByteString) ref;
    }
  }

  private byte memoizedIsInitialized = -1;
  @Override
  public final boolean isInitialized() {
    byte isInitialized = memoizedIsInitialized;
    if (isInitialized == 1) return true;
    if (isInitialized == 0) return false;

    // No field is required, so the check always passes. The result is cached in
    // memoizedIsInitialized (-1 unknown, 0 false, 1 true).
    memoizedIsInitialized = 1;
    return true;
  }

  @Override
  public void writeTo(CodedOutputStream output)
                      throws IOException {
    // Empty strings are the default and are not written, so a field set to "" reads back the same
    // as one never set. Fields go out in ascending field-number order, with unknown fields last.
    if (!isStringEmpty(id_)) {
      GeneratedMessageV3.writeString(output, 1, id_);
    }
    if (!isStringEmpty(accessPointId_)) {
      GeneratedMessageV3.writeString(output, 2, accessPointId_);
    }
    if (!isStringEmpty(gatewayId_)) {
      GeneratedMessageV3.writeString(output, 3, gatewayId_);
    }
    if (!isStringEmpty(environmentId_)) {
      GeneratedMessageV3.writeString(output, 4, environmentId_);
    }
    // Presence of field 5 depends only on the reference being non-null, so a set Timestamp equal
    // to the default is still written.
    if (deactivated_ != null) {
      output.writeMessage(5, getDeactivated());
    }
    for (int i = 0; i < networkInterfaceIds_.size(); i++) {
      GeneratedMessageV3.writeString(output, 6, networkInterfaceIds_.getRaw(i));
    }
    if (!isStringEmpty(actualState_)) {
      GeneratedMessageV3.writeString(output, 7, actualState_);
    }
    unknownFields.writeTo(output);
  }

  @Override
  public int getSerializedSize() {
    int size = memoizedSize;
    // A memoizedSize of -1 means the size is not yet computed. The message cannot change, so the
    // cached size stays valid.
    if (size != -1) return size;

    size = 0;
    if (!isStringEmpty(id_)) {
      size += GeneratedMessageV3.computeStringSize(1, id_);
    }
    if (!isStringEmpty(accessPointId_)) {
      size += GeneratedMessageV3.computeStringSize(2, accessPointId_);
    }
    if (!isStringEmpty(gatewayId_)) {
      size += GeneratedMessageV3.computeStringSize(3, gatewayId_);
    }
    if (!isStringEmpty(environmentId_)) {
      size += GeneratedMessageV3.computeStringSize(4, environmentId_);
    }
    if (deactivated_ != null) {
      size += CodedOutputStream.computeMessageSize(5, getDeactivated());
    }
    {
      int dataSize = 0;
      for (int i = 0; i < networkInterfaceIds_.size(); i++) {
        dataSize += computeStringSizeNoTag(networkInterfaceIds_.getRaw(i));
      }
      size += dataSize;
      // Field 6's tag, 50, is below 128 and so encodes as one varint byte per element. For
      // example, ids "eni-1" and "eni-22" cost 1+5 and 1+6 bytes of length plus data, which is 13,
      // plus 2 tag bytes, for 15 in all.
      size += 1 * getNetworkInterfaceIdsList().size();
    }
    if (!isStringEmpty(actualState_)) {
      size += GeneratedMessageV3.computeStringSize(7, actualState_);
    }
    size += unknownFields.getSerializedSize();
    memoizedSize = size;
    return size;
  }

  @Override
  public boolean equals(final Object obj) {
    if (obj == this) {
     return true;
    }
    if (!(obj instanceof AccessPointPrivateConnectRecord)) {
      // Other message types fall back to the superclass comparison.
      return super.equals(obj);
    }
    AccessPointPrivateConnectRecord other = (AccessPointPrivateConnectRecord) obj;

    // Text is compared through the getters, so a String on one side and a ByteString on the other
    // still match.
    if (!getId()
        .equals(other.getId())) return false;
    if (!getAccessPointId()
        .equals(other.getAccessPointId())) return false;
    if (!getGatewayId()
        .equals(other.getGatewayId())) return false;
    if (!getEnvironmentId()
        .equals(other.getEnvironmentId())) return false;
    // Presence is compared first, so an unset timestamp differs from one set to the default value,
    // even though both getters return equal objects.
    if (hasDeactivated() != other.hasDeactivated()) return false;
    if (hasDeactivated()) {
      if (!getDeactivated()
          .equals(other.getDeactivated())) return false;
    }
    if (!getNetworkInterfaceIdsList()
        .equals(other.getNetworkInterfaceIdsList())) return false;
    if (!getActualState()
        .equals(other.getActualState())) return false;
    // Unknown fields count, so two records with identical known fields but different unrecognised
    // data are unequal.
    if (!unknownFields.equals(other.unknownFields)) return false;
    return true;
  }

  @Override
  public int hashCode() {
    // The value 0 doubles as "not yet computed", so a hash that works out to exactly 0 is
    // recomputed on each call.
    if (memoizedHashCode != 0) {
      return memoizedHashCode;
    }
    int hash = 41;
    hash = (19 * hash) + getDescriptor().hashCode();
    // Each field number is mixed in before its value, so equal values in different fields do not
    // hash alike. The timestamp and the list are mixed in only when present or non-empty, while
    // the strings always are.
    hash = (37 * hash) + ID_FIELD_NUMBER;
    hash = (53 * hash) + getId().hashCode();
    hash = (37 * hash) + ACCESS_POINT_ID_FIELD_NUMBER;
    hash = (53 * hash) + getAccessPointId().hashCode();
    hash = (37 * hash) + GATEWAY_ID_FIELD_NUMBER;
    hash = (53 * hash) + getGatewayId().hashCode();
    hash = (37 * hash) + ENVIRONMENT_ID_FIELD_NUMBER;
    hash = (53 * hash) + getEnvironmentId().hashCode();
    if (hasDeactivated()) {
      hash = (37 * hash) + DEACTIVATED_FIELD_NUMBER;
      hash = (53 * hash) + getDeactivated().hashCode();
    }
    if (getNetworkInterfaceIdsCount() > 0) {
      hash = (37 * hash) + NETWORK_INTERFACE_IDS_FIELD_NUMBER;
      hash = (53 * hash) + getNetworkInterfaceIdsList().hashCode();
    }
    hash = (37 * hash) + ACTUAL_STATE_FIELD_NUMBER;
    hash = (53 * hash) + getActualState().hashCode();
    hash = (29 * hash) + unknownFields.hashCode();
    memoizedHashCode = hash;
    return hash;
  }

  public static AccessPointPrivateConnectRecord parseFrom(
      ByteBuffer data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static AccessPointPrivateConnectRecord parseFrom(
      ByteBuffer data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static AccessPointPrivateConnectRecord parseFrom(
      ByteString data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static AccessPointPrivateConnectRecord parseFrom(
      ByteString data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static AccessPointPrivateConnectRecord parseFrom(byte[] data)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data);
  }
  public static AccessPointPrivateConnectRecord parseFrom(
      byte[] data,
      ExtensionRegistryLite extensionRegistry)
      throws InvalidProtocolBufferException {
    return PARSER.parseFrom(data, extensionRegistry);
  }
  public static AccessPointPrivateConnectRecord parseFrom(InputStream input)
      throws IOException {
    // The InputStream variants report plain I/O errors as IOException rather than wrapping them.
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static AccessPointPrivateConnectRecord parseFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }
  public static AccessPointPrivateConnectRecord parseDelimitedFrom(InputStream input)
      throws IOException {
    // A varint length prefix is read first, so several records can be written back to back on one
    // stream.
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input);
  }
  public static AccessPointPrivateConnectRecord parseDelimitedFrom(
      InputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseDelimitedWithIOException(PARSER, input, extensionRegistry);
  }
  public static AccessPointPrivateConnectRecord parseFrom(
      CodedInputStream input)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input);
  }
  public static AccessPointPrivateConnectRecord parseFrom(
      CodedInputStream input,
      ExtensionRegistryLite extensionRegistry)
      throws IOException {
    return GeneratedMessageV3.parseWithIOException(PARSER, input, extensionRegistry);
  }

  @Override
  public Builder newBuilderForType() { return newBuilder(); }
  public static Builder newBuilder() {
    return DEFAULT_INSTANCE.toBuilder();
  }
  public static Builder newBuilder(AccessPointPrivateConnectRecord prototype) {
    return DEFAULT_INSTANCE.toBuilder().mergeFrom(prototype);
  }
  @Override
  public Builder toBuilder() {
    // A builder for the default instance starts empty, which skips a merge that would copy
    // nothing.
    return this == DEFAULT_INSTANCE
        ? new Builder() : new Builder().mergeFrom(this);
  }

  @Override
  protected Builder newBuilderForType(
      BuilderParent parent) {
    Builder builder = new Builder(parent);
    return builder;
  }
  /**
   * <pre>
   * This represents a snapshot of the private connect info for the Access Point.
   * </pre>
   *
   * Protobuf type {@code traffic.v1.AccessPointPrivateConnectRecord}
   */
  public static final class Builder extends
      GeneratedMessageV3.Builder<Builder> implements
      // @@protoc_insertion_point(builder_implements:traffic.v1.AccessPointPrivateConnectRecord)
      AccessPointPrivateConnectRecordOrBuilder {
    public static final Descriptors.Descriptor
        getDescriptor() {
      return TrafficMetadata.internal_static_traffic_v1_AccessPointPrivateConnectRecord_descriptor;
    }

    @Override
    protected FieldAccessorTable
        internalGetFieldAccessorTable() {
      return TrafficMetadata.internal_static_traffic_v1_AccessPointPrivateConnectRecord_fieldAccessorTable
          .ensureFieldAccessorsInitialized(
              AccessPointPrivateConnectRecord.class, AccessPointPrivateConnectRecord.Builder.class);
    }

    // Construct using io.confluent.protobuf.cloud.events.v1.AccessPointPrivateConnectRecord.newBuilder()
    private Builder() {
      maybeForceBuilderInitialization();
    }

    private Builder(
        BuilderParent parent) {
      super(parent);
      maybeForceBuilderInitialization();
    }
    private void maybeForceBuilderInitialization() {
      if (AccessPointPrivateConnectRecord.alwaysUseFieldBuilders) {
      }
    }
    @Override
    public Builder clear() {
      super.clear();
      id_ = "";

      accessPointId_ = "";

      gatewayId_ = "";

      environmentId_ = "";

      // Both branches drop the value. With a nested builder it is discarded too, so a later
      // getDeactivatedBuilder() starts from the default.
      if (deactivatedBuilder_ == null) {
        deactivated_ = null;
      } else {
        deactivated_ = null;
        deactivatedBuilder_ = null;
      }
      networkInterfaceIds_ = LazyStringArrayList.EMPTY;
      // Clearing bit 0x1 together with the reset to EMPTY makes the next add copy before writing,
      // so the shared empty list is never changed.
      bitField0_ = (bitField0_ & ~0x00000001);
      actualState_ = "";

      return this;
    }

    @Override
    public Descriptors.Descriptor
        getDescriptorForType() {
      return TrafficMetadata.internal_static_traffic_v1_AccessPointPrivateConnectRecord_descriptor;
    }

    @Override
    public AccessPointPrivateConnectRecord getDefaultInstanceForType() {
      return AccessPointPrivateConnectRecord.getDefaultInstance();
    }

    @Override
    public AccessPointPrivateConnectRecord build() {
      AccessPointPrivateConnectRecord result = buildPartial();
      // isInitialized() is always true here, so this never throws.
      if (!result.isInitialized()) {
        throw newUninitializedMessageException(result);
      }
      return result;
    }

    @Override
    public AccessPointPrivateConnectRecord buildPartial() {
      // The constructor only passes the builder to the superclass, and every field is copied in
      // below.
      AccessPointPrivateConnectRecord result = new AccessPointPrivateConnectRecord(this);
      int from_bitField0_ = bitField0_;
      result.id_ = id_;
      result.accessPointId_ = accessPointId_;
      result.gatewayId_ = gatewayId_;
      result.environmentId_ = environmentId_;
      // With a nested builder, the timestamp is built from it. Otherwise the held value, possibly
      // null, is passed on unchanged.
      if (deactivatedBuilder_ == null) {
        result.deactivated_ = deactivated_;
      } else {
        result.deactivated_ = deactivatedBuilder_.build();
      }
      // Freezing the list and clearing bit 0x1 hands this list over to the built message. The next
      // add on this builder then copies the list first instead of changing a message that is
      // already built.
      if (((bitField0_ & 0x00000001) != 0)) {
        networkInterfaceIds_ = networkInterfaceIds_.getUnmodifiableView();
        bitField0_ = (bitField0_ & ~0x00000001);
      }
      result.networkInterfaceIds_ = networkInterfaceIds_;
      result.actualState_ = actualState_;
      onBuilt();
      return result;
    }

    @Override
    public Builder clone() {
      return super.clone();
    }
    @Override
    public Builder setField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.setField(field, value);
    }
    @Override
    public Builder clearField(
        Descriptors.FieldDescriptor field) {
      return super.clearField(field);
    }
    @Override
    public Builder clearOneof(
        Descriptors.OneofDescriptor oneof) {
      return super.clearOneof(oneof);
    }
    @Override
    public Builder setRepeatedField(
        Descriptors.FieldDescriptor field,
        int index, Object value) {
      return super.setRepeatedField(field, index, value);
    }
    @Override
    public Builder addRepeatedField(
        Descriptors.FieldDescriptor field,
        Object value) {
      return super.addRepeatedField(field, value);
    }
    @Override
    public Builder mergeFrom(Message other) {
      if (other instanceof AccessPointPrivateConnectRecord) {
        return mergeFrom((AccessPointPrivateConnectRecord)other);
      } else {
        super.mergeFrom(other);
        // Messages of another type are merged reflectively by the superclass.
        return this;
      }
    }

    public Builder mergeFrom(AccessPointPrivateConnectRecord other) {
      // Merging the default instance changes nothing, and this identity test skips the
      // field-by-field walk.
      if (other == AccessPointPrivateConnectRecord.getDefaultInstance()) {
        return this;
      }
      // Only non-empty strings overwrite, so merging can set a string but never clear one.
      // Repeated ids are appended, not replaced.
      if (!other.getId().isEmpty()) {
        id_ = other.id_;
        onChanged();
      }
      if (!other.getAccessPointId().isEmpty()) {
        accessPointId_ = other.accessPointId_;
        onChanged();
      }
      if (!other.getGatewayId().isEmpty()) {
        gatewayId_ = other.gatewayId_;
        onChanged();
      }
      if (!other.getEnvironmentId().isEmpty()) {
        environmentId_ = other.environmentId_;
        onChanged();
      }
      // The timestamp is merged into any existing value rather than replacing it.
      if (other.hasDeactivated()) {
        mergeDeactivated(other.getDeactivated());
      }
      if (!other.networkInterfaceIds_.isEmpty()) {
        if (networkInterfaceIds_.isEmpty()) {
          // With an empty local list, the other message's list is shared rather than copied. Bit
          // 0x1 is cleared so that any later change here copies first and leaves the other message
          // untouched.
          networkInterfaceIds_ = other.networkInterfaceIds_;
          bitField0_ = (bitField0_ & ~0x00000001);
        } else {
          ensureNetworkInterfaceIdsIsMutable();
          networkInterfaceIds_.addAll(other.networkInterfaceIds_);
        }
        onChanged();
      }
      if (!other.getActualState().isEmpty()) {
        actualState_ = other.actualState_;
        onChanged();
      }
      this.mergeUnknownFields(other.unknownFields);
      onChanged();
      return this;
    }

    @Override
    public final boolean isInitialized() {
      return true;
    }

    @Override
    public Builder mergeFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws IOException {
      AccessPointPrivateConnectRecord parsedMessage = null;
      try {
        parsedMessage = PARSER.parsePartialFrom(input, extensionRegistry);
      } catch (InvalidProtocolBufferException e) {
        // On a parse failure, the part already read is still merged into this builder before the
        // exception is rethrown. The builder may therefore hold a partial record afterwards.
        parsedMessage = (AccessPointPrivateConnectRecord) e.getUnfinishedMessage();
        throw e.unwrapIOException();
      } finally {
        if (parsedMessage != null) {
          mergeFrom(parsedMessage);
        }
      }
      return this;
    }
    private int bitField0_;

    private Object id_ = "";
    /**
     * <pre>
     * This is the id of the access point
     * </pre>
     *
     * <code>string id = 1;</code>
     * @return The id.
     */
    @Override
    public String getId() {
      Object ref = id_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        id_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * This is the id of the access point
     * </pre>
     *
     * <code>string id = 1;</code>
     * @return The bytes for id.
     */
    @Override
    public ByteString
        getIdBytes() {
      Object ref = id_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        id_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * This is the id of the access point
     * </pre>
     *
     * <code>string id = 1;</code>
     * @param value The id to set.
     * @return This builder for chaining.
     */
    public Builder setId(
        String value) {
      // A null value is rejected. To reset the field, use clearId(), which restores the empty
      // string.
      if (value == null) {
    throw new NullPointerException();
  }

      id_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * This is the id of the access point
     * </pre>
     *
     * <code>string id = 1;</code>
     * @return This builder for chaining.
     */
    public Builder clearId() {

      // The default instance holds "", so this resets to the value that is never serialised.
      id_ = getDefaultInstance().getId();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * This is the id of the access point
     * </pre>
     *
     * <code>string id = 1;</code>
     * @param value The bytes for id to set.
     * @return This builder for chaining.
     */
    public Builder setIdBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // Invalid UTF-8 is rejected up front, so the stored bytes always decode to a string in the
  // getters.
  checkByteStringIsUtf8(value);

      id_ = value;
      onChanged();
      return this;
    }

    private Object accessPointId_ = "";
    /**
     * <pre>
     * This is the id of the Access Point to which connect info is attached
     * </pre>
     *
     * <code>string access_point_id = 2;</code>
     * @return The accessPointId.
     */
    @Override
    public String getAccessPointId() {
      Object ref = accessPointId_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        accessPointId_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * This is the id of the Access Point to which connect info is attached
     * </pre>
     *
     * <code>string access_point_id = 2;</code>
     * @return The bytes for accessPointId.
     */
    @Override
    public ByteString
        getAccessPointIdBytes() {
      Object ref = accessPointId_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        accessPointId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * This is the id of the Access Point to which connect info is attached
     * </pre>
     *
     * <code>string access_point_id = 2;</code>
     * @param value The accessPointId to set.
     * @return This builder for chaining.
     */
    public Builder setAccessPointId(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }

      accessPointId_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * This is the id of the Access Point to which connect info is attached
     * </pre>
     *
     * <code>string access_point_id = 2;</code>
     * @return This builder for chaining.
     */
    public Builder clearAccessPointId() {

      accessPointId_ = getDefaultInstance().getAccessPointId();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * This is the id of the Access Point to which connect info is attached
     * </pre>
     *
     * <code>string access_point_id = 2;</code>
     * @param value The bytes for accessPointId to set.
     * @return This builder for chaining.
     */
    public Builder setAccessPointIdBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  checkByteStringIsUtf8(value);

      accessPointId_ = value;
      onChanged();
      return this;
    }

    private Object gatewayId_ = "";
    /**
     * <pre>
     * This is the id of the gateway to which the Access Point belongs
     * </pre>
     *
     * <code>string gateway_id = 3;</code>
     * @return The gatewayId.
     */
    @Override
    public String getGatewayId() {
      Object ref = gatewayId_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        gatewayId_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * This is the id of the gateway to which the Access Point belongs
     * </pre>
     *
     * <code>string gateway_id = 3;</code>
     * @return The bytes for gatewayId.
     */
    @Override
    public ByteString
        getGatewayIdBytes() {
      Object ref = gatewayId_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        gatewayId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * This is the id of the gateway to which the Access Point belongs
     * </pre>
     *
     * <code>string gateway_id = 3;</code>
     * @param value The gatewayId to set.
     * @return This builder for chaining.
     */
    public Builder setGatewayId(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }

      gatewayId_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * This is the id of the gateway to which the Access Point belongs
     * </pre>
     *
     * <code>string gateway_id = 3;</code>
     * @return This builder for chaining.
     */
    public Builder clearGatewayId() {

      gatewayId_ = getDefaultInstance().getGatewayId();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * This is the id of the gateway to which the Access Point belongs
     * </pre>
     *
     * <code>string gateway_id = 3;</code>
     * @param value The bytes for gatewayId to set.
     * @return This builder for chaining.
     */
    public Builder setGatewayIdBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  checkByteStringIsUtf8(value);

      gatewayId_ = value;
      onChanged();
      return this;
    }

    private Object environmentId_ = "";
    /**
     * <pre>
     * This is the environment id to which the Access Point belongs
     * </pre>
     *
     * <code>string environment_id = 4;</code>
     * @return The environmentId.
     */
    @Override
    public String getEnvironmentId() {
      Object ref = environmentId_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        environmentId_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * This is the environment id to which the Access Point belongs
     * </pre>
     *
     * <code>string environment_id = 4;</code>
     * @return The bytes for environmentId.
     */
    @Override
    public ByteString
        getEnvironmentIdBytes() {
      Object ref = environmentId_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        environmentId_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * This is the environment id to which the Access Point belongs
     * </pre>
     *
     * <code>string environment_id = 4;</code>
     * @param value The environmentId to set.
     * @return This builder for chaining.
     */
    public Builder setEnvironmentId(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }

      environmentId_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * This is the environment id to which the Access Point belongs
     * </pre>
     *
     * <code>string environment_id = 4;</code>
     * @return This builder for chaining.
     */
    public Builder clearEnvironmentId() {

      environmentId_ = getDefaultInstance().getEnvironmentId();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * This is the environment id to which the Access Point belongs
     * </pre>
     *
     * <code>string environment_id = 4;</code>
     * @param value The bytes for environmentId to set.
     * @return This builder for chaining.
     */
    public Builder setEnvironmentIdBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  checkByteStringIsUtf8(value);

      environmentId_ = value;
      onChanged();
      return this;
    }

    private Timestamp deactivated_;
    private SingleFieldBuilderV3<
        Timestamp, Timestamp.Builder, TimestampOrBuilder> deactivatedBuilder_;
    /**
     * <pre>
     * The timestamp when this Access Point was deactivated
     * </pre>
     *
     * <code>.google.protobuf.Timestamp deactivated = 5;</code>
     * @return Whether the deactivated field is set.
     */
    @Override
    public boolean hasDeactivated() {
      // Once the nested builder exists, the field counts as set even if nothing was ever assigned
      // through it. Calling getDeactivatedBuilder() alone is enough to make the field present.
      return deactivatedBuilder_ != null || deactivated_ != null;
    }
    /**
     * <pre>
     * The timestamp when this Access Point was deactivated
     * </pre>
     *
     * <code>.google.protobuf.Timestamp deactivated = 5;</code>
     * @return The deactivated.
     */
    @Override
    public Timestamp getDeactivated() {
      if (deactivatedBuilder_ == null) {
        return deactivated_ == null ? Timestamp.getDefaultInstance() : deactivated_;
      } else {
        return deactivatedBuilder_.getMessage();
      }
    }
    /**
     * <pre>
     * The timestamp when this Access Point was deactivated
     * </pre>
     *
     * <code>.google.protobuf.Timestamp deactivated = 5;</code>
     */
    public Builder setDeactivated(Timestamp value) {
      // Without a nested builder, null is rejected here. With one, the value goes through
      // setMessage instead.
      if (deactivatedBuilder_ == null) {
        if (value == null) {
          throw new NullPointerException();
        }
        deactivated_ = value;
        onChanged();
      } else {
        deactivatedBuilder_.setMessage(value);
      }

      return this;
    }
    /**
     * <pre>
     * The timestamp when this Access Point was deactivated
     * </pre>
     *
     * <code>.google.protobuf.Timestamp deactivated = 5;</code>
     */
    public Builder setDeactivated(
        Timestamp.Builder builderForValue) {
      if (deactivatedBuilder_ == null) {
        deactivated_ = builderForValue.build();
        onChanged();
      } else {
        deactivatedBuilder_.setMessage(builderForValue.build());
      }

      return this;
    }
    /**
     * <pre>
     * The timestamp when this Access Point was deactivated
     * </pre>
     *
     * <code>.google.protobuf.Timestamp deactivated = 5;</code>
     */
    public Builder mergeDeactivated(Timestamp value) {
      if (deactivatedBuilder_ == null) {
        if (deactivated_ != null) {
          // An existing value is merged with the incoming one field by field. With no existing
          // value, the incoming Timestamp is taken as it is.
          deactivated_ =
            Timestamp.newBuilder(deactivated_).mergeFrom(value).buildPartial();
        } else {
          deactivated_ = value;
        }
        onChanged();
      } else {
        deactivatedBuilder_.mergeFrom(value);
      }

      return this;
    }
    /**
     * <pre>
     * The timestamp when this Access Point was deactivated
     * </pre>
     *
     * <code>.google.protobuf.Timestamp deactivated = 5;</code>
     */
    public Builder clearDeactivated() {
      if (deactivatedBuilder_ == null) {
        deactivated_ = null;
        onChanged();
      } else {
        deactivated_ = null;
        deactivatedBuilder_ = null;
      }

      return this;
    }
    /**
     * <pre>
     * The timestamp when this Access Point was deactivated
     * </pre>
     *
     * <code>.google.protobuf.Timestamp deactivated = 5;</code>
     */
    public Timestamp.Builder getDeactivatedBuilder() {

      // onChanged is called before handing out the nested builder, since changes made through the
      // returned builder do not pass through this builder's setters.
      onChanged();
      return getDeactivatedFieldBuilder().getBuilder();
    }
    /**
     * <pre>
     * The timestamp when this Access Point was deactivated
     * </pre>
     *
     * <code>.google.protobuf.Timestamp deactivated = 5;</code>
     */
    @Override
    public TimestampOrBuilder getDeactivatedOrBuilder() {
      if (deactivatedBuilder_ != null) {
        return deactivatedBuilder_.getMessageOrBuilder();
      } else {
        return deactivated_ == null ?
            Timestamp.getDefaultInstance() : deactivated_;
      }
    }
    /**
     * <pre>
     * The timestamp when this Access Point was deactivated
     * </pre>
     *
     * <code>.google.protobuf.Timestamp deactivated = 5;</code>
     */
    private SingleFieldBuilderV3<
        Timestamp, Timestamp.Builder, TimestampOrBuilder>
        getDeactivatedFieldBuilder() {
      // From here on, the nested builder holds the value and deactivated_ stays null. Every
      // accessor checks deactivatedBuilder_ first for that reason.
      if (deactivatedBuilder_ == null) {
        deactivatedBuilder_ = new SingleFieldBuilderV3<
            Timestamp, Timestamp.Builder, TimestampOrBuilder>(
                getDeactivated(),
                getParentForChildren(),
                isClean());
        deactivated_ = null;
      }
      return deactivatedBuilder_;
    }

    private LazyStringList networkInterfaceIds_ = LazyStringArrayList.EMPTY;
    private void ensureNetworkInterfaceIdsIsMutable() {
      // This is copy-on-write. Bit 0x1 set means networkInterfaceIds_ is a private list this
      // builder may change. While the bit is clear, the list may be the shared EMPTY instance or a
      // list owned by a built or merged message, so it is copied before the first change.
      if (!((bitField0_ & 0x00000001) != 0)) {
        networkInterfaceIds_ = new LazyStringArrayList(networkInterfaceIds_);
        bitField0_ |= 0x00000001;
       }
    }
    /**
     * <pre>
     * ID of network interface(s) that are used by this access point for private connect.
     * </pre>
     *
     * <code>repeated string network_interface_ids = 6;</code>
     * @return A list containing the networkInterfaceIds.
     */
    @Override
    public ProtocolStringList
        getNetworkInterfaceIdsList() {
      // Callers get a read-only view. Changes go through the add, set and clear methods so the
      // copy-on-write bit stays accurate.
      return networkInterfaceIds_.getUnmodifiableView();
    }
    /**
     * <pre>
     * ID of network interface(s) that are used by this access point for private connect.
     * </pre>
     *
     * <code>repeated string network_interface_ids = 6;</code>
     * @return The count of networkInterfaceIds.
     */
    @Override
    public int getNetworkInterfaceIdsCount() {
      return networkInterfaceIds_.size();
    }
    /**
     * <pre>
     * ID of network interface(s) that are used by this access point for private connect.
     * </pre>
     *
     * <code>repeated string network_interface_ids = 6;</code>
     * @param index The index of the element to return.
     * @return The networkInterfaceIds at the given index.
     */
    @Override
    public String getNetworkInterfaceIds(int index) {
      return networkInterfaceIds_.get(index);
    }
    /**
     * <pre>
     * ID of network interface(s) that are used by this access point for private connect.
     * </pre>
     *
     * <code>repeated string network_interface_ids = 6;</code>
     * @param index The index of the element to return.
     * @return The bytes of the networkInterfaceIds at the given index.
     */
    @Override
    public ByteString
        getNetworkInterfaceIdsBytes(int index) {
      return networkInterfaceIds_.getByteString(index);
    }
    /**
     * <pre>
     * ID of network interface(s) that are used by this access point for private connect.
     * </pre>
     *
     * <code>repeated string network_interface_ids = 6;</code>
     * @param index The index to set the value at.
     * @param value The networkInterfaceIds to set.
     * @return This builder for chaining.
     */
    public Builder setNetworkInterfaceIds(
        int index, String value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // The list is copied first if it is still shared, then the element is replaced in place.
  ensureNetworkInterfaceIdsIsMutable();
      networkInterfaceIds_.set(index, value);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * ID of network interface(s) that are used by this access point for private connect.
     * </pre>
     *
     * <code>repeated string network_interface_ids = 6;</code>
     * @param value The networkInterfaceIds to add.
     * @return This builder for chaining.
     */
    public Builder addNetworkInterfaceIds(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }
  ensureNetworkInterfaceIdsIsMutable();
      networkInterfaceIds_.add(value);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * ID of network interface(s) that are used by this access point for private connect.
     * </pre>
     *
     * <code>repeated string network_interface_ids = 6;</code>
     * @param values The networkInterfaceIds to add.
     * @return This builder for chaining.
     */
    public Builder addAllNetworkInterfaceIds(
        Iterable<String> values) {
      ensureNetworkInterfaceIdsIsMutable();
      // The list is made private first, so adding a batch never touches a shared list.
      AbstractMessageLite.Builder.addAll(
          values, networkInterfaceIds_);
      onChanged();
      return this;
    }
    /**
     * <pre>
     * ID of network interface(s) that are used by this access point for private connect.
     * </pre>
     *
     * <code>repeated string network_interface_ids = 6;</code>
     * @return This builder for chaining.
     */
    public Builder clearNetworkInterfaceIds() {
      // Going back to the shared EMPTY list and clearing the bit means the next add copies before
      // writing and never changes EMPTY.
      networkInterfaceIds_ =  LazyStringArrayList.EMPTY;
      bitField0_ = (bitField0_ & ~0x00000001);;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * ID of network interface(s) that are used by this access point for private connect.
     * </pre>
     *
     * <code>repeated string network_interface_ids = 6;</code>
     * @param value The bytes of the networkInterfaceIds to add.
     * @return This builder for chaining.
     */
    public Builder addNetworkInterfaceIdsBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  // The bytes are checked for valid UTF-8 and stored as they are. They are decoded to a String
  // only when read.
  checkByteStringIsUtf8(value);
      ensureNetworkInterfaceIdsIsMutable();
      networkInterfaceIds_.add(value);
      onChanged();
      return this;
    }

    private Object actualState_ = "";
    /**
     * <pre>
     * The &quot;actual state&quot; of the resource
     * </pre>
     *
     * <code>string actual_state = 7;</code>
     * @return The actualState.
     */
    @Override
    public String getActualState() {
      Object ref = actualState_;
      if (!(ref instanceof String)) {
        ByteString bs = (ByteString) ref;
        String s = bs.toStringUtf8();
        actualState_ = s;
        return s;
      } else {
        return (String) ref;
      }
    }
    /**
     * <pre>
     * The &quot;actual state&quot; of the resource
     * </pre>
     *
     * <code>string actual_state = 7;</code>
     * @return The bytes for actualState.
     */
    @Override
    public ByteString
        getActualStateBytes() {
      Object ref = actualState_;
      if (ref instanceof String) {
        ByteString b = ByteString.copyFromUtf8(
            (String) ref);
        actualState_ = b;
        return b;
      } else {
        return (ByteString) ref;
      }
    }
    /**
     * <pre>
     * The &quot;actual state&quot; of the resource
     * </pre>
     *
     * <code>string actual_state = 7;</code>
     * @param value The actualState to set.
     * @return This builder for chaining.
     */
    public Builder setActualState(
        String value) {
      if (value == null) {
    throw new NullPointerException();
  }

      actualState_ = value;
      onChanged();
      return this;
    }
    /**
     * <pre>
     * The &quot;actual state&quot; of the resource
     * </pre>
     *
     * <code>string actual_state = 7;</code>
     * @return This builder for chaining.
     */
    public Builder clearActualState() {

      actualState_ = getDefaultInstance().getActualState();
      onChanged();
      return this;
    }
    /**
     * <pre>
     * The &quot;actual state&quot; of the resource
     * </pre>
     *
     * <code>string actual_state = 7;</code>
     * @param value The bytes for actualState to set.
     * @return This builder for chaining.
     */
    public Builder setActualStateBytes(
        ByteString value) {
      if (value == null) {
    throw new NullPointerException();
  }
  checkByteStringIsUtf8(value);

      actualState_ = value;
      onChanged();
      return this;
    }
    @Override
    public final Builder setUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.setUnknownFields(unknownFields);
    }

    @Override
    public final Builder mergeUnknownFields(
        final UnknownFieldSet unknownFields) {
      return super.mergeUnknownFields(unknownFields);
    }


    // @@protoc_insertion_point(builder_scope:traffic.v1.AccessPointPrivateConnectRecord)
  }

  // @@protoc_insertion_point(class_scope:traffic.v1.AccessPointPrivateConnectRecord)
  private static final AccessPointPrivateConnectRecord DEFAULT_INSTANCE;
  static {
    // This is built once at class load. newBuilder(), the clear methods and the default-instance
    // check in mergeFrom all rely on this single object.
    DEFAULT_INSTANCE = new AccessPointPrivateConnectRecord();
  }

  public static AccessPointPrivateConnectRecord getDefaultInstance() {
    return DEFAULT_INSTANCE;
  }

  private static final Parser<AccessPointPrivateConnectRecord>
      PARSER = new AbstractParser<AccessPointPrivateConnectRecord>() {
    @Override
    public AccessPointPrivateConnectRecord parsePartialFrom(
        CodedInputStream input,
        ExtensionRegistryLite extensionRegistry)
        throws InvalidProtocolBufferException {
      // Parsing goes through the private stream constructor. It does not check initialization,
      // which has no effect here since no field is required.
      return new AccessPointPrivateConnectRecord(input, extensionRegistry);
    }
  };

  public static Parser<AccessPointPrivateConnectRecord> parser() {
    return PARSER;
  }

  @Override
  public Parser<AccessPointPrivateConnectRecord> getParserForType() {
    return PARSER;
  }

  @Override
  public AccessPointPrivateConnectRecord getDefaultInstanceForType() {
    return DEFAULT_INSTANCE;
  }

}
