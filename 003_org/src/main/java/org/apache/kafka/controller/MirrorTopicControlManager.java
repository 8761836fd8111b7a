/*
 * Keeps the controller's in-memory view of mirror topics, indexed both by topic ID and by owning
 * cluster link ID, and turns mirror-topic requests into metadata records. The request paths
 * (alterMirrorTopics, alterMirrors, maybeAddMirrorTopicRecord, failMirrorTopic) check against the
 * current state and only push records to a consumer. The maps change only when those records come
 * back through the two replay methods, or when unLinkMirrorTopics and deleteMirrorTopic remove
 * entries. Both maps and the per-link sets are timeline structures on one snapshot registry, so
 * reverting a snapshot restores them together. Record versions follow the metadata version read
 * from the feature control manager.
 */
package org.apache.kafka.controller;

import io.confluent.link.api.ClusterLink;
import io.confluent.link.api.ClusterLinkUtils;
import io.confluent.link.api.MirrorTopic;
import io.confluent.link.api.MirrorTopicStateTransformer;
import io.confluent.link.api.MirrorTopicSwitchoverMetadata;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.common.errors.UnsupportedVersionException;
import org.apache.kafka.common.internals.Topic;
import org.apache.kafka.common.message.AlterMirrorTopicsRequestData;
import org.apache.kafka.common.message.AlterMirrorTopicsResponseData;
import org.apache.kafka.common.message.AlterMirrorsRequestData;
import org.apache.kafka.common.message.AlterMirrorsResponseData;
import org.apache.kafka.common.message.CreateTopicsRequestData;
import org.apache.kafka.common.metadata.MirrorTopicChangeRecord;
import org.apache.kafka.common.metadata.MirrorTopicRecord;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.ApiError;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.LogContext;
import org.apache.kafka.metadata.MirrorTopicRecordHandler;
import org.apache.kafka.server.common.ApiMessageAndVersion;
import org.apache.kafka.server.mutable.BoundedList;
import org.apache.kafka.timeline.SnapshotRegistry;
import org.apache.kafka.timeline.TimelineHashMap;
import org.apache.kafka.timeline.TimelineHashSet;
import org.slf4j.Logger;

import static io.confluent.link.api.MirrorTopic.State.FAILED;
import static io.confluent.link.api.MirrorTopic.State.MIRROR;
import static io.confluent.link.api.MirrorTopic.State.PAUSED;
import static io.confluent.link.api.MirrorTopic.State.PENDING_MIRROR;
import static io.confluent.link.api.MirrorTopic.State.PENDING_REPAIR;
import static io.confluent.link.api.MirrorTopic.State.PENDING_SETUP_FOR_RESTORE;
import static io.confluent.link.api.MirrorTopic.State.PENDING_STOPPED;
import static io.confluent.link.api.MirrorTopic.State.PENDING_SYNCHRONIZE;
import static io.confluent.link.api.MirrorTopic.State.STOPPED;
import static org.apache.kafka.common.protocol.Errors.CLUSTER_LINK_NOT_FOUND;
import static org.apache.kafka.common.protocol.Errors.INVALID_REQUEST;
import static org.apache.kafka.common.protocol.Errors.UNKNOWN_TOPIC_ID;
import static org.apache.kafka.common.protocol.Errors.UNSUPPORTED_VERSION;

public class MirrorTopicControlManager {

    /**
     * Shared with the per-link TimelineHashSets created in replay, so those sets revert together
     * with the two maps.
     */
    private final SnapshotRegistry snapshotRegistry;
    private final Logger log;
    private final Time time;
    /**
     * Maps a cluster link name to its link ID; used when creating mirror topics and passed on to
     * the state transformer.
     */
    private final Function<String, Optional<Uuid>> clusterLinkIdResolver;
    /**
     * Maps a link ID to the ClusterLink itself; used to confirm that a link exists and to read its
     * name.
     */
    private final Function<Uuid, Optional<ClusterLink>> clusterLinkResolver;
    /**
     * Only passed through to the state transformer; this class never calls it itself.
     */
    private final Function<Uuid, Optional<Map<String, String>>> clusterLinkConfigResolver;
    /**
     * Maps a topic name to its topic ID; an empty result means the name is unknown, and each
     * caller turns that into its own error.
     */
    private final Function<String, Optional<Uuid>> topicIdResolver;

    /** Mirror topic IDs by owning link ID */
    private final TimelineHashMap<Uuid, TimelineHashSet<Uuid>> linksToMirrorTopics;

    /** Map of mirror topic IDs to mirror topics */
    private final TimelineHashMap<Uuid, MirrorTopic> mirrorTopics;

    // Used to resolve the metadata version, which determines the mirror record versions.
    private final FeatureControlManager featureControl;

    /**
     * Computes the new state for alterMirrors operations; alterMirrorTopics does not use it and
     * checks transitions with isAllowedStateChange instead.
     */
    private final MirrorTopicStateTransformer mirrorTopicStateTransformer;

