/*
 * Runs a stream directly over a Netty channel with no framing: send writes the ByteBuf itself, and
 * the nested handler passes each inbound ByteBuf to the installed stream handler. With flow
 * control on, the constructor disables auto-read, and the handler issues one read when the channel
 * becomes active. After that, each read is requested through receiveMore, so the consumer pulls
 * data at its own pace. The pipeline handler is linked through pipelineStreamHandler, and the
 * handler accessors throw unless called on the channel's event loop. Subclasses reuse sendMessage
 * to write framed messages.
 */
package org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.channel.Channel;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPromise;
import io.netty.util.concurrent.Future;
import org.slf4j.Logger;

import java.net.SocketAddress;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSession;

import org.apache.kafka.common.network.TransferableChannel;
import org.apache.kafka.common.utils.LogContext;

/**
 * Netty implementation of {@link NettyStream}.
 *
 * <p>
 *     This class is responsible for writing and receiving data over a netty stream, and does not use any application layer
 *     protocol. The received data is directly passed to the handler.
 */
public class NettyRawBytesStream extends NettyStreamChannel implements NettyStream {
    private final Logger log;

    private final Channel streamChannel;
    private final boolean flowControlEnabled;

    /**
     * Must be set before getStreamHandler or setStreamHandler is called, because both dereference
     * it.
     */
    AbstractStreamHandler<?> pipelineStreamHandler;
    /**
     * Creates a new NettyRawBytesStream.
     *
     * @param streamChannel      the stream to use for I/O
     * @param logContext         the log context to use for logging
     */
    public NettyRawBytesStream(Channel streamChannel, LogContext logContext) {
        // Defaults to 8192-byte transfer chunks and flow control on.
        this(streamChannel, 8192, 8192, logContext, true);
    }

    public NettyRawBytesStream(Channel streamChannel,
                               final int fileTransferChunkSize,
                               final int byteBufferTransferChunkSize,
                               LogContext logContext,
                               boolean flowControlEnabled) {

        super(logContext, fileTransferChunkSize, byteBufferTransferChunkSize);
        this.streamChannel = streamChannel;
        this.log = logContext.logger(NettyRawBytesStream.class);
        this.flowControlEnabled = flowControlEnabled;

        if (flowControlEnabled) {
            // With auto-read off, the channel reads only when read() is called, from channelActive
            // and receiveMore.
            streamChannel.config().setAutoRead(false);
        }
    }

    @Override
    protected NettyStream nettyStream() {
        return this;
    }

    @Override
    public TransferableChannel transferableChannel() {
        return this;
    }

    /**
     * Like the handler accessors, this checks the event loop so the field is only touched by the
     * channel's own thread; calling it from initChannel satisfies this.
     */
    public void setAbstractStreamHandler(AbstractStreamHandler<?> newPipelineStreamHandler) {
        if (inEventLoop()) {
            this.pipelineStreamHandler = newPipelineStreamHandler;
        } else {
            throw new IllegalStateException("setAbstractStreamHandler must be called on the event loop of the stream: " + streamId());
        }
    }

    @Override
    public void setStreamHandler(StreamHandler newHandler) {
        if (inEventLoop()) {
            pipelineStreamHandler.streamHandler(newHandler);
        } else {
            throw new IllegalStateException("setStreamHandler must be called on the event loop of the stream: " + streamId());
        }
    }

    @Override
    public StreamHandler getStreamHandler() {
        if (inEventLoop()) {
            return pipelineStreamHandler.streamHandler();
        } else {
            throw new IllegalStateException("getStreamHandler must be called on the event loop of the stream: " + streamId());
        }
    }

    public Channel channel() {
        return streamChannel;
    }

    @Override
    public String streamId() {
        // Uses the long text form of the Netty channel id, which stays distinct across channels.
        return streamChannel.id().asLongText();
    }

    @Override
    public SocketAddress remoteAddress() {
        return streamChannel.remoteAddress();
    }

    @Override
    public SocketAddress localAddress() {
        return streamChannel.localAddress();
    }

    @Override
    public boolean isReadyForSending() {
        // Becomes false while the channel's outbound buffer is above its high-water mark, so
        // callers can back off.
        return streamChannel.isWritable();
    }

    @Override
    public boolean isOpen() {
        return streamChannel.isOpen();
    }

    @Override
    public Priority priority() {
        return Priority.NORMAL;
    }

    @Override
    public ByteBufAllocator alloc() {
        return streamChannel.alloc();
    }

    @Override
    public Future<Void> send(ByteBuf data, boolean flush) {
        log.debug("Writing {} bytes to stream {}", data.readableBytes(), streamChannel);
        return sendMessage(data, flush);
    }

    /**
     * The promise is created on the channel and returned so the caller sees the write outcome.
     * Without flush, the message waits in the outbound buffer until flush() is called.
     */
    protected Future<Void> sendMessage(Object msg, boolean flush) {
        ChannelPromise promise = streamChannel.newPromise();
        if (flush) {
            streamChannel.writeAndFlush(msg, promise);
        } else {
            streamChannel.write(msg, promise);
        }
        return promise;
    }

    @Override
    public void flush() {
        streamChannel.flush();
    }

    @Override
    public void receiveMore() {
        if (flowControlEnabled) {
            log.debug("Requesting more data on stream {}", streamChannel);
            // Each call requests one read from the channel; with auto-read off, this is how
            // further inbound data is let in.
            streamChannel.read();
        }
    }

    @Override
    public void setPriority(Priority priority) {
        // Raw channels have no priority concept, so only the fixed NORMAL value returned by
        // priority() is available.
        throw new UnsupportedOperationException("Setting priority of raw bytes stream is not supported.");
    }

    @Override
    public Future<Void> closeStream() {
        log.debug("Closing stream channel {}", streamChannel);
        return streamChannel.close();
    }

    @Override
    public void runOnEventLoop(Runnable op, boolean forceReschedule) {
        // forceReschedule queues the task even when already on the loop, so it runs after the
        // current task; otherwise it runs inline when on the loop.
        if (forceReschedule || !inEventLoop()) {
            streamChannel.eventLoop().execute(op);
        } else {
            op.run();
        }
    }

    @Override
    public ScheduledFuture<?> scheduleWithDelayOnEventLoop(Runnable op, long delay, TimeUnit unit) {
        return streamChannel.eventLoop().schedule(op, delay, unit);
    }

    @Override
    public boolean inEventLoop() {
        return streamChannel.eventLoop().inEventLoop();
    }
    @Override
    public Optional<SSLSession> sslSession() {
        return Utils.sslSession(streamChannel);
    }

    @Override
    public String toString() {
        // Combines the short channel id with the full id from streamId in parentheses.
        return streamChannel.id().asShortText() + "(" + streamId() + ")";
    }

    public static class NettyRawBytesStreamHandler extends AbstractStreamHandler<ByteBuf> {

        public NettyRawBytesStreamHandler(NettyStream stream, LogContext logContext) {
            this(stream, null, logContext);
        }

        public NettyRawBytesStreamHandler(NettyStream stream, StreamHandler handler, LogContext logContext) {
            super(stream, handler, logContext);
        }

        @Override
        public void channelActive(ChannelHandlerContext ctx) throws Exception {
            super.channelActive(ctx);
            // Starts the first read when auto-read is off; without it no data would arrive until
            // receiveMore is called.
            if (!ctx.channel().config().isAutoRead()) {
                ctx.read();
            }
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, ByteBuf msg) {
            // Requires a stream handler to be installed by now; the initializer sets one before
            // adding this handler to the pipeline.
            streamHandler().handleData(msg);
        }
    }
}
