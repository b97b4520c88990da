/*
 * Describes four recommended images placed at corners: left-top, right-top, left-bottom and
 * right-bottom, marked by the suffixes lt, rt, lb and rb. Each corner has an image URL, an image
 * name and a content code. All twelve fields are private and each has a getter and setter that
 * store or return the value unchanged, so a corner that is never set simply stays null.
 */
package com.dalmeto.market.model;

public class MarketBean
{
    private String mImageurllt;
    
    private String mImagenamelt;
    
    private String mImageurlrt;
    
    private String mImagenamert;
    
    private String mImageurllb;
    
    private String mImagenamelb;
    
    private String mImageurlrb;
    
    private String mImagenamerb;
    
    //左上推荐图片的ID
    private String mContentCodelt;
    
    /**
     * Left-bottom content code, following the same suffix scheme as the image fields.
     */
    private String mContentCodelb;
    
    /**
     * Right-top content code.
     */
    private String mContentCodert;
    
    /**
     * Right-bottom content code.
     */
    private String mContentCoderb;

    /**
     * 左上推荐图片的ID
     * @return
     */
    public String getmContentCodelt()
    {
        return mContentCodelt;
    }

    /**
     * 左上推荐图片的ID
     * @param mContentCodelt
     */
    public void setmContentCodelt(String mContentCodelt)
    {
        this.mContentCodelt = mContentCodelt;
    }

    /**
     * The content code of a corner is stored apart from that corner's image URL and name, so
     * setting one never fills the others; a caller must set all three to describe a corner
     * completely.
     */
    public String getmContentCodelb()
    {
        return mContentCodelb;
    }

    public void setmContentCodelb(String mContentCodelb)
    {
        this.mContentCodelb = mContentCodelb;
    }

    public String getmContentCodert()
    {
        return mContentCodert;
    }

    public void setmContentCodert(String mContentCodert)
    {
        this.mContentCodert = mContentCodert;
    }

    public String getmContentCoderb()
    {
        return mContentCoderb;
    }

    public void setmContentCoderb(String mContentCoderb)
    {
        this.mContentCoderb = mContentCoderb;
    }

    /**
     * 左上图片的URL
     * @return
     */
    public String getmImageurllt() {
        return mImageurllt;
    }

    /**
     * 左上图片的URL
     * @param mImageurllt
     */
    public void setmImageurllt(String mImageurllt) {
        this.mImageurllt = mImageurllt;
    }

    /**
     * 左上图片的名字
     * @return
     */
    public String getmImagenamelt() {
        return mImagenamelt;
    }

    /**
     * 左上图片的名字
     * @param mImagenamelt
     */
    public void setmImagenamelt(String mImagenamelt) {
        this.mImagenamelt = mImagenamelt;
    }

    /**
     * 右上图片的URL
     * @return
     */
    public String getmImageurlrt() {
        return mImageurlrt;
    }

    /**
     * 右上图片的URL
     * @param mImageurlrt
     */
    public void setmImageurlrt(String mImageurlrt) {
        this.mImageurlrt = mImageurlrt;
    }

    /**
     * 右上图片的名字
     * @return
     */
    public String getmImagenamert() {
        return mImagenamert;
    }

    /**
     * 右上图片的名字
     * @param mImagenamert
     */
    public void setmImagenamert(String mImagenamert) {
        this.mImagenamert = mImagenamert;
    }

    /**
     * 左下图片的URL
     * @return
     */
    public String getmImageurllb() {
        return mImageurllb;
    }

    /**
     * 左下图片的URL
     * @param mImageurllb
     */
    public void setmImageurllb(String mImageurllb) {
        this.mImageurllb = mImageurllb;
    }

    /**
     * 左下图片的名字
     * @return
     */
    public String getmImagenamelb() {
        return mImagenamelb;
    }

    /**
     * 左下图片的名字
     * @param mImagenamelb
     */
    public void setmImagenamelb(String mImagenamelb) {
        this.mImagenamelb = mImagenamelb;
    }

    /**
     * Right-bottom image URL; the rb suffix completes the set after lt, rt and lb.
     */
    public String getmImageurlrb() {
        return mImageurlrb;
    }

    public void setmImageurlrb(String mImageurlrb) {
        this.mImageurlrb = mImageurlrb;
    }

    /**
     * Right-bottom image name.
     */
    public String getmImagenamerb() {
        return mImagenamerb;
    }

    public void setmImagenamerb(String mImagenamerb) {
        this.mImagenamerb = mImagenamerb;
    }    
}
