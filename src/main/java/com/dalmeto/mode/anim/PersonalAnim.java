/*
 * Plays a character's frame animations on a SurfaceHolder, with timed sounds and vibration. The
 * public entry calls post the codes 3, 5, 6 or 7 to a handler on the animThread looper. Its
 * handleMessage clears both queues and any playing audio, loads a sequence from the character's
 * XML through AnimXmlParse, and posts one of three frame runnables. Each runnable draws one PNG
 * per run, advances the shared mIndex, reposts itself after the sequence interval, and queues
 * sound paths and vibration on a second handler on the sound looper. Touch, button, shake and
 * press sequences return to the timed loop by posting code 3 three seconds after their last frame.
 * Touch picks its sequence on the caller's thread and hands the result to animThread, where the
 * sequence fields are set.
 */
package com.dalmeto.mode.anim;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Vibrator;
import android.view.SurfaceHolder;

import com.dalmeto.mode.info.AnimDetailInfo;
import com.dalmeto.mode.info.BasicAnimInfo;
import com.dalmeto.mode.info.CartoonInfo;
import com.dalmeto.util.AnimXmlParse;
import com.dalmeto.util.MediaPlayerUtils;
import com.dalmeto.util.SystemManager;
import com.dalmeto.util.UIHelper;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * 个人形象动画类
 */
public class PersonalAnim extends BaseAnim {
    
    private static final DalmeToLogger LOG = DalmeToLoggerFactory.getDalmeToLogger(PersonalAnim.class);
    
    /**
     * 定时动画的线程
     */
    Runnable mTimeAnimThread;
    
    /**
     * 点击动画的线程
     */
    Runnable mTouchThread;
    
    /**
     * 正常按钮动画的线程
     */
    Runnable mMainThread;
    
    /**
     * 处理动画的handler，主要控制定时动画和按钮动画
     */
    private Handler mPersonalHandler;
    
    /**
     * 播放音频的handler
     */
    private Handler mSoundHandler;
    
    /**
     * 定时动画的计数，达到mCount时切换到第二个定时动画
     */
    private int mJIndex = 0;
    
    /**
     * 按钮原地动作按钮标示符
     */
    private int mButId = 1;

    /**
     * Action id of the sequence being played; it names the folder for its frames and, in touch
     * sequences, for its sounds.
     */
    private String mActionId;

    /**
     * Last parsed XML result; replaced on each timed, button, shake or press request.
     */
    private CartoonInfo mCartoonInfo = null;

    /**
     * Entry the current sequence came from; the timed step swaps it between the first and second
     * timed entries.
     */
    private BasicAnimInfo mBasicAnimInfo = null;

    /** 震动开始 */
    private int mVibWait = 0;

    // 判断是否是按下动画事件
    public boolean mIsDown = false;
    
    // 定时第一个动画时间
    private int mTimeFir = 3000;

    // 定时第二个动画时间
    private int mTimeSec = 0;
    
    // 定时动画间隔事件总次数
    private int mCount = 0;
    
    // 是否是触屏
    private boolean mIsTouch = false;

    /**
     * Looper thread for mPersonalHandler; request handling and every frame step run on it.
     */
    private HandlerThread mAnimThread;

    /** 音频的handler线程 */
    private HandlerThread mHandlerThread;
    
    private MediaPlayerUtils mMediaPlayer;

    /** 所有已创建的音频播放器 */
    private final List<MediaPlayerUtils> mMediaPlayers = new ArrayList<MediaPlayerUtils>();
    
