package com.huawei.android.pushagent.datatype;

/**
 * A failure of the push channel. It travels inside Intents (extra push_exception), so it stays
 * Serializable like every Exception; the ErrorType says which step failed.
 */
public class PushException extends Exception {
    private static final long serialVersionUID = -2545383437298727281L;

    public static enum ErrorType {
        Err_Unknown,
        Err_Connect,
        Err_Read,
        Err_Write
    }

    private ErrorType type = ErrorType.Err_Unknown;

    public PushException() {
    }

    public PushException(String detailMessage) {
        super(detailMessage);
    }

    public PushException(Throwable throwable) {
        super(throwable);
    }

    public PushException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public PushException(String detailMessage, ErrorType type) {
        super(detailMessage);
        this.type = type;
    }

    public PushException(Throwable throwable, ErrorType type) {
        super(throwable);
        this.type = type;
    }

    public ErrorType getType() {
        return this.type;
    }
}
