/*
 * Invalid-offset error that also carries a log end offset supplied by whoever throws it, read back
 * through getLogEndOffset.
 */
package org.apache.kafka.common.errors;

public class OffsetDuplicateException extends InvalidOffsetException {

    private static final long serialVersionUID=1L;

    /**
     * Starts at -1, but both constructors overwrite it, so -1 remains only if the thrower passes
     * -1.
     */
    private long logEndOffset = -1;

    public OffsetDuplicateException(String message, long leo) {
        super(message);
        setLogEndOffset(leo);
    }

    public OffsetDuplicateException(String message, Throwable cause, long leo) {
        super(message, cause);
        setLogEndOffset(leo);
    }

    public long getLogEndOffset() {
        return logEndOffset;
    }

    public void setLogEndOffset(long logEndOffset) {
        this.logEndOffset = logEndOffset;
    }
}
