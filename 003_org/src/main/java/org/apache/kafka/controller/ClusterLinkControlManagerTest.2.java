/*
 * Tests the controller's cluster link manager: creating, deleting and altering links, and how
 * deletion interacts with mirror topics and switchover metadata. Each test builds a TestContext
 * and either goes through helpers that take a check for the returned ApiError, or calls the
 * managers directly with records::add. Records collected that way are not applied until ctx.replay
 * is called, so later queries only see the change after replay. Lists are cleared between steps
 * because the size assertions count only the records from the latest call. Tests that touch
 * switchover metadata pass a metadata version to the context.
 */
package org.apache.kafka.controller;

import io.confluent.link.api.ClusterLinkSwitchoverMetadata;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata.SwitchoverState;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata.SwitchoverType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.apache.kafka.clients.admin.AlterClusterLinkOp;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.errors.InvalidConfigurationException;
import org.apache.kafka.common.errors.PolicyViolationException;
import org.apache.kafka.common.message.AlterMirrorTopicsRequestData.AlterMirrorTopic;
import org.apache.kafka.common.message.CreateTopicsRequestData.CreatableTopic;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ApiError;
import org.apache.kafka.controller.ClusterLinkControlManager.RandomLinkIdGenerator;
import org.apache.kafka.metadata.FakeKafkaConfigSchema;
import org.apache.kafka.server.common.ApiMessageAndVersion;
import org.apache.kafka.server.common.MetadataVersion;
import org.apache.kafka.server.interceptor.ClusterLinkInterceptor;
import org.apache.kafka.server.policy.CreateClusterLinkPolicy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;

/**
 * With no unit given, JUnit reads the value in seconds, so each test fails if it runs longer than
 * 40 seconds.
 */
@Timeout(value = 40)
public class ClusterLinkControlManagerTest {

  /**
   * No entries are ever put into this map here, so links created with it carry no extra
   * configuration; it is passed wherever a test expects creation to succeed.
   */
  static final Map<String, String> VALID_CONFIG = new HashMap<>();

  /**
   * Random once per class load and reused as the id of mirror topic "foo"; the isMirrorTopic
   * checks look the topic up by this id.
   */
  static final Uuid TOPIC_ID = Uuid.randomUuid();

  /**
   * Implements both the policy and the interceptor interface so one object can fill either role;
   * the only use here is as the class Mockito mocks, so these no-op bodies are replaced by the
   * mock's defaults in that test.
   */
  class TestCreateClusterLinkPolicy implements CreateClusterLinkPolicy, ClusterLinkInterceptor {

    public void configure(Map<String, ?> configs) {
      // No op.
    }

    public void linkAdded(Uuid linkId, Optional<String> tenantPrefix, String linkMode) {
      // No op.
    }

    public void linkDeleted(Uuid linkId) {
      // No op.
    }

    public void validate(Optional<String> tenantPrefix, String linkMode, Map<String, String> configs)
        throws PolicyViolationException {
      // No op.
    }

    public void setTenantMaxSourceLinks(Optional<String> tenantPrefix, Optional<Integer> maxSourceLinks) {
      // No op.
    }

    public void setTenantMaxDestLinks(Optional<String> tenantPrefix,
        Optional<Integer> maxDestinationLinks) {
      // No op.
    }

    /**
     * An empty set reports that no links are tracked.
     */
    public Set<Uuid> links() {
      return Set.of();
    }
  }

