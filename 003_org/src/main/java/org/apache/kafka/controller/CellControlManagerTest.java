/*
 * Tests CellControlManager, which tracks cells (sets of brokers), the tenants placed on them,
 * cached per-cell load and a cell migration state, and turns admin requests into metadata records.
 * Each test builds a manager over a shared SnapshotRegistry and one of two FeatureControlManagers
 * that setup sets to different metadata levels. The test then seeds state by calling replay with
 * CellRecord, TenantRecord or CellMigrationRecord values. After that it calls a request or
 * placement method and checks the returned records, error code, value or exception. The tests
 * compare the records that request methods return and replay them only where a test does so
 * explicitly.
 */
package org.apache.kafka.controller;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.apache.kafka.common.Cell;
import org.apache.kafka.common.CellLoad;
import org.apache.kafka.common.CellMigrationState;
import org.apache.kafka.common.CellState;
import org.apache.kafka.common.PartitionPlacementStrategy;
import org.apache.kafka.common.errors.UnsupportedVersionException;
import org.apache.kafka.common.message.AlterCellMigrationResponseData;
import org.apache.kafka.common.message.AlterCellResponseData;
import org.apache.kafka.common.message.AssignBrokersToCellResponseData;
import org.apache.kafka.common.message.CreateCellResponseData;
import org.apache.kafka.common.message.DeleteCellResponseData;
import org.apache.kafka.common.message.DescribeCellMigrationResponseData;
import org.apache.kafka.common.message.DescribeCellsResponseData;
import org.apache.kafka.common.message.UnAssignBrokersFromCellResponseData;
import org.apache.kafka.common.metadata.CellMigrationRecord;
import org.apache.kafka.common.metadata.CellRecord;
import org.apache.kafka.common.metadata.FeatureLevelRecord;
import org.apache.kafka.common.metadata.MetadataRecordType;
import org.apache.kafka.common.metadata.RemoveCellRecord;
import org.apache.kafka.common.metadata.TenantRecord;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AlterCellMigrationRequest;
import org.apache.kafka.common.requests.AlterCellRequest;
import org.apache.kafka.common.requests.ApiError;
import org.apache.kafka.common.requests.AssignBrokersToCellRequest;
import org.apache.kafka.common.requests.CreateCellRequest;
import org.apache.kafka.common.requests.DeleteCellRequest;
import org.apache.kafka.common.requests.DescribeCellMigrationRequest;
import org.apache.kafka.common.requests.DescribeCellsRequest;
import org.apache.kafka.common.requests.UnAssignBrokersFromCellRequest;
import org.apache.kafka.common.utils.MockTime;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.LogContext;
import org.apache.kafka.server.common.ApiMessageAndVersion;
import org.apache.kafka.server.common.MetadataVersion;
import org.apache.kafka.timeline.SnapshotRegistry;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.apache.kafka.common.protocol.Errors.CELL_NOT_FOUND;
import static org.apache.kafka.common.protocol.Errors.INVALID_REQUEST;
import static org.apache.kafka.controller.CellControlManager.getCellIdsFromTenantRecord;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * JUnit builds a new instance of this class for each test method by default. Every test therefore
 * starts with its own SnapshotRegistry, feature controllers and Random seeded at 0, and state
 * replayed in one test does not reach another.
 */
class CellControlManagerTest {
    LogContext logContext = new LogContext();
    /**
     * Both feature controllers and every CellControlManager a test builds are handed this one
     * registry.
     */
    SnapshotRegistry snapshotRegistry = new SnapshotRegistry(new LogContext());
    /**
     * Managers built on this controller get the latest production level from setup. They handle
     * the cell requests and return results with error codes instead of throwing
     * UnsupportedVersionException.
     */
    FeatureControlManager featureControl = new FeatureControlManager.Builder().
        setSnapshotRegistry(snapshotRegistry).
        setQuorumFeatures(new QuorumFeatures(0,
            QuorumFeatures.defaultSupportedFeatureMap(true),
            List.of(0))).
        build();

    /**
     * Built exactly like featureControl; only the level that setup replays into it, IBP_3_3_IV3,
     * differs. Managers built on it throw UnsupportedVersionException for create, alter, delete,
     * assign and unassign requests and report implicit cell creation as disabled.
     */
    FeatureControlManager legacyFeatureControl = new FeatureControlManager.Builder().
        setSnapshotRegistry(snapshotRegistry).
        setQuorumFeatures(new QuorumFeatures(0,
            QuorumFeatures.defaultSupportedFeatureMap(true),
            List.of(0))).
        build();

    /**
     * The fixed seed 0 means any random choice made through this generator repeats on every run,
     * which keeps the exact cell orders asserted in the placement tests repeatable.
     */
    Random random = new Random(0);

    /**
     * Runs before each test and sets the metadata-version feature level on both feature
     * controllers. Because the two are otherwise identical, a test picks the behavior it wants by
     * choosing which controller it passes to the manager.
     */
    @BeforeEach
    void setup() {
        // The latest production level, under which the cell request paths below run instead of
        // throwing.
        featureControl.replay(new FeatureLevelRecord()
            .setName("confluent.metadata.version")
            .setFeatureLevel(MetadataVersion.LATEST_PRODUCTION.confluentFeatureLevel()));

        // The older IBP_3_3_IV3 level; the version-gate tests and the legacy case of
        // testImplicitCellCreationEnabled rely on it.
        legacyFeatureControl.replay(new FeatureLevelRecord()
            .setName("confluent.metadata.version")
            .setFeatureLevel(MetadataVersion.IBP_3_3_IV3.confluentFeatureLevel()));
    }

    /**
     * Checks createCellForBroker with default size 2, min 2 and max 3. The method returns the id
     * of the cell the broker lands in, or -1 when it places the broker nowhere, and passes any
     * CellRecord it emits to the consumer. Here the emitted records are only collected and are
     * never replayed into the manager.
     */
    @Test
    void testCreateCellForBroker() {
        short defaultCellSize = 2;
        short defaultCellMinSize = 2;
        short defaultCellMaxSize = 3;
        // After random come the default cell size, default min size and default max size. The
        // boolean turns implicit cell creation on, as testImplicitCellCreationEnabled shows. Every
        // test passes the trailing -1 unchanged.
        CellControlManager control = new CellControlManager(logContext, Time.SYSTEM, snapshotRegistry, featureControl, random,
                defaultCellSize, defaultCellMinSize, defaultCellMaxSize, true, -1);
        List<ApiMessageAndVersion> records = new ArrayList<>();
        // Shape of the first record expected: cell 0, READY, with min and max taken from the
        // constructor defaults and only broker 0 listed.
        CellRecord cellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize(defaultCellMinSize)
                .setMaxSize(defaultCellMaxSize)
                .setBrokers(List.of(0));

        // Brokers 0 and 1 land in cell 0 and broker 2 opens cell 1. That gives two brokers per
        // cell, matching the default size of 2.
        assertEquals(0, control.createCellForBroker(0, records::add));
        assertEquals(0, control.createCellForBroker(1, records::add));
        assertEquals(1, control.createCellForBroker(2, records::add));

        // Each record lists only the broker just placed: cell 0 with [0], cell 0 again with [1],
        // then cell 1 with [2]. The second and third records are built from duplicate() so that
        // cellRecord itself keeps broker list [0] for the first expected entry.
        List<ApiMessageAndVersion> expectedRecords = List.of(
                new ApiMessageAndVersion(cellRecord, MetadataRecordType.CELL_RECORD.highestSupportedVersion()),
                new ApiMessageAndVersion(cellRecord.duplicate().setBrokers(List.of(1)), MetadataRecordType.CELL_RECORD.highestSupportedVersion()),
                new ApiMessageAndVersion(cellRecord.duplicate().setCellId(1).setBrokers(List.of(2)), MetadataRecordType.CELL_RECORD.highestSupportedVersion()));
        assertEquals(expectedRecords, records);

        // Replaying cell 0 with brokers 3, 4 and 5 brings it to its max size of 3.
        control.replay(cellRecord.setBrokers(List.of(3, 4, 5)));
        List<ApiMessageAndVersion> newRecords = new ArrayList<>();
        // With the only cell full, broker 0 is not placed: -1 comes back and the consumer receives
        // nothing.
        assertEquals(-1, control.createCellForBroker(0, newRecords::add));
        // No new cell was created
        assertEquals(new ArrayList<ApiMessageAndVersion>(), newRecords);
    }

    /**
     * Cell 0 is replayed already full, with three brokers against a max of 3, before any call.
     */
    @Test
    void testCreateCellsForBrokerAtMaxCellSize() {
        short defaultCellSize = 2;
        short defaultCellMinSize = 2;
        short defaultCellMaxSize = 3;
        CellControlManager control = new CellControlManager(logContext, Time.SYSTEM, snapshotRegistry, featureControl, random,
                defaultCellSize, defaultCellMinSize, defaultCellMaxSize, true, -1);

        CellRecord cellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize(defaultCellMinSize)
                .setMaxSize(defaultCellMaxSize)
                .setBrokers(List.of(5, 6, 7));
        control.replay(cellRecord);

        List<ApiMessageAndVersion> records = new ArrayList<>();
        // A broker outside the full cell gets -1 and no record, so nothing opens a second cell
        // here.
        assertEquals(-1, control.createCellForBroker(0, records::add));
        // No new cell was created
        assertEquals(0, records.size());
        // Nothing happened because each of these brokers are already present in the max sized cell
        assertEquals(0, control.createCellForBroker(5, records::add));
        // Calls for brokers that are already members return the id of their cell. Repeating them
        // emits no record, which the final size check confirms across all three calls.
        assertEquals(0, control.createCellForBroker(6, records::add));
        assertEquals(0, control.createCellForBroker(7, records::add));
        assertEquals(0, records.size());
    }

