/*
 * Adapts an array of strings into title rows, each a text label on the bm_titlelistitem_btn
 * background, with the row size scaled once at inflation by the AppContext business scale factors.
 */
package com.dalmeto.mode.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.system.context.AppContext;

public class BbMTitleListAdapter extends BaseAdapter {
    private String[] mBMlist; // 推荐首页信息类
    private AppContext mAc; // AppContext类
    private LayoutInflater mLinflater;

    public BbMTitleListAdapter(Context context, String[] pMBMList) {
    	mAc = AppContext.getInstance();
    	mBMlist = pMBMList;
    	mLinflater = LayoutInflater.from(context);
    }
    
    /**
     * Swaps the array reference without copying it or notifying observers; a null array makes
     * getCount throw NullPointerException.
     */
    public void setList(String[] pMBMList){
    	mBMlist = pMBMList;
    }
  

    public int getCount() {
        return mBMlist.length;
    }

    public Object getItem(int arg0) {
        // Returns the position itself, not the string.
        return arg0;
    }

    public long getItemId(int arg0) {
        return arg0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLinflater.inflate(R.layout.bb_market_titlelistitem, null);
            viewHolder = new ViewHolder();
            viewHolder.mLayout = (LinearLayout) convertView
                    .findViewById(R.id.bm_titleitembg);
            viewHolder.mFName = (TextView) convertView
                    .findViewById(R.id.bm_typlename);
           
    		float mScareWidth = mAc.getBusinessScaleWidth();
    		float mScareHeight = mAc.getBusinessScaleHeight();
    		// The row is 308 by 70 base units; with both scales at 2 that is 616 by 140.
    		viewHolder.mLayout.setLayoutParams(new AbsListView.LayoutParams((int)(308*mScareWidth),(int)(70*mScareHeight)));
    		
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        viewHolder.mFName.setText(mBMlist[position]);
        // The background is set again on every bind, not only when the row is inflated.
        viewHolder.mLayout.setBackgroundResource(R.drawable.bm_titlelistitem_btn);
        return convertView;
    }
    
    

    private class ViewHolder {
        public TextView mFName;
        public LinearLayout mLayout;
    }
}
