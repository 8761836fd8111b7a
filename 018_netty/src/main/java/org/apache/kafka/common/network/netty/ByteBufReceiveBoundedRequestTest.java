package org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;

import java.util.Set;

import org.apache.kafka.common.network.InvalidReceiveException;
import org.apache.kafka.common.protocol.ApiKeys;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

/**
 * Tests for the bounded-request size cap enforced by {@link ByteBufReceive}, including that a
 * rejected request leaves no extra reference on the input buffer.
 */
public class ByteBufReceiveBoundedRequestTest {

    /**
     * Well above every size used here, so only the bounded cap can reject a request.
     */
    private static final int MAX_RECEIVE_SIZE = 1048576;
    /**
     * The cap is compared with the declared size, which counts the 2-byte api key and the 2-byte
     * version. A declared size of 6 is accepted and 12 is rejected.
     */
    private static final int BOUNDED_MAX_BYTES = 8;

    private static final short API_VERSION = 1;

    /**
     * Only LIST_OFFSETS is bounded; PRODUCE stays uncapped.
     */
    private static final Set<Short> BOUNDED_API_KEYS = Set.of(ApiKeys.LIST_OFFSETS.id);

    /**
     * Wire bytes of a {@code declaredPayloadSize} header followed by an API key, API version, and
     * {@code extraPayloadBytes} of payload bytes.
     */
    private static ByteBuf wire(int declaredPayloadSize, short apiKey, int extraPayloadBytes) {
        // Heap buffer that starts with refCnt 1; the caller owns it and must release it. Its
        // length is 8 + extraPayloadBytes. The declared size is written as given, not checked:
        // wire(12, key, 0) is 8 bytes long yet declares 12.
        ByteBuf buf = Unpooled.buffer();
        buf.writeInt(declaredPayloadSize);
        buf.writeShort(apiKey);
        buf.writeShort(API_VERSION);
        for (int i = 0; i < extraPayloadBytes; i++) {
            buf.writeByte(0);
        }
        return buf;
    }

    private static ByteBufReceive boundedReceive() {
        return new ByteBufReceive(ByteBufAllocator.DEFAULT, MAX_RECEIVE_SIZE, BOUNDED_API_KEYS, BOUNDED_MAX_BYTES);
    }

    @Test
    public void testOversizedBoundedRequestRejected() {
        ByteBufReceive receive = boundedReceive();
        // declared size 12 > cap of 8
        ByteBuf buf = wire(12, ApiKeys.LIST_OFFSETS.id, 0);
        try {
            // Only 8 bytes are supplied, so the rejection must come from the header alone, before
            // any payload arrives.
            InvalidReceiveException e = Assertions.assertThrows(InvalidReceiveException.class, () -> receive.readFrom(buf));
            Assertions.assertTrue(e.getMessage().contains("confluent.bounded.request.max.bytes"),
                    "unexpected message: " + e.getMessage());
            Assertions.assertTrue(e.getMessage().contains(String.valueOf(ApiKeys.LIST_OFFSETS.id)),
                    "message should name the api key: " + e.getMessage());
            // Only the caller's reference remains.
            Assertions.assertEquals(1, buf.refCnt());
            // close() must not release the caller's buffer.
            receive.close();
            Assertions.assertEquals(1, buf.refCnt());
        } finally {
            buf.release();
        }
    }

    @Test
    public void testOversizedNonBoundedRequestAccepted() {
        ByteBufReceive receive = boundedReceive();
        // PRODUCE is not in the bounded set, so even an oversized request is accepted.
        ByteBuf buf = wire(12, ApiKeys.PRODUCE.id, 8);
        try {
            Assertions.assertEquals(1, buf.refCnt());
            receive.readFrom(buf);
            Assertions.assertTrue(receive.complete());
            // The payload holds a reference to the input buffer, so refCnt goes from 1 to 2.
            ByteBuf payload = receive.getPayloadBuffer();
            // The payload starts at the api key; the 4-byte size header is not part of it.
            Assertions.assertEquals(ApiKeys.PRODUCE.id, payload.getShort(0));
            Assertions.assertEquals(API_VERSION, payload.getShort(2));
            Assertions.assertEquals(12, receive.requestSize());
            Assertions.assertEquals(2, buf.refCnt());
            receive.close();
            Assertions.assertEquals(1, buf.refCnt());
        } finally {
            buf.release();
        }
    }

