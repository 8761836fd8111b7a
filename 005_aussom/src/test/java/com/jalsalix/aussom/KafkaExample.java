/*
 * Plays the interpreter's part for the kafka module: it makes the script classes as a script's
 * `new X(...)` would and calls their script methods through the stand-in engine, with Java lambdas
 * as the script's callback functions. Each job is one method, which the tests run against an
 * in-process broker; main() runs them all against a running broker and prints what they give:
 *   java -cp "$(bin/classpath):005_aussom/target/classes:005_aussom/target/test-classes:stubs/aussom/target/classes" \
 *       com.jalsalix.aussom.KafkaExample [bootstrap]        (default localhost:9092)
 */
package com.jalsalix.aussom;

import com.aussom.Engine;
import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomCallback;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.jalsalix.aussomserver.listener.ClientListenerInt;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BiFunction;

public class KafkaExample {
    /**
     * One engine builds every script object in the example; fn() builds each callback's
     * Environment on it.
     */
    final Engine engine = new Engine();
    /**
     * Every object that connects gets this broker address, through its constructor or through
     * setBootstrap.
     */
    final String bootstrap;

    KafkaExample(String bootstrap) {
        this.bootstrap = bootstrap;
    }

    public static void main(String[] args) throws Exception {
        KafkaExample ex = new KafkaExample(args.length > 0 ? args[0] : "localhost:9092");
        // Names get a millisecond prefix, so each run uses new topics and groups and does not read
        // records left by an earlier run.
        String run = "aussom-example-" + System.currentTimeMillis();
        String topic = run + "-topic";
        // The admin job must run first, because it creates the topic and sets the earliest reset
        // for both share groups used later.
        System.out.println("admin: topic listed = " + ex.admin(topic, run + "-share", run + "-share2").contains(topic));
        System.out.println("produce: " + ex.produce(topic, 3));
        Consumed c = ex.consume(topic, run + "-group");
        System.out.println("consume: " + c.records() + " committed=" + c.committed()
                + " asyncCommit=" + c.asyncCommit() + " afterSeek=" + c.afterSeek());
        System.out.println("share consume: " + ex.shareConsume(topic, run + "-share"));
        System.out.println("listener: " + ex.listen(topic, run + "-listener"));
        System.out.println("share listener: " + ex.shareListen(topic, run + "-share2"));
    }

    // ---- script values ----

    static AussomString s(String v) {
        return new AussomString(v);
    }

    static AussomInt n(long v) {
        return new AussomInt(v);
    }

    static AussomList list(AussomType... items) {
        AussomList out = new AussomList();
        for (AussomType t : items) {
            out.add(t);
        }
        return out;
    }

    /**
     * Arguments alternate between a String name and an AussomType value: map("a", x, "b", y) gives
     * {a: x, b: y}.
     */
    static AussomMap map(Object... kv) {
        AussomMap out = new AussomMap();
        for (int i = 0; i < kv.length; i += 2) {
            out.put((String) kv[i], (AussomType) kv[i + 1]);
        }
        return out;
    }

    /** A script function `function(args...) { ... }`. */
    AussomCallback fn(BiFunction<Environment, AussomList, AussomType> body) {
        // Each callback gets a new Environment on the shared engine.
        return new AussomCallback(new Environment(engine), body);
    }

    /** A script's `new cls(args...)`: the object, then its extern constructor call ctor(args...). */
    AussomObject make(String cls, String ctor, AussomType... args) throws aussomException {
        AussomObject obj = engine.instantiateObject(cls);
        // The constructor is an ordinary script method, called on the object once it exists.
        call(obj, ctor, args);
        return obj;
    }

    /** Calls a script method; an exception value ends the example with its text. */
    AussomType call(AussomObject obj, String method, AussomType... args) throws aussomException {
        AussomType ret = engine.call(obj, method, args);
        // The engine gives errors back as an exception value, not as a thrown exception, so one is
        // turned into an aussomException here.
        if (ret.isEx()) {
            throw new aussomException(((AussomException) ret).getText());
        }
        return ret;
    }

    /** A record as "key=value{headers}@offset". */
    String show(AussomObject rec) throws aussomException {
        // Joins the toString of each script value, with the headers map placed between value and
        // offset.
        return call(rec, "getKey") + "=" + call(rec, "getValue") + call(rec, "getHeaders") + "@" + call(rec, "getOffset");
    }

