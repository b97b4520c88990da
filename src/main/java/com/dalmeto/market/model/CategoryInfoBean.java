/*
 * Holds three values for one category: an ID string, a long timeout and an int total count, each
 * read and written through a plain getter and setter with no checks.
 */
package com.dalmeto.market.model;

public class CategoryInfoBean {
    private String mCategoryId;

    private long mTimeout;

    private int mTotalCount;

    /**
     * 获取ID
     * @return
     */
    public String getmCategoryId() {
        return mCategoryId;
    }

    @Override
    public String toString() {
        // Joins each label straight onto its value with no separator, so an id of "a1", timeout 0
        // and count 5 give "mCategoryIda1mTimeout0mTotalCount5", and a null id prints as "null".
        return "mCategoryId" + mCategoryId + "mTimeout" + mTimeout + "mTotalCount" + mTotalCount;
    }
    
    
    /**
     * 设置id
     * @param mCategoryId
     */
    public void setmCategoryId(String mCategoryId) {
        this.mCategoryId = mCategoryId;
    }

    public long getmTimeout() {
        return mTimeout;
    }

    public void setmTimeout(long mTimeout) {
        this.mTimeout = mTimeout;
    }

    public int getmTotalCount() {
        return mTotalCount;
    }

    public void setmTotalCount(int mTotalCount) {
        this.mTotalCount = mTotalCount;
    }
      
}
