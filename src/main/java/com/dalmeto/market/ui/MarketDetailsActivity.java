/*
 * Shows one content item's large static image and lets the user set that item as their style. The
 * content code arrives as the "contentCode" intent extra, names the image file loaded at start and
 * is sent to the profile service on a set request. setmystyle shows a progress dialog, takes a
 * lock against repeat requests, starts package downloads when packages are missing and asks for an
 * update. mSetHandler then reads the result code, either releasing the lock and closing the
 * dialog, or on success opening the personal screen and finishing.
 */
package com.dalmeto.market.ui;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.dalmeto.R;
import com.dalmeto.logic.DownloadLogic;
import com.dalmeto.logic.ProfileService;
import com.dalmeto.personal.ui.CartoonPersonalMainActivity;
import com.dalmeto.personal.util.common.ParsonalUtil;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.util.CartoonResUtil;
import com.dalmeto.util.NetworkUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

public class MarketDetailsActivity extends BaseMarketActivity{

    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(MarketDetailsActivity.class);
    
    private ImageView mMap;
    
    /**
     * Null if the activity was started without a "contentCode" extra; setbitmap then shows
     * nothing.
     */
    private String mContentCode;
    
    private ProgressDialog mDownDialog;
    
    /**
     * Stops setmystyle from sending a second update while one is pending. Only result codes 10, 6
     * and 5 clear it. After code 3 it stays set because the activity finishes.
     */
    private Boolean mSetLock = false;
    
    /**
     * init must run before setbitmap, because setbitmap writes into mMap, which stays null until
     * init finds the view.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.marketdetails);
        Intent intent = getIntent();
        if (intent != null) {
            mContentCode = intent.getStringExtra("contentCode");
        }
        init();
        setbitmap();
    }
    
    /***
     * 
     * 查找ID
     */
    public void init()
    {
        mMap = (ImageView)findViewById(R.id.m_detailmap);
    }

    /***
     * 
     * 获取图片
     */
    public void setbitmap()
    {
        if (mContentCode != null)
        {
            // The file name is the content code plus ".lp" under the big image directory, so code
            // "123" gives getBigImagePath() followed by "123.lp".
            String path = new StringBuilder(String.valueOf(SystemStorage.getBigImagePath())).append(mContentCode).append(".lp").toString();
            LOGGER.i(new StringBuilder(String.valueOf(mContentCode)).append("静态大图的路径 ： ").append(path).toString());
            // When the file is missing the image view keeps whatever the layout gave it.
            if (CartoonResUtil.isExist(path))
            {
                mMap.setImageBitmap(CartoonResUtil.getBitmap(path));
            }
        }
    }
    
    /**
     * The dialog is shown before the lock check, so a tap while a request is pending replaces the
     * dialog but starts no new work.
     */
    public void setmystyle(View view)
    {
        showProgress(getResources().getString(R.string.wait_set_info));
        
        if (!mSetLock)
        {
            mSetLock = true;
                       
            // The cartoon package is fetched only over WiFi and only when checkCartoonId returns
            // an empty result for this code.
            if (NetworkUtil.isWiFiActive(this) && CartoonResUtil.checkCartoonId(mContentCode).size() == 0)
            {
                LOGGER.i(new StringBuilder(String.valueOf(mContentCode)).append("动画包不存在，开始下载").toString());
                
                DownloadLogic.downloadCartoonInteraction(null, mContentCode, 30000);
            }
            
            // Passes the inverse of the stored flag: with cartoon style already enabled it passes
            // false, otherwise true.
            ParsonalUtil.setUpdateShowType(AppConfig.getInstance().getEnableCartoonStyle() ? false : true);
            // The reply comes back through mSetHandler, which decides whether the lock is
            // released.
            ProfileService.getInstance().updateCallShowUrl(mContentCode, mSetHandler, null);
            
            // Unlike the cartoon package above, the call-show package is fetched whenever it is
            // missing, on any network.
            if (!CartoonResUtil.isExistTeleShow(mContentCode))
            {
                LOGGER.i(new StringBuilder(String.valueOf(mContentCode)).append("电话秀包不存在 开始下载").toString());
                
                DownloadLogic.downloadCartoonCallShow(null, mContentCode, 30001);
            }
        }
    }
    
    private Handler mSetHandler = new Handler()
    {
        @Override
    	public void handleMessage(Message msg) 
		{
            super.handleMessage(msg);
            // Any code other than 3, 10, 5 or 6 is ignored, leaving both the lock and the dialog
            // in place.
            switch (msg.what) {
            case 3:
                {
                    // On success the item's data is refreshed and the set time recorded before the
                    // user is told.
                    ProfileService.getInstance().getNetData(mContentCode, true);
                    
                    AppConfig.getInstance().setEnableSetImgTime(System.currentTimeMillis());
                    Toast.makeText(MarketDetailsActivity.this , R.string.perimg_set_success , Toast.LENGTH_SHORT).show();
                    
                    dismissProgress();
                    // After this, a later setmystyle call passes false at the setUpdateShowType
                    // step.
                    AppConfig.getInstance().setEnableCartoonStyle(true);
                    Intent in = new Intent(MarketDetailsActivity.this, CartoonPersonalMainActivity.class);
                    in.putExtra("contentCode", mContentCode);
				    // This is the Activity's own one-argument startActivity, not the
				    // three-argument helper from the base class, so the extra is added by hand.
				    startActivity(in);
				    finish();
                }
                break;
            case 10:
                mSetLock = false;
                Toast.makeText(MarketDetailsActivity.this , R.string.no_net , Toast.LENGTH_SHORT).show();
                dismissProgress();
                break;
            case 5:
            case 6:
                mSetLock = false;
                Toast.makeText(MarketDetailsActivity.this , R.string.perimg_set_failture , Toast.LENGTH_SHORT).show();
                dismissProgress();
                break;
            default:
                break;
            }
        };
    };
    
    /**
     * The dialog is closed before the activity is torn down, so no dialog window outlives it.
     */
    @Override
    protected void onDestroy() {
        dismissProgress();
        super.onDestroy();
    }
    
    /**
     * Closes any earlier dialog first, so at most one is referenced; a null title falls back to
     * the please_wait string.
     */
    protected void showProgress(String title) {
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
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // Returning true consumes the back key, so it closes only the dialog and does not
                // leave the activity; the lock stays set until the handler releases it.
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    dismissProgress();
                    return true;
                }
                return false;
            }
        });
        mDownDialog.show();
    }

    /**
     * Safe to call repeatedly, since the field is cleared after dismissal and a second call finds
     * null.
     */
    protected void dismissProgress() {
        if (mDownDialog != null) {
            mDownDialog.dismiss();
            mDownDialog = null;
        }
    }
}
