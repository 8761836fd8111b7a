/*
 * Tests ClusterLinkControlManager by driving its create, alter and list calls the way the
 * controller would. Each mutating helper collects the records a call emits into a local list and
 * hands the ApiError outcome to a caller-supplied Consumer. It then replays those records into the
 * managers held by the test context, so later calls and lookups see the new state. Because of
 * that, a link must be created and replayed before getClusterLinkId can resolve it or an alter can
 * target it. The builder overloads assemble the request entries that these helpers consume.
 */
package org.apache.kafka.controller;
import io.confluent.link.api.ClusterLinkSwitchoverMetadata;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AlterClusterLinkOp;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.errors.PolicyViolationException;
import org.apache.kafka.common.message.AlterClusterLinksRequestData;
import org.apache.kafka.common.message.ControllerListClusterLinksRequestData;
import org.apache.kafka.common.message.ControllerListClusterLinksResponseData;
import org.apache.kafka.common.message.CreateClusterLinksRequestData;
import org.apache.kafka.common.metadata.ClusterLinkChangeRecord;
import org.apache.kafka.common.metadata.ClusterLinkRecord;
import org.apache.kafka.common.metadata.ConfigRecord;
import org.apache.kafka.common.metadata.NoOpRecord;
import org.apache.kafka.common.metadata.RemoveClusterLinkRecord;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ApiError;
import org.apache.kafka.server.common.ApiMessageAndVersion;
import org.apache.kafka.server.common.MetadataVersion;
import org.apache.kafka.server.interceptor.ClusterLinkInterceptor;
import org.apache.kafka.server.policy.CreateClusterLinkPolicy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

@Timeout(value = 40)
public class ClusterLinkControlManagerTest {

  /**
   * Holds no entries here. Tests that add keys copy it into a new HashMap first, so one test's
   * settings cannot leak into this shared static map.
   */
  static final Map<String, String> VALID_CONFIG = new HashMap<>();

