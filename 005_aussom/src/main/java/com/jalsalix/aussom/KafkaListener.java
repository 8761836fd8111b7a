/*
 * Runs a Kafka consumer poll loop that hands each fetched byte-array record, or each whole poll
 * batch, to an Aussom or Java callback, and tracks which offsets to commit. The Aussom setters and
 * the config* methods only fill fields and the rawCfg map. start() checks them, builds the
 * consumer and an optional dead-letter producer, subscribes with a rebalance listener, and then
 * blocks in a loop that applies the pause flag, polls and dispatches. Dispatch records handled
 * offsets in pending, which is committed according to the commit mode, and the error mode decides
 * whether a failure is skipped, rewound with seek, or ends the loop by throwing. stop(), pause()
 * and resume() are meant for other threads: they only flip volatile flags or wake the poll, and
 * start()'s finally block closes everything.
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
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.aussom.types.cType;
import com.jalsalix.aussomserver.listener.ClientListenerInt;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.internals.RecordHeader;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;

// Called in aussom: `ext:KafkaListener listener = new KafkaListener("orders");`
public class KafkaListener implements ClientListenerInt {

    // Commit modes.
    static final int COMMIT_BATCH = 0;
    /**
     * Record mode commits after every handled record, and validateConfig rejects it when a batch
     * handler is set.
     */
    static final int COMMIT_RECORD = 1;
    /**
     * Auto mode sets enable.auto.commit to true, so markHandled never fills pending and a revoke
     * does not trigger a commit.
     */
    static final int COMMIT_AUTO = 2;

    // Error modes.
    static final int ERR_CONTINUE = 0;
    /**
     * Seek mode rewinds partitions so the failed record is fetched again on the next poll; it
     * cannot be combined with auto commit.
     */
    static final int ERR_SEEK = 1;
    /**
     * Stop mode commits pending offsets and then throws out of dispatch, which ends start()
     * through its finally block.
     */
    static final int ERR_STOP = 2;

    /**
     * Also used as the consumer group id when groupId is still null at start().
     */
    private String name = "kafka-listener";
    private String bootstrap = null;
    private String groupId = null;
    /**
     * validateConfig requires exactly one of topics and topicPattern to be non-null.
     */
    private List<String> topics = null;
    private String topicPattern = null;
    /**
     * Passed unchanged as auto.offset.reset. setAutoOffsetReset limits it to earliest, latest or
     * none, but configAutoOffsetReset stores any string.
     */
    private String autoOffsetReset = "latest";
    /**
     * The loop reads the pause flag and running once per poll, so a pause or stop waits at most
     * this long plus the time the current dispatch takes.
     */
    private long pollTimeoutMs = 1000L;
    /**
     * Copied into both the consumer and the dead-letter producer properties before the fixed keys
     * are set, so a fixed key overrides a same-named entry here. Insertion order is kept.
     */
    private final Map<String, Object> rawCfg = new LinkedHashMap<>();

    /**
     * Format codes come from KafkaUtil.parseFormat and go to KafkaRecord.wrapRecord only when an
     * Aussom callback receives a record; Java callbacks get the raw bytes.
     */
    private int keyFmt = KafkaUtil.FMT_STRING;
    private int valueFmt = KafkaUtil.FMT_STRING;
    /**
     * Holds one of the COMMIT_* constants and is set through parseCommitMode.
     */
    private int commitMode = COMMIT_BATCH;
    /**
     * Holds one of the ERR_* constants and is set through parseErrorMode.
     */
    private int errorMode = ERR_CONTINUE;
    /**
     * When non-null, start() builds dltProducer, and every failed record in per-record dispatch is
     * published here before the error mode is applied.
     */
    private String deadLetterTopic = null;

    /**
     * A message handler and a batch handler exclude each other, and validateConfig counts the
     * Aussom and Java versions of each kind together.
     */
    private AussomCallback onMessage = null;
    private AussomCallback onBatch = null;
    private AussomCallback onError = null;
    private AussomCallback onAssigned = null;
    private AussomCallback onRevoked = null;

    // Java callbacks (embedded use only).
    public Consumer<ConsumerRecord<byte[], byte[]>> javaOnMessage = null;
    /**
     * Each Java handler is checked before its Aussom counterpart at dispatch, so when both kinds
     * are set only the Java one runs.
     */
    public Consumer<List<ConsumerRecord<byte[], byte[]>>> javaOnBatch = null;
    /**
     * When set, onError is never called, because fireOnError returns right after this one.
     */
    public Consumer<String> javaOnError = null;

    // Live state.
    private volatile boolean running = false;
    /**
     * Volatile so that stop(), running on another thread, sees the consumer that start() publishes
     * and can call wakeup on it.
     */
    private volatile org.apache.kafka.clients.consumer.Consumer<byte[], byte[]> consumer = null;
    /**
     * Written by pause()/resume() from any thread and read by the poll thread in applyPauseFlag.
     */
    private volatile boolean pauseRequested = false;
    /**
     * Touched only by the poll thread. It records that partitions were paused, so resume is called
     * once after a pause and not on every poll.
     */
    private boolean pauseApplied = false;
    /**
     * Created in start() only when deadLetterTopic is set, and closed by closeDltQuietly.
     */
    private Producer<byte[], byte[]> dltProducer = null;

    // Handled-but-uncommitted offsets (next offset to commit per partition).
    private final Map<TopicPartition, Long> pending = new LinkedHashMap<>();

    // ========== Presentation API ==========

    // Called in aussom: `ext:KafkaListener("orders")`
    public AussomType newListener(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The first argument must be an AussomString; anything else fails the cast.
        this.name = ((AussomString) args.get(0)).getValueString();
        return new AussomNull();
    }

    // Called in aussom: `obj.setBootstrap("localhost:9092")`
    public AussomType setBootstrap(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Each setter returns the class instance so that calls can be chained in Aussom.
        this.bootstrap = ((AussomString) args.get(0)).getValueString();
        return env.getClassInstance();
    }

    // Called in aussom: `obj.setGroupId("order-service")`
    public AussomType setGroupId(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.groupId = ((AussomString) args.get(0)).getValueString();
        return env.getClassInstance();
    }

    // Called in aussom: `obj.setTopics(["orders", "refunds"])` -- topic subscription.
    public AussomType setTopics(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Checks that the argument is a list, but each element is still cast to AussomString, so a
        // non-string element fails the cast.
        if (!(args.get(0) instanceof AussomList)) {
            throw new aussomException("KafkaListener.setTopics(): Expected a list of topic names.");
        }
        List<String> out = new ArrayList<>();
        for (AussomType t : ((AussomList) args.get(0)).getValue()) {
            out.add(((AussomString) t).getValueString());
        }
        // Replaces any earlier list. Setting topics while a pattern is set is only rejected later,
        // at start().
        this.topics = out;
        return env.getClassInstance();
    }

    // Called in aussom: `obj.setTopicPattern("orders.*")` -- topic subscription by regex.
    public AussomType setTopicPattern(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.topicPattern = ((AussomString) args.get(0)).getValueString();
        return env.getClassInstance();
    }

    // Called in aussom: `obj.setAutoOffsetReset("earliest")` -- earliest/latest/none.
    public AussomType setAutoOffsetReset(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The mode is lowercased before the check, so "EARLIEST" is accepted and stored as
        // "earliest".
        String mode = ((AussomString) args.get(0)).getValueString().toLowerCase();
        if (!mode.equals("earliest") && !mode.equals("latest") && !mode.equals("none")) {
            throw new aussomException("KafkaListener.setAutoOffsetReset(): Unknown mode '" + mode
                    + "'. Expected earliest, latest, or none.");
        }
        this.autoOffsetReset = mode;
        return env.getClassInstance();
    }

    // Called in aussom: `obj.setPollTimeoutMs(1000)` -- the consumer poll timeout.
    public AussomType setPollTimeoutMs(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.pollTimeoutMs = ((AussomInt) args.get(0)).getValue();
        return env.getClassInstance();
    }

    // Called in aussom: `obj.setMaxPollRecords(500)`
    public AussomType setMaxPollRecords(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Stored as a string in rawCfg, so it reaches the consumer like any pass-through key.
        rawCfg.put("max.poll.records", String.valueOf(((AussomInt) args.get(0)).getValue()));
        return env.getClassInstance();
    }

    // Called in aussom: `obj.setMaxPollIntervalMs(300000)`
    public AussomType setMaxPollIntervalMs(Environment env, ArrayList<AussomType> args) throws aussomException {
        rawCfg.put("max.poll.interval.ms", String.valueOf(((AussomInt) args.get(0)).getValue()));
        return env.getClassInstance();
    }

    // Called in aussom: `obj.setKeyFormat(KafkaFormat.STRING)` -- decode keys before handing them out.
    public AussomType setKeyFormat(Environment env, ArrayList<AussomType> args) throws aussomException {
        // parseFormat turns the format name into the code that wrapRecord reads.
        this.keyFmt = KafkaUtil.parseFormat(((AussomString) args.get(0)).getValueString());
        return env.getClassInstance();
    }

    // Called in aussom: `obj.setValueFormat(KafkaFormat.STRING)` -- decode values before handing them out.
    public AussomType setValueFormat(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.valueFmt = KafkaUtil.parseFormat(((AussomString) args.get(0)).getValueString());
        return env.getClassInstance();
    }

    // Called in aussom: `obj.setConfig("ssl.truststore.type", "PEM")` -- pass-through consumer config.
    public AussomType setConfig(Environment env, ArrayList<AussomType> args) throws aussomException {
        String key = ((AussomString) args.get(0)).getValueString();
        // The key check runs before the put, so a key that it throws on leaves rawCfg unchanged.
        KafkaUtil.checkConfigKey(key);
        rawCfg.put(key, KafkaUtil.configValue(args.get(1)));
        return env.getClassInstance();
    }

    // Called in aussom: `obj.setConfigs({"client.id": "c2"})` -- pass-through consumer configs.
    public AussomType setConfigs(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!(args.get(0) instanceof AussomMap)) {
            throw new aussomException("KafkaListener.setConfigs(): Expected a config map.");
        }
        // Entries are checked and stored one at a time, so a rejected key throws partway through
        // and leaves the earlier entries of the same map in rawCfg.
        for (Map.Entry<String, AussomType> e : ((AussomMap) args.get(0)).getValue().entrySet()) {
            KafkaUtil.checkConfigKey(e.getKey());
            rawCfg.put(e.getKey(), KafkaUtil.configValue(e.getValue()));
        }
        return env.getClassInstance();
    }

    // Called in aussom: `obj.setSslKeystoreFile("my.cert.pem")` -- path resolved by KafkaProducer.resolveTlsPath.
    public AussomType setSslKeystoreFile(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Stored in rawCfg, so the resolved path reaches both the consumer and the dead-letter
        // producer.
        rawCfg.put("ssl.keystore.location",
                KafkaProducer.resolveTlsPath(env, ((AussomString) args.get(0)).getValueString()));
        return env.getClassInstance();
    }

    // Called in aussom: `obj.setSslTruststoreFile("ca.pem")` -- path resolved by KafkaProducer.resolveTlsPath.
    public AussomType setSslTruststoreFile(Environment env, ArrayList<AussomType> args) throws aussomException {
        rawCfg.put("ssl.truststore.location",
                KafkaProducer.resolveTlsPath(env, ((AussomString) args.get(0)).getValueString()));
        return env.getClassInstance();
    }

    // Called in aussom: `obj.setCommitMode(KafkaCommit.BATCH)` -- batch, record, or auto.
    public AussomType setCommitMode(Environment env, ArrayList<AussomType> args) throws aussomException {
        // parseCommitMode throws on an unknown name and leaves the current mode unchanged.
        this.commitMode = parseCommitMode(((AussomString) args.get(0)).getValueString());
        return env.getClassInstance();
    }

    // Called in aussom: `obj.setErrorMode(KafkaError.CONTINUE)` -- continue, seek, or stop.
    public AussomType setErrorMode(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.errorMode = parseErrorMode(((AussomString) args.get(0)).getValueString());
        return env.getClassInstance();
    }

    // Called in aussom: `obj.setDeadLetterTopic("orders.dlt")` -- failed records are also published here.
    public AussomType setDeadLetterTopic(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.deadLetterTopic = ((AussomString) args.get(0)).getValueString();
        return env.getClassInstance();
    }

    // Called in aussom: `obj.setOnMessage(function(msg) { ... })` -- required (or onBatch).
    public AussomType setOnMessage(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.onMessage = requireCallback(args, "setOnMessage");
        return env.getClassInstance();
    }

    // Called in aussom: `obj.setOnBatch(function(batch) { ... })` -- required (or onMessage).
    public AussomType setOnBatch(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.onBatch = requireCallback(args, "setOnBatch");
        return env.getClassInstance();
    }

    // Called in aussom: `obj.setOnError(function(error) { ... })` -- optional.
    public AussomType setOnError(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.onError = requireCallback(args, "setOnError");
        return env.getClassInstance();
    }

    // Called in aussom: `obj.setOnAssigned(function(partitions) { ... })` -- optional rebalance hook.
    public AussomType setOnAssigned(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.onAssigned = requireCallback(args, "setOnAssigned");
        return env.getClassInstance();
    }

    // Called in aussom: `obj.setOnRevoked(function(partitions) { ... })` -- optional rebalance hook.
    public AussomType setOnRevoked(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.onRevoked = requireCallback(args, "setOnRevoked");
        return env.getClassInstance();
    }

    private static AussomCallback requireCallback(ArrayList<AussomType> args, String method) throws aussomException {
        // Rejects a missing argument as well as one whose runtime type is not cCallback, so a
        // non-callback never reaches the cast.
        if (args.isEmpty() || args.get(0).getType() != cType.cCallback) {
            throw new aussomException("KafkaListener." + method + "(): Argument must be a callback.");
        }
        return (AussomCallback) args.get(0);
    }

    // Called in aussom: `obj.getListenerName()`
    public AussomType getListenerName(Environment env, ArrayList<AussomType> args) {
        return new AussomString(name);
    }

    // Called in aussom: `obj.getIsRunning()`
    public AussomType getIsRunning(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(running);
    }

    // Called in aussom: `obj.getIsPaused()`
    public AussomType getIsPaused(Environment env, ArrayList<AussomType> args) {
        // Reports the requested state, which the poll thread applies to the partitions only on its
        // next loop pass.
        return new AussomBool(pauseRequested);
    }

    // Called in aussom: `obj.startListener()` -- runs the poll loop; blocks until stopListener().
    public AussomType startListener(Environment env, ArrayList<AussomType> args) {
        // Blocks the calling thread for the whole poll loop. A throw from start(), such as a
        // config error, a stop-mode handler failure or a failed dead-letter publish, is returned
        // as an AussomException value rather than thrown.
        try {
            start();
        } catch (Exception e) {
            return new AussomException("KafkaListener.startListener(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    // Called in aussom: `obj.stopListener()` -- wakes the blocked poll and shuts down cleanly.
    public AussomType stopListener(Environment env, ArrayList<AussomType> args) {
        try {
            // Returns at once and does not wait for start() to finish closing the consumer.
            stop();
        } catch (Exception e) {
            return new AussomException("KafkaListener.stopListener(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    // Called in aussom: `obj.pauseListener()` -- suspends delivery, keeps polling (heartbeats).
    public AussomType pauseListener(Environment env, ArrayList<AussomType> args) {
        try {
            pause();
        } catch (Exception e) {
            return new AussomException("KafkaListener.pauseListener(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    // Called in aussom: `obj.resumeListener()`
    public AussomType resumeListener(Environment env, ArrayList<AussomType> args) {
        try {
            resume();
        } catch (Exception e) {
            return new AussomException("KafkaListener.resumeListener(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    // ========== Native (Java) API for embedded use ==========

    public void configName(String name) {
        // Unlike the Aussom setters, the config* methods do not validate their input, apart from
        // the commit and error modes.
        this.name = name;
    }

    public void configBootstrap(String bootstrap) {
        this.bootstrap = bootstrap;
    }

    public void configGroupId(String groupId) {
        this.groupId = groupId;
    }

    public void configTopics(List<String> topics) {
        // The list is stored as given, not copied, so later changes by the caller are seen by the
        // next start().
        this.topics = topics;
    }

    public void configAutoOffsetReset(String mode) {
        this.autoOffsetReset = mode;
    }

    public void configPollTimeoutMs(long ms) {
        this.pollTimeoutMs = ms;
    }

    public void configCommitMode(String mode) throws aussomException {
        this.commitMode = parseCommitMode(mode);
    }

    public void configErrorMode(String mode) throws aussomException {
        this.errorMode = parseErrorMode(mode);
    }

    public void configDeadLetterTopic(String topic) {
        this.deadLetterTopic = topic;
    }

    /**
     * Writes straight into rawCfg without the key check that setConfig applies.
     */
    public void configPut(String key, Object value) {
        rawCfg.put(key, value);
    }

    static int parseCommitMode(String mode) throws aussomException {
        // The match is case-insensitive, so "RECORD" gives COMMIT_RECORD.
        switch (mode.toLowerCase()) {
            case "batch":
                return COMMIT_BATCH;
            case "record":
                return COMMIT_RECORD;
            case "auto":
                return COMMIT_AUTO;
            default:
                throw new aussomException("Unknown commit mode '" + mode + "'. Expected batch, record, or auto.");
        }
    }

    static int parseErrorMode(String mode) throws aussomException {
        switch (mode.toLowerCase()) {
            case "continue":
                return ERR_CONTINUE;
            case "seek":
                return ERR_SEEK;
            case "stop":
                return ERR_STOP;
            default:
                throw new aussomException("Unknown error mode '" + mode + "'. Expected continue, seek, or stop.");
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void start() throws Exception {
        // Validation runs before any Kafka client is built, so a bad config creates no
        // connections.
        validateConfig();

        Properties props = new Properties();
        // rawCfg goes in first so the fixed keys below overwrite any same-named entries.
        for (Map.Entry<String, Object> e : rawCfg.entrySet()) {
            props.put(e.getKey(), e.getValue());
        }
        props.put("bootstrap.servers", bootstrap);
        // Falls back to the listener name, which is "kafka-listener" unless newListener or
        // configName changed it.
        props.put("group.id", groupId != null ? groupId : name);
        props.put("auto.offset.reset", autoOffsetReset);
        // Kafka commits on its own only in auto mode.
        props.put("enable.auto.commit", commitMode == COMMIT_AUTO);
        // Records stay raw bytes here, and decoding into keys and values happens later in
        // wrapRecord using keyFmt and valueFmt.
        props.put("key.deserializer", ByteArrayDeserializer.class.getName());
        props.put("value.deserializer", ByteArrayDeserializer.class.getName());

        // Kept in a local variable until setup succeeds, and published to this.consumer only after
        // subscribing and building the dead-letter producer.
        running = true;
        org.apache.kafka.clients.consumer.Consumer<byte[], byte[]> cons;
        try {
            cons = new org.apache.kafka.clients.consumer.KafkaConsumer<>(props);
        } catch (RuntimeException e) {
            running = false;
            throw e;
        }
        try {
            if (topicPattern != null) {
                // Only one of the two subscribe calls runs, because validateConfig made sure
                // exactly one of topicPattern and topics is set.
                cons.subscribe(Pattern.compile(topicPattern), rebalanceListener(cons));
            } else {
                cons.subscribe(topics, rebalanceListener(cons));
            }
            if (deadLetterTopic != null) {
                dltProducer = buildDltProducer();
            }
            this.consumer = cons;
        } catch (Exception e) {
            // On a setup failure the consumer and any dead-letter producer are closed before the
            // original exception is rethrown.
            try { cons.close(); } catch (Exception ignore) {}
            closeDltQuietly();
            running = false;
            throw e;
        }

        try {
            // applyPauseFlag runs before each poll, so a pause request affects the very next
            // fetch.
            while (running) {
                applyPauseFlag(cons);
                ConsumerRecords<byte[], byte[]> records;
                try {
                    // Polled even while paused so heartbeats keep flowing.
                    records = cons.poll(Duration.ofMillis(pollTimeoutMs));
                } catch (WakeupException e) {
                    // A wakeup is treated as a shutdown only when stop() has cleared running; any
                    // other wakeup is rethrown and ends start() through the finally block.
                    if (!running) {
                        break;
                    }
                    throw e;
                }
                // An empty poll goes straight back to the top of the loop, where running and the
                // pause flag are checked again.
                if (records.isEmpty()) {
                    continue;
                }
                // Any exception from dispatch, such as stop mode or a failed dead-letter publish,
                // leaves the loop and is thrown to the caller of start().
                dispatchBatch(cons, records);
            }
        } finally {
            // Always closes the consumer and dead-letter producer and drops pending offsets, so
            // anything not yet committed is redelivered to whoever next reads those partitions.
            closeQuietly();
            running = false;
        }
    }

    @Override
    public void stop() {
        // running is cleared before the wakeup, so the WakeupException handler in start() sees
        // false and breaks out instead of rethrowing.
        running = false;
        // The volatile field is read once into a local variable, so the null check and the wakeup
        // use the same consumer even if closeQuietly clears the field in between.
        org.apache.kafka.clients.consumer.Consumer<byte[], byte[]> c = consumer;
        if (c != null) {
            // Wakes a blocked poll; start() closes the consumer.
            c.wakeup();
        }
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Pauses delivery of polled records to the message callbacks. The poll
     * loop keeps running with the assigned partitions paused.
     */
    public void pause() {
        pauseRequested = true;
    }

    /** Resumes delivery of polled records to the message callbacks. */
    public void resume() {
        pauseRequested = false;
    }

    /** Asserts the listener config is complete and coherent. */
    private void validateConfig() throws aussomException {
        if (bootstrap == null || bootstrap.isEmpty()) {
            throw new aussomException("KafkaListener[" + name + "]: No bootstrap set. Call setBootstrap() first.");
        }
        // Exactly one subscription source is allowed: neither or both is an error.
        if (topics == null && topicPattern == null) {
            throw new aussomException("KafkaListener[" + name
                    + "]: No topics set. Call setTopics() or setTopicPattern().");
        }
        if (topics != null && topicPattern != null) {
            throw new aussomException("KafkaListener[" + name
                    + "]: Both topics and a topic pattern are set. Pick one.");
        }
        // Setting both an Aussom and a Java message handler still counts as one message handler
        // here.
        boolean hasMessage = onMessage != null || javaOnMessage != null;
        boolean hasBatch = onBatch != null || javaOnBatch != null;
        if (!hasMessage && !hasBatch) {
            throw new aussomException("KafkaListener[" + name
                    + "]: No handler set. Call setOnMessage() or setOnBatch().");
        }
        if (hasMessage && hasBatch) {
            throw new aussomException("KafkaListener[" + name
                    + "]: Both a message and a batch handler are set. Pick one.");
        }
        // Record mode needs per-record outcomes, which whole-batch dispatch does not produce.
        if (hasBatch && commitMode == COMMIT_RECORD) {
            throw new aussomException("KafkaListener[" + name
                    + "]: Commit mode 'record' does not compose with batch dispatch.");
        }
        if (hasBatch && deadLetterTopic != null) {
            throw new aussomException("KafkaListener[" + name
                    + "]: A dead-letter topic does not compose with batch dispatch (the listener cannot attribute the failure to one record).");
        }
        // Auto commit may already have moved the committed offset past the failed record, so a
        // seek rewind would not be durable.
        if (errorMode == ERR_SEEK && commitMode == COMMIT_AUTO) {
            throw new aussomException("KafkaListener[" + name
                    + "]: Error mode 'seek' does not compose with commit mode 'auto' (auto-commit may already be past the failed record).");
        }
    }

    private Producer<byte[], byte[]> buildDltProducer() {
        Properties props = new Properties();
        // The producer receives every rawCfg entry too, including consumer-only keys such as
        // max.poll.records, so TLS and other client settings are shared.
        for (Map.Entry<String, Object> e : rawCfg.entrySet()) {
            props.put(e.getKey(), e.getValue());
        }
        props.put("bootstrap.servers", bootstrap);
        // Combined with the blocking get() in publishDeadLetter, each dead-letter send waits for
        // acknowledgement from all in-sync replicas before dispatch continues.
        props.put("acks", "all");
        props.put("key.serializer", ByteArraySerializer.class.getName());
        props.put("value.serializer", ByteArraySerializer.class.getName());
        return new org.apache.kafka.clients.producer.KafkaProducer<>(props);
    }

    private void applyPauseFlag(org.apache.kafka.clients.consumer.Consumer<byte[], byte[]> cons) {
        if (pauseRequested) {
            // Pauses the current assignment on every pass while a pause is requested, so
            // partitions gained in a rebalance are paused on the next pass too.
            cons.pause(cons.assignment());
            pauseApplied = true;
        } else if (pauseApplied) {
            // Resumes whatever the consumer reports as paused, and only once, because pauseApplied
            // is then cleared.
            cons.resume(cons.paused());
            pauseApplied = false;
        }
    }

    private ConsumerRebalanceListener rebalanceListener(final org.apache.kafka.clients.consumer.Consumer<byte[], byte[]> cons) {
        return new ConsumerRebalanceListener() {
            @Override
            public void onPartitionsRevoked(Collection<TopicPartition> partitions) {
                // Pending offsets are committed before partitions move to another member, so the
                // next owner starts after the records handled here. All pending partitions are
                // committed, not only the revoked ones.
                if (commitMode != COMMIT_AUTO) {
                    commitPending(cons);
                }
                // The user hook runs after the commit, so it sees the partitions already
                // committed.
                fireRebalance(onRevoked, partitions, "onRevoked");
            }

            @Override
            public void onPartitionsAssigned(Collection<TopicPartition> partitions) {
                fireRebalance(onAssigned, partitions, "onAssigned");
            }
        };
    }

    /**
     * Hook failures are logged and never rethrown, so a failing hook cannot abort the rebalance.
     */
    private void fireRebalance(AussomCallback cb, Collection<TopicPartition> partitions, String what) {
        if (cb == null) {
            return;
        }
        try {
            // Each call gets a clone of the callback's environment bound to its current object, a
            // pattern also used in dispatchOne, dispatchWholeBatch and fireOnError.
            Environment env = cb.getEnv().clone(cb.getEnv().getCurObj());
            AussomList cargs = new AussomList();
            cargs.add(KafkaConsumer.tpSetToList(partitions));
            cb.call(env, cargs);
        } catch (Exception e) {
            log().log("KafkaListener[" + name + "]: " + what + " handler error: " + e.getMessage());
        }
    }

    private void dispatchBatch(org.apache.kafka.clients.consumer.Consumer<byte[], byte[]> cons,
                               ConsumerRecords<byte[], byte[]> records) throws Exception {
        // The records are copied into a list so the loop can index them and look ahead at the rest
        // when rewinding.
        List<ConsumerRecord<byte[], byte[]>> list = new ArrayList<>();
        for (ConsumerRecord<byte[], byte[]> r : records) {
            list.add(r);
        }

        if (onBatch != null || javaOnBatch != null) {
            dispatchWholeBatch(cons, list);
            return;
        }

        // Per-record dispatch: per-record commits, dead letters, and seek recovery.
        for (int i = 0; i < list.size(); i++) {
            // Checked before each record, so stop() during a batch leaves the remaining records
            // unhandled and uncommitted; the consumer is closed afterwards, and they are fetched
            // again from the committed offset.
            if (!running) {
                // Flush committed progress, then exit the poll loop.
                commitPending(cons);
                return;
            }
            ConsumerRecord<byte[], byte[]> r = list.get(i);
            TopicPartition tp = new TopicPartition(r.topic(), r.partition());
            // A null result means success; otherwise it is the error text from the handler.
            String errText = dispatchOne(r);
            if (errText == null) {
                // Kafka commits the next offset to read, so a record at offset 41 stores 42 for
                // its partition.
                markHandled(tp, r.offset() + 1);
                if (commitMode == COMMIT_RECORD) {
                    commitPending(cons);
                }
                continue;
            }
            log().log("KafkaListener[" + name + "]: handler error at " + tp + "@" + r.offset() + ": " + errText);
            fireOnError(errText);
            // The dead-letter publish comes before the error mode is applied. If it throws, the
            // record is never marked handled and start() ends.
            if (deadLetterTopic != null) {
                publishDeadLetter(r, errText); // throws when the DLT publish fails
            }
            if (errorMode == ERR_CONTINUE) {
                // Under DLT the failed record is parked, so commit past it;
                // without DLT the error mode says keep going, skipping in memory.
                markHandled(tp, r.offset() + 1);
                if (commitMode == COMMIT_RECORD) {
                    commitPending(cons);
                }
                continue;
            }
            if (errorMode == ERR_SEEK) {
                // Commit what precedes the failed record, then rewind so it
                // (and the rest of the batch) is redelivered.
                commitPending(cons);
                // Rewinds the failed partition to the failed record, which also covers its later
                // records in this batch.
                cons.seek(tp, r.offset());
                // Rewind the not-yet-dispatched records of other partitions
                // too: their offsets were fetched but never handled, so the
                // consumer positions would otherwise skip them on the next poll.
                Map<TopicPartition, Long> rewinds = new LinkedHashMap<>();
                // Keeps the lowest remaining offset per other partition. For a failure at p0@10
                // with p0@11, p1@5 and p1@6 still to come, p0 is sought to 10 and p1 to 5.
                for (int j = i + 1; j < list.size(); j++) {
                    ConsumerRecord<byte[], byte[]> rest = list.get(j);
                    TopicPartition rtp = new TopicPartition(rest.topic(), rest.partition());
                    if (!rtp.equals(tp)) {
                        rewinds.merge(rtp, rest.offset(), Math::min);
                    }
                }
                for (Map.Entry<TopicPartition, Long> e : rewinds.entrySet()) {
                    cons.seek(e.getKey(), e.getValue());
                }
                // Returning here skips the batch-mode commit below; progress was already committed
                // before the seek.
                return;
            }
            // ERR_STOP: flush committed progress, then stop the listener.
            commitPending(cons);
            throw new Exception("KafkaListener[" + name + "]: handler error with errorMode=stop: " + errText);
        }

        // Batch mode commits once per poll here. Record mode has already committed, and auto mode
        // has nothing in pending.
        if (commitMode == COMMIT_BATCH) {
            commitPending(cons);
        }
    }

    private void dispatchWholeBatch(org.apache.kafka.clients.consumer.Consumer<byte[], byte[]> cons,
                                    List<ConsumerRecord<byte[], byte[]>> list) throws Exception {
        String errText;
        try {
            // The Java batch handler receives the raw records, while the Aussom handler receives a
            // list of records wrapped with the key and value formats.
            if (javaOnBatch != null) {
                javaOnBatch.accept(list);
                errText = null;
            } else {
                AussomCallback cb = onBatch;
                Environment env = cb.getEnv().clone(cb.getEnv().getCurObj());
                AussomList wrapped = new AussomList();
                for (ConsumerRecord<byte[], byte[]> r : list) {
                    wrapped.add(KafkaRecord.wrapRecord(env, r, keyFmt, valueFmt));
                }
                AussomList cargs = new AussomList();
                cargs.add(wrapped);
                AussomType ret = cb.call(env, cargs);
                // An Aussom callback reports failure by returning an exception value, whose text
                // becomes the error; any other return counts as success.
                errText = (ret != null && ret.isEx()) ? ((AussomException) ret).getText() : null;
            }
        } catch (Exception e) {
            errText = e.getMessage() != null ? e.getMessage() : e.toString();
        }

        if (errText == null) {
            markBatchHandled(list);
            if (commitMode == COMMIT_BATCH) {
                commitPending(cons);
            }
            return;
        }

        log().log("KafkaListener[" + name + "]: batch handler error: " + errText);
        fireOnError(errText);
        // Continue mode marks the whole batch handled, including the records that failed, so they
        // are committed past.
        if (errorMode == ERR_CONTINUE) {
            markBatchHandled(list);
            if (commitMode == COMMIT_BATCH) {
                commitPending(cons);
            }
            return;
        }
        if (errorMode == ERR_SEEK) {
            // Every partition in the batch is rewound to its lowest offset and nothing is
            // committed, so the whole batch is fetched again. For p0@3..5 and p1@8, the seeks go
            // to p0@3 and p1@8.
            Map<TopicPartition, Long> firsts = new LinkedHashMap<>();
            for (ConsumerRecord<byte[], byte[]> r : list) {
                firsts.merge(new TopicPartition(r.topic(), r.partition()), r.offset(), Math::min);
            }
            for (Map.Entry<TopicPartition, Long> e : firsts.entrySet()) {
                cons.seek(e.getKey(), e.getValue());
            }
            return;
        }
        // No commit happens before this throw, so the whole failed batch stays uncommitted.
        throw new Exception("KafkaListener[" + name + "]: batch handler error with errorMode=stop: " + errText);
    }

    // Invokes the message callback; returns an error message, or null on success.
    private String dispatchOne(ConsumerRecord<byte[], byte[]> r) {
        try {
            // When javaOnMessage is set, onMessage is ignored, and the Java handler signals
            // failure only by throwing.
            if (javaOnMessage != null) {
                javaOnMessage.accept(r);
                return null;
            }
            AussomCallback cb = onMessage;
            Environment env = cb.getEnv().clone(cb.getEnv().getCurObj());
            AussomObject wrapped = KafkaRecord.wrapRecord(env, r, keyFmt, valueFmt);
            AussomList cargs = new AussomList();
            cargs.add(wrapped);
            AussomType ret = cb.call(env, cargs);
            // A returned exception value is turned into its text, and any thrown exception is
            // turned into its message.
            return (ret != null && ret.isEx()) ? ((AussomException) ret).getText() : null;
        } catch (Exception e) {
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    private void fireOnError(String errText) {
        // Exceptions from the Java error handler are swallowed, so an error handler can never
        // change the outcome of dispatch.
        if (javaOnError != null) {
            try {
                javaOnError.accept(errText);
            } catch (Exception ignore) {
            }
            return;
        }
        if (onError == null) {
            return;
        }
        try {
            AussomCallback cb = onError;
            Environment env = cb.getEnv().clone(cb.getEnv().getCurObj());
            AussomList cargs = new AussomList();
            // A null error text is passed to the callback as an empty string.
            cargs.add(new AussomString(errText == null ? "" : errText));
            cb.call(env, cargs);
        } catch (Exception e) {
            log().log("KafkaListener[" + name + "]: onError handler error: " + e.getMessage());
        }
    }

    // Publishes the failed record to the dead-letter topic, preserving its headers.
    private void publishDeadLetter(ConsumerRecord<byte[], byte[]> r, String errText) throws Exception {
        // The original headers are kept, and four dlt.* headers are added with the source topic,
        // partition, offset and error text as UTF-8 strings.
        List<Header> headers = new ArrayList<>();
        for (Header h : r.headers()) {
            headers.add(h);
        }
        headers.add(new RecordHeader("dlt.original.topic", r.topic().getBytes(StandardCharsets.UTF_8)));
        headers.add(new RecordHeader("dlt.original.partition",
                String.valueOf(r.partition()).getBytes(StandardCharsets.UTF_8)));
        headers.add(new RecordHeader("dlt.original.offset",
                String.valueOf(r.offset()).getBytes(StandardCharsets.UTF_8)));
        headers.add(new RecordHeader("dlt.error",
                (errText == null ? "" : errText).getBytes(StandardCharsets.UTF_8)));
        // Partition and timestamp are left null, so the producer picks them, while the original
        // key and value bytes are carried over unchanged.
        ProducerRecord<byte[], byte[]> out = new ProducerRecord<>(deadLetterTopic, null, null,
                r.key(), r.value(), headers);
        try {
            // get() blocks until the broker acknowledges or the send fails, which makes the
            // publish synchronous.
            dltProducer.send(out).get();
        } catch (Exception e) {
            // A DLT that cannot take the record must not cost the record:
            // its offset is not committed, and the exception stops the listener.
            String cause = e instanceof ExecutionException && e.getCause() != null
                    ? e.getCause().getMessage() : e.getMessage();
            throw new Exception("KafkaListener[" + name + "]: dead-letter publish to '" + deadLetterTopic
                    + "' failed (" + cause + "); the record stays uncommitted.");
        }
    }

    /**
     * In auto mode nothing is tracked. Otherwise put overwrites, so the entry holds the latest
     * next offset handled for each partition.
     */
    private void markHandled(TopicPartition tp, long nextOffset) {
        if (commitMode != COMMIT_AUTO) {
            pending.put(tp, nextOffset);
        }
    }

    private void markBatchHandled(List<ConsumerRecord<byte[], byte[]>> list) {
        for (ConsumerRecord<byte[], byte[]> r : list) {
            markHandled(new TopicPartition(r.topic(), r.partition()), r.offset() + 1);
        }
    }

    private void commitPending(org.apache.kafka.clients.consumer.Consumer<byte[], byte[]> cons) {
        // An empty map makes no commitSync call.
        if (pending.isEmpty()) {
            return;
        }
        Map<TopicPartition, OffsetAndMetadata> commit = new LinkedHashMap<>();
        for (Map.Entry<TopicPartition, Long> e : pending.entrySet()) {
            commit.put(e.getKey(), new OffsetAndMetadata(e.getValue()));
        }
        // The map is cleared before committing, so a failed commit is only logged; its offsets are
        // not retried unless later records for those partitions add them again.
        pending.clear();
        try {
            cons.commitSync(commit);
        } catch (Exception e) {
            log().log("KafkaListener[" + name + "]: commit failed: " + e.getMessage());
        }
    }

    private void closeQuietly() {
        // The field is set to null before closing, so a concurrent stop() finds no consumer and
        // skips the wakeup.
        org.apache.kafka.clients.consumer.Consumer<byte[], byte[]> cons = this.consumer;
        this.consumer = null;
        if (cons != null) {
            try {
                cons.close();
            } catch (Exception ignore) {
            }
        }
        closeDltQuietly();
        pending.clear();
        // pauseApplied is reset, but pauseRequested is not, so a pause requested before the stop
        // still applies when start() runs again.
        pauseApplied = false;
    }

    private void closeDltQuietly() {
        Producer<byte[], byte[]> p = this.dltProducer;
        this.dltProducer = null;
        if (p != null) {
            try {
                // Waits at most five seconds for the producer to close.
                p.close(Duration.ofSeconds(5));
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Uses the engine logger from the first Aussom callback that has an engine. With Java handlers
     * only, it falls back to FALLBACK_LOG.
     */
    private LoggingInt log() {
        if (onMessage != null && onMessage.getEnv() != null && onMessage.getEnv().getEngine() != null) {
            return onMessage.getEnv().getEngine().getLogger();
        }
        if (onBatch != null && onBatch.getEnv() != null && onBatch.getEnv().getEngine() != null) {
            return onBatch.getEnv().getEngine().getLogger();
        }
        if (onError != null && onError.getEnv() != null && onError.getEnv().getEngine() != null) {
            return onError.getEnv().getEngine().getLogger();
        }
        return FALLBACK_LOG;
    }

    /**
     * A single shared default logger, used whenever no callback provides an engine.
     */
    private static final LoggingInt FALLBACK_LOG = new DefaultLoggingImpl();
}
