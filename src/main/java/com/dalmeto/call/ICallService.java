/*
 * Exposes, over a bound Binder stub, a lookup that turns an incoming phone number into the show to
 * display, returned as four strings: content code or path, style, signature and name. getUser
 * looks the number up as a friend, uses that friend's cartoon or business show when its resources
 * are present, and otherwise falls back to the user's own show from myShow. myShow and
 * getBusinessShow call each other, but myShow passes refer false, so getBusinessShow never calls
 * back and the recursion stops after one round. Style 0 comes from the cartoon path, 1 from a
 * business content code, 2 from a resolved file path, and -1 means nothing to show.
 */
package com.dalmeto.call;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;
import android.util.Log;

import com.dalmeto.R;
import com.dalmeto.friend.model.Friend;
import com.dalmeto.logic.mgr.resvalidate.BusinessImageValidate;
import com.dalmeto.logic.mgr.resvalidate.CartoonTeleshowValidate;
import com.dalmeto.personal.util.common.ParsonalUtil;
import com.dalmeto.storage.db.FriendProviderOperation;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.UIHelper;

import java.io.File;

public class ICallService extends Service {
	/**
	 * Binder handed to every client by onBind; each remote getUser call runs in this anonymous
	 * stub.
	 */
	ICallInterface.Stub stub = new ICallInterface.Stub() {

		@Override
		public String[] getUser(String phoneNumber) {
			try {
				Log.d("hua", "enter getUser() phone = " + phoneNumber);
				String currentTime = System.currentTimeMillis() + "";
				Log.e("hua", "getUser() enter time = " + currentTime);
				if (TextUtils.isEmpty(phoneNumber)) {
					Log.e("hua", "getUser() phone is empty");
					return null;
				}
				// Removes separators such as spaces and dashes so the provider query gets the
				// compact number.
				phoneNumber = PhoneNumberUtils.stripSeparators(phoneNumber);
				String contentCode = "";
				int style = -1;
				String signature = "";
				String name = "";
				String currentTime1 = System.currentTimeMillis() + "";
				Log.e("hua", "getUser() query-s-time = " + currentTime1);
				Friend friend = new FriendProviderOperation(AppContext
						.getInstance().getApplication()).query(phoneNumber);
				// Milliseconds spent in the provider query, computed by parsing the start time
				// back from its string form.
				String queryTime = System.currentTimeMillis() - Long.valueOf(currentTime1) + "";
				Log.e("hua", "getUser() query-e-time = " + queryTime);
				// Unknown numbers, and contacts whose net-friend flag is not 1, get the user's own
				// show with the default signature; name stays empty.
				if (friend == null || friend.getIsNetFriend() != 1) {
					Log.e("hua", "=friend not exist=--->for myshow");
					ShowItem myShowItem = myShow();
					if (myShowItem != null) {
						contentCode = myShowItem.getContentCode();
						style = myShowItem.getStyle();
						signature = getString(R.string.call_you_show_me);
						Log.e("hua", "=friend not exist=--->=signature:"
								+ signature);
						Log.e("hua", "=friend not exist=--->for myshow==end");
					}
				} else {

					Log.d("hua", "=friend exist=" + friend);
					contentCode = friend.getContentCode();
					style = friend.isBusinessStyle();
					signature = friend.getSignature();
					name = friend.getName();

					Log.d("hua", "=friend exist = contentCode:" + contentCode
							+ " style:" + style + " signature:" + signature
							+ " name:" + name);
					// A friend with no signature gets the same default text as an unknown caller.
					if (TextUtils.isEmpty(signature)) {
						signature = getString(R.string.call_you_show_me);
						Log.e("hua", "=friend exist = default signature:"
								+ signature);
					}

					// If the cartoon folder lacks its pieces, the user's own show is used; when
					// even that is null, code, style and signature are all cleared.
					if (style == 0) {
						Log.d("hua", "=friend exist = cartoon");
						if (!isShowCartoonExist(contentCode)) {
							ShowItem myShowItem = myShow();
							if (myShowItem != null) {
								contentCode = myShowItem.getContentCode();
								style = myShowItem.getStyle();
							} else {
								contentCode = "";
								style = -1;
								signature = "";
							}
						}

					} else if (style == 1) {
						// For business style the friend's phone show URL replaces the content code
						// and is resolved with refer true, so a missing resource falls back to
						// myShow.
						contentCode = friend.getPhoneShowURL();
						Log.d("hua", "=friend exist = business = contentCode:"
								+ contentCode);
						ShowItem businessShow = getBusinessShow(contentCode,
								true);
						if (businessShow != null) {
							contentCode = businessShow.getContentCode();
							style = businessShow.getStyle();
						} else {
							contentCode = "";
							style = -1;
						}
						Log.d("hua", "=friend exist=business=contentCode:"
								+ contentCode + " style:" + style);

					}

				}

				// Style -1 clears code and signature but keeps the name; styles 0 and 1 are
				// relative codes prefixed with the resource root, while style 2 is already a full
				// path and passes unchanged.
				if (style == -1) {
					contentCode = "";
					signature ="";
				} else if (style == 0 || style == 1) {
					contentCode = SystemStorage.getResourceRootPath()
							+ contentCode;
				}
				Log.e("hua", "return=contentCode=" + contentCode + " style="
						+ style + " signature=" + signature + " name=" + name);
				// Total time spent in getUser, logged just before the array is built.
				currentTime = System.currentTimeMillis()
						- Long.valueOf(currentTime) + "";
				Log.e("hua", "getUser() out time = " + currentTime);
				String[] arrStr = new String[] { contentCode, style + "",
						signature, name };
				return arrStr;
			} catch (Exception e) {
					Log.e("hua", "getUser() unknown err " + e.getMessage());
					e.printStackTrace();
			}
			return null;
		}

	};

