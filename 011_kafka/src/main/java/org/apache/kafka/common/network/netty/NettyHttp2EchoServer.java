/*
 * Test HTTP/2 server that wraps a NettyServer and gives every incoming stream an
 * EchoStreamHandler. start blocks until the server is running and has recorded its bound address,
 * which address() then returns. The other accessors expose tracked channels, connection counts and
 * the worker group. sendGoAway and closeConnection let tests trigger a server-side shutdown of
 * live connections.
 */
package org.apache.kafka.common.network.netty;

import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelOutboundInvoker;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.handler.codec.http2.DefaultHttp2GoAwayFrame;
import io.netty.handler.codec.http2.Http2Error;
import io.netty.handler.codec.http2.Http2Settings;
import io.netty.handler.codec.http2.Http2StreamChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.net.InetSocketAddress;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import org.apache.kafka.common.utils.LogContext;

public class NettyHttp2EchoServer {
    private NettyServer nettyServer;
    private InetSocketAddress listeningAddress;

    /**
     * Builds with an optional TLS context (null when ssl is false), one worker thread, a backlog
     * of 100, INFO-level logging, default Http2Settings and the given flow-control flag. It then
     * waits on start and on localAddress, so address() is valid once this method returns.
     */
    void start(boolean ssl, boolean flowControlEnabled) throws Exception {
        LogContext logContext = new LogContext("[NettyHttp2EchoServer]");
        nettyServer = NettyServer.Builder.newServerBuilder(
                logContext,
                "echo-server",
                ssl ? TestUtils.buildServerSslContext() : null,
                (stream, headers) -> new EchoStreamHandler(stream, logContext),
            NettyServer.NettyServerProtocol.HTTP2)
            .withWorkerThreads(1)
            .withOption(ChannelOption.SO_BACKLOG, 100)
            .withHandler(new LoggingHandler(LogLevel.INFO))
            .withHttp2Settings(new Http2Settings())
            .withFlowControlEnabled(flowControlEnabled)
            .build();
        nettyServer.start(0).get();
        listeningAddress = (InetSocketAddress) nettyServer.localAddress().get();

    }

    /**
     * Defaults flow control to enabled.
     */
    public void start(boolean ssl) throws Exception {
        start(ssl, true);
    }

    /**
     * Blocks until shutdown completes. Clearing nettyServer makes a repeated stop do nothing,
     * while listeningAddress keeps its last value.
     */
    public void stop() {
        if (nettyServer != null) {
            nettyServer.shutdown().join();
        }
        nettyServer = null;
    }

    /**
     * Non-blocking form of stop that returns the shutdown future. It leaves nettyServer set, so a
     * later stop() calls shutdown again and joins it.
     */
    public CompletableFuture<Void> beginStop() {
        if (nettyServer != null) {
            return nettyServer.shutdown();
        }
        return CompletableFuture.completedFuture(null);
    }

    public InetSocketAddress address() {
        return listeningAddress;
    }

    /**
     * Valid only between start and stop, because stop clears nettyServer.
     */
    public ChannelGroup trackedChannels() {
        return nettyServer.trackedChannels();
    }

    public Supplier<Integer> connectionCountSupplier(long threadId) {
        return nettyServer.physicalConnectionCountSupplier(threadId);
    }

    public int totalConnections() {
        return nettyServer.totalPhysicalConnections();
    }

    public EventLoopGroup workerGroup() {
        return nettyServer.workerGroup();
    }

    public void sendGoAway() {
        // Stream child channels are filtered out and duplicates removed, so each parent connection
        // receives a single GOAWAY frame. The NO_ERROR code marks it as a graceful shutdown.
        trackedChannels().stream()
            .filter(ch -> !(ch instanceof Http2StreamChannel))
            .distinct()
            .forEach(ch -> {
                DefaultHttp2GoAwayFrame goAwayFrame = new DefaultHttp2GoAwayFrame(Http2Error.NO_ERROR.code());
                ch.writeAndFlush(goAwayFrame);
            });
    }

    /**
     * Closes every tracked channel, with no filtering of stream channels.
     */
    public void closeConnection() {
        trackedChannels().forEach(ChannelOutboundInvoker::close);
    }
}