    /**
     * This manager only calls the resolvers and keeps none of their results, so each lookup
     * reflects the state at the time of the call.
     */
    public MirrorTopicControlManager(
        SnapshotRegistry snapshotRegistry,
        LogContext logContext,
        Time time,
        Function<String, Optional<Uuid>> topicIdResolver,
        Function<String, Optional<Uuid>> clusterLinkIdResolver,
        Function<Uuid, Optional<ClusterLink>> clusterLinkResolver,
        Function<Uuid, Optional<Map<String, String>>> clusterLinkConfigResolver,
        FeatureControlManager featureControl,
        MirrorTopicStateTransformer mirrorTopicStateTransformer
    ) {
        this.snapshotRegistry = snapshotRegistry;
        this.time = time;
        this.topicIdResolver = topicIdResolver;
        this.clusterLinkIdResolver = clusterLinkIdResolver;
        this.clusterLinkResolver = clusterLinkResolver;
        this.clusterLinkConfigResolver = clusterLinkConfigResolver;
        this.log = logContext.logger(MirrorTopicControlManager.class);
        // Both maps start empty and are filled only by replaying records, so a new manager knows
        // no mirror topics until the log has been replayed.
        this.linksToMirrorTopics = new TimelineHashMap<>(snapshotRegistry, 0);
        this.mirrorTopics = new TimelineHashMap<>(snapshotRegistry, 0);
        this.featureControl = featureControl;
        this.mirrorTopicStateTransformer = mirrorTopicStateTransformer;
    }

    /**
     * Membership in mirrorTopics alone decides this; a regular topic with the same ID simply has
     * no entry.
     */
    boolean isMirrorTopic(Uuid topicId) {
        return this.mirrorTopics.containsKey(topicId);
    }

    Optional<MirrorTopic> mirrorTopic(Uuid topicId) {
        return Optional.ofNullable(this.mirrorTopics.get(topicId));
    }

    /**
     * An unknown name and a known topic with no mirror state both give an empty result.
     */
    Optional<MirrorTopic> mirrorTopic(String topicName) {
        Optional<Uuid> topicId = topicIdResolver.apply(topicName);
        if (topicId.isPresent()) {
            return mirrorTopic(topicId.get());
        }

        return Optional.empty();
    }

    /**
     * Returns false both for names that do not resolve and for topics that resolve but have no
     * mirror entry.
     */
    boolean isMirrorTopic(String topicName) {
        var topicId = topicIdResolver.apply(topicName);
        return topicId.filter(this::isMirrorTopic).isPresent();
    }

    /**
     * Empty when the topic is not a mirror topic; the link ID is read from the stored mirror
     * state, not from the link index.
     */
    Optional<Uuid> clusterLinkIdForTopicId(Uuid topicId) {
        return Optional.ofNullable(mirrorTopics.get(topicId)).map(MirrorTopic::linkId);
    }

    /**
     * Returns a set of topic IDs mirrored over a given cluster link.
     *
     * @param excludeStopped whether to exclude topics that are in the STOPPED state.
     */
    Set<Uuid> topicIdsForClusterLinkId(Uuid linkId, boolean excludeStopped) {
        // The stopped filter below relies on every ID in a link's set also having an entry in
        // mirrorTopics, which replay and the two removal methods keep in step.
        Set<Uuid> topicIds = linksToMirrorTopics.get(linkId);

        // Return an empty set if no topic IDs exist for the link ID.
        if (topicIds == null) {
            return Set.of();
        }

        // Return the topic IDs on the link, optionally excluding ones that are in the STOPPED state.
        if (excludeStopped) {
            // Filtering builds a new set, so this result is a snapshot taken at the moment of the
            // call.
            return topicIds.stream()
                    .filter(topicId -> !mirrorTopics.get(topicId).mirrorState().equals(STOPPED))
                    .collect(Collectors.toSet());
        } else {
            // Returns the internal timeline set itself, not a copy, so callers must not modify it
            // and will see later changes.
            return topicIds;
        }
    }

    /** Returns the mirror topic names that have a mirror state other than STOPPED, because they are
     * currently using the cluster link. */
    Set<String> topicsInUse(Uuid linkId) {
        // Same lookup as topicIdsForClusterLinkId with stopped topics excluded, but yields names;
        // for example, a link with topics in MIRROR, PAUSED and STOPPED reports the first two
        // names.
        Set<Uuid> topicIds = linksToMirrorTopics.get(linkId);
        if (topicIds == null)
            return Set.of();

        return topicIds.stream()
                .filter(topicId -> {
                    MirrorTopic.State state = mirrorTopics.get(topicId).mirrorState();
                    return state != STOPPED;
                })
                .map(topicId -> mirrorTopics.get(topicId).topicName())
                .collect(Collectors.toSet());
    }

    /**
     * Handles each entry on its own: a failing topic gets its own error in the results while the
     * other entries still add their records.
     */
    ControllerResult<AlterMirrorTopicsResponseData> alterMirrorTopics(AlterMirrorTopicsRequestData request) {
        // Caps how many records one request can add; alterMirrorState adds at most one record per
        // entry.
        List<ApiMessageAndVersion> records = BoundedList.newArrayBacked(10000);

        AlterMirrorTopicsResponseData response = new AlterMirrorTopicsResponseData();
        response.setAlterMirrorResults(new ArrayList<>());

        for (AlterMirrorTopicsRequestData.AlterMirrorTopic alterMirrorTopic : request.alterMirrorTopics()) {
            // alterMirrorState only pushes records and never changes the maps, so every entry,
            // including two entries for the same topic, is checked against the state from before
            // the request.
            ApiError error = alterMirrorState(alterMirrorTopic, records::add);

            // One result per entry in request order, duplicates included.
            AlterMirrorTopicsResponseData.AlterMirrorResult result = new AlterMirrorTopicsResponseData.AlterMirrorResult();
            result.setTopic(alterMirrorTopic.topic());
            result.setErrorCode(error.error().code());
            result.setErrorMessage(error.message());
            response.alterMirrorResults().add(result);
        }

        // Per-topic errors are reported in the individual results; the top-level error code is always NONE.
        response.setErrorCode(Errors.NONE.code());

        // In validate-only mode the records are still computed and then dropped, so the response
        // shows the same errors a real run would report.
        if (request.validateOnly()) {
            return ControllerResult.of(List.of(), response);
        } else {
            return ControllerResult.of(records, response);
        }
    }

