/*
 * Tests the shard's periodic group metadata cleanup and its per-lkc migration walks, using mocked
 * group and offset managers, a MockTime and a MockCoordinatorTimer. A trailing true constructor
 * argument turns K2 on. The cleanup tests stub groupIds, group and cleanupExpiredOffsets so that
 * each group adds a known number of tombstone records to the list it is given. They then call
 * cleanupGroupMetadata, count the returned records and check that the "expire-group-metadata"
 * timer key is scheduled. With K2 on, the per-cycle record limit caps the total; without the flag,
 * every group's records come back. The last test captures the predicates the shard hands to the
 * offset manager's lkc export and tombstone methods and checks that they accept only classic
 * groups.
 */
package org.apache.kafka.coordinator.group;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import org.apache.kafka.common.errors.GroupIdNotFoundException;
import org.apache.kafka.common.utils.MockTime;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.LogContext;
import org.apache.kafka.coordinator.common.runtime.CoordinatorMetrics;
import org.apache.kafka.coordinator.common.runtime.CoordinatorMetricsShard;
import org.apache.kafka.coordinator.common.runtime.CoordinatorRecord;
import org.apache.kafka.coordinator.common.runtime.CoordinatorResult;
import org.apache.kafka.coordinator.common.runtime.MockCoordinatorTimer;
import org.apache.kafka.coordinator.group.classic.ClassicGroup;
import org.apache.kafka.coordinator.group.modern.consumer.ConsumerGroup;
import org.apache.kafka.timeline.SnapshotRegistry;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentCaptor;
import org.mockito.Mockito;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.eq;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

public class ConfluentGroupCoordinatorShardTest {
    @Test
    public void testCleanupGroupMetadataWithK2EnabledUnderLimit() {
        // Mock dependencies
        GroupMetadataManager groupMetadataManager = mock(GroupMetadataManager.class);
        OffsetMetadataManager offsetMetadataManager = mock(OffsetMetadataManager.class);
        GroupCoordinatorConfig config = mock(GroupCoordinatorConfig.class);
        ConfluentGroupCoordinatorConfig confluentConfig = mock(ConfluentGroupCoordinatorConfig.class);

        Time mockTime = new MockTime();
        // The timer shares the test's MockTime, so any deadline the shard schedules is measured
        // against the same clock.
        MockCoordinatorTimer<CoordinatorRecord> timer = new MockCoordinatorTimer<>(mockTime);

        // Configure for K2-enabled shared cluster design
        when(config.offsetsRetentionCheckIntervalMs()).thenReturn(600000L); // 10 minutes
        // The per-cycle limit is stubbed both on the nested config and directly on
        // GroupCoordinatorConfig, so the test holds whichever of the two getters the shard reads.
        when(config.confluentConfig()).thenReturn(confluentConfig);
        when(confluentConfig.k2OffsetsCleanupMaxRecordsPerCycle()).thenReturn(10); // Under limit
        when(config.k2OffsetsCleanupMaxRecordsPerCycle()).thenReturn(10);

        // The last constructor argument enables K2
        GroupCoordinatorShard coordinator = new GroupCoordinatorShard(
            new LogContext(),
            groupMetadataManager,
            offsetMetadataManager,
            mockTime,
            timer,
            config,
            mock(CoordinatorMetrics.class),
            mock(CoordinatorMetricsShard.class),
            true);

        // Both groups share one snapshot registry; they exist only so that group lookups return a
        // real ConsumerGroup.
        SnapshotRegistry snapshotRegistry = new SnapshotRegistry(new LogContext());

        // Create 2 groups
        ConsumerGroup group1 = new ConsumerGroup(new LogContext(), mockTime, snapshotRegistry, "group-1");
        ConsumerGroup group2 = new ConsumerGroup(new LogContext(), mockTime, snapshotRegistry, "group-2");

        // Create one cleanup record per group
        CoordinatorRecord record1 = GroupCoordinatorRecordHelpers.newGroupMetadataTombstoneRecord("group-1");
        CoordinatorRecord record2 = GroupCoordinatorRecordHelpers.newGroupMetadataTombstoneRecord("group-2");

        // Setup mocks
        when(groupMetadataManager.groupIds()).thenReturn(Set.of("group-1", "group-2"));
        // Each group id resolves to its own group, and the answers further down tie one tombstone
        // record to each id.
        when(groupMetadataManager.group("group-1")).thenReturn(group1);
        when(groupMetadataManager.group("group-2")).thenReturn(group2);
        // The answer adds to the list the shard passes as the second argument, which is how a
        // group's records end up in the cleanup result.
        when(offsetMetadataManager.cleanupExpiredOffsets(Mockito.eq("group-1"), Mockito.any()))
            .thenAnswer(inv -> {
                List<CoordinatorRecord> records = inv.getArgument(1);
                records.add(record1);
                return true;
            });
        when(offsetMetadataManager.cleanupExpiredOffsets(Mockito.eq("group-2"), Mockito.any()))
            .thenAnswer(inv -> {
                List<CoordinatorRecord> records = inv.getArgument(1);
                records.add(record2);
                return true;
            });

        // Execute
        CoordinatorResult<Void, CoordinatorRecord> result = coordinator.cleanupGroupMetadata();

        // Verify - Both groups processed
        Set<CoordinatorRecord> actual = new HashSet<>(result.records());
        // Two records against a limit of 10 means nothing is cut. A set comparison is used because
        // Set.of gives no fixed visiting order.
        Set<CoordinatorRecord> expected = Set.of(record1, record2);
        assertEquals(expected, actual);

        // Verify the cleanup timer is scheduled
        assertTrue(timer.contains("expire-group-metadata"));
    }

