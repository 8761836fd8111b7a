package org.apache.kafka.connect.mirror.utils;

/**
 * Outcome of one try of a Retrier: only STARTED counts as success, only FAILED may be tried again.
 */
public enum RetryStatus {
    STARTED,
    FAILED,
    INTERRUPTED;

    public boolean isSuccess() {
        return this == STARTED;
    }

    public boolean isRetriable() {
        return this == FAILED;
    }
}
