package org.apache.kafka.common.network.netty;

import io.netty.channel.ChannelOption;
import io.netty.handler.codec.http2.Http2Settings;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.logging.LoggingHandler;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.kafka.common.network.Selector;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.LogContext;
import org.mockito.Mockito;

/**
 * NettyHttp2ReverseServer - Server-initiated H2 stream test infrastructure.
 *
 * <p>Wraps a real {@link NettyServer} in HTTP/2 mode with a {@link ReverseStreamHandler}
 * per incoming stream, and exposes the server-side {@link NettyHttp2Selector} so tests
 * can send on active streams via
 * {@link NettyHttp2Selector#send(org.apache.kafka.common.network.NetworkSend)}.
 */
public class NettyHttp2ReverseServer {

    private NettyServer nettyServer;
    private InetSocketAddress listeningAddress;
    private NettyHttp2Selector selector;   // server-side selector used to send on active streams
    private final ConcurrentHashMap<String, NettyStream> currentStreams = new ConcurrentHashMap<>();

    void start(boolean ssl, boolean flowControlEnabled) throws Exception {
        LogContext logContext = new LogContext("[NettyHttp2EchoServer]");
        // Use a local variable so we can pass it to the handler lambda before `this.selector` is assigned
        final NettyHttp2Selector sel = new NettyHttp2Selector(
            () -> {}, // no-op wakeup for tests; poll loop is driven by test thread
            -1,
            Time.SYSTEM,
            logContext,
            Mockito.mock(Selector.SelectorMetrics.class)
        );
        this.selector = sel;

        nettyServer = NettyServer.Builder.newServerBuilder(
                logContext,
                "echo-server",
                ssl ? TestUtils.buildServerSslContext() : null,
                (stream, headers) -> new ReverseStreamHandler(logContext, sel, currentStreams, stream),
                NettyServer.NettyServerProtocol.HTTP2)
            .withWorkerThreads(1)
            .withOption(ChannelOption.SO_BACKLOG, 100)
            .withHandler(new LoggingHandler(LogLevel.INFO))
            .withHttp2Settings(new Http2Settings())
            .withFlowControlEnabled(flowControlEnabled)
            .build();

        // Port 0 lets the OS pick a free port; address() reads back the bound one after start
        // completes.
        nettyServer.start(0).get();
        listeningAddress = (InetSocketAddress) nettyServer.localAddress().get();
    }

    public void stop() {
        // Either field may still be null if start() failed partway, so each is checked.
        if (selector != null) selector.close();
        if (nettyServer != null) nettyServer.shutdown().join();
        // Clearing the field makes a second stop() skip the shutdown.
        nettyServer = null;
    }

    /** Returns the server-side selector for calling {@code send(NetworkSend)}. */
    public NettyHttp2Selector selector() {
        return selector;
    }

    /**
     * Returns the stream IDs of all currently active streams.
     */
    public List<String> activeStreamIds() {
        // Returns a copy, so callers can iterate while streams open or close on server threads.
        return new ArrayList<>(currentStreams.keySet());
    }

    public InetSocketAddress address() {
        return listeningAddress;
    }
}
