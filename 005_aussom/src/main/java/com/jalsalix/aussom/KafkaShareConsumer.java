/*
 * Wraps a Kafka share consumer for Aussom scripts, which drive it by calling these methods in
 * order. newShareConsumer records the bootstrap servers and group id. The setters then fill two
 * config maps, and connect() merges those maps into one Properties object to build the client.
 * From then on the volatile consumer field is the shared state: subscribe, poll, acknowledge,
 * commit and the query methods all go through it. close() clears that field. Most runtime methods
 * return an AussomException value instead of throwing, so script code checks the result instead of
 * catching.
 */
package com.jalsalix.aussom;

import com.aussom.DefaultLoggingImpl;
import com.aussom.Environment;
import com.aussom.LoggingInt;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.aussom.types.cType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.Set;

import org.apache.kafka.clients.consumer.AcknowledgeType;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.ShareConsumer;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicIdPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;

/**
 * Share consumer wrapping {@code org.apache.kafka.clients.consumer.KafkaShareConsumer}.
 */
public class KafkaShareConsumer {
    /**
     * Bootstrap server list set by newShareConsumer; connect() writes it into the properties last,
     * so it wins over any bootstrap.servers key given through setConfig.
     */
    private String bootstrap = null;
    /**
     * Properties added through setConfig/setConfigs, keyed by raw Kafka property name; a repeated
     * key replaces the earlier value and insertion order is kept.
     */
    private final Map<String, Object> rawCfg = new LinkedHashMap<>();
    /**
     * Properties set by the named setters (group id, ack mode, client id, TLS paths); merged with
     * rawCfg by KafkaUtil.buildProps at connect time.
     */
    private final Map<String, Object> typedCfg = new LinkedHashMap<>();
    /**
     * Decoding format for record keys, from KafkaUtil.parseFormat; read on every poll, so a change
     * applies to the next poll even after connect.
     */
    private int keyFmt = KafkaUtil.FMT_STRING;
    private int valueFmt = KafkaUtil.FMT_STRING;

    /**
     * Null until connect() succeeds and again after close(); checkNotConnected and isConnected
     * rely on exactly this. Volatile so that wakeup() on another thread sees the client that
     * connect() published.
     */
    private volatile ShareConsumer<byte[], byte[]> consumer = null;

    /**
     * KafkaShareConsumer constructor.
     * @param env Aussom environment object.
     * @param args bootstrapServers, groupId.
     * @return AussomNull.
     * @throws aussomException If an exception occurs.
     */
    public AussomType newShareConsumer(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Only stores the values; no Kafka client exists until connect() is called.
        this.bootstrap = ((AussomString)args.get(0)).getValueString();
        this.typedCfg.put("group.id", ((AussomString)args.get(1)).getValueString());
        return new AussomNull();
    }

    /**
     * Sets the acknowledgement mode: implicit or explicit.
     * @param env Aussom environment object.
     * @param args ACK mode.
     * @return Instance object.
     * @throws aussomException If an exception occurs.
     */
    public AussomType setAckMode(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.checkNotConnected("setAckMode");
        // Lower-cased before validation and storage, so "Explicit" is accepted and stored as
        // "explicit".
        String mode = ((AussomString)args.get(0)).getValueString().toLowerCase();
        if (!mode.equals("implicit") && !mode.equals("explicit"))
            throw new aussomException("KafkaShareConsumer.setAckMode(): Unknown mode '" + mode +
                "'. Expected implicit or explicit.");

        this.typedCfg.put("share.acknowledgement.mode", mode);
        return env.getClassInstance();
    }

    /**
     * Sets the client id.
     * @param env Aussom environment object.
     * @param args Client id.
     * @return Instance object.
     * @throws aussomException If an exception occurs.
     */
    public AussomType setClientId(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.checkNotConnected("setClientId");
        this.typedCfg.put("client.id", ((AussomString)args.get(0)).getValueString());
        return env.getClassInstance();
    }

    /**
     * Sets how keys are decoded.
     * @param env Aussom environment object.
     * @param args Format.
     * @return Instance object.
     * @throws aussomException If an exception occurs.
     */
    public AussomType setKeyFormat(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Not guarded by checkNotConnected, because formats are applied by this wrapper when
        // records are wrapped, not by the Kafka client.
        this.keyFmt = KafkaUtil.parseFormat(((AussomString)args.get(0)).getValueString());
        return env.getClassInstance();
    }

