/*
 * Lets the user apply either a local picture file or a downloadable content package as their image
 * and, through three checkboxes, as their own icon, incoming-call display or outgoing-call
 * display. onCreate reads the "path", "contentCode" and "data" extras. A path leads to
 * getBitmapSample, which samples, recompresses, rotates and saves the image to a temp file before
 * showing it. A content code either plays the package animation via showAnim or downloads it
 * first, with progress and outcome returned as messages to mHandler. The set controls start
 * uploadBimap or updateCallShowUrl, a click lock cleared by unLockHandler drops repeated taps, and
 * the external picture-editor round trip re-enters getBitmapSample through onActivityResult.
 */
package com.dalmeto.personal.ui;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.logic.DownloadLogic;
import com.dalmeto.logic.ProfileService;
import com.dalmeto.logic.mgr.download.DownloadEntity;
import com.dalmeto.logic.mgr.download.IDownloadTaskListener;
import com.dalmeto.mode.anim.BusinessAnim;
import com.dalmeto.personal.util.common.ParsonalUtil;
import com.dalmeto.personal.util.common.StackManager;
import com.dalmeto.storage.db.ImageLibOperation;
import com.dalmeto.storage.fs.StorageConst;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.BusinessResUtil;
import com.dalmeto.util.CartoonResUtil;
import com.dalmeto.util.ImageUtils;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 设置个人形象（业务）
 * 设为个人形象、来电设置
 */
