// Stand-in for EventLoopThreadFactory of a kafka-clients fork (not in Apache kafka-clients): names the
// threads of netty event loops prefix0, prefix1, ...
package org.apache.kafka.common.network;

import java.util.concurrent.ThreadFactory;

import org.apache.kafka.common.utils.ThreadUtils;

public final class EventLoopThreadFactory {

    private EventLoopThreadFactory() {
    }

    public static ThreadFactory create(String prefix) {
        return ThreadUtils.createThreadFactory(prefix + "%d", false);
    }
}
