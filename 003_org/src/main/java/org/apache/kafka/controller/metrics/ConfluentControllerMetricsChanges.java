/*
 * Turns a full metadata image or an incremental delta into signed changes to controller health
 * counts: topics, partitions, offline, under min ISR, under SLO, leader imbalance, per-tenant
 * counts, and unclean and ELR elections. The cache's previous image and min ISR settings serve as
 * the baseline. For one delta, config changes need handling before topic changes, since the topic
 * path skips topics whose min ISR changed because the config path already recounted all their
 * partitions. Each partition is counted by subtracting its old contribution and adding its new
 * one, so only differences move the counts. After loadImage, applyFullState writes the accumulated
 * totals outright; after deltas, applyDelta adds them to the metrics and stores pending per-topic
 * min ISR values in the cache.
 */
package org.apache.kafka.controller.metrics;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.internals.Topic;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.image.ConfigurationDelta;
import org.apache.kafka.image.ConfigurationImage;
import org.apache.kafka.image.ConfigurationsDelta;
import org.apache.kafka.image.ConfigurationsImage;
import org.apache.kafka.image.MetadataImage;
import org.apache.kafka.image.TopicDelta;
import org.apache.kafka.image.TopicImage;
import org.apache.kafka.image.TopicsDelta;
import org.apache.kafka.image.TopicsImage;
import org.apache.kafka.metadata.PartitionRegistration;
import org.apache.kafka.server.config.ServerLogConfigs;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static org.apache.kafka.controller.metrics.ConfluentControllerMetricsUtils.partitionHasImbalancedLeader;
import static org.apache.kafka.controller.metrics.ConfluentControllerMetricsUtils.partitionHasOfflineLeader;
import static org.apache.kafka.controller.metrics.ConfluentControllerMetricsUtils.withParsedUnderMinIsrConfig;
import static org.apache.kafka.server.config.ServerLogConfigs.MIN_IN_SYNC_REPLICAS_CONFIG;

/****
 * Accumulates the changes to Confluent controller metrics that follow from a
 * specific MetadataImage or MetadataDelta, along with pending per-topic min ISR
 * configuration changes that are applied to the cache later.
 */
public class ConfluentControllerMetricsChanges {
    private static final Logger LOG = LoggerFactory.getLogger(ConfluentControllerMetricsChanges.class);

    /**
     * Per-tenant changes.
     */
    static final class TenantChange {
        /**
         * Net change in the tenant's partition count; after a full load it is the tenant's total.
         */
        private int partitionCountChange = 0;
        /**
         * Net change in the tenant's partitions that are offline or under min ISR; unlike the
         * global under-SLO count, partitions of the sticky health check topic are included.
         */
        private int underSLOCountChange = 0;

        @Override
        public boolean equals(Object o) {
            if (o == null) return false;
            if (!o.getClass().equals(TenantChange.class)) return false;
            TenantChange other = (TenantChange) o;
            return partitionCountChange == other.partitionCountChange &&
                underSLOCountChange == other.underSLOCountChange;
        }

        @Override
        public int hashCode() {
            return Objects.hash(partitionCountChange,
                underSLOCountChange);
        }

        @Override
        public String toString() {
            return "TenantChange(" +
                "partitionCountChange=" + partitionCountChange +
                ", underSLOCountChange=" + underSLOCountChange +
                ")";
        }
    }

    /**
     * Supplies the previous image, min ISR settings, tenant mapping and fault handler that the
     * handlers read; applyDelta also writes min ISR values into it.
     */
    private final ConfluentControllerMetricsCache cache;
    private final String logPrefix;
    /**
     * Pending per-topic min ISR values parsed from config deltas, keyed by topic name; read when
     * computing a topic's new min ISR and to skip already-recounted topics, then stored in the
     * cache by applyDelta. Full loads require it to be empty.
     */
    private final Map<String, OptionalInt> topicToMinIsrChanges;
    private final Map<String, TenantChange> tenantChanges;
    /**
     * The global counters below are signed differences for a delta, and absolute totals after
     * loadImage since they start at zero.
     */
    private int globalTopicCountChange;
    private int globalPartitionCountChange;
    private int globalOfflinePartitionCountChange;
    private int globalUnderMinIsrCountChange;
    private int globalUnderSLOCountChange;
    private int preferredReplicaImbalanceCountChange;
    /**
     * Sum of unclean leader elections reported by topic deltas; unlike the other counters it is
     * reset to zero once applyDelta reports it.
     */
    private int uncleanLeaderElection;
    /**
     * Summed the same way as uncleanLeaderElection from ELR election counts, and likewise reset by
     * applyDelta.
     */
    private int electionFromElr = 0;

