/*
 * Unit tests for ClusterLinkControlManager that check which link creations it accepts or rejects,
 * how it deletes links, and how it reports to a create-link policy. Each test builds a fresh
 * TestContext, in which the managers share one SnapshotRegistry and look each other up through
 * callbacks. Tests drive the manager through request helpers and assert on the error each callback
 * receives. They then query getClusterLinkId to confirm a name was registered or left free. The
 * policy tests use a Mockito mock to count validate, linkAdded and linkDeleted calls on both the
 * request path and the record-replay path.
 */
package org.apache.kafka.controller;

import io.confluent.link.api.ClusterLink;
import io.confluent.link.api.ClusterLinkConfig;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata;
import io.confluent.link.service.MirrorTopicStateTransformerImpl;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;

import org.apache.kafka.clients.admin.AlterClusterLinkOp;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.errors.PolicyViolationException;
import org.apache.kafka.common.message.CreateClusterLinksRequestData;
import org.apache.kafka.common.metadata.ClusterLinkRecord;
import org.apache.kafka.common.metadata.FeatureLevelRecord;
import org.apache.kafka.common.metadata.RemoveClusterLinkRecord;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.LogContext;
import org.apache.kafka.metadata.FakeKafkaConfigSchema;
import org.apache.kafka.metadata.RecordTestUtils;
import org.apache.kafka.metadata.VersionRange;
import org.apache.kafka.server.common.ApiMessageAndVersion;
import org.apache.kafka.server.common.MetadataVersion;
import org.apache.kafka.server.interceptor.ClusterLinkInterceptor;
import org.apache.kafka.server.policy.CreateClusterLinkPolicy;
import org.apache.kafka.timeline.SnapshotRegistry;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;

/**
 * JUnit 5 reads this value in seconds and applies it to each test method in the class separately.
 */
@Timeout(value = 40)
public class ClusterLinkControlManagerTest {

  /**
   * Inner class that combines both interfaces in one type, so
   * mock(TestCreateClusterLinkPolicy.class) gives one object that can act as the policy and record
   * the interceptor callbacks. Every method is a no-op because the tests mock it and do not call
   * it directly.
   */
  class TestCreateClusterLinkPolicy implements CreateClusterLinkPolicy,
      ClusterLinkInterceptor {

    @Override
    public void configure(Map<String, ?> configs) {
    }

    @Override
    public void linkAdded(Uuid linkId, Optional<String> tenantPrefix, String linkModeStr) {
    }

    @Override
    public void linkDeleted(Uuid linkId) {
    }

    @Override
    public void validate(Optional<String> tenantPrefix, String linkModeStr, Map<String, String> configs)
        throws PolicyViolationException {
    }

    @Override
    public void setTenantMaxSourceLinks(Optional<String> tenantPrefix, Optional<Integer> maxSourceLinks) {
    }

    @Override
    public void setTenantMaxDestLinks(Optional<String> tenantPrefix, Optional<Integer> maxDestinationLinks) {
    }

    @Override
    public Set<Uuid> links() {
      // An empty set means this stub owns no links when it is used without mocking.
      return Set.of();
    }
  }

  /**
   * Holds one fully wired set of controller managers per test. Field initializers run before any
   * constructor body, so snapshotRegistry, aclControlManager and encryptionControlManager already
   * exist when the constructor builds the other managers.
   */
  static class TestContext {
    LogContext logContext = new LogContext();
    SnapshotRegistry snapshotRegistry = new SnapshotRegistry(logContext);
    /**
     * this::isValidClusterLink captures the context, not the current value of clusterLinkControl.
     * The field is read only when the checker runs, so passing it here works as long as nothing
     * calls it before the constructor assigns clusterLinkControl.
     */
    AclControlManager aclControlManager = new AclControlManager.Builder()
        .setLogContext(logContext)
        .setSnapshotRegistry(snapshotRegistry)
        .setValidLinkIdChecker(this::isValidClusterLink)
        .build();
    ConfigurationControlManager configControl;
    MirrorTopicControlManager mirrorTopicControl;
    ClusterLinkControlManager clusterLinkControl;
    FeatureControlManager featureControl;
    String localClusterId = "clusterId";
    Optional<CreateClusterLinkPolicy> policy;
    EncryptionControlManager encryptionControlManager = new EncryptionControlManager.Builder()
        .setSnapshotRegistry(snapshotRegistry)
        .build();

