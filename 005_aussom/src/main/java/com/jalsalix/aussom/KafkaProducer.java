/*
 * Wraps a Kafka producer for Aussom scripts in a configure-then-connect lifecycle. Setter methods
 * record settings into two maps and throw once a producer exists. connect() merges the maps
 * through KafkaUtil.buildProps, adds the bootstrap servers and byte-array serializers, and creates
 * the producer. After that, send and sendAsync turn script arguments into byte records using the
 * current key and value formats, and the transaction, metrics and partition calls go straight to
 * the inner producer. Runtime failures are returned as AussomException values, and asynchronous
 * delivery errors build up in atomic fields that flush() reads and resets.
 */
package com.jalsalix.aussom;

import com.aussom.Environment;
import com.aussom.ast.aussomException;
import com.aussom.types.AussomBool;
import com.aussom.types.AussomDouble;
import com.aussom.types.AussomException;
import com.aussom.types.AussomInt;
import com.aussom.types.AussomList;
import com.aussom.types.AussomMap;
import com.aussom.types.AussomNull;
import com.aussom.types.AussomString;
import com.aussom.types.AussomType;

import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.kafka.clients.consumer.OffsetAndMetadata;
import org.apache.kafka.clients.producer.Producer;
import org.apache.kafka.clients.producer.ProducerRecord;
import org.apache.kafka.clients.producer.RecordMetadata;
import org.apache.kafka.common.Metric;
import org.apache.kafka.common.MetricName;
import org.apache.kafka.common.Node;
import org.apache.kafka.common.PartitionInfo;
import org.apache.kafka.common.TopicPartition;
import org.apache.kafka.common.header.Header;
import org.apache.kafka.common.serialization.ByteArraySerializer;

/**
 * Function class for the Aussom class <b>KafkaProducer</b>. Wraps an Apache Kafka producer.
 * All producer functionality is implemented in this class.
 */
public class KafkaProducer {
	// What bootstrap servers to connect to (comma delimited list of ip:port).
	private String bootstrap = null;

	// User provided configs.
	private final Map<String, Object> rawCfg = new LinkedHashMap<>();
	/**
	 * Holds values from the dedicated setters, already converted to Java types (String, Long or
	 * Integer, Boolean); rawCfg holds the free-form setConfig entries, and KafkaUtil.buildProps
	 * decides how the two combine.
	 */
	private final Map<String, Object> typedCfg = new LinkedHashMap<>();
	/**
	 * Format codes from KafkaUtil.parseFormat, default FMT_STRING; buildRecord reads them on every send,
	 * and their setters skip checkNotConnected, so they can change between sends.
	 */
	private int keyFmt = KafkaUtil.FMT_STRING;
	private int valueFmt = KafkaUtil.FMT_STRING;

	// Inner kafka producer.
	private volatile Producer<byte[], byte[]> producer = null;

	/**
	 * Incremented from the producer's callback thread and reset only by flush(), hence atomic.
	 */
	private final AtomicLong asyncErrors = new AtomicLong(0);
	/**
	 * Overwritten by each failed async send and never cleared, so it keeps the newest message even
	 * after flush().
	 */
	private final AtomicReference<String> lastAsyncError = new AtomicReference<>(null);

	/**
	 * Constructor
	 * @param env Current function environment.
	 * @param args Function args.
	 * @return AussomNull
	 * @throws aussomException If args are not right.
	 */
	public AussomType newProducer(Environment env, ArrayList<AussomType> args) throws aussomException {
		// Only the server list is stored; no connection is made until connect(), and this call is
		// not blocked after connecting.
		bootstrap = ((AussomString) args.get(0)).getValueString();
		return new AussomNull();
	}

	public AussomType setClientId(Environment env, ArrayList<AussomType> args) throws aussomException {
		checkNotConnected("setClientId");
		typedCfg.put("client.id", ((AussomString) args.get(0)).getValueString());

		return env.getClassInstance();
	}

