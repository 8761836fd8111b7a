/*
 * Tests how the cluster link control manager checks and stores switchover metadata on an existing
 * cluster link. Each test builds its own TestContext, creates a link by name and looks up its id.
 * It then sends alter requests whose result callback asserts the error code, and reads the stored
 * metadata back through findClusterLink. A link must exist and receive a CREATE alter that seeds
 * metadata before UPDATE alters can succeed. The cases cover generation staleness, pair id
 * matching, fields sent as keep-prior values, and which switchover types may move a link into
 * PENDING_INACTIVE.
 */
package org.apache.kafka.controller;

import io.confluent.link.api.ClusterLinkSwitchoverMetadata;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata.SwitchoverState;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata.SwitchoverType;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import org.apache.kafka.clients.admin.AlterClusterLinkOp;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.AlterClusterLinksRequestData.AlterClusterLinkData;
import org.apache.kafka.common.message.CreateClusterLinksRequestData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.server.common.MetadataVersion;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.Arguments;
import org.junit.jupiter.params.provider.MethodSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The class-level limit applies to each test method, so any single test running past 40 seconds
 * fails instead of blocking the run.
 */
@Timeout(40)
public class ClusterLinkControlManagerTest {

  /**
   * Passed as the configuration of every link created here; nothing in these tests adds entries,
   * so the map stays empty.
   */
  static final Map<String, String> VALID_CONFIG = new HashMap<>();