    /**
     * The shorter constructors all pass their arguments to the full one and fill in defaults: the
     * NO_OP validator, no policy, MINIMUM_VERSION, and a resolver that returns an empty set for
     * any tenant prefix.
     */
    TestContext() {
      this(ConfigurationValidator.NO_OP);
    }

    TestContext(ConfigurationValidator validator) {
      this(validator, Optional.empty());
    }

    TestContext(Optional<CreateClusterLinkPolicy>  policy) {
      this(ConfigurationValidator.NO_OP, policy);
    }

    /**
     * The switchover tests use this form with IBP_4_4_IV0B instead of the minimum version.
     */
    TestContext(MetadataVersion metadataVersion) {
      this(ConfigurationValidator.NO_OP, Optional.empty(), metadataVersion);
    }

    TestContext(
        ConfigurationValidator validator,
        Optional<CreateClusterLinkPolicy>  policy) {
      this(validator, policy, MetadataVersion.MINIMUM_VERSION);
    }

    TestContext(
        ConfigurationValidator validator,
        Optional<CreateClusterLinkPolicy>  policy,
        MetadataVersion metadataVersion) {
      this(validator, policy, metadataVersion, prefixedKey -> Set.of());
    }

    TestContext(
        ConfigurationValidator validator,
        Optional<CreateClusterLinkPolicy>  policy,
        MetadataVersion metadataVersion,
        Function<String, Set<String>> topicNamesByTenantPrefixResolver) {
      this.configControl = new ConfigurationControlManager.Builder()
          .setSnapshotRegistry(snapshotRegistry)
          .setExistenceChecker(ConfigurationControlManagerTest.TestExistenceChecker.INSTANCE)
          .setValidator(validator)
          .setKafkaConfigSchema(FakeKafkaConfigSchema.INSTANCE)
          .build();

      // The supported range runs from MINIMUM_VERSION to latestTesting. Any metadataVersion a test
      // passes must have a feature level inside it.
      Map<String, VersionRange> localSupportedFeatures = new HashMap<>();
      localSupportedFeatures.put(
          "confluent.metadata.version",
          VersionRange.of(
              MetadataVersion.MINIMUM_VERSION.confluentFeatureLevel(),
              MetadataVersion.latestTesting().confluentFeatureLevel()));
      this.featureControl = new FeatureControlManager.Builder()
          .setSnapshotRegistry(snapshotRegistry)
          .setLogContext(logContext)
          .setQuorumFeatures(new QuorumFeatures(0, localSupportedFeatures, List.of(0)))
          .build();
      // Replaying a FeatureLevelRecord sets the active feature level directly, without a quorum
      // vote, so the managers built below see the requested metadata version from the start.
      featureControl.replay(new FeatureLevelRecord()
          .setName("confluent.metadata.version")
          .setFeatureLevel(metadataVersion.confluentFeatureLevel()));

      // The first resolver maps every topic name to the shared TOPIC_ID. The link-name and link-id
      // lookups go back to clusterLinkControl, which is assigned a few lines later. Because they
      // are method references, they read the field only when the mirror-topic manager calls them.
      this.mirrorTopicControl = new MirrorTopicControlManager(
          snapshotRegistry,
          logContext,
          Time.SYSTEM,
          __ -> Optional.of(TOPIC_ID),
          this::findClusterLinkName,
          this::findClusterLink,
          __ -> Optional.empty(),
          featureControl,
          new MirrorTopicStateTransformerImpl());

      // The topic-id callback does nothing. ACL unlinking goes to the real AclControlManager, so
      // the link and ACL state both live in the same snapshot registry.
      this.clusterLinkControl = new ClusterLinkControlManager(
          snapshotRegistry,
          logContext,
          configControl,
          mirrorTopicControl,
          featureControl,
          topicId -> { },
          aclControlManager::unlinkAcls,
          localClusterId,
          policy,
          new ClusterLinkControlManager.RandomLinkIdGenerator(),
          topicNamesByTenantPrefixResolver);
      // Assigned after construction only for tests that read ctx.policy. The manager already
      // received the same Optional as an argument.
      this.policy = policy;
    }

    private Optional<Uuid> findClusterLinkName(String clusterName) {
      return clusterLinkControl.getClusterLinkId(clusterName);
    }