public class BusinessSetPersonalImgActivity extends BasePersonalSettingActivity implements
        CompoundButton.OnCheckedChangeListener
{
    /**
     * logger
     */
    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.
    		getDalmeToLogger(BusinessSetPersonalImgActivity.class);

    /**
     * Extensions accepted by isPicture, matched case-insensitively against the end of the path, so
     * "photo.JPG" passes while "photo.jpg.txt" does not.
     */
    private static String[] SUFFIX = new String[] { "png", "jpg", "jpeg", "bmp", "gif" };
    
    /**
     * Size in bytes (204800) above which getBitmapSample recompresses the decoded image to JPEG
     * and decodes it again; a 300 KB file takes that extra pass, a 150 KB file does not.
     */
    private static final int LIMMIT_SIZE = 200 * 1024;

    /**
     * 我的图像
     */
    private CheckBox mCheckMyIcon;
    
    /**
     * 来电显示
     */
    private CheckBox mCheckIncomingCall;
    
    /**
     * 呼出显示 
     */
    private CheckBox mCheckCall;
    
    /**
     * Enabled by onCheckedChanged only while at least one box is ticked; it is also enabled when a
     * picture is sampled or an animation is started.
     */
    private Button mSetAsImgBut;

    private ImageView mShowImgLayout;

    /**
     * Bottom bar that acts as another set control; it starts disabled, is enabled together with
     * the set button, and is hidden in the file-path flow.
     */
    private RelativeLayout mBottomReleative;
    
    /**
     * Surface holder handed to BusinessAnim for drawing; cleared in onDestroy.
     */
    private SurfaceHolder mSurfaceHolder;

    private SurfaceView mSurfaceView = null;

    /**
     * Created in showAnim; while non-null it receives touch-up events and is stopped in onDestroy.
     */
    private BusinessAnim mBusinessAnim = null;

    /**
     * Current source: a file path in the picture flow or the content code in the package flow;
     * onKeyDown tells the flows apart by whether it contains "/".
     */
    private String mPath = "";
    
    /**
     * 防止重复点击的按钮锁定标志
     */
    private boolean isLockedBtn;
    
    /**
     * Display bitmap derived from the rotated image; recycled before each new sample and in
     * onDestroy.
     */
    private Bitmap mShowBitmap;

    /** 解除按钮锁定 */
	Handler unLockHandler = new Handler() 
	{
		// Clears the click lock when the delayed UNLOCKED_BTN message arrives; any other code is
		// ignored.
		public void handleMessage(Message msg) 
		{
			switch (msg.what) 
			{
				case UNLOCKED_BTN:
					isLockedBtn = false;
					break;
	
				default:
					break;
			}
		}	
	};
    
    /**
     * Chooses between the file-path flow and the content-code flow from the intent extras;
     * mHandler is created before either flow starts because downData and showAnim report to it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.business_icon_set);
        Intent intent = getIntent();
        mBitmap = intent.getParcelableExtra("data");
        mContentCode = intent.getStringExtra("contentCode");
        final String path = intent.getStringExtra("path");

        mSetAsImgBut = (Button)findViewById(R.id.setAsImgBut);
        mSetAsImgBut.setOnClickListener(this);
        // Stays disabled until a box is ticked or the content is ready to show.
        mSetAsImgBut.setEnabled(false);
        mCheckMyIcon = (CheckBox)findViewById(R.id.checkMyIcon);
        mCheckMyIcon.setOnCheckedChangeListener(this);
        mCheckIncomingCall = (CheckBox)findViewById(R.id.checkIncomingCall);
        mCheckIncomingCall.setOnCheckedChangeListener(this);
        mCheckCall = (CheckBox)findViewById(R.id.checkCall);
        mCheckCall.setOnCheckedChangeListener(this);
        mShowImgLayout = (ImageView)findViewById(R.id.showImgLayout);
        mBottomReleative = (RelativeLayout)findViewById(R.id.linelay);
        mBottomReleative.setOnClickListener(this);
        mBottomReleative.setEnabled(false);
        
        //美图秀秀enter button
        findViewById(R.id.beautyEnterBut).setOnClickListener(this);
        //发布按钮
        findViewById(R.id.setImgBut).setOnClickListener(this);
        mSurfaceView = (SurfaceView)findViewById(R.id.surfaceView);
        mSurfaceHolder = mSurfaceView.getHolder();
        // Transparent format lets the views behind the surface show through wherever the animation
        // does not draw.
        mSurfaceHolder.setFormat(PixelFormat.TRANSPARENT);
        // The callbacks do nothing; drawing is left to BusinessAnim, which gets the holder in
        // showAnim.
        mSurfaceHolder.addCallback(new SurfaceHolder.Callback()
        {

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height)
            {
            }

            @Override
            public void surfaceCreated(SurfaceHolder holder)
            {
 
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder)
            {
 
            }

        });

        // Single receiver for the package download, the APK task listener, the animation and the
        // set requests; it runs on the main thread, so each branch may update views.
        mHandler = new Handler()
        {

            public void handleMessage(Message msg)
            {
            	LOGGER.i("msg.what = " + msg.what);
                switch (msg.what)
                {
                    // The result arrives as text parsed with Boolean.valueOf, so only "true" (any
                    // case) counts as success: the profile is refreshed, the cartoon style flag is
                    // cleared, the time is recorded, the activity stack is emptied and the index
                    // screen opens; anything else only shows a failure toast and keeps this
                    // screen.
                    case 3:
                        dismissProgress();
                        boolean isInfoSucc = Boolean.valueOf(msg.obj.toString());
                        if(isInfoSucc)
                        {
                        	//刷新换个人信息
                            ProfileService.getInstance().getNetData(ParsonalUtil.getBusinessIcon(), false);
                            
                            //设置全局变量
                            AppConfig.getInstance().setEnableCartoonStyle(false);
                            AppConfig.getInstance().setEnableSetImgTime(System.currentTimeMillis());
                            //清空栈
                            StackManager.getInstance().emptyActivity();
                            Toast.makeText(BusinessSetPersonalImgActivity.this, R.string.perimg_set_success,
                                    Toast.LENGTH_SHORT).show();
                            Intent intent = new Intent(BusinessSetPersonalImgActivity.this,
                                    BusinessPersonalIndexActivity.class);
                            startActivity(intent);
                            finish();
                        }
                        else
                        {
                            Toast.makeText(BusinessSetPersonalImgActivity.this, R.string.perimg_set_failture,
                                    Toast.LENGTH_SHORT).show();
                        }
                        break;

                    // Closes progress and reports failure but leaves the screen open so the user
                    // can retry.
                    case 5:
                        dismissProgress();
                        Toast.makeText(BusinessSetPersonalImgActivity.this, R.string.perimg_set_failture,
                                Toast.LENGTH_SHORT).show();
                        break;
                    case 9:
                        dismissProgress();
                        Toast.makeText(BusinessSetPersonalImgActivity.this, R.string.upload_failed,
                                Toast.LENGTH_SHORT).show();
                        break;
                    // Removes the backgrounds of the image container and image view, including the
                    // white placeholder set before a package download, so the animation surface is
                    // visible.
                    case 20:
                        LOGGER.d("ConstantValue.ANIM_SLEEP");
                        findViewById(R.id.imgLay).setBackgroundDrawable(null);
                        mShowImgLayout.setBackgroundDrawable(null);
                        break;
                    // Unzip failure ends this screen after the toast.
                    case 80000:
                        dismissProgress();
                        // 解压失败
                        Toast.makeText(BusinessSetPersonalImgActivity.this, R.string.uzip_fail, Toast.LENGTH_SHORT).show();
                        finish();
                        break;
                    case 80003:            	
                    	dismissProgress();
                    	
                        // A sub-code of 80004 means the image cannot be shown and the screen
                        // closes; any other sub-code starts the animation.
                        if(80004 == msg.arg1)
                        {
                        	Toast.makeText(BusinessSetPersonalImgActivity.this, R.string.img_error, Toast.LENGTH_SHORT).show();
                        	finish();
                        }
                        else
                        {
                            // 显示
                            showAnim();
                        }
                        break;

                    case 20020:
                        // arg1 is the percentage from mTaskListener.setProgress, shown both as
                        // text and on the bar, e.g. 45 gives "45%".
                        mProgressTxt.setText(msg.arg1 + "%");
                        mLoadingProgress.setProgress(msg.arg1);
                        break;

                    case 20019:
                        dismissProgress();
                        
                        // arg1 picks the toast; codes not listed fall through to the generic
                        // download failure message.
                        switch (msg.arg1)
                        {
                            case 20012:
                                Toast.makeText(BusinessSetPersonalImgActivity.this, R.string.down_file_not_exist, Toast.LENGTH_SHORT).show();
                                break;
                            case 20001:                                
                                Toast.makeText(BusinessSetPersonalImgActivity.this, R.string.insert_sd, Toast.LENGTH_SHORT).show();
                                break;
                            case 20000:
                                Toast.makeText(BusinessSetPersonalImgActivity.this, R.string.sd_noroom, Toast.LENGTH_SHORT).show();
                                break;
                            case 20003:
                                Toast.makeText(BusinessSetPersonalImgActivity.this, R.string.no_net, Toast.LENGTH_SHORT).show();
                                break;
                            default:
                                Toast.makeText(BusinessSetPersonalImgActivity.this, R.string.download_fail, Toast.LENGTH_SHORT).show();
                                break;
                        }
                        
                        // Only a Boolean true in obj keeps the screen open; onDownloadFail of the
                        // APK listener sets it, so a failed editor download does not close the
                        // image being edited, while a message without it finishes the activity.
                        if(msg.obj != null && msg.obj instanceof Boolean && (Boolean)msg.obj)
                        {
                        	LOGGER.d("fail but not finish()");
                        }
                        else
                        {
                        	finish();
                        }
                        
                        break;
                        
                    default:
                        break;
                }
            }
        };

        LOGGER.i("path = " + path);
        // A path means a local file; without one, the content code is the source.
        if (path!=null)
        {
            // Hides the bottom bar in the file flow, leaving the other set controls.
            findViewById(R.id.linelay).setVisibility(View.GONE);
            mPath = path;
            // Non-image files produce an error toast and return to whichever main screen matches
            // the current style flag.
            if (isPicture(path))
            {
                getBitmapSample(path);
            }
            else
            {
                Toast.makeText(this, R.string.file_style_error, Toast.LENGTH_SHORT).show();
                if (AppConfig.getInstance().getEnableCartoonStyle())
                {
                    startActivity(new Intent(this, CartoonPersonalMainActivity.class));
                }
                else
                {
                    startActivity(new Intent(this, BusinessPersonalIndexActivity.class));
                }
                finish();
            }
        }
        else
        {
        	// The editor rows are hidden because there is no local file to edit in this flow.
        	findViewById(R.id.beautylay).setVisibility(View.GONE);
        	findViewById(R.id.beautyShadowLayout).setVisibility(View.GONE);
            // With the content code as mPath, onKeyDown skips its custom navigation unless the
            // code itself contains "/".
            mPath = mContentCode;
            // A passed bitmap is shown at once; otherwise the package is played if it exists
            // locally, or downloaded behind a white placeholder until the animation replaces it.
            if (mBitmap == null)
            {
                if (!CartoonResUtil.isExistByCode(mContentCode))
                {
                	mShowImgLayout.setBackgroundColor(Color.WHITE);
                    downData(mContentCode);
                }
                else
                {
                    showAnim();
                }
            }
            else
            {
                mShowImgLayout.setBackgroundDrawable(new BitmapDrawable(mBitmap));
            }
        }
    }

	/**
	 * Recomputed from all three boxes whichever one changed, so unticking the last ticked box
	 * disables the button.
	 */
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) 
	{
		if(!mCheckMyIcon.isChecked() && !mCheckIncomingCall.isChecked() && !mCheckCall.isChecked())
		{
			mSetAsImgBut.setEnabled(false);
		}
		else
		{
			mSetAsImgBut.setEnabled(true);
		}
	}
    
	/**
	 * The lock is taken before any dispatch, so every tap within a second of an accepted one is
	 * dropped, including taps meant for super.onClick.
	 */
	@Override
	public void onClick(View v) 
	{	
		if(!isLockedBtn)
		{
			//锁定按钮，一秒后解除
			isLockedBtn = true;
			// Delay in milliseconds before unLockHandler clears the lock.
			unLockHandler.sendEmptyMessageDelayed(UNLOCKED_BTN, 1000);			
		}
		else
		{
			return;
		}
		
		if(R.id.beautyEnterBut == v.getId())
		{
	        LOGGER.d("enter beautyset button");
	        //1.判断此包名是否存在
	        boolean packageExist=cheakApkIsExists("com.huawei.aicopic");
	        
	        //2.如果美图秀秀bag存在,启动美图秀秀
	        if(packageExist)
	        {	        	
	        	Intent intent=new Intent();
				intent.setAction("intent.action.picturebeauty");
				intent.setType("image/*");
				
				LOGGER.d("the package exists mPath=="+mPath);
				// mPath is sent as a Uri string; the edited result returns under request code 120
				// in onActivityResult.
				intent.putExtra(Intent.EXTRA_STREAM, Uri.parse(mPath));
				try {
					startActivityForResult(intent,120);
				} catch (ActivityNotFoundException anfe) {
					LOGGER.e("ActivityNotFoundException", anfe);
				}
			}
			else
			{
				//3.如果不存在showDialog，通知下载
				LOGGER.e("package not  exists show dialog");
				showBeautyDialog();
			}
		}
		else if(R.id.setAsImgBut == v.getId() || R.id.linelay == v.getId() || R.id.setImgBut == v.getId())
		{
			if(mCheckMyIcon.isChecked() || mCheckIncomingCall.isChecked() || mCheckCall.isChecked())
			{
                // Progress is shown before the request; the outcome arrives in mHandler, which
                // dismisses it.
                ParsonalUtil.setUpdateShowType(AppConfig.getInstance().getEnableCartoonStyle());
                showProgress(null);
                LOGGER.i("mContentCode = " + mContentCode);
                // A null content code means the image came from a local file, so the bitmap is
                // uploaded; otherwise only the code is sent.
                if (mContentCode == null)
                {
                    uploadBimap();
                }
                else
                {
                    updateCallShowUrl(mContentCode);
                }
            }
		}
		else
		{
			// Any other view is left to the base class.
			super.onClick(v);
		}
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // In the file flow, or with a null mPath, back opens the main screen chosen by the style
        // flag before finishing; the event is still passed to super in every case.
        if (keyCode == KeyEvent.KEYCODE_BACK && (mPath == null || mPath.contains("/")))
        {
            if (AppConfig.getInstance().getEnableCartoonStyle())
            {
                startActivity(new Intent(this, CartoonPersonalMainActivity.class));
            }
            else
            {
                startActivity(new Intent(this, BusinessPersonalIndexActivity.class));
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Shows progress and starts the package download, which reports to mHandler.
     */
    private void downData(String contentCode)
    {
        showMyProgress(null);
        DownloadLogic.downloadBusinessImagePackage(mHandler, contentCode, 30000);
    }

    /**
     * Stops the animation and detaches the background before recycling, so no view is left drawing
     * a recycled bitmap.
     */
    protected void onDestroy()
    {
        LOGGER.i("----onDestroy");
        if (mBusinessAnim != null)
        {
            mBusinessAnim.stopAllAnim();
            mBusinessAnim = null;
        }
        
        mShowImgLayout.setBackgroundDrawable(null);
        
        if(mBitmap != null && !mBitmap.isRecycled())
        {
            mBitmap.recycle();
            mBitmap = null;
        }
        if (null != mShowBitmap && !mShowBitmap.isRecycled())
        {
            mShowBitmap.recycle();
            mShowBitmap = null;
        }
        mSurfaceView = null;
        mSurfaceHolder = null;
        super.onDestroy();
    }

    /**
     * Decodes bounds first, derives a sample size, decodes, optionally recompresses, rotates,
     * writes the result to the temp file and shows a derived display bitmap; any Exception or
     * OutOfMemoryError is logged and leaves the image unset.
     */
    private void getBitmapSample(String path)
    {
        // Controls are enabled up front, whether or not the decode below succeeds.
        mSetAsImgBut.setEnabled(true);
        mBottomReleative.setEnabled(true);
        findViewById(R.id.setShadowLayout).setVisibility(View.GONE);
        
        ByteArrayInputStream is = null;
        ByteArrayOutputStream ot = null;
        
        try
        {
            // Releases earlier bitmaps because this method runs again when the editor returns.
            if(mBitmap != null && !mBitmap.isRecycled())
            {
                mBitmap.recycle();
                mBitmap = null;
            }
            
            if(null != mShowBitmap && !mShowBitmap.isRecycled())
            {
            	mShowBitmap.recycle();
            	mShowBitmap = null;
            }

            BitmapFactory.Options options = new BitmapFactory.Options();
            // Bounds-only decode returns no bitmap but fills outWidth and outHeight.
            options.inJustDecodeBounds = true;
    
            Bitmap tempBitmap = BitmapFactory.decodeFile(path, options);
            
            options.inJustDecodeBounds = false;
            
            LOGGER.i("options.outWidth=" + options.outWidth + ", options.outHeight= " + options.outHeight);
            
            int scale = 0;
            
            // Portrait or square images divide the height by 1280, landscape ones divide the
            // height by 800, with integer division: a 2000x3000 portrait gives 2, a 2000x1200
            // landscape gives 1, and a 900-high image gives 0, which is raised to 1 below.
            if(options.outHeight >= options.outWidth)
            {
            	scale = options.outHeight/1280;
            }
            else
            {
            	scale = (options.outHeight/800);
            }
            
            LOGGER.i("sample = " + scale);
            
            if (scale < 1)
            {
                scale = 1;
            }
            options.inSampleSize = scale;
            tempBitmap = BitmapFactory.decodeFile(path, options);
            
            // 大文件先压缩为JPEG再重新解码
            Bitmap sampleBitmap = tempBitmap;
            File maxfile = new File(path);
            // Files over the limit are recompressed in memory at JPEG quality 65, and the bytes
            // are decoded again to replace the sampled bitmap.
            if (maxfile.exists() && maxfile.length() > LIMMIT_SIZE)
        	{
            	ot=new ByteArrayOutputStream();
            	tempBitmap.compress(Bitmap.CompressFormat.JPEG, 65, ot);	
        	}
            if (null != ot)
    		{
            	LOGGER.i("stream = " + ot.size());
            	is = new ByteArrayInputStream(ot.toByteArray());
            	sampleBitmap = BitmapFactory.decodeStream(is);
    		}
            
            // The kept image is the rotation result, computed from the bitmap and the file path.
            mBitmap = ImageUtils.rotate(sampleBitmap, path);
            
            if(mBitmap != null)
            {
            	// The temp file receives the rotated image as JPEG quality 65; the stream is
            	// flushed and closed in finally even if compress throws.
            	File file = new File(StorageConst.BITMAP_TEMP_FILE);
            	if(!file.exists())
            	{
            		file.createNewFile();
            	}
            	
            	FileOutputStream outStream = null;
            	try
            	{
            		outStream = new FileOutputStream(file);
            		mBitmap.compress(Bitmap.CompressFormat.JPEG, 65, outStream);
            	}
            	finally
            	{
            		if(outStream != null)
            		{
            			try
            			{
            				outStream.flush();
            				outStream.close();
            			}
            			catch(IOException e)
            			{
            				LOGGER.e("IOException", e);
            			}
            		}
            		
            	}
            	
            	mShowBitmap = BusinessResUtil.getLocalBitmap(mBitmap);
            	LOGGER.i("mShowBitmap = " + mShowBitmap);
            	mShowImgLayout.setImageBitmap(mShowBitmap);
            }
            
            // Intermediate bitmaps are recycled unless they are the very object held in mBitmap.
            if(sampleBitmap != null && !sampleBitmap.isRecycled() && !sampleBitmap.equals(mBitmap))
            {
            	sampleBitmap.recycle();
            }
            
            if(tempBitmap != null)
            {
                if(!tempBitmap.isRecycled() && !tempBitmap.equals(mBitmap))
                {
                    tempBitmap.recycle();
                }
            }
            
            // The rotated image is released too unless it is the display bitmap, so when the two
            // differ only mShowBitmap stays in memory.
            if (mBitmap != null && !mBitmap.isRecycled() && !mBitmap.equals(mShowBitmap))
            {
                mBitmap.recycle();
                mBitmap = null;
            }
            
            LOGGER.i("AppContext.getInstance().getScreenHeight()= " + AppContext.getInstance().getScreenHeight() 
                    + ", getScreenWidth()= " + AppContext.getInstance().getScreenWidth());
        }
        catch (Exception e)
        {
            // Hints a collection after a failure, which is often memory pressure while decoding.
            System.gc();
            LOGGER.e("Exception", e);
        }
        catch (OutOfMemoryError er)
        {
            System.gc();
            LOGGER.e("Fail to getBitmapSample of path=" + path + " because of an OutOfMemoryError.");
        }
        finally
        {
         	// Streams are closed whether or not decoding succeeded.
         	try 
           {
			    if(is != null)
			    {
			        is.close();
			    }
			    
			    if(ot != null)
				{
					ot.close();
				}
			}
			catch (IOException e)
			{
				LOGGER.e("IOException", e);
			}
        }
    }

    /**
     * 显示动画
     */
    private void showAnim()
    {
        // Builds the animation from the content code; if it cannot play, an error toast is shown
        // and the screen closes, otherwise mHandler receives its messages.
        mSetAsImgBut.setEnabled(true);
        mBottomReleative.setEnabled(true);
        mBusinessAnim = new BusinessAnim(mSurfaceHolder, this, mContentCode, true);
        if (mBusinessAnim.isAnimPlay())
        {
            mBusinessAnim.doBusinessAnim();
            mBusinessAnim.setHandler(mHandler);
        }
        else
        {
            Toast.makeText(this, R.string.img_error, Toast.LENGTH_SHORT).show();
            finish();
        }

    }

    /**
     * Writes one row keyed by mPath with is_default set to 1 and the call flags only for ticked
     * boxes (left out, not 0, when unticked), updating an existing row or inserting a new one.
     * When "my icon" is unticked this method finishes the flow itself and treats a result of 0 as
     * failure; otherwise it leaves completion to the caller.
     */
    private void setCallIcon()
    {
        ImageLibOperation imageOpera = new ImageLibOperation(this);

        ContentValues values = new ContentValues();
        if (mCheckCall.isChecked())
        {
            values.put("is_outgoing", Integer.valueOf(1));
        }
        if (mCheckIncomingCall.isChecked())
        {
            values.put("is_incoming", Integer.valueOf(1));
        }
        values.put("is_default", Integer.valueOf(1));
        values.put("url", mPath);
        LOGGER.i("mPath = " + mPath);
        int result = 0;
        if (imageOpera.exists(mPath))
        {
            result = imageOpera.update(mPath, values);
        }
        else
        {
            result = imageOpera.insert(values);
        }
        if (!mCheckMyIcon.isChecked())
        {
            LOGGER.i("result = " + result);
            if (result == 0)
            {
                showCallIconText(R.string.set_call_fail);
            }
            else
            {
                showCallIconText(R.string.set_call_succ);
            }
            dismissProgress();
            Intent intent = new Intent(this, BusinessPersonalIndexActivity.class);
            startActivity(intent);
            finish();
        }
    }

    private void showCallIconText(int tips)
    {
        String type;
        // Both boxes give the in-and-out label, only outgoing gives the outgoing label, and every
        // other case, including neither ticked, gives the incoming label, which is formatted into
        // the tip string.
        if (mCheckCall.isChecked() && mCheckIncomingCall.isChecked())
        {
            type = getString(R.string.in_out_call);
        }
        else if (mCheckCall.isChecked() && !mCheckIncomingCall.isChecked())
        {
            type = getString(R.string.outting_call);
        }
        else
        {
            type = getString(R.string.incoming_call);
        }
        Toast.makeText(this, getString(tips, type), Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns true on the first matching extension; a path with no match returns false.
     */
    private boolean isPicture(String path)
    {
        boolean flag = false;

        for (String str : SUFFIX)
        {
            if (path.toLowerCase().endsWith(str))
            {
                flag = true;
                break;
            }
        }
        return flag;
    }

	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Only finger-up events are forwarded, with coordinates truncated to int, e.g. 120.7
		// becomes 120; the event is consumed either way.
		if (null != mBusinessAnim && event.getAction() == MotionEvent.ACTION_UP)
        {
            mBusinessAnim.doTouchAction(Float.valueOf(event.getX()).intValue(), Float.valueOf(event.getY()).intValue());
        }
		return true;
	}
   
	/**
	 * 显示美图秀秀安装提示框
	 */
    private void showBeautyDialog()
    {
        //安装美图秀秀提示框
        final Dialog dialog = new Dialog(this, android.R.style.Theme_Panel);
        // The dialog is shown before its content view is set on the window; OK starts the APK
        // download and dismisses, Cancel only dismisses.
        dialog.show();
        dialog.setCanceledOnTouchOutside(true);
        Window window = dialog.getWindow();
        window.setContentView(R.layout.picture_beauty_install);
        Button okBut = (Button)window.findViewById(R.id.okBut);
        okBut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (null != dialog)
                {
                	//开始下载美图秀秀apk
                	downLoadBeautyApk("https://download.example/OUS/TTPicture.apk");
                    dialog.dismiss();
                }
            }
        });
        Button cancelBut = (Button)window.findViewById(R.id.cancelBut);
        cancelBut.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (null != dialog)
                {
                    dialog.dismiss();
                }
            }
        });
    }
    
    /**
	 * 检测指定包名的应用是否已安装
	 */
    private boolean cheakApkIsExists(String packageName)
    {
    	boolean flag = false;
    	try 
    	{
    		// Null or empty names return false without a lookup; otherwise the lookup throws
    		// NameNotFoundException when the package is absent, which maps to false.
    		if(packageName==null || "".equals(packageName))
    			return false;
    		getPackageManager().getApplicationInfo(packageName, android.content.pm.PackageManager.GET_UNINSTALLED_PACKAGES);
    		flag = true;
    	} catch (PackageManager.NameNotFoundException e) {
    	    
    		flag = false;
    	}
    	return flag;
    }
    
    /**
     * 下载美图秀秀apk
     */
    private void downLoadBeautyApk(String url)
    {
    	// Shows a labelled progress dialog; progress and outcome come back through mTaskListener.
    	LOGGER.d("downLoadBeautyApk--url=="+url);
        //启动下载apk  DownloadLogic  	
        showMyProgress(getResources().getString(R.string.downLoadTTPicture));	
        DownloadLogic.downloadDDPictureAPK(mTaskListener, url, "TTPicture.apk", 0);
    	
    }
    
    /**
     * Turns download callbacks into mHandler messages so progress and failure are shown by the
     * main-thread handler.
     */
    private IDownloadTaskListener mTaskListener = new IDownloadTaskListener() {
    	
    	private static final long serialVersionUID = 1L;

		@Override
        public void setProgress(DownloadEntity entity, int progress) 
        {
        	LOGGER.i("progress===========" + progress);
            Message msg = Message.obtain();
            msg.what = 20020;
            msg.arg1 = progress;
            mHandler.sendMessage(msg);
        }
        
        @Override
        public void onDownloadStart(DownloadEntity downloadTask) 
        {
        	LOGGER.v("download is start!");
        }
        
        @Override
        public void onDownloadPause(DownloadEntity downloadTask) {
        }
        
        @Override
        public void onDownloadResume(DownloadEntity downloadTask) {
        }
        
        @Override
        public void onDownloadFail(DownloadEntity downloadTask, int errorMsgId) 
        {
        	LOGGER.v("downLoad is fail!--errorMsg=="+errorMsgId);
        	
        	//移除进度框
        	dismissProgress();
        	
        	Message msg = Message.obtain();
            msg.what = 20019;
            msg.arg1 = errorMsgId;            
            // Marks the failure as one that must not close this screen (see the 20019 case).
            msg.obj = true;
            mHandler.sendMessage(msg);
        }
        
        @Override
        public void onDownloadFinish(DownloadEntity downloadTask) 
        {
        	LOGGER.v("downLoad is finished!");
        	
        	dismissProgress();
			
			// The install path is concatenated with the file name, so it must end with a
			// separator.
			String path = SystemStorage.getInstallApkPath()+"TTPicture.apk";
			LOGGER.d("--download apk path--=" + path);
			installBeautyApk(path);			
        }
    };
    
    /**
     * 安装美图秀秀apk
     */
    public void installBeautyApk(String path)
    {       
    	LOGGER.d("installApk path=="+path);
        // Nothing happens if the file is missing; on success the installer starts under request
        // code 119, which onActivityResult does not handle.
        File curFile = new File(path);
        if (curFile.exists()) 
        {            
        	LOGGER.d("installApk file Exists");
            Intent intent = new Intent();
            intent.setAction(android.content.Intent.ACTION_VIEW);
            intent.setDataAndType(Uri.fromFile(curFile), "application/vnd.android.package-archive");
        	startActivityForResult(intent,119);
        	
        }
    }
    
    private String getPathFromUri(Uri uri)
    {
        String path = null;
        final String[] projection = new String[] {
				MediaStore.Images.Media.DATA,
				MediaStore.Images.Media._ID,
				MediaStore.Images.Media.DATA
		};
		Cursor cursor = getContentResolver().query(uri, projection, null, null, null);
		if (cursor != null && cursor.moveToFirst())
		{
			int pathIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
			LOGGER.d("getPathFromUri-=cursor-path=="+path);
			path = cursor.getString(pathIndex);
		}
		else
		{
			path = uri.getPath();
			LOGGER.d("getPathFromUri-null==cursor-path=="+path);
		}
		
        if (cursor != null && !cursor.isClosed()) 
		{
			cursor.close();
			cursor = null;
		}
        
        return path;
    }
    
    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) 
    {    	
    	LOGGER.d("requestCode=="+requestCode+"resultCode=="+resultCode);
    	// Only a successful return from the editor (request 120) is handled; other results go
    	// straight to super.
    	if(resultCode==RESULT_OK && requestCode==120)
    	{
    		String path = null;
    		// The edited image comes back as an EXTRA_STREAM value, turned into a Uri and then a
    		// file path.
    		path = intent.getExtras().get(Intent.EXTRA_STREAM).toString();
			Uri u = Uri.parse(path);
			path = getPathFromUri(u);
			
	        File file = new File(path);
	        // If the returned path has no file, the previous mPath is sampled again instead.
	        if (file.exists())
	        {
	        	mPath = path;
	        }
	        else
	        {
	        	path = mPath;
	        }
			LOGGER.d("onActivityResult--path=="+path);
			
	        getBitmapSample(path);//实现美图秀秀回调
    	}
    	
		
    	super.onActivityResult(requestCode, resultCode, intent);
	}
	
	/**
	 * Message code for unLockHandler; it only needs to be distinct within that handler.
	 */
	private static final int UNLOCKED_BTN = 1001;
}
