/*
 * Implements Kafka's Selectable over HTTP/2 streams: each connection id maps to one StreamChannel,
 * whose Netty stream NettyClient creates asynchronously. Callbacks from Netty do not change the
 * selector's maps and lists directly. They queue Runnables on pollTasks, and poll drains and runs
 * those on the caller's thread, filling connected, disconnected, completedSends and
 * completedReceives for that round. Those four collections are cleared at the start of every poll,
 * so callers read them between polls. Sends go one at a time per connection, and received bytes
 * are assembled into complete receives. The mute operations do nothing.
 */
package org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.channel.EventLoopGroup;
import io.netty.handler.codec.http2.DefaultHttp2Headers;
import io.netty.handler.codec.http2.Http2Headers;
import io.netty.handler.ssl.SslContext;
import org.slf4j.Logger;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.kafka.common.network.ChannelState;
import org.apache.kafka.common.network.NetworkReceive;
import org.apache.kafka.common.network.NetworkSend;
import org.apache.kafka.common.network.Selectable;
import org.apache.kafka.common.utils.LogContext;

/**
 * HTTP/2 specific version of Selector. Selector is an abstraction of a network connection
 * that takes send requests and receive responses.
 */
public class NettyHttp2Selector implements Selectable, AutoCloseable {

  /**
   * Queued by wakeup only to unblock a waiting poll; running it does nothing.
   */
  private static final Runnable NOOP = () -> {
  };

  private final LogContext logContext;
  private final Logger log;
  private final NettyClient nettyClient;
  /**
   * An id stays here from connect until close(id), a failed creation or a close callback removes
   * it. Stream callbacks change it only through tasks run by poll.
   */
  private final Map<String, StreamChannel> streams = new HashMap<>();
  /**
   * Unbounded queue that carries work from event-loop threads to the thread calling poll.
   */
  private final BlockingQueue<Runnable> pollTasks = new LinkedBlockingQueue<>();
  private final List<String> connected = new ArrayList<>();
  private final Map<String, ChannelState> disconnected = new HashMap<>();
  private final List<NetworkSend> completedSends = new ArrayList<>();
  private final List<NetworkReceive> completedReceives = new ArrayList<>();

  public NettyHttp2Selector(
      EventLoopGroup eventLoopGroup,
      SslContext sslContext,
      LogContext logContext,
      boolean flowControlEnabled) {
    this.logContext = logContext;
    this.log = logContext.logger(NettyHttp2Selector.class);
    this.nettyClient = new NettyClient(sslContext, eventLoopGroup, logContext, flowControlEnabled);
  }

  public NettyHttp2Selector(
      EventLoopGroup eventLoopGroup,
      SslContext sslContext,
      LogContext logContext) {
    this(eventLoopGroup, sslContext, logContext, true);
  }

  @Override
  public void connect(String id, InetSocketAddress address,
      int sendBufferSize, int receiveBufferSize) {
    // A duplicate id is rejected even while the earlier stream is still being created.
    if (streams.containsKey(id)) {
      throw new IllegalStateException("There is already a connection for id " + id);
    }

    StreamChannel streamChannel = new StreamChannel(id, logContext);
    streams.put(id, streamChannel);
    // The USE_DEFAULT_BUFFER_SIZE sentinel is passed to the client as null rather than as a size.
    CompletableFuture<NettyStream> streamFuture =
        nettyClient.createStream(address,
            sendBufferSize == USE_DEFAULT_BUFFER_SIZE ? null : sendBufferSize,
            receiveBufferSize == USE_DEFAULT_BUFFER_SIZE ? null : receiveBufferSize, streamChannel,
            streamCreationHeaders());
    // Completion is handled on the poll thread in one of three ways. A failure removes the entry
    // only if it is still this StreamChannel and reports NOT_CONNECTED. A success while this
    // StreamChannel is still registered attaches the stream and reports the id as connected. A
    // success after the id was closed or reused closes the new stream.
    streamFuture.whenComplete((stream, t) -> scheduleOnPollThread(() -> {
      if (t != null) {
        log.error("Unable to create connection to endpoint {} for connection id {}", address, id, t);
        // The two-argument remove leaves a newer StreamChannel registered under the same id
        // untouched.
        if (streams.remove(id, streamChannel)) {
          disconnected.put(id, ChannelState.NOT_CONNECTED);
        }
      } else if (streams.get(id) == streamChannel) {
        streamChannel.stream(stream);
        connected.add(id);
      } else {
        // connection has been closed, close stream as well
        stream.closeStream();
      }
    }));
  }

