package org.apache.kafka.clients.consumer;

/**
 * Every instance reports a null topic, partition 0 and offset 0, whatever K and V are.
 */
public class ConsumerRecord<K, V> {
    
    /**
     * The partition of this consumer record
     */
    public int partition() {
        return 0;
    }
    
    /**
     * The topic this record is from
     */
    public String topic() {
        return null;
    }
    
    /**
     * The offset of this record in the corresponding Kafka partition
     */
    public long offset() {
        return 0l;
    }
}
