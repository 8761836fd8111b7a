/*
 * Drives AbstractDirectSendTransport's sendResponse path with hand-built stubs in place of a live
 * Netty channel. Each test puts a NettyStream stub into TestTransport, installs a mocked
 * SelectorMetrics and stages a PendingResponse. It then calls sendResponse directly and verifies
 * recordCompletedSend and updateMetrics. Both stream stubs run event-loop work inline and return
 * already-succeeded futures, so every callback finishes before sendResponse returns and the checks
 * need no waiting. One stub hands out channels that write zero bytes; the other shares one channel
 * that consumes every buffer and records a write future.
 */
package org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.EventLoop;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.ImmediateEventExecutor;

import java.net.SocketAddress;
import java.nio.ByteBuffer;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.kafka.common.network.Selector;
import org.apache.kafka.common.network.Send;
import org.apache.kafka.common.network.TransferableChannel;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.LogContext;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;
import org.mockito.ArgumentMatchers;
import org.mockito.Mockito;

/**
 * Tests for {@link AbstractDirectSendTransport} sendResponse() with streams whose channel either
 * writes nothing or writes bytes and records a write future.
 */
public class AbstractDirectSendTransportNullFutureTest {

    /**
     * Every buffer-creating method of this allocator throws, so any attempt by the code under test
     * to allocate through a stream's alloc() fails the test with UnsupportedOperationException.
     */
    private static final ByteBufAllocator DUMMY_ALLOCATOR_INSTANCE = new ByteBufAllocator() {
        public ByteBuf buffer() {
            throw new UnsupportedOperationException();
        }

        public ByteBuf buffer(int initialCapacity) {
            throw new UnsupportedOperationException();
        }

        public ByteBuf buffer(int initialCapacity, int maxCapacity) {
            throw new UnsupportedOperationException();
        }

        public ByteBuf ioBuffer() {
            throw new UnsupportedOperationException();
        }

        public ByteBuf ioBuffer(int initialCapacity) {
            throw new UnsupportedOperationException();
        }

        public ByteBuf ioBuffer(int initialCapacity, int maxCapacity) {
            throw new UnsupportedOperationException();
        }

        public ByteBuf heapBuffer() {
            throw new UnsupportedOperationException();
        }

        public ByteBuf heapBuffer(int initialCapacity) {
            throw new UnsupportedOperationException();
        }

        public ByteBuf heapBuffer(int initialCapacity, int maxCapacity) {
            throw new UnsupportedOperationException();
        }

        public ByteBuf directBuffer() {
            throw new UnsupportedOperationException();
        }

        public ByteBuf directBuffer(int initialCapacity) {
            throw new UnsupportedOperationException();
        }

        public ByteBuf directBuffer(int initialCapacity, int maxCapacity) {
            throw new UnsupportedOperationException();
        }

        public io.netty.buffer.CompositeByteBuf compositeBuffer() {
            throw new UnsupportedOperationException();
        }

        public io.netty.buffer.CompositeByteBuf compositeBuffer(int maxNumComponents) {
            throw new UnsupportedOperationException();
        }

        public io.netty.buffer.CompositeByteBuf compositeHeapBuffer() {
            throw new UnsupportedOperationException();
        }

        public io.netty.buffer.CompositeByteBuf compositeHeapBuffer(int maxNumComponents) {
            throw new UnsupportedOperationException();
        }

        public io.netty.buffer.CompositeByteBuf compositeDirectBuffer() {
            throw new UnsupportedOperationException();
        }

        public io.netty.buffer.CompositeByteBuf compositeDirectBuffer(int maxNumComponents) {
            throw new UnsupportedOperationException();
        }

        public boolean isDirectBufferPooled() {
            return false;
        }

        public int calculateNewCapacity(int minNewCapacity, int maxCapacity) {
            // Return the requested capacity (no upward rounding).
            return minNewCapacity;
        }
    };

    /**
     * Channel that accepts nothing: every write and transferFrom reports 0 bytes moved, while
     * isOpen stays true and hasPendingWrites stays false.
     */
    private static class NoOpTransferableChannel implements TransferableChannel {
        public boolean hasPendingWrites() {
            return false;
        }

        @Override
        public long transferFrom(java.nio.channels.FileChannel fileChannel, long position, long count) throws java.io.IOException {
            return 0;
        }

        @Override
        public int write(ByteBuffer src) throws java.io.IOException {
            return 0;
        }

        public long write(ByteBuffer[] srcs, int offset, int length) throws java.io.IOException {
            return 0;
        }

        @Override
        public long write(ByteBuffer[] srcs) throws java.io.IOException {
            return 0;
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        @Override
        public void close() throws java.io.IOException {
        }
    }

