package org.apache.kafka.common.network.netty;

import io.netty.bootstrap.ServerBootstrap;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.group.ChannelGroup;
import io.netty.channel.group.DefaultChannelGroup;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2Settings;
import io.netty.handler.ssl.SslContext;
import io.netty.util.AttributeKey;
import io.netty.util.concurrent.GlobalEventExecutor;
import org.slf4j.Logger;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.function.BiFunction;

import org.apache.kafka.common.network.ConnectionMode;
import org.apache.kafka.common.network.EventLoopThreadFactory;
import org.apache.kafka.common.utils.LogContext;

/**
 * Owns a bound ServerBootstrap and the group of accepted channels. start() binds asynchronously.
 * shutdown() closes the listener and the accepted channels, and shuts down both event loop groups.
 */
public class NettyServer {
    public enum NettyServerProtocol {
        HTTP2, SOCKET
    }

    private final Logger log;
    private final ServerBootstrap serverBootstrap;
    private final ChannelGroup trackedChannels;
    private Channel listenerChannel;

    NettyServer(
        Logger log,
        ServerBootstrap serverBootstrap,
        ChannelGroup trackedChannels) {
        this.serverBootstrap = serverBootstrap;
        this.log = log;
        this.trackedChannels = trackedChannels;
    }

    /**
     * Start the server and bind to the specified port.
     * @param port the port to bind to
     * @return a future that completes with the port number when the server is started
     */
    public CompletableFuture<Integer> start(int port) {
        try {
            // Port 0 binds an ephemeral port, and the future reports the port actually chosen. The
            // cast holds because the bind address is an InetSocketAddress. A port outside 0..65535
            // makes the InetSocketAddress constructor throw, which is caught below and turned into
            // a failed future.
            return start(new InetSocketAddress(port)).thenApply(address -> ((InetSocketAddress) address).getPort());
        } catch (Exception e) {
            log.error("Failed to start server on port {}", port, e);
            return CompletableFuture.failedFuture(e);
        }
    }

    /**
     * Start the server and bind to the specified address.
     * @param address The address to bind to.
     * @return a future that completes with the address when the server is started
     */
    public CompletableFuture<SocketAddress> start(SocketAddress address) {
        CompletableFuture<SocketAddress> startFuture = new CompletableFuture<>();
        try {
            // bind returns right away. listenerChannel is assigned only in the listener once the
            // bind succeeds, so localAddress() stays empty until then.
            ChannelFuture channelFuture = serverBootstrap.bind(address);
            channelFuture.addListener(future -> {
                if (future.isSuccess()) {
                    this.listenerChannel = channelFuture.channel();
                    SocketAddress boundAddress = listenerChannel.localAddress();
                    log.info("Server started on address {}", boundAddress);
                    startFuture.complete(boundAddress);
                } else {
                    log.error("Failed to start server on address {}", address, future.cause());
                    startFuture.completeExceptionally(future.cause());
                }
            });
        } catch (Exception e) {
            // A synchronous throw from bind is reported through the returned future as well, so
            // callers handle every failure in one place.
            log.error("Failed to start server on address {}", address, e);
            startFuture.completeExceptionally(e);
        }

        return startFuture;
    }

    /**
     * Shutdown the server and close all channels.
     * @return a future that completes when the server is shutdown
     */
    public CompletableFuture<Void> shutdown() {
        // All four closes are started together, without waiting on each other. The combined future
        // completes only after all four finish, and it fails if any one of them failed.
        CompletableFuture<Void> listenerChannelClose = shutdownListenerChannel();
        CompletableFuture<Void> trackedChannelsClose = shutdownTrackedChannels();
        CompletableFuture<Void> bossEventLoopGroupClose = shutdownBossEventLoopGroup();
        CompletableFuture<Void> workerEventLoopGroupClose = getShutdownWorkerEventLoopGroup();

        return CompletableFuture.allOf(
            listenerChannelClose,
            trackedChannelsClose,
            bossEventLoopGroupClose,
            workerEventLoopGroupClose
        );
    }

    /**
     * Get the boss event loop group.
     * @return the boss event loop group
     */
    public EventLoopGroup bossGroup() {
        return serverBootstrap.config().group();
    }

    /**
     * Get the worker event loop group.
     * @return the worker event loop group
     */
    public EventLoopGroup workerGroup() {
        return serverBootstrap.config().childGroup();
    }

    /**
     * Get the address the server is bound to.
     * @return the address the server is bound to
     */
    public Optional<SocketAddress> localAddress() {
        // Empty before a successful bind and again after shutdown clears listenerChannel.
        return listenerChannel != null ? Optional.ofNullable(listenerChannel.localAddress()) : Optional.empty();
    }

