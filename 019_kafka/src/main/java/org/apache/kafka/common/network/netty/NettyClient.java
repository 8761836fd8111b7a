/*
 * Hands out HTTP/2 streams to remote endpoints over a pool of Netty client connections, keeping
 * one registry per address that groups connections by event loop. A stream request first looks for
 * a usable pooled connection; otherwise it dials a new one with backoff retries and waits for the
 * peer's first SETTINGS frame. The new connection is then registered under the write lock, unless
 * a concurrent attempt has already filled that event loop's slots, in which case the spare
 * connection is closed once idle. A failed stream creation drops its connection and starts over,
 * up to a fixed retry count. Each registered connection removes itself from the map when its
 * channel closes, and an optional listener hears of every open and close.
 */
package org.apache.kafka.common.network.netty;

import io.netty.bootstrap.Bootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoop;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.handler.codec.http2.Http2Frame;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2Settings;
import io.netty.handler.ssl.SslContext;
import io.netty.util.concurrent.Future;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.kafka.common.network.ConnectionMode;
import org.apache.kafka.common.network.netty.ssl.ReconfigurableSslContext;
import org.apache.kafka.common.utils.LogContext;
import org.slf4j.Logger;

public class NettyClient {
    public static final int DEFAULT_CONNECTION_WINDOW_SIZE = Integer.MAX_VALUE;
    /**
     * Total connection budget used by the shorter constructors. It is spread over the event loops
     * by ceiling division, so with 8 loops it becomes 1 per loop and 8 in all.
     */
    private static final int DEFAULT_MAX_CONNECTIONS = 4;
    /**
     * Shared limit for both retry paths: counters start at 0 and retry while below 3, so one
     * request gets up to 4 connect attempts and, separately, up to 4 stream attempts.
     */
    private static final int MAX_RETRIES = 3;
    private static final long CONNECTION_RETRY_BASE_DELAY_MS = 100; // Base delay for exponential backoff
    private final Logger log;
    private final LogContext logContext;
    /**
     * Maps each address to its per-event-loop connection registry. It is read only under the read
     * lock and changed only under the write lock, and an address whose registry becomes empty is
     * removed.
     */
    final Map<InetSocketAddress, AddressConnectionRegistry> connections = new HashMap<>();
    /**
     * Lets lookups run concurrently while registration, removal and shutdown clear the map
     * exclusively.
     */
    private final ReadWriteLock connectionMapLock = new ReentrantReadWriteLock();
    /**
     * Every channel opened by this client joins this group through the initializer, so shutdown
     * can close them all with one call.
     */
    private final ChannelGroup trackedChannels;
    private final SslContext sslContext;
    private final EventLoopGroup eventLoopGroup;
    private final boolean flowControlEnabled;
    private final Http2Settings http2Settings;
    private final int connectionWindowSize;
    private final int maxConnectionsPerEventLoop;
    private final int eventLoopGroupSize;
    /**
     * Volatile because it may be set after connections exist and is read from event-loop
     * callbacks; a null listener simply gets no open or close events.
     */
    private volatile ConnectionListener connectionListener;

    // Total 'maxConnections' will be established to 'endPoint' based on number of threads in the eventLoopGroup
    // e.g: if maxConnections is 128, and eventLoopGroup has 32 threads, 4 connections will be established to 'endPoint'
    // and scheduled on each thread i.e total connections = 4 * 32 = 128
    public NettyClient(SslContext sslContext, EventLoopGroup eventLoopGroup, LogContext logContext, boolean flowControlEnabled, Http2Settings http2Settings,
                       int connectionWindowSize, int maxConnections) {
        this.sslContext = sslContext;
        this.eventLoopGroup = eventLoopGroup;
        // The group's own futures, such as the one returned by close(), are notified on this
        // single loop taken from the shared group.
        this.trackedChannels = new DefaultChannelGroup(eventLoopGroup.next());
        this.log = logContext.logger(NettyClient.class);
        this.logContext = logContext;
        this.connectionWindowSize = connectionWindowSize;
        this.flowControlEnabled = flowControlEnabled;
        this.http2Settings = http2Settings;

        // Checked before the per-loop division below, which would otherwise yield zero or a
        // negative number of connections per loop.
        if (maxConnections <= 0) {
            throw new IllegalArgumentException("maxConnections must be greater than 0");
        }

        this.eventLoopGroupSize = Utils.eventLoopGroupSize(eventLoopGroup);
        // Rounds up, so the real total can exceed maxConnections; the worked numbers are at
        // calculateMaxConnectionsPerEventLoop.
        this.maxConnectionsPerEventLoop = calculateMaxConnectionsPerEventLoop(log, eventLoopGroupSize, maxConnections);
    }

