/*
 * Tests how the cluster-link controller treats a bidirectional link once it is paired for
 * switchover. Each test builds a fresh TestContext, creates an inbound BIDIRECTIONAL link whose
 * mirror-topic filter includes every name, and pairs it through a CREATE alter call in ACTIVE or
 * PASSIVE state. Two paths are then checked. validateConfigChangeIfSwitchoverPairExists must
 * reject or accept a proposed link config map, and blockTopicCreationForSwitchoverCallback must
 * give a block reason or none for a new topic. Some tests write config records straight into the
 * config control first, so that the lookup sees the stored values.
 */
package org.apache.kafka.controller;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.kafka.clients.admin.AlterClusterLinkOp;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.message.CreateTopicsRequestData;
import org.apache.kafka.common.metadata.ConfigRecord;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ApiError;
import org.apache.kafka.server.common.ApiMessageAndVersion;
import org.apache.kafka.server.common.MetadataVersion;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * Each test method in the class must finish within 40 seconds, the JUnit default unit, or it
 * fails.
 */
@Timeout(40L)
public class ClusterLinkControlManagerTest {
  /**
   * Base link config; every test copies it into its own map before adding keys, so this shared
   * static map is never changed.
   */
  static final Map<String, String> VALID_CONFIG = new HashMap<>();

  /**
   * Random on each class load; used only as the topic id when a test adds a mirror topic record.
   */
  static final Uuid TOPIC_ID = Uuid.randomUuid();

  /**
   * A paired link must refuse a consumer offset group filter that names no topicTypes; the error
   * text is expected to contain "unspecified".
   */
  @Test
  public void testValidateConfigChangeIfSwitchoverPairExistsRejectsDefaultConsumerOffsetTopicTypes() {
    // Each test uses its own tenant prefix, and the link and topic names are built from it so they
    // fall under that tenant.
    String tenant = "lkc-cfgchgdefault_";
    // The NO_OP validator leaves link config checks out of the way, so only the switchover rules
    // are under test.
    TestContext context = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(), MetadataVersion.IBP_4_4_IV0B);

    // Copied so that the bidirectional keys stay in this test's own map.
    Map<String, String> bidirectionalConfig = new HashMap<>(VALID_CONFIG);
    bidirectionalConfig.put("link.mode", "BIDIRECTIONAL");
    bidirectionalConfig.put("connection.mode", "inbound");
    bidirectionalConfig.put("auto.create.mirror.topics.enable", "true");
    bidirectionalConfig.put("auto.create.mirror.topics.filters",
        "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");

    // success() expects the create to succeed; a later getClusterLinkId would find nothing without
    // it.
    createClusterLink(
        clusterLink(tenant + "link1", Uuid.randomUuid().toString(), bidirectionalConfig, Optional.of(tenant)),
        context.clusterLinkControl, context.configControl,
        success());
    // get() throws if the name did not resolve, which fails the test early if link creation
    // silently did not register the link.
    Uuid linkId = context.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

    // The CREATE op with a SwitchoverState is what forms the switchover pair; every validation
    // below depends on that pair existing.
    alterClusterLink(
        alterClusterLinkData(
            linkId,
            AlterClusterLinkOp.CREATE,
            ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
            10L,
            ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE,
            (short) -1,
            "unchanged",
            -1L,
            "pair-test",
            1L),
        context.clusterLinkControl,
        exception -> Assertions.assertEquals(Errors.NONE, exception.error()));

    // Holds the proposed change: offset sync turned on with a wildcard group filter and no
    // topicTypes field, which is the case expected to be rejected.
    Map<String, String> newConfigs = new HashMap<>();
    newConfigs.put("auto.create.mirror.topics.enable", "true");
    newConfigs.put("auto.create.mirror.topics.filters",
        "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");
    newConfigs.put("consumer.offset.sync.enable", "true");
    newConfigs.put("consumer.offset.group.filters",
        "{\"groupFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");

