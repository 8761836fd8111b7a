/*
 * Unit tests that drive EndpointAliasControlManager through its add, remove and replay methods and
 * check the records and per-entry results it returns. Each test seeds stored state by replaying
 * EndpointAliasRecord values straight into a fresh manager, then calls addEndpointAliases or
 * removeEndpointAliases and inspects the ControllerResult. Those calls only produce records; a
 * test that needs the state to change afterwards replays the emitted record itself. Request
 * objects come from shared constants and two small builders at the end, so expected records can be
 * derived from the same field values the requests use.
 */
package org.apache.kafka.controller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.errors.UnsupportedVersionException;
import org.apache.kafka.common.message.AddEndpointAliasesRequestData;
import org.apache.kafka.common.message.AddEndpointAliasesResponseData;
import org.apache.kafka.common.message.RemoveEndpointAliasesRequestData;
import org.apache.kafka.common.message.RemoveEndpointAliasesResponseData;
import org.apache.kafka.common.metadata.EndpointAliasRecord;
import org.apache.kafka.common.metadata.RemoveEndpointAliasRecord;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.utils.internals.LogContext;
import org.apache.kafka.image.EndpointAliasesImage;
import org.apache.kafka.server.common.ApiMessageAndVersion;
import org.apache.kafka.server.common.MetadataVersion;
import org.apache.kafka.timeline.SnapshotRegistry;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Unit tests for the in-memory endpoint alias state held by {@link EndpointAliasControlManager}.
 * <p>
 * Alias entries carry a {@code generation}. Alias removal uses the same {@code id}/{@code generation}
 * shape: the controller rejects requests whose {@code generation} does not match stored state
 * for that id, and successful remove records per id.
 */
class EndpointAliasControlManagerTest {

    /**
     * Metadata version passed to every call that is expected to succeed; the two
     * unsupported-version tests pass IBP_4_3_IV0A instead.
     */
    private static final MetadataVersion MV = MetadataVersion.IBP_4_4_IV0B;
    private static final String PAIR_1 = "pair-1";
    private static final String PAIR_2 = "pair-2";

    private static final AddEndpointAliasesRequestData.EndpointAliasEntry ALIAS_ENTRY_1 =
            new AddEndpointAliasesRequestData.EndpointAliasEntry()
                    .setFromHost("glkc1-abc1.cloud.example")
                    .setFromLogicalClusterId("glkc-1")
                    .setTargetLogicalClusterId("lkc-1");

    private static final AddEndpointAliasesRequestData.EndpointAliasEntry ALIAS_ENTRY_2 =
            new AddEndpointAliasesRequestData.EndpointAliasEntry()
                    .setFromHost("glkc2-abc1.cloud.example")
                    .setFromLogicalClusterId("glkc-2")
                    .setTargetLogicalClusterId("lkc-2");

    /**
     * Shares both logical cluster ids with ALIAS_ENTRY_1 and differs only in fromHost, so an
     * accepted rewrite to this entry is told apart from stored ALIAS_1 by host alone.
     */
    private static final AddEndpointAliasesRequestData.EndpointAliasEntry ALIAS_ENTRY_3 =
            new AddEndpointAliasesRequestData.EndpointAliasEntry()
                    .setFromHost("glkc1-xyz1.cloud.example")
                    .setFromLogicalClusterId("glkc-1")
                    .setTargetLogicalClusterId("lkc-1");

