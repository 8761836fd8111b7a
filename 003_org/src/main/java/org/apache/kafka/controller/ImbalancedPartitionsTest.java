/*
 * Exercises ImbalancedPartitions, which collects partitions through add, hands them out through
 * iterator() and drops them through remove, and checks how its output depends on a clock and on a
 * SnapshotRegistry. Each test builds one-partition TopicControlInfo objects with the helper and
 * adds batches of internal, external and coordinator topics. It then drains iterators, removing
 * each partition as it is returned. Time moves only through MockTime.sleep, so the warmup window
 * given to the constructor is crossed at exact points: before it passes only internal partitions
 * come back, after it external and coordinator ones do. The last test checks that reverting the
 * registry undoes additions.
 */
package org.apache.kafka.controller;

import java.util.Set;

import org.apache.kafka.common.DirectoryId;
import org.apache.kafka.common.ExternalTopicSchemaType;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.utils.MockTime;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.LogContext;
import org.apache.kafka.metadata.LeaderRecoveryState;
import org.apache.kafka.metadata.PartitionRegistration;
import org.apache.kafka.server.common.TopicIdPartition;
import org.apache.kafka.timeline.SnapshotRegistry;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * JUnit 5 creates a new instance for each test method by default, so every test gets its own
 * snapshotRegistry, MockTime and random topic ids.
 */
public class ImbalancedPartitionsTest {

    /**
     * Warmup window in milliseconds handed to every ImbalancedPartitions; the tests sleep half of
     * it and then half plus one, so 30000 + 30001 = 60001 ms passes it by exactly one millisecond.
     */
    int jvmWarmupMs = 60000;

    SnapshotRegistry snapshotRegistry = new SnapshotRegistry(new LogContext("test"));
    /**
     * MockTime moves only when sleep is called, which makes the before-and-after-warmup assertions
     * deterministic.
     */
    Time time = new MockTime();
    /**
     * Passed unchanged as the topic type of every TopicControlInfo, so topic names are the only
     * per-topic input the helper varies.
     */
    byte topicType = 0;

    /**
     * Random ids keep the topics distinct; assertions tell which group a returned partition came
     * from by comparing its topic id with these.
     */
    Uuid internalTopicId = Uuid.randomUuid();
    Uuid externalTopicId = Uuid.randomUuid();
    Uuid consumerGroupTopicId = Uuid.randomUuid();
    Uuid transactionTopicId = Uuid.randomUuid();

    /**
     * The tests rely on ImbalancedPartitions treating this name as internal and externalTopicName
     * as external: with the same topic type for both, only the name differs, and only internal
     * partitions are returned before the warmup.
     */
    String internalTopicName = "_confluent-tier-state";
    String externalTopicName = "test";
    /**
     * Coordinator topics: after the warmup the third test expects one partition of either of these
     * at the head of each iterator.
     */
    String consumerGroupTopicName = "__consumer_offsets";
    String transactionTopicName = "__transaction_state";

    /**
     * Second pair of topics, added part way through the two-broker test with broker 1 first in
     * their replica lists.
     */
    Uuid internalTopicId1 = Uuid.randomUuid();
    Uuid externalTopicId1 = Uuid.randomUuid();

    String internalTopicName1 = "_confluent_durability_audit";
    String externalTopicName1 = "test1";

    /**
     * Defaults to replicas {0,1,2}, putting broker 0 first, which the test comments treat as the
     * broker a partition is imbalanced on.
     */
    ReplicationControlManager.TopicControlInfo buildControlInfoFromTopicIdPartition(String topicName,
        TopicIdPartition tp) {
        return buildControlInfoFromTopicIdPartition(topicName, tp, new int[]{0, 1, 2});
    }