    /**
     * 个人形象动画的构造方法
     * @param surfaceHolder
     * @param context
     * @param id
     */
    public PersonalAnim(SurfaceHolder surfaceHolder, Context context, String id) {
        super(surfaceHolder, context);
        // 动画播放基础线程
        mAnimThread = new HandlerThread("animThread");
        // The thread must be started before getLooper below, which waits until its looper exists.
        mAnimThread.start();
        // 创建handler按钮动画处理
        mPersonalHandler = new Handler(mAnimThread.getLooper()) {

            // Runs on animThread. Each new request first drops pending frame steps, queued sounds
            // and vibration, stops playing audio and rewinds to frame 0, so only one sequence
            // plays at a time.
            public void handleMessage(android.os.Message msg) {
                mPersonalHandler.removeCallbacksAndMessages(null);
                mSoundHandler.removeCallbacksAndMessages(null);
                stopMedia();
                mIndex = 0;
                
                LOG.i("---mPersonalHandler--msg.what=" + msg.what);
                mVibWait = 0;
                switch (msg.what) {
               
                /**个人形象动画，按钮动作*/
                case 5:
                    // mIsTouch stays true until the button sequence ends, and while it is true
                    // mTimeAnimThread returns without drawing.
                    mIsTouch = true;
                    buttonAnim();
                    
                    break;
                
                    /**个人形象动画，摇晃手机的动作*/
                case 6:
                    shakeAnim();
                    
                    break;
                
                    /**个人形象动画，按下按钮的动作*/
                case 7:
                    downAnim();

                    break;
                
                    /**普通的个人形象定时动画*/
                case 3:

                    // The timed animation starts, so any press, touch or button animation is
                    // treated as over.
                    mIsDown = false;
                    mIsTouch = false;
                    timeAnim();

                    break;
                }
            };
        };
        // Frame step of the timed loop. At the start of each cycle (mIndex 0) it picks the timed
        // entry to play. With entries A and B whose intervals are 3000 and 9000, mCount is 3 and
        // mJIndex runs 1, 2, 3, so the cycles go A, A, B, A, A, B.
        mTimeAnimThread = new Runnable() {
            
            
            public void run() {
                // A touch or button sequence owns the surface; the timed loop stops here and is
                // restarted by message 3 when that sequence ends.
                if (mIsTouch) {
                    return;
                }
                // With no frames or no parsed timed list, the loop ends without rescheduling.
                if (mPngList == null || mPngList.size() == 0 || null == mCartoonInfo
                        || mCartoonInfo.getTimeAnimationList() == null) {
                    return;
                }
                // Start time cast to int; the int difference taken after drawing is still the
                // elapsed milliseconds because both values wrap the same way.
                int m1 = (int) System.currentTimeMillis();
                // 解析出list.xml里面的时间间隔
                if (mIndex == 0) {
                    // mJIndex 0 marks a new round, so the first timed entry's frames are reloaded
                    // in case the second entry played last.
                    if (mJIndex == 0) {
                        // 定时动画对象，currentposition=0时~>1;当currenposition==1时~>2
                        mBasicAnimInfo = mCartoonInfo.getTimeAnimationList().get(0);
                        if (null == mBasicAnimInfo || null == mBasicAnimInfo.getActionIdList()) {
                            return;
                        }
                        // 从map里面取出actionID
                        mActionId = mBasicAnimInfo.getActionIdList().get(0);
                        if (null == mBasicAnimInfo.getActionIdMapList()) {
                            return;
                        }
                        // 从每一个actionID里面遍历，这里实际上只是取出第一个动作序列List
                        mActionInfo = mBasicAnimInfo.getActionIdMapList().get(0).get(mActionId);

                        if (null == mActionInfo) {
                            return;
                        }

                        mPngList = mActionInfo.getPngList();
                        mPngList = UIHelper.getPngPathList(mPath, mActionId, mPngList);
                    }
                    mJIndex++;

                    // Only with a second entry: once mJIndex reaches mCount, that entry replaces
                    // the frames for this cycle and the count starts again.
                    if (mCartoonInfo.getTimeAnimationList().size() > 1 && mJIndex == mCount) {
                        // 定时动画对象，currentposition=0时~>1;当currenposition==1时~>2
                        mBasicAnimInfo = mCartoonInfo.getTimeAnimationList().get(1);

                        if (null == mBasicAnimInfo || null == mBasicAnimInfo.getActionIdList()) {
                            return;
                        }
                        // 从map里面取出actionID
                        mActionId = mBasicAnimInfo.getActionIdList().get(0);
                        if (null == mBasicAnimInfo.getActionIdMapList()) {
                            return;
                        }
                        // 从每一个actionID里面遍历，这里实际上只是取出第一个动作序列List
                        mActionInfo = mBasicAnimInfo.getActionIdMapList().get(0).get(mActionId);

                        if (null == mActionInfo) {
                            return;
                        }

                        mPngList = mActionInfo.getPngList();
                        mPngList = UIHelper.getPngPathList(mPath, mActionId, mPngList);
                        mJIndex = 0;
                    }

                    // 从动作序列里面取出时间间隔和图片总量
                    UIHelper.ANIM_SPACE_TIME = mActionInfo.mTimeInterval;
                    LOG.d("UIHelper.ANIM_SPACE_TIME==" + UIHelper.ANIM_SPACE_TIME);
                    // 设置动作序列的音频列表
                    if (null != mActionInfo.getSoundList() && mActionInfo.getSoundList().size() > 0) {
                        // Each sound entry is queued now, delayed by the interval times its
                        // soundWait frame count: 80 ms and a soundWait of 5 start it 400 ms after
                        // the first frame. The try wraps the whole loop, so one bad entry stops
                        // the later ones from being queued.
                        try {
                            int s = mActionInfo.getSoundList().size();
                            for (int k = 0; k < s; k++) {
                                int soundWait = Integer.parseInt(mActionInfo.getSoundList().get(k)
                                        .get("soundWait"));
                                // The sound folder comes from the entry's first action id, the
                                // same id this step loads into mActionId.
                                String url = mPath + mBasicAnimInfo.getActionIdList().get(0) + "/sound/"
                                        + mActionInfo.getSoundList().get(k).get("soundSrc");
                                int timeDelay = mActionInfo.mTimeInterval * soundWait;

                                Message msg = Message.obtain();
                                msg.obj = url;
                                if (!mIsStop) {
                                    // The message keeps what 0, so mSoundHandler takes obj as an
                                    // audio path.
                                    mSoundHandler.sendMessageDelayed(msg, timeDelay);
                                }
                            }
                        } catch (Exception e) {
                            LOG.e("mTimeAnimThread", e);
                        }
                    }

                    // 震动
                    mVibWait = mActionInfo.mVibWait;
                }

                // Vibration is queued when the frame index equals mVibWait. The message carries
                // mVibLast as the duration and is delayed by mVibWait milliseconds.
                if (mIndex == mVibWait && mActionInfo.mVibLast != 0) {
                    LOG.i("mVibWait==" + mVibWait);
                    Message msg = Message.obtain();
                    msg.what = 8;
                    msg.arg1 = mActionInfo.mVibLast;

                    if (!mIsStop) {
                        mSoundHandler.sendMessageDelayed(msg, mActionInfo.mVibWait);
                    }
                }

                // Past the last frame: the index is rewound and the next cycle waits mTimeFir, the
                // first timed entry's interval. The loop goes on until a new request or a stop
                // clears the queue.
                if (mIndex >= mPngList.size()) {
                    mIndex = 0;
                    mVibWait = 0;
                    try {
                        if (!mIsStop) {
                            LOG.i("timeThread mcount=" + mCount + "-mJIndex==" + mJIndex + "-mActionId==" + mActionId);
                            mPersonalHandler.postDelayed(mTimeAnimThread, mTimeFir);
                        }
                    } catch (Exception r) {
                        LOG.e("mTimeAnimThread Exception if-", r);
                    }
                } else {
                    // Draws one frame: the bitmap is loaded by path, the surface is cleared to
                    // transparent and the bitmap is drawn. The finally posts the canvas and
                    // recycles the bitmap even when loading or drawing throws, so a failed frame
                    // is skipped and the index still advances.
                    Bitmap matchBitmap = null;
                    Canvas canvas = null;

                    try {
                        String tempId = mPngList.get(mIndex);

                        // isHoner4 selects a separate bitmap loader for that device.
                        if (SystemManager.isHoner4()) {
                            matchBitmap = UIHelper.getMatchBitmapTel(tempId);
                        } else {
                            matchBitmap = UIHelper.getMatchBitmap(tempId);
                        }
                        // lockCanvas can return null; drawing is then skipped, but the frame still
                        // counts.
                        canvas = mSurfaceHolder.lockCanvas(null);
                        if (canvas != null && matchBitmap != null) {
                            // 清屏
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            // 绘制图片
                            drawBitmap(canvas, matchBitmap);
                        }
                    } catch (Exception e) {
                        LOG.e("mTimeAnimThread Exception else", e);
                    } finally {
                        if (canvas != null)
                            mSurfaceHolder.unlockCanvasAndPost(canvas);
                        if ((null != matchBitmap) && !matchBitmap.isRecycled()) {
                            matchBitmap.recycle();
                        }
                    }

                    mIndex++;

                    if (!mIsStop) {
                        int m2 = (int) System.currentTimeMillis();
                        int m = m2 - m1;
                        
                        // The next frame is timed from this frame's start. With a 100 ms interval
                        // and 30 ms spent drawing, the next run is posted after 70 ms; a frame
                        // slower than the interval posts the next one at once.
                        if (m > UIHelper.ANIM_SPACE_TIME) {
                            mPersonalHandler.post(mTimeAnimThread);
                        } else {
                            mPersonalHandler.postDelayed(mTimeAnimThread, UIHelper.ANIM_SPACE_TIME - m);
                        }
                    }
                }
            }
        };
        
        // Frame step for a touch sequence chosen in touchAnim. It reloads nothing: mActionInfo,
        // mActionId and mPngList must already be set on animThread, which the runnable posted by
        // touchAnim does.
        mTouchThread = new Runnable() {
            
            @Override
            public void run() {
                if (mPngList == null || mPngList.size() == 0) {
                    return;
                }
                
                int m1 = (int) System.currentTimeMillis();
                // 解析出list.xml里面的时间间隔
                if (mIndex == 0) {
                    // 从动作序列里面取出时间间隔和图片总量
                    UIHelper.ANIM_SPACE_TIME = mActionInfo.mTimeInterval;
                    LOG.d("UIHelper.ANIM_SPACE_TIME==" + UIHelper.ANIM_SPACE_TIME);
                    // 设置动作序列的音频列表
                    if (null != mActionInfo.getSoundList() && mActionInfo.getSoundList().size() > 0) {
                        try {
                            int s = mActionInfo.getSoundList().size();
                            for (int k = 0; k < s; k++) {
                                int soundWait = Integer.parseInt(mActionInfo.getSoundList().get(k).get("soundWait"));
                                // Here the sound folder is the chosen touch action id, which may
                                // be any of the entry's actions, not only the first.
                                String url = mPath + mActionId + "/sound/" + mActionInfo.getSoundList().get(k).get("soundSrc");
                                int timeDelay = mActionInfo.mTimeInterval * soundWait;
                                
                                Message msg = Message.obtain();
                                msg.obj = url;
                                if (!mIsStop) {
                                    mSoundHandler.sendMessageDelayed(msg, timeDelay);
                                }
                            }
                        } catch (Exception e) {
                            LOG.e("mTouchThread", e);
                        }
                    }
                    
                    // 震动
                    mVibWait = mActionInfo.mVibWait;
                }
                
                if (mIndex == mVibWait && mActionInfo.mVibLast != 0) {
                    LOG.i("mVibWait==" + mVibWait);
                    Message msg = Message.obtain();
                    msg.what = 8;
                    msg.arg1 = mActionInfo.mVibLast;
                    
                    if (!mIsStop) {
                        mSoundHandler.sendMessageDelayed(msg, mActionInfo.mVibWait);
                    }
                }
                
                // Touch sequence done: mIsTouch is released and message 3 is queued to restart the
                // timed loop from its first entry after 3000 ms.
                if (mIndex >= mPngList.size()) {
                    LOG.i("---------------touch end---------------");
                    mIsTouch = false;
                    mIndex = 0;
                    mVibWait = 0;
                    
                    if (!mIsStop) {
                        mPersonalHandler.removeCallbacks(mTouchThread);
                        Message msg = Message.obtain();
                        msg.what = 3;
                        mJIndex = 0;
                        mPersonalHandler.sendMessageDelayed(msg, 3000);
                    }
                } else {
                    Bitmap matchBitmap = null;
                    Canvas canvas = null;
                    
                    try {
                        String tempId = mPngList.get(mIndex);
                        
                        if (SystemManager.isHoner4()) {
                            matchBitmap = UIHelper.getMatchBitmapTel(tempId);
                        } else {
                            matchBitmap = UIHelper.getMatchBitmap(tempId);
                        }
                        canvas = mSurfaceHolder.lockCanvas(null);
                        
                        if (canvas != null && matchBitmap != null) {
                            // 清屏
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            
                            // 绘制图片
                            drawBitmap(canvas, matchBitmap);
                        }
                    } catch (Exception e) {
                        LOG.e("mMainThread Exception", e);
                    } finally {
                        if (canvas != null) {
                            mSurfaceHolder.unlockCanvasAndPost(canvas);
                        }
                        
                        if ((null != matchBitmap) && !matchBitmap.isRecycled()) {
                            matchBitmap.recycle();
                        }
                    }
                    
                    mIndex++;
                    
                    if (!mIsStop)  {
                        int m2 = (int) System.currentTimeMillis();
                        int m = m2 - m1;
                        if (m > UIHelper.ANIM_SPACE_TIME) {
                            mPersonalHandler.post(mTouchThread);
                        } else {
                            mPersonalHandler.postDelayed(mTouchThread, UIHelper.ANIM_SPACE_TIME - m);
                        }
                    }
                }
            }
        };
        
        // Frame step shared by button, shake and press sequences; buttonAnim or baseAnim loads the
        // sequence just before this is posted.
        mMainThread = new Runnable() {


            public void run() {
                if (mPngList == null || mPngList.size() == 0) {
                    return;
                }

                int m1 = (int) System.currentTimeMillis();
                // 解析出list.xml里面的时间间隔
                if (mIndex == 0) {

                    // 从动作序列里面取出时间间隔和图片总量
                    UIHelper.ANIM_SPACE_TIME = mActionInfo.mTimeInterval;
                    LOG.d("UIHelper.ANIM_SPACE_TIME==" + UIHelper.ANIM_SPACE_TIME);
                    // 设置动作序列的音频列表
                    if (null != mActionInfo.getSoundList() && mActionInfo.getSoundList().size() > 0) {
                        try {
                            int s = mActionInfo.getSoundList().size();
                            for (int k = 0; k < s; k++) {
                                int soundWait = Integer.parseInt(mActionInfo.getSoundList().get(k)
                                        .get("soundWait"));
                                // The sound folder is mBasicAnimInfo's first action id, which is
                                // also the id those loaders put in mActionId.
                                String url = mPath + mBasicAnimInfo.getActionIdList().get(0) + "/sound/"
                                        + mActionInfo.getSoundList().get(k).get("soundSrc");
                                int timeDelay = mActionInfo.mTimeInterval * soundWait;

                                Message msg = Message.obtain();
                                msg.obj = url;
                                if (!mIsStop) {
                                    mSoundHandler.sendMessageDelayed(msg, timeDelay);
                                }
                            }
                        } catch (Exception e) {
                            LOG.e("mMainThread", e);
                        }
                    }

                    // 震动
                    mVibWait = mActionInfo.mVibWait;
                }

                if (mIndex == mVibWait && mActionInfo.mVibLast != 0) {
                    LOG.i("mVibWait==" + mVibWait);
                    Message msg = Message.obtain();
                    msg.what = 8;
                    msg.arg1 = mActionInfo.mVibLast;

                    if (!mIsStop) {
                        mSoundHandler.sendMessageDelayed(msg, mActionInfo.mVibWait);
                    }
                }

                // Sequence done: the press and touch flags are cleared, and the timed loop resumes
                // after 3000 ms with mJIndex reset.
                if (mIndex >= mPngList.size()) {
                    mIndex = 0;
                    mVibWait = 0;
                    mIsDown = false;

                    if (!mIsStop) {
                        mPersonalHandler.removeCallbacks(mMainThread);
                        Message msg = Message.obtain();
                        mIsTouch = false;
                        msg.what = 3;
                        mJIndex = 0;
                        mPersonalHandler.sendMessageDelayed(msg, 3000);
                    }

                } else {
                    Bitmap matchBitmap = null;
                    Canvas canvas = null;

                    try {
                        String tempId = mPngList.get(mIndex);

                        if (SystemManager.isHoner4()) {
                            matchBitmap = UIHelper.getMatchBitmapTel(tempId);
                        } else {
                            matchBitmap = UIHelper.getMatchBitmap(tempId);
                        }
                        canvas = mSurfaceHolder.lockCanvas(null);
                        if (canvas != null & matchBitmap != null) {
                            // 清屏
                            canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);
                            // 绘制图片
                            drawBitmap(canvas, matchBitmap);
                        }
                    } catch (Exception e) {
                        LOG.e("mMainThread Exception", e);
                    } finally {
                        if (canvas != null)
                            mSurfaceHolder.unlockCanvasAndPost(canvas);

                        if ((null != matchBitmap) && !matchBitmap.isRecycled()) {
                            matchBitmap.recycle();
                        }
                    }

                    mIndex++;

                    if (!mIsStop) {
                        int m2 = (int) System.currentTimeMillis();
                        int m = m2 - m1;
                        if (m > UIHelper.ANIM_SPACE_TIME) {
                            mPersonalHandler.post(mMainThread);
                        } else {
                            mPersonalHandler.postDelayed(mMainThread, UIHelper.ANIM_SPACE_TIME - m);
                        }
                    }
                }
            }
        };

