/*
 * Shows a friend's call-show image, which is either a static picture or a frame animation drawn on
 * a SurfaceView, and downloads it first if it is not stored locally. The friend arrives as intent
 * extras in onCreate, and onResume reloads it by phone number. checkBackground then works through
 * the network and consent checks before downLoadShape, whose progress and result messages reach
 * mHandler. mHandler repaints through showFriendShape once a download finishes. showDiy switches
 * between the image layout and the surface. release, onPause and onDestroy stop the animations and
 * recycle the shared background bitmap.
 */
package com.dalmeto.ui.friend;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.friend.UIHelper;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.logic.DownloadLogic;
import com.dalmeto.logic.FriendLogic;
import com.dalmeto.logic.SyncContactAndFriendLogic;
import com.dalmeto.market.ui.MagicMarketActivity;
import com.dalmeto.mode.anim.BusinessAnim;
import com.dalmeto.mode.anim.DefaultAnim;
import com.dalmeto.personal.util.common.ParsonalUtil;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.ui.BaseActivity;
import com.dalmeto.util.BusinessResUtil;
import com.dalmeto.util.NetworkUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

/**
 * Clicks go through a single onClick, guarded by the mIsBtnLocked flag, and only this activity's
 * own handlers change that flag.
 */
public class FriendBusinessShapeActivity extends BaseActivity implements View.OnClickListener {

    private RelativeLayout mRelativeLayout = null;// 背景
    private RelativeLayout mShapeRelativeLayout = null;// 本地形象layout
    private ImageView mShapeImageView = null;// 显示图片和静态图片背景图

    private RelativeLayout mMagicRelativeLayout = null; // 魔法表情
    private RelativeLayout mCallRelativeLayout = null; // 打电话

    private SurfaceView mSurfaceView = null;// 显示动画
    private SurfaceHolder mSurfaceHolder;

    private BusinessAnim mBusinessAnim = null;
    private Friend mFriend;
    /**
     * The decoded picture is shared by onPause, onDestroy and showFriendShape. After recycling,
     * this field may still hold the recycled object, so each reader checks isRecycled before using
     * it.
     */
    private Bitmap mTelShowBitmap = null;// 背景图
    private DefaultAnim mDefaultAnim = null;// 精灵动画
    /**
     * Becomes true only when the call row is tapped and is reset in onResume. While true, onPause
     * frees the picture so it does not stay in memory during the call.
     */
    private boolean mIsReleaseDIY = false;

    private static final String IS_ALLOW_ALL = "isAllowall";
    private static final String SP_NAME = "fb_settings";
    /**
     * Message code handled only by mUnlockHandler.
     */
    private static final int UNLOCK_BTN = 65537;

    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(FriendBusinessShapeActivity.class);

    /**
     * While true, onClick ignores further clicks.
     */
    private boolean mIsBtnLocked;

    // 下载的对话框
    private Dialog mDownAlertDialog;

    private ProgressBar mLoadingProgress;

    private TextView mProgressTxt;

    private Button mBacnBtn;

    private TextView mTopText;

    private Button mTurnDetailBtn;