    /**
     * Record-side copies of the three request entries, built from their getters so the expected
     * records can never drift from the request fields they should mirror.
     */
    private static final EndpointAliasRecord.EndpointAlias ALIAS_1 =
            new EndpointAliasRecord.EndpointAlias()
                    .setFromHost(ALIAS_ENTRY_1.fromHost())
                    .setFromLogicalClusterId(ALIAS_ENTRY_1.fromLogicalClusterId())
                    .setTargetLogicalClusterId(ALIAS_ENTRY_1.targetLogicalClusterId());
    private static final EndpointAliasRecord.EndpointAlias ALIAS_2 =
            new EndpointAliasRecord.EndpointAlias()
                    .setFromHost(ALIAS_ENTRY_2.fromHost())
                    .setFromLogicalClusterId(ALIAS_ENTRY_2.fromLogicalClusterId())
                    .setTargetLogicalClusterId(ALIAS_ENTRY_2.targetLogicalClusterId());
    private static final EndpointAliasRecord.EndpointAlias ALIAS_3 =
            new EndpointAliasRecord.EndpointAlias()
                    .setFromHost(ALIAS_ENTRY_3.fromHost())
                    .setFromLogicalClusterId(ALIAS_ENTRY_3.fromLogicalClusterId())
                    .setTargetLogicalClusterId(ALIAS_ENTRY_3.targetLogicalClusterId());

    /**
     * Rebuilt before each test with its own SnapshotRegistry, so every test starts with no stored
     * aliases and state cannot leak between tests.
     */
    private EndpointAliasControlManager manager;

    @BeforeEach
    void setUp() {
        manager = new EndpointAliasControlManager(new SnapshotRegistry(new LogContext()));
    }

    @Test
    void testAddNewEndpointAliases() {
        AddEndpointAliasesRequestData request =
                new AddEndpointAliasesRequestData()
                        .setEndpointAliases(Collections.singletonList(
                        new AddEndpointAliasesRequestData.EndpointAliasData()
                                .setId(PAIR_1)
                                .setGeneration(1L)
                                .setAliases(Arrays.asList(ALIAS_ENTRY_1, ALIAS_ENTRY_2))));

        // One EndpointAliasData with two entries should yield exactly one record holding both
        // aliases, in request order, at record version 0.
        ControllerResult<AddEndpointAliasesResponseData> result = manager.addEndpointAliases(request, MV);

        assertEquals(Errors.NONE.code(), result.response().errorCode());
        assertEquals(1, result.records().size());
        assertEquals((short) 0, result.records().get(0).version());
        assertEquals(new EndpointAliasRecord()
                        .setId(PAIR_1)
                        .setGeneration(1L)
                        .setEndpointAliases(List.of(ALIAS_1, ALIAS_2)),
                result.records().get(0).message());
    }

    @Test
    void testGenerationCheck() {
        // Stored state at generation 5 only accepts a strictly larger incoming generation, which
        // rewrites the full aliases list.
        manager.replay(new EndpointAliasRecord()
                .setId(PAIR_1)
                .setGeneration(5L)
                .setEndpointAliases(List.of(ALIAS_1)));

        // Neither the lower (3) nor the equal (5) generation is reported as an error: the
        // top-level code stays NONE and the only sign of the skip is an empty record list.
        ControllerResult<AddEndpointAliasesResponseData> lowerResult =
                manager.addEndpointAliases(requestWithSingleAlias(PAIR_1, 3L, ALIAS_ENTRY_3), MV);
        assertEquals(Errors.NONE.code(), lowerResult.response().errorCode());
        assertTrue(lowerResult.records().isEmpty());

        // Equal generation is also stale.
        ControllerResult<AddEndpointAliasesResponseData> equalResult =
                manager.addEndpointAliases(requestWithSingleAlias(PAIR_1, 5L, ALIAS_ENTRY_3), MV);
        assertEquals(Errors.NONE.code(), equalResult.response().errorCode());
        assertTrue(equalResult.records().isEmpty());

        // No record is replayed between these calls, so the stored generation is still 5 for each
        // of them and their order does not matter.
        ControllerResult<AddEndpointAliasesResponseData> higherResult =
                manager.addEndpointAliases(requestWithSingleAlias(PAIR_1, 7L, ALIAS_ENTRY_3), MV);
        assertEquals(Errors.NONE.code(), higherResult.response().errorCode());
        assertEquals(1, higherResult.records().size());
        // The accepted record carries only ALIAS_3; ALIAS_1 from the stored generation 5 is not
        // merged in, which shows the list is replaced rather than appended to.
        assertEquals(new EndpointAliasRecord()
                        .setId(PAIR_1)
                        .setGeneration(7L)
                        .setEndpointAliases(List.of(ALIAS_3)),
                higherResult.records().get(0).message());
    }

