/*
 * Tests how the cluster link controller gates topic creation, topic deletion and creation of
 * switchover metadata according to a link's switchover state. Most tests build a fresh
 * TestContext, give a tenant's link one or two switchover states, then call
 * blockTopicCreationForSwitchoverCallback or blockTopicDeletionForSwitchoverCallback: an empty
 * Optional means allowed, a present one carries the message that blocks it. Records produced by
 * the mirror topic manager are replayed into the same context, so later calls see the topic and
 * its mirror state. Order matters: the tenant's link exists before a mirror topic is registered on
 * it, and a mirror topic is registered before its state is changed.
 */
package org.apache.kafka.controller;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;

import org.apache.kafka.clients.admin.AlterClusterLinkOp;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.message.AlterMirrorTopicsRequestData;
import org.apache.kafka.common.message.CreateTopicsRequestData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ApiError;
import org.apache.kafka.server.common.ApiMessageAndVersion;
import org.apache.kafka.server.common.MetadataVersion;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.EnumSource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

@Timeout(value = 40)
public class ClusterLinkControlManagerTest {

    /**
     * Copied into a fresh map by the tests that build link configs, so each test adds its own link
     * settings without changing this shared map.
     */
    static final Map<String, String> VALID_CONFIG = new HashMap<>();
    /**
     * Created once and reused by several tests; each of them builds its own TestContext, so the
     * same id is registered in separate contexts.
     */
    static final Uuid TOPIC_ID = Uuid.randomUuid();

    /**
     * Registers tenant + "mirror-topic" as a mirror of "source-topic" on the link tenant +
     * "link1", under the given topic id. Callers first set up a link for the same tenant, because
     * the record names that link.
     */
    private void registerMirrorTopic(TestContext ctx, String tenant, Uuid topicId) {
        List<ApiMessageAndVersion> records = new ArrayList<>();
        // The call only hands records to the consumer; the replay below applies them to the
        // context so the callbacks can find the topic id.
        ApiError error = ctx.mirrorTopicControl.maybeAddMirrorTopicRecord(
                new CreateTopicsRequestData.CreatableTopic()
                        .setName(tenant + "mirror-topic")
                        .setLinkName(tenant + "link1")
                        .setMirrorTopic("source-topic")
                        .setSourceTopicId(Uuid.randomUuid()),
                topicId, records::add);
        // Checked before replaying, so a rejected registration fails the test here instead of in a
        // later, less clear assertion.
        assertEquals(Errors.NONE, error.error());
        ctx.replay(records);
    }

    /** Moves the mirror topic through PendingStoppedMirror to StoppedMirror. */
    private void stopMirrorTopic(TestContext ctx, String topicName) {
        // The two states are requested in this order, and each step's records are replayed before
        // the next request, so the second change starts from the state the first produced.
        for (String state : List.of("PendingStoppedMirror", "StoppedMirror")) {
            List<ApiMessageAndVersion> records = new ArrayList<>();
            ApiError error = ctx.mirrorTopicControl.alterMirrorState(
                    new AlterMirrorTopicsRequestData.AlterMirrorTopic()
                            .setTopic(topicName)
                            .setMirrorTopicState(state),
                    records::add);
            // The error message is passed as the failure text, so a rejected transition shows the
            // controller's reason.
            assertEquals(Errors.NONE, error.error(), error.message());
            ctx.replay(records);
        }
    }

    @Test
    public void testBlockTopicCreationForSwitchoverCallbackBlocksMirrorTopicOnActiveCluster() {
        // The tenant string ends in '_' and prefixes both topic and link names, e.g.
        // "lkc-blockmirror1_some-topic"; each test uses its own tenant.
        final String tenant = "lkc-blockmirror1" + '_';
        final String topicName = tenant + "some-topic";
        TestContext ctx = switchoverLinkInState(tenant,
            ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE);
        // Arguments are tenant, topic name, whether the topic is a mirror topic, and whether the
        // request was forwarded; here a forwarded mirror topic on an ACTIVE link.
        Optional<String> result = ctx.clusterLinkControl.blockTopicCreationForSwitchoverCallback(
            Optional.of(tenant), topicName, true, true);
        assertTrue(result.isPresent());
        assertTrue(result.get().contains("Mirror topic creation is not allowed"), result.get());
        // The block message names the current switchover state, here ACTIVE.
        assertTrue(result.get().contains("ACTIVE"), result.get());
    }