        // 音频动画基础线程
        mHandlerThread = new HandlerThread("sound");
        // Sounds and vibration run on their own looper, apart from frame drawing.
        mHandlerThread.start();
        // 语音播放handler
        mSoundHandler = new Handler(mHandlerThread.getLooper()) {

            // Runs on the sound thread. Message 8 vibrates for arg1 milliseconds; any other what
            // is taken as an audio path in obj.
            public void handleMessage(Message msg) {

                switch (msg.what) {
                
                // 震动
                case 8:
                    int vtime = msg.arg1;
                    if (vtime > 0) {
                        Vibrator vti = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
                        vti.vibrate(vtime);
                    }
                    break;
                
                default:
                    LOG.d("msg.obj.toString()--" + msg.obj.toString());
                    // Each sound creates a new player. mMediaPlayer keeps the latest one, and
                    // every player is kept in mMediaPlayers so that stopMedia can stop them all.
                    mMediaPlayer = new MediaPlayerUtils(mContext);
                    // The list lock is shared with stopMedia, which runs on animThread, while
                    // players are added here on the sound thread.
                    synchronized (mMediaPlayers) {
                        // Players whose sound has ended are released first, so the timed loop,
                        // which never calls stopMedia, does not keep one player per cycle.
                        for (int i = mMediaPlayers.size() - 1; i >= 0; i--) {
                            if (!mMediaPlayers.get(i).isPlaying()) {
                                mMediaPlayers.remove(i).stopAudio();
                            }
                        }
                        mMediaPlayers.add(mMediaPlayer);
                    }
                    mMediaPlayer.playAudio(msg.obj.toString());
                    break;
                }

            };
        };
        // Resource folder for this character id; every XML, frame and sound path is built from it.
        mPath = UIHelper.RESOURCE_PATH + id + "/";
        
