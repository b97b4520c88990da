/*
 * Keeps the app's friend table in step with the phone's address book and with the server's friend
 * list, and writes friend photos into the system contacts. initAppContacts reads the system
 * contacts. If the table is empty, it inserts them all. Otherwise it splits them into update and
 * insert lists and then deletes non-net rows whose numbers have left the address book.
 * compareToUpdateFriends does the same split for friends fetched from the server. Photo sync runs
 * on a thread pool, compresses each friend's bitmap to PNG and stores it in the contacts
 * provider's Photo rows. A static counter is raised around those writes so that initAppContacts
 * skips its work while the app itself is changing the address book. Two bundle helpers map Friend
 * fields to keys named after the table columns.
 */
package com.dalmeto.logic;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.OperationApplicationException;
import android.content.ServiceConnection;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.ContactsContract;
import android.text.TextUtils;

import com.dalmeto.friend.model.Friend;
import com.dalmeto.friend.service.ContactsSyncService;
import com.dalmeto.logic.mgr.friend.ContactsAndFriendHelper;
import com.dalmeto.storage.db.FriendProviderOperation;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.PinYinHelper;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.threadpool.ThreadPoolManager;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 
 * 功能描述: 同步系统通讯录与好友数据库，并同步通讯录联系人的照片。
 * 
 */
public class SyncContactAndFriendLogic {
	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory
			.getDalmeToLogger(SyncContactAndFriendLogic.class);
	/**
	 * True while sFilterCount is above zero. It is volatile because initAppContacts reads it
	 * without taking the class lock, often from a different thread than the photo writers.
	 */
	private static volatile boolean mFilter = false;
	private static int sFilterCount = 0;
	/**
	 * Uses a counter rather than a plain flag so that overlapping photo syncs on several pool
	 * threads keep the filter raised until the last one ends. For example, true, true, false
	 * leaves the count at 1 and the filter still on. A false at zero is ignored, so the count
	 * never goes negative.
	 */
	public static synchronized void setFilterObserver(boolean flag) {
		if (flag) {
			sFilterCount++;
		} else if (sFilterCount > 0) {
			sFilterCount--;
		}
		mFilter = sFilterCount > 0;
	}

	private Context mCtx = null;
	public SyncContactAndFriendLogic(Context ctx) {
		mCtx = ctx;
	}
	
	/**
	 * Static, so it is shared by every instance. It stays null until the asynchronous bind
	 * callback runs, and it is cleared again on disconnect.
	 */
	private static ContactsSyncService mService = null;
	