    @Test
    public void testBlockTopicCreationForSwitchoverCallbackAllowsOrdinaryTopicOnActiveCluster() {
        final String tenant = "lkc-blockmirror2" + '_';
        final String topicName = tenant + "some-topic";
        TestContext ctx = switchoverLinkInState(tenant,
            ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE);
        // Same ACTIVE link, but with the mirror flag false an ordinary topic is allowed, so the
        // result is empty.
        assertEquals(Optional.empty(), ctx.clusterLinkControl.blockTopicCreationForSwitchoverCallback(
            Optional.of(tenant), topicName, false, true));
    }

    @Test
    public void testBlockTopicCreationForSwitchoverCallbackAllowsMirrorTopicOnPassiveCluster() {
        final String tenant = "lkc-blockmirror3" + '_';
        final String topicName = tenant + "some-topic";
        TestContext ctx = switchoverLinkInState(tenant,
            ClusterLinkSwitchoverMetadata.SwitchoverState.PASSIVE);
        // On a PASSIVE link a forwarded mirror topic creation is allowed.
        assertEquals(Optional.empty(), ctx.clusterLinkControl.blockTopicCreationForSwitchoverCallback(
            Optional.of(tenant), topicName, true, true));
    }

    @Test
    public void testBlockTopicCreationForSwitchoverCallbackBlocksMirrorTopicWhenPendingActive() {
        final String tenant = "lkc-blockmirror4" + '_';
        final String topicName = tenant + "some-topic";
        // the latest transition is in flight (PENDING_ACTIVE); block mirror topic creation
        TestContext ctx = switchoverLinkInState(tenant,
            ClusterLinkSwitchoverMetadata.SwitchoverState.PASSIVE,
            ClusterLinkSwitchoverMetadata.SwitchoverState.PENDING_ACTIVE);
        Optional<String> mirror = ctx.clusterLinkControl.blockTopicCreationForSwitchoverCallback(
            Optional.of(tenant), topicName, true, true);
        assertTrue(mirror.isPresent());
        assertTrue(mirror.get().contains("Mirror topic creation is not allowed"), mirror.get());
        // ordinary topic creation is still allowed at this point
        assertEquals(Optional.empty(), ctx.clusterLinkControl.blockTopicCreationForSwitchoverCallback(
            Optional.of(tenant), topicName, false, true));
    }

    /**
     * Runs once for PENDING_PASSIVE and once for PENDING_INACTIVE, each time after ACTIVE.
     */
    @ParameterizedTest
    @EnumSource(value = ClusterLinkSwitchoverMetadata.SwitchoverState.class, names = {"PENDING_PASSIVE", "PENDING_INACTIVE"})
    public void testBlockTopicCreationForSwitchoverCallbackBlocksEverythingWhenLeavingActive(
            ClusterLinkSwitchoverMetadata.SwitchoverState pending) {
        final String tenant = "lkc-blockmirror6" + '_';
        final String topicName = tenant + "some-topic";
        // leaving ACTIVE: neither mirror topics nor ordinary topics may be created
        TestContext ctx = switchoverLinkInState(tenant,
            ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE, pending);
        // Both kinds of topic are checked against the same context, since a block that covers
        // everything must hold for either flag value.
        for (boolean isMirrorTopic : new boolean[] {true, false}) {
            Optional<String> result = ctx.clusterLinkControl.blockTopicCreationForSwitchoverCallback(
                Optional.of(tenant), topicName, isMirrorTopic, true);
            assertTrue(result.isPresent(), "expected a block for isMirrorTopic=" + isMirrorTopic);
            // The message holds the enum's name, e.g. "switchover state: PENDING_INACTIVE" in the
            // second run.
            assertTrue(result.get().contains("switchover state: " + pending), result.get());
            // The message's first words follow the flag: "Mirror topic..." when true, "Topic..."
            // when false, and the loop checks both.
            assertTrue(result.get().startsWith(isMirrorTopic ? "Mirror topic" : "Topic"), result.get());
        }
    }

