/*
 * Shows the business-material list for one category out of several passed in through the Intent,
 * and lets the user switch category from a slide-in name list. checkTypleInfo decides the load
 * path per category: a local cache read through BusinessMarketOperation that is used as-is when
 * under 180 seconds old, and is otherwise shown and then refetched through fristcome. Network
 * pages of EVERY_COUNT items are requested from MarketLogic and arrive through the DataCallback
 * methods, which cache them and hand the list to the adapter via mHander messages. Paging is
 * coordinated through shared fields: mPageNo, mAllCount, mIsReq and mIsadd. Tapping a row opens
 * either a cartoon detail screen or, network permitting, the personal image screen.
 */
package com.dalmeto.market.ui;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.market.db.BusinessMarketOperation;
import com.dalmeto.market.logic.DataCallback;
import com.dalmeto.market.logic.MarketLogic;
import com.dalmeto.market.model.CategoryInfoBean;
import com.dalmeto.market.model.DetailInfoBean;
import com.dalmeto.market.model.ListInfoBean;
import com.dalmeto.market.model.MarketBean;
import com.dalmeto.market.util.BitmapManager;
import com.dalmeto.mode.adapter.BbMListAdapter;
import com.dalmeto.mode.adapter.BbMTitleListAdapter;
import com.dalmeto.personal.ui.BusinessSetPersonalImgActivity;
import com.dalmeto.personal.util.common.StackManager;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.NetworkUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * <h3>市场--》商务大片素材类型界面</h3>
 */
