/*
 * Adapts one Netty HTTP/2 child stream channel to the stream API: outgoing payloads are wrapped in
 * DATA frames and header blocks are sent as HEADERS frames, while incoming frames go through the
 * nested handler. That handler sends HEADERS to a handler factory and DATA to the installed stream
 * handler. When manual flow control is requested, the constructor switches off the codec's
 * automatic stream flow control. receiveMore then returns credit itself by sending a WINDOW_UPDATE
 * for the stream's unconsumed bytes on the parent connection channel. The connection's Http2Stream
 * for this channel is looked up lazily and cached.
 */
package org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelHandlerContext;
import io.netty.handler.codec.http2.DefaultHttp2DataFrame;
import io.netty.handler.codec.http2.DefaultHttp2HeadersFrame;
import io.netty.handler.codec.http2.DefaultHttp2WindowUpdateFrame;
import io.netty.handler.codec.http2.Http2Connection;
import io.netty.handler.codec.http2.Http2DataFrame;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2HeadersFrame;
import io.netty.handler.codec.http2.Http2LocalFlowController;
import io.netty.handler.codec.http2.Http2Stream;
import io.netty.handler.codec.http2.Http2StreamChannel;
import io.netty.handler.codec.http2.Http2StreamChannelOption;
import io.netty.handler.codec.http2.Http2StreamFrame;
import io.netty.handler.codec.http2.Http2WindowUpdateFrame;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.Promise;
import org.slf4j.Logger;

import java.util.Optional;
import java.util.function.BiFunction;

import javax.net.ssl.SSLSession;

import org.apache.kafka.common.utils.LogContext;

public final class NettyHttp2Stream extends NettyRawBytesStream {
    private final Logger log;

    private final Http2StreamChannel streamChannel;
    private final boolean flowControlEnabled;
    private final Http2Connection http2Connection;

    /**
     * Stays null until http2Stream finds the stream in the connection; a null lookup is not
     * cached, so the next call tries again.
     */
    private Http2Stream currentStream;

    /**
     * Turns a failed write into exceptionCaught on this stream's own pipeline, so errors from
     * writes on the parent channel still reach this stream's handlers.
     */
    private final ChannelFutureListener fireExceptionOnFailure = new ChannelFutureListener() {
        @Override
        public void operationComplete(ChannelFuture future) {
            if (!future.isSuccess()) {
                streamChannel.pipeline().fireExceptionCaught(future.cause());
            }
        }
    };

    /**
     * Creates a new NettyHttp2Stream.
     *
     * @param streamChannel      the stream to use for I/O
     * @param logContext         the log context to use for logging
     * @param flowControlEnabled whether manual HTTP/2 stream flow control is used
     */
    public NettyHttp2Stream(Http2StreamChannel streamChannel, LogContext logContext, boolean flowControlEnabled) {
        // Passes false for flow control so the base class leaves auto-read alone; credit here is
        // managed through HTTP/2 window updates instead.
        super(streamChannel, 8192, 8192, logContext, false);
        this.streamChannel = streamChannel;
        this.http2Connection = NettyHttp2ConnectionInitializer.getHttp2Connection(streamChannel);
        this.log = logContext.logger(NettyHttp2Stream.class);
        if (flowControlEnabled) {
            // setOption reports whether the channel accepted the option, and that result becomes
            // the flag; a channel that rejects it causes the exception below.
            this.flowControlEnabled = streamChannel.config().setOption(Http2StreamChannelOption.AUTO_STREAM_FLOW_CONTROL, false);
            if (!this.flowControlEnabled) {
                throw new IllegalArgumentException("Manual stream flow control is not supported on " + streamChannel.getClass().getName());
            }
        } else {
            this.flowControlEnabled = false;
        }
    }

    /**
     * Defaults to manual flow control, so this constructor throws on channels that reject the
     * option.
     */
    public NettyHttp2Stream(Http2StreamChannel streamChannel, LogContext logContext) {
        this(streamChannel, logContext, true);
    }