    ConfluentControllerMetricsChanges(ConfluentControllerMetricsCache cache) {
        this.cache = cache;
        this.logPrefix = "[ConfluentControllerMetricsChanges id=" + cache.nodeIdString() + "]";
        this.topicToMinIsrChanges = new HashMap<>(0);
        this.tenantChanges = new HashMap<>();
        this.globalTopicCountChange = 0;
        this.globalPartitionCountChange = 0;
        this.globalOfflinePartitionCountChange = 0;
        this.globalUnderMinIsrCountChange = 0;
        this.globalUnderSLOCountChange = 0;
        this.preferredReplicaImbalanceCountChange = 0;
        this.uncleanLeaderElection = 0;
    }

    int globalTopicCountChange() {
        return globalTopicCountChange;
    }

    int globalPartitionCountChange() {
        return globalPartitionCountChange;
    }

    int globalOfflinePartitionCountChange() {
        return globalOfflinePartitionCountChange;
    }

    int globalUnderMinIsrCountChange() {
        return globalUnderMinIsrCountChange;
    }

    int globalUnderSLOCountChange() {
        return globalUnderSLOCountChange;
    }

    int preferredReplicaImbalanceCountChange() {
        return preferredReplicaImbalanceCountChange;
    }

    public int uncleanLeaderElection() {
        return uncleanLeaderElection;
    }

    public int electionFromElr() {
        return electionFromElr;
    }

    /**
     * Get changes associated with a changed ConfigurationDelta.
     *
     * @param newImage  The new image.
     * @param delta     The changed ImageDelta.
     *
     * @return          True if the changes could not be handled.
     */
    boolean handleConfigsChanges(MetadataImage newImage, ConfigurationsDelta delta) {
        // The first resource that cannot be handled stops the loop and returns true at once,
        // leaving topic recounts undone and topicToMinIsrChanges holding only the entries read so
        // far.
        for (Entry<ConfigResource, ConfigurationDelta> entry : delta.changes().entrySet()) {
            if (handleConfigChanges(entry.getKey(), entry.getValue())) {
                return true;
            }
        }
        // Topics are recounted only after every config entry is read, so each topic is recounted
        // once with its final pending min ISR.
        handleTopicsWithChangedUMinIsrConfigs(newImage);
        return false;
    }

    /**
     * Get changes associated with a single resource's changed ConfigurationDelta.
     *
     * @param configResource    The resource.
     * @param delta             The changed ImageDelta.
     * @return                  True if the changes could not be handled.
     */
    boolean handleConfigChanges(ConfigResource configResource,
                                ConfigurationDelta delta) {
        switch (configResource.type()) {
            case BROKER:
                // A non-default broker resource matters only when its trimmed name equals this
                // node's id string; for example a resource named " 3 " matches when nodeIdString()
                // returns "3".
                if (!configResource.isDefault() &&
                        !configResource.name().trim().equals(cache.nodeIdString())) {
                    break;
                }
                // A min ISR change at cluster default or node level can affect any topic, which
                // this incremental path does not recount, so it reports the change as unhandled.
                if (delta.find(ServerLogConfigs.MIN_IN_SYNC_REPLICAS_CONFIG) != null) {
                    return true;
                }
                break;
            case TOPIC:
                // A null result means the delta does not touch min ISR for this topic; otherwise
                // the parsed value is stored under the topic name, replacing any earlier pending
                // value.
                Optional<String> newMinIsrString =
                    delta.find(ServerLogConfigs.MIN_IN_SYNC_REPLICAS_CONFIG);
                if (newMinIsrString != null) {
                    withParsedUnderMinIsrConfig(newMinIsrString,
                            cache.faultHandler(),
                            newMinIsr -> topicToMinIsrChanges.put(configResource.name(),
                                            newMinIsr));
                }
                break;
        }
        // Resource types other than broker and topic are ignored.
        return false;
    }

