/*
 * Wraps one parent channel and opens HTTP/2 child streams on it through a stream-channel bootstrap
 * built once in the constructor. The public createStream first opens a child stream and wires it
 * to the caller's handler and the shared channel group. It then sends the given headers, and its
 * promise completes only after both steps succeed. Results and failures are delivered through
 * promises made on the parent channel's event loop. close shuts the parent channel and logs the
 * outcome.
 */
package org.apache.kafka.common.network.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.group.ChannelGroup;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.codec.http2.Http2StreamChannel;
import io.netty.handler.codec.http2.Http2StreamChannelBootstrap;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.Promise;
import org.slf4j.Logger;

import org.apache.kafka.common.utils.LogContext;

/**
 * This class represents an HTTP/2 connection.
 * It is a wrapper around a channel connection, and it is used to create new HTTP/2 streams.
 */
public class NettyHttp2Connection {

  private final Logger log;
  private final LogContext logContext;

  private final Channel channel;
  private final ChannelGroup allChannels;
  private final Http2StreamChannelBootstrap streamChannelBootstrap;
  private final boolean flowControlEnabled;

  public NettyHttp2Connection(
      Channel channel,
      ChannelGroup allChannels,
      LogContext logContext,
      boolean flowControlEnabled) {
    this.channel = channel;
    this.streamChannelBootstrap = new Http2StreamChannelBootstrap(channel);
    this.allChannels = allChannels;
    this.log = logContext.logger(NettyHttp2Connection.class);
    this.logContext = logContext;
    this.flowControlEnabled = flowControlEnabled;
  }

  public Future<NettyHttp2Stream> createStream(
      Http2Headers http2Headers,
      NettyStream.StreamHandler handler) {
    // The returned promise fails with the cause of whichever step fails first, opening the stream
    // or writing the headers. It succeeds only once the header write has completed.
    Promise<NettyHttp2Stream> future = channel.eventLoop().newPromise();
    final Future<NettyHttp2Stream> streamPromise = createStream(handler);
    streamPromise.addListener(Utils.exceptionSafe(future, listener -> {
      if (listener.isSuccess()) {
        NettyHttp2Stream stream = streamPromise.get();
        stream.sendHeaders(http2Headers).addListener(headerFuture -> {
          if (headerFuture.isSuccess()) {
            future.setSuccess(stream);
          } else {
            future.setFailure(headerFuture.cause());
          }
        });
      } else {
        future.setFailure(listener.cause());
      }
    }));
    return future;
  }

  /**
   * Opens a child stream channel and adds it to allChannels so group-wide operations reach it. It
   * installs the stream handler at the pipeline tail and relays the channel's close to
   * handler.handleClose.
   */
  private Future<NettyHttp2Stream> createStream(NettyStream.StreamHandler handler) {
    Promise<NettyHttp2Stream> streamPromise = channel.eventLoop().newPromise();
    final Future<Http2StreamChannel> channelFuture = streamChannelBootstrap.open();
    channelFuture.addListener(Utils.exceptionSafe(streamPromise, future -> {
      if (future.isSuccess()) {
        Http2StreamChannel streamChannel = channelFuture.get();
        allChannels.add(streamChannel);
        NettyHttp2Stream nettyHttp2Stream =
            new NettyHttp2Stream(streamChannel, logContext, flowControlEnabled);
        streamChannel.pipeline().addLast(
            new NettyHttp2Stream.NettyHttp2StreamHandler(nettyHttp2Stream, handler, logContext));
        // Fires whenever the child stream channel closes, whether it was closed locally or by the
        // peer.
        streamChannel.closeFuture().addListener(ignored -> handler.handleClose());
        streamPromise.setSuccess(nettyHttp2Stream);
      } else {
        log.error("Failed to create HTTP/2 stream", future.cause());
        streamPromise.setFailure(future.cause());
      }
    }));
    return streamPromise;
  }

  public Channel channel() {
    return channel;
  }

  public Future<Void> close() {
    log.debug("Closing channel {}", channel);
    // The close future itself is returned so callers can wait on it; the listener only logs the
    // result.
    ChannelFuture closeFuture = channel.close();
    closeFuture.addListener(future -> {
      if (future.isSuccess()) {
        log.debug("Connection channel closed successfully {}", channel);
      } else {
        log.error("Failed to close connection channel {}", channel, future.cause());
      }
    });
    return closeFuture;
  }

  @Override
  public String toString() {
    return "NettyHttp2Connection {" +
        "channel = " + channel +
        '}';
  }

}