	public AussomType setAcks(Environment env, ArrayList<AussomType> args) throws aussomException {
		checkNotConnected("setAcks");
		String acks = ((AussomString) args.get(0)).getValueString().toLowerCase();
		// Lowercasing first lets "ALL" pass; "-1" is also accepted.
		if (!acks.equals("all") && !acks.equals("1") && !acks.equals("0") && !acks.equals("-1")) {
			throw new aussomException("KafkaProducer.setAcks(): Unknown acks '" + acks + "'. Expected all, 1, or 0.");
		}
		typedCfg.put("acks", acks);

		return env.getClassInstance();
	}

	public AussomType setCompression(Environment env, ArrayList<AussomType> args) throws aussomException {
		checkNotConnected("setCompression");
		String type = ((AussomString) args.get(0)).getValueString().toLowerCase();
		switch (type) {
			case "none":
			case "gzip":
			case "snappy":
			case "lz4":
			case "zstd":
				typedCfg.put("compression.type", type);
				break;
			default:
				throw new aussomException("KafkaProducer.setCompression(): Unknown type '" + type + "'. Expected none, gzip, snappy, lz4, or zstd.");
		}

		return env.getClassInstance();
	}

	public AussomType setLingerMs(Environment env, ArrayList<AussomType> args) throws aussomException {
		checkNotConnected("setLingerMs");
		// Stored without an int cast, unlike batch.size and the timeouts, whose (int) casts box
		// the value as an Integer.
		typedCfg.put("linger.ms", ((AussomInt) args.get(0)).getValue());

		return env.getClassInstance();
	}

	public AussomType setBatchSize(Environment env, ArrayList<AussomType> args) throws aussomException {
		checkNotConnected("setBatchSize");
		typedCfg.put("batch.size", (int) ((AussomInt) args.get(0)).getValue());

		return env.getClassInstance();
	}

	public AussomType setEnableIdempotence(Environment env, ArrayList<AussomType> args) throws aussomException {
		checkNotConnected("setEnableIdempotence");
		typedCfg.put("enable.idempotence", ((AussomBool) args.get(0)).getValue());

		return env.getClassInstance();
	}

	public AussomType setTransactionalId(Environment env, ArrayList<AussomType> args) throws aussomException {
		checkNotConnected("setTransactionalId");
		typedCfg.put("transactional.id", ((AussomString) args.get(0)).getValueString());

		return env.getClassInstance();
	}

	public AussomType setDeliveryTimeoutMs(Environment env, ArrayList<AussomType> args) throws aussomException {
		checkNotConnected("setDeliveryTimeoutMs");
		typedCfg.put("delivery.timeout.ms", (int) ((AussomInt) args.get(0)).getValue());

		return env.getClassInstance();
	}

	public AussomType setRequestTimeoutMs(Environment env, ArrayList<AussomType> args) throws aussomException {
		checkNotConnected("setRequestTimeoutMs");
		typedCfg.put("request.timeout.ms", (int) ((AussomInt) args.get(0)).getValue());

		return env.getClassInstance();
	}

	public AussomType setKeyFormat(Environment env, ArrayList<AussomType> args) throws aussomException {
		// No connection check here: the format applies to the next record built, not to the
		// producer config.
		keyFmt = KafkaUtil.parseFormat(((AussomString) args.get(0)).getValueString());

		return env.getClassInstance();
	}

	public AussomType setValueFormat(Environment env, ArrayList<AussomType> args) throws aussomException {
		valueFmt = KafkaUtil.parseFormat(((AussomString) args.get(0)).getValueString());

		return env.getClassInstance();
	}

	public AussomType setConfig(Environment env, ArrayList<AussomType> args) throws aussomException {
		checkNotConnected("setConfig");
		String key = ((AussomString) args.get(0)).getValueString();
		// The key is vetted by KafkaUtil.checkConfigKey before anything is stored, and configValue
		// turns the Aussom value into a Java value.
		KafkaUtil.checkConfigKey(key);
		rawCfg.put(key, KafkaUtil.configValue(args.get(1)));

		return env.getClassInstance();
	}

	public AussomType setConfigs(Environment env, ArrayList<AussomType> args) throws aussomException {
		checkNotConnected("setConfigs");
		if (!(args.get(0) instanceof AussomMap)) {
			throw new aussomException("KafkaProducer.setConfigs(): Expected a config map.");
		}
		// Entries are applied one at a time, so if a later key fails the check, the keys before it
		// stay in rawCfg; a repeated key overwrites the earlier value.
		for (Map.Entry<String, AussomType> e : ((AussomMap) args.get(0)).getValue().entrySet()) {
			KafkaUtil.checkConfigKey(e.getKey());
			rawCfg.put(e.getKey(), KafkaUtil.configValue(e.getValue()));
		}

		return env.getClassInstance();
	}

