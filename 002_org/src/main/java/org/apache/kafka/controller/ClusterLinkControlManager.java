/*
 * Manages cluster links on the controller: it validates create, delete and alter requests against
 * the current state and turns them into metadata records, then applies those records in the replay
 * methods to two snapshot-aware maps, one from link name to id and one from id to link. The
 * request methods never change the maps themselves; they pass records to a consumer, and the maps
 * change only when the matching record is replayed. Creation checks the name, the source cluster
 * id, the link mode against the supplied id, the configs and an optional policy. Deletion refuses
 * links still used by mirror topics unless forced, and alteration creates, updates or deletes
 * switchover metadata under a fixed table of allowed state moves. Replaying a removal also clears
 * the link's configs, mirror topics, interceptor entry and ACLs, and iterator emits one record per
 * link for a snapshot at a given epoch.
 */
package org.apache.kafka.controller;

import io.confluent.kafka.link.ClusterLinkConfig;
import io.confluent.kafka.link.ClusterLinkUtils;
import io.confluent.shaded.org.slf4j.Logger;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.kafka.clients.admin.AlterClusterLinkOp;
import org.apache.kafka.clients.admin.AlterConfigOp;
import org.apache.kafka.clients.admin.ClusterLinkDescription;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.common.message.AlterClusterLinksRequestData;
import org.apache.kafka.common.message.AlterClusterLinksResponseData;
import org.apache.kafka.common.message.CreateClusterLinksRequestData;
import org.apache.kafka.common.message.CreateClusterLinksResponseData;
import org.apache.kafka.common.message.DeleteClusterLinksRequestData;
import org.apache.kafka.common.message.DeleteClusterLinksResponseData;
import org.apache.kafka.common.metadata.ClusterLinkChangeRecord;
import org.apache.kafka.common.metadata.ClusterLinkRecord;
import org.apache.kafka.common.metadata.RemoveClusterLinkRecord;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ApiError;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.metadata.ClusterLink;
import org.apache.kafka.metadata.ClusterLinkSwitchoverMetadata;
import org.apache.kafka.server.common.ApiMessageAndVersion;
import org.apache.kafka.server.interceptor.ClusterLinkInterceptor;
import org.apache.kafka.server.mutable.BoundedList;
import org.apache.kafka.server.policy.CreateClusterLinkPolicy;
import org.apache.kafka.timeline.SnapshotRegistry;
import org.apache.kafka.timeline.TimelineHashMap;

import static org.apache.kafka.common.Uuid.ZERO_UUID;
import static org.apache.kafka.common.config.ConfigResource.Type.CLUSTER_LINK;
import static org.apache.kafka.common.protocol.Errors.CLUSTER_LINK_EXISTS;
import static org.apache.kafka.common.protocol.Errors.CLUSTER_LINK_IN_USE;
import static org.apache.kafka.common.protocol.Errors.CLUSTER_LINK_NOT_FOUND;
import static org.apache.kafka.common.protocol.Errors.INVALID_REQUEST;
import static org.apache.kafka.metadata.ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE;
import static org.apache.kafka.metadata.ClusterLinkSwitchoverMetadata.SwitchoverState.INACTIVE;
import static org.apache.kafka.metadata.ClusterLinkSwitchoverMetadata.SwitchoverState.PASSIVE;
import static org.apache.kafka.metadata.ClusterLinkSwitchoverMetadata.SwitchoverState.PENDING_ACTIVE;
import static org.apache.kafka.metadata.ClusterLinkSwitchoverMetadata.SwitchoverState.PENDING_PASSIVE;

public class ClusterLinkControlManager {
    private final ConfigurationControlManager configManager;
    private final MirrorTopicControlManager mirrorTopicControl;
    private final FeatureControlManager featureControl;
    private final Consumer<Uuid> topicUnlinker;
    private final Consumer<Uuid> aclUnlinker;
    private final Logger log;
    /**
     * A mapping of cluster link names to link ids.
     */
    private final TimelineHashMap<String, Uuid> linkNameToId;
    private final TimelineHashMap<Uuid, ClusterLink> clusterLinks;
    /**
     * Compared with the requested source cluster id so a link pointing back at this cluster is
     * rejected.
     */
    private final String localClusterId;
    /**
     * When present, it vets each create request. If it is also a ClusterLinkInterceptor, it is
     * told when links are added or deleted, and it supplies its own link set to
     * getClusterLinkControlState.
     */
    private final Optional<CreateClusterLinkPolicy> createClusterLinkPolicy;

    public ClusterLinkControlManager(SnapshotRegistry snapshotRegistry,
                                     LogContext logContext,
                                     ConfigurationControlManager configManager,
                                     MirrorTopicControlManager mirrorTopicControl,
                                     FeatureControlManager featureControl,
                                     Consumer<Uuid> topicUnlinker,
                                     Consumer<Uuid> aclUnlinker,
                                     String localClusterId,
                                     Optional<CreateClusterLinkPolicy> policy) {
        // Both maps register with the same snapshot registry, so their contents can be read as of
        // an earlier epoch, as iterator does.
        this.linkNameToId = new TimelineHashMap<>(snapshotRegistry, 0);
        this.clusterLinks = new TimelineHashMap<>(snapshotRegistry, 0);
        this.log = logContext.logger(ClusterLinkControlManager.class);
        this.configManager = configManager;
        this.mirrorTopicControl = mirrorTopicControl;
        this.featureControl = featureControl;
        this.topicUnlinker = topicUnlinker;
        this.aclUnlinker = aclUnlinker;
        this.localClusterId = localClusterId;
        this.createClusterLinkPolicy = policy;
    }

