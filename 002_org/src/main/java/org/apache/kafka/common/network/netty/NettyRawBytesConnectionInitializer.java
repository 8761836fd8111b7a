package org.apache.kafka.common.network.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.group.ChannelGroup;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;
import io.netty.handler.ssl.SslContext;

import java.util.function.BiFunction;

import org.apache.kafka.common.utils.LogContext;

/**
 * Class to handle the initialization of each connection channel for the Raw Bytes protocol.
 */
public class NettyRawBytesConnectionInitializer extends AbstractConnectionInitializer<Channel> {

    private final LogContext logContext;
    private final SslContext sslContext;
    private final boolean addLoggingHandler;
    private final boolean flowControlEnabled;
    private final BiFunction<NettyStream,
        Http2Headers,
        NettyStream.StreamHandler> handlerCreator;

    /**
     * Constructor for NettyRawBytesConnectionInitializer.
     *
     * @param trackedChannels The channel group to track initialized channels.
     * @param sslContext      SslContext for the initializer (for TLS support). Can be null if TLS is not required.
     * @param handlerCreator  Function to create stream handler for incoming streams. Cannot be null.
     * @param logContext      A LogContext for logging and exception handling
     * @param addLoggingHandler Whether to add a logging handler to the pipeline (for debugging)
     * @param flowControlEnabled Whether to enable flow control
     *
     * @throws IllegalArgumentException if handlerCreator is null.
     */
    public NettyRawBytesConnectionInitializer(ChannelGroup trackedChannels,
                                              SslContext sslContext,
                                              BiFunction<NettyStream,
                                                  Http2Headers,
                                                  NettyStream.StreamHandler> handlerCreator,
                                              LogContext logContext,
                                              boolean addLoggingHandler,
                                              boolean flowControlEnabled) {
        super(trackedChannels);
        // Checked at construction time, because initChannel applies it to every new channel.
        if (handlerCreator == null) {
            throw new IllegalArgumentException("Handler creator cannot be null.");
        }
        this.handlerCreator = handlerCreator;
        this.sslContext = sslContext;
        this.logContext = logContext;
        this.addLoggingHandler = addLoggingHandler;
        this.flowControlEnabled = flowControlEnabled;
    }

    /**
     * This method initializes a channel with the pipeline.
     *
     * <p>Adds the optional TLS and logging handlers and the raw bytes stream handler to the pipeline.
     *
     * @param channel the channel to register and initialize.
     */
    @Override
    public void initChannel(Channel channel) {
        ChannelPipeline pipeline = channel.pipeline();
        // Added first, so every handler after it sees decrypted bytes. A null context means
        // plaintext.
        if (sslContext != null) {
            pipeline.addLast(sslContext.newHandler(channel.alloc()));
        }
        if (addLoggingHandler) {
            // Placed after TLS, so it logs plaintext traffic.
            pipeline.addLast(new LoggingHandler(LogLevel.INFO));
        }
        // With flow control on, the stream turns off auto-read. Data then arrives only after
        // channelActive's first read or a receiveMore call.
        NettyRawBytesStream nettyRawBytesStream = new NettyRawBytesStream(channel, 8192, 8192, logContext, flowControlEnabled);
        NettyRawBytesStream.NettyRawBytesStreamHandler pipelineHandler = new NettyRawBytesStream.NettyRawBytesStreamHandler(nettyRawBytesStream, logContext);
        // This must be set before handlerCreator runs, so that a creator calling setStreamHandler
        // has a target. It throws unless called on the channel's event loop.
        nettyRawBytesStream.setAbstractStreamHandler(pipelineHandler);
        // A raw-bytes connection has no headers, so the creator receives null.
        NettyStream.StreamHandler streamHandler = handlerCreator.apply(nettyRawBytesStream, null);
        // A handler the creator installed on the stream itself wins over the returned one.
        if (pipelineHandler.streamHandler() == null) {
            pipelineHandler.streamHandler(streamHandler);
        }

        channel.pipeline().addLast(pipelineHandler);
        // The channel is tracked only after its pipeline is fully built.
        trackedChannels.add(channel);
    }
}
