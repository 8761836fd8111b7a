/*
 * Calls a task repeatedly, sleeping a fixed delay before each call, until the last status is not
 * retriable or the attempt limit is reached. Each attempt's status is appended to a ring buffer
 * supplied by the caller, and the last attempt's result is returned. retry sets the limit, then
 * loops through run, afterTry and shouldTry in that order.
 */
package org.apache.kafka.connect.mirror.utils;

import java.util.Optional;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.tuple.ImmutablePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Retrier<T> {
    private static final Logger log = LoggerFactory.getLogger(Retrier.class);
    private final Callable<T> callable;
    private final RingBuffer<RetryStatus> statusList;
    private final String label;
    private final long delayMs;
    private int maxTries = 1;
    /**
     * Not reset between calls, so a second retry on the same instance keeps counting from the
     * earlier total.
     */
    private int attempt = 0;

    private Retrier(Callable<T> callable, RingBuffer<RetryStatus> statusList, String taskName, long delayMs) {
        this.callable = callable;
        this.statusList = statusList;
        this.label = "[" + taskName + "]";
        this.delayMs = delayMs;
    }

    public static <R> Retrier<R> of(Callable<R> callable, RingBuffer<RetryStatus> statusList, String what, long delayMs) {
        return new Retrier<>(callable, statusList, what, delayMs);
    }

    public Optional<T> retry(int maxTries) {
        this.maxTries = maxTries;
        ImmutablePair<RetryStatus, T> lastAttemptedRun;
        do {
            lastAttemptedRun = run();
            // Must run before shouldTry so the count includes this attempt; with maxTries 3, the
            // third attempt makes attempt 3, and 3 < 3 stops the loop.
            afterTry(lastAttemptedRun.getKey());
        } while (shouldTry(lastAttemptedRun.getKey()));
        if (lastAttemptedRun.getKey().isSuccess())
            log.info("{} is successful, result: {}", label, lastAttemptedRun.getValue());
        else
            log.error("{} failed with {} after {} attempt", label, lastAttemptedRun.getKey(), attempt);
        // Empty when the final attempt failed or was interrupted, and also when the task itself
        // returned null.
        return Optional.ofNullable(lastAttemptedRun.getValue());
    }

    private ImmutablePair<RetryStatus, T> run() {
        T result = null;
        RetryStatus status;
        log.info("{} trying for the {}. time", label, attempt);
        try {
            // The delay comes before every call, including the first.
            Thread.sleep(delayMs);
            result = callable.call();
            status = RetryStatus.STARTED;
            log.info("{} started successfully: ", label);
        } catch (InterruptedException e) {
            // Restores the interrupt flag so callers still see the interruption.
            Thread.currentThread().interrupt();
            status = RetryStatus.INTERRUPTED;
            log.info("{} giving up, interrupted", label);
        } catch (Exception e) {
            log.error("Exception thrown in {}. try.", attempt, e);
            status = RetryStatus.FAILED;
            log.info("{} exception caught, can retry", label);
        }
        return ImmutablePair.of(status, result);
    }

    // a maxTries of -1 means no limit on the number of attempts
    private boolean shouldTry(RetryStatus lastStatus) {
        // Because retry uses a do-while loop, at least one attempt runs even when maxTries is 0.
        return (maxTries == -1 || attempt < maxTries) && lastStatus.isRetriable();
    }

    private void afterTry(RetryStatus lastStatus) {
        attempt++;
        statusList.add(lastStatus);
    }
}
