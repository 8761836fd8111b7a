/*
 * HTTP/2 client that keeps one multiplexed connection per remote address and opens streams on it.
 * createStream looks up the cached connection under a read lock, or builds one with
 * createConnection. Then, under the write lock, it settles which connection is kept for the
 * address before asking that connection for a new stream. A connection counts as ready only after
 * the TCP connect succeeds and the server's first SETTINGS frame arrives. Channels are tracked in
 * one channel group passed to the initializer and to each connection; shutdown closes that group
 * and empties the connection map.
 */
package org.apache.kafka.common.network.netty;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.handler.codec.http2.Http2Frame;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2Settings;
import io.netty.handler.ssl.SslContext;
import io.netty.util.concurrent.Future;
import org.slf4j.Logger;

import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.kafka.common.network.ConnectionMode;
import org.apache.kafka.common.utils.LogContext;

public class NettyClient {

    /**
     * 0x7fffffff is 2^31-1, the largest flow-control window HTTP/2 allows.
     */
    public static final int DEFAULT_CONNECTION_WINDOW_SIZE = 0x7fffffff;

    private final Logger log;
    private final LogContext logContext;
    /**
     * Cache of connections keyed by address, guarded by connectionMapLock, since it is read and
     * written both from calling threads and from future callbacks.
     */
    private final Map<InetSocketAddress, NettyHttp2Connection> connections = new HashMap<>();
    private final ReadWriteLock connectionMapLock = new ReentrantReadWriteLock();
    private final ChannelGroup trackedChannels;
    private final SslContext sslContext;
    private final EventLoopGroup eventLoopGroup;
    private final boolean flowControlEnabled;
    private final Http2Settings http2Settings;

    private final int connectionWindowSize;

    public NettyClient(SslContext sslContext, EventLoopGroup eventLoopGroup, LogContext logContext,
                       boolean flowControlEnabled, Http2Settings http2Settings, int connectionWindowSize) {
        this.sslContext = sslContext;
        this.eventLoopGroup = eventLoopGroup;
        // One event loop taken from the group serves as the channel group's executor for its
        // futures.
        this.trackedChannels = new DefaultChannelGroup(eventLoopGroup.next());
        this.log = logContext.logger(NettyClient.class);
        this.logContext = logContext;
        this.connectionWindowSize = connectionWindowSize;
        this.flowControlEnabled = flowControlEnabled;
        this.http2Settings = http2Settings;
    }

    /**
     * These overloads default flow control to enabled, settings to a fresh Http2Settings and the
     * window to DEFAULT_CONNECTION_WINDOW_SIZE.
     */
    public NettyClient(SslContext sslContext, EventLoopGroup eventLoopGroup, LogContext logContext,
                       boolean flowControlEnabled, Http2Settings http2Settings) {
        this(sslContext, eventLoopGroup, logContext, flowControlEnabled, http2Settings, DEFAULT_CONNECTION_WINDOW_SIZE);
    }

    public NettyClient(SslContext sslContext, EventLoopGroup eventLoopGroup, LogContext logContext,
                       boolean flowControlEnabled) {
        this(sslContext, eventLoopGroup, logContext, flowControlEnabled, new Http2Settings());
    }

    public NettyClient(SslContext sslContext, EventLoopGroup eventLoopGroup, LogContext logContext,
                       int connectionWindowSize) {
        this(sslContext, eventLoopGroup, logContext, true, new Http2Settings(), connectionWindowSize);
    }

    public NettyClient(SslContext sslContext, EventLoopGroup eventLoopGroup, LogContext logContext) {
        this(sslContext, eventLoopGroup, logContext, true, new Http2Settings());
    }

    public CompletableFuture<Void> shutdown() {
        log.info("Stopping HTTP/2 client");
        CompletableFuture<Void> future = new CompletableFuture<>();
        // The returned future follows the group close, and completes exceptionally with the
        // group's failure cause if closing does not succeed.
        trackedChannels.close().addListener(Utils.exceptionSafe(future, listener -> {
            if (listener.isSuccess()) {
                future.complete(null);
                log.info("Stopped HTTP/2 client");
            } else {
                log.error("Unable to close HTTP/2 client channels", listener.cause());
                future.completeExceptionally(listener.cause());
            }
        }));
        // The map is cleared right away, without waiting for the channels to finish closing, so
        // later createStream calls build new connections.
        connectionMapLock.writeLock().lock();
        try {
            connections.clear();
        } finally {
            connectionMapLock.writeLock().unlock();
        }
        return future;
    }

    public int connectionWindowSize() {
        return connectionWindowSize;
    }

    public ChannelGroup trackedChannels() {
        return trackedChannels;
    }

    public CompletableFuture<NettyStream> createStream(InetSocketAddress address,
                                                       NettyStream.StreamHandler streamHandler,
                                                       Http2Headers http2Headers) {
        // Null buffer sizes leave the socket defaults in place.
        return createStream(address, null, null, streamHandler, http2Headers);
    }