    /**
     * Each entry is handled on its own, so one bad entry yields an error in its response slot
     * without stopping the others. Any throwable from createClusterLink, including the
     * InvalidRequestException thrown by link id validation or the policy check, is turned into
     * that entry's ApiError.
     */
    public ControllerResult<CreateClusterLinksResponseData>
        createClusterLinks(CreateClusterLinksRequestData request, KafkaPrincipal kafkaPrincipal) {
        // Every entry's records go into one list capped at 10000 records.
        List<ApiMessageAndVersion> records =
                BoundedList.newArrayBacked(10000);
        CreateClusterLinksResponseData response = new CreateClusterLinksResponseData();
        // create all the non-config records for all the cluster links
        response.setEntries(new ArrayList<>());
        request.entries().forEach(clusterLinkData -> {
            ResultOrError<Uuid> result;
            try {
                result = createClusterLink(clusterLinkData, records::add, kafkaPrincipal);
            } catch (Throwable e) {
                ApiError apiError = ApiError.fromThrowableLogIfUnexpectedServerError("Unexpected server error", e);
                result = ResultOrError.of(apiError);
            }
            if (result.isResult()) {
                // On success the response carries the link id, which for a destination link is a
                // freshly generated random id.
                response.entries().add(new CreateClusterLinksResponseData.EntryData()
                        .setLinkName(clusterLinkData.linkName()).setLinkId(result.result()));
            } else {
                // Failed entries report the zero UUID as their id, plus the error code and
                // message.
                response.entries().add(new CreateClusterLinksResponseData.EntryData()
                        .setLinkName(clusterLinkData.linkName()).setLinkId(ZERO_UUID)
                        .setErrorCode(result.error().error().code())
                        .setErrorMessage(result.error().message()));
            }
        });
        // In validate-only mode the records are dropped but the response still reports each
        // entry's outcome. An id returned for a destination link then refers to nothing, because
        // no record is written.
        if (request.validateOnly()) {
            return ControllerResult.of(List.of(), response);
        } else {
            // Written atomically, so the records for every successful entry in the request are
            // applied together or not at all.
            return ControllerResult.atomicOf(records, response);
        }
    }

    /**
     * Each name is checked independently, and its ApiError, NONE on success, becomes that entry's
     * response code. The force flag from the request applies to every name in it.
     */
    public ControllerResult<DeleteClusterLinksResponseData>
        deleteClusterLinks(DeleteClusterLinksRequestData request) {
        List<ApiMessageAndVersion> records =
                BoundedList.newArrayBacked(10000);
        DeleteClusterLinksResponseData response = new DeleteClusterLinksResponseData();
        // Validate all the requests first and add records.
        response.setEntries(new ArrayList<>());
        request.linkNames().forEach(linkName -> {
            ApiError apiError = deleteClusterLink(linkName, records::add, request.force());
            response.entries().add(new DeleteClusterLinksResponseData.EntryData()
                    .setLinkName(linkName).setErrorCode(apiError.error().code())
                    .setErrorMessage(apiError.message()));
        });
        if (request.validateOnly()) {
            // Validate-only still runs every check, so the response shows which deletions would
            // fail, but no RemoveClusterLinkRecord is written.
            return ControllerResult.atomicOf(List.of(), response);
        } else {
            return ControllerResult.atomicOf(records, response);
        }
    }

    /**
     * Unlike create and delete, the records are returned non-atomically, and the top-level error
     * code is always NONE. Failures appear only in the per-link results, keyed by the link id from
     * the request.
     */
    public ControllerResult<AlterClusterLinksResponseData> alterClusterLinks(AlterClusterLinksRequestData request) {
        List<ApiMessageAndVersion> records =
                BoundedList.newArrayBacked(10000);
        AlterClusterLinksResponseData response = new AlterClusterLinksResponseData();
        response.setAlterClusterLinkResults(new ArrayList<>());
        for (AlterClusterLinksRequestData.AlterClusterLinkData alterClusterLink : request.alterClusterLinks()) {
            ApiError error = alterClusterLink(alterClusterLink, records::add);
            AlterClusterLinksResponseData.AlterClusterLinkResult result
                    = new AlterClusterLinksResponseData.AlterClusterLinkResult();
            result.setLinkId(alterClusterLink.linkId());
            result.setErrorCode(error.error().code());
            result.setErrorMessage(error.message());
            response.alterClusterLinkResults().add(result);
        }
        response.setErrorCode(Errors.NONE.code());
        return ControllerResult.of(records, response);
    }