  @Test
  public void testUpdateSwitchoverMetadata() {
    // A fresh context per test keeps links, ids and metadata from carrying over between tests;
    // every test here uses the same metadata version.
    TestContext ctx = new TestContext(MetadataVersion.IBP_4_4_IV0B);

    Uuid nonExistentLinkId = Uuid.randomUuid();
    // The id is random and never registered with the control manager, so the request refers to no
    // link at all.
    AlterClusterLinkData alterData = alterClusterLinkData(
        nonExistentLinkId,
        AlterClusterLinkOp.UPDATE,
        SwitchoverType.REVERSE,
        10L,
        SwitchoverState.PENDING_PASSIVE,
        (short) 0,
        "",
        5L,
        "",
        -1L
    );
    alterClusterLink(alterData, ctx.clusterLinkControl, result -> {
      // The lookup failure is reported as CLUSTER_LINK_NOT_FOUND, not as a switchover validation
      // error, because no link record exists to validate against.
      assertEquals(Errors.CLUSTER_LINK_NOT_FOUND, result.error());
    });

    // Create cluster link
    CreateClusterLinksRequestData.EntryData clusterLink = clusterLink("test-link",
        Uuid.randomUuid().toString(), VALID_CONFIG);
    createClusterLink(clusterLink, ctx.clusterLinkControl, ctx.configControl, success());
    assertTrue(ctx.clusterLinkControl.getClusterLinkId("test-link").isPresent());

    // Get cluster link ID for further testing
    Uuid clusterLinkId = ctx.clusterLinkControl.getClusterLinkId("test-link").get();
    // Both the lookup by name and the lookup by id must succeed, so the name-to-id mapping and the
    // link record were both written.
    assertTrue(ctx.findClusterLink(clusterLinkId).isPresent());

    // ClusterLink without any switchover metadata cannot be update to PENDING_ACTIVE
    AlterClusterLinkData alterSwitchoverData = alterClusterLinkData(
        clusterLinkId,
        AlterClusterLinkOp.UPDATE,
        SwitchoverType.REVERSE,
        10L,
        SwitchoverState.PENDING_ACTIVE,
        (short) 0,
        "",
        5L,
        "",
        -1L
    );
    alterClusterLink(alterSwitchoverData, ctx.clusterLinkControl, result -> {
      // The link has no switchover metadata yet, so an UPDATE here is refused with INVALID_REQUEST
      // rather than creating metadata on the fly.
      assertEquals(Errors.INVALID_REQUEST, result.error());
    });

    // Update switchover metadata to ACTIVE state
    alterSwitchoverData = alterClusterLinkData(
        clusterLinkId,
        AlterClusterLinkOp.CREATE,
        SwitchoverType.UNKNOWN,
        10L,
        SwitchoverState.ACTIVE,
        (short) -1,
        "unchanged",
        -1L,
        "pair-abc",
        3L
    );
    // The CREATE op seeds the link's metadata at generation 3 with pair id pair-abc and state
    // ACTIVE; every later update in this test is judged against these stored values.
    alterClusterLink(alterSwitchoverData, ctx.clusterLinkControl, result -> {
      assertEquals(Errors.NONE, result.error());
    });

    // Update switchover metadata that is expected to fail
    alterSwitchoverData = alterClusterLinkData(
        clusterLinkId,
        AlterClusterLinkOp.UPDATE,
        SwitchoverType.REVERSE,
        10L,
        SwitchoverState.PENDING_ACTIVE,
        (short) 0,
        "",
        5L,
        "",
        -1L
    );
    alterClusterLink(alterSwitchoverData, ctx.clusterLinkControl, result -> {
      // The link now has ACTIVE metadata, yet moving to PENDING_ACTIVE is still refused. The
      // request carries an empty pair id and generation -1, so the rejection is tied to the
      // requested state, not to the pair id or staleness.
      assertEquals(Errors.INVALID_REQUEST, result.error());
    });

    alterSwitchoverData = alterClusterLinkData(
        clusterLinkId,
        AlterClusterLinkOp.UPDATE,
        SwitchoverType.REVERSE,
        20L,
        SwitchoverState.PENDING_PASSIVE,
        (short) 0,
        "",
        5L,
        "pair-wrong",
        4L
    );
    // Generation 4 is newer than the stored 3, so staleness does not apply; the request fails on
    // the pair id alone, pair-wrong against the stored pair-abc.
    alterClusterLink(alterSwitchoverData, ctx.clusterLinkControl, result -> {
      assertEquals(Errors.INVALID_REQUEST, result.error());
      assertTrue(result.message().contains("SwitchoverPairId mismatch"));
    });

    // Update switchover metadata that is expected to succeed
    alterSwitchoverData = alterClusterLinkData(
        clusterLinkId,
        AlterClusterLinkOp.UPDATE,
        SwitchoverType.REVERSE,
        10L,
        SwitchoverState.PENDING_PASSIVE,
        (short) 0,
        "",
        5L,
        "pair-abc",
        7L
    );
    // Matching pair id and generation 7, above the stored 3, so REVERSE into PENDING_PASSIVE from
    // ACTIVE is accepted and the request's fields are written.
    alterClusterLink(alterSwitchoverData, ctx.clusterLinkControl, result -> {
      assertEquals(Errors.NONE, result.error());
    });

    ClusterLinkSwitchoverMetadata expectedSwitchoverMetadata = new ClusterLinkSwitchoverMetadata(
        SwitchoverType.REVERSE,
        10L,
        SwitchoverState.PENDING_PASSIVE,
        (short) 0,
        "",
        5L,
        "pair-abc",
        7L
    );
    // Stored metadata must equal the request field for field, including the fields that the CREATE
    // request had sent as -1, "unchanged" and -1.
    assertEquals(expectedSwitchoverMetadata, ctx.findClusterLink(clusterLinkId).get().switchoverMetadata().get());

    // Now try with other fields not set
    alterSwitchoverData = alterClusterLinkData(
        clusterLinkId,
        AlterClusterLinkOp.UPDATE,
        SwitchoverType.REVERSE,
        -1L,
        SwitchoverState.UNKNOWN,
        (short) -1,
        "unchanged",
        -1L,
        "",
        -1L
    );
    // Every field here is a keep-prior value: -1 numbers, UNKNOWN state, -1 short, "unchanged", an
    // empty pair id and generation -1. The update is still accepted with NONE.
    alterClusterLink(alterSwitchoverData, ctx.clusterLinkControl, result -> {
      assertEquals(Errors.NONE, result.error());
    });
    // Equality with the same expected object shows none of those values overwrote stored ones,
    // e.g. generation stays 7 and the timestamp stays 10.
    assertEquals(expectedSwitchoverMetadata, ctx.findClusterLink(clusterLinkId).get().switchoverMetadata().get());
  }

