package resourcemanager.watch.v1;

import io.confluent.shaded.com.google.protobuf.ByteString;
import io.confluent.shaded.com.google.protobuf.MessageOrBuilder;

import java.util.List;

/**
 * Read-only view shared by WatchRequest and its builder, so callers can read either one without
 * building. Fields follow proto3 rules. String getters never return null and give "" when unset.
 * Boolean getters give false when unset, so false and absent cannot be told apart. Only objectType
 * has presence: check hasObjectType(), because getObjectType() returns an empty TypeMeta rather
 * than null. The repeated selectors are read by index from 0 to count-1, and an index outside that
 * range throws. For example, with two label selectors, getLabelSelector(2) fails. The Bytes
 * variants return the UTF-8 encoding of the same strings. The field numbers 1 to 9 in the code
 * tags are the wire identity of each field. Renaming a field keeps encoded requests readable, but
 * renumbering or reusing a number makes older peers read values into the wrong fields.
 */
public interface WatchRequestOrBuilder extends
    // @@protoc_insertion_point(interface_extends:resourcemanager.watch.v1.WatchRequest)
    MessageOrBuilder {

  /**
   * <pre>
   * object type to Watch
   * </pre>
   *
   * <code>.resourcemanager.watch.v1.TypeMeta object_type = 1;</code>
   * @return Whether the objectType field is set.
   */
  boolean hasObjectType();
  /**
   * <pre>
   * object type to Watch
   * </pre>
   *
   * <code>.resourcemanager.watch.v1.TypeMeta object_type = 1;</code>
   * @return The objectType.
   */
  TypeMeta getObjectType();
  /**
   * <pre>
   * object type to Watch
   * </pre>
   *
   * <code>.resourcemanager.watch.v1.TypeMeta object_type = 1;</code>
   */
  TypeMetaOrBuilder getObjectTypeOrBuilder();

  /**
   * <pre>
   * ID for the subscription.
   * </pre>
   *
   * <code>string subscription_id = 2;</code>
   * @return The subscriptionId.
   */
  String getSubscriptionId();
  /**
   * <pre>
   * ID for the subscription.
   * </pre>
   *
   * <code>string subscription_id = 2;</code>
   * @return The bytes for subscriptionId.
   */
  ByteString
      getSubscriptionIdBytes();

  /**
   * <pre>
   * Use to indicate if user/client is interested in a 'snapshot' or 'initial' GET and
   * want to start watching from that as initial stream.
   * </pre>
   *
   * <code>bool include_snapshot = 3;</code>
   * @return The includeSnapshot.
   */
  boolean getIncludeSnapshot();

  /**
   * <pre>
   * List of labels involved as part of the selector statement.
   * </pre>
   *
   * <code>repeated string label_selector = 4;</code>
   * @return A list containing the labelSelector.
   */
  List<String>
      getLabelSelectorList();
  /**
   * <pre>
   * List of labels involved as part of the selector statement.
   * </pre>
   *
   * <code>repeated string label_selector = 4;</code>
   * @return The count of labelSelector.
   */
  int getLabelSelectorCount();
  /**
   * <pre>
   * List of labels involved as part of the selector statement.
   * </pre>
   *
   * <code>repeated string label_selector = 4;</code>
   * @param index The index of the element to return.
   * @return The labelSelector at the given index.
   */
  String getLabelSelector(int index);
  /**
   * <pre>
   * List of labels involved as part of the selector statement.
   * </pre>
   *
   * <code>repeated string label_selector = 4;</code>
   * @param index The index of the value to return.
   * @return The bytes of the labelSelector at the given index.
   */
  ByteString
      getLabelSelectorBytes(int index);

  /**
   * <pre>
   * List of fields involved as part of the selector statement.
   * </pre>
   *
   * <code>repeated string field_selector = 5;</code>
   * @return A list containing the fieldSelector.
   */
  List<String>
      getFieldSelectorList();
  /**
   * <pre>
   * List of fields involved as part of the selector statement.
   * </pre>
   *
   * <code>repeated string field_selector = 5;</code>
   * @return The count of fieldSelector.
   */
  int getFieldSelectorCount();
  /**
   * <pre>
   * List of fields involved as part of the selector statement.
   * </pre>
   *
   * <code>repeated string field_selector = 5;</code>
   * @param index The index of the element to return.
   * @return The fieldSelector at the given index.
   */
  String getFieldSelector(int index);
  /**
   * <pre>
   * List of fields involved as part of the selector statement.
   * </pre>
   *
   * <code>repeated string field_selector = 5;</code>
   * @param index The index of the value to return.
   * @return The bytes of the fieldSelector at the given index.
   */
  ByteString
      getFieldSelectorBytes(int index);

  /**
   * <pre>
   * 'continue_token' is relevant only if user/client needs to refresh their connection and want to
   * begin watching from where they left off.
   * </pre>
   *
   * <code>string continue_token = 6;</code>
   * @return The continueToken.
   */
  String getContinueToken();
  /**
   * <pre>
   * 'continue_token' is relevant only if user/client needs to refresh their connection and want to
   * begin watching from where they left off.
   * </pre>
   *
   * <code>string continue_token = 6;</code>
   * @return The bytes for continueToken.
   */
  ByteString
      getContinueTokenBytes();

  /**
   * <pre>
   * The cloud control plane to connect to. Examples: "GCP 'us-central1'" or "AWS 'us-west-2'"
   * </pre>
   *
   * <code>string location = 7;</code>
   * @return The location.
   */
  String getLocation();
  /**
   * <pre>
   * The cloud control plane to connect to. Examples: "GCP 'us-central1'" or "AWS 'us-west-2'"
   * </pre>
   *
   * <code>string location = 7;</code>
   * @return The bytes for location.
   */
  ByteString
      getLocationBytes();

  /**
   * <pre>
   * To use asynchronous replication.
   * </pre>
   *
   * <code>bool use_async_snapshot = 8;</code>
   * @return The useAsyncSnapshot.
   */
  boolean getUseAsyncSnapshot();

  /**
   * <pre>
   * If true, Watch will stream the snapshot and continue to watch for changes across all locations
   * as requested. Location will be ignored.
   * </pre>
   *
   * <code>bool all_locations = 9;</code>
   * @return The allLocations.
   */
  boolean getAllLocations();
}
