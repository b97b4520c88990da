/*
 * Pairs an integer status with an array of UpdateResponseComponents, both replaceable through
 * setters, and defines the known status codes in the nested STATUS class.
 */
package com.huawei.android.pushagent.model.update;

public class UpdateResponse {
    private UpdateResponseComponents[] components;
    private int status;

    /**
     * Codes that status is meant to be compared against, from SYSTEM_ERROR at -1 through
     * CLIENT_FORCE_UPDATE at 3; nothing here rejects other values.
     */
    class STATUS {
        public static final int CLIENT_FORCE_UPDATE = 3;
        public static final int NO_NEW_VERSION = 1;
        public static final int SERVER_BUSY = 2;
        public static final int SUCCESS = 0;
        public static final int SYSTEM_ERROR = -1;
    }

    /**
     * The array is kept by reference, so later changes to the caller's array show through
     * getComponents.
     */
    public UpdateResponse(int status, UpdateResponseComponents[] component) {
        this.status = status;
        this.components = component;
    }

    public int getStatus() {
        return this.status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public UpdateResponseComponents[] getComponents() {
        return this.components;
    }

    public void setComponents(UpdateResponseComponents[] components) {
        this.components = components;
    }
}