  /**
   * The second create reuses the name with a fresh random id, so the conflict it hits comes from
   * the name, not the id.
   */
  @Test
  public void testCreateExistingLink() {
    TestContext ctx = new TestContext();
    // Built on the context's snapshot registry so config changes and link state share one snapshot
    // history.
    ConfigurationControlManager configControl = new ConfigurationControlManager.Builder().
        setSnapshotRegistry(ctx.snapshotRegistry).
        setExistenceChecker(ConfigurationControlManagerTest.TestExistenceChecker.INSTANCE).
        setEncryptionControlManager(ctx.encryptionControlManager).
        setKafkaConfigSchema(FakeKafkaConfigSchema.INSTANCE).
        build();

    // Wired by hand instead of using ctx.clusterLinkControl so the manager uses the configControl
    // built above; the topic callback does nothing, ACL cleanup goes to the context's ACL manager,
    // and the last lambda returns an empty set for every prefix.
    ClusterLinkControlManager clusterLinkControl = new ClusterLinkControlManager(
        ctx.snapshotRegistry,
        ctx.logContext,
        configControl,
        ctx.mirrorTopicControl,
        ctx.featureControl,
        (topicId) -> {},
        ctx.aclControlManager::unlinkAcls,
        ctx.localClusterId,
        ctx.policy,
        new RandomLinkIdGenerator(),
        (prefix) -> Set.of());

    createClusterLink(
        clusterLink("test-link", Uuid.randomUuid().toString(), Map.of()),
        clusterLinkControl,
        configControl,
        success());

    assertTrue(clusterLinkControl.getClusterLinkId("test-link").isPresent());

    // Must fail with CLUSTER_LINK_EXISTS even though the link id differs from the first call.
    createClusterLink(
        clusterLink("test-link", Uuid.randomUuid().toString(), Map.of()),
        clusterLinkControl,
        configControl,
        apiError -> assertEquals(apiError.error(), Errors.CLUSTER_LINK_EXISTS));
  }

  /**
   * Deleting a name that was never created must report CLUSTER_LINK_NOT_FOUND and register nothing
   * under that name.
   */
  @Test
  public void testDeleteMissingLink() {
    TestContext ctx = new TestContext();
    ConfigurationControlManager configControl = new ConfigurationControlManager.Builder().
        setSnapshotRegistry(ctx.snapshotRegistry).
        setExistenceChecker(ConfigurationControlManagerTest.TestExistenceChecker.INSTANCE).
        setEncryptionControlManager(ctx.encryptionControlManager).
        setKafkaConfigSchema(FakeKafkaConfigSchema.INSTANCE).
        build();

    ClusterLinkControlManager clusterLinkControl = new ClusterLinkControlManager(
        ctx.snapshotRegistry,
        ctx.logContext,
        configControl,
        ctx.mirrorTopicControl,
        ctx.featureControl,
        (topicId) -> {},
        ctx.aclControlManager::unlinkAcls,
        ctx.localClusterId,
        ctx.policy,
        new RandomLinkIdGenerator(),
        (prefix) -> Set.of());

    deleteClusterLink(
        "missing-link",
        clusterLinkControl,
        configControl,
        apiError -> assertEquals(apiError.error(), Errors.CLUSTER_LINK_NOT_FOUND));

    // A failed delete must not leave an id behind for the name.
    assertFalse(clusterLinkControl.getClusterLinkId("missing-link").isPresent());
  }


  @Test
  public void testFailConfigValidation() {
    // Validator that rejects any new config containing the key "bad"; the single-argument overload
    // accepts everything.
    ConfigurationValidator configValidator = new ConfigurationValidator() {
      @Override
      public void validate(ConfigResource resource) {
        // no-op
      }

      @Override
      public void validate(ConfigResource resource, Map<String, String> newConfigs, Map<String, String> existingConfigs) {
        if (newConfigs.containsKey("bad")) {
          // The manager is expected to turn this exception into an INVALID_CONFIG ApiError instead
          // of letting it escape.
          throw new InvalidConfigurationException("Bad config");
        }
      }
    };

    // The context is built with this validator so its config manager runs it during link creation.
    TestContext ctx = new TestContext(configValidator);
    createClusterLink(
        clusterLink("test-link", Uuid.randomUuid().toString(), Map.of("bad", "config")),
        ctx.clusterLinkControl,
        ctx.configControl,
        apiError -> {
          assertEquals(apiError.error(), Errors.INVALID_CONFIG,
              "Expected an error when creating a cluster link with failed config validation");
        });

    // Validation runs before the link is registered, so a rejected config leaves no link under the
    // name.
    assertFalse(ctx.clusterLinkControl.getClusterLinkId("test-link").isPresent(),
        "Did not expect to see a cluster link here since it had invalid config");
  }

