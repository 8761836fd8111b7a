/*
 * API error, not retriable, with a message and an optional cause passed straight to ApiException.
 */
package org.apache.kafka.common.errors;

public class LogFileFullException extends ApiException {

    private static final long serialVersionUID = 1L;
    public LogFileFullException(String message) {
        super(message);
    }

    public LogFileFullException(String message, Throwable cause) {
        super(message, cause);
    }

}
