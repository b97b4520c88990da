/*
 * Shows a swipeable pager of history shapes that the caller passes in the intent, opening at a
 * chosen page, and lets the user set a shape as current or delete it. Each page is a ShapeFragment
 * that reads its shape on resume and picks one of four display paths: a cartoon animation with
 * buttons and shake input, a static cartoon image, a custom business image, or a business
 * animation package. When the needed resources are missing locally, it starts a download and
 * finishes the display when the result reaches one of its Handlers. The mIsreq flag is shared by
 * the set, delete and static-download paths to stop duplicate requests. The failure branches of
 * the handlers clear the flag again. Success branches that leave the screen do not.
 */
package com.dalmeto.ui.friend;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.dalmeto.R;
import com.dalmeto.friend.UIHelper;
import com.dalmeto.friend.model.MAbstractFragmentPagerAdapter;
import com.dalmeto.logic.DownloadLogic;
import com.dalmeto.logic.FriendLogic;
import com.dalmeto.logic.ProfileService;
import com.dalmeto.mode.anim.BusinessAnim;
import com.dalmeto.mode.anim.DefaultAnim;
import com.dalmeto.mode.anim.PersonalAnim;
import com.dalmeto.mode.info.PhoneShakeListener;
import com.dalmeto.personal.mode.ProfileImg;
import com.dalmeto.personal.ui.BusinessPersonalIndexActivity;
import com.dalmeto.personal.ui.CartoonPersonalMainActivity;
import com.dalmeto.personal.ui.PersonalSettingActivity;
import com.dalmeto.personal.util.common.HistorySettingLogic;
import com.dalmeto.personal.util.common.ParsonalUtil;
import com.dalmeto.personal.util.common.StackManager;
import com.dalmeto.storage.db.HistoryProviderOperation;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.ui.widget.MineViewPager;
import com.dalmeto.util.BusinessResUtil;
import com.dalmeto.util.CartoonResUtil;
import com.dalmeto.util.ImageUtils;
import com.dalmeto.util.NetworkUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.ArrayList;
import java.util.List;

public class HistoryShapeActivity extends FragmentActivity {

	private MineViewPager mViewPager;

	private ShapeAdapter mShapeAdapter;
	
	private ArrayList<ProfileImg> mListShapeList;
	
