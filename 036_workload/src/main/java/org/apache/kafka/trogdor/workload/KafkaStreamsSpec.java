/*
 * Holds the settings for a Kafka Streams test workload run by Trogdor, built by Jackson from JSON
 * through the annotated constructor. The constructor fills in defaults for absent fields, clamps
 * counts to valid ranges and rejects inconsistent combinations before any worker starts. The
 * controller places the task on the single named agent node, and each worker gets this spec and
 * reads its settings through the getters. The annotated getters also serialize the spec back to
 * JSON under the same property names, so a round trip carries the defaulted values rather than the
 * original nulls.
 */
package org.apache.kafka.trogdor.workload;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.kafka.trogdor.task.TaskController;
import org.apache.kafka.trogdor.task.TaskSpec;
import org.apache.kafka.trogdor.task.TaskWorker;

/**
 * The specification for a benchmark that initiates a simple Kafka Streams work load for testing purpose.
 */
public final class KafkaStreamsSpec extends TaskSpec {
    private static final String DEFAULT_APPLICATION_ID = "kafka-streams-app-id";
    private static final String INPUT_TOPIC_NAME = "inputTopic";

    private final String trogdorNode;
    private final String bootstrapServers;
    private final String groupProtocol;
    private final String inputTopicName;
    private final String outputTopicName;
    private final Map<String, String> clientConf;
    private final int numberOfStreamsThreads;
    private final String applicationId;
    private final boolean stateful;

    private final boolean repartition;

    private final int numberOfStandbyReplicas;

    private final long stabilityBakeTimeMs;

    private final String assignor;

    private final String secondInputTopic;

    private final String joinType;

    private final long joinWindowMs;

    private final long windowSizeMs;

    private final long windowGraceMs;

    /** Either "benchmark" or "restore". */
    private final String topologyType;

    private final String storeName;

    private final boolean shutdownAfterRestoration;

    private final long shutdownGraceMs;

    private final String restorationLogPath;

    private final String stateDir;

    /**
     * Boxed parameter types let JSON fields that are absent arrive as null, so each one can get
     * its own default; only trogdorNode, bootstrapServers and groupProtocol are required and throw
     * NullPointerException when missing.
     */
    @JsonCreator
    public KafkaStreamsSpec(
            @JsonProperty("startMs") long startMs,
            @JsonProperty("durationMs") long durationMs,
            @JsonProperty("trogdorNode") String trogdorNode,
            @JsonProperty("bootstrapServers") String bootstrapServers,
            @JsonProperty("groupProtocol") String groupProtocol,
            @JsonProperty("inputTopicName") String inputTopicName,
            @JsonProperty("outputTopicName") String outputTopicName,
            @JsonProperty("clientConf") Map<String, String> clientConf,
            @JsonProperty("numberOfStreamsThreads") Integer numberOfStreamsThreads,
            @JsonProperty("applicationId") String applicationId,
            @JsonProperty("stateful") Boolean stateful,
            @JsonProperty("repartition") Boolean repartition,
            @JsonProperty("numberOfStandbyReplicas") Integer numberOfStandbyReplicas,
            @JsonProperty("stabilityBakeTimeMs") Long stabilityBakeTimeMs,
            @JsonProperty("assignor") String assignor,
            @JsonProperty("secondInputTopic") String secondInputTopic,
            @JsonProperty("joinType") String joinType,
            @JsonProperty("joinWindowMs") Long joinWindowMs,
            @JsonProperty("windowSizeMs") Long windowSizeMs,
            @JsonProperty("windowGraceMs") Long windowGraceMs,
            @JsonProperty("topologyType") String topologyType,
            @JsonProperty("storeName") String storeName,
            @JsonProperty("shutdownAfterRestoration") Boolean shutdownAfterRestoration,
            @JsonProperty("shutdownGraceMs") Long shutdownGraceMs,
            @JsonProperty("restorationLogPath") String restorationLogPath,
            @JsonProperty("stateDir") String stateDir) {
        super(startMs, durationMs);
        this.trogdorNode = Objects.requireNonNull(trogdorNode, "trogdorNode cannot be null");
        this.bootstrapServers = Objects.requireNonNull(bootstrapServers, "bootstrapServers cannot be null");
        this.groupProtocol = Objects.requireNonNull(groupProtocol, "groupProtocol cannot be null");
        // A missing map (the agent drops empty ones) becomes an empty map.
        this.clientConf = configOrEmptyMap(clientConf);
        this.inputTopicName = inputTopicName == null ? INPUT_TOPIC_NAME : inputTopicName;
        this.outputTopicName = outputTopicName; // may be null
        // A missing or non-positive thread count falls back to 1: 0 or -3 gives 1, while 4 stays
        // 4.
        this.numberOfStreamsThreads = (numberOfStreamsThreads != null && numberOfStreamsThreads >= 1) ? numberOfStreamsThreads : 1;
        this.applicationId = applicationId == null ? DEFAULT_APPLICATION_ID : applicationId;
        // Writing the null check before the value avoids the NullPointerException that unboxing a
        // null Boolean would throw; absent means false.
        this.stateful = stateful != null && stateful;
        this.repartition = repartition != null && repartition;
        // Negative or missing standby counts become 0, so -1 gives 0 and 2 stays 2.
        this.numberOfStandbyReplicas = (numberOfStandbyReplicas != null && numberOfStandbyReplicas >= 0) ? numberOfStandbyReplicas : 0;
        // The default bake time is 600000 ms (ten minutes).
        this.stabilityBakeTimeMs = (stabilityBakeTimeMs == null) ? 600000L : stabilityBakeTimeMs;
        // The check uses the constructor's durationMs, so a spec that leaves out the bake time
        // needs a duration above 600000: 600000 itself is rejected, 900000 passes.
        if (this.stabilityBakeTimeMs >= durationMs)
            throw new IllegalArgumentException("The stability bake time must be smaller than the test duration.");
        // An empty string, not null, marks that no assignor was given.
        this.assignor = (assignor != null) ? assignor : "";
        this.secondInputTopic = secondInputTopic;
        this.joinType = (joinType != null) ? joinType : "";
        // Only the join window gets a non-zero default (60000 ms); window size and grace default
        // to 0.
        this.joinWindowMs = (joinWindowMs == null) ? 60000L : joinWindowMs;
        this.windowSizeMs = (windowSizeMs == null) ? 0L : windowSizeMs;
        this.windowGraceMs = (windowGraceMs == null) ? 0L : windowGraceMs;
        // With a second topic set, joinType must be exactly "table" or "window", and the
        // comparison is case-sensitive; an absent joinType arrives here as "" and is rejected too.
        if (secondInputTopic != null && !this.joinType.equals("table") && !this.joinType.equals("window")) {
            throw new IllegalArgumentException(
                    "joinType must be 'table' or 'window' when secondInputTopic is set, but was: " + this.joinType);
        }
        // Together with the check above, this means a second input topic and a join type are
        // either both given or both absent.
        if (secondInputTopic == null && !this.joinType.isEmpty()) {
            throw new IllegalArgumentException(
                    "secondInputTopic must be set when joinType is specified, but was null.");
        }
        // An absent topology type means "benchmark"; any value other than the two accepted names
        // fails construction.
        this.topologyType = (topologyType == null) ? "benchmark" : topologyType;
        if (!this.topologyType.equals("benchmark") && !this.topologyType.equals("restore")) {
            throw new IllegalArgumentException(
                    "topologyType must be 'benchmark' or 'restore', but was: " + this.topologyType);
        }
        // Store name and shutdown grace get defaults even for the benchmark topology, so their
        // getters never return null or need a null check.
        this.storeName = (storeName == null) ? "state-store" : storeName;
        this.shutdownAfterRestoration = shutdownAfterRestoration != null && shutdownAfterRestoration;
        this.shutdownGraceMs = (shutdownGraceMs == null) ? 60000L : shutdownGraceMs;
        // Both paths stay null when not given, and their getters return that null.
        this.restorationLogPath = restorationLogPath;
        this.stateDir = stateDir;
    }

