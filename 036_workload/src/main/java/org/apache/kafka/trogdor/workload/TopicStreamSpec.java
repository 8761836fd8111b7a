package org.apache.kafka.trogdor.workload;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Map;
import java.util.Set;

import org.apache.kafka.trogdor.task.TaskController;
import org.apache.kafka.trogdor.task.TaskSpec;
import org.apache.kafka.trogdor.task.TaskWorker;

/**
 * The specification for a stream of topic creation batches at a target rate, part of each batch
 * naming topics that already exist.
 */
public final class TopicStreamSpec extends TaskSpec {
    private final String clientNode;
    private final String bootstrapServers;
    private final Map<String, String> commonClientConf;
    private final Map<String, String> adminClientConf;
    private final double existingTopicPercentage;
    private final long topicBatchSize;
    private final String topicPrefix;
    private final PartitionsSpec partitionsSpec;
    private final ThroughputGenerator throughputGenerator;

    /**
     * existingTopicPercentage is a fraction (0.25 re-uses a quarter of each batch). A missing
     * topicPrefix is "topic-stream", a missing partitionsSpec one partition of one replica, and a
     * missing throughputGenerator one batch per second.
     */
    @JsonCreator
    public TopicStreamSpec(@JsonProperty("startMs") long startMs,
                           @JsonProperty("durationMs") long durationMs,
                           @JsonProperty("clientNode") String clientNode,
                           @JsonProperty("bootstrapServers") String bootstrapServers,
                           @JsonProperty("commonClientConf") Map<String, String> commonClientConf,
                           @JsonProperty("adminClientConf") Map<String, String> adminClientConf,
                           @JsonProperty("existingTopicPercentage") double existingTopicPercentage,
                           @JsonProperty("topicBatchSize") long topicBatchSize,
                           @JsonProperty("topicPrefix") String topicPrefix,
                           @JsonProperty("partitionsSpec") PartitionsSpec partitionsSpec,
                           @JsonProperty("throughputGenerator") ThroughputGenerator throughputGenerator) {
        super(startMs, durationMs);
        this.clientNode = (clientNode == null) ? "" : clientNode;
        this.bootstrapServers = (bootstrapServers == null) ? "" : bootstrapServers;
        this.commonClientConf = configOrEmptyMap(commonClientConf);
        this.adminClientConf = configOrEmptyMap(adminClientConf);
        this.existingTopicPercentage = existingTopicPercentage;
        this.topicBatchSize = topicBatchSize;
        this.topicPrefix = (topicPrefix == null) ? "topic-stream" : topicPrefix;
        this.partitionsSpec = (partitionsSpec == null) ? new PartitionsSpec(1, (short) 1, null, null) : partitionsSpec;
        this.throughputGenerator = (throughputGenerator == null)
            ? new ConstantThroughputGenerator(1, 1000) : throughputGenerator;
    }

    @Override
    public TaskController newController(String id) {
        return topology -> Set.of(clientNode);
    }

    @Override
    public TaskWorker newTaskWorker(String id) {
        return new TopicStreamWorker(id, this);
    }

    @JsonProperty
    public String clientNode() {
        return clientNode;
    }

    @JsonProperty
    public String bootstrapServers() {
        return bootstrapServers;
    }

    @JsonProperty
    public Map<String, String> commonClientConf() {
        return commonClientConf;
    }

    @JsonProperty
    public Map<String, String> adminClientConf() {
        return adminClientConf;
    }

    @JsonProperty
    public double existingTopicPercentage() {
        return existingTopicPercentage;
    }

    @JsonProperty
    public long topicBatchSize() {
        return topicBatchSize;
    }

    @JsonProperty
    public String topicPrefix() {
        return topicPrefix;
    }

    @JsonProperty
    public PartitionsSpec partitionsSpec() {
        return partitionsSpec;
    }

    @JsonProperty
    public ThroughputGenerator throughputGenerator() {
        return throughputGenerator;
    }
}