    /**
     * Sets how values are decoded.
     * @param env Aussom environment object.
     * @param args Format.
     * @return Instance object.
     * @throws aussomException If an exception occurs.
     */
    public AussomType setValueFormat(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.valueFmt = KafkaUtil.parseFormat(((AussomString)args.get(0)).getValueString());
        return env.getClassInstance();
    }

    /**
     * Sets a raw Kafka client property.
     * @param env Aussom environment object.
     * @param args Config key and value.
     * @return Instance object.
     * @throws aussomException If an exception occurs.
     */
    public AussomType setConfig(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.checkNotConnected("setConfig");
        String key = ((AussomString)args.get(0)).getValueString();
        // Rejects the key through KafkaUtil before anything is stored, so a refused key leaves
        // rawCfg unchanged.
        KafkaUtil.checkConfigKey(key);
        this.rawCfg.put(key, KafkaUtil.configValue(args.get(1)));
        return env.getClassInstance();
    }

    /**
     * Sets multiple raw Kafka client properties from a map.
     * @param env Aussom environment object.
     * @param args Config map.
     * @return Instance object.
     * @throws aussomException If an exception occurs.
     */
    public AussomType setConfigs(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.checkNotConnected("setConfigs");
        if (!(args.get(0) instanceof AussomMap))
            throw new aussomException("KafkaShareConsumer.setConfigs(): Expected a config map.");

        // Each entry is checked and stored in turn, so if a later key is refused, the entries
        // before it stay in rawCfg.
        for (java.util.Map.Entry<String, AussomType> e : ((AussomMap)args.get(0)).getValue().entrySet()) {
            KafkaUtil.checkConfigKey(e.getKey());
            this.rawCfg.put(e.getKey(), KafkaUtil.configValue(e.getValue()));
        }

        return env.getClassInstance();
    }

    /**
     * Sets the local keystore file for mTLS.
     * @param env Aussom environment object.
     * @param args File path.
     * @return Instance object.
     * @throws aussomException If an exception occurs.
     */
    public AussomType setSslKeystoreFile(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.checkNotConnected("setSslKeystoreFile");
        // The path is resolved through KafkaProducer.resolveTlsPath with the script environment
        // before it is stored, so the Kafka client gets the resolved location rather than the
        // script's string.
        this.typedCfg.put("ssl.keystore.location",
            KafkaProducer.resolveTlsPath(env, ((AussomString)args.get(0)).getValueString()));
        return env.getClassInstance();
    }

    /**
     * Sets the local truststore file for TLS.
     * @param env Aussom environment object.
     * @param args File path.
     * @return Instance object.
     * @throws aussomException If an exception occurs.
     */
    public AussomType setSslTruststoreFile(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.checkNotConnected("setSslTruststoreFile");
        this.typedCfg.put("ssl.truststore.location",
            KafkaProducer.resolveTlsPath(env, ((AussomString)args.get(0)).getValueString()));
        return env.getClassInstance();
    }

    /**
     * Builds the share consumer from the configured properties.
     * @param env Aussom environment object.
     * @param args Not used.
     * @return Instance object on success, AussomException otherwise.
     */
    public AussomType connect(Environment env, ArrayList<AussomType> args) {
        try {
            // Throws inside the try, so a second connect() returns an AussomException instead of
            // building another client.
            this.checkNotConnected("connect");
            Properties props = KafkaUtil.buildProps(this.rawCfg, this.typedCfg);
            // Put after buildProps so these three entries override anything the config maps held
            // for the same keys. A null bootstrap makes Properties.put throw a
            // NullPointerException, which the catch turns into an error value.
            props.put("bootstrap.servers", this.bootstrap);
            // Keys and values always arrive as raw bytes; decoding into strings or other forms is
            // left to KafkaRecord.wrapRecord with keyFmt/valueFmt.
            props.put("key.deserializer", ByteArrayDeserializer.class.getName());
            props.put("value.deserializer", ByteArrayDeserializer.class.getName());

            // The field is assigned only after the constructor returns, so a failed build leaves
            // consumer null and the instance can still be configured and reconnected.
            this.consumer = new org.apache.kafka.clients.consumer.KafkaShareConsumer<>(props);
        }
        catch (Exception e) {
            return new AussomException("KafkaShareConsumer.connect(): " + e.getMessage());
        }

        return env.getClassInstance();
    }