    /**
     * NettyStreamChannel whose nettyStream() builds a fresh NoWriteNettyStream on every call, so
     * no stream state carries over between calls.
     */
    private static class NoOpNettyTransferableChannel extends NettyStreamChannel {
        NoOpNettyTransferableChannel() {
            super(new LogContext("[NoOpNettyTransferableChannel]"));
        }

        protected NettyStream nettyStream() {
            return new NoWriteNettyStream();
        }
    }

    // NettyStream implementation whose channels write nothing
    private static class NoWriteNettyStream implements NettyStream {

        @Override
        public String streamId() {
            // The tests expect this id as the first argument of recordCompletedSend.
            return "test-stream";
        }

        @Override
        public SocketAddress remoteAddress() {
            return null;
        }

        @Override
        public SocketAddress localAddress() {
            return null;
        }

        @Override
        public Future<Void> send(ByteBuf data, boolean flush) {
            // Ignores the data and returns an already-succeeded future, so any listener added to
            // it runs at once on the calling thread.
            return ImmediateEventExecutor.INSTANCE.newSucceededFuture((Void) null);
        }

        public void flush() {
            // no-op
        }

        @Override
        public void receiveMore() {
        }

        @Override
        public boolean isReadyForSending() {
            return true;
        }

        @Override
        public Future<Void> closeStream() {
            return ImmediateEventExecutor.INSTANCE.newSucceededFuture((Void) null);
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        /**
         * Hands out the throwing allocator, so nothing can allocate buffers through this stream.
         */
        public ByteBufAllocator alloc() {
            return DUMMY_ALLOCATOR_INSTANCE;
        }

        public NettyStream.Priority priority() {
            return NettyStream.Priority.NORMAL;
        }

        public void setPriority(NettyStream.Priority priority) {
        }

        /**
         * Runs the operation inline whatever forceReschedule says; with inEventLoop returning
         * true, this keeps the whole send on the test thread.
         */
        public void runOnEventLoop(Runnable op, boolean forceReschedule) {
            op.run();
        }

        public boolean inEventLoop() {
            return true;
        }

        public EventLoop eventLoop() {
            return null;
        }

        /**
         * Ignores the delay and runs the operation at once; the null return leaves the caller
         * nothing to cancel.
         */
        public ScheduledFuture<?> scheduleWithDelayOnEventLoop(Runnable op, long delay, TimeUnit unit) {
            op.run();
            return null;
        }

        @Override
        public TransferableChannel transferableChannel() {
            // Returns a new zero-writing channel on each call, so nothing written through it can
            // be observed afterwards.
            return new NoOpTransferableChannel();
        }

        public NettyTransferableChannel nettyTransferableChannel() {
            // Also a new instance per call, unlike TestNettyStreamWithFuture, which returns the
            // same channel every time.
            return new NoOpNettyTransferableChannel();
        }

        @Override
        public void setStreamHandler(NettyStream.StreamHandler handler) {
        }

        public NettyStream.StreamHandler getStreamHandler() {
            return null;
        }

        public void registerCloseListener(Runnable closeListener) {
            // Throws, so any path that registers a close listener on this stub fails the test.
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    // NettyStream implementation that returns a real netty future and simulates a writable socket
    private static class TestNettyStreamWithFuture implements NettyStream {
        /**
         * One channel is returned by both transferableChannel() and nettyTransferableChannel(), so
         * a future recorded by a write through one view is visible through the other.
         */
        private final TestTransferableChannel ch = new TestTransferableChannel();

        @Override
        public String streamId() {
            return "test-stream";
        }

        @Override
        public SocketAddress remoteAddress() {
            return null;
        }

        @Override
        public SocketAddress localAddress() {
            return null;
        }

        @Override
        public Future<Void> send(ByteBuf data, boolean flush) {
            // emulate netty returning a future for the write; complete it immediately for determinism
            return ImmediateEventExecutor.INSTANCE.newSucceededFuture((Void) null);
        }

        public void flush() {
        }

        @Override
        public void receiveMore() {
        }

        @Override
        public boolean isReadyForSending() {
            return true;
        }

        @Override
        public Future<Void> closeStream() {
            return ImmediateEventExecutor.INSTANCE.newSucceededFuture((Void) null);
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        public ByteBufAllocator alloc() {
            return DUMMY_ALLOCATOR_INSTANCE;
        }

        public NettyStream.Priority priority() {
            return NettyStream.Priority.NORMAL;
        }

        public void setPriority(NettyStream.Priority priority) {
        }

        public void runOnEventLoop(Runnable op, boolean forceReschedule) {
            // Same inline execution as the no-write stub, which keeps listener callbacks
            // synchronous.
            op.run();
        }

        public boolean inEventLoop() {
            return true;
        }

        public EventLoop eventLoop() {
            return null;
        }

        public ScheduledFuture<?> scheduleWithDelayOnEventLoop(Runnable op, long delay, TimeUnit unit) {
            op.run();
            return null;
        }

        @Override
        public TransferableChannel transferableChannel() {
            return ch;
        }

        public NettyTransferableChannel nettyTransferableChannel() {
            return ch;
        }

        @Override
        public void setStreamHandler(NettyStream.StreamHandler handler) {
        }

        public NettyStream.StreamHandler getStreamHandler() {
            return null;
        }

        public void registerCloseListener(Runnable closeListener) {
            throw new UnsupportedOperationException("Not implemented");
        }
    }

    // AbstractDirectSendTransport subclass used for tests.
    private static class TestTransport extends AbstractDirectSendTransport {
        TestTransport(NettyStream nettyStream, Time time) {
            // Wraps the base transport with a fixed log prefix; the tests pass Time.SYSTEM as the
            // clock.
            super(nettyStream, time, new LogContext("[TestTransport]"));
        }

        protected void handleCompletedResponse() {
        }

        protected void handleException(Throwable t) {
        }

        protected boolean hasNoPendingRequestsResponses() {
            return true;
        }

        protected void maybeSendResponse(PendingResponse pendingResponse) {
            // Set the pending response and send it right away
            pendingSendResponse = pendingResponse;
            sendResponse();
        }

        // Test hooks
        void setSensors(Selector.SelectorMetrics s) {
            // Passes the mocked metrics to the base class so calls to recordCompletedSend can be
            // verified afterwards.
            sensors(s);
        }

        void setPending(PendingResponse pr) {
            // Sets pendingSendResponse without sending, so a test can stage a response and then
            // trigger the send with invokeSendResponse.
            pendingSendResponse = pr;
        }

        void invokeSendResponse() {
            sendResponse();
        }
    }

    // Send implementation that writes zero bytes
    private static class ZeroWriteSend implements Send {
        /**
         * The size this send reports; the tests use 0, which matches the zero bytes writeTo
         * returns.
         */
        private final long size;

        ZeroWriteSend(long size) {
            this.size = size;
        }

        @Override
        public boolean completed() {
            // Together with writeTo returning 0, this makes the send claim to be finished without
            // transferring anything.
            return true;
        }

        @Override
        public long writeTo(TransferableChannel channel) throws java.io.IOException {
            return 0;
        }

        @Override
        public long size() {
            return size;
        }

        @Override
        public void release() {
        }
    }

    /**
     * PendingResponse that forwards completed, writeTo, size and release to a wrapped Send and
     * counts updateMetrics calls, so a test can check that the transport reported metrics.
     */
    private static class PendingZeroWriteResponse implements PendingResponse {
        private final Send send;
        private final long seq;

        /**
         * A plain int is enough here because the stubs run every callback on the test thread.
         */
        private int updateMetricsCalls = 0;

        PendingZeroWriteResponse(Send send, long seq) {
            this.send = send;
            this.seq = seq;
        }

        @Override
        public void notifyCompletion() {
        }

        @Override
        public long sequenceId() {
            return seq;
        }

        @Override
        public Optional<ApiKeys> apiKey() {
            return Optional.empty();
        }

        @Override
        public int correlationId() {
            return 0;
        }

        public void updateMetrics(Time time, boolean isDisconnectedClient, boolean recordIoTime) {
            updateMetricsCalls++;
        }

        public boolean completed() {
            return send.completed();
        }

        public long writeTo(TransferableChannel channel) throws java.io.IOException {
            return send.writeTo(channel);
        }

        public long size() {
            return send.size();
        }

        public void release() {
            send.release();
        }

        int updateMetricsCalls() {
            return updateMetricsCalls;
        }

    }

    @Test
    public void testSendResponseWithNoWritesRecordsImmediately() {
        NettyStream nettyStream = new NoWriteNettyStream();
        TestTransport transport = new TestTransport(nettyStream, Time.SYSTEM);
        Selector.SelectorMetrics sensors = Mockito.mock(Selector.SelectorMetrics.class);
        transport.setSensors(sensors);

        // Create a pending response with size 0.
        PendingResponse pending = new PendingZeroWriteResponse(new ZeroWriteSend(0), 1L);
        // Staged directly rather than through maybeSendResponse, so sendResponse runs only once,
        // from the explicit call below.
        transport.setPending(pending);

        // Act
        transport.invokeSendResponse();

        // Assert: recordCompletedSend should have been called once
        Mockito.verify(sensors, Mockito.times(1)).recordCompletedSend(ArgumentMatchers.eq("test-stream"),
                ArgumentMatchers.eq(0L), ArgumentMatchers.anyLong());

        // And updateMetrics should have been invoked
        Assertions.assertTrue(((PendingZeroWriteResponse) pending).updateMetricsCalls() > 0);
    }

    @Test
    public void testSendResponseWithWritesRecordsViaListener() {
        // This stub returns its single shared TestTransferableChannel, so the write below records
        // a future the transport can reach.
        NettyStream nettyStream = new TestNettyStreamWithFuture();
        TestTransport transport = new TestTransport(nettyStream, Time.SYSTEM);
        Selector.SelectorMetrics sensors = Mockito.mock(Selector.SelectorMetrics.class);
        transport.setSensors(sensors);

        // Create a pending that writes 4 bytes
        AtomicInteger updateCalls = new AtomicInteger();
        PendingResponse pending = new PendingResponse() {
            @Override
            public void notifyCompletion() {
            }

            @Override
            public long sequenceId() {
                return 1L;
            }

            @Override
            public Optional<ApiKeys> apiKey() {
                return Optional.empty();
            }

            @Override
            public int correlationId() {
                return 0;
            }

            public void updateMetrics(Time time, boolean isDisconnectedClient, boolean recordIoTime) {
                // Counts into an AtomicInteger because a local captured by the anonymous class
                // must be effectively final; the reference stays fixed while its value changes.
                updateCalls.incrementAndGet();
            }

            public boolean completed() {
                return true;
            }

            public long writeTo(TransferableChannel channel) throws java.io.IOException {
                // emulate writing 4 bytes
                ByteBuffer buf = ByteBuffer.allocate(4);
                // The absolute putInt leaves position at 0 and limit at 4, so the channel sees 4
                // remaining bytes.
                buf.putInt(0, 1234);
                // The array form calls write(srcs, 0, 1) on TestTransferableChannel, which moves
                // the buffer's position to its limit and returns 4.
                return channel.write(new ByteBuffer[] {buf});
            }

            public long size() {
                // Matches the 4 bytes written, which is the byte count the verification expects.
                return 4;
            }

            public void release() {
            }
        };

        transport.setPending(pending);

        // Act
        transport.invokeSendResponse();

        // Assert recordCompletedSend called once with 4 bytes
        Mockito.verify(sensors, Mockito.times(1)).recordCompletedSend(ArgumentMatchers.eq("test-stream"),
                ArgumentMatchers.eq(4L), ArgumentMatchers.anyLong());

        // updateMetrics should have been invoked
        Assertions.assertTrue(updateCalls.get() > 0);
    }

    /**
     * Stands in for a writable socket: each write consumes all remaining bytes, returns their
     * count and replaces the stored future.
     */
    private static class TestTransferableChannel implements NettyTransferableChannel, TransferableChannel {
        /**
         * Volatile so a future stored by one thread would be seen by a reader on another; in these
         * tests both sides run on the test thread.
         */
        private volatile Future<Void> future;

        /**
         * Returns the future from the most recent write, or null before any write.
         */
        public Future<Void> lastWriteFuture() {
            return future;
        }

        // TransferableChannel interface methods
        public boolean hasPendingWrites() {
            return false;
        }

        @Override
        public long transferFrom(java.nio.channels.FileChannel fileChannel, long position, long count) {
            return 0;
        }

        @Override
        public void close() {
        }

        @Override
        public boolean isOpen() {
            return true;
        }

        // Write methods that record a completed write future
        @Override
        public int write(ByteBuffer src) {
            // emulate netty writing bytes and recording a future
            future = ImmediateEventExecutor.INSTANCE.newSucceededFuture(null);
            // The remaining count is read before the position moves; for example, a buffer at
            // position 0 with limit 4 yields 4 and ends at position 4.
            int n = src.remaining();
            src.position(src.limit());
            return n;
        }

        public long write(ByteBuffer[] srcs, int offset, int length) {
            future = ImmediateEventExecutor.INSTANCE.newSucceededFuture(null);
            long sum = 0;
            // Only the length buffers starting at offset are touched. For example, offset 1 and
            // length 2 over three buffers sums srcs[1] and srcs[2]. An empty range returns 0 but
            // still replaces the future.
            for (int i = 0; i < length; i++) {
                sum += srcs[offset + i].remaining();
                srcs[offset + i].position(srcs[offset + i].limit());
            }
            return sum;
        }

        @Override
        public long write(ByteBuffer[] srcs) {
            // Delegates to the ranged write, so both array overloads set the future and count
            // bytes the same way.
            return write(srcs, 0, srcs.length);
        }
    }
}