    private CompletableFuture<Void> getShutdownWorkerEventLoopGroup() {
        CompletableFuture<Void> shutdownFuture = new CompletableFuture<>();
        EventLoopGroup serverWorkerGroup = workerGroup();
        // A group that is already shutting down is skipped, so calling shutdown twice completes at
        // once. A group passed to withWorkerGroup is shut down here as well, even though this
        // server did not create it.
        if (serverWorkerGroup != null && !serverWorkerGroup.isShuttingDown()) {
            serverWorkerGroup.shutdownGracefully().addListener(future -> {
                if (future.isSuccess()) {
                    log.info("Worker event loop group shutdown successfully");
                    shutdownFuture.complete(null);
                } else {
                    log.error("Failed to shutdown worker event loop group", future.cause());
                    shutdownFuture.completeExceptionally(future.cause());
                }
            });
        } else {
            log.warn("No worker event loop group found, skipping shutdown");
            shutdownFuture.complete(null);
        }
        return shutdownFuture;
    }

    private CompletableFuture<Void> shutdownBossEventLoopGroup() {
        CompletableFuture<Void> shutdownFuture = new CompletableFuture<>();
        EventLoopGroup serverBossGroup = bossGroup();
        // The boss group is always created by build, so the null case only arises for a bootstrap
        // built elsewhere.
        if (serverBossGroup != null && !serverBossGroup.isShuttingDown()) {
            serverBossGroup.shutdownGracefully().addListener(future -> {
                if (future.isSuccess()) {
                    log.info("Boss event loop group shutdown successfully");
                    shutdownFuture.complete(null);
                } else {
                    log.error("Failed to shutdown boss event loop group", future.cause());
                    shutdownFuture.completeExceptionally(future.cause());
                }
            });
        } else {
            log.warn("No boss event loop group found, skipping shutdown");
            shutdownFuture.complete(null);
        }
        return shutdownFuture;
    }

    private CompletableFuture<Void> shutdownTrackedChannels() {
        CompletableFuture<Void> shutdownFuture = new CompletableFuture<>();
        trackedChannels.close().addListener(future -> {
            if (future.isSuccess()) {
                log.info("All child channels closed successfully");
                shutdownFuture.complete(null);
            } else {
                log.error("Failed to close all child channels", future.cause());
                shutdownFuture.completeExceptionally(future.cause());
            }
        });
        return shutdownFuture;
    }

    /**
     * Get the tracked channels.
     * @return the tracked channels
     */
    public ChannelGroup trackedChannels() {
        return trackedChannels;
    }

    private CompletableFuture<Void> shutdownListenerChannel() {
        CompletableFuture<Void> shutdownFuture = new CompletableFuture<>();
        if (listenerChannel != null) {
            listenerChannel.close().addListener(future -> {
                if (future.isSuccess()) {
                    log.info("Listener channel closed successfully");
                    shutdownFuture.complete(null);
                } else {
                    log.error("Failed to close listener channel", future.cause());
                    shutdownFuture.completeExceptionally(future.cause());
                }
            });
            // Cleared as soon as the close is issued, so a second shutdown takes the skip branch
            // and localAddress() returns empty.
            listenerChannel = null;
        } else {
            log.warn("No listener channel found, skipping close");
            shutdownFuture.complete(null);
        }
        return shutdownFuture;
    }

    /**
     * Exactly one of withWorkerThreads or withWorkerGroup must be called before build. Calling
     * both, in either order, throws.
     */
    public static class Builder {
        private int bossThreads = 1;
        /**
         * 0 means unset. withWorkerThreads only accepts values of 1 or more.
         */
        private int workerThreads = 0;
        private EventLoopGroup workerGroup;
        private final LogContext logContext;
        private final NettyServerProtocol protocol;
        private final ThreadFactory bossThreadFactory;
        private final ThreadFactory workerThreadFactory;
        /**
         * Insertion-ordered, so options reach the bootstrap in the order they were set. Setting
         * the same option again replaces its value.
         */
        private final Map<ChannelOption<?>, Object> options = new java.util.LinkedHashMap<>();
        private final Map<AttributeKey<?>, Object> attrs = new java.util.HashMap<>();
        private ChannelHandler handler;
        private final Map<ChannelOption<?>, Object> childOptions = new java.util.LinkedHashMap<>();
        private final Map<AttributeKey<?>, Object> childAttrs = new java.util.HashMap<>();
        private final SslContext sslContext;
        private final boolean addLoggingHandler;
        private final BiFunction<NettyStream, Http2Headers, NettyStream.StreamHandler> handlerCreator;
        private Http2Settings http2Settings;
        private boolean flowControlEnabled = false;
        /**
         * 30 * 1024 * 1024 = 31,457,280 bytes. Only the HTTP2 initializer uses it.
         */
        private int http2ConnectionWindowSize = 30 * 1024 * 1024;