    /**
     * Subscribes to args topic list.
     * @param env Aussom environment object.
     * @param args Topic list.
     * @return Instance object on success, AussomException otherwise.
     */
    public AussomType subscribe(Environment env, ArrayList<AussomType> args) {
        try {
            // A non-list argument is turned into an aussomException and caught below, so the
            // caller gets an AussomException value. A call before connect() fails the same way,
            // through a NullPointerException on the null consumer.
            if (!(args.get(0) instanceof AussomList))
                throw new aussomException("Expected a list of topic names.");

            List<String> topics = new ArrayList<>();
            for (AussomType t : ((AussomList)args.get(0)).getValue())
                topics.add(((AussomString)t).getValueString());

            // Passes the whole list at once; each element must be an AussomString or the cast
            // fails and is reported as an error.
            this.consumer.subscribe(topics);
        }
        catch (Exception e) {
            return new AussomException("KafkaShareConsumer.subscribe(): " + e.getMessage());
        }

        return env.getClassInstance();
    }

    /**
     * Unsubscribes this consumer from any subscribed topics.
     * @param env Aussom environment object.
     * @param args Not used.
     * @return Instance object on success, AussomException otherwise.
     */
    public AussomType unsubscribe(Environment env, ArrayList<AussomType> args) {
        try {
            this.consumer.unsubscribe();
        }
        catch (Exception e) {
            return new AussomException("KafkaShareConsumer.unsubscribe(): " + e.getMessage());
        }

        return env.getClassInstance();
    }

    /**
     * Gets the current topic subscription.
     * @param env Aussom environment object.
     * @param args Not used.
     * @return List of subscribed topic names.
     */
    public AussomType subscription(Environment env, ArrayList<AussomType> args) {
        try {
            AussomList out = new AussomList();
            // Builds a fresh Aussom list on each call, so later changes to the subscription do not
            // show up in a list already returned.
            for (String t : this.consumer.subscription())
                out.add(new AussomString(t));

            return out;
        }
        catch (Exception e) {
            return new AussomException("KafkaShareConsumer.subscription(): " + e.getMessage());
        }
    }

    /**
     * Polls for records.
     * @param env Aussom environment object.
     * @param args Timeout in milliseconds.
     * @return List of KafkaRecord objects.
     */
    public AussomType poll(Environment env, ArrayList<AussomType> args) {
        try {
            // Timeout in milliseconds; for example 500 waits up to half a second and returns an
            // empty list if nothing arrives.
            long timeoutMs = ((AussomInt)args.get(0)).getValue();
            ConsumerRecords<byte[], byte[]> records = this.consumer.poll(Duration.ofMillis(timeoutMs));
            AussomList out = new AussomList();
            // Every record is wrapped with the formats current at this call, so records from one
            // poll are decoded the same way.
            for (ConsumerRecord<byte[], byte[]> rec : records)
                out.add(KafkaRecord.wrapRecord(env, rec, this.keyFmt, this.valueFmt));

            return out;
        }
        catch (Exception e) {
            return new AussomException("KafkaShareConsumer.poll(): " + e.getMessage());
        }
    }

    /**
     * Acknowledges a polled record with the selected type.
     * @param env Aussom environment object.
     * @param args KafkaRecord and optional ack type (accept, release, reject, renew).
     * @return Instance object on success, AussomException otherwise.
     */
    public AussomType acknowledge(Environment env, ArrayList<AussomType> args) {
        try {
            // Needs the KafkaRecord returned by poll(), because acknowledge passes its backing
            // ConsumerRecord to the client.
            KafkaRecord rec = KafkaUtil.getExtern(args.get(0), KafkaRecord.class, "a KafkaRecord");
            // Defaults to "accept" when the second argument is absent; lower-casing means "REJECT"
            // and "reject" both map to AcknowledgeType.REJECT.
            String type = KafkaUtil.optString(args, 1, "accept").toLowerCase();
            AcknowledgeType ack;
            switch (type) {
                case "accept":
                    ack = AcknowledgeType.ACCEPT;
                    break;
                case "release":
                    ack = AcknowledgeType.RELEASE;
                    break;
                case "reject":
                    ack = AcknowledgeType.REJECT;
                    break;
                case "renew":
                    ack = AcknowledgeType.RENEW;
                    break;
                default:
                    // Thrown inside the try, so an unknown type such as "drop" comes back as an
                    // AussomException naming the four valid words.
                    throw new aussomException("Unknown acknowledge type '" + type +
                        "'. Expected accept, release, reject, or renew.");
            }

            this.consumer.acknowledge(rec.getBackingRecord(), ack);
        }
        catch (Exception e) {
            return new AussomException("KafkaShareConsumer.acknowledge(): " + e.getMessage());
        }

        return env.getClassInstance();
    }

