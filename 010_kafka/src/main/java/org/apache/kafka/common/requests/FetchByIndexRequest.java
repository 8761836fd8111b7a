/*
 * Encodes and decodes a fetch-by-index request. For each partition it names a topic, an index
 * string, a start offset and a per-partition byte limit, along with a replica id, a max wait and a
 * min bytes value, and from version 3 a response-level byte limit. A Builder gathers the settings,
 * and build() passes them with the negotiated version to the private constructor, which groups
 * consecutive entries of the ordered fetch map by topic and index into nested topic and partition
 * arrays. The struct constructor flattens that nesting back into a LinkedHashMap in wire order.
 * getErrorResponse answers every requested partition with the same error code and empty records.
 */
package org.apache.kafka.common.requests;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.TopicIndex;
import org.apache.kafka.common.TopicPartitionIndex;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.protocol.ProtoUtils;
import org.apache.kafka.common.protocol.types.Struct;
import org.apache.kafka.common.record.MemoryRecords;
import org.apache.kafka.common.utils.Utils;

public class FetchByIndexRequest extends AbstractRequest {

    /**
     * Collects the per-partition values that share one topic/index pair, keeping partitions in
     * insertion order.
     */
    static final class TopicAndPartitionData<T> {

        public final TopicIndex topicIndex;
        public final LinkedHashMap<Integer, T> partitions;

        public TopicAndPartitionData(TopicIndex topicIndex) {
            this.topicIndex = topicIndex;
            this.partitions = new LinkedHashMap<>();
        }

        /**
         * Only adjacent entries are merged: a new group starts whenever the pair differs from the
         * last group's. For example, (t,i,0), (t,i,1), (u,i,0), (t,i,2) gives three groups: t/i
         * with partitions 0 and 1, u/i with 0, and t/i again with 2. A repeated partition inside
         * one group overwrites the earlier value.
         */
        public static <T> List<TopicAndPartitionData<T>> batchByTopicIndex(LinkedHashMap<TopicPartitionIndex, T> data) {
            List<TopicAndPartitionData<T>> topics = new ArrayList<>();
            for (Map.Entry<TopicPartitionIndex, T> topicEntry : data.entrySet()) {
                String topic = topicEntry.getKey().topic();
                String index = topicEntry.getKey().index();
                TopicIndex topicIndex = new TopicIndex(topic, index);
                int partition = topicEntry.getKey().partition();
                T partitionData = topicEntry.getValue();
                if (topics.isEmpty() || !topics.get(topics.size() - 1).topicIndex.equals(topicIndex))
                    topics.add(new TopicAndPartitionData<T>(topicIndex));
                topics.get(topics.size() - 1).partitions.put(partition, partitionData);
            }
            return topics;
        }
    }

    /**
     * Builder for FetchByIndexRequest.
     */
    public static class Builder extends AbstractRequest.Builder<FetchByIndexRequest> {
        /**
         * Defaults to CONSUMER_REPLICA_ID (-1), which makes isFromFollower false; setReplicaId
         * with an id of 0 or more makes it true.
         */
        private int replicaId = CONSUMER_REPLICA_ID;
        private int maxWait;
        private final int minBytes;
        /**
         * Starts at DEFAULT_RESPONSE_MAX_BYTES, the largest int.
         */
        private int maxBytes = DEFAULT_RESPONSE_MAX_BYTES;
        /**
         * The map's order matters because batchByTopicIndex merges only adjacent entries. The map
         * is stored by reference, and fetchData() returns that same map, so edits made through it
         * change what build() sends.
         */
        private LinkedHashMap<TopicPartitionIndex, FetchRequest.PartitionData> fetchData;

        public Builder(int maxWait, int minBytes, LinkedHashMap<TopicPartitionIndex, FetchRequest.PartitionData> fetchData) {
            super(ApiKeys.FETCH_BY_INDEX);
            this.maxWait = maxWait;
            this.minBytes = minBytes;
            this.fetchData = fetchData;
        }

        public Builder setReplicaId(int replicaId) {
            this.replicaId = replicaId;
            return this;
        }

        public Builder setMaxWait(int maxWait) {
            this.maxWait = maxWait;
            return this;
        }

        public Builder setMaxBytes(int maxBytes) {
            this.maxBytes = maxBytes;
            return this;
        }

