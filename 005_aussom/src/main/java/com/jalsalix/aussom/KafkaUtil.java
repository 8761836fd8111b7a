/*
 * Converts values between the Aussom runtime and the Java types the Kafka client library uses, and
 * reads optional script arguments. Keys, values and headers pass through toBytes and fromBytes
 * under a format flag from parseFormat: string format means UTF-8 text, and bytes format means a
 * Buffer object whose ABuffer extern holds the raw array. Topic-partition and offset maps are
 * translated to and from TopicPartition and OffsetAndMetadata, with toOffsets and offsetsToList
 * reusing toTopicPartition and tpToMap. Config values are turned into strings or string lists and
 * merged into Properties, and checkConfigKey rejects certain keys. All methods are static and hold
 * no state; newBuffer and wrap rely on the Environment's engine to find or build Aussom classes.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.astClass;
import com.aussom.ast.aussomException;
import com.aussom.stdlib.ABuffer;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomObject;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;
import com.aussom.types.cType;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.header.Headers;
import org.apache.kafka.common.header.internals.RecordHeader;

/**
 * Shared conversion helpers for the kafka library. Builds Aussom objects by class name
 * and converts between Aussom runtime values and the Java/byte values the Kafka clients expect.
 */
public class KafkaUtil {
    /** Key/value payload format: "string" (default) or "bytes". */
    public static final int FMT_STRING = 0;
    /**
     * Any int other than FMT_BYTES is treated as string format, because formatName, toBytes and
     * fromBytes only test for equality with FMT_BYTES.
     */
    public static final int FMT_BYTES = 1;

    /** Config keys that must be managed through their safe setters (path sandbox), not set directly. */
    private static final String[] GUARDED_KEYS = {
            "ssl.keystore.location",
            "ssl.truststore.location"
    };

    // ###########################################
    // ################ Args ####################
    // ###########################################

    public static boolean isNull(ArrayList<AussomType> args, int idx) {
        // An index past the end counts the same as an explicit Null, so trailing optional args may
        // be left out; for example, with two args isNull(args, 2) is true.
        return args.size() <= idx || args.get(idx).getType() == cType.cNull;
    }

    /**
     * Returns def for a missing or Null arg; otherwise it casts to AussomString without checking
     * the type, so the arg is expected to already be a string.
     */
    public static String optString(ArrayList<AussomType> args, int idx, String def) {
        if (isNull(args, idx)) return def;
        return ((AussomString) args.get(idx)).getValueString();
    }

    /**
     * The AussomInt value is returned as a long, with def covering a missing or Null arg.
     */
    public static long optInt(ArrayList<AussomType> args, int idx, long def) {
        if (isNull(args, idx)) return def;
        return ((AussomInt) args.get(idx)).getValue();
    }

    public static boolean optBool(ArrayList<AussomType> args, int idx, boolean def) {
        if (isNull(args, idx)) return def;
        return ((AussomBool) args.get(idx)).getValue();
    }

    // ###########################################
    // ############## Formats / bytes ###########
    // ###########################################

    /**
     * Parses a format name ("string" or "bytes").
     *
     * @param fmt Format name
     * @return FMT_STRING or FMT_BYTES.
     * @throws aussomException If the format is unknown.
     */
    public static int parseFormat(String fmt) throws aussomException {
        // Matching is case-insensitive, so "BYTES" and "String" are both accepted.
        switch (fmt.toLowerCase()) {
            case "string":
                return FMT_STRING;
            case "bytes":
                return FMT_BYTES;
            default:
                throw new aussomException("Unknown format '" + fmt + "'. Expected string or bytes.");
        }
    }

    /**
     * Acts as the inverse of parseFormat when reporting the current setting; every value except
     * FMT_BYTES is reported as "string".
     */
    public static String formatName(int fmt) {
        return fmt == FMT_BYTES ? "bytes" : "string";
    }