    @Test
    void testRecordsFeedIntoEndpointAliasesImage() {
        // The emitted records must be enough to build an EndpointAliasesImage that resolves
        // every incoming host.
        AddEndpointAliasesRequestData request = new AddEndpointAliasesRequestData()
                .setEndpointAliases(Arrays.asList(
                        new AddEndpointAliasesRequestData.EndpointAliasData()
                                .setId(PAIR_1)
                                .setGeneration(1L)
                                .setAliases(Arrays.asList(ALIAS_ENTRY_1, ALIAS_ENTRY_3)),
                        new AddEndpointAliasesRequestData.EndpointAliasData()
                                .setId(PAIR_2)
                                .setGeneration(1L)
                                .setAliases(Collections.singletonList(ALIAS_ENTRY_2))));

        // Two ids in one request give two records, one per id, not one per alias entry.
        ControllerResult<AddEndpointAliasesResponseData> result = manager.addEndpointAliases(request, MV);
        assertEquals(Errors.NONE.code(), result.response().errorCode());
        assertEquals(2, result.records().size());

        // Records are keyed by id, so the order in which they were emitted does not affect the
        // image built below.
        Map<String, EndpointAliasRecord> recordsById = new HashMap<>();
        for (ApiMessageAndVersion m : result.records()) {
            EndpointAliasRecord r = (EndpointAliasRecord) m.message();
            recordsById.put(r.id(), r);
        }
        EndpointAliasesImage image = new EndpointAliasesImage(recordsById);

        // Three hosts resolve to targets although only two records exist, because PAIR_1's record
        // holds both ALIAS_ENTRY_1 and ALIAS_ENTRY_3.
        Map<String, String> expected = Map.of(
                ALIAS_ENTRY_1.fromHost(), ALIAS_ENTRY_1.targetLogicalClusterId(),
                ALIAS_ENTRY_2.fromHost(), ALIAS_ENTRY_2.targetLogicalClusterId(),
                ALIAS_ENTRY_3.fromHost(), ALIAS_ENTRY_3.targetLogicalClusterId());
        assertEquals(expected, image.endpointIdByHost());
    }

    @Test
    void testMultipleAliasesWithPartialSkip() {
        // Mixed scenario: one id is stale (skipped), another is new (accepted). Records
        // are emitted for the accepted id only.
        manager.replay(new EndpointAliasRecord()
                .setId(PAIR_1)
                .setGeneration(10L)
                .setEndpointAliases(List.of(ALIAS_1)));

        // PAIR_1 asks for generation 5 against stored 10, so it is stale; PAIR_2 has no stored
        // state, so generation 1 is enough for it.
        AddEndpointAliasesRequestData request = new AddEndpointAliasesRequestData()
                .setEndpointAliases(Arrays.asList(
                        new AddEndpointAliasesRequestData.EndpointAliasData()
                                .setId(PAIR_1)
                                .setGeneration(5L)
                                .setAliases(Collections.singletonList(ALIAS_ENTRY_3)),
                        new AddEndpointAliasesRequestData.EndpointAliasData()
                                .setId(PAIR_2)
                                .setGeneration(1L)
                                .setAliases(Collections.singletonList(ALIAS_ENTRY_2))));

        ControllerResult<AddEndpointAliasesResponseData> result = manager.addEndpointAliases(request, MV);
        assertEquals(Errors.NONE.code(), result.response().errorCode());
        assertEquals(1, result.records().size());
        // Only the record list is checked here; the per-entry results for the skipped id are not
        // asserted.
        assertEquals(PAIR_2, ((EndpointAliasRecord) result.records().get(0).message()).id());
    }

