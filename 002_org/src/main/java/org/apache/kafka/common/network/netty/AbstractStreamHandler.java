/*
 * Inbound handler base that routes a stream channel's lifecycle events (writability changes,
 * exceptions, deactivation) to a stream handler callback, while subclasses implement the
 * per-message read. The handler may be attached after construction through the protected setter.
 * Until it is, writability changes and exceptions close the channel, and deactivation is passed on
 * without a callback.
 */
package org.apache.kafka.common.network.netty;

import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import org.slf4j.Logger;

import org.apache.kafka.common.utils.LogContext;

public abstract class AbstractStreamHandler<T> extends SimpleChannelInboundHandler<T> {

    private final NettyStream stream;
    /**
     * Not final: stays null until a subclass attaches one through streamHandler(handler).
     */
    private NettyStream.StreamHandler handler;
    final Logger log;

    public AbstractStreamHandler(final NettyStream stream, final NettyStream.StreamHandler handler,
                                 final LogContext logContext) {
        this.stream = stream;
        this.handler = handler;
        log = logContext.logger(AbstractStreamHandler.class);
    }

    public NettyStream.StreamHandler streamHandler() {
        return handler;
    }

    protected void streamHandler(final NettyStream.StreamHandler handler) {
        this.handler = handler;
    }

    @Override
    public void channelWritabilityChanged(ChannelHandlerContext ctx) throws Exception {
        if (handler == null) {
            log.error("Stream handler is not initialized, cannot handle writability change, closing channel");
            ctx.channel().close();
            return;
        }
        // Writable again means the outbound buffer has drained, so the handler is told it may
        // send; a failure in that callback goes to handleException instead of up the pipeline.
        if (ctx.channel().isWritable()) {
            try {
                handler.handleReadyForSend();
            } catch (final Throwable t) {
                log.error("Failed to handle writable event", t);
                handler.handleException(t);
            }
        } else {
            // Not writable: flush the stream so queued writes reach the socket and writability can
            // return.
            stream.flush();
        }
        super.channelWritabilityChanged(ctx);
    }

    @Override
    public void exceptionCaught(final ChannelHandlerContext ctx, final Throwable cause) {
        // The exception is consumed here and is not forwarded to later handlers in the pipeline.
        if (handler != null) {
            handler.handleException(cause);
        } else {
            log.error("Stream handler is not initialized, cannot handle exception, closing channel", cause);
            ctx.channel().close();
        }
    }

    @Override
    public void channelInactive(final ChannelHandlerContext ctx) throws Exception {
        if (handler != null) {
            handler.handleClose();
        }
        super.channelInactive(ctx);
    }
}
