/*
 * Parameterized over all four combinations of flow control and TLS. A client selector connects,
 * sends "rev" and expects "ok" back. The server then uses its own selector and the stream id
 * recorded by NettyHttp2ReverseServer to send "req1" down the same stream, and the client must
 * receive it. The wait helpers poll a selector with zero timeout until a condition holds.
 */
package org.apache.kafka.common.network.netty;

import java.nio.charset.StandardCharsets;
import java.util.Collection;

import org.apache.kafka.common.network.NetworkReceive;
import org.apache.kafka.common.network.NetworkSend;
import org.apache.kafka.common.network.Selector;
import org.apache.kafka.common.utils.LogContext;
import org.apache.kafka.common.utils.Time;
import org.junit.jupiter.api.Assertions;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.mockito.Mockito;

public class NettyHttp2ReverseTest {

    /**
     * Reads only the first receive and decodes its whole backing array as UTF-8. The payload must
     * therefore be array-backed and exactly sized, or extra bytes would appear in the string.
     */
    private String payloadToString(Collection<NetworkReceive> networkReceives) {
        NetworkReceive receive = networkReceives.iterator().next();
        return new String(receive.payload().array(), StandardCharsets.UTF_8);
    }

    @ParameterizedTest(name = "reverseStream flowControl={0} ssl={1}")
    @CsvSource({ "true,true", "true,false", "false,true", "false,false" })
    public void testReverseStream(boolean flowControlEnabled, boolean sslEnabled) throws Exception {
        NettyHttp2Selector client = null;
        NettyHttp2ReverseServer server = null;
        try {
            LogContext logContext = new LogContext();
            server = new NettyHttp2ReverseServer();
            server.start(sslEnabled, flowControlEnabled);

            // The client gets its own two-thread event loop group, a trust-all TLS context only
            // when the server uses TLS, and the same flow-control flag as the server.
            client = new NettyHttp2Selector(
                    Utils.createEventLoopGroup(2, "test-client-"),
                    -1L,
                    Time.SYSTEM,
                    (sslEnabled) ? TestUtils.trustAllCertsSSlContext() : null,
                    logContext,
                    flowControlEnabled,
                    Mockito.mock(Selector.SelectorMetrics.class));

            // Id "1" names this connection for every later send and readiness check on the client
            // side.
            client.connect("1", server.address(), 1000, 1000);

            waitForChannelReady(client, "1");

            client.send(new NetworkSend("1", BytesUtils.newByteBufferSend("rev")));
            waitForCompleteReceives(client);

            // The first reply must be "ok", and it is read before the server-initiated phase
            // starts.
            Assertions.assertEquals("ok", payloadToString(client.completedReceives()));

            // The final check expects "req1", so the test relies on polling to move past the "ok"
            // receive already read here.
            client.poll(0L);

            NettyHttp2Selector serverSelector = server.selector();
            // Takes the first id in the snapshot, which should be the stream opened by the
            // client's single send.
            String serverStreamId = server.activeStreamIds().iterator().next();

            // The server selector must report that stream as ready before it can send on it.
            waitForChannelReady(serverSelector, serverStreamId);

            serverSelector.send(new NetworkSend(serverStreamId, BytesUtils.newByteBufferSend("req1")));
            // Waits for the server's send to complete first, then for the data to arrive at the
            // client.
            waitForCompleteSent(serverSelector);
            waitForCompleteReceives(client);

            Assertions.assertEquals("req1", payloadToString(client.completedReceives()));
        } finally {
            // The client is closed before the server, and each is closed only if it was created.
            if (client != null) {
                client.close();
            }
            if (server != null) {
                server.stop();
            }
        }
    }

    /**
     * Each helper polls with zero timeout inside waitForCondition, so the selector makes progress
     * on every retry until the condition holds or the wait times out.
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
