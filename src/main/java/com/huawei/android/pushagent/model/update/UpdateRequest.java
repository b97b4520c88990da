/*
 * Carries the device and package details that the update check sends: device name, IMEI, IMSI,
 * firmware, language, OS version, and the running package's name, version code and version name.
 * The manager fills one through the constructor, using Util and CommFun getters, and wraps it in
 * UpdateRequestRules, whose JSON form becomes the request body. The setters allow changing single
 * fields after construction.
 */
package com.huawei.android.pushagent.model.update;

public class UpdateRequest {
    /**
     * The constructor assigns every field, so these empty defaults are always replaced by its
     * arguments, null included.
     */
    private String DeviceName = "";

    private String IMEI = "";

    private String IMSI = "";

    private String FirmWare = "";

    private String Language = "";

    private String OS = "";

    /**
     * No default is needed here, since the constructor sets this field and the two below like the
     * others.
     */
    private String PackageName;

    private String PackageVersionCode;

    private String PackageVersionName;

    /**
     * Arguments are stored in the given order, with no checks; because all nine are strings,
     * swapped arguments still compile.
     */
    public UpdateRequest(String deviceName, String imei, String imsi, String firmWare, String language, String os,
            String packageName, String packageVersionCode, String packageVersionName) {
        this.DeviceName = deviceName;
        this.IMEI = imei;
        this.IMSI = imsi;
        this.FirmWare = firmWare;
        this.Language = language;
        this.OS = os;
        this.PackageName = packageName;
        // Arrives as text from Util.getPackageVersionCode; this class never parses it.
        this.PackageVersionCode = packageVersionCode;
        this.PackageVersionName = packageVersionName;
    }

    public String getDeviceName() {
        return this.DeviceName;
    }

    public void setDeviceName(String deviceName) {
        this.DeviceName = deviceName;
    }

    public String getIMEI() {
        return this.IMEI;
    }

    public void setIMEI(String imei) {
        this.IMEI = imei;
    }

    public String getIMSI() {
        return this.IMSI;
    }

    public void setIMSI(String imsi) {
        this.IMSI = imsi;
    }

    public String getFirmWare() {
        return this.FirmWare;
    }

    public void setFirmWare(String firmWare) {
        this.FirmWare = firmWare;
    }

    public String getLanguage() {
        return this.Language;
    }

    public void setLanguage(String language) {
        this.Language = language;
    }

    public String getOS() {
        return this.OS;
    }

    public void setOS(String os) {
        this.OS = os;
    }

    public String getPackageName() {
        return this.PackageName;
    }

    public void setPackageName(String packageName) {
        this.PackageName = packageName;
    }

    public String getPackageVersionCode() {
        return this.PackageVersionCode;
    }

    public void setPackageVersionCode(String packageVersionCode) {
        this.PackageVersionCode = packageVersionCode;
    }

    public String getPackageVersionName() {
        return this.PackageVersionName;
    }

    public void setPackageVersionName(String packageVersionName) {
        this.PackageVersionName = packageVersionName;
    }
}