    /**
     * Uses an effectively unbounded connection window and the default connection budget.
     */
    public NettyClient(SslContext sslContext, EventLoopGroup eventLoopGroup, LogContext logContext, boolean flowControlEnabled, Http2Settings http2Settings) {
        this(sslContext, eventLoopGroup, logContext, flowControlEnabled, http2Settings, Integer.MAX_VALUE, DEFAULT_MAX_CONNECTIONS);
    }

    public NettyClient(SslContext sslContext, EventLoopGroup eventLoopGroup, LogContext logContext, boolean flowControlEnabled) {
        this(sslContext, eventLoopGroup, logContext, flowControlEnabled, new Http2Settings());
    }

    /**
     * Enables flow control while taking a caller-chosen connection window size.
     */
    public NettyClient(SslContext sslContext, EventLoopGroup eventLoopGroup, LogContext logContext, int connectionWindowSize) {
        this(sslContext, eventLoopGroup, logContext, true, new Http2Settings(), connectionWindowSize, DEFAULT_MAX_CONNECTIONS);
    }

    public NettyClient(SslContext sslContext, EventLoopGroup eventLoopGroup, LogContext logContext) {
        this(sslContext, eventLoopGroup, logContext, true, new Http2Settings());
    }

    /**
     * Closes all tracked channels and completes the returned future when they are closed, or fails
     * it with the close error. The registry map is cleared at once rather than after the close
     * finishes, so close listeners that fire later find nothing to remove but still notify the
     * listener.
     */
    public CompletableFuture<Void> shutdown() {
        log.info("Stopping HTTP/2 client");
        CompletableFuture<Void> future = new CompletableFuture<>();
        trackedChannels.close().addListener(AsyncExceptionHandler.safeWithCompletion(future, listener -> {
            if (listener.isSuccess()) {
                future.complete(null);
                log.info("Stopped HTTP/2 client");
            } else {
                log.error("Unable to close HTTP/2 client channels", listener.cause());
                future.completeExceptionally(listener.cause());
            }
        }));

        connectionMapLock.writeLock().lock();
        try {
            connections.clear();
        } finally {
            connectionMapLock.writeLock().unlock();
        }
        // Only a reconfigurable context is closed here. A failure is logged and does not affect
        // the returned future.
        if (sslContext instanceof ReconfigurableSslContext) {
            try {
                ((ReconfigurableSslContext) sslContext).close();
            } catch (Exception e) {
                log.error("Error closing SSL context", e);
            }
        }
        return future;
    }

    public int connectionWindowSize() {
        return connectionWindowSize;
    }

    public void setConnectionListener(ConnectionListener listener) {
        this.connectionListener = listener;
    }

    public ChannelGroup trackedChannels() {
        return trackedChannels;
    }

    /**
     * Public entry point; the stream retry counter starts at zero. An event loop outside this
     * client's group throws IllegalArgumentException from createConnection, and that exception
     * escapes synchronously, not through the future.
     */
    public CompletableFuture<NettyStream> createStream(CreateStreamRequest request) {
        return createStream(request, 0);
    }

