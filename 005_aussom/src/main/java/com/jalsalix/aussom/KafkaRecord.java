/*
 * The Aussom class KafkaRecord: one consumed record as handed to a script by the consumers' poll()
 * and by the listeners' handlers. wrapRecord builds the script object through the engine and sets
 * the backing byte-array record and the key/value formats on its extern. The getters decode the
 * key, value and headers with KafkaUtil.fromBytes in the record's formats each time they are
 * called, so the raw bytes stay with the backing record (which KafkaShareConsumer.acknowledge
 * hands back to the client).
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.util.ArrayList;

import org.apache.kafka.clients.consumer.ConsumerRecord;

/**
 * Function class for the Aussom class <b>KafkaRecord</b>. Wraps a consumed Kafka record.
 */
public class KafkaRecord {
    private ConsumerRecord<byte[], byte[]> record = null;
    private int keyFmt = KafkaUtil.FMT_STRING;
    private int valueFmt = KafkaUtil.FMT_STRING;

    /**
     * Makes a KafkaRecord script object for a consumed record.
     * @param env Current environment (its engine builds the object).
     * @param record The consumed record.
     * @param keyFormat KafkaUtil.FMT_STRING or FMT_BYTES for the key.
     * @param valueFormat KafkaUtil.FMT_STRING or FMT_BYTES for the value and headers.
     * @return The KafkaRecord object.
     * @throws aussomException If the KafkaRecord class can't be instantiated.
     */
    public static AussomObject wrapRecord(Environment env, ConsumerRecord<byte[], byte[]> record,
                                          int keyFormat, int valueFormat) throws aussomException {
        AussomObject obj = KafkaUtil.wrap(env, "KafkaRecord");
        KafkaRecord rec = KafkaUtil.getExtern(obj, KafkaRecord.class, "a KafkaRecord");
        rec.record = record;
        rec.keyFmt = keyFormat;
        rec.valueFmt = valueFormat;
        return obj;
    }

    public ConsumerRecord<byte[], byte[]> getBackingRecord() {
        return record;
    }

    public AussomType getTopic(Environment env, ArrayList<AussomType> args) {
        return new AussomString(record.topic());
    }

    public AussomType getPartition(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(record.partition());
    }

    public AussomType getOffset(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(record.offset());
    }

    public AussomType getTimestamp(Environment env, ArrayList<AussomType> args) {
        return new AussomInt(record.timestamp());
    }

    /** The key in the key format; null for a record without a key. */
    public AussomType getKey(Environment env, ArrayList<AussomType> args) throws aussomException {
        return KafkaUtil.fromBytes(env, record.key(), keyFmt);
    }

    /** The value in the value format; null for a tombstone. */
    public AussomType getValue(Environment env, ArrayList<AussomType> args) throws aussomException {
        return KafkaUtil.fromBytes(env, record.value(), valueFmt);
    }

    /** Headers as a map { name: value } in the value format; a repeated name keeps its last value. */
    public AussomType getHeaders(Environment env, ArrayList<AussomType> args) throws aussomException {
        return KafkaUtil.headersToMap(env, record.headers(), valueFmt);
    }

    /** Headers as a list of { key, value } maps in record order, duplicates kept. */
    public AussomType getHeaderList(Environment env, ArrayList<AussomType> args) throws aussomException {
        return KafkaUtil.headersToList(env, record.headers(), valueFmt);
    }

    public AussomType getKeyFormat(Environment env, ArrayList<AussomType> args) {
        return new AussomString(KafkaUtil.formatName(keyFmt));
    }

    public AussomType getValueFormat(Environment env, ArrayList<AussomType> args) {
        return new AussomString(KafkaUtil.formatName(valueFmt));
    }
}