    private Optional<ClusterLink> findClusterLink(Uuid linkId) {
      // Converts the Uuid to its string form because getClusterLink is keyed by that string.
      return clusterLinkControl.getClusterLink(linkId.toString());
    }

    private Boolean isValidClusterLink(Uuid linkId) {
      return clusterLinkControl.isValidLinkId(linkId);
    }
    /**
     * Applies the same record list to the configuration, mirror-topic and cluster-link managers,
     * in that order. Each manager picks out the records it handles.
     */
    void replay(List<ApiMessageAndVersion> records) {
      RecordTestUtils.replayAll(configControl, records);
      RecordTestUtils.replayAll(mirrorTopicControl, records);
      RecordTestUtils.replayAll(clusterLinkControl, records);
    }
  }

  /**
   * Shared, mutable minimal config. Tests that add link.mode copy it into a new HashMap first, so
   * this static map keeps only bootstrap.servers for later tests.
   */
  static final Map<String, String> VALID_CONFIG = new HashMap<>();

  static {
    VALID_CONFIG.put("bootstrap.servers", "localhost:9092");
  }

  /**
   * Random per test run, and returned for every topic lookup by the mirror-topic manager in
   * TestContext.
   */
  static final Uuid TOPIC_ID = Uuid.randomUuid();

  static final String WILDCARD_TOPIC_FILTER;
  static {
    // A JSON filter with a single INCLUDE entry whose name is "*" and whose pattern type is
    // LITERAL.
    WILDCARD_TOPIC_FILTER = "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}";
  }

    @Test
    public void testCreateClusterLinkRejectedWhenTenantClusterIdMatchesTenantPrefix() {
      TestContext ctx = new TestContext();
      String tenantPrefix = "lkc-123_";
      Optional<String> tenant = Optional.of(tenantPrefix);
      // Dropping the trailing underscore turns the prefix "lkc-123_" into the cluster id
      // "lkc-123". The link is then created under that tenant while pointing at that tenant's own
      // cluster id, and the manager must treat this as a link to itself.
      String tenantClusterId = tenant.get().substring(0, tenant.get().length() - 1);
      String clusterLinkName = tenantClusterId + "_selfLink";
      CreateClusterLinksRequestData.EntryData selfLink = clusterLink(
          clusterLinkName,
          tenantClusterId,
          VALID_CONFIG,
          tenant);

      createClusterLink(selfLink, ctx.clusterLinkControl, ctx.configControl, apiError -> {
        assertEquals(Errors.INVALID_REQUEST, apiError.error());
        assertTrue(apiError.message().contains("cluster link to self"),
            "Unexpected: " + apiError.message());
      });
      // A rejected request must leave the name free, not partly registered.
      assertFalse(ctx.clusterLinkControl.getClusterLinkId(clusterLinkName).isPresent());
    }

  @Test
  public void testCreateAndDeleteLink() {
    TestContext ctx = new TestContext();
    createClusterLink(
        clusterLink("test-link", Uuid.randomUuid().toString(), VALID_CONFIG),
        ctx.clusterLinkControl,
        ctx.configControl,
        success());

    Optional<Uuid> linkId = ctx.clusterLinkControl.getClusterLinkId("test-link");
    assertTrue(linkId.isPresent());
    // The link's configs are stored under a CLUSTER_LINK resource keyed by the link id string, not
    // by the link name. Looking them up by name would find nothing.
    assertEquals(
        ctx.configControl.getConfigs(
            new ConfigResource(ConfigResource.Type.CLUSTER_LINK, linkId.get().toString())
        ).get("bootstrap.servers"),
        "localhost:9092");

    deleteClusterLink("test-link", ctx.clusterLinkControl, ctx.configControl, success());
    // After deletion the name no longer maps to an id.
    assertFalse(ctx.clusterLinkControl.getClusterLinkId("test-link").isPresent());
  }

