/*
 * Runs background downloads of friends' show resources and notifies registered listeners as they
 * progress. A start request either carries one user/image/showtype triple in its extras, or has
 * none and replays every pending item from the download queue store. Each request first goes
 * through a network check, which either downloads at once or shows a dialog that later resumes the
 * download through MyHandler. A download is skipped when the resource already exists locally;
 * otherwise one of three DownloadLogic calls is made with a new MyHandler. That handler's
 * completion messages update the friend table and fan out to the static listener list.
 */
package com.dalmeto.logic.updatefriend;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;

import com.dalmeto.logic.DownloadLogic;
import com.dalmeto.logic.FriendLogic;
import com.dalmeto.logic.mgr.download.DownloadEntity;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.NetworkUtil;
import com.dalmeto.util.UserTypeUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class UpdateFriendService extends Service {

	/** 添加监听的活动 可能新建多个Activity，所以使用list保存*/
	private static List<UpdateFriendListener> listListener = Collections.synchronizedList(new ArrayList<UpdateFriendListener>());

	/**
	 * 监听UpdateFriendService服务ACTION。
	 */
	public static final String IMUPDATESERVICEACTION = "com.dalmeto.logic.updatefriend.UpdateFriendService";
	public static final String CONTENTCODE = "contentcode";
	public static final String CONTENTURI = "contenturi";

	/**
	 * 日志管理类。
	 */
	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory
			.getDalmeToLogger(UpdateFriendService.class);

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		// A null intent, or one without extras, falls through to the else branch, which replays
		// the whole persisted queue.
		if (intent != null && intent.getExtras() != null) {
			LOGGER.d("come to download --> not into db");
			Bundle bundle = intent.getExtras();
			String userId = bundle.getString("userId");
			String imgId = bundle.getString("imgId");
			String showtype = bundle.getString("showtype");

			checkNetWorkToDownload(userId, imgId, showtype);
		} else {
			LOGGER.d("come to download --> into db find datas");
			ArrayList<DownloadQueueItem> items = UpdateFriendLogic.query();

			if (items != null && items.size() > 0) {
				LOGGER.d("onStart items:size:" + items.size());
				for (int i = 0; i < items.size(); i++) {
					DownloadQueueItem item = items.get(i);
					// The queue stores the type as an int, so it is turned back into the String
					// form that the extras path uses.
					String showtype = item.getType() + "";
					String imgId = item.getUrl();
					String userId = item.getUserId();
					LOGGER.d("onStart showtype==" + showtype + "  imgId=="
							+ imgId + "userId==" + userId);
					checkNetWorkToDownload(userId, imgId, showtype);
				}
			}
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Returning null means the service can only be started, not bound.
		return null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	/**
	 * 添加监听器，用Activity实现该接口即可
	 * 
	 * @param listener
	 *            监听器
	 */
	public static void addListener(UpdateFriendListener listener) {
		listListener.add(listener);
	}

	private void downloadResourse(String userId, String imgId, String showtype) {

		LOGGER.d("downloadResourse userId " + userId + " imgId = " + imgId
				+ " showType = " + showtype);
		// When the resource is already on disk, nothing is downloaded and only the friend update
		// broadcast is sent.
		if (UpdateFriendUtil.isTeleShowExist(imgId, showtype)) {
			// 更新userProvider
			LOGGER.d("downloadResourse sendBroadcastForUpdate");
			FriendLogic.sendBroadcastForUpdate(userId);
		} else {
			// 开始下载
			if (!UserTypeUtil.isLocalBusinessShowtype(showtype, showtype)) {
				LOGGER.d("downloadResourse SHOWTYPE_CARTOON");
				// 下载动态电显文件
				DownloadLogic.downloadCartoonCallShow(new MyHandler(), imgId,
						30001);
			} else {
				LOGGER.d("downloadResourse IMG_TYPE_CONTENTCODE");
				// 下载动态图片
				// 加入判断，判断是否是contentcode
				int type = UpdateFriendUtil.isContentCode(imgId);
				if (UpdateFriendUtil.IMG_TYPE_CONTENTCODE == type) {
					DownloadLogic.downloadBusinessImagePackage(new MyHandler(),
							imgId, 30001);
				} else {// 自定义
					LOGGER
							.d("downloadResourse not IMG_TYPE_CONTENTCODE");
				    DownloadLogic.downloadDIYImage(new MyHandler(), imgId,							30001);
				}
			}

			// 发广播给，开始下载
			sendListenerMsg(20022);
		}
	}

	/**
	 * Code 20021 maps to onDownloadFriendFinished and 20022 to onStartDownloadingFriend; any other
	 * code, including 80001, calls onUnZipFriendFinish on every listener.
	 */
	private void sendListenerMsg(int code) {
		LOGGER.d("listListener size =  " + listListener.size());
		for (int i = 0; i < listListener.size(); i++) {
			if (code == 20021) {// 下载电秀完成
				listListener.get(i).onDownloadFriendFinished();
				LOGGER
						.d("updateListener DOWNLOAD_FINISH");
			} else if (code == 20022) {
				listListener.get(i).onStartDownloadingFriend();
				LOGGER
						.d("updateListener DOWNLOAD_START");
			} else {
				listListener.get(i).onUnZipFriendFinish();
				LOGGER
						.d("updateListener onUnZipFriendFinish");
			}
		}
	}

	/**
	 * 
	 * 
	 * @param userId
	 *            用户uid
	 * @param imgId
	 *            展示id
	 * @param showtype
	 *            showtype(动态电显/短信电显)
	 */
	private void checkNetWorkToDownload(final String userId,
			final String imgId, final String showtype) {
		int netType = NetworkUtil.checkNetwork();
		// Only 0 downloads directly and -1 asks through the dialog; any other result drops the
		// request without notice.
		if (netType == 0) {
			downloadResourse(userId, imgId, showtype);
		} else if (netType == -1) {
			// The handler passed here is expected to get the ids back under the keys uid, mImgId
			// and mShowType, which case 2 reads to resume the download.
			NetworkUtil.showFirstNetWorkDialog(AppContext.getInstance()
					.getApplication().getBaseContext(), new MyHandler(),
					userId, imgId, showtype);
		}
	}

	/**
	 * 消息处理类
	 * 
	 */
	private class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			// Listeners are told before the table update. For ".lp" entities the queue key is
			// rebuilt as the prefix plus the content id: content id "abc" becomes
			// "/DSMMessage/UGCPicServlet?fileUrl=abc.lp", and queued items with that url are
			// applied to the friend table.
			case 20021:
				sendListenerMsg(20021);
				// The cast assumes every 20021 message carries a DownloadEntity in obj.
				DownloadEntity entity = (DownloadEntity) msg.obj;

				if (".lp".equals(SystemStorage
						.getEntityFileStyle(entity.getEntityType()))) {
					String imgId = UpdateFriendUtil.CONTENTURIHEAD
							+ entity.getmContentId()
							+ ".lp";
					LOGGER.d("handleMessage DOWNLOAD_FINISH filepath = imgId"
							+ imgId);
					// 根据url查看
					ArrayList<DownloadQueueItem> items = UpdateFriendLogic
							.queryDetail(imgId, "url");
					UpdateFriendUtil.updateFriendTable(items);
				} else {
					LOGGER
							.d("handleMessage DOWNLOAD_FINISH filepath = entity.getmContentId()"
									+ entity.getmContentId());
				}

				break;
			case 2:
				// 首次网络提示框返回后继续下载
				LOGGER.d("First netWork CANCEL_CLICK");
				Bundle bundle = msg.getData();
				String mUid = bundle.getString("uid");
				String mImgId = bundle.getString("mImgId");
				String mShowType = bundle.getString("mShowType");
				downloadResourse(mUid, mImgId, mShowType);
				break;
			case 80001:
				sendListenerMsg(80001);
				DownloadEntity entity1 = (DownloadEntity) msg.obj;
				// For ".zip" entities the queue is matched on the raw content id, not on the
				// prefixed form used for ".lp".
				if (".zip".equals(SystemStorage
						.getEntityFileStyle(entity1.getEntityType()))) {
					LOGGER
							.d("handleMessage DOWNLOAD_FINISH filepath = entity.getmContentId()"
									+ entity1.getmContentId());
					ArrayList<DownloadQueueItem> items = UpdateFriendLogic
							.queryDetail(entity1.getmContentId(),
									"url");
					UpdateFriendUtil.updateFriendTable(items);
				}
				break;
			default:
				break;
			}
		}
	}
}
