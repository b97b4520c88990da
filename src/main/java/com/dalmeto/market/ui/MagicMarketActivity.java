/*
 * Presents a market of magic effects as a horizontal title strip above a swipeable pager, with one
 * page per category plus a fixed first page. onCreate takes the target MagicInfo from the intent,
 * then a background thread reads the cached category list through BusinessMarketOperation. With no
 * cache it asks MarketLogic, whose MagicCallback answers persist the list and post GETDATA_SUCCEED
 * or GETDATA_FAIL; a cache older than 300000 ms is shown at once and then fetched again. mHandler
 * applies each list to both the title adapter and the page adapter on the thread that created the
 * activity. Each page is an ArrayListFragment that parses a market.xml from the assets or from a
 * downloaded package folder, offers a download when that folder is absent, and reports download
 * and unzip progress in a status bar notification.
 */
package com.dalmeto.market.ui;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.logic.DownloadLogic;
import com.dalmeto.logic.FriendShapeLogic;
import com.dalmeto.logic.SyncContactAndFriendLogic;
import com.dalmeto.magic.model.MagicInfo;
import com.dalmeto.magic.ui.MagicShowActivity;
import com.dalmeto.market.db.BusinessMarketOperation;
import com.dalmeto.market.logic.MagicCallback;
import com.dalmeto.market.logic.MarketLogic;
import com.dalmeto.market.model.CategoryInfoBean;
import com.dalmeto.market.model.ListInfoBean;
import com.dalmeto.market.util.MarketParserXmlUtil;
import com.dalmeto.mode.adapter.MagicContentAdapter;
import com.dalmeto.mode.adapter.MagictitleAdapter;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.CartoonResUtil;
import com.dalmeto.util.NetworkUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * MarketLogic calls back through getMagicData and getFailureInfo after requestlogic passes this
 * activity in; both hand their result to mHandler, so the adapters are only changed inside
 * handleMessage.
 */
public class MagicMarketActivity extends FragmentActivity implements MagicCallback{

	/**
	 * 日志打印类
	 */
	static final DalmeToLogger LOGGER = DalmeToLoggerFactory
			.getDalmeToLogger(MagicMarketActivity.class);
	
	private MyPageAdapter mAdapter;
	private ViewPager mPager;
	private LinearLayout mMagictitlel;
	private GridView mGridTitle;
	private MagictitleAdapter mTitleAdapter;
	/**
	 * Starts as an empty synchronized list but is replaced whole by getMagicData and by the
	 * DATA_ISOLD and DATA_ISNOTOLD branches, so code must not keep a reference to an older
	 * instance.
	 */
	private List<ListInfoBean> mMagicTitlelist;
	private BusinessMarketOperation mBmo;
	/**
	 * Static so the static nested ArrayListFragment can reach it; the pages write a code into it
	 * and pass it to MagicShowActivity, so every page shares and changes the same object.
	 */
	static MagicInfo mInfo;
    /**
     * Only filled when the intent carries no "magic" extra.
     */
    private Friend mFriend;
    
    
    /**
     * 数据是否存在数据库中的标志
     */
    private Boolean mInDB = false;
    
    /**
     * 本地资源中的魔法说明文件
     */
    public static final String XML_PATH = "magic/market.xml";
    /**
     * 从网络获取数据导入本地缓存成功
     */
    private static final int GETDATA_SUCCEED = 10000;
    /**
     * 从网络获取数据导入hadnler失败，网络异常
     */
    private static final int GETDATA_FAIL = 10001;

