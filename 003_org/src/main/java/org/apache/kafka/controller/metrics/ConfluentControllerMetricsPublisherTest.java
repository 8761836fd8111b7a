/*
 * Tests that ConfluentControllerMetricsPublisher turns metadata updates into cluster-wide and
 * per-tenant partition metrics, and that it counts snapshot loads. Fixed record lists describe a
 * feature level, five brokers, topics named with tenant prefixes, and min.insync.replicas configs.
 * TestEnv replays the chosen lists onto a MetadataDelta built on the last published image, applies
 * it, wraps the new image in a snapshot or log-delta manifest, and passes all three to the
 * publisher. Because TestEnv keeps the previous image, the calls in each test build on one another
 * in order. Assertions then read counts from the ConfluentControllerMetrics instance the publisher
 * writes to.
 */
package org.apache.kafka.controller.metrics;

import java.util.List;
import java.util.Optional;
import java.util.function.Function;

import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.config.ConfigResource;
import org.apache.kafka.common.metadata.ConfigRecord;
import org.apache.kafka.common.metadata.FeatureLevelRecord;
import org.apache.kafka.common.metadata.PartitionRecord;
import org.apache.kafka.common.metadata.RegisterBrokerRecord;
import org.apache.kafka.common.metadata.RemoveTopicRecord;
import org.apache.kafka.common.metadata.TopicRecord;
import org.apache.kafka.common.protocol.ApiMessage;
import org.apache.kafka.image.MetadataDelta;
import org.apache.kafka.image.MetadataImage;
import org.apache.kafka.image.MetadataProvenance;
import org.apache.kafka.image.loader.LoaderManifest;
import org.apache.kafka.image.loader.LogDeltaManifest;
import org.apache.kafka.image.loader.SnapshotManifest;
import org.apache.kafka.raft.LeaderAndEpoch;
import org.apache.kafka.server.common.ApiMessageAndVersion;
import org.apache.kafka.server.common.MetadataVersion;
import org.apache.kafka.server.fault.MockFaultHandler;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

/**
 * Parameterized tests run twice, once with log-delta manifests and once with snapshot manifests,
 * so both load paths are checked against the same expected counts.
 */
public class ConfluentControllerMetricsPublisherTest {
    /**
     * Maps a topic name to its tenant id, or to null when the name has no tenant; the delta
     * builder and the publisher both get this same function, so they map names alike.
     */
    public static final Function<String, String> TOPIC_NAME_TO_TENANT = name -> {
        // Names without the prefix have no tenant, so "topic" maps to null.
        if (!name.startsWith("lkc-")) {
            return null;
        }
        // tenant id is the part before first underscore
        int underscoreIndex = name.indexOf("_");
        // A prefixed name with no underscore, such as "lkc-x", also maps to null rather than to
        // the whole name.
        if (underscoreIndex < 0) {
            return null;
        } else {
            return name.substring(0, underscoreIndex);
        }
    };
    /**
     * Holds only a feature level record, so publishing it alone gives an image with no topics and
     * leaves every metric at its default.
     */
    private static final List<ApiMessageAndVersion> INITIAL_RECORDS = List.of(
        new ApiMessageAndVersion(new FeatureLevelRecord()
            .setName("confluent.metadata.version")
            .setFeatureLevel(MetadataVersion.IBP_3_7_IV3.confluentFeatureLevel()), (short) 0)
    );

    /**
     * Registers brokers 0 to 4; brokers 0 and 1 are fenced and brokers 2 to 4 are not.
     */
    private static final List<ApiMessageAndVersion> BROKER_RECORDS = List.of(
        new ApiMessageAndVersion(new RegisterBrokerRecord()
            .setBrokerId(0)
            .setIncarnationId(Uuid.fromString("FXjVuJultw3kdl8FjC_-qQ"))
            .setFenced(true), (short) 3),
        new ApiMessageAndVersion(new RegisterBrokerRecord()
            .setBrokerId(1)
            .setIncarnationId(Uuid.fromString("8i6bdaNRG3UOc2cHBgiWNQ"))
            .setFenced(true), (short) 3),
        new ApiMessageAndVersion(new RegisterBrokerRecord()
            .setBrokerId(2)
            .setIncarnationId(Uuid.fromString("JS00vZmC0AsP5146SUBMpA"))
            .setFenced(false), (short) 3),
        new ApiMessageAndVersion(new RegisterBrokerRecord()
            .setBrokerId(3)
            .setIncarnationId(Uuid.fromString("_e3w-SNs_zebc66SvAH3QQ"))
            .setFenced(false), (short) 3),
        new ApiMessageAndVersion(new RegisterBrokerRecord()
            .setBrokerId(4)
            .setIncarnationId(Uuid.fromString("xtHAxyhBZ66tg7UHPuPHJg"))
            .setFenced(false), (short) 3)
    );

