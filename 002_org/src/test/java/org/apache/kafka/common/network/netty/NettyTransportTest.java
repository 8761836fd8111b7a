/*
 * Starts NettyServer echo servers in raw-socket and HTTP/2 modes and talks to them through a plain
 * Socket, a NettyClient stream and a NettyHttp2Selector. One HTTP/2 server and one NIO client
 * event loop are shared by the whole class: they are created in BeforeAll and shut down in
 * AfterAll. The Echo handler rebuilds length-prefixed frames with ByteBufReceive, then either
 * writes each frame back on its stream or hands the payload to a callback. It also checks that a
 * failed connect is reported and that server shutdown leaves no non-daemon threads.
 */
package org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelOption;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.Http2Settings;

import java.io.DataInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.network.ByteBufferSend;
import org.apache.kafka.common.network.ChannelState;
import org.apache.kafka.common.network.NetworkReceive;
import org.apache.kafka.common.network.NetworkSend;
import org.apache.kafka.common.network.Selectable;
import org.apache.kafka.common.utils.LogContext;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

public class NettyTransportTest {
    private static final LogContext LOG_CONTEXT = new LogContext();
    /**
     * A single event-loop thread serves every client-side test.
     */
    private static EventLoopGroup clientGroup;
    private static NettyServer http2Server;
    private static int http2Port;

    @BeforeAll
    public static void startHttp2Server() throws Exception {
        // Clients on NIO, servers on the native transport where it loads: both transports run.
        clientGroup = new NioEventLoopGroup(1);
        http2Server = echoServer(NettyServer.NettyServerProtocol.HTTP2);
        // start(0) lets the OS choose the port, and the future yields the port actually bound.
        http2Port = http2Server.start(0).get(10, TimeUnit.SECONDS);
    }

    @AfterAll
    public static void stop() throws Exception {
        // The server shuts down before the client event loop.
        http2Server.shutdown().get(10, TimeUnit.SECONDS);
        clientGroup.shutdownGracefully().sync();
    }