  @Test
  public void testUpdateSwitchoverMetadataGenerationValidation() {
    TestContext ctx = new TestContext(MetadataVersion.IBP_4_4_IV0B);

    CreateClusterLinksRequestData.EntryData clusterLink = clusterLink("test-link",
        Uuid.randomUuid().toString(), VALID_CONFIG);
    createClusterLink(clusterLink, ctx.clusterLinkControl, ctx.configControl, success());
    Uuid clusterLinkId = ctx.clusterLinkControl.getClusterLinkId("test-link").get();

    AlterClusterLinkData alterData = alterClusterLinkData(
        clusterLinkId,
        AlterClusterLinkOp.CREATE,
        SwitchoverType.UNKNOWN,
        10L,
        SwitchoverState.ACTIVE,
        (short) -1,
        "unchanged",
        -1L,
        "pair-abc",
        5L
    );
    // Seeds metadata at generation 5 with timestamp 10 and state ACTIVE, the baseline that the
    // stale checks below compare against.
    alterClusterLink(alterData, ctx.clusterLinkControl, result -> {
      assertEquals(Errors.NONE, result.error());
    });

    ClusterLinkSwitchoverMetadata initialMetadata = ctx.findClusterLink(clusterLinkId).get().switchoverMetadata().get();
    assertEquals(5L, initialMetadata.generation());

    // Stale update with generation equal to the existing one is rejected.
    AlterClusterLinkData staleEqualGen = alterClusterLinkData(
        clusterLinkId,
        AlterClusterLinkOp.UPDATE,
        SwitchoverType.REVERSE,
        20L,
        SwitchoverState.PENDING_PASSIVE,
        (short) 0,
        "",
        5L,
        "pair-abc",
        5L
    );
    alterClusterLink(staleEqualGen, ctx.clusterLinkControl, result -> {
      assertEquals(Errors.INVALID_REQUEST, result.error());
      assertTrue(result.message().contains("Stale switchover metadata update"));
    });
    // The rejected request must leave nothing written: generation, timestamp and state still read
    // 5, 10 and ACTIVE, not 5, 20 and PENDING_PASSIVE.
    ClusterLinkSwitchoverMetadata afterStaleEqual = ctx.findClusterLink(clusterLinkId).get().switchoverMetadata().get();
    assertEquals(5L, afterStaleEqual.generation());
    assertEquals(10L, afterStaleEqual.switchoverTimestamp());
    assertEquals(SwitchoverState.ACTIVE, afterStaleEqual.switchoverState());

    // Stale update with generation less than the existing one is rejected.
    AlterClusterLinkData staleLessGen = alterClusterLinkData(
        clusterLinkId,
        AlterClusterLinkOp.UPDATE,
        SwitchoverType.REVERSE,
        30L,
        SwitchoverState.PENDING_PASSIVE,
        (short) 0,
        "",
        5L,
        "pair-abc",
        3L
    );
    // Generation 3 is below the stored 5 and is refused with the same stale message as the equal
    // case, so only a strictly greater generation passes.
    alterClusterLink(staleLessGen, ctx.clusterLinkControl, result -> {
      assertEquals(Errors.INVALID_REQUEST, result.error());
      assertTrue(result.message().contains("Stale switchover metadata update"));
    });
    // The timestamp is still 10, not the rejected 30.
    ClusterLinkSwitchoverMetadata afterStaleLess = ctx.findClusterLink(clusterLinkId).get().switchoverMetadata().get();
    assertEquals(5L, afterStaleLess.generation());
    assertEquals(10L, afterStaleLess.switchoverTimestamp());

    // Newer generation is accepted and persisted.
    AlterClusterLinkData newerGen = alterClusterLinkData(
        clusterLinkId,
        AlterClusterLinkOp.UPDATE,
        SwitchoverType.REVERSE,
        40L,
        SwitchoverState.PENDING_PASSIVE,
        (short) 0,
        "",
        5L,
        "pair-abc",
        10L
    );
    // Generation 10 is strictly above 5, so the update passes the staleness check.
    alterClusterLink(newerGen, ctx.clusterLinkControl, result -> {
      assertEquals(Errors.NONE, result.error());
    });
    // All request values were persisted: generation 10, timestamp 40, state PENDING_PASSIVE, and
    // the matching pair id.
    ClusterLinkSwitchoverMetadata afterNewer = ctx.findClusterLink(clusterLinkId).get().switchoverMetadata().get();
    assertEquals(10L, afterNewer.generation());
    assertEquals(40L, afterNewer.switchoverTimestamp());
    assertEquals(SwitchoverState.PENDING_PASSIVE, afterNewer.switchoverState());
    assertEquals("pair-abc", afterNewer.switchoverPairId());

    // Sentinel -1 generation bypasses the staleness check.
    AlterClusterLinkData sentinel = alterClusterLinkData(
        clusterLinkId,
        AlterClusterLinkOp.UPDATE,
        SwitchoverType.REVERSE,
        50L,
        SwitchoverState.PASSIVE,
        (short) 0,
        "",
        10L,
        "",
        -1L
    );
    alterClusterLink(sentinel, ctx.clusterLinkControl, result -> {
      assertEquals(Errors.NONE, result.error());
    });
    // Timestamp and state take the new values 50 and PASSIVE even though the request gave no
    // generation.
    ClusterLinkSwitchoverMetadata afterSentinel = ctx.findClusterLink(clusterLinkId).get().switchoverMetadata().get();
    assertEquals(50L, afterSentinel.switchoverTimestamp());
    assertEquals(SwitchoverState.PASSIVE, afterSentinel.switchoverState());
    // The empty pair id keeps the prior value.
    assertEquals("pair-abc", afterSentinel.switchoverPairId());
  }

