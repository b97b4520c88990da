package com.dalmeto.logic.updatefriend;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;

import com.dalmeto.friend.UIHelper;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.logic.DownloadLogic;
import com.dalmeto.logic.FriendLogic;
import com.dalmeto.logic.mgr.resvalidate.CartoonInteractionValidate;
import com.dalmeto.mode.info.SNSUserinfo;
import com.dalmeto.server.tpf.TPFGetUserInfo;
import com.dalmeto.storage.db.DownloadQueueOperation;
import com.dalmeto.storage.db.FriendProviderOperation;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.BusinessResUtil;
import com.dalmeto.util.NetworkUtil;
import com.dalmeto.util.UserTypeUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.ArrayList;

/**
 * this class is used for management the receiving
 * imgaupdate.
 * 
 * @see receiveImgupdate
 * @see insert
 * @see delete
 * @see query
 */
public class UpdateFriendLogic {
	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory
			.getDalmeToLogger(UpdateFriendLogic.class);
	/**
	 * This handler is assigned by the private constructor, which receiveImgupdate calls once before
	 * passing it to TPFGetUserInfo when the sender is not yet a stored friend.
	 */
	private static Handler mHandler;

	private UpdateFriendLogic() {
		// It is bound to the main looper, so handleMessage runs on the UI thread whichever thread
		// sends the reply.
		mHandler = new Handler(Looper.getMainLooper()) {

			@Override
			public void handleMessage(Message msg) {
				// Messages with no payload are ignored, whatever their what code.
				if (msg.obj != null) {
					switch (msg.what) {
					case 1:
						final SNSUserinfo info = (SNSUserinfo) msg.obj;
						LOGGER.d("UpdateFriendLogic Handler GETDATASUCCESS info"
								+ info);
						// The fetched user is stored as a friend first. The update then uses that
						// friend's stored content code and business flag, not the imgId from the
						// original notification.
						Friend fri = UpdateFriendUtil.updateFriend(info);
						if (null != fri) {
							dealUpdateImg(fri.getUserId(),
									fri.getContentCode(),
									String.valueOf(fri.isBusinessStyle()));
						}
						break;
					default:
						break;
					}

				}
			}
		};
	}

	/**
	 * receiveImgupdate
	 * 
	 * @param userId
	 *            the user id who receives the imgupdate msg.
	 * @param imgId
	 *            the cartonId of the new imgupdate.
	 * 
	 * @param showtype
	 *            the showType of the new imgupdate.
	 */
	public static void receiveImgupdate(String userId, String imgId,
			String showtype) {
		LOGGER.d("receiveImgupdate userId =" + userId + "  cartonId =" + imgId
				+ "  showtype =" + showtype);
		// If any argument is empty, the notification is dropped with no callback.
		if (TextUtils.isEmpty(userId) || TextUtils.isEmpty(showtype)
				|| TextUtils.isEmpty(imgId)) {
			return;
		}
		final FriendProviderOperation fpo = new FriendProviderOperation(
				AppContext.getInstance().getApplication());
		ArrayList<Friend> list;
		list = fpo.query(new String[] { "user_id" },
				new String[] { userId }, 0);
		// For an unknown sender, the profile is fetched first and the image work continues later
		// in mHandler. A known sender is handled at once.
		if (list == null || list.size() == 0) {
			if (null == mHandler) {
				new UpdateFriendLogic();
			}
			TPFGetUserInfo.getInstance().getUserInfo(mHandler, userId);
		} else {
			dealUpdateImg(userId, imgId, showtype);
		}
	}

