/*
 * Holds a non-null channel group for subclasses of a Netty channel initializer, so the channels
 * they set up can be tracked and later acted on together.
 */
package org.apache.kafka.common.network.netty;

import io.netty.channel.Channel;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.group.ChannelGroup;

public abstract class AbstractConnectionInitializer<T extends Channel> extends ChannelInitializer<T> {

    protected final ChannelGroup trackedChannels;

    public AbstractConnectionInitializer(ChannelGroup trackedChannels) {
        // Null is rejected up front so subclasses can use the group without checking it.
        if (trackedChannels == null) {
            throw new IllegalArgumentException("Channel group to track created channels cannot be null.");
        }
        this.trackedChannels = trackedChannels;
    }

    public ChannelGroup trackedChannels() {
        return trackedChannels;
    }
}