    @Test
    public void testCreateClusterLinkBlockedDuringSwitchover() {
      TestContext ctx = new TestContext(MetadataVersion.IBP_4_4_IV0B);
      createClusterLink(
          clusterLink("test-link", Uuid.randomUuid().toString(), VALID_CONFIG),
          ctx.clusterLinkControl,
          ctx.configControl,
          success());

      Uuid linkId = ctx.clusterLinkControl.getClusterLinkId("test-link").get();
      // Uses the CREATE operation to attach switchover metadata in the ACTIVE state to the
      // existing link. The remaining numeric and string arguments are passed exactly as listed.
      alterClusterLink(
          alterClusterLinkData(linkId, AlterClusterLinkOp.CREATE,
              ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN, 10L,
              ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE,
              (short) -1, "unchanged", -1L, "pair-123", 5L),
          ctx.clusterLinkControl,
          success());

      // While any existing link carries ACTIVE switchover metadata, creating a second link must
      // fail with POLICY_VIOLATION. The message must mention the switchover pair.
      createClusterLink(
          clusterLink("another-link", Uuid.randomUuid().toString(), VALID_CONFIG),
          ctx.clusterLinkControl,
          ctx.configControl,
          apiError -> {
            assertEquals(Errors.POLICY_VIOLATION, apiError.error());
            assertTrue(apiError.message().contains("switchover pair"));
          });
      assertFalse(ctx.clusterLinkControl.getClusterLinkId("another-link").isPresent());
    }

    @Test
    public void testCreateClusterLinkBlockedInPassiveSwitchoverState() {
      TestContext ctx = new TestContext(MetadataVersion.IBP_4_4_IV0B);
      createClusterLink(
          clusterLink("test-link", Uuid.randomUuid().toString(), VALID_CONFIG),
          ctx.clusterLinkControl,
          ctx.configControl,
          success());

      Uuid linkId = ctx.clusterLinkControl.getClusterLinkId("test-link").get();
      // Same setup as the ACTIVE case but with PASSIVE state. The test checks that the block does
      // not depend on which side of the switchover the link is on.
      alterClusterLink(
          alterClusterLinkData(linkId, AlterClusterLinkOp.CREATE,
              ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN, 10L,
              ClusterLinkSwitchoverMetadata.SwitchoverState.PASSIVE,
              (short) -1, "unchanged", -1L, "pair-123", 5L),
          ctx.clusterLinkControl,
          success());

      createClusterLink(
          clusterLink("another-link", Uuid.randomUuid().toString(), VALID_CONFIG),
          ctx.clusterLinkControl,
          ctx.configControl,
          apiError -> {
            assertEquals(Errors.POLICY_VIOLATION, apiError.error());
            assertTrue(apiError.message().contains("switchover pair"));
          });
      assertFalse(ctx.clusterLinkControl.getClusterLinkId("another-link").isPresent());
    }

    @Test
    public void testCreateClusterLinkAllowedWithoutSwitchoverMetadata() {
      // Control case for the two switchover tests: the same metadata version and two plain
      // creates, with no alter step in between. Both must succeed, which shows the block comes
      // from the switchover metadata and not from the second link alone.
      TestContext ctx = new TestContext(MetadataVersion.IBP_4_4_IV0B);
      createClusterLink(
          clusterLink("test-link", Uuid.randomUuid().toString(), VALID_CONFIG),
          ctx.clusterLinkControl,
          ctx.configControl,
          success());
      createClusterLink(
          clusterLink("another-link", Uuid.randomUuid().toString(), VALID_CONFIG),
          ctx.clusterLinkControl,
          ctx.configControl,
          success());
      assertTrue(ctx.clusterLinkControl.getClusterLinkId("another-link").isPresent());
    }