    @Test
    public void rawSocketServerEchoesSizePrefixedFrames() throws Exception {
        NettyServer server = echoServer(NettyServer.NettyServerProtocol.SOCKET);
        int port = server.start(0).get(10, TimeUnit.SECONDS);
        try (Socket socket = new Socket("localhost", port)) {
            OutputStream out = socket.getOutputStream();
            // The length prefix and the payload arrive in separate writes.
            out.write(new byte[] {0, 0});
            // The first write carries only half of the length prefix. The 50 ms pauses make
            // separate TCP segments likely, so the server has to reassemble across reads.
            out.flush();
            Thread.sleep(50);
            out.write(new byte[] {0, 3, 'a', 'b'});
            out.flush();
            Thread.sleep(50);
            // 'c' finishes the 3-byte frame "abc", and 0, 0, 0, 1, 'd' is a complete second frame.
            out.write(new byte[] {'c', 0, 0, 0, 1, 'd'});
            out.flush();
            DataInputStream in = new DataInputStream(socket.getInputStream());
            // The server echoes each frame with its length prefix, so readFrame gets back exactly
            // the bytes that were sent.
            assertArrayEquals(new byte[] {'a', 'b', 'c'}, readFrame(in));
            assertArrayEquals(new byte[] {'d'}, readFrame(in));
        } finally {
            server.shutdown().get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void http2ClientStreamCarriesFramesBothWays() throws Exception {
        NettyClient client = new NettyClient(null, clientGroup, LOG_CONTEXT);
        CompletableFuture<byte[]> echoed = new CompletableFuture<>();
        // The handler is built before the stream exists. Its stream field is filled once
        // createStream completes, and the callback completes the future with the echoed payload.
        Echo receiver = new Echo(null, payload -> echoed.complete(payload));
        NettyStream stream = client.createStream(new InetSocketAddress("localhost", http2Port), receiver,
            new DefaultHttp2Headers()).get(10, TimeUnit.SECONDS);
        receiver.stream = stream;
        byte[] payload = randomBytes(100);
        // A 4-byte length followed by 100 bytes forms one frame for the server's Echo handler.
        stream.send(stream.alloc().buffer().writeInt(payload.length).writeBytes(payload), true);
        assertArrayEquals(payload, echoed.get(10, TimeUnit.SECONDS));
        client.shutdown().get(10, TimeUnit.SECONDS);
    }

    @Test
    public void selectorCarriesAFrameLargerThanTheStreamWindow() throws Exception {
        try (NettyHttp2Selector selector = new NettyHttp2Selector(clientGroup, null, LOG_CONTEXT)) {
            // Kafka's -1 buffer sizes mean "socket default".
            selector.connect("1", new InetSocketAddress("localhost", http2Port),
                Selectable.USE_DEFAULT_BUFFER_SIZE, Selectable.USE_DEFAULT_BUFFER_SIZE);
            pollUntil(selector, () -> selector.connected().contains("1"));
            // At 300,000 bytes, the frame exceeds HTTP/2's default initial window of 65,535 bytes,
            // so it crosses several flow-control windows.
            byte[] payload = randomBytes(300_000);
            // sizePrefixed adds the 4-byte length the server uses to frame the payload.
            selector.send(new NetworkSend("1", ByteBufferSend.sizePrefixed(ByteBuffer.wrap(payload))));
            List<NetworkSend> sends = new ArrayList<>();
            List<NetworkReceive> receives = new ArrayList<>();
            // Completed sends and receives are collected across polls, because they may be
            // reported in different polls.
            pollUntil(selector, () -> {
                sends.addAll(selector.completedSends());
                receives.addAll(selector.completedReceives());
                return !receives.isEmpty();
            });
            // Exactly one send must have completed.
            assertEquals(1, sends.size());
            ByteBuffer received = receives.get(0).payload();
            byte[] bytes = new byte[received.remaining()];
            received.get(bytes);
            assertArrayEquals(payload, bytes);
        }
    }

    @Test
    public void selectorReportsAFailedConnectAndFreesTheId() throws Exception {
        int closedPort;
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        try (NettyHttp2Selector selector = new NettyHttp2Selector(clientGroup, null, LOG_CONTEXT)) {
            // Connecting to a port nothing listens on must show up in disconnected() under id "2".
            selector.connect("2", new InetSocketAddress("localhost", closedPort), 65536, 65536);
            pollUntil(selector, () -> !selector.disconnected().isEmpty());
            assertEquals(ChannelState.NOT_CONNECTED, selector.disconnected().get("2"));
            // After the failure the id is not ready.
            assertFalse(selector.isChannelReady("2"));
        }
    }

    @Test
    public void shutdownLeavesNoThreadOfTheServerRunning() throws Exception {
        // This snapshot lets the check count only threads the server created.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        NettyServer server = echoServer(NettyServer.NettyServerProtocol.HTTP2);
        server.start(0).get(10, TimeUnit.SECONDS);
        server.shutdown().get(10, TimeUnit.SECONDS);
        long deadline = System.currentTimeMillis() + 10_000;
        List<Thread> left;
        do {
            Thread.sleep(100);
            // Only new non-daemon threads are counted. The loop retries for up to 10 s because
            // threads can end after the shutdown future completes.
            left = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> !before.contains(t) && !t.isDaemon()).toList();
        } while (!left.isEmpty() && System.currentTimeMillis() < deadline);
        assertTrue(left.isEmpty(), "still running: " + left);
    }

    private static NettyServer echoServer(NettyServer.NettyServerProtocol protocol) {
        // Each new stream gets an Echo handler with the server's stream and no callback, so it
        // writes frames back. The server has one worker thread, default HTTP/2 settings and
        // TCP_NODELAY on accepted connections.
        return NettyServer.Builder.newServerBuilder(LOG_CONTEXT, "test", null,
                (stream, headers) -> new Echo(stream, null), protocol, false)
            .withWorkerThreads(1)
            .withHttp2Settings(new Http2Settings())
            .withChildOption(ChannelOption.TCP_NODELAY, true)
            .build();
    }

    private static void pollUntil(Selectable selector, java.util.function.BooleanSupplier done) throws Exception {
        long deadline = System.currentTimeMillis() + 10_000;
        // The selector is polled at least once, 100 ms at a time, until the condition holds or 10
        // s pass. The final assert reports "timed out" if it never held.
        do {
            selector.poll(100);
        } while (!done.getAsBoolean() && System.currentTimeMillis() < deadline);
        assertTrue(done.getAsBoolean(), "timed out");
    }

    private static byte[] readFrame(DataInputStream in) throws Exception {
        // readInt reads the big-endian length, and readFully blocks until that many bytes have
        // arrived.
        byte[] frame = new byte[in.readInt()];
        in.readFully(frame);
        return frame;
    }

    private static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        // Seeding with the size makes each payload the same on every run.
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    /** Echoes each size-prefixed frame back, or hands its payload to a consumer. */
    static final class Echo extends NettyStream.NoOpStreamHandler {
        /**
         * This field is not final because client-side handlers get their stream only after
         * createStream completes.
         */
        NettyStream stream;
        private final java.util.function.Consumer<byte[]> consumer;
        /**
         * This holds a partly read frame between handleData calls and is null between frames.
         */
        private ByteBufReceive receive;

        Echo(NettyStream stream, java.util.function.Consumer<byte[]> consumer) {
            this.stream = stream;
            this.consumer = consumer;
        }

        @Override
        public void handleData(ByteBuf data) {
            // One buffer can hold the end of one frame and the start of the next, as in the 'c',
            // 0, 0, 0, 1, 'd' write above, so the loop runs until the buffer is drained.
            while (data.isReadable()) {
                if (receive == null) {
                    // The maximum is 1 << 20 = 1,048,576 bytes, which is enough for the
                    // 300,000-byte frame.
                    receive = new ByteBufReceive(data.alloc(), 1 << 20);
                }
                receive.readFrom(data);
                if (receive.complete()) {
                    ByteBuffer payload;
                    try (ReadableByteBuf buf = receive.payload()) {
                        payload = buf.nioBuffer();
                    }
                    receive.close();
                    // Resetting to null makes the next frame start with a fresh receive.
                    receive = null;
                    if (consumer != null) {
                        consumer.accept(payload.array());
                    } else {
                        stream.send(stream.alloc().buffer().writeInt(payload.remaining()).writeBytes(payload), true);
                    }
                }
            }
            // This is called once per handleData call, after all readable bytes have been
            // consumed.
            stream.receiveMore();
        }
    }
}
