/*
 * Builds the Netty pipeline for an HTTP/2 connection channel, on the client or server side, and
 * holds a nested initializer for each child stream channel. When an SSL context is given, TLS and
 * ALPN handlers come first, and a negotiated protocol other than h2 closes the channel. Next come
 * the frame codec, a one-shot handler for the first SETTINGS frame, and the multiplex handler that
 * hands inbound streams to the supplied handler. The first SETTINGS frame completes a future and
 * sends a WINDOW_UPDATE that grows the connection-level receive window to the configured size.
 * Static helpers fetch the codec's Http2Connection from a parent or stream channel.
 */
package org.apache.kafka.common.network.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelHandler;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.channel.group.ChannelGroup;
import io.netty.handler.codec.http2.DefaultHttp2WindowUpdateFrame;
import io.netty.handler.codec.http2.Http2Connection;
import io.netty.handler.codec.http2.Http2FlowController;
import io.netty.handler.codec.http2.Http2FrameCodec;
import io.netty.handler.codec.http2.Http2FrameCodecBuilder;
import io.netty.handler.codec.http2.Http2FrameLogger;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2MultiplexHandler;
import io.netty.handler.codec.http2.Http2Settings;
import io.netty.handler.codec.http2.Http2SettingsFrame;
import io.netty.handler.codec.http2.Http2StreamChannel;
import io.netty.handler.logging.LogLevel;
import io.netty.handler.ssl.ApplicationProtocolNames;
import io.netty.handler.ssl.ApplicationProtocolNegotiationHandler;
import io.netty.handler.ssl.SslContext;
import io.netty.handler.ssl.SslHandler;
import org.slf4j.Logger;

import java.util.concurrent.CompletableFuture;
import java.util.function.BiFunction;

import org.apache.kafka.common.network.ConnectionMode;
import org.apache.kafka.common.utils.LogContext;

public class NettyHttp2ConnectionInitializer extends AbstractConnectionInitializer<Channel> {

  private final Logger log;

  private final ConnectionMode connectionMode;
  private final SslContext sslContext;
  private final Http2Settings http2Settings;
  private final ChannelHandler http2MultiplexInboundStreamHandler;
  private final boolean enabledHttp2FrameLogging;
  private final int connectionWindowSize;

  /**
   * The future belongs to the initializer, not to a channel. If one instance initializes several
   * channels, it completes on the first SETTINGS frame read from any of them.
   */
  private final CompletableFuture<Void> firstSettingsFrameReceived = new CompletableFuture<>();

  public NettyHttp2ConnectionInitializer(
      ConnectionMode connectionMode,
      ChannelGroup trackedChannels,
      SslContext sslContext,
      Http2Settings http2Settings,
      ChannelHandler http2MultiplexInboundStreamHandler,
      LogContext logContext) {
    // Default connection window: (1 << 20) * 30 = 31,457,280 bytes, that is 30 MiB, with frame
    // logging off.
    this(connectionMode, trackedChannels, sslContext, http2Settings,
        http2MultiplexInboundStreamHandler, logContext,
        (1 << 20) * 30,
        false);
  }

  public NettyHttp2ConnectionInitializer(
      ConnectionMode connectionMode,
      ChannelGroup trackedChannels,
      SslContext sslContext,
      Http2Settings http2Settings,
      ChannelHandler http2MultiplexInboundStreamHandler,
      LogContext logContext,
      int connectionWindowSize) {
    this(connectionMode, trackedChannels, sslContext, http2Settings,
        http2MultiplexInboundStreamHandler, logContext,
        connectionWindowSize,
        false);
  }

