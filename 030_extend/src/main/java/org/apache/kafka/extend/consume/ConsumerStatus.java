/*
 * Two constants, WORKING and INITING, with no attached behaviour.
 */
package org.apache.kafka.extend.consume;

public enum ConsumerStatus {
    WORKING,
    INITING;

    private ConsumerStatus() {
    }
}