    /**
     * Resolves a connection, then creates the stream on it. A connection already in the pool is
     * used directly. A freshly dialed one, or a failed dial, is reconciled with the registry under
     * the write lock, because another request may have registered a connection for the same loop
     * in the meantime.
     */
    private CompletableFuture<NettyStream> createStream(CreateStreamRequest request, int retryCount) {
        CompletableFuture<ConnectionResult> conFuture = maybeCreateConnection(request);
        CompletableFuture<NettyStream> futureToReturn = new CompletableFuture<>();
        conFuture.whenComplete(AsyncExceptionHandler.safeWithCompletion(futureToReturn, (connectionResult, throwable) -> {
            // A pooled connection is already registered and watched for close, so it needs no
            // bookkeeping here.
            if (connectionResult != null && !connectionResult.isNewlyCreated) {
                createStream(request, connectionResult.connection, futureToReturn, retryCount);
                return;
            }

            NettyHttp2Connection connectionToUse = null;
            connectionMapLock.writeLock().lock();
            try {
                NettyHttp2Connection newConnection = connectionResult == null ? null : connectionResult.connection;
                // Looks up with capacity checks off, so any live connection on the chosen loop can
                // be found. It uses the new connection's loop when one exists, otherwise the
                // request's loop, and null means any loop.
                NettyHttp2Connection existingConnection = connection(request.address(), newConnection != null ? newConnection.eventLoop() : request.eventLoop(), false);
                AddressConnectionRegistry registry = connections.get(request.address());
                // Reuse wins when the loop has no room left for the new connection, or when
                // dialing failed but a pooled connection exists; in the second case a failed dial
                // still yields a stream.
                if (existingConnection != null && ((registry != null && !registry.canAdd(existingConnection.eventLoop())) || throwable != null)) {
                    // reuse the connection
                    log.debug("Reusing existing connection {} to endpoint {}, closing new connection {}", existingConnection, request.address(), newConnection);
                    connectionToUse = existingConnection;
                    if (newConnection != null) {
                        newConnection.closeOnIdle();
                    }
                } else if (throwable != null) {
                    log.error("Unable to create connection to endpoint {}", request.address(), throwable);
                    futureToReturn.completeExceptionally(throwable);
                } else {
                    // The registry is created lazily with the per-loop limit and the loop count,
                    // so the first connection to an address allocates it.
                    InetSocketAddress address = request.address();
                    connections.computeIfAbsent(address, __ -> new AddressConnectionRegistry(maxConnectionsPerEventLoop, eventLoopGroupSize))
                        .add(newConnection);
                    if (this.connectionListener != null) {
                        this.connectionListener.onConnectionCreated(address, newConnection.eventLoop());
                    }
                    // Ties registry membership to channel lifetime: whatever closes the channel,
                    // the connection leaves the pool and the listener is told.
                    newConnection.channel().closeFuture().addListener(AsyncExceptionHandler.safe(__ -> {
                        removeConnection(address, newConnection);
                        log.info("Closed HTTP/2 connection to endpoint {}", address);
                        if (this.connectionListener != null) {
                            this.connectionListener.onConnectionClosed(address, newConnection.eventLoop());
                        }
                    }));
                    connectionToUse = newConnection;
                }
            } finally {
                connectionMapLock.writeLock().unlock();
            }

            // Stays null only when the future was already failed above; the stream is created
            // outside the lock.
            if (connectionToUse != null) {
                createStream(request, connectionToUse, futureToReturn, retryCount);
            }
        }));
        return futureToReturn;
    }

    /**
     * Opens a stream on the given connection and completes futureToReturn with it. On failure the
     * connection is dropped from the pool and closed when idle, so the next attempt cannot pick it
     * again, and the whole lookup-or-dial path runs again.
     */
    private void createStream(CreateStreamRequest request, NettyHttp2Connection conn, CompletableFuture<NettyStream> futureToReturn,
                              int retryCount) {
        Future<NettyHttp2Stream> streamFuture = conn.createStream(request.http2Headers(), request.streamHandler());
        streamFuture.addListener(AsyncExceptionHandler.safeWithCompletion(futureToReturn, listener -> {
            if (listener.isSuccess()) {
                futureToReturn.complete(streamFuture.get());
            } else {
                Throwable streamCreationFailureCause = listener.cause();
                log.error("Unable to create connection to endpoint {}", request.address(), streamCreationFailureCause);
                // Example: failures at counts 0, 1 and 2 each trigger a fresh attempt; a failure
                // at count 3 fails the caller with that attempt's cause.
                if (retryCount < MAX_RETRIES) {
                    removeConnection(request.address(), conn);
                    conn.closeOnIdle();
                    createStream(request, retryCount + 1).whenComplete(AsyncExceptionHandler.safeWithCompletion(futureToReturn, (newStream, throwable) -> {
                        if (throwable != null) {
                            log.error("Failed to create a new stream after running out of stream ids", throwable);
                            futureToReturn.completeExceptionally(throwable);
                        } else {
                            futureToReturn.complete(newStream);
                        }
                    }));
                } else {
                    log.info("Failed to create stream on connection to endpoint {} after {} retries", request.address(), retryCount, streamCreationFailureCause);
                    futureToReturn.completeExceptionally(streamCreationFailureCause);
                }
            }
        }));
    }