	private ServiceConnection mServiceConn = new ServiceConnection() {
		
		@Override
		public void onServiceDisconnected(ComponentName name) {
			mService = null;
		}
		
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// 当服务被绑定时，转换Service并获取LocalService对象（Service本身的引用）
			mService = ((ContactsSyncService.LocalBinder)service).getService();
			// Hands the service a back-reference to the instance whose connection fired. Because
			// mService is static, the latest binding replaces any earlier one.
			mService.setUtil(SyncContactAndFriendLogic.this);
		} 
		
	};
	
	public void startContactsSyncService() {
		Intent intent = new Intent("com.dalmeto.friend.service.contactssyncservice")
				.setClassName(mCtx, "com.dalmeto.friend.service.ContactsSyncService");
		// BIND_AUTO_CREATE starts the service if needed. The call returns before
		// onServiceConnected runs, so callers cannot use mService right away.
		mCtx.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE);
	}
	
	/**
	 * 
	 * 功能描述: 初始化系统通讯录。
	 * 
	 */
	public boolean initAppContacts() {
		boolean bFlag = false;
		// While a photo write holds the filter, this returns false without reading the address
		// book.
		if(!mFilter) {
			//读取系统通讯录
			ArrayList<Friend> systemContacts = (ArrayList<Friend>) ContactsAndFriendHelper.readSystemContacts();
			if (systemContacts != null) {
				try {
					// Provider failures are logged and leave the result false.
					bFlag = addOrCompareLocal(systemContacts);
				} catch (RemoteException e) {
					LOGGER.e("initAppContacts RemoteException", e);
				} catch (OperationApplicationException e) {
					LOGGER.e("initAppContacts OperationApplicationException", e);
				}
			}else {
				// A null read from the address book counts as success with nothing to merge.
				bFlag = true;
			}
		}
		return bFlag;
	}

	/**
	 * 比对用户本地是否有好友详细信息，然后进行更新 同时查找出本地好友数据库中尚未保存的
	 * 
	 * @param netFriends
	 *            从服务器获取的好友信息
	 */
	public boolean compareToUpdateFriends(List<Friend> netFriends) {
		// 需要更新的
		ArrayList<Friend> friendsUpdateList  = null;
		// 需要新增的
		ArrayList<Friend> friendsAddList = new ArrayList<Friend>(1);
		// 1 首先从本地数据库中获取所有好友
		FriendProviderOperation fpo = new FriendProviderOperation(mCtx);
		// Cursor over every local friend row, including rows flagged as deleted.
		Cursor friendsCursor = fpo.query(null, null, null);

		if (friendsCursor != null && friendsCursor.getCount() > 0) {
			friendsUpdateList = new ArrayList<Friend>(1);
			// 数据库中有
			for (Friend friend : netFriends) {
				boolean isExist = false;
				// For each net friend, the cursor is scanned from the top for a row with the same
				// phone number whose delete_flag is not 1. After each friend the cursor is rewound
				// to before-first, so the next scan starts at the top again. A friend whose only
				// local row is flagged deleted ends up in the add list. Each net friend must carry
				// a non-null phone number.
				while (friendsCursor.moveToNext()) {
					int deleteFlagIndex = friendsCursor
							.getColumnIndex("delete_flag");
					int deleteFlag = friendsCursor.getInt(deleteFlagIndex);
					boolean isNotDelete = (1 != deleteFlag);
					int index = friendsCursor
							.getColumnIndex("phone_number");
					String friendNum = friendsCursor.getString(index);
					if (friend.getPhoneNumber().equals(friendNum)
							&& isNotDelete) {
						friendsUpdateList.add(friend);
						isExist = true;
						break;
					}
				}
				// 将Cursor回到初始位置
				friendsCursor.moveToPosition(-1);
				// 表示不存在
				if (!isExist) {
					friendsAddList.add(friend);
				}

			}
		}
		else {
			// No local rows exist, so every server friend is treated as new.
			friendsAddList.addAll(netFriends);
		}
		// Column list passed to the update. name, first_letter and phone_number are not in it.
		String[] uploadselection = { "age",
				"app_id", "content_code",
				"delete_flag", "gender",
				"is_business_style", "is_net_friend",
				"phone_show_url", "remark",
				"signature", "user_id",
				"nickname",
				"friend_photo_address" };
		// Closed before the writes. The finally block closes it again only if it is still open.
		if (null != friendsCursor && !friendsCursor.isClosed()) {
			friendsCursor.close();
		}
		try {
			// 执行存在的好友更新
			if (friendsUpdateList != null
					&& friendsUpdateList.size() > 0) {
				int updateCount = fpo.update(friendsUpdateList, uploadselection);
				LOGGER.i("compareToUpdateFriends update count==" + updateCount);
			}
			if (friendsAddList.size() > 0) {
				int addCount = fpo.insert(friendsAddList);
				LOGGER.i("compareToUpdateFriends add count==" + addCount);
			}
		} catch (RemoteException e) {
			LOGGER.e("compareToUpdateFriends RemoteException" + e);
			// Any provider failure returns false. Success returns true even when both lists were
			// empty.
			return false;
		} catch (OperationApplicationException e) {
			LOGGER.e("compareToUpdateFriends OperationApplicationException" + e);
			return false;
		} finally {
			if (friendsCursor != null && !friendsCursor.isClosed()) {
				friendsCursor.close();
			}
		}
		return true;

	}

	/**
	 * 
	 * 功能描述:将系统通讯录联系人信息和应用数据库中联系人信息进行比对。
	 * 
	 * @param systemContacts
	 *            ，系统通讯录联系人信息。
	 */
	private boolean addOrCompareLocal(ArrayList<Friend> systemContacts)
			throws RemoteException, OperationApplicationException {
		
		FriendProviderOperation fpo = new FriendProviderOperation(mCtx);
		// Loads the app's rows as Friend objects, for comparison by phone number.
		ArrayList<Friend> appContacts = fpo.query(null, null, 0);
		// An empty or missing table is treated as the first run. All system contacts are inserted,
		// success means at least one row was added, and the deletion pass is skipped.
		if (appContacts != null && 0 < appContacts.size()) {
			// 数据库中已经存在、需要更新的联系人
			ArrayList<Friend> updateList = new ArrayList<Friend>(1);
			// 新增联系人
			ArrayList<Friend> addList = new ArrayList<Friend>(1);
			boolean isAdd = false;
			// Each system contact is checked against every app row by phone number. A match queues
			// an update only if the name differs or either side has photo bytes; otherwise nothing
			// is written. For example, "Li" and "Li" with no photos gives no write, while "Li"
			// renamed "Lee" gives an update. Contacts with photos are rewritten on every run.
			// first_letter is recomputed from the new name.
			for (Friend sysContact : systemContacts) {
				isAdd = false;
				for (Friend appFriend : appContacts) {

					if (sysContact.getPhoneNumber().equals(
							appFriend.getPhoneNumber())) {
						// 名称变化或存在照片时更新数据库信息
						if (!sysContact.getName().equals(appFriend.getName())
								|| sysContact.getPhotoByte() != null
								|| appFriend.getPhotoByte() != null) {
							sysContact.setFirstLetter(PinYinHelper
									.getFirstLetter(sysContact.getName()));
							updateList.add(sysContact);
						}
						isAdd = true;
					}

				}
				// 不存在的需要添加到Friends表中
				if (!isAdd) {
					addList.add(sysContact);
				}
			}
			int addCount = 0;
			int updateCount = 0;
			if (updateList.size() > 0) {
				// Updates from the address book touch only these three columns, so server-side
				// fields stay as they are.
				String[] uploadselection = { "name",
						"first_letter",
						"contact_photo" };
				updateCount = fpo.update(updateList, uploadselection);
			}
			if (addList.size() > 0) {
				addCount = fpo.insert(addList);
			}
			// Counts stay 0 for empty lists, so this fails only when both writes report negative
			// counts. An update of -1 with nothing to add (0) still goes on to the deletion pass.
			if (updateCount < 0 && addCount < 0) {
				return false;
			}
			// The deletion pass runs only after the merge, so contacts just inserted are already
			// in the table when it checks.
			syncFriends(fpo);
			return true;
		} else {
			// 表示是首次初始化，不做判断
			return 0 < fpo.insert(systemContacts);
		}

	}

	/**
	 * 
	 * 功能描述: 删除系统通讯录中已不存在的好友
	 * 
	 * @param fpo
	 * @return 删除的数量
	 * @throws RemoteException
	 * @throws OperationApplicationException
	 */
	private int syncFriends(FriendProviderOperation fpo)
			throws RemoteException, OperationApplicationException {
		int count = 0;
		// 获取Friends表中非圈圈的朋友信息
		Cursor friendsCursor = fpo.query(null,
				new String[] { "is_net_friend" },
				new String[] { "0" });
		// 获取系统通讯录的朋友信息
		List<Friend> systemContacts = ContactsAndFriendHelper
				.readSystemContacts();
		// Collects the numbers of local non-net rows that no longer appear in the address book.
		Set<String> friendNumberSet = new HashSet<String>(1);
		// Friends表和系统通讯录中都有联系人
		if (friendsCursor != null && friendsCursor.getCount() > 0
				&& systemContacts.size() > 0) {
			while (friendsCursor.moveToNext()) {
				boolean isExist = true;
				String friendNumber = null;
				// A row is marked missing only on reaching the last contact without a match. With
				// three contacts and no match at indexes 0, 1 and 2, it is flagged at i == 2.
				// friendNumber is read from the current cursor row on every pass.
				for (int i = 0; i < systemContacts.size(); i++) {
					Friend friend = systemContacts.get(i);
					int index = friendsCursor
							.getColumnIndex("phone_number");
					friendNumber = friendsCursor.getString(index);
					if (friend.getPhoneNumber().equals(friendNumber)) {
						break;
					} else if (i == systemContacts.size() - 1) {
						isExist = false;// 表示系统通讯录中已经不存在此好友
					}
				}
				if (!isExist) {
					friendNumberSet.add(friendNumber);
				}
			}
			// 执行删除操作
			count = fpo.delete(friendNumberSet);
		} else if (systemContacts.size() == 0) {
			// 清空Friend表中的联系人信息
			count = fpo.delete(friendsCursor);
		}
		// Closed here because the provider delete calls above do not close it in this method.
		if (null != friendsCursor && !friendsCursor.isClosed()) {
			friendsCursor.close();
		}
		return count;
	}

	/**
	 * 用圈圈好友的照片更新系统通讯录联系人头像
	 */
	public static void syncAllContactPhoto() {
		// Runs off the calling thread. The filter is raised once for the whole loop and lowered
		// after it. updateContactPhoto returns false on photo failures, so one bad friend does not
		// stop the rest.
		ThreadPoolManager.getInstance().execute(new Runnable() {
			
			@Override
			public void run() {
				//查找数据库中的圈圈好友
				ArrayList<Friend> friendList = FriendLogic.getNetFriendFromDB(AppContext.getInstance().getApplication());
				if(null != friendList && friendList.size() > 0) {
					setFilterObserver(true);
					int iLen = friendList.size();
					for (int i = 0; i < iLen; i++) {
						Friend friend = friendList.get(i);
						updateContactPhoto(friend);
					}
					setFilterObserver(false);
				}
			}
		});
	}
	
	/**
	 * 
	 * 功能描述:同步联系人的照片。
	 * 
	 * @param friend 联系人
	 */
	public static void syncSingleContactPhoto(final Friend friend) {
		// Photo sync runs only when the config value is 0; any other value skips it.
		if (AppConfig.getInstance().getEnablePhotoAutoUpdate() == 0) {
			ThreadPoolManager.getInstance().execute(new Runnable() {
				
				@Override
				public void run() {
					setFilterObserver(true);
					updateContactPhoto(friend);
					setFilterObserver(false);
					
				}
			});
		}
	}
	
	/**
	 * 
	 * 功能描述:同步联系人的照片。
	 * 
	 * @param uid 用户唯一标识ID
	 */
	public static void syncSingleContactPhoto(String uid) {
		// The user-id lookup runs on the calling thread. Only the first matching row is synced,
		// and that work goes to the pool.
		if (!TextUtils.isEmpty(uid)
				&& AppConfig.getInstance().getEnablePhotoAutoUpdate() == 0) {
			FriendProviderOperation util = new FriendProviderOperation(AppContext
					.getInstance().getApplication());
			ArrayList<Friend> mList = util.query(
					new String[] { "user_id" },
					new String[] { uid }, 0);
			if (mList != null && mList.size() > 0) {
				Friend fd = mList.get(0);
				syncSingleContactPhoto(fd);
			}
		}
	}

	/**
	 * 
	 * 功能描述:更新系统通讯录中联系人头像,根据圈圈联系人的照片作为联系人头像。
	 * 
	 * @param friend
	 *            ,联系人信息。
	 * @return 更新成功则返回true，更新失败则返回false，不存在或者没有头像都认为更新失败。
	 * 
	 */
	private static boolean updateContactPhoto(Friend friend) {
		boolean bSuc = false;
		if (friend != null) {
			// Every system contact whose number matches gets the same photo. If there is no match,
			// false is returned.
			int[] contactIds = ContactsAndFriendHelper
					.getContactIdsByPhoneNum(friend.getPhoneNumber());
			if (contactIds != null && 0 != contactIds.length) {
				try {
					Bitmap bitmap = FriendShapeLogic.getFriendPhoto(friend);
					if (bitmap != null && !bitmap.isRecycled()) {
						ByteArrayOutputStream stream = new ByteArrayOutputStream();
						// The PNG format ignores the quality value 100, so the bytes are a
						// lossless copy of the bitmap.
						bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
						byte[] photoBytes = stream.toByteArray();
						stream.close();
						// Writes the same byte array to each matching contact id.
						setContactPhoto(AppContext.getInstance()
								.getApplication().getContentResolver(),
								photoBytes, contactIds);
						bSuc = true;
					}else {
						bSuc = false;
					}
				} catch (Exception e) {
					// 捕捉所有异常，出现异常更新失败就行了。
					bSuc = false;
				}
			}
		}
		return bSuc;
	}

	/**
	 * 
	 * 功能描述:设置联系人照片
	 * 
	 * @param contentResolver
	 * @param photoBytes
	 * @param contactIds
	 */
	private static void setContactPhoto(ContentResolver contentResolver,
			byte[] photoBytes, int[] contactIds) {

		// For each contact id: find its raw contact, look for an existing Photo data row, then
		// update that row or insert a new one.
		if (null != contactIds && contactIds.length != 0) {
			for (int i = 0; i < contactIds.length; i++) {
				Uri rawContactUri = null;
				// Only the first raw contact found for a contact id receives the photo.
				Cursor c = contentResolver.query(
						ContactsContract.RawContacts.CONTENT_URI,
						new String[] { ContactsContract.Data._ID },
						ContactsContract.RawContacts.CONTACT_ID + " = "
								+ contactIds[i], null, null);
				// A freshly queried cursor is after-last only when it has no rows, so this test is
				// true exactly when a raw contact exists.
				if (!c.isAfterLast()) {
					c.moveToFirst();
					rawContactUri = ContactsContract.RawContacts.CONTENT_URI
							.buildUpon().appendPath("" + c.getLong(0)).build();
				}
				c.close();

				// -1 means no Photo row exists yet for this raw contact, so an insert follows.
				int photoRow = -1;
				String where = ContactsContract.Data.RAW_CONTACT_ID + " = "
						+ ContentUris.parseId(rawContactUri) + " AND "
						+ ContactsContract.Data.MIMETYPE + " ='"
						+ ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE + "'";
				// 查询图片写入到通讯录中。
				Cursor cursor = null;
				try {
					cursor = contentResolver.query(
							ContactsContract.Data.CONTENT_URI, null, where,
							null, null);
					int idIdx = cursor.getColumnIndexOrThrow(ContactsContract.Data._ID);
					if (cursor.moveToFirst()) {
						photoRow = cursor.getInt(idIdx);
					}

					// DATA15 is the blob column the Photo MIME type uses. IS_SUPER_PRIMARY 1 makes
					// this photo the default for the aggregated contact.
					ContentValues values = new ContentValues();
					values.put(
							ContactsContract.Data.RAW_CONTACT_ID,
							ContentUris.parseId(rawContactUri));
					values.put(ContactsContract.Data.DATA15, photoBytes);
					values.put(ContactsContract.Data.IS_SUPER_PRIMARY, 1);
					values.put(
							ContactsContract.Data.MIMETYPE,
							ContactsContract.CommonDataKinds.Photo.CONTENT_ITEM_TYPE);
					if (photoRow >= 0) {
						contentResolver.update(
								ContactsContract.Data.CONTENT_URI, values,
								ContactsContract.Data._ID + " = "
										+ photoRow, null);
					} else {
						contentResolver.insert(
								ContactsContract.Data.CONTENT_URI, values);
					}
				} catch (SQLiteException sQLiteException) {
					// Breaking out of the loop stops the remaining contact ids as well, not just
					// the current one.
					break;
				} catch (Exception exception) {
					// 其它异常直接结束
					break;
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
		}
	}
	
	/**
	 * 
	 * 功能描述: 将bundle转换为Friend。
	 * 
	 * @param bundle
	 * @return 转换后的联系人。
	 */
	public static Friend bundleToFriend(Bundle bundle) {
		// A null bundle gives null. Missing int keys default to 0, except is_business_style, which
		// defaults to -1. Keys mirror friendToBundle; photo bytes are not carried.
		if (null == bundle) {
			return null;
		}

		Friend friend = new Friend();
		friend.setAge(bundle.getInt("age", 0));// 设置年龄
		friend.setAppId(bundle.getString("app_id"));// 所属应用appid
		friend.setContactAdded(bundle.getInt("contact_sync",
				0));// 是否添加到系统通讯录
		friend.setContentCode(bundle
				.getString("content_code"));
		friend.setIsDeleted(bundle.getInt("delete_flag",
				0));// 是否删除
		friend.setFirstLetter(bundle.getString("first_letter"));
		friend.setPhotoAddress(bundle.getString("friend_photo_address"));
		friend.setGender(bundle.getInt("gender", 0));// 性别
		friend.setIsAttention(bundle.getInt("is_attention"));
		friend.setBusinessStyle(bundle.getInt(
				"is_business_style", -1));// 用户信息
		friend.setIsNetFriend(bundle.getInt(
				"is_net_friend", 0));// 是否圈好友 0表示非圈好友
		friend.setName(bundle.getString("name"));// 名称
		friend.setNickName(bundle.getString("nickname"));// 昵称
		friend.setPhoneNumber(bundle
				.getString("phone_number"));// 手机号码
		friend.setmPhoneShowURL(bundle
				.getString("phone_show_url"));// 账户show站地址
		friend.setRemark(bundle.getString("remark"));// 留言
		friend.setSignature(bundle.getString("signature"));// 用户个性签名
		friend.setUserId(bundle.getString("user_id"));// 用户唯一标识ID

		return friend;
	}
	
	/**
	 * 
	 * 功能描述: Friend转化为Bundle。
	 * 
	 * @param friend ，待转换的Friend。
	 * @return 转换后的Bundle。
	 */
	public static Bundle friendToBundle(Friend friend) {
		// The friend must not be null. Photo bytes are not carried, so a round trip through
		// bundleToFriend loses them.
		Bundle bundle = new Bundle();
		bundle.putInt("age", friend.getAge());
		bundle.putString("app_id", friend.getAppId());
		bundle.putInt("contact_sync", friend.getContactAdded());
		bundle.putString("content_code", friend.getContentCode());
		bundle.putInt("delete_flag", friend.getIsDeleted());
		bundle.putString("first_letter", friend.getFirstLetter());
		bundle.putString("friend_photo_address", friend.getPhotoAddress());
		bundle.putInt("gender", friend.getGender());
		bundle.putInt("is_attention", friend.getIsAttention());
		bundle.putInt("is_business_style", friend.isBusinessStyle());
		bundle.putInt("is_net_friend", friend.getIsNetFriend());
		bundle.putString("name", friend.getName());
		bundle.putString("nickname", friend.getNickName());
		bundle.putString("phone_number", friend.getPhoneNumber());
		bundle.putString("phone_show_url", friend.getPhoneShowURL());
		bundle.putString("remark", friend.getRemark());
		bundle.putString("signature", friend.getSignature());
		bundle.putString("user_id", friend.getUserId());
		return bundle;
	}

	/**
	 * 
	 * 功能描述:根据联系人电话判断该联系人是否是系统通讯录联系人。
	 * 
	 * @param phoneNum
	 *            ,联系人电话。
	 * @return 是系统通讯录联系人返回true，否则返回false。
	 * 
	 */
	public static boolean isSystemContact(String phoneNum) {
		boolean result = false;
		// An empty or null number returns false without querying the contacts provider.
		if(!TextUtils.isEmpty(phoneNum)) {
			int[] ids = ContactsAndFriendHelper.getContactIdsByPhoneNum(phoneNum);
			if (ids != null && ids.length > 0) {
				result = true;
			}
		}
		return result;
	}
}
