/*
 * Shows incoming magic emoticons by sizing and loading their animation in a WebView, and keeps a
 * shared queue of received messages behind one status-bar notification. showMagicUpdNtf resolves
 * the sender's nickname, builds an animation URL from the message code, appends a MsgCacheInfo to
 * msgList and reposts the notification with a running count. removeNotify drops the head of the
 * queue and then rewrites or cancels that same notification. Both methods share msgList, the
 * lazily created NotificationManager, NOTIFY_ID and the static nickName, so the queue and the
 * visible text match only while every change goes through these two methods.
 */
package com.dalmeto.magic.logic;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import com.dalmeto.R;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.magic.model.MagicInfo;
import com.dalmeto.magic.model.MsgCacheInfo;
import com.dalmeto.magic.ui.MagicReceiveActivity;
import com.dalmeto.storage.db.FriendProviderOperation;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MagicManager {

	private static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(MagicManager.class);
	
	/**
	 * Replaced with the application's current display metrics on each size getter call; the two
	 * screen fields below only hold the last computed values.
	 */
	private static DisplayMetrics metrics = new DisplayMetrics();
	private static int mScreenWidth;
	private static int mScreenHeight;
	
	/**
	 * Message code that marks an online emoticon whose files are named by getOnLineCode(); any
	 * other code names a built-in asset folder.
	 */
	private static final String DEFAULT_ONLINE_CODE = "99999";
	
	/**
	 * Registered as the JavaScript object "screen" by loadWebView, so the loaded page can call
	 * setWidthAndHeight to receive the current size.
	 */
	private final static class Screen {
		private WebView tempWebView;
		
		public Screen(WebView webView) {
			tempWebView = webView;
		}
		
		public void setWidthAndHeight() {
			// Calls the page's show() with pixel strings, for example show('1080px','1680px').
			tempWebView.loadUrl("javascript:show('" + MagicManager.getmScreenWidth() + "px','" + MagicManager.getmScreenHeight()+ "px')");
		}
	}
	
	/**
	 * Queue of received messages in arrival order; index 0 is the oldest and supplies the nickname
	 * in the notification text. Each single call is synchronized on the list.
	 */
	public static List<MsgCacheInfo> msgList=Collections.synchronizedList(new ArrayList<MsgCacheInfo>());
	/**
	 * One id for every post and cancel, so each update replaces the same notification instead of
	 * adding another.
	 */
	public static int NOTIFY_ID = 10001;
	private static NotificationManager manager = null;
	private static String nickName = "";
	
	public static int getmScreenWidth() {
		metrics = AppContext.getInstance().getApplication().getResources().getDisplayMetrics();
		mScreenWidth = metrics.widthPixels;
		
		return mScreenWidth;
	}
	
	/**
	 * Subtracts half the density dpi from the pixel height, for example 1920 px at 480 dpi gives
	 * 1920 - 240 = 1680.
	 */
	public static int getmScreenHeight() {
		metrics = AppContext.getInstance().getApplication().getResources().getDisplayMetrics();
		int densityDpi = metrics.densityDpi;
		mScreenHeight = metrics.heightPixels - densityDpi / 2;
		
		return mScreenHeight;
	}
	
	// 加载魔法表情动画
	public static void loadWebView(WebView webView, String flashUrl) {
		// Older platforms load the local flash.html page and pass width, height and the animation
		// URL in its query, as in ?1080&1680=<url>; newer ones load the URL directly and get the
		// size through the Screen bridge.
		if (isBelowAndroid4()) {
			webView.loadUrl("file:///android_asset/flash.html?" + getmScreenWidth() + "&" + getmScreenHeight() + "=" + flashUrl);
		} else {
			webView.loadUrl(flashUrl);
			webView.addJavascriptInterface(new Screen(webView), "screen");
		}
	}
	
	// 判断是否运行在小于Android4平台上
	public static boolean isBelowAndroid4() {
		boolean isBelownFour = false;
		// API level 14 is Android 4.0, so any lower level counts as below Android 4.
		if (Integer.parseInt(Build.VERSION.SDK) < 14) {
			isBelownFour = true;
		}
		
		return isBelownFour;
	}
	
	// 检测手机上是否有对应的应用程序
	public static boolean checkAppIsExist() {
		boolean isExisted = false;
		try {
			// Asks the package manager for a fixed package name; an absent package throws
			// NameNotFoundException, which leaves the result false.
			ApplicationInfo info = AppContext.getInstance().getApplication().getPackageManager().getApplicationInfo("com.adobe.flashplayer", PackageManager.GET_UNINSTALLED_PACKAGES);
			if (null != info) {
				isExisted = true;
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return isExisted;
	}
	
	// 添加到状态栏
	public static void showMagicUpdNtf(Context context, MagicInfo info) {
		logger.d("showMagicUpdNtf");
		if (null != info) {
			// The lookup also stores a found nickname into info, so it is worth doing even when a
			// cached message's nickname replaces it below.
			nickName = reSearchNickName(info);

			logger.d("old msgList size =  " + msgList.size());
			String ntfContent = "";
			if ((null != msgList) && (msgList.size() > 0)) {
				nickName = reSearchNickName(msgList.get(0).getMagicInfo());
				// The new message is not in msgList yet, so the count adds one: two cached
				// messages plus this one reads as 3.
				ntfContent = "您收到好友" + nickName + "等发送的" + (msgList.size() + 1) + "个魔法表情";
			} else {
				ntfContent = "您收到好友" + nickName + "发送的魔法表情";
			}

			StringBuffer ntfTitleTips = new StringBuffer();
			ntfTitleTips.append("点击查看魔法表情！");

			if (manager == null) {
				manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
			}
			
			Notification notification = new Notification();
			notification.icon = R.drawable.icon;
			notification.tickerText = ntfTitleTips.toString();

			Intent going = new Intent(context, MagicReceiveActivity.class);
			going.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
			
			StringBuffer sb = new StringBuffer();
			// Online emoticon: getOnLineCode() holds the content code and the file name joined at
			// the first underscore, so "abc_def" gives folder abc and file def under the entity
			// save path.
			if ((null != info.getCode()) && (info.getCode().equals(DEFAULT_ONLINE_CODE))) {
				String code = info.getOnLineCode();
				if (code.contains("_")) {
					String contentCode = info.getOnLineCode().substring(0, code.indexOf("_"));
					String fileName = code.substring(code.indexOf("_") + 1, code.length());
					
					String entityFolder = SystemStorage.getEntitySavaPath(70009);
					String fileAddr = "";
					// API 14 and above use play.lph and older platforms play.lpf, matching the two
					// loading paths in loadWebView.
					if (!isBelowAndroid4()) {
						fileAddr = new StringBuffer().append(entityFolder + contentCode + "/" + fileName + "/play.lph").toString();
					} else {
						fileAddr = new StringBuffer().append(entityFolder + contentCode + "/" + fileName + "/play.lpf").toString();
					}
					
					// The URL is set only when the resolved path stays inside the entity folder;
					// otherwise flashUrl stays empty and the message is still queued.
					if (isInsideFolder(entityFolder, fileAddr)) {
						sb.append("file:///" + fileAddr);
					}
					logger.d("code = " + code + " contentCode = " + contentCode + " filename = " + fileName);
					logger.d("fileAddr = " + fileAddr);
				}
			} else if (null != info.getCode()) {
				String assetPath = "";
				if (!isBelowAndroid4()) {
					// Built-in emoticon: the first character of the code is dropped to get the
					// asset folder, so code 2105 maps to /android_asset/magic/105/play.lph.
					assetPath = "/android_asset/magic/" + info.getCode().substring(1, info.getCode().length()) + "/play.lph";
				} else {
					assetPath = "/android_asset/magic/" + info.getCode().substring(1, info.getCode().length()) + "/play.lpf";
				}
				if (isInsideFolder("/android_asset/magic/", assetPath)) {
					sb.append("file://" + assetPath);
				}
			}
			logger.d("flashUrl = " + sb.toString());
			MsgCacheInfo msg = new MsgCacheInfo();
			msg.setFlashUrl(sb.toString());
			msg.setMagicInfo(info);
			// Appended after the count was computed, so the text above and the queue agree once
			// this call returns.
			msgList.add(msg);
			logger.d("new  msgList size =  " + msgList.size());
			
			// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent for every post, and
			// a tap opens MagicReceiveActivity.
			PendingIntent pintent = PendingIntent.getActivity(context, 0, going, PendingIntent.FLAG_UPDATE_CURRENT);

			notification.defaults = Notification.DEFAULT_ALL;
			notification.setLatestEventInfo(context, context.getString(R.string.app_name), ntfContent, pintent);
			manager.notify(NOTIFY_ID, notification);
			
			logger.d("notify magic !");
		}
	}
	
	public static void removeNotify(Context context) {
		// Drops the oldest entry; callers must leave at least one entry in msgList, since
		// remove(0) on an empty list throws IndexOutOfBoundsException.
		msgList.remove(0);
		String ntfContentp="";
		
		if (manager == null) {
			manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		}
		
		if (!msgList.isEmpty()) {
			nickName = reSearchNickName(msgList.get(0).getMagicInfo());
		}
		
		// Unlike showMagicUpdNtf, the count is the list size itself because every pending message
		// is already queued: 3 left reads as 3, 1 left uses the single-sender text, and 0 cancels
		// the notification.
		if ((null != msgList) && (msgList.size() > 1)) {
			ntfContentp = "您收到好友" + nickName + "等发送的" + msgList.size() + "个魔法表情";
		} else {
			if ((null != msgList) && (msgList.size() == 1)) {
				ntfContentp = "您收到好友" + nickName + "发送的魔法表情";
			} else {
				manager.cancel(NOTIFY_ID);
				return;
			}
		}
		
		Notification notification = new Notification();
		notification.icon = R.drawable.icon;

		StringBuffer ntfTitleTips = new StringBuffer();
		
		ntfTitleTips.append("点击查看魔法表情！");
		
		notification.tickerText = ntfTitleTips.toString();

		Intent going = new Intent(context, MagicReceiveActivity.class);
		going.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		PendingIntent pintent = PendingIntent.getActivity(
				context, 0, going, PendingIntent.FLAG_UPDATE_CURRENT);

		notification.defaults = Notification.DEFAULT_ALL;
		notification.setLatestEventInfo(context, context.getString(R.string.app_name),ntfContentp, pintent);
		
		manager.notify(NOTIFY_ID, notification);
	}
	
	
	/**
	 * Compares canonical paths so that .. segments and symlinks are resolved; the trailing
	 * separator keeps a sibling such as /data/magicx from matching the folder /data/magic. Any
	 * IOException counts as outside.
	 */
	private static boolean isInsideFolder(String folder, String path) {
		try {
			String folderPath = new File(folder).getCanonicalPath();
			if (!folderPath.endsWith(File.separator)) {
				folderPath = folderPath + File.separator;
			}
			return new File(path).getCanonicalPath().startsWith(folderPath);
		} catch (IOException e) {
			return false;
		}
	}
	
	/**
	 * Prefers the nickname carried in the message; if it is empty, looks up the friend by sender
	 * uid and stores a found nickname back into info so later calls skip the query. Returns an
	 * empty string when neither source has one.
	 */
	private static String reSearchNickName(MagicInfo info) {
		String nickName = "";
		if (TextUtils.isEmpty(info.getNickName())) {
			FriendProviderOperation providerOperation 
				= new FriendProviderOperation(AppContext.getInstance().getApplication());
			
			Friend friend = providerOperation.queryFriendByUId(info.getFromUid());
			if ((null != friend) && (!TextUtils.isEmpty(friend.getNickName()))) {
				nickName = friend.getNickName();
				
				info.setNickName(nickName);
			}
		} else {
			nickName = info.getNickName();
		}
		
		return nickName;
	}
}
