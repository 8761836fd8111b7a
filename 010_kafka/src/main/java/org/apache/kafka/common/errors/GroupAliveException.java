/*
 * Retriable error about a group, built from a message alone or from a message with a chained
 * cause.
 */
package org.apache.kafka.common.errors;

public class GroupAliveException extends RetriableException {

    private static final long serialVersionUID = 1L;

    public GroupAliveException(String message) {
        super(message);
    }

    public GroupAliveException(String message, Throwable cause) {
        super(message, cause);
    }
}