	private int mPosition;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.historyshape);
		mViewPager = (MineViewPager) findViewById(R.id.pager);
		Intent it=getIntent();
		// The position defaults to 0 when the caller sends none. It is used as a pager index, and
		// the adapter maps pager indexes to list elements in reverse.
		mPosition=it.getIntExtra("position", 0);
		// If the "shape" extra is absent, the list is null and the adapter reports zero pages.
		mListShapeList=(ArrayList<ProfileImg>) it.getSerializableExtra("shape");
		mShapeAdapter = new ShapeAdapter(getSupportFragmentManager(), mListShapeList);
		mViewPager.setAdapter(mShapeAdapter);
		mViewPager.setCurrentItem(mPosition);
	}
	/**
	 * Supplies one ShapeFragment per ProfileImg and presents the list in reverse order.
	 */
	public static class ShapeAdapter extends MAbstractFragmentPagerAdapter {
		
		private ArrayList<ProfileImg> mShapeList;
		public ShapeAdapter(FragmentManager fm,ArrayList<ProfileImg> mlist) {
			super(fm);
			mShapeList=mlist;
		}
		@Override
		public int getCount() {
			return mShapeList == null ? 0 : mShapeList.size();
		}
		@Override
		public Fragment getItem(int position) {	
			int count = getCount();		
			Fragment fragment;
			if (count == 0) {					
				fragment = null;
			} else {
				// Reverses the order and wraps positions past the end. With count 4, position 0
				// gives element 3 and position 5 gives 5 % 4 = 1, so element 4 - 1 - 1 = 2.
				int localPosition = count - (position % count) - 1;
				ProfileImg shape = mShapeList.get(localPosition);
				fragment = ShapeFragment.newInstance(shape);
			}
			return fragment;
		}	
	}

	public static class ShapeFragment extends Fragment  implements  PhoneShakeListener.OnShakeListener,View.OnTouchListener,
																	 View.OnClickListener{
		static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(FriendLogic.class);	
		/**
		 * 表示是否已经点击过当前按钮，控制按钮点击次数
		 */
		Boolean mIsreq=false;
		 private BusinessAnim mBusinessAnim = null;
		 private SurfaceView mSurfaceView = null;
		 /**
		  * 表示下载完成后是否需等待zip解压结果再处理ui
		  */
		 boolean mIsZipDownload=false;
		 /**
		  * Created only on the cartoon path when the package is local. It is set to null in
		  * onPause, and the touch, shake and button handlers check it before use.
		  */
		 PersonalAnim mPersonalAnim = null;
		 private PhoneShakeListener mShakeListener =null;
		 private SurfaceHolder mSurfaceHolder;
		 private View mShowView = null;
		 private LinearLayout mBhbottom;
		 private Bitmap mBitmapBg;
		 private View mBgLayout=null;
		 /**
		  * 形象的相关属性信息
		  */
		private Boolean mIsCartoon,mIsCurrent;
		private String mType;
		/**
		 * Holds the shape's photo URL, which serves as the key for resource checks, downloads,
		 * setting and deleting.
		 */
		String mContentCode;
		private String mBigmappath;
		private ProfileImg mShape;
		 
		/**
		 * Keeps the shape in the argument bundle, so the fragment still has it when the framework
		 * recreates it.
		 */
		static ShapeFragment newInstance(ProfileImg shape) {
			ShapeFragment s = new ShapeFragment();
			Bundle args = new Bundle();
			args.putSerializable("shape", shape);
			s.setArguments(args);		
			return s;
		}
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			mShape = (ProfileImg) ( (getArguments() != null) ? getArguments().getSerializable("shape") : null );
		}
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {			
			mShowView = (View) inflater.inflate(R.layout.business_history_setting,
					container, false);
			mBgLayout = (View) mShowView.findViewById(R.id.bgLayout);
			mSurfaceView = (SurfaceView) mShowView.findViewById(R.id.bh_busSurfaceView);
			mSurfaceHolder = mSurfaceView.getHolder();
			// Keeps the surface above the window and makes its empty pixels transparent, so the
			// background layout and image view show through behind the animation.
			mSurfaceView.setZOrderOnTop(true);
			mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
			mBhbottom=(LinearLayout) mShowView.findViewById(R.id.bh_bottom);
			mChangeImgView = ((ImageView) mShowView.findViewById(R.id.bh_figure));
			mResetLayout = (RelativeLayout) mShowView.findViewById(R.id.bh_setr);
			mDeleteLayout = (RelativeLayout) mShowView.findViewById(R.id.bh_deletr);
			// Each of the two bottom buttons takes half the screen width, so together they fill
			// the bar.
			int width = AppContext.getInstance().getScreenWidth()/2;
			mResetLayout.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.FILL_PARENT));
			mDeleteLayout.setLayoutParams(new LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.FILL_PARENT));
			
			mResetLayout.setOnClickListener(this);
			mDeleteLayout.setOnClickListener(this);
			
			return mShowView;
		}
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// Touches anywhere on the page go to onTouch, which consumes every event.
			mShowView.setOnTouchListener(this);
			
		}
		@Override
		public void onResume() {
			super.onResume();
			// The attributes are read again on every resume because onPause stops all animations
			// and recycles the bitmap, so uilogic has to rebuild the page each time.
			mIsCartoon = mShape.isCartoon();
			mIsCurrent = mShape.isIsCurrent();
			mType = mShape.getType();
			mContentCode =mShape.getPhotoUrl();
			mBigmappath=mShape.getThumbnailUrl();
			uilogic(mBigmappath);		
		}	
		/**
		 * Sets this shape as the current one. The progress dialog is shown even when a request is
		 * already pending; in that case only the dialog is replaced. Cartoon shapes first fetch
		 * any missing packages and report to mSetHandler. Business shapes report to mHandler.
		 */
		public void seth(View v){
			showProgress(getResources().getString(R.string.m_hasreq));
			if(!mIsreq){
				mIsreq = true;
				if (mIsCartoon) {
					// The interaction package is fetched only on Wi-Fi. The call-show package
					// below is fetched on any network.
					if(NetworkUtil.isWiFiActive(AppContext.getInstance().getApplication())){
						// 下载互动包
						if(CartoonResUtil.checkCartoonId(mContentCode).size()==0){
							LOGGER.i(mContentCode + "互动包   不存在");
							DownloadLogic.downloadCartoonInteraction(null, mContentCode,
									30000);
						} 
					}				
					// 下载电话秀
					if (!CartoonResUtil.isExistTeleShow(mContentCode)) {
						LOGGER.i(mContentCode + "电话秀包   不存在");
						DownloadLogic.downloadCartoonCallShow(null, mContentCode, 30001);
					}
					// Cartoon shapes pass the inverse of the current cartoon-style setting.
					// Business shapes pass the setting unchanged.
					ParsonalUtil.setUpdateShowType(!AppConfig.getInstance().getEnableCartoonStyle());
					ProfileService.getInstance().updateCallShowUrl(mContentCode, mSetHandler, null);
				} else {
					ParsonalUtil.setUpdateShowType(AppConfig.getInstance().getEnableCartoonStyle());
					ProfileService.getInstance().updateCallShowUrl(mContentCode, mHandler, null);
				}
			}
						
		}
		/**
		 * Here mIsreq is raised after the delete request is issued. mDeletehandler clears it only
		 * on failure codes 1, 10 and -4, because success closes the screen.
		 */
		public void deleteh(View v){
			showProgress(getResources().getString(R.string.bh_deletehistory));	
			if(!mIsreq){				
				HistorySettingLogic hsl=HistorySettingLogic.getIntance();
				hsl.deleteHistorySetting(mContentCode, mDeletehandler,mType);
				mIsreq = true;
			}
		}
		/**
		 * Shows or hides the bottom bar depending on whether this is the current shape, then
		 * chooses the display path. Cartoon codes play the local animation if the package exists,
		 * or else load or download the static image. Business codes containing "/" are custom
		 * images. Other business codes are animation packages.
		 */
		private void uilogic(String bigmappath){
			if(mIsCurrent){
				mBhbottom.setVisibility(View.GONE);
			}else{
				mBhbottom.setVisibility(View.VISIBLE);
			}
			// The static image file name is the content code plus ".lp". For example, code "abc"
			// gives "abc.lp" under the big-image directory.
			String bigmap=mContentCode+".lp";
			if(mIsCartoon){
				List<String> list=CartoonResUtil.checkCartoonId(mContentCode);
				if(list!=null&&list.size()>0){
					LOGGER.i("是卡通历史形象，并且存在");
					// Recycles any earlier bitmap before mBitmapBg is replaced, so the old one is
					// not left in memory.
					this.releaseBitmap();
					mBitmapBg = CartoonResUtil.getBgPic(mContentCode);
					if (mBitmapBg != null && !mBitmapBg.isRecycled()) {
						mBgLayout.setBackgroundDrawable(new BitmapDrawable(mBitmapBg));
					} else {
						mBgLayout.setBackgroundResource(R.drawable.mycallshow_bg);
					}
					LinearLayout llayout = (LinearLayout) mShowView
							.findViewById(R.id.FrameLayout02);
					llayout.removeAllViews();
					mChangeImgView.setBackgroundDrawable(null);
					mButtonAm(list, llayout);
					// The shake listener is reused across resumes. The animation is rebuilt each
					// time because onPause sets it to null.
					if (mShakeListener == null) {
						mShakeListener = new PhoneShakeListener(getActivity());
					}
					if (mPersonalAnim == null) {
						mPersonalAnim = new PersonalAnim(mSurfaceHolder, getActivity(),
								mContentCode);
					}
					if (mPersonalAnim != null) {
						mShakeListener.registerOnShakeListener(this);
						mShakeListener.start();
						mPersonalAnim.doTimeAnim();
					}		
				}else{
					LOGGER.i("是卡通历史形象，并且不存在");
					mBitmapBg = CartoonResUtil.getBitmap(SystemStorage
							.getBigImagePath()
							+ bigmap);
					 if(mBitmapBg!=null&&!mBitmapBg.isRecycled()){
	         			mChangeImgView
	         					.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
	         			mChangeImgView.setBackgroundDrawable(new BitmapDrawable(mBitmapBg));	
	         			LOGGER.d("SD 有  图片"+SystemStorage
							.getCachePath()
							+ bigmap);
	         		 }else{
	         			LOGGER.d("SD 没有  图片"+SystemStorage
								.getCachePath()
								+ bigmap);
	         			 showProgress(getResources().getString(R.string.m_hasreq));
	         			// 开始下载
	         			 if(!mIsreq){
						mIsreq=true;
						DownloadLogic.downloadMarketCartoonStaticImage(mStaticmapHandler,bigmappath ,30000 , bigmap);
	         			 }
	         		 }
				}	
			}else{	
				if(mContentCode.contains("/")){
					try {
						// Takes the text after the last "=" as the file name. For example,
						// "a/b?f=c.png" gives "c.png". With no "=", lastIndexOf returns -1, so the
						// whole code is used.
						String name=mContentCode.substring(mContentCode.lastIndexOf("=")+1, mContentCode.length());
						String path=SystemStorage
								.getResourceRootPath() + "teleshow/" + name;
						mBitmapBg=BitmapFactory.decodeFile(path);
						mBitmapBg=BusinessResUtil.getLocalBitmap(mBitmapBg);
					} catch (OutOfMemoryError e) {
						LOGGER.e("OutOfMemoryError", e);
						releaseBitmap();
						System.gc();
					} catch (Exception e) {
						LOGGER.e("Exception", e);
						releaseBitmap();
					}
					if(mBitmapBg!=null&&!mBitmapBg.isRecycled()){
						LOGGER.i("是商务自定义历史形象，存在");
						 mChangeImgView.setImageBitmap(mBitmapBg);
					}else{
						LOGGER.i("是商务自定义历史形象， 不存在  mContentCode： "+mContentCode);
						showProgress(getResources().getString(R.string.m_hasreq));
						DownloadLogic.downloadDIYImage(mBusinessDownHandler, mContentCode, 30000);	
						// The custom image is a plain file, so a download result of 20021 updates
						// the UI right away instead of waiting for an unzip.
						mIsZipDownload=false;
					}	
					
				}else{			
					if(CartoonResUtil.isExistByCode(mContentCode)){
						LOGGER.i("是商务历史形象，存在");
						//判断是否存在  商务 资源
						showAnim();
					}else{
						LOGGER.i("是商务历史形象，不存在  mContentCode ："+mContentCode);
					// 开始下载  商务资源  
						showProgress(getResources().getString(R.string.m_hasreq));
						DownloadLogic.downloadBusinessImagePackage(mBusinessDownHandler, mContentCode, 30000);
						// Business packages are zips, so mBusinessDownHandler ignores the first
						// 20021 and waits for the unzip result 80001.
						mIsZipDownload=true;
					}
				}				
			}		
		}
		 /**
			 * 加载按钮
			 * */
			private void mButtonAm(List<String> list, LinearLayout llayout) {
				// Adds one image button per name in the list. Screens at high density or above get
				// a larger minimum size than lower-density screens. The actual size is 75 by 71
				// scaled by the screen factors.
				int denisty = getResources().getDisplayMetrics().densityDpi;
				for (int i = 0; i < list.size(); i++) {
					ImageView imageView = new ImageView(getActivity());
					if (denisty >= DisplayMetrics.DENSITY_HIGH) {
						imageView.setMinimumHeight(71);
						imageView.setMinimumWidth(75);
					} else {
						imageView.setMinimumHeight(44);
						imageView.setMinimumWidth(49);
					}

					int width = (int) (75 * UIHelper.getmScreenScaleWidth());
					int height = (int) (71 * UIHelper.getmScreenScaleHeight());

					LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
							width, height);

					Bitmap buttonBitmap1 = CartoonResUtil
							.getButtonBtm(mContentCode, list.get(i));
					imageView.setBackgroundDrawable(new BitmapDrawable(
							buttonBitmap1));
					imageView.setLayoutParams(params);
					// Button ids start at 1. For example, the third button (i = 2) sends id 3 to
					// the animation. The value is final so the click listener can capture it.
					final int id = (i + 1);
					imageView.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View view) {
							if (mPersonalAnim != null) {
								mPersonalAnim.setButId(id);
								mPersonalAnim.doButtonAnim();
							}
						}
					});

					int lwidth = (int) (75 * UIHelper.getmScreenScaleWidth());
					int lheight = (int) (71 * UIHelper.getmScreenScaleHeight());
					LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(
							lwidth, lheight);
					// The margin is in pixels and spaces the buttons vertically.
					lParams.bottomMargin = 10;
					llayout.addView(imageView, lParams);

				}
			}
			 /**
			  * The animation plays only when BusinessAnim reports that it can play this code.
			  */
			 private void showAnim() {
		         mBusinessAnim=new BusinessAnim(mSurfaceHolder,getActivity(),mContentCode,true);
		         if(mBusinessAnim.isAnimPlay()){
		             mBusinessAnim.doBusinessAnim();
		         }
			 }
		    
		    /**
		     * Stops any default animation first, so two animations never draw on the same surface.
		     * For codes without "/", it tries the business animation, then a rotated tele-show
		     * image, then the default animation. For custom codes, it hides the surface and shows
		     * the image, or falls back to the default animation if the bitmap cannot be loaded.
		     */
		    final void  updateUI(String resourceUrl){
		    	if (mDefaultAnim != null) {
					// 如果默认循环动画没有退出 则退出动画显示资源
					mDefaultAnim.stopAllAnim();
					mDefaultAnim = null;
				}
		    	  //商务使用
 	            if(!resourceUrl.contains("/")){
 	            	// 播放商务动画
 	    			mBusinessAnim = new BusinessAnim(mSurfaceHolder,getActivity(), resourceUrl, true);   			    			
 	    			if (mBusinessAnim.isAnimPlay()) {
 	    				LOGGER.i("do businessAnim"+" contentcode="+resourceUrl);
 	    				
 	    				mChangeImgView.setVisibility(View.GONE);
 	    				mBusinessAnim.doBusinessAnim();
 	    			}else if (!(ParsonalUtil.isStringNull(resourceUrl))) {
 	    				//有录播
 	    				mBitmapBg = BusinessResUtil.getTeleShow(resourceUrl);
 	    				mBitmapBg=  BusinessResUtil.getLocalBitmap(mBitmapBg);
 	    				if(mBitmapBg!=null&&!mBitmapBg.isRecycled()){
 	    					mChangeImgView.setImageBitmap(ImageUtils.rotate(
 	    							mBitmapBg, ImageUtils.getPath(resourceUrl)));
 	    				}else{
 	    					showDefaultAnim();
 	    				}
 	    			}else{
 	    				showDefaultAnim();
 	    			} 	    				   			    			
 	            }else{
 	            	if (!(ParsonalUtil.isStringNull(resourceUrl))) {
 	    				//有录播
 	    				mBitmapBg = BusinessResUtil.getTeleShow(resourceUrl);
 	    				mBitmapBg=  BusinessResUtil.getLocalBitmap(mBitmapBg);
 	    				if(mBitmapBg!=null&&!mBitmapBg.isRecycled()){
 	    					mSurfaceView.setVisibility(View.INVISIBLE);
 	    					mChangeImgView.setVisibility(View.VISIBLE);
 	    					mChangeImgView.setImageBitmap(ImageUtils.rotate(
 	    							mBitmapBg, ImageUtils.getPath(resourceUrl)));
 	    				}else{
 	    					showDefaultAnim();
 	    				}
 	    			}

 	            }
		    }
		 /**
			 * 加载默认显示动画
			 */
			private void showDefaultAnim() {
				LOGGER.i("------DefaultAnim------");
				mChangeImgView.setVisibility(View.GONE);
				mDefaultAnim = new DefaultAnim(mSurfaceHolder, getActivity());
				mDefaultAnim.doDefaultAnim();
			}
			
			/**
			 * Dismisses any open dialog first, so only one is tracked at a time. The Back key only
			 * closes the dialog: the download continues and mIsreq keeps its value. Any exception
			 * while building or showing the dialog is printed and ignored.
			 */
			protected void showProgress(String title){
				try {
					this.dismissProgress();
					mDownDialog=new ProgressDialog(getActivity());
					if (title == null)
						mDownDialog.setMessage(this.getString(R.string.please_wait));
					else
						mDownDialog.setMessage(title);

					mDownDialog.setCanceledOnTouchOutside(false);
					mDownDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if ( KeyEvent.KEYCODE_BACK == keyCode)
							{
								dismissProgress();
								return true;
							}
							return false;
						}
					});
					mDownDialog.show();
				} catch (Exception e) {
					e.printStackTrace();
				}
			
			}
			private ProgressDialog mDownDialog;
			protected void dismissProgress(){
				if (mDownDialog != null) {
					mDownDialog.dismiss();
					mDownDialog = null;
				}
			}
			/**
			 * 下载静态大图结果消息
			 */
			private Handler mStaticmapHandler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					super.handleMessage(message);
					switch (message.what) {
					case 20021: {					
						dismissProgress();
						mIsreq=false;
						mChangeImgView
     					.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT));
     					mChangeImgView.setBackgroundDrawable(new BitmapDrawable(CartoonResUtil.getBitmap(SystemStorage
     							.getBigImagePath() + mContentCode+".lp")));	     					
						break;
					}
					case 20019: {
						mIsreq=false;
						dismissProgress();
						AppContext.getInstance().showToast(AppContext.getInstance().getApplication().getString(R.string.download_fail) );
						break;
					}				
					default:
						break;
					}
				}
			};
			   /**
		     * 商务私秀
		     */
		    private Handler mBusinessDownHandler = new Handler() {
		        public void handleMessage(Message msg) {
		            super.handleMessage(msg);
		            switch (msg.what) {
		                case 20021:
		                	LOGGER.i("DOWNLOAD_FINISH");
		                	if(mIsZipDownload){
		                	  mIsZipDownload=false;
		                	  //等待解压完成后再设定图片
		                	}else{
		                	dismissProgress();   
		                	updateUI(mContentCode);
		                	}
		                    break;
		                case 80001:      
		                	LOGGER.i("UNZIP_FINISH");
		                	dismissProgress();      			
		                	updateUI(mContentCode);
		                	break;                   
		                case 80000:
		                case 20019:
		                	mIsZipDownload=false;
		                	dismissProgress();
		                	AppContext.getInstance().showToast(AppContext.getInstance().getApplication().getString(R.string.download_fail) );
		                	break;
		                default:
		                    break;
		            }
		        }
		    };
		/**
		 * 默认显示动画
		 */
		private DefaultAnim mDefaultAnim;
		ImageView mChangeImgView;
		/**
		 * 从历史形象列表点击设为主形象
		 */
		private RelativeLayout mResetLayout = null;
		/**
		 * 从历史形象列表点击删除历史形象
		 */
		private RelativeLayout mDeleteLayout = null;

		/**
		 * Handles the result of setting a business shape. Code 3 turns the cartoon style off,
		 * clears the activity stack and opens the business home screen. Code 5 clears mIsreq so
		 * the user can retry. Any other code leaves the dialog and the flag as they are.
		 */
		private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message m) {
				super.handleMessage(m);
				switch (m.what) {
				case 3: {
					dismissProgress();
					// 发送更新消息
					ProfileService.getInstance().getNetData(mContentCode, false);
					AppConfig.getInstance().setEnableCartoonStyle(false);
					AppConfig.getInstance().setEnableSetImgTime(System.currentTimeMillis());
					StackManager.getInstance().emptyActivity();
					AppContext.getInstance().showToast(AppContext.getInstance().getApplication()
							.getString(R.string.perimg_set_success));
					// getActivity() returns null if the fragment was detached before the message
					// arrived. In that case the navigation is skipped.
					if (getActivity() != null) {
						Intent intent = new Intent(getActivity(), BusinessPersonalIndexActivity.class);
						startActivity(intent);
						getActivity().finish();
					}
					break;
				}
				case 5: {
					dismissProgress();
					mIsreq = false;
					AppContext.getInstance().showToast(AppContext.getInstance().getApplication()
							.getString(R.string.perimg_set_failture));
					break;
				}
				default:
					break;
				}
			}
		};
		/**
		 * Handles the delete result. Code 0 removes the local history row for the logged-in user
		 * and this code, then refreshes the history list. Database errors are only logged, and the
		 * success toast and navigation still follow.
		 */
		private Handler mDeletehandler = new Handler() {
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {
				case 1: {
					dismissProgress();
					mIsreq = false;
					AppContext.getInstance().showToast(AppContext.getInstance().getApplication()
							.getString(R.string.friendlist_delete_error));
					break;
				}
				case 0: {
					dismissProgress();
					HistoryProviderOperation po = new HistoryProviderOperation(AppContext.getInstance().getApplication());
					try {
						po.delete(AppContext.getInstance().getLoginUserId(), mContentCode);
						// 发送更新消息
						ProfileService.getInstance().getCallerHistoryImage(null, true);
					} catch (RemoteException e) {
						LOGGER.e("RemoteException", e);
					} catch (OperationApplicationException e) {
						LOGGER.e("OperationApplicationException", e);
					}
					AppContext.getInstance().showToast(AppContext.getInstance().getApplication()
							.getString(R.string.friendlist_delete_success));
					if (getActivity() != null) {
						Intent in = new Intent(getActivity(), PersonalSettingActivity.class);
						startActivity(in);
						getActivity().finish();
					}
					break;
				}
				case 10: {
					dismissProgress();
					mIsreq = false;
					AppContext.getInstance().showToast(AppContext.getInstance().getApplication().getString(R.string.no_net));
					break;

				}
				case -4: {
					dismissProgress();
					AppContext.getInstance().showToast(
							AppContext.getInstance().getApplication().getString(R.string.IO_Exception));
					mIsreq = false;
					break;
				}
				}
			}
		};
		/**
		 * Handles the result of setting a cartoon shape. mIsreq is cleared only on codes 5, 6 and
		 * 10, because success leaves the screen.
		 */
		private Handler mSetHandler = new Handler() {
			@Override
			public void handleMessage(Message m) {
				super.handleMessage(m);
				switch (m.what) {
				// A cartoon shape was set successfully, turning the cartoon style on and opening
				// the cartoon main screen. Cases 5 and 6 are failure, 10 no network.
				case 3: {
					// 发送更新消息
					ProfileService.getInstance().getNetData(mContentCode, true);
					AppConfig.getInstance().setEnableSetImgTime(System.currentTimeMillis());
					AppContext.getInstance().showToast(AppContext.getInstance().getApplication()
							.getString(R.string.perimg_set_success));
					dismissProgress();
					AppConfig.getInstance().setEnableCartoonStyle(true);
					StackManager.getInstance().emptyActivity();
					if (getActivity() != null) {
						Intent in = new Intent(getActivity(), CartoonPersonalMainActivity.class);
						startActivity(in);
						getActivity().finish();
					}
					break;
				}
				case 5:
				case 6: {
					mIsreq = false;
					AppContext.getInstance().showToast(AppContext.getInstance().getApplication()
							.getString(R.string.perimg_set_failture));
					dismissProgress();
					break;
				}
				case 10: {
					mIsreq = false;
					AppContext.getInstance().showToast(AppContext.getInstance().getApplication().getString(R.string.no_net));
					dismissProgress();
					break;
				}
				}
			}
		};
		/**
		 * 释放bitmap资源
		 */
		private void releaseBitmap() {
			mChangeImgView.setImageBitmap(null);
			mChangeImgView.setBackgroundDrawable(null);
			mBgLayout.setBackgroundDrawable(null);
			if (mBitmapBg != null && !mBitmapBg.isRecycled()) {
				mBitmapBg.recycle();
				mBitmapBg = null;
			}

		}

		@Override
		public void onShake(int shakeCount) {
			if (mPersonalAnim != null && mShakeListener != null) {

				if ( 0 == shakeCount ) {
					// shake do
					mPersonalAnim.doShakeAnim();
				} else if ( 1 == shakeCount && !mPersonalAnim.mIsDown && mShakeListener.mDownFlag != 0 && mShakeListener.mDownFlag == 1 ) {
					// shake release
					mPersonalAnim.doDownAnim();
					// 修改为2，防止再次调用
					mShakeListener.mDownFlag = 2;
				}

			}

		}

		@Override
		public void onPause() {
			super.onPause();
			if (mPersonalAnim != null) {
				mShakeListener.stop();
				// 注销摇动监听
				mShakeListener.unregisterOnShakeListener(this);

				mPersonalAnim.stopAllAnim();
				mPersonalAnim = null;
			}
			if (mBusinessAnim != null) {
				mBusinessAnim.stopAllAnim();
				mBusinessAnim = null;
			}
			if (mDefaultAnim != null) {
				mDefaultAnim.stopAllAnim();
				mDefaultAnim = null;
			}
			this.releaseBitmap();
		}

		@Override
		public void onDestroy() {
			super.onDestroy();
			if (mPersonalAnim != null) {
				mPersonalAnim = null;
			}
			mSurfaceView = null;
			mSurfaceHolder = null;
			// Closes any open dialog so it is not left attached to a finished activity.
			this.dismissProgress();
			this.releaseBitmap();
		}

		@Override
		public void onStop() {
			// Stops playback but keeps the object. onPause is the method that sets it to null.
			super.onStop();
			if (mPersonalAnim != null) {

				mPersonalAnim.stopAllAnim();
			}
		}

		@Override
		public boolean onTouch(View v, MotionEvent event) {

			switch (event.getAction()) {
			case MotionEvent.ACTION_UP: {
				if (mPersonalAnim != null) {
					float x=event.getX();
					float y=event.getY();
					Float x1 = x;
					Float y1 = y;
					mPersonalAnim.doTouchAnim(x1.intValue(),
							y1.intValue());
				} else if (mBusinessAnim != null) {
					float x=event.getX();
					float y=event.getY();
					Float x1 = x;
					Float y1 = y;
					mBusinessAnim.doTouchAction(x1.intValue(),
							y1.intValue());
				}

				break;
			}
			default:
				break;
			}
			
			return true;
		}
		@Override
		public void onClick(View v) {
			if (v == mDeleteLayout) {
				this.deleteh(mDeleteLayout);
			} else if (v == mResetLayout) {
				this.seth(mResetLayout);
			}
			
		}
	}	
}
