/*
 * Holds the settings for a Kafka Streams benchmark task as read from JSON, filling defaults for
 * optional fields and rejecting invalid values while it is built. Its controller places the task
 * on the one node named by trogdorNode. newTaskWorker hands the whole spec to a
 * KafkaStreamsWorker, which reads every setting through the accessors. Because the accessors carry
 * @JsonProperty, serializing a spec writes the resolved values, defaults included, rather than the
 * nulls that were given.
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
 * The specification for a benchmark that runs a Kafka Streams client.
 */
public final class KafkaStreamsSpec extends TaskSpec {

    /**
     * Used when applicationId is null; the worker passes the application id to Streams as its
     * application.id.
     */
    private static final String DEFAULT_APPLICATION_ID = "kafka-streams-app-id";

    /**
     * Used when inputTopicName is null.
     */
    private static final String INPUT_TOPIC_NAME = "inputTopic";

    private final String trogdorNode;

    private final String bootstrapServers;

    private final String groupProtocol;

    private final String inputTopicName;

    private final String outputTopicName;

    /**
     * Kept as given with no default, so it may be null; getStreamsConfig copies all of its entries
     * with putAll, so the worker needs a non-null map.
     */
    private final Map<String, String> clientConf;

    private final int numberOfStreamsThreads;

    private final String applicationId;

    private final boolean stateful;

    private final boolean repartition;

    private final int numberOfStandbyReplicas;

    private final long stabilityBakeTimeMs;

    private final String assignor;

    private final String topologyType;

    private final String storeName;

    private final boolean shutdownAfterRestoration;

    private final long shutdownGraceMs;

    private final String restorationLogPath;

    private final String stateDir;

    /**
     * trogdorNode, bootstrapServers and groupProtocol are required and throw NullPointerException
     * when missing; every boxed parameter may be null and is then given a default. Checks run in
     * field order, so a bad bake time is reported before a bad topologyType.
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
        this.clientConf = clientConf;
        this.inputTopicName = inputTopicName == null ? INPUT_TOPIC_NAME : inputTopicName;
        this.outputTopicName = outputTopicName;
        // Zero or negative values are raised to 1, so a thread count of 0 becomes one stream
        // thread.
        this.numberOfStreamsThreads = (numberOfStreamsThreads == null || numberOfStreamsThreads < 1) ? 1 : numberOfStreamsThreads;
        this.applicationId = applicationId == null ? DEFAULT_APPLICATION_ID : applicationId;
        this.stateful = stateful == null ? false : stateful;
        this.repartition = repartition == null ? false : repartition;
        // Negative counts become 0; the worker sets the standby count in the Streams config only
        // when it is above 0.
        this.numberOfStandbyReplicas = (numberOfStandbyReplicas == null || numberOfStandbyReplicas < 0) ? 0 : numberOfStandbyReplicas;
        // The default is 10 * 60 * 1000 = 600,000 ms, ten minutes, widened to long.
        this.stabilityBakeTimeMs = stabilityBakeTimeMs == null ? 10 * 60 * 1000 : stabilityBakeTimeMs;
        // The bake time must be strictly below the duration. With the default, a durationMs of
        // 600,000 or less is rejected.
        if (this.stabilityBakeTimeMs >= durationMs) {
            throw new IllegalArgumentException("The stability bake time must be smaller than the test duration.");
        }
        // An empty string means no assignor; getStreamsConfig tests isEmpty() to leave the Streams
        // default in place.
        this.assignor = assignor != null ? assignor : "";
        this.topologyType = topologyType == null ? "benchmark" : topologyType;
        // Only "benchmark" and "restore" are accepted; the comparison is exact and case-sensitive.
        if (!this.topologyType.equals("benchmark") && !this.topologyType.equals("restore")) {
            throw new IllegalArgumentException("topologyType must be 'benchmark' or 'restore', but was: " + this.topologyType);
        }
        // Only the restore topology uses this name; the stateful benchmark step materializes its
        // count under a fixed name.
        this.storeName = storeName == null ? "state-store" : storeName;
        this.shutdownAfterRestoration = shutdownAfterRestoration == null ? false : shutdownAfterRestoration;
        // Defaults to 60,000 ms, the delay between a completed restoration and the halt when
        // shutdownAfterRestoration is set.
        this.shutdownGraceMs = shutdownGraceMs == null ? 60_000 : shutdownGraceMs;
        // May stay null; the worker then passes a null path to its RestorationProgressListener.
        this.restorationLogPath = restorationLogPath;
        // When null, getStreamsConfig leaves state.dir unset.
        this.stateDir = stateDir;
    }

    @Override
    public TaskController newController(String id) {
        // Ignores the cluster topology and always names exactly one node, trogdorNode.
        return topology -> Set.of(trogdorNode);
    }

    @Override
    public TaskWorker newTaskWorker(String id) {
        // Each call builds a new worker that shares this spec.
        return new KafkaStreamsWorker(id, this);
    }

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

    @JsonProperty
    public String stateDir() {
        return stateDir;
    }
}