    /**
     * Returns the ID for a cluster link name
     *
     * @param clusterLinkName The cluster link name to get an ID for.
     * @return An Optional object containing an Uuid for the requested cluster link name,
     *     if one exists. An empty Optional if no such cluster link name exists.
     */
    public Optional<Uuid> getClusterLinkId(String clusterLinkName) {
        // Reads replayed state only, so a link created earlier in the same request is not visible
        // yet.
        return Optional.ofNullable(linkNameToId.get(clusterLinkName));
    }

    /**
     * Returns the cluster link for a cluster link ID, given as a string.
     *
     * @param linkId       The cluster link id to get the cluster link for.
     * @return An Optional object containing the ClusterLink for the ID,
     *     if one exists. An empty Optional if no such ID exists.
     */
    public Optional<ClusterLink> getClusterLink(String linkId) {
        // Accepts the id as text. A string that does not parse as a UUID is treated the same as an
        // unknown id and yields an empty Optional, not an error.
        try {
            Uuid clusterLinkId = Uuid.fromString(linkId);
            return Optional.ofNullable(clusterLinks.get(clusterLinkId));
        } catch (IllegalArgumentException e) {
            // clusterLinkId is a string that's not a uuid
            return Optional.empty();
        }
    }

    /**
     * Records are passed to recordConsumer only after every check passes, so a rejected entry
     * contributes no records. The checks run in this order: link name, duplicate name, non-null
     * and non-self source cluster, link mode and id, duplicate id, configs, then policy.
     */
    ResultOrError<Uuid> createClusterLink(CreateClusterLinksRequestData.EntryData clusterLinkData,
                                          Consumer<ApiMessageAndVersion> recordConsumer, KafkaPrincipal kafkaPrincipal) {

        String clusterLinkName = clusterLinkData.linkName();
        // Collectors.toMap throws IllegalStateException if the same config key appears twice.
        // createClusterLinks catches that and reports it as this entry's error.
        Map<String, String> clusterLinkConfig =
                ClusterLinkControlManager.toConfigMap(clusterLinkData.configs());
        Optional<String> tenantPrefix = Optional.ofNullable(clusterLinkData.tenantPrefix());

        ApiError nameError = validateLinkName(tenantPrefix, clusterLinkName);
        if (nameError != ApiError.NONE)
            return ResultOrError.of(nameError);
        // The duplicate check consults only replayed links, so two entries with the same name in
        // one request both pass here.
        if (linkNameToId.containsKey(clusterLinkName)) {
            return ResultOrError.of(new ApiError(CLUSTER_LINK_EXISTS,
                "Cluster Link " + clusterLinkName + " already exists."));
        }

        if (clusterLinkData.clusterId() == null) {
            return ResultOrError.of(new ApiError(INVALID_REQUEST,
                "Source cluster ID cannot be null."));
        }
        // Example: if localClusterId is "abc" and the request names "abc" as its source, the link
        // is rejected as a link to itself.
        if (this.localClusterId.equals(clusterLinkData.clusterId())) {
            return ResultOrError.of(new ApiError(INVALID_REQUEST,
                "Source cluster ID matches local cluster ID " + localClusterId +
                ". Cannot create cluster link to self."));
        }

        ClusterLinkConfig.LinkMode linkMode = getLinkMode(clusterLinkConfig);
        // Throws InvalidRequestException when the supplied id does not suit the mode; otherwise it
        // returns the supplied id or a new random one.
        Uuid clusterLinkId = validateAndGetLinkIdForClusterLink(clusterLinkData, linkMode,
            clusterLinkConfig);
        // Relevant mainly when the caller supplied the id, as a source-initiated link must, and
        // that id is already taken by another link.
        if (clusterLinks.containsKey(clusterLinkId)) {
            return ResultOrError.of(new ApiError(CLUSTER_LINK_EXISTS,
                "Cluster Link " + clusterLinkId + " already exists."));
        }

        ConfigResource clusterLinkResource =
                new ConfigResource(CLUSTER_LINK, clusterLinkId.toString());

        Map<String, Map.Entry<AlterConfigOp.OpType, String>> configMap =
                toAlterConfigs(clusterLinkData.configs());
        // Config validation runs against a CLUSTER_LINK resource named by the new link id. The
        // config records it produces are held back and emitted only after the policy check below
        // succeeds.
        ControllerResult<Map<ConfigResource, ApiError>> configResult = configManager.incrementalAlterConfigs(
                Map.of(clusterLinkResource, configMap),
                true,
                kafkaPrincipal);

        // Only this resource's result is looked up, since the map passed in held just this one
        // resource.
        ApiError configError = configResult.response().get(clusterLinkResource);
        if (configError != ApiError.NONE) {
            return ResultOrError.of(configError);
        }

        // Throws instead of returning an error; the caller's catch turns the exception into this
        // entry's ApiError.
        validateClusterLinkPolicy(clusterLinkData.tenantPrefix(), linkMode.name(), clusterLinkConfig);

        // Finally add the records
        ClusterLinkRecord clusterLinkRecord = new ClusterLinkRecord()
                .setClusterLinkName(clusterLinkData.linkName()).setClusterLinkId(clusterLinkId)
                .setRemoteClusterId(clusterLinkData.clusterId())
                .setTenantPrefix(clusterLinkData.tenantPrefix());
        clusterLinkRecord = clusterLinkRecord.setLinkMode(linkMode.toString());

        // The link record is emitted before its config records in the batch.
        recordConsumer.accept(new ApiMessageAndVersion(clusterLinkRecord,
                (short) 1));
        configResult.records().forEach(recordConsumer);
        return ResultOrError.of(clusterLinkId);
    }

