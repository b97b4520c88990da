/*
 * Holds the result of a trade request: a result code, the trade info, a trade ID and a product ID,
 * all kept as strings.
 */
package com.dalmeto.market.model;

public class TradeInfoBean {

    /**
     * All four fields are public as well as wrapped by accessors, so direct field writes and
     * setter calls change the same value with no checks either way.
     */
    public String mOperResultCode;
    public String mTradeInfo;
    public String mTradeID;
    public String mProductID;
    
    public String getmOperResultCode() {
        return mOperResultCode;
    }
    public void setmOperResultCode(String mOperResultCode) {
        this.mOperResultCode = mOperResultCode;
    }
    public String getmTradeInfo() {
        return mTradeInfo;
    }
    public void setmTradeInfo(String mTradeInfo) {
        this.mTradeInfo = mTradeInfo;
    }
    public String getmTradeID() {
        return mTradeID;
    }
    public void setmTradeID(String mTradeID) {
        this.mTradeID = mTradeID;
    }
    public String getmProductID() {
        return mProductID;
    }
    public void setmProductID(String mProductID) {
        this.mProductID = mProductID;
    }
}