  /**
   * A mirror topic that is still active blocks a delete with force=false; force=true removes the
   * link and, after replay, the topic stops being a mirror.
   */
  @Test
  public void testDeleteLinkWithActiveMirrors() {
    TestContext ctx = new TestContext();

    createClusterLink(
        clusterLink("test-link", Uuid.randomUuid().toString(), VALID_CONFIG),
        ctx.clusterLinkControl,
        ctx.configControl,
        success());

    assertTrue(ctx.clusterLinkControl.getClusterLinkId("test-link").isPresent());

    List<ApiMessageAndVersion> records = new ArrayList<>();
    // Creates mirror topic "foo" on the link; the record is only collected here and has no effect
    // until replayed.
    ApiError error =
        ctx.mirrorTopicControl.maybeAddMirrorTopicRecord(
            new CreatableTopic()
                .setName("foo")
                .setLinkName("test-link")
                .setMirrorTopic("foo-origin")
                .setSourceTopicId(Uuid.randomUuid()),
            TOPIC_ID,
            records::add);

    assertEquals(Errors.NONE, error.error());
    assertEquals(1, records.size());
    ctx.replay(records);
    // Cleared so the size check after the delete counts only the delete's records.
    records.clear();

    // The third argument is force; false is rejected while "foo" mirrors through this link.
    error = ctx.clusterLinkControl.deleteClusterLink("test-link", records::add, false);
    assertEquals(
        Errors.CLUSTER_LINK_IN_USE,
        error.error(),
        "Can't delete with force=false if a mirror topic is using the cluster link");

    // The rejected delete emitted nothing that changes state: the topic is still mirrored and the
    // link still exists.
    assertTrue(ctx.mirrorTopicControl.isMirrorTopic(TOPIC_ID));
    assertTrue(ctx.clusterLinkControl.getClusterLinkId("test-link").isPresent());

    error = ctx.clusterLinkControl.deleteClusterLink("test-link", records::add, true);
    assertEquals(Errors.NONE, error.error());
    // One record suffices: replaying it removes the link and also clears the mirror state of
    // TOPIC_ID, as the next assertion checks.
    assertEquals(1, records.size());
    ctx.replay(records);

    assertFalse(
        ctx.mirrorTopicControl.isMirrorTopic(TOPIC_ID),
        "Topic should no longer be mirrored after cluster link has been removed");
    assertFalse(ctx.clusterLinkControl.getClusterLinkId("test-link").isPresent());
  }

  /**
   * Once the mirror topic has been stopped, a delete with force=false succeeds and the link's
   * topic lookup comes back empty.
   */
  @Test
  public void testDeleteLinkWithStoppedMirrors() {
    TestContext ctx = new TestContext();

    Uuid linkId = Uuid.randomUuid();
    createClusterLink(
        clusterLink("test-link", linkId.toString(), VALID_CONFIG),
        ctx.clusterLinkControl,
        ctx.configControl,
        success());

    assertTrue(ctx.clusterLinkControl.getClusterLinkId("test-link").isPresent());

    List<ApiMessageAndVersion> records = new ArrayList<>();
    ApiError error =
        ctx.mirrorTopicControl.maybeAddMirrorTopicRecord(
            new CreatableTopic()
                .setName("foo")
                .setLinkName("test-link")
                .setMirrorTopic("foo-origin")
                .setSourceTopicId(Uuid.randomUuid()),
            TOPIC_ID,
            records::add);

    assertEquals(Errors.NONE, error.error());
    assertEquals(1, records.size());
    ctx.replay(records);
    records.clear();

    // The topic is moved to PendingStoppedMirror and then StoppedMirror, each change yielding one
    // record that is replayed before the next step.
    error = ctx.mirrorTopicControl.alterMirrorState(
        new AlterMirrorTopic()
            .setTopic("foo")
            .setMirrorTopicState("PendingStoppedMirror"),
        records::add);
    // The error message is passed as the failure text so a rejected transition shows why.
    assertEquals(Errors.NONE, error.error(), error.message());
    assertEquals(1, records.size());
    ctx.replay(records);
    records.clear();

    error = ctx.mirrorTopicControl.alterMirrorState(
        new AlterMirrorTopic()
            .setTopic("foo")
            .setMirrorTopicState("StoppedMirror"),
        records::add);
    assertEquals(Errors.NONE, error.error(), error.message());
    assertEquals(1, records.size());
    ctx.replay(records);
    records.clear();

    // Succeeds without force because the only mirror on the link is now stopped.
    error = ctx.clusterLinkControl.deleteClusterLink("test-link", records::add, false);
    assertEquals(Errors.NONE, error.error());
    assertEquals(1, records.size());
    ctx.replay(records);

    assertFalse(
        ctx.mirrorTopicControl.isMirrorTopic(TOPIC_ID),
        "Topic should no longer be mirrored after cluster link has been removed");
    assertFalse(ctx.clusterLinkControl.getClusterLinkId("test-link").isPresent());
    assertTrue(ctx.mirrorTopicControl.topicIdsForClusterLinkId(linkId, false).isEmpty());
  }

