/*
 * Tests TenantControlManager against real CellControlManager and FeatureControlManager instances
 * rather than mocks. Each test first replays CellRecord and TenantRecord metadata to build cluster
 * state, then calls a manager operation and checks the records it emitted and the error codes it
 * reported. The operations only produce ApiMessageAndVersion records; nothing changes until a test
 * replays a record. So a call repeated against state that was never replayed emits the same record
 * again. Two feature controls pinned at different metadata levels, one current and one old, drive
 * the version-gated paths: rejected requests, the CLUSTER_WIDE fallback and the -1 cell ids.
 */
package org.apache.kafka.controller;

import io.confluent.kafka.multitenant.MultiTenantPrincipal;
import io.confluent.kafka.multitenant.TenantMetadata;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;

import org.apache.kafka.common.Cell;
import org.apache.kafka.common.CellMigrationState;
import org.apache.kafka.common.CellState;
import org.apache.kafka.common.PartitionPlacementStrategy;
import org.apache.kafka.common.Uuid;
import org.apache.kafka.common.errors.ResourceNotFoundException;
import org.apache.kafka.common.errors.UnsupportedVersionException;
import org.apache.kafka.common.message.AlterCellMigrationResponseData;
import org.apache.kafka.common.message.AssignTenantsToCellRequestData;
import org.apache.kafka.common.message.AssignTenantsToCellResponseData;
import org.apache.kafka.common.message.DeleteTenantsResponseData;
import org.apache.kafka.common.message.DescribeTenantsResponseData;
import org.apache.kafka.common.metadata.CellMigrationRecord;
import org.apache.kafka.common.metadata.CellRecord;
import org.apache.kafka.common.metadata.FeatureLevelRecord;
import org.apache.kafka.common.metadata.MetadataRecordType;
import org.apache.kafka.common.metadata.RemoveTenantRecord;
import org.apache.kafka.common.metadata.TenantRecord;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.requests.AlterCellMigrationRequest;
import org.apache.kafka.common.requests.ApiError;
import org.apache.kafka.common.requests.AssignTenantsToCellRequest;
import org.apache.kafka.common.requests.DeleteTenantsRequest;
import org.apache.kafka.common.requests.DescribeTenantsRequest;
import org.apache.kafka.common.security.auth.KafkaPrincipal;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.LogContext;
import org.apache.kafka.server.common.ApiMessageAndVersion;
import org.apache.kafka.server.common.MetadataVersion;
import org.apache.kafka.timeline.SnapshotRegistry;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

/**
 * JUnit 5 creates a new instance of this class for each test method, so every field below is
 * rebuilt per test. Cells, tenants and the migration state replayed in one test never leak into
 * another.
 */
@SuppressWarnings("ClassDataAbstractionCoupling")
class TenantControlManagerTest {
    LogContext logContext = new LogContext();
    /**
     * One SnapshotRegistry is shared by both feature controls and both cell controls, so all
     * timeline-backed state in a test lives in the same registry.
     */
    SnapshotRegistry snapshotRegistry = new SnapshotRegistry(new LogContext());
    /**
     * Feature control for the current code path. Its confluent metadata level is not set here;
     * setup() replays it before each test, so no manager call happens before the level is known.
     */
    FeatureControlManager featureControl = new FeatureControlManager.Builder()
        .setSnapshotRegistry(snapshotRegistry)
        .setQuorumFeatures(new QuorumFeatures(0, QuorumFeatures.defaultSupportedFeatureMap(true), List.of(0)))
        .build();
    /**
     * Built exactly like featureControl. Only the lower level replayed in setup() tells the two
     * apart, and that is what sends the legacy tests into the rejected or fallback paths.
     */
    FeatureControlManager legacyFeatureControl = new FeatureControlManager.Builder()
        .setSnapshotRegistry(snapshotRegistry)
        .setQuorumFeatures(new QuorumFeatures(0, QuorumFeatures.defaultSupportedFeatureMap(true), List.of(0)))
        .build();
    /**
     * A fixed seed of 0 makes any random choice inside the cell controls repeat from run to run.
     * Both cell controls draw from this one Random instance.
     */
    Random random = new Random(0L);

    /**
     * Cell control wired to the current feature control. The short, boolean and -1 arguments are
     * passed through as given and match the legacy instance below.
     */
    CellControlManager cellControl = new CellControlManager(logContext, Time.SYSTEM, snapshotRegistry,
        featureControl, random, (short) 2, (short) 2, (short) 3, true, -1);

    /**
     * Same arguments as cellControl, but bound to legacyFeatureControl, so cell behaviour that
     * depends on the metadata level sees the old level.
     */
    CellControlManager legacyCellControl = new CellControlManager(logContext, Time.SYSTEM, snapshotRegistry,
        legacyFeatureControl, random, (short) 2, (short) 2, (short) 3, true, -1);

    /**
     * Default strategy and replication factor for most managers. Tests that check broker-count
     * rules pass their own replication factor (1, 2 or 3) to the constructor.
     */
    PartitionPlacementStrategy placementStrategy = PartitionPlacementStrategy.TENANT_IN_CELL;
    short replicationFactor = 3;
    /**
     * Request version given to every describeTenants and updateUnassignedTenantDescription call in
     * this class.
     */
    private short describeTenantRequestVersion = 1;
    /**
     * A stripe factor of 1 keeps each tenant assignment to a single cell unless a test builds a
     * manager with a larger factor.
     */
    short defaultTenantStripeFactor = 1;

    @BeforeEach
    void setup() {
      // Replaying the FeatureLevelRecord directly sets the level without going through an upgrade
      // request. It must run before any manager is used, because several operations read this
      // level when they are called.
      featureControl.replay(new FeatureLevelRecord()
          .setName("confluent.metadata.version")
          .setFeatureLevel(MetadataVersion.LATEST_PRODUCTION.confluentFeatureLevel()));

      // Pins the legacy control at the IBP_3_3_IV3 level. The *OldVersion tests rely on this to
      // get UnsupportedVersionException, and the placement tests rely on it to get CLUSTER_WIDE or
      // -1.
      legacyFeatureControl.replay(new FeatureLevelRecord()
          .setName("confluent.metadata.version")
          .setFeatureLevel(MetadataVersion.IBP_3_3_IV3.confluentFeatureLevel()));
    }

    /**
     * Checks the create-if-absent path with the default stripe factor of 1. A new tenant gets one
     * record naming its cell, a second call for the same tenant reuses the replayed mapping, and a
     * tenant with too few usable brokers makes the call throw.
     */
    @Test
    void testCreateTenantToCellsAssignmentIfNotExists() {
        TenantControlManager control = new TenantControlManager(logContext,
            featureControl, cellControl, placementStrategy, replicationFactor, defaultTenantStripeFactor);
        CellRecord cellRecord = new CellRecord()
            .setCellId(0)
            .setState(CellState.READY.code())
            .setMinSize((short) 2)
            .setMaxSize((short) 3)
            .setBrokers(List.of(0, 1, 2));
        // Cell 0 is READY with brokers 0, 1 and 2, which all appear in the broker set passed on
        // the next call, so the new tenant can be placed there.
        cellControl.replay(cellRecord);

        String tenant = "lkc-abcd";
        List<ApiMessageAndVersion> records = new ArrayList<>();
        // The records::add consumer collects what the call emits. The returned list of cell ids
        // [0] and the single TenantRecord in the consumer are checked separately.
        assertEquals(List.of(0), control.createTenantToCellsAssignmentIfNotExists(tenant, new HashSet<>(List.of(0, 1, 2)), records::add));
        assertEquals(1, records.size());
        assertEquals(new ApiMessageAndVersion(
            new TenantRecord().setTenantId(tenant).setCellId(0).setCellIds(List.of(0)),
            MetadataRecordType.TENANT_RECORD.highestSupportedVersion()), records.get(0));
        // The emitted record is replayed by hand; without this step the next call would see no
        // tenant and would emit a second record.
        control.replay(new TenantRecord().setTenantId(tenant).setCellIds(List.of(0)));

        // With the mapping now replayed, the call returns the existing [0] and adds nothing, so
        // the record count stays at 1.
        assertEquals(List.of(0), control.createTenantToCellsAssignmentIfNotExists(tenant, new HashSet<>(List.of(0, 1, 2)), records::add));
        assertEquals(1, records.size());

        final String secondTenant = "lkc-defg";
        // The broker set shrinks to {0}, so cell 0 has one listed broker against a replication
        // factor of 3. The call throws ResourceNotFoundException instead of returning a cell id.
        assertThrows(ResourceNotFoundException.class, () -> control.createTenantToCellsAssignmentIfNotExists(secondTenant, new HashSet<>(List.of(0)), records::add));
    }

    /**
     * Stripe factor 2: while only one cell exists, a tenant still gets just [0]. Once a second
     * cell exists, a new tenant is spread over both cells, cellIds [0, 1].
     */
    @Test
    void testCreateStripedTenantToCellsAssignmentIfNotExists() {
        TenantControlManager control = new TenantControlManager(logContext,
            featureControl, cellControl, placementStrategy, replicationFactor, (short) 2);
        CellRecord cellRecord = new CellRecord()
            .setCellId(0)
            .setState(CellState.READY.code())
            .setMinSize((short) 2)
            .setMaxSize((short) 3)
            .setBrokers(List.of(0, 1, 2));
        cellControl.replay(cellRecord);

        String tenant = "lkc-abcd";
        List<ApiMessageAndVersion> records = new ArrayList<>();
        assertEquals(List.of(0), control.createTenantToCellsAssignmentIfNotExists(tenant, new HashSet<>(List.of(0, 1, 2)), records::add));
        assertEquals(1, records.size());
        assertEquals(new ApiMessageAndVersion(
            new TenantRecord().setTenantId(tenant).setCellId(0).setCellIds(List.of(0)),
            MetadataRecordType.TENANT_RECORD.highestSupportedVersion()), records.get(0));
        // Replaying the first tenant makes the repeated call below return [0] without a new
        // record, exactly as in the stripe-factor-1 test.
        control.replay(new TenantRecord().setTenantId(tenant).setCellIds(List.of(0)));

        assertEquals(List.of(0), control.createTenantToCellsAssignmentIfNotExists(tenant, new HashSet<>(List.of(0, 1, 2)), records::add));
        assertEquals(1, records.size());

        cellRecord = new CellRecord()
            .setCellId(1)
            .setState(CellState.READY.code())
            .setMinSize((short) 2)
            .setMaxSize((short) 3)
            .setBrokers(List.of(3, 4, 5));
        // Adds READY cell 1 with brokers 3, 4 and 5. The broker set passed next includes all six
        // brokers, so both cells are usable.
        cellControl.replay(cellRecord);
        tenant = "lkc-abcde";

        // Trace: stripe factor 2 and two usable cells give [0, 1]. The consumer now holds two
        // records, and the new one is at index 1.
        assertEquals(List.of(0, 1), control.createTenantToCellsAssignmentIfNotExists(tenant, new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), records::add));
        assertEquals(2, records.size());
        assertEquals(new ApiMessageAndVersion(
                new TenantRecord().setTenantId(tenant).setCellIds(List.of(0, 1)),
                MetadataRecordType.TENANT_RECORD.highestSupportedVersion()),
            records.get(1));