    @Test
    public void testCleanupGroupMetadataWithK2EnabledHitsLimit() {
        // Mock dependencies
        GroupMetadataManager groupMetadataManager = mock(GroupMetadataManager.class);
        OffsetMetadataManager offsetMetadataManager = mock(OffsetMetadataManager.class);
        GroupCoordinatorConfig config = mock(GroupCoordinatorConfig.class);
        ConfluentGroupCoordinatorConfig confluentConfig = mock(ConfluentGroupCoordinatorConfig.class);

        Time mockTime = new MockTime();
        MockCoordinatorTimer<CoordinatorRecord> timer = new MockCoordinatorTimer<>(mockTime);

        // Configure K2-enabled with a medium limit (5 records per cycle)
        // Groups have varying record counts: 3, 1, 3, 2, 1 = 10 total records

        int maxRecordsPerCycle = 5;

        when(config.offsetsRetentionCheckIntervalMs()).thenReturn(600000L);
        when(config.confluentConfig()).thenReturn(confluentConfig);
        when(confluentConfig.k2OffsetsCleanupMaxRecordsPerCycle()).thenReturn(maxRecordsPerCycle);
        // With a limit of 5 and 10 records in total, a cleanup pass over all five groups would
        // overshoot, so the cap has to come into play.
        when(config.k2OffsetsCleanupMaxRecordsPerCycle()).thenReturn(maxRecordsPerCycle);

        // The last constructor argument enables K2
        GroupCoordinatorShard coordinator = new GroupCoordinatorShard(
            new LogContext(),
            groupMetadataManager,
            offsetMetadataManager,
            mockTime,
            timer,
            config,
            mock(CoordinatorMetrics.class),
            mock(CoordinatorMetricsShard.class),
            true);

        SnapshotRegistry snapshotRegistry = new SnapshotRegistry(new LogContext());

        // Create 5 groups with varying record counts: 3, 1, 3, 2, 1
        int[] recordsPerGroup = {3, 1, 3, 2, 1};
        // Example: the counts 3, 1, 3, 2 and 1 sum to 10, twice the limit of 5. Because groupIds
        // is a HashSet, the visiting order is not fixed, so only the record count is asserted, not
        // which groups' records are returned.
        int numGroups = recordsPerGroup.length;
        Set<String> groupIds = new HashSet<>();

        for (int i = 0; i < numGroups; i++) {
            String groupId = "group-" + (i + 1);
            groupIds.add(groupId);
            ConsumerGroup group = new ConsumerGroup(new LogContext(), mockTime, snapshotRegistry, groupId);
            when(groupMetadataManager.group(groupId)).thenReturn(group);

            // recordCount is read per iteration, so each answer adds its own group's count, not
            // the last one set by the loop.
            int recordCount = recordsPerGroup[i];
            final String currentGroupId = groupId;

            // Each call adds recordCount fresh tombstones for that group. A repeated call for the
            // same group would therefore add more records, not reuse the earlier ones.
            when(offsetMetadataManager.cleanupExpiredOffsets(Mockito.eq(currentGroupId), Mockito.any()))
                .thenAnswer(inv -> {
                    List<CoordinatorRecord> records = inv.getArgument(1);
                    for (int j = 0; j < recordCount; j++) {
                        records.add(GroupCoordinatorRecordHelpers.newGroupMetadataTombstoneRecord(currentGroupId));
                    }
                    return true;
                });
        }

        // groupIds is stubbed after the loop so that the mock returns the set holding all five
        // ids.
        when(groupMetadataManager.groupIds()).thenReturn(groupIds);

        // Execute
        CoordinatorResult<Void, CoordinatorRecord> result = coordinator.cleanupGroupMetadata();

        // The cleanup must stop once the per-cycle record limit is reached.
        assertEquals(maxRecordsPerCycle, result.records().size(),
            "Should stop at the total records in first two groups. Got " + result.records().size() +
            " records, limit is " + maxRecordsPerCycle);

        // Verify the cleanup timer is scheduled
        assertTrue(timer.contains("expire-group-metadata"));
    }

