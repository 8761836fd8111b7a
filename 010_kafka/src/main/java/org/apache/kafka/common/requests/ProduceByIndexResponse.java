/*
 * Converts produce-by-index results between a map keyed by topic, partition and index and a nested
 * wire structure. That structure is a responses array of topic-and-index entries, each holding a
 * partition_responses array. The building constructors fill the inherited struct through
 * initCommonFields, which groups the map by topic-and-index pair before writing. The Struct
 * constructor walks the same nesting the other way to rebuild the map, and parse feeds it a struct
 * read from a buffer. A map passed to a constructor is stored as the same reference and backs
 * responses().
 */
package org.apache.kafka.common.requests;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.TopicIndex;
import org.apache.kafka.common.TopicPartitionIndex;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.protocol.ProtoUtils;
import org.apache.kafka.common.protocol.types.Schema;
import org.apache.kafka.common.protocol.types.Struct;
import org.apache.kafka.common.requests.ProduceResponse.PartitionResponse;
import org.apache.kafka.common.utils.CollectionUtils;

/**
 * Response to a produce-by-index request. Partition responses are keyed by topic, partition and index.
 */
public class ProduceByIndexResponse extends AbstractResponse {

    /**
     * parse reads every buffer with this one schema, whatever version the buffer was written with.
     */
    private static final Schema CURRENT_SCHEMA = ProtoUtils.currentResponseSchema(ApiKeys.PRODUCE_BY_INDEX.id);

    private static final String RESPONSES_KEY_NAME = "responses";

    // topic level fields
    private static final String TOPIC_KEY_NAME = "topic";
    private static final String INDEX_KEY_NAME = "index";
    private static final String PARTITION_RESPONSES_KEY_NAME = "partition_responses";

    private static final String THROTTLE_TIME_KEY_NAME = "throttle_time_ms";

    // partition level fields
    private static final String PARTITION_KEY_NAME = "partition";
    private static final String ERROR_CODE_KEY_NAME = "error_code";
    public static final long INVALID_OFFSET = -1L;

    public static final int DEFAULT_THROTTLE_TIME = 0;

    private static final String BASE_OFFSET_KEY_NAME = "base_offset";
    private static final String LOG_APPEND_TIME_KEY_NAME = "log_append_time";

    /**
     * Either the caller's map itself or a new map built by the Struct constructor.
     */
    private final Map<TopicPartitionIndex, PartitionResponse> responses;
    private final int throttleTime;

    /**
     * Constructor for Version 0
     *
     * @param responses Produced data grouped by topic-partition
     */
    public ProduceByIndexResponse(Map<TopicPartitionIndex, PartitionResponse> responses) {
        // The version 0 schema is used, and no throttle value is written into the struct, so the
        // field only carries the default of 0.
        super(new Struct(ProtoUtils.responseSchema(ApiKeys.PRODUCE_BY_INDEX.id, 0)));
        initCommonFields(responses);
        this.responses = responses;
        this.throttleTime = DEFAULT_THROTTLE_TIME;
    }

    /**
     * Constructor for the latest version
     *
     * @param responses Produced data grouped by topic-partition
     * @param throttleTime Time in milliseconds the response was throttled
     */
    public ProduceByIndexResponse(Map<TopicPartitionIndex, PartitionResponse> responses, int throttleTime) {
        // Delegates with the newest schema version, so the throttle field is written when that
        // version defines it.
        this(responses, throttleTime, ProtoUtils.latestVersion(ApiKeys.PRODUCE_BY_INDEX.id));
    }

    /**
     * Constructor for a specific version
     *
     * @param responses Produced data grouped by topic-partition
     * @param throttleTime Time in milliseconds the response was throttled
     * @param version Version of the response schema
     */
    public ProduceByIndexResponse(Map<TopicPartitionIndex, PartitionResponse> responses, int throttleTime, int version) {
        super(new Struct(ProtoUtils.responseSchema(ApiKeys.PRODUCE_BY_INDEX.id, version)));
        initCommonFields(responses);
        // Set only when the chosen version's schema has the throttle field; otherwise the value
        // lives only in the Java field.
        if (struct.hasField(THROTTLE_TIME_KEY_NAME))
            struct.set(THROTTLE_TIME_KEY_NAME, throttleTime);
        this.responses = responses;
        this.throttleTime = throttleTime;
    }