    /**
     * Decides between reuse and a new dial. isNewlyCreated tells the caller whether the connection
     * still needs registering.
     */
    CompletableFuture<ConnectionResult> maybeCreateConnection(CreateStreamRequest request) {
        // With the capacity flag on, the registry may report nothing even when connections exist,
        // which leads to a new dial.
        NettyHttp2Connection connection = connection(request.address(), request.eventLoop(), true);
        CompletableFuture<ConnectionResult> result;
        if (connection == null) {
            result = createConnection(request).thenApply(conn -> new ConnectionResult(conn, true));
        } else if (connection.goAwayReceived()) {
            removeConnection(request.address(), connection);
            result = createConnection(request).thenApply(conn -> new ConnectionResult(conn, true));
        } else if (!connection.channel().isActive()) {
            removeConnection(request.address(), connection);
            result = createConnection(request).thenApply(conn -> new ConnectionResult(conn, true));
        } else {
            result = CompletableFuture.completedFuture(new ConnectionResult(connection, false));
        }
        return result;
    }

    CompletableFuture<NettyHttp2Connection> createConnection(CreateStreamRequest request) {
        return createConnection(request, 0);
    }

    /**
     * Builds a new Bootstrap per attempt, pinned to the request's event loop if one is given. The
     * returned future completes only after the TCP connect succeeds and the peer's first SETTINGS
     * frame arrives. Either failure goes to retryOrFail, which may complete this same future from
     * a later attempt.
     */
    private CompletableFuture<NettyHttp2Connection> createConnection(CreateStreamRequest request, int retryCount) {
        Bootstrap b = new Bootstrap();
        // The event loop must belong to this client's group, because registries and per-loop
        // limits are kept per loop of that group.
        if (request.eventLoop() != null) {
            if (request.eventLoop().parent() != eventLoopGroup) {
                throw new IllegalArgumentException("Event loop specified in the request must be part of the event loop group used to create the NettyClient");
            }
            b.group(request.eventLoop());
        } else {
            b.group(eventLoopGroup);
        }
        // Chooses the channel class that matches the transport of the event loop group.
        b.channel(Utils.channelTypeForEventLoop(eventLoopGroup));
        b.option(ChannelOption.SO_KEEPALIVE, true);
        // Socket buffer options are set only when the request gives them; a null leaves the
        // transport default.
        if (request.sendBufferSize() != null) {
            b.option(ChannelOption.SO_SNDBUF, request.sendBufferSize());
        }

        if (request.receiveBufferSize() != null) {
            b.option(ChannelOption.SO_RCVBUF, request.receiveBufferSize());
        }
        // Client-mode pipeline setup with this client's SSL context, HTTP/2 settings and window
        // size. The frame handler passed here only logs any frame that reaches it.
        NettyHttp2ConnectionInitializer channelHandler = new NettyHttp2ConnectionInitializer(ConnectionMode.CLIENT, trackedChannels, sslContext, http2Settings, new SimpleChannelInboundHandler<Http2Frame>() {
            @Override
            protected void channelRead0(ChannelHandlerContext ctx, Http2Frame msg) {
                log.warn("This should never happen. Received unexpected frame: {}", msg);
            }
        }, logContext, connectionWindowSize, request.address);
        b.handler(channelHandler);

        // Taken before connect so the future is the one the initializer completes for this very
        // channel.
        CompletableFuture<Void> firstSettingsFrameReceived = channelHandler.firstSettingsFrameReceived();

        CompletableFuture<NettyHttp2Connection> connectionFuture = new CompletableFuture<>();

        InetSocketAddress endPoint = request.address();
        ChannelFuture connectFuture = b.connect(endPoint);
        int currentRetryCount = retryCount; // Store retry count for use in lambdas.
        // Runs when the TCP connect finishes. Success alone does not complete the connection,
        // which waits for the SETTINGS future.
        connectFuture.addListener(AsyncExceptionHandler.safeWithCompletion(connectionFuture, future -> {
            if (future.isSuccess()) {
                Channel channel = connectFuture.channel();
                firstSettingsFrameReceived.whenComplete(AsyncExceptionHandler.safeWithCompletion(connectionFuture, (settings, throwable) -> {
                    if (throwable != null) {
                        log.error("Failed to create a new connection to endpoint {}, connection succeeded but first settings frame errored", endPoint, throwable);
                        retryOrFail(request, currentRetryCount, throwable, connectionFuture, endPoint);
                    } else {
                        NettyHttp2Connection newConnection = new NettyHttp2Connection(channel, trackedChannels, logContext, flowControlEnabled);
                        log.info("Connected to http2 server [{}] on channel {}", endPoint, channel);
                        connectionFuture.complete(newConnection);
                    }
                }));
            } else {
                log.error("Failed to create a new connection to endpoint, connection failed {}", endPoint, future.cause());
                retryOrFail(request, currentRetryCount, future.cause(), connectionFuture, endPoint);
            }
        }));
        return connectionFuture;
    }