    /**
     * sortedCells lists cells by ascending id whatever order they were replayed in. An empty
     * manager gives an empty list rather than null.
     */
    @Test
    void testSortedCells() {
        short defaultCellSize = 2;
        short defaultCellMinSize = 2;
        short defaultCellMaxSize = 3;
        CellControlManager control = new CellControlManager(logContext, Time.SYSTEM, snapshotRegistry, featureControl, random,
                defaultCellSize, defaultCellMinSize, defaultCellMaxSize, true, -1);

        assertEquals(new ArrayList<>(), control.sortedCells());

        CellRecord createCellRecord = new CellRecord()
                .setState(CellState.READY.code())
                .setMinSize((short) 2)
                .setMaxSize((short) 3);

        // One record object is replayed six times with a new id each time, in the order 3, 1, 2,
        // 5, 4, 0. Only sorting can turn that into 0 through 5.
        control.replay(createCellRecord.setCellId(3));
        control.replay(createCellRecord.setCellId(1));
        control.replay(createCellRecord.setCellId(2));
        control.replay(createCellRecord.setCellId(5));
        control.replay(createCellRecord.setCellId(4));
        control.replay(createCellRecord.setCellId(0));

        // Expect cells to be sorted cell id
        List<Cell> expectedCells = IntStream.range(0, 6).mapToObj(cellId ->
                new Cell(cellId, new HashSet<>(), CellState.READY, (short) 2, (short) 3)
        ).collect(Collectors.toList());
        // No brokers were set on the records, so each expected Cell has an empty broker set and
        // the min and max of 2 and 3 from the record.
        assertEquals(expectedCells, control.sortedCells());
    }

    /**
     * getCell returns Optional.empty() for an id that was never replayed. After replay it returns
     * a Cell built from the record's id, state, min and max, with an empty broker set because the
     * record lists none.
     */
    @Test
    void testGetCell() {
        short defaultCellSize = 2;
        short defaultCellMinSize = 2;
        short defaultCellMaxSize = 3;
        CellControlManager control = new CellControlManager(logContext, Time.SYSTEM, snapshotRegistry, featureControl, random,
                defaultCellSize, defaultCellMinSize, defaultCellMaxSize, true, -1);

        assertEquals(Optional.empty(), control.getCell(0));

        CellRecord createCellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 2)
                .setMaxSize((short) 3);

        control.replay(createCellRecord);

