/*
 * Computes consumer lag for each member and assigned partition of the classic and consumer groups
 * returned by the group metadata client, and hands the result to the lag metrics. emitConsumerLag
 * runs one cycle through fetchOffsetsAndRecordLag: list and describe groups, fetch committed
 * offsets for empty and stable groups, fetch latest offsets for every collected partition in a
 * single call, subtract, then prune stale entries. The consumerLags map is the only lag state kept
 * between cycles; the per-cycle maps and sets are created in fetchOffsetsAndRecordLag and passed
 * down to each helper, which fills them in place.
 */
package org.apache.kafka.coordinator.group.metrics;

import io.confluent.kafka.common.utils.Interner;
import io.confluent.kafka.multitenant.TenantUtils;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;

import org.apache.kafka.clients.consumer.ConsumerPartitionAssignor;
import org.apache.kafka.clients.consumer.internals.ConsumerProtocol;
import org.apache.kafka.common.GroupState;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.NotCoordinatorException;
import org.apache.kafka.common.message.ConsumerGroupDescribeResponseData;
import org.apache.kafka.common.message.DescribeGroupsResponseData;
import org.apache.kafka.common.message.ListGroupsRequestData;
import org.apache.kafka.common.message.ListGroupsResponseData;
import org.apache.kafka.common.message.OffsetFetchResponseData;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.protocol.types.SchemaException;
import org.apache.kafka.common.utils.Utils;
import org.apache.kafka.coordinator.group.Group;
import org.apache.kafka.coordinator.group.PartitionMetadataClient;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Each emitConsumerLag call mutates consumerLags and the largest-groups tracker held by this
 * instance.
 */
public class CloudConsumerLagCalculator {
    private final GroupMetadataClient groupMetadataClient;
    private final PartitionMetadataClient<Long> partitionMetadataClient;
    private final ConsumerLagMetrics consumerLagMetrics;
    /**
     * Group id to lag per member-topic-partition key. Kept across cycles, written in
     * processLatestOffsets, pruned in expireGroups, and handed as a live map to
     * consumerLagMetrics.update.
     */
    private final Map<String, Map<ConsumerLagStore.MemberTopicPartition, Long>> consumerLags;
    private static final Logger LOG = LoggerFactory.getLogger(CloudConsumerLagCalculator.class);
    private final LargestGroupsLogger largestGroupsLogger = new LargestGroupsLogger();
    /**
     * Static, so every calculator instance shares the same interners for the group, member and
     * client strings and the TopicPartition objects it builds.
     */
    private static final Interner<String> STRING_INTERNER = new Interner<>();
    private static final Interner<TopicPartition> TOPIC_PARTITION_INTERNER = new Interner<>();

    public CloudConsumerLagCalculator(GroupMetadataClient groupMetadataClient,
                                      PartitionMetadataClient<Long> partitionMetadataClient,
                                      ConsumerLagMetrics consumerLagMetrics) {
        this.consumerLagMetrics = consumerLagMetrics;
        this.groupMetadataClient = groupMetadataClient;
        this.partitionMetadataClient = partitionMetadataClient;
        this.consumerLags = new HashMap<>();
        // Called in the constructor, so metrics setup has run before the first emitConsumerLag.
        this.consumerLagMetrics.setup();
    }

    /**
     * Null passes through unchanged; a member's groupInstanceId can be null and is interned
     * through here.
     */
    private static String internString(String str) {
        return str == null ? null : STRING_INTERNER.intern(str);
    }

    private static TopicPartition internTopicPartition(TopicPartition tp) {
        return tp == null ? null : TOPIC_PARTITION_INTERNER.intern(tp);
    }

    /**
     * Metrics are closed before the two clients. Utils.closeQuietly logs and swallows a failure,
     * so a failing close does not stop the later ones.
     */
    public void close() {
        LOG.info("Consumer lag calculator shutting down.");
        Utils.closeQuietly(consumerLagMetrics, "consumer lag metrics", LOG);
        Utils.closeQuietly(partitionMetadataClient, "partition metadata client", LOG);
        Utils.closeQuietly(groupMetadataClient, "group metadata client", LOG);
        LOG.info("Consumer lag calculator shutdown complete.");
    }

