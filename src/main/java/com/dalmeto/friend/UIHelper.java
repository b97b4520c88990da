/*
 * A lazily created singleton that builds friend-update notifications, holds the resource root
 * directory, keeps static screen metrics, and reports the active network type. showFriendImgUpdNtf
 * keeps state across calls: each new user ID goes into updUIds and raises friendUpdCount, and
 * nothing in this class resets either one. Every notification uses the same ID, so each call
 * replaces the one before it rather than adding another. The screen fields are static and plain
 * stored values, read by whoever set them earlier.
 */
package com.dalmeto.friend;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;

import com.dalmeto.R;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.logic.SyncContactAndFriendLogic;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.ActionFactory;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.ui.friend.BmFriendListTab;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.ArrayList;

public class UIHelper {
	private static final String TAG = "UIHelper";
	
	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(UIHelper.class);
	/**
	 * Created on the first getInstance call. The constructor is public, so other instances can
	 * exist beside this one.
	 */
	private static UIHelper helper=null;
	public static final int SCREENSCALEWIDTH=1;
	public static final int SCREENSCALEHEIGHT=1;
	public static final int SCREENWIDTH=0;
	public static final int SCREENHEIGHT=0;
	private ConnectivityManager mConnManager;
	private Context mContext;	
	private NotificationManager manager;
	/**
	 * A single fixed ID means that notify replaces the earlier update notification instead of
	 * stacking a new one.
	 */
	private static final int NOTIFY_ID=1001;
	private String mCartoonDir;
	/**
	 * Counts the distinct user IDs held in updUIds. The two are only changed together in
	 * showFriendImgUpdNtf.
	 */
	public int friendUpdCount=0;
	public ArrayList<String> updUIds;
	public static final String CLIENT_VERSION="0.8";
	public static final String STR_BUILD="Build:201205230932_17908";
	
	/**
	 * Evaluated once when the class loads and copied into mCartoonDir by the constructor.
	 */
	public static final String CARTOON_BASE_DIR=SystemStorage.getResourceRootPath();
	
	private static float mScreenScaleWidth;    //屏幕scale宽度
	private static float mScreenScaleHeight;    //屏幕scale高度
	private static int mScreenWidth;   //屏幕系统宽度
	private static int mScreenHeight;   //屏幕系统高度
	public UIHelper() {
		mCartoonDir=CARTOON_BASE_DIR;
		mContext=AppContext.getInstance().getApplication();
	}