    /**
     * Gives three topics and five partitions: three for lkc-a_topic00000 and one for each lkc-b
     * topic. Each TopicRecord comes before the PartitionRecords that use its id, and replay keeps
     * that order. lkc-b_topic00000 has leader -1, which makes it the one offline partition. It and
     * partition 2 of lkc-a_topic00000 both have an ISR of size 1. lkc-b_topic00001 has leader 2,
     * while its first replica is 3.
     */
    private static final List<ApiMessageAndVersion> TOPIC_RECORDS = List.of(
        new ApiMessageAndVersion(new TopicRecord()
            .setName("lkc-a_topic00000")
            .setTopicId(Uuid.fromString("p6OA7NJPBtX_RB-8DL8SFA")),
            (short) 0),
        new ApiMessageAndVersion(new PartitionRecord()
            .setPartitionId(0)
            .setTopicId(Uuid.fromString("p6OA7NJPBtX_RB-8DL8SFA"))
            .setReplicas(List.of(0, 1, 2))
            .setIsr(List.of(0, 1))
            .setLeader(0), (short) 2
        ),
        new ApiMessageAndVersion(new PartitionRecord()
            .setPartitionId(1)
            .setTopicId(Uuid.fromString("p6OA7NJPBtX_RB-8DL8SFA"))
            .setReplicas(List.of(0, 1, 2))
            .setIsr(List.of(0, 1, 2))
            .setLeader(0), (short) 2
        ),
        new ApiMessageAndVersion(new PartitionRecord()
            .setPartitionId(2)
            .setTopicId(Uuid.fromString("p6OA7NJPBtX_RB-8DL8SFA"))
            .setReplicas(List.of(1, 2, 3))
            .setIsr(List.of(1))
            .setLeader(1), (short) 2
        ),

        new ApiMessageAndVersion(new TopicRecord()
            .setName("lkc-b_topic00000")
            .setTopicId(Uuid.fromString("fwFCzQW_WI81qX_uyCh71g")),
            (short) 0),
        new ApiMessageAndVersion(new PartitionRecord()
            .setPartitionId(0)
            .setTopicId(Uuid.fromString("fwFCzQW_WI81qX_uyCh71g"))
            .setReplicas(List.of(1, 2, 3))
            .setIsr(List.of(1))
            .setLeader(-1), (short) 2
        ),
        new ApiMessageAndVersion(new TopicRecord()
            .setName("lkc-b_topic00001")
            .setTopicId(Uuid.fromString("v7mJFvbIh0nwWf_zPlhykg")),
            (short) 0),
        new ApiMessageAndVersion(new PartitionRecord()
            .setPartitionId(0)
            .setTopicId(Uuid.fromString("v7mJFvbIh0nwWf_zPlhykg"))
            .setReplicas(List.of(3, 2, 1))
            .setIsr(List.of(3, 2, 1))
            .setLeader(2), (short) 2
        )
    );

    /**
     * Sets min.insync.replicas on brokers 1 and 2, and sets 3 on lkc-b_topic00000, whose ISR holds
     * only broker 1.
     */
    private static final List<ApiMessageAndVersion> CONFIG_RECORDS = List.of(
        new ApiMessageAndVersion(new ConfigRecord()
            .setResourceType(ConfigResource.Type.BROKER.id())
            .setResourceName("1")
            .setName("min.insync.replicas")
            .setValue("1"), (short) 0),
        new ApiMessageAndVersion(new ConfigRecord()
            .setResourceType(ConfigResource.Type.BROKER.id())
            .setResourceName("2")
            .setName("min.insync.replicas")
            .setValue("2"), (short) 0),
        new ApiMessageAndVersion(new ConfigRecord()
            .setResourceType(ConfigResource.Type.TOPIC.id())
            .setResourceName("lkc-b_topic00000")
            .setName("min.insync.replicas")
            .setValue("3"), (short) 0)
    );

