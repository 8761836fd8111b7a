package org.apache.kafka.common.network.netty;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.apache.kafka.common.network.NetworkReceive;
import org.apache.kafka.common.network.NetworkSend;
import org.apache.kafka.common.network.Selector;
import org.apache.kafka.common.utils.Time;
import org.apache.kafka.common.utils.internals.LogContext;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.Mockito;

/**
 * Tests for server-initiated (reverse) HTTP/2 stream delivery using
 * {@link NettyHttp2ReverseServer}.
 */
public class NettyHttp2ReverseTest {

    /**
     * Reads only the first receive, since each phase expects one message. array() requires a
     * heap-backed payload buffer.
     */
    private String payloadToString(Collection<NetworkReceive> networkReceives) {
        NetworkReceive receive = networkReceives.iterator().next();
        return new String(receive.payload().array(), StandardCharsets.UTF_8);
    }

    /**
     * Opens a stream from the client, then has the server send on that stream
     * without a new client request and checks that the client receives it.
     */
    @ParameterizedTest(name = "reverseStream flowControl={0} ssl={1}")
    @CsvSource({
        "true, true",
        "true, false",
        "false, true",
        "false, false"
    })
    public void testReverseStream(boolean flowControlEnabled, boolean sslEnabled) throws Exception {
        NettyHttp2Selector client = null;
        NettyHttp2ReverseServer server = null;

        try {
            LogContext logContext = new LogContext();
            server = new NettyHttp2ReverseServer();
            server.start(sslEnabled, flowControlEnabled);

            client = new NettyHttp2Selector(
                Utils.createEventLoopGroup(2, "test-client-"),
                -1,
                Time.SYSTEM,
                sslEnabled ? TestUtils.trustAllCertsSSlContext() : null,
                logContext,
                flowControlEnabled,
                Mockito.mock(Selector.SelectorMetrics.class)
            );

            // ----------------------------------------------------------------
            // Phase 1: open the stream and wait for the server's reply
            // ----------------------------------------------------------------
            client.connect("1", server.address(), 1000, 1000);
            waitForChannelReady(client, "1");

            // Client sends its opening request; server replies with "ok".
            client.send(new NetworkSend("1", BytesUtils.newByteBufferSend("rev")));
            waitForCompleteReceives(client);
            Assertions.assertEquals("ok", payloadToString(client.completedReceives()));

            client.poll(0L);

            // Get the server-side stream ID so we can target it for reverse delivery
            NettyHttp2Selector serverSelector = server.selector();
            // Only one stream has been opened so far, so the first ID is the one the client
            // created.
            String serverStreamId = server.activeStreamIds().iterator().next();
            // The server side must also report the stream ready before it can send on it.
            waitForChannelReady(serverSelector, serverStreamId);

            // ----------------------------------------------------------------
            // Phase 2: the server sends on the existing stream without a new
            // client request; the client receives it as a completed receive.
            // ----------------------------------------------------------------
            serverSelector.send(new NetworkSend(serverStreamId, BytesUtils.newByteBufferSend("req1")));
            // Waiting for the server's send first means a failed send times out with its own
            // message instead of the client's.
            waitForCompleteSent(serverSelector);
            waitForCompleteReceives(client);

            Assertions.assertEquals("req1", payloadToString(client.completedReceives()));

        } finally {
            // Each side is null-checked because setup may fail before it is created.
            if (client != null) client.close();
            if (server != null) server.stop();
        }
    }

    /**
     * The condition polls on every attempt because the test thread drives the selectors and
     * nothing else polls them.
     */
    private static void waitForChannelReady(NettyHttp2Selector selector, String id) throws InterruptedException {
        org.apache.kafka.test.TestUtils.waitForCondition(() -> {
            selector.poll(0L);
            return selector.isChannelReady(id);
        }, "Timed out waiting for channel to be ready");
    }

    private static void waitForCompleteReceives(NettyHttp2Selector selector) throws InterruptedException {
        org.apache.kafka.test.TestUtils.waitForCondition(() -> {
            selector.poll(0L);
            return !selector.completedReceives().isEmpty();
        }, "Timed out waiting for complete receives");
    }

    private static void waitForCompleteSent(NettyHttp2Selector selector) throws InterruptedException {
        org.apache.kafka.test.TestUtils.waitForCondition(() -> {
            selector.poll(0L);
            return !selector.completedSends().isEmpty();
        }, "Timed out waiting for complete sends");
    }
}
