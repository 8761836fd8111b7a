/*
 * Unit tests pin down the observable behaviour of CellAssignor's cell selection, its validation
 * checks and its placement-strategy rules. The selection tests build three two-broker cells and
 * call computeUsableCells repeatedly on one assignor. They also feed it load figures through
 * fullUpdateCellLoadCache, so each assertion depends on the calls made before it in the same
 * method. The validation tests hand checkCellMetadata, confirmInitialCellStateValid and
 * checkBrokerAssignment crafted values and expect an exception or no throw. The strategy tests
 * vary the principal type, the healthcheck tenant flag, the topic name and the requested strategy.
 */
package org.apache.kafka.metadata.placement;

import io.confluent.kafka.multitenant.MultiTenantPrincipal;
import io.confluent.kafka.multitenant.TenantMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.common.Cell;
import org.apache.kafka.common.CellLoad;
import org.apache.kafka.common.errors.InvalidRequestException;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.MockTime;
import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

import static org.apache.kafka.common.CellState.READY;
import static org.apache.kafka.common.CellState.UNKNOWN;
import static org.apache.kafka.common.PartitionPlacementStrategy.CLUSTER_WIDE;
import static org.apache.kafka.common.PartitionPlacementStrategy.PARTITION_IN_CELL;
import static org.apache.kafka.common.PartitionPlacementStrategy.TENANT_IN_CELL;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * These tests rely on JUnit's default per-method lifecycle: each test gets a fresh instance, and
 * with it a fresh Random seeded with 0.
 */
class CellAssignorTest {
    /**
     * The fixed seed makes any random choice inside CellAssignor repeat from run to run; every
     * assignor below receives this same generator.
     */
    Random random = new Random(0);