    /**
     * Lowers the topic-level min.insync.replicas of lkc-b_topic00000 to 1, which equals its ISR
     * size; it is replayed as a later log delta over a baseline that already has CONFIG_RECORDS.
     */
    private static final List<ApiMessageAndVersion> EXTRA_TOPIC_CONFIG_RECORDS = List.of(
        new ApiMessageAndVersion(new ConfigRecord()
            .setResourceType(ConfigResource.Type.TOPIC.id())
            .setResourceName("lkc-b_topic00000")
            .setName("min.insync.replicas")
            .setValue("1"), (short) 0)
        );

    /**
     * Removes lkc-b_topic00000 by id, which takes its offline, under-min-ISR partition out of the
     * image.
     */
    private static final List<ApiMessageAndVersion> TOPIC_DELETION_RECORDS = List.of(
        new ApiMessageAndVersion(new RemoveTopicRecord()
            .setTopicId(Uuid.fromString("fwFCzQW_WI81qX_uyCh71g")), (short) 0)
    );

    /**
     * Creates a topic, its partition and its min.insync.replicas config in one delta. The ISR [0]
     * has size 1, which meets the configured 1. Its leader 0 is not its first replica 1.
     */
    private static final List<ApiMessageAndVersion> TOPIC_RECORDS_WITH_MIN_INSYNC_REPLICAS = List.of(
        new ApiMessageAndVersion(new TopicRecord()
            .setName("lkc-a_topic00001")
            .setTopicId(Uuid.fromString("Em0Aaf-NQg2LUV8vjWHv_w")),
            (short) 0),
        new ApiMessageAndVersion(new PartitionRecord()
            .setPartitionId(0)
            .setTopicId(Uuid.fromString("Em0Aaf-NQg2LUV8vjWHv_w"))
            .setReplicas(List.of(1, 0, 2))
            .setIsr(List.of(0))
            .setLeader(0), (short) 2
        ),
        new ApiMessageAndVersion(new ConfigRecord()
            .setResourceType(ConfigResource.Type.TOPIC.id())
            .setResourceName("lkc-a_topic00001")
            .setName("min.insync.replicas")
            .setValue("1"), (short) 0)
    );

    /**
     * Holds one publisher and its metrics for a single test; each test opens it in
     * try-with-resources so the publisher is closed.
     */
    static class TestEnv implements AutoCloseable {
        final ConfluentControllerMetrics metrics;
        final MockFaultHandler faultHandler;
        final ConfluentControllerMetricsPublisher publisher;
        /**
         * Last image handed to the publisher; it starts as MetadataImage.EMPTY and is advanced by
         * every onMetadataUpdate.
         */
        MetadataImage prevImage;
        TestEnv() {
            metrics = new ConfluentControllerMetrics(Optional.empty());
            faultHandler = new MockFaultHandler("ConfluentControllerMetricsPublisher");
            prevImage = MetadataImage.EMPTY;
            publisher = new ConfluentControllerMetricsPublisher(metrics, faultHandler, TOPIC_NAME_TO_TENANT, 1, 2);
        }

        /**
         * Replays the record lists onto a delta over prevImage, applies the delta and publishes
         * the result. snapshotLoad picks the manifest kind the publisher sees.
         */
        void onMetadataUpdate(boolean snapshotLoad,
                              List<List<ApiMessageAndVersion>> recordLists
        ) {
            // Starting from prevImage means a later call only needs the records that change, such
            // as one RemoveTopicRecord.
            MetadataDelta delta = new MetadataDelta.Builder()
                    .setImage(prevImage)
                    .setNameToTenantCallback(TOPIC_NAME_TO_TENANT)
                    .build();

            // Lists are replayed in the order given, and records in each list in their order, so a
            // config or partition follows the topic it names.
            for (var recordList : recordLists) {
                recordList.forEach(record -> {
                    delta.replay(record.message(), record.version());
                });
            }

            // The image carries MetadataProvenance.EMPTY, and both manifests below take that
            // provenance from it.
            MetadataImage newImage = delta.apply(MetadataProvenance.EMPTY);
            LoaderManifest manifest;
            // Snapshot manifests always raise numSnapshotLoads; log-delta manifests raise it only
            // on the publisher's first publish, as the tests below expect.
            if (snapshotLoad) {
                manifest = new SnapshotManifest(newImage.provenance(), 0);
            } else {
                manifest = LogDeltaManifest.newBuilder()
                    .provenance(newImage.provenance())
                    .leaderAndEpoch(LeaderAndEpoch.UNKNOWN)
                    .numBatches(1)
                    .numBytes(10000)
                    .elapsedNs(1000)
                    .build();
            }
            publisher.onMetadataUpdate(delta, newImage, manifest);
            // Updated only after publishing, so the next delta builds on the same image the
            // publisher last saw; if it were left out, each call would rebuild from an older
            // image.
            prevImage = newImage;
        }