    /**
     * One full lag cycle. Any Throwable is logged and swallowed, so a failed cycle skips the
     * metrics update instead of propagating to the caller.
     */
    public void emitConsumerLag() {
        try {
            final ConsumerLagCalculatorSummary result = fetchOffsetsAndRecordLag(
                    LagCalculatorConstants.VALID_NONEMPTY_GROUP_STATES);
            // The metrics receive both the summary counts and the whole lag map, including groups
            // kept from earlier cycles.
            this.consumerLagMetrics.update(result, this.consumerLags);
            LOG.info("Updated lag of {} groups, ignored {} rebalancing groups, failed to update {} groups due to errors, and expired {} groups.",
                    result.updatedGroupSize, result.rebalancingGroupSize, result.failedGroupSize, result.expiredGroupSize);
        } catch (Throwable t) {
            LOG.error("Could not update consumer lag metrics.", t);
        }
    }

    /**
     * Lists groups in the given states, restricted to the classic and consumer types, then
     * describes each type with at most one request. Groups whose describe result has an error are
     * dropped; isValidDescribedGroup adds those with errors other than NOT_COORDINATOR to
     * failedGroups. A NotCoordinatorException cause yields an empty list. Other failures, an
     * interrupt, or the 30 second timeout are rethrown as RuntimeException, which emitConsumerLag
     * catches.
     */
    private List<DescribedGroup> describeGroups(Set<String> validGroupStates, Set<String> failedGroups) {
        try {
            CompletableFuture<ArrayList<DescribedGroup>> future = groupMetadataClient.listGroups(
                    new ListGroupsRequestData()
                            .setStatesFilter(new ArrayList<>(validGroupStates))
                            .setTypesFilter(Arrays.asList(Group.GroupType.CLASSIC.toString(), Group.GroupType.CONSUMER.toString()))
            ).thenCompose(listGroupsResult -> {
                // A list-level error fails the whole chain. Its exception becomes the cause seen
                // by the catch blocks below, so a NOT_COORDINATOR error here ends in an empty
                // list.
                if (listGroupsResult.errorCode() != Errors.NONE.code()) {
                    return CompletableFuture.failedFuture(Errors.forCode(listGroupsResult.errorCode()).exception());
                } else {
                    // group the groups by type
                    HashMap<String, List<ListGroupsResponseData.ListedGroup>> groupedGroups = new HashMap<>();
                    // Groups are bucketed by the type string the response reports. Only the
                    // CLASSIC and CONSUMER buckets are read below.
                    listGroupsResult.groups().forEach(group -> groupedGroups.computeIfAbsent(group.groupType(), __ -> new ArrayList<>()).add(group));

                    List<ListGroupsResponseData.ListedGroup> classicGroups = groupedGroups.getOrDefault(Group.GroupType.CLASSIC.toString(), List.of());
                    List<ListGroupsResponseData.ListedGroup> consumerGroups = groupedGroups.getOrDefault(Group.GroupType.CONSUMER.toString(), List.of());

                    // describe the classic groups
                    ArrayList<String> classicGroupIds = new ArrayList<>();
                    classicGroups.forEach(group -> classicGroupIds.add(group.groupId()));
                    // A type with no listed groups gets an already completed empty future, so no
                    // describe request is sent for it.
                    CompletableFuture<List<DescribeGroupsResponseData.DescribedGroup>> describedClassicGroupsFuture = classicGroups.isEmpty()
                            ? CompletableFuture.completedFuture(List.of())
                            : groupMetadataClient.classicGroupDescribe(classicGroupIds);

                    // describe the consumer groups
                    ArrayList<String> consumerGroupIds = new ArrayList<>();
                    consumerGroups.forEach(group -> consumerGroupIds.add(group.groupId()));
                    CompletableFuture<List<ConsumerGroupDescribeResponseData.DescribedGroup>> describedConsumerGroupsFuture = consumerGroups.isEmpty()
                            ? CompletableFuture.completedFuture(List.of())
                            : groupMetadataClient.consumerGroupDescribe(consumerGroupIds);

                    // wait for the describe requests to complete
                    return CompletableFuture.allOf(describedClassicGroupsFuture, describedConsumerGroupsFuture).thenApply(v -> {
                        ArrayList<DescribedGroup> result = new ArrayList<>();

                        // join does not block here, because allOf has already completed. If either
                        // describe future failed, allOf fails too and this function never runs.
                        describedClassicGroupsFuture.join().forEach(group -> {
                            if (isValidDescribedGroup(group.groupId(), group.errorCode(), failedGroups)) {
                                result.add(convertClassicGroup(group));
                            }
                        });

                        describedConsumerGroupsFuture.join().forEach(group -> {
                            if (isValidDescribedGroup(group.groupId(), group.errorCode(), failedGroups)) {
                                result.add(convertConsumerGroup(group));
                            }
                        });

                        return result;
                    });
                }
            });

            // The timeout bounds the list request and both describe requests together, since they
            // all belong to this one composed future.
            return future.get(30000L, TimeUnit.MILLISECONDS);
        } catch (CompletionException | ExecutionException e) {
            // Only the cause is inspected. A coordinator that no longer owns these groups produces
            // no groups to process instead of an error.
            if (e.getCause() instanceof NotCoordinatorException) {
                LOG.debug("The group coordinator is not leader", e);
                return List.of();
            } else {
                LOG.debug("Failed to list and describe groups.", e);
                throw new RuntimeException(e);
            }
        } catch (InterruptedException | TimeoutException e) {
            LOG.debug("Failed to list and describe groups.", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Empty groups have no members, so each committed partition is recorded under a synthetic key.
     * That key has no instance id and "NONE" as the member id, client id and member type. join
     * waits with no timeout.
     */
    private void processEmptyGroup(String groupId,
                                   Map<String, Map<ConsumerLagStore.MemberTopicPartition, Long>> groupsToCurrentOffsets,
                                   Set<String> failedGroups) {
        try {
            // Sending offset fetch requests for empty consumer groups as well
            OffsetFetchResponseData.OffsetFetchResponseGroup responseGroup = groupMetadataClient.fetchAllOffsets(groupId).join();
            // A fresh map is stored back only if something was added. A group with no committed
            // offsets therefore stays absent from groupsToCurrentOffsets. It is not in the
            // rebalancing or failed sets either, so expireGroups drops its earlier lags.
            Map<ConsumerLagStore.MemberTopicPartition, Long> memberTopicPartitions = groupsToCurrentOffsets.getOrDefault(groupId, new HashMap<>());
            responseGroup.topics().forEach(topic -> topic.partitions().forEach(partition -> {
                    ConsumerLagStore.MemberTopicPartition memberTopicPartition = new ConsumerLagStore.MemberTopicPartition(
                            internString(groupId),
                            Optional.empty(),
                            "NONE",
                            "NONE",
                            "NONE",
                            internTopicPartition(new TopicPartition(topic.name(), partition.partitionIndex())));
                    memberTopicPartitions.put(memberTopicPartition, partition.committedOffset());
            }));
            if (!memberTopicPartitions.isEmpty()) {
                groupsToCurrentOffsets.put(groupId, memberTopicPartitions);
            }
        } catch (NotCoordinatorException exception) {
            // If the coordinator is not the local replica,
            // we stop the computation immediately and
            // we wait for the next refresh cycle.
            LOG.debug("Ignoring group {} because it is not hosted on this coordinator anymore.", groupId);
        } catch (Throwable t) {
            LOG.debug("Could not fetch offsets of group {} due to {}. Will retry in the next run.", groupId, t.getMessage());
            // Marking the group failed makes expireGroups keep its lags from the previous cycle
            // instead of removing them.
            failedGroups.add(groupId);
        }
    }

    /**
     * Records a committed offset only for partitions in a member's assignment. Each partition must
     * have an entry in the offset fetch response and a NONE error. Committed partitions that no
     * member is assigned are not recorded. Assigned partitions with no committed offset or with an
     * error are logged and skipped.
     */
    private void processStableGroup(String groupId, DescribedGroup describedGroup,
                                    Map<String, Map<ConsumerLagStore.MemberTopicPartition, Long>> groupsToCurrentOffsets,
                                    Set<String> failedGroups) {
        try {
            OffsetFetchResponseData.OffsetFetchResponseGroup responseGroup = groupMetadataClient.fetchAllOffsets(groupId).join();
            Map<ConsumerLagStore.MemberTopicPartition, Long> memberTopicPartitions = groupsToCurrentOffsets.getOrDefault(groupId, new HashMap<>());
            // Index the committed offsets by topic partition
            HashMap<TopicPartition, OffsetFetchResponseData.OffsetFetchResponsePartitions> currentOffsets = new HashMap<>();
            // Keys use the topic names exactly as the offset fetch returns them. TopicPartition
            // equality is by topic and partition, so fresh instances still match the interned ones
            // used in lookups.
            responseGroup.topics().forEach(topic ->
                    topic.partitions().forEach(partition ->
                            currentOffsets.put(new TopicPartition(topic.name(), partition.partitionIndex()), partition)));

            // Built once per group and reused for every member's assignment, because the tenant
            // prefix depends only on the group id.
            Function<List<TopicPartition>, List<TopicPartition>> maybePrefixTopicPartitions =
                    maybePrefixTopicPartitionsWithTenantFunction(groupId);
            describedGroup.members.forEach(member -> {
                maybePrefixTopicPartitions.apply(member.assignment).forEach(topicPartition -> {
                    // Assignment partitions are looked up after the tenant prefix function is
                    // applied. A partition whose prefixed name is not among the fetched keys falls
                    // into the missing-offset branch.
                    OffsetFetchResponseData.OffsetFetchResponsePartitions currentOffset = currentOffsets.get(topicPartition);
                    if (currentOffset != null) {
                        Errors error = Errors.forCode(currentOffset.errorCode());
                        if (error == Errors.NONE) {
                            ConsumerLagStore.MemberTopicPartition memberTopicPartition = new ConsumerLagStore.MemberTopicPartition(
                                    internString(groupId),
                                    member.groupInstanceId == null ? Optional.empty() : Optional.of(internString(member.groupInstanceId)),
                                    internString(member.memberId),
                                    internString(member.clientId),
                                    LagCalculatorConstants.MEMBER_TYPE_MAP.getOrDefault(member.memberType, "UNKNOWN"),
                                    internTopicPartition(topicPartition));
                            // Keys include the member id, so two members assigned the same
                            // partition produce two separate entries.
                            memberTopicPartitions.put(memberTopicPartition, currentOffset.committedOffset());
                        } else {
                            LOG.debug("Could not get committed offset for group {} and partition {} due to {}. Will retry in the next run.", groupId, topicPartition, error);
                        }
                    } else {
                        LOG.debug("Group coordinator does not have offsets for group {} and topic partition {}.", groupId, topicPartition);
                    }
                });
            });
            if (!memberTopicPartitions.isEmpty()) {
                groupsToCurrentOffsets.put(groupId, memberTopicPartitions);
            }
        } catch (NotCoordinatorException exception) {
            // If the coordinator is not the local replica,
            // we stop the computation immediately and
            // we wait for the next refresh cycle.
            LOG.debug("Ignoring group {} because it is not hosted on this coordinator anymore.", groupId);
        } catch (Throwable t) {
            LOG.debug("Could not fetch offsets of group {} due to {}. Will retry in the next run.", groupId, t.getMessage());
            failedGroups.add(groupId);
        }
    }

    /**
     * Computes lag as latest offset minus committed offset and clamps negative values to 0.
     * Example: latest 120 and committed 100 give 20. Latest 5 and committed 40 give -35, which is
     * logged and stored as 0. Entries in consumerLags with the same key are overwritten.
     */
    private void processLatestOffsets(Map<String, Map<ConsumerLagStore.MemberTopicPartition, Long>> groupsToCurrentOffsets) {
        // With no committed offsets this cycle, no latest-offset request is made and consumerLags
        // is left for expireGroups to prune.
        if (!groupsToCurrentOffsets.isEmpty()) {
            // Partitions are deduplicated across all groups, so one listLatestOffsets call serves
            // every group sharing a topic.
            HashSet<TopicPartition> allTopicPartitions = new HashSet<>();
            groupsToCurrentOffsets.values().forEach(memberTopicPartitions ->
                    memberTopicPartitions.keySet().forEach(memberTopicPartition ->
                            allTopicPartitions.add(memberTopicPartition.topicPartition)));
            Map<TopicPartition, Long> latestOffsets = partitionMetadataClient.listLatestOffsets(allTopicPartitions);
            groupsToCurrentOffsets.forEach((groupId, memberTopicPartitions) -> {
                // Creates the group's lag map on the group's first cycle. Existing maps are
                // updated in place.
                Map<ConsumerLagStore.MemberTopicPartition, Long> groupConsumerLags = consumerLags.computeIfAbsent(groupId, __ -> new HashMap<>());
                memberTopicPartitions.forEach((memberTopicPartition, currentOffset) -> {
                    long latestOffset = latestOffsets.get(memberTopicPartition.topicPartition);
                    long consumerLag = latestOffset - currentOffset;
                    if (consumerLag < 0) {
                        LOG.warn("Consumer lag of member {} is negative. Latest offset is {} and committed offset is {}. The topic may have been recreated.",
                                memberTopicPartition, latestOffset, currentOffset);
                        groupConsumerLags.put(memberTopicPartition, 0L);
                    } else {
                        groupConsumerLags.put(memberTopicPartition, consumerLag);
                    }
                    LOG.debug("Updated lag for {} to {}", memberTopicPartition, consumerLag >= 0 ? consumerLag : 0);
                });
            });
        }
    }

    /**
     * Prunes consumerLags in place and returns the ids of removed groups, used only for their
     * count. A group with fresh offsets loses only the member-partition keys not seen this cycle.
     * Example: a group tracked for p0 and p1 that now reports only p0 loses the p1 entry but
     * stays. A group with no fresh offsets is removed unless it is rebalancing or failed.
     */
    private Set<String> expireGroups(Map<String, Map<ConsumerLagStore.MemberTopicPartition, Long>> groupsToCurrentOffsets, Set<String> rebalancingGroups, Set<String> failedGroups) {
        HashSet<String> expiredGroups = new HashSet<>();
        // removeIf on the entry set removes groups from consumerLags itself, not from a copy.
        consumerLags.entrySet().removeIf(entry -> {
            String groupId = entry.getKey();
            Map<ConsumerLagStore.MemberTopicPartition, Long> groupConsumerLags = entry.getValue();
            boolean shouldExpire;
            if (groupsToCurrentOffsets.containsKey(groupId)) {
                Set<ConsumerLagStore.MemberTopicPartition> currentMemberTopicPartitions = groupsToCurrentOffsets.get(groupId).keySet();
                // Get the members from the previous lag store that do not exist in the current lag store anymore
                Set<ConsumerLagStore.MemberTopicPartition> expiredMembers = new HashSet<>(groupConsumerLags.keySet());
                // Keys compare whole member-topic-partition records, so a partition that moved to
                // another member counts as expired for the old member.
                expiredMembers.removeAll(currentMemberTopicPartitions);
                expiredMembers.forEach(groupConsumerLags::remove);

                shouldExpire = groupConsumerLags.isEmpty();
            } else {
                // Rebalancing and failed groups keep their last known lags through the cycle. Any
                // other absent group is removed: it was not listed, was ignored for its protocol,
                // had a state with no handler here, or had no offsets.
                shouldExpire = !rebalancingGroups.contains(groupId) && !failedGroups.contains(groupId);
            }
            if (shouldExpire) {
                expiredGroups.add(entry.getKey());
            }
            return shouldExpire;
        });
        return expiredGroups;
    }

    /**
     * The steps must run in this order. processLatestOffsets writes this cycle's keys into
     * consumerLags before expireGroups compares them with groupsToCurrentOffsets. The updated
     * count is the number of groups with offsets this cycle. metricsSize is measured after expiry,
     * and executionTime is wall-clock milliseconds for the whole cycle.
     */
    private ConsumerLagCalculatorSummary fetchOffsetsAndRecordLag(Set<String> validGroupStates) {
        long startTime = System.currentTimeMillis();
        HashMap<String, Map<ConsumerLagStore.MemberTopicPartition, Long>> groupsToCurrentOffsets = new HashMap<>();
        HashSet<String> rebalancingGroups = new HashSet<>();
        HashSet<String> failedGroups = new HashSet<>();

        List<DescribedGroup> describedGroups = describeGroups(validGroupStates, failedGroups);
        if (LOG.isDebugEnabled()) {
            LOG.debug("Found {} described groups", describedGroups.size());
        }

        // Reset and update the member size metrics for the described groups
        this.consumerLagMetrics.clearMemberSizeMetrics();
        // Member-size metrics and the largest-groups tracker are both rebuilt from scratch each
        // cycle, so groups that are no longer described drop out of them.
        this.largestGroupsLogger.clear();
        // Each described group takes at most one branch below. A state that is neither
        // rebalancing, EMPTY nor STABLE gets no action and ends up in no set.
        describedGroups.forEach(describedGroup -> {
            String groupId = describedGroup.groupId;

            final int memberSize = describedGroup.members.size();
            largestGroupsLogger.updateGroup(groupId, memberSize);
            // Recorded before the protocol check, so groups ignored for lag still get member-size
            // metrics.
            this.consumerLagMetrics.updateMemberSizeMetrics(groupId, memberSize, describedGroup.groupType, describedGroup.isMixedGroup);

            // Analyze the group and take the corresponding action.
            // Groups with a protocol type other than "consumer" are ignored.
            if (!"consumer".equals(describedGroup.protocolType)) {
                // convertConsumerGroup always sets the protocol type to "consumer", so only
                // classic groups reach this branch.
                LOG.debug("Group {} is not a classic group using the 'consumer' protocol or a consumer group. Ignoring it.", groupId);
            } else if (LagCalculatorConstants.REBALANCING_STATES.get(describedGroup.groupType).contains(describedGroup.groupState)) {
                // REBALANCING_STATES is looked up by groupType, which the convert methods set to
                // the CLASSIC or CONSUMER string.
                rebalancingGroups.add(groupId);
            } else if (GroupState.EMPTY.toString().equals(describedGroup.groupState)) {
                processEmptyGroup(groupId, groupsToCurrentOffsets, failedGroups);
            } else if (GroupState.STABLE.toString().equals(describedGroup.groupState)) {
                /*
                 * Implementation Note: For STABLE groups, we will use the group described response to identify the group
                 * member subscribed partitions, and we will get the current offset of subscribed partitions through
                 * the offset fetch request.
                 * */
                processStableGroup(groupId, describedGroup, groupsToCurrentOffsets, failedGroups);
            }
        });
        // Logged after the loop, once the tracker holds every described group of this cycle.
        largestGroupsLogger.logLargestGroups();

        processLatestOffsets(groupsToCurrentOffsets);

        Set<String> expiredGroups = expireGroups(groupsToCurrentOffsets, rebalancingGroups, failedGroups);

        long executionTime = System.currentTimeMillis() - startTime;
        return new ConsumerLagCalculatorSummary(groupsToCurrentOffsets.size(),
                rebalancingGroups.size(),
                failedGroups.size(),
                expiredGroups.size(),
                currentMetricsSize(),
                executionTime);
    }

    /**
     * Counts lag entries across all groups, which is the number of per-member-partition lag values
     * now held.
     */
    private long currentMetricsSize() {
        long totalSize = 0;
        for (Map<ConsumerLagStore.MemberTopicPartition, Long> groupConsumerLags : this.consumerLags.values()) {
            totalSize += groupConsumerLags.size();
        }
        return totalSize;
    }

    /**
     * Common shape for both describe response types, so the processing code handles classic and
     * consumer groups the same way.
     */
    record DescribedGroup(String groupType, String groupId, String groupState, String protocolType, boolean isMixedGroup,
                          List<DescribedMember> members) {
    }
    /**
     * Classic members always get member type 0; consumer-group members keep the type from the
     * response.
     */
    record DescribedMember(String memberId, String groupInstanceId, String clientId, Byte memberType, List<TopicPartition> assignment) {
    }

    /**
     * Counts from one cycle plus the total lag entries after expiry and the cycle's duration in
     * milliseconds.
     */
    public record ConsumerLagCalculatorSummary(int updatedGroupSize, int rebalancingGroupSize, int failedGroupSize, int expiredGroupSize, long metricsSize, long executionTime) {
    }

    /**
     * Returns true only for error NONE. NOT_COORDINATOR is dropped without being marked failed, so
     * expireGroups removes that group's earlier lags. Any other error marks the group failed,
     * which keeps them.
     */
    private static boolean isValidDescribedGroup(String groupId, short errorCode, Set<String> failedGroups) {
        if (errorCode == Errors.NOT_COORDINATOR.code()) {
            LOG.debug("Ignoring group {} because it is not hosted on this coordinator anymore.", groupId);
        } else if (errorCode != Errors.NONE.code()) {
            LOG.debug("Could not describe group {} due to {}. Will retry in the next run.", groupId, Errors.forCode(errorCode));
            failedGroups.add(groupId);
        } else {
            return true;
        }
        return false;
    }

    /**
     * Classic groups are never flagged as mixed.
     */
    private static DescribedGroup convertClassicGroup(DescribeGroupsResponseData.DescribedGroup group) {
        ArrayList<DescribedMember> members = new ArrayList<>();
        group.members().forEach(member -> members.add(convertClassicGroupMember(group.groupId(), member)));
        return new DescribedGroup(Group.GroupType.CLASSIC.toString(), group.groupId(), group.groupState(), group.protocolType(), false, members);
    }

    /**
     * A consumer group is flagged mixed as soon as any member's type differs from 1. The protocol
     * type is fixed to "consumer", which always passes the check in fetchOffsetsAndRecordLag.
     */
    private static DescribedGroup convertConsumerGroup(ConsumerGroupDescribeResponseData.DescribedGroup group) {
        ArrayList<DescribedMember> members = new ArrayList<>();
        boolean isMixedGroup = false;
        for (ConsumerGroupDescribeResponseData.Member member : group.members()) {
            members.add(convertConsumerGroupMember(member));
            // A member type other than 1 marks a member not using the consumer protocol
            if (!isMixedGroup && member.memberType() != 1) {
                isMixedGroup = true;
            }
        }
        return new DescribedGroup(Group.GroupType.CONSUMER.toString(), group.groupId(), group.groupState(), "consumer", isMixedGroup, members);
    }

    /**
     * Member type is fixed to 0, and the assigned partitions come from decoding the raw assignment
     * bytes.
     */
    private static DescribedMember convertClassicGroupMember(String groupId, DescribeGroupsResponseData.DescribedGroupMember member) {
        // For classic groups, we are using the assignment parsing logic to
        // get the list of partitions to fetch offsets for.
        return new DescribedMember(internString(member.memberId()),
                internString(member.groupInstanceId()),
                internString(member.clientId()),
                (byte) 0,
                deserializeAssignment(groupId, member)
        );
    }

    private static DescribedMember convertConsumerGroupMember(ConsumerGroupDescribeResponseData.Member member) {
        return new DescribedMember(internString(member.memberId()),
                internString(member.instanceId()),
                internString(member.clientId()),
                member.memberType(),
                convertAssignment(member.assignment())
        );
    }

    /**
     * If the bytes fail to decode with a SchemaException, the empty default assignment is kept.
     * The member then contributes no partitions instead of failing the group. Other exceptions
     * propagate.
     */
    private static List<TopicPartition> deserializeAssignment(String groupId, DescribeGroupsResponseData.DescribedGroupMember member) {
        ConsumerPartitionAssignor.Assignment assignment = new ConsumerPartitionAssignor.Assignment(List.of());

        try {
            assignment = ConsumerProtocol.deserializeAssignment(ByteBuffer.wrap(member.memberAssignment()));
        } catch (SchemaException e) {
            LOG.debug("Failed to deserialize assignment(length={}) for group {} and member {}: {}", member.memberAssignment().length, groupId, member.memberId(), e.getMessage());
        }
        ArrayList<TopicPartition> topicPartitions = new ArrayList<>();
        // Each partition from the decoded assignment is interned before it is returned.
        assignment.partitions().forEach(tp -> topicPartitions.add(internTopicPartition(tp)));
        return topicPartitions;
    }

    /**
     * Flattens the response's topics, each with a list of partition ids, into one TopicPartition
     * list. The topic name is interned once per topic.
     */
    private static List<TopicPartition> convertAssignment(ConsumerGroupDescribeResponseData.Assignment assignment) {
        ArrayList<TopicPartition> partitions = new ArrayList<>();
        assignment.topicPartitions().forEach(topicPartition -> {
            String topicName = internString(topicPartition.topicName());
            topicPartition.partitions().forEach(partition ->
                    partitions.add(internTopicPartition(new TopicPartition(topicName, partition))));
        });
        return partitions;
    }

    /*
     * Returns a function that prefixes the topic partitions with the tenant prefix of the group,
     * or leaves them unchanged if the group has no tenant prefix.
     * */
    private static Function<List<TopicPartition>, List<TopicPartition>> maybePrefixTopicPartitionsWithTenantFunction(String groupId) {
        // The returned function is applied to each member's assignment in processStableGroup.
        String prefix = TenantUtils.extractTenantPrefix(groupId, true);
        if (prefix != null) {
            return topicPartitions -> {
                ArrayList<TopicPartition> prefixed = new ArrayList<>();
                topicPartitions.forEach(tp -> {
                    // Each partition is rebuilt with the group's tenant prefix and then interned,
                    // so assignment partitions can be compared with the offset-fetch keys.
                    prefixed.add(internTopicPartition(TenantUtils.prefixWithTenant(prefix, tp)));
                });
                return prefixed;
            };
        } else {
            // Returns the same list it receives; no copy is made when the group has no tenant
            // prefix.
            return topicPartitions -> topicPartitions;
        }
    }
}