    /**
     * Retries the dial after a delay, or fails the future with the last cause once the retry limit
     * is reached. A retried attempt's outcome is forwarded into the same future the caller already
     * holds.
     */
    private void retryOrFail(CreateStreamRequest request, int retryCount, Throwable cause,
                            CompletableFuture<NettyHttp2Connection> future, InetSocketAddress endPoint) {
        if (retryCount < MAX_RETRIES) {
            // Example: a first failure (count 0) waits 100ms, then 200ms, then 400ms; a failure at
            // count 3 gives up.
            long delay = CONNECTION_RETRY_BASE_DELAY_MS * (1L << retryCount); // Exponential backoff.
            log.warn("Retrying connection to {} in {}ms, retry {}/{}", endPoint, delay, retryCount + 1, MAX_RETRIES);
            // Keeps a pinned request on its own loop; an unpinned one takes the group's next loop.
            EventLoop eventLoop = request.eventLoop() != null
                ? request.eventLoop()
                : eventLoopGroup.next();
            eventLoop.schedule(() -> createConnection(request, retryCount + 1).whenComplete((conn, err) -> {
                if (err != null) {
                    future.completeExceptionally(err);
                } else {
                    future.complete(conn);
                }
            }), delay, TimeUnit.MILLISECONDS);
        } else {
            future.completeExceptionally(cause);
        }
    }

    /**
     * Read-only lookup under the read lock. It returns null when the address has no connections,
     * any connection when no loop is given, and otherwise whatever the registry's pick yields for
     * that loop with the capacity flag passed through.
     */
    private NettyHttp2Connection connection(InetSocketAddress address, EventLoop eventLoop, boolean returnNullIfUnderCapacity) {
        connectionMapLock.readLock().lock();
        try {
            AddressConnectionRegistry registry = connections.get(address);
            if (registry == null || registry.isEmpty()) {
                return null;
            }
            if (eventLoop == null) {
                return registry.pickAny().orElse(null);
            }
            return registry.pick(eventLoop, returnNullIfUnderCapacity).orElse(null);
        } finally {
            connectionMapLock.readLock().unlock();
        }
    }

    /**
     * Returns whether the registry held the connection. It drops the address entry when the
     * registry becomes empty, so the map never keeps empty registries.
     */
    private boolean removeConnection(InetSocketAddress address, NettyHttp2Connection existingConnection) {
        boolean removed = false;
        connectionMapLock.writeLock().lock();
        try {
            AddressConnectionRegistry registry = connections.get(address);
            if (registry != null) {
                removed = registry.remove(existingConnection);
                if (registry.isEmpty()) {
                    connections.remove(address);
                }
            }
        } finally {
            connectionMapLock.writeLock().unlock();
        }
        return removed;
    }

