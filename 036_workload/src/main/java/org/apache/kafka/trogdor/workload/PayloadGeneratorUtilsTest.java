/*
 * Checks that applyPerByteCardinality rewrites only the slice of the array named by a start index
 * and length, and that it rejects a cardinality of zero, below zero or above 256 with
 * IllegalArgumentException.
 */
package org.apache.kafka.trogdor.workload;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class PayloadGeneratorUtilsTest {

    @Test
    public void testApplyPerByteCardinality() {
        byte[] data = {10, 11, 12, 13, 14, 15, 16};
        // The call below uses start 2, length 3 and cardinality 10, so only indexes 2 to 4 may
        // change; the expected bytes match each of those taken modulo 10 (12 becomes 2, 13 becomes
        // 3, 14 becomes 4), while indexes 0, 1, 5 and 6 keep their values.
        byte[] expected = {10, 11, 2, 3, 4, 15, 16};
        PayloadGeneratorUtils.applyPerByteCardinality(data, 2, 3, 10);
        Assertions.assertArrayEquals(expected, data);
    }

    @Test
    public void testApplyPerByteCardinalityInvalid() {
        // The array stays all zero and the slice stays 0 to 5 in every case, so the cardinality
        // argument is the only thing that can cause each exception.
        byte[] data = new byte[5];
        // Zero cardinality
        Assertions.assertThrows(IllegalArgumentException.class, () ->
            PayloadGeneratorUtils.applyPerByteCardinality(data, 0, 5, 0)
        );
        // Negative cardinality
        Assertions.assertThrows(IllegalArgumentException.class, () ->
            PayloadGeneratorUtils.applyPerByteCardinality(data, 0, 5, -1)
        );
        // Out of bounds cardinality (max is 256)
        Assertions.assertThrows(IllegalArgumentException.class, () ->
            PayloadGeneratorUtils.applyPerByteCardinality(data, 0, 5, 257)
        );
        // Out of bounds cardinality (max is 256)
        Assertions.assertThrows(IllegalArgumentException.class, () ->
            PayloadGeneratorUtils.applyPerByteCardinality(data, 0, 5, 300)
        );
    }
}