    /**
     * An empty tenant prefix string is treated as absent. When a policy is configured, a missing
     * prefix makes the request invalid rather than skipping validation; with no policy nothing is
     * checked.
     */
    private void validateClusterLinkPolicy(String tenantPrefixStr, String linkModeStr, Map<String, String> clusterLinkConfig) {
        Optional<String> tenantPrefix = Optional.ofNullable(tenantPrefixStr).filter(str -> !str.isEmpty());
        // validate cluster link properties if an policy is set; skip if empty
        this.createClusterLinkPolicy.ifPresent(policy -> {
            if (tenantPrefix.isPresent()) {
                this.createClusterLinkPolicy.get().validate(tenantPrefix, linkModeStr, clusterLinkConfig);
            } else {
                throw new InvalidRequestException("Tenant prefix cannot be null if a " +
                        "CreateClusterLinkPolicy is set.");
            }
        });
    }

    /**
     * Runs in order: null-name guard, name-to-id lookup, id-to-link lookup, then the in-use check.
     * Only then is a RemoveClusterLinkRecord emitted; the actual cleanup of configs, topics and
     * ACLs happens when that record is replayed.
     */
    ApiError deleteClusterLink(String clusterLinkName,
                               Consumer<ApiMessageAndVersion> recordConsumer,
                               boolean force) {
        if (clusterLinkName == null) {
            return new ApiError(CLUSTER_LINK_NOT_FOUND, "" +
                "Cluster Link null does not exist.");
        }
        Optional<Uuid> clusterLinkId = getClusterLinkId(clusterLinkName);
        if (!clusterLinkId.isPresent()) {
            return new ApiError(CLUSTER_LINK_NOT_FOUND,
                "Cluster Link " + clusterLinkName + " does not exist.");
        }
        // The id is converted back to a string because getClusterLink parses its input. The second
        // lookup catches a name whose id has no link entry.
        Optional<ClusterLink> clusterLink = getClusterLink(clusterLinkId.get().toString());
        if (!clusterLink.isPresent()) {
            return new ApiError(CLUSTER_LINK_NOT_FOUND,
                "Cluster Link " + clusterLinkName + " does not exist.");
        }

        Set<String> topicsInUse = mirrorTopicControl.topicsInUse(clusterLinkId.get());
        // With force set, the link is removed even though mirror topics still use it; replaying
        // the removal then unlinks those topics.
        if (!topicsInUse.isEmpty() && !force) {
            return new ApiError(CLUSTER_LINK_IN_USE,
                "Cluster link " + clusterLinkName + " with ID "
                    + clusterLinkId.get() + " in use by topics: " + topicsInUse);
        }
        Uuid linkId = clusterLinkId.get();
        recordConsumer.accept(new ApiMessageAndVersion(
                new RemoveClusterLinkRecord().setClusterLinkName(clusterLinkName)
                        .setClusterLinkId(linkId), (short) 0));

        return ApiError.NONE;
    }

    /**
     * Looks up the link by id, then builds switchover metadata according to the requested
     * operation and wraps it in a ClusterLinkChangeRecord that repeats the link's current name,
     * remote cluster, tenant prefix and mode. An InvalidRequestException from the helpers becomes
     * the returned ApiError; other exceptions propagate to the caller.
     */
    ApiError alterClusterLink(
            AlterClusterLinksRequestData.AlterClusterLinkData request,
            Consumer<ApiMessageAndVersion> recordConsumer) {
        Uuid linkId = request.linkId();
        ClusterLink link = clusterLinks.get(linkId);
        if (link == null) {
            return new ApiError(CLUSTER_LINK_NOT_FOUND,
                    "Cluster link " + linkId + " was not found.");
        }

        String tenantPrefix;
        // The record field takes a nullable string, so an absent prefix is stored as null.
        if (link.tenantPrefix().isPresent()) {
            tenantPrefix = link.tenantPrefix().get();
        } else {
            tenantPrefix = null;
        }

        ClusterLinkChangeRecord.ClusterLinkSwitchoverMetadataRecord switchoverMetadata;
        try {
            // forId maps the request's numeric op code to CREATE, UPDATE or DELETE; the default
            // branch is reached only for an enum constant without a case here.
            switch (AlterClusterLinkOp.forId(request.alterClusterLinkOp())) {
                case CREATE:
                    switchoverMetadata = validateAndCreateSwitchoverMetadata(linkId, request);
                    break;
                case UPDATE:
                    switchoverMetadata = updatedSwitchoverMetadataChangeRecord(linkId, request);
                    break;
                case DELETE:
                    switchoverMetadata = validateAndDeleteSwitchoverMetadata(linkId, request);
                    break;
                default:
                    throw new IncompatibleClassChangeError();
            }

            ClusterLinkChangeRecord changeRecord = new ClusterLinkChangeRecord()
                    .setClusterLinkName(link.linkName())
                    .setClusterLinkId(linkId)
                    .setRemoteClusterId(link.remoteClusterId())
                    .setTenantPrefix(tenantPrefix)
                    .setLinkMode(link.linkMode().toString())
                    .setSwitchoverMetadata(switchoverMetadata);
            // The record version comes from the current metadata version, so
            // metadataVersionOrThrow throws if that version is not yet known.
            recordConsumer.accept(new ApiMessageAndVersion(changeRecord,
                    featureControl.metadataVersionOrThrow().clusterLinkChangeRecordVersion()));
            return ApiError.NONE;
        } catch (InvalidRequestException e) {
            return ApiError.fromThrowable(e);
        }
    }