    @Test
    public void testWithinLimitBoundedRequestSkipsApiHeaderPhase() {
        ByteBufReceive receive = boundedReceive();
        // size = 2 (api key) + 2 (api version) + 2 extra = 6 <= 8: within limit, so the request is
        // received in one readFrom() call.
        ByteBuf buf = wire(6, ApiKeys.LIST_OFFSETS.id, 2);
        try {
            receive.readFrom(buf);
            Assertions.assertTrue(receive.complete());
            Assertions.assertEquals(6, receive.requestSize());
        } finally {
            receive.close();
            buf.release();
        }
    }

    @Test
    public void testDisabledCapAcceptsOversizedBoundedRequest() {
        // -1 turns the cap off.
        ByteBufReceive receive = new ByteBufReceive(ByteBufAllocator.DEFAULT, MAX_RECEIVE_SIZE,
                BOUNDED_API_KEYS, -1);
        ByteBuf buf = wire(12, ApiKeys.LIST_OFFSETS.id, 8);
        try {
            receive.readFrom(buf);
            Assertions.assertTrue(receive.complete());
        } finally {
            receive.close();
            buf.release();
        }
    }

    @Test
    public void testEmptyApiKeySetAcceptsOversizedRequest() {
        // An empty key set bounds no request.
        ByteBufReceive receive = new ByteBufReceive(ByteBufAllocator.DEFAULT, MAX_RECEIVE_SIZE,
                Set.of(), BOUNDED_MAX_BYTES);
        ByteBuf buf = wire(12, ApiKeys.LIST_OFFSETS.id, 8);
        try {
            receive.readFrom(buf);
            Assertions.assertTrue(receive.complete());
        } finally {
            receive.close();
            buf.release();
        }
    }

    @Test
    public void testApiHeaderSplitAcrossBuffersStillRejected() {
        ByteBufReceive receive = boundedReceive();
        ByteBuf full = wire(12, ApiKeys.LIST_OFFSETS.id, 0);
        byte[] bytes = new byte[full.readableBytes()];
        full.readBytes(bytes);
        // The bytes are copied out first, so the wrapped pieces below do not depend on this
        // buffer.
        full.release();

        // Split the wire bytes across three reads: size header, then API header in two pieces.
        ByteBuf b1 = Unpooled.wrappedBuffer(bytes, 0, 4);
        ByteBuf b2 = Unpooled.wrappedBuffer(bytes, 4, 2);
        ByteBuf b3 = Unpooled.wrappedBuffer(bytes, 6, 2);
        try {
            receive.readFrom(b1);
            Assertions.assertFalse(receive.complete());

            // The size cap must still apply when the API header arrives in pieces.
            receive.readFrom(b2);
            Assertions.assertFalse(receive.complete());

            // Only these last two bytes complete the api header, so the rejection comes on this
            // read. The earlier reads must neither throw nor complete.
            Assertions.assertThrows(InvalidReceiveException.class, () -> receive.readFrom(b3));
        } finally {
            // Runs in finally so the receive is closed even after the expected throw.
            receive.close();
            b1.release();
            b2.release();
            b3.release();
        }
    }

    @Test
    public void testBytesReadDuringApiHeaderPhase() {
        ByteBufReceive receive = boundedReceive();
        // PRODUCE is not bounded, so the request is accepted; bytesRead() must reflect every read.
        // size = 2 (api key) + 2 (api version) + 8 extra payload = 12 > cap of 8.
        ByteBuf full = wire(12, ApiKeys.PRODUCE.id, 8);
        byte[] bytes = new byte[full.readableBytes()];
        full.readBytes(bytes);
        full.release();

        // 4-byte size header, then API header split across two reads, then the rest of the payload.
        ByteBuf b1 = Unpooled.wrappedBuffer(bytes, 0, 4);
        ByteBuf b2 = Unpooled.wrappedBuffer(bytes, 4, 2);
        ByteBuf b3 = Unpooled.wrappedBuffer(bytes, 6, bytes.length - 6);
        try {
            receive.readFrom(b1);
            Assertions.assertEquals(4, receive.bytesRead());

            // Partial API header: the header bytes count towards bytesRead().
            receive.readFrom(b2);
            Assertions.assertEquals(6, receive.bytesRead());

            // Rest of the header and the payload: every wire byte is counted.
            receive.readFrom(b3);
            Assertions.assertTrue(receive.complete());
            Assertions.assertEquals(16, receive.bytesRead());
        } finally {
            receive.close();
            b1.release();
            b2.release();
            b3.release();
        }
    }
}
