/*
 * Holds one file entry from the server's XML file list: source path, destination name, size, MD5,
 * operation, package name, version name and version code, all as strings. The manager constructs
 * one per file element with its source path, fills the rest through the setters, and puts the
 * entries it offers into a message Bundle, which is why the type is Serializable. The string
 * constants equal the child tag names the manager reads from each entry.
 */
package com.huawei.android.pushagent.model.update;

import java.io.Serializable;

public class ElementFile implements Serializable {
    public static final String DPATH = "dpath";
    public static final String MD5 = "md5";
    public static final String OPERATION = "operation";
    public static final String PACKAGE_NAME = "packageName";
    public static final String SIZE = "size";
    public static final String SPATH = "spath";
    public static final String VERSION_CODE = "versionCode";
    public static final String VERSION_NAME = "versionName";
    /**
     * Kept fixed so an instance put into a Bundle deserializes against this class.
     */
    private static final long serialVersionUID = 1;
    private String dpath;

    private String md5;

    private String operation;

    private String packageName;

    /**
     * Kept as the raw text from the list; nothing shown parses it.
     */
    private String size;

    private String spath;

    /**
     * Integer text: the manager parses it with Integer.parseInt and compares it with the installed
     * version code, so a non-numeric value throws there.
     */
    private String versionCode;

    private String versionName;

    /**
     * Only the source path is set here; every other field stays null until its setter runs.
     */
    public ElementFile(String spath) {
        this.spath = spath;
    }

    public String getSpath() {
        return this.spath;
    }

    public void setSpath(String spath) {
        this.spath = spath;
    }

    public String getOperation() {
        return this.operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public String getVersionName() {
        return this.versionName;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    public String getVersionCode() {
        return this.versionCode;
    }

    public void setVersionCode(String versionCode) {
        this.versionCode = versionCode;
    }

    public String getDpath() {
        return this.dpath;
    }

    public void setDpath(String dpath) {
        this.dpath = dpath;
    }

    public String getMD5() {
        return this.md5;
    }

    public void setMD5(String md5) {
        this.md5 = md5;
    }

    public String getSize() {
        return this.size;
    }

    public void setSize(String size) {
        this.size = size;
    }
}