        mIsTouch = false;
    }
    
    /**
     * 定时动画的入口方法
     */
    public void doTimeAnim() {
        // Message 3 clears any running sequence and restarts the timed loop from its first entry.
        sendHandlerMessage(3);
    }

    /**
     * 点击画UI的方法
     * @param xx
     * @param yy
     */
    public void doTouchAnim(int xx, int yy) {
        // Touch clears the press flag and picks its sequence on the calling thread, not through a
        // message code.
        mIsDown = false;
        LOG.d("Line-158--doTouchAnim");
        touchAnim(xx, yy);
    }
    
    /**
     * 按钮动画的入口方法
     */
    public void doButtonAnim() {
        // Message 5 plays the buttonAnimation entry chosen by setButId.
        sendHandlerMessage(5);
    }
    
    /**
     * 摇晃手机动画的入口方法
     */
    public void doShakeAnim() {
        // Message 6 plays the first shakeAnimation entry.
        sendHandlerMessage(6);
    }
    
    /**
     * 按下动画
     */
    public void doDownAnim() {
        // mIsDown is set before the message is handled. It is cleared when a main sequence ends, a
        // timed loop starts, a touch arrives or all animation stops.
        mIsDown = true;
        sendHandlerMessage(7);
    }
    
    
    /**
     * Teardown: the base stop runs first, then audio is stopped, both queues are emptied and both
     * looper threads quit. After Looper.quit, messages sent to these handlers are no longer
     * delivered.
     */
    @Override
    public void stopAllAnim() {
        mIsDown = false;
        LOG.d("-----stopAllAnim-------");
        super.stopAllAnim();
        stopMedia();
        mPersonalHandler.removeCallbacksAndMessages(null);
        mSoundHandler.removeCallbacksAndMessages(null);
        mAnimThread.quit();
        mHandlerThread.quit();
    }
    
    /**
     * 设置按钮的id
     * @param mButId 按钮ID
     */
    public void setButId(int mButId) {
        // Chooses which buttonAnimation entry buttonAnim plays; a value outside 1 to the entry
        // count keeps the previously loaded sequence.
        this.mButId = mButId;
    }
    
    /**
     * 获取按钮Id
     * @return 按钮ID
     */
    public int getButId() {
        return mButId;
    }
    
    /**
     * 停止播放音频
     */
    private void stopMedia() {
        LOG.v("stopMedia");
        // Stops every player created so far and forgets them. It is called on each new request on
        // animThread and from stopAllAnim.
        synchronized (mMediaPlayers) {
            for (MediaPlayerUtils player : mMediaPlayers) {
                player.stopAudio();
            }
            mMediaPlayers.clear();
        }
    }
    
    /**
     * 摇晃手机动画
     */
    private void shakeAnim() {
        LOG.v("----shakeAnim----");
        // If parsing fails or finds nothing, the frames loaded earlier stay in mPngList and are
        // replayed from frame 0.
        baseAnim("shakeAnimation");

        if (!mIsStop) {
            mPersonalHandler.post(mMainThread);
        }
    }
        
    /**
     * 按下屏幕动画
     */
    private void downAnim() {
        LOG.v("----downAnim----");
        baseAnim("downAnimation");
        
        if (!mIsStop) {
            mPersonalHandler.post(mMainThread);
        }
    }
    
    /**
     * 定时动画
     */
    private void timeAnim() {
        LOG.v("----timeAnim----");
        // Restarts the cycle count, so the next round begins with the first timed entry.
        mJIndex = 0;
        try {
            // The timed XML is parsed again on every restart of the timed loop.
            mCartoonInfo = new AnimXmlParse(mPath).getTimeAnimInfo();

            // With no timed entries, the method returns before posting, so the timed loop stays
            // stopped.
            if (null == mCartoonInfo || mCartoonInfo.getTimeAnimationList() == null 
                    || mCartoonInfo.getTimeAnimationList().size() == 0) {
                return;
            }
            LOG.d("timeAnim=AnimationList.size=" + mCartoonInfo.getTimeAnimationList().size());
            // 定时动画对象，currentposition=0时~>1;当currenposition==1时~>2
            mBasicAnimInfo = mCartoonInfo.getTimeAnimationList().get(0);
            // 从map里面取出actionID
            mActionId = mBasicAnimInfo.getActionIdList().get(0);
            // 从每一个actionID里面遍历，这里实际上只是取出第一个动作序列List
            mActionInfo = mBasicAnimInfo.getActionIdMapList().get(0).get(mActionId);

            mPngList = mActionInfo.getPngList();
            mPngList = UIHelper.getPngPathList(mPath, mActionId, mPngList);

            if (null != mCartoonInfo.getTimeAnimationList()) {
                // mTimeFir is both the pause between cycles and the divisor for mCount. Intervals
                // of 3000 and 4000 give mCount 1, so the second entry plays every cycle. A first
                // interval of 0 throws on the division, and the catch only logs it.
                mTimeFir = mCartoonInfo.getTimeAnimationList().get(0).getTimeInterval();
                if (mCartoonInfo.getTimeAnimationList().size() > 1) {
                    mTimeSec = mCartoonInfo.getTimeAnimationList().get(1).getTimeInterval();
                    mCount = mTimeSec / mTimeFir;
                }
            }
        } catch (Exception e) {
            LOG.e("timeAnim Exception", e);
        }
        // Posted even after an exception; the runnable's own null checks then decide whether
        // anything plays.
        if (!mIsStop) {
            mPersonalHandler.post(mTimeAnimThread);
        }
    }
  
    /**
     * 按钮动画
     */
    private void buttonAnim() {
        LOG.d("----buttonAnim----");

        try {
            mCartoonInfo = new AnimXmlParse(mPath).getBasicData("buttonAnimation");

            if (null == mCartoonInfo) {
                return;
            }
            int s = mCartoonInfo.getBasicAnimationList().size();

            // Button n (from 1) plays the n-th button animation. Without that entry,
            // mBasicAnimInfo keeps whatever was loaded before.
            if (getButId() >= 1 && getButId() <= s) {
                mBasicAnimInfo = mCartoonInfo.getBasicAnimationList().get(getButId() - 1);
            }
            // With no entry chosen now and none loaded before, nothing is posted.
            if (null == mBasicAnimInfo) {
                return;
            }
            // Only the first action of the chosen entry is played; touch is the only path that
            // chooses among several actions.
            mActionId = mBasicAnimInfo.getActionIdList().get(0);
            // 从每一个actionID里面遍历，这里实际上只是取出第一个动作序列List
            mActionInfo = mBasicAnimInfo.getActionIdMapList().get(0).get(mActionId);
            mPngList = mActionInfo.getPngList();
            mPngList = UIHelper.getPngPathList(mPath, mActionId, mPngList);

        } catch (Exception e) {
            LOG.e("buttonAnim Exception", e);
        }
        if (!mIsStop) {
            mPersonalHandler.post(mMainThread);
        }
    }
        
    /**
     * 点击画UI响应
     */
    private void touchAnim(int xIndex, int yIndex) {
        // The touch XML is parsed on the caller's thread on every touch. The shared animation
        // state is set on animThread.
        LOG.d("----touchAnim----");
        // Only final values cross to animThread through the posted runnable; the shared sequence
        // fields are not written from this thread.
        AnimXmlParse elementParser = new AnimXmlParse(mPath);
        CartoonInfo cartoonInfo = elementParser.getTouchAnimData();
        if (null != cartoonInfo) {
            List<BasicAnimInfo> animList = cartoonInfo.getTouchAnimationList();
            if (null != animList) {
                int size = animList.size();
                for (int i = 0; i < size; i++) {
                    BasicAnimInfo basicAnimInfo = animList.get(i);
                    if (null != basicAnimInfo) {
                        Rect oldTouchRect = basicAnimInfo.getTouchRect();
                        Rect matchTouchRect = new Rect(oldTouchRect);
                        // Each rect in the XML is defined for a 320x480 screen and scaled here. On
                        // 720x1280 the ratios are 2.25 and about 2.667, so left 10, right 100, top
                        // 20, bottom 50 become 22, 225, 53, 134: left and top round down, right
                        // and bottom round up.
                        int screenWidth = mContext.getResources().getDisplayMetrics().widthPixels;
                        int screenHeight = mContext.getResources().getDisplayMetrics().heightPixels;
                        // 1.1920929e-07 is Math.ulp(1.0f); a ratio within it of zero leaves that
                        // axis unscaled.
                        float fltEpsilon = 1.1920929e-07F;
                        // 触摸区域按320x480的基准尺寸缩放到当前屏幕
                        float widthRatio = (screenWidth / 320.0f);
                        float heightRatio = (screenHeight / 480.0f);
                        if (widthRatio < -fltEpsilon || widthRatio > fltEpsilon) {
                            matchTouchRect.left = (int) (matchTouchRect.left * widthRatio);
                            matchTouchRect.right = (int) Math.ceil(matchTouchRect.right * widthRatio * 1.0);
                        }
                        if (heightRatio < -fltEpsilon || heightRatio > fltEpsilon) {
                            matchTouchRect.top = (int) (matchTouchRect.top * heightRatio);
                            matchTouchRect.bottom = (int) Math.ceil(matchTouchRect.bottom * heightRatio * 1.0);
                        }

                        // Every entry whose scaled rect holds the point is handled, not only the
                        // first. Each match empties the animation queue before posting, so a
                        // hand-off from an earlier match that has not run yet is dropped.
                        if (matchTouchRect.contains(xIndex, yIndex)) {
                            List<String> actionList = basicAnimInfo.getActionIdList();
                            List<HashMap<String, AnimDetailInfo>> actionMapList = basicAnimInfo.getActionIdMapList();

                            if (null != actionList && null != actionMapList && actionList.size() != 0
                                    && actionMapList.size() != 0) {
                                Random random = new Random();
                                // Action ids and their maps are parallel lists: index xx picks
                                // both the id and the map that holds its details.
                                int xx = random.nextInt(actionList.size());
                                String actionId = actionList.get(xx);
                                AnimDetailInfo actionInfo = actionMapList.get(xx).get(actionId);
                                LOG.d("----actionId==" + actionId);
                                ArrayList<String> sList = actionInfo.getPngList();

                                
                                sList = UIHelper.getPngPathList(mPath, actionId, sList);
                                
                                if (!mIsStop && sList != null) {
                                    final String touchActionId = actionId;
                                    final AnimDetailInfo touchActionInfo = actionInfo;
                                    final ArrayList<String> touchPngList = sList;
                                    mPersonalHandler.removeCallbacksAndMessages(null);
                                    // Runs on animThread and repeats the reset of handleMessage:
                                    // the sequence fields are set, queues emptied, audio stopped
                                    // and the index rewound. mIsTouch keeps the timed step idle
                                    // until mTouchThread ends the sequence.
                                    mPersonalHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            mIsTouch = true;
                                            mActionId = touchActionId;
                                            mActionInfo = touchActionInfo;
                                            mPngList = touchPngList;
                                            mPersonalHandler.removeCallbacksAndMessages(null);
                                            mSoundHandler.removeCallbacksAndMessages(null);
                                            stopMedia();
                                            mIndex = 0;
                                            mVibWait = 0;
                                            mPersonalHandler.post(mTouchThread);
                                        }
                                    });
                                }
                            }
                        }
                    }
                }
            }
        }
    }
    
    /**
     *统一处理方法，发送消息
     * @param what
     */
    private void sendHandlerMessage(int what) {
        // Clearing mIsStop lets the frame steps and their sounds schedule themselves again.
        mIsStop = false;
        Message msg1 = Message.obtain();
        msg1.what = what;
        mPersonalHandler.sendMessage(msg1);
    }
    
    /**
     * 基本动画（摇晃、按下）
     * @param animAction 动画序列的名字
     */
    private void baseAnim(String animAction) {
        try {
            // Shake and press sets use only their first entry and its first action. Fields are
            // replaced one at a time, so a failure partway through leaves some from the new set
            // and some from the previous one.
            mCartoonInfo = new AnimXmlParse(mPath).getBasicData(animAction);
            if (null != mCartoonInfo) {
                mBasicAnimInfo = mCartoonInfo.getBasicAnimationList().get(0);
                if (null != mBasicAnimInfo) {
                    mActionId = mBasicAnimInfo.getActionIdList().get(0);
                    // 从每一个actionID里面遍历，这里实际上只是取出第一个动作序列List
                    mActionInfo = mBasicAnimInfo.getActionIdMapList().get(0).get(mActionId);
                    mPngList = mActionInfo.getPngList();
                    mPngList = UIHelper.getPngPathList(mPath, mActionId, mPngList);
                }
            }
        } catch (Exception e) {
            LOG.e("shakeAnim Exception", e);
        }
    }
}