	/**
	 * Show Img Update Ntf
	 * @param userId
	 * @param imgId
	 * @param showtype
	 */
    private static void showImgUpNtf(String userId, String imgId, String showtype){
        if(AppConfig.getInstance().getEnableShowNtf()){
            FriendProviderOperation fpo = new FriendProviderOperation(
                    AppContext.getInstance().getApplication());
            Friend pfriend;

            pfriend = fpo.queryFriendByUId(userId);
            pfriend.setUserId(userId);
            boolean isBusinessStyle = UserTypeUtil.isLocalBusinessShowtype(showtype, showtype);
            if(!isBusinessStyle){
                pfriend.setBusinessStyle(0);
                pfriend.setContentCode(imgId);
                UIHelper.getInstance()
                        .showFriendImgUpdNtf(
                                AppContext.getInstance().getApplication(),
                                pfriend);
            } else {
                pfriend.setBusinessStyle(1);
                pfriend.setmPhoneShowURL(imgId);
                UIHelper.getInstance()
                        .showFriendImgUpdNtf(
                                AppContext.getInstance().getApplication(),
                                pfriend);
            }

        }
    }
	/**
	 * deal Update Img
	 * 
	 * @param userId
	 * @param imgId
	 * @param showtype
	 */
	private static void dealUpdateImg(String userId, String imgId, String showtype){
	    // The notification is shown before the download is started, so it appears even while the
	    // image is still only queued.
	    showImgUpNtf(userId, imgId, showtype);
		// If the show is already present, only the friend row is updated and a broadcast is sent.
		// Otherwise a queue row is written, then the download service is started.
		if (UpdateFriendUtil.isTeleShowExist(imgId, showtype)) {
			/* already exist, so just update friend table */
			boolean updateFlag = UpdateFriendUtil.updateFriendDB(userId,
					imgId, showtype);
			if (updateFlag) {
				FriendLogic.sendBroadcastForUpdate(userId);
				LOGGER.d("dealUpdateImg sendBroadcastForUpdate  success");
			} else {
				LOGGER.d("dealUpdateImg dealUpdateImg updateFriendDB error");
			}
		} else {
			/* not exist, so should download first */
			UpdateFriendUtil.insertImgDownloadDB(userId, imgId, showtype);
			download(userId, imgId, showtype);
		}
		
		// The interaction package is fetched only on WiFi, only for non-business show types, and
		// only when it does not already validate locally.
		if (NetworkUtil.isWiFiActive(AppContext.getInstance().getApplication())
				&& !UserTypeUtil.isLocalBusinessShowtype(showtype, showtype)
				&& !(new CartoonInteractionValidate(imgId)).validate()) {
			DownloadLogic.downloadCartoonInteraction(null, imgId,
					30001);
		}
			
		// For business show types whose imgId isContentCode does not report as 1, imgId is used as
		// a URL. Its file name decides whether the DIY head exists, and a thumbnail is fetched
		// only when it is missing and a non-empty small URL is known.
		if(UserTypeUtil.isLocalBusinessShowtype(showtype, showtype)
				&& 1 != UpdateFriendUtil.isContentCode(imgId)){
		    final String fileName = SystemStorage.getFileNameFromURL(imgId);
			if(!BusinessResUtil.isBusinessDiyHeadExist(fileName)){
			    final String smallImageURL = DownloadLogic.getSmallImageURL(imgId);
			    LOGGER.d("dealUpdateImg head is not exist smallImageURL : "+smallImageURL);
			    if(!TextUtils.isEmpty(smallImageURL)){
			        DownloadLogic.downloadDIYImageThumbnail(null, smallImageURL, 30001);
			    }
			}
		}
	}

	/**
	 * start UpdateFriendService to downLoad the img
	 * 
	 * @param userId
	 *            the user id who receives the imgaupdate msg.
	 * @param imgId
	 *            the cartoon number of the new img.
	 * @param showtype
	 *            the show type of the new img.
	 */
	private static void download(String userId, String imgId, String showtype) {
		Intent service = new Intent("com.dalmeto.logic.updatefriend.UpdateFriendService")
				.setClass(AppContext.getInstance().getApplication(), UpdateFriendService.class);
		Bundle mBundle = new Bundle();
		mBundle.putString("userId", userId);
		mBundle.putString("imgId", imgId);
		mBundle.putString("showtype", showtype);
		service.putExtras(mBundle);
		AppContext.getInstance().getApplication().startService(service);
	}