    @Test
    void testAddEndpointAliasesUnsupportedMetadataVersion() {
        AddEndpointAliasesRequestData request = new AddEndpointAliasesRequestData()
                .setEndpointAliases(Collections.singletonList(
                        new AddEndpointAliasesRequestData.EndpointAliasData()
                                .setId(PAIR_1)
                                .setGeneration(1L)
                                .setAliases(Collections.singletonList(ALIAS_ENTRY_1))));

        // An unsupported metadata version surfaces as a thrown exception rather than as an error
        // code in the response.
        assertThrows(UnsupportedVersionException.class,
                () -> manager.addEndpointAliases(request, MetadataVersion.IBP_4_3_IV0A));
    }

    @Test
    void testAddEndpointAliasesDuplicateIdInRequest() {
        // The second PAIR_1 entry carries a higher generation than the first, which shows that
        // duplicate detection ignores generation and the first occurrence in the request wins.
        AddEndpointAliasesRequestData request = new AddEndpointAliasesRequestData()
                .setEndpointAliases(Arrays.asList(
                        new AddEndpointAliasesRequestData.EndpointAliasData()
                                .setId(PAIR_1)
                                .setGeneration(1L)
                                .setAliases(Collections.singletonList(ALIAS_ENTRY_1)),
                        new AddEndpointAliasesRequestData.EndpointAliasData()
                                .setId(PAIR_1)
                                .setGeneration(2L)
                                .setAliases(Collections.singletonList(ALIAS_ENTRY_3))));

        ControllerResult<AddEndpointAliasesResponseData> result = manager.addEndpointAliases(request, MV);

        // A duplicate fails only its own entry: the top-level code stays NONE, the single record
        // comes from the first PAIR_1 entry, and results line up one-to-one with request entries.
        assertEquals(Errors.NONE.code(), result.response().errorCode());
        assertEquals(1, result.records().size());
        assertEquals(2, result.response().results().size());
        assertEquals(Errors.NONE.code(), result.response().results().get(0).errorCode());
        assertEquals(Errors.DUPLICATE_ENDPOINT_ALIAS.code(),
                result.response().results().get(1).errorCode());
    }

    @Test
    void testRemoveEndpointAliases() {
        // Unknown id emits an UNKNOWN_ENDPOINT_ALIAS response and no records.
        ControllerResult<RemoveEndpointAliasesResponseData> unknown =
                manager.removeEndpointAliases(requestToRemove(new IdGen(PAIR_1, 1L)), MV);
        // Per-id failures such as an unknown id are reported in results, never in the top-level
        // error code.
        assertEquals(Errors.NONE.code(), unknown.response().errorCode());
        assertTrue(unknown.records().isEmpty());
        assertEquals(1, unknown.response().results().size());
        assertEquals(Errors.UNKNOWN_ENDPOINT_ALIAS.code(),
                unknown.response().results().get(0).errorCode());

        // Seed two entries with generation-matching EndpointAliasRecords.
        manager.replay(new EndpointAliasRecord()
                .setId(PAIR_1)
                .setGeneration(1L)
                .setEndpointAliases(List.of(ALIAS_1, ALIAS_2)));
        manager.replay(new EndpointAliasRecord()
                .setId(PAIR_2)
                .setGeneration(1L)
                .setEndpointAliases(List.of(ALIAS_2)));

        // Removal succeeds here because the requested generation 1 equals the generation just
        // replayed for PAIR_1.
        ControllerResult<RemoveEndpointAliasesResponseData> existing =
                manager.removeEndpointAliases(requestToRemove(new IdGen(PAIR_1, 1L)), MV);
        assertEquals(Errors.NONE.code(), existing.response().errorCode());
        assertEquals(1, existing.records().size());
        assertEquals((short) 0, existing.records().get(0).version());
        // The remove record carries only the id, not the generation, so the generation match is
        // enforced only when the request is turned into records.
        assertEquals(new RemoveEndpointAliasRecord().setId(PAIR_1), existing.records().get(0).message());

        // Replay the remove. Entry is gone; other entries are unaffected.
        manager.replay((RemoveEndpointAliasRecord) existing.records().get(0).message());
        assertFalse(manager.endpointAliases().containsKey(PAIR_1));
        assertTrue(manager.endpointAliases().containsKey(PAIR_2));
    }

