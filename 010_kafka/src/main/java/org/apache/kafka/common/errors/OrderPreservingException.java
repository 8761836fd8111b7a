/*
 * Retriable error for a send that fails because an earlier record's send had already failed.
 */
package org.apache.kafka.common.errors;

public class OrderPreservingException extends RetriableException {
    private final static long serialVersionUID = 1;
    /**
     * Puts the topic in brackets at the front, e.g. build("orders") gives a message starting
     * "[orders] Produce failed".
     */
    public static OrderPreservingException build(String topic) {
        return new OrderPreservingException(String.format("[%s] Produce failed because a earlier record send failed. This may happen if an error occurred on sending and \"produce.order.guarantee\" is true.", topic));
    }

    public OrderPreservingException(
            String message) {
        super(message);
    }
}
