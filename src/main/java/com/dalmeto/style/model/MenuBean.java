/*
 * Holds one menu row: a title, an icon resource id, a flag for whether the icon is shown, and an
 * optional point text that reads back as null when empty.
 */
package com.dalmeto.style.model;

public class MenuBean {
    private String mPoint;
    private String mMenuTitle;
    private int mMenuResId;
    private boolean mIsMenuImvShow;// 是否显示图标
    
    public boolean ismIsMenuImvShow() {
        return mIsMenuImvShow;
    }
    public void setmIsMenuImvShow(boolean mIsMenuImvShow) {
        this.mIsMenuImvShow = mIsMenuImvShow;
    }
    public String getmPoint() {
        // An empty point is written back as null, so callers only need a null check.
        if ("".equals(mPoint)) {
            mPoint = null;
        }
        return mPoint;
    }
    public void setmPoint(String mPoint) {
        this.mPoint = mPoint;
    }
    public String getMenuTitle() {
        return mMenuTitle;
    }
    public void setMenuTitle(String mMenuTitle) {
        this.mMenuTitle = mMenuTitle;
    }
    public int getMenuResId() {
        return mMenuResId;
    }
    public void setMenuResId(int mXmlResId) {
        this.mMenuResId = mXmlResId;
    }
    
}
