package com.dalmeto.system.device.contacts;

import android.content.Context;

import com.dalmeto.friend.GlobalFriend;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.logic.FriendLogic;
import com.dalmeto.storage.db.FriendProviderOperation;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.system.context.ServerUrl;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.protocol.AbstractCallback;
import com.dalmeto.util.protocol.HttpURLConnectionWraper;
import com.dalmeto.util.protocol.failure.Failure;
import com.dalmeto.util.protocol.http.helper.HttpHelper;
import com.dalmeto.util.protocol.http.util.HttpRequestUtil;
import com.dalmeto.util.protocol.parser.Parser;
import com.dalmeto.util.protocol.wraper.ParamWraper;
import com.dalmeto.util.protocol.wraper.RequestWrapper;
import com.dalmeto.util.threadpool.ThreadPoolManager;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 上传通讯录联系人到同步服务器
 *
 * The contacts of the friends table that are neither app friends nor yet uploaded
 * (is_net_friend=0, contact_sync=0) go to ServerUrl.SYNC_CONTACTS in pages of
 * GlobalFriend.QUERY_SYNC_CONTACT_COUNT:
 * POST, Content-Type application/octet-stream, body
 * {"userID":"<login uid>","contacts":[{"name":"<name>","phoneNumber":"<number>"},…]};
 * reply {"resultCode":"000000"} accepts the page, which is then marked contact_sync=1.
 */
public final class SyncManager {

	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(SyncManager.class);

	private SyncManager() {
	}

	/**
	 * Uploads synchronously, so it must run off the main thread. Returns true when every contact
	 * not yet uploaded was accepted (also when there is none); after an upload the friend list is
	 * refreshed, since the server now knows which contacts use the app. Returns false when the
	 * upload failed; the caller then refreshes the friend list itself.
	 */
	public static synchronized boolean sendContacts() {
		Context ctx = AppContext.getInstance().getApplication();
		if ("".equals(AppContext.getInstance().getLoginUserId())) {
			LOGGER.d("sendContacts no login user");
			return false;
		}
		try {
			// All pages are read before any row is marked, because marking changes the paging.
			List<ArrayList<Friend>> pages = new ArrayList<ArrayList<Friend>>();
			for (int page = 1;; page++) {
				ArrayList<Friend> contacts = FriendLogic.getFetchAddContacts(ctx, page);
				if (contacts == null) {
					break;
				}
				pages.add(contacts);
			}
			FriendProviderOperation fpo = new FriendProviderOperation(ctx);
			for (ArrayList<Friend> contacts : pages) {
				if (!uploadContacts(contacts)) {
					return false;
				}
				for (Friend friend : contacts) {
					friend.setContactAdded(1);
				}
				fpo.update(contacts, new String[] { "contact_sync" });
			}
			LOGGER.i("sendContacts pages==" + pages.size());
			if (pages.size() > 0) {
				FriendLogic.reqRefreshFriend(null);
			}
			return true;
		} catch (Exception e) {
			LOGGER.e("sendContacts Exception", e);
			return false;
		}
	}

	/**
	 * Called when the network is back: uploads on the pool only if a change of the address book
	 * could not be uploaded while offline (ContactsSyncService).
	 */
	public static void sendContactsDependNet() {
		if (AppConfig.getInstance().getNeedSyncContactToServer()) {
			ThreadPoolManager.getInstance().execute(new Runnable() {
				@Override
				public void run() {
					if (sendContacts()) {
						AppConfig.getInstance().setNeedSyncContactToServer(false);
					}
				}
			});
		}
	}

	private static boolean uploadContacts(final ArrayList<Friend> contacts) {
		final boolean[] result = new boolean[] { false };
		RequestWrapper<Boolean> rw = new RequestWrapper<Boolean>();
		rw.mUrl = ServerUrl.SYNC_CONTACTS;
		rw.mMethod = "POST";
		rw.mClazz = HttpHelper.class;
		rw.mConnectionWraper = new HttpURLConnectionWraper() {
			@Override
			public void wrapConnection(HttpURLConnection conn) {
				conn.setRequestProperty("Content-Type", "application/octet-stream");
			}
		};
		rw.mParamWraper = new ParamWraper() {
			@Override
			public void writeParam(OutputStream out) {
				try {
					JSONArray array = new JSONArray();
					for (Friend friend : contacts) {
						JSONObject contact = new JSONObject();
						contact.put("name", friend.getName());
						contact.put("phoneNumber", friend.getPhoneNumber());
						array.put(contact);
					}
					JSONObject data = new JSONObject();
					data.put("userID", AppContext.getInstance().getLoginUserId());
					data.put("contacts", array);
					out.write(data.toString().getBytes("UTF-8"));
				} catch (JSONException e) {
					LOGGER.e("uploadContacts JSONException", e);
				} catch (IOException e) {
					LOGGER.e("uploadContacts IOException", e);
				}
			}
		};
		rw.mParser = new Parser<Boolean>() {
			@Override
			public Boolean parse(String body) {
				LOGGER.i("uploadContacts result==" + body);
				try {
					return GlobalFriend.OPERATION_CODE.equals(new JSONObject(body).getString("resultCode"));
				} catch (JSONException e) {
					return false;
				}
			}
		};
		rw.mCallback = new AbstractCallback<Boolean>() {
			@Override
			public void execute(Boolean ok) {
				result[0] = ok != null && ok;
			}

			@Override
			public void executeFailure(Failure failure) {
				LOGGER.d("uploadContacts failure==" + failure.mFailureCode);
				super.executeFailure(failure);
			}
		};
		// Synchronous: the callback has run when this returns.
		HttpRequestUtil.getInstance().sendRequest(rw, true);
		return result[0];
	}
}