  /**
   * A bidirectional inbound link with a wildcard auto-create filter, whose tenant owns only topics
   * named like internal topics, must still accept a CREATE switchover-metadata alter in the ACTIVE
   * state.
   */
  @Test
  public void testCreateSwitchoverMetadataSucceedsWithInternalTopicsSkipped() {
    // The trailing underscore lets plain concatenation build the tenant's topic and link names,
    // e.g. "lkc-intl_link1".
    String tenantId = "lkc-intl_";
    Set<String> internalTopics = Set.of(
        tenantId + "confluent-audit-log-events",
        tenantId + "_schemas"
    );
    // The last argument maps a tenant prefix to its topics. It returns the two internal-looking
    // topics only for this tenant's prefix and an empty set for any other prefix.
    TestContext ctx = new TestContext(
        ConfigurationValidator.NO_OP,
        Optional.empty(),
        MetadataVersion.IBP_4_4_IV0B,
        prefix -> tenantId.equals(prefix) ? internalTopics : Set.of()
    );

    Map<String, String> configs = new HashMap<>(VALID_CONFIG);
    configs.put("link.mode", "BIDIRECTIONAL");
    configs.put("connection.mode", "inbound");
    configs.put("auto.create.mirror.topics.enable", "true");
    // A single literal INCLUDE filter named "*", which testIsWildcardTopicFilter shows is treated
    // as a wildcard.
    configs.put("auto.create.mirror.topics.filters",
        "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");

    // Creation must succeed and its records must be replayed. Otherwise the Optional from
    // getClusterLinkId below is empty and get() throws NoSuchElementException.
    createClusterLink(clusterLink(tenantId + "link1", Uuid.randomUuid().toString(), configs, Optional.of(tenantId)),
        ctx.clusterLinkControl, ctx.configControl, success());

    Uuid linkId = ctx.clusterLinkControl.getClusterLinkId(tenantId + "link1").get();
    // Arguments in order: switchover type UNKNOWN, switchover timestamp 10, state ACTIVE, error
    // code -1, error message "unchanged", control-plane timestamp -1, pair id "pair-test",
    // generation 1.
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
        ctx.clusterLinkControl,
        apiError -> assertEquals(Errors.NONE, apiError.error()));
  }

  /**
   * Same scenario as the previous test, but the tenant's topics carry ksql- and streams-style
   * internal names and the switchover state is PASSIVE.
   */
  @Test
  public void testCreateSwitchoverMetadataSucceedsWithKsqlAndKStreamsTopicsSkipped() {
    String tenantId = "lkc-ksql_";
    Set<String> internalTopics = Set.of(
        tenantId + "pksqlc-abc123-some-internal-topic",
        tenantId + "app-KTABLE-FK-JOIN-SUBSCRIPTION-0001-topic",
        tenantId + "app-KSTREAM-AGGREGATE-STATE-0002-repartition"
    );
    // Only "lkc-ksql_" maps to these three topics; any other prefix yields an empty set.
    TestContext ctx = new TestContext(
        ConfigurationValidator.NO_OP,
        Optional.empty(),
        MetadataVersion.IBP_4_4_IV0B,
        prefix -> tenantId.equals(prefix) ? internalTopics : Set.of()
    );

    Map<String, String> configs = new HashMap<>(VALID_CONFIG);
    configs.put("link.mode", "BIDIRECTIONAL");
    configs.put("connection.mode", "inbound");
    configs.put("auto.create.mirror.topics.enable", "true");
    configs.put("auto.create.mirror.topics.filters",
        "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}");

    createClusterLink(clusterLink(tenantId + "link1", Uuid.randomUuid().toString(), configs, Optional.of(tenantId)),
        ctx.clusterLinkControl, ctx.configControl, success());

    Uuid linkId = ctx.clusterLinkControl.getClusterLinkId(tenantId + "link1").get();
    // Differs from the ACTIVE test only in the PASSIVE switchover state, and still expects
    // Errors.NONE.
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
        ctx.clusterLinkControl,
        apiError -> assertEquals(Errors.NONE, apiError.error()));
  }

  /**
   * Covers controllerListClusterLinks for a missing, an empty, a specific, a mixed and an
   * all-unknown ID list. Every call, including a rejected one, returns exactly one NoOpRecord.
   */
  @Test
  public void testControllerListClusterLinks() {
    TestContext ctx = new TestContext();
    
    String linkName1 = "test-link-1";
    String linkName2 = "test-link-2";  
    String linkName3 = "test-link-3";
    
    String remoteClusterId1 = Uuid.randomUuid().toString();
    String remoteClusterId2 = Uuid.randomUuid().toString();
    String remoteClusterId3 = Uuid.randomUuid().toString();
    
    // No link ID or tenant prefix is given, so the request carries Uuid.ZERO_UUID. The IDs are
    // read back by name after replay.
    createClusterLink(clusterLink(linkName1, remoteClusterId1, VALID_CONFIG),
        ctx.clusterLinkControl, ctx.configControl, success());
    createClusterLink(clusterLink(linkName2, remoteClusterId2, VALID_CONFIG),
        ctx.clusterLinkControl, ctx.configControl, success());
    createClusterLink(clusterLink(linkName3, remoteClusterId3, VALID_CONFIG),
        ctx.clusterLinkControl, ctx.configControl, success());
    
    Optional<Uuid> linkId1 = ctx.clusterLinkControl.getClusterLinkId(linkName1);
    Optional<Uuid> linkId2 = ctx.clusterLinkControl.getClusterLinkId(linkName2);
    Optional<Uuid> linkId3 = ctx.clusterLinkControl.getClusterLinkId(linkName3);
    

    assertTrue(linkId1.isPresent());
    assertTrue(linkId2.isPresent());  
    assertTrue(linkId3.isPresent());
    
    // No link IDs are set, so the whole request is rejected with INVALID_REQUEST and no per-link
    // entries.
    ControllerListClusterLinksRequestData requestAll = new ControllerListClusterLinksRequestData();
    
    ControllerResult<ControllerListClusterLinksResponseData> resultAll = 
        ctx.clusterLinkControl.controllerListClusterLinks(requestAll);
    
    assertEquals(Errors.INVALID_REQUEST.code(), resultAll.response().errorCode());
    assertEquals("Link IDs must be provided and cannot be empty", resultAll.response().errorMessage());
    assertEquals(0, resultAll.response().links().size());
    assertEquals(1, resultAll.records().size(), "Expected exactly one NoOpRecord");
    assertTrue(resultAll.records().get(0).message() instanceof NoOpRecord, "Expected the record to be a NoOpRecord");
    
    // Asks for links 1 and 3 only. The response must hold exactly these two and omit link 2.
    List<Uuid> requestedLinkIds = List.of(linkId1.get(), linkId3.get());
    ControllerListClusterLinksRequestData requestSpecific = new ControllerListClusterLinksRequestData()
        .setLinkIds(requestedLinkIds);
    
    ControllerResult<ControllerListClusterLinksResponseData> resultSpecific = 
        ctx.clusterLinkControl.controllerListClusterLinks(requestSpecific);
    
    assertEquals(Errors.NONE.code(), resultSpecific.response().errorCode());
    assertEquals(2, resultSpecific.response().links().size());
    assertEquals(1, resultSpecific.records().size(), "Expected exactly one NoOpRecord");
    assertTrue(resultSpecific.records().get(0).message() instanceof NoOpRecord, "Expected the record to be a NoOpRecord");
    
    Set<String> returnedSpecificLinkNames = resultSpecific.response().links().stream()
        .map(ControllerListClusterLinksResponseData.LinkData::linkName)
        .collect(Collectors.toSet());
    assertTrue(returnedSpecificLinkNames.contains(linkName1));
    assertFalse(returnedSpecificLinkNames.contains(linkName2));  // Not requested
    assertTrue(returnedSpecificLinkNames.contains(linkName3));
    
    // Checks every field of a found entry. VALID_CONFIG sets no link.mode, and the mode reported
    // for it is DESTINATION.
    ControllerListClusterLinksResponseData.LinkData linkData1 = resultSpecific.response().links().stream()
        .filter(link -> link.linkName() != null && link.linkName().equals(linkName1))
        .findFirst()
        .orElse(null);
    assertNotNull(linkData1);
    assertEquals(Errors.NONE.code(), linkData1.errorCode());
    assertNull(linkData1.errorMessage());
    assertEquals(linkName1, linkData1.linkName());
    assertEquals(linkId1.get(), linkData1.linkId());
    assertEquals(ctx.localClusterId, linkData1.localClusterId());
    assertEquals(remoteClusterId1, linkData1.remoteClusterId());
    assertEquals("DESTINATION", linkData1.linkMode());
    
    // An unknown ID does not fail the request. The top-level code stays NONE and that ID gets its
    // own error entry.
    Uuid nonExistentLinkId = Uuid.randomUuid();
    List<Uuid> mixedLinkIds = List.of(linkId1.get(), nonExistentLinkId);
    ControllerListClusterLinksRequestData requestMixed = new ControllerListClusterLinksRequestData()
        .setLinkIds(mixedLinkIds);
    
    ControllerResult<ControllerListClusterLinksResponseData> resultMixed = 
        ctx.clusterLinkControl.controllerListClusterLinks(requestMixed);
    
    assertEquals(Errors.NONE.code(), resultMixed.response().errorCode());
    assertEquals(2, resultMixed.response().links().size());
    
    // Matching here is by linkId rather than name, because the error entry has a null linkName.
    ControllerListClusterLinksResponseData.LinkData successLink = resultMixed.response().links().stream()
        .filter(link -> link.linkId().equals(linkId1.get()))
        .findFirst()
        .orElse(null);
    assertNotNull(successLink);
    assertEquals(Errors.NONE.code(), successLink.errorCode());
    assertNull(successLink.errorMessage());
    assertEquals(linkName1, successLink.linkName());
    
    // The not-found entry echoes the requested ID, carries CLUSTER_LINK_NOT_FOUND with the ID in
    // its message, and leaves the name null.
    ControllerListClusterLinksResponseData.LinkData errorLink = resultMixed.response().links().stream()
        .filter(link -> link.linkId().equals(nonExistentLinkId))
        .findFirst()
        .orElse(null);
    assertNotNull(errorLink);
    assertEquals(Errors.CLUSTER_LINK_NOT_FOUND.code(), errorLink.errorCode());
    assertEquals("Cluster link with ID " + nonExistentLinkId + " not found", errorLink.errorMessage());
    assertNull(errorLink.linkName());
    assertEquals(nonExistentLinkId, errorLink.linkId());
    
    // An explicitly empty list is rejected exactly like an unset one.
    ControllerListClusterLinksRequestData requestEmpty = new ControllerListClusterLinksRequestData()
        .setLinkIds(new ArrayList<>());
    
    ControllerResult<ControllerListClusterLinksResponseData> resultEmpty = 
        ctx.clusterLinkControl.controllerListClusterLinks(requestEmpty);
    
    assertEquals(Errors.INVALID_REQUEST.code(), resultEmpty.response().errorCode());
    assertEquals("Link IDs must be provided and cannot be empty", resultEmpty.response().errorMessage());
    assertEquals(0, resultEmpty.response().links().size());
    assertEquals(1, resultEmpty.records().size(), "Expected exactly one NoOpRecord");
    assertTrue(resultEmpty.records().get(0).message() instanceof NoOpRecord, "Expected the record to be a NoOpRecord");
    
    // Test with all non-existent link IDs
    Uuid nonExistentLinkId1 = Uuid.randomUuid();
    // With every ID unknown, the top level still reports NONE and yields one error entry per
    // requested ID, here two.
    Uuid nonExistentLinkId2 = Uuid.randomUuid();
    List<Uuid> nonExistentLinkIds = List.of(nonExistentLinkId1, nonExistentLinkId2);
    ControllerListClusterLinksRequestData requestNonExistent = new ControllerListClusterLinksRequestData()
        .setLinkIds(nonExistentLinkIds);
    
    ControllerResult<ControllerListClusterLinksResponseData> resultNonExistent = 
        ctx.clusterLinkControl.controllerListClusterLinks(requestNonExistent);
    
    assertEquals(Errors.NONE.code(), resultNonExistent.response().errorCode());
    assertEquals(2, resultNonExistent.response().links().size());
    
    // Only the "not found" substring is checked, since each message embeds its own random ID.
    for (ControllerListClusterLinksResponseData.LinkData linkData : resultNonExistent.response().links()) {
      assertEquals(Errors.CLUSTER_LINK_NOT_FOUND.code(), linkData.errorCode());
      assertTrue(linkData.errorMessage().contains("not found"));
      assertNull(linkData.linkName());
      assertTrue(nonExistentLinkIds.contains(linkData.linkId()));
    }
    assertEquals(1, resultNonExistent.records().size(), "Expected exactly one NoOpRecord");
    assertTrue(resultNonExistent.records().get(0).message() instanceof NoOpRecord, "Expected the record to be a NoOpRecord");
  }

  /**
   * Fails the test with the error's message as the failure text when the outcome is not a success.
   */
  static Consumer<ApiError> success() {
    return apiError -> assertTrue(apiError.isSuccess(), apiError.message());
  }

  /**
   * Runs createClusterLink with a null third argument. Any Throwable is converted through
   * ApiError.fromThrowable, so the consumer sees thrown errors as well as returned ones. Records
   * are replayed after the consumer runs and in emission order. Only ConfigRecord and
   * ClusterLinkRecord are expected; any other type fails the test.
   */
  static void createClusterLink(
      CreateClusterLinksRequestData.EntryData clusterLink,
      ClusterLinkControlManager clusterLinkControl,
      ConfigurationControlManager configControl,
      Consumer<ApiError> resultConsumer
  ) {
    List<ApiMessageAndVersion> records = new ArrayList<>();
    ResultOrError<Uuid> result;
    try {
      // records::add is the sink the manager writes into. Nothing reaches the managers until the
      // replay loop below.
      result = clusterLinkControl.createClusterLink(clusterLink, records::add, null);
    } catch (Throwable e) {
      result = ResultOrError.of(ApiError.fromThrowable(e));
    }
    // On success the returned Uuid is dropped and only ApiError.NONE is reported. Callers fetch
    // the ID later via getClusterLinkId.
    if (result.isResult()) {
      resultConsumer.accept(ApiError.NONE);
    } else {
      resultConsumer.accept(result.error());
    }
    // Whatever was appended before a failure is still replayed, so a partial batch would still
    // change state.
    records.forEach(record -> {
      // Config records go to the configuration manager and link records to the link manager,
      // mirroring how each manager owns its own state.
      if (record.message() instanceof ConfigRecord) {
        configControl.replay((ConfigRecord) record.message());
      } else if (record.message() instanceof ClusterLinkRecord) {
        clusterLinkControl.replay((ClusterLinkRecord) record.message());
      } else {
        fail("Unexpected record type " + record.message().getClass());
      }
    });
  }

  /**
   * Unlike createClusterLink there is no try/catch, so an exception from alterClusterLink
   * propagates straight to the test. Only ClusterLinkChangeRecord is accepted during replay.
   */
  static void alterClusterLink(
      AlterClusterLinksRequestData.AlterClusterLinkData alterClusterLink,
      ClusterLinkControlManager clusterLinkControl,
      Consumer<ApiError> resultConsumer
  ) {
    List<ApiMessageAndVersion> records = new ArrayList<>();
    ApiError result = clusterLinkControl.alterClusterLink(alterClusterLink, records::add);
    resultConsumer.accept(result);
    records.forEach(record -> {
      if (record.message() instanceof ClusterLinkChangeRecord) {
        clusterLinkControl.replay((ClusterLinkChangeRecord) record.message());
      } else {
        fail("Unexpected record type " + record.message().getClass());
      }
    });
  }

  /**
   * Calls deleteClusterLink with false as its third argument and replays the emitted ConfigRecord
   * and RemoveClusterLinkRecord entries into their managers. Any other record type fails the test.
   */
  static void deleteClusterLink(
      String linkName,
      ClusterLinkControlManager clusterLinkControl,
      ConfigurationControlManager configControl,
      Consumer<ApiError> resultConsumer
  ) {
    List<ApiMessageAndVersion> records = new ArrayList<>();
    ApiError result = clusterLinkControl.deleteClusterLink(linkName, records::add, false);
    resultConsumer.accept(result);
    records.forEach(record -> {
      if (record.message() instanceof ConfigRecord) {
        configControl.replay((ConfigRecord) record.message());
      } else if (record.message() instanceof RemoveClusterLinkRecord) {
        clusterLinkControl.replay((RemoveClusterLinkRecord) record.message());
      } else {
        fail("Unexpected record type " + record.message().getClass());
      }
    });
  }

  /**
   * Every overload funnels into the five-argument builder. A missing link ID defaults to
   * Uuid.ZERO_UUID and a missing tenant prefix to Optional.empty().
   */
  static CreateClusterLinksRequestData.EntryData clusterLink(
      String linkName,
      String clusterId,
      Map<String, String> configs
  ) {
    return clusterLink(
        linkName,
        Uuid.ZERO_UUID,
        clusterId,
        configs,
        Optional.empty());
  }

  static CreateClusterLinksRequestData.EntryData clusterLink(
      String linkName,
      String clusterId,
      Map<String, String> configs,
      Optional<String> tenantPrefix
  ) {
    return clusterLink(
        linkName,
        Uuid.ZERO_UUID,
        clusterId,
        configs,
        tenantPrefix);
  }

  static CreateClusterLinksRequestData.EntryData clusterLink(
      String linkName,
      Uuid linkId,
      String clusterId,
      Map<String, String> configs
  ) {
    return clusterLink(
        linkName,
        linkId,
        clusterId,
        configs,
        Optional.empty());
  }

  static CreateClusterLinksRequestData.EntryData clusterLink(
      String linkName,
      Uuid linkId,
      String clusterId,
      Map<String, String> configs,
      Optional<String> tenantPrefix
  ) {
    // An empty tenant prefix becomes a null field. Each config entry becomes one ConfigData in the
    // map's iteration order, so an empty map yields an empty list.
    return new CreateClusterLinksRequestData.EntryData()
        .setLinkName(linkName)
        .setLinkId(linkId)
        .setClusterId(clusterId)
        .setTenantPrefix(tenantPrefix.orElse(null))
        .setConfigs(configs.entrySet().stream()
            .map(entry -> new CreateClusterLinksRequestData.ConfigData()
                .setKey(entry.getKey())
                .setValue(entry.getValue()))
            .collect(Collectors.toList()));
  }

  /**
   * Converts the enum arguments to their wire values through op.id(), switchoverType.value() and
   * switchoverState.value(), and copies every other argument unchanged into the request entry.
   */
  static AlterClusterLinksRequestData.AlterClusterLinkData alterClusterLinkData(
      Uuid linkId,
      AlterClusterLinkOp op,
      ClusterLinkSwitchoverMetadata.SwitchoverType switchoverType,
      Long switchoverTimestamp,
      ClusterLinkSwitchoverMetadata.SwitchoverState switchoverState,
      short errorCode,
      String errorMessage,
      Long controlPlaneTimestamp,
      String switchoverPairId,
      long generation) {
    return new AlterClusterLinksRequestData.AlterClusterLinkData()
        .setLinkId(linkId)
        .setAlterClusterLinkOp(op.id())
        .setSwitchoverType(switchoverType.value())
        .setSwitchoverTimestamp(switchoverTimestamp)
        .setSwitchoverState(switchoverState.value())
        .setErrorCode(errorCode)
        .setErrorMessage(errorMessage)
        .setControlPlaneTimestamp(controlPlaneTimestamp)
        .setSwitchoverPairId(switchoverPairId)
        .setGeneration(generation);
  }

  /**
   * isWildcardTopicFilter is true only for a JSON array holding exactly one LITERAL INCLUDE filter
   * named "*". Null, empty, non-JSON, specific-name, EXCLUDE, PREFIXED, multi-filter and
   * empty-array inputs all return false rather than throwing.
   */
  @Test
  public void testIsWildcardTopicFilter() {
    assertTrue(ClusterLinkControlManager.isWildcardTopicFilter(
        "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}"));

    assertFalse(ClusterLinkControlManager.isWildcardTopicFilter(null));
    assertFalse(ClusterLinkControlManager.isWildcardTopicFilter(""));
    assertFalse(ClusterLinkControlManager.isWildcardTopicFilter(
        "{\"topicFilters\":[{\"name\":\"my-topic\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"}]}"));
    assertFalse(ClusterLinkControlManager.isWildcardTopicFilter(
        "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"EXCLUDE\",\"patternType\":\"LITERAL\"}]}"));
    // Wildcard present but combined with additional filters → not pure wildcard
    assertFalse(ClusterLinkControlManager.isWildcardTopicFilter(
        "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"LITERAL\"},"
            + "{\"name\":\"foo\",\"filterType\":\"EXCLUDE\",\"patternType\":\"LITERAL\"}]}"));
    // PREFIXED patternType
    assertFalse(ClusterLinkControlManager.isWildcardTopicFilter(
        "{\"topicFilters\":[{\"name\":\"*\",\"filterType\":\"INCLUDE\",\"patternType\":\"PREFIXED\"}]}"));
    // Invalid JSON
    assertFalse(ClusterLinkControlManager.isWildcardTopicFilter("not json"));
    // Empty topicFilters array
    assertFalse(ClusterLinkControlManager.isWildcardTopicFilter(
        "{\"topicFilters\":[]}"));
  }

  /**
   * Implements both the creation policy and the link interceptor with empty bodies. As a
   * non-static inner class, an instance needs an enclosing test instance.
   */
  class TestCreateClusterLinkPolicy implements CreateClusterLinkPolicy, ClusterLinkInterceptor {

    @Override
    public void configure(Map<String, ?> configs) {
    }

    @Override
    public void linkAdded(Uuid linkId, Optional<String> tenantPrefix, String linkMode) {
    }

    @Override
    public void linkDeleted(Uuid linkId) {
    }

    /**
     * Never throws, so every tenant, mode and config combination passes this policy.
     */
    @Override
    public void validate(Optional<String> tenantPrefix, String linkMode, Map<String, String> configs)
        throws PolicyViolationException {
    }

    @Override
    public void setTenantMaxSourceLinks(Optional<String> tenantPrefix,
        Optional<Integer> maxSourceLinks) {
    }

    @Override
    public void setTenantMaxDestLinks(Optional<String> tenantPrefix,
        Optional<Integer> maxDestinationLinks) {
    }

    @Override
    public Set<Uuid> links() {
      // Reports no tracked links, whatever linkAdded or linkDeleted were called with.
      return Set.of();
    }
  }
}