    // ---- jobs ----

    /** Creates the topic, lets the share groups start at the earliest offset, lists topic names. */
    List<String> admin(String topic, String... shareGroups) throws aussomException {
        AussomObject admin = make("KafkaAdmin", "newAdmin", s(bootstrap));
        call(admin, "connect");
        call(admin, "createTopic", s(topic), n(1), n(1));
        for (String g : shareGroups) {
            // share.auto.offset.reset=earliest lets the share groups read records produced before
            // they join.
            call(admin, "alterConfigs", s("group"), s(g),
                    list(map("name", s("share.auto.offset.reset"), "value", s("earliest"))));
        }
        List<String> names = new ArrayList<>();
        // listTopics returns a list of maps, and each map's "name" entry holds the topic name.
        for (AussomType t : ((AussomList) call(admin, "listTopics")).getValue()) {
            names.add(((AussomMap) t).getValue().get("name").toString());
        }
        call(admin, "close");
        return names;
    }

    /** Sends count records with a header and one more in a transaction; gives the send metadata. */
    List<AussomType> produce(String topic, int count) throws aussomException {
        List<AussomType> out = new ArrayList<>();
        AussomObject p = make("KafkaProducer", "newProducer", s(bootstrap));
        call(p, "setAcks", s("all"));
        call(p, "connect");
        for (int i = 0; i < count; i++) {
            // Each send carries the header source=example, and its returned metadata is kept.
            out.add(call(p, "send", s(topic), s("k" + i), s("v" + i), map("source", s("example"))));
        }
        call(p, "close");

        // The transactional producer follows the order the Kafka client requires:
        // initTransactions, beginTransaction, send, commitTransaction.
        AussomObject tx = make("KafkaProducer", "newProducer", s(bootstrap));
        call(tx, "setTransactionalId", s(topic + "-tx"));
        call(tx, "connect");
        call(tx, "initTransactions");
        call(tx, "beginTransaction");
        call(tx, "sendAsync", s(topic), s("k" + count), s("v" + count));
        // flush() is what sends the async record, and its return value takes that record's place
        // in the list.
        out.add(call(tx, "flush"));
        call(tx, "commitTransaction");
        call(tx, "close");
        return out;
    }

    record Consumed(List<String> records, List<String> assigned, AussomType committed, String asyncCommit, String afterSeek) {
    }

    /** Reads the topic from the start in a group, commits async then sync, seeks back to offset 0. */
    Consumed consume(String topic, String group) throws aussomException {
        AussomObject c = make("KafkaConsumer", "newConsumer", s(bootstrap), s(group));
        call(c, "setAutoOffsetReset", s("earliest"));
        // With auto commit off, only the explicit commits below store offsets.
        call(c, "setEnableAutoCommit", new AussomBool(false));
        // read_committed shows the transactional record only after its commit, so 4 records are
        // expected: count = 3, plus 1.
        call(c, "setIsolationLevel", s("read_committed"));
        call(c, "connect");
        List<String> assigned = new CopyOnWriteArrayList<>();
        // The callback's first argument is the assignment it reports; each call is recorded.
        call(c, "subscribe", list(s(topic)), fn((env, args) -> {
            assigned.add(args.getValue().get(0).toString());
            return null;
        }));
        List<String> records = new ArrayList<>();
        // There are up to 40 polls of 500 ms, so about 20 s if every poll waits its full time,
        // stopping once 4 records are in.
        for (int i = 0; i < 40 && records.size() < 4; i++) {
            for (AussomType rec : ((AussomList) call(c, "poll", n(500))).getValue()) {
                records.add(show((AussomObject) rec));
            }
        }
        List<String> async = new CopyOnWriteArrayList<>();
        // The async callback gets the offsets and an error. It may not have run yet, and then
        // asyncCommit is null.
        call(c, "commitAsync", fn((env, args) -> {
            async.add(args.getValue().get(0) + " error=" + args.getValue().get(1));
            return null;
        }));
        call(c, "commitSync");
        AussomType committed = call(c, "committed", list(map("topic", s(topic), "partition", n(0))));
        // seek(topic, partition 0, offset 0) makes the next poll start again at the first record.
        call(c, "seek", s(topic), n(0), n(0));
        // Only the first record of that poll is kept, with a 5 s timeout.
        String afterSeek = show((AussomObject) ((AussomList) call(c, "poll", n(5000))).getValue().get(0));
        call(c, "close");
        return new Consumed(records, assigned, committed, async.isEmpty() ? null : async.get(0), afterSeek);
    }