    public CompletableFuture<NettyStream> createStream(InetSocketAddress address,
                                                       Integer sendBufferSize,
                                                       Integer receiveBufferSize,
                                                       NettyStream.StreamHandler streamHandler,
                                                       Http2Headers http2Headers) {
        NettyHttp2Connection connection;
        connectionMapLock.readLock().lock();
        try {
            connection = connections.get(address);
        } finally {
            connectionMapLock.readLock().unlock();
        }
        CompletableFuture<NettyHttp2Connection> conFuture;
        // The read lock is released before connecting, so concurrent callers for the same new
        // address may each build a connection; the completion step below keeps only one.
        if (connection == null) {
            conFuture = createConnection(address, sendBufferSize, receiveBufferSize);
        } else {
            conFuture = CompletableFuture.completedFuture(connection);
        }
        CompletableFuture<NettyStream> futureToReturn = new CompletableFuture<>();
        conFuture.whenComplete(Utils.exceptionSafe(futureToReturn, (nettyConnection, throwable) -> {
            NettyHttp2Connection conn = nettyConnection;
            // Runs when the connection attempt finishes. Example: two callers race to address A;
            // the first to get here stores its connection, and the second finds A already mapped,
            // closes its own connection and uses the stored one. nettyConnection is null when the
            // attempt failed, so such a failure is ignored whenever a mapped connection exists.
            connectionMapLock.writeLock().lock();
            try {
                if (connections.containsKey(address)) {
                    conn = connections.get(address);
                    if (conn != nettyConnection && nettyConnection != null) {
                        nettyConnection.close();
                    }
                } else if (throwable == null) {
                    // Only successful connections are cached.
                    connections.put(address, nettyConnection);
                } else {
                    log.error("Unable to create connection to endpoint {}", address, throwable);
                    futureToReturn.completeExceptionally(throwable);
                    return;
                }
            } finally {
                connectionMapLock.writeLock().unlock();
            }
            // The stream is requested outside the lock, and its Netty future is bridged to the
            // returned CompletableFuture.
            Future<NettyHttp2Stream> streamFuture = conn.createStream(http2Headers, streamHandler);
            streamFuture.addListener(Utils.exceptionSafe(futureToReturn, listener -> {
                if (listener.isSuccess()) {
                    futureToReturn.complete(streamFuture.get());
                } else {
                    log.error("Unable to create connection to endpoint {}", address, listener.cause());
                    futureToReturn.completeExceptionally(listener.cause());
                }
            }));
        }));
        return futureToReturn;
    }

    CompletableFuture<NettyHttp2Connection> createConnection(InetSocketAddress endPoint,
                                                             Integer sendBufferSize,
                                                             Integer receiveBufferSize) {
        // Each call makes a new bootstrap and channel; reuse is decided in createStream.
        Bootstrap b = new Bootstrap();
        b.group(eventLoopGroup);
        b.channel(Utils.channelTypeForEventLoop(eventLoopGroup));
        // TCP keepalive is set on every connection, while buffer sizes are set only when given.
        b.option(ChannelOption.SO_KEEPALIVE, true);
        if (sendBufferSize != null) {
            b.option(ChannelOption.SO_SNDBUF, sendBufferSize);
        }
        if (receiveBufferSize != null) {
            b.option(ChannelOption.SO_RCVBUF, receiveBufferSize);
        }
        NettyHttp2ConnectionInitializer channelHandler = new NettyHttp2ConnectionInitializer(
                ConnectionMode.CLIENT,
                trackedChannels,
                sslContext,
                http2Settings,
                new SimpleChannelInboundHandler<Http2Frame>() {
                    @Override
                    protected void channelRead0(ChannelHandlerContext ctx, Http2Frame msg) {
                        log.warn("This should never happen. Received unexpected frame: {}", msg);
                    }
                },
                logContext,
                connectionWindowSize);

        b.handler(channelHandler);
        // Future from this initializer that completes once the peer's first SETTINGS frame has
        // been seen; the connection is handed out only after it completes.
        CompletableFuture<Void> firstSettingsFrameReceived = channelHandler.firstSettingsFrameReceived();
        CompletableFuture<NettyHttp2Connection> connectionFuture = new CompletableFuture<>();
        // The address is passed as given, so an already resolved address is used as is.
        ChannelFuture connectFuture = b.connect(endPoint);
        connectFuture.addListener(Utils.exceptionSafe(connectionFuture, listener -> {
            if (listener.isSuccess()) {
                Channel channel = connectFuture.channel();
                // Connect success alone is not enough: the connection object is created and
                // returned only after the settings exchange finishes, and a failure there fails
                // connectionFuture.
                firstSettingsFrameReceived.whenComplete(Utils.exceptionSafe(connectionFuture, (settings, throwable) -> {
                    if (throwable != null) {
                        log.error("Failed to create a new connection to endpoint {}", endPoint, throwable);
                        connectionFuture.completeExceptionally(throwable);
                        return;
                    }
                    NettyHttp2Connection newConnection = new NettyHttp2Connection(channel, trackedChannels, logContext, flowControlEnabled);
                    log.info("Connected to http2 server [{}] on channel {}", endPoint, channel);
                    connectionFuture.complete(newConnection);
                }));
            } else {
                log.error("Failed to create a new connection to endpoint {}", endPoint);
                // On connect failure, the cause is passed to the caller's future.
                connectionFuture.completeExceptionally(listener.cause());
            }
        }));
        return connectionFuture;
    }
}
