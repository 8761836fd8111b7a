/*
 * Checks EndpointAliasesImage for emptiness, for record round trips, for delta application, and
 * for the derived host-to-target map returned by endpointIdByHost. The static block builds IMAGE1
 * with one record, builds DELTA by replaying two more records on top of IMAGE1, and assembles
 * IMAGE2 by hand as the expected three-record result. For round trips, the image is written to
 * records with RecordListWriter, and those records are handed to a RecordTestUtils helper together
 * with the empty image and the EndpointAliasesDelta constructor. The endpointIdByHost tests cover
 * empty, single, multiple, empty-list, unmodifiable and conflicting-host cases.
 */
package org.apache.kafka.image;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.metadata.EndpointAliasRecord;
import org.apache.kafka.image.writer.ImageWriterOptions;
import org.apache.kafka.image.writer.RecordListWriter;
import org.apache.kafka.metadata.RecordTestUtils;
import org.apache.kafka.server.common.ApiMessageAndVersion;
import org.apache.kafka.server.common.MetadataVersion;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;

/**
 * JUnit's default unit is seconds, so each test fails if it runs longer than 40 seconds.
 */
@Timeout(value = 40)
class EndpointAliasesImageTest {
    /**
     * IMAGE1 is the base image, DELTA_RECORDS holds what is replayed onto it, and IMAGE2 is the
     * expected outcome. All four fields are set once in the static block below.
     */
    public final static EndpointAliasesImage IMAGE1;
    public final static List<ApiMessageAndVersion> DELTA_RECORDS;
    public final static EndpointAliasesImage IMAGE2;
    /**
     * DELTA is shared and is replayed only once, at class initialization, so tests should call
     * apply on it and not replay more records into it.
     */
    static final EndpointAliasesDelta DELTA;

    static {
        EndpointAliasRecord r1 = new EndpointAliasRecord()
            .setId("pair-1")
            .setGeneration(1L)
            .setEndpointAliases(List.of(new EndpointAliasRecord.EndpointAlias()
                .setFromHost("glkc1-abc1.confluent.cloud")
                .setFromLogicalClusterId("glkc-1")
                .setTargetLogicalClusterId("lkc-1")));

        IMAGE1 = new EndpointAliasesImage(Map.of("pair-1", r1));

        EndpointAliasRecord r2 = new EndpointAliasRecord()
            .setId("pair-2")
            .setGeneration(1L)
            .setEndpointAliases(List.of(new EndpointAliasRecord.EndpointAlias()
                .setFromHost("glkc2-abc1.confluent.cloud")
                .setFromLogicalClusterId("glkc-2")
                .setTargetLogicalClusterId("lkc-2")));

        EndpointAliasRecord r3 = new EndpointAliasRecord()
            .setId("pair-3")
            .setGeneration(1L)
            .setEndpointAliases(List.of(new EndpointAliasRecord.EndpointAlias()
                .setFromHost("glkc3-abc1.confluent.cloud")
                .setFromLogicalClusterId("glkc-3")
                .setTargetLogicalClusterId("lkc-3")));

        // The list stays mutable, but testApplyDelta adds these records to its own copied list
        // rather than changing this one.
        DELTA_RECORDS = new ArrayList<>();
        DELTA_RECORDS.add(new ApiMessageAndVersion(r2, (short) 0));
        DELTA_RECORDS.add(new ApiMessageAndVersion(r3, (short) 0));

        DELTA = new EndpointAliasesDelta(IMAGE1);
        // Records are replayed in list order, pair-2 then pair-3, on top of IMAGE1's single
        // record.
        RecordTestUtils.replayAll(DELTA, DELTA_RECORDS);

        // Built independently of DELTA, so comparing it with DELTA.apply checks that pair-1
        // survived unchanged and that pair-2 and pair-3 were added.
        Map<String, EndpointAliasRecord> map2 = new HashMap<>();
        map2.put("pair-1", r1);
        map2.put("pair-2", r2);
        map2.put("pair-3", r3);
        IMAGE2 = new EndpointAliasesImage(map2);
    }

    @Test
    void testIsEmpty() {
        Assertions.assertTrue(EndpointAliasesImage.EMPTY.isEmpty());
        Assertions.assertFalse(IMAGE1.isEmpty());
        Assertions.assertFalse(IMAGE2.isEmpty());
    }

    @Test
    void testEmptyImageRoundTrip() {
        testToImage(EndpointAliasesImage.EMPTY);
    }

    @Test
    void testImage1RoundTrip() {
        testToImage(IMAGE1);
    }

    @Test
    void testImage2RoundTrip() {
        testToImage(IMAGE2);
    }

    @Test
    void testApplyDelta() {
        Assertions.assertEquals(IMAGE2, DELTA.apply());

        // Replaying the image records plus the delta records should yield IMAGE2.
        List<ApiMessageAndVersion> records = getImageRecords(IMAGE1);
        records.addAll(DELTA_RECORDS);
        // The records start from IMAGE1's written form and are followed by the delta records, so a
        // replay from the empty image must still land on IMAGE2.
        testToImage(IMAGE2, records);
    }

    @Test
    void testEmptyEndpointIdByHost() {
        Assertions.assertEquals(Map.of(), EndpointAliasesImage.EMPTY.endpointIdByHost());
    }

    @Test
    void testEndpointIdByHostSingleAlias() {
        // IMAGE1: pair-1 carries one alias: glkc1-abc1.confluent.cloud -> lkc-1
        Assertions.assertEquals(
            Map.of("glkc1-abc1.confluent.cloud", "lkc-1"),
            IMAGE1.endpointIdByHost());
    }

