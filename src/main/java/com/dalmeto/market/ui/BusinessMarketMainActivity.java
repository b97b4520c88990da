/*
 * Shows a paged list of market items for one of four bottom tabs, where mBottomtyple (1–4) selects
 * the tab and each tab maps to a fixed content id string. checkTypleInfo reads the category's
 * cache row through BusinessMarketOperation. A missing row, or one older than three minutes, makes
 * fristcome request page 1 from MarketLogic; a fresh row is shown directly. Responses arrive
 * through the DataCallback methods, which drop any result whose content id is not the current
 * tab's. dobackdata then saves the page to the cache, merges it into mBmlist and posts to mHander
 * to refresh the adapter. Scrolling to the bottom requests the next page, and mIsReq keeps
 * requests from overlapping.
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
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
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
import com.dalmeto.personal.ui.BusinessSetPersonalImgActivity;
import com.dalmeto.personal.util.common.StackManager;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.CartoonResUtil;
import com.dalmeto.util.NetworkUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BusinessMarketMainActivity extends BaseMarketActivity implements DataCallback {
	/**
	 * Local store, created in onCreate and closed in onDestroy; it supplies cached category rows
	 * and items and saves each received page.
	 */
	private BusinessMarketOperation mBmo;
	private ProgressBar mBmdownpro;
	private TextView mBmtitle;
	private BbMListAdapter mMybmadapter;
	private ListView mBmview;
	private ImageView mRecommendview,mNewview,mHotview,mTypleview;
	private LinearLayout mBottomrecommend,mBmbottomnew,mBmbottomhot,mBmbottomtyple;
	private View mLoadMoreView;
	private MarketLogic mMlc;
	/**
	 * Items backing the adapter. A cache read or a page-1 result replaces it outright; later pages
	 * are appended to it.
	 */
	private List<ListInfoBean> mBmlist;
	/**
	 * Total item count from the server or the cache row; compared with mPageNo*EVERY_COUNT to
	 * decide whether more pages exist.
	 */
	private int mAllCount;
	/**
	 * mIsadd marks the pending request as a following page to append; mIsReq is true while a
	 * request is outstanding and blocks scroll loads; mIsTyple is true only on tab 4, which has no
	 * paging and different item clicks; mInDB records whether a cache row existed at the last
	 * check.
	 */
	private Boolean mIsadd=false,mIsReq=false,mIsTyple=false,mInDB=false;
	/**
	 * One-based number of the last requested page.
	 */
	private int mPageNo=1;
	/**
	 * Selected tab, 1 to 4; starts at 1 to match the first checkTypleInfo call in init.
	 */
	private int mBottomtyple=1;
	/**
	 * True once page 1 was saved successfully; later pages are saved only while it stays true.
	 */
	private boolean mIsFristSuccess=false;
	/**
	 * Page size. Example: with mAllCount 20 and two pages loaded, 2*8=16 is below 20, so scrolling
	 * requests page 3.
	 */
	public static final int EVERY_COUNT = 8;
	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(BusinessMarketMainActivity.class);

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mainbusinessmarket);
		// Pushed here and popped in onDestroy.
		StackManager.getInstance().pushActivity(this);
		// Must exist before init, since init calls checkTypleInfo, which reads the database.
		mBmo=new BusinessMarketOperation(this);
		init();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// With no request pending, hide the spinner and drop the footer if every item fits in the
		// loaded pages, e.g. mAllCount 16 and mPageNo 2 gives 16 <= 16.
		if(!mIsReq){
			if(mBmdownpro!=null){
				mBmdownpro.setVisibility(View.INVISIBLE);
			}
			if(mBmview != null && mAllCount <= mPageNo*EVERY_COUNT){
				mBmview.removeFooterView(mLoadMoreView);
			}
		}
		BitmapManager.INSTANCE.setPlaceholder(R.drawable.bm_wait_default);
	}

	/**
	 * Order matters: setscreen finds the views that showbottom and the later steps use, and the
	 * list and adapter must exist before checkTypleInfo fills them.
	 */
	private void init() {
		setscreen();
		showbottom();
		// Footer shown under the list while more pages may exist.
		mLoadMoreView = getLayoutInflater().inflate(R.layout.bb_market_wait, null); 
		mMlc=MarketLogic.getInstance(this);
		mBmlist=Collections.synchronizedList(new ArrayList<ListInfoBean>());
		mBmdownpro.setVisibility(View.INVISIBLE);
		mMybmadapter=new BbMListAdapter(BusinessMarketMainActivity.this,mBmlist);
		mBmview.setAdapter(mMybmadapter);
		mBmview.setDivider(getResources().getDrawable(
				R.drawable.bm_line));
		mBmview.setCacheColorHint(0);
		mBmview.setSelector(getResources().getDrawable(R.drawable.bmonline_selecton_bg));
		// First load is for tab 1, matching mBottomtyple's initial value.
		checkTypleInfo("6000003217");
		mBmview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The footer row's position equals the list size, so this check keeps footer taps
				// and stale positions from reaching get().
				if(mBmlist != null && mBmlist.size() > position){
					// On tab 4, every item's code and name go to the next screen as parallel
					// arrays, along with the tapped position.
					if(mIsTyple){
						Intent	in= new Intent(BusinessMarketMainActivity.this,MarketTypleByBusinessActivity.class);
						in.putExtra("position", position);
						int size = mBmlist.size();
						LOGGER.i("从商城1级菜单跳往2级菜单时传入数据条数 ： " + size);
						String [] contentCodes = new String [size];
						String [] contNames = new String [size];
						for(int i=0;i<size;i++){
							ListInfoBean lb = mBmlist.get(i);
							contentCodes[i] = lb.getmContentCode();
							contNames[i] = lb.getmContName();
						}
						in.putExtra("contentcodes", contentCodes);
						in.putExtra("contentnames", contNames);
						startActivity(in);
					}else{
						String mContentCode = mBmlist.get(position).getmContentCode();
						String mSubCategory = mBmlist.get(position).getmSubCategory();
						// An item with a null subcategory does nothing when tapped.
						if(mSubCategory != null){
							mSubCategory = mSubCategory.trim();
							// A trimmed subcategory equal to the cm_contentcode string opens the
							// cartoon detail screen; any other value goes through setbusiness.
							if(getResources().getString(R.string.cm_contentcode).equals(mSubCategory)){
								startActivity(BusinessMarketMainActivity.this, MarketDetailsByCartoonActivity.class, mContentCode.trim());
							}else{
								setbusiness(mContentCode);
							}
						}
					}
				}
			}
		});
		mBmview.setOnScrollListener(new AbsListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState)
			{
				synchronized (this) {
					// True only when the last visible position is the last adapter row, footer
					// included, i.e. the list is scrolled to the bottom.
					if (view.getCount()== view.getLastVisiblePosition()+1)
					{
						// Example: mPageNo 1 and mAllCount 20 give 8 < 20, so with no request
						// pending page 2 is fetched. Tab 4 never pages.
						if(mPageNo*EVERY_COUNT<mAllCount&&!mIsReq&&!mIsTyple)
						{
							LOGGER.i("符合追加请求数据条件，此时：mPageNo = "+mPageNo+"mAllCount = "+mAllCount+
									"mIsReq = "+String.valueOf(mIsReq)+"mIsTyple = "+String.valueOf(mIsTyple));
							mBmdownpro.setVisibility(View.VISIBLE);
							// Tabs 1 and 3 page through getMCategoryListdata with their ids, and
							// tab 2 through getMListdata. Flags and the page number change before
							// the call so that a second scroll event cannot request the same page;
							// setFailPage rolls the page back.
							switch (mBottomtyple) {
							case 1:
								mIsReq=true;
								mIsadd=true;
								mPageNo=mPageNo+1;
								mMlc.getMCategoryListdata(BusinessMarketMainActivity.this,String.valueOf(mPageNo),BusinessMarketMainActivity.this,"6000003217");
								break;
							case 2:
								mIsReq=true;
								mIsadd=true;
								mPageNo=mPageNo+1;
								mMlc.getMListdata(BusinessMarketMainActivity.this,String.valueOf(mPageNo),BusinessMarketMainActivity.this,"createDateMDSP","createDateMDSP");
								break;
							case 3:
								mIsReq=true;
								mIsadd=true;
								mPageNo=mPageNo+1;
								mMlc.getMCategoryListdata(BusinessMarketMainActivity.this,String.valueOf(mPageNo),BusinessMarketMainActivity.this,"6000003216");
								break;
							default:
								break;
							}
						}
					}
				}
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount)
			{
			}
		});

	}

	/**
	 * Opens the settings screen at once if the resource for the code exists locally. Otherwise it
	 * needs a network: on WiFi, or when the mobile-network flag is 1, it opens the screen, and if
	 * not it asks through showdiolog. With no network it shows only a toast.
	 */
	public void setbusiness(String mContentCode) {
		if(CartoonResUtil.isExistByCode(mContentCode)){
			LOGGER.i("跳转商务设置页面，并且本地有此形象");
			startActivity(BusinessMarketMainActivity.this, BusinessSetPersonalImgActivity.class, mContentCode.trim());
		}else{
			if(NetworkUtil.isnetWorkAvilable(BusinessMarketMainActivity.this)){
				if(NetworkUtil.isWiFiActive(BusinessMarketMainActivity.this)){
					LOGGER.i("跳转商务设置页面，并且本地没有此形象，此时wi-fi网络直接下载");
					startActivity(BusinessMarketMainActivity.this, BusinessSetPersonalImgActivity.class, mContentCode.trim());
				}else{
					if(AppConfig.getInstance().getEnableMobileNet() == 1 || NetworkUtil.isWiFiActive(BusinessMarketMainActivity.this)){
						LOGGER.i("跳转商务设置页面，并且本地没有此形象，可在移动网络下载");
						startActivity(BusinessMarketMainActivity.this, BusinessSetPersonalImgActivity.class,mContentCode.trim());
					}else{
						showdiolog(mContentCode);
					}
				}
			}else{
				Toast.makeText(BusinessMarketMainActivity.this, getResources().getString(R.string.no_net), Toast.LENGTH_SHORT).show();
			}
		}
	}
	/**
	 * Sizes the bottom bar from the business scale factors, e.g. a width scale of 2.0 makes the
	 * bar 1080 px wide. It then marks tab 1 as selected. fun replaces the four tabs' layout
	 * params, so their final widths come from the screen width.
	 */
	public void showbottom() {
		LinearLayout bmdribottoml=(LinearLayout)findViewById(R.id.bmdribottoml);
		mBottomrecommend=(LinearLayout)findViewById(R.id.bm_bottom_typlel1);
		mBmbottomnew=(LinearLayout)findViewById(R.id.bm_bottom_typlel2);
		mBmbottomhot=(LinearLayout)findViewById(R.id.bm_bottom_typlel3);
		mBmbottomtyple=(LinearLayout)findViewById(R.id.bm_bottom_typlel4);
		mRecommendview=(ImageView)findViewById(R.id.bm_recommendview);
		mNewview=(ImageView)findViewById(R.id.bm_newview);
		mHotview=(ImageView)findViewById(R.id.bm_hotview);
		mTypleview=(ImageView)findViewById(R.id.bm_typleview);
		
		AppContext ac = AppContext.getInstance();
		float mScareWidth = ac.getBusinessScaleWidth();
		float mScareHeight = ac.getBusinessScaleHeight();
		
		// Base sizes are multiplied by the scale factors and truncated to whole pixels.
		bmdribottoml.getLayoutParams().width = (int)(540*mScareWidth);
		mBottomrecommend.getLayoutParams().height = (int)(80*mScareHeight);
		mBottomrecommend.getLayoutParams().width = (int)(135*mScareWidth);
		mBmbottomnew.getLayoutParams().height = (int)(80*mScareHeight);
		mBmbottomnew.getLayoutParams().width = (int)(135*mScareWidth);
		mBmbottomhot.getLayoutParams().height = (int)(80*mScareHeight);
		mBmbottomhot.getLayoutParams().width = (int)(135*mScareWidth);
		mBmbottomtyple.getLayoutParams().height = (int)(80*mScareHeight);
		mBmbottomtyple.getLayoutParams().width = (int)(135*mScareWidth);
		mRecommendview.getLayoutParams().height = (int)(36*mScareHeight);
		mRecommendview.getLayoutParams().width = (int)(36*mScareWidth);
		mNewview.getLayoutParams().height = (int)(36*mScareHeight);
		mNewview.getLayoutParams().width = (int)(36*mScareWidth);
		mHotview.getLayoutParams().height = (int)(36*mScareHeight);
		mHotview.getLayoutParams().width = (int)(36*mScareWidth);
		mTypleview.getLayoutParams().height =(int)(36*mScareHeight);
		mTypleview.getLayoutParams().width = (int)(36*mScareWidth);
		((android.widget.LinearLayout.LayoutParams)mRecommendview.getLayoutParams()).topMargin = (int)(8*mScareHeight);
		((android.widget.LinearLayout.LayoutParams)mNewview.getLayoutParams()).topMargin = (int)(8*mScareHeight);
		((android.widget.LinearLayout.LayoutParams)mHotview.getLayoutParams()).topMargin = (int)(8*mScareHeight);
		((android.widget.LinearLayout.LayoutParams)mTypleview.getLayoutParams()).topMargin =(int)(8*mScareHeight);

		// Initial highlight matches mBottomtyple = 1.
		mRecommendview.setBackgroundResource(R.drawable.bm_recommend_on);
		mNewview.setBackgroundResource(R.drawable.bm_new_up);
		mHotview.setBackgroundResource(R.drawable.bm_hot_up);
		mTypleview.setBackgroundResource(R.drawable.bm_choosetyple_up);
		mBmtitle.setText(getResources().getString(R.string.bmtabbtn1));
		mBottomrecommend.setBackgroundResource(R.drawable.bm_bottom_selector);
		fun();
	}

	/**
	 * Has the signature used by layout onClick attributes. Tapping the current tab does nothing. A
	 * new tab updates the flags, title, highlight and icons, clears the list so the old tab's
	 * items vanish, and then loads through checkTypleInfo.
	 */
	public void bottomclick(View view) {
		switch (view.getId()) {
		case R.id.bm_bottom_typlel1:
			if(1!= mBottomtyple){
				mIsTyple=false;
				mBottomtyple=1;
				mBmtitle.setText(getResources().getString(R.string.bmtabbtn1));
				mBottomrecommend.setBackgroundResource(R.drawable.bm_bottom_selector);
				mBmbottomnew.setBackgroundResource(0);
				mBmbottomhot.setBackgroundResource(0);
				mBmbottomtyple.setBackgroundResource(0);
				fun();
				mRecommendview.setBackgroundResource(R.drawable.bm_recommend_on);
				mNewview.setBackgroundResource(R.drawable.bm_new_up);
				mHotview.setBackgroundResource(R.drawable.bm_hot_up);
				mTypleview.setBackgroundResource(R.drawable.bm_choosetyple_up);
				// Cleared before loading, because checkTypleInfo may only start a network request
				// and would otherwise leave the previous tab's items on screen.
				mBmlist.clear();
				mMybmadapter.setList(mBmlist);
				mMybmadapter.notifyDataSetChanged();
				checkTypleInfo("6000003217");
			}
			break;
		case R.id.bm_bottom_typlel2:
			if(2!= mBottomtyple){
				mIsTyple=false;
				mBottomtyple=2;
				mBmtitle.setText(getResources().getString(R.string.bmtabbtn2));
				mBottomrecommend.setBackgroundResource(0);
				mBmbottomnew.setBackgroundResource(R.drawable.bm_bottom_selector);
				mBmbottomhot.setBackgroundResource(0);
				mBmbottomtyple.setBackgroundResource(0);
				fun();
				mRecommendview.setBackgroundResource(R.drawable.bm_recommend_up);
				mNewview.setBackgroundResource(R.drawable.bm_new_on);
				mHotview.setBackgroundResource(R.drawable.bm_hot_up);
				mTypleview.setBackgroundResource(R.drawable.bm_choosetyple_up);
				mBmlist.clear();
				mMybmadapter.setList(mBmlist);
				mMybmadapter.notifyDataSetChanged();
				checkTypleInfo("createDateMDSP");
			}
			break;
		case R.id.bm_bottom_typlel3:
			if(3!=mBottomtyple){
				mIsTyple=false;
				mBottomtyple=3;
				mBmtitle.setText(getResources().getString(R.string.bmtabbtn3));
				mBottomrecommend.setBackgroundResource(0);
				mBmbottomnew.setBackgroundResource(0);
				mBmbottomhot.setBackgroundResource(R.drawable.bm_bottom_selector);
				mBmbottomtyple.setBackgroundResource(0);
				fun();
				mRecommendview.setBackgroundResource(R.drawable.bm_recommend_up);
				mNewview.setBackgroundResource(R.drawable.bm_new_up);
				mHotview.setBackgroundResource(R.drawable.bm_hot_on);
				mTypleview.setBackgroundResource(R.drawable.bm_choosetyple_up);
				mBmlist.clear();
				mMybmadapter.setList(mBmlist);
				mMybmadapter.notifyDataSetChanged();
				checkTypleInfo("6000003216");
			}
			break;
		case R.id.bm_bottom_typlel4:
			if(4!=mBottomtyple){
				// mIsTyple is set before checkTypleInfo, so the cache branch takes the tab-4 path
				// and removes the footer.
				mIsTyple=true;
				mBottomtyple=4;
				mBmtitle.setText(getResources().getString(R.string.bmtabbtn4));
				mBottomrecommend.setBackgroundResource(0);
				mBmbottomnew.setBackgroundResource(0);
				mBmbottomhot.setBackgroundResource(0);
				mBmbottomtyple.setBackgroundResource(R.drawable.bm_bottom_selector);
				fun();
				mRecommendview.setBackgroundResource(R.drawable.bm_recommend_up);
				mNewview.setBackgroundResource(R.drawable.bm_new_up);
				mHotview.setBackgroundResource(R.drawable.bm_hot_up);
				mTypleview.setBackgroundResource(R.drawable.bm_choosetyple_on);
				mBmlist.clear();
				mMybmadapter.setList(mBmlist);
				mMybmadapter.notifyDataSetChanged();
				checkTypleInfo("6000003218");
			}
			break;

		default:
			break;
		}
	}
	/**
	 * Gives each tab a quarter of the screen width, e.g. 1080 px gives 270, with MATCH_PARENT
	 * height, replacing any earlier params.
	 */
	private void fun() {
		int width=AppContext.getInstance().getScreenWidth() / 4;
		mBottomrecommend.setLayoutParams(new LinearLayout.LayoutParams(width,android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		mBmbottomnew.setLayoutParams(new LinearLayout.LayoutParams(width,android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		mBmbottomhot.setLayoutParams(new LinearLayout.LayoutParams(width,android.view.ViewGroup.LayoutParams.MATCH_PARENT));
		mBmbottomtyple.setLayoutParams(new LinearLayout.LayoutParams(width,android.view.ViewGroup.LayoutParams.MATCH_PARENT));

	}
	/**
	 * Panel-style dialog with a custom layout; tapping outside it, Cancel or the back key only
	 * dismisses it.
	 */
	@SuppressWarnings("deprecation")
	public void showdiolog(final String mContentCode){

		final Dialog dialog = new Dialog(BusinessMarketMainActivity.this,android.R.style.Theme_Panel);
		dialog.show();
		dialog.setCanceledOnTouchOutside(true);
		Window window = dialog.getWindow();
		window.setContentView(R.layout.businessdialog);
		
		Button ivOk = (Button) window.findViewById(R.id.mydialog_ok);
		Button ivCancel = (Button) window.findViewById(R.id.mydialog_cancel);
		TextView tv=(TextView) window.findViewById(R.id.mydialog_message);
		tv.setText(getString(R.string.network_msg));

		ivOk.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// OK stores the mobile-network flag globally, so later setbusiness calls skip this
				// dialog.
				AppConfig.getInstance().setEnableMobileNet(1);
				if(mContentCode != null){
					startActivity(BusinessMarketMainActivity.this, BusinessSetPersonalImgActivity.class,mContentCode.trim());
				}
			}
		});
		ivCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface cancelledDialog) {
				dialog.dismiss();
			}
		});
	}
	/**
	 * Must run before showbottom and anything that uses mBmview, mBmtitle or mBmdownpro.
	 */
	public void setscreen() {
		mBmview = (ListView)findViewById(R.id.bmmain_listview);
		mBmtitle=(TextView)findViewById(R.id.bmmain_title);
		mBmdownpro=(ProgressBar)findViewById(R.id.bmmain_down_pro);
	}
	/**
	 * Handles a page for the current tab. A null list changes only mAllCount; the list, the flags
	 * and the UI are left as they are.
	 */
	public void dobackdata(List<ListInfoBean>list, int allcount) {
		mAllCount = allcount;
		if(list!=null){
			// Last page reached, e.g. page 3 with mAllCount 20 gives 24 >= 20, so message 2
			// removes the footer.
			if(!mIsTyple&&mPageNo*EVERY_COUNT >= mAllCount){
				mHander.sendEmptyMessage(2);
			}
			// The page is saved to the cache before it is merged.
			updatecategorydata(list);
			if(mIsadd){
				// Keeps only the items before this page so a page is not appended twice; for page
				// 3 the first 16 are kept.
				if(mBmlist.size()>(mPageNo-1)*EVERY_COUNT){
					mBmlist=mBmlist.subList(0, (mPageNo-1)*EVERY_COUNT);
				}
				for(int i=0;i<list.size();i++){
					mBmlist.add(list.get(i));
				}
				mHander.sendEmptyMessage(0);
			}else{
				// A page-1 result replaces the list.
				mBmlist=list;
				mHander.sendEmptyMessage(0);
			}
			// Request finished; the next scroll load may start.
			mIsReq = false;
		} 
	}
	/**
	 * Created during activity construction, so messages are handled on the main thread. what 0
	 * means data is ready, 1 is a failure with its code in arg1, and 2 means there are no more
	 * pages.
	 */
	private Handler mHander = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if(msg.what == 0){
				LOGGER.i("处理UI线程 ： 服务器数据正常返回");
				// Tab 4 never pages, so its footer is dropped once data arrives.
				if(mIsTyple){
					mBmview.removeFooterView(mLoadMoreView);
				}
				mBmdownpro.setVisibility(View.INVISIBLE);
				mMybmadapter.setList(mBmlist);
				mMybmadapter.notifyDataSetChanged();
			}else if(1 == msg.what){
				mBmdownpro.setVisibility(View.INVISIBLE);
				mBmview.removeFooterView(mLoadMoreView);
				switch (msg.arg1) {
				// Codes -4 and 10 map to toasts; other failure codes only hide the spinner and
				// footer.
				case -4:
					Toast.makeText( BusinessMarketMainActivity.this,R.string.IO_Exception, Toast.LENGTH_SHORT).show();
					break;
				case 10:
					Toast.makeText( BusinessMarketMainActivity.this,R.string.net_not_open, Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}else if(2 == msg.what){
				mIsReq=false;
				mBmview.removeFooterView(mLoadMoreView);
			}
		};
	};
	/**
	 * Responses are matched by content id against the current tab, so a late reply for a tab the
	 * user has left is ignored.
	 */
	@Override
	public void getBmlistData(List<ListInfoBean> list,String content,int allcount) {
		switch (mBottomtyple) {
		case 1:
			if("6000003217".equals(content)){
				dobackdata(list, allcount);
			}
			break;
		case 2:
			if("createDateMDSP".equals(content)){
				dobackdata(list, allcount);
			}
			break;
		case 3:
			if("6000003216".equals(content)){
				dobackdata(list, allcount);
			}
			break;
		case 4:
			if("6000003218".equals(content)){
				dobackdata(list, allcount);
			}
			break;

		default:
			break;
		}
	}
	/**
	 * The detail and plain-list callbacks are not used by this screen.
	 */
	@Override
	public void getmListData(List<MarketBean> list, int allcount) {}
	@Override
	public void getDateilData(DetailInfoBean db) {}

	/**
	 * Failures are filtered by content id in the same way as data.
	 */
	@Override
	public void getFailureInfo(String content, int failureCode) {
		switch (mBottomtyple) {
		case 1:
			if("6000003217".equals(content)){
				setFailPage(failureCode);
			}
			break;
		case 2:
			if("createDateMDSP".equals(content)){
				setFailPage(failureCode);
			}
			break;
		case 3:
			if("6000003216".equals(content)){
				setFailPage(failureCode);
			}
			break;
		case 4:
			if("6000003218".equals(content)){
				setFailPage(failureCode);
			}
			break;

		default:
			break;
		}
	}
	/**
	 * Undoes the page increment for an append so that the next scroll retries that page, e.g. a
	 * failed page 3 returns mPageNo to 2.
	 */
	private void setFailPage(int failureCode) {
		if(mIsadd){
			mPageNo--;
		}
		mIsReq=false;
		Message msg = Message.obtain();
		msg.what = 1;
		msg.arg1 = failureCode;
		mHander.sendMessage(msg);
	}

	public void trueleft(View view) {
		finish();
	}

	@Override
	protected void onDestroy() {
		// Releases bitmaps, closes the database and leaves the stack before the superclass
		// teardown.
		BitmapManager.INSTANCE.release();
		mBmo.closeDB();
		StackManager.getInstance().popActivity(BusinessMarketMainActivity.this);
		super.onDestroy();
	}
	/**
	 * Any exception from the cache reads is printed and the list is left as it was.
	 */
	public void checkTypleInfo(final String categoryId){
		try {
			CategoryInfoBean cb = mBmo.getCategoryInfo(categoryId);
			if(cb == null){
				LOGGER.i(categoryId+"数据库没有该分类信息，是第一次进入");
				mInDB = false;
				fristcome(categoryId);
			}else{
				LOGGER.i(categoryId+"数据库有该分类信息，不是第一次进入");
				mInDB = true;
				// Age is now minus the timestamp stored when the category was last saved in
				// updatecategorydata.
				long mtime = System.currentTimeMillis();
				LOGGER.i(categoryId+"计算老化时间"+(mtime - cb.getmTimeout()));
				mAllCount = cb.getmTotalCount();
				// cached category data expires after three minutes
				if(mtime - cb.getmTimeout() > 180000L){
					// Stale row: page 1 is requested again while the cached items stay on screen,
					// and mAllCount holds the cached total until the reply arrives.
					fristcome(categoryId);
					LOGGER.i(categoryId+"已老化 ，总数目 mAllCount="+mAllCount);
					if(mIsTyple){
						mBmlist = mBmo.getAllCategoryData(categoryId,true);
					}else{
						mBmlist = mBmo.getAllCategoryData(categoryId,false);
					}
					mMybmadapter.setList(mBmlist);
					mMybmadapter.notifyDataSetChanged();
				}else{
					LOGGER.i(categoryId+"未老化 ，总数目 mAllCount="+mAllCount);
					// Fresh row: all cached items for the category are shown.
					mBmlist = mBmo.getAllCategoryData(categoryId,true);
					mBmdownpro.setVisibility(View.INVISIBLE);
					mMybmadapter.setList(mBmlist);
					mMybmadapter.notifyDataSetChanged();
					if(mIsTyple){
						mIsReq = false;
						mBmview.removeFooterView(mLoadMoreView);
					}else{
						LOGGER.i(categoryId+"数据库现在素材数目:" + mBmlist.size());
						// Rounds up, e.g. 20 items gives 2, plus 1 for the remainder, so 3.
						mPageNo=mBmlist.size()/EVERY_COUNT;
						if(mBmlist.size() % EVERY_COUNT != 0){
							mPageNo++;
						}
						// More items exist on the server, so paging is enabled. The page is
						// recomputed rounding down: with 20 cached items mPageNo becomes 2, the
						// next scroll asks for page 3, and dobackdata keeps the first 16 before
						// appending.
						if(mAllCount - mBmlist.size() > 0){
							mIsReq = false;
							mIsFristSuccess = true;
							mPageNo=mBmlist.size()/EVERY_COUNT;
							// The adapter is set again after the footer is added, because older
							// Android versions show a footer only if it was added before
							// setAdapter.
							if(mBmview.getFooterViewsCount() == 0){
								mBmview.addFooterView(mLoadMoreView);
								mMybmadapter = new BbMListAdapter(BusinessMarketMainActivity.this,mBmlist);
								mBmview.setAdapter(mMybmadapter);
							}
						}else if (mBmlist.size() == mAllCount){
							mIsReq = false;
							mBmview.removeFooterView(mLoadMoreView);
						}
						LOGGER.i(categoryId+"当前页面页数 :" + mPageNo);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}	
	}
	/**
	 * The parameter shadows the field and holds the incoming page. A page-1 save inserts or
	 * replaces the category row and its items, using mInDB; later pages are appended only while
	 * earlier saves succeeded.
	 */
	public void updatecategorydata(List<ListInfoBean> mBmlist) {
		String typeId="";
		switch (mBottomtyple) {
		case 1:
			typeId="6000003217";
			break;
		case 2:
			typeId="createDateMDSP";
			break;
		case 3:
			typeId="6000003216";
			break;
		case 4:
			typeId="6000003218";
			break;
		default:
			break;
		}
		// An unknown tab value skips saving.
		if(!"".equals(typeId)){
			CategoryInfoBean cb = new CategoryInfoBean();
			// Save time becomes the reference for the three-minute expiry in checkTypleInfo.
			cb.setmTimeout(System.currentTimeMillis());
			cb.setmTotalCount(mAllCount);
			cb.setmCategoryId(typeId);
			if(1 == mPageNo){
				mIsFristSuccess = false;
				mIsFristSuccess = mBmo.addCategoryAndFodders(cb, typeId,mBmlist,mInDB);
				LOGGER.i(typeId+"第一页数据 插入或者老化后更新： "+mIsFristSuccess);
			}else if(mIsFristSuccess){
				mIsFristSuccess = mBmo.addFodders(typeId,mBmlist);
				LOGGER.i(typeId+"追加数据更新："+mIsFristSuccess);
			}
		}
	}
	/**
	 * Resets to a pending, non-append page-1 request and shows the spinner before dispatching by
	 * id.
	 */
	public void fristcome(String categoryId){
		// The footer is added only once; the adapter is set again after it for the reason given in
		// checkTypleInfo.
		if(mBmview.getFooterViewsCount()==0){
			mBmview.addFooterView(mLoadMoreView);
			mMybmadapter = new BbMListAdapter(BusinessMarketMainActivity.this,mBmlist);
			mBmview.setAdapter(mMybmadapter);
		}
		mPageNo=1;
		mIsadd=false;
		mIsReq=true;
		mBmdownpro.setVisibility(View.VISIBLE);
		if(categoryId.equals("6000003217")){
			mMlc.getMCategoryListdata(BusinessMarketMainActivity.this,String.valueOf(mPageNo),BusinessMarketMainActivity.this,"6000003217");
		}else if(categoryId.equals("createDateMDSP")){
			mMlc.getMListdata(BusinessMarketMainActivity.this,String.valueOf(mPageNo),BusinessMarketMainActivity.this,"createDateMDSP","createDateMDSP");
		}else if(categoryId.equals("6000003216")){
			mMlc.getMCategoryListdata(BusinessMarketMainActivity.this,String.valueOf(mPageNo),BusinessMarketMainActivity.this,"6000003216");
		}else if(categoryId.equals("6000003218")){
			// Tab 4's id is fetched through getMTypeListdata with no page number.
			mMlc.getMTypeListdata(BusinessMarketMainActivity.this,"6000003218");
		}
	}
}