    /**
     * The caller has already confirmed the link exists, so the get cannot return null. A new
     * switchover may only start in ACTIVE or PASSIVE; every other field is set to its neutral
     * value, with type UNKNOWN, error code 0, an empty message and control-plane timestamp -1.
     */
    private ClusterLinkChangeRecord.ClusterLinkSwitchoverMetadataRecord validateAndCreateSwitchoverMetadata(Uuid linkId,
                                                                                                            AlterClusterLinksRequestData.AlterClusterLinkData request) {
        // Verify that switchover metadata does not already exist for this cluster link
        if (this.clusterLinks.get(linkId).switchoverMetadata().isPresent()) {
            throw new InvalidRequestException("Trying to create switchover metadata " +
                    "that already exists.");
        }
        // Verify state is legal for creating a new switchover metadata
        if (request.switchoverState() != ClusterLinkSwitchoverMetadata.SwitchoverState.ACTIVE.value() &&
                request.switchoverState() != ClusterLinkSwitchoverMetadata.SwitchoverState.PASSIVE.value()) {
            throw new InvalidRequestException("Trying to create switchover metadata with state " +
                    request.switchoverState() + ", which is not allowed. The state must be ACTIVE or PASSIVE. ");
        }
        // Use only the switchover state and switchover timestamp fields from the request, along with
        // default/no-op values for the other fields, when creating a record with the new switchover metadata.
        return new ClusterLinkChangeRecord.ClusterLinkSwitchoverMetadataRecord()
                .setSwitchoverType(ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN.value())
                .setSwitchoverTimestamp(request.switchoverTimestamp())
                .setSwitchoverState(request.switchoverState())
                .setErrorCode((short) 0)
                .setErrorMessage("")
                .setControlPlaneTimestamp(-1L);
    }