	@Override
	public IBinder onBind(Intent intent) {
		Log.d("hua", "------------------onBind ");
		return stub;
	}

	/**
	 * True only when the folder RESOURCE_PATH + code + "/telshow/" exists and holds both
	 * telshow.xml and an image entry.
	 */
	private static boolean isShowCartoonExist(String myShowContentCode) {

		String mPath = UIHelper.RESOURCE_PATH + myShowContentCode
				+ "/telshow/";
		if (!new File(mPath).exists()
				|| !new File(mPath + "telshow.xml").exists()
				|| !new File(mPath + "image").exists()) {
			return false;
		}

		return true;
	}

	/**
	 * Pairs a content code with its style; getUser reads only these two values.
	 */
	private static class ShowItem {
		private String contentCode;
		private int style;

		public ShowItem(String contentCode, int style, String singnature) {
			super();
			this.contentCode = contentCode;
			this.style = style;
		}

		public String getContentCode() {
			return contentCode;
		}

		public int getStyle() {
			return style;
		}

	}

	/**
	 * With cartoon style enabled, always returns an item, with style 0 only when the cartoon
	 * resources exist and -1 otherwise. Without it, the business icon goes through getBusinessShow
	 * with refer false, which returns null when the icon is empty.
	 */
	private static ShowItem myShow() {
		String myShowContentCode = "";
		int style = -1;

		if (AppConfig.getInstance().getEnableCartoonStyle()) {
			myShowContentCode = ParsonalUtil.getCartoonIcon();
			if (isShowCartoonExist(myShowContentCode)) {
				style = 0;
			}
			Log.e("hua", "----------------------->myShow cartoon");
		} else {
			myShowContentCode = ParsonalUtil.getBusinessIcon();
			Log.e("hua", "---------------------->myShow business:"
					+ myShowContentCode);
			return getBusinessShow(myShowContentCode, false);
		}

		return new ShowItem(myShowContentCode, style, "");
	}

	/**
	 * Returns null for an empty code. With refer true, a show whose resource is missing is
	 * replaced by myShow; with refer false, it is returned as is.
	 */
	private static ShowItem getBusinessShow(String myShowContentCode,
			boolean refer) {
		Log.d("hua", "=contentCode=" + myShowContentCode);
		if (TextUtils.isEmpty(myShowContentCode))
			return null;
		int style = 1;

		// Takes the text after the last '=' as a file name under the teleshow folder, so
		// "x?fileUrl=a.mp4" maps to root + "teleshow/a.mp4". A found file gives style 2 with that
		// full path; otherwise the code keeps style 1 unless refer falls back.
		if (myShowContentCode.contains("fileUrl=")) {
			Log.d("hua", "getBusinessShow==fileUrl");
			String fileUrlName = myShowContentCode.substring(
					myShowContentCode.lastIndexOf("=") + 1,
					myShowContentCode.length());
			String fileUrl = SystemStorage.getResourceRootPath() + "teleshow/"
					+ fileUrlName;
			File file = new File(fileUrl);
			if (file.exists()) {
				style = 2;
				myShowContentCode = fileUrl;
			} else if (refer) {
				return myShow();
			}

		} else if (myShowContentCode.contains("/")) {
			// Any code containing '/' is treated as a local path and given style 2, even when the
			// file is absent and refer is false.
			Log.d("hua", "getBusinessShow==local");
			File local = new File(myShowContentCode);
			Log.d("hua", "local =" + myShowContentCode + " isexist = "
					+ local.exists());

			if (!local.exists() && refer) {
				return myShow();
			}
			style = 2;
		} else {
			Log.d("hua", "getBusinessShow==contentCode");

			// A plain code keeps style 1 if either validator accepts it; only when both reject it
			// and refer is true does it fall back.
			if (!new BusinessImageValidate(myShowContentCode).validate()
					&& !new CartoonTeleshowValidate(myShowContentCode)
							.validate() && refer) {
				return myShow();
			}
		}

		return new ShowItem(myShowContentCode, style, "");
	}

}
