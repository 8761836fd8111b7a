/*
 * Wraps an Apache Kafka consumer for Aussom scripts, turning Aussom argument lists into client
 * calls and client results back into Aussom lists and maps. Settings are held in the bootstrap
 * string and two config maps until connect() builds Properties and creates the shared consumer
 * field with byte-array deserializers; most setters refuse to run once that field is non-null.
 * After connect, each operation uses the same consumer and returns any failure as an
 * AussomException rather than throwing it. Polled records are wrapped using the current key and
 * value formats, and rebalance and async-commit callbacks run script callbacks in a cloned
 * environment, logging their errors instead of propagating them.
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
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.OptionalLong;
import java.util.Properties;
import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.Consumer;
import org.apache.kafka.clients.consumer.ConsumerGroupMetadata;
import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.consumer.OffsetAndTimestamp;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;

public class KafkaConsumer {

    /**
     * Set by newConsumer() and written as bootstrap.servers in connect() after the maps are
     * merged, so it takes precedence over a bootstrap.servers key given through setConfig().
     */
    private String bootstrap = null;
    /**
     * Free-form settings from setConfig()/setConfigs(), kept in insertion order and merged with
     * typedCfg by KafkaUtil.buildProps() at connect time.
     */
    private final Map<String, Object> rawCfg = new LinkedHashMap<>();
    /**
     * Settings written by the dedicated setters and by newConsumer() for group.id; like rawCfg it
     * is only read in connect(), so changes after connect would have no effect, which is why the
     * setters check first.
     */
    private final Map<String, Object> typedCfg = new LinkedHashMap<>();
    /**
     * Format codes from KafkaUtil.parseFormat(), applied per record in poll(); FMT_STRING until
     * setKeyFormat()/setValueFormat() is called.
     */
    private int keyFmt = KafkaUtil.FMT_STRING;
    private int valueFmt = KafkaUtil.FMT_STRING;
    /**
     * Null means not connected. Declared volatile so that wakeup() and isConnected() called from
     * another thread see the value written by connect() or close().
     */
    private volatile Consumer<byte[], byte[]> consumer = null;

    /**
     * Replaced on every subscribe()/subscribePattern(). The rebalance listener reads these fields
     * when a rebalance happens, so the most recent subscribe's callbacks are the ones that fire;
     * log() also uses them to find an engine logger.
     */
    private AussomCallback onAssigned = null;
    private AussomCallback onRevoked = null;

    /**
     * Argument 0 is cast to AussomString, so a non-string bootstrap value fails here with a
     * ClassCastException. The group id in argument 1 is optional; when it is absent, any group.id
     * stored earlier is kept. Nothing is connected yet.
     */
    public AussomType newConsumer(Environment env, ArrayList<AussomType> args) throws aussomException {
        bootstrap = ((AussomString)args.get(0)).getValueString();
        String groupId = KafkaUtil.optString(args, 1, null);
        if (groupId != null) {
            typedCfg.put("group.id", groupId);
        }

        return new AussomNull();
    }

    // --- Configure ---

    public AussomType setClientId(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Checking first makes a late setting fail loudly instead of being silently ignored.
        // Returning the class instance lets script calls be chained.
        checkNotConnected("setClientId");
        typedCfg.put("client.id", ((AussomString)args.get(0)).getValueString());
        return env.getClassInstance();
    }

    public AussomType setAutoOffsetReset(Environment env, ArrayList<AussomType> args) throws aussomException {
        checkNotConnected("setAutoOffsetReset");
        // The mode is lowercased before checking, so "Earliest" is accepted and stored as
        // "earliest".
        String mode = ((AussomString)args.get(0)).getValueString().toLowerCase();
        if (!mode.equals("earliest") && !mode.equals("latest") && !mode.equals("none")) {
            throw new aussomException("KafkaConsumer.setAutoOffsetReset(): Unknown mode '" + mode
                    + "'. Expected earliest, latest, or none.");
        }
        typedCfg.put("auto.offset.reset", mode);
        return env.getClassInstance();
    }

    public AussomType setEnableAutoCommit(Environment env, ArrayList<AussomType> args) throws aussomException {
        checkNotConnected("setEnableAutoCommit");
        typedCfg.put("enable.auto.commit", ((AussomBool)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setMaxPollRecords(Environment env, ArrayList<AussomType> args) throws aussomException {
        checkNotConnected("setMaxPollRecords");
        // The script integer is narrowed to int so the property value is stored as an Integer.
        typedCfg.put("max.poll.records", (int)((AussomInt)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setMaxPollIntervalMs(Environment env, ArrayList<AussomType> args) throws aussomException {
        checkNotConnected("setMaxPollIntervalMs");
        typedCfg.put("max.poll.interval.ms", (int)((AussomInt)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setSessionTimeoutMs(Environment env, ArrayList<AussomType> args) throws aussomException {
        checkNotConnected("setSessionTimeoutMs");
        typedCfg.put("session.timeout.ms", (int)((AussomInt)args.get(0)).getValue());
        return env.getClassInstance();
    }

    public AussomType setIsolationLevel(Environment env, ArrayList<AussomType> args) throws aussomException {
        checkNotConnected("setIsolationLevel");
        String level = ((AussomString)args.get(0)).getValueString().toLowerCase();
        if (!level.equals("read_uncommitted") && !level.equals("read_committed")) {
            throw new aussomException("KafkaConsumer.setIsolationLevel(): Unknown level '" + level
                    + "'. Expected read_uncommitted or read_committed.");
        }
        typedCfg.put("isolation.level", level);
        return env.getClassInstance();
    }

    public AussomType setKeyFormat(Environment env, ArrayList<AussomType> args) throws aussomException {
        // No connection check here because the format is read on each poll(), so changing it after
        // connect affects records polled afterwards.
        keyFmt = KafkaUtil.parseFormat(((AussomString)args.get(0)).getValueString());
        return env.getClassInstance();
    }

    public AussomType setValueFormat(Environment env, ArrayList<AussomType> args) throws aussomException {
        valueFmt = KafkaUtil.parseFormat(((AussomString)args.get(0)).getValueString());
        return env.getClassInstance();
    }

    public AussomType setConfig(Environment env, ArrayList<AussomType> args) throws aussomException {
        checkNotConnected("setConfig");
        String key = ((AussomString)args.get(0)).getValueString();
        // The key is validated before anything is stored, so a rejected key leaves rawCfg
        // unchanged.
        KafkaUtil.checkConfigKey(key);
        rawCfg.put(key, KafkaUtil.configValue(args.get(1)));
        return env.getClassInstance();
    }

    public AussomType setConfigs(Environment env, ArrayList<AussomType> args) throws aussomException {
        checkNotConnected("setConfigs");
        // Entries are validated and stored one at a time, so a bad key partway through the map
        // leaves the earlier entries already stored.
        if (!(args.get(0) instanceof AussomMap)) {
            throw new aussomException("KafkaConsumer.setConfigs(): Expected a config map.");
        }
        for (Map.Entry<String, AussomType> e : ((AussomMap)args.get(0)).getValue().entrySet()) {
            KafkaUtil.checkConfigKey(e.getKey());
            rawCfg.put(e.getKey(), KafkaUtil.configValue(e.getValue()));
        }
        return env.getClassInstance();
    }

    public AussomType setSslKeystoreFile(Environment env, ArrayList<AussomType> args) throws aussomException {
        checkNotConnected("setSslKeystoreFile");
        // The path is resolved now through the producer's helper, so the stored location is the
        // resolved one, not the raw argument.
        typedCfg.put("ssl.keystore.location", KafkaProducer.resolveTlsPath(env, ((AussomString)args.get(0)).getValueString()));
        return env.getClassInstance();
    }

    public AussomType setSslTruststoreFile(Environment env, ArrayList<AussomType> args) throws aussomException {
        checkNotConnected("setSslTruststoreFile");
        typedCfg.put("ssl.truststore.location", KafkaProducer.resolveTlsPath(env, ((AussomString)args.get(0)).getValueString()));
        return env.getClassInstance();
    }

    public AussomType connect(Environment env, ArrayList<AussomType> args) {
        try {
            // Inside the try block, so a second connect() returns an AussomException rather than
            // throwing.
            checkNotConnected("connect");
            Properties props = KafkaUtil.buildProps(rawCfg, typedCfg);
            // Properties is a Hashtable and rejects null values, so connect() without a prior
            // newConsumer() call fails here and is returned as an error.
            props.put("bootstrap.servers", bootstrap);
            // Keys and values are always read as raw bytes; conversion to script values happens
            // later in poll() using keyFmt/valueFmt, so these override any deserializer set
            // through setConfig().
            props.put("key.deserializer", ByteArrayDeserializer.class.getName());
            props.put("value.deserializer", ByteArrayDeserializer.class.getName());
            // The field is set only if construction succeeds, so after a failed connect the object
            // stays unconnected and can be reconfigured and retried.
            consumer = new org.apache.kafka.clients.consumer.KafkaConsumer<>(props);
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.connect(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    // --- Subscription ---

    public AussomType subscribe(Environment env, ArrayList<AussomType> args) {
        // Any failure, including calling this before connect() while consumer is still null, is
        // returned as an AussomException.
        try {
            if (!(args.get(0) instanceof AussomList)) {
                throw new aussomException("Expected a list of topic names.");
            }
            List<String> topics = new ArrayList<>();
            for (AussomType t : ((AussomList)args.get(0)).getValue()) {
                // Each element is cast to AussomString, so a non-string topic makes the call fail
                // before anything is subscribed.
                topics.add(((AussomString)t).getValueString());
            }
            // Callbacks from arguments 1 and 2 are stored before subscribing, so they replace the
            // earlier ones even if the subscribe call then fails.
            readRebalanceCallbacks(args, 1);
            consumer.subscribe(topics, rebalanceListener());
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.subscribe(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType subscribePattern(Environment env, ArrayList<AussomType> args) {
        try {
            String regex = ((AussomString)args.get(0)).getValueString();
            readRebalanceCallbacks(args, 1);
            // An invalid regex throws PatternSyntaxException from Pattern.compile(), which is
            // returned as an error.
            consumer.subscribe(Pattern.compile(regex), rebalanceListener());
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.subscribePattern(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType assign(Environment env, ArrayList<AussomType> args) {
        try {
            // Manual assignment: no rebalance listener is attached, so onAssigned/onRevoked never
            // fire for these partitions.
            consumer.assign(KafkaUtil.toTopicPartitionList(args.get(0)));
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.assign(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType unsubscribe(Environment env, ArrayList<AussomType> args) {
        try {
            consumer.unsubscribe();
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.unsubscribe(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    // --- Poll ---

    public AussomType poll(Environment env, ArrayList<AussomType> args) {
        try {
            // Argument 0 is the poll timeout in milliseconds; when no records arrive within it the
            // result is an empty list.
            long timeoutMs = ((AussomInt)args.get(0)).getValue();
            ConsumerRecords<byte[], byte[]> records = consumer.poll(Duration.ofMillis(timeoutMs));
            AussomList out = new AussomList();
            for (ConsumerRecord<byte[], byte[]> rec : records) {
                // Records are wrapped in the order the client returns them, each with the formats
                // in effect at this call.
                out.add(KafkaRecord.wrapRecord(env, rec, keyFmt, valueFmt));
            }
            return out;
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.poll(): " + e.getMessage());
        }
    }

    // --- Offset management ---

    public AussomType commitSync(Environment env, ArrayList<AussomType> args) {
        try {
            // Argument 1 is an optional timeout; the -1 default selects the overloads without a
            // timeout. For example, commitSync(null, 5000) calls
            // commitSync(Duration.ofMillis(5000)), while commitSync(null) blocks with the client's
            // default.
            long timeoutMs = KafkaUtil.optInt(args, 1, -1L);
            // A null or missing argument 0 commits the positions from the last poll; otherwise the
            // given offsets are converted by KafkaUtil.toOffsets() and committed.
            if (KafkaUtil.isNull(args, 0)) {
                if (timeoutMs >= 0) {
                    consumer.commitSync(Duration.ofMillis(timeoutMs));
                } else {
                    consumer.commitSync();
                }
            } else {
                Map<TopicPartition, OffsetAndMetadata> offsets = KafkaUtil.toOffsets(args.get(0));
                if (timeoutMs >= 0) {
                    consumer.commitSync(offsets, Duration.ofMillis(timeoutMs));
                } else {
                    consumer.commitSync(offsets);
                }
            }
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.commitSync(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType commitAsync(Environment env, ArrayList<AussomType> args) {
        try {
            // Without a callback the commit result is not reported back to the script.
            if (KafkaUtil.isNull(args, 0)) {
                consumer.commitAsync();
            } else {
                if (args.get(0).getType() != cType.cCallback) {
                    throw new aussomException("Argument must be a callback.");
                }
                AussomCallback cb = (AussomCallback)args.get(0);
                // The lambda runs later, when the client completes the commit, not during this
                // call. The script callback receives two arguments: the committed offsets as a
                // list, and the error message or null on success.
                consumer.commitAsync((offsets, ex) -> {
                    try {
                        // A cloned environment bound to the callback's current object keeps the
                        // callback's locals apart from the caller's environment.
                        Environment cenv = cb.getEnv().clone(cb.getEnv().getCurObj());
                        AussomList cargs = new AussomList();
                        cargs.add(KafkaUtil.offsetsToList(offsets));
                        cargs.add(ex == null ? new AussomNull() : new AussomString(ex.getMessage()));
                        cb.call(cenv, cargs);
                    } catch (Exception cbEx) {
                        // Errors in the script callback are only logged; log() uses the engine
                        // logger of a rebalance callback if one is set, otherwise the shared
                        // fallback logger.
                        log().log("KafkaConsumer.commitAsync() callback error: " + cbEx.getMessage());
                    }
                });
            }
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.commitAsync(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType seek(Environment env, ArrayList<AussomType> args) {
        try {
            String topic = ((AussomString)args.get(0)).getValueString();
            long partition = ((AussomInt)args.get(1)).getValue();
            long offset = ((AussomInt)args.get(2)).getValue();
            // The partition number is narrowed to int because TopicPartition takes an int.
            consumer.seek(new TopicPartition(topic, (int)partition), offset);
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.seek(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType seekToBeginning(Environment env, ArrayList<AussomType> args) {
        try {
            consumer.seekToBeginning(KafkaUtil.toTopicPartitionList(args.get(0)));
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.seekToBeginning(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType seekToEnd(Environment env, ArrayList<AussomType> args) {
        try {
            consumer.seekToEnd(KafkaUtil.toTopicPartitionList(args.get(0)));
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.seekToEnd(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType position(Environment env, ArrayList<AussomType> args) {
        try {
            // The partition is given as a single map, converted by KafkaUtil.toTopicPartition().
            return new AussomInt(consumer.position(KafkaUtil.toTopicPartition(args.get(0))));
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.position(): " + e.getMessage());
        }
    }

    public AussomType committed(Environment env, ArrayList<AussomType> args) {
        try {
            List<TopicPartition> tps = KafkaUtil.toTopicPartitionList(args.get(0));
            // The client takes a Set, so duplicate partitions in the argument list are collapsed
            // by the HashSet.
            Map<TopicPartition, OffsetAndMetadata> committed = consumer.committed(new HashSet<>(tps));
            return KafkaUtil.offsetsToList(committed);
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.committed(): " + e.getMessage());
        }
    }

    public AussomType currentLag(Environment env, ArrayList<AussomType> args) {
        try {
            OptionalLong lag = consumer.currentLag(KafkaUtil.toTopicPartition(args.get(0)));
            // An empty OptionalLong, meaning the client has no lag figure for the partition,
            // becomes null for the script.
            return lag.isPresent() ? new AussomInt(lag.getAsLong()) : new AussomNull();
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.currentLag(): " + e.getMessage());
        }
    }

    public AussomType beginningOffsets(Environment env, ArrayList<AussomType> args) {
        try {
            Map<TopicPartition, Long> offsets = consumer.beginningOffsets(KafkaUtil.toTopicPartitionList(args.get(0)));
            return plainOffsetsToList(offsets);
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.beginningOffsets(): " + e.getMessage());
        }
    }

    public AussomType endOffsets(Environment env, ArrayList<AussomType> args) {
        try {
            Map<TopicPartition, Long> offsets = consumer.endOffsets(KafkaUtil.toTopicPartitionList(args.get(0)));
            return plainOffsetsToList(offsets);
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.endOffsets(): " + e.getMessage());
        }
    }

    public AussomType offsetsForTimes(Environment env, ArrayList<AussomType> args) {
        try {
            // Each item must be a map carrying the partition fields read by
            // KafkaUtil.toTopicPartition() plus an int "timestamp".
            if (!(args.get(0) instanceof AussomList)) {
                throw new aussomException("Expected a list of { topic, partition, timestamp } maps.");
            }
            // LinkedHashMap keeps query order; if the same partition appears twice, the later
            // timestamp wins.
            Map<TopicPartition, Long> query = new LinkedHashMap<>();
            for (AussomType item : ((AussomList)args.get(0)).getValue()) {
                TopicPartition tp = KafkaUtil.toTopicPartition(item);
                AussomType ts = ((AussomMap)item).getValue().get("timestamp");
                if (!(ts instanceof AussomInt)) {
                    throw new aussomException("Each entry needs an int 'timestamp'.");
                }
                query.put(tp, ((AussomInt)ts).getValue());
            }
            Map<TopicPartition, OffsetAndTimestamp> found = consumer.offsetsForTimes(query);
            AussomList out = new AussomList();
            for (Map.Entry<TopicPartition, OffsetAndTimestamp> e : found.entrySet()) {
                // Partitions with no offset for the requested time come back with a null value and
                // are skipped, so the result can be shorter than the query.
                if (e.getValue() == null) {
                    continue;
                }
                AussomMap m = KafkaUtil.tpToMap(e.getKey());
                m.put("offset", new AussomInt(e.getValue().offset()));
                m.put("timestamp", new AussomInt(e.getValue().timestamp()));
                out.add(m);
            }
            return out;
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.offsetsForTimes(): " + e.getMessage());
        }
    }

    // --- Pause / resume / membership ---

    public AussomType pause(Environment env, ArrayList<AussomType> args) {
        try {
            // Partitions are given as a list and converted by KafkaUtil.toTopicPartitionList(),
            // the same as for resume(), seekToBeginning() and seekToEnd().
            consumer.pause(KafkaUtil.toTopicPartitionList(args.get(0)));
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.pause(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType resume(Environment env, ArrayList<AussomType> args) {
        try {
            consumer.resume(KafkaUtil.toTopicPartitionList(args.get(0)));
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.resume(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType paused(Environment env, ArrayList<AussomType> args) {
        try {
            // Each paused partition becomes a map built by KafkaUtil.tpToMap().
            return tpSetToList(consumer.paused());
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.paused(): " + e.getMessage());
        }
    }

    public AussomType assignment(Environment env, ArrayList<AussomType> args) {
        try {
            return tpSetToList(consumer.assignment());
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.assignment(): " + e.getMessage());
        }
    }

    public AussomType subscription(Environment env, ArrayList<AussomType> args) {
        try {
            AussomList out = new AussomList();
            // Only topics named through subscribe() or matched by subscribePattern() appear here;
            // partitions taken with assign() do not.
            for (String t : consumer.subscription()) {
                out.add(new AussomString(t));
            }
            return out;
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.subscription(): " + e.getMessage());
        }
    }

    // --- Metadata / observability ---

    public AussomType listTopics(Environment env, ArrayList<AussomType> args) {
        try {
            AussomMap out = new AussomMap();
            for (Map.Entry<String, List<PartitionInfo>> e : consumer.listTopics().entrySet()) {
                // Each topic maps to the partition list produced by the producer's shared helper,
                // so both classes report partitions in the same shape.
                out.put(e.getKey(), KafkaProducer.partitionInfoList(e.getValue()));
            }
            return out;
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.listTopics(): " + e.getMessage());
        }
    }

    public AussomType partitionsFor(Environment env, ArrayList<AussomType> args) {
        try {
            String topic = ((AussomString)args.get(0)).getValueString();
            return KafkaProducer.partitionInfoList(consumer.partitionsFor(topic));
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.partitionsFor(): " + e.getMessage());
        }
    }

    public AussomType enforceRebalance(Environment env, ArrayList<AussomType> args) {
        try {
            consumer.enforceRebalance();
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.enforceRebalance(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType groupMetadata(Environment env, ArrayList<AussomType> args) {
        try {
            ConsumerGroupMetadata md = consumer.groupMetadata();
            AussomMap out = new AussomMap();
            out.put("groupId", new AussomString(md.groupId()));
            out.put("generationId", new AussomInt(md.generationId()));
            out.put("memberId", new AussomString(md.memberId()));
            // The optional static instance id becomes null when it is not present.
            out.put("groupInstanceId", md.groupInstanceId().isPresent()
                    ? new AussomString(md.groupInstanceId().get()) : new AussomNull());
            return out;
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.groupMetadata(): " + e.getMessage());
        }
    }

    public AussomType metrics(Environment env, ArrayList<AussomType> args) {
        try {
            return KafkaProducer.metricsToMap(consumer.metrics());
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.metrics(): " + e.getMessage());
        }
    }

    public AussomType wakeup(Environment env, ArrayList<AussomType> args) {
        try {
            // The volatile field is read once into a local, so a concurrent close() that nulls the
            // field cannot cause a null dereference between the check and the call; when not
            // connected this is a no-op.
            Consumer<byte[], byte[]> c = consumer;
            if (c != null) {
                // Intended to be called from another thread to break a blocked poll(); that poll()
                // then returns the client's wakeup exception as an AussomException.
                c.wakeup();
            }
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.wakeup(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType close(Environment env, ArrayList<AussomType> args) {
        try {
            Consumer<byte[], byte[]> c = consumer;
            // The field is cleared before closing, so isConnected() is false and the setters work
            // again even if close() throws; the config maps are kept, so connect() can reuse the
            // same settings.
            consumer = null;
            if (c != null) {
                // Optional argument 0 is a close timeout in milliseconds; the -1 default uses the
                // client's no-argument close().
                long timeoutMs = KafkaUtil.optInt(args, 0, -1L);
                if (timeoutMs >= 0) {
                    c.close(Duration.ofMillis(timeoutMs));
                } else {
                    c.close();
                }
            }
        } catch (Exception e) {
            return new AussomException("KafkaConsumer.close(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType isConnected(Environment env, ArrayList<AussomType> args) {
        // True from a successful connect() until close(); it does not check that the brokers are
        // reachable.
        return new AussomBool(consumer != null);
    }

    // --- helpers ---

    ConsumerGroupMetadata groupMetadataForTxn() throws aussomException {
        // Package-private, and throws aussomException rather than returning it, so a caller in
        // this package can propagate the failure directly.
        if (consumer == null) {
            throw new aussomException("Consumer is not connected.");
        }
        return consumer.groupMetadata();
    }

    /**
     * Shared guard for configuration methods and connect(); the method name is only used in the
     * error message.
     */
    private void checkNotConnected(String method) throws aussomException {
        if (consumer != null) {
            throw new aussomException("KafkaConsumer." + method + "(): Already connected. Configure before connect().");
        }
    }

    private void readRebalanceCallbacks(ArrayList<AussomType> args, int idx) throws aussomException {
        // Both are cleared first, so a subscribe without callback arguments drops the callbacks
        // from an earlier subscribe.
        onAssigned = null;
        onRevoked = null;
        // Positions idx and idx+1 are optional; a null or missing value, as judged by
        // KafkaUtil.isNull(), leaves that callback unset.
        if (!KafkaUtil.isNull(args, idx)) {
            if (args.get(idx).getType() != cType.cCallback) {
                throw new aussomException("OnAssigned must be a callback.");
            }
            onAssigned = (AussomCallback)args.get(idx);
        }
        if (!KafkaUtil.isNull(args, idx + 1)) {
            if (args.get(idx + 1).getType() != cType.cCallback) {
                throw new aussomException("OnRevoked must be a callback.");
            }
            onRevoked = (AussomCallback)args.get(idx + 1);
        }
    }

    private ConsumerRebalanceListener rebalanceListener() {
        // The listener does not capture the callbacks; it reads the fields when each rebalance
        // event happens.
        return new ConsumerRebalanceListener() {
            @Override
            public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
                fireRebalanceCallback(onAssigned, partitions, "OnAssigned");
            }

            @Override
            public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
                fireRebalanceCallback(onRevoked, partitions, "OnRevoked");
            }
        };
    }

    /**
     * A null callback is skipped. Exceptions from the script are logged here, so a failing
     * callback does not propagate out of the rebalance listener into the client's poll call.
     */
    private static void fireRebalanceCallback(AussomCallback cb, Collection<TopicPartition> partitions, String what) {
        if (cb == null) {
            return;
        }
        try {
            // Each firing gets a fresh cloned environment, so repeated rebalances do not share
            // local state in the callback.
            Environment env = cb.getEnv().clone(cb.getEnv().getCurObj());
            AussomList cargs = new AussomList();
            cargs.add(tpSetToList(partitions));
            cb.call(env, cargs);
        } catch (Exception e) {
            loggerFor(cb).log("KafkaConsumer " + what + " callback error: " + e.getMessage());
        }
    }

    /**
     * Keeps the iteration order of the given collection; an empty collection gives an empty list.
     */
    static AussomList tpSetToList(Collection<TopicPartition> tps) {
        AussomList out = new AussomList();
        for (TopicPartition tp : tps) {
            out.add(KafkaUtil.tpToMap(tp));
        }
        return out;
    }

    /**
     * For example, an entry for partition 0 of topic orders with value 42 becomes the tpToMap()
     * fields for orders/0 plus "offset": 42.
     */
    static AussomList plainOffsetsToList(Map<TopicPartition, Long> offsets) {
        AussomList out = new AussomList();
        for (Map.Entry<TopicPartition, Long> e : offsets.entrySet()) {
            AussomMap m = KafkaUtil.tpToMap(e.getKey());
            m.put("offset", new AussomInt(e.getValue()));
            out.add(m);
        }
        return out;
    }

    /**
     * The commitAsync() callback is not stored, so its own engine is never consulted here; the
     * rebalance callbacks' engines are tried first, in that order.
     */
    private LoggingInt log() {
        if (onAssigned != null && onAssigned.getEnv() != null && onAssigned.getEnv().getEngine() != null) {
            return onAssigned.getEnv().getEngine().getLogger();
        }
        if (onRevoked != null && onRevoked.getEnv() != null && onRevoked.getEnv().getEngine() != null) {
            return onRevoked.getEnv().getEngine().getLogger();
        }
        return FALLBACK_LOG;
    }

    /**
     * Shared by all instances for callback errors when no engine logger can be found.
     */
    private static final LoggingInt FALLBACK_LOG = new DefaultLoggingImpl();

    /**
     * Each step is null-checked because a callback's environment or engine may be absent; in that
     * case the shared fallback logger is used.
     */
    private static LoggingInt loggerFor(AussomCallback cb) {
        if (cb != null && cb.getEnv() != null && cb.getEnv().getEngine() != null) {
            return cb.getEnv().getEngine().getLogger();
        }
        return FALLBACK_LOG;
    }
}
