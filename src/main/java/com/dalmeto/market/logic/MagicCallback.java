/*
 * Declares callbacks that deliver a list of content items or report a failure by HTTP status code.
 */
package com.dalmeto.market.logic;

import com.dalmeto.market.model.ListInfoBean;

import java.util.List;

public interface MagicCallback {
    
    public void getMagicData(List<ListInfoBean> magicList);
    
    public void getFailureInfo(int httpStatus);
}
