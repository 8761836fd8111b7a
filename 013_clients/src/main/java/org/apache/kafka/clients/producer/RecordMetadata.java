package org.apache.kafka.clients.producer;

/**
 * Every instance reports offset 0, partition 0 and a null topic.
 */
public class RecordMetadata {
    
    /**
     * The offset of the record in the topic/partition.
     */
    public long offset() {
        return 0l;
    }
    
    /**
     * The topic the record was appended to
     */
    public String topic() {
        return null;
    }
    
    /**
     * The partition the record was sent to
     */
    public int partition() {
        return 0;
    }
}