    @Test
    public void testCleanupGroupMetadataWithK2EnabledEmptyResult() {
        // Mock dependencies
        GroupMetadataManager groupMetadataManager = mock(GroupMetadataManager.class);
        OffsetMetadataManager offsetMetadataManager = mock(OffsetMetadataManager.class);
        GroupCoordinatorConfig config = mock(GroupCoordinatorConfig.class);
        ConfluentGroupCoordinatorConfig confluentConfig = mock(ConfluentGroupCoordinatorConfig.class);

        Time mockTime = new MockTime();
        MockCoordinatorTimer<CoordinatorRecord> timer = new MockCoordinatorTimer<>(mockTime);

        // Configure K2-enabled with high limit
        when(config.offsetsRetentionCheckIntervalMs()).thenReturn(600000L);
        when(config.confluentConfig()).thenReturn(confluentConfig);
        when(confluentConfig.k2OffsetsCleanupMaxRecordsPerCycle()).thenReturn(10000);
        when(config.k2OffsetsCleanupMaxRecordsPerCycle()).thenReturn(10000);

        // The last constructor argument enables K2
        GroupCoordinatorShard coordinator = new GroupCoordinatorShard(
            new LogContext(),
            groupMetadataManager,
            offsetMetadataManager,
            mockTime,
            timer,
            config,
            mock(CoordinatorMetrics.class),
            mock(CoordinatorMetricsShard.class),
            true);

        // Setup: No groups to clean
        when(groupMetadataManager.groupIds()).thenReturn(Set.of());

        // Execute
        CoordinatorResult<Void, CoordinatorRecord> result = coordinator.cleanupGroupMetadata();

        // Verify
        assertEquals(0, result.records().size());

        // Verify the cleanup timer is scheduled even for an empty result
        assertTrue(timer.contains("expire-group-metadata"));
    }

    @Test
    public void testCleanupGroupMetadataWithK2DisabledNoLimit() {
        // Mock dependencies
        GroupMetadataManager groupMetadataManager = mock(GroupMetadataManager.class);
        OffsetMetadataManager offsetMetadataManager = mock(OffsetMetadataManager.class);
        GroupCoordinatorConfig config = mock(GroupCoordinatorConfig.class);

        Time mockTime = new MockTime();
        MockCoordinatorTimer<CoordinatorRecord> timer = new MockCoordinatorTimer<>(mockTime);

        // No limit is stubbed here, so any int getter on this mock would return Mockito's default
        // of 0. All 50 records arriving shows that this path applies no cap.
        when(config.offsetsRetentionCheckIntervalMs()).thenReturn(600000L);

        // Constructor without the K2 flag: K2 disabled
        GroupCoordinatorShard coordinator = new GroupCoordinatorShard(
            new LogContext(),
            groupMetadataManager,
            offsetMetadataManager,
            mockTime,
            timer,
            config,
            mock(CoordinatorMetrics.class),
            mock(CoordinatorMetricsShard.class));

        SnapshotRegistry snapshotRegistry = new SnapshotRegistry(new LogContext());

        // Create 50 groups
        List<String> groupIds = new ArrayList<>();
        // Fifty groups with one record each gives 50 records, well past any of the limits used in
        // the K2 tests above.
        for (int i = 0; i < 50; i++) {
            String groupId = "group-" + i;
            groupIds.add(groupId);
            ConsumerGroup group = new ConsumerGroup(new LogContext(), mockTime, snapshotRegistry, groupId);
            when(groupMetadataManager.group(groupId)).thenReturn(group);

            final String currentGroupId = groupId;
            CoordinatorRecord record = GroupCoordinatorRecordHelpers.newGroupMetadataTombstoneRecord(currentGroupId);
            when(offsetMetadataManager.cleanupExpiredOffsets(Mockito.eq(currentGroupId), Mockito.any()))
                .thenAnswer(inv -> {
                    List<CoordinatorRecord> records = inv.getArgument(1);
                    records.add(record);
                    return true;
                });
        }

        // The list is copied into a HashSet, so the visiting order differs from creation order;
        // only the total count is asserted.
        when(groupMetadataManager.groupIds()).thenReturn(new HashSet<>(groupIds));

        // Execute
        CoordinatorResult<Void, CoordinatorRecord> result = coordinator.cleanupGroupMetadata();

        // Verify - All 50 groups processed without limit
        assertEquals(50, result.records().size());

        // Verify the cleanup timer is scheduled when K2 disabled
        assertTrue(timer.contains("expire-group-metadata"));
    }