    /**
     * Builds a TopicControlInfo holding only tp's partition. Leader 0, leader epoch 1, partition
     * epoch 0 and ISR {0,1,2} are fixed whatever replicaSet is, so only the replica order changes
     * between callers. With {1,0,2} the leader 0 is not the first replica, and the tests describe
     * such partitions as being on broker 1.
     */
    ReplicationControlManager.TopicControlInfo buildControlInfoFromTopicIdPartition(String topicName,
        TopicIdPartition tp, int[] replicaSet) {
        ReplicationControlManager.TopicControlInfo iTPInfo = new ReplicationControlManager.TopicControlInfo(
            topicName, snapshotRegistry,
            tp.topicId(),
            topicType,
            ExternalTopicSchemaType.NONE);
        // One migrating directory id per replica keeps the directories array the same length as
        // the replicas array.
        PartitionRegistration part = new PartitionRegistration.Builder().
                setReplicas(replicaSet).
                setDirectories(DirectoryId.migratingArray(replicaSet.length)).setIsr(new int[] {0, 1, 2}).
                setLeader(0).setLeaderRecoveryState(LeaderRecoveryState.RECOVERED).
                setLeaderEpoch(1).setPartitionEpoch(0).build();
        // Keyed by tp's partition number, so the info holds the same partition that tp names.
        iTPInfo.partitions().put(tp.partitionId(), part);
        return iTPInfo;
    }

    /**
     * Single broker: 10 internal and 10 external partitions are added at time 0. The first
     * iterator yields the 10 internal ones, and the external ones wait until 60001 ms have passed.
     */
    @Test
    public void testImbalancedPartitionOnOneBroker() {
        ImbalancedPartitions imbalancedPartitions =
            new ImbalancedPartitions(jvmWarmupMs, snapshotRegistry, time);

        // Add imbalance partitions of internal topic.
        for (int partition = 0; partition < 10; partition++) {
            TopicIdPartition internalTP = new TopicIdPartition(internalTopicId, partition);
            imbalancedPartitions.add(internalTP,
                    buildControlInfoFromTopicIdPartition(internalTopicName, internalTP));
        }

        // Add imbalance partitions of external topic.
        for (int partition = 0; partition < 10; partition++) {
            TopicIdPartition externalTP = new TopicIdPartition(externalTopicId, partition);
            imbalancedPartitions.add(externalTP,
                    buildControlInfoFromTopicIdPartition(externalTopicName, externalTP));
        }

        // 20 = 10 internal + 10 external, none handed out yet.
        Assertions.assertEquals(imbalancedPartitions.allImbalancedPartitions().size(), 20);

        ImbalancedPartitions.ImbalancedPartitionsIterator it =
            imbalancedPartitions.iterator();

        // Removing each returned partition inside the loop is the pattern every test uses; without
        // the remove, the same partitions would be offered again by later iterators.
        while (it.hasNext()) {
            TopicIdPartition tp = it.next();
            Assertions.assertEquals(tp.topicId(), internalTopicId);
            imbalancedPartitions.remove(tp);
        }

        Assertions.assertEquals(imbalancedPartitions.allImbalancedPartitions().size(), 10);
        // hasNext is false because the 10 left are external and still inside the window, yet the
        // broader check still counts them as pending.
        Assertions.assertFalse(it.hasNext());
        Assertions.assertTrue(it.hasNextForInternalOrExternalPartitions());

        // increase the time for half of 60s, before 60s is reached, only imbalanced partitions of internal topic returned.
        time.sleep(jvmWarmupMs / 2);

        // ImbalancedPartitions iterator is not absent.
        ImbalancedPartitions.ImbalancedPartitionsIterator it1 =
            imbalancedPartitions.iterator();
        // At 30000 ms a new iterator still yields nothing, since 30000 < 60000.
        Assertions.assertEquals(imbalancedPartitions.allImbalancedPartitions().size(), 10);
        Assertions.assertFalse(it1.hasNext());
        Assertions.assertTrue(it1.hasNextForInternalOrExternalPartitions());

        // increase the time for another half of 60s, imbalanced partitions of external topic should be returned.
        time.sleep((jvmWarmupMs / 2) + 1);

        // At 30000 + 30001 = 60001 ms the window has passed by one millisecond, so the external
        // partitions become available.
        ImbalancedPartitions.ImbalancedPartitionsIterator it2 =
            imbalancedPartitions.iterator();

        Assertions.assertTrue(it2.hasNext());

        while (it2.hasNext()) {
            TopicIdPartition tp = it2.next();
            Assertions.assertEquals(tp.topicId(), externalTopicId);
            imbalancedPartitions.remove(tp);
        }

        Assertions.assertEquals(imbalancedPartitions.allImbalancedPartitions().size(), 0);
        // Asked on an iterator created before the last removals, the check reflects the now-empty
        // set.
        Assertions.assertFalse(it2.hasNextForInternalOrExternalPartitions());
    }