    /**
     * Builds a complete replacement record from the existing metadata, taking a field from the
     * request only when it differs from that field's sentinel. The sentinels are UNKNOWN for type
     * and state, -1 for the timestamps and error code, and the literal text "unchanged" for the
     * message.
     */
    private ClusterLinkChangeRecord.ClusterLinkSwitchoverMetadataRecord updatedSwitchoverMetadataChangeRecord(Uuid linkId,
                                                                                                               AlterClusterLinksRequestData.AlterClusterLinkData request) {
        ClusterLinkChangeRecord.ClusterLinkSwitchoverMetadataRecord newMetadataChangeRecord =
                new ClusterLinkChangeRecord.ClusterLinkSwitchoverMetadataRecord();

        // Verify that switchover metadata already exists for this cluster link
        if (this.clusterLinks.get(linkId).switchoverMetadata().isEmpty()) {
            throw new InvalidRequestException("Trying to modify switchover metadata that does not exist.");
        }

        // Update the existing metadata, modifying only the fields that the request explicitly contains
        ClusterLinkSwitchoverMetadata existingMetadata = this.clusterLinks.get(linkId).switchoverMetadata().get();

        // Verify the new requested state is legal based on the existing state
        ClusterLinkSwitchoverMetadata.SwitchoverState newState =
                ClusterLinkSwitchoverMetadata.SwitchoverState.fromValue(request.switchoverState());

        // Example: existing PASSIVE with requested PENDING_ACTIVE passes, while requested ACTIVE
        // is rejected because ACTIVE may only follow PENDING_ACTIVE. A requested UNKNOWN state
        // always passes and keeps the existing state below.
        if (!verifySwitchoverStateTransition(existingMetadata.switchoverState(), newState)) {
            throw new InvalidRequestException("Trying to change the switchover state from " +
                    existingMetadata.switchoverState().toString() +
                    " to " + newState + " which is not allowed.");
        }

        if (request.switchoverType() != ClusterLinkSwitchoverMetadata.SwitchoverType.UNKNOWN.value()) {
            newMetadataChangeRecord.setSwitchoverType(request.switchoverType());
        } else {
            // The request set the switchoverType to UNKNOWN, which means that it did not explicitly set
            // a new value in the request, so use the value from the existing metadata.
            newMetadataChangeRecord.setSwitchoverType(existingMetadata.switchoverType().value());
        }
        if (request.switchoverTimestamp() != -1L) {
            newMetadataChangeRecord.setSwitchoverTimestamp(request.switchoverTimestamp());
        } else {
            // The request set the switchoverTimestamp to -1L, which means that it did not explicitly set
            // a new value in the request, so use the value from the existing metadata.
            newMetadataChangeRecord.setSwitchoverTimestamp(existingMetadata.switchoverTimestamp());
        }
        if (request.switchoverState() != ClusterLinkSwitchoverMetadata.SwitchoverState.UNKNOWN.value()) {
            newMetadataChangeRecord.setSwitchoverState(request.switchoverState());
        } else {
            // The request set the switchoverState to UNKNOWN, which means that it did not explicitly set
            // a new value in the request, so use the value from the existing metadata.
            newMetadataChangeRecord.setSwitchoverState(existingMetadata.switchoverState().value());
        }
        if (request.errorCode() != -1) {
            newMetadataChangeRecord.setErrorCode(request.errorCode());
        } else {
            // The request set the errorCode to -1, which means that it did not explicitly set
            // a new value in the request, so use the value from the existing metadata.
            newMetadataChangeRecord.setErrorCode(existingMetadata.errorCode());
        }
        // Here the sentinel is a string, not a number: the stored message changes unless the
        // request sends exactly "unchanged".
        if (!request.errorMessage().equals("unchanged")) {
            newMetadataChangeRecord.setErrorMessage(request.errorMessage());
        } else {
            // The request set the errorMessage to "unchanged", which means that it did not explicitly set
            // a new value in the request, so use the value from the existing metadata.
            newMetadataChangeRecord.setErrorMessage(existingMetadata.errorMessage());
        }
        if (request.controlPlaneTimestamp() != -1L) {
            newMetadataChangeRecord.setControlPlaneTimestamp(request.controlPlaneTimestamp());
        } else {
            // The request set the controlPlaneTimestamp to -1L, which means that it did not explicitly set
            // a new value in the request, so use the value from the existing metadata.
            newMetadataChangeRecord.setControlPlaneTimestamp(existingMetadata.controlPlaneTimestamp());
        }
        return newMetadataChangeRecord;
    }

    // Verify that the switchover metadata already exists for this cluster link and return
    // a record for deleting it
    private ClusterLinkChangeRecord.ClusterLinkSwitchoverMetadataRecord validateAndDeleteSwitchoverMetadata(Uuid linkId,
                                                                                                            AlterClusterLinksRequestData.AlterClusterLinkData request) {
        // The deletion record carries only the isDeleted flag; replaying it rebuilds the link
        // without switchover metadata.
        if (this.clusterLinks.get(linkId).switchoverMetadata().isEmpty()) {
            throw new InvalidRequestException("Trying to delete switchover metadata " + "that does not exist.");
        }
        return new ClusterLinkChangeRecord.ClusterLinkSwitchoverMetadataRecord().setIsDeleted(true);
    }

    // Checks whether moving from oldState to newState is an allowed switchover state transition
    private boolean verifySwitchoverStateTransition(
        ClusterLinkSwitchoverMetadata.SwitchoverState oldState,
        ClusterLinkSwitchoverMetadata.SwitchoverState newState) {
        // The allowed moves form a cycle: ACTIVE to PENDING_PASSIVE to PASSIVE to PENDING_ACTIVE
        // to ACTIVE. ACTIVE can also go to INACTIVE, and INACTIVE can go back to PENDING_PASSIVE.
        // Staying in the same state is rejected for every named state, for example ACTIVE to
        // ACTIVE, while UNKNOWN and any state not listed here are always accepted.
        switch (newState) {
            case UNKNOWN: return true;
            case ACTIVE: return oldState == PENDING_ACTIVE;
            case PENDING_ACTIVE: return oldState == PASSIVE;
            case PASSIVE: return oldState == PENDING_PASSIVE;
            case PENDING_PASSIVE: return oldState == INACTIVE || oldState == ACTIVE;
            case INACTIVE: return oldState == ACTIVE;
            default: return true;
        }
    }

    /**
     * Adds the link to both maps, replacing any entry with the same name or id. If the policy is
     * an interceptor, it is then told the new link's id, tenant prefix and mode.
     */
    public void replay(ClusterLinkRecord clusterLinkRecord) {
        log.info("Created cluster link {} with ID {}", clusterLinkRecord.clusterLinkName(),
                         clusterLinkRecord.clusterLinkId());
        linkNameToId.put(clusterLinkRecord.clusterLinkName(), clusterLinkRecord.clusterLinkId());
        clusterLinks.put(clusterLinkRecord.clusterLinkId(), new ClusterLink(clusterLinkRecord));

        this.createClusterLinkPolicy.filter(
                policy -> policy instanceof ClusterLinkInterceptor).ifPresent(
                policy -> ((ClusterLinkInterceptor) policy).linkAdded(
                        clusterLinkRecord.clusterLinkId(),
                        Optional.ofNullable(clusterLinkRecord.tenantPrefix()),
                        clusterLinkRecord.linkMode()));
    }