        // A fresh manager over the same cellControl, so cells 0 and 1 are still present. Stripe
        // factor 3 asks for more cells than exist, and the result stays at the two available cells
        // [0, 1].
        control = new TenantControlManager(logContext, featureControl, cellControl, placementStrategy, replicationFactor, (short) 3);
        tenant = "lkc-abcdef";
        // The records list is shared with the earlier calls, so this third record is read from
        // index 2.
        assertEquals(List.of(0, 1), control.createTenantToCellsAssignmentIfNotExists(tenant, new HashSet<>(List.of(0, 1, 2, 3, 4, 5)), records::add));
        assertEquals(3, records.size());
        assertEquals(new ApiMessageAndVersion(
            new TenantRecord().setTenantId(tenant).setCellIds(List.of(0, 1)),
            MetadataRecordType.TENANT_RECORD.highestSupportedVersion()),
            records.get(2));
    }

    /**
     * With no cells replayed, creation throws ResourceNotFoundException and emits nothing. After
     * cell 0 is replayed, the same call succeeds and its record is the first one in the list.
     */
    @Test
    void testCreateTenantToCellAssignIfCellDoesNotExist() {
        TenantControlManager control = new TenantControlManager(logContext,
            featureControl, cellControl, placementStrategy, replicationFactor, defaultTenantStripeFactor);

        String tenant = "lkc-abcd";
        List<ApiMessageAndVersion> records = new ArrayList<>();
        // The throw happens before anything is added to records, which is why the later assertions
        // find exactly one record.
        assertThrows(ResourceNotFoundException.class, () -> control.createTenantToCellsAssignmentIfNotExists(tenant, new HashSet<>(List.of(0, 1, 2)), records::add));

        CellRecord cellRecord = new CellRecord()
            .setCellId(0)
            .setState(CellState.READY.code())
            .setMinSize((short) 2)
            .setMaxSize((short) 3)
            .setBrokers(List.of(0, 1, 2));
        cellControl.replay(cellRecord);

        assertEquals(List.of(0), control.createTenantToCellsAssignmentIfNotExists(tenant, new HashSet<>(List.of(0, 1, 2)), records::add));
        assertEquals(1, records.size());
        assertEquals(new ApiMessageAndVersion(
            new TenantRecord().setTenantId(tenant).setCellIds(List.of(0)),
            MetadataRecordType.TENANT_RECORD.highestSupportedVersion()), records.get(0));
    }

    /**
     * After alterCellMigration is called with INITIATED and while no cell exists,
     * createTenantToCellsAssignmentIfNotExists returns [-1] instead of throwing. Once a cell
     * appears, the tenant is placed normally.
     */
    @Test
    void testCreateTenantToCellAssignForCellMigration() {
        TenantControlManager control = new TenantControlManager(logContext,
            featureControl, cellControl, placementStrategy, replicationFactor, defaultTenantStripeFactor);

        // Only the records returned by alterCellMigration are compared. They are not replayed into
        // cellControl here.
        ControllerResult<AlterCellMigrationResponseData> controllerAlterMigrationStateResult = cellControl.alterCellMigration(new AlterCellMigrationRequest.Builder().setState(CellMigrationState.INITIATED).build());
        CellMigrationRecord cellMigrationRecord = new CellMigrationRecord()
            .setState(CellMigrationState.INITIATED.code());
        List<ApiMessageAndVersion> expectedCellMigrationRecords = List.of(new ApiMessageAndVersion(
            cellMigrationRecord, MetadataRecordType.CELL_MIGRATION_RECORD.highestSupportedVersion()));

        assertEquals(expectedCellMigrationRecords, controllerAlterMigrationStateResult.records());

        String tenant = "lkc-abcd";
        List<ApiMessageAndVersion> records = new ArrayList<>();
        // The result of this first call is not checked. The next identical call must still return
        // [-1], and because records ends at size 1 below, neither call emitted anything.
        control.createTenantToCellsAssignmentIfNotExists(tenant, new HashSet<>(List.of(0, 1, 2)), records::add);
        assertEquals(List.of(-1), control.createTenantToCellsAssignmentIfNotExists(tenant, new HashSet<>(List.of(0, 1, 2)), records::add));

        CellRecord cellRecord = new CellRecord()
            .setCellId(0)
            .setState(CellState.READY.code())
            .setMinSize((short) 2)
            .setMaxSize((short) 3)
            .setBrokers(List.of(0, 1, 2));
        cellControl.replay(cellRecord);

        // With READY cell 0 replayed, the tenant, which was never recorded, now gets [0], and its
        // TenantRecord is the only entry in records.
        assertEquals(List.of(0), control.createTenantToCellsAssignmentIfNotExists(tenant, new HashSet<>(List.of(0, 1, 2)), records::add));

        assertEquals(1, records.size());
        assertEquals(new ApiMessageAndVersion(
            new TenantRecord().setTenantId(tenant).setCellIds(List.of(0)),
            MetadataRecordType.TENANT_RECORD.highestSupportedVersion()),
            records.get(0));
    }

    /**
     * createTenant reports failures through the error code instead of throwing. CELL_NOT_FOUND
     * comes back when the cell is missing, and INVALID_REQUEST comes back once the tenant already
     * exists.
     */
    @Test
    void testCreateTenant() {
        TenantControlManager control = new TenantControlManager(logContext,
            featureControl, cellControl, placementStrategy, replicationFactor, defaultTenantStripeFactor);

        String tenant = "lkc-abcd";
        List<ApiMessageAndVersion> records = new ArrayList<>();
        assertEquals(Errors.CELL_NOT_FOUND, control.createTenant(tenant, 0, records::add).error());
        assertEquals(0, records.size());

        CellRecord cellRecord = new CellRecord()
            .setCellId(0)
            .setState(CellState.READY.code())
            .setMinSize((short) 2)
            .setMaxSize((short) 3);
        // This cell has no brokers, yet creation below succeeds. createTenant does not require
        // live brokers in the target cell.
        cellControl.replay(cellRecord);

        assertEquals(Errors.NONE, control.createTenant(tenant, 0, records::add).error());
        assertEquals(1, records.size());
        assertEquals(new ApiMessageAndVersion(
            new TenantRecord().setTenantId(tenant).setCellIds(List.of(0)),
            MetadataRecordType.TENANT_RECORD.highestSupportedVersion()), records.get(0));
        // Once this record is replayed the tenant exists, so creating it again fails with
        // INVALID_REQUEST.
        control.replay(new TenantRecord().setTenantId(tenant).setCellId(0));

        assertEquals(Errors.INVALID_REQUEST, control.createTenant(tenant, 0, records::add).error());
    }

    /**
     * Checks assignTenantToCells with a replication factor of 2 against three READY cells of two
     * brokers each. It covers an unknown tenant, a move to one cell and a move to two cells.
     */
    @Test
    void testAssignTenantToCell() {
        TenantControlManager control = new TenantControlManager(logContext,
            featureControl, cellControl, placementStrategy, (short) 2, defaultTenantStripeFactor);
        String tenant = "lkc-abcd";
        List<ApiMessageAndVersion> records = new ArrayList<>();

        CellRecord cellRecord = new CellRecord()
            .setCellId(0)
            .setState(CellState.READY.code())
            .setMinSize((short) 2)
            .setMaxSize((short) 3);
        // The same CellRecord object is changed with setters and replayed three times. This gives
        // cell 0 with brokers {0,1}, cell 1 with {2,3} and cell 2 with {4,5}.
        cellControl.replay(cellRecord.setBrokers(List.of(0, 1)));
        cellControl.replay(cellRecord.setCellId(1).setBrokers(List.of(2, 3)));
        cellControl.replay(cellRecord.setCellId(2).setBrokers(List.of(4, 5)));

        // An unknown tenant fails with TENANT_NOT_FOUND even though force is true and the broker
        // set is empty.
        assertEquals(Errors.TENANT_NOT_FOUND, control.assignTenantToCells(tenant, List.of(0), true,
            new HashSet<>(), records::add).error());
        assertEquals(0, records.size());

        control.replay(new TenantRecord().setTenantId(tenant).setCellIds(List.of(1)));
        // The tenant currently sits in cell 1. Moving it to cell 0 with both of that cell's
        // brokers listed meets the replication factor of 2, so exactly one TenantRecord with
        // cellIds [0] is emitted.
        assertEquals(Errors.NONE, control.assignTenantToCells(tenant, List.of(0),
            true, new HashSet<>(List.of(0, 1)), records::add).error());
        assertEquals(1, records.size());
        assertEquals(new ApiMessageAndVersion(
            new TenantRecord().setTenantId(tenant).setCellIds(List.of(0)),
            MetadataRecordType.TENANT_RECORD.highestSupportedVersion()), records.get(0));
        // The previous record was never replayed, so the tenant is still in cell 1. Brokers
        // {2,3,4,5} cover both target cells with two each, and the result is one record with
        // cellIds [1, 2].
        assertEquals(Errors.NONE, control.assignTenantToCells(tenant, List.of(1, 2),
            true, new HashSet<>(List.of(2, 3, 4, 5)), records::add).error());
        assertEquals(2, records.size());
        assertEquals(new ApiMessageAndVersion(
            new TenantRecord().setTenantId(tenant).setCellIds(List.of(1, 2)),
            MetadataRecordType.TENANT_RECORD.highestSupportedVersion()), records.get(1));
    }

    /**
     * Checks target-state rules: cell 0 is QUARANTINED and cell 1 is EXCLUDED. Without the tenant,
     * calls fail with TENANT_NOT_FOUND; with force, the tenant can be moved into either cell.
     */
    @Test
    void testAssignTenantToCellToProhibitedTargetStates() {
        TenantControlManager control = new TenantControlManager(logContext,
            featureControl, cellControl, placementStrategy, (short) 2, defaultTenantStripeFactor);
        String tenant = "lkc-abcd";
        String secondTenant = "lkc-efgh";
        List<ApiMessageAndVersion> records = new ArrayList<>();

        CellRecord cellRecord = new CellRecord()
            .setCellId(0)
            .setState(CellState.QUARANTINED.code())
            .setMinSize((short) 2)
            .setMaxSize((short) 3)
            .setBrokers(List.of(0, 1));
        cellControl.replay(cellRecord);

        // Unforced, into a QUARANTINED cell, but the tenant is unknown: the result is
        // TENANT_NOT_FOUND, not a state error, so the tenant check comes first.
        assertEquals(Errors.TENANT_NOT_FOUND, control.assignTenantToCells(tenant,
            List.of(0), false, new HashSet<>(List.of(0, 1)), records::add).error());
        assertEquals(0, records.size());

        CellRecord secondCellRecord = new CellRecord()
            .setCellId(1)
            .setState(CellState.EXCLUDED.code())
            .setMinSize((short) 2)
            .setMaxSize((short) 3)
            .setBrokers(List.of(2, 3));
        cellControl.replay(secondCellRecord);

        assertEquals(Errors.TENANT_NOT_FOUND, control.assignTenantToCells(tenant, List.of(1),
            false, new HashSet<>(List.of(2, 3)), records::add).error());

        // The tenant is placed in EXCLUDED cell 1 before the forced move into QUARANTINED cell 0.
        control.replay(new TenantRecord().setTenantId(tenant).setCellIds(List.of(1)));
        // A forced assignment succeeds even when the source and target cells are QUARANTINED or EXCLUDED.
        assertEquals(Errors.NONE, control.assignTenantToCells(tenant,
            List.of(0), true, new HashSet<>(List.of(0, 1)), records::add).error());
        assertEquals(1, records.size());
        assertEquals(new ApiMessageAndVersion(
            new TenantRecord().setTenantId(tenant).setCellIds(List.of(0)),
            MetadataRecordType.TENANT_RECORD.highestSupportedVersion()), records.get(0));

        // Mirror case: the second tenant starts in QUARANTINED cell 0 and is forced into EXCLUDED
        // cell 1 with that cell's brokers {2,3}.
        control.replay(new TenantRecord().setTenantId(secondTenant).setCellIds(List.of(0)));
        assertEquals(Errors.NONE, control.assignTenantToCells(secondTenant, List.of(1),
            true, new HashSet<>(List.of(2, 3)), records::add).error());
        assertEquals(2, records.size());
        assertEquals(new ApiMessageAndVersion(
            new TenantRecord().setTenantId(secondTenant).setCellIds(List.of(1)),
            MetadataRecordType.TENANT_RECORD.highestSupportedVersion()), records.get(1));

        CellRecord thirdCellRecord = new CellRecord()
            .setCellId(2)
            .setState(CellState.READY.code())
            .setMinSize((short) 2)
            .setMaxSize((short) 3)
            .setBrokers(List.of(4, 5));
        // Cell 2 is READY with brokers 4 and 5, which is used to build a target list that mixes
        // states.
        cellControl.replay(thirdCellRecord);

        // Puts the first tenant back in cell 1 so the forced move to [0, 2] starts from a known
        // mapping. Brokers {0,1,4,5} give each target cell its two brokers.
        control.replay(new TenantRecord().setTenantId(tenant).setCellIds(List.of(1)));

        // A forced assignment succeeds when the target cells mix READY and QUARANTINED or EXCLUDED cells.
        assertEquals(Errors.NONE, control.assignTenantToCells(tenant, List.of(0, 2), true,
            new HashSet<>(List.of(0, 1, 4, 5)), records::add).error());
        assertEquals(3, records.size());
        assertEquals(new ApiMessageAndVersion(
            new TenantRecord().setTenantId(tenant).setCellIds(List.of(0, 2)),
            MetadataRecordType.TENANT_RECORD.highestSupportedVersion()), records.get(2));

        // The earlier move of the second tenant was never replayed, and this replay restates that
        // it is in cell 0 before the forced move to [1, 2].
        control.replay(new TenantRecord().setTenantId(secondTenant).setCellIds(List.of(0)));

        assertEquals(Errors.NONE, control.assignTenantToCells(secondTenant, List.of(1, 2), true,
            new HashSet<>(List.of(2, 3, 4, 5)), records::add).error());
        assertEquals(4, records.size());
        assertEquals(new ApiMessageAndVersion(
            new TenantRecord().setTenantId(secondTenant).setCellIds(List.of(1, 2)),
            MetadataRecordType.TENANT_RECORD.highestSupportedVersion()), records.get(3));
    }

    // An unforced assignment is rejected while the tenant is in a QUARANTINED cell; a forced one is allowed.
    @Test
    void testAssignTenantToCellToProhibitedSourceStates() {
        TenantControlManager control = new TenantControlManager(logContext,
            featureControl, cellControl, placementStrategy, (short) 1, defaultTenantStripeFactor);
        String tenant = "lkc-abcd";
        String secondTenant = "lkc-efgh";
        List<ApiMessageAndVersion> records = new ArrayList<>();

        CellRecord cellRecord = new CellRecord()
            .setCellId(0)
            .setState(CellState.QUARANTINED.code())
            .setMinSize((short) 2)
            .setMaxSize((short) 3)
            .setBrokers(List.of(0, 1));
        cellControl.replay(cellRecord);

        CellRecord secondCellRecord = new CellRecord()
            .setCellId(1)
            .setState(CellState.EXCLUDED.code())
            .setMinSize((short) 2)
            .setMaxSize((short) 3)
            .setBrokers(List.of(2, 3));
        cellControl.replay(secondCellRecord);

        CellRecord thirdCellRecord = new CellRecord()
            .setCellId(2)
            .setState(CellState.READY.code())
            .setMinSize((short) 1)
            .setMaxSize((short) 1)
            .setBrokers(List.of(4));
        // Cells 2 and 3 have minSize and maxSize 1 with one broker each, so a one-broker set is
        // enough to satisfy both the size and the replication checks.
        cellControl.replay(thirdCellRecord);

        CellRecord fourthCellRecord = new CellRecord()
            .setCellId(3)
            .setState(CellState.READY.code())
            .setMinSize((short) 1)
            .setMaxSize((short) 1)
            .setBrokers(List.of(5));
        cellControl.replay(fourthCellRecord);

        control.replay(new TenantRecord().setTenantId(tenant).setCellIds(List.of(0)));

        // The tenant's only cell is QUARANTINED, so an unforced move to READY cell 2 fails with
        // INVALID_REQUEST and emits nothing.
        assertEquals(Errors.INVALID_REQUEST, control.assignTenantToCells(tenant, List.of(2), false, Set.of(4), records::add).error());
        assertEquals(0, records.size());

        control.replay(new TenantRecord().setTenantId(tenant).setCellIds(List.of(0, 3)));

        // Adding READY cell 3 to the tenant's cells does not help: any QUARANTINED source cell
        // still blocks the unforced move.
        assertEquals(Errors.INVALID_REQUEST, control.assignTenantToCells(tenant, List.of(2), false, Set.of(4), records::add).error());
        assertEquals(0, records.size());

        // force = true overrides the source-state rule, and one record with cellIds [2] is
        // emitted.
        assertEquals(Errors.NONE, control.assignTenantToCells(tenant, List.of(2), true, Set.of(4), records::add).error());
        assertEquals(1, records.size());
        assertEquals(new ApiMessageAndVersion(
            new TenantRecord().setTenantId(tenant).setCellIds(List.of(2)),
            MetadataRecordType.TENANT_RECORD.highestSupportedVersion()), records.get(0));
        // The forced result was not replayed, so the tenant is still in [0, 3]. The identical call
        // succeeds again and emits a second, equal record.
        assertEquals(Errors.NONE, control.assignTenantToCells(tenant, List.of(2), true, Set.of(4), records::add).error());
        assertEquals(2, records.size());
        assertEquals(new ApiMessageAndVersion(
            new TenantRecord().setTenantId(tenant).setCellIds(List.of(2)),
            MetadataRecordType.TENANT_RECORD.highestSupportedVersion()), records.get(1));

        control.replay(new TenantRecord().setTenantId(secondTenant).setCellIds(List.of(1)));

        // The second tenant's source cell is only EXCLUDED, not QUARANTINED, so an unforced move
        // to cell 2 is accepted.
        assertEquals(Errors.NONE, control.assignTenantToCells(secondTenant, List.of(2), false, Set.of(4), records::add).error());
        assertEquals(3, records.size());
        assertEquals(new ApiMessageAndVersion(
            new TenantRecord().setTenantId(secondTenant).setCellIds(List.of(2)),
            MetadataRecordType.TENANT_RECORD.highestSupportedVersion()), records.get(2));

        control.replay(new TenantRecord().setTenantId(secondTenant).setCellIds(List.of(1, 3)));

        // With sources [1, 3], EXCLUDED plus READY, the unforced move still succeeds. Only a
        // QUARANTINED source triggers the rejection in this test.
        assertEquals(Errors.NONE, control.assignTenantToCells(secondTenant, List.of(2), false, Set.of(4), records::add).error());
        assertEquals(4, records.size());
        assertEquals(new ApiMessageAndVersion(
            new TenantRecord().setTenantId(secondTenant).setCellIds(List.of(2)),
            MetadataRecordType.TENANT_RECORD.highestSupportedVersion()), records.get(3));
    }

    /**
     * Checks that getTenantRecord fills tenantId and the single cellId from the given Cell when
     * the feature level is the minimum version's level.
     */
    @Test
    void testGetTenantRecordVersionBased() {
        // Only the mock's confluentFeatureLevel value reaches the manager, through the replayed
        // record below. The stubbed isTenantStripingSupported is never handed to the manager.
        MetadataVersion metadataVersionmock = mock(MetadataVersion.class);
        when(metadataVersionmock.isTenantStripingSupported()).thenReturn(true);
        when(metadataVersionmock.confluentFeatureLevel()).thenReturn((short) MetadataVersion.MINIMUM_VERSION.confluentFeatureLevel());
        // A local feature control, distinct from the class field, so that this test alone runs at
        // the minimum level.
        FeatureControlManager featureControl = new FeatureControlManager.Builder()
            .setSnapshotRegistry(snapshotRegistry)
            .setQuorumFeatures(new QuorumFeatures(0, QuorumFeatures.defaultSupportedFeatureMap(true), List.of(0)))
            .build();
        featureControl.replay(new FeatureLevelRecord()
            .setName("confluent.metadata.version")
            .setFeatureLevel(metadataVersionmock.confluentFeatureLevel()));

        TenantControlManager controlManager = new TenantControlManager(logContext,
            featureControl, cellControl, placementStrategy, (short) 3, defaultTenantStripeFactor);

        String tenant = "lkc-abcd";
        Cell cell = mock(Cell.class);
        // Only cellId() is stubbed. Trace: cell id 1 goes in, and record.cellId() must come back
        // as 1.
        when(cell.cellId()).thenReturn(1);

        TenantRecord record = controlManager.getTenantRecord(tenant, cell);
        assertEquals("lkc-abcd", record.tenantId());
        assertEquals(1, record.cellId());
    }

    /**
     * Checks that even a forced move is refused when a target cell cannot meet the replication
     * factor of 3 or its own minSize. No record is emitted for any case.
     */
    @Test
    void testAssignTenantToCellToCellNotOpenForAssignment() {
        TenantControlManager control = new TenantControlManager(logContext,
            featureControl, cellControl, placementStrategy, (short) 3, defaultTenantStripeFactor);
        String tenant = "lkc-abcd";
        List<ApiMessageAndVersion> records = new ArrayList<>();

        CellRecord cellRecord = new CellRecord()
            .setCellId(0)
            .setState(CellState.READY.code())
            .setMinSize((short) 2)
            .setMaxSize((short) 3);
        cellControl.replay(cellRecord.setBrokers(List.of(0, 1, 2)));
        cellControl.replay(cellRecord.setCellId(1).setBrokers(List.of(3, 4, 5)));
        // Cell 2 requires minSize 10 but lists only brokers 6 to 9, so it is short by six brokers
        // no matter which of them are alive.
        cellControl.replay(cellRecord.setCellId(2).setMinSize((short) 10).setMaxSize((short) 10).setBrokers(List.of(6, 7, 8, 9)));

        control.replay(new TenantRecord().setTenantId(tenant).setCellIds(List.of(1)));

        // Tenant cannot be assigned to a cell that cannot get new brokers.
        assertEquals(Errors.INVALID_REQUEST, control.assignTenantToCells(tenant, List.of(0), true,
            new HashSet<>(List.of(0, 1)), records::add).error());
        assertEquals(0, records.size());

        // Tenant cannot be assigned to a cell another broker cell assigned to a tenant if other cell cannot get new brokers.
        assertEquals(Errors.INVALID_REQUEST, control.assignTenantToCells(tenant, List.of(0, 1),
            true, new HashSet<>(List.of(0, 1, 3, 4, 5)), records::add).error());
        assertEquals(0, records.size());

        // Tenant cannot be assigned to a cell that cannot get new brokers even if the target cell has available brokers.
        assertEquals(Errors.INVALID_REQUEST, control.assignTenantToCells(tenant, List.of(0), true,
            new HashSet<>(List.of(0, 1, 3, 4, 5)), records::add).error());
        assertEquals(0, records.size());

        // Tenant cannot be assigned to a cell that cannot get new brokers even if the target cell has available cell IDs.
        assertEquals(Errors.INVALID_REQUEST, control.assignTenantToCells(tenant, List.of(0, 1), true,
            new HashSet<>(List.of(0, 1, 4, 5)), records::add).error());
        assertEquals(0, records.size());

        // Tenant cannot be assigned to a cell that has fewer brokers than its minSize.
        assertEquals(Errors.INVALID_REQUEST, control.assignTenantToCells(tenant, List.of(2), true, new HashSet<>(List.of(6, 7, 8, 9)), records::add).error());
        assertEquals(0, records.size());
    }

    /**
     * removeTenant returns a boolean instead of an error code. It is false and emits nothing for
     * an unknown tenant, and true with exactly one RemoveTenantRecord once the tenant is replayed.
     */
    @Test
    void testUnregisterTenant() {
        TenantControlManager control = new TenantControlManager(logContext,
            featureControl, cellControl, placementStrategy, replicationFactor, defaultTenantStripeFactor);
        String tenant = "lkc-abcd";
        List<ApiMessageAndVersion> records = new ArrayList<>();

        CellRecord cellRecord = new CellRecord()
            .setCellId(0)
            .setState(CellState.READY.code())
            .setMinSize((short) 2)
            .setMaxSize((short) 3)
            .setBrokers(List.of(0));
        cellControl.replay(cellRecord);

        assertFalse(control.removeTenant(tenant, records::add));
        assertEquals(0, records.size());

        // The tenant is replayed with only the single cellId field set, and that is enough for
        // removeTenant to find it.
        control.replay(new TenantRecord().setTenantId(tenant).setCellId(0));
        assertTrue(control.removeTenant(tenant, records::add));
        assertEquals(1, records.size());
        assertEquals(new ApiMessageAndVersion(
            new RemoveTenantRecord().setTenantId(tenant),
            MetadataRecordType.REMOVE_TENANT_RECORD.highestSupportedVersion()), records.get(0));
    }

    /**
     * The next three tests use the legacy controls, whose metadata level is IBP_3_3_IV3. The
     * assign, delete and describe request handlers each throw UnsupportedVersionException instead
     * of returning an error response.
     */
    @Test
    void testAssignTenantsToCellOldVersion() {
        TenantControlManager control = new TenantControlManager(logContext, legacyFeatureControl,
            legacyCellControl, placementStrategy, replicationFactor, defaultTenantStripeFactor);

        final AssignTenantsToCellRequest assignRequest = new AssignTenantsToCellRequest.Builder()
            .setTenants(List.of(
                new AssignTenantsToCellRequestData.TenantToCellAssignment()
                    .setCellIds(List.of(0))
                    .setTenantId("lkc-abcd")
            )).build();

        // The third argument is the request version (1). The failure comes from the metadata
        // level, not from the tenant or cell contents, since no cells exist here.
        assertThrows(UnsupportedVersionException.class,
            () -> control.assignTenantsToCells(assignRequest, Set.of(), (short) 1));
    }

    @Test
    void testDeleteTenantsOldVersion() {
        TenantControlManager control = new TenantControlManager(logContext, legacyFeatureControl,
            legacyCellControl, placementStrategy, replicationFactor, defaultTenantStripeFactor);

        final DeleteTenantsRequest deleteRequest = new DeleteTenantsRequest.Builder()
            .setTenants(List.of("lkc-abcd"))
            .build();

        assertThrows(UnsupportedVersionException.class,
            () -> control.deleteTenants(deleteRequest));
    }

    @Test
    void testDescribeTenantsOldVersion() {
        TenantControlManager control = new TenantControlManager(logContext, legacyFeatureControl,
            legacyCellControl, placementStrategy, replicationFactor, defaultTenantStripeFactor);

        final DescribeTenantsRequest describeRequest = new DescribeTenantsRequest.Builder()
            .setTenants(List.of("lkc-abcd"))
            .build();

        // The version check fires before any lookup, so the unknown tenant never reaches a
        // TENANT_NOT_FOUND path.
        assertThrows(UnsupportedVersionException.class,
            () -> control.describeTenants(describeRequest, describeTenantRequestVersion));
    }

    /**
     * describeTenants only reads state and always returns an empty record list. An unknown name
     * sets a top-level TENANT_NOT_FOUND, an empty filter lists every tenant, and a one-name filter
     * lists just that tenant.
     */
    @Test
    void testDescribeTenantsRequest() {
            TenantControlManager control = new TenantControlManager(logContext,
            featureControl, cellControl, placementStrategy, replicationFactor, defaultTenantStripeFactor);

            CellRecord cellRecord = new CellRecord()
                .setCellId(0)
                .setState(CellState.READY.code())
                .setMinSize((short) 2)
                .setMaxSize((short) 3);
            cellControl.replay(cellRecord.setBrokers(List.of(0, 1)));

            final String tenant = "lkc-abcd";
            final String secondTenant = "lkc-efgh";

            // Two tenants share cell 0. They are replayed in this order, and the expected response
            // below lists them in the same order, which the list equality checks.
            control.replay(new TenantRecord().setTenantId(tenant).setCellIds(List.of(0)));
            control.replay(new TenantRecord().setTenantId(secondTenant).setCellIds(List.of(0)));

            final ControllerResult<DescribeTenantsResponseData> invalidResult = control.describeTenants(
                new DescribeTenantsRequest.Builder().setTenants(Collections.singletonList("lkc-invalid")).build(), describeTenantRequestVersion);
            assertEquals(new ArrayList<>(), invalidResult.records());
            assertEquals(Errors.TENANT_NOT_FOUND.code(), invalidResult.response().errorCode());

            DescribeTenantsResponseData expectedResponseData = new DescribeTenantsResponseData()
                .setTenantDescriptions(List.of(
                    new DescribeTenantsResponseData.TenantDescription()
                    .setTenantId(tenant).setCellIds(List.of(0))
                    .setPartitionPlacementStrategy((int) PartitionPlacementStrategy.TENANT_IN_CELL.code()),
                    new DescribeTenantsResponseData.TenantDescription()
                    .setTenantId(secondTenant).setCellIds(List.of(0))
                    .setPartitionPlacementStrategy((int) PartitionPlacementStrategy.TENANT_IN_CELL.code())
                ));
            ControllerResult<DescribeTenantsResponseData> controllerResult = control.describeTenants(
                new DescribeTenantsRequest.Builder().setTenants(new ArrayList<>()).build(), describeTenantRequestVersion);
            assertEquals(new ArrayList<>(), controllerResult.records());
            assertEquals(expectedResponseData, controllerResult.response());

            DescribeTenantsResponseData expectedFilteringResponseData = new DescribeTenantsResponseData()
                .setTenantDescriptions(List.of(
                    new DescribeTenantsResponseData.TenantDescription()
                        .setTenantId(tenant).setCellIds(List.of(0))
                        .setPartitionPlacementStrategy((int) PartitionPlacementStrategy.TENANT_IN_CELL.code())
                ));
            ControllerResult<DescribeTenantsResponseData> controllerFilteringResult = control.describeTenants(
                new DescribeTenantsRequest.Builder().setTenants(Collections.singletonList(tenant)).build(), describeTenantRequestVersion);
            assertEquals(new ArrayList<>(), controllerFilteringResult.records());
            assertEquals(expectedFilteringResponseData, controllerFilteringResult.response());
    }

    /**
     * updateUnassignedTenantDescription changes the given description list in place. It appends an
     * entry with cellIds [-1] for each tenant that owns topics but has no description yet.
     */
    @Test
    void testUpdateUnassignedTenantDescription() {
        TenantControlManager tenantControl = new TenantControlManager(logContext,
            featureControl, cellControl, placementStrategy, replicationFactor, defaultTenantStripeFactor);

        CellRecord cellRecord = new CellRecord()
            .setCellId(0)
            .setState(CellState.READY.code())
            .setMinSize((short) 3)
            .setMaxSize((short) 6);
        cellControl.replay(cellRecord.setBrokers(List.of(0, 1, 2, 3, 4, 5)));

        final String tenant = "lkc-abcd";
        final String secondTenant = "lkc-efgh";

        tenantControl.replay(new TenantRecord().setTenantId(tenant).setCellIds(List.of(0)));
        tenantControl.replay(new TenantRecord().setTenantId(secondTenant).setCellIds(List.of(0)));

        DescribeTenantsResponseData expectedResponseData = new DescribeTenantsResponseData()
            .setTenantDescriptions(List.of(
                new DescribeTenantsResponseData.TenantDescription()
                    .setTenantId(tenant).setCellIds(List.of(0))
                    .setPartitionPlacementStrategy((int) PartitionPlacementStrategy.TENANT_IN_CELL.code()),
                new DescribeTenantsResponseData.TenantDescription()
                    .setTenantId(secondTenant).setCellIds(List.of(0))
                    .setPartitionPlacementStrategy((int) PartitionPlacementStrategy.TENANT_IN_CELL.code())
            ));
        // Builds the starting list from describeTenants with no filter, so it holds the two
        // replayed tenants.
        DescribeTenantsResponseData controllerResult = tenantControl.describeTenants(
            new DescribeTenantsRequest.Builder().setTenants(new ArrayList<>()).build(), describeTenantRequestVersion).response();
        assertEquals(expectedResponseData.tenantDescriptions(), controllerResult.tenantDescriptions());

        List<DescribeTenantsResponseData.TenantDescription> tenantDescriptions = controllerResult.tenantDescriptions();
        // Keys are topic names: two belong to lkc-abcd, one to lkc-efgh and one to lkc-jklm. Only
        // lkc-jklm is absent from the descriptions.
        Map<String, Uuid> clusterTopicIds = new HashMap<>();
        clusterTopicIds.put("lkc-abcd_topic_0", Uuid.randomUuid());
        clusterTopicIds.put("lkc-abcd_topic_1", Uuid.randomUuid());
        clusterTopicIds.put("lkc-efgh_topic_3", Uuid.randomUuid());
        clusterTopicIds.put("lkc-jklm_topic_4", Uuid.randomUuid());
        String unassignedTenant = "lkc-jklm";

        // Trace: prefixes lkc-abcd (twice) and lkc-efgh are already listed and are skipped.
        // lkc-jklm is added once with cellIds [-1] and the TENANT_IN_CELL strategy, which makes
        // three entries.
        tenantControl.updateUnassignedTenantDescription(tenantDescriptions, clusterTopicIds, describeTenantRequestVersion);

        DescribeTenantsResponseData updatedTenantDescriptionData = new DescribeTenantsResponseData()
            .setTenantDescriptions(List.of(
                new DescribeTenantsResponseData.TenantDescription()
                    .setTenantId(tenant).setCellIds(List.of(0))
                    .setPartitionPlacementStrategy((int) PartitionPlacementStrategy.TENANT_IN_CELL.code()),
                new DescribeTenantsResponseData.TenantDescription()
                    .setTenantId(secondTenant).setCellIds(List.of(0))
                    .setPartitionPlacementStrategy((int) PartitionPlacementStrategy.TENANT_IN_CELL.code()),
                new DescribeTenantsResponseData.TenantDescription()
                    .setTenantId(unassignedTenant).setCellIds(List.of(-1))
                    .setPartitionPlacementStrategy((int) PartitionPlacementStrategy.TENANT_IN_CELL.code())
            ));
        // The assertion reads the same list object that was passed in, which confirms the method
        // mutates its argument rather than returning a copy.
        assertEquals(updatedTenantDescriptionData.tenantDescriptions(), tenantDescriptions);
    }

    /**
     * Checks the batch assign handler at request version 1 with a replication factor of 2.
     * Failures go into failedTenants with the requested cellIds echoed back and no records;
     * success emits one TenantRecord and an empty response.
     */
    @Test
    void testAssignTenantsToCellRequest() {
        TenantControlManager control = new TenantControlManager(logContext,
            featureControl, cellControl, placementStrategy, (short) 2, defaultTenantStripeFactor);

        CellRecord cellRecord = new CellRecord()
            .setCellId(0)
            .setState(CellState.READY.code())
            .setMinSize((short) 2)
            .setMaxSize((short) 3);
        cellControl.replay(cellRecord.setBrokers(List.of(0, 1)));
        // Setters change the shared CellRecord after the first replay, so cell 0 has brokers {0,1}
        // and cell 1 has brokers {2,3}.
        cellControl.replay(cellRecord.setBrokers(List.of(2, 3)).setCellId(1));

        final String tenant = "lkc-abcd";

        control.replay(new TenantRecord().setTenantId(tenant).setCellIds(List.of(0)));

        final ControllerResult<AssignTenantsToCellResponseData> invalidTenantResult =
            control.assignTenantsToCells(new AssignTenantsToCellRequest.Builder()
                .setTenants(List.of(
                    new AssignTenantsToCellRequestData.TenantToCellAssignment()
                        .setTenantId("lkc-invalid")
                        .setCellIds(List.of(0))
                )).build(), Set.of(), (short) 1);
        AssignTenantsToCellResponseData expectedInvalidTenantResponseData = new AssignTenantsToCellResponseData()
            .setFailedTenants(List.of(
                new AssignTenantsToCellResponseData.TenantAssignmentErrors()
                    .setTenantId("lkc-invalid")
                    .setError(Errors.TENANT_NOT_FOUND.code())
                    .setErrorMessage("Tenant lkc-invalid does not exist")
                    .setCellIds(List.of(0))
            ));
        assertEquals(new ArrayList<>(), invalidTenantResult.records());
        assertEquals(expectedInvalidTenantResponseData, invalidTenantResult.response());

        final ControllerResult<AssignTenantsToCellResponseData> invalidCellIdResult =
            control.assignTenantsToCells(new AssignTenantsToCellRequest.Builder()
                .setTenants(List.of(
                    new AssignTenantsToCellRequestData.TenantToCellAssignment()
                        .setTenantId(tenant)
                        .setCellIds(List.of(5))
                )).build(), Set.of(), (short) 1);
        AssignTenantsToCellResponseData expectedInvalidCellIdResponseData = new AssignTenantsToCellResponseData()
            .setFailedTenants(List.of(
                new AssignTenantsToCellResponseData.TenantAssignmentErrors()
                    .setTenantId(tenant)
                    .setError(Errors.CELL_NOT_FOUND.code())
                    .setErrorMessage("Cells 5 does not exist")
                    .setCellIds(List.of(5))
            ));
        assertEquals(new ArrayList<>(), invalidCellIdResult.records());
        assertEquals(expectedInvalidCellIdResponseData, invalidCellIdResult.response());

        final ControllerResult<AssignTenantsToCellResponseData> insufficientBrokersResult =
            control.assignTenantsToCells(new AssignTenantsToCellRequest.Builder()
                .setTenants(List.of(
                    new AssignTenantsToCellRequestData.TenantToCellAssignment()
                        .setTenantId(tenant)
                        .setCellIds(List.of(1))
                )).build(), new HashSet<>(List.of(0, 3)), (short) 1);
        AssignTenantsToCellResponseData expectedInsufficientBrokersResponseData = new AssignTenantsToCellResponseData()
            .setFailedTenants(List.of(
                new AssignTenantsToCellResponseData.TenantAssignmentErrors()
                    .setTenantId(tenant)
                    .setError(Errors.INVALID_REQUEST.code())
                    .setErrorMessage(String.format("Tenant %s cannot be moved to cells 1 since the cells " +
                            "either does not have enough brokers to meet its minSize or does not have at least 2 alive brokers", tenant))
                    .setCellIds(List.of(1))
            ));
        assertEquals(new ArrayList<>(), insufficientBrokersResult.records());
        assertEquals(expectedInsufficientBrokersResponseData, insufficientBrokersResult.response());

        final ControllerResult<AssignTenantsToCellResponseData> tenantAssignmentResult =
            control.assignTenantsToCells(new AssignTenantsToCellRequest.Builder()
                .setTenants(List.of(
                    new AssignTenantsToCellRequestData.TenantToCellAssignment()
                        .setTenantId(tenant)
                        .setCellIds(List.of(1))
                )).build(), new HashSet<>(List.of(2, 3)), (short) 1);

        TenantRecord expectedRecord = new TenantRecord().setTenantId(tenant).setCellIds(List.of(1));
        List<ApiMessageAndVersion> expectedRecords = List.of(new ApiMessageAndVersion(
            expectedRecord, MetadataRecordType.TENANT_RECORD.highestSupportedVersion()));

        assertEquals(expectedRecords, tenantAssignmentResult.records());
        assertEquals(new AssignTenantsToCellResponseData(), tenantAssignmentResult.response());
    }


    // Validate behavior when the old request version is specified (V0).
    @Test
    void testAssignTenantsToCellRequestWithOldRequestVersion() {
        TenantControlManager control = new TenantControlManager(logContext,
            featureControl, cellControl, placementStrategy, (short) 2, defaultTenantStripeFactor);

        CellRecord cellRecord = new CellRecord()
            .setCellId(0)
            .setState(CellState.READY.code())
            .setMinSize((short) 2)
            .setMaxSize((short) 3);
        cellControl.replay(cellRecord.setBrokers(List.of(0, 1)));
        cellControl.replay(cellRecord.setBrokers(List.of(2, 3)).setCellId(1));

        final String tenant = "lkc-abcd";

        control.replay(new TenantRecord().setTenantId(tenant).setCellIds(List.of(0)));

        final ControllerResult<AssignTenantsToCellResponseData> invalidTenantResult =
            control.assignTenantsToCells(new AssignTenantsToCellRequest.Builder()
                .setTenants(List.of(
                    new AssignTenantsToCellRequestData.TenantToCellAssignment()
                        .setTenantId("lkc-invalid")
                        .setCellId(0)
                )).build(), Set.of(), (short) 0);
        AssignTenantsToCellResponseData expectedInvalidTenantResponseData = new AssignTenantsToCellResponseData()
            .setFailedTenants(List.of(
                new AssignTenantsToCellResponseData.TenantAssignmentErrors()
                    .setTenantId("lkc-invalid")
                    .setError(Errors.TENANT_NOT_FOUND.code())
                    .setErrorMessage("Tenant lkc-invalid does not exist")
                    .setCellId(0)
            ));
        assertEquals(new ArrayList<>(), invalidTenantResult.records());
        assertEquals(expectedInvalidTenantResponseData, invalidTenantResult.response());

        final ControllerResult<AssignTenantsToCellResponseData> invalidCellIdResult =
            control.assignTenantsToCells(new AssignTenantsToCellRequest.Builder()
                .setTenants(List.of(
                    new AssignTenantsToCellRequestData.TenantToCellAssignment()
                        .setTenantId(tenant)
                        .setCellId(5)
                )).build(), Set.of(), (short) 0);
        AssignTenantsToCellResponseData expectedInvalidCellIdResponseData = new AssignTenantsToCellResponseData()
            .setFailedTenants(List.of(
                new AssignTenantsToCellResponseData.TenantAssignmentErrors()
                    .setTenantId(tenant)
                    .setError(Errors.CELL_NOT_FOUND.code())
                    .setErrorMessage("Cells 5 does not exist")
                    .setCellId(5)
            ));
        assertEquals(new ArrayList<>(), invalidCellIdResult.records());
        assertEquals(expectedInvalidCellIdResponseData, invalidCellIdResult.response());

        final ControllerResult<AssignTenantsToCellResponseData> insufficientBrokersResult =
            control.assignTenantsToCells(new AssignTenantsToCellRequest.Builder()
                .setTenants(List.of(
                    new AssignTenantsToCellRequestData.TenantToCellAssignment()
                        .setTenantId(tenant)
                        .setCellId(1)
                )).build(), new HashSet<>(List.of(0, 3)), (short) 0);
        AssignTenantsToCellResponseData expectedInsufficientBrokersResponseData = new AssignTenantsToCellResponseData()
            .setFailedTenants(List.of(
                new AssignTenantsToCellResponseData.TenantAssignmentErrors()
                    .setTenantId(tenant)
                    .setError(Errors.INVALID_REQUEST.code())
                    .setErrorMessage(String.format("Tenant %s cannot be moved to cells 1 since the cells " +
                            "either does not have enough brokers to meet its minSize or does not have at least 2 alive brokers", tenant))
                    .setCellId(1)
            ));
        assertEquals(new ArrayList<>(), insufficientBrokersResult.records());
        assertEquals(expectedInsufficientBrokersResponseData, insufficientBrokersResult.response());

        final ControllerResult<AssignTenantsToCellResponseData> tenantAssignmentResult =
            control.assignTenantsToCells(new AssignTenantsToCellRequest.Builder()
                .setTenants(List.of(
                    new AssignTenantsToCellRequestData.TenantToCellAssignment()
                        .setTenantId(tenant)
                        .setCellId(1)
                )).build(), new HashSet<>(List.of(2, 3)), (short) 0);

        // Even for a version 0 request, the emitted record is built with cellIds [1].
        TenantRecord expectedRecord = new TenantRecord().setTenantId(tenant).setCellIds(List.of(1));
        List<ApiMessageAndVersion> expectedRecords = List.of(new ApiMessageAndVersion(
            expectedRecord, MetadataRecordType.TENANT_RECORD.highestSupportedVersion()));

        assertEquals(expectedRecords, tenantAssignmentResult.records());
        assertEquals(new AssignTenantsToCellResponseData(), tenantAssignmentResult.response());
    }

    /**
     * Same checks as the single-cell batch test, but each request names cells 0 and 1 together.
     */
    @Test
    void testAssignTenantsToMultipleCellsRequest() {
        TenantControlManager control = new TenantControlManager(logContext,
            featureControl, cellControl, placementStrategy, (short) 2, defaultTenantStripeFactor);

        CellRecord cellRecord = new CellRecord()
            .setCellId(0)
            .setState(CellState.READY.code())
            .setMinSize((short) 2)
            .setMaxSize((short) 3);
        cellControl.replay(cellRecord.setBrokers(List.of(0, 1)));
        cellControl.replay(cellRecord.setBrokers(List.of(2, 3)).setCellId(1));

        final String tenant = "lkc-abcd";

        control.replay(new TenantRecord().setTenantId(tenant).setCellIds(List.of(0)));

        final ControllerResult<AssignTenantsToCellResponseData> invalidTenantResult =
            control.assignTenantsToCells(new AssignTenantsToCellRequest.Builder()
                .setTenants(List.of(
                    new AssignTenantsToCellRequestData.TenantToCellAssignment()
                        .setTenantId("lkc-invalid")
                        .setCellIds(List.of(0, 1))
                )).build(), Set.of(), (short) 1);
        AssignTenantsToCellResponseData expectedInvalidTenantResponseData = new AssignTenantsToCellResponseData()
            .setFailedTenants(List.of(
                new AssignTenantsToCellResponseData.TenantAssignmentErrors()
                    .setTenantId("lkc-invalid")
                    .setError(Errors.TENANT_NOT_FOUND.code())
                    .setErrorMessage("Tenant lkc-invalid does not exist")
                    .setCellIds(List.of(0, 1))
            ));
        assertEquals(new ArrayList<>(), invalidTenantResult.records());
        assertEquals(expectedInvalidTenantResponseData, invalidTenantResult.response());

        final ControllerResult<AssignTenantsToCellResponseData> invalidCellIdResult =
            control.assignTenantsToCells(new AssignTenantsToCellRequest.Builder()
                .setTenants(List.of(
                    new AssignTenantsToCellRequestData.TenantToCellAssignment()
                        .setTenantId(tenant)
                        .setCellIds(List.of(0, 5))
                )).build(), Set.of(), (short) 1);
        AssignTenantsToCellResponseData expectedInvalidCellIdResponseData = new AssignTenantsToCellResponseData()
            .setFailedTenants(List.of(
                new AssignTenantsToCellResponseData.TenantAssignmentErrors()
                    .setTenantId(tenant)
                    .setError(Errors.CELL_NOT_FOUND.code())
                    .setErrorMessage("Cells 5 does not exist")
                    .setCellIds(List.of(0, 5))
            ));
        assertEquals(new ArrayList<>(), invalidCellIdResult.records());
        assertEquals(expectedInvalidCellIdResponseData, invalidCellIdResult.response());

        final ControllerResult<AssignTenantsToCellResponseData> insufficientBrokersResult =
            control.assignTenantsToCells(new AssignTenantsToCellRequest.Builder()
                .setTenants(List.of(
                    new AssignTenantsToCellRequestData.TenantToCellAssignment()
                        .setTenantId(tenant)
                        .setCellIds(List.of(0, 1))
                )).build(), new HashSet<>(List.of(0, 3)), (short) 1);
        AssignTenantsToCellResponseData expectedInsufficientBrokersResponseData = new AssignTenantsToCellResponseData()
            .setFailedTenants(List.of(
                new AssignTenantsToCellResponseData.TenantAssignmentErrors()
                    .setTenantId(tenant)
                    .setError(Errors.INVALID_REQUEST.code())
                    .setErrorMessage(String.format("Tenant %s cannot be moved to cells 0, 1 since the cells " +
                            "either does not have enough brokers to meet its minSize or does not have at least 2 alive brokers", tenant))
                    .setCellIds(List.of(0, 1))
            ));
        assertEquals(new ArrayList<>(), insufficientBrokersResult.records());
        assertEquals(expectedInsufficientBrokersResponseData, insufficientBrokersResult.response());

        final ControllerResult<AssignTenantsToCellResponseData> tenantAssignmentResult =
            control.assignTenantsToCells(new AssignTenantsToCellRequest.Builder()
                .setTenants(List.of(
                    new AssignTenantsToCellRequestData.TenantToCellAssignment()
                        .setTenantId(tenant)
                        .setCellIds(List.of(0, 1))
                )).build(), new HashSet<>(List.of(0, 1, 2, 3)), (short) 1);

        TenantRecord expectedRecord = new TenantRecord().setTenantId(tenant).setCellIds(List.of(0, 1));
        List<ApiMessageAndVersion> expectedRecords = List.of(new ApiMessageAndVersion(
            expectedRecord, MetadataRecordType.TENANT_RECORD.highestSupportedVersion()));

        assertEquals(expectedRecords, tenantAssignmentResult.records());
        assertEquals(new AssignTenantsToCellResponseData(), tenantAssignmentResult.response());
    }

    /**
     * Shows that an INITIATED cell migration changes how unknown tenants are handled. Before the
     * migration they fail with TENANT_NOT_FOUND; after it, assigning them emits a new
     * TenantRecord.
     */
    @Test
    void testAssignTenantsToCellRequestWithCellMigrationEnabled() {
        TenantControlManager control = new TenantControlManager(logContext,
            featureControl, cellControl, placementStrategy, (short) 2, defaultTenantStripeFactor);

        CellRecord cellRecord = new CellRecord()
            .setCellId(0)
            .setState(CellState.READY.code())
            .setMinSize((short) 2)
            .setMaxSize((short) 3);
        cellControl.replay(cellRecord.setBrokers(List.of(0, 1)));
        cellControl.replay(cellRecord.setBrokers(List.of(2, 3)).setCellId(1));

        final String tenant = "lkc-abcd";

        control.replay(new TenantRecord().setTenantId(tenant).setCellIds(List.of(0)));

        final ControllerResult<AssignTenantsToCellResponseData> tenantAssignmentResult = control.assignTenantsToCells(
            new AssignTenantsToCellRequest.Builder()
                .setTenants(List.of(
                    new AssignTenantsToCellRequestData.TenantToCellAssignment()
                        .setTenantId(tenant)
                        .setCellIds(List.of(1))
                )).build(), new HashSet<>(List.of(2, 3)), (short) 1);
        TenantRecord expectedRecord = new TenantRecord().setTenantId(tenant).setCellIds(List.of(1));
        List<ApiMessageAndVersion> expectedRecords = List.of(new ApiMessageAndVersion(
            expectedRecord, MetadataRecordType.TENANT_RECORD.highestSupportedVersion()));
        assertEquals(expectedRecords, tenantAssignmentResult.records());
        assertEquals(new AssignTenantsToCellResponseData(), tenantAssignmentResult.response());

        final ControllerResult<AssignTenantsToCellResponseData> invalidTenantResult =
            control.assignTenantsToCells(new AssignTenantsToCellRequest.Builder()
                .setTenants(List.of(
                    new AssignTenantsToCellRequestData.TenantToCellAssignment()
                        .setTenantId("lkc-invalid")
                        .setCellIds(List.of(1))
                )).build(), new HashSet<>(List.of(0, 1)), (short) 1);
        AssignTenantsToCellResponseData expectedInvalidTenantResponseData = new AssignTenantsToCellResponseData()
            .setFailedTenants(List.of(
                new AssignTenantsToCellResponseData.TenantAssignmentErrors()
                    .setTenantId("lkc-invalid")
                    .setError(Errors.TENANT_NOT_FOUND.code())
                    .setErrorMessage("Tenant lkc-invalid does not exist")
                    .setCellIds(List.of(1))
            ));
        assertEquals(new ArrayList<>(), invalidTenantResult.records());
        assertEquals(expectedInvalidTenantResponseData, invalidTenantResult.response());

        // From here on cellControl reports the migration as INITIATED for the rest of this test.
        ControllerResult<AlterCellMigrationResponseData> controllerAlterMigrationStateResult = cellControl.alterCellMigration(new AlterCellMigrationRequest.Builder().setState(CellMigrationState.INITIATED).build());
        CellMigrationRecord cellMigrationRecord = new CellMigrationRecord()
            .setState(CellMigrationState.INITIATED.code());
        List<ApiMessageAndVersion> expectedCellMigrationRecords = List.of(new ApiMessageAndVersion(
            cellMigrationRecord, MetadataRecordType.CELL_MIGRATION_RECORD.highestSupportedVersion()));

        assertEquals(expectedCellMigrationRecords, controllerAlterMigrationStateResult.records());
        assertEquals(ApiError.NONE.error().code(), controllerAlterMigrationStateResult.response().errorCode());

        final ControllerResult<AssignTenantsToCellResponseData> invalidTenantAssignmentResult =
            control.assignTenantsToCells(new AssignTenantsToCellRequest.Builder()
                .setTenants(List.of(
                    new AssignTenantsToCellRequestData.TenantToCellAssignment()
                        .setTenantId("lkc-invalid")
                        .setCellIds(List.of(0))
                )).build(), new HashSet<>(List.of(0, 1)), (short) 1);

        // Once the cell migration state is "INITIATED",
        // assigning an unknown tenant creates its tenant record.
        TenantRecord expectedInvalidTenantAssignmentRecord = new TenantRecord().setTenantId("lkc-invalid").setCellIds(List.of(0));
        List<ApiMessageAndVersion> expectedInvalidTenantAssignmentRecords = List.of(new ApiMessageAndVersion(
            expectedInvalidTenantAssignmentRecord, MetadataRecordType.TENANT_RECORD.highestSupportedVersion()));

        assertEquals(expectedInvalidTenantAssignmentRecords, invalidTenantAssignmentResult.records());
        assertEquals(new AssignTenantsToCellResponseData(), invalidTenantAssignmentResult.response());
    }

    /**
     * Multi-cell version of the migration test: an unknown tenant assigned to [0, 1] fails before
     * INITIATED and gets a TenantRecord with cellIds [0, 1] afterward.
     */
    @Test
    void testAssignTenantsToMultipleCellsRequestWithCellMigrationEnabled() {
        TenantControlManager control = new TenantControlManager(logContext,
            featureControl, cellControl, placementStrategy, (short) 2, defaultTenantStripeFactor);

        CellRecord cellRecord = new CellRecord()
            .setCellId(0)
            .setState(CellState.READY.code())
            .setMinSize((short) 2)
            .setMaxSize((short) 3);
        cellControl.replay(cellRecord.setBrokers(List.of(0, 1)));
        cellControl.replay(cellRecord.setBrokers(List.of(2, 3)).setCellId(1));

        final String tenant = "lkc-abcd";

        control.replay(new TenantRecord().setTenantId(tenant).setCellIds(List.of(0)));

        final ControllerResult<AssignTenantsToCellResponseData> tenantAssignmentResult =
            control.assignTenantsToCells(new AssignTenantsToCellRequest.Builder()
                .setTenants(List.of(
                    new AssignTenantsToCellRequestData.TenantToCellAssignment()
                        .setTenantId(tenant)
                        .setCellIds(List.of(0, 1))
                )).build(), new HashSet<>(List.of(0, 1, 2, 3)), (short) 1);
        TenantRecord expectedRecord = new TenantRecord().setTenantId(tenant).setCellIds(List.of(0, 1));
        List<ApiMessageAndVersion> expectedRecords = List.of(new ApiMessageAndVersion(
            expectedRecord, MetadataRecordType.TENANT_RECORD.highestSupportedVersion()));
        assertEquals(expectedRecords, tenantAssignmentResult.records());
        assertEquals(new AssignTenantsToCellResponseData(), tenantAssignmentResult.response());

        final ControllerResult<AssignTenantsToCellResponseData> invalidTenantResult =
            control.assignTenantsToCells(new AssignTenantsToCellRequest.Builder()
                .setTenants(List.of(
                   new AssignTenantsToCellRequestData.TenantToCellAssignment()
                        .setTenantId("lkc-invalid")
                        .setCellIds(List.of(0, 1))
                )).build(), new HashSet<>(List.of(0, 1, 2, 3)), (short) 1);
        AssignTenantsToCellResponseData expectedInvalidTenantResponseData = new AssignTenantsToCellResponseData()
            .setFailedTenants(List.of(
                new AssignTenantsToCellResponseData.TenantAssignmentErrors()
                    .setTenantId("lkc-invalid")
                    .setError(Errors.TENANT_NOT_FOUND.code())
                    .setErrorMessage("Tenant lkc-invalid does not exist")
                    .setCellIds(List.of(0, 1))
            ));
        assertEquals(new ArrayList<>(), invalidTenantResult.records());
        assertEquals(expectedInvalidTenantResponseData, invalidTenantResult.response());

        ControllerResult<AlterCellMigrationResponseData> controllerAlterMigrationStateResult =
            cellControl.alterCellMigration(new AlterCellMigrationRequest.Builder()
                .setState(CellMigrationState.INITIATED).build());
        CellMigrationRecord cellMigrationRecord = new CellMigrationRecord()
                .setState(CellMigrationState.INITIATED.code());
        List<ApiMessageAndVersion> expectedCellMigrationRecords = List.of(new ApiMessageAndVersion(
            cellMigrationRecord, MetadataRecordType.CELL_MIGRATION_RECORD.highestSupportedVersion()));

        assertEquals(expectedCellMigrationRecords, controllerAlterMigrationStateResult.records());
        assertEquals(ApiError.NONE.error().code(), controllerAlterMigrationStateResult.response().errorCode());

        final ControllerResult<AssignTenantsToCellResponseData> invalidTenantAssignmentResult =
            control.assignTenantsToCells(new AssignTenantsToCellRequest.Builder()
                .setTenants(List.of(
                    new AssignTenantsToCellRequestData.TenantToCellAssignment()
                        .setTenantId("lkc-invalid")
                        .setCellIds(List.of(0, 1))
                )).build(), new HashSet<>(List.of(0, 1, 2, 3)), (short) 1);

        // Once the cell migration state is "INITIATED",
        // assigning an unknown tenant creates its tenant record.
        TenantRecord expectedInvalidTenantAssignmentRecord = new TenantRecord().setTenantId("lkc-invalid").setCellIds(List.of(0, 1));
        List<ApiMessageAndVersion> expectedInvalidTenantAssignmentRecords = List.of(new ApiMessageAndVersion(
            expectedInvalidTenantAssignmentRecord, MetadataRecordType.TENANT_RECORD.highestSupportedVersion()));

        assertEquals(expectedInvalidTenantAssignmentRecords, invalidTenantAssignmentResult.records());
        assertEquals(new AssignTenantsToCellResponseData(), invalidTenantAssignmentResult.response());
    }

    /**
     * deleteTenants ignores unknown tenants: they emit no record and do not show up in
     * failedTenants. Known tenants produce one RemoveTenantRecord each.
     */
    @Test
    void testDeleteTenantsRequest() {
        TenantControlManager control = new TenantControlManager(logContext,
            featureControl, cellControl, placementStrategy, replicationFactor, defaultTenantStripeFactor);

        CellRecord cellRecord = new CellRecord()
            .setCellId(0)
            .setState(CellState.READY.code())
            .setMinSize((short) 2)
            .setMaxSize((short) 3);
        cellControl.replay(cellRecord.setBrokers(List.of(0, 1)));
        // Cell 1 has an empty broker list. No assertion here depends on it.
        cellControl.replay(cellRecord.setBrokers(new ArrayList<>()).setCellId(1));

        final String tenant = "lkc-abcd";

        control.replay(new TenantRecord().setTenantId(tenant).setCellIds(List.of(0)));

        final ControllerResult<DeleteTenantsResponseData> invalidTenantResult =
            control.deleteTenants(new DeleteTenantsRequest.Builder()
                .setTenants(List.of("lkc-invalid"))
                .build());
        // An unknown tenant is not reported as failed. The response simply carries an empty
        // failedTenants list.
        DeleteTenantsResponseData expectedInvalidTenantResponseData = new DeleteTenantsResponseData()
            .setFailedTenants(List.of());
        assertEquals(new ArrayList<>(), invalidTenantResult.records());
        assertEquals(expectedInvalidTenantResponseData, invalidTenantResult.response());

        ControllerResult<DeleteTenantsResponseData> validResult =
            control.deleteTenants(new DeleteTenantsRequest.Builder()
                .setTenants(List.of(tenant))
                .build());
        assertEquals(List.of(new ApiMessageAndVersion(new RemoveTenantRecord().setTenantId(tenant),
            MetadataRecordType.REMOVE_TENANT_RECORD.highestSupportedVersion())), validResult.records());
        assertEquals(new DeleteTenantsResponseData().setFailedTenants(new ArrayList<>()), validResult.response());

        // The earlier removal was never replayed, so the tenant still exists. A mixed request
        // emits its RemoveTenantRecord again and skips lkc-invalid without an error.
        validResult =
            control.deleteTenants(new DeleteTenantsRequest.Builder()
                .setTenants(List.of(tenant, "lkc-invalid"))
                .build());
        assertEquals(List.of(new ApiMessageAndVersion(new RemoveTenantRecord().setTenantId(tenant),
            MetadataRecordType.REMOVE_TENANT_RECORD.highestSupportedVersion())), validResult.records());
        assertEquals(new DeleteTenantsResponseData().setFailedTenants(new ArrayList<>()), validResult.response());
    }

    /**
     * isTenantCellPlacementEnabled is true only when all of these hold: the manager uses
     * TENANT_IN_CELL, the feature level is current, and the principal is a non-healthcheck
     * multi-tenant principal. The second Optional argument is always empty here.
     */
    @Test
    void testIsTenantCellPlacementEnabled() {
        // Both principals share the tenant name and differ only in the healthcheckTenant flag, so
        // any difference in results comes from that flag.
        MultiTenantPrincipal healthcheckTenantPrincipal =
            new MultiTenantPrincipal("lkc-abcd",
                new TenantMetadata.Builder("tenant1", null).healthcheckTenant(
                    true).build());
        MultiTenantPrincipal multiTenantPrincipal =
            new MultiTenantPrincipal("lkc-abcd",
                new TenantMetadata.Builder("tenant1", null).healthcheckTenant(
                    false).build());

        KafkaPrincipal kafkaPrincipal = KafkaPrincipal.ANONYMOUS;

        // Controller with TENANT_IN_CELL will always enable tenant-in-cell when
        // - the request is authenticated as a MultiTenantPrincipal AND
        // - the tenant is not a healthcheck tenant.
        assertTrue(
            new TenantControlManager(
                logContext,
                featureControl,
                cellControl,
                PartitionPlacementStrategy.TENANT_IN_CELL,
                replicationFactor,
                defaultTenantStripeFactor
            ).isTenantCellPlacementEnabled(
                Optional.of(multiTenantPrincipal),
                Optional.empty())
        );

        // Controller with CLUSTER_WIDE will never enable tenant-in-cell.
        assertFalse(
            new TenantControlManager(
                logContext,
                featureControl,
                cellControl,
                PartitionPlacementStrategy.CLUSTER_WIDE,
                replicationFactor,
                defaultTenantStripeFactor
            ).isTenantCellPlacementEnabled(
                Optional.of(multiTenantPrincipal),
                Optional.empty()
            )
        );

        // Controller with PARTITION_IN_CELL will never enable tenant-in-cell.
        assertFalse(
            new TenantControlManager(
                logContext,
                featureControl,
                cellControl,
                PartitionPlacementStrategy.PARTITION_IN_CELL,
                replicationFactor,
                defaultTenantStripeFactor
            ).isTenantCellPlacementEnabled(
                Optional.of(multiTenantPrincipal),
                Optional.empty()
            )
        );

        // Controller with TENANT_IN_CELL will never enable tenant-in-cell when the metadata version is not upgraded.
        assertFalse(
            new TenantControlManager(
                logContext,
                legacyFeatureControl,
                cellControl,
                PartitionPlacementStrategy.TENANT_IN_CELL,
                replicationFactor,
                defaultTenantStripeFactor
            ).isTenantCellPlacementEnabled(
                Optional.of(multiTenantPrincipal),
                Optional.empty()
            )
        );

        // These cover a healthcheck tenant, the plain anonymous principal, and null.
        // Optional.ofNullable turns null into Optional.empty().
        List<KafkaPrincipal> invalidPrincipals = Arrays.asList(
            healthcheckTenantPrincipal, kafkaPrincipal, null);
        for (KafkaPrincipal principal : invalidPrincipals) {
            // Controller with TENANT_IN_CELL will never enable tenant-in-cell for invalid principals.
            assertFalse(
                new TenantControlManager(
                    logContext,
                    featureControl,
                    cellControl,
                    PartitionPlacementStrategy.TENANT_IN_CELL,
                    replicationFactor,
                    defaultTenantStripeFactor
                ).isTenantCellPlacementEnabled(
                    Optional.ofNullable(principal),
                    Optional.empty()
                )
            );

            // Controller with CLUSTER_WIDE will never enable tenant-in-cell for invalid principals.
            assertFalse(
                new TenantControlManager(
                    logContext,
                    featureControl,
                    cellControl,
                    PartitionPlacementStrategy.CLUSTER_WIDE,
                    replicationFactor,
                    defaultTenantStripeFactor
                ).isTenantCellPlacementEnabled(
                    Optional.ofNullable(principal),
                    Optional.empty()
                )
            );

            // Controller with PARTITION_IN_CELL will never enable tenant-in-cell for invalid principals.
            assertFalse(
                new TenantControlManager(
                    logContext,
                    featureControl,
                    cellControl,
                    PartitionPlacementStrategy.PARTITION_IN_CELL,
                    replicationFactor,
                    defaultTenantStripeFactor
                ).isTenantCellPlacementEnabled(
                    Optional.ofNullable(principal),
                    Optional.empty()
                )
            );

            // Controller with TENANT_IN_CELL will never enable tenant-in-cell when the metadata version is not upgraded.
            assertFalse(
                new TenantControlManager(
                    logContext,
                    legacyFeatureControl,
                    cellControl,
                    PartitionPlacementStrategy.TENANT_IN_CELL,
                    replicationFactor,
                    defaultTenantStripeFactor
                ).isTenantCellPlacementEnabled(
                    Optional.ofNullable(principal),
                    Optional.empty()
                )
            );
        }
    }

    /**
     * calculatePartitionPlacementStrategy picks a strategy per request. A TENANT_IN_CELL manager
     * yields TENANT_IN_CELL only for non-healthcheck multi-tenant principals and PARTITION_IN_CELL
     * otherwise. CLUSTER_WIDE managers and managers at the old level yield CLUSTER_WIDE.
     */
    @Test
    void testCalculatePartitionPlacementStrategy() {
        TenantControlManager control = new TenantControlManager(
            logContext,
            featureControl,
            cellControl,
            PartitionPlacementStrategy.TENANT_IN_CELL,
            replicationFactor,
            defaultTenantStripeFactor
        );

        // A plain user principal, which is not a multi-tenant principal, so it takes the
        // PARTITION_IN_CELL branch.
        KafkaPrincipal principal = new KafkaPrincipal(KafkaPrincipal.USER_TYPE, "user");
        // The two multi-tenant principals are built the same way except for healthcheckTenant.
        // That flag alone decides between PARTITION_IN_CELL and TENANT_IN_CELL.
        MultiTenantPrincipal healthCheckTenantPrincipal = new MultiTenantPrincipal("user",
            new TenantMetadata.Builder("user", "u-user")
                .apiKeyAuthenticated(true)
                .serviceAccount(true)
                .healthcheckTenant(true)
                .build());
        MultiTenantPrincipal multitenantPrincipal = new MultiTenantPrincipal("user",
            new TenantMetadata.Builder("user", "u-user")
                .apiKeyAuthenticated(true)
                .serviceAccount(true)
                .healthcheckTenant(false)
                .build());

        // Controller with TENANT_IN_CELL will always return PARTITION_IN_CELL when the principal is not a MultiTenantPrincipal object.
        assertEquals(PartitionPlacementStrategy.PARTITION_IN_CELL,
            control.calculatePartitionPlacementStrategy(Optional.empty(), Optional.empty()));
        assertEquals(PartitionPlacementStrategy.PARTITION_IN_CELL,
            control.calculatePartitionPlacementStrategy(Optional.of(principal), Optional.empty()));
        // Controller with TENANT_IN_CELL should also return PARTITION_IN_CELL  for Healthcheck principals.
        assertEquals(PartitionPlacementStrategy.PARTITION_IN_CELL,
            control.calculatePartitionPlacementStrategy(Optional.of(healthCheckTenantPrincipal), Optional.empty()));
        // Controller with TENANT_IN_CELL will return TENANT_IN_CELL for a multitenant principal.
        assertEquals(PartitionPlacementStrategy.TENANT_IN_CELL,
            control.calculatePartitionPlacementStrategy(Optional.of(multitenantPrincipal), Optional.empty()));

        // Controller with CLUSTER_WIDE will always return CLUSTER_WIDE.
        TenantControlManager clusterWideControl = new TenantControlManager(
            logContext,
            featureControl,
            cellControl,
            PartitionPlacementStrategy.CLUSTER_WIDE,
            replicationFactor,
            defaultTenantStripeFactor
        );
        assertEquals(PartitionPlacementStrategy.CLUSTER_WIDE,
            clusterWideControl.calculatePartitionPlacementStrategy(Optional.of(principal), Optional.empty()));
        assertEquals(PartitionPlacementStrategy.CLUSTER_WIDE,
            clusterWideControl.calculatePartitionPlacementStrategy(Optional.of(healthCheckTenantPrincipal), Optional.empty()));
        assertEquals(PartitionPlacementStrategy.CLUSTER_WIDE,
            clusterWideControl.calculatePartitionPlacementStrategy(Optional.of(multitenantPrincipal), Optional.empty()));

        // The legacy feature control, paired with the current cellControl. The old metadata level
        // alone forces CLUSTER_WIDE for every principal type below.
        TenantControlManager unsupportedControl = new TenantControlManager(logContext,
            legacyFeatureControl,
            cellControl,
            PartitionPlacementStrategy.TENANT_IN_CELL,
            replicationFactor,
            defaultTenantStripeFactor);
        // Controller for TENANT_IN_CELL will return CLUSTER_WIDE if metadata version is not updated.
        assertEquals(PartitionPlacementStrategy.CLUSTER_WIDE,
            unsupportedControl.calculatePartitionPlacementStrategy(Optional.of(principal), Optional.empty()));
        assertEquals(PartitionPlacementStrategy.CLUSTER_WIDE,
            unsupportedControl.calculatePartitionPlacementStrategy(Optional.of(healthCheckTenantPrincipal), Optional.empty()));
        assertEquals(PartitionPlacementStrategy.CLUSTER_WIDE,
            unsupportedControl.calculatePartitionPlacementStrategy(Optional.of(multitenantPrincipal), Optional.empty()));
    }

    /**
     * getTenantCellIds returns a list whose first entry is -1 when the tenant has no mapping or
     * when the manager's strategy is not TENANT_IN_CELL.
     */
    @Test
    void testGetTenantCellId() {
        TenantControlManager tenantControl = new TenantControlManager(logContext, featureControl, cellControl,
            PartitionPlacementStrategy.TENANT_IN_CELL, replicationFactor, defaultTenantStripeFactor);

        String tenantId = "lkc-abcd";
        // No tenant is known yet, so the first element is -1.
        assertEquals(-1, tenantControl.getTenantCellIds(tenantId).get(0));

        CellRecord cellRecord = new CellRecord()
            .setCellId(0)
            .setState(CellState.READY.code())
            .setMinSize((short) 2)
            .setMaxSize((short) 3)
            .setBrokers(List.of(0, 1, 2));
        cellControl.replay(cellRecord);
        // This TenantRecord is replayed into cellControl, not the manager. The manager sees the
        // mapping [0] through the shared cell control.
        cellControl.replay(new TenantRecord().setTenantId(tenantId).setCellIds(List.of(0)));
        assertEquals(0, tenantControl.getTenantCellIds(tenantId).get(0));

        // After RemoveTenantRecord is replayed on cellControl, the lookup falls back to -1.
        cellControl.replay(new RemoveTenantRecord().setTenantId(tenantId));
        assertEquals(-1, tenantControl.getTenantCellIds(tenantId).get(0));

        TenantControlManager partitionInCellTenantControl = new TenantControlManager(logContext, featureControl, cellControl,
            PartitionPlacementStrategy.PARTITION_IN_CELL, replicationFactor, defaultTenantStripeFactor);
        cellControl.replay(cellRecord);
        // The mapping is restored on the shared cellControl. The PARTITION_IN_CELL manager still
        // reports -1.
        cellControl.replay(new TenantRecord().setTenantId(tenantId).setCellId(0));
        assertEquals(-1, partitionInCellTenantControl.getTenantCellIds(tenantId).get(0));

        TenantControlManager clusterWideTenantControl = new TenantControlManager(logContext, featureControl, cellControl,
            PartitionPlacementStrategy.CLUSTER_WIDE, replicationFactor, defaultTenantStripeFactor);
        cellControl.replay(cellRecord);
        // Same mapping again, read through a CLUSTER_WIDE manager, and the result is -1.
        cellControl.replay(new TenantRecord().setTenantId(tenantId).setCellId(0));
        assertEquals(-1, clusterWideTenantControl.getTenantCellIds(tenantId).get(0));
    }

    /**
     * With the legacy feature control and legacy cell control, a TENANT_IN_CELL manager reports -1
     * both before and after a mapping is replayed into legacyCellControl.
     */
    @Test
    void testGetTenantCellIdLegacyCellControl() {
        TenantControlManager tenantControl = new TenantControlManager(logContext, legacyFeatureControl, legacyCellControl,
            PartitionPlacementStrategy.TENANT_IN_CELL, replicationFactor, defaultTenantStripeFactor);

        String tenantId = "lkc-abcd";
        assertEquals(-1, tenantControl.getTenantCellIds(tenantId).get(0));

        CellRecord cellRecord = new CellRecord()
            .setCellId(0)
            .setState(CellState.READY.code())
            .setMinSize((short) 2)
            .setMaxSize((short) 3)
            .setBrokers(List.of(0, 1, 2));
        legacyCellControl.replay(cellRecord);
        legacyCellControl.replay(new TenantRecord().setTenantId(tenantId).setCellId(0));
        // The tenant is mapped to cell 0 in legacyCellControl, yet at the old feature level the
        // lookup returns -1.
        assertEquals(-1, tenantControl.getTenantCellIds(tenantId).get(0));

        legacyCellControl.replay(new RemoveTenantRecord().setTenantId(tenantId));
        assertEquals(-1, tenantControl.getTenantCellIds(tenantId).get(0));

        TenantControlManager partitionInCellTenantControl = new TenantControlManager(logContext, featureControl, cellControl,
            PartitionPlacementStrategy.PARTITION_IN_CELL, replicationFactor, defaultTenantStripeFactor);
        legacyCellControl.replay(cellRecord);
        legacyCellControl.replay(new TenantRecord().setTenantId(tenantId).setCellId(0));
        // This manager reads cellControl and uses PARTITION_IN_CELL, and the expected result is
        // -1.
        assertEquals(-1, partitionInCellTenantControl.getTenantCellIds(tenantId).get(0));

        TenantControlManager clusterWideTenantControl = new TenantControlManager(logContext, featureControl, cellControl,
            PartitionPlacementStrategy.CLUSTER_WIDE, replicationFactor, defaultTenantStripeFactor);
        legacyCellControl.replay(cellRecord);
        legacyCellControl.replay(new TenantRecord().setTenantId(tenantId).setCellId(0));
        // Same case with CLUSTER_WIDE: the expected result is -1.
        assertEquals(-1, clusterWideTenantControl.getTenantCellIds(tenantId).get(0));
    }

    /**
     * isTenantExisting is static and reads only whether the Optional holds a value. Here an empty
     * Optional gives false, and a list holding one Cell gives true.
     */
    @Test
    void testIsTenantExisting() {
        Optional<List<Cell>> emptyList = Optional.empty();
        assertEquals(false, TenantControlManager.isTenantExisting(emptyList));

        List<Cell> nonEmptyList = new ArrayList<>(List.of(
                new Cell(0, new HashSet<>(List.of(0, 1, 2)), CellState.READY, (short) 2, (short) 3)));
        assertEquals(true, TenantControlManager.isTenantExisting(Optional.of(nonEmptyList)));
    }

    /**
     * isTenantMappedToCells is static. For a present Optional, an empty list gives false and a
     * list with one Cell gives true. The two static checks thus tell "tenant known" apart from
     * "tenant placed in a cell".
     */
    @Test
    void testIsTenantMappedToCells() {
        List<Cell> emptyList = new ArrayList<>();
        assertEquals(false, TenantControlManager.isTenantMappedToCells(Optional.of(emptyList)));

        List<Cell> nonEmptyList = new ArrayList<>(List.of(
                new Cell(0, new HashSet<>(List.of(0, 1, 2)), CellState.READY, (short) 2, (short) 3)));
        assertEquals(true, TenantControlManager.isTenantMappedToCells(Optional.of(nonEmptyList)));
    }
}
