package org.apache.kafka.clients.consumer;

import java.util.Map;

import org.apache.kafka.common.TopicPartitionIndex;

/**
 * A callback interface that the user can implement to trigger custom actions when a commit request completes. The callback
 * may be executed in any thread calling {@link Consumer#poll(long) poll()}.
 */
public interface OffsetCommitByIndexCallback {
    /**
     * A callback method the user can implement to provide asynchronous handling of commit request completion.
     * This method will be called when the commit request sent to the server has been acknowledged.
     *
     * @param offsets A map of offsets by partition by index with associated metadata
     * @param exception The exception thrown during processing of the request, or null if the commit completed successfully
     */
    void onComplete(Map<TopicPartitionIndex, OffsetAndMetadata> offsets, Exception exception);
}
