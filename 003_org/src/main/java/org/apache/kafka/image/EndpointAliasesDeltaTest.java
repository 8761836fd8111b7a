/*
 * Tests that an EndpointAliasesDelta built over an existing EndpointAliasesImage applies replayed
 * alias records and removal records, and that finishSnapshot drops ids not replayed since the
 * delta was created. Each test seeds an image from a map keyed by record id, replays records into
 * a delta, calls apply to get a new image, and then checks endpointAliasesById, and once
 * endpointIdByHost. The aliasRecord helper builds a record with exactly one alias, so the tests
 * vary only the id, generation, host and target.
 */
package org.apache.kafka.image;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.metadata.EndpointAliasRecord;
import org.apache.kafka.common.metadata.RemoveEndpointAliasRecord;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class EndpointAliasesDeltaTest {

    @Test
    void testReplayAddUpdatesOrCreatesAliasSet() {
        EndpointAliasRecord r1 = aliasRecord("pair-1", 1L,
                "glkc1-abc1.confluent.cloud", "lkc-1");
        Map<String, EndpointAliasRecord> initial = new HashMap<>();
        initial.put("pair-1", r1);

        EndpointAliasesDelta delta = new EndpointAliasesDelta(new EndpointAliasesImage(initial));

        EndpointAliasRecord updated1 = aliasRecord("pair-1", 2L,
                "glkc1-abc1.confluent.cloud", "lkc-1");
        EndpointAliasRecord r2 = aliasRecord("pair-2", 1L,
                "glkc2-abc1.confluent.cloud", "lkc-2");
        // Replaying a record whose id already exists replaces the whole stored record, here
        // generation 1 becomes 2, while a new id is added alongside it, giving two entries in the
        // result.
        delta.replay(updated1);
        delta.replay(r2);

        EndpointAliasesImage result = delta.apply();
        Assertions.assertEquals(2, result.endpointAliasesById().size());
        Assertions.assertEquals(updated1, result.endpointAliasesById().get("pair-1"));
        Assertions.assertEquals(r2, result.endpointAliasesById().get("pair-2"));
    }

    @Test
    void testReplayRemoveDropsAliasSets() {
        EndpointAliasRecord r2 = aliasRecord("pair-2", 1L,
                "glkc2-abc1.confluent.cloud", "lkc-2");
        Map<String, EndpointAliasRecord> initial = new HashMap<>();
        initial.put("pair-1", aliasRecord("pair-1", 1L,
                "glkc1-abc1.confluent.cloud", "lkc-1"));
        initial.put("pair-2", r2);

        EndpointAliasesDelta delta = new EndpointAliasesDelta(new EndpointAliasesImage(initial));

        delta.replay(new RemoveEndpointAliasRecord().setId("pair-1"));
        EndpointAliasesImage result = delta.apply();
        Assertions.assertEquals(1, result.endpointAliasesById().size());
        Assertions.assertFalse(result.endpointAliasesById().containsKey("pair-1"));
        Assertions.assertEquals(r2, result.endpointAliasesById().get("pair-2"));

        // Removing the last one empties the image.
        delta = new EndpointAliasesDelta(result);
        delta.replay(new RemoveEndpointAliasRecord().setId("pair-2"));
        result = delta.apply();
        Assertions.assertTrue(result.endpointAliasesById().isEmpty());
        // The host map is derived from the stored records, so it must empty along with them.
        Assertions.assertTrue(result.endpointIdByHost().isEmpty());
    }

    @Test
    void testFinishSnapshotRemovesMissingIds() {
        // finishSnapshot discards every id that was not replayed in the snapshot.
        Map<String, EndpointAliasRecord> initial = new HashMap<>();
        initial.put("pair-1", aliasRecord("pair-1", 1L, "glkc1-abc1.confluent.cloud", "lkc-1"));
        initial.put("pair-2", aliasRecord("pair-2", 1L, "glkc2-abc1.confluent.cloud", "lkc-2"));
        EndpointAliasesDelta delta = new EndpointAliasesDelta(new EndpointAliasesImage(initial));

        EndpointAliasRecord u1 = aliasRecord("pair-1", 2L, "glkc1-abc1.confluent.cloud", "lkc-1");
        delta.replay(u1);
        // Only pair-1 was replayed before finishSnapshot, so pair-2 is dropped even though it was
        // in the base image and was never removed explicitly.
        delta.finishSnapshot();

        EndpointAliasesImage result = delta.apply();
        Assertions.assertEquals(1, result.endpointAliasesById().size());
        Assertions.assertEquals(u1, result.endpointAliasesById().get("pair-1"));
        Assertions.assertFalse(result.endpointAliasesById().containsKey("pair-2"));

        // Empty snapshot clears everything.
        delta = new EndpointAliasesDelta(new EndpointAliasesImage(initial));
        // With nothing replayed, finishSnapshot treats every base id as missing and removes both
        // of them.
        delta.finishSnapshot();
        result = delta.apply();
        Assertions.assertTrue(result.endpointAliasesById().isEmpty());
    }

    /**
     * The source cluster id is fixed at the same value for every record, so only the host and the
     * target tell the aliases apart.
     */
    private static EndpointAliasRecord aliasRecord(
        String id,
        long generation,
        String fromHost,
        String targetLkc
    ) {
        return new EndpointAliasRecord()
            .setId(id)
            .setGeneration(generation)
            .setEndpointAliases(List.of(new EndpointAliasRecord.EndpointAlias()
                .setFromHost(fromHost)
                .setFromLogicalClusterId("glkc-1")
                .setTargetLogicalClusterId(targetLkc)));
    }

}
