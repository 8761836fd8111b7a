/*
 * Tests how ClusterLinkControlManager handles a link's switchover metadata: creating it, changing
 * its state through UPDATE, removing it through DELETE, and refusing creation when the link's
 * configuration does not allow it. Each test builds a fresh TestContext, creates links by name,
 * and sends alter requests that carry the link ID, the operation, a switchover type, a timestamp,
 * a state, a pair ID and a generation. A callback checks the returned ApiError for each request.
 * The test then reads the stored metadata back through findClusterLink, so each case proves both
 * the response and the resulting state.
 */
package org.apache.kafka.controller;

import io.confluent.link.api.ClusterLinkSwitchoverMetadata;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.clients.admin.AlterClusterLinkOp;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.server.common.MetadataVersion;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Unit tests for {@link ClusterLinkControlManager}.
 */
@Timeout(40)
public class ClusterLinkControlManagerTest {

  /**
   * Shared base config for every test. Tests that need extra keys copy it with new
   * HashMap<>(VALID_CONFIG) before calling put, so a key added in one test never reaches the map
   * that other tests pass straight to clusterLink.
   */
  static final Map<String, String> VALID_CONFIG = new HashMap<>();

  // --- UPDATE transition matrix ---

  @Test
  public void testUpdateSwitchoverMetadataAllowsActiveToPendingInactiveForFailover() {
    // Each test builds its own TestContext at IBP_4_4_IV0B, so links and metadata made here are
    // invisible to other tests.
    TestContext ctx = new TestContext(MetadataVersion.IBP_4_4_IV0B);
    Uuid linkId = linkWithSwitchoverMetadata(ctx, "test-link", ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE);

    // ACTIVE to PENDING_INACTIVE under FAILOVER is accepted. The request carries timestamp 20,
    // pair ID pair-abc and generation 2; the generation-only update test below confirms those
    // argument positions by asserting timestamp 20 and generation 2.
    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.UPDATE, ClusterLinkSwitchoverMetadata.SwitchoverType.FAILOVER,
            20L, ClusterLinkSwitchoverMetadata.SwitchoverState.PENDING_INACTIVE, (short) -1, "unchanged", -1L, "pair-abc", 2L),
        ctx.clusterLinkControl,
        apiError -> assertEquals(Errors.NONE, apiError.error()));

    // Reading the state back from the stored link proves the transition was applied, not merely
    // acknowledged with NONE.
    assertEquals(ClusterLinkSwitchoverMetadata.SwitchoverState.PENDING_INACTIVE,
        ctx.findClusterLink(linkId).get().switchoverMetadata().get().switchoverState());
  }

  /**
   * Runs once for each listed target state, and every one must be refused once the link is in
   * PENDING_INACTIVE.
   */
  @ParameterizedTest
  @EnumSource(value = ClusterLinkSwitchoverMetadata.SwitchoverState.class, names = {"PENDING_PASSIVE", "PENDING_ACTIVE", "PASSIVE", "ACTIVE"})
  public void testUpdateSwitchoverMetadataRejectsLeavingPendingInactiveExceptToInactive(ClusterLinkSwitchoverMetadata.SwitchoverState bad) {
    TestContext ctx = new TestContext(MetadataVersion.IBP_4_4_IV0B);
    Uuid linkId = linkWithSwitchoverMetadata(ctx, "test-link", ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE);
    // Puts the link into PENDING_INACTIVE with the transition accepted in the test above; the
    // rejection and the later assertions depend on this step succeeding.
    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.UPDATE, ClusterLinkSwitchoverMetadata.SwitchoverType.FAILOVER,
            20L, ClusterLinkSwitchoverMetadata.SwitchoverState.PENDING_INACTIVE, (short) -1, "unchanged", -1L, "pair-abc", 2L),
        ctx.clusterLinkControl,
        apiError -> assertEquals(Errors.NONE, apiError.error()));

    // The switchover type varies with the target. For example, bad = PENDING_PASSIVE sends
    // RESTORE, while bad = PASSIVE sends FAILOVER. All four cases still expect INVALID_REQUEST.
    ClusterLinkSwitchoverMetadata.SwitchoverType type = (bad == ClusterLinkSwitchoverMetadata.SwitchoverState.PENDING_PASSIVE)
        ? ClusterLinkSwitchoverMetadata.SwitchoverType.RESTORE
        : ClusterLinkSwitchoverMetadata.SwitchoverType.FAILOVER;
    // The rejected request raises the timestamp to 30 and the generation to 3. If it were wrongly
    // applied, the generation check below would read 3 instead of 2.
    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.UPDATE, type,
            30L, bad, (short) -1, "unchanged", -1L, "pair-abc", 3L),
        ctx.clusterLinkControl,
        apiError -> {
          assertEquals(Errors.INVALID_REQUEST, apiError.error());
          // Matching the message ties the failure to the transition rule rather than to another
          // INVALID_REQUEST cause. The message is also passed as the failure text so a mismatch
          // shows what was returned.
          assertTrue(apiError.message().contains("which is not allowed"), apiError.message());
        });

    // state unchanged after the rejected alter
    ClusterLinkSwitchoverMetadata unchanged = ctx.findClusterLink(linkId).get().switchoverMetadata().get();
    assertEquals(ClusterLinkSwitchoverMetadata.SwitchoverState.PENDING_INACTIVE, unchanged.switchoverState());
    // Generation 2 proves nothing from the refused request, which carried 3, was written.
    assertEquals(2L, unchanged.generation());

    // control: PENDING_INACTIVE -> INACTIVE is allowed
    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.UPDATE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
            -1L, ClusterLinkSwitchoverMetadata.SwitchoverState.INACTIVE, (short) -1, "unchanged", -1L, "pair-abc", -1L),
        ctx.clusterLinkControl,
        apiError -> assertEquals(Errors.NONE, apiError.error()));
    // Acts as a control. The same link in the same PENDING_INACTIVE state does accept INACTIVE,
    // even with type UNKNOWN, timestamp -1 and generation -1.
    assertEquals(ClusterLinkSwitchoverMetadata.SwitchoverState.INACTIVE,
        ctx.findClusterLink(linkId).get().switchoverMetadata().get().switchoverState());
  }

  // An ACTIVE link rejects a move to PENDING_ACTIVE, but accepts an update without a state (UNKNOWN)
  // that bumps the generation and keeps the state ACTIVE.
  @Test
  public void testUpdateSwitchoverMetadataAcksActiveClusterWithGenerationOnlyUpdateForFailover() {
    TestContext ctx = new TestContext(MetadataVersion.IBP_4_4_IV0B);
    // The link starts ACTIVE, the same starting point as the failover test above.
    Uuid linkId = linkWithSwitchoverMetadata(ctx, "test-link", ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE);
    // ACTIVE to PENDING_ACTIVE is refused with the transition message, and this request must not
    // change anything the acknowledgement below then checks.
    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.UPDATE, ClusterLinkSwitchoverMetadata.SwitchoverType.FAILOVER,
            20L, ClusterLinkSwitchoverMetadata.SwitchoverState.PENDING_ACTIVE, (short) -1, "unchanged", -1L, "pair-abc", 2L),
        ctx.clusterLinkControl,
        apiError -> {
          assertEquals(Errors.INVALID_REQUEST, apiError.error());
          assertTrue(apiError.message().contains("which is not allowed"), apiError.message());
        });

    // no state given: the state stays ACTIVE while generation, type and timestamp are updated
    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.UPDATE, ClusterLinkSwitchoverMetadata.SwitchoverType.FAILOVER,
            20L, ClusterLinkSwitchoverMetadata.SwitchoverState.UNKNOWN, (short) -1, "unchanged", -1L, "pair-abc", 2L),
        ctx.clusterLinkControl,
        apiError -> assertEquals(Errors.NONE, apiError.error()));

    ClusterLinkSwitchoverMetadata acked =
        ctx.findClusterLink(linkId).get().switchoverMetadata().get();
    // An UPDATE with state UNKNOWN keeps the stored state ACTIVE, while the type, generation and
    // timestamp take the request's values FAILOVER, 2 and 20.
    assertEquals(ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE, acked.switchoverState());
    assertEquals(ClusterLinkSwitchoverMetadata.SwitchoverType.FAILOVER, acked.switchoverType());
    assertEquals(2L, acked.generation());
    assertEquals(20L, acked.switchoverTimestamp());
  }

  /**
   * One link passes through each DELETE rejection and then two accepted deletes. The order matters
   * because each step relies on the metadata earlier steps left in place. For example, with stored
   * generation 5, deletes at 5 and at 6 succeed, while deletes at 3 and -1 fail.
   */
  @Test
  public void testDeleteSwitchoverMetadata() {
    // given
    TestContext ctx = new TestContext(MetadataVersion.IBP_4_4_IV0B);

    // Attempt to delete non-existent link switchover metadata
    // a random UUID does not map to any cluster link
    alterClusterLink(
        alterClusterLinkData(Uuid.randomUuid(), AlterClusterLinkOp.DELETE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
            -1L, ClusterLinkSwitchoverMetadata.SwitchoverState.UNKNOWN, (short) -1, "unchanged", -1L, "", -1L),
        ctx.clusterLinkControl,
        apiError -> assertEquals(Errors.CLUSTER_LINK_NOT_FOUND, apiError.error()));

    // create the cluster link to test deleting
    // config modifications are not required
    createClusterLink(
        clusterLink("test-link", Uuid.randomUuid().toString(), VALID_CONFIG),
        ctx.clusterLinkControl,
        ctx.configControl,
        success());

    // the cluster link exists
    assertTrue(ctx.clusterLinkControl.getClusterLinkId("test-link").isPresent());
    // Alter requests address a link by ID, so the ID assigned at creation is looked up by name.
    Uuid linkId = ctx.clusterLinkControl.getClusterLinkId("test-link").get();
    // The link exists but has no switchover metadata yet, so the next DELETE has nothing to remove
    // and is refused.
    assertTrue(ctx.findClusterLink(linkId).isPresent());

    // can't delete a switchover metadata that doesn't exist
    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.DELETE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
            -1L, ClusterLinkSwitchoverMetadata.SwitchoverState.UNKNOWN, (short) -1, "unchanged", -1L, "", -1L),
        ctx.clusterLinkControl,
        apiError -> assertEquals(Errors.INVALID_REQUEST, apiError.error()));

    // create a switchover metadata for later delete
    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.CREATE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
            10L, ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE, (short) -1, "unchanged", -1L, "pair-test", 5L),
        ctx.clusterLinkControl,
        apiError -> assertEquals(Errors.NONE, apiError.error()));

    // can't delete with an empty switchover pair ID
    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.DELETE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
            -1L, ClusterLinkSwitchoverMetadata.SwitchoverState.UNKNOWN, (short) -1, "unchanged", -1L, "", -1L),
        ctx.clusterLinkControl,
        apiError -> {
          // The empty pair ID is the expected message here, even though the generation in this
          // request is also -1.
          assertEquals(Errors.INVALID_REQUEST, apiError.error());
          assertTrue(apiError.message().contains("SwitchoverPairId must be non-empty"));
        });

    // can't delete with mismatched switchover pair ID
    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.DELETE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
            -1L, ClusterLinkSwitchoverMetadata.SwitchoverState.UNKNOWN, (short) -1, "unchanged", -1L, "pair-wrong", 6L),
        ctx.clusterLinkControl,
        apiError -> {
          // Generation 6 is accepted at the end of this test, so this request fails only on
          // pair-wrong against the stored pair-test.
          assertEquals(Errors.INVALID_REQUEST, apiError.error());
          assertTrue(apiError.message().contains("SwitchoverPairId mismatch"));
        });

    // can't delete with invalid generation
    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.DELETE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
            -1L, ClusterLinkSwitchoverMetadata.SwitchoverState.UNKNOWN, (short) -1, "unchanged", -1L, "pair-test", -1L),
        ctx.clusterLinkControl,
        apiError -> {
          // The pair ID matches, but generation -1 is refused.
          assertEquals(Errors.INVALID_REQUEST, apiError.error());
          assertTrue(apiError.message().contains("Invalid switchover metadata delete"));
        });

    // can't delete if before the current generation
    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.DELETE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
            -1L, ClusterLinkSwitchoverMetadata.SwitchoverState.UNKNOWN, (short) -1, "unchanged", -1L, "pair-test", 3L),
        ctx.clusterLinkControl,
        apiError -> {
          // The stored generation is 5, and generation 3 is below it, so the delete is refused.
          // The next request at exactly 5 succeeds.
          assertEquals(Errors.INVALID_REQUEST, apiError.error());
          assertTrue(apiError.message().contains("Invalid switchover metadata delete"));
        });

    // deleting at the current generation succeeds
    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.DELETE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
            -1L, ClusterLinkSwitchoverMetadata.SwitchoverState.UNKNOWN, (short) -1, "unchanged", -1L, "pair-test", 5L),
        ctx.clusterLinkControl,
        apiError -> assertEquals(Errors.NONE, apiError.error()));

    // create a switchover metadata for later delete
    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.CREATE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
            10L, ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE, (short) -1, "unchanged", -1L, "pair-test", 5L),
        ctx.clusterLinkControl,
        apiError -> assertEquals(Errors.NONE, apiError.error()));

    // successful delete
    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.DELETE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
            -1L, ClusterLinkSwitchoverMetadata.SwitchoverState.UNKNOWN, (short) -1, "unchanged", -1L, "pair-test", 6L),
        ctx.clusterLinkControl,
        apiError -> assertEquals(Errors.NONE, apiError.error()));

    // the switchover metadata is gone
    assertTrue(ctx.findClusterLink(linkId).get().switchoverMetadata().isEmpty());
  }

  // --- Switchover metadata creation validation tests ---

  @Test
  public void testCreateSwitchoverMetadataBlockedByMultipleLinks() {
    // given
    final String tenant = "lkc-123_";
    // Uses the TestContext constructor that takes the NO_OP ConfigurationValidator and an empty
    // Optional. Link creation with the link.mode and connection.mode keys is asserted to succeed,
    // so every rejection in these tests comes from the switchover CREATE.
    TestContext ctx = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(), MetadataVersion.IBP_4_4_IV0B);

    // create two bidirectional inbound links with the same tenant prefix
    Map<String, String> biConfig = new HashMap<>(VALID_CONFIG);
    // Both links share this config, so the only difference from the single-link case is a second
    // link under the same tenant.
    biConfig.put("link.mode", "BIDIRECTIONAL");
    biConfig.put("connection.mode", "inbound");

    // The tenant string serves both as the name prefix and as the Optional tenant argument, so
    // both links count against the same tenant.
    createClusterLink(
        clusterLink(tenant + "link1", Uuid.randomUuid().toString(), biConfig, Optional.of(tenant)),
        ctx.clusterLinkControl,
        ctx.configControl,
        success());

    createClusterLink(
        clusterLink(tenant + "link2", Uuid.randomUuid().toString(), biConfig, Optional.of(tenant)),
        ctx.clusterLinkControl,
        ctx.configControl,
        success());

    // Only link1 is targeted. The CREATE arguments match the request that succeeds in the
    // verification-disabled test, so the second link is what causes the rejection.
    Uuid linkId1 = ctx.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

    // switchover metadata should be blocked because multiple links exist on the same tenant
    alterClusterLink(
        alterClusterLinkData(linkId1, AlterClusterLinkOp.CREATE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
            10L, ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE, (short) -1, "unchanged", -1L, "pair-test", 1L),
        ctx.clusterLinkControl,
        apiError -> {
          assertEquals(Errors.INVALID_REQUEST, apiError.error());
          // The error code alone would not tell this rule apart from the other creation checks, so
          // the message is matched as well.
          assertTrue(apiError.message().contains("Multiple cluster links exist on tenant"));
        });
  }

  @Test
  public void testCreateSwitchoverMetadataBlockedByNonBidirectionalLink() {
    // given
    final String tenant = "lkc-456_";
    // VALID_CONFIG is used unchanged, without link.mode BIDIRECTIONAL or connection.mode inbound.
    TestContext ctx = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(), MetadataVersion.IBP_4_4_IV0B);

    // create a non-bidirectional link
    createClusterLink(
        clusterLink(tenant + "link1", Uuid.randomUuid().toString(), VALID_CONFIG, Optional.of(tenant)),
        ctx.clusterLinkControl,
        ctx.configControl,
        success());

    Uuid linkId = ctx.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

    // switchover metadata should be blocked because the link is not bidirectional
    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.CREATE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
            10L, ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE, (short) -1, "unchanged", -1L, "pair-test", 1L),
        ctx.clusterLinkControl,
        apiError -> {
          assertEquals(Errors.INVALID_REQUEST, apiError.error());
          // The expected message names the bidirectional requirement, which separates this refusal
          // from the tenant, prefix and filter cases.
          assertTrue(apiError.message().contains("Switchover is only supported on bidirectional links"));
        });
  }

  @Test
  public void testCreateSwitchoverMetadataBlockedByTopicPrefixing() {
    // given
    final String tenant = "lkc-789_";
    // Only one link exists under this tenant, so the multiple-links rule cannot be the cause here.
    TestContext ctx = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(), MetadataVersion.IBP_4_4_IV0B);

    // create a bidirectional inbound link with topic prefixing enabled
    Map<String, String> biConfigWithPrefix = new HashMap<>(VALID_CONFIG);
    biConfigWithPrefix.put("link.mode", "BIDIRECTIONAL");
    biConfigWithPrefix.put("connection.mode", "inbound");
    // Apart from the bidirectional inbound keys, the prefix is the only key added, so it alone
    // causes the refusal.
    biConfigWithPrefix.put("cluster.link.prefix", "remote.");

    createClusterLink(
        clusterLink(tenant + "link1", Uuid.randomUuid().toString(), biConfigWithPrefix, Optional.of(tenant)),
        ctx.clusterLinkControl,
        ctx.configControl,
        success());

    Uuid linkId = ctx.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

    // switchover metadata should be blocked because topic prefixing is enabled
    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.CREATE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
            10L, ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE, (short) -1, "unchanged", -1L, "pair-test", 1L),
        ctx.clusterLinkControl,
        apiError -> {
          assertEquals(Errors.INVALID_REQUEST, apiError.error());
          // Matches the prefixing rule's message rather than the bidirectional one, which confirms
          // the link passed that earlier requirement.
          assertTrue(apiError.message().contains("topic prefixing enabled"));
        });
  }

  @Test
  public void testCreateSwitchoverMetadataBlockedByNonWildcardTopicFilter() {
    // given
    final String tenant = "lkc-filt_";
    TestContext ctx = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(), MetadataVersion.IBP_4_4_IV0B);

    // bidirectional inbound with a single literal topic filter instead of one that includes all topics
    Map<String, String> biConfig = new HashMap<>(VALID_CONFIG);
    biConfig.put("link.mode", "BIDIRECTIONAL");
    biConfig.put("connection.mode", "inbound");
    // Enables auto-created mirror topics, so the filter that follows is what the creation check
    // inspects.
    biConfig.put("auto.create.mirror.topics.enable", "true");
    // A single LITERAL INCLUDE filter for the topic foo, which does not cover all topics.
    biConfig.put("auto.create.mirror.topics.filters",
        "{\"topicFilters\":[{\"name\":\"foo\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");

    createClusterLink(
        clusterLink(tenant + "link1", Uuid.randomUuid().toString(), biConfig, Optional.of(tenant)),
        ctx.clusterLinkControl,
        ctx.configControl,
        success());

    Uuid linkId = ctx.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

    // switchover metadata should be blocked because the topic filter is not "all topics"
    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.CREATE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
            10L, ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE, (short) -1, "unchanged", -1L, "pair-test", 1L),
        ctx.clusterLinkControl,
        apiError -> {
          assertEquals(Errors.INVALID_REQUEST, apiError.error());
          // The message confirms the refusal comes from the filter and not from the link mode or
          // from tenant uniqueness.
          assertTrue(apiError.message().contains("must have auto-mirror topic filter set to include all topics"));
        });
  }

  @Test
  public void testCreateSwitchoverMetadataAllowsNonWildcardTopicFilterWhenVerificationDisabled() {
    // given
    final String tenant = "lkc-noverif_";
    // Same setup as the filter test above, so the outcomes can be compared directly.
    TestContext ctx = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(), MetadataVersion.IBP_4_4_IV0B);

    Map<String, String> biConfig = new HashMap<>(VALID_CONFIG);
    biConfig.put("link.mode", "BIDIRECTIONAL");
    biConfig.put("connection.mode", "inbound");
    // This config matches the test above key for key, apart from the verification flag set after
    // the filters, so that flag alone turns the rejection into NONE.
    biConfig.put("auto.create.mirror.topics.enable", "true");
    // non-wildcard predicate (same shape as the test above)
    biConfig.put("auto.create.mirror.topics.filters",
        "{\"topicFilters\":[{\"name\":\"foo\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");
    // opt out of the all-topics verification gate
    biConfig.put("switchover.enable.all.topics.verification", "false");

    createClusterLink(
        clusterLink(tenant + "link1", Uuid.randomUuid().toString(), biConfig, Optional.of(tenant)),
        ctx.clusterLinkControl,
        ctx.configControl,
        success());

    // The CREATE request below is identical to the one refused in the filter test.
    Uuid linkId = ctx.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

    // switchover metadata should succeed -- the all-topics verification is disabled despite the non-wildcard filter
    alterClusterLink(
        alterClusterLinkData(linkId, AlterClusterLinkOp.CREATE, ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
            10L, ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE, (short) -1, "unchanged", -1L, "pair-test", 1L),
        ctx.clusterLinkControl,
        apiError -> assertEquals(Errors.NONE, apiError.error()));
  }

}