        public LinkedHashMap<TopicPartitionIndex, FetchRequest.PartitionData> fetchData() {
            return this.fetchData;
        }

        @Override
        public FetchByIndexRequest build() {
            short version = version();
            // Versions below 3 have no response-level byte limit, so the value becomes -1. This
            // overwrites the builder's own field, so a later toString also shows -1.
            if (version < 3) {
                maxBytes = -1;
            }
            return new FetchByIndexRequest(version, replicaId, maxWait, minBytes, maxBytes, fetchData);
        }

        @Override
        public String toString() {
            StringBuilder bld = new StringBuilder();
            bld.append("(type:FetchByIndexRequest").
                    append(", replicaId=").append(replicaId).
                    append(", maxWait=").append(maxWait).
                    append(", minBytes=").append(minBytes).
                    append(", maxBytes=").append(maxBytes).
                    append(", fetchData=").append(Utils.mkString(fetchData)).
                    append(")");
            return bld.toString();
        }
    }

    public static final int CONSUMER_REPLICA_ID = -1;

    /**
     * Private constructor with a specified version.
     */

    private FetchByIndexRequest(short version, int replicaId, int maxWait, int minBytes, int maxBytes, LinkedHashMap<TopicPartitionIndex, FetchRequest.PartitionData> fetchData) {
        // The struct uses this version's request schema, which is why max_bytes is written only
        // from version 3 on.
        super(new Struct(ProtoUtils.requestSchema(ApiKeys.FETCH_BY_INDEX.id, version)), version);
        List<TopicAndPartitionData<FetchRequest.PartitionData>> topicsData = TopicAndPartitionData.batchByTopicIndex(fetchData);
        struct.set(REPLICA_ID_KEY_NAME, replicaId);
        struct.set(MAX_WAIT_KEY_NAME, maxWait);
        struct.set(MIN_BYTES_KEY_NAME, minBytes);
        if (version >= 3)
            struct.set(MAX_BYTES_KEY_NAME, maxBytes);

        List<Struct> topicArray = new ArrayList<>();
        for (TopicAndPartitionData<FetchRequest.PartitionData> topicEntry : topicsData) {
            Struct topicData = struct.instance(TOPICS_KEY_NAME);
            topicData.set(TOPIC_KEY_NAME, topicEntry.topicIndex.topic());
            topicData.set(INDEX_KEY_NAME, topicEntry.topicIndex.index());

            List<Struct> partitionArray = new ArrayList<>();
            for (Map.Entry<Integer, FetchRequest.PartitionData> partitionEntry : topicEntry.partitions.entrySet()) {
                FetchRequest.PartitionData fetchPartitionData = partitionEntry.getValue();
                Struct partitionData = topicData.instance(PARTITIONS_KEY_NAME);
                partitionData.set(PARTITION_KEY_NAME, partitionEntry.getKey());
                partitionData.set(FETCH_OFFSET_KEY_NAME, fetchPartitionData.offset);
                // The per-partition limit uses the same max_bytes key name as the top-level limit,
                // but it is set on the partition's own struct.
                partitionData.set(MAX_BYTES_KEY_NAME, fetchPartitionData.maxBytes);
                partitionArray.add(partitionData);
            }
            // Each topic group holds at least one partition, because groups are only created when
            // an entry arrives.
            topicData.set(PARTITIONS_KEY_NAME, partitionArray.toArray());
            topicArray.add(topicData);
        }
        struct.set(TOPICS_KEY_NAME, topicArray.toArray());

        this.replicaId = replicaId;
        this.maxWait = maxWait;
        this.minBytes = minBytes;
        this.maxBytes = maxBytes;
        this.fetchData = fetchData;
    }

