/*
 * Tests that ConfluentControllerMetricsChanges counts kinds of leader election, and leaves the
 * global partition-health counts unchanged for one topic name. Each test builds a TopicsImage
 * holding one topic with no partitions. It then replays partition records into a TopicsDelta over
 * that image and wraps the applied delta in a MetadataImage whose other parts are empty. Finally
 * it hands the image and the delta to handleTopicsChanges and reads the counters.
 */
package org.apache.kafka.controller.metrics;

import io.confluent.kafka.image.ConfluentKeyValueStreamsImage;

import java.util.List;
import java.util.Map;
import java.util.Optional;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.metadata.PartitionChangeRecord;
import org.apache.kafka.common.metadata.PartitionRecord;
import org.apache.kafka.image.AclsImage;
import org.apache.kafka.image.BrokerReplicaExclusionsImage;
import org.apache.kafka.image.CellImage;
import org.apache.kafka.image.ClientQuotasImage;
import org.apache.kafka.image.ClusterImage;
import org.apache.kafka.image.ClusterLinksImage;
import org.apache.kafka.image.ConfigurationsImage;
import org.apache.kafka.image.DelegationTokenImage;
import org.apache.kafka.image.EndpointAliasesImage;
import org.apache.kafka.image.FeaturesImage;
import org.apache.kafka.image.MetadataImage;
import org.apache.kafka.image.MetadataProvenance;
import org.apache.kafka.image.ProducerIdsImage;
import org.apache.kafka.image.ScramImage;
import org.apache.kafka.image.TenantImage;
import org.apache.kafka.image.TopicImage;
import org.apache.kafka.image.TopicsDelta;
import org.apache.kafka.image.TopicsImage;
import org.apache.kafka.metadata.LeaderRecoveryState;
import org.apache.kafka.metadata.NoOpMetadataEncryptor;
import org.apache.kafka.server.fault.MockFaultHandler;
import org.apache.kafka.server.immutable.ImmutableMap;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class ConfluentControllerMetricsChangesTest {

  @Test
  public void testTopicElectionResult() {
    // Each test builds its own changes object over a new cache, so no count carries over from the
    // other test.
    ConfluentControllerMetricsChanges changes = new ConfluentControllerMetricsChanges(
        new ConfluentControllerMetricsCache(
            new MockFaultHandler("ConfluentControllerMetricsCacheTest "), conf -> null,
            5, 3));

    var topicIdMap = ImmutableMap.<Uuid, TopicImage>empty();
    var topicNameMap = ImmutableMap.<String, TopicImage>empty();
    var topicId = Uuid.fromString("wXtW6pQbTS2CL6PjdRCqVw");

    var image = new TopicImage("foo", topicId, Map.of(), Optional.empty());
    // updated returns a new map instead of changing the one it is called on, so its result must be
    // reassigned or the topic would be lost.
    topicIdMap = topicIdMap.updated(topicId, image);
    topicNameMap = topicNameMap.updated("foo", image);
    // The topic goes into both the id map and the name map so that a lookup by either key finds
    // the same image; the last two maps stay empty.
    var topicsImage = new TopicsImage(topicIdMap, topicNameMap, ImmutableMap.empty(), ImmutableMap.empty());

    // The delta is built over a base image in which the topic has no partitions, so every
    // partition replayed below is new relative to that base.
    var topicsDelta = new TopicsDelta(topicsImage, name -> null);
    // Partition 0 starts with leader 0, in-sync replicas [0, 1] and three replicas.
    topicsDelta.replay(new PartitionRecord()
                            .setTopicId(topicId)
                            .setPartitionId(0)
                            .setLeader(0)
                            .setIsr(List.of(0, 1))
                            .setReplicas(List.of(0, 1, 2)));
    // Leadership moves to replica 2, which was not in the earlier ISR [0, 1], and the partition is
    // marked RECOVERING; this is the step the test expects to count as one unclean election.
    topicsDelta.replay(new PartitionChangeRecord()
                            .setTopicId(topicId)
                            .setPartitionId(0)
                            .setLeader(2)
                            .setIsr(List.of(2))
                            .setLeaderRecoveryState(LeaderRecoveryState.RECOVERING.value()));
    // Partition 1 starts with no leader (-1) and an empty ISR, but replicas 0 and 1 are listed as
    // eligible leader replicas.
    topicsDelta.replay(new PartitionRecord()
                            .setTopicId(topicId)
                            .setPartitionId(1)
                            .setLeader(-1)
                            .setIsr(List.of())
                            .setEligibleLeaderReplicas(List.of(0, 1))
                            .setReplicas(List.of(0, 1, 2)));
    // Replica 1, one of the eligible leader replicas, becomes leader with ISR [1]; the test
    // expects this to count as one election from the ELR.
    topicsDelta.replay(new PartitionChangeRecord()
                            .setTopicId(topicId)
                            .setPartitionId(1)
                            .setLeader(1)
                            .setIsr(List.of(1))
                            .setEligibleLeaderReplicas(List.of(0, 1)));

    // Only the topics part comes from the replayed delta; every other image is empty, so the
    // partitions above are the only non-empty input.
    var metadataImage = new MetadataImage(new MetadataProvenance(0, 0, 0, true),
                                          FeaturesImage.EMPTY,
                                          ClusterImage.EMPTY,
                                          topicsDelta.apply(),
                                          ConfigurationsImage.EMPTY,
                                          ClientQuotasImage.EMPTY,
                                          ProducerIdsImage.EMPTY,
                                          AclsImage.EMPTY,
                                          ClusterLinksImage.EMPTY,
                                          BrokerReplicaExclusionsImage.EMPTY,
                                          CellImage.EMPTY,
                                          TenantImage.EMPTY,
                                          ScramImage.EMPTY,
                                          DelegationTokenImage.EMPTY,
                                          NoOpMetadataEncryptor.INSTANCE,
                                          ConfluentKeyValueStreamsImage.EMPTY,
                                          EndpointAliasesImage.EMPTY);

    // The delta is passed together with the image built from it, so both describe the same final
    // partition states.
    changes.handleTopicsChanges(metadataImage, topicsDelta);
    // Partition 0 is expected to supply the one unclean election.
    Assertions.assertEquals(1, changes.uncleanLeaderElection());
    // Partition 1 is expected to supply the one ELR election, counted apart from the unclean one.
    Assertions.assertEquals(1, changes.electionFromElr());
  }

  @Test
  public void testStickyTopicElectionResult() {
    ConfluentControllerMetricsChanges changes = new ConfluentControllerMetricsChanges(
        new ConfluentControllerMetricsCache(
            new MockFaultHandler("ConfluentControllerMetricsCacheTest "), conf -> null,
            5, 3));

    var topicIdMap = ImmutableMap.<Uuid, TopicImage>empty();
    var topicNameMap = ImmutableMap.<String, TopicImage>empty();
    var topicId = Uuid.fromString("wXtW6pQbTS2CL6PjdRCqVw");

    // Same setup as the first test, but the topic carries the name _sticky-confluent-healthcheck,
    // whose effect on the global counts the assertions below check.
    var image = new TopicImage("_sticky-confluent-healthcheck", topicId, Map.of(), Optional.empty());
    topicIdMap = topicIdMap.updated(topicId, image);
    topicNameMap = topicNameMap.updated("_sticky-confluent-healthcheck", image);
    var topicsImage = new TopicsImage(topicIdMap, topicNameMap, ImmutableMap.empty(), ImmutableMap.empty());

    var topicsDelta = new TopicsDelta(topicsImage, name -> null);
    // Partition 1 is created with a single in-sync replica out of three replicas and is not
    // changed afterwards.
    topicsDelta.replay(new PartitionRecord()
                           .setTopicId(topicId)
                           .setPartitionId(1)
                           .setLeader(0)
                           .setIsr(List.of(0))
                           .setReplicas(List.of(0, 1, 2)));

    // Partition 0 starts healthy in the same way as partition 1, with leader 0 and ISR [0].
    topicsDelta.replay(new PartitionRecord()
                           .setTopicId(topicId)
                           .setPartitionId(0)
                           .setLeader(0)
                           .setIsr(List.of(0))
                           .setReplicas(List.of(0, 1, 2)));

    // Partition 0 then loses its leader and its whole ISR, leaving it with no leader in the
    // applied image.
    topicsDelta.replay(new PartitionChangeRecord()
                           .setTopicId(topicId)
                           .setPartitionId(0)
                           .setLeader(-1)
                           .setIsr(List.of())
                           .setLeaderRecoveryState(LeaderRecoveryState.RECOVERING.value()));

    // As in the first test, the topics image from the delta is the only non-empty part.
    var metadataImage = new MetadataImage(new MetadataProvenance(0, 0, 0, true),
                                          FeaturesImage.EMPTY,
                                          ClusterImage.EMPTY,
                                          topicsDelta.apply(),
                                          ConfigurationsImage.EMPTY,
                                          ClientQuotasImage.EMPTY,
                                          ProducerIdsImage.EMPTY,
                                          AclsImage.EMPTY,
                                          ClusterLinksImage.EMPTY,
                                          BrokerReplicaExclusionsImage.EMPTY,
                                          CellImage.EMPTY,
                                          TenantImage.EMPTY,
                                          ScramImage.EMPTY,
                                          DelegationTokenImage.EMPTY,
                                          NoOpMetadataEncryptor.INSTANCE,
                                          ConfluentKeyValueStreamsImage.EMPTY,
                                          EndpointAliasesImage.EMPTY);

    // The handler sees one leaderless partition and one with a single in-sync replica for this
    // topic.
    changes.handleTopicsChanges(metadataImage, topicsDelta);
    // Even with partition 0 leaderless and both partitions holding at most one in-sync replica,
    // the test expects no change to the global under-min-ISR, offline or under-SLO counts.
    Assertions.assertEquals(0, changes.globalUnderMinIsrCountChange());
    Assertions.assertEquals(0, changes.globalOfflinePartitionCountChange());
    Assertions.assertEquals(0, changes.globalUnderSLOCountChange());
  }
}