        // check metrics is in its default state
        private void checkForEmptyMetrics() {
            Assertions.assertEquals(0, metrics.globalTopicCount());
            Assertions.assertEquals(0, metrics.globalPartitionCount());
            Assertions.assertEquals(0, metrics.globalOfflinePartitionCount());
            Assertions.assertEquals(0, metrics.globalUnderMinIsrCount());
            Assertions.assertEquals(0, metrics.preferredReplicaImbalanceCount());
            // With zero partitions the expected availability is 1.0, not 0.
            Assertions.assertEquals(1.0, metrics.globalPartitionAvailability());
        }

        @Override
        public void close() throws InterruptedException {
            // Declared to throw InterruptedException, so every test that opens a TestEnv declares
            // it too.
            publisher.close();
        }
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    public void testPublishEmptyImage(boolean snapshotLoad) throws InterruptedException {
        try (TestEnv testEnv = new TestEnv()) {
            // Publishes an image with only a feature level, so no topic or partition is counted.
            testEnv.onMetadataUpdate(snapshotLoad, List.of(INITIAL_RECORDS));

            // check that the metrics is in default state after publishing empty image
            testEnv.checkForEmptyMetrics();
            // also check that the first publish is counted as a snapshot load, whatever its kind
            Assertions.assertEquals(1, testEnv.publisher.numSnapshotLoads());
        }
    }

    /**
     * Publishes the same records twice to show that metrics stay at defaults and to check how the
     * count of snapshot loads grows by manifest kind.
     */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    public void testPublishEmptyImageTwice(boolean snapshotLoad) throws InterruptedException {
        try (TestEnv testEnv = new TestEnv()) {
            testEnv.onMetadataUpdate(snapshotLoad, List.of(INITIAL_RECORDS));

            // check that the metrics is in default state after publishing empty image
            testEnv.checkForEmptyMetrics();
            // also check that the first publish is counted as a snapshot load, whatever its kind
            Assertions.assertEquals(1, testEnv.publisher.numSnapshotLoads());

            // do a second publish
            testEnv.onMetadataUpdate(snapshotLoad, List.of(INITIAL_RECORDS));
            // check that the metrics is unchanged
            testEnv.checkForEmptyMetrics();
            // also check that later publishes are only counted as snapshot loads for snapshots
            if (snapshotLoad) {
                // Each snapshot manifest counts, so two snapshots give 2.
                Assertions.assertEquals(2, testEnv.publisher.numSnapshotLoads());
            } else {
                // for log loads, only one will be counted, for the first one
                Assertions.assertEquals(1, testEnv.publisher.numSnapshotLoads());
            }
        }
    }

