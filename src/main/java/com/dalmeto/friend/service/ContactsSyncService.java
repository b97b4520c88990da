package com.dalmeto.friend.service;

import android.app.Service;
import android.content.Intent;
import android.database.ContentObserver;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.provider.ContactsContract;

import com.dalmeto.logic.SyncContactAndFriendLogic;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.system.device.contacts.SyncManager;
import com.dalmeto.util.NetworkUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.threadpool.ThreadPoolManager;

/**
 * 联系人同步到服务器服务
 */
public class ContactsSyncService extends Service {
	/**
	 * Intent action string for this service.
	 */
	public static final String ACTION = "com.dalmeto.friend.service.contactssyncservice";
	
	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(ContactsSyncService.class);
	
	private LocalBinder mLocalBinder = new LocalBinder();
	
	private ContentObserver mContentObserver = null;
	
	/** 具体同步联系人逻辑类 */
	private SyncContactAndFriendLogic mUtil = null;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		// 创建通讯录观察者
		mContentObserver = new ContentObserver(new Handler()) {
			// new Handler() in onCreate binds to the main looper, so onChange runs on the main
			// thread; the sync itself is handed to the thread pool.
			@Override
			public void onChange(boolean selfChange) {
				super.onChange(selfChange);
				// 系统通讯录发生变化，开始同步
				syncSysContcts();
			}
		};
	}
	
	/**
	 * The observer is registered at bind time, with notifyForDescendants false, so only
	 * notifications for the phone-data URI itself start a sync. onDestroy unregisters it.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		// 注册通讯录观察者
		getContentResolver().registerContentObserver(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, false, mContentObserver);
		return mLocalBinder;
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// 注销通讯录观察者
		getContentResolver().unregisterContentObserver(mContentObserver);
		mContentObserver = null;
	}
	
	/** 设置同步联系人业务实现类 */
	public void setUtil(SyncContactAndFriendLogic util) {
		mUtil = util;
		// The address book already on the phone is synced once, as a change would be.
		syncSysContcts();
	}
	
	/** 同步系统通讯录 */
	private void syncSysContcts() {
		
		// Changes that arrive before setUtil has been called are dropped; no sync is queued for
		// them.
		if (mUtil != null) {
			ThreadPoolManager.getInstance().execute(run);
		}
	}
	
	/**
	 * The same instance is submitted on every contacts change.
	 */
	private Runnable run = new Runnable() {
		@Override
		public void run() {
			LOGGER.i("ContactsSyncService run");
			// 初始化DDShow好友
			mUtil.initAppContacts();
			// 同步联系人
			if (NetworkUtil.isnetWorkAvilable(AppContext.getInstance().getApplication())) {
				SyncManager.sendContacts();
				// Cleared only after sendContacts returns without throwing.
				AppConfig.getInstance().setNeedSyncContactToServer(false);
			} else {
				// 网络不可用，记录标识，等待网络恢复再发送
				AppConfig.getInstance().setNeedSyncContactToServer(true);
			}
		};
	};
	
	/**
	 * Gives in-process clients the service instance so they can call setUtil.
	 */
	public class LocalBinder extends Binder {
		public ContactsSyncService getService() {
			return ContactsSyncService.this;
		}
    }
}