    @Test
    public void testBlockTopicCreationForSwitchoverCallbackAllowsUnforwardedMirrorCreationWhilePendingActive() {
        final String tenant = "lkc-blockmirror7" + '_';
        final String topicName = tenant + "some-topic";
        // an unforwarded mirror topic creation is allowed while PENDING_ACTIVE
        TestContext ctx = switchoverLinkInState(tenant,
            ClusterLinkSwitchoverMetadata.SwitchoverState.PASSIVE,
            ClusterLinkSwitchoverMetadata.SwitchoverState.PENDING_ACTIVE);
        // The last argument is false, so the same mirror topic creation is treated as unforwarded
        // and allowed.
        assertEquals(Optional.empty(), ctx.clusterLinkControl.blockTopicCreationForSwitchoverCallback(
            Optional.of(tenant), topicName, true, false));
        // ...but a forwarded request is still blocked
        Optional<String> forwarded = ctx.clusterLinkControl.blockTopicCreationForSwitchoverCallback(
            Optional.of(tenant), topicName, true, true);
        assertTrue(forwarded.isPresent());
        assertTrue(forwarded.get().contains("Mirror topic creation is not allowed"), forwarded.get());
    }

    @Test
    public void testBlockTopicCreationForSwitchoverCallbackAllowsUnforwardedMirrorWhilePendingPassive() {
        // Mirrors the PENDING_ACTIVE case above, but for a link leaving ACTIVE, where the
        // unforwarded exemption also applies.
        final String tenant = "lkc-blockmirror10" + '_';
        final String topicName = tenant + "some-topic";
        // an unforwarded mirror topic creation is allowed while PENDING_PASSIVE
        TestContext ctx = switchoverLinkInState(tenant,
            ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE,
            ClusterLinkSwitchoverMetadata.SwitchoverState.PENDING_PASSIVE);
        assertEquals(Optional.empty(), ctx.clusterLinkControl.blockTopicCreationForSwitchoverCallback(
            Optional.of(tenant), topicName, true, false));
        // ...but a forwarded request is still blocked
        Optional<String> forwarded = ctx.clusterLinkControl.blockTopicCreationForSwitchoverCallback(
            Optional.of(tenant), topicName, true, true);
        assertTrue(forwarded.isPresent());
        assertTrue(forwarded.get().contains("Mirror topic creation is not allowed"), forwarded.get());
    }

    @Test
    public void testBlockTopicCreationForSwitchoverCallbackStillBlocksUnforwardedOrdinaryTopicWhilePending() {
        final String tenant = "lkc-blockmirror8" + '_';
        final String topicName = tenant + "some-topic";
        // the exemption for unforwarded requests covers only mirror topics; ordinary topic creation stays blocked
        TestContext ctx = switchoverLinkInState(tenant,
            ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE,
            ClusterLinkSwitchoverMetadata.SwitchoverState.PENDING_PASSIVE);
        // Both flags false: an ordinary topic in an unforwarded request, still blocked because the
        // link is leaving ACTIVE.
        Optional<String> result = ctx.clusterLinkControl.blockTopicCreationForSwitchoverCallback(
            Optional.of(tenant), topicName, false, false);
        assertTrue(result.isPresent());
        assertTrue(result.get().startsWith("Topic creation is not allowed"), result.get());
    }

    @Test
    public void testBlockTopicCreationForSwitchoverCallbackStillBlocksUnforwardedMirrorWhenActive() {
        final String tenant = "lkc-blockmirror9" + '_';
        final String topicName = tenant + "some-topic";
        // without a transition in flight, an unforwarded mirror topic creation is still blocked
        TestContext ctx = switchoverLinkInState(tenant,
            ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE);
        // Only ACTIVE is set, so the unforwarded exemption, which needs a pending state, does not
        // apply.
        Optional<String> result = ctx.clusterLinkControl.blockTopicCreationForSwitchoverCallback(
            Optional.of(tenant), topicName, true, false);
        assertTrue(result.isPresent());
        // The block comes from the settled ACTIVE state, which the message names.
        assertTrue(result.get().contains("ACTIVE"), result.get());
    }

