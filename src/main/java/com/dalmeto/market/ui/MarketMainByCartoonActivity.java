/*
 * Shows a horizontally scrolling gallery of MarketBean items, with sizes scaled to the screen from
 * fixed base dimensions and left and right arrow buttons that step the selection. Data arrives
 * through the DataCallback methods. getmListData appends items to the shared mList and posts
 * message 0, and getFailureInfo posts message 1 with the result code, so the adapter refresh and
 * the error toasts run in the handler. Paging state (mPageNo, mAllCount, mIsFristadd) advances
 * when the last item is selected and is re-armed by each success or failure callback.
 */
package com.dalmeto.market.ui;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.market.logic.DataCallback;
import com.dalmeto.market.model.DetailInfoBean;
import com.dalmeto.market.model.ListInfoBean;
import com.dalmeto.market.model.MarketBean;
import com.dalmeto.market.util.BitmapManager;
import com.dalmeto.market.util.MarketGarllery;
import com.dalmeto.mode.adapter.CMGarlleryAdapter;
import com.dalmeto.system.context.AppContext;

import java.util.ArrayList;
import java.util.List;

public class MarketMainByCartoonActivity extends BaseMarketActivity implements DataCallback {
	/**
	 * Backs the adapter; getmListData appends to this same list, and the handler hands it to the
	 * adapter again on each refresh.
	 */
	private List<MarketBean>			mList;
	private MarketGarllery				mMg;
	private CMGarlleryAdapter			mGAdapter;
	private ImageView					mFiguretab;
	private int							mCurrentitem;
	/**
	 * Page size, used to decide whether more items exist beyond the pages counted so far.
	 */
	public static final int				EVERY_COUNT	= 8;
	/**
	 * Lets the page counter advance only once per load; it is cleared on advance and set again
	 * when a callback arrives.
	 */
	private Boolean						mIsFristadd	= true;
	private int							mPageNo		= 1;
	private ProgressBar					mBmdownpro;
	private int							mAllCount;
	/**
	 * mIsleft and mIsright make each edge toast show once, until the selection moves away from
	 * that edge.
	 */
	private Boolean						mIsleft		= true;
	private Boolean						mIsright	= true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.marketmainbycartoon);
		init();
	}

	/**
	 * 初始化界面
	 */
	private void init() {
		AppContext ac = AppContext.getInstance();
		// Each base size is multiplied by these factors and truncated by the int cast. For
		// example, a factor of 1.5 turns width 392 into 588 and height 623 into 934.
		float mScareWidth = ac.getCartoonScaleWidth();
		float mScareHeight = ac.getCartoonScaleHeight();
		RelativeLayout mBg = (RelativeLayout) findViewById(R.id.cm_bg);
		LinearLayout tabbg = (LinearLayout) findViewById(R.id.cm_tabbg);
		mBmdownpro = (ProgressBar) findViewById(R.id.cm_main_pro);
		ImageView mBack = (ImageView) findViewById(R.id.cm_back);
		ImageView cm_trueleft = (ImageView) findViewById(R.id.cm_trueleft);
		ImageView cm_trueright = (ImageView) findViewById(R.id.cm_trueright);
		/* 图片标签 */
		mFiguretab = (ImageView) findViewById(R.id.cm_figuretabbtn);
		mMg = (MarketGarllery) findViewById(R.id.cm_garllery);
		// 按屏幕比例重新定义宽高
		mBg.getLayoutParams().height = (int) (623 * mScareHeight);
		mBg.getLayoutParams().width = (int) (392 * mScareWidth);
		mBack.getLayoutParams().height = (int) (56 * mScareHeight);
		mBack.getLayoutParams().width = (int) (61 * mScareWidth);

		cm_trueleft.getLayoutParams().height = (int) (65 * mScareHeight);
		cm_trueleft.getLayoutParams().width = (int) (109 * mScareWidth);
		cm_trueright.getLayoutParams().height = (int) (65 * mScareHeight);
		cm_trueright.getLayoutParams().width = (int) (109 * mScareWidth);

		mFiguretab.getLayoutParams().height = (int) (61 * mScareHeight);
		mFiguretab.getLayoutParams().width = (int) (358 * mScareWidth);

		((RelativeLayout.LayoutParams) cm_trueleft.getLayoutParams()).bottomMargin = (int) (50 * mScareHeight);
		((RelativeLayout.LayoutParams) cm_trueleft.getLayoutParams()).leftMargin = (int) (120 * mScareWidth);

		((RelativeLayout.LayoutParams) cm_trueright.getLayoutParams()).bottomMargin = (int) (50 * mScareHeight);
		((RelativeLayout.LayoutParams) cm_trueright.getLayoutParams()).rightMargin = (int) (120 * mScareWidth);
		// 背景的边距
		((RelativeLayout.LayoutParams) mBg.getLayoutParams()).bottomMargin = (int) (60 * mScareHeight);
		((RelativeLayout.LayoutParams) mBg.getLayoutParams()).rightMargin = (int) (35 * mScareWidth);
		// 标签的边距
		((RelativeLayout.LayoutParams) tabbg.getLayoutParams()).topMargin = (int) (70 * mScareHeight);
		((RelativeLayout.LayoutParams) tabbg.getLayoutParams()).rightMargin = (int) (50 * mScareWidth);
		// 退出按钮边距
		((RelativeLayout.LayoutParams) mBack.getLayoutParams()).topMargin = (int) (20 * mScareHeight);
		((RelativeLayout.LayoutParams) mBack.getLayoutParams()).leftMargin = (int) (20 * mScareWidth);

		// 进度条边距
		((RelativeLayout.LayoutParams) mBmdownpro.getLayoutParams()).topMargin = (int) (380 * mScareHeight);
		((RelativeLayout.LayoutParams) mBmdownpro.getLayoutParams()).leftMargin = (int) (210 * mScareWidth);

		mList = new ArrayList<MarketBean>();
		if (mList != null) {
			mGAdapter = new CMGarlleryAdapter(MarketMainByCartoonActivity.this, mList, mMg);
			mMg.setAdapter(mGAdapter);
		}
		mMg.setSpacing(30);
		mMg.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				mCurrentitem = position;
				mIsleft = true;
				mIsright = true;
				// 选中最后一项且还有更多数据时翻到下一页
				if (mList.size() == position + 1 && mPageNo * EVERY_COUNT < mAllCount && mIsFristadd) {
					mIsFristadd = false;
					mPageNo = mPageNo + 1;
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}
		});
	}

	/** 退出 */
	public void cmback(View view) {
		finish();
	}

	/**
	 * 转向左侧
	 */
	public void trueleft(View v) {
		// The arrows do nothing unless the list has at least three items.
		if (mList.size() > 2) {
			if (mCurrentitem > 0) {
				mCurrentitem--;
				mIsright = true;
				mMg.setSelection(mCurrentitem);
			} else {
				// At the first item the index is pinned to 0, and the toast fires only while
				// mIsleft is still set.
				mCurrentitem = 0;
				if (mIsleft) {
					mIsleft = false;
					Toast.makeText(MarketMainByCartoonActivity.this, getString(R.string.cmhasleft), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	/**
	 * 转向右侧
	 */
	public void trueright(View v) {
		if (mList.size() > 2) {
			if (mCurrentitem < mList.size() - 1) {
				// Moving right re-arms the left edge toast. At the last index, the else branch
				// pins mCurrentitem and shows the right edge toast once.
				mIsleft = true;
				mCurrentitem++;
				mMg.setSelection(mCurrentitem);
			} else {
				mCurrentitem = mList.size() - 1;
				if (mIsright) {
					mIsright = false;
					Toast.makeText(MarketMainByCartoonActivity.this, getString(R.string.cmhasright), Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Releases the shared bitmap manager before the activity is torn down.
		BitmapManager.INSTANCE.release();
		super.onDestroy();
	}

	/**
	 * The no-argument constructor binds this handler to the looper of the thread that constructs
	 * the activity, so its messages are handled there and may update views.
	 */
	Handler	mHandler	= new Handler() {
							@Override
							public void handleMessage(Message msg) {
								super.handleMessage(msg);
								if (msg.what == 0) {
									// Message 0 hides the progress bar and rebinds mList so the
									// gallery shows the appended items.
									if (mList != null) {
										mBmdownpro.setVisibility(View.INVISIBLE);
										mGAdapter.setList(mList);
										mGAdapter.notifyDataSetChanged();
									}
								} else if (1 == msg.what) {
									mBmdownpro.setVisibility(View.INVISIBLE);
									// arg1 carries the failure result. A value of -4 shows the IO
									// error text, and any other code shows the no-network text.
									switch (msg.arg1) {
									case -4:
										Toast.makeText(MarketMainByCartoonActivity.this, R.string.IO_Exception, Toast.LENGTH_SHORT).show();
										break;
									default:
										Toast.makeText(MarketMainByCartoonActivity.this, R.string.no_net, Toast.LENGTH_SHORT).show();
										break;
									}
								}
							}
						};

	@Override
	public void getBmlistData(List<ListInfoBean> list, String TerminalType, int allCount) {

	}

	@Override
	public void getDateilData(DetailInfoBean db) {

	}

	@Override
	public void getmListData(List<MarketBean> list, int allcount) {
		// Re-arms paging before appending, so the next selection of the last item can advance
		// another page.
		this.mIsFristadd = true;
		mAllCount = allcount;
		// Items are appended in order after the existing ones. An empty list adds nothing but
		// still triggers the refresh.
		for (int i = 0; i < list.size(); i++) {
			mList.add(list.get(i));
		}
		mHandler.sendEmptyMessage(0);
	}

	@Override
	public void getFailureInfo(String states, int result) {
		// Also re-arms paging after a failure and steps back to the failed page, so it is requested again.
		if (!this.mIsFristadd && mPageNo > 1) {
			mPageNo = mPageNo - 1;
		}
		this.mIsFristadd = true;
		// Message.obtain takes a message from the shared pool instead of allocating a new one.
		Message msg = Message.obtain();
		msg.what = 1;
		msg.arg1 = result;
		mHandler.sendMessage(msg);
	}

}