    /**
     * Recounts each topic that has a pending min ISR change, so topicToMinIsrChanges must already
     * hold every change from this delta.
     */
    void handleTopicsWithChangedUMinIsrConfigs(MetadataImage newImage) {
        for (String topicName : topicToMinIsrChanges.keySet()) {
            handleTopicMinIsrChange(newImage, topicName);
        }
    }

    private void handleTopicMinIsrChange(MetadataImage newImage, String topicName) {
        // Looks up by name in the previous image; a topic absent there is new and is counted by
        // handleTopicsChanges with its new min ISR instead.
        TopicImage prevTopicImage = cache.prevImage().topics().getTopic(topicName);
        if (prevTopicImage == null) {
            LOG.trace("{} handleTopicMinIsrChange: skipping newly created topic {}.",
                logPrefix, topicName);
            return;
        }
        // The new image is searched by the previous topic's id, so a topic deleted and recreated
        // under the same name is skipped here and left to the deletion and creation paths.
        TopicImage newTopicImage = newImage.topics().topicsById().get(prevTopicImage.id());
        if (newTopicImage == null) {
            LOG.trace("{} handleTopicMinIsrChange: skipping deleted topic {}.",
                logPrefix, topicName);
            return;
        }
        // The union of old and new partition ids is recounted, not just changed ones, because a
        // min ISR change can flip the under-min-ISR state of partitions the topic delta left
        // alone.
        Set<Integer> newAndOldPartitions = new HashSet<>(prevTopicImage.partitions().keySet());
        newAndOldPartitions.addAll(newTopicImage.partitions().keySet());
        handleTopicChange(newImage, newTopicImage.id(), newAndOldPartitions);
    }

    /**
     * Get changes associated with a changed TopicsDelta.
     *
     * @param newImage      The new MetadataImage.
     * @param topicsDelta   The changed TopicsDelta.
     */
    void handleTopicsChanges(MetadataImage newImage, TopicsDelta topicsDelta) {
        // Deletions run first and subtract every partition of the previous topic.
        topicsDelta.deletedTopicIds().forEach(this::handleTopicDeletion);
        topicsDelta.changedTopics().entrySet().forEach(entry -> {
            TopicImage prevTopicImage = cache.prevImage().topics().topicsById().get(entry.getKey());
            TopicImage newTopicImage = newImage.topics().topicsById().get(entry.getKey());
            TopicDelta topicDelta = entry.getValue();
            if (newTopicImage == null) {
                cache.faultHandler().handleFault("Failed to find changed topic " +
                    entry.getKey() + " in new TopicsImage.");
            } else {
                // Election counts are summed for every changed topic found in the new image,
                // including topics skipped below.
                topicDelta.partitionToUncleanLeaderElectionCount().forEach((partitionId, count) -> {
                    uncleanLeaderElection += count;
                });
                topicDelta.partitionToElrElectionCount().forEach((partitionId, count) -> {
                    electionFromElr += count;
                });
                // An existing topic with a pending min ISR change was already recounted over all
                // partitions, so counting its changed partitions again would apply their
                // difference twice; new topics are counted here.
                if (prevTopicImage == null ||
                    !topicToMinIsrChanges.containsKey(newTopicImage.name())) {
                    handleTopicChange(newImage, newTopicImage.id(), entry.getValue().
                            partitionChanges().keySet());
                }
            }
        });
    }

