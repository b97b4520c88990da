/*
 * Carries the details of one content item: icon path, result code, content code, description,
 * screenshot and thumbnail paths, application version, name, content text and a cartoon flag.
 * Every field is private and has a matching getter and setter that store or return the value
 * unchanged, so the object holds whatever a caller last assigned and checks nothing.
 */
package com.dalmeto.market.model;

public class DetailInfoBean {

    private String mIconPath;

    /**
     * A result code kept as a string; the bean does not interpret it.
     */
    private String mOperResultCode;
    
    private String mContentCode;
    
    private String mContentDesc;
    private String mCreenshot;//图片
    private String mCreenshotl;//缩略图
    private String mApplicationVersion;
    private String mContentName;
    private String mContent;
    /**
     * Defaults to false until setCartoon is called.
     */
    private boolean mIsCartoon;

    /**
     * Unlike the other accessors, this pair is named isCartoon and setCartoon rather than with the
     * getm and setm prefix, so a search for the usual pattern will miss it.
     */
    public boolean isCartoon() {
        return mIsCartoon;
    }

    public void setCartoon(boolean isCartoon) {
        this.mIsCartoon = isCartoon;
    }

    public String getmApplicationVersion() {
        return mApplicationVersion;
    }

    public void setmApplicationVersion(String mApplicationVersion) {
        this.mApplicationVersion = mApplicationVersion;
    }

    public String getmCreenshotl() {
        return mCreenshotl;
    }

    public void setmCreenshotl(String mCreenshotl) {
        this.mCreenshotl = mCreenshotl;
    }

    public String getmCreenshot() {
        return mCreenshot;
    }

    public void setmCreenshot(String mCreenshot) {
        this.mCreenshot = mCreenshot;
    }

    public String getmContentName() {
        return mContentName;
    }

    public void setmContentName(String mContentName) {
        this.mContentName = mContentName;
    }

    public String getmOperResultCode() {
        return mOperResultCode;
    }

    public void setmOperResultCode(String mOperResultCode) {
        this.mOperResultCode = mOperResultCode;
    }

    public String getmContent() {
        return mContent;
    }

    public void setmContent(String mContent) {
        this.mContent = mContent;
    }

    public String getmContentCode() {
        return mContentCode;
    }

    public void setmContentCode(String mContentCode) {
        this.mContentCode = mContentCode;
    }

    public String getmContentDesc() {
        return mContentDesc;
    }

    public void setmContentDesc(String mContentDesc) {
        this.mContentDesc = mContentDesc;
    }

    public String getmIconPath() {
        return mIconPath;
    }

    public void setmIconPath(String mIconPath) {
        this.mIconPath = mIconPath;
    }
    
}
