/*
 * Shows one saved history image, either cartoon or business, and lets the user make it the current
 * image or delete it. On each resume, uilogic draws what is already on local storage: an animation
 * on the transparent SurfaceView, a still bitmap, or the cartoon action buttons. If the resource
 * is missing, it starts a download whose result reaches mBusinessDownHandler or mStaticmapHandler
 * and ends in updateUI or a still image. seth and deleteh start requests whose replies reach
 * mSetHandler, mHandler or mDeletehandler; on success these open the next screen and finish. The
 * mIsreq flag is shared by set, delete and the static-image download, and one ProgressDialog and
 * one background bitmap are owned here and released in onPause and onDestroy.
 */
package com.dalmeto.personal.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.friend.UIHelper;
import com.dalmeto.logic.DownloadLogic;
import com.dalmeto.logic.ProfileService;
import com.dalmeto.mode.anim.BusinessAnim;
import com.dalmeto.mode.anim.DefaultAnim;
import com.dalmeto.mode.anim.PersonalAnim;
import com.dalmeto.mode.info.PhoneShakeListener;
import com.dalmeto.personal.mode.PersonalInfo;
import com.dalmeto.personal.util.common.HistorySettingLogic;
import com.dalmeto.personal.util.common.ParsonalUtil;
import com.dalmeto.personal.util.common.StackManager;
import com.dalmeto.storage.db.HistoryProviderOperation;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.BusinessResUtil;
import com.dalmeto.util.CartoonResUtil;
import com.dalmeto.util.ImageUtils;
import com.dalmeto.util.NetworkUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.List;

public class BusinessHistorySettingActivity extends BasePersonalSettingActivity implements PhoneShakeListener.OnShakeListener  {
    private static final DalmeToLogger LOGGER =  DalmeToLoggerFactory
            .getDalmeToLogger(BusinessHistorySettingActivity.class);

    private ImageView mChangeImgView;
    private String mBigmappath;
    /**
     * Read from the "style" extra in onCreate, with true as the default, and unboxed in uilogic
     * and seth to choose the cartoon path over the business path.
     */
    private Boolean mIsCartoon;
    /**
     * True while a set, delete or static-image download is pending. Each of those checks it before
     * starting, and the failure branches of the handlers reset it so the action can be retried.
     */
    private Boolean mIsreq = false;
    private BusinessAnim mBusinessAnim = null;
    private SurfaceView mSurfaceView = null;
    private SurfaceHolder mSurfaceHolder;
    /**
     * True only while a business package download is running that still has to be unpacked. While
     * it is set, mBusinessDownHandler waits for the unzip-finish code instead of redrawing when
     * the download finishes.
     */
    private boolean mIsZipDownload = false; 
    private DefaultAnim mDefaultAnim;
    private String mType;
    private PersonalAnim mPersonalAnim=null;
    private PhoneShakeListener mShakeListener = null;
    private LinearLayout mBhbottom;
    /**
     * Bitmap this activity owns for the picture or background. It is recycled before being
     * replaced, in onPause and in onDestroy, so any view showing it must drop it first.
     */
    private Bitmap mBitmapBg;
    private Boolean mIsCurrent;
    /**
     * The only progress dialog; showProgress dismisses any previous one before creating a new one.
     */
    private ProgressDialog mDownDialog;

