/*
 * A PushException subtype whose four constructors pass nothing, the message, the cause, or both
 * unchanged to the matching superclass constructor.
 */
package com.huawei.android.pushagent.datatype;

public class StreamTerminationException extends PushException {
    private static final long serialVersionUID = 6579429123744843082L;

    public StreamTerminationException() {
    }

    public StreamTerminationException(String detailMessage) {
        super(detailMessage);
    }

    public StreamTerminationException(Throwable throwable) {
        super(throwable);
    }

    public StreamTerminationException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
}