    /**
     * The unlock message is posted as soon as a click is accepted, so the lock lasts only until
     * the main looper reaches this message.
     */
    private Handler mUnlockHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case UNLOCK_BTN:
                    mIsBtnLocked = false;
                    break;
            }
        }
    };

    /**
     * Receives download progress and result codes from DownloadLogic after downLoadShape registers
     * it. Each terminal case closes the progress dialog first.
     */
    private Handler mHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {

            switch (msg.what) {

                // Logged as a resource check. An arg1 of 80004 means failure here: it shows a
                // toast and returns before any broadcast or repaint.
                case 80003:

                    LOGGER.d("userid==" + AppContext.getInstance().getLoginUserId() + "==" + "CHECKRESOURCE");

                    dismissProgress();

                    int error = msg.arg1;
                    if (80004 == error) {
                        Toast.makeText(FriendBusinessShapeActivity.this, R.string.friend_shape_download_fail, Toast.LENGTH_SHORT).show();
                        return;
                    }

                    // Tells other screens that this friend's data changed, then redraws with the
                    // files that are now local.
                    FriendLogic.sendBroadcastForUpdate(mFriend.getUserId());
                    showFriendShape();
                    break;
                case 20021:
                    // 下载完成
                    LOGGER.d("userid==" + AppContext.getInstance().getLoginUserId() + "==" + "DOWNLOAD_FINISH");
                    dismissProgress();
                    FriendLogic.sendBroadcastForUpdate(mFriend.getUserId());
                    showFriendShape();
                    break;
                case 20019:
                    // 下载失败
                    LOGGER.d("userid==" + AppContext.getInstance().getLoginUserId() + "==" + "DOWNLOAD_FAIL");
                    dismissProgress();
                    // arg1 carries the failure reason. Three known reasons get their own toast,
                    // and any other value gets the generic download-failed message.
                    switch (msg.arg1) {
                        case 20001:
                            Toast.makeText(
                                    FriendBusinessShapeActivity.this,
                                    FriendBusinessShapeActivity.this.getResources()
                                            .getString(R.string.insert_sd),
                                    Toast.LENGTH_SHORT)
                                    .show();
                            break;
                        case 20000:
                            Toast.makeText(
                                    FriendBusinessShapeActivity.this,
                                    FriendBusinessShapeActivity.this.getResources()
                                            .getString(R.string.sd_noroom),
                                    Toast.LENGTH_SHORT)
                                    .show();
                            break;
                        case 20012:
                            Toast.makeText(
                                    FriendBusinessShapeActivity.this,
                                    FriendBusinessShapeActivity.this.getResources()
                                            .getString(R.string.down_file_not_exist),
                                    Toast.LENGTH_SHORT)
                                    .show();
                            break;
                        default:
                            Toast.makeText(
                                    FriendBusinessShapeActivity.this,
                                    FriendBusinessShapeActivity.this.getResources()
                                            .getString(R.string.download_fail),
                                    Toast.LENGTH_SHORT)
                                    .show();
                            break;
                    }
                    break;
                // arg1 is a percentage used both for the label text, so 42 becomes "42%", and for
                // the progress bar.
                case 20020:
                    // 显示加载 当前返回的是一个百分比
                    LOGGER.d("userid==" + AppContext.getInstance().getLoginUserId() + "==" + "DOWNLOAD_PROGRESS" + msg.arg1);
                    mProgressTxt.setText(msg.arg1 + "%");
                    mLoadingProgress.setProgress(msg.arg1);
                    break;
                // Shown when the downloaded package could not be unzipped, according to the toast
                // string.
                case 80000:
                    dismissProgress();
                    Toast.makeText(FriendBusinessShapeActivity.this, R.string.uzip_fail,
                            Toast.LENGTH_SHORT).show();
                    break;
                // Uses a long toast, unlike the other failure cases.
                case 10:
                    dismissProgress();
                    Toast
                            .makeText(FriendBusinessShapeActivity.this, R.string.net_not_open,
                                    Toast.LENGTH_LONG).show();
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clears the shared UIHelper fields before this screen builds its layout.
        UIHelper.getInstance().friendUpdCount = 0;
        UIHelper.getInstance().updUIds = null;
        setContentView(R.layout.business_friendshape);
        getWidget();
        initWidget();

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Coming back from a call ends the release window opened in onClick.
        this.mIsReleaseDIY = false;
        if (mFriend != null) {
            String phone = mFriend.getPhoneNumber();
            // Reloads the friend by phone number so changes made while this screen was hidden,
            // such as a new show URL, are picked up. A lookup that returns null leaves the default
            // animation unplayed.
            mFriend = FriendLogic.getFriendByPhoneNum(this, phone);
        }
        showFriendShape();
    }

    @Override
    protected void onPause() {
        super.onPause();
        String friendShapeURL = null;
        // A URL containing a slash marks a static image show. For that case the image layout is
        // made visible again before pausing.
        if (mFriend != null && mFriend.getPhoneShowURL() != null) {
            friendShapeURL = mFriend.getPhoneShowURL();
        }
        if (friendShapeURL != null && friendShapeURL.contains("/")) {
            showDiy(true);
        }
        // Stops both animations so nothing keeps drawing to the surface while the activity is
        // paused.
        release();
        // The view and the background are cleared before recycle(), so no view is left pointing at
        // a recycled bitmap. The field is not nulled, and showFriendShape reloads the picture on
        // resume because isRecycled is now true.
        if (mIsReleaseDIY) {
            mShapeImageView.setImageBitmap(null);
            // 先清一下背景，防止被回收后再显示造成了bug
            mRelativeLayout.setBackgroundDrawable(null);
            // 背景图片
            if (mTelShowBitmap != null && !mTelShowBitmap.isRecycled()) {
                mTelShowBitmap.recycle();
            }
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        dismissProgress();
        release();

        // Dropping these references after release means no later code path can reach the surface
        // once the activity is gone.
        mSurfaceView = null;
        mSurfaceHolder = null;

        // Recycled only if not already recycled by onPause, then nulled so the bitmap can be
        // collected.
        if (mTelShowBitmap != null) {
            if (!mTelShowBitmap.isRecycled()) {
                mTelShowBitmap.recycle();
            }
            mTelShowBitmap = null;
        }
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive while the flag is set are ignored completely.
        if (!mIsBtnLocked) {
            mIsBtnLocked = true;
            mUnlockHandler.sendEmptyMessage(UNLOCK_BTN);

            if (mBacnBtn == v) {
                // Hands RESULT_OK back to the screen that started this one.
                setResult(RESULT_OK);
                finish();
            } else if (mTurnDetailBtn == v) {
                turnToFriendDetail();
            } else if (mMagicRelativeLayout == v) {
                turnToMagic();
            } else if (mCallRelativeLayout == v) {
                // Set before the call starts, because the dialer covering this screen triggers
                // onPause, which checks this flag.
                mIsReleaseDIY = true;
                telFriend();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results from the magic market screen, started with request code 0, are not used here.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * 获取窗口控件
     */
    protected void getWidget() {
        // Every view looked up here is used without null checks later, so each id must exist in
        // business_friendshape.
        mRelativeLayout = (RelativeLayout) findViewById(R.id.bm_friendshape_layout);
        mShapeRelativeLayout = (RelativeLayout) findViewById(R.id.bm_friendshape_shapelayout);
        mShapeImageView = (ImageView) findViewById(R.id.b_friendshape_shape);
        mBacnBtn = (Button) findViewById(R.id.b_friendshape_leftbtn);
        mTopText = (TextView) findViewById(R.id.b_friendshape_centertx);
        mTurnDetailBtn = (Button) findViewById(R.id.b_friendshape_rightbtn);
        mMagicRelativeLayout = (RelativeLayout) findViewById(R.id.bm_friendshape_magic);
        mCallRelativeLayout = (RelativeLayout) findViewById(R.id.b_friendshape_call);
        mSurfaceView = (SurfaceView) findViewById(R.id.b_friendshape_surfaceview);
    }

    /**
     * 初始化窗口控件
     */
    private void initWidget() {

        // 形象层背景
        mShapeRelativeLayout.setBackgroundResource(R.drawable.mycallshow_bg);

        // 添加监听器
        mBacnBtn.setOnClickListener(this);
        mTurnDetailBtn.setOnClickListener(this);
        mMagicRelativeLayout.setOnClickListener(this);
        mCallRelativeLayout.setOnClickListener(this);

        // The holder is passed to every BusinessAnim and DefaultAnim, so it must be set before
        // showFriendShape runs in onResume.
        mSurfaceHolder = mSurfaceView.getHolder();
        // A transparent surface format lets pixels the animation leaves unpainted show what is
        // behind the SurfaceView.
        mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);

        // 好友
        Intent intent = this.getIntent();
        // If the extras do not describe a friend, mFriend stays null: no download check runs, the
        // title is not set, and showFriendShape draws nothing.
        mFriend = SyncContactAndFriendLogic.bundleToFriend(intent.getExtras());

        // Only checks whether a download is needed. Drawing happens later in onResume.
        if (mFriend != null) {// 查看好友形象
            // 背景
            checkBackground(mFriend);
            mTopText.setText(mFriend.getName());
        }
    }

    private void turnToMagic() {
        Intent magicIntent = new Intent(FriendBusinessShapeActivity.this,
                MagicMarketActivity.class);
        // Passes the same friend bundle format on, so the next screen can rebuild the friend with
        // bundleToFriend.
        Bundle bundle1 = SyncContactAndFriendLogic.friendToBundle(mFriend);
        magicIntent.putExtras(bundle1);
        startActivityForResult(magicIntent, 0);
    }

    private void turnToFriendDetail() {
        Intent intent = new Intent();
        Bundle bundle = SyncContactAndFriendLogic.friendToBundle(mFriend);
        intent.putExtras(bundle);
        intent.setClass(this, FriendDetailActivity.class);
        startActivity(intent);
    }

    private void telFriend() {
        try {

            Intent intent = new Intent();

            intent.setAction(Intent.ACTION_CALL);
            // The URI is the tel string resource followed by the raw phone number.
            intent.setData(Uri.parse(getString(R.string.tel) + mFriend.getPhoneNumber()));

            startActivity(intent);
        } catch (Exception e) {
            // Any failure to start the call, such as a missing call permission, is only logged and
            // the screen stays as it is.
            LOGGER.e("userid=="
                    + AppContext.getInstance().getLoginUserId() + "==onClick== tel", e);
        }
    }

    /**
     * 检查URL
     */
    private void checkBackground(Friend friend) {
        String myURL = "";
        if (friend != null) {
            // 获取地址
            myURL = friend.getPhoneShowURL();
            // A friend with no show URL, or one made only of spaces, needs no download, and
            // showFriendShape will play the default animation.
            if (myURL == null || "".equals(myURL.trim())) {
                return;
            }
        }
        // 存在直接返回
        boolean order = BusinessResUtil.isExistTeleShow(myURL);
        // Files already stored locally need no download.
        if (order) {
            return;
        }

        // 没下载过，判断网络
        boolean mINetType = NetworkUtil.isWiFiActive(this);
        // On Wi-Fi the stored consent is not checked. Only the mobile-data rules in
        // checkDownLoadCondition still apply.
        if (mINetType) {
            // 下载形象
            checkDownLoadCondition(mFriend);
        } else {
            // 提示逻辑 获取全局变量
            SharedPreferences settings = getSharedPreferences(SP_NAME, MODE_PRIVATE);
            // Stored in the private fb_settings file and false until the user accepts the prompt
            // below once. After that, downloads off Wi-Fi skip this dialog.
            boolean flag = settings.getBoolean(IS_ALLOW_ALL, false); // 文件中获得标志
            if (flag) { // 如果标志为真的话，直接下载，
                checkDownLoadCondition(mFriend);
            } else {
                // 弹出提示框
                final Dialog dialog = new Dialog(this, android.R.style.Theme_Panel);
                // The dialog is shown before its window content is set, so the content view is
                // replaced on a window that already exists.
                dialog.show();
                dialog.setCanceledOnTouchOutside(true);
                final Window window = dialog.getWindow();
                window.setContentView(R.layout.businessdialog);
                final Button ivOk = (Button) window.findViewById(R.id.mydialog_ok);
                final Button ivCancel = (Button) window.findViewById(R.id.mydialog_cancel);
                TextView tv = (TextView) window.findViewById(R.id.mydialog_message);
                tv.setText(getString(R.string.friend_shape_download_all_prompt));

                ivOk.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // 修改标志,文件
                        SharedPreferences settings = getSharedPreferences(SP_NAME, MODE_PRIVATE);
                        SharedPreferences.Editor editor = settings.edit();
                        // commit() writes synchronously, so the flag is stored before the download
                        // begins.
                        editor.putBoolean(IS_ALLOW_ALL, true);
                        editor.commit();
                        dialog.dismiss();
                        // 下载
                        checkDownLoadCondition(mFriend);
                    }
                });

                ivCancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        dialog.dismiss();
                    }
                });

                // Tapping outside or pressing back only closes the dialog. No flag is stored and
                // no download starts.
                dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
            }
        }
    }

    /**
     * 判断在非WIFI状态下的下载情况
     */
    private void checkDownLoadCondition(final Friend friendCandy) {
        // 从获得AppConfig读取是否允许下载等配置
        final int downLoadStatus = ParsonalUtil.isNetworkCanDownload(this);
        // Status 0 downloads at once and status 1 asks first. Any other value returns without
        // downloading or telling the user.
        if (downLoadStatus == 0) {
            // 直接下载
            downLoadShape(friendCandy);
        } else if (1 == downLoadStatus) {
            AlertDialog dialog = new AlertDialog.Builder(this).setMessage(R.string.network_msg)
                    .setPositiveButton(R.string.enter, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // 再次确定修改的状态
                            AppConfig.getInstance().setEnableMobileNet(1);
                            downLoadShape(friendCandy);
                        }
                    })
                    .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
            // 修改按钮背景
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setBackgroundResource(
                    R.drawable.draw_bottom_btn);

            // Both buttons only exist after show(), so their backgrounds are changed after the
            // dialog is displayed.
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setBackgroundResource(
                    R.drawable.draw_bottom_btn);
        }
    }

    /**
     * 下载形象
     */
    private void downLoadShape(Friend friendCandy) {
        // A null friend or an empty URL starts nothing and shows no dialog. Only a log line is
        // written.
        if (friendCandy != null) {
            String url = friendCandy.getPhoneShowURL();
            if (TextUtils.isEmpty(url)) {
                LOGGER.d("userid==" + AppContext.getInstance().getLoginUserId() + "==downLoadShape == url is null");
            } else {
                // Opened before the download is started or joined, so progress messages always
                // find their views.
                showDownLoadProgress();
                // A URL with a slash is fetched as a single image, tracked under a content id
                // taken from the URL. Any other value is treated as a package id and fetched as a
                // zip, tracked under the URL itself.
                if (url.contains("/")) {
                    // 下载图片，获得contentId
                    String contentId = SystemStorage.getContentIdFromURL(url);
                    // Reuses a running task instead of starting a second download of the same
                    // content. The task's type is updated and its handler replaced with this
                    // activity's mHandler.
                    boolean isDownloading = DownloadLogic.isTaskDownloading(contentId,
                            70001);
                    // 之前任务已经正在下载，直接连接handler就可以了
                    if (isDownloading) {
                        DownloadLogic.setDIYImageDownloadType(url, 70001,
                                30000);
                        DownloadLogic.setDIYDownloadHandler(url, 70001,
                                mHandler);
                    } else {
                        DownloadLogic.downloadDIYImage(mHandler, url, 30000);
                    }
                } else {
                    // The zip branch does the same reuse, but under type 70003, with the raw URL
                    // as the key.
                    boolean isDownLoad = DownloadLogic.isTaskDownloading(url, 70003);
                    // 下载ZIP文件，之前任务正在下载则直接连接handler
                    if (isDownLoad) {
                        DownloadLogic.setDownloadType(url, 70003,
                                30000);
                        DownloadLogic.setDownloadHandler(url, 70003, mHandler);
                    } else {
                        DownloadLogic.downloadBusinessImagePackage(mHandler, url, 30000);
                    }
                }
            }
        }
    }

    /**
     * 显示精灵
     */
    private void showFriendShape() {
        // Stops whatever animation is running before choosing a new one, so repeated calls from
        // onResume and mHandler never leave two animations drawing on one surface.
        if (mSurfaceView != null && mSurfaceView.isShown()) {
            String friendShapeURL = mFriend != null ? mFriend.getPhoneShowURL() : null;
            if (friendShapeURL != null && friendShapeURL.contains("/")) {
                showDiy(true);
            }
            // 释放动画
            release();
        }

        if (mFriend != null) {
            String url = mFriend.getPhoneShowURL();
            LOGGER.d("userid==" + AppContext.getInstance().getLoginUserId() + "==showFriendShape == url==" + url);
            // 为空则展示默认
            if (url == null) {
                LOGGER.d("userid==" + AppContext.getInstance().getLoginUserId() + "==downLoadShape == URL为null,直接播放默认动画");
                doDefaultAnim();
            } else {
                url = url.trim();
                if (!"".equals(url)) {
                    if (url.contains("/")) {
                        // 显示精灵或图片，皮肤包显示图片
                        // 获取图片
                        if (mTelShowBitmap == null || mTelShowBitmap.isRecycled()) {
                            // The cached bitmap is reused unless it is missing or was recycled in
                            // onPause. getLocalBitmap post-processes what getTeleShow returns.
                            mTelShowBitmap = BusinessResUtil.getTeleShow(url);
                            mTelShowBitmap = BusinessResUtil.getLocalBitmap(mTelShowBitmap);
                        }
                        // 展示背景图
                        if (mTelShowBitmap != null && !mTelShowBitmap.isRecycled()) {
                            LOGGER.d("userid==" + AppContext.getInstance().getLoginUserId() + "==showFriendShape == 形象为图片,读取背景图不为null");
                            mShapeImageView.setImageBitmap(mTelShowBitmap);
                        } else {
                            LOGGER.d("userid==" + AppContext.getInstance().getLoginUserId() + "==showFriendShape == 形象为图片,读取背景图为null,展现默认动画");
                            doDefaultAnim();
                        }
                    } else {
                        // Takes the trimmed URL. For example, " pkg " is played as "pkg".
                        mBusinessAnim = new BusinessAnim(mSurfaceHolder, this, url, true);
                        // A package that cannot be played is still shown through its background
                        // picture if one can be loaded.
                        if (mBusinessAnim.isAnimPlay()) {
                            // 隐藏shape
                            showDiy(false);
                            // 绘制精灵
                            mBusinessAnim.doBusinessAnim();
                        } else {
                            // 展示文件不可以播放动画
                            // 显示背景图
                            // 获取图片
                            if (mTelShowBitmap == null || mTelShowBitmap.isRecycled()) {
                                mTelShowBitmap = BusinessResUtil.getTeleShow(url);
                                mTelShowBitmap = BusinessResUtil.getLocalBitmap(mTelShowBitmap);
                            }
                            // 展示背景图
                            if (mTelShowBitmap != null && !mTelShowBitmap.isRecycled()) {
                                mShapeImageView.setImageBitmap(mTelShowBitmap);
                                LOGGER.d("userid==" + AppContext.getInstance().getLoginUserId() + "==showFriendShape == 形象为动画,不可以播放,有背景图");
                            } else {
                                // 展示默认动画
                                LOGGER.d("userid==" + AppContext.getInstance().getLoginUserId() + "==showFriendShape == 形象为动画,不可以播放,无背景图");
                                doDefaultAnim();
                            }
                        }
                    }
                } else {
                    LOGGER.d("userid==" + AppContext.getInstance().getLoginUserId() + "==showFriendShape == URL不为null,过滤后为空,直接播放默认动画");
                    // Covers a URL made only of whitespace.
                    doDefaultAnim();
                }
            }
        }
    }

    /**
     * 播放默认动画
     */
    private void doDefaultAnim() {
        showDiy(false);
        // Created lazily and reused. release() sets it back to null, so the next call builds a
        // fresh instance on the current holder.
        if (mDefaultAnim == null) {
            mDefaultAnim = new DefaultAnim(mSurfaceHolder, this);
        }
        mDefaultAnim.doDefaultAnim();
    }

    /**
     * 回收精灵动画
     */
    private void release() {
        // Safe to call repeatedly, because each animation is stopped once and then nulled.
        if (mBusinessAnim != null) {
            mBusinessAnim.stopAllAnim();
            mBusinessAnim = null;
        }
        if (mDefaultAnim != null) {
            mDefaultAnim.stopAllAnim();
            mDefaultAnim = null;
        }
    }

    /**
     * 切换图片和精灵背景
     */
    private void showDiy(boolean flag) {
        // true shows the image layout and hides the surface. false does the opposite. Exactly one
        // of the two is visible after each call.
        if (flag) {
            if (mSurfaceView != null) {
                mSurfaceView.setVisibility(View.GONE);
            }
            if (mShapeRelativeLayout != null) {
                mShapeRelativeLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (mSurfaceView != null) {
                mSurfaceView.setVisibility(View.VISIBLE);
            }
            if (mShapeRelativeLayout != null) {
                mShapeRelativeLayout.setVisibility(View.GONE);
            }
        }
    }

    private void showDownLoadProgress() {
        // A new dialog is created on every call, and the field keeps only the latest one.
        mDownAlertDialog = new Dialog(this, android.R.style.Theme_Panel);
        mDownAlertDialog.show();
        mDownAlertDialog.setCanceledOnTouchOutside(true);
        Window dialogWindow = mDownAlertDialog.getWindow();

        // The panel uses the system alert window type rather than an ordinary application window.
        dialogWindow.setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
        dialogWindow.setContentView(R.layout.loading_layout);
        mProgressTxt = (TextView) dialogWindow
                .findViewById(R.id.loadingprogress_textview);
        mLoadingProgress = (ProgressBar) dialogWindow.findViewById(R.id.loading_progress);
        // Back would normally cancel the dialog. The key listener below handles it instead, so
        // closing always goes through dismissProgress and the field is cleared.
        mDownAlertDialog.setCancelable(false);

        // Only the back key is consumed. Nothing here cancels the download, which keeps reporting
        // to mHandler.
        mDownAlertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                boolean result = false;
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    dismissProgress();
                    result = true;
                }
                return result;
            }
        });
    }

    /**
     * Nulling the field makes repeated calls from the handler and onDestroy harmless.
     */
    private void dismissProgress() {
        if (mDownAlertDialog != null) {
            mDownAlertDialog.dismiss();
            mDownAlertDialog = null;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only finger-up events reach the business animation, with float coordinates truncated
        // toward zero, so 12.9 becomes 12. The default animation receives no touches.
        if (mBusinessAnim != null && event.getAction() == MotionEvent.ACTION_UP) {
            Float x = event.getX();
            Float y = event.getY();
            mBusinessAnim.doTouchAction(x.intValue(), y.intValue());
        }
        // Returns true for every event, including while no animation exists.
        return true;
    }

}
