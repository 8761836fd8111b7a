/*
 * Checks that computeConnectionLocalServiceTimeNanos returns the sum of the recorded transport
 * handshake time and authentication time. A component that was never recorded counts as zero.
 */
package org.apache.kafka.common.network.netty;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

class NettyChannelMetricsTest {

    @Test
    void testComputeConnectionLocalServiceTimeNanosWithHandshakeAndAuth() {
        NettyChannelMetrics metrics = new NettyChannelMetrics();

        metrics.transportHandshakeTimeNanos(200L);
        metrics.authenticationTimeNanos(300L);
        // 200 + 300 = 500, so both components are simply added together.
        Assertions.assertEquals(500L, metrics.computeConnectionLocalServiceTimeNanos());
    }

    @Test
    void testComputeConnectionLocalServiceTimeNanosPlaintextNoHandshake() {
        NettyChannelMetrics metrics = new NettyChannelMetrics();
        // plaintext: transport handshake is skipped, only authentication fires
        metrics.authenticationTimeNanos(300L);
        Assertions.assertEquals(300L, metrics.computeConnectionLocalServiceTimeNanos());
    }

    @Test
    void testComputeConnectionLocalServiceTimeNanosNoAuthNoHandshake() {
        NettyChannelMetrics metrics = new NettyChannelMetrics();

        // no values recorded → both default to 0 → returns 0
        Assertions.assertEquals(0L, metrics.computeConnectionLocalServiceTimeNanos());
    }

    @Test
    void testComputeConnectionLocalServiceTimeNanosOnlyHandshake() {
        NettyChannelMetrics metrics = new NettyChannelMetrics();
        // only handshake recorded
        metrics.transportHandshakeTimeNanos(500L);
        // With no authentication time recorded, the handshake value of 500 comes back unchanged,
        // so a missing component adds nothing.
        Assertions.assertEquals(500L, metrics.computeConnectionLocalServiceTimeNanos());
    }
}
