/*
 * Supplies Netty HTTP/2 selectors that all share one process-wide event loop group. The group is
 * either injected once through eventLoopGroup(...) or, on the first newSelectable call without
 * one, taken from a lazily built default sized by numThreads. Every later selector reuses
 * whichever group won.
 */
package org.apache.kafka.clients;

import io.netty.channel.EventLoopGroup;

import java.util.concurrent.atomic.AtomicReference;

import org.apache.kafka.common.metrics.Metrics;
import org.apache.kafka.common.network.Selectable;
import org.apache.kafka.common.network.netty.NettyHttp2Selector;
import org.apache.kafka.common.network.netty.Utils;
import org.apache.kafka.common.utils.LogContext;

public class NettyHttp2SelectablePlugin implements SelectablePlugin {
    private static volatile int numThreads = 2;
    private static final AtomicReference<EventLoopGroup> eventLoopGroup = new AtomicReference<>();

    private static class EventLoopGroupHolder {
        /**
         * The holder idiom builds this group on the first access of this nested class, so
         * numThreads is read then, and later changes do not resize it.
         */
        static final EventLoopGroup eventLoopGroup =
                Utils.createEventLoopGroup(numThreads, "selector");
    }

    public static void numThreads(int numThreads) {
        NettyHttp2SelectablePlugin.numThreads = numThreads;
    }

    public static void eventLoopGroup(EventLoopGroup eventLoopGroup) {
        // Only the first injection succeeds. A second call throws, and so does a call made after
        // newSelectable has already installed the default group.
        if (!NettyHttp2SelectablePlugin.eventLoopGroup.compareAndSet(null, eventLoopGroup)) {
            throw new IllegalStateException("Event loop to use for Selector is already set.");
        }
    }

    @Override
    public Selectable newSelectable(Metrics metrics, String metricGrpPrefix, LogContext logContext) {
        if (eventLoopGroup.get() == null) {
            // compareAndSet keeps a group injected concurrently by another thread instead of
            // overwriting it.
            eventLoopGroup.compareAndSet(null, EventLoopGroupHolder.eventLoopGroup);
        }
        return new NettyHttp2Selector(this.eventLoopGroup.get(), null, logContext);
    }
}
