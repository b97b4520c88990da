/*
 * Static helpers that link the download queue to the friend provider. isContentCode classifies a
 * show id, and isTeleShowExist checks the local cache by showtype. insertImgDownloadDB enqueues a
 * pending download. updateFriendTable applies queued items through updateFriendDB, which writes
 * either the URL or the content code column and then deletes the matching queue entries.
 * updateFriend rebuilds a Friend from an SNS profile, but only when that phone number is already
 * stored.
 */
package com.dalmeto.logic.updatefriend;

import android.content.OperationApplicationException;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dalmeto.friend.model.Friend;
import com.dalmeto.logic.FriendLogic;
import com.dalmeto.logic.SyncContactAndFriendLogic;
import com.dalmeto.mode.info.SNSUserinfo;
import com.dalmeto.storage.db.FriendProviderOperation;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.CartoonResUtil;
import com.dalmeto.util.PinYinHelper;
import com.dalmeto.util.UserTypeUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.ArrayList;

/**
 * 根据userId获得cartondId等信息。
 * 
 * 
 */
public final class UpdateFriendUtil {

	/**
	 * 日志管理类。
	 */
	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory
			.getDalmeToLogger(UpdateFriendUtil.class);
	
	/**
	 * 展示图片id为空。
	 */
	public static final int IMG_TYPE_NULL = -1;
	/**
	 * 展示图片id中不带"."，说明是contentCode。。
	 */
	public static final int IMG_TYPE_CONTENTCODE = 1;
	/**
	 * 展示图片id中带"."，说明是url。。
	 */
	public static final int IMG_TYPE_URL = 2;
	
	/**
	 * The service prepends this to a content id to rebuild the queue url of a finished ".lp"
	 * download.
	 */
	public static final String CONTENTURIHEAD = "/DSMMessage/UGCPicServlet?fileUrl=";

	/**
	 * 检查本地是否存在展示
	 * 
	 * @param mImgId
	 * @param showType
	 * @return
	 */
	public static boolean isTeleShowExist(String mImgId, String showType) {

		// Local-business showtypes are looked up by URL; all others are looked up as tele show
		// ids.
		if (UserTypeUtil.isLocalBusinessShowtype(showType, showType)) {
			// 查询本地是否存在图片
			return CartoonResUtil.isExistByUrl(mImgId);
		} else {
			return CartoonResUtil.isExistTeleShow(mImgId);
		}
	}

	public static void insertImgDownloadDB(String userId, String imgId,
			String showType) {

		DownloadQueueItem item = new DownloadQueueItem();
		item.setUserId(userId);
		item.setUrl(imgId);
		// A null or non-numeric showType throws NumberFormatException here, before anything is
		// inserted.
		item.setType(Integer.parseInt(showType));
		item.setEncodedName(null);

		UpdateFriendLogic.insert(item);
	}

	/**
	 * 更新userId对应的电显资源。
	 * 
	 * @param uid
	 * @param cartonID
	 * @param showtype
	 * @return
	 */
	public static boolean updateFriendDB(String uid, String cartonID,
			String showtype) {

		FriendProviderOperation util = new FriendProviderOperation(AppContext
				.getInstance().getApplication());
		// Only the first row matching user_id is updated.
		ArrayList<Friend> updateFriend = util.query(
				new String[] { "user_id" },
				new String[] { uid }, 0);
		
		LOGGER.d("updateFriend = " +updateFriend);

		if (updateFriend != null && updateFriend.size() > 0) {
			try {
				Friend friend = updateFriend.get(0);

				if (friend != null) {
					// 是否是动态图片展示
					if (UserTypeUtil.isLocalBusinessShowtype(showtype,
							showtype)) {
						LOGGER.d("updateFriend = "+"showtype:"+showtype+" ;this.getCartonId():"+cartonID);
						// The business style is set to 1 with phone_show_url, or to 0 with
						// content_code; only the two named columns are written.
						friend.setBusinessStyle(1);
						friend.setmPhoneShowURL(cartonID);
						util.update(friend, new String[] {
								"is_business_style",
								"phone_show_url" });
						// Queued rows whose url equals cartonID are deleted only after a
						// successful update, so a later queue replay no longer picks them up.
						UpdateFriendLogic.delete(cartonID,
								"url");
						LOGGER
								.d("updateFriendDB  showtype:"
										+ showtype
										+ " cartonId "+ cartonID
										+ "success");
						return true;
					} else {
						friend.setBusinessStyle(0);
						friend.setContentCode(cartonID);
						util.update(friend, new String[] {
								"is_business_style",
								"content_code" });
						UpdateFriendLogic.delete(cartonID,
								"url");
						LOGGER
								.d("updateFriendDB  showtype:"
										+ showtype
										+ " cartonId "+ cartonID
										+ "success");
						return true;
					}
				}
			} catch (RemoteException e) {
				LOGGER.e("updateFriend RemoteException ", e);
				return false;
			} catch (OperationApplicationException e) {
				LOGGER.e("updateFriend OperationApplicationException", e);
				return false;
			}
		}
		// False is also returned when no row matches or the first row is null.
		return false;
	}