    /**
     * Process a list of persistent mirroring operations and return a list of mirroring result responses.
     * @param context context to process the request; the cluster link ID is taken from its request header.
     * @param ops a list of mirror topic change operation
     * @param validateOnly whether only validate the requests
     *
     * @return result of applying
     */
    ControllerResult<List<AlterMirrorsResponseData.AlterMirrorResult>> alterMirrors(
        ControllerRequestContext context,
        List<AlterMirrorsRequestData.MirrorOperation> ops,
        boolean validateOnly
    ) {
        // Same per-request cap on the number of records as in alterMirrorTopics.
        List<ApiMessageAndVersion> records = BoundedList.newArrayBacked(10000);
        List<AlterMirrorsResponseData.AlterMirrorResult> results = new ArrayList<>(ops.size());
        // A set of distinct operation codes, so several operations with the same code count as one
        // kind; for example, two reverse-and-swap operations give a set of size 1 and pass the
        // check below.
        Set<Byte> mirrorOpCodes = ops.stream().map(AlterMirrorsRequestData.MirrorOperation::operationCode).collect(Collectors.toSet());
        boolean containsReverseAndSwapOpCode = ClusterLinkUtils.containsReverseAndSwapOpCode(mirrorOpCodes);

        // Only one mirror operation per request is supported when operating on the reverse direction,
        // and only on topics that are part of the same cluster link.
        if (containsReverseAndSwapOpCode && mirrorOpCodes.size() > 1) {
            throw new InvalidRequestException("Only one mirror operation is allowed when doing reverse and " +
                    "swap operations");
        }
        if (containsReverseAndSwapOpCode) {
            // Topics that do not resolve, or that have no mirror state, drop out of these sets
            // without error; alterMirror later reports them per topic.
            Set<Uuid> mirrorTopicIds = ops.stream()
                    .map(AlterMirrorsRequestData.MirrorOperation::topic)
                    .map(topicIdResolver)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toSet());
            Set<Uuid> linkIds = mirrorTopicIds.stream()
                    .map(this::clusterLinkIdForTopicId)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toSet());
            // Example: reverse-and-swap on topic a (link L1) and topic b (link L2) gives linkIds
            // {L1, L2} of size 2, so the whole request fails with an exception instead of
            // per-topic errors.
            if (linkIds.size() > 1) {
                throw new InvalidRequestException("Reverse and swap operations are only supported on topics that are on the same cluster link");
            }
        }

        // Restore operations get the same two checks as reverse and swap: one distinct operation
        // code and one link.
        boolean containsRestoreOpCode = ClusterLinkUtils.containsRestoreOpCode(mirrorOpCodes);
        if (containsRestoreOpCode && mirrorOpCodes.size() > 1) {
            throw new InvalidRequestException("Only one mirror operation is allowed when doing restore operations");
        }

        if (containsRestoreOpCode) {
            Set<Uuid> mirrorTopicIds = ops.stream()
                    .map(AlterMirrorsRequestData.MirrorOperation::topic)
                    .map(topicIdResolver)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toSet());
            Set<Uuid> linkIds = mirrorTopicIds.stream()
                    .map(this::clusterLinkIdForTopicId)
                    .filter(Optional::isPresent)
                    .map(Optional::get)
                    .collect(Collectors.toSet());
            if (linkIds.size() > 1) {
                throw new InvalidRequestException("Restore operations are only supported on topics that are on the same cluster link");
            }
        }

        // Every operation is judged against the link ID from the request header, not the link each
        // topic is stored under; the transformer receives it to decide whether the operation is
        // valid.
        Uuid linkId = context.requestHeader().clusterLinkId();
        for (AlterMirrorsRequestData.MirrorOperation op : ops) {
            // As in alterMirrorTopics, each operation is checked against the state from before the
            // request, because records only take effect on replay.
            final ApiError error = alterMirror(op, linkId, records::add);
            // Results echo both the name and the ID sent in the operation, even when the ID was
            // zero.
            AlterMirrorsResponseData.AlterMirrorResult result = new AlterMirrorsResponseData.AlterMirrorResult();
            result.setTopic(op.topic());
            result.setTopicId(op.topicId());
            result.setErrorCode(error.error().code());
            result.setErrorMessage(error.message());
            results.add(result);
        }

        if (validateOnly) {
            return ControllerResult.of(List.of(), results);
        } else {
            return ControllerResult.of(records, results);
        }
    }

    /**
     * Checks one operation and, on success, pushes at most one record: a full MirrorTopicRecord
     * when the topic has no mirror state yet, or a change record otherwise.
     */
    ApiError alterMirror(
        final AlterMirrorsRequestData.MirrorOperation op,
        Uuid linkId,
        Consumer<ApiMessageAndVersion> recordConsumer
    ) {
        String topicName = op.topic();
        final Optional<Uuid> topicId;
        // A non-zero topic ID must name an existing mirror topic whose stored name equals
        // op.topic(); with a zero ID the name is resolved instead, and the topic need not be a
        // mirror topic yet.
        if (!op.topicId().equals(Uuid.ZERO_UUID)) {
            MirrorTopic mirrorTopic = mirrorTopics.get(op.topicId());
            if (mirrorTopic == null || !mirrorTopic.topicName().equals(topicName)) {
                log.warn("Failed to validate topic name for {}. Current mirror state is {}.", op.topicId(), mirrorTopic);
                return new ApiError(
                        Errors.INVALID_REQUEST.code(),
                        "Topic name " + topicName + " is invalid for topic ID " + op.topicId());
            }
            topicId = Optional.of(op.topicId());
        } else {
            topicId = topicIdResolver.apply(topicName);
        }

        // Validate the topic name is valid.
        Topic.validate(topicName);

        if (!topicId.isPresent()) {
            return new ApiError(Errors.UNKNOWN_TOPIC_OR_PARTITION.code(), "No such topic " + topicName);
        }

        // Fetch the current mirror state.
        MirrorTopic currentState = mirrorTopics.get(topicId.get());

        // Compute the new mirror state for the requested operation from the currently known mirror state.
        MirrorTopicStateTransformer.AlteredMirrorStateResult alteredMirrorStateResult = computeAlteredMirrorState(op, linkId, currentState);
        if (alteredMirrorStateResult instanceof MirrorTopicStateTransformer.Error) {
            MirrorTopicStateTransformer.Error error = (MirrorTopicStateTransformer.Error) alteredMirrorStateResult;
            return new ApiError(error.errors().code(), error.message());
        }

        if (alteredMirrorStateResult instanceof MirrorTopicStateTransformer.Success) {
            MirrorTopicStateTransformer.Success success = (MirrorTopicStateTransformer.Success) alteredMirrorStateResult;
            // A Success with no mirror topic means the operation needs no state change, so the
            // call succeeds without pushing a record.
            Optional<MirrorTopic> newState = success.mirrorTopic();

            if (newState.isPresent()) {
                // replay(MirrorTopicChangeRecord) throws for a topic with no stored state, so a
                // first state must go out as a full MirrorTopicRecord.
                if (currentState == null) {
                    // Add mirror state to the snapshot for the first time.
                    recordConsumer.accept(
                        new ApiMessageAndVersion(
                            MirrorTopicRecordHandler.toSnapshotRecord(newState.get(), topicName),
                            featureControl.metadataVersionOrThrow().mirrorRecordVersion()));
                } else {
                    // Update the mirror state.
                    recordConsumer.accept(
                        new ApiMessageAndVersion(
                            MirrorTopicRecordHandler.toChangeRecord(newState.get(), featureControl.metadataVersionOrThrow()),
                            featureControl.metadataVersionOrThrow().mirrorChangeRecordVersion()));
                }
            }

            return new ApiError(Errors.NONE, "");
        }

        // Reached only if the transformer returns a result type other than Error or Success.
        log.error("Unhandled result type {}", alteredMirrorStateResult);
        throw new IllegalStateException("Unhandled result type " + alteredMirrorStateResult);
    }

    /**
     * Hands over this manager's clock and all four resolvers so the transformer can look up links,
     * their configs and topics itself.
     */
    private MirrorTopicStateTransformer.AlteredMirrorStateResult computeAlteredMirrorState(
        AlterMirrorsRequestData.MirrorOperation op,
        Uuid linkId,
        MirrorTopic currentState
    ) {
        return mirrorTopicStateTransformer.computeAlteredMirrorState(
            op,
            linkId,
            currentState,
            time,
            clusterLinkResolver,
            clusterLinkConfigResolver,
            topicIdResolver,
            clusterLinkIdResolver
        );
    }

    /**
     * Moves a mirror topic to the explicit state named in the request: resolve the topic,
     * optionally start a new pending-mirror entry, check the transition, build the new MirrorTopic
     * and push one record.
     */
    ApiError alterMirrorState(
            AlterMirrorTopicsRequestData.AlterMirrorTopic request,
            Consumer<ApiMessageAndVersion> recordConsumer
    ) {
        String topic = request.topic();
        Optional<Uuid> topicId = topicIdResolver.apply(topic);

        if (!topicId.isPresent()) {
            return new ApiError(UNKNOWN_TOPIC_ID, "No such topic '" + topic + "'.");
        }

        MirrorTopic mirrorTopic = mirrorTopics.get(topicId.get());

        // Only a topic with no mirror state that is asked to enter PENDING_MIRROR can become a
        // mirror topic here; any other request for a non-mirror topic is rejected below.
        boolean isNewPendingMirrorTopic = mirrorTopic == null
                && request.mirrorTopicState().equals(PENDING_MIRROR.stateName());

        if (isNewPendingMirrorTopic) {
            Uuid linkId = request.linkId();
            Optional<ClusterLink> clusterLink = clusterLinkResolver.apply(linkId);
            if (!clusterLink.isPresent()) {
                return new ApiError(CLUSTER_LINK_NOT_FOUND, "Cluster link " + linkId + " was not found.");
            }

            // The caller's expected ID must equal the ID the name resolves to now, so the request
            // applies only to that exact topic.
            Uuid expectedLocalTopicId = request.expectedLocalTopicId();
            if (!expectedLocalTopicId.equals(topicId.get())) {
                return new ApiError(INVALID_REQUEST, "Unable to convert topic to PendingMirror state as local topic id "
                        + "does not match expected local topic id.");
            }

            String linkName = clusterLink.get().linkName();
            MirrorTopic.State nextState = (request.nextState() == null)
                ? null
                : MirrorTopic.State.fromStateName(request.nextState());

            // This starting object is never stored; it only feeds the code below. Trace: current
            // state PENDING_MIRROR and requested PENDING_MIRROR pass the transition check because
            // they are equal, pendingMirror builds the new state, and a full snapshot record is
            // pushed at the end.
            mirrorTopic =
                    new MirrorTopic.PendingMirrorTopic(
                        linkId,
                        linkName,
                        topicId.get(),
                        topic,
                        request.sourceTopicId(),
                        request.sourceTopicName(),
                        request.stoppedSequenceNumber(),
                        MirrorTopicSwitchoverMetadata.empty(),
                        time.milliseconds(),
                        nextState
                    );
        } else if (mirrorTopic == null) {
            return new ApiError(INVALID_REQUEST, "Topic '" + topic + "' is not a mirror topic.");
        }

        // Verify that the topic is being moved to a valid state.
        MirrorTopic.State newState;
        try {
            // fromStateName throws IllegalArgumentException for an unknown name, which becomes an
            // INVALID_REQUEST result for this entry only.
            newState = MirrorTopic.State.fromStateName(request.mirrorTopicState());
        } catch (IllegalArgumentException e) {
            return new ApiError(INVALID_REQUEST, "Unknown mirror topic state " + request.mirrorTopicState()
                    + " for mirror topic " + mirrorTopic.topicId());
        }

        try {
            // isAllowedStateChange throws UnsupportedVersionException for transitions into or out
            // of a restore state, reported here as UNSUPPORTED_VERSION.
            if (!isAllowedStateChange(mirrorTopic.mirrorState(), newState)) {
                return new ApiError(INVALID_REQUEST, "Illegal state transition " + mirrorTopic.mirrorState() + " to " + newState
                        + " for mirror topic " + mirrorTopic.topicId());
            }
        } catch (UnsupportedVersionException ex) {
            return new ApiError(UNSUPPORTED_VERSION, ex.getMessage());
        }

        // Compute the record we want to write for the metadata log.
        MirrorTopic newMirrorTopic;
        // One timestamp for the whole transition, stored in the new state.
        long timeMs = time.milliseconds();
        switch (newState) {
            case MIRROR:
                // Start offsets come from the request here, while the PAUSED branch keeps the
                // topic's current ones.
                newMirrorTopic = MirrorTopic.mirror(mirrorTopic,
                        timeMs,
                        request.mirrorStartOffsets());
                break;
            case PAUSED:
                // The current state is passed as the state before the pause, and the current start
                // offsets are kept unchanged.
                MirrorTopic.State pendingSynchronizeNextState = (request.nextState() == null)
                    ? null
                    : MirrorTopic.State.fromStateName(request.nextState());
                newMirrorTopic = MirrorTopic.paused(mirrorTopic,
                        timeMs,
                        request.topicLevelPause(),
                        request.linkLevelPause(),
                        mirrorTopic.mirrorState(),
                        mirrorTopic.mirrorStartOffsets(),
                        request.mirrorTopicError(),
                        pendingSynchronizeNextState);
                break;
            case FAILED:
                newMirrorTopic = MirrorTopic.failed(mirrorTopic,
                        timeMs,
                        request.mirrorTopicError());
                break;
            case PENDING_SYNCHRONIZE:
                MirrorTopic.State nextMirrorState = (request.nextState() == null)
                    ? null
                    : MirrorTopic.State.fromStateName(request.nextState());
                newMirrorTopic = MirrorTopic.pendingSynchronize(mirrorTopic, timeMs, nextMirrorState);
                break;
            case PENDING_STOPPED:
                newMirrorTopic = MirrorTopic.pendingStopped(mirrorTopic,
                        timeMs,
                        request.promoted());
                break;
            case PENDING_MIRROR:
                MirrorTopic.State nxtState = (request.nextState() == null)
                    ? null
                    : MirrorTopic.State.fromStateName(request.nextState());
                // On this path the stopped sequence number is passed as 0, while replay takes it
                // from the record.
                newMirrorTopic = MirrorTopic.pendingMirror(mirrorTopic,
                        timeMs,
                        nxtState,
                        0L,
                        request.sourceTopicId());
                break;
            case STOPPED:
                newMirrorTopic = MirrorTopic.stopped(mirrorTopic,
                        timeMs,
                        request.stoppedLogEndOffsets(),
                        request.stoppedEpochs(),
                        0L);
                break;
            case PENDING_REPAIR:
                newMirrorTopic = MirrorTopic.pendingRepairMirror(mirrorTopic,
                        timeMs,
                        request.mirrorTopicError());
                break;
            case PENDING_SETUP_FOR_RESTORE:
            // isAllowedStateChange already throws for a move into or out of a restore state, so
            // this branch is reached when a topic already in a restore state asks for that same
            // state.
            case PENDING_RESTORE:
                return new ApiError(
                        UNSUPPORTED_VERSION,
                        "Failback operations are not supported in versions earlier than 3.6-IV1.");
            // Reached only for a state the cases above do not list.
            default:
                return new ApiError(INVALID_REQUEST, "Cannot transition mirror topic "
                        + mirrorTopic.topicId() + " from " + mirrorTopic.mirrorState() + " to unknown state " + request.mirrorTopicState());
        }

        // A new pending-mirror topic has no stored state, so it needs a full record; any other
        // topic already exists and gets a change record.
        if (isNewPendingMirrorTopic) {
            recordConsumer.accept(
                new ApiMessageAndVersion(
                    MirrorTopicRecordHandler.toSnapshotRecord(newMirrorTopic, topic), featureControl.metadataVersionOrThrow().mirrorRecordVersion()));
        } else {
            recordConsumer.accept(
                new ApiMessageAndVersion(
                    MirrorTopicRecordHandler.toChangeRecord(newMirrorTopic, featureControl.metadataVersionOrThrow()), featureControl.metadataVersionOrThrow().mirrorChangeRecordVersion()));
        }

        return ApiError.NONE;
    }

    /**
     * The two states that isAllowedStateChange refuses whenever the state actually changes.
     */
    private boolean isRestoreState(MirrorTopic.State state) {
        return (state == PENDING_SETUP_FOR_RESTORE) || (state == MirrorTopic.State.PENDING_RESTORE);
    }

    /**
     * Make sure the requested mirror topic state change is legal based off of the current state.
     */
    private boolean isAllowedStateChange(MirrorTopic.State currentState, MirrorTopic.State proposedState) {
        // Staying in the same state is always allowed, even for restore states, so a repeated
        // request still produces a record with a new timestamp.
        if (currentState == proposedState) {
            return true;
        }

        // This runs before the switch, so any move into or out of a restore state throws here.
        if (isRestoreState(currentState) || isRestoreState(proposedState)) {
            throw new UnsupportedVersionException("Restore operations are not supported in versions " +
                "earlier than 3.6-IV1");
        }

        // Example: MIRROR to PAUSED is allowed, but STOPPED to MIRROR is not, since a stopped
        // topic must first go back to PENDING_MIRROR.
        switch (currentState) {
            case MIRROR:
                return (proposedState == PAUSED
                        || proposedState == PENDING_STOPPED
                        || proposedState == PENDING_SYNCHRONIZE
                        || proposedState == FAILED);
            case PAUSED:
                return (proposedState == MIRROR
                        || proposedState == PENDING_REPAIR
                        || proposedState == PENDING_STOPPED
                        || proposedState == PENDING_SYNCHRONIZE
                        || proposedState == FAILED);
            case FAILED:
                return (proposedState == PAUSED
                        || proposedState == PENDING_REPAIR
                        || proposedState == PENDING_STOPPED);
            case PENDING_SYNCHRONIZE:
                return (proposedState == PENDING_STOPPED
                        || proposedState == PAUSED
                        || proposedState == FAILED
                        || proposedState == MIRROR);
            case PENDING_STOPPED:
                // A pending stop can either finish as STOPPED or return to MIRROR.
                return proposedState == STOPPED || proposedState == MIRROR;
            case PENDING_MIRROR:
                return proposedState == MIRROR || proposedState == PENDING_STOPPED || proposedState == PAUSED || proposedState == FAILED;
            case STOPPED:
                // STOPPED can move only to PENDING_MIRROR.
                return proposedState == PENDING_MIRROR;
            case PENDING_REPAIR:
                return proposedState == MIRROR
                        || proposedState == PAUSED
                        || proposedState == PENDING_STOPPED
                        || proposedState == FAILED;
            case PENDING_SETUP_FOR_RESTORE:
            case PENDING_RESTORE:
                throw new UnsupportedVersionException("Restore operations are not supported " +
                    "in versions earlier than 3.6-IV1");
            default:
                // An unlisted state is logged and refused rather than thrown.
                log.error("Unhandled current mirror topic state {}", currentState);
                return false;
        }
    }

    /**
     * Pushes a MIRROR-state record for a topic being created with mirroring, or does nothing for a
     * plain topic; the caller supplies the new topic's ID.
     */
    ApiError maybeAddMirrorTopicRecord(CreateTopicsRequestData.CreatableTopic topic,
                                       Uuid topicId,
                                       Consumer<ApiMessageAndVersion> recordConsumer) {
        // Both fields null marks a plain topic; exactly one null is a malformed request.
        if (topic.linkName() == null && topic.mirrorTopic() == null) {
            return ApiError.NONE;
        } else if (topic.linkName() == null || topic.mirrorTopic() == null) {
            return new ApiError(INVALID_REQUEST, "Link name and mirror topic name must be provided together");
        }

        Optional<Uuid> linkId = clusterLinkIdResolver.apply(topic.linkName());
        if (!linkId.isPresent()) {
            return new ApiError(CLUSTER_LINK_NOT_FOUND, "Cluster link " + topic.linkName() + " was not found.");
        }

        // Version 1 of MirrorTopicRecord is used only when the metadata version supports failback;
        // otherwise version 0.
        short recordVersion = (featureControl.metadataVersionOrThrow().isClusterLinkingFailbackSupported())
            ? (short) 1
            : (short) 0;

        // The new topic starts directly in MIRROR with switchover metadata set to error code 0, an
        // empty message and 0 truncated messages, and the link name is stored next to the resolved
        // link ID.
        recordConsumer.accept(
            new ApiMessageAndVersion(
                new MirrorTopicRecord()
                    .setMirrorTopicState(MirrorTopic.State.MIRROR.stateName())
                    .setTopicName(topic.name())
                    .setTopicId(topicId)
                    .setClusterLinkId(linkId.get())
                    .setClusterLinkName(topic.linkName())
                    .setMirrorStartOffsets(topic.mirrorStartOffsets())
                    .setStoppedSequenceNumber(topic.stoppedSequenceNumber())
                    .setLastSwitchoverMetadata(
                        new MirrorTopicRecord.MirrorTopicSwitchoverMetadata()
                            .setErrorCode((short) 0)
                            .setErrorMessage("")
                            .setMessagesTruncated(0L))
                    .setSourceTopicId(topic.sourceTopicId())
                    .setTimeMs(time.milliseconds())
                    .setSourceTopicName(topic.mirrorTopic()),
            recordVersion));
        return ApiError.NONE;
    }

    /**
     * Moves an active mirror topic to FAILED with the given error code; a missing or inactive
     * topic is only logged and pushes no record.
     */
    void failMirrorTopic(Uuid mirrorTopicId,
                         short errorCode,
                         Consumer<ApiMessageAndVersion> recordConsumer) {
        MirrorTopic mirrorTopic = this.mirrorTopics.get(mirrorTopicId);
        if (mirrorTopic == null) {
            log.error("Could not fail mirror topic {} since it does not exist", mirrorTopicId);
        } else if (mirrorTopic.mirrorState() != MIRROR && mirrorTopic.mirrorState() != PENDING_SYNCHRONIZE) {
            // Only active mirror topics can be failed.
            log.info("Not failing mirror topic {} since it is not currently active", mirrorTopicId);
        } else {
            // MIRROR and PENDING_SYNCHRONIZE, the only source states that reach this branch, are
            // both allowed to move to FAILED by isAllowedStateChange, so no further check runs.
            MirrorTopic failed = MirrorTopic.failed(mirrorTopic, time.milliseconds(), errorCode);
            recordConsumer.accept(
                new ApiMessageAndVersion(
                    MirrorTopicRecordHandler.toChangeRecord(failed, featureControl.metadataVersionOrThrow()),
                    featureControl.metadataVersionOrThrow().mirrorChangeRecordVersion()
                ));
        }
    }

    /**
     * Changes the maps directly instead of pushing records.
     */
    void unLinkMirrorTopics(Uuid deletedLinkId, String deletedLinkName) {
        // Remove all mirror topic metadata for any topic that was part of an already deleted cluster link.
        Set<Uuid> mirrorTopicIds = this.linksToMirrorTopics.remove(deletedLinkId);

        // Null when the link has no set of mirror topics; then nothing is logged or removed.
        if (mirrorTopicIds != null) {
            log.info("Removing mirror topic metadata for {} topics due to deleted cluster link {} with ID {}.",
                mirrorTopicIds.size(), deletedLinkName, deletedLinkId);

            // Removing the link's set and then each of its topics keeps the two maps consistent
            // with each other.
            mirrorTopicIds.forEach(mirrorTopics::remove);

            if (log.isDebugEnabled()) {
                log.debug("Removed mirror topic metadata for topic IDs {}.", mirrorTopicIds);
            }
        }
    }

    /**
     * Removes the topic from both maps; an ID with no mirror state is ignored. The link's set may
     * be left empty, which topicIdsForClusterLinkId and topicsInUse treat the same as no set.
     */
    void deleteMirrorTopic(Uuid topicIdToRemove, String topicName) {
        MirrorTopic mirrorTopic = mirrorTopics.remove(topicIdToRemove);

        if (mirrorTopic != null) {
            log.info("Removing mirror state from topic {} with ID {}", topicName, topicIdToRemove);
            Set<Uuid> mirrorTopicsUsingLink = linksToMirrorTopics.get(mirrorTopic.linkId());
            // Tolerates a link with no set in the index.
            if (mirrorTopicsUsingLink != null)
                mirrorTopicsUsingLink.remove(topicIdToRemove);
        }
    }

    // Handle new metadata records.

    public void replay(MirrorTopicRecord record) {
        // Creates the link's set on its first topic; adding an ID already present changes nothing,
        // and put replaces any existing state, so a repeated record overwrites rather than
        // duplicates.
        this.linksToMirrorTopics
            .computeIfAbsent(record.clusterLinkId(), __ -> new TimelineHashSet<>(snapshotRegistry, 0))
            .add(record.topicId());
        this.mirrorTopics.put(record.topicId(), MirrorTopicRecordHandler.fromRecord(record));

        log.info("Created mirror topic {} with topic ID {}, link name {}, and link ID {}.",
            record.topicName(),
            record.topicId(),
            record.clusterLinkName(),
            record.clusterLinkId());
    }

    /**
     * Replaces the stored state of an existing mirror topic with the state named in the record;
     * the link index is not touched.
     */
    public void replay(MirrorTopicChangeRecord record) {
        // An unknown state name makes fromStateName throw before the topic lookup.
        MirrorTopic.State state = MirrorTopic.State.fromStateName(record.mirrorTopicState());

        MirrorTopic currentMirrorTopic = mirrorTopics.get(record.topicId());
        // A change record for a topic with no stored state is a hard error, which is why the
        // request paths send a full record for a topic's first state.
        if (currentMirrorTopic == null) {
            throw new IllegalStateException("Attempting to update unknown mirror topic " + record.topicId());
        }

        // The switchover metadata is built from the record together with the current topic and
        // passed to each constructor below except FAILED and PENDING_REPAIR.
        MirrorTopicSwitchoverMetadata switchoverMetadata = MirrorTopicRecordHandler.switchoverMetadataFromChangeRecord(record.lastSwitchoverMetadata(),
                currentMirrorTopic);

        MirrorTopic newMirrorTopic;
        switch (state) {
            case MIRROR:
                newMirrorTopic = MirrorTopic.mirror(
                        currentMirrorTopic,
                        record.timeMs(),
                        record.mirrorStartOffsets(),
                        switchoverMetadata
                );
                break;
            case PAUSED:
                MirrorTopic.State pendingSynchronizeNextState = (record.nextState() == null)
                        ? null
                        : MirrorTopic.State.fromStateName(record.nextState());
                // On replay, the state before the pause and the start offsets come from the record
                // rather than from the current topic.
                newMirrorTopic = MirrorTopic.paused(currentMirrorTopic,
                        record.timeMs(),
                        record.topicLevelPause(),
                        record.linkLevelPause(),
                        MirrorTopic.State.fromStateName(record.previousToPausedState()),
                        record.mirrorStartOffsets(),
                        record.mirrorTopicError(),
                        pendingSynchronizeNextState,
                        switchoverMetadata);
                break;
            case FAILED:
                newMirrorTopic = MirrorTopic.failed(currentMirrorTopic,
                        record.timeMs(),
                        record.mirrorTopicError());
                break;
            case PENDING_SYNCHRONIZE:
                MirrorTopic.State nextMirrorState = (record.nextState() == null)
                        ? null
                        : MirrorTopic.State.fromStateName(record.nextState());
                newMirrorTopic = MirrorTopic.pendingSynchronize(currentMirrorTopic,
                        record.timeMs(),
                        nextMirrorState,
                        switchoverMetadata);
                break;
            case PENDING_STOPPED:
                newMirrorTopic = MirrorTopic.pendingStopped(currentMirrorTopic,
                        record.timeMs(),
                        record.promoted(),
                        switchoverMetadata);
                break;
            case PENDING_MIRROR:
                MirrorTopic.State nxtState = (record.nextState() == null)
                        ? null
                        : MirrorTopic.State.fromStateName(record.nextState());
                // Unlike alterMirrorState, which passes 0, the stopped sequence number comes from
                // the record.
                newMirrorTopic = MirrorTopic.pendingMirror(currentMirrorTopic,
                        record.timeMs(),
                        nxtState,
                        record.stoppedSequenceNumber(),
                        record.sourceTopicId(),
                        switchoverMetadata);
                break;
            case STOPPED:
                newMirrorTopic = MirrorTopic.stopped(currentMirrorTopic,
                        record.timeMs(),
                        record.stoppedLogEndOffsets(),
                        record.stoppedEpochs(),
                        record.stoppedSequenceNumber(),
                        switchoverMetadata);
                break;
            case PENDING_REPAIR:
                newMirrorTopic = MirrorTopic.pendingRepairMirror(currentMirrorTopic,
                        record.timeMs(),
                        record.mirrorTopicError());
                break;
            case PENDING_SETUP_FOR_RESTORE:
                // Replay accepts both restore states, although alterMirrorState and
                // isAllowedStateChange refuse them.
                newMirrorTopic = MirrorTopic.pendingSetupForRestoreMirror(currentMirrorTopic,
                        record.timeMs(),
                        record.truncationOffsets(),
                        record.truncationEpochs(),
                        record.stoppedSequenceNumber(),
                        record.sourceTopicId(),
                        switchoverMetadata);
                break;
            case PENDING_RESTORE:
                newMirrorTopic = MirrorTopic.pendingRestoreMirror(currentMirrorTopic,
                        record.timeMs(),
                        record.mirrorStartOffsets(),
                        switchoverMetadata);
                break;
            default:
                // An unlisted state throws here, while isAllowedStateChange only returns false for
                // one.
                throw new RuntimeException("Cannot update mirror topic state for topic ID "
                        + record.topicId() + ", unknown mirror state " + record.mirrorTopicState());
        }

        log.info("Updating mirror topic {} from {} to {}", newMirrorTopic.topicId(), currentMirrorTopic.mirrorState(), state);

        // The state is replaced only after the new object is fully built, so a failing constructor
        // leaves the old state in place.
        mirrorTopics.put(record.topicId(), newMirrorTopic);
    }
}
