/*
 * Shared fixtures for ProducerIdsImage tests: a starting image, four ProducerIdsRecord records
 * from brokers 2 and 3, the delta built by replaying them onto IMAGE1, and the expected final
 * image. IMAGE2 holds 800, the nextProducerId of the last record replayed. The earlier values,
 * 456, 780 and 785, come before it in the list.
 */
package org.apache.kafka.image;

import java.util.List;

import org.apache.kafka.common.metadata.ProducerIdsRecord;
import org.apache.kafka.metadata.RecordTestUtils;
import org.apache.kafka.server.common.ApiMessageAndVersion;

/**
 * Test fixtures for {@link ProducerIdsImage}.
 */
public final class ProducerIdsImageFixtures {
    public static final ProducerIdsImage IMAGE1 = new ProducerIdsImage(123L);

    public static final List<ApiMessageAndVersion> DELTA1_RECORDS = List.of(
        new ApiMessageAndVersion(new ProducerIdsRecord().
            setBrokerId(2).
            setBrokerEpoch(100L).
            setNextProducerId(456), (short) 0),
        new ApiMessageAndVersion(new ProducerIdsRecord().
            setBrokerId(3).
            setBrokerEpoch(100).
            setNextProducerId(780), (short) 0),
        new ApiMessageAndVersion(new ProducerIdsRecord().
            setBrokerId(3).
            setBrokerEpoch(100).
            setNextProducerId(785), (short) 0),
        new ApiMessageAndVersion(new ProducerIdsRecord().
            setBrokerId(2).
            setBrokerEpoch(100).
            setNextProducerId(800), (short) 0)
    );

    /**
     * Static fields initialize in source order, so IMAGE1 and DELTA1_RECORDS must stay declared
     * above this line. Moving this field above them would replay onto null values.
     */
    public static final ProducerIdsDelta DELTA1 = RecordTestUtils.replayAll(
        new ProducerIdsDelta(IMAGE1), DELTA1_RECORDS);

    public static final ProducerIdsImage IMAGE2 = new ProducerIdsImage(800L);

    private ProducerIdsImageFixtures() {
        // This is a test fixture class; it should not be instantiated.
    }
}