        Cell expectedCell = new Cell(0, new HashSet<>(), CellState.READY, (short) 2, (short) 3);
        assertEquals(Optional.of(expectedCell), control.getCell(0));
    }

    /**
     * getBrokerCellId returns -1 for a broker that belongs to no cell. After cell 0 is replayed
     * with brokers 0 and 1, both brokers map to 0.
     */
    @Test
    void testGetBrokerCellId() {
        short defaultCellSize = 2;
        short defaultCellMinSize = 2;
        short defaultCellMaxSize = 3;
        CellControlManager control = new CellControlManager(logContext, Time.SYSTEM, snapshotRegistry, featureControl, random,
                defaultCellSize, defaultCellMinSize, defaultCellMaxSize, true, -1);

        assertEquals(-1, control.getBrokerCellId(0));

        CellRecord createCellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 2)
                .setMaxSize((short) 3)
                .setBrokers(List.of(0, 1));

        control.replay(createCellRecord);

        assertEquals(0, control.getBrokerCellId(0));
        assertEquals(0, control.getBrokerCellId(1));
    }

    /**
     * computeUsableCells takes a broker id set and two ints. Here the last int is 1 and each call
     * returns a single cell.
     */
    @Test
    void testComputeUsableCell() {
        // MockTime with no auto-tick and the clock at 1000 ms. The loads cached below are stamped
        // 1000 too, so the clock and the cache time agree.
        Time time = new MockTime(0, 1000, 0);
        CellControlManager control = new CellControlManager(logContext, time, snapshotRegistry, featureControl, random,
                (short) 2, (short) 2, (short) 3, true, -1);

        // Zero cells currently exist.
        assertEquals(List.of(), control.computeUsableCells(new HashSet<>(List.of(0, 1, 2)), 1, 1));

        // Create some healthy cells each with two brokers.
        CellRecord createCellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 2)
                .setMaxSize((short) 3);

        // The record object is reused, and each call changes its id and brokers. This gives cells
        // 0 {0,1}, 1 {2,3} and 2 {4,5}, all READY with min 2 and max 3 and no tenants.
        control.replay(createCellRecord.setBrokers(List.of(0, 1)));
        control.replay(createCellRecord.setCellId(1).setBrokers(List.of(2, 3)));
        control.replay(createCellRecord.setCellId(2).setBrokers(List.of(4, 5)));

        // Expect to only pick cell with fewest existing tenants if number of tenants is equal.
        assertEquals(List.of(new Cell(0, new HashSet<>(List.of(0, 1)), CellState.READY, (short) 2, (short) 3)),
                control.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), 1, 1));
        // A second call with identical arguments returns a different cell, so the choice depends
        // on more than the arguments.
        assertEquals(List.of(new Cell(1, new HashSet<>(List.of(2, 3)), CellState.READY, (short) 2, (short) 3)),
                control.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), 1, 1));
        assertEquals(List.of(new Cell(2, new HashSet<>(List.of(4, 5)), CellState.READY, (short) 2, (short) 3)),
                control.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), 1, 1));
        // The fourth identical call comes back to cell 0 after 0, 1 and 2. No tenant record is
        // replayed between the calls, yet the pick rotates through the three equal cells.
        assertEquals(List.of(new Cell(0, new HashSet<>(List.of(0, 1)), CellState.READY, (short) 2, (short) 3)),
                control.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), 1, 1));

        // With load data in the cache, cell 1 is picked every time
        Set<CellLoad> cellLoads = new HashSet<>(List.of(
                new CellLoad(0, 0.5),
                new CellLoad(1, 0.1),
                new CellLoad(2, 0.1)));
        // Cell 0 is given load 0.5 and cells 1 and 2 load 0.1 each, stamped 1000.
        control.fullUpdateCellLoadCache(cellLoads, 1000);

        // Once loads are cached, cell 1 is returned on each of three calls. The heavier cell 0 is
        // skipped, and the tie between cells 1 and 2 goes to cell 1 every time instead of
        // rotating.
        assertEquals(List.of(new Cell(1, new HashSet<>(List.of(2, 3)), CellState.READY, (short) 2, (short) 3)),
                control.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), 1, 1));
        assertEquals(List.of(new Cell(1, new HashSet<>(List.of(2, 3)), CellState.READY, (short) 2, (short) 3)),
                control.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), 1, 1));
        assertEquals(List.of(new Cell(1, new HashSet<>(List.of(2, 3)), CellState.READY, (short) 2, (short) 3)),
                control.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), 1, 1));
    }

    /**
     * Same cells as above, but the last argument is 2 and each call returns two distinct cells.
     * Across calls the picks follow one running order: [0,1], [2,0], [1,2], [0,1], and then a
     * one-cell call gets 2, the next in line.
     */
    @Test
    void testComputeUsableCellsWithStripedTenants() {
        Time time = new MockTime(0, 1000, 0);
        CellControlManager control = new CellControlManager(logContext, time, snapshotRegistry, featureControl, random,
                (short) 2, (short) 2, (short) 3, true, -1);

        // Zero cells currently exist.
        assertEquals(List.of(), control.computeUsableCells(new HashSet<>(List.of(0, 1, 2)), 1, 2));

        // Create some healthy cells each with two brokers.
        CellRecord createCellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 2)
                .setMaxSize((short) 3);

        // Three READY cells of two brokers each, built by reusing one record object.
        control.replay(createCellRecord.setBrokers(List.of(0, 1)));
        control.replay(createCellRecord.setCellId(1).setBrokers(List.of(2, 3)));
        control.replay(createCellRecord.setCellId(2).setBrokers(List.of(4, 5)));

        // Expect to only pick cell with fewest existing tenants if number of tenants is equal.
        assertEquals(List.of(new Cell(0, new HashSet<>(List.of(0, 1)), CellState.READY, (short) 2, (short) 3),
                        new Cell(1, new HashSet<>(List.of(2, 3)), CellState.READY, (short) 2, (short) 3)),
                control.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), 1, 2));
        // The second pair starts at cell 2, where the first pair stopped, and wraps around to 0.
        assertEquals(List.of(new Cell(2, new HashSet<>(List.of(4, 5)), CellState.READY, (short) 2, (short) 3),
                        new Cell(0, new HashSet<>(List.of(0, 1)), CellState.READY, (short) 2, (short) 3)),
                control.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), 1, 2));
        // The third pair continues with 1 and 2, so three calls have handed out each cell exactly
        // twice.
        assertEquals(List.of(new Cell(1, new HashSet<>(List.of(2, 3)), CellState.READY, (short) 2, (short) 3),
                        new Cell(2, new HashSet<>(List.of(4, 5)), CellState.READY, (short) 2, (short) 3)),
                control.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), 1, 2));
        assertEquals(List.of(new Cell(0, new HashSet<>(List.of(0, 1)), CellState.READY, (short) 2, (short) 3),
                        new Cell(1, new HashSet<>(List.of(2, 3)), CellState.READY, (short) 2, (short) 3)),
                control.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), 1, 2));
        // Asking for one cell continues the same order: after the pair 0, 1 comes 2.
        assertEquals(List.of(new Cell(2, new HashSet<>(List.of(4, 5)), CellState.READY, (short) 2, (short) 3)),
                control.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), 1, 1));

        // With load data in the cache, the two less loaded cells are picked.
        Set<CellLoad> cellLoads = new HashSet<>(List.of(
                new CellLoad(0, 0.5),
                new CellLoad(1, 0.1),
                new CellLoad(2, 0.1)));
        // Same loads as in the previous test: 0.5 for cell 0 and 0.1 for cells 1 and 2.
        control.fullUpdateCellLoadCache(cellLoads, 1000);

        // The pair is the two cells at 0.1, in id order 1 then 2, and the heavier cell 0 is left
        // out.
        assertEquals(List.of(new Cell(1, new HashSet<>(List.of(2, 3)), CellState.READY, (short) 2, (short) 3),
                        new Cell(2, new HashSet<>(List.of(4, 5)), CellState.READY, (short) 2, (short) 3)),
                control.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), 1, 2));
    }

    /**
     * Cell 0 has one broker and the lowest load, 0.0. Cell 1 has five brokers and load 0.1. With 5
     * as the second argument, all 100 calls put cell 1 first, so the emptier but smaller cell 0 is
     * never chosen first.
     */
    @Test
    void testComputeUsableCellBrokerCountConsideration() {
        int runs = 100;
        long currTime = 1000;
        // Both clock values start at currTime, the same time passed to fullUpdateCellLoadCache
        // below, so the cached loads carry the current time.
        Time time = new MockTime(0, currTime, currTime);
        CellControlManager control = new CellControlManager(logContext, time, snapshotRegistry, featureControl, random,
                (short) 2, (short) 2, (short) 3, true, -1);

        // Create the cell with 1 broker
        control.replay(new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 1)
                .setMaxSize((short) 1)
                .setBrokers(List.of(0))
        );
        // Create the cell with 5 brokers
        control.replay(new CellRecord()
                .setCellId(1)
                .setState(CellState.READY.code())
                .setMinSize((short) 5)
                .setMaxSize((short) 5)
                .setBrokers(List.of(1, 2, 3, 4, 5))
        );
        // Only these two loads are cached, one entry per existing cell.
        Set<CellLoad> cellLoads = new HashSet<>(List.of(
                new CellLoad(0, 0.0),
                new CellLoad(1, 0.1)
        ));
        control.fullUpdateCellLoadCache(cellLoads, currTime);

        // Counts how often each cell is picked first, indexed by cell id.
        List<AtomicInteger> cellsChosen = List.of(new AtomicInteger(), new AtomicInteger());

        // Each run counts only the first returned cell. cellId() indexes the counter list, so an
        // id other than 0 or 1 would throw IndexOutOfBoundsException.
        for (int i = 0; i < runs; i++) {
            // Third argument 1 asks for one cell per call; the broker set covers every broker of
            // both cells.
            List<Cell> chosenCells = control.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), 5, 1);
            cellsChosen.get(chosenCells.get(0).cellId()).getAndIncrement();
        }
        // We expect the cell that has 5 brokers to be chosen every time.
        double firstChosenRatio = (double) cellsChosen.get(0).get() / runs;
        double secondChosenRatio = (double) cellsChosen.get(1).get() / runs;
        // The ratios are compared exactly: cell 0 must never come first, and cell 1 must come
        // first in all 100 runs.
        assertTrue(firstChosenRatio == 0.0);
        assertTrue(secondChosenRatio == 1.0);
    }

    /**
     * At the IBP_3_3_IV3 level, createCell throws UnsupportedVersionException instead of returning
     * a result with an error code.
     */
    @Test
    void testCreateCellOldVersion() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                legacyFeatureControl, random, (short) 2, (short) 2, (short) 3, true, -1);

        // The request is otherwise valid: a new id with state READY, which the current-level test
        // accepts.
        CreateCellRequest createRequest = new CreateCellRequest.Builder()
                .setCellId(0)
                .setState(CellState.READY)
                .build();

        assertThrows(UnsupportedVersionException.class, () -> control.createCell(createRequest));
    }

    /**
     * Cell 0 was never replayed. At the old level alterCell still throws the version exception,
     * where the current-level test returns CELL_NOT_FOUND for a missing cell.
     */
    @Test
    void testAlterCellOldVersion() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                legacyFeatureControl, random, (short) 2, (short) 2, (short) 3, true, -1);

        AlterCellRequest alterRequest = new AlterCellRequest.Builder()
                .setCellId(0)
                .setState(CellState.READY)
                .build();

        assertThrows(UnsupportedVersionException.class, () -> control.alterCell(alterRequest, new HashSet<>()));
    }

    /**
     * Deleting a cell that was never created still throws UnsupportedVersionException at the old
     * level.
     */
    @Test
    void testDeleteCellOldVersion() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                legacyFeatureControl, random, (short) 2, (short) 2, (short) 3, true, -1);

        DeleteCellRequest deleteRequest = new DeleteCellRequest.Builder()
                .setCellId(0)
                .build();

        assertThrows(UnsupportedVersionException.class, () -> control.deleteCell(deleteRequest));
    }

    /**
     * Assigning brokers to missing cell 0 throws at the old level, where
     * testAssignBrokersToCellRequest gets CELL_NOT_FOUND at the current level.
     */
    @Test
    void testAssignBrokersToCellOldVersion() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                legacyFeatureControl, random, (short) 2, (short) 2, (short) 3, true, -1);

        AssignBrokersToCellRequest assignRequest = new AssignBrokersToCellRequest.Builder()
                .setCellId(0)
                .setBrokers(List.of(0, 1))
                .build();

        assertThrows(UnsupportedVersionException.class,
            () -> control.assignBrokersToCell(assignRequest, new HashSet<>()));
    }

    /**
     * The unassign request names only brokers, not a cell, and at the old level it throws before
     * any broker is looked up.
     */
    @Test
    void testUnassignBrokersFromCellOldVersion() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                legacyFeatureControl, random, (short) 2, (short) 2, (short) 3, true, -1);

        UnAssignBrokersFromCellRequest unassignRequest = new UnAssignBrokersFromCellRequest.Builder()
                .setBrokers(List.of(0, 1))
                .build();

        assertThrows(UnsupportedVersionException.class,
            () -> control.unassignBrokersFromCell(unassignRequest, new HashSet<>()));
    }

    /**
     * describeCells with an empty cell id list describes every cell. Each call here returns an
     * empty record list. The second argument is a broker id set; in this test only cell 0, whose
     * brokers all appear in that set, is marked open for tenant assignment.
     */
    @Test
    void testDescribeCellsRequest() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 2, (short) 2, (short) 3, true, -1);

        DescribeCellsRequest request = new DescribeCellsRequest.Builder()
                .setCellId(new ArrayList<>())
                .build();

        // No cells exist yet, and only the empty record list is checked, not the response.
        ControllerResult<DescribeCellsResponseData> controllerResult =
            control.describeCells(request, new HashSet<>(List.of(0, 1, 2, 3, 4, 5)));
        assertEquals(new ArrayList<>(), controllerResult.records());

        // Create a new cell with 3 brokers.
        CellRecord cellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 3)
                .setMaxSize((short) 3)
                .setBrokers(List.of(0, 1, 2));

        // Cell 0 holds brokers 0, 1 and 2 with min and max 3.
        control.replay(cellRecord);
        controllerResult =
            control.describeCells(request, new HashSet<>(List.of(0, 1, 2, 3, 4, 5)));
        assertEquals(new ArrayList<>(), controllerResult.records());

        // Create another cell, and expect it to be included in the response since we have created no constraints on cells
        control.replay(cellRecord.setCellId(1).setBrokers(List.of(3, 4, 5)));
        request = new DescribeCellsRequest.Builder()
               .setCellId(new ArrayList<>())
               .build();
        // This broker set leaves out broker 5, which belongs to cell 1.
        controllerResult = control.describeCells(request, new HashSet<>(List.of(0, 1, 2, 3, 4)));
        assertEquals(new ArrayList<>(), controllerResult.records());

        // Cells come back in id order. Cell 1 leaves openForTenantAssignment at its default false,
        // while cell 0, whose brokers 0, 1 and 2 are all in the passed set, has it set to true.
        DescribeCellsResponseData expectedResponse = new DescribeCellsResponseData()
               .setCellsEnabled(true)
               .setCells(List.of(
                       new DescribeCellsResponseData.Cell()
                               .setCellId(0)
                               .setState(CellState.READY.code())
                               .setBrokers(List.of(0, 1, 2))
                               .setOpenForTenantAssignment(true),
                       new DescribeCellsResponseData.Cell()
                               .setCellId(1)
                               .setState(CellState.READY.code())
                               .setBrokers(List.of(3, 4, 5))));
        assertEquals(expectedResponse, controllerResult.response());

        // Create a new request for cell 1 only. Only cell 1 should be returned
        DescribeCellsRequest secondRequest = new DescribeCellsRequest.Builder()
                .setCellId(List.of(1))
                .build();
        // A request naming only cell 1 returns only cell 1, again without the open flag. The
        // broker set {0,1,2} passed here covers none of its brokers.
        ControllerResult<DescribeCellsResponseData> secondControllerResult =
            control.describeCells(secondRequest, new HashSet<>(List.of(0, 1, 2)));
        assertEquals(new ArrayList<>(), secondControllerResult.records());

        DescribeCellsResponseData secondExpectedResponse = new DescribeCellsResponseData()
                        .setCellsEnabled(true)
                        .setCells(List.of(
                                new DescribeCellsResponseData.Cell()
                                        .setCellId(1)
                                        .setState(CellState.READY.code())
                                        .setBrokers(List.of(3, 4, 5))));
        assertEquals(secondExpectedResponse, secondControllerResult.response());
    }

    /**
     * With migration INITIATED, describeCells adds a placeholder cell with id -1 holding every
     * passed broker that no real cell lists. With INACTIVE, the placeholder is dropped. The
     * records returned by alterCellMigration are compared but never replayed, yet each following
     * describeCells reflects the new state.
     */
    @Test
    void testCellMigrationEnabledDescribeCellsRequest() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 2, (short) 2, (short) 3, true, -1);

        DescribeCellsRequest request = new DescribeCellsRequest.Builder()
                .setCellId(new ArrayList<>())
                .build();

        ControllerResult<DescribeCellsResponseData> controllerResult =
            control.describeCells(request, new HashSet<>(List.of(0, 1, 2, 3, 4, 5)));
        // Before migration starts and with no cells, only the empty record list is checked.
        assertEquals(new ArrayList<>(), controllerResult.records());

        // Enable CellMigrationState here INITIATED
        ControllerResult<AlterCellMigrationResponseData> controllerAlterMigrationStateResult =
            control.alterCellMigration(new AlterCellMigrationRequest.Builder()
                    .setState(CellMigrationState.INITIATED)
                    .build());

        // The alter call emits one CellMigrationRecord carrying the requested state at the type's
        // highest supported version, with error code NONE.
        CellMigrationRecord cellMigrationRecord = new CellMigrationRecord().setState(CellMigrationState.INITIATED.code());
        List<ApiMessageAndVersion> expectedRecords = List.of(new ApiMessageAndVersion(cellMigrationRecord,
                MetadataRecordType.CELL_MIGRATION_RECORD.highestSupportedVersion()));
        assertEquals(expectedRecords, controllerAlterMigrationStateResult.records());
        assertEquals(ApiError.NONE.error().code(), controllerAlterMigrationStateResult.response().errorCode());


        // The request is rebuilt with an empty id list, so every cell, the placeholder included,
        // is described.
        request = new DescribeCellsRequest.Builder()
                .setCellId(new ArrayList<>())
                .build();

        controllerResult =
            control.describeCells(request, new HashSet<>(List.of(0, 1, 2, 3, 4, 5)));
        assertEquals(new ArrayList<>(), controllerResult.records());

        // With no real cells, all six passed brokers sit in the -1 cell, which is READY and open
        // for tenant assignment.
        DescribeCellsResponseData expectedResponse = new DescribeCellsResponseData()
                .setCellsEnabled(true)
                .setCells(List.of(
                        new DescribeCellsResponseData.Cell()
                                .setCellId(-1)
                                .setState(CellState.READY.code())
                                .setBrokers(List.of(0, 1, 2, 3, 4, 5))
                                .setOpenForTenantAssignment(true)));
        assertEquals(expectedResponse, controllerResult.response());

        // Create a new cell. The remaining brokers stay in the dummy cell with id -1.
        CellRecord cellRecord = new CellRecord()
               .setCellId(0)
               .setState(CellState.READY.code())
               .setMinSize((short) 3)
               .setMaxSize((short) 3)
               .setBrokers(List.of(0, 1, 2));
        // The same record shape as in the previous test, replayed as cell 0 with brokers 0, 1 and
        // 2.
        control.replay(cellRecord);

        controllerResult =
            control.describeCells(request, new HashSet<>(List.of(0, 1, 2, 3, 4, 5)));
        assertEquals(new ArrayList<>(), controllerResult.records());
        // The real cell is listed before the -1 cell, which now holds only 3, 4 and 5, and both
        // are open.
        expectedResponse = new DescribeCellsResponseData()
                .setCellsEnabled(true)
                .setCells(List.of(
                        new DescribeCellsResponseData.Cell()
                                .setCellId(0)
                                .setState(CellState.READY.code())
                                .setBrokers(List.of(0, 1, 2))
                                .setOpenForTenantAssignment(true),
                        new DescribeCellsResponseData.Cell()
                                .setCellId(-1)
                                .setState(CellState.READY.code())
                                .setBrokers(List.of(3, 4, 5))
                                .setOpenForTenantAssignment(true)));
        assertEquals(expectedResponse, controllerResult.response());

        // Disabling Cell Migration - here it inactive
        controllerAlterMigrationStateResult =
            control.alterCellMigration(new AlterCellMigrationRequest.Builder()
                    .setState(CellMigrationState.INACTIVE)
                    .build());

        // Moving to INACTIVE emits its own record with the INACTIVE code and also succeeds.
        cellMigrationRecord = new CellMigrationRecord().setState(CellMigrationState.INACTIVE.code());
        expectedRecords = List.of(new ApiMessageAndVersion(cellMigrationRecord,
                MetadataRecordType.CELL_MIGRATION_RECORD.highestSupportedVersion()));
        assertEquals(expectedRecords, controllerAlterMigrationStateResult.records());
        assertEquals(ApiError.NONE.error().code(), controllerAlterMigrationStateResult.response().errorCode());

        // Now only the actual cell 0 is returned.
        // The dummy cell is not sent back.
        controllerResult =
            control.describeCells(request, new HashSet<>(List.of(0, 1, 2, 3, 4, 5)));
        assertEquals(new ArrayList<>(), controllerResult.records());
        expectedResponse = new DescribeCellsResponseData()
                .setCellsEnabled(true)
                .setCells(List.of(
                        new DescribeCellsResponseData.Cell()
                                .setCellId(0)
                                .setState(CellState.READY.code())
                                .setBrokers(List.of(0, 1, 2))
                                .setOpenForTenantAssignment(true)));
        // Cell 0 is unchanged and still open. Brokers 3, 4 and 5 now appear nowhere in the
        // response.
        assertEquals(expectedResponse, controllerResult.response());

        // Enabling Cell Migration again - here it is INITIATED
        controllerAlterMigrationStateResult =
            control.alterCellMigration(new AlterCellMigrationRequest.Builder()
                    .setState(CellMigrationState.INITIATED)
                    .build());

        cellMigrationRecord = new CellMigrationRecord().setState(CellMigrationState.INITIATED.code());
        expectedRecords = List.of(new ApiMessageAndVersion(cellMigrationRecord,
                MetadataRecordType.CELL_MIGRATION_RECORD.highestSupportedVersion()));
        // Going from INACTIVE back to INITIATED is accepted, unlike PAUSED from INACTIVE in
        // testAlterCellMigrationRequest.
        assertEquals(expectedRecords, controllerAlterMigrationStateResult.records());
        assertEquals(ApiError.NONE.error().code(), controllerAlterMigrationStateResult.response().errorCode());
        // Now return 2 cells - the actual cell and the dummy cell
        // holding the remaining brokers.
        expectedResponse = new DescribeCellsResponseData()
          .setCellsEnabled(true)
          .setCells(List.of(
                  new DescribeCellsResponseData.Cell()
                          .setCellId(0)
                          .setState(CellState.READY.code())
                          .setBrokers(List.of(0, 1, 2))
                          .setOpenForTenantAssignment(true),
                  new DescribeCellsResponseData.Cell()
                          .setCellId(-1)
                          .setState(CellState.READY.code())
                          .setBrokers(List.of(3, 4, 5))
                          .setOpenForTenantAssignment(true)));
        // This reuses the request built earlier with the same broker set. The answer matches the
        // one before INACTIVE, so switching the state back brings back the placeholder.
        controllerResult = control.describeCells(request, new HashSet<>(List.of(0, 1, 2, 3, 4, 5)));
        assertEquals(new ArrayList<>(), controllerResult.records());
        assertEquals(expectedResponse, controllerResult.response());

        // Replay cell 1, which replaces the dummy cell in the output
        control.replay(cellRecord.setCellId(1).setBrokers(List.of(3, 4, 5)));
        request = new DescribeCellsRequest.Builder()
               .setCellId(new ArrayList<>())
               .build();
        // With the set {0..4} and cell 1 covering 3, 4 and 5, no passed broker is left outside a
        // real cell. No -1 entry appears even though migration is still INITIATED.
        controllerResult = control.describeCells(request, new HashSet<>(List.of(0, 1, 2, 3, 4)));
        assertEquals(new ArrayList<>(), controllerResult.records());
        // Cell 1 again lacks the open flag; broker 5 of cell 1 is not in the passed set.
        expectedResponse = new DescribeCellsResponseData()
          .setCellsEnabled(true)
          .setCells(List.of(
                  new DescribeCellsResponseData.Cell()
                          .setCellId(0)
                          .setState(CellState.READY.code())
                          .setBrokers(List.of(0, 1, 2))
                          .setOpenForTenantAssignment(true),
                  new DescribeCellsResponseData.Cell()
                          .setCellId(1)
                          .setState(CellState.READY.code())
                          .setBrokers(List.of(3, 4, 5))));
        assertEquals(expectedResponse, controllerResult.response());

        // Create a new request for cell 1 only. Only cell 1 should be returned
        DescribeCellsRequest secondRequest = new DescribeCellsRequest.Builder()
               .setCellId(List.of(1))
               .build();
        // A request for cell 1 alone returns only that real cell, with no placeholder added.
        ControllerResult<DescribeCellsResponseData> secondControllerResult =
            control.describeCells(secondRequest, new HashSet<>(List.of(0, 1, 2)));
        assertEquals(new ArrayList<>(), secondControllerResult.records());

        DescribeCellsResponseData secondExpectedResponse = new DescribeCellsResponseData()
                   .setCellsEnabled(true)
                   .setCells(List.of(
                           new DescribeCellsResponseData.Cell()
                                   .setCellId(1)
                                   .setState(CellState.READY.code())
                                   .setBrokers(List.of(3, 4, 5))));
        assertEquals(secondExpectedResponse, secondControllerResult.response());
    }

    /**
     * createCell rejects a duplicate id and an UNKNOWN state with INVALID_REQUEST and no records.
     * A valid create for a new id emits one CellRecord with no brokers. Because the request sets
     * only id and state, the record takes the manager's default min and max.
     */
    @Test
    void testCreateCellRequest() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 2, (short) 2, (short) 3, true, -1);

        // Create cell 0 with a set of 3 brokers
        CellRecord cellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 3)
                .setMaxSize((short) 3)
                .setBrokers(List.of(0, 1, 2));
        // Cell 0 exists before the first request, so creating id 0 again is the duplicate case.
        control.replay(cellRecord);

        // Attempt to create cell 0 again.
        CreateCellRequest request = new CreateCellRequest.Builder()
               .setCellId(0)
               .setState(CellState.READY)
               .build();
        ControllerResult<CreateCellResponseData> controllerResult = control.createCell(request);
        assertEquals(new ArrayList<>(), controllerResult.records());
        assertEquals(INVALID_REQUEST.code(), controllerResult.response().errorCode());

        // Sending a cell with an unknown state is invalid
        request = new CreateCellRequest.Builder()
               .setCellId(1)
               .setState(CellState.UNKNOWN)
               .build();
        // Id 1 is free here; the UNKNOWN state alone causes the rejection.
        controllerResult = control.createCell(request);
        assertEquals(new ArrayList<>(), controllerResult.records());
        assertEquals(INVALID_REQUEST.code(), controllerResult.response().errorCode());

        // Min 2 and max 3 come from the constructor arguments (2, 2, 3), not from cell 0's 3 and
        // 3.
        CellRecord expectedRecord = new CellRecord()
                .setCellId(1)
                .setState(CellState.READY.code())
                .setMinSize((short) 2)
                .setMaxSize((short) 3)
                .setBrokers(new ArrayList<>());
        List<ApiMessageAndVersion> expectedRecords = List.of(
                new ApiMessageAndVersion(expectedRecord, MetadataRecordType.CELL_RECORD.highestSupportedVersion()));

        request = new CreateCellRequest.Builder()
               .setCellId(1)
               .setState(CellState.READY)
               .build();
        // The accepted create is only checked; its record is not replayed.
        controllerResult = control.createCell(request);
        assertEquals(expectedRecords, controllerResult.records());
        assertEquals(ApiError.NONE.error().code(), controllerResult.response().errorCode());
    }

    /**
     * With implicit creation on, unregisterBroker emits a new CellRecord for the broker's cell
     * without that broker, keeping id, state, min and max. Cell 0 then lists 1 and 2, below its
     * min of 3, and the record is still emitted.
     */
    @Test
    void testUnregisterBrokerWithImplicitCellCreation() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 2, (short) 2, (short) 3, true, -1);

        // Create a cell with broker 0, 1 and 2 and unregister broker 0.
        CellRecord cellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 3)
                .setMaxSize((short) 3)
                .setBrokers(List.of(0, 1, 2));
        control.replay(cellRecord);

        ArrayList<ApiMessageAndVersion> actualRecords = new ArrayList<>();
        // The broker's id is the only input; the method finds its cell from replayed state.
        control.unregisterBroker(0, actualRecords::add);

        ArrayList<ApiMessageAndVersion> expectedRecords = new ArrayList<>();
        // The expected record is at version 0, while the request paths in this class are checked
        // against CELL_RECORD.highestSupportedVersion().
        expectedRecords.add(new ApiMessageAndVersion(
                new CellRecord()
                        .setCellId(0)
                        .setState(CellState.READY.code())
                        .setMinSize((short) 3)
                        .setMaxSize((short) 3)
                        .setBrokers(List.of(1, 2)),
                (short) 0));
        assertEquals(expectedRecords, actualRecords);
    }

    /**
     * Same check with broker ids 10001, 20002 and 30003. Removing 20002 leaves [10001, 30003] in
     * their original order.
     */
    @Test
    void testUnregisterBrokerWithFreightId() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 2, (short) 2, (short) 3, true, -1);

        // Create a cell with large broker ids and unregister one of them.
        CellRecord cellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 3)
                .setMaxSize((short) 3)
                .setBrokers(List.of(10001, 20002, 30003));
        control.replay(cellRecord);

        ArrayList<ApiMessageAndVersion> actualRecords = new ArrayList<>();
        control.unregisterBroker(20002, actualRecords::add);

        ArrayList<ApiMessageAndVersion> expectedRecords = new ArrayList<>();
        expectedRecords.add(new ApiMessageAndVersion(
                new CellRecord()
                        .setCellId(0)
                        .setState(CellState.READY.code())
                        .setMinSize((short) 3)
                        .setMaxSize((short) 3)
                        .setBrokers(List.of(10001, 30003)),
                (short) 0));
        assertEquals(expectedRecords, actualRecords);
    }

    /**
     * The false flag turns implicit creation off. unregisterBroker then emits nothing for a broker
     * that a replayed cell still lists.
     */
    @Test
    void testUnregisterBrokerWithoutImplicitCellCreation() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 2, (short) 2, (short) 3, false, -1);

        // Create a cell with broker 0, 1 and 2 and unregister broker 0.
        CellRecord cellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 3)
                .setMaxSize((short) 3)
                .setBrokers(List.of(0, 1, 2));
        control.replay(cellRecord);

        ArrayList<ApiMessageAndVersion> actualRecords = new ArrayList<>();
        control.unregisterBroker(0, actualRecords::add);

        assertTrue(actualRecords.isEmpty());
    }

    /**
     * alterCell returns CELL_NOT_FOUND for missing cell 1 and INVALID_REQUEST for an UNKNOWN
     * state, and neither emits records. Moving cell 0 to QUARANTINED emits a full CellRecord that
     * repeats its brokers, min and max and changes only the state.
     */
    @Test
    void testAlterCellRequest() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 2, (short) 2, (short) 3, true, -1);

        // Create a cell with broker 0, 1 and 2.
        CellRecord cellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 3)
                .setMaxSize((short) 3)
                .setBrokers(List.of(0, 1, 2));
        control.replay(cellRecord);

        // The broker set is {0,1,2}, the members of cell 0; the lookup of cell 1 fails first.
        ControllerResult<AlterCellResponseData> controllerResult =
            control.alterCell(new AlterCellRequest.Builder().setCellId(1).setState(CellState.READY).build(),
                    new HashSet<>(List.of(0, 1, 2)));
        assertEquals(new ArrayList<>(), controllerResult.records());
        assertEquals(CELL_NOT_FOUND.code(), controllerResult.response().errorCode());

        // Sending a cell with an unknown state is invalid
        controllerResult =
            control.alterCell(new AlterCellRequest.Builder().setCellId(0).setState(CellState.UNKNOWN).build(),
                    new HashSet<>(List.of(0, 1, 2)));
        assertEquals(new ArrayList<>(), controllerResult.records());
        assertEquals(INVALID_REQUEST.code(), controllerResult.response().errorCode());

        CellRecord expectedRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.QUARANTINED.code())
                .setMinSize((short) 3)
                .setMaxSize((short) 3)
                .setBrokers(List.of(0, 1, 2));
        List<ApiMessageAndVersion> expectedRecords = List.of(
                new ApiMessageAndVersion(expectedRecord, MetadataRecordType.CELL_RECORD.highestSupportedVersion()));

        // The accepted change is at version CELL_RECORD.highestSupportedVersion() with error code
        // NONE.
        controllerResult = control.alterCell(
                new AlterCellRequest.Builder().setCellId(0).setState(CellState.QUARANTINED).build(),
                new HashSet<>(List.of(0, 1, 2)));
        assertEquals(expectedRecords, controllerResult.records());
        assertEquals(ApiError.NONE.error().code(), controllerResult.response().errorCode());
    }

    /**
     * The manager defaults here are 3, 3 and 6. assignBrokersToCell returns CELL_NOT_FOUND for
     * missing cell 1. Adding 3, 4, 5 and 6 to cell 0 would make seven brokers against a max of 6,
     * and INVALID_REQUEST comes back. Adding 3, 4 and 5 makes six, exactly the max, and is
     * accepted.
     */
    @Test
    void testAssignBrokersToCellRequest() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 3, (short) 3, (short) 6, true, -1);

        // Create a cell with broker 0, 1 and 2.
        CellRecord cellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 3)
                .setMaxSize((short) 6)
                .setBrokers(List.of(0, 1, 2));
        control.replay(cellRecord);

        // Brokers 3, 4 and 5 are in the passed set, so only the unknown cell id fails this call.
        ControllerResult<AssignBrokersToCellResponseData> controllerResult =
            control.assignBrokersToCell(new AssignBrokersToCellRequest.Builder()
                    .setCellId(1)
                    .setBrokers(List.of(3, 4, 5))
                    .build(),
                    new HashSet<>(List.of(0, 1, 2, 3, 4, 5)));
        assertEquals(new ArrayList<>(), controllerResult.records());
        assertEquals(CELL_NOT_FOUND.code(), controllerResult.response().errorCode());

        // Sending more than expected number of brokers
        controllerResult =
            control.assignBrokersToCell(new AssignBrokersToCellRequest.Builder()
                    .setCellId(0)
                    .setBrokers(List.of(3, 4, 5, 6))
                    .build(),
                    new HashSet<>(List.of(0, 1, 2, 3, 4, 5, 6)));
        assertEquals(new ArrayList<>(), controllerResult.records());
        assertEquals(INVALID_REQUEST.code(), controllerResult.response().errorCode());

        CellRecord expectedRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 3)
                .setMaxSize((short) 6)
                .setBrokers(List.of(0, 1, 2, 3, 4, 5));
        List<ApiMessageAndVersion> expectedRecords = List.of(
                new ApiMessageAndVersion(expectedRecord, MetadataRecordType.CELL_RECORD.highestSupportedVersion()));

        // The emitted record lists the old brokers first, then the new ones: 0 through 5.
        controllerResult =
            control.assignBrokersToCell(new AssignBrokersToCellRequest.Builder()
                    .setCellId(0)
                    .setBrokers(List.of(3, 4, 5))
                    .build(),
                    new HashSet<>(List.of(0, 1, 2, 3, 4, 5, 6)));
        assertEquals(expectedRecords, controllerResult.records());
        assertEquals(ApiError.NONE.error().code(), controllerResult.response().errorCode());
    }

    /**
     * Brokers 3, 4 and 5, currently in cell 1, are moved to cell 0 in one request. Two records
     * come out in this order: cell 0 with 0 through 5 first, then cell 1 with an empty list. Cell
     * 1 ends below its min of 3 with no tenant on it, and the move is accepted.
     */
    @Test
    void testAssignBrokersToCellRequestByUnassigningFromAnotherCell() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 3, (short) 3, (short) 6, true, -1);

        // Create two cells.
        CellRecord cellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 3)
                .setMaxSize((short) 6)
                .setBrokers(List.of(0, 1, 2));
        control.replay(cellRecord);
        // The same record object is reused for cell 1 after cell 0 is replayed.
        control.replay(cellRecord.setCellId(1).setBrokers(List.of(3, 4, 5)));

        CellRecord expectedCell0Record = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 3)
                .setMaxSize((short) 6)
                .setBrokers(List.of(0, 1, 2, 3, 4, 5));
        CellRecord expectedCell1Record = new CellRecord()
                .setCellId(1)
                .setState(CellState.READY.code())
                .setMinSize((short) 3)
                .setMaxSize((short) 6)
                .setBrokers(List.of());
        List<ApiMessageAndVersion> expectedRecords = List.of(
                new ApiMessageAndVersion(expectedCell0Record, MetadataRecordType.CELL_RECORD.highestSupportedVersion()),
                new ApiMessageAndVersion(expectedCell1Record, MetadataRecordType.CELL_RECORD.highestSupportedVersion()));

        // One request moves brokers between cells, and the result carries both records.
        ControllerResult<AssignBrokersToCellResponseData> controllerResult =
            control.assignBrokersToCell(new AssignBrokersToCellRequest.Builder()
                    .setCellId(0)
                    .setBrokers(List.of(3, 4, 5))
                    .build(),
                    new HashSet<>(List.of(0, 1, 2, 3, 4, 5, 6)));
        assertEquals(expectedRecords, controllerResult.records());
        assertEquals(ApiError.NONE.error().code(), controllerResult.response().errorCode());
    }

    /**
     * Cell 0 (brokers 0, 1 and 2, min 2) holds tenant lkc-abcd through a TenantRecord replayed
     * straight into the cell manager. Moving brokers 0 and 1 to empty cell 1 would leave cell 0
     * with one broker, under both its own min of 2 and the manager default min of 3. The request
     * is rejected with no records.
     */
    @Test
    void testAssignBrokersToCellRequestWithTenant() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 3, (short) 3, (short) 6, true, -1);

        // Create a cell with broker 0, 1 and 2.
        CellRecord cellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 2)
                .setMaxSize((short) 6)
                .setBrokers(List.of(0, 1, 2));
        control.replay(cellRecord);
        CellRecord secondCellRecord = new CellRecord()
                .setCellId(1)
                .setState(CellState.READY.code())
                .setMinSize((short) 1)
                .setMaxSize((short) 6);
        // Cell 1 has min 1 and no brokers, so it can take them.
        control.replay(secondCellRecord);

        control.replay(new TenantRecord().setTenantId("lkc-abcd").setCellId(0));

        ControllerResult<AssignBrokersToCellResponseData> controllerResult =
            control.assignBrokersToCell(new AssignBrokersToCellRequest.Builder()
                    .setCellId(1)
                    .setBrokers(List.of(0, 1))
                    .build(),
                    new HashSet<>(List.of(0, 1, 2)));
        assertEquals(new ArrayList<>(), controllerResult.records());
        assertEquals(INVALID_REQUEST.code(), controllerResult.response().errorCode());
    }

    /**
     * Defaults here are 4, 4 and 6. Cell 0 has four brokers, its own min of 2 and a tenant. Moving
     * broker 3 would leave three brokers, still at least the cell's min of 2 but under the manager
     * default min of 4, and the request is rejected. The passed broker set {0,1,2} also leaves out
     * broker 3.
     */
    @Test
    void testAssignBrokersToCellRequestWithTenantBelowMinSize() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 4, (short) 4, (short) 6, true, -1);

        // Create a cell with broker 0, 1, 2 and 3.
        CellRecord cellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 2)
                .setMaxSize((short) 6)
                .setBrokers(List.of(0, 1, 2, 3));
        control.replay(cellRecord);
        CellRecord secondCellRecord = new CellRecord()
                .setCellId(1)
                .setState(CellState.READY.code())
                .setMinSize((short) 1)
                .setMaxSize((short) 6);
        control.replay(secondCellRecord);

        // The tenant is tied to cell 0 by setCellId, the single-id form.
        control.replay(new TenantRecord().setTenantId("lkc-abcd").setCellId(0));

        ControllerResult<AssignBrokersToCellResponseData> controllerResult =
            control.assignBrokersToCell(new AssignBrokersToCellRequest.Builder()
                    .setCellId(1)
                    .setBrokers(List.of(3))
                    .build(),
                    new HashSet<>(List.of(0, 1, 2)));
        assertEquals(new ArrayList<>(), controllerResult.records());
        assertEquals(INVALID_REQUEST.code(), controllerResult.response().errorCode());
    }

    /**
     * Unassign needs no cell id. Brokers 3, 4 and 5 belong to no cell, so the call returns NONE
     * with no records. Taking 0, 1 and 2 out of cell 0, which has no tenants, gives one record
     * with an empty broker list, accepted despite the min of 3.
     */
    @Test
    void testUnassignBrokersFromCellRequest() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 3, (short) 3, (short) 6, true, -1);

        CellRecord cellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 3)
                .setMaxSize((short) 6)
                .setBrokers(List.of(0, 1, 2));
        control.replay(cellRecord);

        // An empty passed broker set is accepted when none of the named brokers is in a cell.
        ControllerResult<UnAssignBrokersFromCellResponseData> controllerResult =
            control.unassignBrokersFromCell(new UnAssignBrokersFromCellRequest.Builder()
                    .setBrokers(List.of(3, 4, 5))
                    .build(),
                    new HashSet<>());
        assertEquals(new ArrayList<>(), controllerResult.records());
        assertEquals(ApiError.NONE.error().code(), controllerResult.response().errorCode());

        CellRecord expectedRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 3)
                .setMaxSize((short) 6)
                .setBrokers(new ArrayList<>());
        List<ApiMessageAndVersion> expectedRecords = List.of(
                new ApiMessageAndVersion(expectedRecord, MetadataRecordType.CELL_RECORD.highestSupportedVersion()));

        controllerResult =
            control.unassignBrokersFromCell(new UnAssignBrokersFromCellRequest.Builder()
                    .setBrokers(List.of(0, 1, 2))
                    .build(),
                    new HashSet<>(List.of(0, 1, 2)));
        assertEquals(expectedRecords, controllerResult.records());
        assertEquals(ApiError.NONE.error().code(), controllerResult.response().errorCode());
    }

    /**
     * Cell 0 holds six brokers, has min 3 and carries a tenant set through setCellIds. Of the four
     * unassign calls, only the last succeeds: it leaves 0, 1 and 2 and passes {0,1,2}. In each
     * rejected call, at least one broker left in the cell is missing from the passed set, and the
     * rejection emits nothing.
     */
    @Test
    void testUnassignBrokersFromCellRequestWithTenant() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 3, (short) 3, (short) 6, true, -1);

        CellRecord cellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 3)
                .setMaxSize((short) 6)
                .setBrokers(List.of(0, 1, 2, 3, 4, 5));
        control.replay(cellRecord);

        control.replay(new TenantRecord().setTenantId("lkc-abcd").setCellIds(List.of(0)));

        // This call leaves 3, 4 and 5, none of which is in {0, 1}.
        ControllerResult<UnAssignBrokersFromCellResponseData> controllerResult =
            control.unassignBrokersFromCell(new UnAssignBrokersFromCellRequest.Builder()
                    .setBrokers(List.of(0, 1, 2))
                    .build(),
                    new HashSet<>(List.of(0, 1)));
        assertEquals(new ArrayList<>(), controllerResult.records());
        assertEquals(INVALID_REQUEST.code(), controllerResult.response().errorCode());

        // This call leaves 0, 1, 2 and 5; broker 5 is outside the passed set.
        controllerResult =
            control.unassignBrokersFromCell(new UnAssignBrokersFromCellRequest.Builder()
                    .setBrokers(List.of(3, 4))
                    .build(),
                    new HashSet<>(List.of(0, 1, 2)));
        assertEquals(new ArrayList<>(), controllerResult.records());
        assertEquals(INVALID_REQUEST.code(), controllerResult.response().errorCode());

        // This call leaves 0, 1 and 5; broker 5 is outside the passed set.
        controllerResult =
            control.unassignBrokersFromCell(new UnAssignBrokersFromCellRequest.Builder()
                    .setBrokers(List.of(2, 3, 4))
                    .build(),
                    new HashSet<>(List.of(0, 1, 2)));
        assertEquals(new ArrayList<>(), controllerResult.records());
        assertEquals(INVALID_REQUEST.code(), controllerResult.response().errorCode());

        CellRecord expectedRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 3)
                .setMaxSize((short) 6)
                .setBrokers(List.of(0, 1, 2));
        List<ApiMessageAndVersion> expectedRecords = List.of(
                new ApiMessageAndVersion(expectedRecord, MetadataRecordType.CELL_RECORD.highestSupportedVersion()));

        // This call leaves exactly 0, 1 and 2, equal to both the passed set and the cell's min of
        // 3.
        controllerResult =
            control.unassignBrokersFromCell(new UnAssignBrokersFromCellRequest.Builder()
                    .setBrokers(List.of(3, 4, 5))
                    .build(),
                    new HashSet<>(List.of(0, 1, 2)));
        assertEquals(expectedRecords, controllerResult.records());
        assertEquals(ApiError.NONE.error().code(), controllerResult.response().errorCode());
    }

    /**
     * An empty cell with no tenant is deleted with one RemoveCellRecord that carries only its id,
     * at that type's highest supported version.
     */
    @Test
    void testDeleteCellRequest() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 3, (short) 3, (short) 6, true, -1);

        CellRecord cellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 3)
                .setMaxSize((short) 6);
        control.replay(cellRecord);

        RemoveCellRecord expectedRecord = new RemoveCellRecord().setCellId(0);
        List<ApiMessageAndVersion> expectedRecords = List.of(
                new ApiMessageAndVersion(expectedRecord, MetadataRecordType.REMOVE_CELL_RECORD.highestSupportedVersion()));

        ControllerResult<DeleteCellResponseData> controllerResult =
            control.deleteCell(new DeleteCellRequest.Builder().setCellId(0).build());
        assertEquals(expectedRecords, controllerResult.records());
        assertEquals(ApiError.NONE.error().code(), controllerResult.response().errorCode());
    }

    /**
     * A cell that still lists brokers cannot be deleted: the result is INVALID_REQUEST with no
     * records.
     */
    @Test
    void testDeleteCellRequestWithBrokers() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 3, (short) 3, (short) 6, true, -1);

        CellRecord cellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 3)
                .setMaxSize((short) 6)
                .setBrokers(List.of(0, 1, 2));
        control.replay(cellRecord);

        ControllerResult<DeleteCellResponseData> controllerResult =
            control.deleteCell(new DeleteCellRequest.Builder().setCellId(0).build());
        assertEquals(new ArrayList<>(), controllerResult.records());
        assertEquals(INVALID_REQUEST.code(), controllerResult.response().errorCode());
    }

    /**
     * tenantControl is built on this same control. Replaying the tenant into tenantControl is
     * enough for control.deleteCell to refuse the empty cell 0, which testDeleteCellRequest
     * deletes when no tenant exists. Only the error code is checked.
     */
    @Test
    void testDeleteCellRequestWithTenants() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 3, (short) 3, (short) 6, true, -1);
        // The strategy and the two trailing shorts are passed as they stand; this test only needs
        // the tenant replay.
        TenantControlManager tenantControl = new TenantControlManager(logContext, featureControl, control,
                PartitionPlacementStrategy.TENANT_IN_CELL, (short) 3, (short) 1);
        CellRecord cellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 3)
                .setMaxSize((short) 6);
        control.replay(cellRecord);

        String tenantId = "tenant-abcd";

        tenantControl.replay(new TenantRecord().setTenantId(tenantId).setCellIds(List.of(0)));

        ControllerResult<DeleteCellResponseData> controllerResult =
            control.deleteCell(new DeleteCellRequest.Builder().setCellId(0).build());
        assertEquals(INVALID_REQUEST.code(), controllerResult.response().errorCode());
    }

    /**
     * The tenant lists cells 0, 1 and 2, but only cell 0 was replayed.
     */
    @Test
    void testDeleteCellRequestWithTenantsInMultipleCells() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 3, (short) 3, (short) 6, true, -1);
        TenantControlManager tenantControl = new TenantControlManager(logContext, featureControl, control,
                PartitionPlacementStrategy.TENANT_IN_CELL, (short) 3, (short) 1);
        CellRecord cellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 3)
                .setMaxSize((short) 6);
        control.replay(cellRecord);

        String tenantId = "tenant-abcd";

        // Replayed through tenantControl, as in the previous test.
        tenantControl.replay(new TenantRecord().setTenantId(tenantId).setCellIds(List.of(0, 1, 2)));

        // Deleting any of the 3 cells will fail even though only cell 0 exists
        ControllerResult<DeleteCellResponseData> controllerResult =
            control.deleteCell(new DeleteCellRequest.Builder().setCellId(0).build());
        assertEquals(INVALID_REQUEST.code(), controllerResult.response().errorCode());
        ControllerResult<DeleteCellResponseData> controllerResult2 =
            control.deleteCell(new DeleteCellRequest.Builder().setCellId(1).build());
        // For cell 1, which was never created, the error is still INVALID_REQUEST rather than
        // CELL_NOT_FOUND.
        assertEquals(INVALID_REQUEST.code(), controllerResult2.response().errorCode());
        ControllerResult<DeleteCellResponseData> controllerResult3 =
            control.deleteCell(new DeleteCellRequest.Builder().setCellId(2).build());
        assertEquals(INVALID_REQUEST.code(), controllerResult3.response().errorCode());
    }

    /**
     * Walks the migration state through INITIATED, PAUSED and INACTIVE; each step succeeds and
     * emits one CellMigrationRecord with the requested state. PAUSED from INACTIVE is refused with
     * INVALID_REQUEST. describeCellMigration reports the state as CellMigrationState.toString().
     */
    @Test
    void testAlterCellMigrationRequest() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 2, (short) 2, (short) 3, true, -1);

        CellRecord cellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 6)
                .setMaxSize((short) 6)
                .setBrokers(List.of(0, 1, 2, 3, 4, 5));
        control.replay(cellRecord);

        // Start a valid Migration
        CellMigrationRecord expectedRecord = new CellMigrationRecord().setState(CellMigrationState.INITIATED.code());
        List<ApiMessageAndVersion> expectedRecords = List.of(
                new ApiMessageAndVersion(expectedRecord, MetadataRecordType.CELL_MIGRATION_RECORD.highestSupportedVersion()));

        // Enable CellMigration
        ControllerResult<AlterCellMigrationResponseData> controllerAlterResult =
            control.alterCellMigration(new AlterCellMigrationRequest.Builder().setState(CellMigrationState.INITIATED).build());
        assertEquals(expectedRecords, controllerAlterResult.records());
        assertEquals(ApiError.NONE.error().code(), controllerAlterResult.response().errorCode());

        // Pause Migration
        expectedRecord = new CellMigrationRecord().setState(CellMigrationState.PAUSED.code());
        expectedRecords = List.of(
                new ApiMessageAndVersion(expectedRecord, MetadataRecordType.CELL_MIGRATION_RECORD.highestSupportedVersion()));

        // PAUSED is accepted here because migration was INITIATED just before.
        controllerAlterResult =
            control.alterCellMigration(new AlterCellMigrationRequest.Builder().setState(CellMigrationState.PAUSED).build());
        assertEquals(expectedRecords, controllerAlterResult.records());
        assertEquals(ApiError.NONE.error().code(), controllerAlterResult.response().errorCode());


        // Disable Migration
        expectedRecord = new CellMigrationRecord().setState(CellMigrationState.INACTIVE.code());
        expectedRecords = List.of(
                new ApiMessageAndVersion(expectedRecord, MetadataRecordType.CELL_MIGRATION_RECORD.highestSupportedVersion()));

        controllerAlterResult =
            control.alterCellMigration(new AlterCellMigrationRequest.Builder().setState(CellMigrationState.INACTIVE).build());
        assertEquals(expectedRecords, controllerAlterResult.records());

        // Ensure Migration cannot be paused if not already started
        controllerAlterResult =
            control.alterCellMigration(new AlterCellMigrationRequest.Builder().setState(CellMigrationState.PAUSED).build());
        // After INACTIVE, PAUSED is refused; only the error code is checked.
        assertEquals(Errors.INVALID_REQUEST.code(), controllerAlterResult.response().errorCode());

        // Check response through DescribeCellMigrationRequest
        DescribeCellMigrationRequest request = new DescribeCellMigrationRequest.Builder().build();
        ControllerResult<DescribeCellMigrationResponseData> controllerDescribeResult =
            control.describeCellMigration(request);
        DescribeCellMigrationResponseData expectedResponse = new DescribeCellMigrationResponseData()
                        .setCellMigrationState(CellMigrationState.INACTIVE.toString());
        // The refused PAUSED left the state at INACTIVE.
        assertEquals(expectedResponse, controllerDescribeResult.response());

        // Test replay for valid Cell migration records
        CellMigrationRecord cellMigrationRecord = new CellMigrationRecord().setState(CellMigrationState.INITIATED.code());
        // Replay sets the state from the record directly, and the next describe shows INITIATED.
        control.replay(cellMigrationRecord);
        request = new DescribeCellMigrationRequest.Builder().build();
        controllerDescribeResult =
            control.describeCellMigration(request);
        expectedResponse = new DescribeCellMigrationResponseData()
                        .setCellMigrationState(CellMigrationState.INITIATED.toString());
        assertEquals(expectedResponse, controllerDescribeResult.response());

        cellMigrationRecord = new CellMigrationRecord().setState(CellMigrationState.INACTIVE.code());
        // Replaying INACTIVE moves the state back, and describe again returns INACTIVE.
        control.replay(cellMigrationRecord);
        request = new DescribeCellMigrationRequest.Builder().build();
        controllerDescribeResult =
            control.describeCellMigration(request);
        expectedResponse = new DescribeCellMigrationResponseData()
                        .setCellMigrationState(CellMigrationState.INACTIVE.toString());
        assertEquals(expectedResponse, controllerDescribeResult.response());
    }

    /**
     * replay rejects a migration record whose state byte is -1 with IllegalArgumentException.
     */
    @Test
    void testInvalidCellMigrationRecordReplay() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 2, (short) 2, (short) 3, true, -1);

        CellMigrationRecord cellMigrationRecord = new CellMigrationRecord().setState((byte) -1);
        assertThrows(IllegalArgumentException.class, () -> control.replay(cellMigrationRecord));

    }

    /**
     * Before any migration call the reported state is INACTIVE. After alterCellMigration to
     * INITIATED, whose record is checked but not replayed, describe reports INITIATED. The same
     * request object serves both describe calls.
     */
    @Test
    void testDescribeCellMigrationRequest() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 2, (short) 2, (short) 3, true, -1);

        CellRecord cellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 3)
                .setMaxSize((short) 6)
                .setBrokers(List.of(0, 1, 2, 3, 4, 5));
        control.replay(cellRecord);


        // Check response through DescribeCellMigrationRequest when cell migration not started
        DescribeCellMigrationRequest request = new DescribeCellMigrationRequest.Builder().build();
        ControllerResult<DescribeCellMigrationResponseData> controllerDescribeResult =
            control.describeCellMigration(request);
        DescribeCellMigrationResponseData expectedResponse = new DescribeCellMigrationResponseData()
                        .setCellMigrationState(CellMigrationState.INACTIVE.toString());
        assertEquals(expectedResponse, controllerDescribeResult.response());


        // Initiate Cell Migration
        CellMigrationRecord expectedRecord = new CellMigrationRecord().setState(CellMigrationState.INITIATED.code());
        List<ApiMessageAndVersion> expectedRecords = List.of(
                new ApiMessageAndVersion(expectedRecord, MetadataRecordType.CELL_MIGRATION_RECORD.highestSupportedVersion()));

        ControllerResult<AlterCellMigrationResponseData> controllerAlterResult =
            control.alterCellMigration(new AlterCellMigrationRequest.Builder().setState(CellMigrationState.INITIATED).build());
        assertEquals(expectedRecords, controllerAlterResult.records());
        assertEquals(ApiError.NONE.error().code(), controllerAlterResult.response().errorCode());

        // Check response through DescribeCellMigrationRequest when cell migration initiated
        controllerDescribeResult =
            control.describeCellMigration(request);
        expectedResponse = new DescribeCellMigrationResponseData()
                        .setCellMigrationState(CellMigrationState.INITIATED.toString());
        assertEquals(expectedResponse, controllerDescribeResult.response());


    }

    /**
     * isCellMigrationEnabled is false while the state is INACTIVE and true once alterCellMigration
     * moves it to INITIATED. The describe calls confirm the state at each step.
     */
    @Test
    void testCellMigrationEnabled() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 2, (short) 2, (short) 3, true, -1);

        CellRecord cellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 3)
                .setMaxSize((short) 6)
                .setBrokers(List.of(0, 1, 2, 3, 4, 5));
        control.replay(cellRecord);

        // Check response through DescribeCellMigrationRequest when cell migration not started
        DescribeCellMigrationRequest request = new DescribeCellMigrationRequest.Builder().build();
        ControllerResult<DescribeCellMigrationResponseData> controllerDescribeResult =
            control.describeCellMigration(request);
        DescribeCellMigrationResponseData expectedResponse = new DescribeCellMigrationResponseData()
                .setCellMigrationState(CellMigrationState.INACTIVE.toString());
        assertEquals(expectedResponse, controllerDescribeResult.response());

        // Check CellMigrationEnabled still returns false as state is INACTIVE
        assertFalse(control.isCellMigrationEnabled());

        // Initiate Cell Migration
        CellMigrationRecord expectedRecord = new CellMigrationRecord().setState(CellMigrationState.INITIATED.code());
        List<ApiMessageAndVersion> expectedRecords = List.of(
                new ApiMessageAndVersion(expectedRecord, MetadataRecordType.CELL_MIGRATION_RECORD.highestSupportedVersion()));

        ControllerResult<AlterCellMigrationResponseData> controllerAlterResult =
            control.alterCellMigration(new AlterCellMigrationRequest.Builder().setState(CellMigrationState.INITIATED).build());
        assertEquals(expectedRecords, controllerAlterResult.records());
        assertEquals(ApiError.NONE.error().code(), controllerAlterResult.response().errorCode());

        // Check response through DescribeCellMigrationRequest when cell migration initiated
        controllerDescribeResult =
            control.describeCellMigration(request);
        expectedResponse = new DescribeCellMigrationResponseData()
                        .setCellMigrationState(CellMigrationState.INITIATED.toString());
        assertEquals(expectedResponse, controllerDescribeResult.response());

        // Check CellMigrationEnabled returns True as cell migration should be enabled if it has started
        assertTrue(control.isCellMigrationEnabled());
    }

    /**
     * Implicit creation is reported enabled only when the flag is true and the feature level is
     * current. The false flag disables it, and the IBP_3_3_IV3 controller disables it even with
     * the flag true.
     */
    @Test
    void testImplicitCellCreationEnabled() {
        CellControlManager control = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 3, (short) 3, (short) 6, true, -1);
        assertTrue(control.isImplicitCellCreationEnabled());

        CellControlManager disabledControl = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 3, (short) 3, (short) 6, false, -1);
        assertFalse(disabledControl.isImplicitCellCreationEnabled());

        CellControlManager legacyControl = new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                legacyFeatureControl, random, (short) 3, (short) 3, (short) 6, true, -1);
        assertFalse(legacyControl.isImplicitCellCreationEnabled());
    }

    /**
     * The three shorts are default size, min size and max size. Each of (0,0,3) with zero sizes,
     * (1,2,3) with the default below the min, and (3,3,2) with the max below the default throws a
     * RuntimeException. (3,3,4) is accepted.
     */
    @Test
    void testCellControlManagerConstructor() {
        assertThrows(RuntimeException.class, () -> new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 0, (short) 0, (short) 3, true, -1));
        assertThrows(RuntimeException.class, () -> new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 1, (short) 2, (short) 3, true, -1));
        assertThrows(RuntimeException.class, () -> new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 3, (short) 3, (short) 2, true, -1));
        // A valid configuration does not throw.
        new CellControlManager(logContext, new MockTime(), snapshotRegistry,
                featureControl, random, (short) 3, (short) 3, (short) 4, true, -1);
    }

    /**
     * getCellIdsFromTenantRecord reads a record built with setCellId as a one-element list, [1],
     * and one built with setCellIds as that list in the same order, [1, 2]. Each == compares an
     * Integer with an int literal, so the Integer is unboxed and values are compared.
     */
    @Test
    void testGetCellIdsFromTenantRecord() {
        TenantRecord record =  new TenantRecord().setTenantId("lkc-abc").setCellId(1);
        List<Integer> cellIdList = getCellIdsFromTenantRecord(record);
        assertTrue(cellIdList.size() == 1);
        assertTrue(cellIdList.get(0) == 1);

        TenantRecord recordWithListOfCells =  new TenantRecord().setTenantId("lkc-abc").setCellIds(List.of(1, 2));
        List<Integer> cellIdList2 = getCellIdsFromTenantRecord(recordWithListOfCells);
        assertTrue(cellIdList2.size() == 2);
        assertTrue(cellIdList2.get(0) == 1);
        assertTrue(cellIdList2.get(1) == 2);
    }
}