        Builder(LogContext logContext,
                String listenerName,
                NettyServerProtocol protocol,
                SslContext sslContext,
                BiFunction<NettyStream, Http2Headers, NettyStream.StreamHandler> handlerCreator,
                boolean addLoggingHandler) {
            this.logContext = logContext;
            this.protocol = protocol;
            this.sslContext = sslContext;
            this.addLoggingHandler = addLoggingHandler;
            this.handlerCreator = handlerCreator;

            // Locale.ROOT keeps the lowercase name independent of the default locale. For example,
            // listener "internal" with HTTP2 gives "internal-netty-http2-server-boss-".
            this.bossThreadFactory = EventLoopThreadFactory.create(
                listenerName + "-netty-" + protocol.name().toLowerCase(java.util.Locale.ROOT) + "-server-boss-"
            );
            this.workerThreadFactory = EventLoopThreadFactory.create(
                listenerName + "-netty-" + protocol.name().toLowerCase(java.util.Locale.ROOT) + "-server-worker-"
            );
        }

        /**
         * Creates a new builder for the server.
         * @param logContext the log context to use
         * @param sslContext the SSL context to use
         * @param handlerCreator the handler creator to use
         * @param protocol the protocol to use
         * @param addLoggingHandler whether to add a logging handler
         * @return a new builder for the server
         */
        public static Builder newServerBuilder(
            LogContext logContext,
            String listenerName,
            SslContext sslContext,
            BiFunction<NettyStream, Http2Headers, NettyStream.StreamHandler> handlerCreator,
            NettyServerProtocol protocol,
            boolean addLoggingHandler
        ) {
            return new Builder(
                logContext,
                listenerName,
                protocol,
                sslContext,
                handlerCreator,
                addLoggingHandler
            );
        }

        /**
         * Sets the number of boss threads to use.
         * Default is 1.
         * @param nThreads the number of boss threads
         * @return this builder
         */
        public Builder withBossThreads(int nThreads) {
            if (nThreads <= 0) {
                throw new IllegalArgumentException("Number of boss threads must be greater than 0");
            }
            this.bossThreads = nThreads;
            return this;
        }

        /**
         * Sets the worker group to use.
         * @param workerGroup the worker group to use
         * @return this builder
         */
        public Builder withWorkerGroup(EventLoopGroup workerGroup) {
            // withWorkerGroup(null) is accepted, and build then reports that neither worker option
            // is set.
            if (workerThreads > 0) {
                throw new IllegalArgumentException("Cannot set both worker group and worker threads");
            }
            this.workerGroup = workerGroup;
            return this;
        }

        /**
         * Sets the number of worker threads to use.
         * @param nThreads the number of worker threads
         * @return this builder
         */
        public Builder withWorkerThreads(int nThreads) {
            if (nThreads <= 0) {
                throw new IllegalArgumentException("Number of worker threads must be greater than 0");
            }
            if (workerGroup != null) {
                throw new IllegalArgumentException("Cannot set both worker group and worker threads");
            }
            this.workerThreads = nThreads;
            return this;
        }

        /**
         * Sets an option.
         * @param option the option
         * @param value the value
         * @return this builder
         */
        public Builder withOption(ChannelOption<?> option, Object value) {
            this.options.put(option, value);
            return this;
        }

        /**
         * Sets an attr.
         * @param key the key
         * @param value the value
         * @return this builder
         */
        public Builder withAttr(AttributeKey<?> key, Object value) {
            this.attrs.put(key, value);
            return this;
        }

        /**
         * Sets a handler.
         * @param handler the handler
         * @return this builder
         */
        public Builder withHandler(ChannelHandler handler) {
            this.handler = handler;
            return this;
        }

        /**
         * Sets the HTTP/2 settings.
         * @param http2Settings the HTTP/2 settings
         * @return this builder
         */
        public Builder withHttp2Settings(Http2Settings http2Settings) {
            this.http2Settings = http2Settings;
            return this;
        }

        /**
         * Sets the HTTP/2 connection window size.
         * @param http2ConnectionWindowSize the HTTP/2 connection window size
         * @return this builder
         */
        public Builder withHttp2ConnectionWindowSize(int http2ConnectionWindowSize) {
            this.http2ConnectionWindowSize = http2ConnectionWindowSize;
            return this;
        }

