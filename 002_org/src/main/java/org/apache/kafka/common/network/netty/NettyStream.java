package org.apache.kafka.common.network.netty;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.util.concurrent.Future;

import java.net.SocketAddress;
import java.util.Optional;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLSession;

import org.apache.kafka.common.network.TransferableChannel;

/**
 * One stream of a Netty connection. Incoming events are delivered to the StreamHandler set through
 * setStreamHandler.
 */
public interface NettyStream {
    enum Priority {
        NORMAL, HIGH
    }

    interface StreamHandler {
        /**
         * Handle data received from the stream. This method is called when data is received from the stream.
         * Data can be handled asynchronously using reference counting. Refer to {@link ByteBuf#retain()} for more details.
         * @param data the data to handle
         */
        void handleData(ByteBuf data);

        /**
         * Handle ready for send. This method is called when the stream is ready for sending more data.
         */
        void handleReadyForSend();

        /**
         * Handle exception. This method is called when an exception occurs.
         * @param e the exception
         */
        void handleException(Throwable e);

        /**
         * Handle close. This method is called when the stream is closed.
         */
        void handleClose();
    }

    /**
     * Abstract even though it has no abstract methods, so subclasses override only the callbacks
     * they care about and ignore the rest.
     */
    public abstract class NoOpStreamHandler implements StreamHandler {
        @Override
        public void handleData(ByteBuf data) {
            // Do nothing
        }

        @Override
        public void handleReadyForSend() {
            // Do nothing
        }

        @Override
        public void handleException(Throwable e) {
            // Do nothing
        }

        @Override
        public void handleClose() {
            // Do nothing
        }
    }

    /**
     * @return the stream ID
     */
    String streamId();

    /**
     * @return the remote address
     */
    SocketAddress remoteAddress();

    /**
     * @return the local address
     */
    SocketAddress localAddress();

    /**
     * Send data over the stream.
     * @param buf the data to send
     * @param mustBeLast whether this is the last buffer to send
     * @return the future that will be completed when the send is complete
     */
    Future<Void> send(ByteBuf buf, boolean mustBeLast);

    /**
     * Flush the stream.
     */
    void flush();

    /**
     * Receive more data from the stream.
     * Use only if manual flow control is enabled.
     */
    void receiveMore();

    /**
     * @return whether the stream is ready for sending more data
     */
    boolean isReadyForSending();

    /**
     * Close the stream.
     * @return the future that will be completed when the stream is closed.
     */
    Future<Void> closeStream();

    /**
     * @return whether the stream is open
     */
    boolean isOpen();

    ByteBufAllocator alloc();

    /**
     * @return the stream priority
     */
    Priority priority();

    /**
     * Sets the stream priority.
     * @param priority the priority to set
     */
    void setPriority(Priority priority);

    /**
     * Runs a task on the stream event loop.
     * @param runnable the task to run
     * @param flush whether to flush the stream
     */
    void runOnEventLoop(Runnable runnable, boolean flush);

    /**
     * @return whether the current thread is in the stream event loop
     */
    boolean inEventLoop();

    /**
     * Runs the command on this stream's event loop after the delay, not on the calling thread.
     */
    ScheduledFuture<?> scheduleWithDelayOnEventLoop(Runnable command, long delay, TimeUnit unit);

    TransferableChannel transferableChannel();

    /**
     * Empty unless an implementation overrides it, for example when the stream has no TLS session.
     */
    default Optional<SSLSession> sslSession() {
        return Optional.empty();
    }

    void setStreamHandler(StreamHandler streamHandler);

    StreamHandler getStreamHandler();
}
