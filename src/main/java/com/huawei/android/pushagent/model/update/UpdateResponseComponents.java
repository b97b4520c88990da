/*
 * Holds the fields of one component from the update server's check reply; every field is set
 * through its own setter, but only the URL can be read back through this class.
 */
package com.huawei.android.pushagent.model.update;

/**
 * One component of the update server's check reply.
 */
public class UpdateResponseComponents {
    private String name;
    private String description;
    private String version;
    private String versionID;
    private String createTime;
    private String url;

    public void setName(String name) {
        this.name = name;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public void setVersionID(String versionID) {
        this.versionID = versionID;
    }

    public void setCreateTime(String createTime) {
        this.createTime = createTime;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}
