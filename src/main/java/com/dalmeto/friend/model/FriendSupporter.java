/*
 * Shows the friend list in a fragment, with a letter index for jumping, a manual refresh, and a
 * background download queue that runs only on Wi-Fi and fetches each friend's business or cartoon
 * display resources. FriendListLoader fetches friends off the main thread. onLoadFinished then
 * builds an ExpandAdapter over that same list object and starts mLoadRunnable, which appends a
 * larger fetch through message 111. The first delivery after the loader is created also scans for
 * friends whose resources are missing. Download results arriving on bHandler or cHandler call
 * toAutoDownload again, so the queue is worked one item at a time. A broadcast carrying a uid
 * reloads just that friend's row from the provider.
 */
package com.dalmeto.friend.model;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.friend.util.BitmapBusinessManager;
import com.dalmeto.friend.util.BitmapCartoonManager;
import com.dalmeto.logic.DownloadLogic;
import com.dalmeto.logic.FriendLogic;
import com.dalmeto.logic.SyncContactAndFriendLogic;
import com.dalmeto.logic.mgr.download.DownloadManager;
import com.dalmeto.storage.db.FriendProviderOperation;
import com.dalmeto.system.context.ActionFactory;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.ui.friend.FriendDetailActivity;
import com.dalmeto.ui.widget.LetterSortView;
import com.dalmeto.util.BusinessResUtil;
import com.dalmeto.util.CartoonResUtil;
import com.dalmeto.util.NetworkUtil;
import com.dalmeto.util.StringUtils;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.threadpool.ThreadPoolManager;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * Holds no instance state. Its only field is the static isLockClick, which the nested fragment and
 * adapter share.
 */
public class FriendSupporter {

    /**
     * Static, so one flag covers every adapter and fragment in the process. An avatar tap in
     * ExpandAdapter sets it to true, and FriendFragment.onPause sets it back to false. A second
     * tap therefore opens nothing until the fragment has paused.
     */
    protected static boolean isLockClick = false;


