/*
 * Runs a Kafka share-group consumer that hands each received record to either a Java handler or an
 * Aussom callback, then acknowledges every record one by one. Settings are gathered first through
 * the Aussom setters or the Java config methods into fields and the rawCfg map. start() then turns
 * them into consumer properties, subscribes, and blocks in a poll loop. Each non-empty batch goes
 * through dispatchBatch, which calls dispatchOne per record, picks ACCEPT, RELEASE or REJECT, and
 * commits synchronously. stop(), pause() and resume() only flip volatile flags, plus a wakeup for
 * stop, so they are meant to be called from another thread while start() blocks.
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

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Consumer;

import org.apache.kafka.clients.consumer.AcknowledgeType;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.ShareConsumer;
import org.apache.kafka.common.KafkaException;
import org.apache.kafka.common.TopicIdPartition;
import org.apache.kafka.common.errors.WakeupException;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;

/**
 * A Kafka share-consumer listener for Aussom. Records are acked individually
 * as they are handled with ACCEPT, RELEASE, or REJECT semantics depending on
 * the configured error mode.
 * <p>
 * This class implements the ClientListenerInt contract as well as all the
 * Aussom public functions needed so it can be used inside of a listen
 * statement in aussom server.  It can also be used standalone through the
 * config and execution functions without aussom server.
 */
public class KafkaShareListener implements ClientListenerInt {
    // Error mode constants.
    static final int ERR_RELEASE = 0; // ack RELEASE -> redelivered later.
    static final int ERR_REJECT = 1;  // ack REJECT -> archived (terminal).
    /**
     * In stop mode the failing record and every later record of the same batch are released, the
     * batch is committed, and only then does start() throw.
     */
    static final int ERR_STOP = 2;    // ack RELEASE and stop the loop.

    /**
     * The name also becomes the group.id when no group id is set, and it tags every log line and
     * error message.
     */
    private String name = "kafka-share-listener";
    private String bootstrap = null;
    /**
     * Optional: validateConfig does not require it, and start() falls back to the listener name
     * when it is null.
     */
    private String groupId = null;
    private List<String> topics = null;
    private long pollTimeoutMs = 1000;
    /**
     * Insertion-ordered raw consumer settings; start() copies them first, so the fixed keys it
     * sets afterwards always win over the same keys stored here.
     */
    private final Map<String, Object> rawCfg = new LinkedHashMap<>();
    /**
     * Formats only reach KafkaRecord.wrapRecord on the Aussom callback path; a Java handler
     * receives the raw byte arrays untouched.
     */
    private int keyFmt = KafkaUtil.FMT_STRING;
    private int valueFmt = KafkaUtil.FMT_STRING;
    private int errorMode = ERR_RELEASE;
    private AussomCallback onMessage = null;
    private AussomCallback onError = null;
    /**
     * When set, this handler takes precedence over onMessage, and it also satisfies
     * validateConfig's handler check on its own.
     */
    public Consumer<ConsumerRecord<byte[], byte[]>> javaOnMessage = null;
    public Consumer<String> javaOnError = null;

    /**
     * These three fields are written by stop(), pause() and resume() from other threads while
     * start() blocks, so volatile keeps the loop seeing their latest values.
     */
    private volatile boolean running = false;
    private volatile ShareConsumer<byte[], byte[]> consumer = null;
    private volatile boolean pauseRequested = false;

    //region Aussom Listener Functions

    public AussomType newListener(Environment env, ArrayList<AussomType> args) throws aussomException {
        // Only records the name; every other setting keeps its default until its own setter is
        // called.
        this.name = ((AussomString)args.get(0)).getValueString();
        return new AussomNull();
    }

    /**
     * Setters return the class instance so Aussom calls can be chained.
     */
    public AussomType setBootstrap(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.bootstrap = ((AussomString)args.get(0)).getValueString();
        return env.getClassInstance();
    }

    public AussomType setGroupId(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.groupId = ((AussomString)args.get(0)).getValueString();
        return env.getClassInstance();
    }

