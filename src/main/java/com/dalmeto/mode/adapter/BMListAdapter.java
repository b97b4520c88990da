/*
 * Adapts a list of MarketBean into ListView rows of three image tiles, each with a caption under
 * it and a tap that opens BusinessSetPersonalImgActivity with that tile's content code. getView
 * inflates a row once, scales its sizes and margins by the AppContext business scale factors, and
 * caches its views in a ViewHolder; every call then fills the images, captions and listeners.
 * Images come through ImageLoaderFromNet: a bitmap returned at once is shown directly, otherwise
 * the placeholder is shown and a later loader callback hands the bitmap to mHandler, which sets it
 * on the ImageView. release passes through to the loader.
 */
package com.dalmeto.mode.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.market.model.MarketBean;
import com.dalmeto.market.util.ImageLoaderFromNet;
import com.dalmeto.personal.ui.BusinessSetPersonalImgActivity;
import com.dalmeto.system.context.AppContext;

import java.util.List;

public class BMListAdapter extends BaseAdapter {
	/**
	 * Caller's list, kept by reference and not copied; each element fills one three-tile row, so
	 * getCount is its size.
	 */
	private List<MarketBean> mBMlist; // 推荐首页信息类
	// 图片加载
	private ImageLoaderFromNet mImageLoader = ImageLoaderFromNet.getImageLoader();
    private Context mContext;
    private LayoutInflater mLinflater;
	
	/**
	 * 构造器
	 * @param context
	 * @param pMBMList
	 */
    public BMListAdapter(Context context, List<MarketBean> pMBMList) {
    	// The context is later cast to Activity in getView and used to start the detail activity,
    	// so it has to be an Activity.
    	mContext = context;
    	mBMlist = pMBMList;
        mLinflater = LayoutInflater.from(mContext);
    }
 
    @Override
    public int getCount() {
        return mBMlist.size();
    }

    @Override
    public Object getItem(int arg0) {
        // Returns the position itself, not the MarketBean at that position.
        return arg0;
    }

