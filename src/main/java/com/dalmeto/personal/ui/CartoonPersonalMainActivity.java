/*
 * Shows a user's animated character page. On each resume it reads the current character id from
 * local resources, sets a background, and either shows a static big image or, when the id has
 * interaction buttons, starts a surface-drawn animation driven by touch, buttons and phone shakes.
 * If the character's resources are missing, touching the image opens a confirmation dialog that
 * starts a download. Progress, success and failure come back through mHandle, which updates a
 * percentage label and re-runs doResume when this activity is on top. mPersonalAnim is created in
 * doResume and discarded in onPause, so the animation is rebuilt on every resume.
 */
package com.dalmeto.personal.ui;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.friend.UIHelper;
import com.dalmeto.logic.DownloadLogic;
import com.dalmeto.logic.FriendShapeLogic;
import com.dalmeto.mode.anim.PersonalAnim;
import com.dalmeto.mode.info.PhoneShakeListener;
import com.dalmeto.personal.util.common.ParsonalUtil;
import com.dalmeto.personal.util.common.StackManager;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.ui.widget.MyToast;
import com.dalmeto.util.CartoonResUtil;
import com.dalmeto.util.NetworkUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.List;

/**
 * 动漫互动个人主页
 *
 */
public class CartoonPersonalMainActivity extends BasePersonalIndexActivity
        implements android.view.View.OnClickListener, View.OnTouchListener, PhoneShakeListener.OnShakeListener {

    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(CartoonPersonalMainActivity.class);

    // 是否需要下载动漫
    private boolean mNeedDownloadCartoon = false;

    private SurfaceView mSurfaceView = null;
    /**
     * Passed to PersonalAnim, which draws the animation frames onto this surface.
     */
    private SurfaceHolder mSurfaceHolder;
    /**
     * Shows download or unzip percentage text pushed from mHandle; hidden again on success,
     * failure or cancel.
     */
    private TextView mDownLoadPersent = null;
    /**
     * Created lazily in doResume and reused across resumes; it is started only together with
     * mPersonalAnim.
     */
    private PhoneShakeListener mShakeListener = null;

    private ImageView mImageViewCat = null;

    /**
     * Filled by initView from the local "contentCode" resource; an empty value or "0" means no
     * character, and touches then do nothing.
     */
    private String mPetId = ""; // 动漫ID
    // 图片
    private Bitmap mFirstBitmap = null;
    /**
     * Owned by this activity: recycled before a new one is loaded in initView and again in
     * onDestroy.
     */
    private Bitmap mBgBitmap = null;

    /**
     * Dismissed on each click through dismissIconDialog, which accepts null.
     */
    private PopupWindow mEnuPopupWindow;

    // 处理推荐下载的属性
    private boolean isUnZip;
    /**
     * Set by ScreenOffReceiver on screen-off; while true, onResume skips doResume, and the
     * receiver calls doResume itself on unlock.
     */
    private boolean isFromScreenOff = false;
    /**
     * Dialog type for the exit prompt; showDlg treats type 9 as the resource-download prompt.
     */
    private static final int TYPE_EXIT_DIALOG = 2;
    private ScreenOffReceiver scReceiver;
    /**
     * Result of ParsonalUtil.isNetworkCanDownload, read later when the download dialog's OK is
     * pressed: -1 and 1 take special paths there.
     */
    private int mNetStaus;

    /**
     * Non-null only from doResume (when the id has buttons) until onPause; touch, button and shake
     * handlers all do nothing while it is null.
     */
    private PersonalAnim mPersonalAnim = null;

    /**
     * Set in downLoadRes and cleared by the download-failure, unzip-error and unzip-finished
     * messages, not by download success.
     */
    private boolean mIsDownloading = false;// 是否正在下载

    /**
     * Makes onTouchEvent attach mHandle to a running download at most once for this activity
     * instance.
     */
    private boolean isHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The layout must be set before doCreate, which looks up its views.
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.cartoon_main);
        // Volume keys on this screen adjust the music stream, which the animation sound uses.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Registered with StackManager here and popped in onDestroy.
        StackManager.getInstance().pushActivity(this);
        doCreate();
        getRecommendDialog();
    }

    /**
     * Binds views and listeners once per creation; per-resume content is set later by initView.
     */
    private void doCreate() {
        mNeedDownloadCartoon = false;

        mPersonalBut = (Button) this.findViewById(R.id.personalBut);
        mFriendsBut = (Button) this.findViewById(R.id.friendsBut);
        mChangeImgBut = (Button) this.findViewById(R.id.changeImgBut);
        mDownLoadPersent = (TextView) findViewById(R.id.main_pesent);

        mSurfaceView = (SurfaceView) findViewById(R.id.surfaceView);
        mSurfaceHolder = mSurfaceView.getHolder();
        mImageViewCat = (ImageView) findViewById(R.id.ImageViewCat);

        mFriendsBut.setOnClickListener(this);
        mPersonalBut.setOnClickListener(this);
        mImageViewCat.setOnClickListener(this);
        mImageViewCat.setOnTouchListener(this);
        mChangeImgBut.setOnClickListener(this);

        // Placing the surface on top with a transparent format lets animation frames draw over the
        // layout without hiding it.
        mSurfaceView.setZOrderOnTop(true);
        mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        mSurfaceHolder.addCallback(new SurfaceHolder.Callback() {
            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder) {
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Only when a static big image is loaded does a surface size change post message 0
                // to the inherited mHelphandler.
                if (mFirstBitmap != null) {
                    mHelphandler.sendEmptyMessage(0);
                }
            }
        });

        // 设置下载进度文字的样式
        mDownLoadPersent.setTextColor(Color.WHITE);
        // TextView.setTextSize(float) interprets 18 as scaled pixels.
        mDownLoadPersent.setTextSize(18);
        TextPaint tp = mDownLoadPersent.getPaint();///使字体加粗
        tp.setFakeBoldText(true);
        mDownLoadPersent.setBackgroundColor(getResources().getColor(R.color.txt_bg_color));
    }


    @Override
    protected void onResume() {
        super.onResume();

        if (!isFromScreenOff)
            doResume();
    }

    /**
     * Rebuilds the page for the current id. initView decides mNeedDownloadCartoon, which is true
     * when the id has a non-empty button list, not when a download is needed.
     */
    private void doResume() {
        mImageViewCat.setVisibility(View.VISIBLE);
        mNeedDownloadCartoon = false;
        initView();
        mPersonalBut.setVisibility(View.VISIBLE);
        // Reattaching mHandle lets a download started before leaving the screen keep reporting
        // progress to this label.
        boolean isDowning = DownloadLogic.isTaskDownloading(mPetId, 70004);
        DownloadLogic.setDownloadHandler(mPetId, 70004, mHandle);
        if (isDowning) {
            mDownLoadPersent.setVisibility(View.VISIBLE);
        }

        // A new PersonalAnim is built each time because onPause nulls the previous one, so it
        // always uses the current mPetId.
        if (mNeedDownloadCartoon) {
            if (mShakeListener == null) {
                mShakeListener = new PhoneShakeListener(this);
            }
            if (mPersonalAnim == null) {
                mPersonalAnim = new PersonalAnim(mSurfaceHolder, this, mPetId);
            }
            if (mPersonalAnim != null) {
                mShakeListener.registerOnShakeListener(this);
                mShakeListener.start();
                // The static image is hidden so the surface animation is visible, then the timed
                // animation starts.
                mImageViewCat.setVisibility(View.INVISIBLE);
                mPersonalAnim.doTimeAnim();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The receiver instance is kept across starts and reused.
        if (scReceiver == null) {
            scReceiver = new ScreenOffReceiver();
        }
        // The filter selects screen-off and user-present broadcasts, the two actions
        // ScreenOffReceiver handles.
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        filter.addAction(Intent.ACTION_USER_PRESENT);
        doStart();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // mShakeListener is non-null here because doResume creates it before mPersonalAnim; both
        // are stopped and the animation is dropped so the next resume builds a fresh one.
        if (mPersonalAnim != null) {
            mShakeListener.stop();
            mShakeListener.unregisterOnShakeListener(this);
            mPersonalAnim.stopAllAnim();
            mPersonalAnim = null;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // After onPause, mPersonalAnim is normally null, so this stop only runs if onPause did not
        // clear it.
        if (mPersonalAnim != null) {
            mPersonalAnim.stopAllAnim();
        }
    }

    @Override
    protected void onDestroy() {
        // Bitmaps are recycled explicitly so their pixel memory is freed when the page closes.
        if (mBgBitmap != null && !mBgBitmap.isRecycled()) {
            mBgBitmap.recycle();
            mBgBitmap = null;
        }
        if (mFirstBitmap != null && !mFirstBitmap.isRecycled()) {
            mFirstBitmap.recycle();
            mFirstBitmap = null;
        }
        if (mImageViewCat != null) {
            mImageViewCat.setBackgroundDrawable(null);
        }

        if (mPersonalAnim != null) {
            mPersonalAnim = null;
        }

        // Popped before super.onDestroy, mirroring the push in onCreate.
        StackManager.getInstance().popActivity(this);
        super.onDestroy();
    }

    private void doStart() {

    }

    /**
     * 初始化
     */
    private void initView() {
        // Resets the flag, then sets it only if checkCartoonId returns at least one button entry
        // for the id.
        mNeedDownloadCartoon = false;
        mPetId = CartoonResUtil.getInstance().getLocalRes("contentCode");
        LOGGER.i("mPetId = " + mPetId);
        View bgLayout = findViewById(R.id.bgLayout); // 背景控件
        // With no character set, the default image and background are used and no download is
        // attempted.
        if (ParsonalUtil.isStringNull(mPetId) || "0".equals(mPetId)) {
            mNeedDownloadCartoon = false;
            mImageViewCat.setImageResource(R.drawable.default_anim_0001);
            bgLayout.setBackgroundResource(R.drawable.mycallshow_bg);
        } else {
            // The returned list names the interaction buttons; each entry becomes one button in
            // mButtonAm.
            List<String> list = CartoonResUtil.checkCartoonId(mPetId);
            if (list != null && list.size() > 0) {
                mNeedDownloadCartoon = true;
            }
            // The previous background is recycled before being replaced, since initView runs on
            // every resume.
            if (mBgBitmap != null && !mBgBitmap.isRecycled()) {
                mBgBitmap.recycle();
                mBgBitmap = null;
            }
            // 背景资源
            mBgBitmap = CartoonResUtil.getBgPic(mPetId);
            if (mBgBitmap != null) {
                bgLayout.setBackgroundDrawable(new BitmapDrawable(mBgBitmap));
            } else {
                bgLayout.setBackgroundResource(R.drawable.mycallshow_bg);
            }
            LinearLayout llayout = (LinearLayout) findViewById(R.id.FrameLayout02);
            // Clearing the container first keeps repeated resumes from stacking duplicate buttons.
            llayout.removeAllViews();
            if (mNeedDownloadCartoon) {
                mImageViewCat.setBackgroundDrawable(null);
                mButtonAm(list, llayout);
            } else {
                // 默认大图，显示该图，否则需要下载
                if (mFirstBitmap != null && !mFirstBitmap.isRecycled()) {
                    mFirstBitmap.recycle();
                    mFirstBitmap = null;
                }
                mFirstBitmap = CartoonResUtil
                        .getBitmap(SystemStorage.getBigImagePath() + mPetId + ".lp");
                if (mFirstBitmap != null) {
                    mImageViewCat.setImageBitmap(mFirstBitmap);
                } else {
                    if (ParsonalUtil.isStringNull(mPetId) || "0".equals(mPetId)) {
                        mImageViewCat.setImageResource(R.drawable.default_anim_0001);
                    } else {
                        // 没有大图就去服务器下载
                        Toast.makeText(this, R.string.loading_message, Toast.LENGTH_SHORT).show();
                        // The image is fetched from the server and its result is reported to
                        // mHandle.
                        FriendShapeLogic.downLoadShapeImage(mPetId, mHandle);
                    }
                }
            }
            // Runs in automatic mode, so the call-show package is fetched only when the network
            // rules in downTelshow allow it.
            downTelshow(true, mPetId);
        }
    }

    /**
     * Downloads the call-show package for shapeid only when it is not already stored. Automatic
     * mode needs a network and either Wi-Fi or mobile download enabled in AppConfig; manual mode
     * downloads whenever the package is missing.
     */
    private void downTelshow(boolean isAutoImport, String shapeid) {
        boolean isImport = false;
        if (!CartoonResUtil.isExistTeleShow(shapeid)) {
            if (isAutoImport) {
                if (NetworkUtil.isnetWorkAvilable(this)
                        && (NetworkUtil.isWiFiActive(this) || AppConfig.getInstance().getEnableMobileNet() == 1)) {
                    isImport = true;
                } else {
                    isImport = false;
                }
            }
            // Example: isAutoImport true, mobile data only, setting 0 gives isImport false and no
            // download; isAutoImport false downloads even on mobile data.
            if (!isAutoImport || (isAutoImport && isImport)) {
                LOGGER.i("downTelshow--->" + shapeid + "电话秀包   不存在");
                DownloadLogic.downloadCartoonCallShow(null, shapeid, 30001);
            }
        }
    }

    /**
     * 动漫界面按钮
     *
     * @param llayout
     */
    private void mButtonAm(List<String> list, LinearLayout llayout) {
        // 按钮动画资源
        float mScreenScaleWidth = UIHelper.getmScreenScaleWidth();
        float mScreenScaleHeight = UIHelper.getmScreenScaleHeight();
        int density = getResources().getDisplayMetrics().densityDpi;
        for (int i = 0; i < list.size(); i++) {
            ImageView imageView = new ImageView(this);
            // Screens of 240 dpi or more get a larger minimum size (75x71) than lower densities
            // (49x44).
            if (density >= 240) {
                imageView.setMinimumHeight(71);
                imageView.setMinimumWidth(75);
            } else {
                imageView.setMinimumHeight(44);
                imageView.setMinimumWidth(49);
            }
            int width;
            int height;
            LinearLayout.LayoutParams params;

            // Example: with both scale factors at 1.5, 75*1.5=112.5 and 71*1.5=106.5 truncate to a
            // 112x106 button.
            width = (int) (75 * mScreenScaleWidth);
            height = (int) (71 * mScreenScaleHeight);
            params = new LinearLayout.LayoutParams(width, height);
            Bitmap buttonBitmap = CartoonResUtil.getButtonBtm(mPetId, list.get(i));
            imageView.setBackgroundDrawable(new BitmapDrawable(buttonBitmap));
            imageView.setLayoutParams(params);
            // Button ids are 1-based: the first list entry makes PersonalAnim play button
            // animation 1.
            final int id = i + 1;
            imageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mPersonalAnim != null) {
                        mPersonalAnim.setButId(id);
                        mPersonalAnim.doButtonAnim();
                    }
                }
            });

            // These params, with a 10-pixel bottom margin, are the ones addView applies, replacing
            // the ones set above.
            width = (int) (75 * mScreenScaleWidth);
            height = (int) (71 * mScreenScaleHeight);
            params = new LinearLayout.LayoutParams(width, height);
            params.bottomMargin = 10;
            llayout.addView(imageView, params);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        boolean flag = false;

        List<String> list = CartoonResUtil.checkCartoonId(mPetId);
        if (list != null && list.size() > 0) {
            mNeedDownloadCartoon = true;
        }
        if (mNeedDownloadCartoon) {
            switch (event.getAction()) {
                // In animated mode, only a finger lift is consumed; its coordinates go to the
                // touch animation.
                case MotionEvent.ACTION_UP:
                    if (mPersonalAnim != null) {
                        int x = (int) event.getX();
                        int y = (int) event.getY();

                        mPersonalAnim.doTouchAnim(x, y);

                    }
                    flag = true;
                    break;
                default:
                    flag = super.onTouchEvent(event);
                    break;

            }
        } else {
            // Without buttons, a press on a real id either reports a running download or offers to
            // download the resources.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                if (ParsonalUtil.isStringNull(mPetId) || "0".equals(mPetId)) {
                    // No character is set, so the event is not consumed (false).
                    return flag;
                }
                LOGGER.i("-------isDownloading:" + mIsDownloading + ",mPetId:" + mPetId);
                // While unzipping or downloading, mHandle is attached once so progress shows here,
                // and only a toast is shown instead of a second dialog.
                if (isUnZip || mIsDownloading || DownloadLogic.isTaskDownloading(mPetId, 70004)) {
                    if (!isHandler) {
                        DownloadLogic.setDownloadHandler(mPetId, 70004, mHandle);
                        isHandler = true;
                    }
                    MyToast.getInstance(this).showToast(R.string.downloading, Toast.LENGTH_LONG);
                    return flag;
                }
                doDownloadCartoon();
            }
            flag = super.onTouchEvent(event);
        }
        return flag;
    }

    /**
     * 显示动漫资源下要提示框
     */
    private void doDownloadCartoon() {
        // The network state is read right after the dialog is shown; the dialog's OK handler reads
        // mNetStaus only on a later click, so it is set by then.
        showDlg(9);
        mNetStaus = ParsonalUtil.isNetworkCanDownload(this);
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        boolean tf = onTouchEvent(event);
        return tf;
    }

    @Override
    public void onClick(View v) {
        // Any open popup is closed before the base class handles the click.
        dismissIconDialog(mEnuPopupWindow);
        super.onClick(v);
    }

    @Override
    public void onShake(int selected) {
        if (mPersonalAnim != null && mShakeListener != null) {
            if (selected == 0) {
                mPersonalAnim.doShakeAnim();
            } else {
                if (1 == selected && !mPersonalAnim.mIsDown) {
                    if (mShakeListener.mDownFlag != 0) {
                        if (mShakeListener.mDownFlag == 1) {
                            mPersonalAnim.doDownAnim();
                            mShakeListener.mDownFlag = 2;
                        }
                    }
                }
            }
        }
    }

    public void dismissIconDialog(PopupWindow pop) {
        if (pop != null && pop.isShowing()) {
            pop.dismiss();
        }
    }

    private void downLoadRes(String resId) {
        // Marks the download as running before starting it, so touches during the download show a
        // toast rather than a new dialog.
        mIsDownloading = true;
        DownloadLogic.downloadCartoonInteraction(mHandle, resId, 30000);
    }

    /**
     * Receives download and unzip callbacks; the Handler binds to the looper of the thread that
     * builds the activity, so the UI updates below run there.
     */
    private Handler mHandle = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {

                // The percentage comes from arg1, but the text is updated only when obj is
                // non-null.
                case 20020: // 下载进度
                    LOGGER.i("-----mHandle.DOWNLOADING-------");
                    mDownLoadPersent.setVisibility(View.VISIBLE);
                    if (msg.obj != null)
                        mDownLoadPersent.setText(getString(R.string.downing) + msg.arg1 + "%");
                    break;
                case 20021: // 下载成功
                    // The page is rebuilt only when this activity is the top one, so a covered
                    // page is not rebuilt.
                    if (AppContext.getInstance().getTopActivity() == CartoonPersonalMainActivity.this) {
                        doResume();
                    }
                    mDownLoadPersent.setVisibility(View.INVISIBLE);
                    mHelphandler.sendEmptyMessage(0);
                    break;
                case 20019: // 下载失败
                    LOGGER.i("-----mHandle.ERROR-------");
                    mIsDownloading = false;
                    Toast.makeText(CartoonPersonalMainActivity.this, R.string.download_fail, Toast.LENGTH_SHORT)
                            .show();
                    mDownLoadPersent.setVisibility(View.INVISIBLE);
                    break;
                // Setting isUnZip makes touches show the downloading toast until unzip finishes or
                // fails.
                case 80002: // 解压中
                    isUnZip = true;
                    mDownLoadPersent.setVisibility(View.VISIBLE);
                    mDownLoadPersent.setText(getString(R.string.unziping) + (msg.arg1) + "%");
                    break;
                case 80000: // 解压错误
                    LOGGER.i("-----mHandle.ERROR-------");
                    mIsDownloading = false;
                    isUnZip = false;
                    Toast.makeText(CartoonPersonalMainActivity.this, R.string.unzip_file_fail, Toast.LENGTH_SHORT)
                            .show();
                    mDownLoadPersent.setVisibility(View.INVISIBLE);
                    break;
                case 80001: // 解压完成
                    LOGGER.i("-----mHandle.UNZIPFINSIH-------");
                    mIsDownloading = false;
                    Toast.makeText(CartoonPersonalMainActivity.this,
                            CartoonPersonalMainActivity.this.getResources().getString(R.string.download_finish),
                            Toast.LENGTH_SHORT).show();
                    // Once unzip finishes, the resources are in place, so doResume can switch the
                    // page to animated mode.
                    if (AppContext.getInstance().getTopActivity() == CartoonPersonalMainActivity.this) {
                        doResume();
                    }
                    mDownLoadPersent.setVisibility(View.INVISIBLE);
                    isUnZip = false;
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Builds a panel-style dialog whose message and OK action depend on type: TYPE_EXIT_DIALOG
     * asks to exit the app, 9 asks to download the character resources.
     */
    private void showDlg(final int type) {
        // 创建对话框
        final Dialog deleteSongDialog = new Dialog(this, android.R.style.Theme_Panel);
        deleteSongDialog.show();
        deleteSongDialog.setCanceledOnTouchOutside(true);
        final Window window = deleteSongDialog.getWindow();
        window.setContentView(R.layout.dialog_layout_nocenter);// 设置要显示的View
        TextView dlgMsgTV = (TextView) window.findViewById(R.id.dialog_message);
        dlgMsgTV.setTextColor(Color.BLACK);
        if (type == TYPE_EXIT_DIALOG) {
            dlgMsgTV.setText(this.getString(R.string.exit));
        } else if (type == 9) {
            int networktype = UIHelper.getInstance().getNetworkType(this);
            LOGGER.i(" showDlg-----------networktype=" + networktype);
            // A network type of 1 from UIHelper selects the Wi-Fi wording of the reminder.
            if (networktype == 1) {
                dlgMsgTV.setText(getString(R.string.reminder_wifi_message));
            } else {
                dlgMsgTV.setText(this.getString(R.string.reminder_message));
            }
        }
        Button okBtn = (Button) window.findViewById(R.id.dialog_ok);
        Button cancleBtn = (Button) window.findViewById(R.id.dialog_cancel);
        okBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSongDialog.dismiss();
                if (type == TYPE_EXIT_DIALOG) {
                    AppContext.getInstance().exit();
                } else if (type == 9) {
                    {
                        mDownLoadPersent.setVisibility(View.VISIBLE);
                        mDownLoadPersent.setText(R.string.prepare_download);

                        // With status -1, the label is hidden again and only the interaction
                        // package is downloaded, and only when CartoonResUtil reports a zip for
                        // the id.
                        if (-1 == mNetStaus) {
                            mDownLoadPersent.setVisibility(View.GONE);
                            // 判断是否有压缩包存在并且是否是减压包
                            if (CartoonResUtil.isHaveZip(mPetId)) {
                                downLoadRes(mPetId);
                            }

                        } else {
                            // Status 1 stores permission for mobile-network downloads; both the
                            // call-show package (manual mode, so no network check) and the
                            // interaction resources are then requested.
                            if (1 == mNetStaus) {
                                // 移动网络下 用户设置成允许从移动网络下载
                                AppConfig.getInstance().setEnableMobileNet(1);
                            }
                            // 下载电话秀包
                            downTelshow(false, mPetId);
                            // 下载动漫
                            downLoadRes(mPetId);
                        }
                    }
                }
            }
        });
        // Cancel, like cancelling by touching outside below, hides the label that the download
        // prompt may have shown.
        cancleBtn.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteSongDialog.dismiss();
                if (type == 9) {
                    mDownLoadPersent.setVisibility(View.GONE);
                }
            }
        });
        deleteSongDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface arg0) {
                deleteSongDialog.dismiss();
                if (type == 9) {
                    mDownLoadPersent.setVisibility(View.GONE);
                }
            }
        });
    }

    // 屏幕的接收器
    private class ScreenOffReceiver extends BroadcastReceiver {
        /**
         * A screen-off broadcast sets isFromScreenOff so onResume skips rebuilding. User-present
         * clears it and calls doResume directly, since the onResume that came before it was
         * skipped.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
                isFromScreenOff = true;
            } else if (intent.getAction().equals(Intent.ACTION_USER_PRESENT)) {
                isFromScreenOff = false;
                doResume();
            }
        }
    }
}