    /**
     * Synchronously commits acknowledgements of delivered records.
     * @param env Aussom environment object.
     * @param args Optional timeout in milliseconds.
     * @return List of maps for any partition errors.
     */
    public AussomType commitSync(Environment env, ArrayList<AussomType> args) {
        try {
            // A value of -1 means no timeout was given. For example, commitSync() uses the
            // no-argument client call, while commitSync(2000) waits up to 2000 ms.
            long timeoutMs = KafkaUtil.optInt(args, 0, -1L);
            Map<TopicIdPartition, Optional<KafkaException>> result =
                timeoutMs >= 0 ? this.consumer.commitSync(Duration.ofMillis(timeoutMs)) : this.consumer.commitSync();
            AussomList out = new AussomList();
            // Only partitions whose result holds an exception are reported, so an empty returned
            // list means every partition committed without error.
            for (Map.Entry<TopicIdPartition, Optional<KafkaException>> e : result.entrySet()) {
                if (e.getValue().isPresent()) {
                    // Each error map holds the fields KafkaUtil.tpToMap gives for the topic
                    // partition, plus an "error" entry with the exception message.
                    AussomMap m = KafkaUtil.tpToMap(e.getKey().topicPartition());
                    m.put("error", new AussomString(e.getValue().get().getMessage()));
                    out.add(m);
                }
            }

            return out;
        }
        catch (Exception e) {
            return new AussomException("KafkaShareConsumer.commitSync(): " + e.getMessage());
        }
    }

    /**
     * Asynchronously commits acknowledgements of delivered records.
     * @param env Aussom environment object.
     * @param args Not used.
     * @return Instance object on success, AussomException otherwise.
     */
    public AussomType commitAsync(Environment env, ArrayList<AussomType> args) {
        try {
            // Returns at once; outcomes are reported only through the callback set by
            // setOnAcknowledgementCommit.
            this.consumer.commitAsync();
        }
        catch (Exception e) {
            return new AussomException("KafkaShareConsumer.commitAsync(): " + e.getMessage());
        }

        return env.getClassInstance();
    }

    /**
     * Sets a callback invoked when acknowledgements are committed.
     * @param env Aussom environment object.
     * @param args Callback.
     * @return Instance object on success, AussomException otherwise.
     */
    public AussomType setOnAcknowledgementCommit(Environment env, ArrayList<AussomType> args) {
        try {
            // Checks the argument count before the type, so a call with no arguments gets this
            // message instead of an index error.
            if (args.isEmpty() || args.get(0).getType() != cType.cCallback)
                throw new aussomException("Argument must be a callback.");

            AussomCallback cb = (AussomCallback)args.get(0);
            // Registers a lambda that turns each commit result into script values; the Kafka
            // client calls it later, outside this method call.
            this.consumer.setAcknowledgementCommitCallback((offsets, ex) -> {
                try {
                    // Each run gets a clone of the callback's environment bound to its current
                    // object, so separate runs do not share one Environment object.
                    Environment cenv = cb.getEnv().clone(cb.getEnv().getCurObj());
                    AussomList entries = new AussomList();
                    // Builds one map per topic partition with an "offsets" list. For example,
                    // offsets 5 and 6 acknowledged on one partition give a single map whose
                    // "offsets" is [5, 6].
                    for (java.util.Map.Entry<TopicIdPartition, Set<Long>> e : offsets.entrySet()) {
                        AussomMap m = KafkaUtil.tpToMap(e.getKey().topicPartition());
                        AussomList offs = new AussomList();
                        for (Long o : e.getValue())
                            offs.add(new AussomInt(o));

                        m.put("offsets", offs);
                        entries.add(m);
                    }

                    AussomList cargs = new AussomList();
                    cargs.add(entries);
                    // The second callback argument is null when the commit succeeded, otherwise
                    // the exception message.
                    cargs.add(ex == null ? new AussomNull() : new AussomString(ex.getMessage()));
                    cb.call(cenv, cargs);
                }
                catch (Exception cbEx) {
                    loggerFor(cb).log("KafkaShareConsumer acknowledgement callback error: " + cbEx.getMessage());
                }
            });
        }
        catch (Exception e) {
            return new AussomException("KafkaShareConsumer.setOnAcknowledgementCommit(): " + e.getMessage());
        }

        return env.getClassInstance();
    }

