/*
 * Carries a controller id, a controller epoch and a set of (topic, partition, index) entries on
 * the wire. The Builder holds the values until build, which passes them with its version to the
 * private constructor. That constructor writes them into a Struct shaped by the request schema for
 * that version. The Struct constructor and the parse methods reverse this, collecting entries into
 * a HashSet. getErrorResponse turns an exception into a response that gives every entry the same
 * error code.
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

public class CreateIndexesRequest extends AbstractRequest {

    /**
     * These names must match the field names of the request schema, because both the encoding and
     * the decoding constructor look fields up by them.
     */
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
     * version(), called in build, selects the schema the private constructor uses.
     */
    public static class Builder extends AbstractRequest.Builder<CreateIndexesRequest> {
        private final int controllerId;
        private final int controllerEpoch;
        private final Set<TopicPartitionIndex> partitionIndexes;

        public Builder(int controllerId, int controllerEpoch, Set<TopicPartitionIndex> partitionIndexes) {
            super(ApiKeys.CREATE_INDEXES);
            this.controllerId = controllerId;
            this.controllerEpoch = controllerEpoch;
            this.partitionIndexes = partitionIndexes;
        }

        @Override
        public CreateIndexesRequest build() {
            return new CreateIndexesRequest(controllerId, controllerEpoch, partitionIndexes, version());
        }

        @Override
        public String toString() {
            StringBuilder bld = new StringBuilder();
            bld.append("(type=CreateIndexesRequest").
                    append(", controllerId=").append(controllerId).
                    append(", controllerEpoch=").append(controllerEpoch).
                    append(", partitionIndexes=").append(Utils.join(partitionIndexes, ",")).
                    append(")");
            return bld.toString();
        }
    }

    /**
     * Each entry becomes a nested Struct created for the partitionIndexes array field. The array
     * is set only after every entry is built. The given set becomes the field without being
     * copied.
     */
    private CreateIndexesRequest(int controllerId, int controllerEpoch, Set<TopicPartitionIndex> partitionIndexes, short version) {
        super(new Struct(ProtoUtils.requestSchema(ApiKeys.CREATE_INDEXES.id, version)), version);
        struct.set(CONTROLLER_ID_KEY_NAME, controllerId);
        struct.set(CONTROLLER_EPOCH_KEY_NAME, controllerEpoch);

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

    /**
     * Entries that are equal under TopicPartitionIndex.equals collapse into one, because they are
     * gathered in a HashSet. An empty array gives an empty set.
     */
    public CreateIndexesRequest(Struct struct, short versionId) {
        super(struct, versionId);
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

    @Override
    public AbstractResponse getErrorResponse(Throwable e) {
        // Every entry gets the code derived from the exception, while the top-level code is NONE.
        // For example, two entries and one failure give a map with two keys, both holding that
        // failure's code.
        Map<TopicPartitionIndex, Short> responses = new HashMap<>(partitionIndexes.size());
        for (TopicPartitionIndex partition : partitionIndexes) {
            responses.put(partition, Errors.forException(e).code());
        }

        short versionId = version();
        // Only version 0 has a mapping. Any other version throws, and the message names the latest
        // version ProtoUtils knows.
        switch (versionId) {
            case 0:
                return new CreateIndexesResponse(Errors.NONE.code(), responses);
            default:
                throw new IllegalArgumentException(String.format("Version %d is not valid. Valid versions for %s are 0 to %d",
                        versionId, this.getClass().getSimpleName(), ProtoUtils.latestVersion(ApiKeys.CREATE_INDEXES.id)));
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
     * Decodes the buffer with the request schema of versionId, then narrows the int to short for
     * the constructor.
     */
    public static CreateIndexesRequest parse(ByteBuffer buffer, int versionId) {
        return new CreateIndexesRequest(ProtoUtils.parseRequest(ApiKeys.CREATE_INDEXES.id, versionId, buffer),
                (short) versionId);
    }

    /**
     * Treats the buffer as written with the latest request schema.
     */
    public static CreateIndexesRequest parse(ByteBuffer buffer) {
        return parse(buffer, ProtoUtils.latestVersion(ApiKeys.CREATE_INDEXES.id));
    }

}