public class MarketTypleByBusinessActivity extends BaseMarketActivity implements
		DataCallback {
	/** 类型列表 */
	private LinearLayout mBmtyplelayout;
	/** 列表页 */
	private ListView mBmview;
	/** 列表页标题 */
	private LinearLayout mBmtitlel;
	/** 当前的分类列表 */
	private List<ListInfoBean> mBmlist;
	/** 类型列表的进出动画 */
	private Animation mIn, mOut;
	/** 请求控制 */
	private MarketLogic mMlc;
	/** 列表页适配器 */
	private BbMListAdapter mMybmadapter;
	/** 当前列表页标题 */
	private TextView mBmtitle;
	/** 是否为加载更多的请求 */
	private Boolean mIsadd = false;
	/** 是否请求中 */
	private Boolean mIsReq = false;
	/**
	 * Number of the last page requested, starting at 1. More pages remain while mPageNo *
	 * EVERY_COUNT < mAllCount; for example page 2 with 20 items in total gives 16 < 20.
	 */
	private int mPageNo = 1;
	/** 当前分类的codes */
	private String[] mContentcodeArr;
	/** 当前分类的名字 */
	private String[] mTypeArr;
	/** 数据库操作 */
	private BusinessMarketOperation mBmo;
	/** 是否在数据库中 */
	private Boolean mInDB = false;
	/** 当前请求的分类 */
	private String mOldCode;
	/** 类型列表下次点击是否为打开 */
	private Boolean mFlage = true;
	/** 当前显示的分类位置 */
	private int mCurrPosition = 0;
	/** 分页数目 8 */
	public static final int EVERY_COUNT = 8;
	/** 进度条 */
	private ProgressBar mBmdownpro;
	/** 该分类的数据总数 */
	private int mAllCount;
	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(MarketTypleByBusinessActivity.class);
	/**
	 * Footer row inflated from bb_market_wait. It is added while more pages exist and removed once
	 * everything is loaded or a request fails.
	 */
	private View mLoadMoreView;
	/**
	 * True while the first page has been stored in the database; later pages are appended to the
	 * cache only while it stays true.
	 */
	private boolean mIsFristSuccess = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.marketmainbybusiness);
		// Pushed here and popped again in onDestroy.
		StackManager.getInstance().pushActivity(this);
		// Created before init because init reaches checkTypleInfo, which reads the cache at once;
		// it is closed in onDestroy.
		mBmo = new BusinessMarketOperation(this);

		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Only when no request is in flight: hide the spinner and drop the footer if the pages
		// requested already cover every item. For example mAllCount 16 and mPageNo 2 gives 16 <=
		// 16, so the footer goes.
		if (!mIsReq) {
			if (mBmdownpro != null) {
				mBmdownpro.setVisibility(View.INVISIBLE);
			}
			if (mBmview != null && MarketTypleByBusinessActivity.this.mAllCount <= MarketTypleByBusinessActivity.this.mPageNo
					* EVERY_COUNT) {
				mBmview.removeFooterView(mLoadMoreView);
			}
		}
		// BitmapManager is a shared singleton, so this screen's placeholder image is set again on
		// every resume.
		BitmapManager.INSTANCE.setPlaceholder(R.drawable.bm_wait_default);
	}

	/**
	 * 初始化
	 */
	private void init() {

		// Must run first, because it binds the view fields that showtitle and the rest of init
		// use.
		setscreen();

		mIn = AnimationUtils.loadAnimation(this, R.anim.push_in_bmtitlelist);
		mOut = AnimationUtils.loadAnimation(this, R.anim.push_out_bmtitlelist);
		mLoadMoreView = getLayoutInflater().inflate(R.layout.bb_market_wait, null);
		Intent in = getIntent();
		// The code and name arrays are read as parallel arrays indexed by the same position; the
		// position defaults to 0.
		int position = in.getIntExtra("position", 0);
		mContentcodeArr = in.getStringArrayExtra("contentcodes");
		mTypeArr = in.getStringArrayExtra("contentnames");

		// Called after the extras are read because it builds the name list from mTypeArr.
		showtitle();

		// This list is later replaced wholesale by dobackdata and checkTypleInfo, so the adapter
		// is always handed the current reference via setList.
		mBmlist = Collections
				.synchronizedList(new ArrayList<ListInfoBean>());
		// 初始化控件
		mBmtyplelayout.setVisibility(View.INVISIBLE);
		MarketTypleByBusinessActivity.this.mMybmadapter = new BbMListAdapter(
				this, mBmlist);
		mBmview.setAdapter(MarketTypleByBusinessActivity.this.mMybmadapter);
		mBmview.setDivider(getResources().getDrawable(R.drawable.bm_line));
		mBmview.setCacheColorHint(0);
		mBmview.setSelector(getResources().getDrawable(
				R.drawable.bmonline_selecton_bg));
		// 初始化请求器
		mMlc = MarketLogic.getInstance(this);

		// 第一次进
		this.checkTypleInfo(mContentcodeArr[position]);

		mBmtitle.setText(mTypeArr[position]);
		mOldCode = mContentcodeArr[position];
		mCurrPosition = position;

		// 设置列表项监听
		mBmview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// While the category panel is open, tapping a row only closes it, flipping mFlage
				// so the next opentyple call opens it again.
				if (MarketTypleByBusinessActivity.this.mBmtyplelayout.getVisibility() == View.VISIBLE) {
					mFlage = !mFlage;
					MarketTypleByBusinessActivity.this.mBmtyplelayout
							.startAnimation(MarketTypleByBusinessActivity.this.mOut);
					MarketTypleByBusinessActivity.this.mBmtyplelayout
							.setVisibility(View.INVISIBLE);
				} else {
					// The size check also keeps a tap on the footer row, whose position equals the
					// list size, from reading past the list.
					if (null != mBmlist && mBmlist.size() > position) {
						String mContentCode = mBmlist.get(position)
								.getmContentCode();
						if (null != mContentCode) {
							mContentCode = mContentCode.trim();
						}
						String mSubCategory = mBmlist.get(position)
								.getmSubCategory();
						// Rows without a sub-category do nothing. A sub-category equal to the
						// cm_contentcode string opens the cartoon details; any other goes through
						// setbusiness.
						if (null != mSubCategory) {
							mSubCategory = mSubCategory.trim();

							// 跳转
							if (getResources().getString(
									R.string.cm_contentcode).equals(
									mSubCategory)) {
								MarketTypleByBusinessActivity.this.startActivity(
										MarketTypleByBusinessActivity.this,
										MarketDetailsByCartoonActivity.class,
										mContentCode);
							} else {
								setbusiness(mContentCode);
							}
						}
					}
				}
			}
		});

		mBmview.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// True when the last row, including the footer, is visible. This fires on every
				// scroll-state change at the bottom, so mIsReq below blocks duplicate requests.
				if (view.getCount() == view.getLastVisiblePosition() + 1) {
					// 到底加载更多这个方法不止调用一次 在到底之后如果手指松开手动刷新之行一次，滑动之行一次
					// 标记一下 不再进行加载

					if (mPageNo * EVERY_COUNT < mAllCount && !mIsReq) {
						LOGGER.i("符合追加请求数据条件，此时："
								+ "mPageNo = " + mPageNo + "mAllCount = " + mAllCount + "mIsReq = " + String.valueOf(mIsReq));
						// Example: page 1 with 20 in total gives 8 < 20, so page 2 is requested.
						// mIsReq stays true until dobackdata or setFailPage clears it.
						mBmdownpro.setVisibility(View.VISIBLE);
						mIsadd = true;
						mPageNo++;
						mIsReq = true;
						// The answer comes back through getBmlistData or getFailureInfo, tagged
						// with the category code so stale answers can be told apart.
						mMlc.getMListdata(MarketTypleByBusinessActivity.this,
								String.valueOf(mPageNo), MarketTypleByBusinessActivity.this, mOldCode, "totalClick");
					}
				}
			}

			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {

			}

		});
	}

	/**
	 * 设置商务大片
	 */
	public void setbusiness(String mContentCode) {
		// With no network a toast is shown. On Wi-Fi the screen opens directly. On mobile data it
		// opens only if AppConfig allows mobile use (value 1); otherwise the user is asked through
		// showdiolog.
		if (NetworkUtil.isnetWorkAvilable(this)) {
			if (NetworkUtil.isWiFiActive(this)) {
				MarketTypleByBusinessActivity.this.startActivity(
						MarketTypleByBusinessActivity.this,
						BusinessSetPersonalImgActivity.class, mContentCode);
			} else {
				if (AppConfig.getInstance().getEnableMobileNet() == 1
						|| NetworkUtil.isWiFiActive(this)) {
					MarketTypleByBusinessActivity.this.startActivity(
							MarketTypleByBusinessActivity.this,
							BusinessSetPersonalImgActivity.class,
							mContentCode);
				} else {
					showdiolog(mContentCode);
				}
			}
		} else {
			Toast.makeText(
					MarketTypleByBusinessActivity.this,
					getResources().getString(R.string.no_net),
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * 初始化标题信息
	 */
	public void showtitle() {
		// The width is scaled from 308 base units; the height is fixed at 700 scaled units only
		// when there are more than 10 category names.
		ListView titlelist = (ListView) this.findViewById(R.id.bm_titlelistview);

		AppContext ac = AppContext.getInstance();
		float mScareWidth = ac.getBusinessScaleWidth();
		float mScareHeight = ac.getBusinessScaleHeight();

		titlelist.getLayoutParams().width = (int) (308 * mScareWidth);
		if (mTypeArr.length > 10) {
			titlelist.getLayoutParams().height = (int) (700 * mScareHeight);
		}
		BbMTitleListAdapter adapter = new BbMTitleListAdapter(this, mTypeArr);
		titlelist.setAdapter(adapter);
		titlelist.setDivider(this.getResources().getDrawable(
				R.drawable.bm_list_line));
		titlelist
				.setSelector(getResources().getDrawable(R.color.transparent));
		titlelist.setCacheColorHint(0); // 透明背景色防止黑色背景色

		// 给列表添加按键
		titlelist.setOnItemClickListener(new AdapterView.OnItemClickListener() {

					@Override
					public void onItemClick(AdapterView<?> parent, View view,
							int position, long id) {
						// Picking a different category resets the list, page number and request
						// flag, then loads it. Picking the same one only closes the panel.
						if (MarketTypleByBusinessActivity.this.mCurrPosition != position) {
							MarketTypleByBusinessActivity.this.mBmlist.clear();
							MarketTypleByBusinessActivity.this.mMybmadapter.setList(mBmlist);
							MarketTypleByBusinessActivity.this.mMybmadapter.notifyDataSetChanged();
							MarketTypleByBusinessActivity.this.mCurrPosition = position;
							MarketTypleByBusinessActivity.this.mPageNo = 1;
							// Cleared so the new category can page at once. A late answer for the
							// old category is dropped in getBmlistData because its code no longer
							// matches.
							MarketTypleByBusinessActivity.this.mIsReq = false;
							MarketTypleByBusinessActivity.this.checkTypleInfo(mContentcodeArr[position]);
							MarketTypleByBusinessActivity.this.mBmtitle.setText(mTypeArr[position]);
							MarketTypleByBusinessActivity.this.mOldCode = mContentcodeArr[position];
						}

						mFlage = !mFlage;
						MarketTypleByBusinessActivity.this.mBmtyplelayout
								.startAnimation(MarketTypleByBusinessActivity.this.mOut);
						MarketTypleByBusinessActivity.this.mBmtyplelayout.setVisibility(View.INVISIBLE);
					}

				});
	}

	/**
	 * 显示通知提示框
	 */
	public void showdiolog(final String mContentCode) {
		// Pressing OK stores mobile-network permission as 1, so later setbusiness calls skip this
		// dialog.
		final Dialog dialog = new Dialog(this, android.R.style.Theme_Panel);
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		window.setContentView(R.layout.businessdialog);
		// 确定按钮：允许使用移动网络并进入设置界面
		Button ivOk = (Button) window.findViewById(R.id.mydialog_ok);
		// 取消按钮：关闭提示框
		Button ivCancel = (Button) window.findViewById(R.id.mydialog_cancel);
		TextView tv = (TextView) window.findViewById(R.id.mydialog_message);
		tv.setText(getString(R.string.network_msg));

		ivOk.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
				// Stored before the screen is started, so the choice persists for every later tap.
				AppConfig.getInstance().setEnableMobileNet(1);
				if (mContentCode != null) {
					MarketTypleByBusinessActivity.this.startActivity(
							MarketTypleByBusinessActivity.this,
							BusinessSetPersonalImgActivity.class,
							mContentCode.trim());
				}
			}
		});

		ivCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});

	}

	/**
	 * 手机分辨率适配
	 */
	public void setscreen() {
		// Binds view fields and sizes them by multiplying design units by the AppContext business
		// scale factors; for example a width scale of 1.5 turns 308 into 462 pixels.
		this.mBmtyplelayout = (LinearLayout) this.findViewById(R.id.bmtyplelayout);
		this.mBmview = (ListView) this.findViewById(R.id.bm_listview);
		this.mBmtitlel = (LinearLayout) this.findViewById(R.id.bm_titlel);
		this.mBmtitle = (TextView) this.findViewById(R.id.bm_title);
		ImageView bm_list_top = (ImageView) this.findViewById(R.id.bm_listtop);
		ImageView bm_listbottom = (ImageView) this.findViewById(R.id.bm_listbottom);
		ImageView bm_titleicon = (ImageView) this.findViewById(R.id.bm_titleicon);
		this.mBmdownpro = (ProgressBar) this.findViewById(R.id.bm_down_pro);
		RelativeLayout bm_r1 = (RelativeLayout) this.findViewById(R.id.bm_r1);

		AppContext ac = AppContext.getInstance();

		// 得到原始的比例
		float mScareWidth = ac.getBusinessScaleWidth();
		float mScareHeight = ac.getBusinessScaleHeight();

		LOGGER.i("得到屏幕像素比宽 ：  " + mScareWidth + "高 ： "
				+ mScareHeight);

		bm_list_top.getLayoutParams().height = (int) (20 * mScareHeight);
		bm_list_top.getLayoutParams().width = (int) (308 * mScareWidth);

		bm_listbottom.getLayoutParams().height = (int) (18 * mScareHeight);
		bm_listbottom.getLayoutParams().width = (int) (308 * mScareWidth);

		bm_titleicon.getLayoutParams().height = (int) (18 * mScareHeight);
		bm_titleicon.getLayoutParams().width = (int) (18 * mScareWidth);

		mBmtitlel.getLayoutParams().height = (int) (74 * mScareHeight);
		bm_r1.getLayoutParams().width = (int) (540 * mScareWidth);

		((LinearLayout.LayoutParams) mBmtitle.getLayoutParams()).leftMargin = (int) (20 * mScareWidth);

		((LinearLayout.LayoutParams) bm_titleicon.getLayoutParams()).leftMargin = (int) (15 * mScareWidth);
		((LinearLayout.LayoutParams) bm_titleicon.getLayoutParams()).rightMargin = (int) (10 * mScareWidth);

		((RelativeLayout.LayoutParams) mBmtyplelayout.getLayoutParams()).topMargin = (int) (58 * mScareHeight);
		((LinearLayout.LayoutParams) bm_titleicon.getLayoutParams()).topMargin = (int) (9 * mScareHeight);
	}

	/**
	 * 打开或关闭分类列表
	 */
	public void opentyple(View view) {
		// mFlage true means this call opens the panel. Both item-click listeners also close the
		// panel and flip it, which keeps the two in step.
		if (MarketTypleByBusinessActivity.this.mFlage) {
			MarketTypleByBusinessActivity.this.mBmtyplelayout
					.setVisibility(View.VISIBLE);
			MarketTypleByBusinessActivity.this.mBmtyplelayout
					.startAnimation(MarketTypleByBusinessActivity.this.mIn);
			mFlage = !mFlage;
		} else {
			mFlage = !mFlage;
			MarketTypleByBusinessActivity.this.mBmtyplelayout
					.startAnimation(MarketTypleByBusinessActivity.this.mOut);
			MarketTypleByBusinessActivity.this.mBmtyplelayout
					.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * 请求返回试图更新
	 */
	public void dobackdata(List<ListInfoBean> list) {
		// A null result is ignored entirely.
		if (null != list) {
			// Last page reached: message 2 removes the footer. For example page 3 with 20 in total
			// gives 24 >= 20.
			if (mPageNo * EVERY_COUNT >= mAllCount) {
				MarketTypleByBusinessActivity.this.mHander.sendEmptyMessage(2);
			}
			// 数据库缓存
			this.updatecategorydata(list);

			if (mIsadd) {// 加载更多
				// Load-more trims anything beyond the earlier full pages before appending. For
				// example page 3 keeps the first 16 items, then adds items 17 to 24, so a partial
				// page read from the cache is not duplicated.
				if (MarketTypleByBusinessActivity.this.mBmlist.size() > (mPageNo - 1)
						* EVERY_COUNT) {
					MarketTypleByBusinessActivity.this.mBmlist = MarketTypleByBusinessActivity.this.mBmlist
							.subList(0, (mPageNo - 1) * EVERY_COUNT);
				}
				for (int i = 0; i < list.size(); i++) {
					MarketTypleByBusinessActivity.this.mBmlist.add(list.get(i));
				}
				MarketTypleByBusinessActivity.this.mHander.sendEmptyMessage(0);
			} else {
				// A first-page answer replaces the list outright.
				MarketTypleByBusinessActivity.this.mBmlist = list;
				// 更新数据
				MarketTypleByBusinessActivity.this.mHander.sendEmptyMessage(0);
			}
			mIsReq = false;// 请求结束
		}
	}

	/**
	 * 请求更新界面
	 */
	private Handler mHander = new Handler() {
		// The Handler is created with the activity on the main thread, so these view updates run
		// there. Message 0 refreshes the list, 1 reports a failure with the code in arg1, and 2
		// marks all items loaded.
		public void handleMessage(android.os.Message msg) {
			super.handleMessage(msg);
			if (msg.what == 0) {
				MarketTypleByBusinessActivity.this.mBmdownpro
						.setVisibility(View.INVISIBLE);
				MarketTypleByBusinessActivity.this.mMybmadapter
						.setList(MarketTypleByBusinessActivity.this.mBmlist);
				MarketTypleByBusinessActivity.this.mMybmadapter
						.notifyDataSetChanged();
			} else if (1 == msg.what) {// 网络异常 提示信息
				MarketTypleByBusinessActivity.this.mBmdownpro
						.setVisibility(View.INVISIBLE);
				mBmview.removeFooterView(mLoadMoreView);
				
				// Only codes -4 and 10 show a toast; other failure codes only hide the spinner and
				// footer.
				switch (msg.arg1) {
				
				case -4:
					Toast.makeText(MarketTypleByBusinessActivity.this,
							R.string.IO_Exception, Toast.LENGTH_SHORT).show();
					break;

				case 10:
					Toast.makeText(MarketTypleByBusinessActivity.this,
							R.string.net_not_open, Toast.LENGTH_SHORT).show();
					break;

				}
			} else if (2 == msg.what) {
				// 数据已全部加载
				MarketTypleByBusinessActivity.this.mIsReq = false;
				mBmview.removeFooterView(mLoadMoreView);
			}
		}
	};

	/**
	 * 获得数据接口callback
	 */
	@Override
	public void getBmlistData(List<ListInfoBean> list, String content, int allcount) {
		// The answer is accepted only if the current category code ends with the returned content,
		// so replies for another category are dropped. mAllCount is set first because dobackdata
		// reads it.
		if (MarketTypleByBusinessActivity.this.mContentcodeArr[MarketTypleByBusinessActivity.this.mCurrPosition].endsWith(content)) {
			MarketTypleByBusinessActivity.this.mAllCount = allcount;
			this.dobackdata(list);
		}
	}

	/**
	 * This screen takes no action on this callback.
	 */
	@Override
	public void getmListData(List<MarketBean> list, int allcount) {
	}

	/**
	 * This screen takes no action on this callback.
	 */
	@Override
	public void getDateilData(DetailInfoBean db) {
	}

	/**
	 * 网络异常提示信息
	 * 
	 * @param content
	 * @param code
	 */
	@Override
	public void getFailureInfo(String content, int code) {
		// Uses the same category match as getBmlistData, so failures of an abandoned category are
		// ignored.
		if (MarketTypleByBusinessActivity.this.mContentcodeArr[MarketTypleByBusinessActivity.this.mCurrPosition].endsWith(content)) {

			setFailPage(code);
		}
	}

	/**
	 * A failed load-more rolls the page back, so the next scroll to the bottom retries the same
	 * page; for example a failed page 3 leaves mPageNo at 2.
	 */
	private void setFailPage(int code) {

		if (this.mIsadd) {
			this.mPageNo--;
		}
		this.mIsReq = false;

		Message msg = Message.obtain();
		msg.what = 1;
		msg.arg1 = code;
		MarketTypleByBusinessActivity.this.mHander.sendMessage(msg);
	}

	/**
	 * 返回上一级目录
	 */
	public void trueleft(View v) {
		this.finish();
	}

	@Override
	protected void onDestroy() {
		// Animations are cancelled and the database closed before the activity leaves the stack.
		if (mIn != null) {
			mIn.cancel();
		}
		if (mOut != null) {
			mOut.cancel();
		}
		mBmo.closeDB();
		StackManager.getInstance().popActivity(this);
		super.onDestroy();
	}

	/**
	 * 判断分类是否在数据库 返回doback updalist 加载界面
	 */
	public void checkTypleInfo(String categoryId) {
		// The cached record's getmTimeout holds the save time written by updatecategorydata. Any
		// exception is only printed, which can leave the list as it was.
		try {
			CategoryInfoBean cb = mBmo.getCategoryInfo(categoryId);
			if (cb == null) {
				LOGGER.i(categoryId + "数据库没有该分类信息，是第一次进入");
				mInDB = false;
				fristcome(categoryId);
			} else {
				mInDB = true;
				LOGGER.i(categoryId + "数据库有该分类信息，不是第一次进入");
				long mtime = System.currentTimeMillis();
				LOGGER.i(categoryId + "计算老化时间"
						+ (mtime - cb.getmTimeout()));
				mAllCount = cb.getmTotalCount();
				// 180 * 1000 ms is three minutes. An older cache is still shown, then page 1 is
				// fetched again through fristcome.
				if (mtime - cb.getmTimeout() > 180 * 1000) {
					LOGGER.i(categoryId + "已老化 ，总数目 mAllCount="
							+ mAllCount);
					mBmlist = mBmo.getAllCategoryData(categoryId, false);
					mBmdownpro.setVisibility(View.INVISIBLE);
					mMybmadapter.setList(MarketTypleByBusinessActivity.this.mBmlist);
					mMybmadapter.notifyDataSetChanged();
					fristcome(categoryId);
				} else {
					LOGGER.i(categoryId + "未老化 ，总数目 mAllCount="
							+ mAllCount);
					mBmlist = mBmo.getAllCategoryData(categoryId, true);
					mBmdownpro.setVisibility(View.INVISIBLE);
					mMybmadapter.setList(MarketTypleByBusinessActivity.this.mBmlist);
					mMybmadapter.notifyDataSetChanged();
					LOGGER.i( categoryId + "数据库现在素材数目:" + mBmlist.size());
					// The page count is rounded up: 20 cached items gives 2, then 3.
					mPageNo = mBmlist.size() / EVERY_COUNT;
					if (mBmlist.size() % EVERY_COUNT != 0) {
						mPageNo++;
					}
					if (mAllCount - mBmlist.size() > 0) {
						// When the server has more, the page count is rounded down instead. For
						// example 20 of 30 gives 2, so the next scroll requests page 3 and
						// dobackdata trims to 16 before appending items 17 to 24.
						mPageNo = mBmlist.size() / EVERY_COUNT;
						if (0 == this.mBmview.getFooterViewsCount()) {
							// The adapter is set again after adding the footer, since older
							// ListView versions only show a footer added before setAdapter.
							this.mBmview.addFooterView(mLoadMoreView);
							this.mMybmadapter = new BbMListAdapter(this, this.mBmlist);
							this.mBmview.setAdapter(this.mMybmadapter);
						}
						// Marks the cache as seeded so that appended pages keep being stored.
						this.mIsFristSuccess = true;
					} else if (mBmlist.size() == mAllCount) {
						this.mIsReq = false;
						this.mBmview.removeFooterView(mLoadMoreView);
					}
					LOGGER.i( categoryId + "当前页面页数 :" + mPageNo);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 更新分类信息
	 */
	public void updatecategorydata(List<ListInfoBean> mBmlist) {
		// The cache is keyed by the current category code; a null or empty code stores nothing.
		String typeId = this.mContentcodeArr[mCurrPosition];
		if (typeId == null || "".equals(typeId)) {
			return;
		}
		CategoryInfoBean cb = new CategoryInfoBean();
		cb.setmTimeout(System.currentTimeMillis());
		cb.setmTotalCount(mAllCount);
		cb.setmCategoryId(typeId);

		// Page 1 writes the category record with its items, with mInDB saying whether a record
		// already exists. Later pages are appended only while the previous writes succeeded.
		if (1 == this.mPageNo) {// 第一页
			this.mIsFristSuccess = false;
			this.mIsFristSuccess = mBmo.addCategoryAndFodders(cb, typeId, mBmlist, mInDB);
			LOGGER.i( typeId + "第一页数据 插入或者老化后更新： "
					+ this.mIsFristSuccess);
		} else if( this.mIsFristSuccess){
			this.mIsFristSuccess = mBmo.addFodders(typeId, mBmlist);
			LOGGER.i( typeId + "追加数据更新："
					+ this.mIsFristSuccess);
		}

	}

	/**
	 * 第一次进入该界面的接口
	 */
	public void fristcome(String categoryId) {
		// The footer is added only once; the adapter is recreated with it for the same reason as
		// in checkTypleInfo.
		if (0 == this.mBmview.getFooterViewsCount()) {
			this.mBmview.addFooterView(mLoadMoreView);
			this.mMybmadapter = new BbMListAdapter(this, this.mBmlist);
			this.mBmview.setAdapter(this.mMybmadapter);
		}

		this.mBmdownpro.setVisibility(View.VISIBLE);
		// Always starts from page 1 in replace mode, so dobackdata swaps in the fresh list instead
		// of appending.
		this.mPageNo = 1;
		this.mIsReq = true;
		this.mIsadd = false;
		this.mMlc.getMListdata(this, String.valueOf(this.mPageNo), this, categoryId, "totalClick");
	}
}