        /**
         * Enable manual flow control.
         * @param flowControlEnabled true to enable manual flow control, false to disable.
         * @return this builder
         */
        public Builder withFlowControlEnabled(boolean flowControlEnabled) {
            this.flowControlEnabled = flowControlEnabled;
            return this;
        }

        /**
         * Sets a child option.
         * @param option the option
         * @param value the value
         * @return this builder
         */
        public Builder withChildOption(ChannelOption<?> option, Object value) {
            this.childOptions.put(option, value);
            return this;
        }

        /**
         * Sets a child attr.
         * @param key the key
         * @param value the value
         * @return this builder
         */
        public Builder withChildAttr(AttributeKey<?> key, Object value) {
            this.childAttrs.put(key, value);
            return this;
        }

        /**
         * Builds the server with UDS off.
         * @return the server
         */
        public NettyServer build() {
            // Same as build(false).
            return build(false);
        }

        private ChannelHandler rawBytesConnectionInitializer(
            ChannelGroup trackedChannels) {
            // Checked at build time, not when the builder is created.
            if (handlerCreator == null) {
                throw new IllegalArgumentException("Handler creator should be set.");
            }

            return new NettyRawBytesConnectionInitializer(
                trackedChannels,
                sslContext,
                handlerCreator,
                logContext,
                addLoggingHandler,
                flowControlEnabled
            );
        }

        private ChannelHandler http2ConnectionInitializer(
            ChannelGroup trackedChannels
        ) {
            if (handlerCreator == null) {
                throw new IllegalArgumentException("Handler creator should be set.");
            }
            // Only the HTTP2 path needs settings. SOCKET servers never read them.
            if (http2Settings == null) {
                throw new IllegalArgumentException("Http2Settings should be set.");
            }

            return new NettyHttp2ConnectionInitializer(ConnectionMode.SERVER,
                trackedChannels,
                sslContext,
                http2Settings,
                new NettyHttp2ConnectionInitializer.NettyHttp2StreamInitializer(handlerCreator, trackedChannels, logContext, flowControlEnabled),
                logContext,
                http2ConnectionWindowSize,
                addLoggingHandler
            );
        }
        /**
         * Builds the server.
         * @param isUds true if the server is a UDS server, false otherwise
         * @return the server
         */
        public NettyServer build(boolean isUds) {
            // Runs before any event loop group is created, so this misconfiguration leaves no
            // threads behind.
            if (workerThreads == 0 && workerGroup == null) {
                throw new IllegalArgumentException("Either worker group or worker threads must be set");
            }

            // Each built server gets its own group, which is handed to the connection initializers
            // and closed by shutdownTrackedChannels.
            ChannelGroup trackedChannels = new DefaultChannelGroup(GlobalEventExecutor.INSTANCE);

            // Any protocol other than HTTP2 gets the raw-bytes initializer. Both initializer
            // factories throw IllegalArgumentException when a required setting is missing.
            ChannelHandler childHandler = protocol == NettyServerProtocol.HTTP2 ?
                http2ConnectionInitializer(trackedChannels) :
                rawBytesConnectionInitializer(trackedChannels);

            // A worker group is created only when none was supplied. The boss group is always new.
            if (workerGroup == null) {
                workerGroup = Utils.createEventLoopGroup(workerThreads, workerThreadFactory);
            }
            EventLoopGroup bossGroup = Utils.createEventLoopGroup(bossThreads, bossThreadFactory);

            ServerBootstrap bootstrap = new ServerBootstrap();

            bootstrap.group(bossGroup, workerGroup);

            // The server channel class must match the worker group's transport type and the socket
            // kind, UDS or TCP.
            bootstrap.channel(Utils.serverChannelTypeForEventLoop(workerGroup, isUds));

            for (Map.Entry<ChannelOption<?>, Object> entry : options.entrySet()) {
                bootstrap.option((ChannelOption<Object>) entry.getKey(), entry.getValue());
            }

            for (Map.Entry<AttributeKey<?>, Object> entry : attrs.entrySet()) {
                bootstrap.attr((AttributeKey<Object>) entry.getKey(), entry.getValue());
            }

            if (handler != null) {
                bootstrap.handler(handler);
            }

            for (Map.Entry<ChannelOption<?>, Object> entry : childOptions.entrySet()) {
                bootstrap.childOption((ChannelOption<Object>) entry.getKey(), entry.getValue());
            }

            for (Map.Entry<AttributeKey<?>, Object> entry : childAttrs.entrySet()) {
                bootstrap.childAttr((AttributeKey<Object>) entry.getKey(), entry.getValue());
            }

            bootstrap.childHandler(childHandler);

            return new NettyServer(
                logContext.logger(NettyServer.class),
                bootstrap,
                trackedChannels
            );
        }
    }
}