    public ProduceByIndexResponse(Struct struct) {
        super(struct);
        // Topic and index come from the outer entry and are shared by all its partition entries,
        // e.g. topic "a", index "i", partition 2 becomes the key TopicPartitionIndex("a", 2, "i").
        responses = new HashMap<TopicPartitionIndex, PartitionResponse>();
        for (Object topicResponse : struct.getArray(RESPONSES_KEY_NAME)) {
            Struct topicRespStruct = (Struct) topicResponse;
            String topic = topicRespStruct.getString(TOPIC_KEY_NAME);
            String index = topicRespStruct.getString(INDEX_KEY_NAME);
            for (Object partResponse : topicRespStruct.getArray(PARTITION_RESPONSES_KEY_NAME)) {
                Struct partRespStruct = (Struct) partResponse;
                int partition = partRespStruct.getInt(PARTITION_KEY_NAME);
                // The short error code on the wire is mapped back to its Errors constant.
                Errors error = Errors.forCode(partRespStruct.getShort(ERROR_CODE_KEY_NAME));
                long offset = partRespStruct.getLong(BASE_OFFSET_KEY_NAME);
                long logAppendTime = partRespStruct.getLong(LOG_APPEND_TIME_KEY_NAME);
                TopicPartitionIndex tpi = new TopicPartitionIndex(topic, partition, index);
                responses.put(tpi, new PartitionResponse(error, offset, logAppendTime));
            }
        }
        throttleTime = struct.getInt(THROTTLE_TIME_KEY_NAME);
    }

    /**
     * Writes into the struct created by the superclass, so each constructor calls it only after
     * super. Example: keys (a,0,i), (a,1,i) and (b,0,j) give two topic entries, (a,i) with
     * partitions 0 and 1 and (b,j) with partition 0.
     */
    private void initCommonFields(Map<TopicPartitionIndex, PartitionResponse> responses) {
        Map<TopicIndex, Map<Integer, PartitionResponse>> responseByTopic = CollectionUtils.groupDataByTopicIndex(responses);
        List<Struct> topicDatas = new ArrayList<Struct>(responseByTopic.size());
        for (Map.Entry<TopicIndex, Map<Integer, PartitionResponse>> entry : responseByTopic.entrySet()) {
            Struct topicData = struct.instance(RESPONSES_KEY_NAME);
            topicData.set(TOPIC_KEY_NAME, entry.getKey().topic());
            topicData.set(INDEX_KEY_NAME, entry.getKey().index());
            List<Struct> partitionArray = new ArrayList<Struct>();
            for (Map.Entry<Integer, PartitionResponse> partitionEntry : entry.getValue().entrySet()) {
                PartitionResponse part = partitionEntry.getValue();
                // Partition, error code and base offset are written for every schema version.
                Struct partStruct = topicData.instance(PARTITION_RESPONSES_KEY_NAME)
                        .set(PARTITION_KEY_NAME, partitionEntry.getKey())
                        .set(ERROR_CODE_KEY_NAME, part.error.code())
                        .set(BASE_OFFSET_KEY_NAME, part.baseOffset);
                // The append time is written only when this version's partition schema has the
                // field.
                if (partStruct.hasField(LOG_APPEND_TIME_KEY_NAME))
                    partStruct.set(LOG_APPEND_TIME_KEY_NAME, part.logAppendTime);
                partitionArray.add(partStruct);
            }
            topicData.set(PARTITION_RESPONSES_KEY_NAME, partitionArray.toArray());
            topicDatas.add(topicData);
        }
        // The topic list is stored in the struct only after every topic entry is complete.
        struct.set(RESPONSES_KEY_NAME, topicDatas.toArray());
    }

    /**
     * Returns the stored map itself, so changes made through it are seen by this response too.
     */
    public Map<TopicPartitionIndex, PartitionResponse> responses() {
        return this.responses;
    }

    public int getThrottleTime() {
        return throttleTime;
    }

    /**
     * Decodes with CURRENT_SCHEMA and rebuilds the map through the Struct constructor.
     */
    public static ProduceByIndexResponse parse(ByteBuffer buffer) {
        return new ProduceByIndexResponse(CURRENT_SCHEMA.read(buffer));
    }
}