  /**
   * Switchover metadata on a link blocks deletion whether or not force is set, until that metadata
   * is removed with a DELETE op.
   */
  @Test
  public void testDeleteLinkBlockedWithSwitchoverMetadata() {
    // This metadata version is passed so switchover metadata is accepted; the test using
    // MINIMUM_VERSION shows it is rejected there.
    TestContext ctx = new TestContext(MetadataVersion.IBP_4_4_IV0B);
    createClusterLink(
        clusterLink("test-link", Uuid.randomUuid().toString(), VALID_CONFIG),
        ctx.clusterLinkControl,
        ctx.configControl,
        success());

    Uuid linkId = ctx.clusterLinkControl.getClusterLinkId("test-link").get();
    // Attaches switchover metadata in state ACTIVE with pair id "pair-123"; the same arguments
    // succeed in testCreateSwitchoverMetadata.
    alterClusterLink(
        alterClusterLinkData(
            linkId, AlterClusterLinkOp.CREATE, SwitchoverType.UNKNOWN, 10,
            SwitchoverState.ACTIVE, (short) -1, "unchanged",
            -1L, "pair-123", 5L),
        ctx.clusterLinkControl,
        success());

    List<ApiMessageAndVersion> records = new ArrayList<>();
    ApiError error = ctx.clusterLinkControl.deleteClusterLink("test-link", records::add, false);
    assertEquals(Errors.POLICY_VIOLATION, error.error());
    // Both message fragments are checked so the error names the cause and the way out.
    assertTrue(error.message().contains("switchover metadata"));
    assertTrue(error.message().contains("Delete the switchover metadata first"));
    assertTrue(ctx.clusterLinkControl.getClusterLinkId("test-link").isPresent());

    // force=true is rejected too, so force does not override the switchover check.
    error = ctx.clusterLinkControl.deleteClusterLink("test-link", records::add, true);
    assertEquals(Errors.POLICY_VIOLATION, error.error());
    assertTrue(ctx.clusterLinkControl.getClusterLinkId("test-link").isPresent());

    // Removes the metadata; it repeats the pair id "pair-123" and passes 6L where the create
    // passed 5L.
    alterClusterLink(
        alterClusterLinkData(
            linkId, AlterClusterLinkOp.DELETE, SwitchoverType.UNKNOWN, -1L,
            SwitchoverState.ACTIVE, (short) -1, "unchanged",
            -1L, "pair-123", 6L),
        ctx.clusterLinkControl,
        success());

    // With the metadata gone, a delete without force goes through.
    error = ctx.clusterLinkControl.deleteClusterLink("test-link", records::add, false);
    assertEquals(Errors.NONE, error.error());
  }

  /**
   * When a create policy is configured, a create request without a tenant prefix is rejected with
   * INVALID_REQUEST and this exact message.
   */
  @Test
  public void testCreateClusterLinkRejectsRequestIfTenantPrefixIsNullAndCreateClusterLinkPolicyExists() {
    // A mock suffices because the request is expected to be rejected before the policy is
    // consulted.
    TestCreateClusterLinkPolicy policy = mock(TestCreateClusterLinkPolicy.class);
    TestContext ctx = new TestContext(Optional.of(policy));

    createClusterLink(
        clusterLink("test-link", Uuid.randomUuid().toString(), VALID_CONFIG),
        ctx.clusterLinkControl,
        ctx.configControl,
        apiError -> {
          assertEquals(Errors.INVALID_REQUEST, apiError.error(),
              "Did not get the expected error type.");

          assertEquals("Tenant prefix cannot be null if a CreateClusterLinkPolicy is set.",
              apiError.message(),
              "Did not get the expected error message.");
        });
  }

  /**
   * Link creation works at the minimum metadata version, but adding switchover metadata there
   * returns UNSUPPORTED_VERSION.
   */
  @Test
  public void testSwitchoverMetadataRejectedOnOldMetadataVersion() {
    TestContext ctx = new TestContext(MetadataVersion.MINIMUM_VERSION);
    createClusterLink(clusterLink("test-link", Uuid.randomUuid().toString(), VALID_CONFIG),
        ctx.clusterLinkControl, ctx.configControl, success());
    Uuid linkId = ctx.clusterLinkControl.getClusterLinkId("test-link").get();
    alterClusterLink(
        alterClusterLinkData(
            linkId, AlterClusterLinkOp.CREATE, SwitchoverType.UNKNOWN, 10,
            SwitchoverState.ACTIVE, (short) -1, "unchanged",
            -1L, "", -1L),
        ctx.clusterLinkControl,
        apiError -> {
          assertEquals(Errors.UNSUPPORTED_VERSION, apiError.error());
          assertTrue(apiError.message().contains("Switchover metadata is not supported"));
        });
  }