    @Override
    public TaskController newController(String id) {
        // The returned set holds only trogdorNode, whatever the topology passed in, so the task
        // runs on that one agent.
        return topology -> Set.of(trogdorNode);
    }

    @Override
    public TaskWorker newTaskWorker(String id) {
        // Each worker gets its task id and shares this immutable spec instance.
        return new KafkaStreamsWorker(id, this);
    }

    /**
     * Every getter is annotated so that serializing the spec writes each field under the name the
     * constructor reads.
     */
    @JsonProperty
    public String trogdorNode() {
        return trogdorNode;
    }

    @JsonProperty
    public String bootstrapServers() {
        return bootstrapServers;
    }

    @JsonProperty
    public String groupProtocol() {
        return groupProtocol;
    }

    @JsonProperty
    public Map<String, String> clientConf() {
        return clientConf;
    }

    @JsonProperty
    public String inputTopicName() {
        return inputTopicName;
    }

    @JsonProperty
    public String outputTopicName() {
        return outputTopicName;
    }

    @JsonProperty
    public int numberOfStreamsThreads() {
        return numberOfStreamsThreads;
    }

    @JsonProperty
    public String applicationId() {
        return applicationId;
    }

    @JsonProperty
    public boolean stateful() {
        return stateful;
    }

    @JsonProperty
    public boolean repartition() {
        return repartition;
    }

    @JsonProperty
    public int numberOfStandbyReplicas() {
        return numberOfStandbyReplicas;
    }

    @JsonProperty
    public long stabilityBakeTimeMs() {
        return stabilityBakeTimeMs;
    }

    @JsonProperty
    public String assignor() {
        return assignor;
    }

    /**
     * Null when no join is configured; the constructor only allows that when joinType is empty.
     */
    @JsonProperty
    public String secondInputTopic() {
        return secondInputTopic;
    }

    /**
     * Either "" when no join is configured, or one of "table" and "window".
     */
    @JsonProperty
    public String joinType() {
        return joinType;
    }

    @JsonProperty
    public long joinWindowMs() {
        return joinWindowMs;
    }

    @JsonProperty
    public long windowSizeMs() {
        return windowSizeMs;
    }

    @JsonProperty
    public long windowGraceMs() {
        return windowGraceMs;
    }

    /**
     * Always "benchmark" or "restore" after construction.
     */
    @JsonProperty
    public String topologyType() {
        return topologyType;
    }

    @JsonProperty
    public String storeName() {
        return storeName;
    }

    @JsonProperty
    public boolean shutdownAfterRestoration() {
        return shutdownAfterRestoration;
    }

    @JsonProperty
    public long shutdownGraceMs() {
        return shutdownGraceMs;
    }

    @JsonProperty
    public String restorationLogPath() {
        return restorationLogPath;
    }

    /**
     * May be null, since the constructor stores the value unchanged.
     */
    @JsonProperty
    public String stateDir() {
        return stateDir;
    }
}
