/*
 * Declares callbacks that deliver market lists with a total count, typed content lists, a detail
 * bean, or a failure given as a content name and reason code.
 */
package com.dalmeto.market.logic;

import com.dalmeto.market.model.DetailInfoBean;
import com.dalmeto.market.model.ListInfoBean;
import com.dalmeto.market.model.MarketBean;

import java.util.List;

public interface DataCallback {
    
    public void getmListData(List<MarketBean> marketList, int totalCount);
    
    public void getBmlistData(List<ListInfoBean> listData, String type, int totalCount);
    
    public void getDateilData(DetailInfoBean dbean);
    
    public void getFailureInfo(String contentName, int failureReason);
}
