/*
 * Holds the settings of a transactional-producer benchmark in final fields bound by Jackson. The
 * constructor replaces missing strings and generators with defaults, so later readers never see
 * them as null. The controller places the task on the single producerNode, and each worker is a
 * TransactionBenchWorker that reads the spec through the @JsonProperty accessors, which Jackson
 * also uses to write the spec back out. defaultTimestampRecordProcessor pairs with the default
 * value generator, which writes the timestamped values that the processor measures.
 */
package org.apache.kafka.trogdor.workload;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Set;

import org.apache.kafka.trogdor.task.TaskController;
import org.apache.kafka.trogdor.task.TaskSpec;
import org.apache.kafka.trogdor.task.TaskWorker;

/**
 * The specification for a benchmark of transactional producers with offset commits, measured by
 * a read_committed consumer.
 */
public final class TransactionBenchSpec extends TaskSpec {
    private final String producerNode;
    private final String bootstrapServers;
    private final int targetTransactionsPerSec;
    private final int messagesPerTransaction;
    /**
     * Long.MAX_VALUE when the input was 0 or less, so a transaction count is never expected to
     * reach it.
     */
    private final long maxTransactions;
    private final int numProducers;
    private final int numPartitionsPerTopic;
    private final int replicationFactor;
    private final int offsetsPerTransaction;
    private final String consumerProtocol;
    private final PayloadGenerator keyGenerator;
    private final PayloadGenerator valueGenerator;
    private final Map<String, String> producerConf;
    private final Map<String, String> consumerConf;
    private final Map<String, String> adminClientConf;
    private final Map<String, String> commonClientConf;

    /**
     * A missing consumerProtocol is "classic", and a maxTransactions of 0 or less is unbounded.
     * The value generator defaults to a timestamped one, which the latency consumer reads.
     */
    @JsonCreator
    public TransactionBenchSpec(@JsonProperty("startMs") long startMs,
                                @JsonProperty("durationMs") long durationMs,
                                @JsonProperty("producerNode") String producerNode,
                                @JsonProperty("bootstrapServers") String bootstrapServers,
                                @JsonProperty("targetTransactionsPerSec") int targetTransactionsPerSec,
                                @JsonProperty("messagesPerTransaction") int messagesPerTransaction,
                                @JsonProperty("maxTransactions") long maxTransactions,
                                @JsonProperty("numProducers") int numProducers,
                                @JsonProperty("numPartitionsPerTopic") int numPartitionsPerTopic,
                                @JsonProperty("replicationFactor") int replicationFactor,
                                @JsonProperty("offsetsPerTransaction") int offsetsPerTransaction,
                                @JsonProperty("consumerProtocol") String consumerProtocol,
                                @JsonProperty("keyGenerator") PayloadGenerator keyGenerator,
                                @JsonProperty("valueGenerator") PayloadGenerator valueGenerator,
                                @JsonProperty("producerConf") Map<String, String> producerConf,
                                @JsonProperty("consumerConf") Map<String, String> consumerConf,
                                @JsonProperty("adminClientConf") Map<String, String> adminClientConf,
                                @JsonProperty("commonClientConf") Map<String, String> commonClientConf) {
        super(startMs, durationMs);
        // Null strings become empty, so Set.of in the controller never receives null, which it
        // would reject with a NullPointerException.
        this.producerNode = (producerNode == null) ? "" : producerNode;
        this.bootstrapServers = (bootstrapServers == null) ? "" : bootstrapServers;
        // These counts and rates are stored as given, with no range check in this class.
        this.targetTransactionsPerSec = targetTransactionsPerSec;
        this.messagesPerTransaction = messagesPerTransaction;
        // Example: maxTransactions of 0 or -1 becomes Long.MAX_VALUE, while 120 stays 120.
        this.maxTransactions = (maxTransactions <= 0) ? Long.MAX_VALUE : maxTransactions;
        this.numProducers = numProducers;
        this.numPartitionsPerTopic = numPartitionsPerTopic;
        this.replicationFactor = replicationFactor;
        this.offsetsPerTransaction = offsetsPerTransaction;
        this.consumerProtocol = (consumerProtocol == null) ? "classic" : consumerProtocol;
        // Defaults apply only on null; a supplied generator is kept as the same object.
        this.keyGenerator = (keyGenerator == null) ? new SequentialPayloadGenerator(4, 0) : keyGenerator;
        this.valueGenerator = (valueGenerator == null) ? new TimestampConstantPayloadGenerator(512) : valueGenerator;
        this.producerConf = configOrEmptyMap(producerConf);
        this.consumerConf = configOrEmptyMap(consumerConf);
        this.adminClientConf = configOrEmptyMap(adminClientConf);
        this.commonClientConf = configOrEmptyMap(commonClientConf);
    }

    /**
     * Reads the timestamps that the value generator writes, with a 0 to 60000 ms histogram.
     */
    static RecordProcessor defaultTimestampRecordProcessor() {
        return new TimestampRecordProcessor(60000, 0, 1);
    }

    @Override
    public TaskController newController(String id) {
        // The topology is ignored and producerNode is always named, so the task runs on exactly
        // one agent; an empty producerNode gives a set holding the empty string.
        return topology -> Set.of(producerNode);
    }

    @Override
    public TaskWorker newTaskWorker(String id) {
        // Each call creates a new worker that reads this same spec.
        return new TransactionBenchWorker(id, this);
    }

    /**
     * Jackson writes the normalised values from these accessors, for example maxTransactions as
     * Long.MAX_VALUE rather than the 0 that was read.
     */
    @JsonProperty
    public String producerNode() {
        return producerNode;
    }

    @JsonProperty
    public String bootstrapServers() {
        return bootstrapServers;
    }

    @JsonProperty
    public int targetTransactionsPerSec() {
        return targetTransactionsPerSec;
    }

    @JsonProperty
    public int messagesPerTransaction() {
        return messagesPerTransaction;
    }

    @JsonProperty
    public long maxTransactions() {
        return maxTransactions;
    }

    @JsonProperty
    public int numProducers() {
        return numProducers;
    }

    @JsonProperty
    public int numPartitionsPerTopic() {
        return numPartitionsPerTopic;
    }

    @JsonProperty
    public int replicationFactor() {
        return replicationFactor;
    }

    @JsonProperty
    public int offsetsPerTransaction() {
        return offsetsPerTransaction;
    }

    @JsonProperty
    public String consumerProtocol() {
        return consumerProtocol;
    }

    @JsonProperty
    public PayloadGenerator keyGenerator() {
        return keyGenerator;
    }

    @JsonProperty
    public PayloadGenerator valueGenerator() {
        return valueGenerator;
    }

    @JsonProperty
    public Map<String, String> producerConf() {
        return producerConf;
    }

    @JsonProperty
    public Map<String, String> consumerConf() {
        return consumerConf;
    }

    @JsonProperty
    public Map<String, String> adminClientConf() {
        return adminClientConf;
    }

    @JsonProperty
    public Map<String, String> commonClientConf() {
        return commonClientConf;
    }
}