    public AussomType setTopics(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The whole topic list is replaced; an element that is not an AussomString fails the cast
        // with ClassCastException, and this.topics stays as it was.
        if (!(args.get(0) instanceof AussomList))
            throw new aussomException("KafkaShareListener.setTopics(): Expected a list of topic names.");
        List<String> out = new ArrayList<>();
        AussomList lIn = (AussomList)(args.get(0));
        for (AussomType t : lIn.getValue()) { out.add(((AussomString)t).getValueString()); }
        this.topics = out;
        return env.getClassInstance();
    }

    public AussomType setPollTimeoutMs(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.pollTimeoutMs = ((AussomInt)args.get(0)).getValue();
        return env.getClassInstance();
    }

    public AussomType setKeyFormat(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.keyFmt = KafkaUtil.parseFormat(((AussomString)args.get(0)).getValueString());
        return env.getClassInstance();
    }

    public AussomType setValueFormat(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.valueFmt = KafkaUtil.parseFormat(((AussomString)args.get(0)).getValueString());
        return env.getClassInstance();
    }

    public AussomType setConfig(Environment env, ArrayList<AussomType> args) throws aussomException {
        String key = ((AussomString)args.get(0)).getValueString();
        // The key is checked before anything is stored, so a rejected key leaves rawCfg unchanged.
        KafkaUtil.checkConfigKey(key);
        this.rawCfg.put(key, KafkaUtil.configValue(args.get(1)));
        return env.getClassInstance();
    }

    public AussomType setConfigs(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (!(args.get(0) instanceof AussomMap))
            throw new aussomException("KafkaShareListener.setConfigs(): Expected a config map.");
        AussomMap m = (AussomMap)(args.get(0));
        // Entries are stored one at a time, so if a later key is rejected, the entries before it
        // stay in rawCfg.
        for (java.util.Map.Entry<String, AussomType> e : m.getValue().entrySet()) {
            KafkaUtil.checkConfigKey(e.getKey());
            this.rawCfg.put(e.getKey(), KafkaUtil.configValue(e.getValue()));
        }
        return env.getClassInstance();
    }

    public AussomType setSslKeystoreFile(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The resolved path is kept in rawCfg, so it reaches the consumer properties in start(),
        // and a later setConfig with the same key replaces it.
        this.rawCfg.put("ssl.keystore.location", KafkaProducer.resolveTlsPath(env, ((AussomString)args.get(0)).getValueString()));
        return env.getClassInstance();
    }

    public AussomType setSslTruststoreFile(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.rawCfg.put("ssl.truststore.location", KafkaProducer.resolveTlsPath(env, ((AussomString)args.get(0)).getValueString()));
        return env.getClassInstance();
    }

    public AussomType setErrorMode(Environment env, ArrayList<AussomType> args) throws aussomException {
        this.errorMode = parseErrorMode(((AussomString)args.get(0)).getValueString());
        return env.getClassInstance();
    }

    public AussomType setOnMessage(Environment env, ArrayList<AussomType> args) throws aussomException {
        // The isEmpty test runs first so that a call without arguments raises this message instead
        // of an index error.
        if (args.isEmpty() || args.get(0).getType() != cType.cCallback) {
            throw new aussomException("KafkaShareListener.setOnMessage(): Argument must be a callback.");
        }
        this.onMessage = (AussomCallback)(args.get(0));
        return env.getClassInstance();
    }

    public AussomType setOnError(Environment env, ArrayList<AussomType> args) throws aussomException {
        if (args.isEmpty() || args.get(0).getType() != cType.cCallback) {
            throw new aussomException("KafkaShareListener.setOnError(): Argument must be a callback.");
        }
        this.onError = (AussomCallback)(args.get(0));
        return env.getClassInstance();
    }

    public AussomType getListenerName(Environment env, ArrayList<AussomType> args) {
        return new AussomString(this.name);
    }

    public AussomType getIsRunning(Environment env, ArrayList<AussomType> args) {
        return new AussomBool(this.running);
    }

    public AussomType getIsPaused(Environment env, ArrayList<AussomType> args) {
        // Reports the requested state, not whether the loop has actually reached its sleep; a
        // batch already being dispatched still finishes.
        return new AussomBool(this.pauseRequested);
    }

