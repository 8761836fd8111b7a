/*
 * Carries three strings on the wire: a group id, a topic name and an index. The Builder passes
 * them with its version to the private constructor, which writes them into a Struct of that
 * version's request schema. The Struct constructor and the parse methods read them back.
 * getErrorResponse answers a failure with a DeleteGroupCommitOffsetByIndexResponse that holds the
 * exception's error code and the result "false".
 */
package org.apache.kafka.common.requests;

import java.nio.ByteBuffer;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.protocol.ProtoUtils;
import org.apache.kafka.common.protocol.types.Struct;

public class DeleteGroupCommitOffsetByIndexRequest extends AbstractRequest {

    /**
     * On the wire the group is named group_id, while the Java field and accessor call it
     * groupName.
     */
    private static final String GROUP_ID_KEY_NAME = "group_id";
    private static final String TOPIC_NAME_KEY_NAME = "topic_name";
    private static final String INDEX_KEY_NAME = "index";

    private final String groupName;
    private final String topicName;
    private final String index;

    public static class Builder extends AbstractRequest.Builder<DeleteGroupCommitOffsetByIndexRequest> {
        private final String groupName;
        private final String topicName;
        private final String index;

        /**
         * The arguments come in the order topic, index, group, which differs from the field order.
         * All three are Strings, so swapped arguments still compile and are encoded under the
         * wrong keys.
         */
        public Builder(String topicName, String index, String groupName) {
            super(ApiKeys.DELETE_GROUP_COMMIT_OFFSET_BY_INDEX);
            this.groupName = groupName;
            this.topicName = topicName;
            this.index = index;
        }

        @Override
        public DeleteGroupCommitOffsetByIndexRequest build() {
            short version = version();
            return new DeleteGroupCommitOffsetByIndexRequest(topicName, index, groupName, version);
        }

        @Override
        public String toString() {
            return "(type=DeleteGroupCommitOffsetByIndexRequest, " +
                    "topicName=" + topicName +
                    ", index=" + index +
                    ", groupName=" + groupName + ")";
        }
    }

    /**
     * Takes the same topic, index, group order as the Builder. Each value is both set in the
     * Struct and kept in a field, so the accessors need no Struct lookup.
     */
    private DeleteGroupCommitOffsetByIndexRequest(String topicName, String index, String groupName, short version) {
        super(new Struct(ProtoUtils.requestSchema(ApiKeys.DELETE_GROUP_COMMIT_OFFSET_BY_INDEX.id, version)), version);
        struct.set(GROUP_ID_KEY_NAME, groupName);
        struct.set(TOPIC_NAME_KEY_NAME, topicName);
        struct.set(INDEX_KEY_NAME, index);
        this.groupName = groupName;
        this.topicName = topicName;
        this.index = index;
    }

    public DeleteGroupCommitOffsetByIndexRequest(Struct struct, short version) {
        super(struct, version);
        groupName = struct.getString(GROUP_ID_KEY_NAME);
        topicName = struct.getString(TOPIC_NAME_KEY_NAME);
        index = struct.getString(INDEX_KEY_NAME);
    }

    public String groupName() {
        return groupName;
    }

    public String topicName() {
        return topicName;
    }

    public String index() {
        return index;
    }

    /**
     * Only version 0 is handled. Any other version throws an IllegalArgumentException naming the
     * latest known version.
     */
    @Override
    public AbstractResponse getErrorResponse(Throwable e) {
        int versionId = version();
        switch (versionId) {
            case 0:
                short errorCode = Errors.forException(e).code();
                // The result string "false" marks the failure, alongside the code mapped from the
                // exception.
                return new DeleteGroupCommitOffsetByIndexResponse(errorCode, "false");
            default:
                throw new IllegalArgumentException(String.format("Version %d is not valid. Valid versions for %s are 0 to %d",
                        versionId, this.getClass().getSimpleName(), ProtoUtils.latestVersion(ApiKeys.DELETE_GROUP_COMMIT_OFFSET_BY_INDEX.id)));
        }
    }

    /**
     * Decodes with the request schema of versionId; the one-argument form below uses the latest
     * version.
     */
    public static DeleteGroupCommitOffsetByIndexRequest parse(ByteBuffer buffer, int versionId) {
        return new DeleteGroupCommitOffsetByIndexRequest(ProtoUtils.parseRequest(ApiKeys.DELETE_GROUP_COMMIT_OFFSET_BY_INDEX.id, versionId, buffer),
                (short) versionId);
    }

    public static DeleteGroupCommitOffsetByIndexRequest parse(ByteBuffer buffer) {
        return parse(buffer, ProtoUtils.latestVersion(ApiKeys.DELETE_GROUP_COMMIT_OFFSET_BY_INDEX.id));
    }
}
