package org.apache.kafka.clients.producer;

/**
 * A key/value with index pair to be sent to Kafka. This consists of a topic name and index to which the record is being sent, an optional
 * partition number, and an optional key and value.
 */

public class ProducerRecordEx<K, V> extends ProducerRecord<K, V> {
    /**
     * Offset of the record; -1 when the record is addressed by index.
     */
    private Long offset;

    /**
     * Index within the topic to which the record is addressed; null when the record is addressed by offset.
     * It cannot contain the @ char.
     */
    private String index = null;

    /**
     * Offset-addressed record, so index stays null. A null offset is accepted and toString prints
     * it as "null", but offset() and equals unbox it and throw NullPointerException.
     */
    public ProducerRecordEx(String topic, Integer partition, K key, V value, Long offset) {
        super(topic, partition, key, value);
        this.offset = offset;
        this.index = null;
    }

    /**
     * Creates a record to be sent to a specified topic and partition by index
     *
     * @param topic     The topic the record will be appended to
     * @param partition The partition to which the record should be sent
     * @param key       The key that will be included in the record
     * @param value     The record contents
     * @param index   The index served by the @topic to which the record should be sent.
     */
    public ProducerRecordEx(String topic, Integer partition, K key, V value, String index) {
        super(topic, partition, key, value);
        // Checked after super because the superclass constructor call must come first. Only null
        // and any '@' are rejected; an empty index passes.
        if(index == null) {
            throw new IllegalArgumentException("Index cannot be null.");
        }else if(index.contains("@")) {
            throw new IllegalArgumentException("Index cannot contain @ char.");
        }
        // -1 marks the record as addressed by index rather than by offset.
        this.offset = -1L;
        this.index = index;
    }

    /**
     * Creates a record to be sent to a specified topic by index
     *
     * @param topic     The topic the record will be appended to
     * @param index   The index served by the @topic to which the record should be sent.
     * @param key       The key that will be included in the record
     * @param value     The record contents
     */
    public ProducerRecordEx(String topic, K key, V value, String index) {
        // Delegates so the null and '@' checks live in one place; partition is left null.
        this(topic, null, key, value, index);
    }

    /**
     * Creates a record with a specified timestamp to be sent to a specified topic and partition
     *
     * @param topic     The topic the record will be appended to
     * @param partition The partition to which the record should be sent
     * @param timestamp The timestamp of the record
     * @param key       The key that will be included in the record
     * @param value     The record contents
     * @param index   The index served by the @topic to which the record should be sent.
     */
    public ProducerRecordEx(String topic, Integer partition, Long timestamp, K key, V value, String index) {
        super(topic, partition, timestamp, key, value);
        if(index == null) {
            throw new IllegalArgumentException("Index cannot be null.");
        }else if(index.contains("@")) {
            throw new IllegalArgumentException("Index cannot contain @ char.");
        }
        this.offset = -1L;
        this.index = index;
    }

    /**
     * Create a record to be sent to Kafka
     *
     * @param topic The topic the record will be appended to
     * @param value The record contents
     * @param index The index served by the @topic to which the record should be sent.
     */
    public ProducerRecordEx(String topic, V value, String index) {
        // Key and partition are both null; the delegated constructor validates the index.
        this(topic, null, null, value, index);
    }

    /**
     * The record's offset.
     */
    public long offset() {
        // Auto-unboxes the Long field.
        return offset;
    }

    /**
     * The index of this record.
     */
    public String index() {
        return index;
    }

    @Override
    public String toString() {
        String key = super.key() == null ? "null" : super.key().toString();
        String value = super.value() == null ? "null" : super.value().toString();
        String timestamp = super.timestamp() == null ? "null" : super.timestamp().toString();
        String index = this.index == null ? "null" : this.index;
        String offset = this.offset == null ? "null" :this.offset.toString();

        return "ProducerRecordEx(topic=" + super.topic() + ", partition=" + super.partition() + ", key=" + key + ", value=" + value +
                ", timestamp=" + timestamp + ", index=" + index + ", offset="+ offset +")";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ProducerRecordEx)) return false;

        ProducerRecordEx<?, ?> that = (ProducerRecordEx<?, ?>) o;

        if (super.key() != null ? !super.key().equals(that.key()) : that.key() != null) return false;
        if (super.partition() != null ? !super.partition().equals(that.partition()) : that.partition() != null) return false;
        if (this.index != null ? !this.index.equals(that.index()) : that.index() != null) return false;
        if (super.topic() != null ? !super.topic().equals(that.topic()) : that.topic() != null) return false;
        if (super.value() != null ? !super.value().equals(that.value()) : that.value() != null) return false;
        if (super.timestamp() != null ? !super.timestamp().equals(that.timestamp()) : that.timestamp() != null) return false;
        // that.offset() returns a primitive long, so this.offset is unboxed and compared by value,
        // not by reference.
        if(this.offset != that.offset()) return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Mixes in index and offset, the two fields equals adds to the base ones.
        int result = super.hashCode();
        result = 31 * result + (this.index != null ? this.index.hashCode() : 0);
        result = 31 * result + (this.offset != null ? this.offset.hashCode() : 0);
        return result;
    }

}