    @Test
    void testComputeUsableCell() {
        // The mock clock starts at 1000 ms and does not auto-advance (first argument 0), so the
        // timestamp 1000 passed to fullUpdateCellLoadCache later matches the clock's current time.
        Time time = new MockTime(0, 1000, 0);
        // One assignor is reused for every call below, and its state carries from call to call,
        // which is what makes the expected cells rotate.
        CellAssignor cellAssignor = new CellAssignor(random, time);
        // minSize and maxSize are only passed to the Cell constructor; each cell holds two
        // brokers, which is inside the 2..3 range.
        short minSize = 2;
        short maxSize = 3;

        // Three READY cells over disjoint broker pairs: cell 0 = {0,1}, cell 1 = {2,3}, cell 2 =
        // {4,5}.
        List<Cell> cells = List.of(
                new Cell(0, new HashSet<>(List.of(0, 1)), READY, minSize, maxSize),
                new Cell(1, new HashSet<>(List.of(2, 3)), READY, minSize, maxSize),
                new Cell(2, new HashSet<>(List.of(4, 5)), READY, minSize, maxSize)
        );

        // An empty cell list yields an empty result even though brokers are usable. This call also
        // leaves the rotation alone, since the next call still starts at cell 0.
        Assertions.assertEquals(
                List.of(),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2)), new ArrayList<>(), 1, 1)
        );

        // With no load data, successive one-cell calls expect cells 0, 1, 2 and then 0 again, so
        // the choice follows the cell list in order and wraps after the last cell.
        Assertions.assertEquals(
                List.of(new Cell(0, new HashSet<>(List.of(0, 1)), READY, minSize, maxSize)),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), cells, 1, 1)
        );

        Assertions.assertEquals(
                List.of(new Cell(1, new HashSet<>(List.of(2, 3)), READY, minSize, maxSize)),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), cells, 1, 1)
        );

        Assertions.assertEquals(
                List.of(new Cell(2, new HashSet<>(List.of(4, 5)), READY, minSize, maxSize)),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), cells, 1, 1)
        );

        Assertions.assertEquals(
                List.of(new Cell(0, new HashSet<>(List.of(0, 1)), READY, minSize, maxSize)),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), cells, 1, 1)
        );

        // Cell 0 carries load 0.5, and cells 1 and 2 carry 0.1 each.
        Set<CellLoad> cellLoads = new HashSet<>(List.of(new CellLoad(0, 0.5), new CellLoad(1, 0.1), new CellLoad(2, 0.1)));
        // Once the load cache is filled, the expected cell is one of the two least-loaded cells
        // rather than the next cell in the rotation.
        cellAssignor.fullUpdateCellLoadCache(cellLoads, 1000);

        Assertions.assertEquals(
                List.of(new Cell(1, new HashSet<>(List.of(2, 3)), READY, minSize, maxSize)),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), cells, 1, 1)
        );

        // Repeating the call with unchanged loads still expects cell 1, where the rotation alone
        // would have moved on to cell 2 and then to cell 0.
        Assertions.assertEquals(
                List.of(new Cell(1, new HashSet<>(List.of(2, 3)), READY, minSize, maxSize)),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), cells, 1, 1)
        );

        // Cells 1 and 2 are tied at 0.1, and the expectation stays cell 1 on the third call as
        // well.
        Assertions.assertEquals(
                List.of(new Cell(1, new HashSet<>(List.of(2, 3)), READY, minSize, maxSize)),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), cells, 1, 1)
        );
    }

    /**
     * Same fixture as the single-cell test, but the fourth argument asks for two cells per call,
     * so each expected list holds two cells in rotation order.
     */
    @Test
    void testComputeUsableCellsWithMultiStripedTenant() {
        Time time = new MockTime(0, 1000, 0);
        CellAssignor cellAssignor = new CellAssignor(random, time);
        short minSize = 2;
        short maxSize = 3;

        List<Cell> cells = List.of(
                new Cell(0, new HashSet<>(List.of(0, 1)), READY, minSize, maxSize),
                new Cell(1, new HashSet<>(List.of(2, 3)), READY, minSize, maxSize),
                new Cell(2, new HashSet<>(List.of(4, 5)), READY, minSize, maxSize)
        );

        // An empty cell list still yields an empty result when two cells are requested.
        Assertions.assertEquals(
                List.of(),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2)), new ArrayList<>(), 1, 2)
        );

        // The expected pairs run (0,1), (2,0), (1,2), (0,1): each call starts at the cell after
        // the last one the previous call returned, wrapping from cell 2 back to cell 0.
        Assertions.assertEquals(
                List.of(new Cell(0, new HashSet<>(List.of(0, 1)), READY, minSize, maxSize),
                        new Cell(1, new HashSet<>(List.of(2, 3)), READY, minSize, maxSize)),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), cells, 1, 2)
        );

        // This pair wraps around the end of the list, so cell 2 comes before cell 0; the list
        // order is rotation order, not ID order.
        Assertions.assertEquals(
                List.of(new Cell(2, new HashSet<>(List.of(4, 5)), READY, minSize, maxSize),
                        new Cell(0, new HashSet<>(List.of(0, 1)), READY, minSize, maxSize)),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), cells, 1, 2)
        );

        Assertions.assertEquals(
                List.of(new Cell(1, new HashSet<>(List.of(2, 3)), READY, minSize, maxSize),
                        new Cell(2, new HashSet<>(List.of(4, 5)), READY, minSize, maxSize)),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), cells, 1, 2)
        );

        Assertions.assertEquals(
                List.of(new Cell(0, new HashSet<>(List.of(0, 1)), READY, minSize, maxSize),
                        new Cell(1, new HashSet<>(List.of(2, 3)), READY, minSize, maxSize)),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), cells, 1, 2)
        );

        // Dropping back to one cell, the rotation continues from where the two-cell calls left it,
        // so cell 2 follows the pair (0,1).
        Assertions.assertEquals(
                List.of(new Cell(2, new HashSet<>(List.of(4, 5)), READY, minSize, maxSize)),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), cells, 1, 1)
        );

        // Cell 0 is loaded at 0.5, and cells 1 and 2 at 0.1 each.
        Set<CellLoad> cellLoads = new HashSet<>(List.of(new CellLoad(0, 0.5), new CellLoad(1, 0.1), new CellLoad(2, 0.1)));
        cellAssignor.fullUpdateCellLoadCache(cellLoads, 1000);

        // The two lightest cells, 1 and 2, are expected, and the heavy cell 0 is left out.
        Assertions.assertEquals(
                List.of(new Cell(1, new HashSet<>(List.of(2, 3)), READY, minSize, maxSize),
                        new Cell(2, new HashSet<>(List.of(4, 5)), READY, minSize, maxSize)),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), cells, 1, 2)
        );

        // The new loads 0.3, 0.4, 0.1 replace the earlier set entirely. The call below expects the
        // cells in rising load order, cell 2 (0.1) then cell 0 (0.3), with cell 1 (0.4) left out.
        cellLoads = new HashSet<>(List.of(new CellLoad(0, 0.3), new CellLoad(1, 0.4), new CellLoad(2, 0.1)));
        cellAssignor.fullUpdateCellLoadCache(cellLoads, 1000);

        Assertions.assertEquals(
                List.of(new Cell(2, new HashSet<>(List.of(4, 5)), READY, minSize, maxSize),
                        new Cell(0, new HashSet<>(List.of(0, 1)), READY, minSize, maxSize)),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), cells, 1, 2)
        );
    }

    /**
     * Varies the requested count between one and four against three cells, showing that the result
     * is capped at the number of cells and ordered by load once loads exist.
     */
    @Test
    void testComputeUsableCellsWithDifferentStripeFactors() {
        Time time = new MockTime(0, 1000, 0);
        CellAssignor cellAssignor = new CellAssignor(random, time);
        short minSize = 2;
        short maxSize = 3;

        List<Cell> cells = List.of(
                new Cell(0, new HashSet<>(List.of(0, 1)), READY, minSize, maxSize),
                new Cell(1, new HashSet<>(List.of(2, 3)), READY, minSize, maxSize),
                new Cell(2, new HashSet<>(List.of(4, 5)), READY, minSize, maxSize)
        );

        Assertions.assertEquals(
                List.of(),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2)), new ArrayList<>(), 1, 2)
        );

        // Two cells gives (0,1), which leaves the next start at cell 2.
        Assertions.assertEquals(
                List.of(new Cell(0, new HashSet<>(List.of(0, 1)), READY, minSize, maxSize),
                        new Cell(1, new HashSet<>(List.of(2, 3)), READY, minSize, maxSize)),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), cells, 1, 2)
        );

        // Asking for three returns every cell, starting at cell 2, where the last call stopped,
        // and wrapping to 0 and 1.
        Assertions.assertEquals(
                List.of(new Cell(2, new HashSet<>(List.of(4, 5)), READY, minSize, maxSize),
                        new Cell(0, new HashSet<>(List.of(0, 1)), READY, minSize, maxSize),
                        new Cell(1, new HashSet<>(List.of(2, 3)), READY, minSize, maxSize)),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), cells, 1, 3)
        );

        // Asking for four with only three cells yields all three, with no error and no repeats.
        // The start is cell 2 again because the previous call returned a full cycle of three.
        Assertions.assertEquals(
                List.of(new Cell(2, new HashSet<>(List.of(4, 5)), READY, minSize, maxSize),
                        new Cell(0, new HashSet<>(List.of(0, 1)), READY, minSize, maxSize),
                        new Cell(1, new HashSet<>(List.of(2, 3)), READY, minSize, maxSize)),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), cells, 1, 4)
        );

        // Cell loads are 0.3, 0.4 and 0.1 for cells 0, 1 and 2.
        Set<CellLoad> cellLoads = new HashSet<>(List.of(new CellLoad(0, 0.3), new CellLoad(1, 0.4), new CellLoad(2, 0.1)));
        cellAssignor.fullUpdateCellLoadCache(cellLoads, 1000);

        // One cell gives cell 2, two cells give 2 then 0, and three or four give 2, 0, 1. Each
        // larger request extends the same load-sorted order instead of continuing the rotation.
        Assertions.assertEquals(
                List.of(new Cell(2, new HashSet<>(List.of(4, 5)), READY, minSize, maxSize)),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), cells, 1, 1)
        );

        Assertions.assertEquals(
                List.of(new Cell(2, new HashSet<>(List.of(4, 5)), READY, minSize, maxSize),
                        new Cell(0, new HashSet<>(List.of(0, 1)), READY, minSize, maxSize)),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), cells, 1, 2)
        );

        Assertions.assertEquals(
                List.of(new Cell(2, new HashSet<>(List.of(4, 5)), READY, minSize, maxSize),
                        new Cell(0, new HashSet<>(List.of(0, 1)), READY, minSize, maxSize),
                        new Cell(1, new HashSet<>(List.of(2, 3)), READY, minSize, maxSize)),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), cells, 1, 3)
        );

        Assertions.assertEquals(
                List.of(new Cell(2, new HashSet<>(List.of(4, 5)), READY, minSize, maxSize),
                        new Cell(0, new HashSet<>(List.of(0, 1)), READY, minSize, maxSize),
                        new Cell(1, new HashSet<>(List.of(2, 3)), READY, minSize, maxSize)),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), cells, 1, 4)
        );

        // Reordered loads of 0.3, 0.1 and 0.2 change the expected order to cell 1, cell 2, cell 0,
        // so the order follows the loads rather than cell IDs or the previous call.
        cellLoads = new HashSet<>(List.of(new CellLoad(0, 0.3), new CellLoad(1, 0.1), new CellLoad(2, 0.2)));
        cellAssignor.fullUpdateCellLoadCache(cellLoads, 1000);

        Assertions.assertEquals(
                List.of(new Cell(1, new HashSet<>(List.of(2, 3)), READY, minSize, maxSize),
                        new Cell(2, new HashSet<>(List.of(4, 5)), READY, minSize, maxSize),
                        new Cell(0, new HashSet<>(List.of(0, 1)), READY, minSize, maxSize)),
                cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), cells, 1, 4)
        );
    }

    /**
     * Checks that a lighter cell with too few brokers is skipped. Cell 0 has load 0.0 but one
     * broker, cell 1 has load 0.1 and five brokers, and the third argument to computeUsableCells
     * is 5.
     */
    @Test
    void testComputeUsableCellBrokerCountConsideration() {
        int runs = 100;
        long currTime = 1000;
        // The clock time and the load timestamp are both 1000, as in the other tests.
        Time time = new MockTime(0, currTime, currTime);
        CellAssignor cellAssignor = new CellAssignor(random, time);

        List<Cell> cells = List.of(
                new Cell(0, new HashSet<>(List.of(0)), READY, (short) 1, (short) 1),
                new Cell(1, new HashSet<>(List.of(1, 2, 3, 4, 5)), READY, (short) 5, (short) 5)
        );
        Set<CellLoad> cellLoads = new HashSet<>(List.of(new CellLoad(0, 0.0), new CellLoad(1, 0.1)));
        cellAssignor.fullUpdateCellLoadCache(cellLoads, currTime);

        // The tally is indexed by cell ID, which works only because the cell IDs are exactly 0 and
        // 1.
        List<AtomicInteger> cellsChosen = List.of(new AtomicInteger(), new AtomicInteger());
        for (int i = 0; i < runs; i++) {
            // Only the first returned cell is counted; a call returning an empty list would make
            // get(0) throw here.
            List<Cell> chosenCells = cellAssignor.computeUsableCells(new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), cells, 5, 1);
            cellsChosen.get(chosenCells.get(0).cellId()).getAndIncrement();
        }

        // The ratios must be exactly 0.0 and 1.0, so cell 1 must win in all 100 runs; a single
        // pick of cell 0 fails the test.
        double firstChosenRatio = (double) cellsChosen.get(0).get() / runs;
        double secondChosenRatio = (double) cellsChosen.get(1).get() / runs;
        Assertions.assertEquals(0.0, firstChosenRatio);
        Assertions.assertEquals(1.0, secondChosenRatio);
    }

    /**
     * Feeds checkCellMetadata a candidate cell, an existing cell, usable brokers {0,1},
     * replication factor 3 and a final int of 0 or 1. Paired cases show that the same candidate
     * can pass with 0 and fail with 1.
     */
    @Test
    void testCheckCellMetadata() {
        // assignableCell holds two brokers with min and max 2. unassignableCell holds one broker
        // with min 2, below its own minimum.
        Cell assignableCell = new Cell(0, new HashSet<>(List.of(0, 1)), READY, (short) 2, (short) 2);
        Cell unassignableCell = new Cell(0, new HashSet<>(List.of(0)), READY, (short) 2, (short) 2);
        Set<Integer> usableBrokers = new HashSet<>(List.of(0, 1));
        short replicationFactor = 3;

        // Negative broker counts.
        Assertions.assertThrows(InvalidRequestException.class,
                () -> CellAssignor.checkCellMetadata(
                        new Cell(0, new HashSet<>(), READY, (short) -1, (short) 2),
                        assignableCell, usableBrokers, replicationFactor, 0
                ));

        // A negative max with a positive min must be rejected as well.
        Assertions.assertThrows(InvalidRequestException.class,
                () -> CellAssignor.checkCellMetadata(
                        new Cell(0, new HashSet<>(), READY, (short) 1, (short) -2),
                        assignableCell, usableBrokers, replicationFactor, 0
                ));

        // Min broker count greater than max broker count.
        Assertions.assertThrows(InvalidRequestException.class,
                () -> CellAssignor.checkCellMetadata(
                        new Cell(0, new HashSet<>(), READY, (short) 2, (short) 1),
                        assignableCell, usableBrokers, replicationFactor, 0
                ));

        // Invalid cell ID.
        Assertions.assertThrows(InvalidRequestException.class,
                () -> CellAssignor.checkCellMetadata(
                        new Cell(-1, new HashSet<>(), READY, (short) 2, (short) 3),
                        assignableCell, usableBrokers, replicationFactor, 0
                ));

        // The ID check fires regardless of state: an UNKNOWN cell with ID -1 is rejected just like
        // the READY one.
        Assertions.assertThrows(InvalidRequestException.class,
                () -> CellAssignor.checkCellMetadata(
                        new Cell(-1, new HashSet<>(), UNKNOWN, (short) 2, (short) 3),
                        assignableCell, usableBrokers, replicationFactor, 0
                ));

        // Too low maxTargetBrokerCount.
        Assertions.assertThrows(InvalidRequestException.class,
                () -> CellAssignor.checkCellMetadata(
                        new Cell(0, new HashSet<>(List.of(0, 1, 2, 3)), READY, (short) 2, (short) 3),
                        assignableCell, usableBrokers, replicationFactor, 0
                ));

        // Too low of a minTargetBrokerCount.
        Assertions.assertThrows(InvalidRequestException.class,
                () -> CellAssignor.checkCellMetadata(
                        new Cell(0, new HashSet<>(List.of(0)), READY, (short) 2, (short) 3),
                        assignableCell, usableBrokers, replicationFactor, 1
                ));

        // Two brokers against min and max 6 fail with final argument 1, while the identical
        // candidate passes further down with final argument 0.
        Assertions.assertThrows(InvalidRequestException.class,
                () -> CellAssignor.checkCellMetadata(
                        new Cell(0, new HashSet<>(List.of(0, 1)), READY, (short) 6, (short) 6),
                        assignableCell, usableBrokers, replicationFactor, 1
                ));

        // Repeats the single-broker candidate with min 2 and final argument 1; the same candidate
        // is accepted further down with final argument 0.
        Assertions.assertThrows(InvalidRequestException.class,
                () -> CellAssignor.checkCellMetadata(
                        new Cell(0, new HashSet<>(List.of(0)), READY, (short) 2, (short) 3),
                        assignableCell, usableBrokers, replicationFactor, 1
                ));

        // Attempt to assign to an already assigned cell.
        Assertions.assertThrows(InvalidRequestException.class,
                () -> CellAssignor.checkCellMetadata(
                        new Cell(0, new HashSet<>(), READY, (short) 2, (short) 2),
                        unassignableCell, usableBrokers, replicationFactor, 1
                ));

        // Against the one-broker existing cell, a candidate with one broker and min 3 is refused,
        // just like the empty candidate, both with final argument 1.
        Assertions.assertThrows(InvalidRequestException.class,
                () -> CellAssignor.checkCellMetadata(
                        new Cell(0, new HashSet<>(List.of(0)), READY, (short) 3, (short) 3),
                        unassignableCell, usableBrokers, replicationFactor, 1
                ));

        // Accepted: the one-broker candidate with min 2, max 3 and final argument 0, the
        // counterpart of the rejected case above that used 1.
        CellAssignor.checkCellMetadata(
                new Cell(0, new HashSet<>(List.of(0)), READY, (short) 2, (short) 3),
                assignableCell, usableBrokers, replicationFactor, 0
        );

        // Also accepted: two brokers against min and max 6 with final argument 0, even though
        // replication factor 3 exceeds the two usable brokers.
        CellAssignor.checkCellMetadata(
                new Cell(0, new HashSet<>(List.of(0, 1)), READY, (short) 6, (short) 6),
                assignableCell, usableBrokers, replicationFactor, 0
        );
    }

    /**
     * Only RuntimeException is required, so any unchecked exception type satisfies the three
     * failing cases.
     */
    @Test
    void testConfirmInitialCellStateValid() {
        // minTargetBrokerCount > maxTargetBrokerCount.
        Assertions.assertThrows(RuntimeException.class,
                () -> CellAssignor.confirmInitialCellStateValid((short) 0, (short) 3, (short) 0)
        );

        // Invalid update to assignedBrokerCount.
        Assertions.assertThrows(RuntimeException.class,
                () -> CellAssignor.confirmInitialCellStateValid((short) 2, (short) 3, (short) 1)
        );

        // Invalid assigned broker count.
        Assertions.assertThrows(RuntimeException.class,
                () -> CellAssignor.confirmInitialCellStateValid((short) 3, (short) 2, (short) 3)
        );

        // The only triple accepted here is (3, 4, 4); (0,3,0), (2,3,1) and (3,2,3) all throw.
        CellAssignor.confirmInitialCellStateValid((short) 3, (short) 4, (short) 4);
    }

    /**
     * TENANT_IN_CELL survives only for the non-healthcheck MultiTenantPrincipal. It is lowered to
     * PARTITION_IN_CELL for an absent principal, the anonymous principal and the healthcheck
     * tenant. CLUSTER_WIDE and PARTITION_IN_CELL come back unchanged for every principal tried.
     */
    @Test
    void testCalculatePartitionPlacementStrategy() {
        // Both tenant principals share the same name and tenant and differ only in the healthcheck
        // flag, so any change in outcome comes from that flag.
        MultiTenantPrincipal healthcheckTenantPrincipal =
                new MultiTenantPrincipal(
                        "lkc-abcd",
                        new TenantMetadata.Builder("tenant1", null).healthcheckTenant(true).build());

        MultiTenantPrincipal multiTenantPrincipal =
                new MultiTenantPrincipal(
                        "lkc-abcd",
                        new TenantMetadata.Builder("tenant1", null).healthcheckTenant(false).build());

        // A plain KafkaPrincipal, not a MultiTenantPrincipal, covers the non-tenant case.
        KafkaPrincipal kafkaPrincipal = KafkaPrincipal.ANONYMOUS;

        // Every call in this test passes an empty topic name, so the topic never influences these
        // outcomes.
        assertEquals(PARTITION_IN_CELL, CellAssignor.calculatePartitionPlacementStrategy(
            Optional.empty(),
            Optional.empty(),
            TENANT_IN_CELL));

        assertEquals(PARTITION_IN_CELL, CellAssignor.calculatePartitionPlacementStrategy(
            Optional.of(kafkaPrincipal),
            Optional.empty(),
            TENANT_IN_CELL));

        assertEquals(TENANT_IN_CELL, CellAssignor.calculatePartitionPlacementStrategy(
            Optional.of(multiTenantPrincipal),
            Optional.empty(),
            TENANT_IN_CELL));

        assertEquals(PARTITION_IN_CELL, CellAssignor.calculatePartitionPlacementStrategy(
            Optional.of(healthcheckTenantPrincipal),
            Optional.empty(),
            TENANT_IN_CELL));

        // CLUSTER_WIDE is returned as requested, whatever the principal.
        assertEquals(CLUSTER_WIDE, CellAssignor.calculatePartitionPlacementStrategy(
            Optional.empty(),
            Optional.empty(),
            CLUSTER_WIDE));

        assertEquals(CLUSTER_WIDE, CellAssignor.calculatePartitionPlacementStrategy(
            Optional.of(kafkaPrincipal),
            Optional.empty(),
            CLUSTER_WIDE));

        assertEquals(CLUSTER_WIDE, CellAssignor.calculatePartitionPlacementStrategy(
            Optional.of(multiTenantPrincipal),
            Optional.empty(),
            CLUSTER_WIDE));

        assertEquals(CLUSTER_WIDE, CellAssignor.calculatePartitionPlacementStrategy(
            Optional.of(healthcheckTenantPrincipal),
            Optional.empty(),
            CLUSTER_WIDE));

        // A request for PARTITION_IN_CELL is never raised to TENANT_IN_CELL, even for the tenant
        // principal.
        assertEquals(PARTITION_IN_CELL, CellAssignor.calculatePartitionPlacementStrategy(
            Optional.empty(),
            Optional.empty(),
            PARTITION_IN_CELL));

        assertEquals(PARTITION_IN_CELL, CellAssignor.calculatePartitionPlacementStrategy(
            Optional.of(kafkaPrincipal),
            Optional.empty(),
            PARTITION_IN_CELL));

        assertEquals(PARTITION_IN_CELL, CellAssignor.calculatePartitionPlacementStrategy(
            Optional.of(multiTenantPrincipal),
            Optional.empty(),
            PARTITION_IN_CELL));

        assertEquals(PARTITION_IN_CELL, CellAssignor.calculatePartitionPlacementStrategy(
            Optional.of(healthcheckTenantPrincipal),
            Optional.empty(),
            PARTITION_IN_CELL));
    }

    /**
     * True is expected only for a non-healthcheck MultiTenantPrincipal together with
     * TENANT_IN_CELL; every other combination tried expects false.
     */
    @Test
    void testIsTenantCellPlacementEnabled() {
        MultiTenantPrincipal healthcheckTenantPrincipal =
                new MultiTenantPrincipal(
                        "lkc-abcd",
                        new TenantMetadata.Builder("tenant1", null).healthcheckTenant(true).build());

        MultiTenantPrincipal multiTenantPrincipal =
                new MultiTenantPrincipal(
                        "lkc-abcd",
                        new TenantMetadata.Builder("tenant1", null).healthcheckTenant(false).build());

        KafkaPrincipal kafkaPrincipal = KafkaPrincipal.ANONYMOUS;

        assertTrue(CellAssignor.isTenantCellPlacementEnabled(
            Optional.of(multiTenantPrincipal),
            Optional.empty(),
            TENANT_IN_CELL));

        assertFalse(CellAssignor.isTenantCellPlacementEnabled(
            Optional.of(multiTenantPrincipal),
            Optional.empty(),
            PARTITION_IN_CELL));

        assertFalse(CellAssignor.isTenantCellPlacementEnabled(
            Optional.of(multiTenantPrincipal),
            Optional.empty(),
            CLUSTER_WIDE));

        // The null entry is wrapped with Optional.ofNullable, so it tests the empty-principal case
        // under all three strategies.
        for (KafkaPrincipal principal: Arrays.asList(
            healthcheckTenantPrincipal, kafkaPrincipal, null)) {

            assertFalse(CellAssignor.isTenantCellPlacementEnabled(
                Optional.ofNullable(principal),
                Optional.empty(),
                TENANT_IN_CELL));

            assertFalse(CellAssignor.isTenantCellPlacementEnabled(
                Optional.ofNullable(principal),
                Optional.empty(),
                PARTITION_IN_CELL));

            assertFalse(CellAssignor.isTenantCellPlacementEnabled(
                Optional.ofNullable(principal),
                Optional.empty(),
                CLUSTER_WIDE));
        }
    }

    /**
     * The principal's healthcheck flag is false, so only the topic name, passed as the second
     * Optional, can cause the override.
     */
    @Test
    void testHealthCheckTopicForcesPartitionInCell() {
        // Simulate a cell tenant whose TenantMetadata.isHealthcheckTenant() returns false
        // but whose topics are healthcheck topics.
        MultiTenantPrincipal mtpWithStaleFlag =
                new MultiTenantPrincipal(
                        "lkc-abcd",
                        new TenantMetadata.Builder("tenant1", null).healthcheckTenant(false).build());

        // The two names share a prefix and differ after it; only the first is expected to be
        // treated as a healthcheck topic.
        Optional<String> hcTopic = Optional.of("lkc-773981__confluent-healthcheck");
        Optional<String> regularTopic = Optional.of("lkc-773981_my-app-topic");

        // Healthcheck topic with the requested TENANT_IN_CELL strategy → PARTITION_IN_CELL override.
        assertEquals(PARTITION_IN_CELL, CellAssignor.calculatePartitionPlacementStrategy(
            Optional.of(mtpWithStaleFlag), hcTopic, TENANT_IN_CELL));

        // Healthcheck topic also has no per-tenant cell topology.
        assertFalse(CellAssignor.isTenantCellPlacementEnabled(
            Optional.of(mtpWithStaleFlag), hcTopic, TENANT_IN_CELL));

        // Regular topic with the same principal AND TENANT_IN_CELL → per-tenant cell pinning.
        assertEquals(TENANT_IN_CELL, CellAssignor.calculatePartitionPlacementStrategy(
            Optional.of(mtpWithStaleFlag), regularTopic, TENANT_IN_CELL));

        // For the regular topic, the tenant-cell placement check agrees with the strategy result
        // and returns true under TENANT_IN_CELL.
        assertTrue(CellAssignor.isTenantCellPlacementEnabled(
            Optional.of(mtpWithStaleFlag), regularTopic, TENANT_IN_CELL));

        // Absent topic name: treat as non-healthcheck, strategy passes through.
        assertEquals(TENANT_IN_CELL, CellAssignor.calculatePartitionPlacementStrategy(
            Optional.of(mtpWithStaleFlag), Optional.empty(), TENANT_IN_CELL));
    }

    /**
     * Cell 0 holds brokers 0..5 with min and max 6. The expected values match a rule that at least
     * the third argument's number of the cell's brokers must be in the given set: {0,1,2} and
     * {0,3,5} meet 3, {6,7,8} shares none, and {0,1,2} falls short of 4.
     */
    @Test
    void testIsCellOpenForAssignment() {
        // cell state: READY
        // cell min broker count: 6
        // cell max broker count: 6
        Cell cell = new Cell(0, new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), READY, (short) 6, (short) 6);
        // Assigned brokers: 0, 1, 2, 3, 4, 5
        assertTrue(CellAssignor.isCellOpenForAssignment(cell, new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), 3));
        assertTrue(CellAssignor.isCellOpenForAssignment(cell, new HashSet<>(List.of(0, 1, 2)), 3));
        assertTrue(CellAssignor.isCellOpenForAssignment(cell, new HashSet<>(List.of(0, 3, 5)), 3));
        assertTrue(CellAssignor.isCellOpenForAssignment(cell, new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), 2));
        // The given set has no broker in common with the cell's brokers {0..5}, so the cell is
        // reported closed.
        assertFalse(CellAssignor.isCellOpenForAssignment(cell, new HashSet<>(List.of(6, 7, 8)), 3));
        // Three shared brokers do not satisfy a required count of four.
        assertFalse(CellAssignor.isCellOpenForAssignment(cell, new HashSet<>(List.of(0, 1, 2)), 4));

        // The cell has three brokers against a minimum of six. Every call expects false, including
        // broker sets and counts that pass for the full cell above.
        Cell invalidCell = new Cell(0, new HashSet<>(List.of(0, 1, 2)), READY, (short) 6, (short) 6);
        // The cell has fewer assigned brokers than its min broker count
        assertFalse(CellAssignor.isCellOpenForAssignment(invalidCell, new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), 3));
        assertFalse(CellAssignor.isCellOpenForAssignment(invalidCell, new HashSet<>(List.of(0, 1, 2)), 3));
        assertFalse(CellAssignor.isCellOpenForAssignment(invalidCell, new HashSet<>(List.of(0, 3, 5)), 3));
        assertFalse(CellAssignor.isCellOpenForAssignment(invalidCell, new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), 2));
        assertFalse(CellAssignor.isCellOpenForAssignment(invalidCell, new HashSet<>(List.of(6, 7, 8)), 3));
        assertFalse(CellAssignor.isCellOpenForAssignment(invalidCell, new HashSet<>(List.of(0, 1, 2)), 4));
    }

    /**
     * The boolean switches the check off in the cases tried: both sets rejected with false pass
     * with true.
     */
    @Test
    void testCheckBrokerAssignment() {
        // We don't have 3 available brokers.
        assertThrows(InvalidRequestException.class, () ->
                CellAssignor.checkBrokerAssignment(
                        new HashSet<>(List.of(0, 1)),
                        3,
                        false
                )
        );

        // This set has three IDs yet is rejected, while {0,1,2} passes below, so the check depends
        // on which IDs are given, not only on how many.
        assertThrows(InvalidRequestException.class, () ->
                CellAssignor.checkBrokerAssignment(
                        new HashSet<>(List.of(0, 1, 3)),
                        3,
                        false
                )
        );

        CellAssignor.checkBrokerAssignment(
                new HashSet<>(List.of(0, 1, 2)),
                3,
                false
        );

        // Trying to fill a user-specified cell, so we don't enforce the available broker count on prefixing.
        CellAssignor.checkBrokerAssignment(
                new HashSet<>(List.of(0, 1, 3)),
                3,
                true
        );

        // With true, even two brokers for a count of 3 are accepted.
        CellAssignor.checkBrokerAssignment(
                new HashSet<>(List.of(0, 1)),
                3,
                true
        );
    }
}