    public FetchByIndexRequest(Struct struct, short versionId) {
        super(struct, versionId);
        replicaId = struct.getInt(REPLICA_ID_KEY_NAME);
        maxWait = struct.getInt(MAX_WAIT_KEY_NAME);
        minBytes = struct.getInt(MIN_BYTES_KEY_NAME);
        // Structs decoded with a schema that has no max_bytes field fall back to
        // DEFAULT_RESPONSE_MAX_BYTES.
        if (struct.hasField("max_bytes"))
            maxBytes = struct.getInt(MAX_BYTES_KEY_NAME);
        else
            maxBytes = DEFAULT_RESPONSE_MAX_BYTES;
        // A LinkedHashMap keeps the partitions in wire order, topic by topic.
        fetchData = new LinkedHashMap<>();

        for (Object topicResponseObj : struct.getArray(TOPICS_KEY_NAME)) {
            Struct topicResponse = (Struct) topicResponseObj;
            String topic = topicResponse.getString(TOPIC_KEY_NAME);
            String index = topicResponse.getString(INDEX_KEY_NAME);
            for (Object partitionResponseObj : topicResponse.getArray(PARTITIONS_KEY_NAME)) {
                Struct partitionResponse = (Struct) partitionResponseObj;
                int partition = partitionResponse.getInt(PARTITION_KEY_NAME);
                long offset = partitionResponse.getLong(FETCH_OFFSET_KEY_NAME);
                int maxBytes = partitionResponse.getInt(MAX_BYTES_KEY_NAME);
                FetchRequest.PartitionData partitionData = new FetchRequest.PartitionData(offset, maxBytes);
                fetchData.put(new TopicPartitionIndex(topic, partition, index), partitionData);
            }
        }
    }

    /**
     * Every requested partition, in request order, gets the code Errors.forException gives for e,
     * -1 for both long fields and empty records. The response is built with this request's
     * version.
     */
    @Override
    public AbstractResponse getErrorResponse(Throwable e) {
        LinkedHashMap<TopicPartitionIndex, FetchByIndexResponse.PartitionData> responseData = new LinkedHashMap<>();

        for (Map.Entry<TopicPartitionIndex, FetchRequest.PartitionData> entry : fetchData.entrySet()) {
            FetchByIndexResponse.PartitionData partitionResponse = new FetchByIndexResponse.PartitionData(
                    Errors.forException(e).code(), -1L, -1L, MemoryRecords.EMPTY);
            responseData.put(entry.getKey(), partitionResponse);
        }

        short versionId = version();
        return new FetchByIndexResponse(versionId, responseData, 0);
    }

    public int replicaId() {
        return replicaId;
    }

    public int maxWait() {
        return maxWait;
    }

    public int minBytes() {
        return minBytes;
    }

    public int maxBytes() {
        return maxBytes;
    }

    public Map<TopicPartitionIndex, FetchRequest.PartitionData> fetchData() {
        return fetchData;
    }

    /**
     * The builder default of -1 counts as a consumer; any id of 0 or more counts as a follower.
     */
    public boolean isFromFollower() {
        return replicaId >= 0;
    }

    /**
     * The largest int, used when no response limit is set or decoded.
     */
    public static final int DEFAULT_RESPONSE_MAX_BYTES = 0x7fffffff;

    private static final String REPLICA_ID_KEY_NAME = "replica_id";
    private static final String MAX_WAIT_KEY_NAME = "max_wait_time";
    private static final String MIN_BYTES_KEY_NAME = "min_bytes";
    private static final String TOPICS_KEY_NAME = "topics";
    private static final String MAX_BYTES_KEY_NAME = "max_bytes";

    // topic level field names
    private static final String TOPIC_KEY_NAME = "topic";
    private static final String INDEX_KEY_NAME = "index";
    private static final String PARTITIONS_KEY_NAME = "partitions";

    // partition level field names
    private static final String PARTITION_KEY_NAME = "partition";
    private static final String FETCH_OFFSET_KEY_NAME = "fetch_offset";

    private final int replicaId;
    private final int maxWait;
    private final int minBytes;
    private final int maxBytes;
    private final LinkedHashMap<TopicPartitionIndex, FetchRequest.PartitionData> fetchData;


    /**
     * Decodes with the given version's schema; whether max_bytes is read then depends on hasField
     * for that schema.
     */
    public static FetchByIndexRequest parse(ByteBuffer buffer, int versionId) {
        return new FetchByIndexRequest(ProtoUtils.parseRequest(ApiKeys.FETCH_BY_INDEX.id, versionId, buffer), (short) versionId);
    }

    /**
     * Assumes the buffer was written at the latest request version.
     */
    public static FetchByIndexRequest parse(ByteBuffer buffer) {
        return parse(buffer, ProtoUtils.latestVersion(ApiKeys.FETCH_BY_INDEX.id));
    }
}
