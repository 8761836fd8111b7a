/*
 * Carries a group id and a topic name on the wire. The Builder passes them with its version to the
 * private constructor, which writes them into a Struct of that version's request schema. The
 * Struct constructor and the parse methods read them back. getErrorResponse maps a failure to a
 * DeleteGroupCommitOffsetResponse that holds the exception's code and the result "false".
 */
package org.apache.kafka.common.requests;

import java.nio.ByteBuffer;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.protocol.ProtoUtils;
import org.apache.kafka.common.protocol.types.Struct;

public class DeleteGroupCommitOffsetRequest extends AbstractRequest {

    /**
     * On the wire the group is named group_id, while the field and accessor call it groupName.
     */
    private static final String GROUP_ID_KEY_NAME = "group_id";
    private static final String TOPIC_NAME_KEY_NAME = "topic_name";

    private final String groupName;
    private final String topicName;

    public static class Builder extends AbstractRequest.Builder<DeleteGroupCommitOffsetRequest> {
        private final String groupName;
        private final String topicName;

        /**
         * The topic comes first and the group second. Both are Strings, so swapped arguments
         * compile and end up under the wrong wire keys.
         */
        public Builder(String topicName, String groupName) {
            super(ApiKeys.DELETE_GROUP_COMMIT_OFFSET);
            this.groupName = groupName;
            this.topicName = topicName;
        }

        @Override
        public DeleteGroupCommitOffsetRequest build() {
            short version = version();
            return new DeleteGroupCommitOffsetRequest(topicName, groupName, version);
        }

        @Override
        public String toString() {
            return "(type=DeleteGroupCommitOffsetRequest, " +
                    "topicName=" + topicName +
                    ", groupName=" + groupName + ")";
        }
    }

    /**
     * Keeps the Builder's topic-then-group order, and stores each value both in the Struct and in
     * a field.
     */
    private DeleteGroupCommitOffsetRequest(String topicName, String groupName, short version) {
        super(new Struct(ProtoUtils.requestSchema(ApiKeys.DELETE_GROUP_COMMIT_OFFSET.id, version)), version);
        struct.set(GROUP_ID_KEY_NAME, groupName);
        struct.set(TOPIC_NAME_KEY_NAME, topicName);
        this.groupName = groupName;
        this.topicName = topicName;
    }

    public DeleteGroupCommitOffsetRequest(Struct struct, short version) {
        super(struct, version);
        groupName = struct.getString(GROUP_ID_KEY_NAME);
        topicName = struct.getString(TOPIC_NAME_KEY_NAME);
    }

    public String groupName() {
        return groupName;
    }

    public String topicName() {
        return topicName;
    }

    @Override
    public AbstractResponse getErrorResponse(Throwable e) {
        int versionId = version();
        // Only version 0 yields a response. Any other version throws an IllegalArgumentException
        // naming the latest known version.
        switch (versionId) {
            case 0:
                short errorCode = Errors.forException(e).code();
                return new DeleteGroupCommitOffsetResponse(errorCode, "false");
            default:
                throw new IllegalArgumentException(String.format("Version %d is not valid. Valid versions for %s are 0 to %d",
                        versionId, this.getClass().getSimpleName(), ProtoUtils.latestVersion(ApiKeys.DELETE_GROUP_COMMIT_OFFSET.id)));
        }
    }

    /**
     * Decodes with the request schema of versionId and narrows it to short.
     */
    public static DeleteGroupCommitOffsetRequest parse(ByteBuffer buffer, int versionId) {
        return new DeleteGroupCommitOffsetRequest(ProtoUtils.parseRequest(ApiKeys.DELETE_GROUP_COMMIT_OFFSET.id, versionId, buffer),
                (short) versionId);
    }

    /**
     * Treats the buffer as written with the latest request schema.
     */
    public static DeleteGroupCommitOffsetRequest parse(ByteBuffer buffer) {
        return parse(buffer, ProtoUtils.latestVersion(ApiKeys.DELETE_GROUP_COMMIT_OFFSET.id));
    }
}