	public AussomType setSslKeystoreFile(Environment env, ArrayList<AussomType> args) throws aussomException {
		checkNotConnected("setSslKeystoreFile");
		// The path is resolved at set time and the resolved string is what reaches the Kafka
		// config.
		typedCfg.put("ssl.keystore.location", resolveTlsPath(env, ((AussomString) args.get(0)).getValueString()));
		return env.getClassInstance();
	}
	public AussomType setSslTruststoreFile(Environment env, ArrayList<AussomType> args) throws aussomException {
		checkNotConnected("setSslTruststoreFile");
		typedCfg.put("ssl.truststore.location", resolveTlsPath(env, ((AussomString) args.get(0)).getValueString()));
		return env.getClassInstance();
	}

	/** Resolves a TLS file path through KafkaServerPaths; if that class isn't available the path is returned unchanged. */
	static String resolveTlsPath(Environment env, String path) throws aussomException {
		try {
			// Only NoClassDefFoundError falls back to the raw path; an aussomException from
			// resolve goes to the setter's caller.
			return KafkaServerPaths.resolve(env, path);
		} catch (NoClassDefFoundError e) {
			return path;
		}
	}

	public AussomType connect(Environment env, ArrayList<AussomType> args) {
		try {
			// Inside the try, so a second connect() returns an AussomException instead of
			// throwing.
			checkNotConnected("connect");
			Properties props = KafkaUtil.buildProps(rawCfg, typedCfg);
			// Put after buildProps, so these three keys override any same keys given through
			// setConfig or setConfigs.
			props.put("bootstrap.servers", bootstrap);
			// Keys and values are always sent as byte arrays because buildRecord does the format
			// conversion itself.
			props.put("key.serializer", ByteArraySerializer.class.getName());
			props.put("value.serializer", ByteArraySerializer.class.getName());
			// Assigned last, so if the constructor throws, producer stays null and configuration
			// can still be edited and retried.
			producer = new org.apache.kafka.clients.producer.KafkaProducer<>(props);
		}
		catch (Exception e) {
			return new AussomException("KafkaProducer.connect(): " + e.getMessage());
		}

		return env.getClassInstance();
	}

	/**
	 * Sends a record and waits for the delivery acknowledgement.
	 * @return Map of {topic, partition, offset, timestamp}, offset/timestamp are null if absent.
	 */
	public AussomType send(Environment env, ArrayList<AussomType> args) {
		try {
			// Blocks until the broker acknowledges; broker errors come wrapped in an
			// ExecutionException, which causeMessage unwraps. When not connected, buildRecord
			// fails before send is reached.
			RecordMetadata md = producer.send(buildRecord(args)).get();
			AussomMap out = new AussomMap();
			out.put("topic", new AussomString(md.topic()));
			out.put("partition", new AussomInt(md.partition()));
			// When the metadata reports no offset or timestamp, the key holds null rather than a
			// sentinel number.
			out.put("offset", md.hasOffset() ? new AussomInt(md.offset()) : new AussomNull());
			out.put("timestamp", md.hasTimestamp() ? new AussomInt(md.timestamp()) : new AussomNull());
			return out;
		} catch (Exception e) {
			return new AussomException("KafkaProducer.send(): " + causeMessage(e));
		}
	}

	/** Sends a record without waiting. Delivery errors are counted and readable via flush() / getLastAsyncError(). */
	public AussomType sendAsync(Environment env, ArrayList<AussomType> args) {
		try {
			// Returns as soon as the record is buffered; the callback runs later on the producer's
			// thread and only records failures, ignoring successful metadata.
			producer.send(buildRecord(args), (md, ex) -> {
				if (ex != null) {
					asyncErrors.incrementAndGet();
					lastAsyncError.set(ex.getMessage());
				}
			});
		} catch (Exception e) {
			return new AussomException("KafkaProducer.sendAsync(): " + causeMessage(e));
		}

		return env.getClassInstance();
	}

