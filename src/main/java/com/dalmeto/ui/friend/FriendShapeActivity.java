/*
 * Shows a friend's figure in one of two modes, chosen each time doResume runs from the friend's
 * content code. If CartoonResUtil lists animation ids for that code, PersonalAnim draws onto a
 * transparent SurfaceView and reacts to a timer, to buttons, to touches and to phone shakes.
 * Otherwise a static big image is shown, and it is downloaded behind a progress dialog when it is
 * not yet present; a touch then offers to download the animation package. Both downloads report
 * back through mHandler, which reads a message code one way or the other depending on
 * mIsDownLoadingBigmap. Once the animation unzip finishes, doResume runs again and switches the
 * screen to animation mode.
 */
package com.dalmeto.ui.friend;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceHolder.Callback;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.friend.UIHelper;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.logic.DownloadLogic;
import com.dalmeto.logic.FriendLogic;
import com.dalmeto.logic.FriendShapeLogic;
import com.dalmeto.logic.SyncContactAndFriendLogic;
import com.dalmeto.market.ui.MagicMarketActivity;
import com.dalmeto.mode.anim.PersonalAnim;
import com.dalmeto.mode.info.PhoneShakeListener;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.ui.BaseActivity;
import com.dalmeto.ui.widget.MyToast;
import com.dalmeto.util.CartoonResUtil;
import com.dalmeto.util.NetworkUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.List;

/**
 * 好友中，形象显示和动画的显示
 */
