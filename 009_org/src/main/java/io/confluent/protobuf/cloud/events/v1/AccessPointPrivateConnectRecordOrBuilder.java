package io.confluent.protobuf.cloud.events.v1;

import io.confluent.shaded.com.google.protobuf.ByteString;
import io.confluent.shaded.com.google.protobuf.MessageOrBuilder;
import io.confluent.shaded.com.google.protobuf.Timestamp;
import io.confluent.shaded.com.google.protobuf.TimestampOrBuilder;

import java.util.List;

/**
 * Read accessors shared by the message and its builder. Every string field also has a ByteString
 * getter. The types come from the shaded protobuf package, so unshaded com.google.protobuf types
 * do not match.
 */
public interface AccessPointPrivateConnectRecordOrBuilder extends
    MessageOrBuilder {

  /**
   * @return The id.
   */
  java.lang.String getId();
  /**
   * @return The bytes for id.
   */
  ByteString
      getIdBytes();

  /**
   * @return The accessPointId.
   */
  java.lang.String getAccessPointId();
  /**
   * @return The bytes for accessPointId.
   */
  ByteString
      getAccessPointIdBytes();

  /**
   * @return The gatewayId.
   */
  java.lang.String getGatewayId();
  /**
   * @return The bytes for gatewayId.
   */
  ByteString
      getGatewayIdBytes();

  /**
   * @return The environmentId.
   */
  java.lang.String getEnvironmentId();
  /**
   * @return The bytes for environmentId.
   */
  ByteString
      getEnvironmentIdBytes();

  /**
   * @return Whether the deactivated field is set.
   */
  boolean hasDeactivated();
  /**
   * @return The deactivated.
   */
  Timestamp getDeactivated();
  /**
   * Read-only view of deactivated that a builder can hand out without building a copy. When the
   * field is unset, protobuf getters return the default Timestamp, so only hasDeactivated() tells
   * "unset" from a zero time.
   */
  TimestampOrBuilder getDeactivatedOrBuilder();

  /**
   * @return A list containing the networkInterfaceIds.
   */
  List<java.lang.String>
      getNetworkInterfaceIdsList();
  /**
   * @return The count of networkInterfaceIds.
   */
  int getNetworkInterfaceIdsCount();
  /**
   * @param index The index of the element to return.
   * @return The networkInterfaceIds at the given index.
   */
  java.lang.String getNetworkInterfaceIds(int index);
  /**
   * @param index The index of the value to return.
   * @return The bytes of the networkInterfaceIds at the given index.
   */
  ByteString
      getNetworkInterfaceIdsBytes(int index);

  /**
   * @return The actualState.
   */
  java.lang.String getActualState();
  /**
   * @return The bytes for actualState.
   */
  ByteString
      getActualStateBytes();
}