    /**
     * The name index is cleared using the name stored with the link, not the name in the record.
     * Cleanup then runs in order: configs, each mirror topic through topicUnlinker, the mirror
     * topic bookkeeping, the interceptor and finally ACLs. An unknown id is logged and raised as
     * IllegalStateException.
     */
    public void replay(RemoveClusterLinkRecord removeClusterLinkRecord) {
        ClusterLink removedLink = clusterLinks.remove(removeClusterLinkRecord.clusterLinkId());
        if (removedLink != null) {
            log.info("Deleting cluster link {} with ID {}",
                     removeClusterLinkRecord.clusterLinkName(),
                     removeClusterLinkRecord.clusterLinkId());
            String linkName = removedLink.linkName();
            Uuid linkId = removedLink.linkId();

            linkNameToId.remove(linkName);
            configManager.deleteClusterLinkConfigs(linkId.toString());
            // These topic ids are taken before unLinkMirrorTopics runs, so topicUnlinker sees
            // every topic that still pointed at the link.
            Set<Uuid> topicsInUse = mirrorTopicControl.topicIdsForClusterLinkId(linkId, false);
            topicsInUse.forEach(topicUnlinker);
            mirrorTopicControl.unLinkMirrorTopics(linkId, linkName);
            this.createClusterLinkPolicy.filter(
                policy -> policy instanceof ClusterLinkInterceptor).ifPresent(
                policy -> ((ClusterLinkInterceptor) policy).linkDeleted(linkId));
            aclUnlinker.accept(linkId);
        } else {
            log.error("Trying to remove cluster link {} with ID {}, but we have no record of it.",
                    removeClusterLinkRecord.clusterLinkName(), removeClusterLinkRecord.clusterLinkId());
            throw new IllegalStateException();
        }
    }

    /**
     * Name, id, remote cluster id and mode always come from the stored link, while the tenant
     * prefix comes from the record. Switchover metadata is cleared when the record marks it
     * deleted, replaced when the record carries new metadata, and kept as it was when the record
     * has none. An unknown id is raised as IllegalStateException.
     */
    public void replay(ClusterLinkChangeRecord changeRecord) {
        Uuid linkId = changeRecord.clusterLinkId();
        ClusterLink oldLink = clusterLinks.get(linkId);
        if (oldLink != null) {
            log.info("Updating cluster link {} with ID {}", oldLink.linkName(),
                    linkId);

            ClusterLink newLink;
            if (changeRecord.switchoverMetadata() != null &&
                changeRecord.switchoverMetadata().isDeleted()) {
                newLink = new ClusterLink(oldLink.linkName(), oldLink.linkId(),
                    changeRecord.tenantPrefix(), oldLink.remoteClusterId(),
                    oldLink.linkMode().lowerCaseName());
            } else if (changeRecord.switchoverMetadata() != null) {
                newLink = new ClusterLink(oldLink.linkName(), oldLink.linkId(),
                    changeRecord.tenantPrefix(), oldLink.remoteClusterId(),
                    oldLink.linkMode().lowerCaseName(),
                    new ClusterLinkSwitchoverMetadata(changeRecord.switchoverMetadata()));
            } else {
                newLink = new ClusterLink(oldLink.linkName(), oldLink.linkId(),
                    changeRecord.tenantPrefix(), oldLink.remoteClusterId(),
                    oldLink.linkMode().lowerCaseName(),
                    oldLink.switchoverMetadata().orElse(null));
            }
            clusterLinks.put(linkId, newLink);
        } else {
            log.error("Trying to update cluster link {} with ID {} but we have no record of it.",
                    changeRecord.clusterLinkName(), changeRecord.clusterLinkId());
            throw new IllegalStateException();
        }
    }

    /**
     * Reads the links as of the given epoch and yields one single-record batch per link, each as a
     * version 1 ClusterLinkRecord. Switchover metadata is carried only as far as toRecord includes
     * it.
     */
    public Iterator<List<ApiMessageAndVersion>> iterator(long epoch) {
        return clusterLinks.entrySet(epoch).stream().map(entry ->
            List.of(new ApiMessageAndVersion(entry.getValue().toRecord(),
                    (short) 1))).iterator();
    }

    /**
     * Converts any failure from the shared name rules, whether a declared error or not, into an
     * ApiError, so the caller can compare against ApiError.NONE.
     */
    static ApiError validateLinkName(Optional<String> tenantPrefix, String linkName) {
        try {
            ClusterLinkUtils.validateLinkNameOrThrow(tenantPrefix, linkName);
            return ApiError.NONE;
        } catch (Throwable t) {
            return ApiError.fromThrowable(t);
        }
    }

