/*
 * Kafka error that carries only a message; no constructor takes a cause, so an underlying
 * exception cannot be chained.
 */
package org.apache.kafka.common.errors;

import org.apache.kafka.common.KafkaException;

public class CryptException extends KafkaException {

    private static final long serialVersionUID = 1L;

    public CryptException(String message) {
        super(message);
    }

}
