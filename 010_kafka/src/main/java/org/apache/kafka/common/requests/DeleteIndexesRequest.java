/*
 * Encodes and decodes a delete-indexes request carrying a controller id, a controller epoch and a
 * set of topic/partition/index triples. Callers fill a Builder, whose build() takes the negotiated
 * version and hands everything to the private constructor, which turns each triple into one
 * element of the partitionIndexes struct array. The public struct constructor and both parse
 * methods go the other way, rebuilding the set from a decoded struct. getErrorResponse turns a
 * failure into a response that lists every requested triple with the same error code.
 */
package org.apache.kafka.common.requests;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.kafka.common.TopicPartitionIndex;
import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.protocol.ProtoUtils;
import org.apache.kafka.common.protocol.types.Struct;
import org.apache.kafka.common.utils.Utils;

public class DeleteIndexesRequest extends AbstractRequest {

    /**
     * Holds the request fields until the version is known; the set is stored by reference and only
     * read at build(), so changes made to it before build() appear in the request.
     */
    public static class Builder extends AbstractRequest.Builder<DeleteIndexesRequest> {

        private final int controllerId;
        private final int controllerEpoch;
        private final Set<TopicPartitionIndex> partitionIndexes;

        public Builder(int controllerId, int controllerEpoch, Set<TopicPartitionIndex> partitionIndexes) {
            super(ApiKeys.DELETE_INDEXES);
            this.controllerId = controllerId;
            this.controllerEpoch = controllerEpoch;
            this.partitionIndexes = partitionIndexes;
        }

        @Override
        public DeleteIndexesRequest build() {
            return new DeleteIndexesRequest(controllerId, controllerEpoch, partitionIndexes, version());
        }

        @Override
        public String toString() {
            StringBuilder bld = new StringBuilder();
            // Produces text such as (type=DeleteIndexesRequest, controllerId=1, controllerEpoch=5,
            // partitionIndexes=a,b), where a and b stand for the triples' own string forms joined
            // by commas.
            bld.append("(type=DeleteIndexesRequest").
                    append(", controllerId=").append(controllerId).
                    append(", controllerEpoch=").append(controllerEpoch).
                    append(", partitionIndexes=").append(Utils.join(partitionIndexes, ",")).
                    append(")");
            return bld.toString();
        }
    }

    private static final String CONTROLLER_ID_KEY_NAME = "controller_id";
    private static final String CONTROLLER_EPOCH_KEY_NAME = "controller_epoch";
    private static final String PARTITION_INDEXES_KEY_NAME = "partitionIndexes";
    private static final String TOPIC_KEY_NAME = "topic";
    private static final String PARTITION_KEY_NAME = "partition";
    private static final String INDEX_KEY_NAME = "index";

    private final int controllerId;
    private final int controllerEpoch;
    private final Set<TopicPartitionIndex> partitionIndexes;

    /**
     * The schema depends on the version, so every field set below must exist in that version's
     * request schema.
     */
    private DeleteIndexesRequest(int controllerId, int controllerEpoch, Set<TopicPartitionIndex> partitionIndexes, short version) {
        super(new Struct(ProtoUtils.requestSchema(ApiKeys.DELETE_INDEXES.id, version)), version);
        struct.set(CONTROLLER_ID_KEY_NAME, controllerId);
        struct.set(CONTROLLER_EPOCH_KEY_NAME, controllerEpoch);
        // Each triple becomes its own child struct created from the array field's element schema;
        // an empty set writes an empty array.
        List<Struct> partitionIndexesDatas = new ArrayList<>(partitionIndexes.size());
        for (TopicPartitionIndex partition : partitionIndexes) {
            Struct partitionData = struct.instance(PARTITION_INDEXES_KEY_NAME);
            partitionData.set(TOPIC_KEY_NAME, partition.topic());
            partitionData.set(PARTITION_KEY_NAME, partition.partition());
            partitionData.set(INDEX_KEY_NAME, partition.index());
            partitionIndexesDatas.add(partitionData);
        }
        struct.set(PARTITION_INDEXES_KEY_NAME, partitionIndexesDatas.toArray());

        this.controllerId = controllerId;
        this.controllerEpoch = controllerEpoch;
        this.partitionIndexes = partitionIndexes;
    }

    public DeleteIndexesRequest(Struct struct, short versionId) {
        super(struct, versionId);
        // The triples go into a HashSet, so the order they had on the wire is not kept.
        partitionIndexes = new HashSet<>();
        for (Object partitionDataObj : struct.getArray(PARTITION_INDEXES_KEY_NAME)) {
            Struct partitionData = (Struct) partitionDataObj;
            String topic = partitionData.getString(TOPIC_KEY_NAME);
            int partition = partitionData.getInt(PARTITION_KEY_NAME);
            String index = partitionData.getString(INDEX_KEY_NAME);
            partitionIndexes.add(new TopicPartitionIndex(topic, partition, index));
        }
        controllerId = struct.getInt(CONTROLLER_ID_KEY_NAME);
        controllerEpoch = struct.getInt(CONTROLLER_EPOCH_KEY_NAME);
    }

    /**
     * Every requested triple maps to the code Errors.forException gives for e, while the top-level
     * code is NONE. Only version 0 is handled; any other version throws IllegalArgumentException
     * whose message names the latest valid version.
     */
    @Override
    public AbstractResponse getErrorResponse(Throwable e) {
        Map<TopicPartitionIndex, Short> responses = new HashMap<>(partitionIndexes.size());
        for (TopicPartitionIndex partition: partitionIndexes) {
            responses.put(partition, Errors.forException(e).code());
        }
        short versionId = version();
        switch (versionId) {
            case 0:
                return new DeleteIndexesResponse(Errors.NONE.code(), responses);
            default:
                throw new IllegalArgumentException(String.format("Version %d is not valid. Valid versions for %s are 0 to %d",
                        versionId, this.getClass().getSimpleName(), ProtoUtils.latestVersion(ApiKeys.DELETE_INDEXES.id)));
        }
    }

    public int controllerId() {
        return controllerId;
    }

    public int controllerEpoch() {
        return controllerEpoch;
    }

    public Set<TopicPartitionIndex> partitionIndexes() {
        return partitionIndexes;
    }

    /**
     * Decodes the buffer with the request schema of the given version.
     */
    public static DeleteIndexesRequest parse(ByteBuffer buffer, int versionId) {
        return new DeleteIndexesRequest(ProtoUtils.parseRequest(ApiKeys.DELETE_INDEXES.id, versionId, buffer), (short) versionId);
    }

    /**
     * Assumes the buffer was written at the latest request version.
     */
    public static DeleteIndexesRequest parse(ByteBuffer buffer) {
        return parse(buffer, ProtoUtils.latestVersion(ApiKeys.DELETE_INDEXES.id));
    }
}