    /**
     * Checks the metrics for topics and brokers with no configs, where every partition falls back
     * to the publisher's own settings.
     */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    public void testPublishImage(boolean snapshotLoad) throws InterruptedException {
        try (TestEnv testEnv = new TestEnv()) {
            if (snapshotLoad) {
                // load snapshot once so we have a known baseline if snapshotLoad==true
                testEnv.onMetadataUpdate(snapshotLoad, List.of(INITIAL_RECORDS));
            }

            // In the log-delta case this is the publisher's first publish, so it still counts as
            // one snapshot load, which is why the expected count is 1 and not 0.
            testEnv.onMetadataUpdate(snapshotLoad, List.of(INITIAL_RECORDS, BROKER_RECORDS, TOPIC_RECORDS));

            // check that we recorded snapshotLoad
            if (snapshotLoad) {
                Assertions.assertEquals(2, testEnv.publisher.numSnapshotLoads());
            } else {
                Assertions.assertEquals(1, testEnv.publisher.numSnapshotLoads());
            }

            // check confluent metrics
            Assertions.assertEquals(3, testEnv.metrics.globalTopicCount());
            Assertions.assertEquals(5, testEnv.metrics.globalPartitionCount());
            Assertions.assertEquals(1, testEnv.metrics.globalOfflinePartitionCount());
            // The two partitions with a one-member ISR, lkc-a_topic00000 partition 2 and
            // lkc-b_topic00000 partition 0, make up this count.
            Assertions.assertEquals(2, testEnv.metrics.globalUnderMinIsrCount());
            // The expected 1 matches lkc-b_topic00001, whose leader 2 is not its first replica 3.
            Assertions.assertEquals(1, testEnv.metrics.preferredReplicaImbalanceCount());
            // 0.6 is 3 of 5 partitions, which matches 1 - 2/5 with the two under-min-ISR
            // partitions removed.
            Assertions.assertEquals(0.6, testEnv.metrics.globalPartitionAvailability());
            // lkc-a has three partitions; its second value of 1 lines up with partition 2, which
            // has ISR [1].
            Assertions.assertEquals(new ConfluentControllerMetrics.TenantPartitionMetrics(3, 1), testEnv.metrics.tenantPartitionMetrics("lkc-a"));
            Assertions.assertEquals(new ConfluentControllerMetrics.TenantPartitionMetrics(2, 1), testEnv.metrics.tenantPartitionMetrics("lkc-b"));
            // A tenant with no topics gives a zero pair, not a missing value.
            Assertions.assertEquals(new ConfluentControllerMetrics.TenantPartitionMetrics(0, 0), testEnv.metrics.tenantPartitionMetrics("lkc-c"));
        }
    }

    /**
     * Repeats testPublishImage with CONFIG_RECORDS added, after a first publish of the feature
     * level, so only the configs change the expected numbers.
     */
    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    public void testPublishImageWithConfigs(boolean snapshotLoad) throws InterruptedException {
        try (TestEnv testEnv = new TestEnv()) {
            // load once so we have a known baseline
            testEnv.onMetadataUpdate(snapshotLoad, List.of(INITIAL_RECORDS));

            // INITIAL_RECORDS is replayed again over the baseline, and CONFIG_RECORDS comes after
            // the topics so that the topic config names an existing topic.
            testEnv.onMetadataUpdate(snapshotLoad, List.of(INITIAL_RECORDS, BROKER_RECORDS, TOPIC_RECORDS, CONFIG_RECORDS));

            // check that we recorded snapshotLoad
            Assertions.assertEquals(snapshotLoad ? 2 : 1, testEnv.publisher.numSnapshotLoads());

            // check confluent metrics
            Assertions.assertEquals(3, testEnv.metrics.globalTopicCount());
            Assertions.assertEquals(5, testEnv.metrics.globalPartitionCount());
            Assertions.assertEquals(1, testEnv.metrics.globalOfflinePartitionCount());
            // Drops from 2 to 1 once the configs apply. The remaining partition is
            // lkc-b_topic00000 partition 0, with an ISR of 1 against a topic minimum of 3.
            Assertions.assertEquals(1, testEnv.metrics.globalUnderMinIsrCount());
            Assertions.assertEquals(1, testEnv.metrics.preferredReplicaImbalanceCount());
            // 0.8 is 4 of 5 partitions, which matches 1 - 1/5.
            Assertions.assertEquals(0.8, testEnv.metrics.globalPartitionAvailability());
            // lkc-a's second value drops from 1 to 0, because partition 2 with ISR [1] no longer
            // counts once CONFIG_RECORDS are in the image.
            Assertions.assertEquals(new ConfluentControllerMetrics.TenantPartitionMetrics(3, 0), testEnv.metrics.tenantPartitionMetrics("lkc-a"));
            Assertions.assertEquals(new ConfluentControllerMetrics.TenantPartitionMetrics(2, 1), testEnv.metrics.tenantPartitionMetrics("lkc-b"));
            Assertions.assertEquals(new ConfluentControllerMetrics.TenantPartitionMetrics(0, 0), testEnv.metrics.tenantPartitionMetrics("lkc-c"));
        }
    }