    /**
     * Starts like the single-broker test, then adds a second pair of topics led by broker 1 at
     * 30000 ms to show that those external partitions wait their own full window.
     */
    @Test
    public void testImbalancedPartitionOnTwoBrokers() {
        ImbalancedPartitions imbalancedPartitions =
            new ImbalancedPartitions(jvmWarmupMs, snapshotRegistry, time);

        // Add imbalance partitions of internal topic.
        for (int partition = 0; partition < 10; partition++) {
            TopicIdPartition internalTP = new TopicIdPartition(internalTopicId, partition);
            imbalancedPartitions.add(internalTP,
                    buildControlInfoFromTopicIdPartition(internalTopicName, internalTP));
        }

        // Add imbalance partitions of external topic.
        for (int partition = 0; partition < 10; partition++) {
            TopicIdPartition externalTP = new TopicIdPartition(externalTopicId, partition);
            imbalancedPartitions.add(externalTP,
                    buildControlInfoFromTopicIdPartition(externalTopicName, externalTP));
        }

        // Same 20 partitions, all on broker 0.
        Assertions.assertEquals(imbalancedPartitions.allImbalancedPartitions().size(), 20);

        ImbalancedPartitions.ImbalancedPartitionsIterator it =
                imbalancedPartitions.iterator();

        while (it.hasNext()) {
            TopicIdPartition tp = it.next();
            Assertions.assertEquals(tp.topicId(), internalTopicId);
            imbalancedPartitions.remove(tp);
        }

        // ImbalancedPartitions iterator is not absent.
        Assertions.assertEquals(imbalancedPartitions.allImbalancedPartitions().size(), 10);
        // The 10 external partitions on broker 0 stay held back.
        Assertions.assertFalse(it.hasNext());
        Assertions.assertTrue(it.hasNextForInternalOrExternalPartitions());

        // increase the time for half of 60s, before 60s is reached, only imbalanced partitions of internal topic returned.
        time.sleep(jvmWarmupMs / 2);

        // At 30000 ms nothing new is available yet.
        ImbalancedPartitions.ImbalancedPartitionsIterator it1 =
                imbalancedPartitions.iterator();

        // ImbalancedPartitions iterator is not absent.
        Assertions.assertEquals(imbalancedPartitions.allImbalancedPartitions().size(), 10);
        Assertions.assertFalse(it1.hasNext());
        Assertions.assertTrue(it1.hasNextForInternalOrExternalPartitions());

        // Add imbalance partitions of internal topic1 on broker 1.
        for (int partition = 0; partition < 10; partition++) {
            // Added at 30000 ms with replica order {1,0,2}.
            TopicIdPartition internalTP = new TopicIdPartition(internalTopicId1, partition);
            imbalancedPartitions.add(internalTP,
                    buildControlInfoFromTopicIdPartition(internalTopicName1, internalTP, new int[]{1, 0, 2}));
        }

        // Add imbalance partitions of external topic1 on broker 1.
        for (int partition = 0; partition < 10; partition++) {
            TopicIdPartition externalTP = new TopicIdPartition(externalTopicId1, partition);
            imbalancedPartitions.add(externalTP,
                    buildControlInfoFromTopicIdPartition(externalTopicName1, externalTP, new int[]{1, 0, 2}));
        }

        // 30 = 10 external on broker 0 + 10 internal1 + 10 external1.
        Assertions.assertEquals(imbalancedPartitions.allImbalancedPartitions().size(), 30);
        // increase the time for another half of 60s, imbalanced partitions of external topic on broker 0 should be returned.
        time.sleep((jvmWarmupMs / 2) + 1);

        ImbalancedPartitions.ImbalancedPartitionsIterator it2 =
                imbalancedPartitions.iterator();

        // At 60001 ms the broker-0 external partitions have waited 60001 ms and pass the window,
        // and internal1 needs no wait. external1, added at 30000 ms, has waited only 30001 ms and
        // is held back.
        Assertions.assertTrue(it2.hasNext());

        // imbalanced partitions of external topic on broker 0 and internal topic1 on broker 1 should be returned.
        while (it2.hasNext()) {
            TopicIdPartition tp = it2.next();
            Assertions.assertTrue(tp.topicId().equals(externalTopicId) || tp.topicId().equals(internalTopicId1));
            imbalancedPartitions.remove(tp);
        }

        // left imbalanced partitions are external topic1 on broker 1.
        Assertions.assertEquals(imbalancedPartitions.allImbalancedPartitions().size(), 10);
        // The 10 external1 partitions remain pending.
        Assertions.assertTrue(it2.hasNextForInternalOrExternalPartitions());

        // increase another 60s, get imbalanced partitions of external topic1 on broker 1.
        time.sleep(jvmWarmupMs + 1);

        // 60001 + 60001 = 120002 ms, which is 90002 ms after external1 was added, past the window.
        ImbalancedPartitions.ImbalancedPartitionsIterator it3 =
                imbalancedPartitions.iterator();

        Assertions.assertTrue(it3.hasNext());

        while (it3.hasNext()) {
            TopicIdPartition tp = it3.next();
            Assertions.assertEquals(tp.topicId(), externalTopicId1);
            imbalancedPartitions.remove(tp);
        }

        Assertions.assertEquals(imbalancedPartitions.allImbalancedPartitions().size(), 0);
        // Every partition has been removed, so nothing is pending.
        Assertions.assertFalse(it3.hasNextForInternalOrExternalPartitions());
    }