    /** Reads the topic through a share group in explicit mode, accepting each record, and commits. */
    List<String> shareConsume(String topic, String group) throws aussomException {
        AussomObject sc = make("KafkaShareConsumer", "newShareConsumer", s(bootstrap), s(group));
        // In explicit mode each polled record is acknowledged before the commit.
        call(sc, "setAckMode", s("explicit"));
        call(sc, "connect");
        call(sc, "subscribe", list(s(topic)));
        List<String> out = new ArrayList<>();
        for (int i = 0; i < 40 && out.size() < 4; i++) {
            for (AussomType rec : ((AussomList) call(sc, "poll", n(500))).getValue()) {
                out.add(show((AussomObject) rec));
                call(sc, "acknowledge", rec, s("accept"));
            }
            // commitSync returns a list of errors; any error at all ends the example.
            AussomType errors = call(sc, "commitSync");
            if (!((AussomList) errors).getValue().isEmpty()) {
                throw new aussomException("share commit errors: " + errors);
            }
        }
        call(sc, "close");
        return out;
    }

    /** A KafkaListener started by the script's startListener() on a thread of its own. */
    List<String> listen(String topic, String group) throws Exception {
        AussomObject l = make("KafkaListener", "newListener", s("example-listener"));
        call(l, "setBootstrap", s(bootstrap));
        call(l, "setGroupId", s(group));
        call(l, "setTopics", list(s(topic)));
        call(l, "setAutoOffsetReset", s("earliest"));
        call(l, "setPollTimeoutMs", n(200));
        List<String> got = new CopyOnWriteArrayList<>();
        // The callback runs on the listener's thread. A failure in show() goes back as an
        // exception value, because an exception cannot be thrown through the callback.
        call(l, "setOnMessage", fn((env, args) -> {
            try {
                got.add(show((AussomObject) args.getValue().get(0)));
            } catch (aussomException e) {
                return new AussomException(e.getMessage());
            }
            return null;
        }));
        // startListener() blocks while polling, so it runs on its own thread and is ended from
        // this thread by stopListener().
        Thread t = new Thread(() -> {
            try {
                call(l, "startListener");
            } catch (aussomException e) {
                got.add("startListener failed: " + e.getMessage());
            }
        });
        t.start();
        waitFor(got, 4);
        call(l, "stopListener");
        // The join is capped at 10 s, so a listener that does not stop cannot hang the example.
        t.join(10_000);
        return got;
    }

    /** A KafkaShareListener run by the server: start() on the server's thread, stop() later. */
    List<String> shareListen(String topic, String group) throws Exception {
        AussomObject l = make("KafkaShareListener", "newListener", s("example-share-listener"));
        call(l, "setBootstrap", s(bootstrap));
        call(l, "setGroupId", s(group));
        call(l, "setTopics", list(s(topic)));
        call(l, "setPollTimeoutMs", n(200));
        List<String> got = new CopyOnWriteArrayList<>();
        call(l, "setOnMessage", fn((env, args) -> {
            try {
                got.add(show((AussomObject) args.getValue().get(0)));
            } catch (aussomException e) {
                return new AussomException(e.getMessage());
            }
            return null;
        }));
        // The extern object is the server-side listener. Its start() and stop() are called
        // directly, as the server would call them.
        ClientListenerInt server = (ClientListenerInt) l.getExternObject();
        Thread t = new Thread(() -> {
            try {
                server.start();
            } catch (Exception e) {
                got.add("start failed: " + e.getMessage());
            }
        }, server.getName());
        t.start();
        waitFor(got, 4);
        server.stop();
        t.join(10_000);
        return got;
    }

    private static void waitFor(List<String> got, int count) throws InterruptedException {
        // Waits up to 300 × 100 ms, about 30 s. It returns whether or not count was reached, so a
        // short list shows the shortfall.
        for (int i = 0; i < 300 && got.size() < count; i++) {
            Thread.sleep(100);
        }
    }
}
