/*
 * Defines a KafkaException subtype whose only data is a caller-supplied message.
 */
package org.apache.kafka.common.network;

import org.apache.kafka.common.KafkaException;

public class InvalidTransportLayerException extends KafkaException
{
    /**
     * The only constructor; it takes no cause and passes just the message up.
     */
    public InvalidTransportLayerException(String message)
    {
        super(message);
    }
}