    /**
     * Mixes 10 internal, 6 + 6 coordinator and 100 external partitions, 122 in all. It checks that
     * coordinator partitions are held back by the warmup like external ones and afterwards come
     * out one per iterator.
     */
    @Test
    public void testImbalancedCoordinatorPartitionOnOneBroker() {
        ImbalancedPartitions imbalancedPartitions =
                new ImbalancedPartitions(jvmWarmupMs, snapshotRegistry, time);

        // Add imbalance partitions of internal topic.
        for (int partition = 0; partition < 10; partition++) {
            TopicIdPartition internalTP = new TopicIdPartition(internalTopicId, partition);
            imbalancedPartitions.add(internalTP,
                    buildControlInfoFromTopicIdPartition(internalTopicName, internalTP));
        }

        // Add imbalance partitions of the __consumer_offsets topic, which consider as a coordinator topic.
        for (int partition = 0; partition < 6; partition++) {
            TopicIdPartition consumerGroupTP = new TopicIdPartition(consumerGroupTopicId, partition);
            imbalancedPartitions.add(consumerGroupTP,
                    buildControlInfoFromTopicIdPartition(consumerGroupTopicName, consumerGroupTP));
        }

        // Add imbalance partitions of the __transaction_state topic, which consider as a coordinator topic.
        for (int partition = 0; partition < 6; partition++) {
            TopicIdPartition transactionTP = new TopicIdPartition(transactionTopicId, partition);
            imbalancedPartitions.add(transactionTP,
                    buildControlInfoFromTopicIdPartition(transactionTopicName, transactionTP));
        }

        // Add imbalance partitions of external topic.
        for (int partition = 0; partition < 100; partition++) {
            TopicIdPartition externalTP = new TopicIdPartition(externalTopicId, partition);
            imbalancedPartitions.add(externalTP,
                    buildControlInfoFromTopicIdPartition(externalTopicName, externalTP));
        }

        Assertions.assertEquals(imbalancedPartitions.allImbalancedPartitions().size(), 122);

        ImbalancedPartitions.ImbalancedPartitionsIterator it =
                imbalancedPartitions.iterator();

        while (it.hasNext()) {
            TopicIdPartition tp = it.next();
            Assertions.assertEquals(tp.topicId(), internalTopicId);
            imbalancedPartitions.remove(tp);
        }

        // ImbalancedPartitions iterator is not absent.
        Assertions.assertEquals(imbalancedPartitions.allImbalancedPartitions().size(), 112);
        Assertions.assertFalse(it.hasNext());
        Assertions.assertTrue(it.hasNextForInternalOrExternalPartitions());

        // increase the time for half of 60s, before 60s is reached, only imbalanced partitions of internal topic returned.
        time.sleep(jvmWarmupMs / 2);

        ImbalancedPartitions.ImbalancedPartitionsIterator it1 =
                imbalancedPartitions.iterator();

        // ImbalancedPartitions iterator is not absent.
        Assertions.assertEquals(imbalancedPartitions.allImbalancedPartitions().size(), 112);
        // At 30000 ms coordinator partitions are not returned either.
        Assertions.assertFalse(it1.hasNext());
        Assertions.assertTrue(it1.hasNextForInternalOrExternalPartitions());

        // After the warmup, each iterator returns one coordinator partition followed by external partitions.
        time.sleep((jvmWarmupMs / 2) + 1);

        // Ten iterators each take 11 partitions: one coordinator partition, then 10 external.
        // After ten rounds 10 of the 12 coordinator and all 100 external partitions are gone,
        // leaving 2.
        for (int slice = 0; slice < 10; slice++) {
            ImbalancedPartitions.ImbalancedPartitionsIterator it3 =
                    imbalancedPartitions.iterator();

            Assertions.assertTrue(it3.hasNext());

            // next is called 11 times without checking hasNext, so each iterator must offer at
            // least 11 partitions.
            for (int p = 0; p < 11; p++) {
                TopicIdPartition tp = it3.next();
                if (p == 0) {
                    Assertions.assertTrue(tp.topicId().equals(consumerGroupTopicId) || tp.topicId().equals(transactionTopicId));
                } else {
                    Assertions.assertEquals(tp.topicId(), externalTopicId);
                }
                imbalancedPartitions.remove(tp);
            }
        }

        // left imbalanced partitions are 2 coordinator topic partitions.
        Assertions.assertEquals(imbalancedPartitions.allImbalancedPartitions().size(), 2);

        ImbalancedPartitions.ImbalancedPartitionsIterator it4 =
                imbalancedPartitions.iterator();

        // With no external partitions left, this iterator returns both remaining coordinator
        // partitions.
        Assertions.assertTrue(it4.hasNext());

        while (it4.hasNext()) {
            TopicIdPartition tp = it4.next();
            Assertions.assertTrue(tp.topicId().equals(consumerGroupTopicId) || tp.topicId().equals(transactionTopicId));
            imbalancedPartitions.remove(tp);
        }

        Assertions.assertEquals(imbalancedPartitions.allImbalancedPartitions().size(), 0);
        Assertions.assertFalse(it4.hasNextForInternalOrExternalPartitions());
    }