  public NettyHttp2ConnectionInitializer(
      ConnectionMode connectionMode,
      ChannelGroup trackedChannels,
      SslContext sslContext,
      Http2Settings http2Settings,
      ChannelHandler http2MultiplexInboundStreamHandler,
      LogContext logContext,
      int connectionWindowSize,
      boolean enableHttp2FrameLogging) {
    super(trackedChannels);
    this.connectionMode = connectionMode;
    this.sslContext = sslContext;
    this.http2Settings = http2Settings;
    this.http2MultiplexInboundStreamHandler = http2MultiplexInboundStreamHandler;
    this.connectionWindowSize = connectionWindowSize;
    this.enabledHttp2FrameLogging = enableHttp2FrameLogging;
    this.log = logContext.logger(NettyHttp2ConnectionInitializer.class);
  }

  @Override
  protected void initChannel(Channel channel) {
    ChannelPipeline pipeline = channel.pipeline();

    // Without an SSL context the channel speaks cleartext HTTP/2 straight into the codec. With
    // one, the SslHandler sits ahead of the codec so the codec sees decrypted bytes.
    if (sslContext != null) {
      SslHandler sslHandler = sslContext.newHandler(channel.alloc());
      pipeline.addLast(sslHandler);
      // HTTP_2 is passed as the fallback protocol, used when the peer negotiates no protocol
      // through ALPN.
      pipeline.addLast(new ApplicationProtocolNegotiationHandler(ApplicationProtocolNames.HTTP_2) {
        @Override
        protected void configurePipeline(ChannelHandlerContext ctx, String protocol)
            throws Exception {
          // h2 needs no change because the codec and multiplex handlers are added unconditionally
          // below. Any other protocol closes the channel and raises an error.
          if (ApplicationProtocolNames.HTTP_2.equals(protocol)) {
            // Nothing to do for HTTP/2, the pipeline is already configured in initChannel.
          } else {
            log.error("Unexpected protocol: {}, expected {}", protocol,
                ApplicationProtocolNames.HTTP_2);
            ctx.close();
            throw new IllegalStateException("Protocol: " + protocol + " not supported");
          }
        }
      });
    }
    pipeline.addLast(createHttp2FrameCodec());
    // One-shot handler: it acts on the first SETTINGS frame, then removes itself, so later
    // SETTINGS frames pass through untouched.
    pipeline.addLast(new SimpleChannelInboundHandler<Http2SettingsFrame>() {
      @Override
      protected void channelRead0(ChannelHandlerContext ctx, Http2SettingsFrame frame) {
        firstSettingsFrameReceived.complete(null);

        // Forwards the frame so handlers later in the pipeline still receive it.
        ctx.fireChannelRead(frame);

        // once the first settings frame has been received, expand the connection
        // window up to the configured connection window size
        final Http2Connection http2Connection = getHttp2Connection(ctx.channel());
        final Http2FlowController localFlowController = http2Connection
            .local().flowController();
        int windowSize = localFlowController.windowSize(
            http2Connection.connectionStream());
        // Example: a current window of 65,535 bytes, the HTTP/2 initial value, and a target of
        // 31,457,280 give an increment of 31,391,745. If the window already meets or exceeds the
        // target, the increment is zero or negative and no update is sent.
        int increment = connectionWindowSize - windowSize;
        if (increment > 0) {
          log.debug("Expanding HTTP/2 connection window size by {} to {}",
              increment, connectionWindowSize);
          // The write is asynchronous. A failure closes the whole connection rather than leaving
          // it with the smaller window.
          ctx.writeAndFlush(new DefaultHttp2WindowUpdateFrame(increment))
              .addListener(future -> {
                if (!future.isSuccess()) {
                  log.error("Failed to expand HTTP/2 connection window size, "
                      + "closing connection {}", ctx.channel(), future.cause());
                  ctx.close();
                } else {
                  log.debug("HTTP/2 connection window size expanded successfully");
                }
              });
        }

        // Remove the handler as Settings are ACK'ed by default, we don't have to explicitly do it.
        removeSelfIfPresent(ctx);
      }

      private void removeSelfIfPresent(ChannelHandlerContext ctx) {
        // Skips removal when the context is already out of the pipeline, where remove would fail.
        if (!ctx.isRemoved()) {
          ctx.pipeline().remove(this);
        }
      }
    });
    // Added after the codec so it receives decoded frames. Each inbound stream gets its own child
    // channel, set up by the given handler.
    pipeline.addLast(new Http2MultiplexHandler(http2MultiplexInboundStreamHandler));
    // Null-checked here, so a connection initializer may be built without a channel group.
    if (trackedChannels != null) {
      trackedChannels.add(channel);
    }
  }