	/** Blocks until buffered records are delivered. Returns the error count since the last flush. */
	public AussomType flush(Environment env, ArrayList<AussomType> args) {
		try {
			producer.flush();
		} catch (Exception e) {
			return new AussomException("KafkaProducer.flush(): " + e.getMessage());
		}

		// getAndSet(0) reads and resets in one step, so a callback firing between the read and the
		// reset is not lost; for example, three failed sends make this flush return 3 and the next
		// one 0 unless more fail.
		return new AussomInt(asyncErrors.getAndSet(0));
	}

	/** The message of the most recent asynchronous send error, or null. */
	public AussomType getLastAsyncError(Environment env, ArrayList<AussomType> args) {
		String err = lastAsyncError.get();
		return err == null ? new AussomNull() : new AussomString(err);
	}

	/** Partition list of a topic. */
	public AussomType partitionsFor(Environment env, ArrayList<AussomType> args) {
		try {
			String topic = ((AussomString) args.get(0)).getValueString();
			// If not connected, producer is null and the resulting NullPointerException is
			// returned as an AussomException.
			return partitionInfoList(producer.partitionsFor(topic));
		} catch (Exception e) {
			return new AussomException("KafkaProducer.partitionsFor(): " + e.getMessage());
		}
	}

	static AussomList partitionInfoList(List<PartitionInfo> parts) {
		AussomList out = new AussomList();
		for (PartitionInfo p : parts) {
			AussomMap m = new AussomMap();
			m.put("topic", new AussomString(p.topic()));
			m.put("partition", new AussomInt(p.partition()));
			// A partition with no leader (null or an empty Node) maps to null; otherwise the
			// leader's broker id, such as 2.
			m.put("leader", p.leader() == null || p.leader().isEmpty() ? new AussomNull() : new AussomInt(p.leader().id()));
			AussomList replicas = new AussomList();
			for (Node n : p.replicas()) {
				replicas.add(new AussomInt(n.id()));
			}
			m.put("replicas", replicas);
			AussomList isr = new AussomList();
			for (Node n : p.inSyncReplicas()) {
				isr.add(new AussomInt(n.id()));
			}
			m.put("isr", isr);
			out.add(m);
		}
		return out;
	}

	/** Snapshot of the producer metrics as a map of <group>.<name> -> number. */
	public AussomType metrics(Environment env, ArrayList<AussomType> args) {
		try {
			return metricsToMap(producer.metrics());
		} catch (Exception e) {
			return new AussomException("KafkaProducer.metrics(): " + e.getMessage());
		}
	}

	static AussomMap metricsToMap(Map<MetricName, ? extends Metric> metrics) {
		AussomMap out = new AussomMap();
		for (Map.Entry<MetricName, ? extends Metric> e : metrics.entrySet()) {
			Object val = e.getValue().metricValue();
			// Non-numeric metric values are skipped; a metric named n in group g is stored as
			// "g.n" with a double value.
			if (val instanceof Number) {
				out.put(e.getKey().group() + "." + e.getKey().name(), new AussomDouble(((Number) val).doubleValue()));
			}
		}
		return out;
	}

	public AussomType initTransactions(Environment env, ArrayList<AussomType> args) {
		try {
			// Needs transactional.id set before connect(); the expected order is initTransactions
			// once, then beginTransaction, sends, and commitTransaction or abortTransaction.
			producer.initTransactions();
		} catch (Exception e) {
			return new AussomException("KafkaProducer.initTransactions(): " + e.getMessage());
		}

		return env.getClassInstance();
	}

	public AussomType beginTransaction(Environment env, ArrayList<AussomType> args) {
		try {
			producer.beginTransaction();
		} catch (Exception e) {
			return new AussomException("KafkaProducer.beginTransaction(): " + e.getMessage());
		}

		return env.getClassInstance();
	}

	public AussomType commitTransaction(Environment env, ArrayList<AussomType> args) {
		try {
			producer.commitTransaction();
		} catch (Exception e) {
			return new AussomException("KafkaProducer.commitTransaction(): " + e.getMessage());
		}

		return env.getClassInstance();
	}

	public AussomType abortTransaction(Environment env, ArrayList<AussomType> args) {
		try {
			producer.abortTransaction();
		} catch (Exception e) {
			return new AussomException("KafkaProducer.abortTransaction(): " + e.getMessage());
		}

		return env.getClassInstance();
	}