  /**
   * Creates a link under the given name and seeds its metadata with a CREATE at generation 1,
   * timestamp 10 and pair id pair-abc, returning the link id. Callers rely on generation 1 so that
   * their first UPDATE uses 2, and on pair-abc so that their updates carrying that id match.
   */
  private Uuid linkWithSwitchoverMetadata(TestContext ctx, String name, SwitchoverState state) {
    CreateClusterLinksRequestData.EntryData clusterLink = clusterLink(name,
        Uuid.randomUuid().toString(), VALID_CONFIG);
    createClusterLink(clusterLink, ctx.clusterLinkControl, ctx.configControl, success());
    Uuid clusterLinkId = ctx.clusterLinkControl.getClusterLinkId(name).get();
    AlterClusterLinkData initialMetadata = alterClusterLinkData(
        clusterLinkId,
        AlterClusterLinkOp.CREATE,
        SwitchoverType.UNKNOWN,
        10L,
        state,
        (short) -1,
        "unchanged",
        -1L,
        "pair-abc",
        1L
    );
    alterClusterLink(initialMetadata, ctx.clusterLinkControl, result ->
        assertEquals(Errors.NONE, result.error()));
    return clusterLinkId;
  }

  @Test
  public void testUpdateSwitchoverMetadataAllowsPassiveToPendingInactiveForFailover() {
    TestContext ctx = new TestContext(MetadataVersion.IBP_4_4_IV0B);
    // Seeds PASSIVE at generation 1, so the FAILOVER below at generation 2 is newer.
    Uuid clusterLinkId = linkWithSwitchoverMetadata(ctx, "test-link", SwitchoverState.PASSIVE);

    // FAILOVER from PASSIVE to PENDING_INACTIVE is accepted.
    AlterClusterLinkData failover = alterClusterLinkData(
        clusterLinkId,
        AlterClusterLinkOp.UPDATE,
        SwitchoverType.FAILOVER,
        20L,
        SwitchoverState.PENDING_INACTIVE,
        (short) -1,
        "unchanged",
        -1L,
        "pair-abc",
        2L
    );
    alterClusterLink(failover, ctx.clusterLinkControl, result ->
        assertEquals(Errors.NONE, result.error()));
    // FAILOVER moved the link from PASSIVE to PENDING_INACTIVE at generation 2, and the stored
    // type became FAILOVER.
    ClusterLinkSwitchoverMetadata pendingInactive = ctx.findClusterLink(clusterLinkId)
        .get().switchoverMetadata().get();
    assertEquals(SwitchoverState.PENDING_INACTIVE, pendingInactive.switchoverState());
    assertEquals(SwitchoverType.FAILOVER, pendingInactive.switchoverType());
    assertEquals(2L, pendingInactive.generation());

    // Then move to INACTIVE with an UNKNOWN-typed update.
    AlterClusterLinkData inactivate = alterClusterLinkData(
        clusterLinkId,
        AlterClusterLinkOp.UPDATE,
        SwitchoverType.UNKNOWN,
        -1L,
        SwitchoverState.INACTIVE,
        (short) -1,
        "unchanged",
        -1L,
        "pair-abc",
        -1L
    );
    // The type is UNKNOWN, the timestamp and generation are -1, so this step changes only the
    // state; PENDING_INACTIVE to INACTIVE is accepted.
    alterClusterLink(inactivate, ctx.clusterLinkControl, result ->
        assertEquals(Errors.NONE, result.error()));
    assertEquals(SwitchoverState.INACTIVE,
        ctx.findClusterLink(clusterLinkId).get().switchoverMetadata().get().switchoverState());
  }