  /**
   * Empty by default; a subclass can override this to add headers sent when each stream opens.
   */
  protected Http2Headers streamCreationHeaders() {
    return new DefaultHttp2Headers();
  }

  @Override
  public void close() {
    // Clears the map without closing each stream one by one. The client shutdown is asynchronous
    // and close does not wait for it.
    streams.clear();
    nettyClient
        .shutdown()
        .whenComplete(
            (ignore, throwable) -> {
              if (throwable == null) {
                log.info("Successfully closed http client.");
              } else {
                log.error("Failed to close http client.", throwable);
              }
            });
  }

  @Override
  public void close(String id) {
    // An unknown or already removed id is a no-op. A stream still being created has no NettyStream
    // yet; once the entry is gone, its pending completion in connect closes the stream when it
    // arrives.
    StreamChannel streamChannel = streams.remove(id);

    if (streamChannel != null && streamChannel.stream() != null) {
      streamChannel.stream().closeStream()
          .addListener(listener -> {
            if (listener.isSuccess()) {
              log.info("Successfully closed stream with id {}", id);
            } else {
              log.error("Failed to close stream with id {}", id, listener.cause());
            }
          });
    }
  }

  @Override
  public void send(NetworkSend send) {
    String connectionId = send.destinationId();
    // Throws NullPointerException for an unknown id and IllegalStateException while the stream is
    // not yet attached.
    streams.get(connectionId).checkInitialized().startSend(send);
  }

  @Override
  public void poll(long timeout) {
    // Results from the previous poll are dropped here, so callers must read them before polling
    // again.
    completedSends.clear();
    completedReceives.clear();
    connected.clear();
    disconnected.clear();

    List<Runnable> tasks = new ArrayList<>();
    // Runs only the tasks queued at this moment; tasks added while these run wait for the timed
    // wait below or the next poll.
    pollTasks.drainTo(tasks);
    tasks.forEach(Runnable::run);

    // if nothing currently available, wait for some time for something
    // to become available. Thus, we don't busy spin.
    if (completedSends.isEmpty()
            && completedReceives.isEmpty()
            && connected.isEmpty()
            && disconnected.isEmpty()) {
      // Waits only when this round produced nothing, and runs at most one task. A wakeup's NOOP
      // ends the wait early, and so does an interrupt.
      try {
        Runnable op = pollTasks.poll(timeout, TimeUnit.MILLISECONDS);
        if (op != null) {
          op.run();
        }
      } catch (InterruptedException e) {
        // ignore
      }
    }
  }

  @Override
  public void wakeup() {
    pollTasks.add(NOOP);
  }

  @Override
  public List<NetworkSend> completedSends() {
    return completedSends;
  }

  @Override
  public Collection<NetworkReceive> completedReceives() {
    return completedReceives;
  }

  @Override
  public Map<String, ChannelState> disconnected() {
    return disconnected;
  }

  @Override
  public List<String> connected() {
    return connected;
  }

  @Override
  public void mute(String id) {

  }

  @Override
  public void unmute(String id) {

  }

  @Override
  public void muteAll() {

  }

  @Override
  public void unmuteAll() {

  }

  @Override
  public boolean isChannelReady(String id) {
    // True as soon as connect registers the id, even before the stream exists.
    return streams.containsKey(id);
  }

  private void scheduleOnPollThread(Runnable op) {
    pollTasks.add(op);
  }

  Map<String, StreamChannel> streams() {
    return streams;
  }

  BlockingQueue<Runnable> pollTasks() {
    return pollTasks;
  }

  /**
   * Per-connection bridge between the selector and one Netty stream. pendingSend and
   * pendingReceive track one in-progress send and one partly read receive. Its callbacks pass
   * every result to the poll thread through scheduleOnPollThread.
   */
  class StreamChannel implements NettyStream.StreamHandler {

    private final Logger log;
    private final String connectionId;

    private NettyStream nettyStream;
    private NetworkSend pendingSend;
    private ByteBufReceive pendingReceive;

    public StreamChannel(String id, LogContext logContext) {
      this.connectionId = id;
      this.log = logContext.logger(StreamChannel.class);
    }