	/** Commits consumer offsets within the current transaction. */
	public AussomType sendOffsetsToTransaction(Environment env, ArrayList<AussomType> args) {
		try {
			Map<TopicPartition, OffsetAndMetadata> offsets = KafkaUtil.toOffsets(args.get(0));
			// The second argument must wrap a KafkaConsumer; its group metadata binds the
			// committed offsets to that consumer's group.
			KafkaConsumer consumer = KafkaUtil.getExtern(args.get(1), KafkaConsumer.class, "a KafkaConsumer");
			producer.sendOffsetsToTransaction(offsets, consumer.groupMetadataForTxn());
		} catch (Exception e) {
			return new AussomException("KafkaProducer.sendOffsetsToTransaction(): " + e.getMessage());
		}

		return env.getClassInstance();
	}

	/**
	 * Closes the producer.
	 * @param args Kafka.close()
	 * 	timeoutMs, optional. Max wait for buffered sends (forever if omitted)
	 */
	public AussomType close(Environment env, ArrayList<AussomType> args) {
		try {
			// The field is cleared before closing, so even if close throws, isConnected reports
			// false and the setters work again.
			Producer<byte[], byte[]> p = producer;
			producer = null;
			if (p != null) {
				// -1 stands for an omitted argument and means wait with no limit; 0 passes
				// Duration.ZERO, so close does not wait for buffered sends.
				long timeoutMs = KafkaUtil.optInt(args, 0, -1);
				if (timeoutMs >= 0) {
					p.close(Duration.ofMillis(timeoutMs));
				}
				else {
					p.close();
				}
			}
		} catch (Exception e) {
			return new AussomException("KafkaProducer.close(): " + e.getMessage());
		}

		return env.getClassInstance();
	}

	public AussomType isConnected(Environment env, ArrayList<AussomType> args) {
		return new AussomBool(producer != null);
	}

	/**
	 * Builds a producer record from a send(...) arg vector, honoring the configured key/value formats.
	 * @param args Kafka.send(...) args
	 * 	topic, the topic
	 * 	key, the message key (or kNULL)
	 * 	value, the message value (or kNULL for a tombstone)
	 * 	headers, the headers, optional
	 * 	partition, the partition, optional (-1 = auto from key hash)
	 * 	timestamp, the timestamp, optional (-1 = now)
	 */
	private ProducerRecord<byte[], byte[]> buildRecord(ArrayList<AussomType> args) throws aussomException {
		// Gives both send paths a clear message instead of a NullPointerException when connect()
		// hasn't run.
		if (producer == null) {
			throw new aussomException("Not connected. Call connect() first.");
		}
		String topic = ((AussomString) args.get(0)).getValueString();
		// A null key (argument absent or null) is passed through as null instead of being
		// formatted.
		byte[] key = KafkaUtil.toBytes(KafkaUtil.isNull(args, 1) ? null : args.get(1), keyFmt);
		byte[] value = KafkaUtil.toBytes(KafkaUtil.isNull(args, 2) ? null : args.get(2), valueFmt);
		List<Header> headers = KafkaUtil.toHeaders(args, 3);
		// Any negative value leaves the partition null so the producer chooses it; 3 becomes
		// partition 3 after the int cast.
		long partition = KafkaUtil.optInt(args, 4, -1);
		// Negative leaves the timestamp null, letting the producer stamp the record when it is
		// sent.
		long timestamp = KafkaUtil.optInt(args, 5, -1);

		return new ProducerRecord<>(topic,
				partition >= 0 ? (int) partition : null,
				timestamp >= 0 ? timestamp : null,
				key, value, headers);
	}

	private void checkNotConnected(String method) throws aussomException {
		if (producer != null) {
			throw new aussomException("KafkaProducer." + method + "(): Already connected. Configure before connect().");
		}
	}

	private String causeMessage(Exception e) {
		// Unwraps the ExecutionException from Future.get so the script sees the underlying
		// delivery error rather than the wrapper's message.
		if (e instanceof ExecutionException && e.getCause() != null) {
			return e.getCause().getMessage();
		}
		return e.getMessage();
	}
}