  @ParameterizedTest
  @MethodSource("pendingInactiveSourcesAndNonFailoverTypes")
  public void testUpdateSwitchoverMetadataRejectsPendingInactiveForNonFailoverTypes(
      SwitchoverState source, SwitchoverType type) {
    TestContext ctx = new TestContext(MetadataVersion.IBP_4_4_IV0B);
    // PENDING_PASSIVE is seeded via an extra hop from ACTIVE; the other sources are seeded
    // directly. All cases start at generation 1.
    boolean viaPendingPassive = source == SwitchoverState.PENDING_PASSIVE;
    Uuid clusterLinkId = linkWithSwitchoverMetadata(ctx, "test-link",
        viaPendingPassive ? SwitchoverState.ACTIVE : source);
    // Tracks the stored generation: 1 for ACTIVE or PASSIVE sources, 2 after the extra hop for a
    // PENDING_PASSIVE source.
    long generation = 1L;
    if (viaPendingPassive) {
      generation++;
      AlterClusterLinkData toPendingPassive = alterClusterLinkData(
          clusterLinkId, AlterClusterLinkOp.UPDATE, SwitchoverType.REVERSE, 15L,
          source, (short) -1, "unchanged", -1L, "pair-abc", generation);
      alterClusterLink(toPendingPassive, ctx.clusterLinkControl, result ->
          assertEquals(Errors.NONE, result.error()));
    }

    // Sending generation + 1 (2, or 3 for PENDING_PASSIVE) keeps the request newer than the stored
    // one, so the rejection comes from the REVERSE or RESTORE move into PENDING_INACTIVE, not from
    // staleness.
    AlterClusterLinkData update = alterClusterLinkData(
        clusterLinkId, AlterClusterLinkOp.UPDATE, type, 20L,
        SwitchoverState.PENDING_INACTIVE, (short) -1, "unchanged", -1L, "pair-abc",
        generation + 1);
    alterClusterLink(update, ctx.clusterLinkControl, result -> {
      assertEquals(Errors.INVALID_REQUEST, result.error());
      // The message doubles as the assertion's failure text, so a different rejection reason shows
      // up in the test report.
      assertTrue(result.message().contains("which is not allowed"), result.message());
    });
    // The seeded state and generation are still stored, showing the rejected update wrote nothing.
    ClusterLinkSwitchoverMetadata unchanged = ctx.findClusterLink(clusterLinkId)
        .get().switchoverMetadata().get();
    assertEquals(source, unchanged.switchoverState());
    assertEquals(generation, unchanged.generation());
  }

  /**
   * Cross product of three source states and two types, six cases; FAILOVER is left out because it
   * is the type that the tests above accept into PENDING_INACTIVE.
   */
  private static Stream<Arguments> pendingInactiveSourcesAndNonFailoverTypes() {
    List<SwitchoverState> sources = List.of(
        SwitchoverState.ACTIVE, SwitchoverState.PASSIVE, SwitchoverState.PENDING_PASSIVE);
    List<SwitchoverType> types = List.of(
        SwitchoverType.REVERSE, SwitchoverType.RESTORE);
    return sources.stream().flatMap(source ->
        types.stream().map(type -> Arguments.of(source, type)));
  }

