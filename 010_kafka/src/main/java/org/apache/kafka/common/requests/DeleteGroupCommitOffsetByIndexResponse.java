/*
 * Carries an error code and a result string. One constructor encodes them into a Struct of the
 * current response schema, and the other decodes them back. parse reads with that same schema.
 * fromError pairs the given code with the result "false", the same pair the request's
 * getErrorResponse produces.
 */
package org.apache.kafka.common.requests;

import java.nio.ByteBuffer;

import org.apache.kafka.common.protocol.ApiKeys;
import org.apache.kafka.common.protocol.Errors;
import org.apache.kafka.common.protocol.ProtoUtils;
import org.apache.kafka.common.protocol.types.Schema;
import org.apache.kafka.common.protocol.types.Struct;

public class DeleteGroupCommitOffsetByIndexResponse extends AbstractResponse {

    private static final Schema CURRENT_SCHEMA = ProtoUtils.currentResponseSchema(ApiKeys.DELETE_GROUP_COMMIT_OFFSET_BY_INDEX.id);

    /**
     * These key names are public and must match the current response schema.
     */
    public static final String ERROR_CODE_KEY_NAME = "error_code";
    public static final String RESULT_KEY_NAME = "result";

    private final short errorCode;
    private final String result;

    public DeleteGroupCommitOffsetByIndexResponse(short errorCode, String result) {
        super(new Struct(CURRENT_SCHEMA));
        struct.set(ERROR_CODE_KEY_NAME, errorCode);
        struct.set(RESULT_KEY_NAME, result);
        this.errorCode = errorCode;
        this.result = result;
    }

    public DeleteGroupCommitOffsetByIndexResponse(Struct struct) {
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

    public static DeleteGroupCommitOffsetByIndexResponse parse(ByteBuffer buffer) {
        return new DeleteGroupCommitOffsetByIndexResponse(CURRENT_SCHEMA.read(buffer));
    }

    /**
     * Pairs the error's code with the result "false", matching what a failed request produces.
     */
    public static DeleteGroupCommitOffsetByIndexResponse fromError(Errors error) {
        return new DeleteGroupCommitOffsetByIndexResponse(error.code(), "false");
    }
}