    @Test
    public void testBlockTopicCreationForSwitchoverCallbackAllowsMirrorTopicWithoutSwitchoverMetadata() {
        // without switchover metadata nothing is blocked
        final String tenant = "lkc-blockmirror5" + '_';
        final String topicName = tenant + "some-topic";
        // The link is created directly with createClusterLink and never given switchover state,
        // unlike the links built by switchoverLinkInState.
        TestContext ctx = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(),
            MetadataVersion.IBP_4_4_IV0B);
        Map<String, String> biConfig = new HashMap<>(VALID_CONFIG);
        // Bidirectional inbound link with mirror topic auto-creation on and a single INCLUDE
        // filter on the name "*".
        biConfig.put("link.mode", "BIDIRECTIONAL");
        biConfig.put("connection.mode", "inbound");
        biConfig.put("auto.create.mirror.topics.enable", "true");
        biConfig.put("auto.create.mirror.topics.filters",
            "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");
        createClusterLink(clusterLink(tenant + "link1", Uuid.randomUuid().toString(), biConfig,
                Optional.of(tenant)), ctx.clusterLinkControl, ctx.configControl, success());
        // With no switchover metadata, even a forwarded mirror topic creation returns empty.
        assertEquals(Optional.empty(), ctx.clusterLinkControl.blockTopicCreationForSwitchoverCallback(
            Optional.of(tenant), topicName, true, true));
    }

    @Test
    public void testBlockTopicDeletionForSwitchoverCallbackAllowsStoppedMirrorTopicWhenPendingActive() {
        // Uses the class-wide TOPIC_ID; this test's own context keeps it apart from other tests
        // that use the same id.
        final String tenant = "lkc-deletemirror5" + '_';
        // while PENDING_ACTIVE a mirror topic becomes deletable once it is stopped
        TestContext ctx = switchoverLinkInState(tenant,
            ClusterLinkSwitchoverMetadata.SwitchoverState.PASSIVE,
            ClusterLinkSwitchoverMetadata.SwitchoverState.PENDING_ACTIVE);
        registerMirrorTopic(ctx, tenant, TOPIC_ID);
        // Right after registration the mirror topic is still active, so deletion is blocked while
        // PENDING_ACTIVE.
        assertTrue(ctx.clusterLinkControl.blockTopicDeletionForSwitchoverCallback(TOPIC_ID).isPresent());
        // The name matches the one registerMirrorTopic gave the topic; after both state steps the
        // topic is StoppedMirror.
        stopMirrorTopic(ctx, tenant + "mirror-topic");
        // The same id now returns empty: stopping the mirror lifts the deletion block.
        assertEquals(Optional.empty(), ctx.clusterLinkControl.blockTopicDeletionForSwitchoverCallback(TOPIC_ID));
    }

    @Test
    public void testBlockTopicDeletionForSwitchoverCallbackBlocksMirrorTopicWhenPendingActive() {
        final String tenant = "lkc-deletemirror1" + '_';
        final Uuid topicId = Uuid.randomUuid();
        TestContext ctx = switchoverLinkInState(tenant,
            ClusterLinkSwitchoverMetadata.SwitchoverState.PASSIVE,
            ClusterLinkSwitchoverMetadata.SwitchoverState.PENDING_ACTIVE);
        // The topic stays in its registered, unstopped state, so the PENDING_ACTIVE block applies.
        registerMirrorTopic(ctx, tenant, topicId);
        Optional<String> result = ctx.clusterLinkControl.blockTopicDeletionForSwitchoverCallback(topicId);
        assertTrue(result.isPresent());
        assertTrue(result.get().contains("Mirror topic deletion is not allowed"), result.get());
        // The message names the pending state, PENDING_ACTIVE.
        assertTrue(result.get().contains("PENDING_ACTIVE"), result.get());
    }

    /**
     * Runs once with a link that is only ACTIVE and once with one that is only PASSIVE; neither
     * blocks mirror topic deletion.
     */
    @ParameterizedTest
    @EnumSource(value = ClusterLinkSwitchoverMetadata.SwitchoverState.class, names = {"ACTIVE", "PASSIVE"})
    public void testBlockTopicDeletionForSwitchoverCallbackAllowsMirrorTopicWhenNotPendingActive(
            ClusterLinkSwitchoverMetadata.SwitchoverState state) {
        final String tenant = "lkc-deletemirror2" + '_';
        final Uuid topicId = Uuid.randomUuid();
        TestContext ctx = switchoverLinkInState(tenant, state);
        registerMirrorTopic(ctx, tenant, topicId);
        assertEquals(Optional.empty(), ctx.clusterLinkControl.blockTopicDeletionForSwitchoverCallback(topicId));
    }

    @Test
    public void testBlockTopicDeletionForSwitchoverCallbackAllowsNonMirrorTopic() {
        final String tenant = "lkc-deletemirror3" + '_';
        // The link is PENDING_ACTIVE, which blocks mirror topic deletion, so only the missing
        // mirror mapping explains the empty result below.
        TestContext ctx = switchoverLinkInState(tenant,
            ClusterLinkSwitchoverMetadata.SwitchoverState.PASSIVE,
            ClusterLinkSwitchoverMetadata.SwitchoverState.PENDING_ACTIVE);
        // a topic id with no mirror topic mapping is not blocked
        assertEquals(Optional.empty(),
            ctx.clusterLinkControl.blockTopicDeletionForSwitchoverCallback(Uuid.randomUuid()));
    }

    @Test
    public void testBlockTopicDeletionForSwitchoverCallbackAllowsMirrorTopicWithoutSwitchoverMetadata() {
        final String tenant = "lkc-deletemirror4" + '_';
        final Uuid topicId = Uuid.randomUuid();
        // Link without switchover metadata; its config sets only the link and connection modes,
        // and registering the mirror topic still succeeds, as registerMirrorTopic asserts.
        TestContext ctx = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(),
            MetadataVersion.IBP_4_4_IV0B);
        Map<String, String> biConfig = new HashMap<>(VALID_CONFIG);
        biConfig.put("link.mode", "BIDIRECTIONAL");
        biConfig.put("connection.mode", "inbound");
        createClusterLink(clusterLink(tenant + "link1", Uuid.randomUuid().toString(), biConfig,
                Optional.of(tenant)), ctx.clusterLinkControl, ctx.configControl, success());
        registerMirrorTopic(ctx, tenant, topicId);
        // Without switchover metadata a registered mirror topic can be deleted.
        assertEquals(Optional.empty(), ctx.clusterLinkControl.blockTopicDeletionForSwitchoverCallback(topicId));
    }

    @Test
    public void testCreateSwitchoverMetadataBlockedByActiveMirrorOnActiveCluster() {
        final String tenant = "lkc-abc" + '_';
        final String topicName = tenant + "topic1";
        // The last argument maps a tenant prefix to the topic names the context reports for it:
        // only this tenant has topicName, any other prefix gets an empty set.
        TestContext ctx = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(),
            MetadataVersion.IBP_4_4_IV0B, prefix -> Objects.equals(tenant, prefix) ? Set.of(topicName) : Set.of());

        Map<String, String> biConfig = new HashMap<>(VALID_CONFIG);
        biConfig.put("link.mode", "BIDIRECTIONAL");
        biConfig.put("connection.mode", "inbound");
        biConfig.put("auto.create.mirror.topics.enable", "true");
        biConfig.put("auto.create.mirror.topics.filters",
            "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");
        createClusterLink(clusterLink(tenant + "link1", Uuid.randomUuid().toString(), biConfig,
                Optional.of(tenant)), ctx.clusterLinkControl, ctx.configControl, success());
        // The link was created just above, so get() finds its id.
        Uuid linkId = ctx.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

        // register the tenant's topic as a mirror topic
        List<ApiMessageAndVersion> records = new ArrayList<>();
        // Registers the same topicName the prefix lambda reports as a mirror topic, mirrored from
        // topicName + "-origin", so the tenant's only topic is a mirror.
        ApiError error = ctx.mirrorTopicControl.maybeAddMirrorTopicRecord(
            new CreateTopicsRequestData.CreatableTopic()
                .setName(topicName)
                .setLinkName(tenant + "link1")
                .setMirrorTopic(topicName + "-origin")
                .setSourceTopicId(Uuid.randomUuid()),
            TOPIC_ID, records::add);
        assertEquals(Errors.NONE, error.error());
        ctx.replay(records);

        // Asks to create switchover metadata with state ACTIVE on the link; the callback receives
        // the controller's verdict.
        alterClusterLink(alterClusterLinkData(
                linkId,
                AlterClusterLinkOp.CREATE,
                ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
                10,
                ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE,
                (short) -1,
                "unchanged",
                -1,
                "pair-test",
                1L),
            ctx.clusterLinkControl,
            apiError -> {
                // An ACTIVE cluster may not hold a mirror topic for the tenant, so creating the
                // metadata fails with INVALID_REQUEST and a message naming the topic as not
                // writeable.
                assertEquals(Errors.INVALID_REQUEST, apiError.error());
                assertTrue(apiError.message().contains("on active cluster is not writeable"));
            });
    }

    @Test
    public void testCreateSwitchoverMetadataBlockedByNonMirrorOnPassiveCluster() {
        final String tenant = "lkc-def" + '_';
        final String topicName = tenant + "topic1";
        // Same prefix lambda as the previous test: the tenant reports one topic, topicName.
        TestContext ctx = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(),
            MetadataVersion.IBP_4_4_IV0B, prefix -> Objects.equals(tenant, prefix) ? Set.of(topicName) : Set.of());

        Map<String, String> biConfig = new HashMap<>(VALID_CONFIG);
        biConfig.put("link.mode", "BIDIRECTIONAL");
        biConfig.put("connection.mode", "inbound");
        biConfig.put("auto.create.mirror.topics.enable", "true");
        biConfig.put("auto.create.mirror.topics.filters",
            "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");
        createClusterLink(clusterLink(tenant + "link1", Uuid.randomUuid().toString(), biConfig,
                Optional.of(tenant)), ctx.clusterLinkControl, ctx.configControl, success());
        Uuid linkId = ctx.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

        // No mirror topic is registered here, so the reported topic is an ordinary topic when
        // PASSIVE metadata is requested.
        alterClusterLink(alterClusterLinkData(
                linkId,
                AlterClusterLinkOp.CREATE,
                ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
                10,
                ClusterLinkSwitchoverMetadata.SwitchoverState.PASSIVE,
                (short) -1,
                "unchanged",
                -1,
                "pair-test",
                1L),
            ctx.clusterLinkControl,
            apiError -> {
                // A PASSIVE cluster needs the tenant's topics to be mirror topics, so the plain
                // topic is rejected with INVALID_REQUEST.
                assertEquals(Errors.INVALID_REQUEST, apiError.error());
                assertTrue(apiError.message().contains("on passive cluster is not a mirror topic"));
            });
    }

    @Test
    public void testCreateSwitchoverMetadataBlockedByPausedMirrorOnPassiveCluster() {
        final String tenant = "lkc-ghi" + '_';
        final String topicName = tenant + "topic1";
        TestContext ctx = new TestContext(ConfigurationValidator.NO_OP, Optional.empty(),
            MetadataVersion.IBP_4_4_IV0B, prefix -> Objects.equals(tenant, prefix) ? Set.of(topicName) : Set.of());

        Map<String, String> biConfig = new HashMap<>(VALID_CONFIG);
        biConfig.put("link.mode", "BIDIRECTIONAL");
        biConfig.put("connection.mode", "inbound");
        biConfig.put("auto.create.mirror.topics.enable", "true");
        biConfig.put("auto.create.mirror.topics.filters",
            "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");
        createClusterLink(clusterLink(tenant + "link1", Uuid.randomUuid().toString(), biConfig,
                Optional.of(tenant)), ctx.clusterLinkControl, ctx.configControl, success());
        Uuid linkId = ctx.clusterLinkControl.getClusterLinkId(tenant + "link1").get();

        // Register the tenant's topic as a mirror topic, then pause it
        List<ApiMessageAndVersion> records = new ArrayList<>();
        // First registers topicName as a mirror topic, so only its state, not its kind, can
        // explain the rejection below.
        ApiError error = ctx.mirrorTopicControl.maybeAddMirrorTopicRecord(
            new CreateTopicsRequestData.CreatableTopic()
                .setName(topicName)
                .setLinkName(tenant + "link1")
                .setMirrorTopic(topicName + "-origin")
                .setSourceTopicId(Uuid.randomUuid()),
            TOPIC_ID, records::add);
        assertEquals(Errors.NONE, error.error());
        ctx.replay(records);

        // The list is reused, and clearing it keeps the earlier add-mirror record from being
        // replayed a second time.
        records.clear();
        // Pauses the mirror topic, giving it the PausedMirror state.
        error = ctx.mirrorTopicControl.alterMirrorState(
            new AlterMirrorTopicsRequestData.AlterMirrorTopic()
                .setTopic(topicName)
                .setMirrorTopicState("PausedMirror"),
            records::add);
        assertEquals(Errors.NONE, error.error(), error.message());
        ctx.replay(records);

        // Requests PASSIVE switchover metadata while the tenant's mirror topic is paused.
        alterClusterLink(alterClusterLinkData(
                linkId,
                AlterClusterLinkOp.CREATE,
                ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN,
                10,
                ClusterLinkSwitchoverMetadata.SwitchoverState.PASSIVE,
                (short) -1,
                "unchanged",
                -1,
                "pair-test",
                1L),
            ctx.clusterLinkControl,
            apiError -> {
                // A mirror topic does not pass the PASSIVE check while paused, and the message
                // reports its mirror state.
                assertEquals(Errors.INVALID_REQUEST, apiError.error());
                assertTrue(apiError.message().contains("on passive cluster has mirror state"));
            });
    }
}