    @Test
    public void testCreateClusterLinkPolicyAddAndDelete() {
      TestCreateClusterLinkPolicy policy = mock(TestCreateClusterLinkPolicy.class);
      Map<String, String> configs = VALID_CONFIG;
      // The link mode is derived the same way the manager derives it, so the mode string stubbed
      // below matches the one the manager passes to the policy.
      ClusterLinkConfig.LinkMode linkMode = ClusterLinkControlManager.getLinkMode(configs);
      String linkModeStr = linkMode.toString();
      Optional<String> tenant = Optional.of("lkc-123");
      String clusterId = Uuid.randomUuid().toString();
      String linkName1 = "lkc-123_link1";
      CreateClusterLinksRequestData.EntryData link1 = clusterLink(linkName1, clusterId, configs,
          tenant);
      // Mockito consecutive stubbing: the first validate call with these exact arguments does
      // nothing and the second throws. The first create passes and the second is rejected, even
      // though both requests are identical apart from their names.
      doNothing().doThrow(PolicyViolationException.class).when(policy)
          .validate(tenant, linkModeStr, configs);
      doNothing().when(policy).linkAdded(any(), eq(tenant), eq(linkMode.toString()));
      doNothing().when(policy).linkDeleted(any());

      TestContext ctx = new TestContext(Optional.of(policy));

      // Create the first cluster link.
      createClusterLink(
          link1,
          ctx.clusterLinkControl,
          ctx.configControl,
          success());
      assertTrue(ctx.clusterLinkControl.getClusterLinkId(linkName1).isPresent());

      // Attempt to create another cluster link for the same tenant.
      // Fails, as policy validation fails.
      String linkName2 = "lkc-123_link2";
      CreateClusterLinksRequestData.EntryData link2 = clusterLink(linkName2, clusterId, configs,
          tenant);
      // Both links use the same tenant, cluster id and configs, so validate receives the same
      // arguments. Only the stub's call count decides the outcome.
      createClusterLink(
          link2,
          ctx.clusterLinkControl,
          ctx.configControl,
          apiError -> {
            assertEquals(Errors.POLICY_VIOLATION, apiError.error());
          });
      assertFalse(ctx.clusterLinkControl.getClusterLinkId(linkName2).isPresent());

      // Delete the first cluster link.
      deleteClusterLink(linkName1, ctx.clusterLinkControl, ctx.configControl, success());
      assertFalse(ctx.clusterLinkControl.getClusterLinkId(linkName1).isPresent());

      // We expect two calls to the mock validate() and one each to linkAdded() and linkDeleted().
      verify(policy, times(2)).validate(tenant, linkModeStr, configs);
      verify(policy, times(1)).linkAdded(any(), eq(tenant), eq(linkMode.toString()));
      verify(policy, times(1)).linkDeleted(any());
      verifyNoMoreInteractions(policy);
    }

    @Test
    public void testCreateClusterLinkPolicyAddAndDeleteOnReplayOnly() {
      TestCreateClusterLinkPolicy policy = mock(TestCreateClusterLinkPolicy.class);
      String linkMode = ClusterLinkConfig.LinkMode.DESTINATION.name();
      Optional<String> tenant = Optional.of("lkc-123");
      String linkName = "lkc-123_link";
      // Builds the link record by hand, with DESTINATION mode and a tenant prefix, so the test can
      // skip the request path and feed the manager directly.
      ClusterLinkRecord clusterLinkRecord = new ClusterLinkRecord();
      Uuid linkId = Uuid.randomUuid();
      clusterLinkRecord.setClusterLinkId(linkId);
      clusterLinkRecord.setClusterLinkName(linkName);
      clusterLinkRecord.setLinkMode(linkMode);
      clusterLinkRecord.setTenantPrefix(tenant.get());

      doNothing().when(policy).linkAdded(any(), eq(tenant), eq(linkMode));
      doNothing().when(policy).linkDeleted(any());

      TestContext ctx = new TestContext(Optional.of(policy));

      // Replay the creation of the cluster link.
      ctx.clusterLinkControl.replay(clusterLinkRecord);
      assertTrue(ctx.clusterLinkControl.getClusterLinkId(linkName).isPresent());

      // Replay the deletion of the cluster link.
      RemoveClusterLinkRecord removeClusterLinkRecord = new RemoveClusterLinkRecord();
      removeClusterLinkRecord.setClusterLinkId(linkId);
      // The remove record carries only the link id. The manager must find the name itself, since
      // the assertion below checks by name.
      ctx.clusterLinkControl.replay(removeClusterLinkRecord);
      assertFalse(ctx.clusterLinkControl.getClusterLinkId(linkName).isPresent());

      // We expect one call each to linkAdded() and linkDeleted().
      verify(policy, times(1)).linkAdded(any(), eq(tenant), eq(linkMode));
      verify(policy, times(1)).linkDeleted(any());
      verifyNoMoreInteractions(policy);
    }

  @Test
  public void testInvalidLinkName() {
    TestContext ctx = new TestContext();

    // The name contains characters that the manager's name check rejects. The config is empty, and
    // the expected error is INVALID_CLUSTER_LINK.
    createClusterLink(
        clusterLink("b@dl!nk", Uuid.randomUuid().toString(), Map.of()),
        ctx.clusterLinkControl,
        ctx.configControl,
        apiError -> assertEquals(apiError.error(), Errors.INVALID_CLUSTER_LINK));
    assertFalse(ctx.clusterLinkControl.getClusterLinkId("b@dl!nk").isPresent());
  }