    /**
     * Snapshot of per-loop connection counts taken under the read lock; loops with zero
     * connections are left out.
     */
    public List<ConnectionCount> getConnectionCounts() {
        List<ConnectionCount> result = new ArrayList<>();
        connectionMapLock.readLock().lock();
        try {
            for (Map.Entry<InetSocketAddress, AddressConnectionRegistry> addressEntry : connections.entrySet()) {
                InetSocketAddress address = addressEntry.getKey();
                AddressConnectionRegistry registry = addressEntry.getValue();
                for (EventLoop eventLoop : registry.eventLoops()) {
                    int count = registry.connectionCount(eventLoop);
                    if (count > 0) {
                        result.add(new ConnectionCount(eventLoop, address, count));
                    }
                }
            }
        } finally {
            connectionMapLock.readLock().unlock();
        }
        return result;
    }

    /**
     * Ceiling division of maxConnections over the event loops, with a warning when the total would
     * not come out exact. Example: 10 connections over 4 loops gives (10+3)/4 = 3 per loop, 12 in
     * total, so a warning is logged. With 0 loops the integer division throws ArithmeticException.
     */
    static int calculateMaxConnectionsPerEventLoop(Logger log, int numEventLoops, int maxConnections) {
        int maxConnectionsPerEventLoop = (maxConnections + numEventLoops - 1) / numEventLoops;
        if (maxConnectionsPerEventLoop * numEventLoops != maxConnections) {
            log.warn("Max connections {} is not evenly divisible by the number of event loops {}. Setting max connections per event loop to {} which results in actual max connections of {}",
                maxConnections, numEventLoops, maxConnectionsPerEventLoop, maxConnectionsPerEventLoop * numEventLoops);
        }
        return maxConnectionsPerEventLoop;
    }

    /**
     * Pairs a connection with whether it was just dialed, because a dialed one is not yet in the
     * registry and createStream must register it.
     */
    private static final class ConnectionResult {
        private final NettyHttp2Connection connection;
        private final boolean isNewlyCreated;

        ConnectionResult(NettyHttp2Connection connection, boolean isNewlyCreated) {
            this.connection = connection;
            this.isNewlyCreated = isNewlyCreated;
        }

        NettyHttp2Connection connection() {
            return connection;
        }

        boolean isNewlyCreated() {
            return isNewlyCreated;
        }
    }

    /**
     * Immutable description of one stream request: where to connect, optional socket buffer sizes,
     * the stream's headers and handler, and an optional event loop to pin the connection to.
     */
    public static class CreateStreamRequest {
        private final InetSocketAddress address;
        private final Integer sendBufferSize;
        private final Integer receiveBufferSize;
        private final NettyStream.StreamHandler streamHandler;
        private final Http2Headers http2Headers;
        /**
         * Null means no pinning: lookups pick from any loop and new dials use the whole group.
         */
        private final EventLoop eventLoop;

        public CreateStreamRequest(InetSocketAddress address, Integer sendBufferSize, Integer receiveBufferSize, NettyStream.StreamHandler streamHandler, Http2Headers http2Headers) {
            this(address, sendBufferSize, receiveBufferSize, streamHandler, http2Headers, null);
        }

        public CreateStreamRequest(InetSocketAddress address, Integer sendBufferSize, Integer receiveBufferSize, NettyStream.StreamHandler streamHandler, Http2Headers http2Headers, EventLoop eventLoop) {
            this.address = address;
            this.sendBufferSize = sendBufferSize;
            this.receiveBufferSize = receiveBufferSize;
            this.streamHandler = streamHandler;
            this.http2Headers = http2Headers;
            this.eventLoop = eventLoop;
        }

        public InetSocketAddress address() {
            return address;
        }

        public Integer sendBufferSize() {
            return sendBufferSize;
        }

        public Integer receiveBufferSize() {
            return receiveBufferSize;
        }

        public NettyStream.StreamHandler streamHandler() {
            return streamHandler;
        }

        public Http2Headers http2Headers() {
            return http2Headers;
        }

        public EventLoop eventLoop() {
            return eventLoop;
        }
    }
}
