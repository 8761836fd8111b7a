// Stand-in for a broker endpoint that speaks Kafka over HTTP/2 streams (none is available here).
// A NettyServer takes each HTTP/2 stream, reads the size-prefixed Kafka requests on it and relays
// them over one TCP connection per stream to a real Apache Kafka broker; the broker's responses go
// back on the stream as they arrive.
package stubs.k2p;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelInboundHandlerAdapter;
import io.netty.channel.EventLoop;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2Settings;

import java.net.InetSocketAddress;
import java.util.Optional;

import org.apache.kafka.common.network.netty.ByteBufReceive;
import org.apache.kafka.common.network.netty.K2PStreamMetadata;
import org.apache.kafka.common.network.netty.NettyRawBytesStream;
import org.apache.kafka.common.network.netty.NettyServer;
import org.apache.kafka.common.network.netty.NettyStream;
import org.apache.kafka.common.network.netty.ReadableByteBuf;
import org.apache.kafka.common.network.netty.Utils;
import org.apache.kafka.common.utils.LogContext;
import org.slf4j.Logger;

public final class K2PBroker {
    /** The broker's default socket.request.max.bytes. */
    static final int MAX_REQUEST_SIZE = 100 * 1024 * 1024;
    private static final LogContext LOG_CONTEXT = new LogContext("[k2p-broker] ");
    private static final Logger LOG = LOG_CONTEXT.logger(K2PBroker.class);

    private K2PBroker() {
    }

    /** Usage: K2PBroker [listen-port (9095)] [broker host:port (localhost:9092)] */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 9095;
        InetSocketAddress broker = address(args.length > 1 ? args[1] : "localhost:9092");
        NettyServer server = server(broker);
        int bound = server.start(port).get();
        LOG.info("Relaying HTTP/2 streams on port {} to broker {}", bound, broker);
        Runtime.getRuntime().addShutdownHook(new Thread(() -> server.shutdown().join()));
    }

    static InetSocketAddress address(String hostPort) {
        int colon = hostPort.lastIndexOf(':');
        return new InetSocketAddress(hostPort.substring(0, colon), Integer.parseInt(hostPort.substring(colon + 1)));
    }

    public static NettyServer server(InetSocketAddress broker) {
        return NettyServer.Builder.newServerBuilder(LOG_CONTEXT, "k2p", null,
                (stream, headers) -> new Relay(stream, headers, broker),
                NettyServer.NettyServerProtocol.HTTP2, false)
            .withWorkerThreads(2)
            .withHttp2Settings(new Http2Settings())
            .build();
    }

    /** One HTTP/2 stream and its TCP connection to the broker; runs on the stream's event loop. */
    static final class Relay implements NettyStream.StreamHandler {
        private final NettyStream stream;
        private final ChannelFuture brokerConnect;
        private ByteBufReceive pendingRequest;

        Relay(NettyStream stream, Http2Headers headers, InetSocketAddress broker) {
            this.stream = stream;
            K2PStreamMetadata metadata = new K2PStreamMetadata(headers, Optional.empty());
            LOG.info("Stream {} (client id {}) relayed to {}", stream, metadata.clientId(), broker);
            EventLoop loop = ((NettyRawBytesStream) stream).channel().eventLoop();
            brokerConnect = new Bootstrap().group(loop)
                .channel(Utils.channelTypeForEventLoop(loop.parent()))
                .handler(new ChannelInboundHandlerAdapter() {
                    @Override
                    public void channelRead(ChannelHandlerContext ctx, Object response) {
                        stream.send((ByteBuf) response, true);
                    }

                    @Override
                    public void channelInactive(ChannelHandlerContext ctx) {
                        stream.closeStream();
                    }

                    @Override
                    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) {
                        LOG.warn("Broker connection of stream {} failed", stream, cause);
                        ctx.close();
                    }
                })
                .connect(broker);
            brokerConnect.addListener(f -> {
                if (!f.isSuccess()) {
                    LOG.warn("Cannot reach broker {}", broker, f.cause());
                    stream.closeStream();
                }
            });
        }

        @Override
        public void handleData(ByteBuf data) {
            while (data.isReadable()) {
                if (pendingRequest == null) {
                    pendingRequest = new ByteBufReceive(data.alloc(), MAX_REQUEST_SIZE);
                }
                pendingRequest.readFrom(data);
                if (pendingRequest.complete()) {
                    ByteBuf request = data.alloc().buffer(pendingRequest.size());
                    request.writeInt(pendingRequest.requestSize());
                    try (ReadableByteBuf payload = pendingRequest.payload()) {
                        request.writeBytes(payload.nioBuffer());
                    }
                    pendingRequest.close();
                    pendingRequest = null;
                    brokerConnect.addListener(f -> {
                        if (f.isSuccess()) {
                            brokerConnect.channel().writeAndFlush(request);
                        } else {
                            request.release();
                        }
                    });
                }
            }
            stream.receiveMore();
        }

        @Override
        public void handleReadyForSend() {
        }

        @Override
        public void handleException(Throwable e) {
            LOG.warn("Stream {} failed", stream, e);
            stream.closeStream();
        }

        @Override
        public void handleClose() {
            if (pendingRequest != null) {
                pendingRequest.close();
                pendingRequest = null;
            }
            brokerConnect.channel().close();
        }
    }
}
