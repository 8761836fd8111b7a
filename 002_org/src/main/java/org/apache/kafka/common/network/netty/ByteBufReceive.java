/*
 * Accumulates one size-prefixed frame from a sequence of Netty buffers. A 4-byte big-endian length
 * is gathered first, then exactly that many payload bytes are collected, without copying, into a
 * composite buffer. Callers feed chunks through readFrom until complete() is true, then take
 * payload(), and must call close() to release both buffers.
 */
package org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.CompositeByteBuf;

import org.apache.kafka.common.network.InvalidReceiveException;

public class ByteBufReceive implements AutoCloseable {

    private final CompositeByteBuf compositeBuf;
    private final int maxReceivedSize;
    private final ByteBuf size;
    private int requestSize = 0;

    public ByteBufReceive(final ByteBufAllocator alloc, final int maxReceivedSize) {
        this.maxReceivedSize = maxReceivedSize;
        // Fixed 4-byte buffer; while it is still writable, the length prefix is incomplete.
        this.size = alloc.buffer(Integer.BYTES, Integer.BYTES);
        this.compositeBuf = alloc.compositeBuffer(Integer.MAX_VALUE);
    }

    @Override
    public void close() {
        size.release();
        compositeBuf.release();
    }

    public void readFrom(ByteBuf byteBuf) {
        if (size.isWritable()) {
            readSize(byteBuf);
            if (!byteBuf.isReadable()) {
                return;
            }
        }
        // The composite's capacity equals the payload bytes added so far. Example: with length 10
        // and a first chunk holding 6 payload bytes, all 6 are added. With a next chunk of 8, the
        // remaining count is 4, so only a 4-byte slice is taken and the other 4 bytes stay
        // readable in that chunk for the next frame.
        int remainingBytesToRead = requestSize - compositeBuf.capacity();
        if (remainingBytesToRead < byteBuf.readableBytes()) {
            compositeBuf.addComponent(byteBuf.readRetainedSlice(remainingBytesToRead));
        } else {
            compositeBuf.addComponent(byteBuf.retain());
            byteBuf.readerIndex(byteBuf.writerIndex());
        }
        // Adding a component does not advance the composite's writer index, so it is moved to
        // cover all added bytes, making them readable.
        compositeBuf.writerIndex(compositeBuf.capacity());
    }

    private void readSize(ByteBuf byteBuf) {
        int byteToRead = Math.min(byteBuf.readableBytes(), size.writableBytes());
        byteBuf.readBytes(size, byteToRead);
        if (size.isWritable()) {
            return;
        }
        requestSize = size.readInt();
        // A negative or oversized length throws before any payload is collected.
        if (requestSize < 0)
            throw new InvalidReceiveException("Invalid request size: " + requestSize);
        else if (requestSize > maxReceivedSize)
            throw new InvalidReceiveException("Request size is too large: " + requestSize);
    }

    public boolean complete() {
        // A zero-length frame is complete as soon as its prefix has been read.
        return !size.isWritable() && requestSize == compositeBuf.capacity();
    }

    public int size() {
        return requestSize + size.capacity();
    }

    public int requestSize() {
        return requestSize;
    }

    public int bytesRead() {
        if (size.isWritable()) {
            return size.writerIndex();
        } else {
            return compositeBuf.readableBytes() + size.capacity();
        }
    }

    public ReadableByteBuf payload() {
        return new ReadableByteBuf(compositeBuf);
    }

    public int refCnt() {
        return compositeBuf.refCnt();
    }
}