    @Override
    public String streamId() {
        // Uses the numeric HTTP/2 stream id as a decimal string, for example stream 3 gives "3".
        // The base class uses the Netty channel id instead.
        return String.valueOf(streamChannel.stream().id());
    }

    @Override
    public Priority priority() {
        return Priority.NORMAL;
    }

    /**
     * Writes and flushes one HEADERS frame. The returned promise belongs to the stream's event
     * loop and completes with this stream once the write succeeds, or with the write's cause if it
     * fails, so callers can chain data sends after the headers.
     */
    public Future<NettyHttp2Stream> sendHeaders(Http2Headers http2Headers) {
        Promise<NettyHttp2Stream> streamPromise = streamChannel.eventLoop().newPromise();

        ChannelFuture channelFuture = streamChannel.writeAndFlush(new DefaultHttp2HeadersFrame(http2Headers));
        channelFuture.addListener(cFuture -> {
            if (cFuture.isSuccess()) {
                streamPromise.setSuccess(this);
            } else {
                streamPromise.setFailure(cFuture.cause());
            }
        });

        return streamPromise;
    }

    @Override
    public Future<Void> send(ByteBuf data, boolean flush) {
        log.debug("Writing {} bytes to stream {}", data.readableBytes(), streamChannel);
        // The single-argument constructor leaves the frame without the end-of-stream flag, so the
        // stream stays open after this write.
        Http2DataFrame http2DataFrame = new DefaultHttp2DataFrame(data);
        return sendMessage(http2DataFrame, flush);
    }

    @Override
    public void receiveMore() {
        // Without manual flow control the codec returns window credit by itself, so there is
        // nothing to do here.
        if (!flowControlEnabled) {
            log.debug("This stream {} is not using HTTP/2 flow control, skipping", streamChannel);
            return;
        }

        // The flow controller and connection state are touched on the stream's event loop; with
        // forceReschedule false this runs inline when already on it.
        runOnEventLoop(() -> {
            try {
                Http2LocalFlowController inboundFlowController =
                    (Http2LocalFlowController) http2Connection.local().flowController();

                // The increment is the bytes received on this stream and not yet returned to the
                // peer, for example 16384 bytes read and none consumed gives an update of 16384.
                int unconsumedBytes = inboundFlowController.unconsumedBytes(http2Stream());
                // If no bytes to consume, skip sending window update
                if (unconsumedBytes > 0) {
                    Http2WindowUpdateFrame windowUpdateFrame =
                        new DefaultHttp2WindowUpdateFrame(unconsumedBytes).stream(streamChannel.stream());
                    // Stream-level WINDOW_UPDATE frames go through the parent connection channel,
                    // tagged with this child's stream; a failed write is routed back to this
                    // stream's pipeline by the listener.
                    streamChannel.parent().writeAndFlush(windowUpdateFrame).addListener(fireExceptionOnFailure);
                    log.debug("Refilled flow control window for stream {} with increment: {}", streamChannel, unconsumedBytes);
                } else {
                    log.debug("No unconsumed bytes for stream {}, skip refilling", streamChannel);

                }
            } catch (Throwable e) {
                // Any failure is logged and fired as an exception on this stream's pipeline,
                // including a ClassCastException when the controller is not a local one.
                log.error("Failed to update flow control window for stream {}, closing stream", streamChannel, e);
                streamChannel.pipeline().fireExceptionCaught(e);
            }
        }, false);
    }

    public boolean flowControlEnabled() {
        return flowControlEnabled;
    }

    public Http2Connection connection() {
        return http2Connection;
    }

    public Http2Stream http2Stream() {
        if (currentStream == null) {
            currentStream = http2Connection.stream(streamChannel.stream().id());
        }
        return currentStream;
    }

    @Override
    public Optional<SSLSession> sslSession() {
        // TLS belongs to the parent connection channel, not the child stream channel.
        return Utils.sslSession(streamChannel.parent());
    }

    /**
     * Inbound handler for one HTTP/2 stream. Its stream handler is either supplied up front or
     * created from the first HEADERS frame by handlerCreator; a DATA frame that arrives before any
     * handler exists closes the channel.
     */
    public static class NettyHttp2StreamHandler extends AbstractStreamHandler<Http2StreamFrame> {

