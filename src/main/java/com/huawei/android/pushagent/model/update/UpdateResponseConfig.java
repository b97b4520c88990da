/*
 * Holds eleven update policy settings, all as strings, filled in at once by the single constructor
 * and then read or replaced through one getter and setter pair per setting. Flags use "0" and "1"
 * strings, and nothing here parses or checks any value, so callers must convert and validate the
 * strings themselves.
 */
package com.huawei.android.pushagent.model.update;

public class UpdateResponseConfig {
    /**
     * These initial values never survive construction: the only constructor assigns every one of
     * the eleven fields, so a null argument leaves null rather than these defaults.
     */
    private String autoDownload = "0";
    private String autoInstall = "0";
    private String autoRun = "0";
    private String downloadInSpare = "1";
    private String forceRemind = "0";
    private String forceUpgrade = "0";
    /**
     * Kept as text even though it holds a count; a reader must parse it and handle non-numeric
     * input.
     */
    private String maxCheckTimes = "3";
    private String schedule = "0";
    private String showDownloadTip = "0";
    /**
     * The spare time window bounds start empty and carry no format check here.
     */
    private String spareEndTime = "";
    private String spareStartTime = "";

    /**
     * The parameter order differs from the field declaration order, for example forceRemind is
     * third and autoInstall fourth, and since every parameter is a String a swapped argument
     * compiles silently.
     */
    public UpdateResponseConfig(String showDownloadTip, String autoDownload, String forceRemind, String autoInstall,
            String autoRun, String forceUpgrade, String schedule, String spareStartTime, String spareEndTime,
            String downloadInSpare, String maxCheckTimes) {
        this.showDownloadTip = showDownloadTip;
        this.autoDownload = autoDownload;
        this.forceRemind = forceRemind;
        this.autoInstall = autoInstall;
        this.autoRun = autoRun;
        this.forceUpgrade = forceUpgrade;
        this.schedule = schedule;
        this.spareStartTime = spareStartTime;
        this.spareEndTime = spareEndTime;
        this.downloadInSpare = downloadInSpare;
        this.maxCheckTimes = maxCheckTimes;
    }

    public String getShowDownloadTip() {
        return this.showDownloadTip;
    }

    public void setShowDownloadTip(String showDownloadTip) {
        this.showDownloadTip = showDownloadTip;
    }

    public String getAutoDownload() {
        return this.autoDownload;
    }

    public void setAutoDownload(String autoDownload) {
        this.autoDownload = autoDownload;
    }

    public String getForceRemind() {
        return this.forceRemind;
    }

    public void setForceRemind(String forceRemind) {
        this.forceRemind = forceRemind;
    }

    public String getAutoInstall() {
        return this.autoInstall;
    }

    public void setAutoInstall(String autoInstall) {
        this.autoInstall = autoInstall;
    }

    public String getAutoRun() {
        return this.autoRun;
    }

    public void setAutoRun(String autoRun) {
        this.autoRun = autoRun;
    }

    public String getForceUpgrade() {
        return this.forceUpgrade;
    }

    public void setForceUpgrade(String forceUpgrade) {
        this.forceUpgrade = forceUpgrade;
    }

    public String getSchedule() {
        return this.schedule;
    }

    public void setSchedule(String schedule) {
        this.schedule = schedule;
    }

    public String getSpareStartTime() {
        return this.spareStartTime;
    }

    public void setSpareStartTime(String spareStartTime) {
        this.spareStartTime = spareStartTime;
    }

    public String getSpareEndTime() {
        return this.spareEndTime;
    }

    public void setSpareEndTime(String spareEndTime) {
        this.spareEndTime = spareEndTime;
    }

    public String getDownloadInSpare() {
        return this.downloadInSpare;
    }

    public void setDownloadInSpare(String downloadInSpare) {
        this.downloadInSpare = downloadInSpare;
    }

    public String getMaxCheckTimes() {
        return this.maxCheckTimes;
    }

    public void setMaxCheckTimes(String maxCheckTimes) {
        this.maxCheckTimes = maxCheckTimes;
    }
}