    public void startSend(NetworkSend send) {
      // The body runs on the stream's event loop, so pendingSend is set on the same thread that
      // handleReadyForSend uses.
      nettyStream.runOnEventLoop(() -> {
        // A second send before the first completes is logged and dropped, not queued or thrown to
        // the caller.
        if (pendingSend != null) {
          String errMsg = "Attempt to begin a send operation with "
              + "prior send operation still in progress for connection " + connectionId;
          log.error(errMsg, new IllegalStateException(errMsg));
          return;
        }

        pendingSend = send;
        // If the stream is not ready yet, the send waits here until the stream calls
        // handleReadyForSend.
        if (nettyStream.isReadyForSending()) {
          handleReadyForSend();
        }
      }, true);
    }

    @Override
    public void handleReadyForSend() {
      if (pendingSend == null) {
        return;
      }

      try {
        // writeTo may write only part of the send. It then stays pending and continues on the next
        // ready callback until completed() is true.
        pendingSend.writeTo(nettyStream.transferableChannel());
        if (pendingSend.completed()) {
          NetworkSend completedSend = pendingSend;
          pendingSend = null;
          scheduleOnPollThread(() -> completedSends.add(completedSend));
        }
      } catch (IOException e) {
        // Writing failed, close the connection
        scheduleOnPollThread(() -> {
          NettyHttp2Selector.this.close(connectionId);
          disconnected.put(connectionId, ChannelState.FAILED_SEND);
        });
        pendingSend = null;
      }
    }

    @Override
    public void handleData(ByteBuf data) {
      // multiple readable data may be available, read them all
      while (data.isReadable()) {
        // instantiate the receive object
        if (pendingReceive == null) {
          // One receive object spans as many data chunks as a single response needs.
          pendingReceive = new ByteBufReceive(data.alloc(), Integer.MAX_VALUE);
        }

        // read as much of the response as is available
        pendingReceive.readFrom(data);

        // if we are done with reading the response, record the
        // completed receive
        if (pendingReceive.complete()) {
          // Example: if data holds one full response plus half of the next, the first pass records
          // a completed receive. The second pass starts a new pendingReceive, which stays
          // incomplete until more data arrives.
          ReadableByteBuf payload = pendingReceive.payload();
          final NetworkReceive completedReceive =
              new NetworkReceive(connectionId, payload.nioBuffer());
          payload.close();
          pendingReceive.close();
          pendingReceive = null;
          scheduleOnPollThread(() -> completedReceives.add(completedReceive));
        }
      }
      // Asks the stream for more data only after this chunk has been read completely.
      nettyStream.receiveMore();
    }

    @Override
    public void handleException(Throwable t) {
      scheduleOnPollThread(() -> {
        // Ignored once the id is gone, so a connection already closed or reported is not reported
        // again.
        if (!streams.containsKey(connectionId)) {
          // stream has already been disconnected
          return;
        }
        log.error("Closing channel {}, error: {}", connectionId, t.getMessage(), t);
        NettyHttp2Selector.this.close(connectionId);
        disconnected.put(connectionId, ChannelState.LOCAL_CLOSE);
      });
    }

    @Override
    public void handleClose() {
      scheduleOnPollThread(() -> {
        if (!streams.containsKey(connectionId)) {
          // stream has already been disconnected
          return;
        }
        // A close is reported as LOCAL_CLOSE whether the caller or the peer ended the stream, as
        // long as the id was still registered.
        if (streams.remove(connectionId) != null) {
          // May connection have been closed due to IO errors,
          // to be safe, always mark the channel as
          // disconnected when closed.
          disconnected.put(connectionId, ChannelState.LOCAL_CLOSE);
        }
      });
    }

    public NettyStream stream() {
      return nettyStream;
    }

    ByteBufReceive pendingReceive() {
      return pendingReceive;
    }

    NetworkSend pendingSend() {
      return pendingSend;
    }

    public void stream(NettyStream nettyStream) {
      this.nettyStream = nettyStream;
    }

    /**
     * Guards send against a stream whose asynchronous creation has not finished yet.
     */
    public StreamChannel checkInitialized() {
      if (nettyStream == null) {
        throw new IllegalStateException("Stream is not yet initialized.");
      }
      return this;
    }
  }

}
