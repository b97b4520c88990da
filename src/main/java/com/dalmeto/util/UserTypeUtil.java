package com.dalmeto.util;

import android.text.TextUtils;

/**
 * 用户跟商家共用一个展示包时 ，做个转义，如type为2，showtype为2则为第三方展示包，否则播放商家或个人展示包。
 */
public final class UserTypeUtil {

	private static final String SERVER_TYPE_URL = "0"; // 取图片的URL地址
	private static final String SERVER_TYPE_CONTENTCODE = "2"; // 取图片的id
	private static final String SERVER_SUBTYPE_IMG = "1"; // 传的是静动画
	private static final String SERVER_SUBTYPE_CARTOON = "2"; // 传的是三方皮肤

	/**
	 * @param dalmetoType
	 *            从后台获取的类型(终端获取的)
	 * @param dalmetoShowtype
	 *            跟类型搭配使用，获取后台区分不同资源类型 (终端获取的)
	 * @return > 本地使用类型 ： 0第三方展示包， 1个人/商家展示包， -1参数为空
	 */
	public static int getLocalShowtype(String dalmetoType, String dalmetoShowtype) {
		if(TextUtils.isEmpty(dalmetoType) || TextUtils.isEmpty(dalmetoShowtype)) {
			return -1;
		}
		
		int localType = 1;
		// Only the pair type "2" with showtype "2" maps to 0. Every other non-empty pair maps to
		// 1.
		if (SERVER_TYPE_CONTENTCODE.equals(dalmetoType)
				&& ("2".equals(dalmetoShowtype))) {
			localType = 0; // 第三方展示包
		}

		return localType;
	}
	
	/**
	 * 根据后台转义Ddshow_Type 和Ddshow_showType 获取本地 标识类型
	 * [商家展示包和个人展示包使用的一个标示]
	 * @param dalmetoType
	 * @param dalmetoShowtype
	 * @return 
	 */
	public static boolean isLocalBusinessShowtype(String dalmetoType, String dalmetoShowtype) {
		int localType = getLocalShowtype(dalmetoType, dalmetoShowtype);
		
		// An empty argument gives -1, which counts as business, so this returns true.
		return !(localType == 0);
	}
	
	/**
	 * 根据服务器下发type来判断是否走动画还是皮肤getphoto接口
	 * @param serverType
	 * @return type为0(取url地址)时返回false，否则返回true
	 */
	public static boolean isGetPhotoContentId(String serverType, String serverSubType) {
		boolean returnValue = true;
		
		// Any value other than "0", including null, yields true.
		if(SERVER_TYPE_URL.equals(serverType)) {
			returnValue = false;
		} else if (SERVER_TYPE_CONTENTCODE.equals(serverType)) {
			returnValue = true;
		}
		return returnValue;
	}
	
	/**
	 * 获取服务器下发类型： type + subType
	 * @param localType
	 * @param useContentId ture:以获取id的形式,false:已下载url的形式
	 */
	public static String getServerType(int localType,
			boolean useContentId) {
		String returnValue = "2";
		
		// The result depends only on useContentId.
		if(!useContentId) {
			returnValue = SERVER_TYPE_URL;
		} else {
			returnValue = SERVER_TYPE_CONTENTCODE;
		}
		return returnValue;
	}
	
	public static String getServerSubtype(
			int localType, boolean useContentId) {
		String returnValue = SERVER_SUBTYPE_IMG;
		
		// Only localType 0 selects the cartoon subtype. Both 1 and -1 get "1".
		if(localType == 0) {
			returnValue = SERVER_SUBTYPE_CARTOON;
		}
		return returnValue;
	}
	

}
