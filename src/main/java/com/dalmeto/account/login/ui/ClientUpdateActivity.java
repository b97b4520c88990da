/*
 * Runs the client self-update flow before login: it checks for a downloaded APK that is not yet
 * installed, asks the server for version data, and then either moves on to LoginStartActivity or
 * walks the user through download and install. onCreate first reads the NewVersion preference and
 * the saved APK file to decide whether to offer install at once. Otherwise getDownLoadUrl posts an
 * XML body to the update URL, its parser fills the shared static checkVersion, and its callback
 * picks a dialog by status. Dialog choices post messages to mViewHandler, which runs downLoadFile
 * on the thread pool, and mTaskListener reports progress, failure and completion back through the
 * same handler. installApk records the downloaded version in preferences before launching the
 * system installer, and the next onCreate compares that value against the running version code.
 */
package com.dalmeto.account.login.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.dalmeto.R;
import com.dalmeto.account.login.model.CheckVersion;
import com.dalmeto.logic.DownloadLogic;
import com.dalmeto.logic.mgr.download.DownloadEntity;
import com.dalmeto.logic.mgr.download.IDownloadTaskListener;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.system.context.ServerUrl;
import com.dalmeto.ui.BaseActivity;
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

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ClientUpdateActivity extends BaseActivity {

	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory
	        .getDalmeToLogger(ClientUpdateActivity.class);
	/**
	 * Message codes for mDialogHandler; they only need to differ from each other, because each
	 * handler switches on its own messages, so FAIL 2 and FINISH 3 share values with
	 * DIALOG_MUSTUPDATE_ID and DIALOG_INSTALL_ID without clashing.
	 */
	private static final int DIALOG_SERVERUPDATE_ID = 0;
	private static final int DIALOG_CLIENTUPDATE_ID = 1;
	private static final int DIALOG_MUSTUPDATE_ID = 2;
	private static final int DIALOG_INSTALL_ID = 3;
	private static final int DIALOG_FORCE_UPDATE = 4;
	private static final int DIALOG_DOWNLOAD = 5;
	private static final int DIALOG_NETWORK_ERROR = 6;
	/**
	 * Codes for mViewHandler; both start downLoadFile on the thread pool, and together with
	 * DOWNLOADING, FAIL and FINISH they must stay distinct within that handler.
	 */
	private static final int BEGIN_DOWNLOAD = 7;
	private static final int FORCE_DOWNLOAD = 8;
	/**
	 * Status value that forces an update, checked in the request callback alongside the
	 * forcedupdate field.
	 */
	public static final String THREE = "3";
	public static final String PREP_ONE = "-1";
	/**
	 * Name of the saved APK; it is also appended to the url the server returns, so the download
	 * URL and the install path both end in this name.
	 */
	private static final String FILE_NAME = "ttshow.apk";
	/**
	 * Serves both as the preferences file name and as the key in it that holds the version string
	 * of the downloaded APK, written by writeVersionToXml and cleared by onCreate once that
	 * version is running.
	 */
	private static final String NEW_VERSION_NAME = "NewVersion";
	/**
	 * Resolved once when the class loads and joined to FILE_NAME by plain concatenation, so it has
	 * to end with a path separator.
	 */
	private static final String SAVE_PATH = SystemStorage.getInstallApkPath();
	private static ClientUpdateActivity mInstance;
	private TextView mDownLoadPersent;
	private AlertDialog mDialog;
	/**
	 * Static so the last parse result outlives this activity instance; the parser replaces it and
	 * writeVersionToXml reads its version.
	 */
	private static CheckVersion checkVersion = new CheckVersion();
	/**
	 * Set by the request callback and read by onCreate, the dialogs and the download code; being
	 * static, it survives recreation of the activity within the same process.
	 */
	private static String downLoadUrl;
	/**
	 * Chooses the onCreate branch: false requests version data from the server, true restarts the
	 * download from downLoadUrl.
	 */
	private static boolean isDownLoad = false;
	/**
	 * True when the server demands the update or the stored forceUpdate flag says so; it turns
	 * install-later and cancel into app exit or finish instead of going to login.
	 */
	private static boolean isForceUpdate;
	private static final int DOWNLOADING = 32;
	/**
	 * Text size passed to setTextSize for the progress view.
	 */
	public static final int EIGHTTHEEN = 18;
	/**
	 * Receives download events and posts each one it handles to mViewHandler, so the view changes
	 * run on the main thread where that handler was created, whatever thread the download logic
	 * calls from.
	 */
	private IDownloadTaskListener mTaskListener = new IDownloadTaskListener() {

		private static final long serialVersionUID = 1L;

		@Override
		public void onDownloadFinish(DownloadEntity task) {
			LOGGER.v("downLoad is finished!");
			// Both branches post the same message, since sending through a handler works from any
			// thread.
			if ((Thread.currentThread()) == (Looper.getMainLooper()
			        .getThread())) {
				Message msg = Message.obtain();
				msg.what = FINISH;
				msg.obj = R.string.download_finish;
				mViewHandler.sendMessage(msg);
			} else {
				Message msg = Message.obtain();
				msg.what = FINISH;
				msg.obj = R.string.download_finish;
				mViewHandler.sendMessage(msg);
			}
			// Starts installation right after posting FINISH; installApk also writes the version
			// marker and finishes this activity.
			installDalmetoApk();
		}

		@Override
		public void onDownloadStart(DownloadEntity entity) {
			LOGGER.v("download is start!");
		}

		@Override
		public void onDownloadPause(DownloadEntity entity) {

		}

		@Override
		public void onDownloadResume(DownloadEntity entity) {

		}

		// Posts FAIL with the download_fail resource id so the progress view shows that message.
		@Override
		public void onDownloadFail(DownloadEntity task, int reasonID) {
			if ((Thread.currentThread()) == (Looper.getMainLooper().getThread())) {
				Message msg = Message.obtain();
				msg.what = FAIL;
				msg.obj = R.string.download_fail;
				mViewHandler.sendMessage(msg);
			} else {
				Message msg = Message.obtain();
				msg.what = FAIL;
				msg.obj = R.string.download_fail;
				mViewHandler.sendMessage(msg);
			}
			LOGGER.e("downLoad is fail!");
		}

		@Override
		public void setProgress(DownloadEntity download, int progress) {
			LOGGER.i(progress + "");
			if ((Thread.currentThread()) == (Looper.getMainLooper().getThread())) {
				Message msg = Message.obtain();
				msg.what = DOWNLOADING;
				// The handler appends a percent sign, so progress 42 shows as the downing_apk text
				// followed by 42%.
				msg.obj = getResources().getString(R.string.downing_apk)
				        + progress;
				mViewHandler.sendMessage(msg);
			} else {
				Message msg = Message.obtain();
				msg.what = DOWNLOADING;
				msg.obj = getResources().getString(R.string.downing_apk)
				        + progress;
				mViewHandler.sendMessage(msg);
			}
		}

	};

	/**
	 * Picks the start path: a saved APK whose recorded version differs from the running version
	 * code gets the install dialog; otherwise version data is requested when the network is up, or
	 * the user goes straight to login.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_tapsupdate);
		initView();
		SharedPreferences sharedPreferences = AppContext.getInstance()
		        .getApplication().getSharedPreferences(NEW_VERSION_NAME, 0);
		String filepath = sharedPreferences.getString(NEW_VERSION_NAME, "");
		Log.e("sun=========", "filepath--->" + filepath);
		// A recorded version only counts while the APK is still on disk; if the file is gone, the
		// marker is left as it is and the normal check runs.
		if (!"".equals(filepath) && null != filepath) {
			File file = new File(SAVE_PATH + FILE_NAME);
			if (file.exists()) {
				// Compared as strings, e.g. running "12" with recorded "13" means the download is
				// not installed yet, so the install dialog shows; recorded "12" means it was
				// installed and the marker is cleared.
				if (!AppContext.getInstance().getVersionCode()
				        .equals(filepath)) {
					LOGGER.v("install is start!");
					// Restores the forced state saved by writeVersionToXml, since the static field
					// does not survive a process restart.
					isForceUpdate = sharedPreferences.getBoolean(
					        "forceUpdate", false);
					Message msg = Message.obtain();
					msg.what = DIALOG_INSTALL_ID;
					mDialogHandler.sendMessage(msg);
					// Returning here skips the server check, so only the install dialog is shown.
					return;
				} else {
					SharedPreferences.Editor editor = sharedPreferences.edit();
					editor.putString(NEW_VERSION_NAME, "");
					editor.commit();
				}
			}
		}
		Log.e("sun=========", "isDownLoad--->" + isDownLoad);
		// Without a network the version check is skipped and login proceeds.
		if (!isDownLoad) {
			Log.i("sun=========",
			        "netIsOpen--->" + AppContext.getInstance().netIsOpen());
			if (AppContext.getInstance().netIsOpen()) {
				getDownLoadUrl();
			} else {
				toLoginActivity();
			}
		} else {
			LOGGER.i("sun=========downLoadUrl--->" + downLoadUrl);
			// Only a non-blank URL restarts the download; otherwise nothing further happens on
			// this path.
			if (null != downLoadUrl && downLoadUrl.trim().length() != 0) {
				Message msg = Message.obtain();
				msg.what = FORCE_DOWNLOAD;
				mViewHandler.sendMessage(msg);
			}
		}
	}

	/**
	 * 获取下载地址
	 */
	public void getDownLoadUrl() {
		// Builds and sends one POST request whose XML reply is turned into a CheckVersion and then
		// handed to the callback, which decides which dialog, if any, follows.
		RequestWrapper<CheckVersion> rw = new RequestWrapper<CheckVersion>();

		Parser<CheckVersion> p = new Parser<CheckVersion>() {

			// Resets checkVersion, walks the start tags and takes the text of each known tag,
			// matching names case-insensitively; unknown tags are ignored, and a parse or read
			// error leaves an empty CheckVersion instead of a half-filled one.
			@Override
			public CheckVersion parse(String result) {
				LOGGER.i("result==" + result);
				checkVersion = new CheckVersion();
				XmlPullParser xmlPullParser = Xml.newPullParser();
				int eventType = 0;
				try {
					ByteArrayInputStream inputStream = new ByteArrayInputStream(
					        result.getBytes("UTF-8"));
					xmlPullParser.setInput(inputStream, "UTF-8");
					eventType = xmlPullParser.getEventType();
					while (eventType != XmlPullParser.END_DOCUMENT) {
						switch (eventType) {
						case XmlPullParser.START_TAG:

							if ("status"
							        .equalsIgnoreCase(xmlPullParser.getName())) {
								checkVersion.setStatus(xmlPullParser.nextText());
							} else if ("name".equalsIgnoreCase(xmlPullParser
							        .getName())) {
								checkVersion.setName(xmlPullParser.nextText());
							} else if ("version".equalsIgnoreCase(xmlPullParser
							        .getName())) {
								checkVersion.setVersion(xmlPullParser
								        .nextText());
							} else if ("versionID"
							        .equalsIgnoreCase(xmlPullParser.getName())) {
								checkVersion.setVersionID(xmlPullParser
								        .nextText());
							} else if ("description"
							        .equalsIgnoreCase(xmlPullParser.getName())) {
								checkVersion.setDescription(xmlPullParser
								        .nextText());
							} else if ("filetype"
							        .equalsIgnoreCase(xmlPullParser.getName())) {
								checkVersion.setFiletype(xmlPullParser
								        .nextText());
							} else if ("url".equalsIgnoreCase(xmlPullParser
							        .getName())) {
								// The server sends a base url and FILE_NAME is appended, so a base
								// ending in a slash yields that base followed by ttshow.apk.
								checkVersion.setUrl(xmlPullParser.nextText()
								        + FILE_NAME);
							} else if ("forcedupdate"
							        .equalsIgnoreCase(xmlPullParser.getName())) {
								checkVersion.setForceupdate(xmlPullParser
								        .nextText());
							}
							break;

						default:
							break;
						}
						// nextText leaves the parser on the matched element's end tag, and next
						// moves past it to the following event.
						eventType = xmlPullParser.next();
					}
				} catch (XmlPullParserException e) {
					LOGGER.e("XmlPullParserException", e);
					checkVersion = new CheckVersion();
				} catch (IOException e) {
					LOGGER.e("IOException", e);
					checkVersion = new CheckVersion();
				}
				LOGGER.v("checkVersion==" + checkVersion.toString());
				return checkVersion;
			}
		};
		rw.mParser = p;
		rw.mUrl = ServerUrl.CLIENT_UPDATE_URL;
		rw.mClazz = HttpHelper.class;
		rw.mMethod = "POST";
		// Declares the body as raw bytes and allows a gzip-encoded reply.
		rw.mConnectionWraper = new HttpURLConnectionWraper() {
			@Override
			public void wrapConnection(HttpURLConnection conn) {
				conn.setRequestProperty("Content-Type",
				        "application/octet-stream");
				conn.setRequestProperty("Accept-Encoding", "gzip");
			}

		};
		rw.mParamWraper = new ParamWraper() {
			@Override
			public void writeParam(OutputStream out) {
				// Writes the request body, a root element carrying ServiceID, VersionType and the
				// running version code, encoded as UTF-8; a write error is only logged.
				StringBuilder sb = new StringBuilder();
				try {
					sb.append("<?xml version=\"1.0\" encoding=\"utf-8\"?>")
					        .append("<root>")
					        .append("<rule name=\"ServiceID\">")
					        .append("show")
					        .append("</rule>")
					        .append("<rule name=\"VersionType\">")
					        .append("Android20_show")
					        .append("</rule>")
					        .append("<rule name=\"Version\">")
					        .append(AppContext.getInstance().getVersionCode())
					        .append("</rule>").append("</root>");
					out.write(sb.toString().getBytes("UTF-8"));
				} catch (UnsupportedEncodingException e) {
					LOGGER.e("UnsupportedEncodingException", e);
				} catch (IOException e) {
					LOGGER.e("IOException", e);
				}
			}
		};
		rw.mCallback = new AbstractCallback<CheckVersion>() {

			@Override
			public void executeFailure(Failure failure) {
				LOGGER.w("return failure" + "：" + failure.mFailureCode);
				toLoginActivity();
			}

			@Override
			public void execute(CheckVersion checkVersion) {
				String status = checkVersion.getStatus();
				LOGGER.i("status=" + status + " -- url"
				        + checkVersion.getUrl());
				// An empty status, including the one from a failed parse, goes straight to login.
				if (TextUtils.isEmpty(status)) {
					toLoginActivity();
				} else if (THREE.equals(status)
				        || "1".equals(checkVersion.getForceupdate())) {
					// Status 3 or forcedupdate 1 forces the update; this test comes first, so
					// status 1 with forcedupdate 1 still shows the forced dialog.
					isForceUpdate = true;
					downLoadUrl = checkVersion.getUrl();
					Message msg = Message.obtain();
					msg.what = DIALOG_FORCE_UPDATE;
					mDialogHandler.sendMessage(msg);
				} else if ("0".equals(status)) {
					// Status 0 offers an optional update.
					downLoadUrl = checkVersion.getUrl();
					Message msg = Message.obtain();
					msg.what = DIALOG_CLIENTUPDATE_ID;
					mDialogHandler.sendMessage(msg);
				} else if ("1".equals(status)) {
					// Status 1 means no update is needed; any other status posts nothing and
					// leaves this activity on screen.
					toLoginActivity();
					finish();
				}
			}
		};
		HttpRequestUtil.getInstance().sendRequest(rw);
	}

	/**
	 * 跳转至LoginStartActivity
	 */
	private void toLoginActivity() {
		// Starts LoginStartActivity and finishes this one, so pressing back does not return to the
		// update screen.
		Intent intent = new Intent();
		intent.setClass(this, LoginStartActivity.class);
		startActivity(intent);
		finish();
	}

	/*
	 * 获取初始化页面
	 */
	private void initView() {
		// Styles the text view that shows download progress and error messages.
		mDownLoadPersent = (TextView) findViewById(R.id.loging_now1);
		mDownLoadPersent.setTextColor(Color.WHITE);
		mDownLoadPersent.setTextSize(EIGHTTHEEN);
		mDownLoadPersent.getPaint().setFakeBoldText(true);
		mDownLoadPersent.setBackgroundColor(getResources().getColor(
		        R.color.txt_bg_color));
	}

	private void downLoadFile(int connectTimeout) {
		// Bytes to megabytes, e.g. 5,242,880 bytes becomes 5.0, which is compared with the space
		// SystemStorage reports; each getRemoteFileSzie call opens a fresh connection, three of
		// them on the success path.
		double filesize = (double) (getRemoteFileSzie() / 1024.0 / 1024.0);
		// A size of 0 or less, from an IOException or an unknown length, is treated as a failure.
		if (getRemoteFileSzie() > 0) {
			if (isSdCardExist()) {
				if (SystemStorage.getAvailableSpaceOnSdcard() >= filesize) {
					// Deletes any earlier copy at the target path before the new download starts.
					File file = new File(SAVE_PATH + FILE_NAME);
					if (file.exists()) {
						if (file.delete()) {
							LOGGER.v(SAVE_PATH + FILE_NAME + " is delete!");
						}
					}
					long fileSize = getRemoteFileSzie();
					String fileName = FILE_NAME;
					DownloadLogic.downloadDalmeToApk(mTaskListener, downLoadUrl,
					        fileName, fileSize);
				} else {
					LOGGER.e("sdcard is not large enough for the " + FILE_NAME);
					// obj is the string resource id that the FAIL case displays.
					mViewHandler.obtainMessage(FAIL, R.string.download_fail).sendToTarget();
				}
			} else {
				LOGGER.e("sdcard not exist");
				mViewHandler.obtainMessage(FAIL, R.string.download_fail).sendToTarget();
			}
		} else {
			Message msg = Message.obtain();
			msg.what = FAIL;
			msg.obj = R.string.download_fail;
			mViewHandler.sendMessage(msg);
		}
	}

	/**
	 * 安装apk
	 */
	private void installApk(Activity activity, String filePath) {
		// The version marker is written before the installer starts, so the next onCreate can tell
		// whether the new APK has been installed.
		writeVersionToXml();
		// Hands the file to the system package installer through the package archive MIME type,
		// then finishes this activity.
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setDataAndType(Uri.fromFile(new File(filePath)),
		        "application/vnd.android.package-archive");
		activity.startActivity(intent);
		finish();
	}

	private long getRemoteFileSzie() {
		// Reads the Content-Length of downLoadUrl; getContentLength gives -1 when the length is
		// unknown and an IOException leaves 0, and downLoadFile treats both as failure.
		long size = 0l;
		try {
			URL url = new URL(downLoadUrl);
			HttpURLConnection httpUrl = (HttpURLConnection) url
			        .openConnection();
			size = httpUrl.getContentLength();
			httpUrl.disconnect();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return size;
	}

	/**
	 * Created when the activity is constructed, so its messages run on the main thread, where the
	 * views may be changed.
	 */
	private Handler mViewHandler = new Handler() {

		@Override
		public void handleMessage(Message msgs) {
			switch (msgs.what) {

			case BEGIN_DOWNLOAD:
				// The download opens network connections, so it is moved off the main thread onto
				// the pool.
				ThreadPoolManager.getInstance().execute(new Runnable() {

					@Override
					public void run() {
						downLoadFile(30000);
					}
				});
				break;
			case FORCE_DOWNLOAD:
				ThreadPoolManager.getInstance().execute(new Runnable() {

					@Override
					public void run() {
						downLoadFile(30000);
					}
				});
				break;
			case DOWNLOADING:
				mDownLoadPersent.setVisibility(View.VISIBLE);
				// obj already holds the label and progress number; only the percent sign is added
				// here.
				mDownLoadPersent.setText(msgs.obj.toString() + "%");
				break;
			case FAIL:
				mDownLoadPersent.setVisibility(View.VISIBLE);
				// obj is an Integer resource id; toString and parseInt turn it back into the int
				// that setText(int) looks up.
				mDownLoadPersent.setText(Integer.parseInt(msgs.obj.toString()));
				break;
			case FINISH:
				mDownLoadPersent.setVisibility(View.INVISIBLE);
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Shows one dialog per message code; every dialog except the DIALOG_SERVERUPDATE_ID one is
	 * non-cancelable, so the user has to press a button to leave it.
	 */
	private Handler mDialogHandler = new Handler() {

		public void handleMessage(Message m) {
			switch (m.what) {
			case DIALOG_SERVERUPDATE_ID:
				AlertDialog.Builder serverBuyBuilder = new AlertDialog.Builder(
				        ClientUpdateActivity.this);
				serverBuyBuilder.setTitle(R.string.client_server_buy);
				serverBuyBuilder.setPositiveButton(R.string.sure,
				        new DialogInterface.OnClickListener() {

					        @Override
					        public void onClick(DialogInterface dialog,
					                int whichButton) {
						        toLoginActivity();
						        finish();
					        }
				        });
				mDialog = serverBuyBuilder.create();
				mDialog.show();
				break;
			case DIALOG_CLIENTUPDATE_ID:
				AlertDialog.Builder updateBuilder = new AlertDialog.Builder(
				        ClientUpdateActivity.this);
				updateBuilder.setTitle(R.string.client_update_id);
				// The positive button opens a second confirmation through DIALOG_DOWNLOAD rather
				// than downloading at once; the negative button goes to login.
				updateBuilder.setPositiveButton(R.string.client_update,
				        new DialogInterface.OnClickListener() {

					        @Override
					        public void onClick(DialogInterface dialog,
					                int whichButton) {
						        LOGGER.d("server test send: start");
						        Message msg = Message.obtain();
						        msg.what = DIALOG_DOWNLOAD;
						        mDialogHandler.sendMessage(msg);
					        }

				        });
				updateBuilder.setNegativeButton(R.string.client_update_later,
				        new DialogInterface.OnClickListener() {

					        @Override
					        public void onClick(DialogInterface dialog,
					                int which) {
						        toLoginActivity();
						        finish();
					        }
				        });
				updateBuilder.setCancelable(false);
				mDialog = updateBuilder.create();
				mDialog.show();
				mDialog.getWindow().setType(
				        WindowManager.LayoutParams.TYPE_PHONE);
				break;
			case DIALOG_MUSTUPDATE_ID:
				AlertDialog.Builder errorBuilder = new AlertDialog.Builder(
				        ClientUpdateActivity.this);
				errorBuilder.setTitle(R.string.client_update_error);
				errorBuilder.setPositiveButton(R.string.sure,
				        new DialogInterface.OnClickListener() {

					        @Override
					        public void onClick(DialogInterface dialog,
					                int which) {
						        finish();
					        }
				        });
				errorBuilder.setCancelable(false);
				mDialog = errorBuilder.create();
				mDialog.show();
				mDialog.getWindow().setType(
				        WindowManager.LayoutParams.TYPE_PHONE);
				break;
			case DIALOG_INSTALL_ID:
				AlertDialog.Builder installBuilder = new AlertDialog.Builder(
				        ClientUpdateActivity.this);
				installBuilder.setTitle(R.string.client_now_install);
				installBuilder.setPositiveButton(R.string.client_install,
				        new DialogInterface.OnClickListener() {

					        @Override
					        public void onClick(DialogInterface dialog,
					                int which) {
						        LOGGER.v("install is start!" + SAVE_PATH
						                + FILE_NAME);
						        installApk(ClientUpdateActivity.this, SAVE_PATH
						                + FILE_NAME);
						        finish();
					        }
				        });
				installBuilder.setNegativeButton(R.string.client_install_later,
				        new DialogInterface.OnClickListener() {

					        @Override
					        public void onClick(DialogInterface dialog,
					                int which) {
						        // Under a forced update, declining to install exits the app;
						        // otherwise login continues.
						        if (isForceUpdate) {
							        LOGGER.v("process is killed!");
							        AppContext.getInstance().exit();
						        } else {
							        LOGGER.v("activity is finish!");
							        toLoginActivity();
							        finish();
						        }
					        }
				        });
				installBuilder.setCancelable(false);
				mDialog = installBuilder.create();
				mDialog.show();
				mDialog.getWindow().setType(
				        WindowManager.LayoutParams.TYPE_PHONE);
				break;
			case DIALOG_FORCE_UPDATE:
				AlertDialog.Builder forceBuilder = new AlertDialog.Builder(
				        ClientUpdateActivity.this);
				forceBuilder.setTitle(R.string.client_update_force);
				forceBuilder.setPositiveButton(R.string.sure,
				        new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog,
					                int which) {
						        LOGGER.v(downLoadUrl + "");
						        Log.e("sun======", "强制下载");
						        // With a blank URL this button only closes the dialog.
						        if (null != downLoadUrl
						                && downLoadUrl.trim().length() != 0) {
							        Message msg = Message.obtain();
							        msg.what = FORCE_DOWNLOAD;
							        mViewHandler.sendMessage(msg);
						        }
					        }
				        });
				forceBuilder.setNegativeButton(R.string.cancel,
				        new DialogInterface.OnClickListener() {
					        @Override
					        public void onClick(DialogInterface dialog,
					                int which) {
						        // Refusing a forced update exits the app.
						        AppContext.getInstance().exit();
					        }
				        });
				forceBuilder.setCancelable(false);
				mDialog = forceBuilder.create();
				mDialog.getWindow().setType(
				        WindowManager.LayoutParams.TYPE_PHONE);
				mDialog.show();
				break;
			case DIALOG_DOWNLOAD:
				AlertDialog.Builder downloadBuilder = new AlertDialog.Builder(
				        ClientUpdateActivity.this);
				downloadBuilder.setTitle(R.string.client_update_download);
				downloadBuilder.setPositiveButton(R.string.sure,
				        new DialogInterface.OnClickListener() {

					        @Override
					        public void onClick(DialogInterface dialog,
					                int which) {

						        if (null != downLoadUrl
						                && downLoadUrl.trim().length() != 0) {
							        Message msg = Message.obtain();
							        msg.what = FORCE_DOWNLOAD;
							        mViewHandler.sendMessage(msg);
						        }

					        }

				        });
				downloadBuilder.setNegativeButton(R.string.cancel,
				        new DialogInterface.OnClickListener() {

					        @Override
					        public void onClick(DialogInterface dialog,
					                int which) {
						        // Cancelling after a forced update only finishes this screen;
						        // otherwise login continues.
						        if (isForceUpdate) {
							        finish();
						        } else {
									toLoginActivity();
						        }
					        }
				        });
				downloadBuilder.setCancelable(false);
				mDialog = downloadBuilder.create();
				mDialog.show();
				mDialog.getWindow().setType(
				        WindowManager.LayoutParams.TYPE_PHONE);
				break;
			case DIALOG_NETWORK_ERROR:
				AlertDialog.Builder networkBuilder = new AlertDialog.Builder(
				        ClientUpdateActivity.this);
				networkBuilder.setTitle(R.string.client_update_isError);
				networkBuilder.setPositiveButton(R.string.sure,
				        new DialogInterface.OnClickListener() {

					        @Override
					        public void onClick(DialogInterface dialog,
					                int which) {
								// A network error sends the user on to login.
								toLoginActivity();
					        }
				        });
				networkBuilder.setCancelable(false);
				mDialog = networkBuilder.create();
				mDialog.show();
				mDialog.getWindow().setType(
				        WindowManager.LayoutParams.TYPE_PHONE);
				break;

			default:
				break;
			}
		}

	};
	/**
	 * View-handler codes, also used by mTaskListener and downLoadFile when posting to
	 * mViewHandler.
	 */
	public static final int FAIL = 2;
	public static final int FINISH = 3;

	public void installDalmetoApk() {
		// Installs from the fixed save path; mTaskListener calls this once the download finishes.
		installApk(ClientUpdateActivity.this, SAVE_PATH + FILE_NAME);
	}

	/**
	 * 判断是否存在SD卡
	 */
	private boolean isSdCardExist() {
		// Only MEDIA_MOUNTED counts, so a read-only mount is treated as no card.
		String state = android.os.Environment.getExternalStorageState();

		return android.os.Environment.MEDIA_MOUNTED.equals(state) ? true
		        : false;
	}

	/**
	 * 将最新的版本号写入xml中
	 */
	private void writeVersionToXml() {
		// Writes only when no version is recorded yet, so an existing marker is kept; the value is
		// the server version from the last parse, and forceUpdate is stored only when it is true.
		SharedPreferences sharedPreferences = AppContext.getInstance()
		        .getApplication()
		        .getSharedPreferences(NEW_VERSION_NAME, 0);
		String filepath = sharedPreferences.getString(NEW_VERSION_NAME, "");
		if ("".equals(filepath) || null == filepath) {
			SharedPreferences.Editor editor = sharedPreferences.edit();
			editor.putString(NEW_VERSION_NAME, checkVersion.getVersion());
			if (isForceUpdate) {
				editor.putBoolean("forceUpdate", isForceUpdate);
			}
			editor.commit();
		}
	}

	/**
	 * The lifecycle overrides only log the event and then defer to the superclass.
	 */
	@Override
	protected void onStart() {
		Log.e("Update", " onStart");
		super.onStart();
	}

	@Override
	protected void onResume() {
		Log.e("Update", " onResume");
		super.onResume();
	}

	@Override
	protected void onPause() {
		Log.e("Update", " onPause");
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		Log.e("Update", " onDestroy");
		super.onDestroy();
	}
	
}