    @Test
    void testRemoveEndpointAliasesPerIdErrors() {
        // Four request entries: PAIR_1 matches stored state, unknownId has no stored state, PAIR_2
        // matches stored state, and PAIR_1 is repeated. The controller should remove the matching
        // ids and report per-id errors for the rest.
        String unknownId = "pair-unknown";
        manager.replay(new EndpointAliasRecord()
                .setId(PAIR_1)
                .setGeneration(1L)
                .setEndpointAliases(List.of(ALIAS_1)));
        manager.replay(new EndpointAliasRecord()
                .setId(PAIR_2)
                .setGeneration(1L)
                .setEndpointAliases(List.of(ALIAS_2)));

        // Results are expected in request order: PAIR_1, unknownId, PAIR_2, then PAIR_1 again.
        ControllerResult<RemoveEndpointAliasesResponseData> result =
                manager.removeEndpointAliases(requestToRemove(
                        new IdGen(PAIR_1, 1L),
                        new IdGen(unknownId, 1L),
                        new IdGen(PAIR_2, 1L),
                        new IdGen(PAIR_1, 1L)), MV);

        assertEquals(Errors.NONE.code(), result.response().errorCode());
        // Two records, for the first PAIR_1 and for PAIR_2, in request order; the unknown id and
        // the repeated PAIR_1 emit nothing.
        assertEquals(2, result.records().size());
        assertEquals(new RemoveEndpointAliasRecord().setId(PAIR_1), result.records().get(0).message());
        assertEquals(new RemoveEndpointAliasRecord().setId(PAIR_2), result.records().get(1).message());

        assertEquals(4, result.response().results().size());
        assertEquals(Errors.NONE.code(), result.response().results().get(0).errorCode());
        assertEquals(Errors.UNKNOWN_ENDPOINT_ALIAS.code(), result.response().results().get(1).errorCode());
        assertEquals(Errors.NONE.code(), result.response().results().get(2).errorCode());
        // The repeated PAIR_1 carries the same matching generation as the first, yet still gets
        // DUPLICATE_ENDPOINT_ALIAS, so duplicate detection wins over the generation check.
        assertEquals(Errors.DUPLICATE_ENDPOINT_ALIAS.code(), result.response().results().get(3).errorCode());
    }

    @Test
    void testRemoveGenerationCheck() {
        // PAIR_1 has entries at generation 5. Removing with a stale generation is rejected
        // per-id; removing with the matching generation succeeds.
        manager.replay(new EndpointAliasRecord()
                .setId(PAIR_1)
                .setGeneration(5L)
                .setEndpointAliases(List.of(ALIAS_1)));

        // Unlike a stale add, which is skipped with no records, a remove whose generation differs
        // from stored state gets INVALID_REQUEST in its per-id result.
        ControllerResult<RemoveEndpointAliasesResponseData> staleResult =
                manager.removeEndpointAliases(requestToRemove(new IdGen(PAIR_1, 3L)), MV);
        assertEquals(Errors.NONE.code(), staleResult.response().errorCode());
        assertTrue(staleResult.records().isEmpty());
        assertEquals(Errors.INVALID_REQUEST.code(), staleResult.response().results().get(0).errorCode());
        // Confirms that the rejected remove left PAIR_1's stored state in place.
        assertTrue(manager.endpointAliases().containsKey(PAIR_1));

        ControllerResult<RemoveEndpointAliasesResponseData> currentResult =
                manager.removeEndpointAliases(requestToRemove(new IdGen(PAIR_1, 5L)), MV);
        // Generation 5 equals the stored generation, so exactly one remove record is emitted;
        // higher-than-stored generations are not exercised here.
        assertEquals(1, currentResult.records().size());
        assertEquals(new RemoveEndpointAliasRecord().setId(PAIR_1), currentResult.records().get(0).message());
    }

