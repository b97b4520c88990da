/*
 * Adapts a list of ListInfoBean into single-item rows showing an icon, a name cut to at most 19
 * characters plus an ellipsis, and a download count. The constructor sets the BitmapManager
 * placeholder, then copies the given list into a synchronized list; setList repeats that copy to
 * swap in new data. getView inflates and scales a row once by the AppContext business scale
 * factors, then every call binds the item at the position, handing the icon URL, target view and
 * content code to BitmapManager.
 */
package com.dalmeto.mode.adapter;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.market.model.ListInfoBean;
import com.dalmeto.market.util.BitmapManager;
import com.dalmeto.system.context.AppContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BbMListAdapter extends BaseAdapter {
    private List<ListInfoBean> mBMlist; // 推荐首页信息类
    private AppContext mAc; // AppContext类
    private LayoutInflater mLinflater;

    public BbMListAdapter(Context context, List<ListInfoBean> pMBMList) {
    	// Sets the placeholder on the BitmapManager singleton, so it applies to every user of
    	// INSTANCE, not only this adapter.
    	BitmapManager.INSTANCE.setPlaceholder(R.drawable.bm_wait_default);
    	// The synchronized wrapper makes each single call such as add, size or get atomic; getView
    	// still calls size and get as separate steps.
    	mBMlist = Collections.synchronizedList(new ArrayList<ListInfoBean>());
    	this.mAc = AppContext.getInstance();
    	setList(pMBMList);
        mLinflater = LayoutInflater.from(context);
    }
    
    
    /**
     * Clears, then refills the adapter's own list by index, so later changes to pMBMList do not
     * show here; a null argument throws NullPointerException after the clear. It does not call
     * notifyDataSetChanged.
     */
    public void setList(List<ListInfoBean> pMBMList){
    	mBMlist.clear();
    	int len = pMBMList.size();
        for (int i = 0; i < len; i++) {
        	mBMlist.add(pMBMList.get(i));
        }
    	
    }

    public int getCount() {
        return mBMlist.size();
    }

    /**
     * Returns the position itself, not the ListInfoBean.
     */
    public Object getItem(int arg0) {
        return arg0;
    }

    public long getItemId(int arg0) {
        return arg0;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        if (convertView == null) {
            convertView = mLinflater.inflate(R.layout.bb_market_listitem, null);
            viewHolder = new ViewHolder();
            viewHolder.mFigure = (ImageView) convertView
                    .findViewById(R.id.bm_figure);
            viewHolder.mFName = (TextView) convertView
                    .findViewById(R.id.bm_figurename);
            viewHolder.mRating = (TextView) convertView
                    .findViewById(R.id.bm_rating);
            viewHolder.mJump = (ImageView) convertView
                    .findViewById(R.id.bm_jump);
            viewHolder.mBmitembg = (LinearLayout) convertView
                    .findViewById(R.id.bm_itembg);
            viewHolder.mBmfigurebg= (LinearLayout) convertView
                    .findViewById(R.id.bm_figure_bg);
            viewHolder.mBmtextitem= (LinearLayout) convertView
                    .findViewById(R.id.bmtextitem);
            
    		
    		float mScareWidth = mAc.getBusinessScaleWidth();
    		float mScareHeight = mAc.getBusinessScaleHeight();
    		viewHolder.mBmfigurebg.getLayoutParams().height = (int)(120*mScareHeight);
    		viewHolder.mBmfigurebg.getLayoutParams().width =(int)(120*mScareWidth);
    		// The layout params are replaced with AbsListView.LayoutParams rather than edited in
    		// place; 540 by 145 base units give 810 by 217 with both scales at 1.5, as (int)217.5
    		// truncates to 217.
    		viewHolder.mBmitembg.setLayoutParams(new AbsListView.LayoutParams((int)(540*mScareWidth),(int)(145*mScareHeight)));
    		viewHolder.mBmtextitem.getLayoutParams().height = (int)(145*mScareHeight);
    		viewHolder.mJump.getLayoutParams().height = (int)(21*mScareHeight);
    		viewHolder.mJump.getLayoutParams().width =(int)(12*mScareWidth);
    		viewHolder.mFigure.getLayoutParams().height = (int)(120*mScareHeight);
    		viewHolder.mFigure.getLayoutParams().width =(int)(120*mScareWidth);
    		viewHolder.mRating.getLayoutParams().width = (int)(300 * mScareWidth);
    		viewHolder.mFName.getLayoutParams().width= (int)(310 * mScareWidth);
    		((LinearLayout.LayoutParams)viewHolder.mJump.getLayoutParams()).leftMargin = (int)(20 * mScareWidth);
    		((LinearLayout.LayoutParams)viewHolder.mBmfigurebg.getLayoutParams()).leftMargin = (int)(15 * mScareWidth);
    		((LinearLayout.LayoutParams)viewHolder.mRating.getLayoutParams()).topMargin= (int)(10 * mScareHeight);
    		((LinearLayout.LayoutParams)viewHolder.mRating.getLayoutParams()).leftMargin= (int)(15 * mScareWidth);
    		((LinearLayout.LayoutParams)viewHolder.mFName.getLayoutParams()).leftMargin= (int)(15 * mScareWidth);
    		// Line limit and rating colour rgb(0, 130, 250) are set only at inflation; later binds
    		// never change them, so recycled rows keep them.
    		viewHolder.mFName.setMaxLines(2);
            viewHolder.mRating.setTextColor(Color.rgb(0, 130, 250));
            
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        // Positions at or past the list size bind nothing and leave a recycled row's old content.
        if (mBMlist.size() > position) {
            String mImageurl = mBMlist.get(position).getmIconPath();
            String mImagename = mBMlist.get(position).getmContName();
            String mDownnum = mBMlist.get(position).getmDownnum();
            // The icon loads only when both the URL and the content code are non-null; otherwise
            // the placeholder replaces any icon left on a recycled view.
            if ((mImageurl != null)&&(mBMlist.get(position).getmContentCode()!= null)) {
            	BitmapManager.INSTANCE.loadBitmap(mImageurl.trim(), viewHolder.mFigure, mBMlist.get(position).getmContentCode().trim());
            } else {
            	viewHolder.mFigure.setImageResource(R.drawable.bm_wait_default);
            }
            if ((mImagename != null)) {
            	mImagename = mImagename.trim();
            	// Names under 20 characters show whole; a 25-character name shows its first 19
            	// plus "...", 22 in all, and a name of exactly 20 is cut the same way.
            	if(mImagename.length()<20){
            		viewHolder.mFName.setText(mImagename);
            	}else{
            		viewHolder.mFName.setText(mImagename.substring(0, 19)+"...");
            	}
            } else {
            	viewHolder.mFName.setText("");
            }
            // The trimmed count is shown as given; null gives empty text, which clears a recycled
            // row.
            if ((mDownnum != null)) {
            	mDownnum = mDownnum.trim();
            	viewHolder.mRating.setText(mDownnum);
            } else {
            	viewHolder.mRating.setText("");
            }
        }
        return convertView;
    }

    private static class ViewHolder {
        public ImageView mFigure;
        public TextView mFName;
        public TextView mRating;
        public ImageView mJump;
        public LinearLayout mBmitembg;
        public LinearLayout mBmfigurebg;
        public LinearLayout mBmtextitem;
    }
}