    /**
     * Valid link id to be provided for different link modes, based on link config.
     *    SOURCE initiated cluster link: Link id has to be provided.
     *    DESTINATION initiated cluster link: Link id must not be provided.
     *    BIDIRECTIONAL cluster link:
     *      Link id should not be set if connection.mode is set to INBOUND.
     *
     * If no link id is provided, a random link id is generated.
     * <p>
     * If the link id is not as expected, an InvalidRequestException is thrown.
     *
     * @param clusterLinkData cluster link initialization data.
     * @param linkMode the link mode of the cluster link.
     * @param linkConfigs cluster link config.
     * @return Link id according to the link mode and connection mode in link config.
     */
    private static Uuid validateAndGetLinkIdForClusterLink(
        CreateClusterLinksRequestData.EntryData clusterLinkData,
            ClusterLinkConfig.LinkMode linkMode,
            Map<String, String> linkConfigs) {
        // The zero UUID means no id was supplied. Example: a BIDIRECTIONAL link with
        // connection.mode set to "Inbound" in any letter case and a non-zero id is rejected. The
        // same link with no connection.mode and a zero id gets a random id.
        boolean linkIdProvided = !clusterLinkData.linkId().equals(ZERO_UUID);
        switch (linkMode) {
            case SOURCE:
                if (!linkIdProvided) {
                    throw new InvalidRequestException("Cluster link id should be provided in " +
                        "source initiated cluster link.");
                }
                break;
            case DESTINATION:
                if (linkIdProvided) {
                    throw new InvalidRequestException("Unexpected cluster link id " +
                        clusterLinkData.linkId() + ". Should not be provided for " +
                        "destination initiated cluster link.");
                }
                break;
            case BIDIRECTIONAL:
                String connectionMode = linkConfigs.get("connection.mode");
                boolean isInbound = connectionMode != null &&
                    connectionMode.equalsIgnoreCase(ClusterLinkDescription.ConnectionMode.INBOUND
                        .name().toLowerCase(Locale.ROOT));
                if (linkIdProvided && isInbound) {
                    throw new InvalidRequestException("Unexpected cluster link id " +
                        clusterLinkData.linkId() + ". Should not be provided for " +
                        "bi-directional cluster link with inbound connections.");
                }
                break;
            default:
                throw new InvalidRequestException("Unknown link mode " + linkMode);
        }
        // Reached only when the mode check passed. A supplied id is kept as given, which is why
        // createClusterLink must still check it against existing ids.
        if (!clusterLinkData.linkId().equals(ZERO_UUID))
            return clusterLinkData.linkId();
        else
            return Uuid.randomUuid();
    }

    /**
     * Every config becomes a SET operation. If a key repeats, the later value silently wins here,
     * although toConfigMap rejects the same list first.
     */
    static Map<String, Map.Entry<AlterConfigOp.OpType, String>> toAlterConfigs(
            List<CreateClusterLinksRequestData.ConfigData> configData) {
        Map<String, Map.Entry<AlterConfigOp.OpType, String>> configMap = new HashMap<>();
        configData.forEach(
            configKeyValue ->
                configMap.put(
                        configKeyValue.key(),
                        new AbstractMap.SimpleImmutableEntry<>(
                            AlterConfigOp.OpType.SET, configKeyValue.value()
                        )
                )
        );
        return configMap;
    }

    static Map<String, String> toConfigMap(List<CreateClusterLinksRequestData.ConfigData> configData) {
        return configData.stream().collect(Collectors.toMap(CreateClusterLinksRequestData.ConfigData::key,
            CreateClusterLinksRequestData.ConfigData::value));
    }

    /**
     * When the link.mode key is absent the link is treated as DESTINATION, so an id must then not
     * be supplied.
     */
    static ClusterLinkConfig.LinkMode getLinkMode(Map<String, String> clusterLinkConfig) {
        return ClusterLinkConfig.LinkMode.fromString(
            clusterLinkConfig.getOrDefault("link.mode", ClusterLinkConfig.LinkMode.DESTINATION.name()));
    }

    /**
     * POJO for getting a copy of a subset of cluster link control plane state.
     */
    public static class ClusterLinkControlState {
        /**
         * Ids of the links this manager has replayed.
         */
        public final Set<Uuid> links;
        /**
         * Present only when the create policy is a ClusterLinkInterceptor, holding the links it
         * tracks; this lets the two views be compared.
         */
        public final Optional<Set<Uuid>> policyLinks;

        ClusterLinkControlState(Set<Uuid> links, Optional<Set<Uuid>> policyLinks) {
            this.links = links;
            this.policyLinks = policyLinks;
        }
    }

    /**
     * Returns the current link ids as a read-only set, paired with the interceptor's links when
     * there is one.
     */
    public ClusterLinkControlState getClusterLinkControlState() {
        Optional<Set<Uuid>> policyLinks =
        this.createClusterLinkPolicy
                .filter(policy -> policy instanceof ClusterLinkInterceptor)
                .map(policy -> ((ClusterLinkInterceptor) policy).links());
        return new ClusterLinkControlState(Collections.unmodifiableSet(clusterLinks.keySet()), policyLinks);
    }

    public boolean isValidLinkId(Uuid linkId) {
        // True only for links whose creation has been replayed and whose removal has not.
        return clusterLinks.containsKey(linkId);
    }
}
