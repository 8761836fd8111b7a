/*
 * Unit tests drive MirrorTopicControlManager directly, giving it lookup lambdas backed by local
 * maps in place of topic-name resolution, link-name resolution, link-by-id lookup and link-config
 * lookup, then checking the ApiError codes and generated records. Most tests follow the same path:
 * create a mirror topic with maybeAddMirrorTopicRecord, apply the emitted records with
 * RecordTestUtils.replayAll, then call alterMirrorTopics, alterMirrors or alterMirrorState. For
 * non-validate calls, the tests replay the returned records before reading state back through
 * mirrorTopic(topicId). Helpers build AlterMirrors and AlterMirrorTopics requests and seed a
 * manager with a mirror topic in a chosen state, so the state-transition rules can be checked for
 * every pair of states.
 */
package org.apache.kafka.controller;

import io.confluent.link.api.ClusterLink;
import io.confluent.link.api.ClusterLinkConfig.LinkMode;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata.SwitchoverState;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata.SwitchoverType;
import io.confluent.link.api.MirrorTopic;
import io.confluent.link.api.MirrorTopic.State;
import io.confluent.link.api.MirrorTopicSwitchoverMetadata;
import io.confluent.link.service.MirrorTopicStateTransformerImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;

import org.apache.kafka.clients.admin.AlterMirrorOp;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.common.message.AlterMirrorTopicsRequestData;
import org.apache.kafka.common.message.AlterMirrorTopicsRequestData.AlterMirrorTopic;
import org.apache.kafka.common.message.AlterMirrorTopicsResponseData;
import org.apache.kafka.common.message.AlterMirrorsRequestData.MirrorOperation;
import org.apache.kafka.common.message.AlterMirrorsRequestData.MirrorOperationData;
import org.apache.kafka.common.message.AlterMirrorsResponseData.AlterMirrorResult;
import org.apache.kafka.common.message.CreateTopicsRequestData.CreatableTopic;
import org.apache.kafka.common.metadata.FeatureLevelRecord;
import org.apache.kafka.common.metadata.MirrorTopicRecord;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AlterMirrorsRequest;
import org.apache.kafka.common.requests.ApiError;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.LogContext;
import org.apache.kafka.metadata.MirrorTopicRecordHandler;
import org.apache.kafka.metadata.RecordTestUtils;
import org.apache.kafka.server.common.ApiMessageAndVersion;
import org.apache.kafka.server.common.MetadataVersion;
import org.apache.kafka.timeline.SnapshotRegistry;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import static org.apache.kafka.common.Uuid.ZERO_UUID;
import static org.apache.kafka.controller.ControllerRequestContextUtil.anonymousContextFor;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class MirrorTopicControlManagerTest {

  /**
   * Log context handed to every MirrorTopicControlManager built in these tests.
   */
  LogContext logContext = new LogContext();
  /**
   * Snapshot registry shared by featureControl and by every manager a test method creates,
   * including the fresh manager built on each tryStateChange call; JUnit's default per-method
   * instance gives each test its own copy.
   */
  SnapshotRegistry snapshotRegistry = new SnapshotRegistry(new LogContext());
  /**
   * Feature manager passed to every MirrorTopicControlManager; it is built with QuorumFeatures for
   * node 0 using the default supported feature map, and its level is set in setup.
   */
  FeatureControlManager featureControl = new FeatureControlManager.Builder()
      .setSnapshotRegistry(snapshotRegistry)
      .setQuorumFeatures(new QuorumFeatures(0,
          QuorumFeatures.defaultSupportedFeatureMap(true), List.of(0)))
      .build();

  @BeforeEach
  void setup() {
    // Replays a feature-level record before each test so that reads through featureControl see the
    // latest production level of the confluent.metadata.version feature instead of an unset one.
    featureControl.replay(new FeatureLevelRecord()
        .setName("confluent.metadata.version")
        .setFeatureLevel(MetadataVersion.LATEST_PRODUCTION.confluentFeatureLevel())
    );
  }

  /**
   * Happy path for creation: the link name resolves to an id and a DESTINATION ClusterLink, so one
   * MirrorTopicRecord is expected, in MIRROR state, carrying the given topic id, the resolved link
   * id, the source topic id unchanged and the mirrorTopic field as the source topic name.
   */
  @Test
  public void testAddMirrorTopicRecord() {
    Uuid clusterLinkId = Uuid.randomUuid();
    String clusterLinkName = "link";
    Map<String, Uuid> clusterLinks = Map.of(clusterLinkName, clusterLinkId);
    Map<Uuid, ClusterLink> uuidClusterLinkMap = Map.of(
        clusterLinkId, new ClusterLink(clusterLinkName, clusterLinkId, "", "", "DESTINATION")
    );
    // Constructor lambdas in order: topic name to topic id, link name to link id, link id to
    // ClusterLink, link id to link config. Here only the two link lookups answer, from the
    // immutable maps above; the topic and config lookups always return empty.
    MirrorTopicControlManager mirrorTopicControl =
        new MirrorTopicControlManager(
            snapshotRegistry,
            logContext, Time.SYSTEM,
            __ -> Optional.empty(),
            linkName -> Optional.ofNullable(clusterLinks.get(linkName)),
            linkId -> Optional.ofNullable(uuidClusterLinkMap.get(linkId)),
            __ -> Optional.empty(),
            featureControl, new MirrorTopicStateTransformerImpl());

    // Record sink passed as mirrorTopicRecord::add; the manager appends any records it generates
    // here instead of writing them anywhere itself.
    List<ApiMessageAndVersion> mirrorTopicRecord = new ArrayList<>(1);
    Uuid topicId = Uuid.randomUuid();
    ApiError error =
        mirrorTopicControl.maybeAddMirrorTopicRecord(
            new CreatableTopic()
                .setName("topic")
                .setLinkName("link")
                .setMirrorTopic("foo-origin")
                .setSourceTopicId(ZERO_UUID),
            topicId,
            mirrorTopicRecord::add
        );

    // Success means both a NONE error and exactly one record; a second record or none at all would
    // fail the size check.
    assertEquals(ApiError.NONE, error);
    assertEquals(1, mirrorTopicRecord.size());
    // ApiMessageAndVersion holds a generic message, so the cast is what exposes the mirror-topic
    // fields checked next.
    MirrorTopicRecord record = (MirrorTopicRecord) mirrorTopicRecord.get(0).message();
    assertEquals(record.topicId(), topicId);
    assertEquals(record.clusterLinkId(), clusterLinks.get("link"));
    assertEquals(record.mirrorTopicState(), MirrorTopic.State.MIRROR.stateName());
    assertEquals(record.sourceTopicId(), ZERO_UUID);
    assertEquals(record.sourceTopicName(), "foo-origin");
  }

  /**
   * Every lookup returns empty, so the link name "link" cannot be resolved and creation must fail
   * with CLUSTER_LINK_NOT_FOUND.
   */
  @Test
  public void testAddRecordMissingLink() {
    MirrorTopicControlManager mirrorTopicControl =
        new MirrorTopicControlManager(
            snapshotRegistry,
            logContext, Time.SYSTEM,
            __ -> Optional.empty(),
            __ -> Optional.empty(),
            __ -> Optional.empty(),
            __ -> Optional.empty(),
            featureControl, new MirrorTopicStateTransformerImpl());


    // The sink is List.of()::add, an immutable list whose add throws
    // UnsupportedOperationException, so this call also relies on no record being emitted once the
    // link lookup fails.
    ApiError error =
        mirrorTopicControl.maybeAddMirrorTopicRecord(
            new CreatableTopic()
                .setName("topic")
                .setLinkName("link")
                .setMirrorTopic("foo-origin")
                .setSourceTopicId(ZERO_UUID),
            Uuid.randomUuid(),
            List.of()::add
        );

    assertEquals(Errors.CLUSTER_LINK_NOT_FOUND, error.error());
  }

  /**
   * Creation rules for the link-name and mirror-topic fields: neither set is a plain topic (NONE,
   * no record); only one of the two set is INVALID_REQUEST with no record.
   */
  @Test
  public void testAddRecordCreateTopic() {
    MirrorTopicControlManager mirrorTopicControl =
        new MirrorTopicControlManager(
            snapshotRegistry,
            logContext, Time.SYSTEM,
            __ -> Optional.empty(),
            __ -> Optional.empty(),
            __ -> Optional.empty(),
            __ -> Optional.empty(),
            featureControl, new MirrorTopicStateTransformerImpl());

    List<ApiMessageAndVersion> mirrorTopicRecord = new ArrayList<>(1);

    // Plain topic with no link name and no mirror topic: accepted as an ordinary topic, so the
    // error is NONE yet the sink stays empty.
    ApiError error =
        mirrorTopicControl.maybeAddMirrorTopicRecord(
            new CreatableTopic()
                .setName("topic"),
            Uuid.randomUuid(),
            mirrorTopicRecord::add
        );
    assertEquals(Errors.NONE, error.error());
    assertEquals(0, mirrorTopicRecord.size());

    // Mirror topic given without a link name: rejected before any record is emitted.
    error =
        mirrorTopicControl.maybeAddMirrorTopicRecord(
            new CreatableTopic()
                .setName("topic")
                .setMirrorTopic("foo-origin"),
            Uuid.randomUuid(),
            mirrorTopicRecord::add
        );
    // Size stays 0 because the sink is shared across the three calls and none of them may add to
    // it.
    assertEquals(Errors.INVALID_REQUEST, error.error());
    assertEquals(0, mirrorTopicRecord.size());

    // Link name without a mirror topic: INVALID_REQUEST rather than CLUSTER_LINK_NOT_FOUND, even
    // though every lookup in this manager returns empty.
    error =
        mirrorTopicControl.maybeAddMirrorTopicRecord(
            new CreatableTopic()
                .setName("topic")
                .setLinkName("link"),
            Uuid.randomUuid(),
            mirrorTopicRecord::add
        );
    assertEquals(Errors.INVALID_REQUEST, error.error());
    assertEquals(0, mirrorTopicRecord.size());
  }

  /**
   * Covers alterMirrorTopics through three stages: the topic id not yet resolvable, then a
   * validate-only call, then a real call whose record is replayed to reach FAILED.
   */
  @Test
  public void testAlterMirrorTopics() {
    // Mutable maps back the lookups, so entries added later in the test change what the manager
    // sees on its next call without rebuilding it.
    Map<String, Uuid> topicIds = new HashMap<>();
    Map<String, Uuid> linkIds = new HashMap<>();
    Map<Uuid, ClusterLink> clusterLinkMap = new HashMap<>();
    // Immutable empty config; the config lookup wraps it in Optional.of, so it is present but has
    // no entries.
    Map<String, String> clusterLinkConfigMap = Map.of();
    MirrorTopicControlManager mirrorTopicControl =
        new MirrorTopicControlManager(
            snapshotRegistry,
            logContext, Time.SYSTEM,
            topicId -> Optional.ofNullable(topicIds.get(topicId)),
            linkId -> Optional.ofNullable(linkIds.get(linkId)),
            linkId -> Optional.ofNullable(clusterLinkMap.get(linkId)),
            linkId -> Optional.of(clusterLinkConfigMap),
            featureControl, new MirrorTopicStateTransformerImpl());

    Uuid topicId = Uuid.randomUuid();

    List<ApiMessageAndVersion> records = new ArrayList<>(1);
    // First attempt runs while linkIds and clusterLinkMap are still empty.
    ApiError error =
        mirrorTopicControl.maybeAddMirrorTopicRecord(
            new CreatableTopic()
                .setName("foo")
                .setLinkName("cluster-link")
                .setMirrorTopic("foo-origin")
                .setSourceTopicId(Uuid.randomUuid()),
            topicId,
            records::add);

    // cluster link not found
    assertEquals(Errors.CLUSTER_LINK_NOT_FOUND, error.error());
    // A failed creation must not leave a partial record in the sink.
    assertEquals(0, records.size());

    // now have a cluster link
    Uuid clusterLinkId = Uuid.randomUuid();
    String clusterLinkName = "cluster-link";
    // Both maps must be filled: the name-to-id map resolves "cluster-link", and the id-to-link map
    // supplies the ClusterLink the manager looks up afterwards.
    linkIds.put(clusterLinkName, clusterLinkId);
    clusterLinkMap.put(clusterLinkId,
        new ClusterLink(clusterLinkName, clusterLinkId, "", "", "DESTINATION"));
    error =
        mirrorTopicControl.maybeAddMirrorTopicRecord(
            new CreatableTopic()
                .setName("foo")
                .setLinkName("cluster-link")
                .setMirrorTopic("foo-origin")
                .setSourceTopicId(Uuid.randomUuid()),
            topicId,
            records::add);

    // Same request now succeeds; the same topicId is reused, which works because the failed
    // attempt emitted nothing.
    assertEquals(Errors.NONE, error.error());
    assertEquals(1, records.size());
    // Replaying the creation record registers the mirror topic with the manager, which the alter
    // calls below depend on.
    RecordTestUtils.replayAll(mirrorTopicControl, records);

    // We do not yet have the topic id mapping -- will be unknown
    ControllerResult<AlterMirrorTopicsResponseData> result =
        mirrorTopicControl.alterMirrorTopics(
            alterMirrorTopicRequest(t -> t
                    .setTopic("foo")
                    .setMirrorTopicState(MirrorTopic.State.FAILED.stateName()),
                true));
    // The unknown id is reported per topic inside alterMirrorResults, not as the top-level
    // response error.
    assertEquals(Errors.UNKNOWN_TOPIC_ID.code(), result.response().alterMirrorResults().get(0).errorCode());

    // populate the topic id map for the alter mirrors request
    topicIds.put("foo", topicId);

    // Validate only produces no records
    result =
        mirrorTopicControl.alterMirrorTopics(
            alterMirrorTopicRequest(t -> t
                .setTopic("foo")
                .setMirrorTopicState(MirrorTopic.State.FAILED.stateName()),
                    true));
    // With validateOnly true the request passes, with a NONE top-level code, yet no records are
    // produced.
    assertEquals(Errors.NONE.code(), result.response().errorCode());
    assertEquals(0, result.records().size());

    result =
        mirrorTopicControl.alterMirrorTopics(
            alterMirrorTopicRequest(t -> t
                .setTopic("foo")
                .setMirrorTopicState(MirrorTopic.State.FAILED.stateName()),
                    false));
    assertEquals(Errors.NONE.code(), result.response().errorCode());
    // The real call yields exactly one record; state only changes once it is replayed.
    assertEquals(1, result.records().size());
    RecordTestUtils.replayAll(mirrorTopicControl, result.records());

    // orElse(null) turns a missing mirror topic into a failed comparison instead of an exception.
    assertEquals(MirrorTopic.State.FAILED,
        mirrorTopicControl.mirrorTopic(topicId).map(MirrorTopic::mirrorState).orElse(null));
  }

  /**
   * Convenience overload for operations that carry no MirrorOperationData; it passes null data.
   */
  public ControllerResult<List<AlterMirrorResult>> alterMirrors(
      MirrorTopicControlManager mirrorTopicControl,
      ControllerRequestContext context,
      AlterMirrorOp op,
      boolean validateOnly,
      String topicName,
      Optional<Uuid> topicIdOpt
  ) {
    return alterMirrors(mirrorTopicControl, context, op, validateOnly, null, topicName, topicIdOpt);
  }

  /**
   * Builds one MirrorOperation, routes it through AlterMirrorsRequest.Builder and reads the
   * operations and validateOnly flag back from the built request, so the manager receives them in
   * the form the request class produces.
   */
  public ControllerResult<List<AlterMirrorResult>> alterMirrors(
      MirrorTopicControlManager mirrorTopicControl,
      ControllerRequestContext context,
      AlterMirrorOp op,
      boolean validateOnly,
      MirrorOperationData data,
      String topicName,
      Optional<Uuid> topicIdOpt) {
    MirrorOperation alterOp = new MirrorOperation()
      .setTopic(topicName)
      .setOperationCode(op.id())
      .setMirrorOperationData(data);
    // The topic id is set only when supplied; otherwise the operation carries the message default
    // and the manager must resolve the topic by name.
    if (topicIdOpt.isPresent()) {
      alterOp.setTopicId(topicIdOpt.get());
    }

    AlterMirrorsRequest request = (AlterMirrorsRequest) new AlterMirrorsRequest.Builder(
        List.of(alterOp), validateOnly,
        10000)
        .build();

    return mirrorTopicControl.alterMirrors(context,
        request.mirrorOperations(), request.validateOnly());
  }

  /**
   * Two mirror topics, each on its own BIDIRECTIONAL link; one request applying
   * REVERSE_AND_START_REMOTE_MIRROR to both must be rejected as a whole with an exception rather
   * than a per-topic error code.
   */
  @Test
  public void testReverseAndSwapFailsWithMultipleLinkIds() {
    Map<String, Uuid> topicIds = new HashMap<>();
    Map<String, Uuid> linkIds = new HashMap<>();
    Map<Uuid, ClusterLink> clusterLinkMap = new HashMap<>();
    MirrorTopicControlManager mirrorTopicControl =
        new MirrorTopicControlManager(
            snapshotRegistry,
            logContext, Time.SYSTEM,
            topicName -> Optional.ofNullable(topicIds.get(topicName)),
            name -> Optional.ofNullable(linkIds.get(name)),
            linkId -> Optional.ofNullable(clusterLinkMap.get(linkId)),
            __ -> Optional.empty(),
            featureControl, new MirrorTopicStateTransformerImpl());
    Uuid topicId1 = Uuid.randomUuid();
    // Single list that collects both creations so that one replayAll applies them together.
    List<ApiMessageAndVersion> records = new ArrayList<>(2);
    Uuid clusterLinkId1 = Uuid.randomUuid();
    String clusterLinkName1 = "cluster-link1";
    String topicName1 = "foo1";
    linkIds.put(clusterLinkName1, clusterLinkId1);
    topicIds.put(topicName1, topicId1);
    clusterLinkMap.put(clusterLinkId1, new ClusterLink(clusterLinkName1, clusterLinkId1, "", "", "BIDIRECTIONAL"));
    // Each topic is created with four start offsets, all zero.
    ApiError error1 =
        mirrorTopicControl.maybeAddMirrorTopicRecord(new CreatableTopic().setName(topicName1)
                .setLinkName(clusterLinkName1).setMirrorTopic(topicName1).setSourceTopicId(Uuid.randomUuid())
                .setMirrorStartOffsets(List.of(0L,0L,0L,0L)),
                topicId1, records::add);
    assertEquals(Errors.NONE, error1.error());
    // Each successful creation adds one record, so the count grows from 1 here to 2 after the
    // second topic.
    assertEquals(1, records.size());

    Uuid topicId2 = Uuid.randomUuid();
    Uuid clusterLinkId2 = Uuid.randomUuid();
    String clusterLinkName2 = "cluster-link2";
    String topicName2 = "foo2";
    linkIds.put(clusterLinkName2, clusterLinkId2);
    topicIds.put(topicName2, topicId2);
    clusterLinkMap.put(clusterLinkId2, new ClusterLink(clusterLinkName2, clusterLinkId2, "", "", "BIDIRECTIONAL"));
    ApiError error2 =
        mirrorTopicControl.maybeAddMirrorTopicRecord(new CreatableTopic().setName(topicName2)
                .setLinkName(clusterLinkName2).setMirrorTopic(topicName2).setSourceTopicId(Uuid.randomUuid())
                .setMirrorStartOffsets(List.of(0L,0L,0L,0L)),
                topicId2, records::add);

    assertEquals(Errors.NONE, error2.error());
    assertEquals(2, records.size());
    RecordTestUtils.replayAll(mirrorTopicControl, records);

    // The operations name topics only; the ids come from the topicIds map through the first lookup
    // lambda.
    MirrorOperation alterOp1 = new MirrorOperation()
        .setTopic(topicName1)
        .setOperationCode(AlterMirrorOp.REVERSE_AND_START_REMOTE_MIRROR.id());
    MirrorOperation alterOp2 = new MirrorOperation()
        .setTopic(topicName2)
        .setOperationCode(AlterMirrorOp.REVERSE_AND_START_REMOTE_MIRROR.id());
    List<MirrorOperation> mirrorOperations = List.of(alterOp1, alterOp2);
    AlterMirrorsRequest request = (AlterMirrorsRequest) new AlterMirrorsRequest.Builder(
        mirrorOperations,
        false,
        10000)
        .build();

    // The request context is null here, and the call is expected to throw with the exact message
    // below.
    Throwable exception = assertThrows(InvalidRequestException.class,
        () -> mirrorTopicControl.alterMirrors(null,
            request.mirrorOperations(), request.validateOnly()));
    assertEquals("Reverse and swap operations are only supported on topics that are on the same cluster link",
        exception.getMessage());
  }

  /**
   * Same setup as the reverse-and-swap test, but with TRUNCATE_AND_RESTORE on two topics on
   * different links; the expected exception message names restore operations instead.
   */
  @Test
  public void testTruncateAndRestoreFailsWithMultipleLinkIds() {
    Map<String, Uuid> topicIds = new HashMap<>();
    Map<String, Uuid> linkIds = new HashMap<>();
    Map<Uuid, ClusterLink> clusterLinkMap = new HashMap<>();
    MirrorTopicControlManager mirrorTopicControl =
        new MirrorTopicControlManager(
            snapshotRegistry,
            logContext, Time.SYSTEM,
            topicName -> Optional.ofNullable(topicIds.get(topicName)),
            name -> Optional.ofNullable(linkIds.get(name)),
            linkId -> Optional.ofNullable(clusterLinkMap.get(linkId)),
            __ -> Optional.empty(),
            featureControl, new MirrorTopicStateTransformerImpl());
    Uuid topicId1 = Uuid.randomUuid();
    List<ApiMessageAndVersion> records = new ArrayList<>(2);
    Uuid clusterLinkId1 = Uuid.randomUuid();
    String clusterLinkName1 = "cluster-link1";
    String topicName1 = "foo1";
    linkIds.put(clusterLinkName1, clusterLinkId1);
    topicIds.put(topicName1, topicId1);
    clusterLinkMap.put(clusterLinkId1, new ClusterLink(clusterLinkName1, clusterLinkId1, "", "", "BIDIRECTIONAL"));
    ApiError error1 =
        mirrorTopicControl.maybeAddMirrorTopicRecord(new CreatableTopic().setName(topicName1)
                .setLinkName(clusterLinkName1).setMirrorTopic(topicName1).setSourceTopicId(Uuid.randomUuid())
                .setMirrorStartOffsets(List.of(0L,0L,0L,0L)),
                topicId1, records::add);
    assertEquals(Errors.NONE, error1.error());
    assertEquals(1, records.size());

    Uuid topicId2 = Uuid.randomUuid();
    Uuid clusterLinkId2 = Uuid.randomUuid();
    String clusterLinkName2 = "cluster-link2";
    String topicName2 = "foo2";
    linkIds.put(clusterLinkName2, clusterLinkId2);
    topicIds.put(topicName2, topicId2);
    clusterLinkMap.put(clusterLinkId2, new ClusterLink(clusterLinkName2, clusterLinkId2, "", "", "BIDIRECTIONAL"));
    ApiError error2 =
        mirrorTopicControl.maybeAddMirrorTopicRecord(new CreatableTopic().setName(topicName2)
                .setLinkName(clusterLinkName2).setMirrorTopic(topicName2).setSourceTopicId(Uuid.randomUuid())
                .setMirrorStartOffsets(List.of(0L,0L,0L,0L)),
                topicId2, records::add);

    assertEquals(Errors.NONE, error2.error());
    assertEquals(2, records.size());
    RecordTestUtils.replayAll(mirrorTopicControl, records);

    MirrorOperation alterOp1 = new MirrorOperation()
        .setTopic(topicName1)
        .setOperationCode(AlterMirrorOp.TRUNCATE_AND_RESTORE.id());
    MirrorOperation alterOp2 = new MirrorOperation()
        .setTopic(topicName2)
        .setOperationCode(AlterMirrorOp.TRUNCATE_AND_RESTORE.id());
    List<MirrorOperation> mirrorOperations = List.of(alterOp1, alterOp2);
    // Built with validateOnly false, as in the reverse-and-swap case.
    AlterMirrorsRequest request = (AlterMirrorsRequest) new AlterMirrorsRequest.Builder(mirrorOperations,
        false, 10000)
        .build();

    Throwable exception = assertThrows(InvalidRequestException.class,
        () -> mirrorTopicControl.alterMirrors(null,
            request.mirrorOperations(), request.validateOnly()));
    assertEquals("Restore operations are only supported on topics that are on the same cluster link",
        exception.getMessage());
  }

  /**
   * The mirror topic exists in the manager, but "foo" is never put into topicIds, so name
   * resolution fails. Every AlterMirrorOp, run with validateOnly true, must report
   * UNKNOWN_TOPIC_OR_PARTITION and produce no records.
   */
  @Test
  public void testAlterMirrorsUnknownTopic() {
    Map<String, Uuid> topicIds = new HashMap<>();
    Map<String, Uuid> linkIds = new HashMap<>();
    Map<Uuid, ClusterLink> clusterLinkMap = new HashMap<>();
    // Mutable config map; the config lookup returns this same map for any link id, so the
    // link.mode entry added below applies to every link.
    Map<String, String> clusterLinkConfigMap = new HashMap<>();
    MirrorTopicControlManager mirrorTopicControl =
        new MirrorTopicControlManager(
            snapshotRegistry,
            logContext, Time.SYSTEM,
            topicId -> Optional.ofNullable(topicIds.get(topicId)),
            name -> Optional.ofNullable(linkIds.get(name)),
            linkId -> Optional.ofNullable(clusterLinkMap.get(linkId)),
            linkId -> Optional.of(clusterLinkConfigMap),
            featureControl, new MirrorTopicStateTransformerImpl());
    Uuid topicId = Uuid.randomUuid();
    List<ApiMessageAndVersion> records = new ArrayList<>(1);
    Uuid clusterLinkId = Uuid.randomUuid();
    String clusterLinkName = "cluster-link";
    linkIds.put(clusterLinkName, clusterLinkId);
    clusterLinkConfigMap.put("link.mode", LinkMode.BIDIRECTIONAL.name());
    // Switchover metadata in ACTIVE state attached to the BIDIRECTIONAL link; the same link setup
    // is repeated in the alterMirrors tests below.
    ClusterLinkSwitchoverMetadata switchoverMetadata = new ClusterLinkSwitchoverMetadata(
        SwitchoverType.UNKNOWN, 10L, SwitchoverState.ACTIVE,
        Errors.NONE.code(), "", 10L);
    clusterLinkMap.put(clusterLinkId,
        new ClusterLink(clusterLinkName, clusterLinkId, "", "", "BIDIRECTIONAL", switchoverMetadata));
    String topicName = "foo";
    ApiError error =
        mirrorTopicControl.maybeAddMirrorTopicRecord(new CreatableTopic().setName(topicName)
                .setLinkName("cluster-link").setMirrorTopic("foo-origin").setSourceTopicId(Uuid.randomUuid())
                .setMirrorStartOffsets(List.of(0L,0L,0L,0L)),
                topicId, records::add);

    assertEquals(Errors.NONE, error.error());
    assertEquals(1, records.size());
    RecordTestUtils.replayAll(mirrorTopicControl, records);

    // Request context for the ALTER_MIRRORS API built with the resolved link id.
    ControllerRequestContext context = anonymousContextFor(ApiKeys.ALTER_MIRRORS, linkIds.get("cluster-link"));

    // Loops over every AlterMirrorOp value, so an operation added to the enum is covered without
    // editing the test.
    for (AlterMirrorOp op : AlterMirrorOp.values()) {
      ControllerResult<List<AlterMirrorResult>> result = alterMirrors(
          mirrorTopicControl, context, op, true, topicName, Optional.empty());
      // The response must hold a result even on failure; get(0) below depends on it.
      assertFalse(result.response().isEmpty());
      assertEquals(Errors.UNKNOWN_TOPIC_OR_PARTITION.code(), result.response().get(0).errorCode());
      assertTrue(result.records().isEmpty());
    }

  }

  /**
   * Two mirror topics, foo and bar, on one link; a PROMOTE that names bar but carries foo's id
   * must fail with INVALID_REQUEST and produce no records.
   */
  @Test
  public void testAlterMirrorsWrongTopicName() {
    Map<String, Uuid> topicIds = new HashMap<>();
    Map<String, Uuid> linkIds = new HashMap<>();
    Map<Uuid, ClusterLink> clusterLinkMap = new HashMap<>();
    Map<String, String> clusterLinkConfigMap = new HashMap<>();
    MirrorTopicControlManager mirrorTopicControl =
        new MirrorTopicControlManager(
            snapshotRegistry,
            logContext, Time.SYSTEM,
            topicId -> Optional.ofNullable(topicIds.get(topicId)),
            name -> Optional.ofNullable(linkIds.get(name)),
            linkId -> Optional.ofNullable(clusterLinkMap.get(linkId)),
            linkId -> Optional.of(clusterLinkConfigMap),
            featureControl, new MirrorTopicStateTransformerImpl());
    Uuid topicId = Uuid.randomUuid();
    List<ApiMessageAndVersion> records = new ArrayList<>(1);
    Uuid clusterLinkId = Uuid.randomUuid();
    String clusterLinkName = "cluster-link";
    linkIds.put(clusterLinkName, clusterLinkId);
    clusterLinkConfigMap.put("link.mode", LinkMode.BIDIRECTIONAL.name());
    ClusterLinkSwitchoverMetadata switchoverMetadata = new ClusterLinkSwitchoverMetadata(
        SwitchoverType.UNKNOWN, 10L, SwitchoverState.ACTIVE,
        Errors.NONE.code(), "", 10L);
    clusterLinkMap.put(clusterLinkId,
        new ClusterLink(clusterLinkName, clusterLinkId, "", "", "BIDIRECTIONAL", switchoverMetadata));
    String topicName = "foo";
    ApiError error =
        mirrorTopicControl.maybeAddMirrorTopicRecord(new CreatableTopic().setName(topicName)
                .setLinkName("cluster-link").setMirrorTopic("foo-origin").setSourceTopicId(Uuid.randomUuid())
                .setMirrorStartOffsets(List.of(0L,0L,0L,0L)),
                topicId, records::add);

    assertEquals(Errors.NONE, error.error());
    assertEquals(1, records.size());
    RecordTestUtils.replayAll(mirrorTopicControl, records);

    // Registered only after foo is created and replayed, since foo's creation does not use the
    // topic lookup.
    topicIds.put(topicName, topicId);
    String topicNameTwo = "bar";
    Uuid topicIdTwo = Uuid.randomUuid();
    error =
        mirrorTopicControl.maybeAddMirrorTopicRecord(new CreatableTopic().setName(topicNameTwo)
            .setLinkName("cluster-link").setMirrorTopic("foo-origin").setSourceTopicId(Uuid.randomUuid())
            .setMirrorStartOffsets(List.of(0L,0L,0L,0L)),
            topicIdTwo, records::add);

    assertEquals(Errors.NONE, error.error());
    assertEquals(2, records.size());
    // records still holds foo's record, so this replay applies it a second time together with
    // bar's new record.
    RecordTestUtils.replayAll(mirrorTopicControl, records);

    topicIds.put(topicNameTwo, topicIdTwo);

    // Context uses the link id looked up by name, the same id both topics were created on.
    ControllerRequestContext context = anonymousContextFor(ApiKeys.ALTER_MIRRORS, linkIds.get("cluster-link"));
    // validateOnly true, so a mismatched name and id must be caught at validation without
    // generating records.
    ControllerResult<List<AlterMirrorResult>> result = alterMirrors(
        mirrorTopicControl, context, AlterMirrorOp.PROMOTE, true, topicNameTwo, Optional.of(topicId));
    assertFalse(result.response().isEmpty());
    assertEquals(Errors.INVALID_REQUEST.code(), result.response().get(0).errorCode());
    assertTrue(result.records().isEmpty());

  }

  /**
   * Runs once with topic ids in the requests and once with names only. The first half checks every
   * operation from the freshly created MIRROR state; the second walks MIRROR to PENDING_STOPPED to
   * STOPPED with PROMOTE and STOP.
   */
  @ParameterizedTest
  @ValueSource(booleans = {true, false})
  public void testAlterMirrors(boolean useTopicId) {
    Map<String, Uuid> topicIds = new HashMap<>();
    Map<String, Uuid> linkIds = new HashMap<>();
    Map<Uuid, ClusterLink> clusterLinkMap = new HashMap<>();
    Map<String, String> clusterLinkConfigMap = new HashMap<>();
    MirrorTopicControlManager mirrorTopicControl =
        new MirrorTopicControlManager(
            snapshotRegistry,
            logContext, Time.SYSTEM,
            topicId -> Optional.ofNullable(topicIds.get(topicId)),
            name -> Optional.ofNullable(linkIds.get(name)),
            linkId -> Optional.ofNullable(clusterLinkMap.get(linkId)),
            linkId -> Optional.of(clusterLinkConfigMap),
            featureControl, new MirrorTopicStateTransformerImpl());

    Uuid topicId = Uuid.randomUuid();

    List<ApiMessageAndVersion> records = new ArrayList<>(1);
    // With useTopicId false no id is sent, and the response is then expected to carry ZERO_UUID;
    // with true it must echo the id.
    Optional<Uuid> requestTopicIdOpt = useTopicId ? Optional.of(topicId) : Optional.empty();
    Uuid expectedTopicIdInResult = useTopicId ? topicId : Uuid.ZERO_UUID;

    Uuid clusterLinkId = Uuid.randomUuid();
    String clusterLinkName = "cluster-link";
    linkIds.put(clusterLinkName, clusterLinkId);
    clusterLinkConfigMap.put("link.mode", LinkMode.BIDIRECTIONAL.name());
    ClusterLinkSwitchoverMetadata switchoverMetadata = new ClusterLinkSwitchoverMetadata(
        SwitchoverType.UNKNOWN, 10L, SwitchoverState.ACTIVE,
        Errors.NONE.code(), "", 10L);
    clusterLinkMap.put(clusterLinkId,
        new ClusterLink(clusterLinkName, clusterLinkId, "", "", "BIDIRECTIONAL", switchoverMetadata));
    String topicName = "foo";
    ApiError error =
        mirrorTopicControl.maybeAddMirrorTopicRecord(new CreatableTopic().setName(topicName)
                .setLinkName("cluster-link").setMirrorTopic("foo-origin").setSourceTopicId(Uuid.randomUuid())
                .setMirrorStartOffsets(List.of(0L,0L,0L,0L)),
            topicId, records::add);

    assertEquals(Errors.NONE, error.error());
    assertEquals(1, records.size());
    RecordTestUtils.replayAll(mirrorTopicControl, records);

    ControllerRequestContext context = anonymousContextFor(ApiKeys.ALTER_MIRRORS, linkIds.get("cluster-link"));

    // This should also try to resolve the topic for AlterMirrors
    topicIds.put(topicName, topicId);

    // Records produced inside this loop are never replayed, so every operation, validated or not,
    // is judged against the same MIRROR state the topic was created in.
    for (boolean validateOnly : List.of(true, false)) {
      for (AlterMirrorOp op : AlterMirrorOp.values()) {
        ControllerResult<List<AlterMirrorResult>> result = alterMirrors(
            mirrorTopicControl, context, op, validateOnly, topicName, requestTopicIdOpt);
        assertFalse(result.response().isEmpty());
        final Errors expectedError;
        // Operations listed here are expected to be rejected from MIRROR with INVALID_REQUEST; any
        // operation not listed falls to default and is expected to succeed.
        switch (op) {
          case CLEAR:
          case STOP:
          case CONVERT_TO_START_PENDING_MIRROR:
          case CONVERT_TO_PAUSE_PENDING_MIRROR:
          case FAIL_MIRROR:
          case START_PENDING_MIRROR:
          case PAUSE_PENDING_MIRROR:
          case TRUNCATE_AND_RESTORE:
          case CONVERT_TO_PENDING_RESTORE_MIRROR:
          case START_PENDING_RESTORE_MIRROR:
          case REPAIR:
          case COMPLETE_REPAIR:
          case ROLLBACK:
          case UPDATE_SWITCHOVER_METADATA:
            expectedError = Errors.INVALID_REQUEST;
            break;
          default:
            expectedError = Errors.NONE;
            break;
        }

        // The manager's error message is added to the assertion text to show why an operation got
        // an unexpected code.
        assertEquals(expectedError.code(), result.response().get(0).errorCode(),
            "Incorrect error received for operation " + op + " with message: "
                + result.response().get(0).errorMessage());

        // Record rules: a rejected operation, a validate-only run, and RESUME or RESUME_LINK (a
        // no-op on an already mirroring topic) must produce no records; every other successful
        // operation must produce some.
        if (expectedError != Errors.NONE) {
          assertTrue(result.records().isEmpty(), "Unexpected records for op " + op);
        } else if (validateOnly) {
          assertTrue(result.records().isEmpty(), "Unexpected records for op " + op);
        } else if (op == AlterMirrorOp.RESUME || op == AlterMirrorOp.RESUME_LINK) {
          // This is a noop
          assertTrue(result.records().isEmpty(), "Unexpected records for op " + op);
        } else {
          assertFalse(result.records().isEmpty(), "Unexpected records for op " + op);
        }
      }
    }

    // cannot stop directly from the mirror state

    ControllerResult<List<AlterMirrorResult>> result = alterMirrors(
        mirrorTopicControl,
        context, AlterMirrorOp.STOP, false,
        new MirrorOperationData()
            .setStoppedLogEndOffsets(List.of(0L, 0L, 0L, 0L)), topicName, requestTopicIdOpt);
    // Even with stopped log end offsets supplied, STOP is rejected from MIRROR, and the response
    // still echoes the topic name and the sent id, or ZERO_UUID if none was sent.
    assertFalse(result.response().isEmpty());
    assertEquals(Errors.INVALID_REQUEST.code(), result.response().get(0).errorCode());
    assertTrue(result.records().isEmpty());
    assertEquals(expectedTopicIdInResult, result.response().get(0).topicId());
    assertEquals(topicName, result.response().get(0).topic());

    // promoting moves us to a PENDING_STOPPED state
    result = alterMirrors(mirrorTopicControl, context, AlterMirrorOp.PROMOTE, false, topicName, requestTopicIdOpt);
    // PROMOTE succeeds from MIRROR and emits records; replaying them moves the topic to
    // PENDING_STOPPED.
    assertFalse(result.response().isEmpty());
    assertEquals(Errors.NONE.code(), result.response().get(0).errorCode());
    assertFalse(result.records().isEmpty());
    assertEquals(expectedTopicIdInResult, result.response().get(0).topicId());
    assertEquals(topicName, result.response().get(0).topic());
    RecordTestUtils.replayAll(mirrorTopicControl, result.records());

    Optional<MirrorTopic> mirrorTopicOpt =
        mirrorTopicControl.mirrorTopic(topicId);
    assertTrue(mirrorTopicOpt.isPresent());
    // State is read only after replay, since the manager's view changes when the records are
    // applied.
    assertEquals(MirrorTopic.State.PENDING_STOPPED, mirrorTopicOpt.get().mirrorState());

    // cannot stop without the log end offsets
    result = alterMirrors(mirrorTopicControl, context, AlterMirrorOp.STOP, false, topicName, requestTopicIdOpt);
    // The overload without data sends null MirrorOperationData, so there are no stopped log end
    // offsets and STOP from PENDING_STOPPED is rejected.
    assertFalse(result.response().isEmpty());
    assertEquals(Errors.INVALID_REQUEST.code(), result.response().get(0).errorCode());
    assertTrue(result.records().isEmpty());
    assertEquals(expectedTopicIdInResult, result.response().get(0).topicId());
    assertEquals(topicName, result.response().get(0).topic());

    // stop again this time giving the log end offset data

    result = alterMirrors(mirrorTopicControl,
        context, AlterMirrorOp.STOP, false,
        new MirrorOperationData()
            .setStoppedLogEndOffsets(List.of(0L, 0L, 0L, 0L)), topicName, requestTopicIdOpt);
    // With four zero offsets STOP now succeeds; the error message is passed as the assertion text
    // for diagnosis.
    assertFalse(result.response().isEmpty());
    assertEquals(Errors.NONE.code(), result.response().get(0).errorCode(), result.response().get(0).errorMessage());
    assertEquals(expectedTopicIdInResult, result.response().get(0).topicId());
    assertEquals(topicName, result.response().get(0).topic());
    RecordTestUtils.replayAll(mirrorTopicControl, result.records());

    mirrorTopicOpt =
        mirrorTopicControl.mirrorTopic(topicId);
    assertTrue(mirrorTopicOpt.isPresent());
    // Full path traced: MIRROR, then PROMOTE to PENDING_STOPPED, then STOP with offsets to
    // STOPPED.
    assertEquals(MirrorTopic.State.STOPPED, mirrorTopicOpt.get().mirrorState());
  }

  private static class K2MetadataTestCase {
    Consumer<MirrorOperationData> requestConsumer;
    String expectedErrMsg;

    public K2MetadataTestCase(Consumer<MirrorOperationData> requestConsumer, String expectedErrMsg) {
      this.requestConsumer = requestConsumer;
      this.expectedErrMsg = expectedErrMsg;
    }
  }

  /**
   * Brings the topic to STOPPED through PROMOTE and STOP, then applies UPDATE_SWITCHOVER_METADATA
   * three times. Fields left unset in the operation data keep their earlier values: first (1,
   * "hi", 40), then only messages truncated 20 gives (1, "hi", 20), then code NONE and empty
   * message gives (NONE, "", 20).
   */
  @ParameterizedTest
  @ValueSource(booleans = {true, false})
  public void testAlterMirrorsSwitchover(boolean useTopicId) {
    Map<String, Uuid> topicIds = new HashMap<>();
    Map<String, Uuid> linkIds = new HashMap<>();
    Map<Uuid, ClusterLink> clusterLinkMap = new HashMap<>();
    Map<String, String> clusterLinkConfigMap = new HashMap<>();
    MirrorTopicControlManager mirrorTopicControl =
        new MirrorTopicControlManager(
            snapshotRegistry,
            logContext, Time.SYSTEM,
            topicId -> Optional.ofNullable(topicIds.get(topicId)),
            name -> Optional.ofNullable(linkIds.get(name)),
            linkId -> Optional.ofNullable(clusterLinkMap.get(linkId)),
            linkId -> Optional.of(clusterLinkConfigMap),
            featureControl, new MirrorTopicStateTransformerImpl());

    Uuid topicId = Uuid.randomUuid();

    List<ApiMessageAndVersion> records = new ArrayList<>(1);

    Uuid clusterLinkId = Uuid.randomUuid();
    String clusterLinkName = "cluster-link";
    linkIds.put(clusterLinkName, clusterLinkId);
    clusterLinkConfigMap.put("link.mode", LinkMode.BIDIRECTIONAL.name());
    ClusterLinkSwitchoverMetadata switchoverMetadata = new ClusterLinkSwitchoverMetadata(
        SwitchoverType.UNKNOWN, 10L, SwitchoverState.ACTIVE,
        Errors.NONE.code(), "", 10L);
    clusterLinkMap.put(clusterLinkId,
        new ClusterLink(clusterLinkName, clusterLinkId, "", "", "BIDIRECTIONAL", switchoverMetadata));
    String topicName = "foo";
    ApiError error =
        mirrorTopicControl.maybeAddMirrorTopicRecord(new CreatableTopic().setName(topicName)
                .setLinkName("cluster-link").setMirrorTopic("foo-origin").setSourceTopicId(Uuid.randomUuid())
                .setMirrorStartOffsets(List.of(0L,0L,0L,0L)),
            topicId, records::add);

    assertEquals(Errors.NONE, error.error());
    assertEquals(1, records.size());
    RecordTestUtils.replayAll(mirrorTopicControl, records);
    // Context carries the id of the link the topic was created on.
    ControllerRequestContext context = anonymousContextFor(ApiKeys.ALTER_MIRRORS, linkIds.get("cluster-link"));

    topicIds.put(topicName, topicId);

    Optional<Uuid> requestTopicIdOpt = useTopicId ? Optional.of(topicId) : Optional.empty();

    // set to pending stopped
    ControllerResult<List<AlterMirrorResult>> result = alterMirrors(
        mirrorTopicControl, context, AlterMirrorOp.PROMOTE, false, topicName, requestTopicIdOpt);
    // PROMOTE's result is not asserted; the later STOP relies on this replay having moved the
    // topic to PENDING_STOPPED.
    RecordTestUtils.replayAll(mirrorTopicControl, result.records());

    // set to stopped

    result = alterMirrors(mirrorTopicControl,
        context, AlterMirrorOp.STOP, false,
        new MirrorOperationData()
            .setStoppedLogEndOffsets(List.of(0L, 0L, 0L, 0L)), topicName, requestTopicIdOpt);
    // After this replay the topic is STOPPED, the state verifyResultSwitchoverMetadata expects.
    RecordTestUtils.replayAll(mirrorTopicControl, result.records());

    // Expected values after the first update: error code 1, message "hi", 40 messages truncated.
    MirrorTopicSwitchoverMetadata expectedSwitchoverMetadata = new MirrorTopicSwitchoverMetadata((short) 1, "hi", 40L);
    // set switchover metadata

    result = alterMirrors(mirrorTopicControl,
        context, AlterMirrorOp.UPDATE_SWITCHOVER_METADATA, false,
        new MirrorOperationData()
            .setSwitchoverErrorCode((short) 1)
            .setSwitchoverErrorMessage("hi")
            .setSwitchoverMessagesTruncated(40L), topicName, requestTopicIdOpt);

    if (useTopicId) {
      assertEquals(topicId, result.response().get(0).topicId());
      assertEquals(topicName, result.response().get(0).topic());
    } else {
      assertEquals(topicName, result.response().get(0).topic());
    }
    // Response id rule: the sent id when useTopicId is true, otherwise ZERO_UUID.
    Uuid expectedTopicIdInResult = useTopicId ? topicId : Uuid.ZERO_UUID;
    assertEquals(expectedTopicIdInResult, result.response().get(0).topicId());
    assertEquals(topicName, result.response().get(0).topic());

    // Replays the update and checks all three switchover fields as well as the unchanged STOPPED
    // state.
    verifyResultSwitchoverMetadata(result, mirrorTopicControl, topicId, expectedSwitchoverMetadata);
    // update just messages truncated using UPDATE_SWITCHOVER_METADATA
    expectedSwitchoverMetadata = new MirrorTopicSwitchoverMetadata((short) 1, "hi", 20L);
    result = alterMirrors(mirrorTopicControl,
        context, AlterMirrorOp.UPDATE_SWITCHOVER_METADATA, false,
        new MirrorOperationData()
            .setSwitchoverMessagesTruncated(20L), topicName, requestTopicIdOpt);
    assertEquals(expectedTopicIdInResult, result.response().get(0).topicId());
    assertEquals(topicName, result.response().get(0).topic());

    // Only messages truncated changed, from 40 to 20; the code 1 and message "hi" from the
    // previous update must survive.
    verifyResultSwitchoverMetadata(result, mirrorTopicControl, topicId, expectedSwitchoverMetadata);

    // update error code and message using UPDATE_SWITCHOVER_METADATA
    expectedSwitchoverMetadata = new MirrorTopicSwitchoverMetadata(Errors.NONE.code(), "", 20L);
    result = alterMirrors(mirrorTopicControl,
        context, AlterMirrorOp.UPDATE_SWITCHOVER_METADATA, false,
        new MirrorOperationData()
            .setSwitchoverErrorCode(Errors.NONE.code())
            .setSwitchoverErrorMessage(""), topicName, requestTopicIdOpt);
    assertEquals(expectedTopicIdInResult, result.response().get(0).topicId());
    assertEquals(topicName, result.response().get(0).topic());
    // Code and message are reset while messages truncated keeps the 20 from the previous update.
    verifyResultSwitchoverMetadata(result, mirrorTopicControl, topicId, expectedSwitchoverMetadata);
  }

  /**
   * Checks that the call succeeded, replays its records so the manager reflects the update, and
   * only then reads the mirror topic back; reading before replay would show the previous metadata.
   */
  private void verifyResultSwitchoverMetadata(ControllerResult<List<AlterMirrorResult>> result,
      MirrorTopicControlManager mirrorTopicControl,
      Uuid topicId,
      MirrorTopicSwitchoverMetadata expectedSwitchoverMetadata) {
    assertFalse(result.response().isEmpty());
    assertEquals(Errors.NONE.code(), result.response().get(0).errorCode());
    RecordTestUtils.replayAll(mirrorTopicControl, result.records());

    Optional<MirrorTopic> mirrorTopicOpt =
        mirrorTopicControl.mirrorTopic(topicId);
    assertTrue(mirrorTopicOpt.isPresent());
    // The switchover metadata update must not change the mirror state.
    assertEquals(MirrorTopic.State.STOPPED, mirrorTopicOpt.get().mirrorState());
    assertEquals(expectedSwitchoverMetadata.errorCode(), mirrorTopicOpt.get().switchoverMetadata().errorCode());
    assertEquals(expectedSwitchoverMetadata.errorMessage(), mirrorTopicOpt.get().switchoverMetadata().errorMessage());
    assertEquals(expectedSwitchoverMetadata.messagesTruncated(), mirrorTopicOpt.get().switchoverMetadata().messagesTruncated());

  }

  /**
   * Checks alterMirrorState for every ordered pair of State values. Pairs touching
   * PENDING_SETUP_FOR_RESTORE or PENDING_RESTORE must give UNSUPPORTED_VERSION; all other pairs
   * must succeed exactly when the target is in the allowed set for the source. Example: STOPPED to
   * PENDING_MIRROR gives NONE, STOPPED to MIRROR gives INVALID_REQUEST.
   */
  @Test
  public void testMirrorTopicStateMachine() {
    // Transition table keyed by source state; every set includes the source itself, so a
    // same-state request is expected to succeed.
    Map<State, Set<State>> allowed = new HashMap<>();
    allowed.put(MirrorTopic.State.MIRROR, new HashSet<>(List.of(
        MirrorTopic.State.MIRROR,
        MirrorTopic.State.PAUSED,
        MirrorTopic.State.FAILED,
        MirrorTopic.State.PENDING_STOPPED,
        MirrorTopic.State.PENDING_SYNCHRONIZE)));

    allowed.put(MirrorTopic.State.PAUSED, new HashSet<>(List.of(
        MirrorTopic.State.PAUSED,
        MirrorTopic.State.MIRROR,
        MirrorTopic.State.FAILED,
        MirrorTopic.State.PENDING_REPAIR,
        MirrorTopic.State.PENDING_STOPPED,
        MirrorTopic.State.PENDING_SYNCHRONIZE
    )));

    allowed.put(MirrorTopic.State.FAILED, new HashSet<>(List.of(
        MirrorTopic.State.FAILED,
        MirrorTopic.State.PENDING_REPAIR,
        MirrorTopic.State.PAUSED,
        MirrorTopic.State.PENDING_STOPPED
    )));

    allowed.put(MirrorTopic.State.PENDING_STOPPED, new HashSet<>(List.of(
        MirrorTopic.State.PENDING_STOPPED,
        MirrorTopic.State.STOPPED,
        MirrorTopic.State.MIRROR
    )));

    allowed.put(MirrorTopic.State.STOPPED, new HashSet<>(List.of(
        MirrorTopic.State.STOPPED,
        MirrorTopic.State.PENDING_MIRROR
    )));

    allowed.put(MirrorTopic.State.PENDING_MIRROR, new HashSet<>(List.of(
        MirrorTopic.State.PENDING_MIRROR,
        MirrorTopic.State.MIRROR,
        MirrorTopic.State.PENDING_STOPPED,
        MirrorTopic.State.PAUSED,
        MirrorTopic.State.FAILED
    )));

    allowed.put(MirrorTopic.State.PENDING_REPAIR, new HashSet<>(List.of(
        MirrorTopic.State.PENDING_REPAIR,
        MirrorTopic.State.MIRROR,
        MirrorTopic.State.FAILED,
        MirrorTopic.State.PAUSED,
        MirrorTopic.State.PENDING_STOPPED
    )));

    allowed.put(MirrorTopic.State.PENDING_SYNCHRONIZE, new HashSet<>(List.of(
        MirrorTopic.State.PENDING_SYNCHRONIZE,
        MirrorTopic.State.PENDING_STOPPED,
        MirrorTopic.State.FAILED,
        MirrorTopic.State.PAUSED,
        MirrorTopic.State.MIRROR
    )));

    // Every State value outside the unsupported set needs a key in allowed, or allowed.get returns
    // null and the contains call throws.
    Set<State> validStates = new HashSet<>(List.of(State.values()));
    Set<State> unsupportedAlterMirrorTopicStates = new HashSet<>(List.of(
        State.PENDING_SETUP_FOR_RESTORE,
        State.PENDING_RESTORE
    ));
    for (State initialState : validStates) {
      for (State proposedState : validStates) {
        // The unsupported check runs first, so these pairs never consult the allowed table, which
        // has no entries for those two states.
        if (unsupportedAlterMirrorTopicStates.contains(initialState)
            || unsupportedAlterMirrorTopicStates.contains(proposedState)
        ) {
          assertEquals(Errors.UNSUPPORTED_VERSION, tryStateChange(initialState, proposedState),
              "Expected an error for transition from " + initialState + " to " + proposedState);
          continue;
        }
        boolean isAllowed = allowed.get(initialState).contains(proposedState);
        if (isAllowed) {
          assertEquals(Errors.NONE, tryStateChange(initialState, proposedState),
              "Expected no error for transition from " + initialState + " to " + proposedState);
        } else {
          assertEquals(Errors.INVALID_REQUEST, tryStateChange(initialState, proposedState),
              "Expected an error for transition from " + initialState + " to " + proposedState);
        }
      }
    }
  }

  /**
   * Seeds a new manager with one mirror topic in initialState by replaying a snapshot record, then
   * asks alterMirrorState to move it to the proposed state with PAUSED as the next state. The
   * record sink discards output, so only the returned error code matters.
   */
  Errors tryStateChange(State initialState, State state) {
    Uuid topicId = Uuid.randomUuid();
    MirrorTopic mirrorTopic = mirrorTopic(topicId, initialState);
    // The topic lookup maps any name to this call's topicId, so the alter request for "foo"
    // resolves to the seeded topic.
    MirrorTopicControlManager mirrorTopicControl =
        new MirrorTopicControlManager(
            snapshotRegistry,
            logContext, Time.SYSTEM,
            __ -> Optional.of(topicId),
            __ -> Optional.empty(),
            __ -> Optional.empty(),
            __ -> Optional.empty(),
            featureControl, new MirrorTopicStateTransformerImpl());
    mirrorTopicControl.replay(MirrorTopicRecordHandler.toSnapshotRecord(mirrorTopic, "foo"));
    // Guards the precondition: if the replay failed to register the topic, the transition result
    // would be meaningless.
    assertTrue(mirrorTopicControl.isMirrorTopic(topicId));
    AlterMirrorTopic alterMirrorTopic = new AlterMirrorTopic();
    alterMirrorTopic.setTopic("foo")
        .setMirrorTopicState(state.stateName())
        .setNextState(State.PAUSED.stateName());

    return mirrorTopicControl.alterMirrorState(alterMirrorTopic,
        __ -> { }).error();
  }

  /**
   * Builds a MirrorTopic in the given state from a MirrorTopicRecord with random link and source
   * ids, switchover metadata of NONE, an empty message and zero messages truncated, MIRROR as the
   * state before pausing and PAUSED as the next state.
   */
  static MirrorTopic mirrorTopic(Uuid topicId, State state) {
    return MirrorTopicRecordHandler.fromRecord(
        new org.apache.kafka.common.metadata.MirrorTopicRecord()
            .setClusterLinkId(Uuid.randomUuid())
            .setClusterLinkName("foo-link")
            .setTopicId(topicId)
            .setTopicName("foo")
            .setMirrorTopicState(state.stateName())
            .setSourceTopicName("foo-origin")
            .setSourceTopicId(Uuid.randomUuid())
            .setLastSwitchoverMetadata(
                new MirrorTopicRecord.MirrorTopicSwitchoverMetadata()
                    .setErrorCode(Errors.NONE.code())
                    .setErrorMessage("")
                    .setMessagesTruncated(0))
            .setPreviousToPausedState(State.MIRROR.stateName())
            .setNextState(State.PAUSED.stateName())
    );
  }

  /**
   * Wraps one AlterMirrorTopic, filled in by the consumer before it is added, into request data
   * carrying the given validateOnly flag.
   */
  static AlterMirrorTopicsRequestData alterMirrorTopicRequest(
      Consumer<AlterMirrorTopic> consumer,
      boolean validateOnly) {
    AlterMirrorTopicsRequestData request = new AlterMirrorTopicsRequestData();
    AlterMirrorTopic alterMirrorTopic = new AlterMirrorTopic();
    consumer.accept(alterMirrorTopic);
    request.setAlterMirrorTopics(List.of(alterMirrorTopic));
    request.setValidateOnly(validateOnly);
    return request;
  }

}