    @Test
    public void testMigrationWalksPassClassicOnlyPredicateToOffsetMethods() {
        // The config mock is left unstubbed; this test drives only the lkc walk methods, not the
        // cleanup path.
        GroupMetadataManager gmm = mock(GroupMetadataManager.class);
        OffsetMetadataManager omm = mock(OffsetMetadataManager.class);
        GroupCoordinatorConfig config = mock(GroupCoordinatorConfig.class);
        MockTime mockTime = new MockTime();
        MockCoordinatorTimer<CoordinatorRecord> timer = new MockCoordinatorTimer<>(mockTime);

        GroupCoordinatorShard shard = new GroupCoordinatorShard(
            new LogContext(), gmm, omm, mockTime, timer, config,
            mock(CoordinatorMetrics.class),
            mock(CoordinatorMetricsShard.class),
            true);

        // The three ids differ only in what gmm.group does: it returns a CLASSIC-typed group, a
        // CONSUMER-typed group, or throws GroupIdNotFoundException.
        ClassicGroup classicGroup = mock(ClassicGroup.class);
        when(classicGroup.type()).thenReturn(Group.GroupType.CLASSIC);
        ConsumerGroup modernGroup = mock(ConsumerGroup.class);
        when(modernGroup.type()).thenReturn(Group.GroupType.CONSUMER);
        when(gmm.group("lkc-x_classic")).thenReturn(classicGroup);
        when(gmm.group("lkc-x_modern")).thenReturn(modernGroup);
        // The orphan id makes the lookup throw. The predicate is expected to treat that as
        // "exclude" rather than let the exception escape.
        when(gmm.group("lkc-x_orphan")).thenThrow(new GroupIdNotFoundException("no such group"));

        // The export walk must pass the lkc id unchanged as the first argument; the captor takes
        // the filter the shard hands over as the third argument.
        shard.classicGroupRecordsForLkc("lkc-x");
        // ArgumentCaptor.forClass takes the raw Predicate class, so assigning the result to a
        // Predicate<String> captor is an unchecked conversion.
        ArgumentCaptor<Predicate<String>> exportPredicate = ArgumentCaptor.forClass(Predicate.class);
        verify(omm).addOffsetRecordsForLkc(eq("lkc-x"), any(), exportPredicate.capture());
        assertClassicOnlyPredicate(exportPredicate.getValue());

        // The tombstone walk is checked separately, so both walks must apply the same classic-only
        // filter.
        shard.tombstoneRecordsForLkc("lkc-x");
        ArgumentCaptor<Predicate<String>> cleanupPredicate = ArgumentCaptor.forClass(Predicate.class);
        verify(omm).addOffsetTombstonesForLkc(eq("lkc-x"), any(), cleanupPredicate.capture());
        assertClassicOnlyPredicate(cleanupPredicate.getValue());
    }

    /**
     * Runs the captured predicate against the three stubbed ids: it must accept only the classic
     * group, and reject both the consumer group and the id whose lookup throws.
     */
    private static void assertClassicOnlyPredicate(Predicate<String> p) {
        assertTrue(p.test("lkc-x_classic"), "classic group must pass the predicate");
        assertFalse(p.test("lkc-x_modern"), "modern group must be excluded");
        assertFalse(p.test("lkc-x_orphan"), "orphaned offset (no matching group) must be excluded");
    }

}
