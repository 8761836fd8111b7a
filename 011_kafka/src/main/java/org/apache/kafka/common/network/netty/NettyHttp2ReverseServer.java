/*
 * Test HTTP/2 server like the echo server, except that each incoming stream gets a
 * ReverseStreamHandler. All handlers share one server-side NettyHttp2Selector and a map of current
 * streams. Tests read stream ids from activeStreamIds and push data from server to client through
 * selector(). stop closes the selector before shutting down the server.
 */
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
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.common.utils.Time;
import org.mockito.Mockito;

public class NettyHttp2ReverseServer {
    private NettyServer nettyServer;
    private InetSocketAddress listeningAddress;

    private NettyHttp2Selector selector;
    /**
     * Handed to every ReverseStreamHandler and read from the test thread through activeStreamIds,
     * so it must allow concurrent access.
     */
    private final ConcurrentHashMap<String, NettyStream> currentStreams = new ConcurrentHashMap<>();

    void start(boolean ssl, boolean flowControlEnabled) throws Exception {
        LogContext logContext = new LogContext("[NettyHttp2EchoServer]");

        // The selector must exist before the server accepts streams, because the handler factory
        // passes it to each new handler.
        selector = new NettyHttp2Selector(() -> { }, -1L, Time.SYSTEM, logContext, Mockito.mock(Selector.SelectorMetrics.class));

        // Apart from the stream handler factory, the builder settings match the echo server's.
        nettyServer = NettyServer.Builder.newServerBuilder(
                logContext,
                "echo-server",
                ssl ? TestUtils.buildServerSslContext() : null,
                (stream, headers) -> new ReverseStreamHandler(logContext, selector, currentStreams, stream),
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

    public void stop() {
        // The selector is closed first, then the server is shut down; stop clears only
        // nettyServer, not selector.
        if (selector != null) {
            selector.close();
        }

        if (nettyServer != null) {
            nettyServer.shutdown().join();
        }
        nettyServer = null;
    }

    public NettyHttp2Selector selector() {
        return selector;
    }

    public List<String> activeStreamIds() {
        // Returns a copy, so the caller's view does not change while handlers add or remove
        // streams.
        return new ArrayList<>(currentStreams.keySet());
    }

    public InetSocketAddress address() {
        return listeningAddress;
    }

}
