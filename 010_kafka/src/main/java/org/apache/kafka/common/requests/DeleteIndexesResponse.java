/*
 * Encodes and decodes the reply to a delete-indexes request: a top-level error code plus one error
 * code per topic/partition/index triple. The map constructor writes each entry as an element of
 * the partitionIndexes array in the latest response schema. The struct constructor rebuilds the
 * map and the top-level code from a decoded struct. The one-argument constructor defaults the
 * top-level code to NONE.
 */
package org.apache.kafka.common.requests;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.kafka.common.TopicPartitionIndex;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.protocol.ProtoUtils;
import org.apache.kafka.common.protocol.types.Schema;
import org.apache.kafka.common.protocol.types.Struct;

public class DeleteIndexesResponse extends AbstractResponse {

    private static final Schema CURRENT_SCHEMA = ProtoUtils.currentResponseSchema(ApiKeys.DELETE_INDEXES.id);
    private static final String ERROR_CODE_KEY_NAME = "error_code";
    private static final String PARTITION_INDEXES_KEY_NAME = "partitionIndexes";
    private static final String PARTITION_INDEXES_TOPIC_KEY_NAME = "topic";
    private static final String PARTITION_INDEXES_INDEX_KEY_NAME = "index";
    private static final String PARTITION_INDEXES_PARTITION_KEY_NAME = "partition";
    /**
     * The per-triple code and the top-level code share the key name error_code, but they are set
     * on different structs, so they do not clash.
     */
    private static final String PARTITION_INDEXES_ERROR_CODE_KEY_NAME = "error_code";

    private final Map<TopicPartitionIndex, Short> responses;
    private final short errorCode;

    public DeleteIndexesResponse(Map<TopicPartitionIndex, Short> responses) {
        this(Errors.NONE.code(), responses);
    }

    public DeleteIndexesResponse(short errorCode, Map<TopicPartitionIndex, Short> responses) {
        super(new Struct(CURRENT_SCHEMA));
        struct.set(ERROR_CODE_KEY_NAME, errorCode);
        // Elements follow the map's iteration order; an empty map writes an empty partitionIndexes
        // array while the top-level code is still sent.
        List<Struct> responseDatas = new ArrayList<>(responses.size());
        for (Map.Entry<TopicPartitionIndex, Short> response : responses.entrySet()) {
            Struct partitionData = struct.instance(PARTITION_INDEXES_KEY_NAME);
            TopicPartitionIndex partition = response.getKey();
            partitionData.set(PARTITION_INDEXES_TOPIC_KEY_NAME, partition.topic());
            partitionData.set(PARTITION_INDEXES_PARTITION_KEY_NAME, partition.partition());
            partitionData.set(PARTITION_INDEXES_INDEX_KEY_NAME, partition.index());
            partitionData.set(PARTITION_INDEXES_ERROR_CODE_KEY_NAME, response.getValue());
            responseDatas.add(partitionData);
        }
        struct.set(PARTITION_INDEXES_KEY_NAME, responseDatas.toArray());
        struct.set(ERROR_CODE_KEY_NAME, errorCode);
        this.responses = responses;
        this.errorCode = errorCode;
    }

    public DeleteIndexesResponse(Struct struct) {
        super(struct);
        // Decoded entries go into a HashMap, so the order they had on the wire is not kept.
        responses = new HashMap<>();
        for (Object responseDataObj : struct.getArray(PARTITION_INDEXES_KEY_NAME)) {
            Struct responseData = (Struct) responseDataObj;
            String topic = responseData.getString(PARTITION_INDEXES_TOPIC_KEY_NAME);
            int partition = responseData.getInt(PARTITION_INDEXES_PARTITION_KEY_NAME);
            String index = responseData.getString(PARTITION_INDEXES_INDEX_KEY_NAME);
            short errorCode = responseData.getShort(PARTITION_INDEXES_ERROR_CODE_KEY_NAME);
            responses.put(new TopicPartitionIndex(topic, partition, index), errorCode);
        }
        errorCode = struct.getShort(ERROR_CODE_KEY_NAME);
    }

    public Map<TopicPartitionIndex, Short> responses() {
        return responses;
    }

    public short errorCode() {
        return errorCode;
    }

    /**
     * Reads the struct with the response schema of the given version.
     */
    public static DeleteIndexesResponse parse(ByteBuffer buffer, int versionId) {
        return new DeleteIndexesResponse(ProtoUtils.parseResponse(ApiKeys.DELETE_INDEXES.id, versionId, buffer));
    }

    /**
     * Reads with the latest response schema, whatever version the buffer was actually written
     * with.
     */
    public static DeleteIndexesResponse parse(ByteBuffer buffer) {
        return new DeleteIndexesResponse(CURRENT_SCHEMA.read(buffer));
    }
}