    /**
     * 本地数据库导入handler成功数据（已老化）
     */
    private static final int DATA_ISOLD = 20000;
    /**
     * 本地数据库导入handler成功数据（未老化）
     */
    private static final int DATA_ISNOTOLD = 20001;
    /**
     * 魔法存储路径
     */
    public static final String MAGIC_PATH = SystemStorage.getMagicPath();
    
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.magicmarketlayout);
    	Intent in = getIntent();
    	// The presence of the "magic" extra picks the source: without it the extras are a friend
    	// bundle turned into a Friend and its MagicInfo, with it the MagicInfo arrives serialized
    	// under "mFriend".
    	String isfrind = in.getStringExtra("magic");
    	if (isfrind == null) {
            mFriend = SyncContactAndFriendLogic.bundleToFriend(in.getExtras());
            mInfo = FriendShapeLogic.getMagicInfo(mFriend);
		}else {
			mInfo = (MagicInfo) in.getSerializableExtra("mFriend");
		}
    	mMagicTitlelist  = Collections.synchronizedList(new ArrayList<ListInfoBean>());
    	mBmo = new BusinessMarketOperation(this);
    	// initwidget creates mTitleAdapter and mAdapter, which mHandler uses, so it must run
    	// before uilogic starts loading data.
    	initwidget();
    	uilogic();
    }

    

    @Override
    protected void onResume() {
    	super.onResume();
    }
    
    @Override
    protected void onDestroy() {
    	// mBmo is only created in onCreate, so the check covers an activity destroyed before that
    	// point.
    	if (mBmo != null) {
    		mBmo.closeDB();
		}
    	super.onDestroy();
    }
    
    /**
     * Scale factors from AppContext; every size set below is a design value multiplied by them,
     * for example 676 * 1.5 gives a height of 1014 pixels. mHandler reads mScareWidth again when
     * it widens the title strip.
     */
    float mScareWidth ;
    float mScareHeight ;
    public void initwidget(){
    	LOGGER.d("开始初始化控件...");
    	AppContext ac = AppContext.getInstance();
    	mScareWidth = ac.getCartoonScaleWidth();
    	mScareHeight = ac.getCartoonScaleHeight();
    	LOGGER.i("得到屏幕像素比宽 ：  " + mScareWidth + "高 ： " + mScareHeight );
    	
    	mPager = (ViewPager) findViewById(R.id.magic_pager);
    	
    	RelativeLayout magicall_l = (RelativeLayout) findViewById(R.id.magicall_l);
    	LinearLayout magictitle_l = (LinearLayout) findViewById(R.id.magictitle_l);
    	mGridTitle = (GridView) findViewById(R.id.magic_title);
    	HorizontalScrollView magic_title_hsv = (HorizontalScrollView) findViewById(R.id.magic_title_hsv);
    	mMagictitlel = (LinearLayout) findViewById(R.id.magic_title_fl);
    	// The title container starts at 360 design units wide; mHandler widens it once three or
    	// more categories arrive.
    	mMagictitlel.getLayoutParams().height = (int) (676 *mScareHeight);
    	mMagictitlel.getLayoutParams().width = (int) (360 *mScareWidth);
    	magicall_l.getLayoutParams().height = (int) (586 * mScareHeight);
    	magicall_l.getLayoutParams().width = (int) (478 * mScareWidth);
    	magic_title_hsv.getLayoutParams().height = (int) (676 * mScareHeight);
    	magic_title_hsv.getLayoutParams().width = (int) (380 * mScareWidth);
    	mGridTitle.getLayoutParams().height = (int) (676 * mScareHeight);
    	mGridTitle.getLayoutParams().width = (int)(476 * mScareWidth);
    	mGridTitle.setColumnWidth((int)(84 * mScareWidth));
    	magictitle_l.getLayoutParams().height = (int) (72 * mScareHeight);
    	
    	mTitleAdapter = new MagictitleAdapter(this);
    	mGridTitle.setAdapter(mTitleAdapter);
    	// A tapped title highlights itself and moves the pager to the same position;
    	// setCurrentItem then fires onPageSelected, which repeats the highlight, so both views end
    	// on the same index.
    	mGridTitle.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				mTitleAdapter.setselect(position);
				mTitleAdapter.notifyDataSetChanged();
				mGridTitle.setSelection(position);
				mPager.setCurrentItem(position);
			}
    		
		});
    	mAdapter = new MyPageAdapter(getSupportFragmentManager());  
        mPager.setAdapter(mAdapter);    
        // Swiping the pager mirrors the chosen page back into the title grid, keeping the two in
        // step in both directions.
        mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			
			@Override
			public void onPageSelected(int position) {
				mTitleAdapter.setselect(position);
				mTitleAdapter.notifyDataSetChanged();
				mGridTitle.setSelection(position);
			}
			
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				
			}
			
			@Override
			public void onPageScrollStateChanged(int state) {
				
			}
		});
    }
    
    
    /**
     * Has the one-View signature Android uses for an android:onClick handler declared in a layout.
     */
    public void doback(View view){
    	finish();
    }
    
    /**
     * 启动界面逻辑
     */
    public void uilogic() {
    	LOGGER.d("进入页面逻辑处理...");
    	// The database read runs off the main thread after a 200 ms pause; an interrupt during the
    	// pause is only printed and the read still goes ahead.
    	new Thread(new Runnable() {			
			@Override
			public void run() {
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				databaselogic();
			}
		}).start();
	}
    /**
     * 数据库逻辑
     */
    public void databaselogic() {
    	LOGGER.d("进入数据库缓存逻辑...");
    	try {
			// A null category means nothing is cached yet, so the list is requested from the
			// network; otherwise the stored timestamp written by updatecategorydata decides
			// freshness.
			CategoryInfoBean cb = mBmo.getCategoryInfo("6000003219");
			if (cb == null) {
				LOGGER.i("数据库没有魔法分类信息，是第一次进入");
				mInDB = false;
				requestlogic();
			}else {
				LOGGER.i("数据库有魔法分类信息，不是第一次进入");
				mInDB = true;
				//首先获取当前时间
				long mtime = System.currentTimeMillis();
				// Example: a timestamp stored at T read at T+100000 logs 200000 ms left and takes
				// the DATA_ISNOTOLD branch; read at T+400000 the age exceeds 300000 and DATA_ISOLD
				// is sent, which shows the cache and then requests a refresh.
				LOGGER.i("计算老化时间，还剩下：" + (300000L - (mtime-cb.getmTimeout())) + "ms");
				//然后判断老化时间
				if (mtime - cb.getmTimeout() > 300000L) {
					// Both branches read the same cached rows; only the message code differs, and
					// that code alone decides whether mHandler refetches. Any exception here is
					// printed and nothing is shown.
					mMagicTitlelist = mBmo.getAllCategoryData("6000003219",true);
					Message oldmsg = Message.obtain();
					oldmsg.what = DATA_ISOLD;
					oldmsg.obj = mMagicTitlelist;
					mHandler.sendMessage(oldmsg);
				}else{
					mMagicTitlelist = mBmo.getAllCategoryData("6000003219", true);
					Message notoldmsg = Message.obtain();
					notoldmsg.what = DATA_ISNOTOLD;
					notoldmsg.obj = mMagicTitlelist;
					mHandler.sendMessage(notoldmsg);
				}
			}			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
    /**
     * 更新魔法分类信息 数据库
     * @param mBmlist 魔法分类列表数据
     */
    public void updatecategorydata(List<ListInfoBean> mBmlist){
    	
    	// The current time is stored as the timestamp that databaselogic later measures age
    	// against, and the list size as the total count. mInDB, set by databaselogic, tells the
    	// storage call whether a row already existed; a failed write is not reported beyond the
    	// missing log line.
    	CategoryInfoBean cb = new CategoryInfoBean();
    	//分类老化时间
	    cb.setmTimeout(System.currentTimeMillis());
	    cb.setmTotalCount(mBmlist.size());
	    cb.setmCategoryId("6000003219");
	    //添加数据库
	    if (mBmo.addCategoryAndFodders(cb, "6000003219", mBmlist,mInDB)) {
	    	LOGGER.i("魔法分类信息更新成功 " );
		}

    }
    /**
     * 请求函数
     */
    private Boolean mIsReq = false;
    public void requestlogic(){
    	LOGGER.d("进入请求逻辑...");
    	// mIsReq must be false for a request to go out; DATA_ISNOTOLD resets it to false.
    	if (!mIsReq) {
    		MarketLogic ml = MarketLogic.getInstance(this);
        	ml.getMagicListdata(this);
		}
    }
    /**
     * Created as a field, so it belongs to the thread that built the activity and all UI work from
     * the callbacks and the database thread happens here.
     */
    Handler mHandler = new Handler() {
    	public void handleMessage(android.os.Message msg) {
    		super.handleMessage(msg);
    		switch (msg.what) {
			case GETDATA_SUCCEED:
				// GETDATA_SUCCEED carries no object; it uses the field that getMagicData set just
				// before posting.
				mTitleAdapter.setList(mMagicTitlelist);
				mTitleAdapter.notifyDataSetChanged();
				mAdapter.setList(mMagicTitlelist);
				mAdapter.notifyDataSetChanged();
				//设置水平滚动条
	        	if(mMagicTitlelist.size() >= 3){
	        		// The strip grows by 90 design units per category plus one slot for the first
	        		// page: 5 categories at scale 1.0 give (5 + 1) * 90 = 540 pixels. Below three
	        		// categories the 360-unit width from initwidget stays.
	        		mMagictitlel.getLayoutParams().width = (int) ((mMagicTitlelist.size() + 1)*90 * mScareWidth);
	        	}
				break;
				
			case GETDATA_FAIL:
				// arg1 is the errorcode from getFailureInfo; codes other than the two handled give
				// no feedback.
				switch (msg.arg1) {
				// IO异常
				case -4 :
					Toast.makeText(MagicMarketActivity.this, R.string.IO_Exception, Toast.LENGTH_SHORT).show();
					break;
					// 网络未开启
					case 10:
						Toast.makeText(MagicMarketActivity.this, R.string.net_not_open, Toast.LENGTH_SHORT).show();
						break;
				default:
					break;
				}
				break;
				
			case DATA_ISOLD:
				mMagicTitlelist = (List<ListInfoBean>) msg.obj;
				LOGGER.i("魔法分类信息已老化  mMagicTitlelist的数量 " + mMagicTitlelist.size() );
				mTitleAdapter.setList(mMagicTitlelist);
				mTitleAdapter.notifyDataSetChanged();
				mAdapter.setList(mMagicTitlelist);
				mAdapter.notifyDataSetChanged();
				//设置水平滚动条
	        	if(mMagicTitlelist.size() >= 3){
	        		mMagictitlel.getLayoutParams().width = (int) ((mMagicTitlelist.size() + 1)*90 * mScareWidth);
	        	}
				// Stale cache: the cached list is already on screen, and a fresh network request
				// follows, which ends in GETDATA_SUCCEED and rewrites the cache.
				requestlogic();
				break;
				
			case DATA_ISNOTOLD:
				mMagicTitlelist = (List<ListInfoBean>) msg.obj;
				LOGGER.i("魔法分类信息未老化   mMagicTitlelist的数量 " + mMagicTitlelist.size() );
				mTitleAdapter.setList(mMagicTitlelist);
				mTitleAdapter.notifyDataSetChanged();
				mAdapter.setList(mMagicTitlelist);
				mAdapter.notifyDataSetChanged();
				//设置水平滚动条
	        	if(mMagicTitlelist.size() >= 3){
	        		mMagictitlel.getLayoutParams().width = (int) ((mMagicTitlelist.size() + 1)*90 * mScareWidth);
	        	}
	        	//变更请求标志位，允许请求数据
	        	mIsReq = false;
				break;
				
				default:
					break;
			}
    	};
    };
	@Override
	public void getMagicData(List<ListInfoBean> list) {
		// list must not be null, since its size is read first. The list is written to the database
		// on the calling thread before the UI message is posted.
		LOGGER.d("得到返回数据 list " + list.size() );
		mMagicTitlelist = list;
		
		updatecategorydata(mMagicTitlelist);
		
		mHandler.sendEmptyMessage(GETDATA_SUCCEED);
		
	}

	@Override
	public void getFailureInfo(int errorcode) {
		// The error code travels in arg1 so the GETDATA_FAIL branch can choose the toast.
		Message msg = Message.obtain();
		msg.what = GETDATA_FAIL;
		msg.arg1 = errorcode;
		mHandler.sendMessage(msg);
	}
	
	/**
	 * Holds its own list, filled element by element in setList, so later replacing or clearing the
	 * activity's list does not change the page count until setList is called again.
	 */
	public static class MyPageAdapter extends FragmentPagerAdapter {  
        private List<ListInfoBean> mMagicTitlelist = new ArrayList<ListInfoBean>() ;  
  
        public MyPageAdapter(FragmentManager fm) {  
            super(fm);  
        }  
        public void setList(List<ListInfoBean> mMagicTitlelist) {  
        	this.mMagicTitlelist.clear();
        	int size = mMagicTitlelist.size();
        	for (int i = 0; i < size; i++) {
        		this.mMagicTitlelist.add(mMagicTitlelist.get(i));
			}
        	LOGGER.d("得到数据mMagicTitlelist ： " + this.mMagicTitlelist.size());
    	}   
          
        public int getCount() {  
        	// One extra page in front of the categories: 3 categories give 4 pages.
        	return mMagicTitlelist.size() + 1;
        }  
  
        public Fragment getItem(int position) {  
            // Page 0 always gets code "-1" and reads the bundled assets; page i above 0 uses the
            // content code of category i - 1, so page 2 shows category index 1.
            // FragmentPagerAdapter keeps fragments it has already created, so getItem runs only
            // for positions not yet built.
            return position > 0 ? ArrayListFragment  
                    .newInstance(position,mMagicTitlelist.get(position - 1).getmContentCode())  
                    : ArrayListFragment.newInstance(position,"-1");  
        }  
    }  
  
    public static class ArrayListFragment extends Fragment {  
        /**
         * Static, so one NotificationManager is shared by all pages; it is fetched lazily in
         * mDownLoadhandler.
         */
        static NotificationManager mNotificationManager;      // 获得NotificationManager引用
    	Notification mNotification;
        /**
         * Set from the current time in milliseconds cast to int in onCreateView, giving each
         * page's notification its own id.
         */
        public int mNotifyid = 0;
    	/** 
         * 页面序号
         */
        private int mNum;  
        String mCode;
        private GridView mGridContent;
        private MagicContentAdapter mMagicAdapter;
        List<MagicInfo> mMagicList ;
  
        /** 
         * Create a new instance of ArrayListFragment, providing "num" and "code" as 
         * arguments. 
         */  
        static ArrayListFragment newInstance(int num,String mCode) {  
        	// Page number and code go into the arguments bundle so Fragment recreation restores
        	// them in onCreate.
        	ArrayListFragment f = new ArrayListFragment();  
  
            // Supply num input as an argument.  
            Bundle args = new Bundle();  
            args.putInt("num", num);
            args.putString("code", mCode);
            f.setArguments(args);  
  
            return f;  
        }  
  
        /** 
         * When creating, retrieve this instance's number from its arguments. 
         */  
        @Override  
        public void onCreate(Bundle savedInstanceState) {  
            super.onCreate(savedInstanceState);  
            // Without arguments the page falls back to number 1 and code "-1", a combination for
            // which getpagedata loads nothing.
            mNum = getArguments() != null ? getArguments().getInt("num") : 1;
            mCode = getArguments() != null ? getArguments().getString("code") : "-1";
            mMagicList = Collections.synchronizedList(new ArrayList<MagicInfo>());
        }  
        
        /**
         * True while a download started from this page is running; it blocks a second download tap
         * with a toast and is cleared by the 20021, 20019 and failed 80003 messages.
         */
        Boolean mIsReq = false;
        @Override
        public void onResume() {
        	super.onResume();
        	// Reloading on every resume picks up a package that was downloaded or removed while
        	// the page was away; onCreateView also loads once when the view is built.
        	getpagedata();
        }
        
        /** 
         * 创建魔法内容网格视图
         */  
        @Override  
        public View onCreateView(LayoutInflater inflater, ViewGroup container,  
                Bundle savedInstanceState) {   
        	// prepare the notification
            mNotification = new Notification(R.drawable.icon, getResources().getString(R.string.downing), System.currentTimeMillis());
            // The notification is prepared here, before any download, because the 20022 branch
            // uses mNotification without checking for null.
            mNotifyid = (int) System.currentTimeMillis();
        	View v = inflater.inflate(R.layout.magicmarket_fragment, container, false);
        	mGridContent = (GridView) v.findViewById(R.id.magic_content);
        	AppContext ac = AppContext.getInstance();
        	float mScareWidth = ac.getCartoonScaleWidth();
        	float mScareHeight = ac.getCartoonScaleHeight();
        	mGridContent.getLayoutParams().height = (int) (455 *mScareHeight);
        	mGridContent.getLayoutParams().width = (int) (458 *mScareWidth);
        	mGridContent.setColumnWidth((int)(140 *mScareWidth));
        	mMagicAdapter = new MagicContentAdapter(getActivity());
        	mGridContent.setAdapter(mMagicAdapter);
        	getpagedata();
        	mGridContent.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> parent, View view,
    					final int position, long id) {
    				// The item's action type selects the behaviour: "down" is the placeholder from
    				// getpagedata and leads to the download path, "defult" puts the item code into
    				// the shared mInfo, and any other value stores the fixed code "99999" with the
    				// item code as online code and this page's content code. Nothing opens when
    				// mInfo is null.
    				String action = mMagicList.get(position).getActionType();
		        	if("down".equals(action)){
		        		//需要下载网络资源
		        		if (mCode != null && !mIsReq ) {
							// If the package folder already exists the tap only reloads the page;
							// otherwise the user is asked before downloading. A null code or a
							// running request gives the "already requested" toast.
							if(CartoonResUtil.isExist(MAGIC_PATH + mCode)){
								//文件存在
								getpagedata();
							}else {
								showDialogIsToDownload();
		        		}
						}else {
							AppContext.getInstance().showToast(getString(R.string.m_hasreq));
						}
		        	}else if ("defult".equals(action)) {
		        		//正常的使用网络资源的魔法
						if (mInfo != null) {		        			
							mInfo.setCode(mMagicList.get(position).getCode());
		        			Intent in = new Intent(getActivity(),MagicShowActivity.class);
		        			in.putExtra("info", mInfo);
		        			startActivity(in);
		        		}
					}else {
						//选择的是本地网络配置
						if (mInfo != null) {		        			
							mInfo.setCode("99999");
							mInfo.setOnLineCode(mMagicList.get(position).getCode());
							mInfo.setmContentCode(mCode);
		        			Intent in = new Intent(getActivity(),MagicShowActivity.class);
		        			in.putExtra("info", mInfo);
		        			startActivity(in);
		        		}
					}
    			}
        		
        	});
            return v;  
        }
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
      	  super.onActivityCreated(savedInstanceState);
      	  
        }
		/**
		 * Receives status codes from DownloadLogic.downloadMagicPackage. The progress branches
		 * create the manager, notification and RemoteViews on first use and put arg1 as a
		 * percentage on the bar and title.
		 */
		Handler mDownLoadhandler = new Handler() {
			public void handleMessage(android.os.Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				// 下载进度
				case 20020:
					String tips = getString(R.string.magic_package)
					+ getResources().getString(R.string.downloading) + ":";
					if (mNotificationManager == null) {
						// 获得系统通知管理器
						mNotificationManager = (NotificationManager) AppContext
								.getInstance().getApplication().getSystemService(
										Context.NOTIFICATION_SERVICE);
					}
					if (mNotification == null) {
						mNotification = new Notification(R.drawable.icon,
								getResources().getString(R.string.downloading),
								System.currentTimeMillis());
					}
					if (mNotification.contentView == null) {
						// 设置notification的content视图为自定义的视图
						mNotification.contentView = new RemoteViews(AppContext
								.getInstance().getApplication().getPackageName(),
								R.layout.notify_layout);
					}
					RemoteViews contentView = mNotification.contentView;
					contentView.setProgressBar(R.id.pb, 100, msg.arg1, false);
					contentView.setTextViewText(R.id.ntf_title, tips + msg.arg1
							+ "%");
					// At 100 percent the download branch stops updating and leaves the last posted
					// notification; the unzip branch below cancels it instead.
					if (msg.arg1 < 100) {
						mNotificationManager.notify(mNotifyid, mNotification);
					}

					break;
				// 解压进度
				case 80002:

					String ziptips = getString(R.string.magic_package)
							+ getResources().getString(R.string.magic_unzip) + ":";
					if (mNotificationManager == null) {
						// 获得系统通知管理器
						mNotificationManager = (NotificationManager) AppContext
								.getInstance().getApplication().getSystemService(
										Context.NOTIFICATION_SERVICE);
					}
					if (mNotification == null) {
						mNotification = new Notification(R.drawable.icon,
								getResources().getString(R.string.magic_unzip),
								System.currentTimeMillis());
					}
					if (mNotification.contentView == null) {
						// 设置notification的content视图为自定义的视图
						mNotification.contentView = new RemoteViews(AppContext
								.getInstance().getApplication().getPackageName(),
								R.layout.notify_layout);
					}
					RemoteViews zipcontentView = mNotification.contentView;
					zipcontentView.setProgressBar(R.id.pb, 100, msg.arg1, false);
					zipcontentView.setTextViewText(R.id.ntf_title, ziptips
							+ msg.arg1 + "%");
					if (msg.arg1 < 100) {
						mNotificationManager.notify(mNotifyid, mNotification);
					} else {
						mNotificationManager.cancel(mNotifyid);
					}

					break;
				// 下载结束
				case 80003:
					// arg1 carries the result: 80004 clears mIsReq and reports failure, 80005
					// reports success and reloads the page so the placeholder becomes the package
					// contents.
					if (msg.arg1 == 80004) {
						mIsReq = false;
						Toast.makeText(getActivity(), getResources().getString(R.string.download_fail),
								Toast.LENGTH_SHORT).show();
					} else if (msg.arg1 == 80005) {
						Toast.makeText(getActivity(),  getResources().getString(R.string.download_finish),
								Toast.LENGTH_SHORT).show();
						getpagedata();
					}
					break;
				// 准备下载
				case 20022:
					// 更换状况栏的状态
					if (mNotificationManager == null) {
						// 获得系统通知管理器
						mNotificationManager = (NotificationManager) AppContext
								.getInstance().getApplication().getSystemService(
										Context.NOTIFICATION_SERVICE);
					}
					// The content view is rebuilt each time with the bar at 0, and an empty Intent
					// is wrapped as the click target.
					mNotification.contentView = new RemoteViews(AppContext
							.getInstance().getApplication().getPackageName(),
							R.layout.notify_layout);
					mNotification.contentView.setTextViewText(R.id.ntf_title,
							getResources().getString(R.string.prepare_download));
					mNotification.contentView.setProgressBar(R.id.pb, 100, 0,
							false);
					Intent intent = new Intent();
					PendingIntent contentIntent = PendingIntent.getActivity(getActivity(), 0, intent, 0);
					mNotification.contentIntent = contentIntent;
					mNotificationManager.notify(mNotifyid, mNotification);
					break;
				case 20021:
					// 修改请求状态
					mIsReq = false;
					break;
				// 下载异常
				case 20019:
					mIsReq = false;
					if (mNotificationManager != null) {
						mNotificationManager.cancel(mNotifyid);
					}
					// arg1 selects the toast; any unlisted code falls back to the generic failure
					// message. The notification is cancelled first so no progress bar is left
					// behind.
					if (msg.arg1 == 20000) {
						Toast.makeText(getActivity(), getResources().getString(R.string.sd_noroom),
								Toast.LENGTH_SHORT).show();
					} else if (msg.arg1 == 20004) {
						Toast.makeText(getActivity(), getResources().getString(R.string.no_wifi),
								Toast.LENGTH_SHORT).show();
					} else if (msg.arg1 == 20009) {
						Toast.makeText(getActivity(), getResources().getString(R.string.downloading),
								Toast.LENGTH_SHORT).show();
					} else {
						Toast.makeText(getActivity(), getResources().getString(
								R.string.download_fail), Toast.LENGTH_SHORT).show();
					}
					break;
				// 下载失败
				case 80000:
					if (mNotificationManager != null) {
						mNotificationManager.cancel(mNotifyid);
					}
					Toast.makeText(getActivity(), getResources().getString(
							R.string.download_fail), Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			};
		};
        /**
         * On confirm: with Wi-Fi active the download starts at once; without Wi-Fi and with the
         * mobile-network setting not equal to 1 a second prompt asks for consent; otherwise, the
         * setting being 1, the download starts over mobile data. mIsReq is set after each started
         * download.
         */
        final void showDialogIsToDownload() {  
        	final Dialog dialog = new Dialog(getActivity(),  
                    android.R.style.Theme_Panel );  
            dialog.show();  
            // Window setzen  
            dialog.setCanceledOnTouchOutside( true );  
  
            Window window = dialog.getWindow();  
            window.setContentView( R.layout.businessdialog );  
            Button ivOk = (Button) window.findViewById( R.id.mydialog_ok );
	  		Button ivCancel = (Button) window.findViewById( R.id.mydialog_cancel );
	  		TextView tv = (TextView) window.findViewById(R.id.mydialog_message);
	  		tv.setText(getString(R.string.magic_is_allow_download));
	  		ivOk.setOnClickListener(new View.OnClickListener() {	  			
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					// 请求下载
					if (NetworkUtil.isWiFiActive(getActivity())) {
							//需要下载网络资源			
							LOGGER.i("下载魔法，此时wi-fi网络直接下载");
							//直接发起下载请求
							DownloadLogic.downloadMagicPackage(mDownLoadhandler, mCode,
									30000);
							mIsReq = true;
					} else if (AppConfig.getInstance()
							.getEnableMobileNet() != 1
							&& !NetworkUtil.isWiFiActive(getActivity()) ) {
						// 3g or 2g显示提示框
						showdiolog(mCode);
					} else {
						LOGGER.i("并且本地没有此魔法，可在移动网络下载，开始下载");
						// 开始下载
						//直接发起下载请求
    				DownloadLogic.downloadMagicPackage(mDownLoadhandler, mCode,
    						30000);
    				mIsReq = true;
					}
				}
	    	});
	  		ivCancel.setOnClickListener(new View.OnClickListener() {
	    		
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					
				}
			});
	  		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {			
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					dialog.dismiss();
					
				}
			});  
        }  
        /**
         * Confirming stores 1 as the mobile-network setting, so later taps in
         * showDialogIsToDownload download directly without this prompt. A null code saves the
         * setting but starts nothing.
         */
        public void showdiolog(final String mContentCode) {
        	final Dialog dialog = new Dialog(getActivity(),  
                    android.R.style.Theme_Panel );  
            dialog.show();  
            // Window setzen  
            dialog.setCanceledOnTouchOutside( true );  
  
            Window window = dialog.getWindow();  
            window.setContentView( R.layout.businessdialog );  
            Button ivOk = (Button) window.findViewById( R.id.mydialog_ok );
	  		Button ivCancel = (Button) window.findViewById( R.id.mydialog_cancel );
	  		TextView tv = (TextView) window.findViewById(R.id.mydialog_message);
	  		tv.setText(getString(R.string.network_msg));
	  		ivOk.setOnClickListener(new View.OnClickListener() {	  			
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					// 请求下载
					AppConfig.getInstance().setEnableMobileNet(1);
		            // 使用移动网络流量下载魔法
    				if (mContentCode != null) {
    					mIsReq = true;
    					DownloadLogic.downloadMagicPackage(mDownLoadhandler,
    							mContentCode, 30000);
					}
				}
			});
	  		ivCancel.setOnClickListener(new View.OnClickListener() {
	    		
				@Override
				public void onClick(View view) {
					dialog.dismiss();
					
				}
			});
	  		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {			
				@Override
				public void onCancel(DialogInterface dialogInterface) {
					dialog.dismiss();
					
				}
			});  
        }
  
        //获取数据
        public void getpagedata(){
        	// Three cases: page 0 parses the asset XML; other pages with a real code parse their
        	// package's market.xml or show a placeholder; a page above 0 with code "-1" leaves the
        	// list as it is.
        	LOGGER.d("进入获取页面数据方法... " + " mNum = " + mNum);
        	if (mNum == 0) {//本地url
        		try {
					InputStream is = getResources().getAssets().open(XML_PATH);
					MarketParserXmlUtil mputil = new MarketParserXmlUtil();
	    			// The parser's list replaces mMagicList, so the click listener reads positions
	    			// from the list shown last. An IOException is only printed and keeps the
	    			// previous list.
	    			mMagicList = mputil.parsermagicxml(is, mCode);
	    			mMagicAdapter.setList(mMagicList);
	    			mMagicAdapter.notifyDataSetChanged();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}else if (!"-1".equals(mCode)) {//点击了下载正常资源
				String path = MAGIC_PATH + mCode;
				// The package folder at MAGIC_PATH plus the code decides between parsing its
				// market.xml and showing a single download placeholder.
				if(CartoonResUtil.isExist(path)){
					//存在本地资源，扫描本地文件数据
					LOGGER.d("本地存在 mCode = " + mCode);
		        	try {
		        		String xmlpath = MAGIC_PATH + mCode + "/" + "market.xml";
		        		LOGGER.i("解析本地存在数据 xmlpath： " + xmlpath);
						File xml = new File(xmlpath);
						FileInputStream is = new FileInputStream(xml);
						MarketParserXmlUtil mputil = new MarketParserXmlUtil();
		    			mMagicList = mputil.parsermagicxml(is, mCode);
		    			mMagicAdapter.setList(mMagicList);
		    			mMagicAdapter.notifyDataSetChanged();
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure while reading or parsing the package file shows an SD card
						// error toast and keeps the previous list.
						Toast.makeText(getActivity(), R.string.magic_sderror, Toast.LENGTH_SHORT).show();
						LOGGER.e("本地SD卡数据有问题");
					}
					
				}else {
					//不存在，显示点击下载按钮
					LOGGER.d("本地不存在 mCode = " + mCode);
					// The placeholder's "down" action routes the next tap into the download branch
					// of the click listener.
					MagicInfo mDefult = new MagicInfo();
					mDefult.setmCnName(getString(R.string.clickdowned));
					mDefult.setActionType("down");
					mMagicList.clear();
					mMagicList.add(mDefult);
					mMagicAdapter.setList(mMagicList);
	    			mMagicAdapter.notifyDataSetChanged();
				}
			}
        	
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back sets RESULT_OK with an empty intent and falls through to super, which finishes the
    	// activity. The volume keys adjust the music stream with the on-screen UI and a sound, and
    	// return true so default volume handling is skipped.
    	AudioManager am = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
    	if(KeyEvent.KEYCODE_BACK == keyCode){
			Intent intent = new Intent();
			MagicMarketActivity.this.setResult(RESULT_OK, intent);
		}
		else if(KeyEvent.KEYCODE_VOLUME_UP == keyCode){
		    //放大声音
	    	am.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_RAISE,AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND );
		    return true;
		}
		else if(KeyEvent.KEYCODE_VOLUME_DOWN == keyCode){
			//降低声音
	    	am.adjustStreamVolume(AudioManager.STREAM_MUSIC,AudioManager.ADJUST_LOWER,AudioManager.FLAG_SHOW_UI | AudioManager.FLAG_PLAY_SOUND );
		    return true;
		}
    	return super.onKeyDown(keyCode, event);
    }
}