    @Test
    void testEndpointIdByHostMultiplePairs() {
        // IMAGE2: three pairs, each with one alias.
        Assertions.assertEquals(
            Map.of(
                "glkc1-abc1.confluent.cloud", "lkc-1",
                "glkc2-abc1.confluent.cloud", "lkc-2",
                "glkc3-abc1.confluent.cloud", "lkc-3"),
            IMAGE2.endpointIdByHost());
    }

    @Test
    void testEndpointIdByHostMultipleAliasesPerPair() {
        EndpointAliasRecord pair = new EndpointAliasRecord()
            .setId("pair-multi")
            .setGeneration(1L)
            .setEndpointAliases(List.of(
                new EndpointAliasRecord.EndpointAlias()
                    .setFromHost("host-a.confluent.cloud")
                    .setFromLogicalClusterId("glkc-a")
                    .setTargetLogicalClusterId("lkc-a"),
                new EndpointAliasRecord.EndpointAlias()
                    .setFromHost("host-b.confluent.cloud")
                    .setFromLogicalClusterId("glkc-b")
                    .setTargetLogicalClusterId("lkc-b")));
        EndpointAliasesImage image = new EndpointAliasesImage(Map.of("pair-multi", pair));
        Assertions.assertEquals(
            Map.of(
                "host-a.confluent.cloud", "lkc-a",
                "host-b.confluent.cloud", "lkc-b"),
            image.endpointIdByHost());
    }

    @Test
    void testEndpointIdByHostMissingHostReturnsNull() {
        // An absent host gives null from Map.get rather than an exception, so callers must check
        // for null.
        Assertions.assertNull(IMAGE1.endpointIdByHost().get("unknown.confluent.cloud"));
    }

    @Test
    void testEndpointIdByHostIsUnmodifiable() {
        // The returned map rejects writes, so callers cannot change the image's derived state
        // through it.
        Assertions.assertThrows(UnsupportedOperationException.class,
            () -> IMAGE1.endpointIdByHost().put("new-host", "lkc-x"));
    }

    @Test
    void testEndpointIdByHostRecordWithEmptyAliasList() {
        // A pair with no endpointAliases contributes nothing to the reverse
        // map; endpointAliasesById still holds the record.
        EndpointAliasRecord empty = new EndpointAliasRecord()
            .setId("pair-empty")
            .setGeneration(1L)
            .setEndpointAliases(List.of());
        EndpointAliasesImage image = new EndpointAliasesImage(Map.of("pair-empty", empty));
        Assertions.assertTrue(image.endpointIdByHost().isEmpty());
        Assertions.assertEquals(1, image.endpointAliasesById().size());
    }

    @Test
    void testEndpointIdByHostMixesEmptyAndPopulatedRecords() {
        EndpointAliasRecord empty = new EndpointAliasRecord()
            .setId("pair-empty")
            .setGeneration(1L)
            .setEndpointAliases(List.of());
        EndpointAliasRecord populated = new EndpointAliasRecord()
            .setId("pair-populated")
            .setGeneration(1L)
            .setEndpointAliases(List.of(new EndpointAliasRecord.EndpointAlias()
                .setFromHost("h.confluent.cloud")
                .setFromLogicalClusterId("glkc-1")
                .setTargetLogicalClusterId("lkc-1")));
        EndpointAliasesImage image = new EndpointAliasesImage(
            Map.of("pair-empty", empty, "pair-populated", populated));
        Assertions.assertEquals(Map.of("h.confluent.cloud", "lkc-1"), image.endpointIdByHost());
    }

    @Test
    void testEndpointIdByHostConflictingCollisionThrows() {
        // Two pairs map the same host to different lkcs; the constructor
        // should fail loudly.
        EndpointAliasRecord pairA = new EndpointAliasRecord()
            .setId("pair-x")
            .setGeneration(1L)
            .setEndpointAliases(List.of(new EndpointAliasRecord.EndpointAlias()
                .setFromHost("dup.confluent.cloud")
                .setFromLogicalClusterId("glkc-1")
                .setTargetLogicalClusterId("lkc-1")));
        EndpointAliasRecord pairB = new EndpointAliasRecord()
            .setId("pair-y")
            .setGeneration(2L)
            .setEndpointAliases(List.of(new EndpointAliasRecord.EndpointAlias()
                .setFromHost("dup.confluent.cloud")
                .setFromLogicalClusterId("glkc-2")
                .setTargetLogicalClusterId("lkc-2")));
        // The two records point the same host at different targets; their generations, 1 and 2,
        // differ, yet construction still throws IllegalStateException.
        Assertions.assertThrows(IllegalStateException.class,
            () -> new EndpointAliasesImage(Map.of("pair-x", pairA, "pair-y", pairB)));
    }

    /**
     * Round-trips an image through its own written records, starting from the empty image.
     */
    private static void testToImage(EndpointAliasesImage image) {
        testToImage(image, getImageRecords(image));
    }

    private static void testToImage(EndpointAliasesImage image, List<ApiMessageAndVersion> fromRecords) {
        new RecordTestUtils.TestThroughAllIntermediateImagesLeadingToFinalImageHelper<>(
            () -> EndpointAliasesImage.EMPTY,
            EndpointAliasesDelta::new
        ).test(image, fromRecords);
    }

    /**
     * Serializes the image with options for the latestTesting metadata version and returns the
     * records the writer collected.
     */
    private static List<ApiMessageAndVersion> getImageRecords(EndpointAliasesImage image) {
        RecordListWriter writer = new RecordListWriter();
        image.write(writer, new ImageWriterOptions.Builder(MetadataVersion.latestTesting()).build());
        return writer.records();
    }
}
