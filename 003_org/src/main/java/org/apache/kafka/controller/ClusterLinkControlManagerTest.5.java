/*
 * Exercises the controller's switchover checks for bidirectional inbound cluster links at two
 * points: when switchover metadata is created through an ALTER with the CREATE op, and when link
 * configs change after that metadata exists. Each test builds its own TestContext at IBP_4_4_IV0B,
 * copies VALID_CONFIG into a per-test map and creates a tenant-prefixed link. It then looks up the
 * link id by name and drives either alterClusterLink or
 * validateConfigChangeIfSwitchoverPairExists. Tests that need an existing mirror topic first
 * collect records from maybeAddMirrorTopicRecord and replay them into the context, so the check
 * sees that topic. Assertions match the Errors code plus a fragment of the message, so message
 * wording is part of what these tests pin down.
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
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ApiError;
import org.apache.kafka.server.common.ApiMessageAndVersion;
import org.apache.kafka.server.common.MetadataVersion;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

@Timeout(40)
public class ClusterLinkControlManagerTest {

  /**
   * Base link config for every test. Each test copies it with new HashMap before adding keys, so
   * puts made in one test never reach this shared static map or the other tests.
   */
  static final Map<String, String> VALID_CONFIG = new HashMap<>();
  /**
   * Created once when the class loads and passed as the local topic id to every
   * maybeAddMirrorTopicRecord call in this class.
   */
  static final Uuid TOPIC_ID = Uuid.randomUuid();

  /**
   * With offset sync on and the consumer offset filter listing both LOCAL_MIRROR and
   * REMOTE_MIRROR, creating switchover metadata must fail with INVALID_REQUEST.
   */
  @Test
  public void testCreateSwitchoverMetadataBlockedByRemoteMirrorConsumerOffsetTopicType() {
    // Every test uses a different tenant prefix. The link name is tenant + "link1", and the tenant
    // is also passed to clusterLink as Optional.of(tenant).
    String tenant = "lkc-remotemirror_";
    TestContext ctx = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(), MetadataVersion.IBP_4_4_IV0B);

    Map<String, String> biConfig = new HashMap<>(VALID_CONFIG);
    // These link-mode, connection-mode and auto-create settings, with a wildcard INCLUDE topic
    // filter, are the same baseline used by every test here; only the keys after them vary.
    biConfig.put("link.mode", "BIDIRECTIONAL");
    biConfig.put("connection.mode", "inbound");
    biConfig.put("auto.create.mirror.topics.enable", "true");
    biConfig.put("auto.create.mirror.topics.filters", "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");
    // Offset sync set to "true" is the condition under which the topicTypes of the consumer offset
    // filter are checked; the sync-disabled test below omits this key and passes.
    biConfig.put("consumer.offset.sync.enable", "true");
    // Explicitly includes REMOTE_MIRROR — should be blocked
    biConfig.put("consumer.offset.group.filters",
        "{\"groupFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\",\"topicTypes\":[\"LOCAL_MIRROR\",\"REMOTE_MIRROR\"]}]}");
    // Link creation is expected to succeed even with REMOTE_MIRROR in the filter, so the rule
    // under test applies only when switchover metadata is created, not when the link is created.
    createClusterLink(clusterLink(tenant + "link1", Uuid.randomUuid().toString(), biConfig, Optional.of(tenant)),
        ctx.clusterLinkControl, ctx.configControl, success());
    // getClusterLinkId returns an Optional; get() throws if the link was not registered, which
    // fails the test before the switchover step.
    Uuid linkId = ctx.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

    // Every test passes this same CREATE argument list, so a different outcome can only come from
    // the link config built above.
    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.CREATE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN, 10L,
            ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE, (short) -1, "unchanged", -1L, "pair-test", 1L),
        ctx.clusterLinkControl,
        apiError -> {
          Assertions.assertEquals(Errors.INVALID_REQUEST, apiError.error());
          // Matches a message fragment only, so the check keeps passing if the rest of the wording
          // changes, but not if this phrase changes.
          Assertions.assertTrue(apiError.message().contains("must set topicTypes to exactly"));
        });
  }

  /**
   * Omitting topicTypes entirely is rejected too, with a different message than an explicit list
   * that contains REMOTE_MIRROR.
   */
  @Test
  public void testCreateSwitchoverMetadataBlockedByDefaultConsumerOffsetTopicTypes() {
    String tenant = "lkc-defaulttypes_";
    TestContext ctx = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(), MetadataVersion.IBP_4_4_IV0B);

    Map<String, String> biConfig = new HashMap<>(VALID_CONFIG);
    biConfig.put("link.mode", "BIDIRECTIONAL");
    biConfig.put("connection.mode", "inbound");
    biConfig.put("auto.create.mirror.topics.enable", "true");
    biConfig.put("auto.create.mirror.topics.filters", "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");
    biConfig.put("consumer.offset.sync.enable", "true");
    // no topicTypes — defaulted topic types should be rejected during switchover metadata creation
    biConfig.put("consumer.offset.group.filters",
        "{\"groupFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");
    createClusterLink(clusterLink(tenant + "link1", Uuid.randomUuid().toString(), biConfig, Optional.of(tenant)),
        ctx.clusterLinkControl, ctx.configControl, success());
    Uuid linkId = ctx.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.CREATE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN, 10L,
            ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE, (short) -1, "unchanged", -1L, "pair-test", 1L),
        ctx.clusterLinkControl,
        apiError -> {
          Assertions.assertEquals(Errors.INVALID_REQUEST, apiError.error());
          // "unspecified" tells an omitted topicTypes apart from the "must set topicTypes to
          // exactly" message used for an explicit REMOTE_MIRROR.
          Assertions.assertTrue(apiError.message().contains("unspecified"));
        });
  }

  /**
   * The accepted case: offset sync is on and topicTypes lists LOCAL_MIRROR alone.
   */
  @Test
  public void testCreateSwitchoverMetadataAllowsExplicitLocalMirrorConsumerOffsetTopicType() {
    String tenant = "lkc-localmirror_";
    TestContext ctx = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(), MetadataVersion.IBP_4_4_IV0B);

    Map<String, String> biConfig = new HashMap<>(VALID_CONFIG);
    biConfig.put("link.mode", "BIDIRECTIONAL");
    biConfig.put("connection.mode", "inbound");
    biConfig.put("auto.create.mirror.topics.enable", "true");
    biConfig.put("auto.create.mirror.topics.filters", "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");
    biConfig.put("consumer.offset.sync.enable", "true");
    // Explicitly only LOCAL_MIRROR — should be allowed
    biConfig.put("consumer.offset.group.filters",
        "{\"groupFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\",\"topicTypes\":[\"LOCAL_MIRROR\"]}]}");
    createClusterLink(clusterLink(tenant + "link1", Uuid.randomUuid().toString(), biConfig, Optional.of(tenant)),
        ctx.clusterLinkControl, ctx.configControl, success());
    Uuid linkId = ctx.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.CREATE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN, 10L,
            ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE, (short) -1, "unchanged", -1L, "pair-test", 1L),
        ctx.clusterLinkControl,
        apiError -> Assertions.assertEquals(Errors.NONE, apiError.error()));
  }

  /**
   * Same REMOTE_MIRROR filter as the first test, but consumer.offset.sync.enable is never put, and
   * creation succeeds with Errors.NONE.
   */
  @Test
  public void testCreateSwitchoverMetadataAllowsRemoteMirrorConsumerOffsetTopicTypeWhenSyncDisabled() {
    String tenant = "lkc-syncdisabled_";
    TestContext ctx = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(), MetadataVersion.IBP_4_4_IV0B);

    Map<String, String> biConfig = new HashMap<>(VALID_CONFIG);
    biConfig.put("link.mode", "BIDIRECTIONAL");
    biConfig.put("connection.mode", "inbound");
    biConfig.put("auto.create.mirror.topics.enable", "true");
    biConfig.put("auto.create.mirror.topics.filters", "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");
    // sync is disabled, so REMOTE_MIRROR consumer offset topic types are acceptable
    biConfig.put("consumer.offset.group.filters",
        "{\"groupFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\",\"topicTypes\":[\"LOCAL_MIRROR\",\"REMOTE_MIRROR\"]}]}");
    createClusterLink(clusterLink(tenant + "link1", Uuid.randomUuid().toString(), biConfig, Optional.of(tenant)),
        ctx.clusterLinkControl, ctx.configControl, success());
    Uuid linkId = ctx.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.CREATE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN, 10L,
            ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE, (short) -1, "unchanged", -1L, "pair-test", 1L),
        ctx.clusterLinkControl,
        apiError -> Assertions.assertEquals(Errors.NONE, apiError.error()));
  }

  /**
   * Same as the LOCAL_MIRROR-only case but with "local_mirror" in lowercase; the expected
   * Errors.NONE shows the topic type is matched without regard to case.
   */
  @Test
  public void testCreateSwitchoverMetadataAllowsLowercaseLocalMirrorConsumerOffsetTopicType() {
    String tenant = "lkc-lowercaselocal_";
    TestContext ctx = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(), MetadataVersion.IBP_4_4_IV0B);

    Map<String, String> biConfig = new HashMap<>(VALID_CONFIG);
    biConfig.put("link.mode", "BIDIRECTIONAL");
    biConfig.put("connection.mode", "inbound");
    biConfig.put("auto.create.mirror.topics.enable", "true");
    biConfig.put("auto.create.mirror.topics.filters", "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");
    biConfig.put("consumer.offset.sync.enable", "true");
    // Lowercase topic type — should be accepted (case-insensitive)
    biConfig.put("consumer.offset.group.filters",
        "{\"groupFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\",\"topicTypes\":[\"local_mirror\"]}]}");
    createClusterLink(clusterLink(tenant + "link1", Uuid.randomUuid().toString(), biConfig, Optional.of(tenant)),
        ctx.clusterLinkControl, ctx.configControl, success());
    Uuid linkId = ctx.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.CREATE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN, 10L,
            ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE, (short) -1, "unchanged", -1L, "pair-test", 1L),
        ctx.clusterLinkControl,
        apiError -> Assertions.assertEquals(Errors.NONE, apiError.error()));
  }

  /**
   * An existing mirror topic whose name falls outside the auto-create filter does not block
   * creating switchover metadata.
   */
  @Test
  public void testCreateSwitchoverMetadataSkipsTopicsNotMatchingAutoMirrorFilter() {
    String tenant = "lkc-skipfilter_";
    String nonMatchingTopic = tenant + "topic-other";
    // The fourth constructor argument maps a tenant to a set of topic names: it yields only
    // nonMatchingTopic for this tenant and an empty set for any other input.
    TestContext ctx = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(), MetadataVersion.IBP_4_4_IV0B,
        t -> tenant.equals(t) ? Set.of(nonMatchingTopic) : Set.of());

    Map<String, String> biConfig = new HashMap<>(VALID_CONFIG);
    biConfig.put("link.mode", "BIDIRECTIONAL");
    biConfig.put("connection.mode", "inbound");
    biConfig.put("auto.create.mirror.topics.enable", "true");
    // A LITERAL filter naming only "topic-match"; the mirror topic added below is tenant +
    // "topic-other", which this filter does not name.
    biConfig.put("auto.create.mirror.topics.filters", "{\"topicFilters\":[{\"name\":\"topic-match\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");
    // All-topics verification is turned off here. The config-change test below shows that with it
    // set to "true", a non-wildcard filter is rejected.
    biConfig.put("switchover.enable.all.topics.verification", "false");
    createClusterLink(clusterLink(tenant + "link1", Uuid.randomUuid().toString(), biConfig, Optional.of(tenant)),
        ctx.clusterLinkControl, ctx.configControl, success());
    Uuid linkId = ctx.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

    // Only add a mirror topic control record for topic-other (which does NOT match the filter)
    List<ApiMessageAndVersion> records = new ArrayList<>();
    // maybeAddMirrorTopicRecord hands the generated records to records::add and returns an
    // ApiError; the records are not yet part of the context's state.
    ApiError error = ctx.mirrorTopicControl.maybeAddMirrorTopicRecord(
        new CreateTopicsRequestData.CreatableTopic().setName(nonMatchingTopic).setLinkName(tenant + "link1").setMirrorTopic(nonMatchingTopic + "-origin")
            .setSourceTopicId(Uuid.randomUuid()), TOPIC_ID, records::add);
    Assertions.assertEquals(Errors.NONE, error.error());
    // Replays the collected records so the controller state holds the mirror topic; without this
    // step the switchover check would run with no mirror topic in place.
    ctx.replay(records);

    // Switchover metadata creation should succeed because topic-other doesn't match the filter
    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.CREATE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN, 10L,
            ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE, (short) -1, "unchanged", -1L, "pair-test", 1L),
        ctx.clusterLinkControl,
        apiError -> Assertions.assertEquals(Errors.NONE, apiError.error()));
  }

  /**
   * Once switchover metadata exists, changing the auto-create filter to a non-wildcard one while
   * verification is "true" must be rejected.
   */
  @Test
  public void testValidateConfigChangeIfSwitchoverPairExistsRejectsNonWildcardFilterWhenVerificationEnabled() {
    // When verification is enabled and topic filter is NOT wildcard,
    // validateConfigChangeIfSwitchoverPairExists should reject
    String tenant = "lkc-cfgchg1_";
    // No tenant topic lookup is passed, unlike the tests that add mirror topics.
    TestContext ctx = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(), MetadataVersion.IBP_4_4_IV0B);

    Map<String, String> biConfig = new HashMap<>(VALID_CONFIG);
    biConfig.put("link.mode", "BIDIRECTIONAL");
    biConfig.put("connection.mode", "inbound");
    biConfig.put("auto.create.mirror.topics.enable", "true");
    biConfig.put("auto.create.mirror.topics.filters", "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");
    createClusterLink(clusterLink(tenant + "link1", Uuid.randomUuid().toString(), biConfig, Optional.of(tenant)),
        ctx.clusterLinkControl, ctx.configControl, success());
    Uuid linkId = ctx.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

    // Create switchover metadata
    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.CREATE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN, 10L,
            ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE, (short) -1, "unchanged", -1L, "pair-test", 1L),
        ctx.clusterLinkControl, apiError -> Assertions.assertEquals(Errors.NONE, apiError.error()));

    // Now try to change the topic filter to a non-wildcard filter — should be rejected
    Map<String, String> newConfigs = new HashMap<>();
    newConfigs.put("auto.create.mirror.topics.enable", "true");
    newConfigs.put("auto.create.mirror.topics.filters", "{\"topicFilters\":[{\"name\":\"foo\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");
    // Verification is requested in the same change, which is what makes the non-wildcard filter
    // "foo" invalid in this test.
    newConfigs.put("switchover.enable.all.topics.verification", "true");
    // An empty Optional means the change is allowed; a present value carries the rejection that
    // the assertions below inspect.
    Optional<ApiError> result =
        ctx.clusterLinkControl.validateConfigChangeIfSwitchoverPairExists(
            new ConfigResource(
                ConfigResource.Type.CLUSTER_LINK, linkId.toString()),
            newConfigs);
    Assertions.assertTrue(result.isPresent());
    Assertions.assertEquals(Errors.INVALID_REQUEST, result.get().error());
    // Pins the "non-wildcard filter" wording that tells this rejection apart from the "not
    // writeable" one in the next test.
    Assertions.assertTrue(result.get().message().contains("non-wildcard filter"));
  }

  /**
   * With verification off, a filter change that no longer covers an existing mirror topic is
   * rejected as "not writeable".
   */
  @Test
  public void testValidateConfigChangeIfSwitchoverPairExistsRejectsBadTopicWhenVerificationDisabled() {
    // When verification is disabled and topic filter changes to exclude an already-mirrored topic,
    // validateConfigChangeIfSwitchoverPairExists should reject with "not writeable"
    String tenant = "lkc-cfgchg2_";
    String topicName = tenant + "topic1";
    // The lookup yields topicName for this tenant and an empty set for any other input.
    TestContext ctx = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(), MetadataVersion.IBP_4_4_IV0B,
        t -> tenant.equals(t) ? Set.of(topicName) : Set.of());

    Map<String, String> biConfig = new HashMap<>(VALID_CONFIG);
    biConfig.put("link.mode", "BIDIRECTIONAL");
    biConfig.put("connection.mode", "inbound");
    biConfig.put("auto.create.mirror.topics.enable", "true");
    biConfig.put("auto.create.mirror.topics.filters", "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");
    createClusterLink(clusterLink(tenant + "link1", Uuid.randomUuid().toString(), biConfig, Optional.of(tenant)),
        ctx.clusterLinkControl, ctx.configControl, success());
    Uuid linkId = ctx.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

    // Create switchover metadata
    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.CREATE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN, 10L,
            ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE, (short) -1, "unchanged", -1L, "pair-test", 1L),
        ctx.clusterLinkControl, apiError -> Assertions.assertEquals(Errors.NONE, apiError.error()));

    // Add a mirror topic
    List<ApiMessageAndVersion> records = new ArrayList<>();
    // The mirror topic is added after switchover metadata exists, so the config change below is
    // checked against a pair that already has a mirrored topic.
    ApiError error = ctx.mirrorTopicControl.maybeAddMirrorTopicRecord(
        new CreateTopicsRequestData.CreatableTopic().setName(topicName).setLinkName(tenant + "link1").setMirrorTopic(topicName + "-origin")
            .setSourceTopicId(Uuid.randomUuid()), TOPIC_ID, records::add);
    Assertions.assertEquals(Errors.NONE, error.error());
    ctx.replay(records);

    // Now try to change filter to exclude the already-mirrored topic (verification disabled)
    Map<String, String> newConfigs = new HashMap<>();
    newConfigs.put("auto.create.mirror.topics.enable", "true");
    // A PREFIXED INCLUDE filter on "topic1" replaces the wildcard filter that was in force when
    // the mirror topic was added.
    newConfigs.put("auto.create.mirror.topics.filters", "{\"topicFilters\":[{\"name\":\"topic1\",\"filterType\":\"INCLUDE\",\"patternType\":\"PREFIXED\"}]}");
    // Verification is explicitly "false", so the non-wildcard rule from the previous test does not
    // decide this outcome.
    newConfigs.put("switchover.enable.all.topics.verification", "false");
    Optional<ApiError> result =
        ctx.clusterLinkControl.validateConfigChangeIfSwitchoverPairExists(
            new ConfigResource(
                ConfigResource.Type.CLUSTER_LINK, linkId.toString()),
            newConfigs);
    Assertions.assertTrue(result.isPresent());
    Assertions.assertEquals(Errors.INVALID_REQUEST, result.get().error());
    // The expected "not writeable" text ties this rejection to the existing mirror topic rather
    // than to the filter's form.
    Assertions.assertTrue(result.get().message().contains("not writeable"));
  }

  /**
   * The consumer offset rule that blocks switchover metadata creation also applies to a config
   * change made after the metadata exists.
   */
  @Test
  public void testValidateConfigChangeIfSwitchoverPairExistsRejectsRemoteMirrorConsumerOffsetTopicType() {
    String tenant = "lkc-cfgchgremote_";
    TestContext ctx = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(), MetadataVersion.IBP_4_4_IV0B);

    Map<String, String> biConfig = new HashMap<>(VALID_CONFIG);
    biConfig.put("link.mode", "BIDIRECTIONAL");
    biConfig.put("connection.mode", "inbound");
    biConfig.put("auto.create.mirror.topics.enable", "true");
    biConfig.put("auto.create.mirror.topics.filters", "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");
    createClusterLink(clusterLink(tenant + "link1", Uuid.randomUuid().toString(), biConfig, Optional.of(tenant)),
        ctx.clusterLinkControl, ctx.configControl, success());
    // This link has no consumer offset keys at first, so switchover metadata creation succeeds
    // before the change is tried.
    Uuid linkId = ctx.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.CREATE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN, 10L,
            ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE, (short) -1, "unchanged", -1L, "pair-test", 1L),
        ctx.clusterLinkControl, apiError -> Assertions.assertEquals(Errors.NONE, apiError.error()));

    // Attempt to change consumer offset group filters to include REMOTE_MIRROR — should be rejected
    Map<String, String> newConfigs = new HashMap<>();
    // The change repeats the wildcard topic filter, so the only element the check can reject is
    // the consumer offset filter added below.
    newConfigs.put("auto.create.mirror.topics.enable", "true");
    newConfigs.put("auto.create.mirror.topics.filters", "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");
    // Offset sync is turned on in the same change; together with REMOTE_MIRROR in topicTypes, this
    // is what triggers the rejection.
    newConfigs.put("consumer.offset.sync.enable", "true");
    newConfigs.put("consumer.offset.group.filters",
        "{\"groupFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\",\"topicTypes\":[\"LOCAL_MIRROR\",\"REMOTE_MIRROR\"]}]}");
    Optional<ApiError> result =
        ctx.clusterLinkControl.validateConfigChangeIfSwitchoverPairExists(
            new ConfigResource(
                ConfigResource.Type.CLUSTER_LINK, linkId.toString()),
            newConfigs);
    Assertions.assertTrue(result.isPresent());
    Assertions.assertEquals(Errors.INVALID_REQUEST, result.get().error());
    // Expects the same message fragment as the creation-time test, so both paths must keep
    // producing this wording for a REMOTE_MIRROR topic type.
    Assertions.assertTrue(result.get().message().contains("must set topicTypes to exactly"));
  }
}