    /**
     * Subtracts the previous topic and all of its partitions, using the cached min ISR as the
     * baseline those partitions were counted with.
     */
    private void handleTopicDeletion(Uuid topicId) {
        TopicImage prevTopic = cache.prevImage().topics().getTopic(topicId);
        if (prevTopic == null) {
            cache.faultHandler().handleFault("Tried to remove topic " + topicId +
                ", which does not currently exist.");
        } else {
            String prevTopicName = prevTopic.name();
            String tenant = cache.topicNameToTenant(prevTopicName);
            globalTopicCountChange--;
            for (PartitionRegistration partition : prevTopic.partitions().values()) {
                handlePartitionDeletion(tenant,
                    partition,
                    cache.minIsrForTopic(prevTopicName),
                    prevTopicName);
            }
        }
    }

    /**
     * Recounts the given partitions of one topic by subtracting each partition's contribution from
     * the previous image and adding its contribution from the new image.
     */
    private void handleTopicChange(
        MetadataImage newImage,
        Uuid topicId,
        Set<Integer> changedPartitions
    ) {
        TopicImage newTopic = newImage.topics().getTopic(topicId);
        if (newTopic == null) {
            cache.faultHandler().handleFault("Tried to apply a change to topic " +
                topicId + ", which does not exist in the new metadata image.");
            return;
        }
        // A topic missing from the previous image is new: it adds one to the topic count, and the
        // empty previous partition map makes every listed partition a creation.
        TopicImage prevTopic = cache.prevImage().topics().getTopic(topicId);
        Map<Integer, PartitionRegistration> prevPartitions = null;
        if (prevTopic == null) {
            globalTopicCountChange++;
            prevPartitions = Map.of();
            if (LOG.isTraceEnabled()) {
                LOG.trace("{} handleTopicChange: creating new topic {}", logPrefix, newTopic.name());
            }
        } else {
            // A rename is reported to the fault handler and none of the topic's partitions are
            // counted.
            if (!newTopic.name().equals(prevTopic.name())) {
                cache.faultHandler().handleFault("Topic " + prevTopic.id() + " was renamed " +
                        "from " + prevTopic.name() + " to " + newTopic.name() + ", but this " +
                        "renaming is not yet supported.");
                return;
            } else {
                prevPartitions = prevTopic.partitions();
            }
        }
        String tenant = cache.topicNameToTenant(newTopic.name());
        // Old contributions use the cached min ISR and new ones the value after pending changes,
        // which is how a min ISR change alone moves counts. Example: a partition with one ISR
        // member, min ISR going from 1 to 2, is subtracted as not under and re-added as under, so
        // under-min-ISR and under-SLO each rise by 1.
        int prevMinIsr = cache.minIsrForTopic(newTopic.name());
        int newMinIsr = cache.minIsrForTopic(newTopic.name(), topicToMinIsrChanges);
        for (int partitionId : changedPartitions) {
            PartitionRegistration prevPartition = prevPartitions.get(partitionId);
            PartitionRegistration newPartition = newTopic.partitions().get(partitionId);
            if (prevPartition == null) {
                // A partition in neither image is reported as a fault and leaves the counts
                // unchanged.
                if (newPartition == null) {
                    cache.faultHandler().handleFault("Partition " + partitionId +
                        " of topic id " + newTopic.id() + " was part of changedPartitions, " +
                        "but does not exist in old or new images.");
                } else {
                    handlePartitionCreation(tenant,
                        newPartition,
                        newMinIsr,
                        newTopic.name());
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("{} handleTopicChange: creating partition {}-{}: {}",
                            logPrefix, newTopic.name(), partitionId, newPartition);
                    }
                }
            } else {
                if (newPartition == null) {
                    handlePartitionDeletion(tenant,
                        prevPartition,
                        prevMinIsr,
                        newTopic.name());
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("{} handleTopicChange: deleting partition {}-{}: {}",
                            logPrefix, newTopic.name(), partitionId, prevPartition);
                    }
                } else {
                    // A partition in both images is subtracted then re-added, so only state that
                    // differs leaves a net change; an unchanged partition with unchanged min ISR
                    // nets zero.
                    handlePartitionDeletion(tenant,
                        prevPartition,
                        prevMinIsr,
                        newTopic.name());
                    handlePartitionCreation(tenant,
                        newPartition,
                        newMinIsr,
                        newTopic.name());
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("{}: handleTopicChange: changing partition {}-{}: from {} to {}",
                            logPrefix, newTopic.name(), partitionId, prevPartition, newPartition);
                    }
                }
            }
        }
    }

    /**
     * Adds one partition's contribution to every counter; handlePartitionDeletion mirrors these
     * rules so that subtracting then adding an unchanged partition cancels out.
     */
    void handlePartitionCreation(
        String tenant,
        PartitionRegistration partition,
        int minIsr,
        String topicName
    ) {
        globalPartitionCountChange++;
        boolean isOffline = partitionHasOfflineLeader(partition);
        // Under min ISR means fewer ISR members than minIsr: 2 members with minIsr 3 is under, 3
        // with minIsr 3 is not.
        boolean isUnderMinIsr = partition.isr.length < minIsr;
        // Sticky health check topic partitions still count toward the partition total, leader
        // imbalance and tenant counts, but not toward global offline, under-min-ISR or under-SLO
        // counts.
        boolean isStickyHealthCheckTopic = Topic.isStickyHealthCheckTopic(topicName);
        // Under SLO means offline or under min ISR, counted once even when both hold.
        if (!isStickyHealthCheckTopic && (isOffline || isUnderMinIsr)) {
            globalUnderSLOCountChange++;
        }
        if (isOffline && !isStickyHealthCheckTopic) {
            // Exclude offline partitions belonging to Sticky Health Check Topic from the
            // global counts
            globalOfflinePartitionCountChange++;
        }
        if (isUnderMinIsr && !isStickyHealthCheckTopic) {
            // Exclude under minIsr partitions belonging to Sticky Health Check Topic from the
            // global counts
            globalUnderMinIsrCountChange++;
        }
        if (partitionHasImbalancedLeader(partition)) {
            preferredReplicaImbalanceCountChange++;
        }
        // A null tenant means the topic maps to no tenant, so only the global counters change.
        if (tenant != null) {
            TenantChange tenantChange =
                tenantChanges.computeIfAbsent(tenant, __ -> new TenantChange());
            tenantChange.partitionCountChange++;
            if (isOffline || isUnderMinIsr) {
                tenantChange.underSLOCountChange++;
            }
        }
    }

    /**
     * Mirror of handlePartitionCreation with each counter decremented; the minIsr passed must be
     * the one the partition was counted with, or its under-min-ISR contribution will not cancel.
     */
    void handlePartitionDeletion(
        String tenant,
        PartitionRegistration partition,
        int minIsr,
        String topicName
    ) {
        globalPartitionCountChange--;
        boolean isOffline = partitionHasOfflineLeader(partition);
        boolean isUnderMinIsr = partition.isr.length < minIsr;
        boolean isStickyHealthCheckTopic = Topic.isStickyHealthCheckTopic(topicName);
        if (!isStickyHealthCheckTopic) {
            // Exclude Sticky Health Check Topic from the global counts
            if (isOffline || isUnderMinIsr) {
                globalUnderSLOCountChange--;
            }
            if (isOffline) {
                globalOfflinePartitionCountChange--;
            }
            if (isUnderMinIsr) {
                globalUnderMinIsrCountChange--;
            }
        }
        if (partitionHasImbalancedLeader(partition)) {
            preferredReplicaImbalanceCountChange--;
        }
        if (tenant != null) {
            // Deletion also creates a tenant entry if absent, so a tenant's entry can hold
            // negative changes.
            TenantChange tenantChange =
                    tenantChanges.computeIfAbsent(tenant, __ -> new TenantChange());
            tenantChange.partitionCountChange--;
            if (isOffline || isUnderMinIsr) {
                tenantChange.underSLOCountChange--;
            }
        }
    }

    /**
     * Compute the changes from an image that we just loaded.
     * All metrics will be calculated from scratch here.
     *
     * @param newImage  The new metadata image that we just loaded.
     */
    void loadImage(MetadataImage newImage) {
        long startTimeNs = Time.SYSTEM.nanoseconds();
        cache.clear();
        // Configurations load before topics because loadTopics reads each topic's min ISR from the
        // cache, which loadConfigurations fills in.
        loadConfigurations(newImage.configs());
        loadTopics(newImage.topics());
        long endTimeNs = Time.SYSTEM.nanoseconds();
        // Elapsed time comes from monotonic nanoseconds and is truncated to whole milliseconds
        // when logged.
        long durationTimeNs = endTimeNs - startTimeNs;
        LOG.info("{} Finished reloading all Confluent controller metrics in {} ms.",
            logPrefix,
            TimeUnit.NANOSECONDS.toMillis(durationTimeNs));
    }

    void loadConfigurations(ConfigurationsImage image) {
        for (Entry<ConfigResource, ConfigurationImage> entry : image.resourceData().entrySet()) {
            ConfigResource configResource = entry.getKey();
            ConfigurationImage configImage = entry.getValue();
            // Only the cluster default, this node's broker entry and topic entries are read; other
            // brokers and resource types are skipped.
            switch (configResource.type()) {
                case BROKER:
                    if (configResource.isDefault()) {
                        // This is the cluster-level default for a configuration.
                        if (configImage.data().containsKey(MIN_IN_SYNC_REPLICAS_CONFIG)) {
                            // ofNullable turns a present key with a null value into an empty
                            // Optional; an empty parsed result is logged as -1.
                            withParsedUnderMinIsrConfig(
                                Optional.ofNullable(
                                    configImage.data().get(MIN_IN_SYNC_REPLICAS_CONFIG)),
                                cache.faultHandler(),
                                    underMinIsr -> {
                                cache.setClusterLevelMinIsrConfig(underMinIsr);
                                LOG.info("{} set cluster-level {} to {}.",
                                    logPrefix,  MIN_IN_SYNC_REPLICAS_CONFIG,
                                    underMinIsr.orElseGet(() -> -1));
                            });
                        }
                    } else if (configResource.name().equals(cache.nodeIdString())) {
                        if (configImage.data().containsKey(MIN_IN_SYNC_REPLICAS_CONFIG)) {
                            withParsedUnderMinIsrConfig(
                                Optional.ofNullable(
                                    configImage.data().get(MIN_IN_SYNC_REPLICAS_CONFIG)),
                                cache.faultHandler(),
                                    underMinIsr -> {
                                cache.setNodeLevelMinIsrConfig(underMinIsr);
                                LOG.info("{} set node-level {} to {}.",
                                    logPrefix, MIN_IN_SYNC_REPLICAS_CONFIG,
                                    underMinIsr.orElseGet(() -> -1));
                            });
                        }
                    }
                    break;
                case TOPIC:
                    // Topic values go straight into the cache rather than topicToMinIsrChanges, so
                    // loadTopics reads them through minIsrForTopic.
                    if (configImage.data().containsKey(MIN_IN_SYNC_REPLICAS_CONFIG)) {
                        ConfluentControllerMetricsUtils.withParsedUnderMinIsrConfig(
                            Optional.ofNullable(
                                configImage.data().get(MIN_IN_SYNC_REPLICAS_CONFIG)),
                            cache.faultHandler(),
                                underMinIsr -> cache.setPerTopicMinIsrConfig(
                                        configResource.name(),
                                        underMinIsr));
                    }
                    break;
            }
        }
    }

    void loadTopics(TopicsImage image) {
        // A full load has to start with no pending delta changes; otherwise it throws
        // RuntimeException before counting anything.
        if (!topicToMinIsrChanges.isEmpty()) {
            throw new RuntimeException("Expected topicToMinIsrChanges to be empty when " +
                "loading full topic state.");
        }
        // Every topic adds one and every partition is counted as a creation, so from zero the
        // counters end as totals. Example: two topics with 3 and 5 partitions give a topic count
        // of 2 and a partition count of 8.
        for (TopicImage topic : image.topicsByName().values()) {
            String tenant = cache.topicNameToTenant(topic.name());
            globalTopicCountChange++;
            int minIsr = cache.minIsrForTopic(topic.name());
            for (PartitionRegistration partition : topic.partitions().values()) {
                handlePartitionCreation(tenant, partition, minIsr, topic.name());
            }
        }
    }

    /**
     * Apply the changes represented by this object to the metrics and the cache.
     *
     * @param metrics   The metrics object to use.
     */
    void applyDelta(ConfluentControllerMetrics metrics) {
        // Pending min ISR values go into the cache so the next delta's cached baseline matches the
        // values this delta counted with.
        for (Entry<String, OptionalInt> entry : topicToMinIsrChanges.entrySet()) {
            cache.setPerTopicMinIsrConfig(entry.getKey(), entry.getValue());
        }
        // Every tenant touched is sent, even when its net changes are zero.
        for (Entry<String, TenantChange> entry : tenantChanges.entrySet()) {
            String tenant = entry.getKey();
            TenantChange change = entry.getValue();
            metrics.addToTenantPartitionMetrics(tenant,
                change.partitionCountChange,
                change.underSLOCountChange);
        }
        // Zero differences are not sent to the metrics.
        if (globalTopicCountChange != 0) {
            metrics.addToGlobalTopicCount(globalTopicCountChange);
        }
        if (globalPartitionCountChange != 0) {
            metrics.addToGlobalPartitionCount(globalPartitionCountChange);
        }
        if (globalOfflinePartitionCountChange != 0) {
            metrics.addToGlobalOfflinePartitionCount(globalOfflinePartitionCountChange);
        }
        if (globalUnderMinIsrCountChange != 0) {
            metrics.addToGlobalUnderMinIsrCount(globalUnderMinIsrCountChange);
        }
        if (globalUnderSLOCountChange != 0) {
            metrics.addToGlobalUnderSLOCount(globalUnderSLOCountChange);
        }
        if (preferredReplicaImbalanceCountChange != 0) {
            metrics.addToPreferredReplicaImbalanceCount(preferredReplicaImbalanceCountChange);
        }
        // Election counts are reported only when positive and reset afterward, so a later call on
        // this object does not report them again; the other counters are not reset.
        if (uncleanLeaderElection > 0) {
            metrics.updateUncleanLeaderElection(uncleanLeaderElection);
            uncleanLeaderElection = 0;
        }
        if (electionFromElr > 0) {
            metrics.updateElectionFromEligibleLeaderReplicasCount(electionFromElr);
            electionFromElr = 0;
        }
    }

    /**
     * Apply the metrics values computed by this object to the metrics.
     *
     * @param metrics   The metrics object to use.
     */
    void applyFullState(ConfluentControllerMetrics metrics) {
        if (!topicToMinIsrChanges.isEmpty()) {
            throw new RuntimeException("Expected topicToMinIsrChanges to be empty when " +
                "applying full state.");
        }
        // Note: we don't update the cache here.
        Map<String, ConfluentControllerMetrics.TenantPartitionMetrics> newTenantPartitionMetricsMap =
            new HashMap<>();
        // Each tenant's accumulated values become its absolute metrics in a map built from
        // scratch.
        tenantChanges.entrySet().forEach(e -> newTenantPartitionMetricsMap.put(e.getKey(),
            new ConfluentControllerMetrics.TenantPartitionMetrics(
                e.getValue().partitionCountChange,
                e.getValue().underSLOCountChange)));
        metrics.setTenantPartitionMetrics(newTenantPartitionMetricsMap);
        // Global totals are set outright rather than added; unclean and ELR election counts are
        // not written here.
        metrics.setGlobalTopicCount(globalTopicCountChange);
        metrics.setGlobalPartitionCount(globalPartitionCountChange);
        metrics.setGlobalOfflinePartitionCount(globalOfflinePartitionCountChange);
        metrics.setGlobalUnderMinIsrCount(globalUnderMinIsrCountChange);
        metrics.setGlobalUnderSLOCount(globalUnderSLOCountChange);
        metrics.setPreferredReplicaImbalanceCount(preferredReplicaImbalanceCountChange);
    }
}