  /**
   * A stream channel's pipeline has no frame codec; the codec lives in the parent connection's
   * pipeline, hence the lookup through parent().
   */
  public static Http2Connection getHttp2Connection(Http2StreamChannel streamChannel) {
    return getHttp2Connection(streamChannel.parent());
  }

  static Http2Connection getHttp2Connection(Channel channel) {
    // Any failure is wrapped in a RuntimeException that names the channel. This includes a
    // pipeline without an Http2FrameCodec, where get returns null and connection() then throws.
    try {
      return channel.pipeline().get(Http2FrameCodec.class).connection();
    } catch (Throwable e) {
      throw new RuntimeException("Failed to get HTTP/2 connection from channel " + channel, e);
    }
  }

  private Http2FrameCodec createHttp2FrameCodec() {
    // Choosing the server or client builder sets which role the codec takes, such as which stream
    // ids it opens and which connection preface it expects.
    final Http2FrameCodecBuilder http2FrameCodecBuilder =
        connectionMode == ConnectionMode.SERVER
            ? Http2FrameCodecBuilder.forServer()
            : Http2FrameCodecBuilder.forClient();
    final Http2FrameCodecBuilder builder = http2FrameCodecBuilder
        .initialSettings(http2Settings)
        .decoderEnforceMaxRstFramesPerWindow(0, 30); // 0 = no limit
    // Logs every inbound and outbound frame at INFO, so the shorter constructors leave it off.
    if (enabledHttp2FrameLogging) {
      builder.frameLogger(new Http2FrameLogger(LogLevel.INFO));
    }
    return builder.build();
  }

  /**
   * Initializes each inbound HTTP/2 child stream. It wraps the channel in a NettyHttp2Stream and
   * attaches a pipeline handler that builds the per-stream handler through handlerCreator, which
   * is given the stream and its headers. It then registers the channel in trackedChannels.
   */
  public static class NettyHttp2StreamInitializer
      extends AbstractConnectionInitializer<Http2StreamChannel> {

    private final BiFunction<NettyStream, Http2Headers, NettyStream.StreamHandler> handlerCreator;
    private final LogContext logContext;
    private final boolean flowControlEnabled;

    public NettyHttp2StreamInitializer(
        BiFunction<NettyStream, Http2Headers, NettyStream.StreamHandler> handlerCreator,
        ChannelGroup trackedChannels,
        LogContext logContext,
        boolean flowControlEnabled) {
      super(trackedChannels);
      this.handlerCreator = handlerCreator;
      this.logContext = logContext;
      this.flowControlEnabled = flowControlEnabled;
    }

    @Override
    protected void initChannel(Http2StreamChannel streamChannel) {
      NettyHttp2Stream nettyHttp2Stream = new NettyHttp2Stream(streamChannel, logContext, flowControlEnabled);
      NettyHttp2Stream.NettyHttp2StreamHandler pipelineHandler
          = new NettyHttp2Stream.NettyHttp2StreamHandler(nettyHttp2Stream, handlerCreator, logContext);
      // The stream and its pipeline handler refer to each other, so the handler is set on the
      // stream only after both exist.
      nettyHttp2Stream.setAbstractStreamHandler(pipelineHandler);
      streamChannel.pipeline().addLast(pipelineHandler);
      trackedChannels.add(streamChannel);
    }
  }

  /**
   * Returns the same future on every call; callers can wait on it to learn that the peer's initial
   * settings arrived.
   */
  public CompletableFuture<Void> firstSettingsFrameReceived() {
    return firstSettingsFrameReceived;
  }
}
