package org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.util.concurrent.Future;
import org.slf4j.Logger;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.FileChannel;
import java.util.concurrent.ExecutionException;

import org.apache.kafka.common.network.TransferableChannel;
import org.apache.kafka.common.utils.LogContext;

/**
 * Exposes a NettyStream as a TransferableChannel. Writes never block. They stop as soon as the
 * stream is not ready for sending and return the bytes accepted so far, which may be 0.
 */
public abstract class NettyStreamChannel implements TransferableChannel {
    /**
     * 8 * 1024 = 8192 bytes per buffer handed to send.
     */
    public static final int DEFAULT_CHUNK_SIZE = 8 * 1024;
    private final Logger log;
    private final int fileTransferChunkSize;
    private final int byteBufferTransferChunkSize;

    public NettyStreamChannel(LogContext logContext) {
        this(logContext, DEFAULT_CHUNK_SIZE, DEFAULT_CHUNK_SIZE);
    }

    public NettyStreamChannel(LogContext logContext, final int fileTransferChunkSize, final int byteBufferTransferChunkSize) {
        if (fileTransferChunkSize <= 0) {
            throw new IllegalArgumentException("fileTransferChunkSize must be greater than 0");
        }

        if (byteBufferTransferChunkSize <= 0) {
            throw new IllegalArgumentException("byteWriteChunkSize must be greater than 0");
        }

        this.fileTransferChunkSize = fileTransferChunkSize;
        this.byteBufferTransferChunkSize = byteBufferTransferChunkSize;

        log = logContext.logger(NettyStreamChannel.class);
    }

    protected abstract NettyStream nettyStream();

    @Override
    public boolean hasPendingWrites() {
        // No pending writes are tracked here; buffering is left to Netty.
        return false;
    }

    @Override
    public long transferFrom(FileChannel fileChannel, long position, long count) throws IOException {
        if (!nettyStream().isOpen()) {
            throw new ClosedChannelException();
        }

        long writtenBytes = 0;

        // A partial count is returned when the stream stops being ready. The caller resumes at
        // position plus the returned value.
        while (nettyStream().isReadyForSending() && count > 0) {
            // For example, count 20000 with 8192-byte chunks is sent as 8192, 8192 and 3616 bytes.
            int bytesToRead = (int) Math.min(count, fileTransferChunkSize);
            ByteBuf byteBuf = nettyStream().alloc().buffer(bytesToRead);
            boolean ownershipTransferred = false;

            try {
                // Reads at the absolute position given, and returns -1 at end of file.
                int actualBytesRead = byteBuf.writeBytes(fileChannel, position, bytesToRead);

                // Nothing left to read, but there might be some data in the Netty buffers.
                if (actualBytesRead < 0) {
                    break;
                }

                if (actualBytesRead != bytesToRead) {
                    // The file channel is read only once per chunk, so a short read is reported instead of retried.
                    throw new IOException("Failed to read " + bytesToRead + " bytes from file channel, only " + actualBytesRead + " bytes read. Position: " + position + ", count: " + count + ".");
                }
                // After this, nettystream owns byteBuf and is responsible for releasing it, even if send fails.
                nettyStream().send(byteBuf, false);
                ownershipTransferred = true;
                position += actualBytesRead;
                count -= actualBytesRead;
                writtenBytes += actualBytesRead;

                // Flush only after all the requested data has been sent.
                if (count == 0) {
                    nettyStream().flush();
                }
            } finally {
                // Frees the buffer when the read fails or throws before send takes ownership of
                // it.
                if (!ownershipTransferred) {
                    byteBuf.release();
                }
            }
        }

        return writtenBytes;
    }

    /**
     * Copies the buffers into chunks and sends them while the stream is ready for sending.
     */
    @Override
    public long write(ByteBuffer[] byteBuffers, int offset, int length) throws IOException {
        if (!nettyStream().isOpen()) {
            throw new ClosedChannelException();
        }

        // Written as offset > length - len so that offset + length cannot overflow int.
        if (offset < 0 || length < 0 || offset > byteBuffers.length - length) {
            throw new IndexOutOfBoundsException();
        }

        long writtenBytes = 0;

        while (nettyStream().isReadyForSending() && length > 0) {
            ByteBuf byteBuf = nettyStream().alloc().buffer(byteBufferTransferChunkSize);
            boolean ownershipTransferred = false;

            try {
                while (length > 0) {
                    // A buffer with nothing remaining still takes the first branch, which advances
                    // offset without writing any bytes.
                    int remaining = byteBuffers[offset].remaining();

                    if (remaining <= byteBuf.writableBytes()) {
                        byteBuf.writeBytes(byteBuffers[offset]);
                        writtenBytes += remaining;
                        length--;
                        offset++;
                    } else {
                        // The ByteBuffer is not fully consumed, so we need to consume it in parts as there is not enough space in the ByteBuf.
                        int writableBytes = byteBuf.writableBytes();
                        // For example, a source at position 100 with 4192 bytes of room gives
                        // limit 4292. The source's position moves to 4292, and the rest goes into
                        // the next chunk.
                        int limit = byteBuffers[offset].position() + writableBytes;
                        // Works on a duplicate so the caller's buffer keeps its own limit.
                        ByteBuffer byteBuffer = byteBuffers[offset].duplicate();
                        byteBuffer.limit(limit);
                        byteBuf.writeBytes(byteBuffer);
                        byteBuffers[offset].position(limit);
                        writtenBytes += writableBytes;
                        break;
                    }
                }

                // After this, nettystream owns byteBuf and is responsible for releasing it, even if send fails.
                nettyStream().send(byteBuf, false);
                ownershipTransferred = true;

                // Flush once all buffers have been written.
                if (length == 0) {
                    nettyStream().flush();
                }
            } finally {
                if (!ownershipTransferred) {
                    byteBuf.release();
                }
            }
        }

        return writtenBytes;
    }

    @Override
    public long write(ByteBuffer[] byteBuffers) throws IOException {
        return write(byteBuffers, 0, byteBuffers.length);
    }

    @Override
    public int write(ByteBuffer byteBuffer) throws IOException {
        // The cast cannot truncate, because one ByteBuffer holds at most Integer.MAX_VALUE bytes.
        return (int) write(new ByteBuffer[] { byteBuffer });
    }

    @Override
    public boolean isOpen() {
        return nettyStream().isOpen();
    }

    /**
     * Closes the underlying stream and blocks until the close completes. Fails if it would have to block
     * on the event loop thread.
     */
    @Override
    public void close() throws IOException {
        try {
            Future<Void> closeFuture = nettyStream().closeStream();
            // A close that has already finished is checked without blocking, so this path is
            // allowed on any thread.
            if (closeFuture.isDone()) {
                if (!closeFuture.isSuccess()) {
                    throw new IOException("Unexpected error when closing channel.", closeFuture.cause());
                }
            } else {
                // throw exception if close is called from event loop thread
                if (nettyStream().inEventLoop()) {
                    throw new IllegalThreadStateException("Blocking method called on event loop thread.");
                } else {
                    closeFuture.get();
                }
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag that get() cleared before throwing.
            Thread.currentThread().interrupt();
            throw new IOException(e);
        } catch (ExecutionException e) {
            throw new IOException(e);
        }
    }

    @Override
    public String toString() {
        return "NettyStreamChannel{" +
            nettyStream() +
            '}';
    }
}
