/*
 * API error whose message can name the partitions at fault: the single-partition and set
 * constructors both lead to the two-argument one, which appends the set's text to the protocol's
 * INVALID_TOPIC_OR_PARTITION message. The set itself is not kept.
 */
package org.apache.kafka.common.errors;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.protocol.Errors;

public class InvalidTopicOrPartitionException extends ApiException {

    private static final long serialVersionUID = 1L;

    public InvalidTopicOrPartitionException() {
    }

    public InvalidTopicOrPartitionException(String message) {
        super(message);
    }

    /**
     * Wraps the one partition in a set, so its message has the same form as a set-based one.
     */
    public InvalidTopicOrPartitionException(TopicPartition invalidTopicOrPartition) {
        this(new HashSet<>(
                Arrays.asList(invalidTopicOrPartition)));
    }

    public InvalidTopicOrPartitionException(
            Set<TopicPartition> invalidTopicOrPartition) {
        this(invalidTopicOrPartition, null);
    }

    public InvalidTopicOrPartitionException(
            Set<TopicPartition> invalidTopicOrPartition, Throwable throwable) {
        // A null set throws NullPointerException here; an empty set still gives the base message
        // followed by [].
        super(Errors.INVALID_TOPIC_OR_PARTITION.message() +
                (invalidTopicOrPartition.toString()), throwable);
    }

}