public class FriendShapeActivity extends BaseActivity implements
        OnClickListener,OnTouchListener,PhoneShakeListener.OnShakeListener{
    private static final String TAG = "FriendShapeActivity";
    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(FriendShapeActivity.class);
    private Button mBacnBtn;
    private ImageView mShapeImage;
    private RelativeLayout mRelativeLayout;
    private RelativeLayout mCallRelativeLayout;
    private RelativeLayout mMagicRelativeLayout;
    private Button mTurnDetailBtn;
    private TextView mTopText;
    private Friend mFriend;
    /**
     * Default value only; doResume replaces it with the friend's trimmed content code, which keys
     * every resource lookup, download request and download-state query below.
     */
    private String mContentCode = "boy";
    private LinearLayout mButtonAnimLayout;
    /**
     * Non-null only while animation mode is live. initCartoon creates it, onStop sets it to null,
     * and so every caller checks for null first.
     */
    private PersonalAnim mPersonAnim = null;
    private SurfaceView mSurfaceView;
    private SurfaceHolder mSurfaceHolder;
    /**
     * Background picture for the layout. It is reused across resumes unless null or recycled, and
     * it is recycled in onDestroy.
     */
    private Bitmap mBgBitmap;
    /**
     * Static big image used as the layout background by setBackGround(true). It is reloaded only
     * when null or recycled.
     */
    private Bitmap mShapeBitmap;
    /**
     * First frame shown on mShapeImage while the static big image is missing.
     */
    private Bitmap mFirstBitmap;
    /**
     * Set in doResume when CartoonResUtil returns at least one animation id. It selects which
     * branch of onTouchEvent handles a touch.
     */
    private boolean mShapeCartoonExist=false;
    /**
     * True from the moment a static-image download request is accepted until mHandler sees finish,
     * failure or an unknown code. While it is true, touches are ignored and mHandler uses its
     * static-image branch.
     */
    private boolean mIsDownLoadingBigmap;
    private Dialog mDownAlertDialog;
    
    /**
     * Set by any click and cleared by UNLOCK_BUTTON 1000 ms later, so clicks within that second do
     * nothing.
     */
    private boolean mIsBtnLocked;
    private static final int UNLOCK_BUTTON = 0x10001;
    /**
     * Assigned only in showDownLoadProgress. Static-image progress messages arrive only while
     * mIsDownLoadingBigmap is true, and that flag is set together with the dialog.
     */
    private TextView mProgressTxt;
    private ProgressBar mLoadingProgress;
    private TextView mProgressText; // 进度条文字
    /**
     * Captured in doDownloadCartoon, then read by showDlg and its OK button to pick the message
     * text and the request code.
     */
    private int mNetType; // 网络类型
    /**
     * The only dialog type that showDlg is called with here; it enables the network-dependent
     * message.
     */
    private static int DIALOGTYPE = 0x07;
    /**
     * Set when the user confirms the animation download, refreshed from DownloadLogic in doResume,
     * and cleared on unzip finish or download failure.
     */
    private boolean mIsDowning = false; // 是否正在下载动画
    /**
     * Refreshed only in doResume. A touch in static mode shows the unzip toast while it is true.
     */
    private boolean mIsUnZiping=false;

    private PhoneShakeListener mShakeListener = null;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the shared friend update count and id list held by UIHelper each time this screen
        // is created.
        UIHelper.getInstance().friendUpdCount = 0;
        UIHelper.getInstance().updUIds = null;
        setContentView(R.layout.friendshape);
        // Hardware volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // getWidget must run first, because initWidget uses the views it looks up.
        getWidget();
        initWidget();
    }
    
    @Override
    protected void onStart() {
        super.onStart();
    }

    /**
     * Receives the delayed UNLOCK_BUTTON message posted by onClick and lifts the click lock.
     */
    private Handler mUnLockHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case UNLOCK_BUTTON:
                mIsBtnLocked = false;
                break;
            }
        }
    };
    
    @Override
    protected void onResume() {
        super.onResume();
        doResume();
    }
    /**
     * Adds one image button per animation id, using each id to fetch its picture. The button at
     * list index i plays button animation i+1, so the first id maps to button 1. Each size is
     * 75x71 scaled by UIHelper's screen scale; at scale 1.5 that gives (int)112.5 = 112 by
     * (int)106.5 = 106.
     */
    private void mButtonAm(List<String>list,LinearLayout llayout){        
        int denisty=this.getResources().getDisplayMetrics().densityDpi;
        LinearLayout.LayoutParams params;
        for (int i = 0; i < list.size(); i++) {
            ImageView imageView = new ImageView(this);
            // Minimum sizes depend on density: 75x71 at high density and above, 44x49 below it.
            if (denisty >= DisplayMetrics.DENSITY_HIGH) {
                imageView.setMinimumHeight(71);
                imageView.setMinimumWidth(75);
            } else {
                imageView.setMinimumHeight(44);
                imageView.setMinimumWidth(49);
            }
            
            int width = (int) (75 * UIHelper.getmScreenScaleWidth());
            int height = (int) (71 * UIHelper.getmScreenScaleHeight());
            params = new LinearLayout.LayoutParams(width,height);
            Bitmap buttleleBM = CartoonResUtil.getButtonBtm(mContentCode,list.get(i));
            imageView.setBackgroundDrawable(new BitmapDrawable(buttleleBM));                
            imageView.setLayoutParams(params);
            final int id=i+1;
            imageView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if(mPersonAnim!=null){
                        mPersonAnim.setButId(id);
                        mPersonAnim.doButtonAnim();
                    }
                }
            });
            
            // This second LayoutParams, with a 10 px bottom margin, is the one addView applies,
            // and it replaces the params set on the line above.
            int lwidth = (int) (75 * UIHelper.getmScreenScaleWidth());
            int lheight = (int) (71 * UIHelper.getmScreenScaleHeight());
            params = new LinearLayout.LayoutParams(lwidth,lheight);
            params.bottomMargin = 10;
            llayout.addView(imageView,params);
        }
    }    
    /**
     * Runs on every resume and again when mHandler reports that the animation unzip finished. It
     * rebuilds the buttons, picks animation or static mode, and re-attaches download state.
     */
    private void doResume() {        
        mShapeImage.setVisibility(View.VISIBLE);
        mShapeCartoonExist=false;
        mContentCode = mFriend.getContentCode();
        if (mContentCode != null) {
            mContentCode = mContentCode.trim();
        }
        //移除动画按钮
        mButtonAnimLayout.removeAllViews();
        // Removing the old views first keeps repeated calls from stacking duplicate buttons.
        List<String> list = CartoonResUtil.checkCartoonId(mContentCode);
        if (list != null && list.size() > 0) {
          mButtonAm(list,mButtonAnimLayout);
          mShapeCartoonExist=true;
        }
      
        if (mShapeCartoonExist) {
            //设置背景bitmap
            if (mBgBitmap == null || mBgBitmap.isRecycled()) {
                mBgBitmap = CartoonResUtil.getBgPic(mContentCode);
            }

            if (mBgBitmap != null && !mBgBitmap.isRecycled()) {
                mRelativeLayout.setBackgroundDrawable(new BitmapDrawable(mBgBitmap));
            }
            // Clears the figure image so that only the surface animation shows over the
            // background.
            mShapeImage.setBackgroundDrawable(null);
            initCartoon();
        } else {
            // Static mode uses the big image when it exists. Otherwise it shows the first frame
            // plus the background and asks for the big image to be downloaded.
            boolean staticMap = FriendShapeLogic.checkBigmapExist(mContentCode);
            LOGGER.d("class==" + TAG+"userid=="+(AppContext.getInstance().getLoginUserId())  + "==doResume staticMap==" + staticMap);
            setBackGround(staticMap);
            // The flag check keeps a second resume from starting another download while one is
            // running. The flag is set only when FriendShapeLogic accepts the request.
            if (!staticMap && !mIsDownLoadingBigmap) {
                // 发送下载静态图命令
                boolean isSendDownLoad = FriendShapeLogic.downLoadShapeImage(mContentCode, mHandler);
                if (isSendDownLoad) {
                    mIsDownLoadingBigmap = true;
                    showDownLoadProgress();
                }

            }
        }
        // 70004：动画资源类型
        mIsDowning = DownloadLogic.isTaskDownloading(mContentCode,70004);
        mIsUnZiping=DownloadLogic.isUnZiping(mContentCode, 70004);
        DownloadLogic.setDownloadHandler(mContentCode, 70004, mHandler);
        if(mIsDowning){
            mProgressText.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Order matters: the shake listener starts, PersonalAnim is bound to the surface holder, the
     * static image is hidden, and the timed idle animation begins. A new listener and animator are
     * created on every call.
     */
    private void initCartoon() {
        mShakeListener = new PhoneShakeListener(this);
        mShakeListener.registerOnShakeListener(this);
        mShakeListener.start();
        mPersonAnim = new PersonalAnim(mSurfaceHolder,this,mContentCode);       
        mShapeImage.setVisibility(View.INVISIBLE);        
        mPersonAnim.doTimeAnim();
    }    

    /**
     * Stops animation and shake input, but keeps mPersonAnim until onStop.
     */
    @Override
    protected void onPause() {
        super.onPause();
            if(mPersonAnim!=null){
                mPersonAnim.stopAllAnim();
            }
            if(mShakeListener!=null){
                mShakeListener.stop();
                mShakeListener.unregisterOnShakeListener(this);
            }
    }

    /**
     * Dropping mPersonAnim here means the next onResume rebuilds it through doResume and
     * initCartoon.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (mPersonAnim != null) {
            mPersonAnim.stopAllAnim();
            mPersonAnim = null;
        }

    }

    /**
     * Backgrounds are detached from the views before the bitmaps are recycled, so no view is left
     * holding a recycled bitmap.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mShapeImage != null) {
            mShapeImage.setBackgroundDrawable(null);
        }
        if(mRelativeLayout!=null){
            mRelativeLayout.setBackgroundDrawable(null);   
        }
        LOGGER.d("class==" + TAG+"userid=="+(AppContext.getInstance().getLoginUserId()) + "onDestroy==");
        if(mPersonAnim!=null){
            mPersonAnim.stopAllAnim();
        }
        if (mBgBitmap != null) {
            if (!mBgBitmap.isRecycled()) {
                mBgBitmap.recycle();
            }
            mBgBitmap = null;
        }
        if(mFirstBitmap!=null){
            if(!mFirstBitmap.isRecycled()){
                mFirstBitmap.recycle();
            }
            mFirstBitmap=null;
        }
        if(mShapeBitmap!=null){
            if(!mShapeBitmap.isRecycled()){
                mShapeBitmap.recycle();
            }
           mShapeBitmap=null; 
        }

    }

    protected void getWidget() {
        mRelativeLayout = (RelativeLayout) findViewById(R.id.friendshape);
        mProgressText = (TextView) findViewById(R.id.friendshape_progress);
        mSurfaceView = (SurfaceView) findViewById(R.id.friendshape_surfaceview);
        mShapeImage = (ImageView) findViewById(R.id.friendshape_imageview);
        mBacnBtn = (Button) findViewById(R.id.friendshape_leftbtn);
        mTopText = (TextView) findViewById(R.id.friendshape_centertx);
        mTurnDetailBtn = (Button) findViewById(R.id.friendshape_rightbtn);
        mButtonAnimLayout=(LinearLayout)findViewById(R.id.buttom_ainmation);
        mMagicRelativeLayout = (RelativeLayout) findViewById(R.id.bm_friendshape_magic);
        mCallRelativeLayout = (RelativeLayout) findViewById(R.id.b_friendshape_call);
        
        // Drawing the surface on top with a transparent format lets the animation appear over the
        // layout background.
        mSurfaceView.setZOrderOnTop(true);// 设置surfaceview放在顶层
        mSurfaceView.getHolder().setFormat(PixelFormat.TRANSPARENT);// 设置窗口透明

    }

    /**
     * Reads the Friend from the intent extras. mFriend must be set here before onResume, because
     * doResume calls mFriend.getContentCode() without a null check.
     */
    protected void initWidget() {
        mProgressText.setVisibility(View.INVISIBLE);
        mProgressText.setTextColor(Color.WHITE);
        mProgressText.getPaint().setFakeBoldText(true);
        mProgressText.setBackgroundColor(getResources().getColor(R.color.txt_bg_color)); // 设置成半透明
        Intent intent = getIntent();
        mFriend = SyncContactAndFriendLogic.bundleToFriend(intent.getExtras());
        mTopText.setText(mFriend.getName());
        mBacnBtn.setOnClickListener(this);

        mShapeImage.setOnTouchListener(this);
        mShapeImage.setOnClickListener(this);

        mTurnDetailBtn.setOnClickListener(this);

        mMagicRelativeLayout.setOnClickListener(this);
        mCallRelativeLayout.setOnClickListener(this);
        mSurfaceHolder = mSurfaceView.getHolder();
        mSurfaceView.setZOrderOnTop(true);// 设置surfaceview放在顶层
        mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);// 设置窗口透明
        // The callbacks are empty; PersonalAnim receives the holder directly in initCartoon.
        mSurfaceHolder.addCallback(new Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            }
        });
    }

    /**
     * Debounces clicks. For example, with taps at 0 ms and 300 ms, the second sees the lock and is
     * ignored, and clicks work again after about 1000 ms.
     */
    @Override
    public void onClick(View v) {
        if (!mIsBtnLocked) {
            mIsBtnLocked = true;
            mUnLockHandler.sendEmptyMessageDelayed(UNLOCK_BUTTON, 1000);
            if (mBacnBtn == v) {
                // Back returns RESULT_OK to the caller.
                setResult(RESULT_OK);
                this.finish();
            } else if (mTurnDetailBtn == v) {
                Log.i("tester", "click");
                Intent intent = new Intent();
                Bundle friendBundle = SyncContactAndFriendLogic.friendToBundle(mFriend);
                intent.putExtras(friendBundle);
                intent.setClass(FriendShapeActivity.this, FriendDetailActivity.class);
                startActivity(intent);
            } else if (mMagicRelativeLayout == v) {
                turnToMagic();
            } else if (mCallRelativeLayout == v) {
                Intent intent = new Intent();
                // The call URI is the R.string.tel prefix followed by the friend's phone number.
                intent.setAction(Intent.ACTION_CALL);// 添加拨打电话的action
                intent.setData(Uri.parse(getString(R.string.tel) + mFriend.getPhoneNumber()));
                startActivity(intent);
            }
        }
    }

    /**
     * Touches on mShapeImage go through the activity's own touch logic.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) { 
    	return onTouchEvent(event);
    }

    /**
     * Returns false without action while the static image is downloading. In static mode an
     * ACTION_DOWN checks the code, the download state, the unzip state and the network before
     * opening the download dialog. In animation mode an ACTION_UP plays a touch animation at the
     * touch point.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean result =false;
        if(!mIsDownLoadingBigmap){
        if(!mShapeCartoonExist){
            if(event.getAction()==MotionEvent.ACTION_DOWN){                
                // A null or empty content code has no package to download, so the touch is
                // dropped.
                if(mContentCode==null || "".equals(mContentCode)){
                    return result;
                }
                // Asks DownloadLogic directly as well, because mIsDowning was only refreshed at
                // the last resume.
                boolean mNativeIsDowning = DownloadLogic.isTaskDownloading(mContentCode, 70004);
                if (mNativeIsDowning||mIsDowning) {
                    MyToast.getInstance(FriendShapeActivity.this).showToast(R.string.downloading, 1);
                    return result;
                }
                if(mIsUnZiping){
                    MyToast.getInstance(FriendShapeActivity.this).showToast(R.string.magic_unzip, 1);
                    return result;
                }
                if(!mIsDowning && !mIsUnZiping){
                    boolean mFlag = NetworkUtil.isnetWorkAvilable(this);
                    if (mFlag) {
                        doDownloadCartoon();
                    } else {
                        // With no network, the inline text reports failure instead of opening the
                        // dialog.
                        mProgressText.setText(R.string.download_fail);
                        mProgressText.setVisibility(View.VISIBLE);
                    }                    
                }
            }
            result= super.onTouchEvent(event);
        }else{
         // 抬起时按触点的X,Y坐标播放触摸动画
            switch (event.getAction()) {
               case MotionEvent.ACTION_DOWN:
                   // Returning true for ACTION_DOWN keeps the gesture, so the matching ACTION_UP
                   // reaches this method.
                   break;
               case MotionEvent.ACTION_UP:
                   Float x = null;
                   Float y = null;
                   x = event.getX();
                   y = event.getY();
                        if(mPersonAnim!=null){
                            mPersonAnim.doTouchAnim(x.intValue(),y.intValue());
                        }
                   break;
               default:
                   return super.onTouchEvent(event);
               }
            result=true;
        }
        }
        return result;
    }
    
    /**
     * Flag 0 plays the shake animation. Flag 1 plays the down animation only when the figure is
     * not already down and the listener's mDownFlag is 1; mDownFlag is then set to 2, so further
     * flag 1 calls do not replay it while it stays 2.
     */
    @Override
    public void onShake(int flag) {
        if(mPersonAnim==null || mShakeListener==null){
            return ;
        }
        if (flag == 0){
            mPersonAnim.doShakeAnim();
            
        }else if(1 == flag){
            if(!mPersonAnim.mIsDown){
                    if(mShakeListener.mDownFlag == 0){
                        // 默认状态不处理
                    }else if(mShakeListener.mDownFlag == 1){
                        mPersonAnim.doDownAnim();
                        mShakeListener.mDownFlag = 2;
                    }
            }
        }
        
    }

    // 转到魔法市场
    private void turnToMagic() {
        Intent intent = new Intent();
        intent.setClass(FriendShapeActivity.this, MagicMarketActivity.class);
        Bundle friendBundle = SyncContactAndFriendLogic.friendToBundle(mFriend);
        intent.putExtras(friendBundle);
        startActivity(intent);
    }
    
    /**
     * Handles download callbacks for both kinds of download. While mIsDownLoadingBigmap is true,
     * codes are read as static-image progress (20020), finish (20021) or failure (20019).
     * Otherwise they are read as animation download and unzip events.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msgs) {
            LOGGER.d("class==FriendShapeActivity"+"userid=="+(AppContext.getInstance().getLoginUserId()) + "mHandler ==" + msgs.what);
            if (mIsDownLoadingBigmap) {
                switch (msgs.what) {
                case 20020: // 下载进度
                    LOGGER.d("class==FriendShapeActivity"+"userid=="+(AppContext.getInstance().getLoginUserId()) + "DOWNLOAD_PROGRESS" + msgs.arg1);
                    // arg1 carries the percentage; for example, 45 shows "45%" and sets the bar to
                    // 45.
                    mProgressTxt.setText(msgs.arg1 + "%");
                    mLoadingProgress.setProgress(msgs.arg1);
                    break;
                case 20021: // 下载完成
                    // After finishing, the big image replaces the first frame, and the contact
                    // photo is synced for this friend.
                    LOGGER.d("class==FriendShapeActivity"+"userid=="+(AppContext.getInstance().getLoginUserId()) + "==mIsDownLoadingBigmap==" + "ZipDownloadListener.DOWNLOAD_FINISH");                    dismissProgress();
                    mIsDownLoadingBigmap = false;
                    setBackGround(true);
                    SyncContactAndFriendLogic.syncSingleContactPhoto(mFriend);
                    
                    break;
                case 20019: // 下载失败
                    LOGGER.d("class==FriendShapeActivity"+"userid=="+(AppContext.getInstance().getLoginUserId()) + "==mIsDownLoadingBigmap==" + "ZipDownloadListener.DOWNLOAD_FAIL");                    dismissProgress();
                    mIsDownLoadingBigmap = false;
                    Toast.makeText(FriendShapeActivity.this,getResources().getString(R.string.download_fail),Toast.LENGTH_SHORT).show();
                    break;
                default:

                    // Any other code ends the static download as if it finished and tries to show
                    // the big image.
                    dismissProgress();
                    mIsDownLoadingBigmap = false;
                    setBackGround(true);
                    break;
                }
            } else {
                switch (msgs.what) {
                // On unzip completion, listeners are told that this friend was updated. doResume
                // switches to animation mode only when this activity is on top; otherwise the next
                // onResume does it.
                case 80001: // 动画下载解压完成
                    mIsDowning = false;
                    Toast.makeText(FriendShapeActivity.this,
                            getResources().getString(R.string.download_finish),
                            Toast.LENGTH_SHORT).show();
                    mProgressText.setVisibility(View.GONE);
                    FriendLogic.sendBroadcastForUpdate(mFriend.getUserId());
		    if(AppContext.getInstance().getTopActivity()==FriendShapeActivity.this){
       		LOGGER.d("userid=="+(AppContext.getInstance().getLoginUserId()) + "mHandler == UNZIP_FINISH Top Activity is this");
                     doResume();
		   }
		   LOGGER.d("userid=="+(AppContext.getInstance().getLoginUserId()) + "mHandler == UNZIP_FINISH Top Activity is not this");
                    break;
                case 20019: // 下载失败
                    mProgressText.setVisibility(View.GONE);
                    LOGGER.d("class==FriendShapeActivity"+"userid=="+(AppContext.getInstance().getLoginUserId()) + "mHandler == DOWNLOAD_FAIL");                    
                    mIsDowning = false;
                    dismissProgress();
                    // arg1 holds the failure reason, which picks the toast: no SD space, no SD
                    // card, missing file, or a general failure.
                    switch ((msgs.arg1)) {
                    case 20000: // SD卡空间不足
                        Toast.makeText(FriendShapeActivity.this, getResources().getString(R.string.sd_noroom), Toast.LENGTH_SHORT)
                                .show();
                        break;
                    case 20001: // SD卡不存在
                        Toast.makeText(FriendShapeActivity.this, getResources().getString(R.string.insert_sd), Toast.LENGTH_SHORT)
                                .show();
                        break;
                    case 20012: // 下载文件不存在
                        Toast.makeText(FriendShapeActivity.this,
                        getResources().getString(R.string.down_file_not_exist),
                        Toast.LENGTH_SHORT).show();
                    break;
                    default:
                        Toast.makeText(FriendShapeActivity.this,
                                getResources().getString(R.string.download_fail),
                                Toast.LENGTH_SHORT).show();
                        break;
                    }
                    break;

                case 20020: // 下载进度
                    mProgressText.setVisibility(View.VISIBLE);
                    // Shows the downloading label followed by the percentage in arg1.
                    mProgressText.setText(getString(R.string.downing) + msgs.arg1 + "%");
                    break;
                case 80002: // 解压进度
                	mProgressText.setVisibility(View.VISIBLE);
                	mProgressText.setText(getString(R.string.unziping) + msgs.arg1 + "%");
                    break;
                case 80000: // 解压失败
                    mProgressText.setVisibility(View.GONE);
                    Toast.makeText(FriendShapeActivity.this, getResources().getString(R.string.unzip_file_fail), Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        }
    };

    /**
     * With true, it shows the static big image as the layout background, hides the figure view,
     * and falls back to default_anim_0001 if the image cannot be loaded. With false, it shows the
     * first frame on the figure view over the background picture, with the same fallback for the
     * layout.
     */
    private void setBackGround(boolean flag) {
        if (flag) {           
            mShapeImage.setBackgroundDrawable(null);
            mShapeImage.setVisibility(View.GONE);            
            if (mShapeBitmap == null || mShapeBitmap.isRecycled()) {
                LOGGER.d("class==FriendShapeActivity"+"userid=="+(AppContext.getInstance().getLoginUserId()) + "==setBackGround==" + "mShapeBitmap == null");
                mShapeBitmap = FriendShapeLogic.getShapeBigmap(mContentCode);
            }

            if (mShapeBitmap != null && !mShapeBitmap.isRecycled()) {
                mRelativeLayout.setBackgroundDrawable(new BitmapDrawable(mShapeBitmap));
                LOGGER.d("class==FriendShapeActivity"+"userid=="+(AppContext.getInstance().getLoginUserId()) + "==setBackGround==" + "mShapeBitmap == not null");
            } else {
                mRelativeLayout.setBackgroundResource(R.drawable.default_anim_0001);

            }
        } else {
            mShapeImage.setVisibility(View.VISIBLE);            
            if(mFirstBitmap==null || mFirstBitmap.isRecycled()){                
               mFirstBitmap=CartoonResUtil.getFirstPic(mContentCode);
            }
            if(mFirstBitmap!=null && !mFirstBitmap.isRecycled()){
               mShapeImage.setBackgroundDrawable(new BitmapDrawable(mFirstBitmap));

            }
            if(mBgBitmap==null || mBgBitmap.isRecycled()){
               mBgBitmap=CartoonResUtil.getBgPic(mContentCode);
           }
           
            if(mBgBitmap!=null && !mBgBitmap.isRecycled()){
                mRelativeLayout.setBackgroundDrawable(new BitmapDrawable(mBgBitmap));
            }else{
                mRelativeLayout.setBackgroundResource(R.drawable.default_anim_0001);                
            }
        }
    }


    // 发送下载请求
    private void doDownloadCartoon() {
        mNetType = UIHelper.getInstance().getNetworkType(this);
        LOGGER.d("class==FriendShapeActivity"+"userid=="+(AppContext.getInstance().getLoginUserId()) + "doDownloadCartoon" + " mNetType ==" + mNetType);
        showDlg(DIALOGTYPE); 
    }

    // 按网络类型提示用户是否继续下载
    private void showDlg(int type) {
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Panel);
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        window.setContentView(R.layout.dialog_layout_nocenter);
        TextView textView = (TextView)window.findViewById(R.id.dialog_message);
        textView.setTextColor(Color.BLACK);
        if (type == DIALOGTYPE) {
            if (mNetType == ConnectivityManager.TYPE_WIFI) {
                LOGGER.d("class==FriendShapeActivity"+"userid=="+(AppContext.getInstance().getLoginUserId()) + "showDlg" + "------" + "reminder_wifi_message");
                textView.setText(getString(R.string.reminder_wifi_message));
            } else {
                LOGGER.d("class==FriendShapeActivity"+"userid=="+(AppContext.getInstance().getLoginUserId()) + "showDlg" + "------" + "reminder_message");
                textView.setText(getString(R.string.reminder_message));
            }
        }
        Button okBtn = (Button) window.findViewById(R.id.dialog_ok);
        Button cancleBtn = (Button) window.findViewById(R.id.dialog_cancel);
        okBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                mProgressText.setVisibility(View.VISIBLE);
                mProgressText.setText(R.string.prepare_download);
                mIsDowning = true;
                if (mNetType == ConnectivityManager.TYPE_WIFI) {
                    // run() is called directly, so the download call runs on the click's thread
                    // rather than a new one.
                    new RepThread(mContentCode, 10003).run();
                } else if (mNetType == ConnectivityManager.TYPE_MOBILE) {
                    AppConfig.getInstance().setEnableMobileNet(1);
                    new RepThread(mContentCode, 10002).run();
                }
            }
        });

        cancleBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                dialog.dismiss();
                mProgressText.setVisibility(View.GONE);
            }
        });
        // Touching outside or pressing back cancels the dialog and hides the progress text, just
        // as the cancel button does.
        dialog.setOnCancelListener(new OnCancelListener() {
            
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();
                mProgressText.setVisibility(View.GONE);
            }
        });

    }
    
    /**
     * Shows the static-image download dialog with a progress bar and a percentage text, and keeps
     * those views for mHandler. The window is given the system-alert type. Any key event closes
     * the dialog.
     */
    private void showDownLoadProgress() {
        mDownAlertDialog = new Dialog(this, android.R.style.Theme_Panel);
        mDownAlertDialog.show();
        mDownAlertDialog.setCanceledOnTouchOutside(true);
        Window window = mDownAlertDialog.getWindow();
        window.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        window.setContentView(R.layout.loading_layout);
        mProgressTxt = (TextView) window.findViewById(R.id.loadingprogress_textview);
        mLoadingProgress = (ProgressBar) window.findViewById(R.id.loading_progress);
        mDownAlertDialog.setCancelable(true);

        mDownAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                dismissProgress();
                return true;
            }
        });
    }

    /**
     * Safe to call repeatedly. The field is set to null after dismissing, so later calls do
     * nothing.
     */
    private void dismissProgress() {
        if (mDownAlertDialog != null) {
            mDownAlertDialog.dismiss();
            mDownAlertDialog = null;
        }
    }
    /**
     * Holds the content code and, when run, asks DownloadLogic for the animation package with
     * mHandler as the receiver of progress messages.
     */
    private class RepThread implements Runnable {
        private String mId = null;

        public RepThread(String id, int type) {
            mId = id;
        }

        @Override
        public void run() {
            DownloadLogic.downloadCartoonInteraction(mHandler, mId, 30000);
        }
    }
}
