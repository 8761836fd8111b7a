/*
 * Connects a NettyClient to the echo server started by NettyClientTestBase and inspects the
 * resulting channel pipeline. With TLS the pipeline must hold four handlers, including SslHandler,
 * Http2FrameCodec and Http2MultiplexHandler. In plaintext it must hold three, with no
 * ApplicationProtocolNegotiationHandler among them. Each test closes the connection in a finally
 * block, so a failed assertion does not leave it open.
 */
package org.apache.kafka.common.network.netty;

import io.netty.channel.ChannelHandler;
import io.netty.handler.codec.http2.Http2FrameCodec;
import io.netty.handler.codec.http2.Http2MultiplexHandler;
import io.netty.handler.ssl.ApplicationProtocolNegotiationHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.api.Test;

public class NettyClientInitializerTest extends NettyClientTestBase {

    @Test
    public void testChannelHasAppropriateHandlers() throws Exception {
        final SslContext sslContext = acceptAllSslContext();

        NettyHttp2Connection connection = null;
        try {
            final NettyClient client = new NettyClient(sslContext, eventLoopGroup, logContext);
            // No stream handler or headers are passed; the test only creates the connection and
            // looks at its pipeline.
            NettyClient.CreateStreamRequest request = new NettyClient.CreateStreamRequest(serverAddress(), 1048576, 1048576,
                    null, null);
            connection = (NettyHttp2Connection) client.createConnection(request).get();
            // 4 handlers expected: SSL, APN, Http2FrameCodec, Http2MultiplexHandler
            final NettyHttp2Connection finalConnection = connection;
            // The handler count is polled rather than read once, so the test tolerates pipeline
            // changes that finish after the connection future completes.
            org.apache.kafka.test.TestUtils.waitForCondition(() -> TestUtils.handlers(finalConnection.channel()).size() == 4,
                    "Channel has unexpected number of handlers");
            final List<ChannelHandler> handlers = TestUtils.handlers(connection.channel());

            verifyChannelHasHandler(handlers, SslHandler.class);
            verifyChannelHasHandler(handlers, Http2FrameCodec.class);
            verifyChannelHasHandler(handlers, Http2MultiplexHandler.class);
        } finally {
            if (connection != null) {
                // Closing is bounded by 10 seconds, so a close that hangs fails the test instead
                // of blocking it.
                connection.close().get(10, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * DisableSsl makes the base class start the echo server without TLS, which matches the null
     * SslContext given to the client below.
     */
    @DisableSsl
    @Test
    public void testChannelSkipsAlpnHandlerIfPlainText() throws Exception {
        NettyHttp2Connection connection = null;
        try {
            final NettyClient client = new NettyClient(null, eventLoopGroup, logContext);
            NettyClient.CreateStreamRequest request = new NettyClient.CreateStreamRequest(serverAddress(), 1048576, 1048576,
                    null, null);
            connection = (NettyHttp2Connection) client.createConnection(request).get();

            final NettyHttp2Connection finalConnection = connection;
            // Plaintext has no SSL handler and no negotiation step, so the expected count drops
            // from four to three.
            org.apache.kafka.test.TestUtils.waitForCondition(() -> TestUtils.handlers(finalConnection.channel()).size() == 3,
                "Channel has unexpected number of handlers");
            final List<ChannelHandler> handlers = TestUtils.handlers(connection.channel());

            // instanceof also catches subclasses of the negotiation handler, so no variant of it
            // may be present.
            final boolean alpnHandlerPresent = handlers.stream().anyMatch(handler -> handler instanceof ApplicationProtocolNegotiationHandler);
            Assertions.assertFalse(alpnHandlerPresent, "Channel contains APN handler");

            verifyChannelHasHandler(handlers, Http2FrameCodec.class);
            verifyChannelHasHandler(handlers, Http2MultiplexHandler.class);
        } finally {
            if (connection != null) {
                connection.close().get(10, TimeUnit.SECONDS);
            }
        }
    }

    /**
     * isAssignableFrom lets a subclass of the requested handler type satisfy the assertion; at
     * least one matching handler is enough.
     */
    private void verifyChannelHasHandler(List<ChannelHandler> handlers, Class<?> handler) {
        final boolean tlsHandler = handlers.stream()
                .anyMatch(h -> handler.isAssignableFrom(h.getClass()));
        Assertions.assertTrue(tlsHandler, "Channel does not have " + handler.getSimpleName() + " handler");
    }
}