    /**
     * Receives the result of the cartoon profile update that seth sends with request code 1. Code
     * 3 is success, 6 is failure and 10 is no network. Failure and no network reset mIsreq so seth
     * can be tried again, while success leaves the screen.
     */
    private Handler mSetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 3:
                //更新本地数据
                ProfileService.getInstance().getNetData(mContentCode,true);
                //保存设置时间
                AppConfig.getInstance().setEnableSetImgTime(System.currentTimeMillis());
                Toast.makeText(BusinessHistorySettingActivity.this,
                        R.string.perimg_set_success, Toast.LENGTH_SHORT)
                        .show();
                dismissProgress();
                //判断卡通动态视图状态
                AppConfig.getInstance().setEnableCartoonStyle(true);
                // Clears the StackManager stack that onCreate pushed this activity onto, then
                // opens the cartoon main screen and finishes.
                StackManager.getInstance().emptyActivity();
                Intent in = new Intent(BusinessHistorySettingActivity.this,CartoonPersonalMainActivity.class);
                startActivity(in);
                finish();
                break;
            case 6:
                mIsreq = false;
                Toast.makeText(BusinessHistorySettingActivity.this,
                        R.string.perimg_set_failture, Toast.LENGTH_SHORT)
                        .show();
                dismissProgress();
                break;
            case 10:
                mIsreq = false;
                Toast.makeText(BusinessHistorySettingActivity.this,
                        R.string.no_net, Toast.LENGTH_SHORT)
                        .show();
                dismissProgress();
                break;
            default:
                break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.business_history_setting);
        StackManager.getInstance().pushActivity(this);
        init();
        Intent in = getIntent();
        if(in != null){
            // The content code names the history item and is used as a file name and download key;
            // a "/" in it marks a custom business image in uilogic and updateUI.
            mContentCode = in.getStringExtra("contentcode");
            mBigmappath = in.getStringExtra("bigmappath");
            mIsCartoon = in.getBooleanExtra("style",true);
            // Defaults to true, which hides the bh_bottom bar in uilogic.
            mIsCurrent = in.getBooleanExtra("isCurrent",true);
            mType = in.getStringExtra("type");
            LOGGER.i("mContentCode = "+mContentCode);
            LOGGER.i("mBigmappath = "+mBigmappath);
            LOGGER.i("mIsCartoon = "+mIsCartoon);
            LOGGER.i("mIsCurrent = "+mIsCurrent);
            LOGGER.i("mType = "+mType);
        }

        // Assigns the inherited mHandler to handle the business set result. Code 3 refreshes
        // profile data with false, turns the cartoon style off, stores the set time, clears the
        // stack and opens BusinessPersonalIndexActivity. Code 5 resets mIsreq and reports failure;
        // other codes are ignored.
        mHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                case 3:
                    dismissProgress();
                    //更新本地数据
                    ProfileService.getInstance().getNetData(mContentCode,false);
                    //判断卡通动态视图状态
                    AppConfig.getInstance().setEnableCartoonStyle(false);
                    //保存设置时间
                    AppConfig.getInstance().setEnableSetImgTime(System.currentTimeMillis()); 
                    StackManager.getInstance().emptyActivity();
                    Toast.makeText(BusinessHistorySettingActivity.this,
                            R.string.perimg_set_success, Toast.LENGTH_SHORT)
                            .show();
                    Intent intent = new Intent(BusinessHistorySettingActivity.this,BusinessPersonalIndexActivity.class);
                    startActivity(intent);
                    finish();
                    break;
                case 5:
                    dismissProgress();
                    mIsreq = false;
                    Toast.makeText(BusinessHistorySettingActivity.this,
                            R.string.perimg_set_failture, Toast.LENGTH_SHORT)
                            .show();
                    break;
                }
            }
        };
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume because onPause stops all animations and recycles mBitmapBg, so the
        // picture must be rebuilt each time.
        uilogic(mBigmappath);
    }
    
    public  void  init(){
        mSurfaceView = (SurfaceView) findViewById(R.id.bh_busSurfaceView);
        mSurfaceHolder = mSurfaceView.getHolder();
        // Keeping the surface on top with a transparent format lets animations drawn into
        // mSurfaceHolder overlay the image view beneath it.
        mSurfaceView.setZOrderOnTop(true);
        mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        mBhbottom = (LinearLayout) findViewById(R.id.bh_bottom);
        mChangeImgView = (ImageView) findViewById(R.id.bh_figure);
        RelativeLayout bh_setr=(RelativeLayout)findViewById(R.id.bh_setr);
        RelativeLayout bh_deletr=(RelativeLayout)findViewById(R.id.bh_deletr);
        // The set and delete areas each take half the screen width; for example, a 720 px screen
        // gives 360 px each.
        int width=AppContext.getInstance().getScreenWidth()/2;
        bh_setr.setLayoutParams(new LinearLayout.LayoutParams(width,LinearLayout.LayoutParams.FILL_PARENT));
        bh_deletr.setLayoutParams(new LinearLayout.LayoutParams(width,LinearLayout.LayoutParams.FILL_PARENT));
    }
    
    /**
     * 设置为真形象
     * @param view
     */
    public void seth(View view)
    {
    	// The dialog is shown before the mIsreq check, so a tap while a request is pending only
    	// replaces the dialog with a new one.
    	showProgress(getResources().getString(R.string.m_hasreq));
        if (!mIsreq) {
            mIsreq=true;
            if (mIsCartoon) {
            	// The interaction package is requested only on Wi-Fi and only when checkCartoonId
            	// returns an empty list. The call-show package is requested whenever it is absent.
            	// Both calls get a null handler, so their outcome is not handled here.
            	if(NetworkUtil.isWiFiActive(BusinessHistorySettingActivity.this) && CartoonResUtil.checkCartoonId(mContentCode).size()==0){
            		LOGGER.i(mContentCode+"互动包   不存在");
                	DownloadLogic.downloadCartoonInteraction(null, mContentCode, 30000);	
                }
            	if (!CartoonResUtil.isExistTeleShow(mContentCode)) {
                	LOGGER.i(mContentCode+"电话秀包   不存在");
            		DownloadLogic.downloadCartoonCallShow(null, mContentCode, 30001);
            	}
                ProfileService ps = ProfileService.getInstance();
                // Only the cartoon id is filled into a fresh PersonalInfo, and mSetHandler is
                // passed for the reply.
                PersonalInfo personInfo = new PersonalInfo();
                personInfo.setmCartonID(mContentCode);
                ps.updatePersonalInfo(personInfo, mSetHandler, 1);
            } else {
                // Business items record the current style flag, then send the content code through
                // the inherited updateCallShowUrl; mHandler, set in onCreate, handles the business
                // result codes.
                ParsonalUtil.setUpdateShowType(AppConfig.getInstance().getEnableCartoonStyle());
                updateCallShowUrl(mContentCode);
            }
        }
    }
    /**
     * 删除
     * @param view
     */
    public void deleteh(View view)
    {
    	showProgress(getResources().getString(R.string.bh_deletehistory));
    	// mIsreq is set only after the delete request has been started, and mDeletehandler is
    	// passed to receive its result.
    	if(!mIsreq){
    		HistorySettingLogic.getIntance().deleteHistorySetting(mContentCode,mDeletehandler,mType);
    		mIsreq=true;
    	}
    	
    }
    
    /**
     * Result of deleteHistorySetting. Code 0 is success; codes 1 (error), 10 (no network) and -4
     * (I/O error) each close the dialog and reset mIsreq so the delete can be retried.
     */
    Handler mDeletehandler = new Handler(){
        public void handleMessage(android.os.Message msg) {
            super.handleMessage(msg);
            switch (msg.what) 
            {
            case 0:
                dismissProgress();
                // The local history row is removed by user id and content code only on success, so
                // a failed request leaves local history unchanged. Provider errors are only
                // logged, and the success screen still opens.
                HistoryProviderOperation hkOperation = new HistoryProviderOperation(
                        getApplicationContext());
                try {
                    hkOperation.delete(AppContext.getInstance()
                            .getLoginUserId(), mContentCode);
                } catch (RemoteException e) {
                    LOGGER.e("RemoteException", e);
                } catch (OperationApplicationException e) {
                    LOGGER.e("OperationApplicationException", e);
                }
                Toast.makeText(BusinessHistorySettingActivity.this,
                        R.string.friendlist_delete_success,
                        Toast.LENGTH_SHORT).show(); 
                // isDel=true is passed so PersonalSettingActivity knows an item was removed.
                Intent in = new Intent(BusinessHistorySettingActivity.this,PersonalSettingActivity.class);
                in.putExtra("isDel", true);
                startActivity(in);
                finish();
                break;
            case 1:
                dismissProgress();
                Toast.makeText(BusinessHistorySettingActivity.this,
                        R.string.friendlist_delete_error,
                        Toast.LENGTH_SHORT).show();
                    mIsreq = false;
                break;
            case 10:
                dismissProgress();
                mIsreq = false;
                Toast.makeText(BusinessHistorySettingActivity.this,
                        R.string.no_net, Toast.LENGTH_SHORT)
                        .show();
                break;
            case -4:
                dismissProgress();
                mIsreq = false;
                Toast.makeText(BusinessHistorySettingActivity.this,
                        R.string.IO_Exception, Toast.LENGTH_SHORT)
                        .show();
                break;
            }
        }
    };
    
    /**
     * Handles downloads started by uilogic for business items. On the code logged as
     * DOWNLOAD_FINISH, a package download only clears mIsZipDownload and keeps the dialog open
     * until unzip finish (80001) arrives. A single-image download redraws at once. Codes 80000 and
     * 20019 are both treated as failure.
     */
    private Handler mBusinessDownHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 20021:
                LOGGER.i("DOWNLOAD_FINISH");
                if (mIsZipDownload) {
                    // 解压
                    mIsZipDownload = false;
                } else {
                    // 更新界面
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
                LOGGER.i("DOWNLOAD_FAIL");
                mIsZipDownload = false;
                dismissProgress();
                Toast.makeText(BusinessHistorySettingActivity.this,
                        R.string.download_fail, Toast.LENGTH_SHORT)
                        .show();
                break;
            default:
                break;
            }
        }
    };
     
    /**
     * Handles the cartoon static-image download that uilogic starts after setting mIsreq. Both
     * outcomes reset mIsreq so a later resume can try again.
     */
    private Handler mStaticmapHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
            case 20019:
                mIsreq = false;
                dismissProgress();
                Toast.makeText(BusinessHistorySettingActivity.this,
                        R.string.download_fail, Toast.LENGTH_SHORT)
                        .show();
                break;
            case 20021:
                dismissProgress();
                mIsreq = false;
                RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
                mChangeImgView.setLayoutParams(lp);
                mChangeImgView.setLayoutParams(lp);
                // Reads the image from the same big-image path and code + ".lp" name that uilogic
                // checks first, stretched to fill its parent.
                mChangeImgView.setImageBitmap(CartoonResUtil.getBitmap(SystemStorage.getBigImagePath()+mContentCode+".lp"));
                break;
            default:
                break;
            }
        }
    };
    
    /**
     * @param bigmappath
     * 设置图像
     */
    private void uilogic(String bigmappath){
        // Chooses one of four display paths, based on mIsCartoon, a "/" in the content code, and
        // what is already on local storage. The bh_bottom bar is hidden when the item is the
        // current one.
        if (mIsCurrent == true) {
            mBhbottom.setVisibility(View.GONE);
        }else {
            mBhbottom.setVisibility(View.VISIBLE);
        }
        // Local file name of the cartoon static image; for example, code "abc" gives "abc.lp".
        String bigmap = mContentCode+".lp";
        if (!mIsCartoon) { 
            // A "/" marks a custom business image, drawn as a plain bitmap; other business codes
            // are animation packages.
            if (mContentCode.contains("/")) {
                 mBitmapBg = BusinessResUtil.getTeleShow(mContentCode);
                 if (mBitmapBg==null || mBitmapBg.isRecycled()) {
                     LOGGER.i("是商务自定义历史形象， 不存在  mContentCode： "+mContentCode);
                    showProgress(getResources().getString(R.string.m_hasreq));
                    // The missing image is fetched with downloadDIYImage and drawn by updateUI
                    // when the download finishes. mIsZipDownload stays false because there is
                    // nothing to unpack.
                    DownloadLogic.downloadDIYImage(mBusinessDownHandler, mContentCode,
                            30000);
                    mIsZipDownload = false;
                }else {
                    LOGGER.i("是商务自定义历史形象，存在");
                    mBitmapBg = BusinessResUtil.getLocalBitmap(mBitmapBg);
                    mChangeImgView.setImageBitmap(mBitmapBg);
                }
            }else {
                // A package already on storage plays at once through showAnim. Otherwise it is
                // downloaded as an archive, so mIsZipDownload is set and drawing waits for the
                // unzip-finish message.
                if (CartoonResUtil.isExistByCode(mContentCode)) {
                    LOGGER.i("是商务历史形象，存在");
                    showAnim();
                }else {
                    LOGGER.i("是商务历史形象，不存在  mContentCode ："+mContentCode);
                    showProgress(getResources().getString(R.string.m_hasreq));
                    DownloadLogic.downloadBusinessImagePackage(mBusinessDownHandler, mContentCode,
                            30000);
                    mIsZipDownload = true;
                }
            }
        }else {                         
	         // The entries name the action buttons that mButtonAm builds, and a non-empty list
	         // selects the animated cartoon view.
	         List<String> list = CartoonResUtil.checkCartoonId(mContentCode);
	         if (list != null && list.size()>0) {
	        	 LOGGER.i("是卡通历史形象，并且存在");
	        	 //背景图
                 View bgLayout = findViewById(R.id.bgLayout);
                 // The previous bitmap is recycled before the field is replaced. When no
                 // background picture is available, the default drawable is used.
                 if (mBitmapBg != null && !mBitmapBg.isRecycled()) {
                     mBitmapBg.recycle();
                     mBitmapBg = null;
                 }
                 mBitmapBg = CartoonResUtil.getBgPic(mContentCode);
                 if (mBitmapBg != null && !mBitmapBg.isRecycled()) {
                     bgLayout.setBackgroundDrawable(new BitmapDrawable(mBitmapBg));
                 } else {
                     bgLayout.setBackgroundResource(R.drawable.mycallshow_bg);
                 }
	        	 //卡通动画
                 LinearLayout llayout=(LinearLayout)findViewById(R.id.FrameLayout02);
                 // Old buttons are removed first because this code runs on every resume and would
                 // otherwise add a second set.
                 llayout.removeAllViews();
                 mChangeImgView.setBackgroundDrawable(null);
                 
                 mButtonAm(list,llayout);
                 // The shake listener is created once and kept. mPersonalAnim is recreated here
                 // after each onPause nulls it, then the listener is registered and started and
                 // the timed animation begins.
                 if (mShakeListener == null) {
                     mShakeListener = new PhoneShakeListener(this);
                 }
                 if (mPersonalAnim == null) {
                     mPersonalAnim = new PersonalAnim(mSurfaceHolder, this, mContentCode);
                 }
                 if (mPersonalAnim != null) { 
                     mShakeListener.registerOnShakeListener(this);           
                     mShakeListener.start();
                     mPersonalAnim.doTimeAnim();
                 }
	         }else {
	        	 LOGGER.i("是卡通历史形象，并且不存在");
	        	//静态图片
	        	 mBitmapBg = CartoonResUtil.getBitmap(SystemStorage.getBigImagePath()+bigmap);
	        	 if (mBitmapBg!=null && !mBitmapBg.isRecycled()) { //本地有静态大图时
	        		RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);
	      		    mChangeImgView.setLayoutParams(lp);
	                  mChangeImgView.setLayoutParams(lp);
	        		  mChangeImgView.setImageBitmap(mBitmapBg);
	        		  LOGGER.d("SD 有  图片"+SystemStorage.getCachePath()+bigmap);
	        	 }else {  //本地没有静态大图时
	        		 LOGGER.d("SD 没有  图片"+SystemStorage.getCachePath()+bigmap);
	        		 showProgress(getResources().getString(R.string.m_hasreq));
	        		 // Prevents a second resume from starting another download while one is
	        		 // pending; mStaticmapHandler resets the flag.
	        		 if(!mIsreq){
	        			 mIsreq = true;
	        			 DownloadLogic.downloadMarketCartoonStaticImage(mStaticmapHandler, bigmappath, 30000,  bigmap);
	        			 }
	        		 }
	         }
        }
     }    
            
    
    /**
     * @param list  动态按钮
     * @param llayout //动态按钮父类
     */
    private void mButtonAm(List<String> list ,LinearLayout llayout){
        // Builds one button per list entry, each showing the getButtonBtm bitmap for that entry.
        // Minimum sizes depend on density: width 75 and height 71 at high density or above, 49 and
        // 44 below. The real size is 75x71 scaled by UIHelper's screen scales; for example, a
        // width scale of 1.5 gives 112 px after truncation.
        final int  denisty=getResources().getDisplayMetrics().densityDpi;
        for (int i = 0; i < list.size(); i++) {
        	// A final copy of the 1-based position is needed because the listener runs later; with
        	// three entries the buttons send ids 1, 2 and 3 to setButId.
        	final int id=i+1;
            ImageView imageView = new ImageView(this);
            if(denisty>=DisplayMetrics.DENSITY_HIGH)
            {
                imageView.setMinimumHeight(71);
                imageView.setMinimumWidth(75);
            }   
            else
            {
                imageView.setMinimumHeight(44);
                imageView.setMinimumWidth(49);
            }
            int width = (int) (75.0F * UIHelper.getmScreenScaleWidth());
            int height = (int) (71.0F * UIHelper.getmScreenScaleHeight());
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
            Bitmap buttonBitmap1 = CartoonResUtil.getButtonBtm(mContentCode, list.get(i));
            imageView.setBackgroundDrawable(new BitmapDrawable(buttonBitmap1));
            imageView.setLayoutParams(params);
            imageView.setOnClickListener(new View.OnClickListener(){
                @Override
                public void onClick(View v) {
                    if (mPersonalAnim != null) {
                        mPersonalAnim.setButId(id);
                        mPersonalAnim.doButtonAnim();
                    }
                }
            });
            int lwidth = (int) (75.0F * UIHelper.getmScreenScaleWidth());
            int lheight = (int) (71.0F * UIHelper.getmScreenScaleHeight());
            // These params, which add a 10 px bottom margin, replace the ones set on the view
            // above when addView attaches it.
            LinearLayout.LayoutParams lParams = new LinearLayout.LayoutParams(lwidth, lheight);
            lParams.bottomMargin = 10;
            llayout.addView(imageView,lParams);
        }
    }
    
    
    /**
     * Plays the business animation only when isAnimPlay allows it. The instance is kept so touches
     * and onPause reach it.
     */
    private void showAnim() {
        mBusinessAnim = new BusinessAnim(mSurfaceHolder, this, mContentCode, true);
        if (mBusinessAnim.isAnimPlay()) {
            mBusinessAnim.doBusinessAnim();
        }
    }
    /**
     * Redraws after a business download, first stopping any default animation. For a package code,
     * the business animation plays and hides the image view when it can. Otherwise the call-show
     * bitmap is shown, rotated by ImageUtils.rotate. The default animation is the fallback when
     * there is no bitmap or the code is empty.
     */
    private void updateUI(String resourceUrl) {
        if (mDefaultAnim != null) {
            mDefaultAnim.stopAllAnim();
            mDefaultAnim = null;
        }
        if (!resourceUrl.contains("/")) {
            mBusinessAnim = new BusinessAnim(mSurfaceHolder, this, resourceUrl, true);
            if (mBusinessAnim.isAnimPlay()) {
                LOGGER.i("do businessAnim contentcode=" + resourceUrl);
                mChangeImgView.setVisibility(View.GONE);
                mBusinessAnim.doBusinessAnim();
            } else {
                if (!ParsonalUtil.isStringNull(resourceUrl)) {
                    mBitmapBg =  BusinessResUtil.getTeleShow(resourceUrl);
                    if (mBitmapBg != null && !mBitmapBg.isRecycled()) {
                        mChangeImgView.setImageBitmap(ImageUtils.rotate(mBitmapBg, ImageUtils.getPath(resourceUrl)));
                    } else {
                        showDefaultAnim();
                    }
                } else {
                    showDefaultAnim();
                }
            }
        } else {
            if (!ParsonalUtil.isStringNull(resourceUrl)) {
            	mBitmapBg = BusinessResUtil.getTeleShow(resourceUrl);
                if (mBitmapBg != null && !mBitmapBg.isRecycled()) {
                    // For a custom image, the surface is hidden so the bitmap in the image view is
                    // not covered.
                    mSurfaceView.setVisibility(View.INVISIBLE);
                    mChangeImgView.setVisibility(View.VISIBLE);
                    mChangeImgView.setImageBitmap(ImageUtils.rotate(mBitmapBg, ImageUtils.getPath(resourceUrl)));
                    
                } else {
                    showDefaultAnim();
                }
            }
        }
    }
    
    /**
     * Hides the image view so the animation on the surface shows. The instance is kept in
     * mDefaultAnim so updateUI and onPause can stop it.
     */
    private void showDefaultAnim() {
        LOGGER.i("------DefaultAnim------");
        mChangeImgView.setVisibility(View.GONE);
        mDefaultAnim = new DefaultAnim(mSurfaceHolder, this);
        mDefaultAnim.doDefaultAnim();
        
    }
    
        @Override
        protected void showProgress(String title) {
            try {
                dismissProgress();
                mDownDialog = new ProgressDialog(this);
                if (title == null) {
                    mDownDialog.setMessage(getString(R.string.please_wait));
                } else {
                    mDownDialog.setMessage(title);
                }
                mDownDialog.setCanceledOnTouchOutside(false);
                mDownDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                    @Override
                    public boolean onKey(DialogInterface arg0, int keyCode, KeyEvent keyEvent) {
                        boolean tag = false;
                        if (KeyEvent.KEYCODE_BACK == keyCode) {
                            tag = true;
                            dismissProgress();
                        }
                        return tag;
                    }
                });
                mDownDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        @Override
        protected void dismissProgress() {
            if (mDownDialog != null) {
                mDownDialog.dismiss();
                mDownDialog = null;
            }
    }
        @Override
        protected void onDestroy() {
            super.onDestroy();
            if (mPersonalAnim!=null) {
                mPersonalAnim=null;
            }
            StackManager.getInstance().popActivity(this);
            mSurfaceView= null;
            mSurfaceHolder = null;
            dismissProgress();
            releaseBitmap();
        }
        
        /**
         * Recycles mBitmapBg only while it is still live; a bitmap that is already recycled stays
         * referenced, and the isRecycled checks elsewhere skip it.
         */
        private void releaseBitmap(){
            if (mBitmapBg!=null && !mBitmapBg.isRecycled()) {
                mBitmapBg.recycle();
                mBitmapBg=null;
            }
        }
        
        
        @Override
        public boolean onTouchEvent(MotionEvent event) {

            switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:

                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                if (mPersonalAnim != null) {
                    mPersonalAnim.doTouchAnim(Float.valueOf(event.getX()).intValue(), Float.valueOf(event.getY())
                            .intValue());
                }else if(mBusinessAnim != null) {
                    mBusinessAnim.doTouchAction(Float.valueOf(event.getX()).intValue(), Float.valueOf(event.getY())
                    .intValue());
                }
                return true;
            }
            return super.onTouchEvent(event);
        }


        @Override
        public void onShake(int flag) {
            if ((null == mPersonalAnim) || mShakeListener == null) {
                return;
            }
            // 当手机开始摇动时播放摇动动画
            if (flag == 0) {
                mPersonalAnim.doShakeAnim();
            }
            // 播放下落动画
            else if (1 == flag && !mPersonalAnim.mIsDown) {
                if ((mShakeListener.mDownFlag != 0) && (1 == mShakeListener.mDownFlag)) {
                    mPersonalAnim.doDownAnim();
                    mShakeListener.mDownFlag = 2; // 播放完毕标识
                }
            }
        }

        @Override
        protected void onPause() {
            super.onPause();
            if (mPersonalAnim != null) {
                mShakeListener.stop();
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
            // The bitmap is recycled here and reloaded in onResume, so the views drop it first
            // and mBitmapBg must never be used while paused.
            if (mBitmapBg != null) {
                if (mChangeImgView.getDrawable() instanceof BitmapDrawable
                        && ((BitmapDrawable) mChangeImgView.getDrawable()).getBitmap() == mBitmapBg) {
                    mChangeImgView.setImageBitmap(null);
                }
                View bgLayout = findViewById(R.id.bgLayout);
                if (bgLayout.getBackground() instanceof BitmapDrawable
                        && ((BitmapDrawable) bgLayout.getBackground()).getBitmap() == mBitmapBg) {
                    bgLayout.setBackgroundDrawable(null);
                }
            }
            releaseBitmap();
        }
    
        @Override
        protected void onStop() {
            // Stops the cartoon animation again if one is still held at this point.
            super.onStop();
            if (mPersonalAnim != null) {
                mPersonalAnim.stopAllAnim();
            }
        }
}