	/**
	 * The check and the assignment are not locked, so the first calls should come from one thread.
	 */
	public static UIHelper getInstance() {
		if(helper==null){
			helper=new UIHelper();
		}
		return helper;
	}
	/**显示好友返回更新通知
	 * 
	 * @param ctx 上下文
	 * @param pfriend 数据变更的好友
	 */
	public void showFriendImgUpdNtf(Context ctx,Friend pfriend){
		if(pfriend!=null){
			String uId=pfriend.getUserId();
			String tempName=pfriend.getName();
			// Created on the first notification and kept for the life of this instance.
			if(updUIds==null){
				updUIds=new ArrayList<String>();
			}
			// Repeated updates from the same friend do not raise the count. For example, updates
			// from A, B, then A again give a count of 2.
			if(!updUIds.contains(uId)){
				friendUpdCount++;
				updUIds.add(uId);				
			}
			// Builds the content text as prefix string + count + suffix string, so the count shows
			// the distinct friends seen so far.
			String ntfContent=new StringBuilder(ctx.getString(R.string.friendlist_upd_count1))
			.append(friendUpdCount).append(ctx.getString(R.string.friendlist_upd_count2)).toString();
			StringBuffer ntfTitleTips=new StringBuffer();
			ntfTitleTips.append(ctx.getString(R.string.friendlist_ntf_txt1));
			// getName falls back to the nickname when the name is null or empty.
			ntfTitleTips.append(tempName);
			ntfTitleTips.append(ctx.getString(R.string.friendlist_ntf_txt2));
			if(manager==null){
				manager=(NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
			}
	        Notification notification = new Notification();
	        notification.icon = R.drawable.icon;
	        notification.tickerText = ntfTitleTips.toString();
	        Intent intent;
	        // While only one distinct friend has been seen, a tap opens that friend's details.
	        // From the second distinct friend on, a tap opens the friend list tab.
	        if(updUIds.size()==1){
	        	// Only style 1 selects the variant-1 action. Any other value, including the
	        	// default -1, selects variant 0. Both carry the friend's bundle and
	        	// fromNotification=1.
	        	int style=pfriend.isBusinessStyle();
				if(1 == style){
	        	    intent = new Intent(ActionFactory.getAction(64, 1));
	        	    Bundle bundle = SyncContactAndFriendLogic.friendToBundle(pfriend);
	        	    intent.putExtras(bundle);  
	        	    intent.putExtra("fromNotification", 1); 
				}else{
					intent = new Intent(ActionFactory.getAction(64, 0));
		        	    Bundle bundle = SyncContactAndFriendLogic.friendToBundle(pfriend);
		        	    intent.putExtras(bundle);  
		        	    intent.putExtra("fromNotification", 1); 
				}        	   
	        }else{
	        	intent = new Intent();
				intent.setClass(ctx, BmFriendListTab.class);        	
	        }
	        
	        // With request code 0 and FLAG_UPDATE_CURRENT, a matching PendingIntent gets the new
	        // intent's extras, so a tap carries the latest friend.
	        PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0,
	                intent, PendingIntent.FLAG_UPDATE_CURRENT);
	        
	        // The notification closes when tapped, and DEFAULT_ALL turns on the default sound,
	        // vibration and lights.
	        notification.flags=Notification.FLAG_AUTO_CANCEL;
	        notification.defaults=Notification.DEFAULT_ALL;
	        notification.setLatestEventInfo(ctx,ctx.getString(
	                        R.string.app_name),
	                        ntfContent, contentIntent);
	        // manager was fetched from the first ctx that reached this method and is reused after
	        // that.
	        manager.notify(NOTIFY_ID, notification);
		}
	}
	
	/**取得图片所在根目录
	 * 
	 * @return 根目录
	 */
	public String getCartoonDir(){
		// Adds a trailing slash once and stores the result, so later calls return it unchanged.
		// For example, "res" becomes "res/". A null value is returned as null.
		if(mCartoonDir!=null && !mCartoonDir.endsWith("/")){
			mCartoonDir=new StringBuilder(mCartoonDir).append("/").toString();
		}
		return mCartoonDir;
	} 
	
	
	
	/**设置图片所在根目录
	 * 
	 * @param dir 根目录
	 */
	public void setCartoonDir(String dir){
		// Stored as given. A missing trailing slash is added on the next getCartoonDir call.
		mCartoonDir=dir;
	} 


	/**
	 * These four screen values are static, with no derivation: each getter returns 0 until its
	 * setter has been called.
	 */
	public static float getmScreenScaleWidth() {
		return mScreenScaleWidth;
	}


	public static void setmScreenScaleWidth(float screenScaleWidth) {
		mScreenScaleWidth = screenScaleWidth;
	}


	public static float getmScreenScaleHeight() {
		return mScreenScaleHeight;
	}


	public static void setmScreenScaleHeight(float screenScaleHeight) {
		mScreenScaleHeight = screenScaleHeight;
	}


	public static int getmScreenWidth() {
		return mScreenWidth;
	}


	public static void setmScreenWidth(int screenWidth) {
		mScreenWidth = screenWidth;
	}


	public static int getmScreenHeight() {
		return mScreenHeight;
	}


	public static void setmScreenHeight(int screenHeight) {
		mScreenHeight = screenHeight;
	}
	
	/**
	 * Returns the ConnectivityManager type of the active network, or -1 when there is none.
	 */
	public int getNetworkType(Context context){
		if(mConnManager == null) {
			// Cached from the first context passed in and reused for all later calls.
			mConnManager =(ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		
		NetworkInfo info = mConnManager.getActiveNetworkInfo();
		LOGGER.d("class=="+TAG+"userid=="+AppContext.getInstance().getLoginUserId()+"getNetworkType == writeTrafficCounts() info="+info);
		int type = -1;
		if(info != null) {
			type = info.getType();
		}
		
		return type;
	}
	
	
}