    /**
     * Acts as its own loader callback, click listener, item-click listener and letter-index
     * listener. The two scroll callbacks at the end have empty bodies.
     */
    public static class FriendFragment extends Fragment implements
            LoaderManager.LoaderCallbacks<List<Friend>>, View.OnClickListener,
            AdapterView.OnItemClickListener, LetterSortView.OnTouchLetterChangedListener,
            AbsListView.OnScrollListener {

        final static DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(FriendFragment.class);

        /**
         * onLoadFinished switches between this no-data layout and mHaveDataRelativeLayout,
         * depending on whether the loaded list is empty.
         */
        private RelativeLayout mNoDataRelativeLayout = null;
        private RelativeLayout mHaveDataRelativeLayout = null;
        private RelativeLayout mFindRelativeLayout = null;
        private RelativeLayout mInviteRelativeLayout = null;
        private RelativeLayout mFreshRelativeLayout = null;

        private ListView mListView;
        private TextView mOverLay;
        private LetterSortView mLetterSortView;
        /**
         * Stays null until a non-empty list is loaded. onLoadFinished replaces it with a new
         * adapter on every non-empty delivery.
         */
        ExpandAdapter mAdapter;
        private TextView mNoDataText;

        private static final String TAG = "FriendLogic";
        private ProgressDialog mProgressDialog;

        /**
         * This is the same list object that the current adapter wraps. onLoadFinished sets it, and
         * message 111 appends to it.
         */
        List<Friend> mFriendList;
        private FriendListLoader mFriendListLoader;
        /**
         * Checked before mLoadRunnable is queued in onLoadFinished. It starts as true, and
         * onRefreshBack sets it to true again.
         */
        private boolean mCanLoadMore = true;

        private OverLayThread mOverLayThread;
        /**
         * Static, so the listener set by setOnItemClickListener applies to every FriendFragment.
         * onClick calls it when the invite layout is tapped.
         */
        private static OnItemClick mOnItemClick;

        Dialog mDialog = null;
        /**
         * Static and only ever set to true in the shown code. The auto-update prompt is therefore
         * built at most once per process, even across new fragment instances.
         */
        private static boolean isCustomDialogShow = false;

        /**
         * Holds the content code of the item that toAutoDownload most recently took off the queue.
         */
        public static String nowDownload = "";
        /**
         * The download queue. getNeedDownloadList builds it on a pool thread, and toAutoDownload
         * takes items from index 0. Message 10 on either download handler clears it and sets it to
         * null, which stops further downloads.
         */
        List<Friend> needDownloadList;
        /**
         * onCreateLoader sets this, and onLoadFinished clears it. The download scan therefore runs
         * once per loader creation, not on the forceLoad reloads that follow a refresh.
         */
        boolean isCreateLoader = false;

        /**
         * Receives the results of business downloads. Both the failure code and the finish code
         * call toAutoDownload, so one failed item does not stall the rest of the queue. Because no
         * looper is passed, the handler binds to the thread that builds the fragment.
         */
        private Handler bHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 20019:
                        LOGGER.w("Business DOWNLOAD_FAIL");
                        toAutoDownload();
                        break;

                    case 20021:
                        LOGGER.i("Business DOWNLOAD_FINISH");
                        toAutoDownload();
                        break;

                    case 10:
                        needDownloadList.clear();
                        needDownloadList = null;
                        break;
                }
            }
        };

        /**
         * Receives the results of cartoon downloads. Unzip finish, unzip failure and download
         * failure all move the queue on. Message 10 drops the remaining queue.
         */
        private Handler cHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 80001:
                        LOGGER.i("Cartoon UNZIP_FINISH");
                        toAutoDownload();
                        break;

                    case 80000:
                        LOGGER.w("Cartoon UNZIP_FAIL");
                        toAutoDownload();
                        break;

                    case 20019:
                        LOGGER.w("Cartoon DOWNLOAD_FAIL");
                        toAutoDownload();
                        break;

                    case 10:
                        LOGGER.w("NET_IS_CLOSE");
                        needDownloadList.clear();
                        needDownloadList = null;
                        break;

                }
            }
        };

        /**
         * Serves as the reply channel for FriendLogic.reqRefreshFriend, and also carries the
         * internal messages 111 (append a page) and 113 (start a refresh). onTouchingLetterChanged
         * also posts the overlay-hiding runnable here.
         */
        Handler mRefreshHanlder = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what) {
                    // Codes 100, 99 and 101 all go through onRefreshBack, so the loader reloads
                    // whatever the outcome. Only the toast text differs.
                    case 100:
                        onRefreshBack(R.string.friendlist_refresh_success);
                        break;
                    case 99:
                        onRefreshBack(R.string.friendlist_refresh_nodata);
                        break;
                    case 101:
                        onRefreshBack(R.string.friendlist_refresh_error);
                        break;
                    // Unlike 101, this code shows the error toast and closes the progress dialog
                    // without reloading the loader.
                    case 98:
                        AppContext
                                .getInstance()
                                .showToast(
                                        AppContext.getInstance()
                                                .getApplication()
                                                .getString(
                                                        R.string.friendlist_refresh_error));
                        cancelProgressDialog();
                        break;
                    // The cast relies on mLoadRunnable being the only code shown that sends 111,
                    // with a List<Friend> as the message object.
                    case 111:
                        mFriendList.addAll((List<Friend>) msg.obj);
                        mAdapter.notifyDataSetChanged();
                        break;
                    // refreshData posts this message instead of calling sendRefreshData directly.
                    // The request therefore starts only after the current click handling has
                    // returned and the progress dialog has been shown.
                    case 113:
                        sendRefreshData();
                        break;

                }
            }
        };
        /**
         * Runs on a thread-pool worker. It fetches with arguments 1 and 100 and posts the result
         * with 111, so that the shown list grows and notifyDataSetChanged runs on the handler's
         * thread, as the list view requires. A null or empty fetch changes nothing.
         */
        private Runnable mLoadRunnable = new Runnable() {
            @Override
            public void run() {
                List<Friend> addList = FriendLogic.getFetchTotalFriend(
                        AppContext.getInstance().getApplication(), 1, 100);

                if (mFriendList != null && addList != null && addList.size() > 0) {
                    Message message = mRefreshHanlder.obtainMessage();
                    message.obj = addList;
                    message.what = 111;
                    mRefreshHanlder.sendMessage(message);
                }
            }
        };

        /**
         * Starting FriendDetailActivity pauses this fragment. Clearing the shared lock here makes
         * avatar taps work again when the user comes back.
         */
        @Override
        public void onPause() {
            super.onPause();
            isLockClick = false;
        }

        /**
         * Registered on the activity in onCreate and unregistered in onDestroy. An empty uid is
         * ignored. A missing extra gives null, which passes the check, so receiveRefresh only
         * redraws.
         */
        private BroadcastReceiver mRefreshBroadReceiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                String uid = intent.getStringExtra("uid");
                if (!"".equals(uid)) {
                    LOGGER.i("class==FriendLogicuserid==" + AppContext.getInstance().getLoginUserId()
                            + "FriendFragment== uid==" + uid);
                    receiveRefresh(uid);
                }
            }

        };

        /**
         * With a null uid, this only redraws the list. Otherwise it scans for the first friend
         * whose user id equals uid, queries the provider by user_id, and replaces that element in
         * place. For example, with the list [A, B, C] and the uid of B, index 1 is replaced and
         * the list is redrawn. An empty query result ends the method without any change.
         */
        final void receiveRefresh(String uid) {
            if (uid == null) {
                if (mAdapter != null) {
                    mAdapter.notifyDataSetChanged();
                }
            } else if (mFriendList != null) {
                final int len = mFriendList.size();

                for (int i = 0; i < len; i++) {
                    Friend friend = mFriendList.get(i);
                    if (uid.equals(friend.getUserId())) {
                        FriendProviderOperation operation = new FriendProviderOperation(
                                getActivity());
                        ArrayList<Friend> tempList = operation.query(new String[]{"user_id"},
                                new String[]{uid}, 1);
                        if (tempList == null || tempList.size() <= 0) {
                            return;
                        }
                        Friend tempFriend = tempList.get(0);
                        // If the query returns a null first element, the scan carries on to later
                        // rows with the same user id.
                        if (tempFriend != null) {
                            mFriendList.set(i, tempFriend);
                            mAdapter.notifyDataSetChanged();
                            LOGGER.i("class==FriendLogicuserid=="
                                    + AppContext.getInstance()
                                    .getLoginUserId() + "receiveRefresh== refresh end");
                            return;
                        }

                    }
                }
            }
        }

        @Override
        public void onAttach(Activity activity) {

            super.onAttach(activity);
        }

        /**
         * Registering the receiver here pairs it with the unregister call in onDestroy, so it
         * stays active for the fragment's whole life, including while it is stopped.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction("com.dalmeto.friend.refresh");
            getActivity().registerReceiver(mRefreshBroadReceiver, intentFilter);
        }

        /**
         * Looks up the views and wires up their listeners. The width of the letter index is 30
         * multiplied by the business scale width. A scale of 1.5 gives 45 pixels.
         */
        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {

            View view = inflater.inflate(R.layout.bm_friendtab_friend,
                    container, false);

            mNoDataRelativeLayout = (RelativeLayout) view
                    .findViewById(R.id.bm_friend_nodata_relative);
            mHaveDataRelativeLayout = (RelativeLayout) view
                    .findViewById(R.id.bm_friend_relative);
            mFindRelativeLayout = (RelativeLayout) view
                    .findViewById(R.id.bm_friend_nodata_findrel);
            mInviteRelativeLayout = (RelativeLayout) view
                    .findViewById(R.id.bm_friend_nodata_inviterel);

            mFindRelativeLayout.setOnClickListener(this);
            mInviteRelativeLayout.setOnClickListener(this);

            mListView = (ListView) view.findViewById(R.id.bm_friend_listview);
            mListView.setOnItemClickListener(this);

            mFreshRelativeLayout = (RelativeLayout) view
                    .findViewById(R.id.bm_friendtab_refresh);
            mFreshRelativeLayout.setOnClickListener(this);

            mLetterSortView = (LetterSortView) view
                    .findViewById(R.id.bm_friend_sort);
            mLetterSortView.setOnTouchLetterChangedListener(this);
            mNoDataText = (TextView) view.findViewById(R.id.bm_friend_text);
            AppContext ac = AppContext.getInstance();
            float scareWidth = ac.getBusinessScaleWidth();
            mLetterSortView.getLayoutParams().width = (int) (30 * scareWidth);
            return view;
        }

        /**
         * The overlay must exist before any letter is touched. initLoader with id 0 reuses a
         * loader that already exists, so onCreateLoader, and with it isCreateLoader, runs only
         * when there is no loader yet.
         */
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            initOverLay();

            getLoaderManager().initLoader(0, null, this);
        }

        @Override
        public void onStart() {
            super.onStart();
        }

        @Override
        public void onResume() {
            super.onResume();
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            if (mRefreshBroadReceiver != null) {
                getActivity().unregisterReceiver(mRefreshBroadReceiver);
            }
            // Removes the overlay window that initOverLay added straight to the window manager. It
            // is not part of the fragment's view tree, so it would not go away with the view.
            WindowManager windowManager = (WindowManager) getActivity()
                    .getSystemService(Context.WINDOW_SERVICE);
            if (mOverLay != null) {
                windowManager.removeView(mOverLay);
            }
        }

        /**
         * Marks that a new loader exists, so the next onLoadFinished runs the download scan.
         */
        @Override
        public Loader<List<Friend>> onCreateLoader(int id, Bundle args) {
            isCreateLoader = true;
            mFriendListLoader = new FriendListLoader(getActivity());
            return mFriendListLoader;
        }

        /**
         * Runs on every delivery, including reloads after a refresh. A null or empty list shows
         * the no-data views. Otherwise it shows the list, may prompt about automatic photo
         * updates, starts the extra fetch, and on the first delivery starts the download scan.
         */
        @Override
        public void onLoadFinished(Loader<List<Friend>> loader,
                                   List<Friend> friendList) {
            cancelProgressDialog();
            mFriendList = friendList;

            if (mFriendList == null || mFriendList.size() == 0) {
                mNoDataRelativeLayout.setVisibility(View.VISIBLE);
                mHaveDataRelativeLayout.setVisibility(View.GONE);
                mLetterSortView.setVisibility(View.GONE);
                mListView.setVisibility(View.GONE);
                mNoDataText.setVisibility(View.VISIBLE);
            } else {
                mNoDataRelativeLayout.setVisibility(View.GONE);
                mHaveDataRelativeLayout.setVisibility(View.VISIBLE);
                mLetterSortView.setVisibility(View.VISIBLE);
                mListView.setVisibility(View.VISIBLE);
                mNoDataText.setVisibility(View.GONE);
                // The prompt appears only while the setting is -1. OK stores 0 and starts a photo
                // sync, and Cancel stores 1. After either answer the prompt is not shown again.
                if (-1 == AppConfig.getInstance().getEnablePhotoAutoUpdate()) {
                    if (!isCustomDialogShow) {
                        isCustomDialogShow = true;
                        mDialog = new Dialog(getActivity(),
                                android.R.style.Theme_Panel);
                        mDialog.show();
                        mDialog.setCancelable(false);
                        mDialog.setCanceledOnTouchOutside(false);

                        Window window = mDialog.getWindow();
                        window.setContentView(R.layout.businessdialog);

                        Button ivOk = (Button) window
                                .findViewById(R.id.mydialog_ok);
                        Button ivCancel = (Button) window
                                .findViewById(R.id.mydialog_cancel);
                        TextView tv = (TextView) window
                                .findViewById(R.id.mydialog_message);
                        tv.setText(getString(R.string.autoupdate_summary));

                        ivOk.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mDialog.dismiss();
                                // Storing 0 also makes onRefreshBack run syncAllContactPhoto after
                                // every later refresh.
                                AppConfig.getInstance().setEnablePhotoAutoUpdate(
                                        0);
                                SyncContactAndFriendLogic.syncAllContactPhoto();
                            }
                        });

                        ivCancel.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                mDialog.dismiss();
                                AppConfig.getInstance().setEnablePhotoAutoUpdate(
                                        1);
                            }
                        });
                    }
                }

                // The adapter holds the same list object as mFriendList, so items that message 111
                // appends from mLoadRunnable show up with its notifyDataSetChanged.
                mAdapter = new ExpandAdapter(getActivity(), mFriendList);
                mListView.setAdapter(mAdapter);
                mAdapter.notifyDataSetChanged();
                // Snapshot taken before message 111 appends mLoadRunnable's page to mFriendList, so
                // the download scan works only on the list the loader delivered.
                final List<Friend> tempList = new ArrayList<Friend>();
                tempList.addAll(mFriendList);
                if (mCanLoadMore)
                    ThreadPoolManager.getInstance().execute(mLoadRunnable);
                // Clearing both handlers first throws away pending results from an earlier queue,
                // so they cannot move the new one on. The snapshot is passed so the worker does
                // not iterate mFriendList while message 111 appends to it on the handler thread.
                if (isCreateLoader) {
                    isCreateLoader = false;
                    bHandler.removeCallbacksAndMessages(null);
                    cHandler.removeCallbacksAndMessages(null);
                    ThreadPoolManager.getInstance().execute(new Runnable() {
                        @Override
                        public void run() {
                            getNeedDownloadList(tempList);
                        }
                    });
                }
            }
        }

        /**
         * Runs on a pool thread. With Wi-Fi active, it collects every friend that isNeedDownload
         * accepts, then starts the first download from this thread. For example, take a business
         * friend with a URL but no local file, a cartoon friend with no cartoon ids, and a cartoon
         * friend that already has ids: the queue holds the first two.
         */
        final void getNeedDownloadList(List<Friend> friends) {
            if (NetworkUtil.isWiFiActive(AppContext.getInstance()
                    .getApplication())) {
                needDownloadList = new ArrayList<Friend>();
                for (Friend f : friends) {
                    if (isNeedDownload(f)) {
                        needDownloadList.add(f);
                    }
                }
            } else {
                return;// 非WiFi，不自动下载
            }
            toAutoDownload();
        }

        /**
         * A null friend returns false. With style 1, a download is needed when the phone-show URL
         * is not blank and BusinessResUtil finds no local file for it. With any other style, a
         * download is needed when checkCartoonId returns null or an empty list for the content
         * code.
         */
        private boolean isNeedDownload(Friend f) {
            boolean needDownLoad = false;
            if (f != null) {
                if (1 == f.isBusinessStyle()) {
                    String PhoneShowURL = f.getPhoneShowURL();
                    if (PhoneShowURL != null && !"".equals(PhoneShowURL.trim()) && !BusinessResUtil.isExistTeleShow(PhoneShowURL)) {
                        needDownLoad = true;
                    }
                }else {
                    List<String> tempLst = CartoonResUtil.checkCartoonId(f.getContentCode());
                    if (tempLst == null || tempLst.size() == 0) {
                        needDownLoad = true;
                    }
                }
            }

            return needDownLoad;
        }

        /**
         * Takes the head of the queue and either starts one asynchronous download or calls itself
         * at once to skip that item. A finished or failed download sends a message to bHandler or
         * cHandler, which calls this again. Consecutive skips recurse, one frame per skipped item.
         * If the queue is empty or Wi-Fi is off, it simply returns.
         */
        public void toAutoDownload() {
            LOGGER.i("[toAutoDownload] curThread = " + Thread.currentThread()
                    + "needDownloadList.size = "
                    + (needDownloadList == null ? 0 : needDownloadList.size()));
            if (needDownloadList == null || needDownloadList.size() == 0
                    || !NetworkUtil.isWiFiActive(AppContext.getInstance()
                    .getApplication())) {
                return;// 非WiFi，取消自动下载
            }
            Friend f = needDownloadList.get(0);
            needDownloadList.remove(0);
            nowDownload = f.getContentCode();
            LOGGER.d("[toAutoDownload]");
            LOGGER.i("CurName = " + f.getName());
            LOGGER.i("ContentCode = " + f.getContentCode());
            LOGGER.i("PhoneShowURL = " + f.getPhoneShowURL());
            // isNeedDownload is checked again here because the resource may have arrived, or
            // started downloading, since the scan.
            if (1 == f.isBusinessStyle()) {
                LOGGER.i("商务");
                String url = f.getPhoneShowURL();
                // A URL that contains "/" is downloaded as a single image, checked against task
                // type 70001. Any other URL is treated as a package, checked against 70003. Both
                // report to bHandler.
                if (url.contains("/")) {
                    if (!DownloadManager.getInstance().isTaskDownloading(
                            f.getContentCode(),
                            70001)
                            && isNeedDownload(f)) {
                        DownloadLogic.downloadDIYImage(bHandler, url,
                                30001);
                    } else {
                        toAutoDownload();
                    }
                } else {
                    if (!DownloadManager.getInstance().isTaskDownloading(
                            f.getContentCode(), 70003)
                            && isNeedDownload(f)) {
                        DownloadLogic
                                .downloadBusinessImagePackage(bHandler, url,
                                        30001);
                    } else {
                        toAutoDownload();
                    }
                }
            } else {
                LOGGER.i("卡通");
                // A cartoon download needs a non-empty content code. It reports to cHandler, whose
                // unzip results move the queue on.
                if (!DownloadManager.getInstance().isTaskDownloading(
                        f.getContentCode(),
                        70004)
                        && isNeedDownload(f)) {
                    String petId = f.getContentCode();
                    if (petId != null && !"".equals(petId)) {
                        DownloadLogic.downloadCartoonInteraction(cHandler, petId,
                                30000);
                    } else {
                        toAutoDownload();
                    }
                } else {
                    toAutoDownload();
                }
            }
        }

        @Override
        public void onLoaderReset(Loader<List<Friend>> loader) {
        }

        /**
         * The position indexes mFriendList directly. Only friends with getIsNetFriend equal to 1
         * open a screen. Style 0 uses action (64, 0) and every other style uses (64, 1). Both
         * carry the friend as a bundle.
         */
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position,
                                long id) {
            if (mFriendList != null) {
                Friend contact = mFriendList.get(position);
                if (1 == contact.getIsNetFriend()) {
                    int style = contact.isBusinessStyle();
                    if (style == 0) {
                        Intent newintent = new Intent(ActionFactory.getAction(
                                64,
                                0));
                        Bundle bundle = SyncContactAndFriendLogic
                                .friendToBundle(contact);
                        newintent.putExtras(bundle);
                        startActivity(newintent);
                    }
                    else {
                        Intent newintent = new Intent(ActionFactory.getAction(
                                64,
                                1));
                        Bundle bundle = SyncContactAndFriendLogic
                                .friendToBundle(contact);
                        newintent.putExtras(bundle);
                        startActivity(newintent);
                    }

                }
            }
        }

        /**
         * A null argument is ignored and the previous listener is kept. The field is static, so
         * this affects every FriendFragment.
         */
        public static void setOnItemClickListener(OnItemClick onItemClick) {
            if (onItemClick != null) {
                mOnItemClick = onItemClick;
            }
        }

        /**
         * Adds the overlay as its own application window, flagged not focusable and not touchable,
         * so touches pass through to the list beneath. It stays invisible until a letter is
         * touched.
         */
        private void initOverLay() {
            mOverLay = (TextView) LayoutInflater.from(getActivity()).inflate(
                    R.layout.bm_fristletter_overlay, null);
            mOverLay.setVisibility(View.INVISIBLE);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.TYPE_APPLICATION,
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                            | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE,
                    PixelFormat.TRANSLUCENT);
            WindowManager windowManager = (WindowManager) getActivity()
                    .getSystemService(Context.WINDOW_SERVICE);
            windowManager.addView(mOverLay, lp);
            // Despite the name, this is a Runnable that gets posted to mRefreshHanlder, not a
            // thread that is started.
            mOverLayThread = new OverLayThread();
        }

        /**
         * Hides the letter overlay. onTouchingLetterChanged posts it with a delay of 1000 ms.
         */
        private class OverLayThread implements Runnable {

            @Override
            public void run() {
                mOverLay.setVisibility(View.GONE);
            }

        }

        /**
         * Refresh and find both run refreshData and differ only in the progress message. Invite is
         * handed to the static OnItemClick, if one is set.
         */
        @Override
        public void onClick(View view) {
            if (mFreshRelativeLayout == view) {
                refreshData(R.string.isloading);
            } else if (mFindRelativeLayout == view) {
                refreshData(R.string.bm_friend_nodatafinding);
            } else if (mInviteRelativeLayout == view) {
                if (mOnItemClick != null) {
                    mOnItemClick.onClick();
                }
            }
        }

        /**
         * Without a network it only shows a toast. Otherwise it shows the progress dialog and
         * posts 113, which leads to sendRefreshData on the handler thread.
         */
        public void refreshData(int resId) {
            boolean netWorkAvilable = NetworkUtil.isnetWorkAvilable(AppContext
                    .getInstance().getApplication());
            if (!netWorkAvilable) {
                AppContext.getInstance().showToast(
                        AppContext.getInstance().getApplication()
                                .getString(R.string.net_not_open));
            } else {
                initProgressDialog(resId);
                Message msg = mRefreshHanlder.obtainMessage();
                msg.what = 113;
                mRefreshHanlder.sendMessage(msg);
            }
        }

        /**
         * Passing mRefreshHanlder means FriendLogic's reply codes are handled by that handler's
         * switch.
         */
        final void sendRefreshData() {
            FriendLogic.reqRefreshFriend(mRefreshHanlder);
        }

        /**
         * mFriendListLoader is set in onCreateLoader, which onActivityCreated triggers before any
         * click can arrive. forceLoad makes onLoadFinished run again with fresh data.
         */
        final void onRefreshBack(int resLabelId) {
            cancelProgressDialog();
            AppContext.getInstance().showToast(
                    AppContext.getInstance().getApplication()
                            .getString(resLabelId));
            mCanLoadMore = true;
            mFriendListLoader.forceLoad();
            if (AppConfig.getInstance().getEnablePhotoAutoUpdate() == 0) {
                SyncContactAndFriendLogic.syncAllContactPhoto();
            }
        }

        /**
         * Reuses a single dialog. The message is updated even when the dialog is already showing.
         */
        private void initProgressDialog(int resId) {
            if (mProgressDialog == null) {
                mProgressDialog = new ProgressDialog(getActivity());
            }
            mProgressDialog.setMessage(getString(resId));
            mProgressDialog.setCancelable(true);
            if (!mProgressDialog.isShowing()) {
                mProgressDialog.show();
            }

        }

        /**
         * Does nothing when no dialog has been created or the dialog is not showing.
         */
        final void cancelProgressDialog() {
            if (mProgressDialog != null && mProgressDialog.isShowing()) {
                mProgressDialog.dismiss();
                mProgressDialog.cancel();
            }
        }

        /**
         * Finds the first friend whose first letter equals the touched string. With letters [A, A,
         * B, C], touching "B" selects index 2. With no match, setSelection gets -1 and the overlay
         * is left unchanged.
         */
        @Override
        public void onTouchingLetterChanged(String string) {
            int selectPos = -1;
            String showLetter = "";
            if (mFriendList != null) {
                for (int index = 0; index < mFriendList.size(); index++) {
                    Friend friend = mFriendList.get(index);
                    if (friend != null) {
                        String letter = friend.getFirstLetter();
                        if (string != null && letter != null) {
                            if (string.equals(letter)) {
                                selectPos = index;
                                showLetter = letter;
                                break;
                            }
                        }
                    }
                }
                mListView.setSelection(selectPos);
                if (!"".equals(showLetter)) {
                    mOverLay.setText(showLetter);
                    mOverLay.setVisibility(View.VISIBLE);

                    // Removing the pending hide before posting a new one keeps the overlay visible
                    // until 1000 ms after the last letter touched.
                    mRefreshHanlder.removeCallbacks(mOverLayThread);
                    mRefreshHanlder.postDelayed(mOverLayThread, 1000);
                }
            }
        }

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem,
                             int visibleItemCount, int totalItemCount) {
        }
    }

    /**
     * Wraps the given list by reference. Appends made by the fragment appear after
     * notifyDataSetChanged. getItemId returns 0 for every row.
     */
    public static class ExpandAdapter extends BaseAdapter {

        private List<Friend> mContactsList;

        Context mContext;
        private LayoutInflater mLayoutInflater;

        public ExpandAdapter(FragmentActivity context,
                             List<Friend> expandFriendList) {
            mContactsList = expandFriendList;
            mContext = context;
            mLayoutInflater = LayoutInflater.from(mContext);
        }

        @Override
        public int getCount() {
            return mContactsList != null ? mContactsList.size() : 0;
        }

        @Override
        public Friend getItem(int position) {
            return mContactsList != null ? mContactsList.get(position) : null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        /**
         * Uses a view holder stored in the view's tag to reuse inflated rows. A null item returns
         * null. A letter header is shown when the row's first letter differs from the previous
         * row's. Row 0 compares against "". With letters [A, A, B], headers appear on rows 0 and
         * 2.
         */
        @Override
        public View getView(final int position, View convertView,
                            ViewGroup parent) {
            final ViewChildHolder childHolder;
            if (convertView == null) {
                childHolder = new ViewChildHolder();
                convertView = mLayoutInflater.inflate(
                        R.layout.bm_friendlist_item, null);

                // 调整自适应
                AppContext ac = AppContext.getInstance();
                float mScareWidth = ac.getBusinessScaleWidth();

                childHolder.mImageView = (ImageView) convertView
                        .findViewById(R.id.bm_friendImage);
                // The avatar is 72 multiplied by the business scale width on each side. A scale of
                // 1.5 gives 108 pixels.
                childHolder.mImageView.getLayoutParams().width = (int) (72 * mScareWidth);
                childHolder.mImageView.getLayoutParams().height = (int) (72 * mScareWidth);
                childHolder.mAlphaTextView = (TextView) convertView
                        .findViewById(R.id.bm_friendtab_alpha);
                childHolder.mNameText = (TextView) convertView
                        .findViewById(R.id.bm_mname);
                childHolder.mPhoneText = (TextView) convertView
                        .findViewById(R.id.bm_mphone);

                childHolder.mAddFriendBtn = (Button) convertView.findViewById(R.id.bm_add_friend);
                childHolder.mAddFriendBtn.setVisibility(View.GONE);

                convertView.setTag(childHolder);
            } else {
                childHolder = (ViewChildHolder) convertView.getTag();
            }

            final Friend friend = getItem(position);
            if (friend == null) {
                return null;
            }
            String currentAlpha = friend.getFirstLetter();
            String previousAlpha = "";
            if (position - 1 >= 0) {
                previousAlpha = getItem(position - 1).getFirstLetter();
            }

            if (currentAlpha != null && previousAlpha != null
                    && !currentAlpha.equals(previousAlpha)) {
                childHolder.mAlphaTextView.setVisibility(View.VISIBLE);
                childHolder.mAlphaTextView.setText(currentAlpha);
            } else {
                childHolder.mAlphaTextView.setVisibility(View.GONE);
            }

            setHeadImage(childHolder.mImageView, friend);
            // A new listener is attached on each bind so that it captures this row's friend, even
            // when the view is recycled.
            childHolder.mImageView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    if (!isLockClick) {
                        isLockClick = true;
                        Intent intent = new Intent();
                        intent.setClass((Activity) mContext,
                                FriendDetailActivity.class);
                        Bundle bundle = SyncContactAndFriendLogic
                                .friendToBundle(friend);
                        intent.putExtras(bundle);
                        mContext.startActivity(intent);
                    }
                }
            });

            if (friend != null) {
                // The second line shows the signature, cut by StringUtils.substring with a limit
                // of 24, when the signature is not blank. Otherwise it shows the phone number, if
                // there is one. If neither applies, the text is not set.
                String substring = friend.getSignature();
                String phoneNum = friend.getPhoneNumber();
                if (substring != null && !"".equals(substring.trim())) {
                    try {
                        // Any exception is swallowed, and the signature is then shown uncut.
                        substring = StringUtils.substring(substring, 24);
                    } catch (UnsupportedEncodingException e) {

                    } catch (Exception e) {

                    }
                    childHolder.mPhoneText.setText(substring);
                } else if (!TextUtils.isEmpty(phoneNum)) {
                    childHolder.mPhoneText.setText(phoneNum);
                }

                // The remark is added in parentheses after the name. For example, name "Ann" and
                // remark "boss" give "Ann(boss)". An empty name with that remark gives "(boss)".
                StringBuilder nameBuilder = new StringBuilder();
                String name = friend.getName();
                String remark = friend.getRemark();
                if (!TextUtils.isEmpty(name)) {
                    nameBuilder.append(name);
                }

                if (remark != null && !"".equals(remark)) {
                    nameBuilder.append("(").append(remark).append(")");
                }
                childHolder.mNameText.setText(nameBuilder.toString());

            }

            return convertView;
        }


        /**
         * Style 0 loads through BitmapCartoonManager, and every other style loads through
         * BitmapBusinessManager.
         */
        private void setHeadImage(final ImageView imageView,
                                  final Friend friend) {
            if (friend != null) {
                int style = friend.isBusinessStyle();
                if (style == 0) {
                    BitmapCartoonManager.INSTANCE.loadBitmap(friend,
                            imageView);
                } else {
                    BitmapBusinessManager.INSTANCE.loadBitmap(friend,
                            imageView);
                }
            }
        }


        private class ViewChildHolder {
            private ImageView mImageView;
            private TextView mAlphaTextView;
            private TextView mNameText;
            private TextView mPhoneText;
            private Button mAddFriendBtn;
        }
    }

    /**
     * Caches the last result in mFriendList. A restart delivers the cached list at once and
     * fetches again only when the content has changed or nothing is cached yet.
     */
    private static class FriendListLoader extends
            AsyncTaskLoader<List<Friend>> {
        private List<Friend> mFriendList;

        public FriendListLoader(Context context) {
            super(context);
        }

        /**
         * Runs on the loader's background thread and returns what FriendLogic.getFetchFriend gives
         * for arguments 1 and 1.
         */
        @Override
        public List<Friend> loadInBackground() {
            @SuppressWarnings("unused")
            List<Friend> list = new ArrayList<Friend>();
            return FriendLogic.getFetchFriend(AppContext.getInstance()
                    .getApplication(), 1, 1);
        }

        /**
         * Stores the result as the cache and passes it to the callbacks only while the loader is
         * started. onReleaseResources has an empty body here, so the release calls change no
         * state.
         */
        @Override
        public void deliverResult(List<Friend> friendlist) {
            if (isReset()) {
                if (friendlist != null) {
                    onReleaseResources(friendlist);
                }
            }
            List<Friend> oldApps = friendlist;
            mFriendList = friendlist;

            if (isStarted()) {
                super.deliverResult(friendlist);
            }

            if (oldApps != null) {
                onReleaseResources(oldApps);
            }
        }

        @Override
        protected void onStartLoading() {
            if (mFriendList != null) {
                deliverResult(mFriendList);
            }

            if (takeContentChanged() || mFriendList == null) {
                forceLoad();
            }

        }

        /**
         * Cancels any load in flight, so a stopped fragment does not receive a new result.
         */
        @Override
        protected void onStopLoading() {
            cancelLoad();
        }

        @Override
        public void onCanceled(List<Friend> list) {
            super.onCanceled(list);
            onReleaseResources(list);
        }

        /**
         * Dropping the cache makes the next start call forceLoad instead of delivering the old
         * list again.
         */
        @Override
        protected void onReset() {
            super.onReset();
            onStopLoading();
            if (mFriendList != null) {
                onReleaseResources(mFriendList);
                mFriendList = null;
            }
        }

        protected void onReleaseResources(List<Friend> friendlist) {

        }

    }

    /**
     * Callback that FriendFragment calls when the invite layout is tapped. It is registered
     * through the static setOnItemClickListener.
     */
    public interface OnItemClick {
        public void onClick();
    }

}