    public AussomType startListener(Environment env, ArrayList<AussomType> args) {
        // start() blocks for the whole life of the loop, so this call only returns after a stop or
        // a failure; failures come back as an AussomException value rather than being thrown.
        try {
            start();
        }
        catch (Exception e) {
            return new AussomException("KafkaShareListener.startListener(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType stopListener(Environment env, ArrayList<AussomType> args) {
        try {
            // stop() only sets a flag and wakes the consumer, so this returns at once while the
            // loop winds down on its own thread.
            stop();
        }
        catch (Exception e) {
            return new AussomException("KafkaShareListener.stopListener(): " + e.getMessage());
        }
        return env.getClassInstance();
    }

    public AussomType pauseListener(Environment env, ArrayList<AussomType> args) {
        pause();
        return env.getClassInstance();
    }

    public AussomType resumeListener(Environment env, ArrayList<AussomType> args) {
        resume();
        return env.getClassInstance();
    }

    //endregion

    //region Java Config Functions (and shims)

    public void configName(String name) { this.name = name; }
    public void configBootstrap(String bootstrap) { this.bootstrap = bootstrap; }
    public void configGroupId(String groupId) { this.groupId = groupId; }
    public void configTopics(List<String> topics) { this.topics = topics; }
    public void configPollTimeoutMs(long ms) { this.pollTimeoutMs = ms; }

    public void configErrorMode(String mode) throws aussomException {
        this.errorMode = parseErrorMode(mode);
    }

    static int parseErrorMode(String mode) throws aussomException {
        // Matching is case-insensitive, so "Reject" gives ERR_REJECT; a null mode throws
        // NullPointerException from toLowerCase.
        switch (mode.toLowerCase()) {
            case "release": return ERR_RELEASE;
            case "reject": return ERR_REJECT;
            case "stop": return ERR_STOP;
            default: throw new aussomException("Unknown error mode '" + mode + "'. Expected release, reject, or stop.");
        }
    }

    /**
     * Gets the name of this listener (ClientListenerInt implementation).
     *
     * @return The name of this listener.
     */
    public String getName() {
        return this.name;
    }

    //endregion

    //region Execution Functions

    /**
     * Validates config and runs the share-consumer poll loop. Blocks until
     * stop() is called or a handler fails with the stop error mode.
     *
     * @throws Exception Failed to create consumer or handler failed in stop mode.
     */
    public void start() throws Exception {
        // Validation happens before any consumer is created, so a missing setting never opens a
        // connection.
        validateConfig();

        Properties props = new Properties();
        // Raw settings are copied first; the put calls below then override any bootstrap, group,
        // acknowledgement-mode or deserializer keys given through setConfig.
        for (java.util.Map.Entry<String, Object> e : this.rawCfg.entrySet()) { props.put(e.getKey(), e.getValue()); }
        props.put("bootstrap.servers", this.bootstrap);
        // For example, with no group id and the default name, the group is "kafka-share-listener".
        props.put("group.id", this.groupId != null ? this.groupId : this.name);
        // Explicit mode is required because dispatchBatch acknowledges every record itself before
        // calling commitSync.
        props.put("share.acknowledgement.mode", "explicit");
        // Keys and values are kept as bytes; any formatting is applied later, per record, on the
        // Aussom callback path.
        props.put("key.deserializer", ByteArrayDeserializer.class.getName());
        props.put("value.deserializer", ByteArrayDeserializer.class.getName());

        ShareConsumer<byte[], byte[]> cons = new org.apache.kafka.clients.consumer.KafkaShareConsumer<>(props);
        try {
            this.running = true;
            cons.subscribe(this.topics);
            // The consumer is published to the field only after subscribe succeeds, so stop() can
            // only wake a subscribed consumer; on failure the new consumer is closed and the error
            // rethrown.
            this.consumer = cons;
        }
        catch (Exception e) {
            this.running = false;
            try { cons.close(); } catch (Exception ignored) { }
            throw e;
        }

        try {
            while (this.running) {
                if (this.pauseRequested) {
                    // While paused nothing is polled; the sleep is capped so resume() or stop() is
                    // noticed soon, for example 250 ms when pollTimeoutMs is 1000, but 100 ms when
                    // it is 100.
                    Thread.sleep(Math.min(this.pollTimeoutMs, 250));
                    continue;
                }

                ConsumerRecords<byte[], byte[]> records;
                try {
                    records = cons.poll(Duration.ofMillis(this.pollTimeoutMs));
                }
                catch (WakeupException we) {
                    // A wakeup caused by stop() has already cleared running, so it ends the loop;
                    // a wakeup with running still true is rethrown.
                    if (!this.running) break;
                    throw we;
                }
                // An empty poll simply loops again, rechecking running and pauseRequested.
                if (records.isEmpty()) continue;

                dispatchBatch(cons, records);
            }
        }
        catch (InterruptedException e) {
            // Closed before the flag is restored, so the close is not cut short by it.
            closeQuietly();
            Thread.currentThread().interrupt();
        }
        catch (WakeupException we) {
            // stop() during a batch wakes its commitSync instead of a poll; that too is a normal stop.
            if (this.running) throw we;
        }
        finally {
            // Runs on every exit, including a stop-mode exception, so the consumer is closed and
            // running reads false afterwards.
            closeQuietly();
            this.running = false;
        }
    }

    /**
     * Signals the poll loop to stop and wakes the consumer. Records of the
     * current batch that were not yet handled are acked with RELEASE.
     */
    public void stop() {
        // running is cleared before the wakeup, so the WakeupException raised in poll is seen as a
        // normal stop.
        this.running = false;
        ShareConsumer<byte[], byte[]> c = this.consumer;
        // The consumer is null before subscribe succeeds and after closeQuietly, in which case
        // only the flag is set.
        if (c != null) { c.wakeup(); }
    }

    public boolean isRunning() { return this.running; }

    /**
     * The flag is only read between polls, so a batch being dispatched is fully handled before the
     * pause takes effect.
     */
    public void pause() { this.pauseRequested = true; }
    public void resume() { this.pauseRequested = false; }

    //endregion

    //region Dispatch + Error Support

    private void validateConfig() throws aussomException {
        if (this.bootstrap == null || this.bootstrap.isEmpty())
            throw new aussomException("KafkaShareListener[" + this.name + "]: No bootstrap set. Call setBootstrap() first.");
        if (this.topics == null || this.topics.isEmpty())
            throw new aussomException("KafkaShareListener[" + this.name + "]: No topics set. Call setTopics().");
        // Either handler is enough; dispatchOne prefers javaOnMessage when both are set.
        if (this.onMessage == null && this.javaOnMessage == null)
            throw new aussomException("KafkaShareListener[" + this.name + "]: No message handler set. Call setOnMessage().");
    }

    /**
     * Delivers one batch. Every record (handled, errored, or skipped after a
     * stop-mode failure) gets exactly one acknowledge call; propagates the
     * stop-mode failure only after the batch is fully acked and committed.
     */
    private void dispatchBatch(ShareConsumer<byte[], byte[]> cons, ConsumerRecords<byte[], byte[]> records) throws Exception {
        String haltText = null;
        for (ConsumerRecord<byte[], byte[]> r : records) {
            // Example in stop mode with three records where the second fails: the first is
            // accepted, the second released and haltText set, the third released here without
            // calling the handler.
            if (haltText != null || !this.running) {
                cons.acknowledge(r, AcknowledgeType.RELEASE); // stopping: give the rest back.
                continue;
            }
            // Successful records are accepted right away; failed ones fall through to logging,
            // onError and the error-mode choice.
            String errText = dispatchOne(r);
            if (errText == null) {
                cons.acknowledge(r, AcknowledgeType.ACCEPT);
                continue;
            }

            log().log("KafkaShareListener[" + this.name + "]: handler error at " +
                r.topic() + "-" + r.partition() + "@" + r.offset() + ": " + errText);
            // onError fires for every failed record, whatever the error mode.
            fireOnError(errText);

            if (this.errorMode == ERR_RELEASE) {
                cons.acknowledge(r, AcknowledgeType.RELEASE);
            }
            else if (this.errorMode == ERR_REJECT) {
                cons.acknowledge(r, AcknowledgeType.REJECT);
            }
            else {
                cons.acknowledge(r, AcknowledgeType.RELEASE);
                haltText = errText;
            }
        }

        // Synchronous commit of the acknowledgements; per-partition failures
        // are logged but are not fatal to the loop.
        Map<TopicIdPartition, Optional<KafkaException>> result = cons.commitSync();
        for (Map.Entry<TopicIdPartition, Optional<KafkaException>> e : result.entrySet()) {
            if (e.getValue().isPresent()) {
                log().log("KafkaShareListener[" + this.name + "]: acknowledge commit error on " +
                    e.getKey().topicPartition() + ": " + e.getValue().get().getMessage());
            }
        }

        // The stop-mode exception is raised only after the commit, so the released records are
        // handed back before start() exits.
        if (haltText != null) {
            throw new Exception("KafkaShareListener[" + this.name + "]: handler error with errorMode=stop: " + haltText);
        }
    }

    /**
     * Returns null when the record was handled, the error text when the
     * handler failed.
     */
    private String dispatchOne(ConsumerRecord<byte[], byte[]> r) {
        try {
            // The Java handler gets the raw record, and a normal return counts as success.
            if (this.javaOnMessage != null) {
                this.javaOnMessage.accept(r);
                return null;
            }
            AussomCallback cb = this.onMessage;
            // A fresh clone of the callback's environment is made for each record, so one call's
            // local state does not carry into the next.
            Environment env = cb.getEnv().clone(cb.getEnv().getCurObj());
            AussomObject wrapped = KafkaRecord.wrapRecord(env, r, this.keyFmt, this.valueFmt);
            AussomList cargs = new AussomList();
            cargs.add(wrapped);
            AussomType ret = cb.call(env, cargs);
            // An Aussom callback reports failure by returning an exception value rather than by
            // throwing, so the value is checked here.
            if (ret != null && ret.isEx()) {
                return ((AussomException)ret).getText();
            }
            return null;
        }
        catch (Exception e) {
            // Covers exceptions from wrapping the record, from the callback and from the Java
            // handler alike.
            return e.getMessage() != null ? e.getMessage() : e.toString();
        }
    }

    private void fireOnError(String errText) {
        // A Java error handler replaces the Aussom one, and its own exceptions are swallowed so
        // the batch can go on being acknowledged.
        if (this.javaOnError != null) {
            try { this.javaOnError.accept(errText); } catch (Exception ignored) { }
            return;
        }
        if (this.onError == null) return;
        try {
            AussomCallback cb = this.onError;
            Environment env = cb.getEnv().clone(cb.getEnv().getCurObj());
            AussomList cargs = new AussomList();
            // A null error text is passed to the Aussom callback as an empty string.
            cargs.add(new AussomString(errText == null ? "" : errText));
            cb.call(env, cargs);
        }
        catch (Exception e) {
            log().log("KafkaShareListener[" + this.name + "]: onError handler error: " + e.getMessage());
        }
    }

    private void closeQuietly() {
        ShareConsumer<byte[], byte[]> cons = this.consumer;
        // The field is cleared before closing, so a later stop() finds null and does not wake a
        // closed consumer.
        this.consumer = null;
        if (cons != null) { try { cons.close(); } catch (Exception ignored) { } }
    }

    private LoggingInt log() {
        // Uses the engine logger of the message callback, then that of the error callback, and
        // only without either uses the shared default logger.
        if (this.onMessage != null && this.onMessage.getEnv() != null && this.onMessage.getEnv().getEngine() != null) {
            return this.onMessage.getEnv().getEngine().getLogger();
        }
        if (this.onError != null && this.onError.getEnv() != null && this.onError.getEnv().getEngine() != null) {
            return this.onError.getEnv().getEngine().getLogger();
        }
        return FALLBACK_LOG;
    }

    /**
     * Static, so every listener with no Aussom callbacks, such as one driven only by Java
     * handlers, logs through this single instance.
     */
    private static final LoggingInt FALLBACK_LOG = new DefaultLoggingImpl();

    //endregion
}