  /**
   * Walks through switchover metadata creation: unknown link, rejected requests, one accepted
   * request, then a rejected second create.
   */
  @Test
  public void testCreateSwitchoverMetadata() {
    TestContext ctx = new TestContext(MetadataVersion.IBP_4_4_IV0B);
    // The random id matches no created link, so the result is CLUSTER_LINK_NOT_FOUND before any
    // field is validated.
    alterClusterLink(
        alterClusterLinkData(
            Uuid.randomUuid(), AlterClusterLinkOp.CREATE, SwitchoverType.UNKNOWN, 20,
            SwitchoverState.PENDING_PASSIVE, (short) -1, "unchanged",
            -1L, "", -1L),
        ctx.clusterLinkControl,
        apiError -> assertEquals(Errors.CLUSTER_LINK_NOT_FOUND, apiError.error()));

    createClusterLink(clusterLink("test-link", Uuid.randomUuid().toString(), VALID_CONFIG),
        ctx.clusterLinkControl,
        ctx.configControl,
        success());
    assertTrue(ctx.clusterLinkControl.getClusterLinkId("test-link").isPresent());
    Uuid linkId = ctx.clusterLinkControl.getClusterLinkId("test-link").get();
    assertTrue(ctx.findClusterLink(linkId).isPresent());

    // With the link present, a CREATE in PENDING_PASSIVE with 20 and an empty pair id is still
    // rejected as INVALID_REQUEST.
    alterClusterLink(
        alterClusterLinkData(
            linkId, AlterClusterLinkOp.CREATE, SwitchoverType.UNKNOWN, 20,
            SwitchoverState.PENDING_PASSIVE, (short) -1, "unchanged",
            -1L, "", -1L),
        ctx.clusterLinkControl,
        apiError -> assertEquals(Errors.INVALID_REQUEST, apiError.error()));

    // ACTIVE with 10 but an empty pair id fails, and the message names the pair id as the cause.
    alterClusterLink(
        alterClusterLinkData(
            linkId, AlterClusterLinkOp.CREATE, SwitchoverType.UNKNOWN, 10,
            SwitchoverState.ACTIVE, (short) -1, "unchanged",
            -1L, "", -1L),
        ctx.clusterLinkControl,
        apiError -> {
          assertEquals(Errors.INVALID_REQUEST, apiError.error());
          assertTrue(apiError.message().contains("SwitchoverPairId must be non-empty"));
        });

    // The same request with pair id "pair-123" and 5L is accepted.
    alterClusterLink(
        alterClusterLinkData(
            linkId, AlterClusterLinkOp.CREATE, SwitchoverType.UNKNOWN, 10,
            SwitchoverState.ACTIVE, (short) -1, "unchanged",
            -1L, "pair-123", 5L),
        ctx.clusterLinkControl,
        apiError -> assertEquals(Errors.NONE, apiError.error()));
    // The request passed (short) -1 and "unchanged", yet the stored metadata must hold (short) 0
    // and "", so those two fields are not stored as given; the other fields match the request.
    ClusterLinkSwitchoverMetadata expectedMetadata = new ClusterLinkSwitchoverMetadata(
        SwitchoverType.UNKNOWN, 10, SwitchoverState.ACTIVE, (short) 0, "",
        -1L, "pair-123", 5L);
    assertEquals(expectedMetadata, ctx.findClusterLink(linkId).get().switchoverMetadata().get());

    // A further CREATE on the link, now holding metadata, in state PASSIVE with an empty pair id
    // returns INVALID_REQUEST.
    alterClusterLink(
        alterClusterLinkData(
            linkId, AlterClusterLinkOp.CREATE, SwitchoverType.UNKNOWN, 20,
            SwitchoverState.PASSIVE, (short) -1, "unchanged",
            -1L, "", -1L),
        ctx.clusterLinkControl,
        apiError -> assertEquals(Errors.INVALID_REQUEST, apiError.error()));
  }
}