  @Test
  public void testInvalidDestinationClusterLinkWithLinkIdInRequest() {
    TestContext ctx = new TestContext();
    // This clusterLink overload also takes a Uuid, which the test supplies as the link id in the
    // request. The config has no link.mode, and the test treats it as a destination link. The
    // expected error is INVALID_REQUEST.
    createClusterLink(
        clusterLink("testLink", Uuid.randomUuid(), Uuid.randomUuid().toString(), VALID_CONFIG),
        ctx.clusterLinkControl,
        ctx.configControl,
        apiError -> assertEquals(Errors.INVALID_REQUEST, apiError.error(), apiError.message())
    );
    assertFalse(ctx.clusterLinkControl.getClusterLinkId("testLink").isPresent());
  }

  @Test
  public void testInvalidSourceClusterLinkWithoutLinkIdInRequest() {
    TestContext ctx = new TestContext();
    // Copied so that adding link.mode does not change the shared VALID_CONFIG.
    Map<String, String> configMap = new HashMap<>(VALID_CONFIG);
    configMap.put("link.mode", "SOURCE");
    // A SOURCE-mode link sent without a link id is rejected with INVALID_REQUEST. The next test
    // shows that the same config succeeds once a link id is given.
    createClusterLink(
        clusterLink("testLink", Uuid.randomUuid().toString(), configMap),
        ctx.clusterLinkControl,
        ctx.configControl,
        apiError -> assertEquals(Errors.INVALID_REQUEST, apiError.error(), apiError.message())
    );
    assertFalse(ctx.clusterLinkControl.getClusterLinkId("testLink").isPresent());
  }

  @Test
  public void testCreateSourceClusterLink() {
    TestContext ctx = new TestContext();
    Map<String, String> configMap = new HashMap<>(VALID_CONFIG);
    configMap.put("link.mode", "SOURCE");
    // Same SOURCE config as the previous test, now with a request link id. The create succeeds and
    // the name is registered.
    createClusterLink(
        clusterLink("testLink", Uuid.randomUuid(), Uuid.randomUuid().toString(), configMap),
        ctx.clusterLinkControl,
        ctx.configControl,
        success()
    );
    assertTrue(ctx.clusterLinkControl.getClusterLinkId("testLink").isPresent());
  }

  @Test
  public void testCreateClusterLinkWithInvalidLinkMode() {
    // An unknown link.mode value must produce INVALID_CONFIG both with and without a request link
    // id.
    TestContext ctx = new TestContext();
    Map<String, String> configMap = new HashMap<>(VALID_CONFIG);
    configMap.put("link.mode", "RandomBadMode");

    // without linkID
    createClusterLink(
        clusterLink("testLink", Uuid.randomUuid().toString(), configMap),
        ctx.clusterLinkControl,
        ctx.configControl,
        apiError -> assertEquals(Errors.INVALID_CONFIG, apiError.error(), apiError.message())
    );
    // Because the first attempt left "testLink" unregistered, the second attempt reuses the name.
    // The name check cannot be what triggers its error.
    assertFalse(ctx.clusterLinkControl.getClusterLinkId("testLink").isPresent());

    // with linkId
    createClusterLink(
        clusterLink("testLink", Uuid.randomUuid(), Uuid.randomUuid().toString(), configMap),
        ctx.clusterLinkControl,
        ctx.configControl,
        apiError -> assertEquals(Errors.INVALID_CONFIG, apiError.error(), apiError.message())
    );
    assertFalse(ctx.clusterLinkControl.getClusterLinkId("testLink").isPresent());
  }

  @Test
  public void testCreateClusterLinkToSelf() {
    TestContext ctx = new TestContext();
    // The target cluster id is the context's localClusterId, so the link points back at this
    // cluster. Even with an empty config the manager reports INVALID_REQUEST.
    createClusterLink(
        clusterLink("selfLink", ctx.localClusterId, Map.of()),
        ctx.clusterLinkControl,
        ctx.configControl,
        apiError -> assertEquals(apiError.error(), Errors.INVALID_REQUEST));
    assertFalse(ctx.clusterLinkControl.getClusterLinkId("selfLink").isPresent());
  }
}
