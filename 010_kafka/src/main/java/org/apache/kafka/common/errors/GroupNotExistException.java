/*
 * Group error with a message and an optional cause; it extends ApiException rather than
 * RetriableException, unlike GroupAliveException.
 */
package org.apache.kafka.common.errors;

public class GroupNotExistException extends ApiException {

    private static final long serialVersionUID = 1L;

    public GroupNotExistException(String message) {
        super(message);
    }

    public GroupNotExistException(String message, Throwable cause) {
        super(message, cause);
    }

}
