/*
 * Carries the reply to a delete-group-commit-offset call as a two-field struct built from the
 * latest response schema: a short error code and a result string. One constructor writes both
 * values into a new struct for sending, and the other reads them back from a decoded struct. parse
 * decodes a buffer with that same latest schema.
 */
package org.apache.kafka.common.requests;

import java.nio.ByteBuffer;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.protocol.ProtoUtils;
import org.apache.kafka.common.protocol.types.Schema;
import org.apache.kafka.common.protocol.types.Struct;

public class DeleteGroupCommitOffsetResponse extends AbstractResponse {

    private static final Schema CURRENT_SCHEMA = ProtoUtils.currentResponseSchema(ApiKeys.DELETE_GROUP_COMMIT_OFFSET.id);

    public static final String ERROR_CODE_KEY_NAME = "error_code";
    public static final String RESULT_KEY_NAME = "result";

    private final short errorCode;
    private final String result;

    public DeleteGroupCommitOffsetResponse(short errorCode, String result) {
        super(new Struct(CURRENT_SCHEMA));
        struct.set(ERROR_CODE_KEY_NAME, errorCode);
        struct.set(RESULT_KEY_NAME, result);
        this.errorCode = errorCode;
        this.result = result;
    }

    public DeleteGroupCommitOffsetResponse(Struct struct) {
        super(struct);
        errorCode = struct.getShort(ERROR_CODE_KEY_NAME);
        result = struct.getString(RESULT_KEY_NAME);
    }

    public String result() {
        return result;
    }

    public short errorCode() {
        return errorCode;
    }

    public static DeleteGroupCommitOffsetResponse parse(ByteBuffer buffer) {
        return new DeleteGroupCommitOffsetResponse(CURRENT_SCHEMA.read(buffer));
    }

    /**
     * Builds a failure reply from the error's code, with the result string fixed to "false"
     * whatever the error is.
     */
    public static DeleteGroupCommitOffsetResponse fromError(Errors error) {
        return new DeleteGroupCommitOffsetResponse(error.code(), "false");
    }
}
