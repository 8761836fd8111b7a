/*
 * Invalid-metadata error tied to a topic partition's index; its four constructors pass straight to
 * InvalidMetadataException, and it holds no state of its own.
 */
package org.apache.kafka.common.errors;

public class UnknownIndexForTopicPartitionException extends InvalidMetadataException {

    private static final long serialVersionUID = 1L;

    public UnknownIndexForTopicPartitionException() {
        super();
    }

    public UnknownIndexForTopicPartitionException(String message) {
        super(message);
    }

    public UnknownIndexForTopicPartitionException(Throwable throwable) {
        super(throwable);
    }

    public UnknownIndexForTopicPartitionException(String message, Throwable throwable) {
        super(message, throwable);
    }

}
