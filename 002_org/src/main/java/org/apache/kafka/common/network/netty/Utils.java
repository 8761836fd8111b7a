package org.apache.kafka.common.network.netty;

import io.netty.channel.Channel;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.ServerChannel;
import io.netty.channel.epoll.Epoll;
import io.netty.channel.epoll.EpollDomainSocketChannel;
import io.netty.channel.epoll.EpollEventLoopGroup;
import io.netty.channel.epoll.EpollServerDomainSocketChannel;
import io.netty.channel.epoll.EpollServerSocketChannel;
import io.netty.channel.epoll.EpollSocketChannel;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.nio.NioDomainSocketChannel;
import io.netty.channel.socket.nio.NioServerDomainSocketChannel;
import io.netty.channel.socket.nio.NioServerSocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.http2.Http2Settings;
import io.netty.handler.ssl.SslHandler;
import io.netty.util.concurrent.Future;
import io.netty.util.concurrent.GenericFutureListener;
import io.netty.util.concurrent.Promise;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ThreadFactory;
import java.util.function.BiConsumer;

import javax.net.ssl.SSLSession;

import org.apache.kafka.common.utils.ThreadUtils;

public class Utils {
  private static final Logger LOGGER = LoggerFactory.getLogger(Utils.class);
  private Utils() {
  }

  /**
   * Create an appropriate {@link EventLoopGroup} based on the availability of native transports.
   * Uses the provided {@code nrThreads} to configure the {@link EventLoopGroup} on how many threads
   * to be used. Uses a common {@link ThreadFactory} with a specific suffix.
   */
  public static EventLoopGroup createEventLoopGroup(int nrThreads, String threadNameSuffix) {
    // Example: suffix "foo" names the threads "http2-client-foo-worker-0",
    // "http2-client-foo-worker-1", and so on.
    final ThreadFactory threadFactory = ThreadUtils.createThreadFactory(
        "http2-client-" + threadNameSuffix + "-worker-%d", false);
    return createEventLoopGroup(nrThreads, threadFactory);
  }

  /**
   * Create an appropriate {@link EventLoopGroup} based on the availability of native transports.
   * Uses the provided {@code nThreads} to configure the {@link EventLoopGroup} on how many threads
   * to be used. Uses the provided {@link ThreadFactory} to name the threads.
   *
   * Falls back to NIO when Epoll is unavailable.
   */
  public static EventLoopGroup createEventLoopGroup(int nThreads, ThreadFactory threadFactory) {
    // Epoll is used only where the native transport loads. Otherwise this uses NIO, which runs
    // everywhere.
    if (Epoll.isAvailable()) {
      return new EpollEventLoopGroup(nThreads, threadFactory);
    }
    LOGGER.warn("Epoll is not available, falling back to NIO. This may result in degraded performance.");
    return new NioEventLoopGroup(nThreads, threadFactory);
  }

  /**
   * Returns the appropriate channel type based on the type of provided EventLoopGroup
   */
  public static Class<? extends Channel> channelTypeForEventLoop(EventLoopGroup group) {
    return channelTypeForEventLoop(group, false /* isUds */);
  }

  /**
   * Returns the appropriate server channel type based on the type of provided EventLoopGroup
   */
  public static Class<? extends ServerChannel> serverChannelTypeForEventLoop(EventLoopGroup group, boolean isUds) {
    // The channel class must match the group's transport. Only an EpollEventLoopGroup gets Epoll
    // channels; any other group gets the NIO classes, including groups made elsewhere.
    return (group instanceof EpollEventLoopGroup)
        ? isUds ? EpollServerDomainSocketChannel.class : EpollServerSocketChannel.class
        : isUds ? NioServerDomainSocketChannel.class : NioServerSocketChannel.class;
  }

  /**
   * Returns the appropriate channel type based on the type of provided EventLoopGroup
   */
  public static Class<? extends Channel> channelTypeForEventLoop(EventLoopGroup group, boolean isUds) {
    return (group instanceof EpollEventLoopGroup)
        ? isUds ? EpollDomainSocketChannel.class : EpollSocketChannel.class
        : isUds ? NioDomainSocketChannel.class : NioSocketChannel.class;
  }

  /**
   * A throw from the callback would otherwise be lost inside the completion stage. Here it fails
   * the given future instead. If that future is already complete, completeExceptionally changes
   * nothing.
   */
  public static <T, F> BiConsumer<? super T, ? super Throwable> exceptionSafe(
      CompletableFuture<F> future, final BiConsumer<? super T, ? super Throwable> action) {
    return (result, throwable) -> {
      try {
        action.accept(result, throwable);
      } catch (Throwable t) {
        future.completeExceptionally(t);
      }
    };
  }

  /**
   * Same rule for Netty listeners. An exception thrown by the listener is sent to the
   * CompletableFuture.
   */
  public static <T, F> GenericFutureListener<? extends Future<? super T>> exceptionSafe(
      CompletableFuture<F> future, GenericFutureListener<Future<? super T>> listener) {
    return (Future<? super T> sourceFuture) -> {
      try {
        listener.operationComplete(sourceFuture);
      } catch (Throwable t) {
        future.completeExceptionally(t);
      }
    };
  }

  /**
   * Promise.setFailure throws IllegalStateException if the promise is already done, so a listener
   * that throws after the promise has completed still raises an exception.
   */
  public static <T, F> GenericFutureListener<? extends Future<? super T>> exceptionSafe(
      Promise<F> promise, GenericFutureListener<Future<? super T>> listener) {
    return (Future<? super T> sourceFuture) -> {
      try {
        listener.operationComplete(sourceFuture);
      } catch (Throwable t) {
        promise.setFailure(t);
      }
    };
  }

  /**
   * Returns a non-null effective initial window size from the {@link Http2Settings}, choosing a default if necessary.
   */
  public static int getInitialWindowSize(Http2Settings http2Settings) {
    // The default of 150 * 1024 = 153600 bytes is used when the settings carry no initial window
    // size.
    return Optional.ofNullable(http2Settings.initialWindowSize())
        .orElse(150 * 1024);
  }

  /**
   * Returns a non-null effective maximum frame size from the {@link Http2Settings}, choosing a default if necessary.
   */
  public static int getMaxFrameSize(Http2Settings http2Settings) {
    // 16 * 1024 = 16384 bytes, the HTTP/2 initial value for SETTINGS_MAX_FRAME_SIZE, used when the
    // settings carry none.
    return Optional.ofNullable(http2Settings.maxFrameSize())
        .orElse(16 * 1024);
  }

  /**
   * Returns the {@link SSLSession} for the {@link Channel} if there is an {@link SslHandler} in the pipeline
   * @return the ssl session, if any
   */
  public static Optional<SSLSession> sslSession(Channel channel) {
    // Empty when the pipeline has no SslHandler, as on plaintext channels.
    final SslHandler sslHandler = channel.pipeline().get(SslHandler.class);
    if (sslHandler != null) {
      return Optional.ofNullable(sslHandler.engine().getSession());
    }
    return Optional.empty();
  }
}