    /**
     * Gets the acquisition lock timeout reported by the Kafka client.
     * @param env Aussom environment object.
     * @param args Not used.
     * @return Integer timeout or AussomNull.
     */
    public AussomType acquisitionLockTimeoutMs(Environment env, ArrayList<AussomType> args) {
        try {
            Optional<Integer> timeout = this.consumer.acquisitionLockTimeoutMs();
            // The client reports an empty Optional when no value is available, which is returned
            // to the script as null.
            return timeout.isPresent() ? new AussomInt(timeout.get().intValue()) : new AussomNull();
        }
        catch (Exception e) {
            return new AussomException("KafkaShareConsumer.acquisitionLockTimeoutMs(): " + e.getMessage());
        }
    }

    /**
     * Gets consumer metrics.
     * @param env Aussom environment object.
     * @param args Not used.
     * @return Metrics map.
     */
    public AussomType metrics(Environment env, ArrayList<AussomType> args) {
        try {
            // Reuses the producer's converter, since both clients expose the same Kafka metrics
            // map type.
            return KafkaProducer.metricsToMap(this.consumer.metrics());
        }
        catch (Exception e) {
            return new AussomException("KafkaShareConsumer.metrics(): " + e.getMessage());
        }
    }

    /**
     * Wakes up the consumer from another thread.
     * @param env Aussom environment object.
     * @param args Not used.
     * @return Instance object on success, AussomException otherwise.
     */
    public AussomType wakeup(Environment env, ArrayList<AussomType> args) {
        try {
            // Reads the volatile field once into a local, so a close() on another thread that
            // clears the field between the null check and the call cannot cause a
            // NullPointerException.
            ShareConsumer<byte[], byte[]> c = this.consumer;
            if (c != null)
                c.wakeup();
        }
        catch (Exception e) {
            return new AussomException("KafkaShareConsumer.wakeup(): " + e.getMessage());
        }

        return env.getClassInstance();
    }

    /**
     * Closes the share consumer idempotently, with an optional timeout in milliseconds.
     * @param env Aussom environment object.
     * @param args Optional timeout.
     * @return Instance object on success, AussomException otherwise.
     */
    public AussomType close(Environment env, ArrayList<AussomType> args) {
        try {
            // The field is cleared before the client is closed, so a second close() finds null and
            // does nothing, and isConnected() is false even if close throws. Because
            // checkNotConnected only tests for null, the setters and connect() work again
            // afterwards.
            ShareConsumer<byte[], byte[]> c = this.consumer;
            this.consumer = null;
            if (c != null) {
                // As in commitSync, -1 means no timeout was given and the no-argument close() is
                // used; a value of 0 or more is passed on as a Duration.
                long timeoutMs = KafkaUtil.optInt(args, 0, -1L);
                if (timeoutMs >= 0)
                    c.close(Duration.ofMillis(timeoutMs));
                else
                    c.close();
            }
        }
        catch (Exception e) {
            return new AussomException("KafkaShareConsumer.close(): " + e.getMessage());
        }

        return env.getClassInstance();
    }

    /**
     * Returns true when the consumer is connected.
     * @param env Aussom environment object.
     * @param args Not used.
     * @return AussomBool.
     */
    public AussomType isConnected(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(this.consumer != null);
    }

    /**
     * Guards every setter that feeds the Kafka properties, since those are read only once, in
     * connect().
     */
    private void checkNotConnected(String method) throws aussomException {
        if (this.consumer != null)
            throw new aussomException("KafkaShareConsumer." + method + "(): Already connected. Configure before connect().");
    }

    /**
     * Uses the script engine's logger when the callback's environment and engine are both present,
     * otherwise the shared fallback logger.
     */
    private static LoggingInt loggerFor(AussomCallback cb) {
        if (cb != null && cb.getEnv() != null && cb.getEnv().getEngine() != null)
            return cb.getEnv().getEngine().getLogger();

        return FALLBACK_LOG;
    }

    /**
     * One DefaultLoggingImpl shared by all instances; used only when a callback has no engine to
     * supply a logger.
     */
    private static final LoggingInt FALLBACK_LOG = new DefaultLoggingImpl();
}
