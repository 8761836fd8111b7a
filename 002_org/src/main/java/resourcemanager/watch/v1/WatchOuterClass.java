/*
 * Builds the protobuf file descriptor for four message types once, at class load, and exposes it
 * together with a descriptor and a field accessor table for each message. A first static block
 * checks the shaded protobuf runtime against version 4.29.3. A second static block parses the
 * serialized descriptor, picks out each message type by index, and pairs it with the property
 * names its reflective accessors use. All state is static; only the file descriptor is non-final,
 * and it is set once in that second block.
 */
package resourcemanager.watch.v1;

import io.confluent.shaded.com.google.protobuf.Descriptors;
import io.confluent.shaded.com.google.protobuf.ExtensionRegistry;
import io.confluent.shaded.com.google.protobuf.ExtensionRegistryLite;
import io.confluent.shaded.com.google.protobuf.GeneratedMessage;
import io.confluent.shaded.com.google.protobuf.RuntimeVersion;

public final class WatchOuterClass {
  private WatchOuterClass() {
  }
  static {
    // This runs before the descriptor block because static initializers run in source order. An
    // incompatible runtime makes this call throw, which fails class initialization before any
    // parsing starts.
    RuntimeVersion.validateProtobufGencodeVersion(
      RuntimeVersion.RuntimeDomain.PUBLIC,
      /* major= */ 4,
      /* minor= */ 29,
      /* patch= */ 3,
      /* suffix= */ "",
      WatchOuterClass.class.getName());
  }
  /**
   * No extensions are declared here, so registering adds nothing to the registry.
   */
  public static void registerAllExtensions(
      ExtensionRegistryLite registry) {
  }

  public static void registerAllExtensions(
      ExtensionRegistry registry) {
    // The cast selects the Lite overload, so both registry kinds share one path; without it,
    // overload resolution would pick this same method and recurse forever.
    registerAllExtensions(
        (ExtensionRegistryLite) registry);
  }
  /**
   * Each descriptor and table pair is assigned exactly once in the static block below; because the
   * fields are final, a missing assignment is a compile error.
   */
  static final Descriptors.Descriptor
    internal_static_resourcemanager_watch_v1_TypeMeta_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_resourcemanager_watch_v1_TypeMeta_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_resourcemanager_watch_v1_WatchRequest_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_resourcemanager_watch_v1_WatchRequest_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_resourcemanager_watch_v1_WatchResponse_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_resourcemanager_watch_v1_WatchResponse_fieldAccessorTable;
  static final Descriptors.Descriptor
    internal_static_resourcemanager_watch_v1_WatchEvent_descriptor;
  static final 
    GeneratedMessage.FieldAccessorTable
      internal_static_resourcemanager_watch_v1_WatchEvent_fieldAccessorTable;

