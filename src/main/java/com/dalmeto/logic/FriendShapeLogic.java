/*
 * Builds a MagicInfo for a friend from the logged-in user's data and the configured icon style,
 * resolves a friend's photo from locally stored shape or tele-show files, checks whether shape
 * files exist, and starts a download of a shape image. Shape images are stored as the content code
 * plus ".lp" under SystemStorage.getBigImagePath(), a location shared by getShapeBigmap,
 * getFriendPhoto, checkBigmapExist and downLoadShapeImage. A download must have completed before
 * getShapeBigmap or getFriendPhoto can find the file. All methods are static and share no state
 * beyond the logger.
 */
package com.dalmeto.logic;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dalmeto.R;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.magic.model.MagicInfo;
import com.dalmeto.personal.util.common.ParsonalUtil;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.system.context.ServerUrl;
import com.dalmeto.util.BusinessResUtil;
import com.dalmeto.util.CartoonResUtil;
import com.dalmeto.util.NetworkUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.protocol.AbstractCallback;
import com.dalmeto.util.protocol.HttpURLConnectionWraper;
import com.dalmeto.util.protocol.failure.Failure;
import com.dalmeto.util.protocol.http.helper.HttpDownloadHelper;
import com.dalmeto.util.protocol.http.helper.HttpHelper;
import com.dalmeto.util.protocol.wraper.DownloadWrapper;
import com.dalmeto.util.protocol.wraper.ParamWraper;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class FriendShapeLogic {

	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory
			.getDalmeToLogger(FriendShapeLogic.class);

	/**
	 * Returns null for a null friend; otherwise fills sender and receiver ids, phone number and
	 * nickname from the app context, then sets the image id and the type codes from the current
	 * icon style.
	 */
	public static MagicInfo getMagicInfo(Friend friend) {
		if(friend == null) {
			return null;
		}
		MagicInfo magicInfo = new MagicInfo();
		magicInfo.setFromUid(AppContext.getInstance().getLoginUserId());
		magicInfo.setToUid(friend.getUserId());
		magicInfo.setTel(AppContext.getInstance().getPhoneNumber());
		
		// The nickname is read from the "user.xml" preferences in private mode (0); a missing key
		// yields an empty string rather than null.
		String getNickName = AppContext
				.getInstance()
				.getApplication()
				.getSharedPreferences("user.xml",
						0)
				.getString("nickName", "");
		
		magicInfo.setNickName(getNickName);
		LOGGER.i("getNickName=="+magicInfo.getNickName());
		String contentCode ;
		// Cartoon style gives type "2", subtype "2"; business style gives "2" and "1", changed to
		// "0" and "1" when the code contains a slash, so a business code "a/b.jpg" ends with type
		// "0", subtype "1".
		if (AppConfig.getInstance().getEnableCartoonStyle()) {
			contentCode = ParsonalUtil.getCartoonIcon();
			magicInfo.setImgId(contentCode);
			magicInfo.setType("2");
			magicInfo.setSubType("2");
		} else {
			contentCode = ParsonalUtil.getBusinessIcon();
			magicInfo.setImgId(contentCode);
			magicInfo.setType("2");
			magicInfo.setSubType("1");
			// a business icon given as a URL
			if (contentCode != null && contentCode.contains("/")) {
				magicInfo.setType("0");
				magicInfo.setSubType("1");
			}
		}
		return magicInfo;
	}

	/**
	 * Decodes the file at big-image path + code + ".lp"; a null or empty code returns null without
	 * touching storage.
	 */
	public static Bitmap getShapeBigmap(String contentcode) {
		if (TextUtils.isEmpty(contentcode)) {
			return null;
		}
		String cartoonPath = SystemStorage.getBigImagePath() + contentcode
				+ ".lp";
		return CartoonResUtil.getBitmap(cartoonPath);
	}

	/**
	 * Get the photo of the friend.
	 */
	public static Bitmap getFriendPhoto(Friend friend) {
		if(friend == null) {
			return null;
		}
		Bitmap photo = null;
		// A value of 0 selects the cartoon branch, which reads the downloaded .lp file; any other
		// value selects the tele-show branch.
		if (friend.isBusinessStyle() == 0) {
			String contentCode = friend.getContentCode();
			String cartoonPath = SystemStorage.getBigImagePath() + contentCode
					+ ".lp";
			File file = new File(cartoonPath);
			if (file.exists()) {
				// Files larger than 300 KB (307200 bytes) are loaded through getCartoonHead
				// instead of being decoded whole; smaller ones go through getShapeBigmap. A
				// missing file leaves photo null.
				if (file.length() > 300 * 1024) {
					LOGGER.i("updateContactPhoto cartoon shape bitmap>300kb");
					photo = CartoonResUtil.getCartoonHead(contentCode);
				} else {
					LOGGER.i("updateContactPhoto cartoon shape bitmap<300kb");
					photo = FriendShapeLogic.getShapeBigmap(contentCode);
				}
			}
		} else {
			String teleshowurl = friend.getPhoneShowURL();
			// A value without a slash is passed to getTeleShow as a code; a value with a slash is
			// a URL whose file name is looked up under the resource root's "teleshow/" directory.
			if (!teleshowurl.contains("/")) {
				LOGGER.i("updateContactPhoto business shape ");
				photo = BusinessResUtil.getTeleShow(teleshowurl);
			} else {
				String diyName = SystemStorage
						.getFileNameFromURL(teleshowurl);
				String copyPath = SystemStorage.getResourceRootPath() + "teleshow/"
						+ diyName;
				File file = new File(copyPath);
				if (file.exists()) {
					// Uses the same 300 KB threshold as cartoon shapes, choosing
					// getBusinessDiyHead for large files.
					if (file.length() > 300 * 1024) {
						LOGGER.i("updateContactPhoto DIY shape bitmap>300kb");
						photo = BusinessResUtil.getBusinessDiyHead(diyName);
					} else {
						LOGGER.i("updateContactPhoto DIY shape bitmap<300kb");
						photo = BusinessResUtil.getTeleShow(teleshowurl);
					}
				}
			}
		}
		return photo;
	}

	public static boolean checkBigmapExist(String bigmapName) {
		if (TextUtils.isEmpty(bigmapName)) {
			return false;
		}
		boolean isbigmapExist = false;
		File file = new File(SystemStorage.getBigImagePath() + bigmapName
				+ ".lp");
		if (file.exists()) {
			isbigmapExist = true;
		}
		return isbigmapExist;
	}

	/**
	 * Delegates the check for every cartoon part of the code to CartoonResUtil; an empty code
	 * returns false.
	 */
	public static boolean isZipExist(String contentcode) {
		if (TextUtils.isEmpty(contentcode)) {
			return false;
		}
		return CartoonResUtil.isAllCartoonExistByCode(contentcode);
	}

	/**
	 * Download the shape image.
	 */
	public static boolean downLoadShapeImage(final String contentCode,
			final Handler handler) {
		// Returns false after a toast when the network is unavailable, or silently when the code
		// is empty. It returns true once the request is handed to the downloader, which does not
		// mean the download succeeded.
		boolean isnetOpen = false;
		boolean isnetEnable = NetworkUtil.isnetWorkAvilable(AppContext
				.getInstance().getApplication());
		if (!isnetEnable) {
			AppContext.getInstance().showToast(
					AppContext.getInstance().getApplication()
							.getString(R.string.net_not_open));
			return isnetOpen;
		}
		if (TextUtils.isEmpty(contentCode)) {
			return isnetOpen;
		}
		// Creates the directory first so the downloader can write the target .lp file.
		File file = new File(SystemStorage.getBigImagePath());
		if (!file.exists()) {
			file.mkdirs();
		}
		// Declared final so the anonymous connection wrapper can use it; it produces a 14-digit
		// timestamp from year down to second.
		final SimpleDateFormat mSimpleDateFormat = new SimpleDateFormat(
				"yyyyMMddHHmmss");
		HttpDownloadHelper downLoader = new HttpDownloadHelper();
		DownloadWrapper downloadQWrapper = new DownloadWrapper();
		downloadQWrapper.mFilePath = SystemStorage.getBigImagePath()
				+ contentCode + ".lp";
		downloadQWrapper.mUrl = ServerUrl.DOWNLOAD_FRIEND_SHAPE;
		downloadQWrapper.mMethod = "POST";
		downloadQWrapper.mClazz = HttpHelper.class;
		// Sets fixed headers on each connection the helper opens, including a timestamp taken when
		// the connection is wrapped.
		downloadQWrapper.mConnectionWraper = new HttpURLConnectionWraper() {
			@Override
			public void wrapConnection(HttpURLConnection conn) {
				conn.setRequestProperty(
						"Content-Type",
						"application/octet-stream");
				conn.setRequestProperty("usertype", "3");
				conn.setRequestProperty("deviceid", "Huawei_ODP");
				conn.setRequestProperty(
						"timestamp",
						mSimpleDateFormat.format(Long.valueOf(System.currentTimeMillis())));
				conn.setRequestProperty("operatorid",
						"8601");
				conn.setRequestProperty("langue",
						"zh_CN");
				conn.setRequestProperty("userid", "guest_domestic");
			}
		};
		// The POST body is a JSON object with contentCode, type "screenshot" and suffix "jpg",
		// sent as UTF-8 bytes; an exception is only printed, and the body is left unwritten.
		downloadQWrapper.mParamWraper = new ParamWraper() {
			@Override
			public void writeParam(OutputStream out) {
				JSONObject data = new JSONObject();
				try {
					data.put("contentCode", contentCode);
					data.put("type", "screenshot");
					data.put("suffix", "jpg");
					byte[] b = data.toString().getBytes(
							"UTF-8");
					out.write(b);
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		// Success needs no action because the helper writes to mFilePath; on failure, a message
		// with what 20019 goes to the handler when one was given, and the failure is logged.
		downloadQWrapper.mCallback = new AbstractCallback<String>() {
			@Override
			public void execute(String t) {
			}

			@Override
			public void executeFailure(Failure failure) {
				if (handler != null) {
					Message msg = handler.obtainMessage();
					msg.what = 20019;
					handler.sendMessage(msg);
				}
				LOGGER.d("userid==" + AppContext.getInstance()
						.getLoginUserId() + "==downLoadShapeImage == failure");
			}
		};
		downLoader.download(downloadQWrapper, handler);
		isnetOpen = true;
		return isnetOpen;
	}
}
