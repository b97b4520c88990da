/*
 * Represents one entry of a content list: application version, mDownnum, result code, count,
 * content code, content name, icon path, an int mDefultmap and a sub category. Each field is
 * private and has one getter and one setter that pass the value through unchanged, so nothing is
 * validated, parsed or derived here.
 */
package com.dalmeto.market.model;

public class ListInfoBean{

    private String mApplicationVersion;

    /**
     * Kept as a string, not a number; the bean does no parsing.
     */
    private String mDownnum;
    
    private String mOperResultCode;
    /**
     * Also a string, so a value that is not numeric is stored without complaint.
     */
    private String mCount;//数量  
    private String mContentCode;//内容应用的ID
    private String mContName;//内容应用名称
    private String mIconPath;
    /**
     * The only int field, so it defaults to 0 rather than null until setmDefultmap is called.
     */
    private int mDefultmap ;
    /**
     * Null until set, like every other string field here.
     */
    private String mSubCategory; // 子分类

public String getmApplicationVersion() {
        return mApplicationVersion;
    }

    public void setmApplicationVersion(String mApplicationVersion) {
        this.mApplicationVersion = mApplicationVersion;
    }

    public String getmDownnum() {
        return mDownnum;
    }

    public void setmDownnum(String mDownnum) {
        this.mDownnum = mDownnum;
    }

    public String getmOperResultCode() {
        return mOperResultCode;
    }

    public void setmOperResultCode(String mOperResultCode) {
        this.mOperResultCode = mOperResultCode;
    }

    public String getmCount() {
        return mCount;
    }

    public void setmCount(String mCount) {
        this.mCount = mCount;
    }

    public String getmContentCode() {
        return mContentCode;
    }

    public void setmContentCode(String mContentCode) {
        this.mContentCode = mContentCode;
    }

    public String getmContName() {
        return mContName;
    }

    public void setmContName(String mContName) {
        this.mContName = mContName;
    }

    public String getmIconPath() {
        return mIconPath;
    }

    public void setmIconPath(String mIconPath) {
        this.mIconPath = mIconPath;
    }

    public int getmDefultmap() {
        return mDefultmap;
    }

    public void setmDefultmap(int mDefultmap) {
        this.mDefultmap = mDefultmap;
    }

    public String getmSubCategory() {
        return mSubCategory;
    }

    public void setmSubCategory(String mSubCategory) {
        this.mSubCategory = mSubCategory;
    }
}