  /**
   * Returns the field filled by the static block, so callers that run after class initialization
   * see a built descriptor.
   */
  public static Descriptors.FileDescriptor
      getDescriptor() {
    return descriptor;
  }
  private static  Descriptors.FileDescriptor
      descriptor;
  static {
    // Holds the serialized descriptor as string literals split for length, with each character
    // carrying one byte; the pieces join into a single array element.
    String[] descriptorData = {
      "\n\031apis/watch/v1/watch.proto\022\030resourcemana" +
      "ger.watch.v1\"-\n\010TypeMeta\022\014\n\004kind\030\001 \001(\t\022\023" +
      "\n\013api_version\030\002 \001(\t\"\207\002\n\014WatchRequest\0227\n\013" +
      "object_type\030\001 \001(\0132\".resourcemanager.watc" +
      "h.v1.TypeMeta\022\027\n\017subscription_id\030\002 \001(\t\022\030" +
      "\n\020include_snapshot\030\003 \001(\010\022\026\n\016label_select" +
      "or\030\004 \003(\t\022\026\n\016field_selector\030\005 \003(\t\022\026\n\016cont" +
      "inue_token\030\006 \001(\t\022\020\n\010location\030\007 \001(\t\022\032\n\022us" +
      "e_async_snapshot\030\010 \001(\010\022\025\n\rall_locations" +
      "\030\t \001(\010\"]\n\rWatchResponse\0224\n\006events\030\001 \003(\0132" +
      "$.resourcemanager.watch.v1.WatchEvent\022\026\n" +
      "\016continue_token\030\002 \001(\t\"\373\001\n\nWatchEvent\022B\n\n" +
      "event_type\030\001 \001(\0162..resourcemanager.watch" +
      ".v1.WatchEvent.EventType\022\027\n\017raw_json_obj" +
      "ect\030\002 \001(\014\022\026\n\016continue_token\030\003 \001(\t\"x\n\tEve" +
      "ntType\022\017\n\013UNSPECIFIED\020\000\022\013\n\007CREATED\020\001\022\013\n\007" +
      "UPDATED\020\002\022\013\n\007DELETED\020\003\022\014\n\010SNAPSHOT\020\004\022\023\n\017" +
      "END_OF_SNAPSHOT\020\005\022\020\n\014STREAM_READY\020\0062e\n\005W" +
      "atch\022\\\n\005Watch\022&.resourcemanager.watch.v1." +
      "WatchRequest\032\'.resourcemanager.watch.v1.W" +
      "atchResponse\"\0000\001Bn\n\030resourcemanager.watch" +
      ".v1P\001ZPgithub.com/confluentinc/resource-" +
      "manager/common-go/apimachinery/apis/watch" +
      "/v1;v1b\006proto3"
    };
    // The empty array means this descriptor depends on no other proto files, and malformed bytes
    // make parsing fail here.
    descriptor = Descriptors.FileDescriptor
      .internalBuildGeneratedFileFrom(descriptorData,
        new Descriptors.FileDescriptor[] {
        });
    // Indices 0 to 3 follow the order the messages appear in the serialized descriptor, so
    // reordering those messages would bind the wrong descriptors to these fields.
    internal_static_resourcemanager_watch_v1_TypeMeta_descriptor =
      getDescriptor().getMessageTypes().get(0);
    // The names are camel-cased field names in field-number order; for example, "ApiVersion" leads
    // reflection to methods such as getApiVersion, so a name without matching methods breaks
    // reflective access.
    internal_static_resourcemanager_watch_v1_TypeMeta_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_resourcemanager_watch_v1_TypeMeta_descriptor,
        new String[] { "Kind", "ApiVersion", });
    internal_static_resourcemanager_watch_v1_WatchRequest_descriptor =
      getDescriptor().getMessageTypes().get(1);
    // Nine names, "ObjectType" through "AllLocations", match the nine request fields in
    // field-number order.
    internal_static_resourcemanager_watch_v1_WatchRequest_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_resourcemanager_watch_v1_WatchRequest_descriptor,
        new String[] { "ObjectType", "SubscriptionId", "IncludeSnapshot", "LabelSelector", "FieldSelector", "ContinueToken", "Location", "UseAsyncSnapshot", "AllLocations", });
    internal_static_resourcemanager_watch_v1_WatchResponse_descriptor =
      getDescriptor().getMessageTypes().get(2);
    internal_static_resourcemanager_watch_v1_WatchResponse_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_resourcemanager_watch_v1_WatchResponse_descriptor,
        new String[] { "Events", "ContinueToken", });
    internal_static_resourcemanager_watch_v1_WatchEvent_descriptor =
      getDescriptor().getMessageTypes().get(3);
    internal_static_resourcemanager_watch_v1_WatchEvent_fieldAccessorTable = new
      GeneratedMessage.FieldAccessorTable(
        internal_static_resourcemanager_watch_v1_WatchEvent_descriptor,
        new String[] { "EventType", "RawJsonObject", "ContinueToken", });
    // This is called last so that feature resolution sees every message already wired, after which
    // the descriptor is treated as immutable.
    descriptor.resolveAllFeaturesImmutable();
  }

  // @@protoc_insertion_point(outer_class_scope)
}