    @Test
    public void testPublishImageWithExtraTopicConfigs() throws InterruptedException {
        try (TestEnv testEnv = new TestEnv()) {
            // load snapshot once so we have a known baseline
            testEnv.onMetadataUpdate(true, List.of(INITIAL_RECORDS, BROKER_RECORDS, TOPIC_RECORDS, CONFIG_RECORDS));

            // add extra configs
            testEnv.onMetadataUpdate(false, List.of(EXTRA_TOPIC_CONFIG_RECORDS));

            // The later log delta does not raise the count, so it stays at the one snapshot load
            // from the baseline.
            Assertions.assertEquals(1, testEnv.publisher.numSnapshotLoads());

            // lkc-b_topic00000 still has leader -1; changing its config does not bring it online.
            Assertions.assertEquals(1, testEnv.metrics.globalOfflinePartitionCount());
            // Falls to 0 because that topic's minimum is now 1, which equals its one-member ISR.
            Assertions.assertEquals(0, testEnv.metrics.globalUnderMinIsrCount());
            // lkc-b keeps a second value of 1 even with no under-min-ISR partitions, which lines
            // up with its offline partition still being in the image.
            Assertions.assertEquals(new ConfluentControllerMetrics.TenantPartitionMetrics(2, 1), testEnv.metrics.tenantPartitionMetrics("lkc-b"));
        }
    }

    /**
     * Starts from the same configured baseline as the previous test, then removes lkc-b_topic00000
     * through a log delta.
     */
    @Test
    public void testPublishImageWithTopicDeletions() throws InterruptedException {
        try (TestEnv testEnv = new TestEnv()) {
            // load snapshot once so we have a known baseline
            testEnv.onMetadataUpdate(true, List.of(
                INITIAL_RECORDS, BROKER_RECORDS, TOPIC_RECORDS, CONFIG_RECORDS));

            // delete a topic
            testEnv.onMetadataUpdate(false, List.of(TOPIC_DELETION_RECORDS));

            Assertions.assertEquals(1, testEnv.publisher.numSnapshotLoads());

            // The deleted topic held the only under-min-ISR partition, so the count drops from 1
            // to 0.
            Assertions.assertEquals(0, testEnv.metrics.globalUnderMinIsrCount());
            // lkc-b goes from (2, 1) to (1, 0): only lkc-b_topic00001 is left, and its ISR holds
            // all three replicas.
            Assertions.assertEquals(new ConfluentControllerMetrics.TenantPartitionMetrics(1, 0), testEnv.metrics.tenantPartitionMetrics("lkc-b"));
        }
    }

    /**
     * Checks that a topic and its min.insync.replicas config, arriving together in one log delta,
     * are counted with that config already applied.
     */
    @Test
    public void testPublishDeltaWithNewTopicWithMinInSyncReplicas() throws InterruptedException {
        try (TestEnv testEnv = new TestEnv()) {
            // load snapshot once so we have a known baseline
            testEnv.onMetadataUpdate(true, List.of(
                INITIAL_RECORDS, BROKER_RECORDS, TOPIC_RECORDS, CONFIG_RECORDS));

            // These baseline values match testPublishImageWithConfigs, so any change below comes
            // from the new topic alone.
            Assertions.assertEquals(1, testEnv.publisher.numSnapshotLoads());
            Assertions.assertEquals(3, testEnv.metrics.globalTopicCount());
            Assertions.assertEquals(1, testEnv.metrics.globalOfflinePartitionCount());
            Assertions.assertEquals(1, testEnv.metrics.globalUnderMinIsrCount());
            Assertions.assertEquals(new ConfluentControllerMetrics.TenantPartitionMetrics(3, 0), testEnv.metrics.tenantPartitionMetrics("lkc-a"));
            Assertions.assertEquals(3, testEnv.metrics.globalTopicCount());

            // add a topic for min isr
            testEnv.onMetadataUpdate(false, List.of(TOPIC_RECORDS_WITH_MIN_INSYNC_REPLICAS));

            // The new lkc-a_topic00001 raises the topic count from 3 to 4.
            Assertions.assertEquals(4, testEnv.metrics.globalTopicCount());
            Assertions.assertEquals(1, testEnv.metrics.globalOfflinePartitionCount());
            // Stays at 1, because the new partition's ISR of one meets its min.insync.replicas of
            // 1 from the same delta.
            Assertions.assertEquals(1, testEnv.metrics.globalUnderMinIsrCount());
            // lkc-a gains the new partition, giving (4, 0), and its second value stays 0 because
            // the new partition is neither offline nor under its minimum.
            Assertions.assertEquals(new ConfluentControllerMetrics.TenantPartitionMetrics(4, 0), testEnv.metrics.tenantPartitionMetrics("lkc-a"));
        }
    }
}