    /**
     * Shows that the set follows snapshotRegistry: reverting to a snapshot restores the set as it
     * stood when that snapshot was taken.
     */
    @Test
    public void testRevertImbalancedPartitionsSnapshot() {
        ImbalancedPartitions imbalancedPartitions =
            new ImbalancedPartitions(jvmWarmupMs, snapshotRegistry, time);

        // Snapshots are taken at epochs 10, 11 and 12, one before each addition and one after the
        // last.
        int partitionId = 0;
        int epoch = 10;

        /* 0 */
        snapshotRegistry.idempotentCreateSnapshot(epoch);

        // Add imbalance partition on broker 1.
        TopicIdPartition internalTP1 = new TopicIdPartition(internalTopicId, partitionId);
        // Added after snapshot 10, so snapshots 11 and 12 include it.
        imbalancedPartitions.add(internalTP1,
                buildControlInfoFromTopicIdPartition(internalTopicName, internalTP1, new int[] {1, 0, 2}));

        /* 1 */
        snapshotRegistry.idempotentCreateSnapshot(epoch + 1);

        // Add imbalance partition on broker 2.
        TopicIdPartition internalTP2 = new TopicIdPartition(internalTopicId1, partitionId);
        // Added after snapshot 11, so only snapshot 12 includes it.
        imbalancedPartitions.add(internalTP2,
                buildControlInfoFromTopicIdPartition(internalTopicName1, internalTP2, new int[] {2, 1, 0}));

        /* 2 */
        snapshotRegistry.idempotentCreateSnapshot(epoch + 2);

        // Added 2 imbalanced partitions, one is on broker 1 and another one is on broker 2.
        Assertions.assertEquals(imbalancedPartitions.allImbalancedPartitions(), Set.of(internalTP1, internalTP2));

        // Revert to snapshot 1 which has 1 imbalanced partition on broker 1.
        snapshotRegistry.revertToSnapshot(epoch + 1);

        // Reverting to 11 drops internalTP2, which was added after that snapshot.
        Assertions.assertEquals(imbalancedPartitions.allImbalancedPartitions(), Set.of(internalTP1));

        // Revert to snapshot 0 which is empty.
        snapshotRegistry.revertToSnapshot(epoch);

        // Snapshot 10 predates both additions, so reverting to it leaves the set empty.
        Assertions.assertTrue(imbalancedPartitions.isEmpty());
    }
}
