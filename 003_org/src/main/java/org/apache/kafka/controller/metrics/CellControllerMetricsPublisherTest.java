/*
 * Tests that CellControllerMetricsPublisher turns a metadata image into cell gauges on
 * CellControllerMetrics. Fixed record lists describe five brokers, three cells, tenants and tenant
 * topics. recordsToImage replays a chosen mix of them into an image, and each test hands that
 * image to a fresh publisher inside a TestEnv, then reads counts and per-cell CellMetrics back
 * from the metrics object. Most tests call publishImage directly, while the periodic test goes
 * through onMetadataUpdate and waits for repeated publishes. One topic-to-tenant function is given
 * to both the delta builder and the publisher, so both attribute topics to the same tenants.
 */
package org.apache.kafka.controller.metrics;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;

import org.apache.kafka.common.CellMigrationState;
import org.apache.kafka.common.CellState;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.metadata.CellMigrationRecord;
import org.apache.kafka.common.metadata.CellRecord;
import org.apache.kafka.common.metadata.PartitionRecord;
import org.apache.kafka.common.metadata.RegisterBrokerRecord;
import org.apache.kafka.common.metadata.TenantRecord;
import org.apache.kafka.common.metadata.TopicRecord;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.image.MetadataDelta;
import org.apache.kafka.image.MetadataImage;
import org.apache.kafka.image.MetadataProvenance;
import org.apache.kafka.image.loader.SnapshotManifest;
import org.apache.kafka.server.common.ApiMessageAndVersion;
import org.apache.kafka.test.TestUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class CellControllerMetricsPublisherTest {
    /**
     * Maps a topic name to its tenant, which is the text before the first underscore, but only for
     * names starting with "lkc-"; any other name gives null.
     */
    public static final Function<String, String> TOPIC_NAME_TO_TENANT = input -> {
        if (!input.startsWith("lkc-")) {
            return null;
        }
        int underscoreIndex = input.indexOf("_");
        if (underscoreIndex < 0) {
            return null;
        }
        // For example "lkc-b_topic00001" gives "lkc-b", "lkc-a_x_y" gives "lkc-a" because only the
        // first underscore counts, and "lkc-b" (no underscore) or "abc_x" (wrong prefix) give
        // null.
        return input.substring(0, underscoreIndex);
    };
    /**
     * Registers brokers 0 to 4; brokers 0 and 1 are fenced and 2, 3 and 4 are unfenced, so cell 0
     * below holds only fenced brokers.
     */
    private static final List<ApiMessageAndVersion> BRROKER_RECORDS = List.of(
        new ApiMessageAndVersion(
            new RegisterBrokerRecord()
                .setBrokerId(0)
                .setIncarnationId(Uuid.fromString("FXjVuJultw3kdl8FjC_-qQ"))
                .setFenced(true),
            (short) 3),
        new ApiMessageAndVersion(
            new RegisterBrokerRecord()
                .setBrokerId(1)
                .setIncarnationId(Uuid.fromString("8i6bdaNRG3UOc2cHBgiWNQ"))
                .setFenced(true),
            (short) 3),
        new ApiMessageAndVersion(
            new RegisterBrokerRecord()
                .setBrokerId(2)
                .setIncarnationId(Uuid.fromString("JS00vZmC0AsP5146SUBMpA"))
                .setFenced(false),
            (short) 3),
        new ApiMessageAndVersion(
            new RegisterBrokerRecord()
                .setBrokerId(3)
                .setIncarnationId(Uuid.fromString("_e3w-SNs_zebc66SvAH3QQ"))
                .setFenced(false),
            (short) 3),
        new ApiMessageAndVersion(
            new RegisterBrokerRecord()
                .setBrokerId(4)
                .setIncarnationId(Uuid.fromString("xtHAxyhBZ66tg7UHPuPHJg"))
                .setFenced(false),
            (short) 3)
    );

    /**
     * Three cells that split brokers 0 to 4 without overlap: cell 0 has {0, 1}, cell 1 has {2, 3}
     * and cell 2 has {4}; each cell's min and max size equal the number of brokers it lists.
     */
    private static final List<ApiMessageAndVersion> CELL_RECORDS = List.of(
        new ApiMessageAndVersion(
            new CellRecord()
                .setCellId(0)
                .setMinSize((short) 2)
                .setMaxSize((short) 2)
                .setBrokers(List.of(0, 1)),
            (short) 0),
        new ApiMessageAndVersion(
            new CellRecord()
                .setCellId(1)
                .setMinSize((short) 2)
                .setMaxSize((short) 2)
                .setBrokers(List.of(2, 3)),
            (short) 0),
        new ApiMessageAndVersion(
            new CellRecord()
                .setCellId(2)
                .setMinSize((short) 1)
                .setMaxSize((short) 1)
                .setBrokers(List.of(4)),
            (short) 0)
    );

    /**
     * Puts each tenant in exactly one cell: lkc-a in cell 0, lkc-b and lkc-c in cell 1, lkc-d in
     * cell 2; lkc-d has no topic in TOPIC_RECORDS.
     */
    private static final List<ApiMessageAndVersion> TENANT_RECORDS = List.of(
        new ApiMessageAndVersion(
            new TenantRecord()
                .setCellIds(List.of(0))
                .setTenantId("lkc-a"),
            (short) 0),
        new ApiMessageAndVersion(
            new TenantRecord()
                .setCellIds(List.of(1))
                .setTenantId("lkc-b"),
            (short) 0),
        new ApiMessageAndVersion(
            new TenantRecord()
                .setCellIds(List.of(1))
                .setTenantId("lkc-c"),
            (short) 0),
        new ApiMessageAndVersion(
            new TenantRecord()
                .setCellIds(List.of(2))
                .setTenantId("lkc-d"),
            (short) 0)
    );

    /**
     * The same four tenants, each spread over two cells: lkc-a and lkc-b over cells 0 and 1, lkc-c
     * and lkc-d over cells 1 and 2.
     */
    private static final List<ApiMessageAndVersion> TENANT_RECORDS_WITH_MULTIPLE_CELLS = List.of(
        new ApiMessageAndVersion(
            new TenantRecord()
                .setCellIds(List.of(0, 1))
                .setTenantId("lkc-a"),
            (short) 0),
        new ApiMessageAndVersion(
            new TenantRecord()
                .setCellIds(List.of(0, 1))
                .setTenantId("lkc-b"),
            (short) 0),
        new ApiMessageAndVersion(
            new TenantRecord()
                .setCellIds(List.of(1, 2))
                .setTenantId("lkc-c"),
            (short) 0),
        new ApiMessageAndVersion(
            new TenantRecord()
                .setCellIds(List.of(1, 2))
                .setTenantId("lkc-d"),
            (short) 0)
    );

    /**
     * Each TopicRecord comes before the PartitionRecords that carry its id, and records are
     * replayed in list order. lkc-a's topic has two partitions on brokers 0 and 1 (four replicas,
     * all in cell 0); lkc-b's two topics have one partition each on brokers 2 and 3 (four replicas
     * in cell 1); lkc-c's one partition sits on brokers 3 and 4, so one replica is in cell 1 and
     * one in cell 2.
     */
    private static final List<ApiMessageAndVersion> TOPIC_RECORDS = List.of(
        new ApiMessageAndVersion(
            new TopicRecord()
                .setName("lkc-a_topic00000")
                .setTopicId(Uuid.fromString("p6OA7NJPBtX_RB-8DL8SFA")),
            (short) 0),
        new ApiMessageAndVersion(
            new PartitionRecord()
                .setPartitionId(0)
                .setTopicId(Uuid.fromString("p6OA7NJPBtX_RB-8DL8SFA"))
                .setReplicas(List.of(0, 1))
                .setIsr(List.of(0, 1)),
            (short) 2),
        new ApiMessageAndVersion(
            new PartitionRecord()
                .setPartitionId(1)
                .setTopicId(Uuid.fromString("p6OA7NJPBtX_RB-8DL8SFA"))
                .setReplicas(List.of(1, 0))
                .setIsr(List.of(1, 0)),
            (short) 2),
        new ApiMessageAndVersion(
            new TopicRecord()
                .setName("lkc-b_topic00000")
                .setTopicId(Uuid.fromString("fwFCzQW_WI81qX_uyCh71g")),
            (short) 0),
        new ApiMessageAndVersion(
            new PartitionRecord()
                .setPartitionId(0)
                .setTopicId(Uuid.fromString("fwFCzQW_WI81qX_uyCh71g"))
                .setReplicas(List.of(2, 3))
                .setIsr(List.of(2, 3)),
            (short) 2),
        new ApiMessageAndVersion(
            new TopicRecord()
                .setName("lkc-b_topic00001")
                .setTopicId(Uuid.fromString("v7mJFvbIh0nwWf_zPlhykg")),
            (short) 0),
        new ApiMessageAndVersion(
            new PartitionRecord()
                .setPartitionId(0)
                .setTopicId(Uuid.fromString("v7mJFvbIh0nwWf_zPlhykg"))
                .setReplicas(List.of(3, 2))
                .setIsr(List.of(3, 2)),
            (short) 2),
        new ApiMessageAndVersion(
            new TopicRecord()
                .setName("lkc-c_topic00000")
                .setTopicId(Uuid.fromString("lMSSCnh_jyYhQAiAQf1BFA")),
            (short) 0),
        new ApiMessageAndVersion(
            new PartitionRecord()
                .setPartitionId(0)
                .setTopicId(Uuid.fromString("lMSSCnh_jyYhQAiAQf1BFA"))
                .setReplicas(List.of(3, 4))
                .setIsr(List.of(3, 4)),
            (short) 2)
    );

    /**
     * Pairs a fresh metrics object with a publisher that writes into it; the try-with-resources
     * block in each test closes the publisher when the test ends.
     */
    static class TestEnv implements AutoCloseable {
        final CellControllerMetrics metrics = new CellControllerMetrics(Optional.empty());
        final CellControllerMetricsPublisher publisher;

        TestEnv() {
            // A one-day update period is far longer than any test here, while testPeriodicPublish
            // passes one microsecond to see repeated publishes.
            this(TimeUnit.DAYS.toNanos(1L));
        }

        TestEnv(long updatePeriodNs) {
            // Passes the same tenant function that recordsToDelta uses, plus the system clock;
            // updatePeriodNs is the only argument that differs between tests.
            this.publisher = new CellControllerMetricsPublisher(
                    metrics,
                    TOPIC_NAME_TO_TENANT,
                    Time.SYSTEM,
                    1,
                    updatePeriodNs
            );
        }

        @Override
        public void close() throws InterruptedException {
            // close declares InterruptedException because publisher.close() does, which is why
            // every test method declares it too.
            publisher.close();
        }
    }

    /**
     * Builds a delta on top of MetadataImage.EMPTY that resolves topic names to tenants with
     * TOPIC_NAME_TO_TENANT; recordsToImage replays the records into it.
     */
    static MetadataDelta recordsToDelta(List<ApiMessageAndVersion> records) {
        MetadataDelta delta = new MetadataDelta.Builder()
                .setImage(MetadataImage.EMPTY)
                .setNameToTenantCallback(TOPIC_NAME_TO_TENANT)
                .build();
        return delta;
    }

    static MetadataImage recordsToImage(List<ApiMessageAndVersion> records) {
        MetadataDelta delta = recordsToDelta(records);
        // Replays in list order, so the order of each test's addAll calls (brokers, cells,
        // tenants, topics) is the order the delta sees.
        records.forEach(record -> {
            delta.replay(record.message(), record.version());
        });
        // Applying with empty provenance turns the replayed delta into the image the tests
        // publish.
        return delta.apply(MetadataProvenance.EMPTY);
    }

    @Test
    public void testPublishWithoutCells() throws InterruptedException {
        try (TestEnv testEnv = new TestEnv()) {
            // An image with no cells must leave the cell metrics uncreated.
            testEnv.publisher.publishImage(0L, MetadataImage.EMPTY);
            assertFalse(testEnv.metrics.cellMetricsCreated());
        }
    }

    @Test
    public void testPeriodicPublish() throws InterruptedException {
        List<ApiMessageAndVersion> records = new ArrayList<>();
        records.addAll(BRROKER_RECORDS);
        records.addAll(CELL_RECORDS);
        // One microsecond is 1000 ns, short enough for many periodic publishes within the wait.
        try (TestEnv testEnv = new TestEnv(TimeUnit.MICROSECONDS.toNanos(1L))) {
            // Goes through onMetadataUpdate instead of publishImage, with a manifest built from
            // empty provenance and 0.
            testEnv.publisher.onMetadataUpdate(
                    recordsToDelta(records),
                    recordsToImage(records),
                    new SnapshotManifest(MetadataProvenance.EMPTY, 0));
            // The condition is strictly greater than 10, so at least 11 publishes are needed;
            // waitForCondition fails the test with the given message if they do not happen in
            // time.
            TestUtils.waitForCondition(() -> {
                return testEnv.publisher.numPublishes() > 10;
            }, "Waiting for 10 publishes.");
            assertTrue(testEnv.metrics.cellMetricsCreated());
        }
    }

    @Test
    public void testPublishWithExcludedAndQuarantinedCells() throws InterruptedException {
        List<ApiMessageAndVersion> records = new ArrayList<>();
        records.addAll(BRROKER_RECORDS);
        // Cell 0 becomes EXCLUDED and cells 1 and 2 QUARANTINED, giving one excluded, two
        // quarantined and no ready cell; broker lists, ids and sizes come from CELL_RECORDS.
        records.add(new ApiMessageAndVersion(
            ((CellRecord) CELL_RECORDS.get(0).message().duplicate())
                .setState(CellState.EXCLUDED.code()),
            (short) 0));
        records.add(new ApiMessageAndVersion(
            ((CellRecord) CELL_RECORDS.get(1).message().duplicate())
                .setState(CellState.QUARANTINED.code()),
            (short) 0));
        records.add(new ApiMessageAndVersion(
            ((CellRecord) CELL_RECORDS.get(2).message().duplicate())
                .setState(CellState.QUARANTINED.code()),
            (short) 0));
        // The migration state is set to PAUSED and is read back below as its code.
        records.add(new ApiMessageAndVersion(
            new CellMigrationRecord().setState(CellMigrationState.PAUSED.code()),
            (short) 0));

        try (TestEnv testEnv = new TestEnv()) {
            testEnv.publisher.publishImage(0L, recordsToImage(records));
            assertTrue(testEnv.metrics.cellMetricsCreated());
            assertEquals(0, testEnv.metrics.readyCellCount());
            assertEquals(1, testEnv.metrics.excludedCellCount());
            assertEquals(2, testEnv.metrics.quarantinedCellCount());
            assertEquals(CellMigrationState.PAUSED.code(), testEnv.metrics.cellMigrationState());
        }
    }

    @Test
    public void testPublishWithStrayBrokers() throws InterruptedException {
        List<ApiMessageAndVersion> records = new ArrayList<>();
        records.addAll(BRROKER_RECORDS);
        // Broker 5 is unfenced but listed in no cell, and the test expects exactly one stray
        // broker.
        records.add(new ApiMessageAndVersion(
            new RegisterBrokerRecord()
                .setBrokerId(5)
                .setIncarnationId(Uuid.fromString("Ao5M5_nX42yOp8-S9WbhcA"))
                .setFenced(false),
            (short) 3));
        records.addAll(CELL_RECORDS);

        try (TestEnv testEnv = new TestEnv()) {
            testEnv.publisher.publishImage(0L, recordsToImage(records));
            assertTrue(testEnv.metrics.cellMetricsCreated());
            assertEquals(1, testEnv.metrics.strayBrokerCount());
            // Of the three cells only cell 0 has all its brokers fenced (0 and 1), and one cell is
            // expected to be not tenant-assignable.
            assertEquals(1, testEnv.metrics.notTenantAssignableCellCount());
            // No CellMigrationRecord is replayed here, and the expected migration state is
            // INACTIVE.
            assertEquals(CellMigrationState.INACTIVE.code(), testEnv.metrics.cellMigrationState());
        }
    }

    @Test
    public void testPublishPerTenantMetrics() throws InterruptedException {
        List<ApiMessageAndVersion> records = new ArrayList<>();
        records.addAll(BRROKER_RECORDS);
        records.addAll(CELL_RECORDS);
        records.addAll(TENANT_RECORDS);
        records.addAll(TOPIC_RECORDS);

        try (TestEnv testEnv = new TestEnv()) {
            testEnv.publisher.publishImage(0L, recordsToImage(records));

            assertTrue(testEnv.metrics.cellMetricsCreated());
            // Cell 0: one tenant (lkc-a), four replicas (two partitions times two replicas), both
            // tenant sets empty, and 2, matching its two brokers.
            assertEquals(new CellControllerMetrics.CellMetrics(1, 4, Set.of(), Set.of(), 2),
                testEnv.metrics.cellMetrics(0)
            );

            // Cell 1: tenants lkc-b and lkc-c; five replicas, two from each lkc-b topic plus
            // lkc-c's replica on broker 3. lkc-c is in the first set because its partition also
            // has a replica on broker 4, outside cell 1.
            assertEquals(new CellControllerMetrics.CellMetrics(2, 5, new HashSet<>(List.of("lkc-c")), Set.of(), 2),
                testEnv.metrics.cellMetrics(1)
            );

            // Cell 2: one tenant (lkc-d, which has no topics) and one replica, lkc-c's on broker
            // 4; lkc-c belongs only to cell 1, and it shows up in this cell's second set.
            assertEquals(new CellControllerMetrics.CellMetrics(1, 1, Set.of(), new HashSet<>(List.of("lkc-c")), 1),
                testEnv.metrics.cellMetrics(2)
            );

            // No cell has id 3, so an empty default CellMetrics is expected.
            assertEquals(new CellControllerMetrics.CellMetrics(),
                testEnv.metrics.cellMetrics(3)
            );
        }
    }

    @Test
    public void testPublishPerTenantMetricsWithMultipleCells() throws InterruptedException {
        List<ApiMessageAndVersion> records = new ArrayList<>();
        records.addAll(BRROKER_RECORDS);
        records.addAll(CELL_RECORDS);
        records.addAll(TENANT_RECORDS_WITH_MULTIPLE_CELLS);
        records.addAll(TOPIC_RECORDS);

        try (TestEnv testEnv = new TestEnv()) {
            testEnv.publisher.publishImage(0L, recordsToImage(records));

            assertTrue(testEnv.metrics.cellMetricsCreated());

            // Cell 0 now counts both lkc-a and lkc-b as tenants, but still four replicas, since
            // all of lkc-b's replicas are on brokers 2 and 3.
            assertEquals(new CellControllerMetrics.CellMetrics(2, 4, new HashSet<>(List.of()), Set.of(), 2),
                testEnv.metrics.cellMetrics(0));

            // Cell 1 holds all four tenants and the same five replicas. Its first set now holds
            // lkc-a, which belongs to cells 0 and 1 but has every replica in cell 0; lkc-c is no
            // longer listed because cell 2 is now also one of its cells.
            assertEquals(new CellControllerMetrics.CellMetrics(4, 5, new HashSet<>(List.of("lkc-a")), Set.of(), 2),
                testEnv.metrics.cellMetrics(1));

            // Cell 2 has tenants lkc-c and lkc-d; lkc-c's replica on broker 4 no longer appears in
            // the second set, since cell 2 is among lkc-c's cells.
            assertEquals(new CellControllerMetrics.CellMetrics(2, 1, Set.of(), Set.of(), 1),
                testEnv.metrics.cellMetrics(2));

            // Cell 3 still does not exist and still gives the default metrics.
            assertEquals(new CellControllerMetrics.CellMetrics(),
                testEnv.metrics.cellMetrics(3));

        }
    }

    @Test
    public void testIncomingTenantMetricsWithMultipleCellsForSinglePartitionTopics() throws InterruptedException {
        List<ApiMessageAndVersion> records = new ArrayList<>();
        records.addAll(BRROKER_RECORDS);
        records.addAll(CELL_RECORDS);
        records.addAll(TENANT_RECORDS_WITH_MULTIPLE_CELLS);
        records.addAll(TOPIC_RECORDS);

        try (TestEnv testEnv = new TestEnv()) {
            // Uses the same records as the previous test and checks only cell 0: two tenants,
            // lkc-a's four replicas and empty sets.
            testEnv.publisher.publishImage(0L, recordsToImage(records));

            assertTrue(testEnv.metrics.cellMetricsCreated());

            assertEquals(new CellControllerMetrics.CellMetrics(2, 4, new HashSet<>(List.of()), Set.of(), 2),
                    testEnv.metrics.cellMetrics(0));
        }
    }

    @Test
    public void testIncomingTenantMetricsWithMultipleCellsForMultiPartitionTopics() throws InterruptedException {
        List<ApiMessageAndVersion> records = new ArrayList<>();
        records.addAll(BRROKER_RECORDS);
        records.addAll(CELL_RECORDS);
        records.addAll(TENANT_RECORDS_WITH_MULTIPLE_CELLS);
        records.addAll(TOPIC_RECORDS);

        try (TestEnv testEnv = new TestEnv()) {
            // Same records again; only cell 1 is checked, expecting four tenants, five replicas
            // and lkc-a in the first set.
            testEnv.publisher.publishImage(0L, recordsToImage(records));

            assertTrue(testEnv.metrics.cellMetricsCreated());

            assertEquals(new CellControllerMetrics.CellMetrics(4, 5, new HashSet<>(List.of("lkc-a")), Set.of(), 2),
                    testEnv.metrics.cellMetrics(1));
        }
    }
}
