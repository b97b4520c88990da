/*
 * Holds a result code, a download URL and a package size, all as strings.
 */
package com.dalmeto.market.model;

public class DownloadInfoBean {

    /**
     * The fields are public as well as wrapped by accessors, so a direct field write and a setter
     * call change the same value.
     */
    public String mOperResultCode;
    
    public String mDownloadURL;
    public String mPackageSize;
    
    public String getmOperResultCode() {
        return mOperResultCode;
    }
    public void setmOperResultCode(String mOperResultCode) {
        this.mOperResultCode = mOperResultCode;
    }
    public String getmDownloadURL() {
        return mDownloadURL;
    }
    public void setmDownloadURL(String mDownloadURL) {
        this.mDownloadURL = mDownloadURL;
    }
    public String getmPackageSize() {
        return mPackageSize;
    }
    public void setmPackageSize(String mPackageSize) {
        this.mPackageSize = mPackageSize;
    }
}