    @Test
    void testRemoveEndpointAliasesUnsupportedMetadataVersion() {
        // PAIR_1 is seeded with a matching generation first, so the exception can only come from
        // the metadata version and not from an unknown id.
        manager.replay(new EndpointAliasRecord()
                .setId(PAIR_1)
                .setGeneration(1L)
                .setEndpointAliases(List.of(ALIAS_1)));

        assertThrows(UnsupportedVersionException.class,
                () -> manager.removeEndpointAliases(
                        requestToRemove(new IdGen(PAIR_1, 1L)),
                        MetadataVersion.IBP_4_3_IV0A));
    }

    @Test
    void testRecreateAfterRemoveIsNotBlockedByStaleGeneration() {
        // Once the entry is removed, a recreate is not bound by the removed entry's generation:
        // any fresh generation starts a new incarnation.
        manager.replay(new EndpointAliasRecord()
                .setId(PAIR_1)
                .setGeneration(10L)
                .setEndpointAliases(List.of(ALIAS_1)));

        // The remove uses generation 10, matching stored state, and the record is then replayed so
        // the id is actually gone before the recreate.
        ControllerResult<RemoveEndpointAliasesResponseData> removeResult =
                manager.removeEndpointAliases(
                        requestToRemove(new IdGen(PAIR_1, 10L)), MV);
        assertEquals(1, removeResult.records().size());
        manager.replay((RemoveEndpointAliasRecord) removeResult.records().get(0).message());
        assertFalse(manager.endpointAliases().containsKey(PAIR_1));

        // Recreate at a fresh generation must succeed and restart the generation floor.
        ControllerResult<AddEndpointAliasesResponseData> recreateResult =
                manager.addEndpointAliases(
                        requestWithSingleAlias(PAIR_1, 1L, ALIAS_ENTRY_3), MV);
        assertEquals(Errors.NONE.code(), recreateResult.response().errorCode());
        assertEquals(1, recreateResult.records().size());
        assertEquals(new EndpointAliasRecord()
                        .setId(PAIR_1)
                        .setGeneration(1L)
                        .setEndpointAliases(List.of(ALIAS_3)),
                recreateResult.records().get(0).message());
    }

    /**
     * Builds an add request with one id and a single alias entry, which is the shape the
     * generation and recreate tests need.
     */
    private static AddEndpointAliasesRequestData requestWithSingleAlias(
            String id,
            long generation,
            AddEndpointAliasesRequestData.EndpointAliasEntry entry
    ) {
        return new AddEndpointAliasesRequestData()
                .setEndpointAliases(Collections.singletonList(
                        new AddEndpointAliasesRequestData.EndpointAliasData()
                                .setId(id)
                                .setGeneration(generation)
                                .setAliases(Collections.singletonList(entry))));
    }

    /**
     * Pairs an id with the generation a remove request should carry for it.
     */
    private record IdGen(String id, long generation) {
    }

    /**
     * Keeps the argument order, so results and records can be checked by index; calling it with no
     * arguments gives a request with an empty list.
     */
    private static RemoveEndpointAliasesRequestData requestToRemove(IdGen... idGens) {
        List<RemoveEndpointAliasesRequestData.RemoveEndpointAliasData> entries = new ArrayList<>();
        for (IdGen idGen : idGens) {
            entries.add(new RemoveEndpointAliasesRequestData.RemoveEndpointAliasData()
                    .setId(idGen.id()).setGeneration(idGen.generation()));
        }
        return new RemoveEndpointAliasesRequestData().setRemoveEndpointAliases(entries);
    }
}
