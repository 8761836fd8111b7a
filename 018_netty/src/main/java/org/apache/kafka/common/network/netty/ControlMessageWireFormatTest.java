/*
 * Tests the control-message wire format and the headers that advertise it. The format is a 4-byte
 * signed size prefix in which a negative value marks a control message whose payload length is its
 * absolute value. ControlMessage writes this prefix and ByteBufReceive reads it, and one
 * round-trip test feeds ControlMessage.sendBuf output straight into ByteBufReceive.
 * K2PStreamMetadata carries the edge's control-message version and BrokerToEdgeMetadata carries
 * the broker's policy-delivery promise, each in an HTTP/2 header. Each test builds its own buffers
 * and closes the receive or message it creates.
 */
package org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.Http2Headers;

import java.nio.charset.StandardCharsets;
import java.util.Collections;

import org.apache.kafka.common.network.InvalidReceiveException;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class ControlMessageWireFormatTest {

    // ---- ByteBufReceive negative-size tests ----

    @Test
    void negativeSizeThrowsWhenControlMessagesNotAllowed() {
        // The third argument false disables control messages, so readFrom must reject a prefix of
        // -10 with InvalidReceiveException rather than read it as a length; the source buffer is
        // released by hand because readFrom threw.
        ByteBufReceive receive = new ByteBufReceive(ByteBufAllocator.DEFAULT, Integer.MAX_VALUE, false);
        ByteBuf buf = Unpooled.buffer(4);
        buf.writeInt(-10);

        assertThrows(InvalidReceiveException.class, () -> receive.readFrom(buf));
        buf.release();
        receive.close();
    }

    @Test
    void negativeSizeSetsControlMessageFlag() {
        ByteBufReceive receive = new ByteBufReceive(ByteBufAllocator.DEFAULT, Integer.MAX_VALUE, true);
        byte[] payload = "test-payload".getBytes(StandardCharsets.UTF_8);
        ByteBuf buf = Unpooled.buffer(4 + payload.length);
        // The prefix is minus the payload length: "test-payload" is 12 bytes, so the prefix is
        // -12. The receive must report requestSize 12, set the control flag, and be complete,
        // since all 12 bytes follow the prefix.
        buf.writeInt(-payload.length);
        buf.writeBytes(payload);

        receive.readFrom(buf);

        assertTrue(receive.isControlMessage());
        assertEquals(payload.length, receive.requestSize());
        assertTrue(receive.complete());

        receive.close();
    }

    @Test
    void integerMinValueRejectedEvenWithControlMessages() {
        ByteBufReceive receive = new ByteBufReceive(ByteBufAllocator.DEFAULT, Integer.MAX_VALUE, true);
        ByteBuf buf = Unpooled.buffer(4);
        // Integer.MIN_VALUE has no positive int counterpart, because negating it overflows back to
        // itself, so it must be rejected even when control messages are allowed.
        buf.writeInt(Integer.MIN_VALUE);

        assertThrows(InvalidReceiveException.class, () -> receive.readFrom(buf));
        buf.release();
        receive.close();
    }

    @Test
    void positiveSizeNotMarkedAsControlMessage() {
        // Allowing control messages does not change positive prefixes: a prefix of 10 with 10
        // bytes following is an ordinary request of size 10.
        ByteBufReceive receive = new ByteBufReceive(ByteBufAllocator.DEFAULT, Integer.MAX_VALUE, true);
        byte[] data = new byte[10];
        ByteBuf buf = Unpooled.buffer(4 + data.length);
        buf.writeInt(data.length);
        buf.writeBytes(data);

        receive.readFrom(buf);

        assertFalse(receive.isControlMessage());
        assertEquals(10, receive.requestSize());
        receive.close();
    }

    @Test
    void defaultConstructorRejectsNegativeSize() {
        // The two-argument constructor must behave like passing false, so a prefix of -5 is
        // rejected.
        ByteBufReceive receive = new ByteBufReceive(ByteBufAllocator.DEFAULT, Integer.MAX_VALUE);
        ByteBuf buf = Unpooled.buffer(4);
        buf.writeInt(-5);

        assertThrows(InvalidReceiveException.class, () -> receive.readFrom(buf));
        buf.release();
        receive.close();
    }

    // ---- ControlMessage sendBuf tests ----

    @Test
    void controlMessageWrapsPayloadWithNegativeSizePrefix() {
        byte[] payload = "hello-policy".getBytes(StandardCharsets.UTF_8);
        ByteBuf payloadBuf = Unpooled.wrappedBuffer(payload);

        // Try-with-resources closes the message, so sendBuf is read only inside this block.
        try (ControlMessage msg = new ControlMessage(ByteBufAllocator.DEFAULT, payloadBuf)) {
            ByteBuf sendBuf = msg.sendBuf();

            // Read the 4-byte negative size header
            int size = sendBuf.readInt();
            // "hello-policy" is 12 bytes, so the header must read -12, and everything after the
            // header must be exactly the payload.
            assertEquals(-payload.length, size);

            // Read the payload
            byte[] read = new byte[sendBuf.readableBytes()];
            sendBuf.readBytes(read);
            assertEquals("hello-policy", new String(read, StandardCharsets.UTF_8));
        }
    }

    @Test
    void payloadBufReturnsOriginalReference() {
        ByteBuf payloadBuf = Unpooled.wrappedBuffer("payload".getBytes(StandardCharsets.UTF_8));

        try (ControlMessage msg = new ControlMessage(ByteBufAllocator.DEFAULT, payloadBuf)) {
            // assertSame requires payloadBuf to return the very instance passed to the
            // constructor.
            assertSame(payloadBuf, msg.payloadBuf());
        }
    }

    @Test
    void emptyPayloadThrows() {
        ByteBuf empty = Unpooled.EMPTY_BUFFER;
        // A zero-length payload must fail at construction, since minus zero is just 0, which is
        // not negative and so could not mark a control message.
        assertThrows(IllegalArgumentException.class,
            () -> new ControlMessage(ByteBufAllocator.DEFAULT, empty));
    }

    @Test
    void closeIsIdempotent() {
        ByteBuf payloadBuf = Unpooled.wrappedBuffer("payload".getBytes(StandardCharsets.UTF_8));

        ControlMessage msg = new ControlMessage(ByteBufAllocator.DEFAULT, payloadBuf);
        msg.close();
        // The second close must be a no-op.
        msg.close(); // must not throw
    }

    @Test
    void callerRetainAndReleaseDoesNotInterfereWithClose() {
        ByteBuf payloadBuf = Unpooled.wrappedBuffer("payload".getBytes(StandardCharsets.UTF_8));

        try (ControlMessage msg = new ControlMessage(ByteBufAllocator.DEFAULT, payloadBuf)) {
            // Caller retains and releases sendBuf
            ByteBuf sendBuf = msg.sendBuf().retain();
            sendBuf.release();
            // Must not throw — caller's retain/release must not affect ControlMessage
        }
    }

    // ---- Round-trip: ControlMessage → ByteBufReceive ----

    @Test
    void roundTripThroughByteBufReceive() {
        byte[] payload = "round-trip-payload".getBytes(StandardCharsets.UTF_8);
        ByteBuf payloadBuf = Unpooled.wrappedBuffer(payload);

        // Wrap in ControlMessage
        ByteBuf wireBytes;
        try (ControlMessage msg = new ControlMessage(ByteBufAllocator.DEFAULT, payloadBuf)) {
            // The retain is taken before the try block closes the message, so wireBytes stays
            // readable afterwards; it is released once readFrom has consumed it.
            wireBytes = msg.sendBuf().retain();
        }

        // Feed wire bytes into ByteBufReceive (simulates server receive)
        ByteBufReceive receive = new ByteBufReceive(ByteBufAllocator.DEFAULT, Integer.MAX_VALUE, true);
        receive.readFrom(wireBytes);
        // The payload checks below run after this release, so they show that the receive's payload
        // buffer stays usable once the wire buffer is gone.
        wireBytes.release();

        assertTrue(receive.isControlMessage());
        assertEquals(payload.length, receive.requestSize());
        assertTrue(receive.complete());

        // Verify the payload bytes match
        ByteBuf received = receive.getPayloadBuffer();
        byte[] readPayload = new byte[received.readableBytes()];
        received.readBytes(readPayload);
        assertEquals("round-trip-payload", new String(readPayload, StandardCharsets.UTF_8));

        receive.close();
    }

    // ---- K2P edge capability negotiation tests ----

    @Test
    void edgeControlMessageVersionSerialized() {
        // The final constructor argument is the edge's control-message version; 1 must be written
        // to the capability header and reported as supported.
        K2PStreamMetadata metadata = new K2PStreamMetadata(
            "pkc-123", 1, "tenant-id", "127.0.0.1", 8080, "sni-host",
            null, null, Collections.emptySet(), 1);
        Http2Headers headers = new DefaultHttp2Headers();
        metadata.serialize(headers);
        assertEquals(Integer.valueOf(1), headers.getInt("x-k2p-control-messages-version-supported-by-edge"));
        assertTrue(metadata.isControlMessageSupportedByEdge());
        assertEquals(1, metadata.controlMessageVersion());
    }

    @Test
    void edgeControlMessageZeroVersionNotSerialized() {
        // Version 0 must write no capability header at all and must count as unsupported.
        K2PStreamMetadata metadata = new K2PStreamMetadata(
            "pkc-123", 1, "tenant-id", "127.0.0.1", 8080, "sni-host",
            null, null, Collections.emptySet(), 0);
        Http2Headers headers = new DefaultHttp2Headers();
        metadata.serialize(headers);
        assertFalse(headers.contains("x-k2p-control-messages-version-supported-by-edge"));
        assertFalse(metadata.isControlMessageSupportedByEdge());
        assertEquals(0, metadata.controlMessageVersion());
    }

    @Test
    void edgeControlMessageVersionDeserialized() {
        Http2Headers headers = new DefaultHttp2Headers();
        // Each deserialization test sets x-k2p-version to 1 alongside the capability header.
        headers.setShort("x-k2p-version", (short) 1);
        headers.setInt("x-k2p-control-messages-version-supported-by-edge", 1);
        K2PStreamMetadata metadata = new K2PStreamMetadata(headers);
        assertTrue(metadata.isControlMessageSupportedByEdge());
        assertEquals(1, metadata.controlMessageVersion());
    }

    @Test
    void edgeControlMessageDefaultsZeroWhenHeaderAbsent() {
        Http2Headers headers = new DefaultHttp2Headers();
        headers.setShort("x-k2p-version", (short) 1);
        K2PStreamMetadata metadata = new K2PStreamMetadata(headers);
        // With the capability header absent, the version defaults to 0 and support is false.
        assertEquals(0, metadata.controlMessageVersion());
        assertFalse(metadata.isControlMessageSupportedByEdge());
    }

    @Test
    void edgeControlMessageAnyNonZeroVersionIsSupported() {
        Http2Headers headers = new DefaultHttp2Headers();
        headers.setShort("x-k2p-version", (short) 1);
        // Support means any non-zero version, so 2 counts as supported and is kept as-is rather
        // than clamped to 1.
        headers.setInt("x-k2p-control-messages-version-supported-by-edge", 2);
        K2PStreamMetadata metadata = new K2PStreamMetadata(headers);
        assertTrue(metadata.isControlMessageSupportedByEdge());
        assertEquals(2, metadata.controlMessageVersion());
    }

    @Test
    void edgeControlMessageVersionRoundTrip() {
        K2PStreamMetadata original = new K2PStreamMetadata(
            "pkc-123", 1, "tenant-id", "127.0.0.1", 8080, "sni-host",
            "conn-1", null, Collections.emptySet(), 1);
        Http2Headers headers = new DefaultHttp2Headers();
        original.serialize(headers);

        K2PStreamMetadata deserialized = new K2PStreamMetadata(headers);
        assertEquals(1, deserialized.controlMessageVersion());
        assertEquals("tenant-id", deserialized.tenant());
    }

    @Test
    void backwardCompatConstructorDefaultsVersionZero() {
        // The nine-argument constructor without a version must leave the version at 0, which means
        // unsupported.
        K2PStreamMetadata metadata = new K2PStreamMetadata(
            "pkc-123", 1, "tenant-id", "127.0.0.1", 8080, "sni-host",
            null, null, Collections.emptySet());
        assertEquals(0, metadata.controlMessageVersion());
        assertFalse(metadata.isControlMessageSupportedByEdge());
    }

    // ---- K2P broker policy promise tests ----

    @Test
    void brokerPolicyPromiseSerializedWhenTrue() {
        // A true promise is written as a boolean header with the value true.
        BrokerToEdgeMetadata metadata = new BrokerToEdgeMetadata(true);
        Http2Headers headers = new DefaultHttp2Headers();
        metadata.serialize(headers);
        assertEquals(Boolean.TRUE, headers.getBoolean("x-k2p-policy-delivery-by-broker"));
        assertTrue(metadata.isPolicyDeliveryPromised());
    }

    @Test
    void brokerPolicyPromiseFalseNotSerialized() {
        // A false promise omits the header rather than writing false, so an absent header is the
        // only encoding of false.
        BrokerToEdgeMetadata metadata = new BrokerToEdgeMetadata(false);
        Http2Headers headers = new DefaultHttp2Headers();
        metadata.serialize(headers);
        assertFalse(headers.contains("x-k2p-policy-delivery-by-broker"));
        assertFalse(metadata.isPolicyDeliveryPromised());
    }

    @Test
    void brokerPolicyPromiseDeserializedWhenTrue() {
        Http2Headers headers = new DefaultHttp2Headers();
        headers.setBoolean("x-k2p-policy-delivery-by-broker", true);
        BrokerToEdgeMetadata metadata = new BrokerToEdgeMetadata(headers);
        assertTrue(metadata.isPolicyDeliveryPromised());
    }

    @Test
    void brokerPolicyPromiseDefaultsFalseWhenHeaderAbsent() {
        // Empty headers must read as no promise.
        BrokerToEdgeMetadata metadata = new BrokerToEdgeMetadata(new DefaultHttp2Headers());
        assertFalse(metadata.isPolicyDeliveryPromised());
    }

    @Test
    void brokerPolicyPromiseRoundTrip() {
        // Serializing true and reading the same headers back must yield true.
        BrokerToEdgeMetadata original = new BrokerToEdgeMetadata(true);
        Http2Headers headers = new DefaultHttp2Headers();
        original.serialize(headers);
        BrokerToEdgeMetadata deserialized = new BrokerToEdgeMetadata(headers);
        assertTrue(deserialized.isPolicyDeliveryPromised());
    }
}