	/**
	 *	判断是否是ContentCode。
	 * @param mContentUri
	 * @return
	 */
	public static int isContentCode(String mContentUri) {
		
		// An empty string gives IMG_TYPE_NULL (-1), just like null.
		if (mContentUri == null || "".equals(mContentUri)) {
			return IMG_TYPE_NULL;
		} else {
			// contenturi中带有"."代表URL。否则代表ContentCode
			if (mContentUri.contains(".")) {
				return IMG_TYPE_URL;
			} else {
				return IMG_TYPE_CONTENTCODE;
			}
		}
	}
	
	/**
	 * 更新好友。
	 * @param items
	 */
	public static void updateFriendTable(ArrayList<DownloadQueueItem> items) {
		
		if (items != null) {
			for (int i = 0; i < items.size(); i++) {
				DownloadQueueItem item = items.get(i);
				String uid = item.getUserId();
				String showtype = item.getType() + "";
				String cartonID = item.getUrl();

				// The boolean result is ignored, and the broadcast is sent for every item whether
				// or not the update succeeded.
				UpdateFriendUtil.updateFriendDB(uid, cartonID,
						showtype);
				FriendLogic.sendBroadcastForUpdate(uid);
			}
		}
		return;
	}

	public static Friend updateFriend(final SNSUserinfo contact) {

		Friend updateFriend = null;
		final FriendProviderOperation util = new FriendProviderOperation(
				AppContext.getInstance().getApplication());

		final String phoneNumber = contact.getmPhoneNumber();
		LOGGER.d("updateFriend  phoneNumber "+ phoneNumber);
		// The phone number is the only lookup key, so without one nothing is queried.
		if (TextUtils.isEmpty(phoneNumber)) {
			return null;
		}

		ArrayList<Friend> friendListTemp = null;
		try {
			friendListTemp = util.query(
					new String[] { "phone_number" },
					new String[] { phoneNumber }, 0);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}

		if (friendListTemp != null && friendListTemp.size() > 0) {
			// A new Friend is built from the profile instead of editing the stored row.
			final Friend friend = new Friend();
			friend.setPhoneNumber(phoneNumber);
			friend.setName(contact.getmNickName());
			friend.setNickName(contact.getmNickName());
			// Name and nick name both come from the nickname, so the index letter is derived from
			// it.
			friend.setFirstLetter(PinYinHelper.getFirstLetter(friend.getName()));
			friend.setUserId(contact.getmUserId());

			String gendar = contact.getmGender();
			if (!TextUtils.isEmpty(gendar)) {
				// A non-numeric gender string throws NumberFormatException out of this method.
				friend.setGender(Integer.parseInt(contact.getmGender()));
			}

			friend.setContentCode(contact.getmCartonID());
			friend.setSignature(contact.getmSignature());

			// 是网络好友
			friend.setIsNetFriend(1);

			String shotype = contact.getmShowType();
			if (!TextUtils.isEmpty(shotype)) {
				final int type = Integer.parseInt(shotype);
				friend.setBusinessStyle(type);
			} else {
				friend.setBusinessStyle(1);// 未提供展示类型时默认为1
			}

			SyncContactAndFriendLogic friendUtil = new SyncContactAndFriendLogic(
					AppContext.getInstance().getApplication());
			final ArrayList<Friend> friends = new ArrayList<Friend>();
			friends.add(friend);
			// The friend is returned only when compareToUpdateFriends reports true; otherwise the
			// result is null.
			boolean flag = friendUtil.compareToUpdateFriends(friends);

			if (flag) {
				updateFriend = friend;
			}
		} else {
			LOGGER.d("updateFriend  friendListTemp is null ");
		}

		return updateFriend;
	}
}