  @Test
  public void testUpdateSwitchoverMetadataRejectsPendingInactiveWhileRestoreIsInFlight() {
    TestContext ctx = new TestContext(MetadataVersion.IBP_4_4_IV0B);
    // Generations run 1, 2, then -1 on the INACTIVE step, then 3 and 4, so each step that carries
    // a generation stays newer than the stored one.
    Uuid clusterLinkId = linkWithSwitchoverMetadata(ctx, "test-link", SwitchoverState.ACTIVE);

    // Drive FAILOVER to INACTIVE and RESTORE to PENDING_PASSIVE; all these transitions are allowed.
    AlterClusterLinkData failoverPendingInactive = alterClusterLinkData(
        clusterLinkId, AlterClusterLinkOp.UPDATE, SwitchoverType.FAILOVER, 20L,
        SwitchoverState.PENDING_INACTIVE, (short) -1, "unchanged", -1L, "pair-abc", 2L);
    alterClusterLink(failoverPendingInactive, ctx.clusterLinkControl, result ->
        assertEquals(Errors.NONE, result.error()));
    AlterClusterLinkData failoverInactive = alterClusterLinkData(
        clusterLinkId, AlterClusterLinkOp.UPDATE, SwitchoverType.UNKNOWN, -1L,
        SwitchoverState.INACTIVE, (short) -1, "unchanged", -1L, "pair-abc", -1L);
    alterClusterLink(failoverInactive, ctx.clusterLinkControl, result ->
        assertEquals(Errors.NONE, result.error()));
    AlterClusterLinkData restorePendingPassive = alterClusterLinkData(
        clusterLinkId, AlterClusterLinkOp.UPDATE, SwitchoverType.RESTORE, 30L,
        SwitchoverState.PENDING_PASSIVE, (short) -1, "unchanged", -1L, "pair-abc", 3L);
    alterClusterLink(restorePendingPassive, ctx.clusterLinkControl, result ->
        assertEquals(Errors.NONE, result.error()));

    // A FAILOVER to PENDING_INACTIVE is rejected while the RESTORE is in flight.
    AlterClusterLinkData nextFailover = alterClusterLinkData(
        clusterLinkId, AlterClusterLinkOp.UPDATE, SwitchoverType.FAILOVER, 40L,
        SwitchoverState.PENDING_INACTIVE, (short) -1, "unchanged", -1L, "pair-abc", 4L);
    // Generation 4 is newer than the stored 3, so this rejection comes from the RESTORE sitting in
    // PENDING_PASSIVE, not from staleness.
    alterClusterLink(nextFailover, ctx.clusterLinkControl, result -> {
      assertEquals(Errors.INVALID_REQUEST, result.error());
      assertTrue(result.message().contains("which is not allowed"), result.message());
    });
    // State, type and generation still read PENDING_PASSIVE, RESTORE and 3, so the in-flight
    // RESTORE is left intact.
    ClusterLinkSwitchoverMetadata unchanged = ctx.findClusterLink(clusterLinkId)
        .get().switchoverMetadata().get();
    assertEquals(SwitchoverState.PENDING_PASSIVE, unchanged.switchoverState());
    assertEquals(SwitchoverType.RESTORE, unchanged.switchoverType());
    assertEquals(3L, unchanged.generation());
  }

  @Test
  public void testUpdateSwitchoverMetadataAllowsPendingInactiveWhileReverseIsInFlight() {
    TestContext ctx = new TestContext(MetadataVersion.IBP_4_4_IV0B);
    Uuid clusterLinkId = linkWithSwitchoverMetadata(ctx, "test-link", SwitchoverState.ACTIVE);

    // While a REVERSE toward PENDING_PASSIVE is in flight, a FAILOVER to PENDING_INACTIVE is
    // still accepted and supersedes it.
    AlterClusterLinkData reversePendingPassive = alterClusterLinkData(
        clusterLinkId, AlterClusterLinkOp.UPDATE, SwitchoverType.REVERSE, 20L,
        SwitchoverState.PENDING_PASSIVE, (short) -1, "unchanged", -1L, "pair-abc", 2L);
    // REVERSE moves ACTIVE to PENDING_PASSIVE at generation 2, the same state the RESTORE test
    // above reached by another type.
    alterClusterLink(reversePendingPassive, ctx.clusterLinkControl, result ->
        assertEquals(Errors.NONE, result.error()));

    AlterClusterLinkData failoverPendingInactive = alterClusterLinkData(
        clusterLinkId, AlterClusterLinkOp.UPDATE, SwitchoverType.FAILOVER, 30L,
        SwitchoverState.PENDING_INACTIVE, (short) -1, "unchanged", -1L, "pair-abc", 3L);
    // With the same PENDING_PASSIVE state but type REVERSE, a FAILOVER at generation 3 is
    // accepted, so the rule depends on the stored type, not only the state.
    alterClusterLink(failoverPendingInactive, ctx.clusterLinkControl, result ->
        assertEquals(Errors.NONE, result.error()));

    // Both state and type now hold the FAILOVER values, showing the new switchover replaced the
    // REVERSE one.
    ClusterLinkSwitchoverMetadata superseded = ctx.findClusterLink(clusterLinkId)
        .get().switchoverMetadata().get();
    assertEquals(SwitchoverState.PENDING_INACTIVE, superseded.switchoverState());
    assertEquals(SwitchoverType.FAILOVER, superseded.switchoverType());
  }

}
