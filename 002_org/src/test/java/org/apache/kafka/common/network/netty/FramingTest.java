/*
 * Checks that ByteBufReceive rebuilds frames with a 4-byte big-endian length prefix, however the
 * bytes are split across reads. It also checks that the length is bounded by the receive's
 * maximum, and that ReadableByteBuf decodes the varint forms written by Kafka's ByteUtils.
 */
package org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.Unpooled;

import java.nio.ByteBuffer;

import org.apache.kafka.common.network.InvalidReceiveException;
import org.apache.kafka.common.utils.ByteUtils;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class FramingTest {

    @Test
    public void receiveReassemblesAFrameSplitAcrossReadsAndLeavesTheNextFrame() {
        // The maximum frame size is 100 bytes. This limit is the bound the rejection test probes.
        ByteBufReceive receive = new ByteBufReceive(ByteBufAllocator.DEFAULT, 100);
        ByteBuf first = Unpooled.wrappedBuffer(new byte[] {0, 0, 0});
        // Only 3 of the 4 length bytes are available here, so the receive is incomplete but counts
        // 3 bytes read.
        receive.readFrom(first);
        assertFalse(receive.complete());
        assertEquals(3, receive.bytesRead());
        // The fourth prefix byte completes length 5, and 'h' and 'e' start the payload.
        ByteBuf second = Unpooled.wrappedBuffer(new byte[] {5, 'h', 'e'});
        receive.readFrom(second);
        assertFalse(receive.complete());
        ByteBuf third = Unpooled.wrappedBuffer(new byte[] {'l', 'l', 'o', 0, 0, 0, 9});
        // 'l', 'l', 'o' finish the 5-byte payload. The trailing 0, 0, 0, 9 belongs to the next
        // frame and is left unread.
        receive.readFrom(third);
        assertTrue(receive.complete());
        // size counts the prefix plus the payload: 4 + 5 = 9. The 9 in the next frame's prefix is
        // unrelated.
        assertEquals(9, receive.size());
        // The next frame's prefix stays unread in the caller's buffer.
        assertEquals(4, third.readableBytes());
        try (ReadableByteBuf payload = receive.payload()) {
            assertArrayEquals("hello".getBytes(), payload.readArray(5));
        }
        receive.close();
        // After close, the receive holds no reference. A single release then brings each caller
        // buffer to zero, so the receive did not keep the caller's buffers.
        assertEquals(0, receive.refCnt());
        for (ByteBuf buf : new ByteBuf[] {first, second, third}) {
            buf.release();
            assertEquals(0, buf.refCnt());
        }
    }

    @Test
    public void receiveRejectsNegativeAndOversizedLengths() {
        ByteBufReceive receive = new ByteBufReceive(ByteBufAllocator.DEFAULT, 100);
        // A length of -1 is rejected.
        assertThrows(InvalidReceiveException.class, () -> receive.readFrom(Unpooled.buffer().writeInt(-1)));
        receive.close();
        ByteBufReceive tooLarge = new ByteBufReceive(ByteBufAllocator.DEFAULT, 100);
        // A length of 101 is one more than the maximum of 100, so it is rejected.
        assertThrows(InvalidReceiveException.class, () -> tooLarge.readFrom(Unpooled.buffer().writeInt(101)));
        tooLarge.close();
    }

    @Test
    public void readableByteBufReadsKafkaVarints() {
        ByteBuffer encoded = ByteBuffer.allocate(64);
        // The values straddle the one-byte boundary (127 and 128) and cover a two-byte value
        // (300). As unsigned values, Integer.MAX_VALUE and -1 need five bytes each.
        int[] unsigned = {0, 127, 128, 300, Integer.MAX_VALUE, -1};
        for (int value : unsigned) {
            ByteUtils.writeUnsignedVarint(value, encoded);
        }
        ByteUtils.writeVarint(-300, encoded);
        ByteUtils.writeVarlong(-5_000_000_000L, encoded);
        encoded.flip();
        try (ReadableByteBuf buf = new ReadableByteBuf(Unpooled.wrappedBuffer(encoded))) {
            for (int value : unsigned) {
                assertEquals(value, buf.readUnsignedVarint());
            }
            assertEquals(-300, buf.readVarint());
            assertEquals(-5_000_000_000L, buf.readVarlong());
            // Nothing left over proves that each read consumed exactly the bytes of its own value.
            assertEquals(0, buf.remaining());
        }
    }
}