    @Override
    public long getItemId(int arg0) {
        return arg0;
    }
    
    
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	View view;
        // Sizes are set only when a new row is inflated. Text, images and click listeners are
        // set for every row, including a recycled convertView.
        ViewHolder viewHolder;
        if(convertView == null){
            view = mLinflater.inflate(R.layout.b_market_listitem, null);
            viewHolder = new ViewHolder();
            viewHolder.mFigurel = (ImageView)view.findViewById(R.id.bm_figure1);
            viewHolder.mFNamel = (TextView)view.findViewById(R.id.bm_figurename1);
            viewHolder.mFigurec = (ImageView)view.findViewById(R.id.bm_figure2);
            viewHolder.mFNamec = (TextView)view.findViewById(R.id.bm_figurename2);
            viewHolder.mFigurer = (ImageView)view.findViewById(R.id.bm_figure3);
            viewHolder.mFNamer = (TextView)view.findViewById(R.id.bm_figurename3);
            LinearLayout bmitemleft =(LinearLayout)view.findViewById(R.id.bmitem_left);
            LinearLayout bmitemcencer =(LinearLayout)view.findViewById(R.id.bmitem_cencer);
            LinearLayout bmitemright =(LinearLayout)view.findViewById(R.id.bmitem_right);
            AppContext ac = AppContext.getInstance();
            // Casts mContext to Activity, so an adapter built with any other Context throws
            // ClassCastException on the first inflated row; the application is set on the
            // AppContext singleton before its scale factors are read.
            ac.setApplication(((Activity)mContext).getApplication());
    		float mScareWidth = ac.getBusinessScaleWidth();
    		float mScareHeight = ac.getBusinessScaleHeight();
    		// Tiles are 155 by 242 base units times the width and height scales; with both scales
    		// at 1.5, height is (int)363.0 = 363 and width is (int)232.5 = 232, since the cast
    		// truncates.
    		viewHolder.mFigurel.getLayoutParams().height = (int)(242*mScareHeight);
    		viewHolder.mFigurel.getLayoutParams().width =(int)(155*mScareWidth);
    		viewHolder.mFigurec.getLayoutParams().height = (int)(242*mScareHeight);
    		viewHolder.mFigurec.getLayoutParams().width =(int)(155*mScareWidth);
    		viewHolder.mFigurer.getLayoutParams().height = (int)(242*mScareHeight);
    		viewHolder.mFigurer.getLayoutParams().width =(int)(155*mScareWidth);
    		// Captions get the same scaled width as the images, so each caption spans exactly its
    		// tile.
    		viewHolder.mFNamel.getLayoutParams().width =(int)(155*mScareWidth);
    		viewHolder.mFNamec.getLayoutParams().width =(int)(155*mScareWidth);
    		viewHolder.mFNamer.getLayoutParams().width =(int)(155*mScareWidth);
    		((LinearLayout.LayoutParams)bmitemleft.getLayoutParams()).topMargin = (int)(10*mScareHeight);
    		((LinearLayout.LayoutParams)bmitemleft.getLayoutParams()).leftMargin = (int)(20*mScareWidth);
    		((LinearLayout.LayoutParams)bmitemcencer.getLayoutParams()).topMargin = (int)(10*mScareHeight);
    		((LinearLayout.LayoutParams)bmitemcencer.getLayoutParams()).leftMargin = (int)(20*mScareWidth);
    		((LinearLayout.LayoutParams)bmitemright.getLayoutParams()).topMargin = (int)(10*mScareHeight);
    		((LinearLayout.LayoutParams)bmitemright.getLayoutParams()).leftMargin = (int)(20*mScareWidth);
            // The tag carries the holder, so a recycled view skips both the lookups and the sizing
            // above.
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }
            // When position is not below the list size, nothing is bound and a recycled view keeps
            // whatever it showed before.
            if (mBMlist.size() > position) {
            	String mImageurllt = mBMlist.get(position).getmImageurllt();
            	String mImageurllb = mBMlist.get(position).getmImageurllb();
            	String mImageurlrt = mBMlist.get(position).getmImageurlrt();
            	String mImagenamelt = mBMlist.get(position).getmImagenamelt();
            	String mImagenamert = mBMlist.get(position).getmImagenamert();
            	String mImagenamelb = mBMlist.get(position).getmImagenamelb();
            	String mContentCodelt = mBMlist.get(position).getmContentCodelt();
            	String mContentCodert = mBMlist.get(position).getmContentCodert();
            	String mContentCodelb = mBMlist.get(position).getmContentCodelb();
            	// mImageurllt fills mFigurel, mImageurlrt fills mFigurec and mImageurllb fills
            	// mFigurer, and captions and codes follow the same pairing; each null field falls
            	// back to the placeholder, empty text or no listener, so a recycled row does not
            	// keep the previous item's content.
            	if ((mImageurllt != null)) {
            		setImage(viewHolder.mFigurel, mImageurllt.trim());
            	} else {
            		viewHolder.mFigurel.setImageResource(R.drawable.bm_wait_default);
            	}
            	if ((mImageurlrt != null)) {
            		setImage(viewHolder.mFigurec, mImageurlrt.trim());
            	} else {
            		viewHolder.mFigurec.setImageResource(R.drawable.bm_wait_default);
            	}
            	if ((mImageurllb != null)) {
            		setImage(viewHolder.mFigurer, mImageurllb.trim());
            	} else {
            		viewHolder.mFigurer.setImageResource(R.drawable.bm_wait_default);
            	}
            	if ((mImagenamelt != null)) {
            		viewHolder.mFNamel.setText(mImagenamelt.trim());
            	} else {
            		viewHolder.mFNamel.setText("");
            	}
            	if ((mImagenamert != null)) {
            		viewHolder.mFNamec.setText(mImagenamert.trim());
            	} else {
            		viewHolder.mFNamec.setText("");
            	}
            	if ((mImagenamelb != null)) {
            		viewHolder.mFNamer.setText(mImagenamelb.trim());
            	} else {
            		viewHolder.mFNamer.setText("");
            	}
            	if ((mContentCodelt != null)) {
            		// A new listener holding the trimmed code is created on every bind; the null
            		// branch clears the listener left from the view's previous use.
            		viewHolder.mFigurel.setOnClickListener(new MyOnclick(mContext,mContentCodelt.trim()));
            	} else {
            		viewHolder.mFigurel.setOnClickListener(null);
            	}
            	if ((mContentCodert != null)) {
            		viewHolder.mFigurec.setOnClickListener(new MyOnclick(mContext,mContentCodert.trim()));
            	} else {
            		viewHolder.mFigurec.setOnClickListener(null);
            	}
            	if ((mContentCodelb != null)) {
            		viewHolder.mFigurer.setOnClickListener(new MyOnclick(mContext,mContentCodelb.trim()));
            	} else {
            		viewHolder.mFigurer.setOnClickListener(null);
            	}
            }
        return view;
    }
    
    /**
     * 图片加载
     * @param view
     * @param Url
     */
    private void setImage(final ImageView view,String Url) {
    	// A non-null return is shown at once; the callback covers a load that finishes later. A
    	// null bitmap in the callback is ignored, so the placeholder stays.
    	Bitmap b = mImageLoader.getBitmapByUrl(Url,
    			new ImageLoaderFromNet.OnLoadedCallback() {

    				@Override
    				public void onLoaded(Bitmap bitmap, String url,
    						int... position) {
    					if (bitmap != null) {
    						// The view and bitmap travel in a Holder inside the Message, so the
    						// ImageView is updated on mHandler's thread rather than the thread
    						// that runs the callback.
    						Message msg = Message.obtain();
    						msg.what = 0;
    						Holder holder = new Holder();
    						holder.mImage = view;
    						holder.mBit = bitmap;
    						msg.obj = holder;
    						mHandler.sendMessage(msg);
    					}
    				}
    			});

    	// The placeholder also overwrites any image left on a recycled view until the callback
    	// delivers.
    	if (b == null) {
    		view.setImageResource(R.drawable.bm_wait_default);
    	} else {
    		view.setImageBitmap(b);
    	}
    }
    
    /**
     * 图片设置holder
     */
    private class Holder {
    	public ImageView mImage;
    	public Bitmap mBit;
    }
    
    /**
     * Built with the no-argument constructor, so it runs on the Looper of the thread that creates
     * the adapter; every message is assumed to carry a Holder, and msg.what is not checked.
     */
    private Handler mHandler = new Handler() {
    	public void handleMessage(Message msg) {
    		Holder holder = (Holder) msg.obj;
    		ImageView view = holder.mImage;
    		view.setImageBitmap(holder.mBit);
    		// Drops the Holder's reference to the bitmap once the ImageView holds it.
    		holder.mBit = null;
    	}
    };
    
    /**
     * Forwards straight to the loader; what it frees is decided by ImageLoaderFromNet.
     */
    public void release()
    {
    	mImageLoader.release();
    }
    
    /**
     * 点击事件
     *
     */
    class MyOnclick implements View.OnClickListener {
    	Context mContext;
    	String mContentCode;

    	// 构造器
    	public MyOnclick(Context context, String contentCode) {
    		this.mContentCode = contentCode;
    		this.mContext = context;
    	}

    	public void onClick(View v) {

    		// Starts the activity from the stored context with the trimmed code under the extra
    		// key "contentCode".
    		Intent in = new Intent(this.mContext, BusinessSetPersonalImgActivity.class);
    		in.putExtra("contentCode", this.mContentCode);
    		this.mContext.startActivity(in);

    	}
    }
    
    
    /**
     * Filled once per inflated row and reused through the view tag; every bind rewrites all six
     * views.
     */
    private class ViewHolder {
        public ImageView mFigurel;
        public TextView  mFNamel;
        public ImageView mFigurec;
        public TextView  mFNamec;
        public ImageView mFigurer;
        public TextView  mFNamer;
    }

    
}