        private final Logger log;
        private final NettyStream nettyStream;
        /**
         * Null when a fixed handler was supplied; in that case HEADERS frames never create a
         * handler.
         */
        private final BiFunction<NettyStream,
            Http2Headers,
            NettyStream.StreamHandler> handlerCreator;

        NettyHttp2StreamHandler(NettyStream nettyStream,
                                BiFunction<NettyStream, Http2Headers, StreamHandler> handlerCreator,
                                StreamHandler handler,
                                LogContext logContext) {
            super(nettyStream, handler, logContext);
            this.nettyStream = nettyStream;
            this.handlerCreator = handlerCreator;
            this.log = logContext.logger(NettyRawBytesStreamHandler.class);
        }

        public NettyHttp2StreamHandler(NettyStream nettyStream,
                                       BiFunction<NettyStream,
                                           Http2Headers,
                                           NettyStream.StreamHandler> handlerCreator,
                                       LogContext logContext) {
            // No handler yet: one is chosen when the first HEADERS frame arrives.
            this(nettyStream, handlerCreator, null, logContext);
        }

        public NettyHttp2StreamHandler(NettyStream nettyStream, NettyStream.StreamHandler handler, LogContext logContext) {
            // The handler is fixed, so every HEADERS frame hits the already-initialized check and
            // is ignored.
            this(nettyStream, null, handler, logContext);
        }

        @Override
        protected void channelRead0(ChannelHandlerContext ctx, Http2StreamFrame frame) throws Exception {
            // Only HEADERS and DATA frames are acted on; any other stream frame type is only
            // logged.
            if (frame instanceof Http2HeadersFrame) {
                onHeadersRead(ctx, (Http2HeadersFrame) frame);
            } else if (frame instanceof Http2DataFrame) {
                onDataRead(ctx, (Http2DataFrame) frame);
            } else {
                // Handle unexpected messages
                log.error("Received unexpected frame: {}", frame);
            }
        }

        private void onHeadersRead(ChannelHandlerContext ctx, Http2HeadersFrame headersFrame) {
            // A status pseudo-header is present only on response headers, so it is logged only for
            // those.
            if (headersFrame.headers().status() != null) {
                log.debug("Received response with status: {}", headersFrame.headers().status());
            }
            // Once a handler exists, later HEADERS frames, such as trailers after the data, are
            // dropped.
            if (streamHandler() != null) {
                log.warn("Handler is already initialized, ignoring headers frame on stream {}", headersFrame.stream().id());
                return;
            }

            try {
                if (handlerCreator != null) {
                    log.debug("Creating handler for stream {}", nettyStream);
                    StreamHandler streamHandler = handlerCreator.apply(nettyStream, headersFrame.headers());
                    // If the creator already installed a handler through the stream, that one is
                    // kept and the returned one is discarded.
                    if (streamHandler() == null) {
                        streamHandler(streamHandler);
                    }
                }
            } catch (Throwable t) {
                log.error("Failed to create stream handler, closing channel", t);
                // A failing factory closes this stream's channel, so no DATA frame reaches a
                // stream that has no handler.
                ctx.channel().close();
            }
        }

        private void onDataRead(ChannelHandlerContext ctx, Http2DataFrame dataFrame) {
            log.debug("Received buffer size {}, initFlowControl {} on stream {}",
                      dataFrame.content().readableBytes(), dataFrame.initialFlowControlledBytes(), nettyStream);

            StreamHandler handler = streamHandler();
            // DATA with no handler has no consumer, so the frame is dropped and the channel is
            // closed.
            if (handler == null) {
                log.error("Stream handler is not initialized, cannot handle data frame, closing channel");
                ctx.channel().close();
                return;
            }
            try {
                // Errors thrown by the handler go to its own handleException rather than up the
                // pipeline, so the channel stays open.
                handler.handleData(dataFrame.content());
            } catch (Throwable t) {
                log.error("Failed to handle data frame", t);
                handler.handleException(t);
            }
        }
    }
}