    /**
     * Converts an Aussom value to a byte array for a key/value/header payload. A string is
     * UTF-8 encoded in "string" format; a Buffer object is used raw in "bytes" format. A Null
     * value yields null (Kafka null key/value means "absent").
     *
     * @param val Aussom value or null.
     * @param fmt FMT_STRING or FMT_BYTES.
     * @return Byte array or null.
     * @throws aussomException If the value does not match the format.
     */
    public static byte[] toBytes(AussomType val, int fmt) throws aussomException {
        // In either format, a Java null and an Aussom Null both give a null array, which stands
        // for an absent key or value.
        if (val == null || val.getType() == cType.cNull) {
            return null;
        }

        if (fmt == FMT_BYTES) {
            // In bytes format only a Buffer object is accepted, and a string here makes
            // getBufferBytes throw; this method returns the ABuffer's array and makes no copy of
            // it.
            return getBufferBytes(val);
        }

        // String format rejects everything except AussomString, including Buffer objects, ints and
        // maps; for example, an int 5 throws instead of becoming "5".
        if (!(val instanceof AussomString)) {
            throw new aussomException("Expected a string value (format is 'string'; use " +
                    "setKeyFormat/setValueFormat for Buffer payloads).");
        }

        // For example, "hé" encodes to three bytes, because é takes two bytes in UTF-8.
        return ((AussomString) val).getValueString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Converts a byte array to an Aussom value per the format. Bytes are wrapped as a Buffer
     * object in "bytes" format or UTF-8 decoded to a string otherwise.
     * Null bytes yield a Null value. A received tombstone uses this too (yielding Null).
     *
     * @param env Aussom environment.
     * @param data Byte array or null.
     * @param fmt FMT_STRING or FMT_BYTES.
     * @return Aussom value.
     * @throws aussomException If Buffer is not loaded in "bytes" mode.
     */
    public static AussomType fromBytes(Environment env, byte[] data, int fmt) throws aussomException {
        // A null array, such as a tombstone value or a record with no key, maps to Null in both
        // formats.
        if (data == null) {
            return new AussomNull();
        }

        if (fmt == FMT_BYTES) {
            // newBuffer returns null when the engine has no Buffer class or when building the
            // object throws, and that null becomes the error below.
            AussomObject buff = KafkaUtil.newBuffer(env, data);
            if (buff == null) {
                throw new aussomException("Buffer class is not loaded.");
            }
            return buff;
        }

        // Bytes that are not valid UTF-8 are decoded with replacement characters by the String
        // constructor rather than failing.
        return new AussomString(new String(data, StandardCharsets.UTF_8));
    }

    // ###########################################
    // #############  TopicPartition ############
    // ###########################################

    /**
     * Converts a { topic, partition } Aussom map into a Java TopicPartition.
     *
     * @param arg Aussom value.
     * @return TopicPartition.
     * @throws aussomException If the shape is invalid.
     */
    public static TopicPartition toTopicPartition(AussomType arg) throws aussomException {
        // Only the "topic" and "partition" keys are read, so extra keys such as "offset" in
        // toOffsets entries are ignored here.
        if (!(arg instanceof AussomMap)) {
            throw new aussomException("Expected a topic-partition map { \"topic\": string, \"partition\": int }.");
        }

        Map<String, AussomType> m = ((AussomMap) arg).getValue();
        AussomType topic = m.get("topic");
        AussomType partition = m.get("partition");
        // A missing key gives null from the map, which fails the instanceof test, so an absent key
        // and a wrongly typed one raise the same error.
        if (!(topic instanceof AussomString) || !(partition instanceof AussomInt)) {
            throw new aussomException("A topic-partition map needs a string 'topic' and an int 'partition'.");
        }

        // The partition's long is narrowed to int by a cast, so a value outside the int range
        // wraps instead of raising an error; for example, 4294967297 becomes partition 1.
        return new TopicPartition(((AussomString) topic).getValueString(),
                (int) ((AussomInt) partition).getValue());
    }

    /**
     * Converts a list of { topic, partition } maps into TopicPartitions.
     *
     * @param arg Aussom value.
     * @return List of TopicPartition.
     * @throws aussomException If the shape is invalid.
     */
    public static List<TopicPartition> toTopicPartitionList(AussomType arg) throws aussomException {
        if (!(arg instanceof AussomList)) {
            throw new aussomException("Expected a list of topic-partition maps.");
        }

        // The result follows the input order and keeps duplicates, and an empty list gives an
        // empty result; the first malformed entry aborts the whole conversion.
        List<TopicPartition> out = new ArrayList<>();
        for (AussomType item : ((AussomList) arg).getValue()) {
            out.add(toTopicPartition(item));
        }

        return out;
    }

    /**
     * Produces the same shape that toTopicPartition reads, so a round trip yields an equal
     * TopicPartition; offsetsToList adds offset fields to this map.
     */
    public static AussomMap tpToMap(TopicPartition tp) {
        AussomMap out = new AussomMap();
        out.put("topic", new AussomString(tp.topic()));
        out.put("partition", new AussomInt(tp.partition()));
        return out;
    }

    // ###########################################
    // ################  Offsets ################
    // ###########################################

    /**
     * Converts a list of { topic, partition, offset, [metadata] } maps into an offset map.
     *
     * @param arg Aussom value (list of offset maps).
     * @return Map of TopicPartition to OffsetAndMetadata (insertion order preserved).
     * @throws aussomException If the shape is invalid.
     */
    public static Map<TopicPartition, OffsetAndMetadata> toOffsets(AussomType arg) throws aussomException {
        if (!(arg instanceof AussomList)) {
            throw new aussomException("Expected a list of offset maps { \"topic\": s, \"partition\": i, \"offset\": i }.");
        }

        // LinkedHashMap keeps the entries in input order; a repeated topic-partition stays in its
        // first position but takes the later offset.
        Map<TopicPartition, OffsetAndMetadata> out = new LinkedHashMap<>();
        for (AussomType item : ((AussomList) arg).getValue()) {
            // This check is repeated ahead of toTopicPartition so that a non-map entry gets an
            // error message specific to offsets.
            if (!(item instanceof AussomMap)) {
                throw new aussomException("Each offsets entry must be a map.");
            }

            Map<String, AussomType> m = ((AussomMap) item).getValue();
            TopicPartition tp = toTopicPartition(item);
            AussomType offset = m.get("offset");
            if (!(offset instanceof AussomInt)) {
                throw new aussomException("An offsets entry needs an int 'offset'.");
            }

            // Metadata is optional, and a missing or non-string value is silently ignored rather
            // than rejected.
            String meta = (m.get("metadata") instanceof AussomString) ?
                    ((AussomString) m.get("metadata")).getValueString() : null;
            // Without metadata the single-argument constructor is used; for example, { topic: "a",
            // partition: 0, offset: 42 } becomes partition 0 of "a" with OffsetAndMetadata(42).
            out.put(tp, meta == null
                    ? new OffsetAndMetadata(((AussomInt) offset).getValue())
                    : new OffsetAndMetadata(((AussomInt) offset).getValue(), meta));
        }

        return out;
    }

    /**
     * Converts an offset+metadata map to a list of { topic, partition, offset, metadata } maps.
     *
     * @param offsets Map of TopicPartition to OffsetAndMetadata.
     * @return Aussom list.
     */
    public static AussomList offsetsToList(Map<TopicPartition, OffsetAndMetadata> offsets) {
        AussomList out = new AussomList();
        for (Map.Entry<TopicPartition, OffsetAndMetadata> e : offsets.entrySet()) {
            // Entries whose value is null are dropped, so the list can have fewer items than the
            // map has keys.
            if (e.getValue() == null) {
                continue;
            }

            AussomMap m = tpToMap(e.getKey());
            m.put("offset", new AussomInt(e.getValue().offset()));
            // An empty metadata string is treated like none, so the "metadata" key appears only
            // for non-empty text; feeding this list back into toOffsets then uses the
            // single-argument constructor.
            if (e.getValue().metadata() != null && !e.getValue().metadata().isEmpty()) {
                m.put("metadata", new AussomString(e.getValue().metadata()));
            }

            out.add(m);
        }

        return out;
    }

    // ###########################################
    // ################  Headers ################
    // ###########################################

    /**
     * Converts an optional headers map { name: value } (string or Buffer values) at an arg
     * index into a list of Kafka headers. Returns null if the arg is absent/null.
     *
     * @param args Parsed args.
     * @param idx Index of the headers map arg.
     * @return List of Header or null.
     * @throws aussomException If a value is not a string/Buffer.
     */
    public static List<Header> toHeaders(ArrayList<AussomType> args, int idx) throws aussomException {
        // An absent or Null arg means no headers, and callers get null rather than an empty list.
        if (isNull(args, idx)) {
            return null;
        }

        AussomType arg = args.get(idx);
        if (!(arg instanceof AussomMap)) {
            throw new aussomException("Expected a headers map { name: value }.");
        }

        List<Header> out = new ArrayList<>();
        // Each map key yields one header, so duplicate header names cannot be expressed through
        // this map form.
        for (Map.Entry<String, AussomType> e : ((AussomMap) arg).getValue().entrySet()) {
            AussomType v = e.getValue();
            byte[] value;
            // A Null value becomes a header with a null value array, and strings are always UTF-8
            // whatever the key/value format; the type is chosen per value, not by a format flag.
            if (v == null || v.getType() == cType.cNull) {
                value = null;
            } else if (v instanceof AussomString) {
                value = ((AussomString) v).getValueString().getBytes(StandardCharsets.UTF_8);
            } else {
                // Any other value, such as an int, goes to getBufferBytes, which throws "Expected
                // a Buffer object argument."
                value = getBufferBytes(v);
            }

            out.add(new RecordHeader(e.getKey(), value));
        }

        return out;
    }

    /**
     * Converts a consumed record's headers to an Aussom map { name: value } in the given format.
     *
     * @param env Aussom environment.
     * @param headers Kafka headers.
     * @param fmt FMT_STRING or FMT_BYTES.
     * @return Aussom map.
     * @throws aussomException On conversion failure.
     */
    public static AussomMap headersToMap(Environment env, Headers headers, int fmt) throws aussomException {
        // Header values are decoded with the record's format, unlike toHeaders, which picks string
        // or Buffer per value; in bytes format every value, text included, becomes a Buffer.
        AussomMap out = new AussomMap();
        for (Header h : headers) {
            out.put(h.key(), fromBytes(env, h.value(), fmt));
        }

        return out;
    }

    /**
     * Converts a consumed record's headers to a list of { key, value } maps, preserving order
     * and duplicate keys.
     *
     * @param env Aussom environment.
     * @param headers Kafka headers.
     * @param fmt FMT_STRING or FMT_BYTES.
     * @return Aussom list.
     * @throws aussomException On conversion failure.
     */
    public static AussomList headersToList(Environment env, Headers headers, int fmt) throws aussomException {
        // Each header becomes its own { key, value } map, so two headers both named "trace" yield
        // two list entries in record order.
        AussomList out = new AussomList();
        for (Header h : headers) {
            AussomMap m = new AussomMap();
            m.put("key", new AussomString(h.key()));
            m.put("value", fromBytes(env, h.value(), fmt));
            out.add(m);
        }

        return out;
    }

    // ###########################################
    // ################  Config #################
    // ###########################################

    /**
     * Rejects config keys that must be managed through their safe setters (path sandbox).
     *
     * @param key Config key.
     * @throws aussomException If the key is guarded.
     */
    public static void checkConfigKey(String key) throws aussomException {
        // Compares the key against each guarded key by exact string match; a null key matches none
        // and returns normally.
        for (String guarded : GUARDED_KEYS) {
            if (guarded.equals(key)) {
                throw new aussomException("Config key '" + key + "' is not settable directly. " +
                        "Use setSslKeystoreFile() / setSslTruststoreFile() so the path resolves " +
                        "through the app_data sandbox.");
            }
        }
    }

    /**
     * Builds a Properties from the raw + typed config maps (typed wins over raw).
     *
     * @param raw Raw key -> value map.
     * @param typed Typed (resolved) key -> value map.
     * @return Properties.
     */
    public static Properties buildProps(Map<String, Object> raw, Map<String, Object> typed) {
        // Raw entries go in first so that a key in both maps ends with the typed value; for
        // example, raw acks "1" and typed acks "all" give "all".
        Properties props = new Properties();
        for (Map.Entry<String, Object> e : raw.entrySet()) {
            // Properties rejects null keys and values with a NullPointerException, so neither map
            // may hold nulls.
            props.put(e.getKey(), e.getValue());
        }
        for (Map.Entry<String, Object> e : typed.entrySet()) {
            props.put(e.getKey(), e.getValue());
        }

        return props;
    }

    /**
     * Converts a config value (string, bool, int, or string collection) into the Java type
     * Kafka expects. Returns a String or a List&lt;String&gt;.
     *
     * @param val Aussom value.
     * @return Java config value for Properties.
     * @throws aussomException On unsupported/null values.
     */
    public static Object configValue(AussomType val) throws aussomException {
        // Unlike aussomToJava, Null is an error here, since Properties cannot store a null value.
        if (val == null || val.getType() == cType.cNull) {
            throw new aussomException("Config values cannot be null.");
        }

        // A list becomes a List of strings, each item converted to a string; for example,
        // ["h1:9092", "h2:9092"] stays a two-element list and [1, true] becomes ["1", "true"].
        if (val instanceof AussomList) {
            List<String> out = new ArrayList<>();
            for (AussomType item : ((AussomList) val).getValue()) {
                // Nested lists or maps convert to Java collections and are then stored as their
                // toString text; for example, an inner [1, 2] becomes "[1, 2]".
                Object conv = aussomToJava(item);
                if (conv == null) {
                    throw new aussomException("Config list entries cannot be null.");
                }
                out.add(String.valueOf(conv));
            }
            return out;
        }

        Object out = aussomToJava(val);
        if (out == null) {
            throw new aussomException("Config values cannot be null.");
        }

        // Scalars always come back as String: int 500 gives "500", true gives "true" and 1.5 gives
        // "1.5".
        return String.valueOf(out);
    }

    // ###########################################
    // ################ Conversion ##############
    // ###########################################

    /**
     * Converts an Aussom value to a Java value for Kafka (Serializers / config). Numbers to
     * Long/Double, string/bool to themselves, list to ArrayList, map to HashMap,
     * Buffer to byte[] (backing buffer).
     *
     * @param val Aussom value (Null yields null).
     * @return Java object.
     * @throws aussomException On unsupported types.
     */
    public static Object aussomToJava(AussomType val) throws aussomException {
        // Ints are boxed from the long that getValue returns, the same value optInt reads, so they
        // arrive as Long.
        if (val == null || val.getType() == cType.cNull) {
            return null;
        } else if (val instanceof AussomString) {
            return ((AussomString) val).getValueString();
        } else if (val instanceof AussomInt) {
            return ((AussomInt) val).getValue();
        } else if (val instanceof AussomDouble) {
            return ((AussomDouble) val).getValue();
        } else if (val instanceof AussomBool) {
            return ((AussomBool) val).getValue();
        } else if (val instanceof AussomList) {
            // Lists and maps recurse element by element; map entries go into a HashMap, so their
            // order is not kept.
            ArrayList<Object> out = new ArrayList<>();
            for (AussomType item : ((AussomList) val).getValue()) {
                out.add(aussomToJava(item));
            }
            return out;
        } else if (val instanceof AussomMap) {
            HashMap<String, Object> out = new HashMap<>();
            for (Map.Entry<String, AussomType> ent : ((AussomMap) val).getValue().entrySet()) {
                out.put(ent.getKey(), aussomToJava(ent.getValue()));
            }
            return out;
        } else if (val instanceof AussomObject) {
            Object ext = ((AussomObject) val).getExternObject();
            if (ext instanceof ABuffer) {
                return ((ABuffer) ext).getBuffer();
            }
        }

        throw new aussomException("Unsupported value type '" + val.getType() + "' for a Kafka value.");
    }

    /**
     * Converts a Java value (e.g., From a Deserializer) to an Aussom value. Boxed primitives to
     * int/double/bool, String, byte[] to a Buffer object, List to AussomList, Map to AussomMap.
     *
     * @param env Aussom environment.
     * @param val Java object.
     * @return Aussom value.
     * @throws aussomException On unsupported types.
     */
    @SuppressWarnings("unchecked")
    public static AussomType javaToAussom(Environment env, Object val) throws aussomException {
        // Checks run in order, so an array of bytes is tested before List and Map and becomes a
        // Buffer rather than a list of ints.
        if (val == null) {
            return new AussomNull();
        } else if (val instanceof String) {
            return new AussomString((String) val);
        } else if (val instanceof Character) {
            return new AussomString(String.valueOf(val));
        } else if (val instanceof Integer || val instanceof Long || val instanceof Short ||
                val instanceof Byte) {
            // All integral boxes widen to long, so Short 7 becomes AussomInt 7; BigInteger and
            // BigDecimal are not matched and fall through to the error.
            return new AussomInt(((Number) val).longValue());
        } else if (val instanceof Float || val instanceof Double) {
            // Float is widened to double, so 0.1f becomes 0.10000000149011612 rather than 0.1.
            return new AussomDouble(((Number) val).doubleValue());
        } else if (val instanceof Boolean) {
            return new AussomBool((Boolean) val);
        } else if (val instanceof byte[]) {
            // As in fromBytes, a null from newBuffer means no Buffer object could be built.
            AussomObject buff = KafkaUtil.newBuffer(env, (byte[]) val);
            if (buff == null) {
                throw new aussomException("Buffer class is not loaded.");
            }
            return buff;
        } else if (val instanceof List) {
            AussomList out = new AussomList();
            for (Object item : (List<Object>) val) {
                out.add(javaToAussom(env, item));
            }
            return out;
        } else if (val instanceof Map) {
            AussomMap out = new AussomMap();
            // Keys of any type are converted to strings, so Integer key 1 becomes "1", and keys
            // with equal string forms end up under one entry.
            for (Map.Entry<Object, Object> ent : ((Map<Object, Object>) val).entrySet()) {
                out.put(String.valueOf(ent.getKey()), javaToAussom(env, ent.getValue()));
            }
            return out;
        }

        throw new aussomException("Unsupported Java value type '" + val.getClass().getName() +
                "' in a Kafka value.");
    }

    // ###########################################
    // ################ Instances ###############
    // ###########################################

    /**
     * Instantiates an Aussom class by name via the engine.
     *
     * @param env Aussom environment.
     * @param className Class name.
     * @return Instantiated AussomObject.
     * @throws aussomException If the class does not exist or instantiation fails.
     */
    public static AussomObject wrap(Environment env, String className) throws aussomException {
        // Any exception from the engine, checked or not, is rethrown as aussomException carrying
        // the class name and original message, but not the original exception as a cause.
        try {
            return env.getEngine().instantiateObject(className);
        } catch (Exception e) {
            throw new aussomException("Failed to instantiate Aussom class '" + className +
                    "'. Is the kafka module included? (" + e.getMessage() + ")");
        }
    }

    /**
     * Creates a new Aussom Buffer wrapping the given bytes.
     *
     * @param env Aussom environment.
     * @param bytes Bytes.
     * @return Buffer object, or null if Buffer isn't loaded.
     */
    public static AussomObject newBuffer(Environment env, byte[] bytes) {
        try {
            // Buffer is looked up on every call, and a null result means the engine has no class
            // by that name.
            astClass bufferClass = env.getEngine().getClassByName("Buffer");
            if (bufferClass == null) {
                return null;
            }

            // The ABuffer holding the bytes is attached as the extern object; getBufferBytes,
            // getExtern and aussomToJava read it back from there.
            AussomObject bufferObj = new AussomObject(bufferClass);
            bufferObj.setClassDef(bufferClass);
            ABuffer buffer = new ABuffer();
            buffer.setBuffer(bytes);
            bufferObj.setExternObject(buffer);
            return bufferObj;
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Returns the byte array backing a Buffer object argument.
     *
     * @param arg Aussom value (expected Buffer object).
     * @return Byte array.
     * @throws aussomException If the value is not a Buffer.
     */
    public static byte[] getBufferBytes(AussomType arg) throws aussomException {
        // Accepts any object whose extern is an ABuffer, without checking the Aussom class name; a
        // Null or a string falls through to the error.
        if (arg instanceof AussomObject) {
            Object ext = ((AussomObject) arg).getExternObject();
            if (ext instanceof ABuffer) {
                return ((ABuffer) ext).getBuffer();
            }
        }

        throw new aussomException("Expected a Buffer object argument.");
    }

    /**
     * Returns the extern object of an expected type from an Aussom parameter.
     *
     * @param arg Aussom value.
     * @param type Expected extern class.
     * @param what Label for the error message.
     * @param <T> Extern type.
     * @return The extern object.
     * @throws aussomException If the extern object is missing or of another type.
     */
    public static <T> T getExtern(AussomType arg, Class<T> type, String what) throws aussomException {
        // isInstance is false for a null extern, so an object without one gets the same error;
        // getExtern(arg, ABuffer.class, "a Buffer") would fail with "Expected a Buffer object
        // argument."
        if (arg instanceof AussomObject) {
            Object ext = ((AussomObject) arg).getExternObject();
            if (type.isInstance(ext)) {
                return type.cast(ext);
            }
        }

        throw new aussomException("Expected " + what + " object argument.");
    }
}
