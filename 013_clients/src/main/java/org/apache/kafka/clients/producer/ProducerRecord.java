package org.apache.kafka.clients.producer;

/**
 * A key/value pair to be sent to Kafka.
 */
public class ProducerRecord {
    
    /**
     * The topic this record is being sent to
     */
    public String topic() {
        return null;
    }
    
    /**
     * The key (or null if no key is specified)
     */
    public byte[] key() {
        // Key and value always return null, so code reading either byte array must accept null.
        return null;
    }
    
    /**
     * @return The value
     */
    public byte[] value() {
        return null;
    }
    
    /**
     * The partition to which the record will be sent
     */
    public int partition() {
        return 0;
    }
}