	/**
	 * storage file info user id : the download user
	 * 
	 * @param item
	 *            DownloadQueueItem info .
	 * @return true if save success.
	 */
	public static boolean insert(DownloadQueueItem item) {
		if (null == item) {
			LOGGER.i("userid=="
					+ AppContext.getInstance().getLoginUserId()
					+ "insert=="
					+ "the itme is null");
			return false;
		}
		final DownloadQueueOperation mOper = new DownloadQueueOperation(
				AppContext.getInstance().getApplication());
		final String userId = item.getUserId();
		boolean result = false;
		
		// Each user keeps at most one queue row. An existing row is updated in place with url,
		// type and encoded name, and counts as success only when at least one row changed.
		boolean exitFlag = mOper.exists(userId);
			if (exitFlag) {
				final ContentValues cv = new ContentValues();
				cv.put("url", item.getUrl());
				cv.put("type", Integer.valueOf(item.getType()));
				cv.put("encoded_name",
						item.getOrginalName());
				final int updateItemNum = mOper.update(item.getUserId(), cv);
				if (updateItemNum != 0) {
					result = true;
				}
			} else {
				final int insertNum = mOper.insert(item);
				if (insertNum == 0) {
					result = true;
				}
			}
		
		return result;
		
	}

	/**
	 * delete file info.
	 * 
	 * @param condition
	 *            the condition of delete the file info.
	 * @param urlOrName
	 *            the value of the condition.
	 * @return true if delete success.
	 */
	public static boolean delete(String condition, String urlOrName) {
		if (TextUtils.isEmpty(condition) || TextUtils.isEmpty(urlOrName)) {
			LOGGER.i("userid=="
					+ AppContext.getInstance().getLoginUserId()
					+ "delete=="
					+ "the condition or urlOrName is null");
			return false;
		} else {
			final DownloadQueueOperation mOper = new DownloadQueueOperation(
					AppContext.getInstance().getApplication());
			final int rst = mOper.delete(condition, urlOrName);

			// This is true only when at least one row was deleted.
			return rst == 0 ? false : true;

		}
	}

	/**
	 * query file info.
	 * 
	 * @return the detail of the file.
	 */
	public static ArrayList<DownloadQueueItem> query() {
		final DownloadQueueOperation mOper = new DownloadQueueOperation(
				AppContext.getInstance().getApplication());
		// A null condition and value query the whole download queue.
		final ArrayList<DownloadQueueItem> items = mOper.queryItems(null, null);
		return items;
	}

	/**
	 * query file info detail by uid.
	 * 
	 * @param uid
	 *            the user id who receives the imgaupdate msg.
	 * 
	 * @return DownloadQueueItem the info detail of the file.
	 */
	public static DownloadQueueItem query(String uid) {
		final DownloadQueueOperation mOper = new DownloadQueueOperation(
				AppContext.getInstance().getApplication());
		final DownloadQueueItem item = mOper.queryItem(uid);
		return item;
	}

	/**
	 * 查询展播相关信息，例如通过queryDetail("url", imgId）查询.
	 * 
	 * @param condition
	 *            the condition, such as user_id, url, orgianl_path etc
	 * @param urlOrName
	 *            query value, such as a download url
	 * @return the info details of the matching files.
	 */
	public static ArrayList<DownloadQueueItem> queryDetail(String condition,
			String urlOrName) {
		if (TextUtils.isEmpty(condition) || TextUtils.isEmpty(urlOrName)) {
			LOGGER.i("userid=="
					+ AppContext.getInstance().getLoginUserId()
					+ "queryDetail=="
					+ "the condition or urlOrName is null");
			// Empty arguments give null, not an empty list, so callers must check for null.
			return null;
		}
		final DownloadQueueOperation mOper = new DownloadQueueOperation(
				AppContext.getInstance().getApplication());
		final ArrayList<DownloadQueueItem> item = mOper.queryItems(condition,
				urlOrName);
		return item;
	}
}