    // The link is addressed by its UUID string, not by its name, as a CLUSTER_LINK config
    // resource.
    Optional<ApiError> validationError = context.clusterLinkControl.validateConfigChangeIfSwitchoverPairExists(
        new ConfigResource(ConfigResource.Type.CLUSTER_LINK, linkId.toString()), newConfigs);
    // All three checks are needed: an error is present, its code is INVALID_REQUEST, and the
    // message names the unspecified topic types.
    Assertions.assertTrue(validationError.isPresent());
    Assertions.assertEquals(Errors.INVALID_REQUEST, validationError.get().error());
    Assertions.assertTrue(validationError.get().message().contains("unspecified"));
  }

  /**
   * Same setup as the previous test, but the group filter explicitly lists LOCAL_MIRROR, and the
   * change must then pass.
   */
  @Test
  public void testValidateConfigChangeIfSwitchoverPairExistsAllowsExplicitLocalMirrorConsumerOffsetTopicType() {
    String tenant = "lkc-cfgchglocal_";
    TestContext context = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(), MetadataVersion.IBP_4_4_IV0B);

    Map<String, String> bidirectionalConfig = new HashMap<>(VALID_CONFIG);
    bidirectionalConfig.put("link.mode", "BIDIRECTIONAL");
    bidirectionalConfig.put("connection.mode", "inbound");
    bidirectionalConfig.put("auto.create.mirror.topics.enable", "true");
    bidirectionalConfig.put("auto.create.mirror.topics.filters",
        "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");

    createClusterLink(
        clusterLink(tenant + "link1", Uuid.randomUuid().toString(), bidirectionalConfig, Optional.of(tenant)),
        context.clusterLinkControl, context.configControl,
        success());
    // The link must resolve by name before it can be paired by id.
    Uuid linkId = context.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

    alterClusterLink(
        alterClusterLinkData(
            linkId,
            AlterClusterLinkOp.CREATE,
            ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
            10L,
            ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE,
            (short) -1,
            "unchanged",
            -1L,
            "pair-test",
            1L),
        context.clusterLinkControl,
        exception -> Assertions.assertEquals(Errors.NONE, exception.error()));

    // Differs from the rejected case only in the group filter, which adds a topicTypes list.
    Map<String, String> newConfigs = new HashMap<>();
    newConfigs.put("auto.create.mirror.topics.enable", "true");
    newConfigs.put("auto.create.mirror.topics.filters",
        "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");
    newConfigs.put("consumer.offset.sync.enable", "true");
    // The JSON is split across two string literals; the LOCAL_MIRROR entry is the only part that
    // decides this case.
    newConfigs.put("consumer.offset.group.filters",
        "{\"groupFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\","
            + "\"patternType\":\"LITERAL\",\"topicTypes\":[\"LOCAL_MIRROR\"]}]}");

    Optional<ApiError> validationError = context.clusterLinkControl.validateConfigChangeIfSwitchoverPairExists(
        new ConfigResource(ConfigResource.Type.CLUSTER_LINK, linkId.toString()), newConfigs);
    // Optional.empty() means the validator found nothing to object to.
    Assertions.assertEquals(Optional.empty(), validationError);
  }

  /**
   * With consumer.offset.sync.enable left out, a filter that also lists REMOTE_MIRROR is expected
   * to be accepted.
   */
  @Test
  public void testValidateConfigChangeIfSwitchoverPairExistsAllowsRemoteMirrorConsumerOffsetTopicTypeWhenSyncDisabled() {
    String tenant = "lkc-cfgchgsyncdisabled_";
    TestContext context = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(), MetadataVersion.IBP_4_4_IV0B);

    Map<String, String> bidirectionalConfig = new HashMap<>(VALID_CONFIG);
    bidirectionalConfig.put("link.mode", "BIDIRECTIONAL");
    bidirectionalConfig.put("connection.mode", "inbound");
    bidirectionalConfig.put("auto.create.mirror.topics.enable", "true");
    bidirectionalConfig.put("auto.create.mirror.topics.filters",
        "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");

    createClusterLink(
        clusterLink(tenant + "link1", Uuid.randomUuid().toString(), bidirectionalConfig, Optional.of(tenant)),
        context.clusterLinkControl, context.configControl,
        success());
    Uuid linkId = context.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

    alterClusterLink(
        alterClusterLinkData(
            linkId,
            AlterClusterLinkOp.CREATE,
            ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
            10L,
            ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE,
            (short) -1,
            "unchanged",
            -1L,
            "pair-test",
            1L),
        context.clusterLinkControl,
        exception -> Assertions.assertEquals(Errors.NONE, exception.error()));

    // Unlike the first two tests, this map leaves out consumer.offset.sync.enable entirely, so
    // sync is not enabled by this change.
    Map<String, String> newConfigs = new HashMap<>();
    newConfigs.put("auto.create.mirror.topics.enable", "true");
    newConfigs.put("auto.create.mirror.topics.filters",
        "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");
    // REMOTE_MIRROR is listed next to LOCAL_MIRROR; the test expects this to pass only because
    // sync is not enabled.
    newConfigs.put("consumer.offset.group.filters",
        "{\"groupFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\","
            + "\"patternType\":\"LITERAL\",\"topicTypes\":[\"LOCAL_MIRROR\",\"REMOTE_MIRROR\"]}]}");

    Optional<ApiError> validationError = context.clusterLinkControl.validateConfigChangeIfSwitchoverPairExists(
        new ConfigResource(ConfigResource.Type.CLUSTER_LINK, linkId.toString()), newConfigs);
    // An empty result proves the REMOTE_MIRROR entry caused no rejection in this case.
    Assertions.assertEquals(Optional.empty(), validationError);
  }

  /**
   * An existing mirror topic outside a narrowed filter must not block the change when all-topics
   * verification is set to false.
   */
  @Test
  public void testValidateConfigChangeIfSwitchoverPairExistsAllowsNonWildcardFilterSkippingBadTopicWhenVerificationDisabled() {
    String tenant = "lkc-cfgchg3_";
    String topicName = tenant + "topic1";
    // The extra lambda reports topicName as the only topic for this tenant prefix and an empty set
    // for any other prefix.
    TestContext context = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(), MetadataVersion.IBP_4_4_IV0B,
        prefix -> tenant.equals(prefix) ? Set.of(topicName) : Set.of());

    Map<String, String> bidirectionalConfig = new HashMap<>(VALID_CONFIG);
    bidirectionalConfig.put("link.mode", "BIDIRECTIONAL");
    bidirectionalConfig.put("connection.mode", "inbound");
    bidirectionalConfig.put("auto.create.mirror.topics.enable", "true");
    bidirectionalConfig.put("auto.create.mirror.topics.filters",
        "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");

    createClusterLink(
        clusterLink(tenant + "link1", Uuid.randomUuid().toString(), bidirectionalConfig, Optional.of(tenant)),
        context.clusterLinkControl, context.configControl,
        success());
    Uuid linkId = context.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

    alterClusterLink(
        alterClusterLinkData(
            linkId,
            AlterClusterLinkOp.CREATE,
            ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
            10L,
            ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE,
            (short) -1,
            "unchanged",
            -1L,
            "pair-test",
            1L),
        context.clusterLinkControl,
        exception -> Assertions.assertEquals(Errors.NONE, exception.error()));

    // Collects the records that the mirror topic call emits, so they can be replayed into the
    // context afterwards.
    List<ApiMessageAndVersion> records = new ArrayList<>();
    // Makes topicName a mirror topic on link1, tied to a source topic with a new random id.
    ApiError mirrorResult = context.mirrorTopicControl.maybeAddMirrorTopicRecord(
        new CreateTopicsRequestData.CreatableTopic()
            .setName(topicName)
            .setLinkName(tenant + "link1")
            .setMirrorTopic(topicName + "-origin")
            .setSourceTopicId(Uuid.randomUuid()),
        TOPIC_ID,
        records::add);
    // A NONE result confirms the mirror topic was accepted before its records are applied.
    Assertions.assertEquals(Errors.NONE, mirrorResult.error());
    // Replay applies the records; without it the controller state would not contain the mirror
    // topic.
    context.replay(records);

    Map<String, String> newConfigs = new HashMap<>();
    newConfigs.put("auto.create.mirror.topics.enable", "true");
    // The PREFIXED filter "other-topic" no longer covers the existing mirror topic.
    newConfigs.put("auto.create.mirror.topics.filters",
        "{\"topicFilters\":[{\"name\":\"other-topic\",\"filterType\":\"INCLUDE\","
            + "\"patternType\":\"PREFIXED\"}]}");
    // Setting verification to false in the same change is what the test expects to let the
    // narrowed filter through.
    newConfigs.put("switchover.enable.all.topics.verification", "false");

    Optional<ApiError> validationError = context.clusterLinkControl.validateConfigChangeIfSwitchoverPairExists(
        new ConfigResource(ConfigResource.Type.CLUSTER_LINK, linkId.toString()), newConfigs);
    // Expected empty even though the existing topic falls outside the new filter.
    Assertions.assertEquals(Optional.empty(), validationError);
  }

  /**
   * With the pair PASSIVE and verification left unset, even a topic outside the link's filter is
   * expected to be blocked.
   */
  @Test
  public void testBlockTopicCreationForSwitchoverCallbackBlocksAllTopicsWhenVerificationEnabled() {
    String tenant = "lkc-blocktopic1_";
    String topicName = tenant + "unrelated-topic";
    TestContext context = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(), MetadataVersion.IBP_4_4_IV0B);

    Map<String, String> bidirectionalConfig = new HashMap<>(VALID_CONFIG);
    bidirectionalConfig.put("link.mode", "BIDIRECTIONAL");
    bidirectionalConfig.put("connection.mode", "inbound");
    bidirectionalConfig.put("auto.create.mirror.topics.enable", "true");
    bidirectionalConfig.put("auto.create.mirror.topics.filters",
        "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");

    createClusterLink(
        clusterLink(tenant + "link1", Uuid.randomUuid().toString(), bidirectionalConfig, Optional.of(tenant)),
        context.clusterLinkControl, context.configControl,
        success());
    Uuid linkId = context.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

    // This pairing uses PASSIVE; the block tests depend on that state.
    alterClusterLink(
        alterClusterLinkData(
            linkId,
            AlterClusterLinkOp.CREATE,
            ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
            10L,
            ClusterLinkSwitchoverMetadata.SwitchoverState.PASSIVE,
            (short) -1,
            "unchanged",
            -1L,
            "pair-test",
            1L),
        context.clusterLinkControl,
        exception -> Assertions.assertEquals(Errors.NONE, exception.error()));

    // Replaying a ConfigRecord writes the filter straight into stored config, without going
    // through validateConfigChangeIfSwitchoverPairExists.
    context.configControl.replay(new ConfigRecord()
        .setResourceType(ConfigResource.Type.CLUSTER_LINK.id())
        .setResourceName(linkId.toString())
        .setName("auto.create.mirror.topics.filters")
        .setValue("{\"topicFilters\":[{\"name\":\"other-topic\",\"filterType\":\"INCLUDE\","
            + "\"patternType\":\"PREFIXED\"}]}"));

    // The tenant is passed wrapped in an Optional, and the topic name carries the tenant prefix.
    Optional<String> blockReason = context.clusterLinkControl.blockTopicCreationForSwitchoverCallback(
        Optional.of(tenant), topicName, false, true);

    // The reason text must mention the switchover state, not just be present.
    Assertions.assertTrue(blockReason.isPresent());
    Assertions.assertTrue(blockReason.get().contains("switchover state"));
  }

  /**
   * Differs from the previous test only in storing verification=false, and then the topic outside
   * the filter must not be blocked.
   */
  @Test
  public void testBlockTopicCreationForSwitchoverCallbackAllowsNonMatchingTopicWhenVerificationDisabled() {
    String tenant = "lkc-blocktopic2_";
    String topicName = tenant + "unrelated-topic";
    TestContext context = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(), MetadataVersion.IBP_4_4_IV0B);

    Map<String, String> bidirectionalConfig = new HashMap<>(VALID_CONFIG);
    bidirectionalConfig.put("link.mode", "BIDIRECTIONAL");
    bidirectionalConfig.put("connection.mode", "inbound");
    bidirectionalConfig.put("auto.create.mirror.topics.enable", "true");
    bidirectionalConfig.put("auto.create.mirror.topics.filters",
        "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");

    createClusterLink(
        clusterLink(tenant + "link1", Uuid.randomUuid().toString(), bidirectionalConfig, Optional.of(tenant)),
        context.clusterLinkControl, context.configControl,
        success());
    Uuid linkId = context.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

    alterClusterLink(
        alterClusterLinkData(
            linkId,
            AlterClusterLinkOp.CREATE,
            ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
            10L,
            ClusterLinkSwitchoverMetadata.SwitchoverState.PASSIVE,
            (short) -1,
            "unchanged",
            -1L,
            "pair-test",
            1L),
        context.clusterLinkControl,
        exception -> Assertions.assertEquals(Errors.NONE, exception.error()));

    // The value is written as the string "false", in the same form as the other config record
    // values.
    context.configControl.replay(new ConfigRecord()
        .setResourceType(ConfigResource.Type.CLUSTER_LINK.id())
        .setResourceName(linkId.toString())
        .setName("switchover.enable.all.topics.verification")
        .setValue(Boolean.FALSE.toString()));
    // Replayed after the verification flag; both records target the same link id.
    context.configControl.replay(new ConfigRecord()
        .setResourceType(ConfigResource.Type.CLUSTER_LINK.id())
        .setResourceName(linkId.toString())
        .setName("auto.create.mirror.topics.filters")
        .setValue("{\"topicFilters\":[{\"name\":\"other-topic\",\"filterType\":\"INCLUDE\","
            + "\"patternType\":\"PREFIXED\"}]}"));

    Optional<String> blockReason = context.clusterLinkControl.blockTopicCreationForSwitchoverCallback(
        Optional.of(tenant), topicName, false, true);

    // No reason means creation is allowed: verification is off and "unrelated-topic" is outside
    // the "other-topic" prefix.
    Assertions.assertEquals(Optional.empty(), blockReason);
  }

  /**
   * Verification is off here too, but the filter prefix now covers the topic, so a block is
   * expected again.
   */
  @Test
  public void testBlockTopicCreationForSwitchoverCallbackBlocksMatchingTopicWhenVerificationDisabled() {
    String tenant = "lkc-blocktopic3_";
    String topicName = tenant + "matching-topic";
    TestContext context = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(), MetadataVersion.IBP_4_4_IV0B);

    Map<String, String> bidirectionalConfig = new HashMap<>(VALID_CONFIG);
    bidirectionalConfig.put("link.mode", "BIDIRECTIONAL");
    bidirectionalConfig.put("connection.mode", "inbound");
    bidirectionalConfig.put("auto.create.mirror.topics.enable", "true");
    bidirectionalConfig.put("auto.create.mirror.topics.filters",
        "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");

    createClusterLink(
        clusterLink(tenant + "link1", Uuid.randomUuid().toString(), bidirectionalConfig, Optional.of(tenant)),
        context.clusterLinkControl, context.configControl,
        success());
    Uuid linkId = context.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

    alterClusterLink(
        alterClusterLinkData(
            linkId,
            AlterClusterLinkOp.CREATE,
            ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
            10L,
            ClusterLinkSwitchoverMetadata.SwitchoverState.PASSIVE,
            (short) -1,
            "unchanged",
            -1L,
            "pair-test",
            1L),
        context.clusterLinkControl,
        exception -> Assertions.assertEquals(Errors.NONE, exception.error()));

    context.configControl.replay(new ConfigRecord()
        .setResourceType(ConfigResource.Type.CLUSTER_LINK.id())
        .setResourceName(linkId.toString())
        .setName("switchover.enable.all.topics.verification")
        .setValue(Boolean.FALSE.toString()));
    // The filter name equals the topic name minus the tenant prefix; in contrast with the
    // "other-topic" case, this is expected to cover the topic.
    context.configControl.replay(new ConfigRecord()
        .setResourceType(ConfigResource.Type.CLUSTER_LINK.id())
        .setResourceName(linkId.toString())
        .setName("auto.create.mirror.topics.filters")
        .setValue("{\"topicFilters\":[{\"name\":\"matching-topic\",\"filterType\":\"INCLUDE\","
            + "\"patternType\":\"PREFIXED\"}]}"));

    // The same arguments as in the other block tests, so only the filter value differs.
    Optional<String> blockReason = context.clusterLinkControl.blockTopicCreationForSwitchoverCallback(
        Optional.of(tenant), topicName, false, true);

    // A present reason here, against an empty one in the previous test, shows that the filter
    // match decides the result once verification is off.
    Assertions.assertTrue(blockReason.isPresent());
    Assertions.assertTrue(blockReason.get().contains("switchover state"));
  }

  // Creates a bidirectional link paired in initialState, then applies each following state in turn.
  private TestContext switchoverLinkInState(
      String tenant,
      ClusterLinkSwitchoverMetadata.SwitchoverState initialState,
      ClusterLinkSwitchoverMetadata.SwitchoverState... statesToApply) {
    // A new context each call, so links and config from one caller never reach another.
    TestContext context = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(), MetadataVersion.IBP_4_4_IV0B);

    // The same bidirectional setup as the tests above, so the states reached here follow that
    // setup.
    Map<String, String> bidirectionalConfig = new HashMap<>(VALID_CONFIG);
    bidirectionalConfig.put("link.mode", "BIDIRECTIONAL");
    bidirectionalConfig.put("connection.mode", "inbound");
    bidirectionalConfig.put("auto.create.mirror.topics.enable", "true");
    bidirectionalConfig.put("auto.create.mirror.topics.filters",
        "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");

    createClusterLink(
        clusterLink(tenant + "link1", Uuid.randomUuid().toString(), bidirectionalConfig, Optional.of(tenant)),
        context.clusterLinkControl, context.configControl,
        success());
    // get() fails fast if the link did not register under this tenant's name.
    Uuid linkId = context.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

    // The pairing call takes initialState where the tests above pass ACTIVE or PASSIVE directly.
    alterClusterLink(
        alterClusterLinkData(
            linkId,
            AlterClusterLinkOp.CREATE,
            ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
            10L,
            initialState,
            (short) -1,
            "unchanged",
            -1L,
            "pair-test",
            1L),
        context.clusterLinkControl,
        exception -> Assertions.assertEquals(Errors.NONE, exception.error()));

    // States are applied in argument order, each as its own UPDATE, and each must return NONE; an
    // empty varargs leaves the link in initialState.
    for (ClusterLinkSwitchoverMetadata.SwitchoverState stateToApply : statesToApply) {
      // The type depends only on the target state. For example, statesToApply = {PENDING_INACTIVE,
      // ACTIVE} sends FAILOVER first and then REVERSE.
      ClusterLinkSwitchoverMetadata.SwitchoverType type =
          stateToApply == ClusterLinkSwitchoverMetadata.SwitchoverState.PENDING_INACTIVE
          ? ClusterLinkSwitchoverMetadata.SwitchoverType.FAILOVER
          : ClusterLinkSwitchoverMetadata.SwitchoverType.REVERSE;
      // Unlike the pairing call, this passes UPDATE and -1L as its last argument.
      alterClusterLink(
          alterClusterLinkData(
              linkId,
              AlterClusterLinkOp.UPDATE,
              type,
              10L,
              stateToApply,
              (short) -1,
              "unchanged",
              -1L,
              "pair-test",
              -1L),
          context.clusterLinkControl,
          exception -> Assertions.assertEquals(Errors.NONE, exception.error()));
    }

    // Returned so the caller can run its checks on the link in its final state.
    return context;
  }
}
