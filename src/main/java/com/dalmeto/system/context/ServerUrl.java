/*
 * Holds the base addresses of every backend service and the full endpoint strings built from them.
 * A static block first picks one set of bases from the environment selector, then lets the
 * dalmeto.server system property replace them all. The static fields that follow then join those
 * bases with fixed paths. Java runs static initializers in source order, so the endpoint constants
 * must stay below the static block; if they moved above it, they would be built from the empty
 * placeholder strings.
 */
package com.dalmeto.system.context;

public final class ServerUrl {
	/**
	 * 0--测试环境,1--对内使用,2--业务环境
	 */
	public static final int TestEnvironment = 0;
	public static final int ImgEnvironment = 1;
	public static final int businessEnvironment = 2;

	/**
	 * Read only once, by the static block during class loading, so changing it afterwards leaves
	 * every URL as it was; a value other than the three codes takes the test branch.
	 */
	private static int whichEnvironment = businessEnvironment;

	/**
	 * Bases are left non-final so the static block can overwrite them, but the endpoint constants
	 * copy their values when the class loads, so a later assignment changes no endpoint.
	 */
	public static String TPF_URL = "";
	private static String TPFS_URL = "";
	public static String CAB_URL = "";
	public static String SYNC_URL = "";

	public static String IM_URL = "";//HTTP接口,握手服务
	public static String IM_HOST = "";//长连接地址
	public static String IM_PORT = "";//长连接端口
	/**
	 * The override in the static block never touches this, so it keeps the chosen environment's
	 * domain even when every address points elsewhere.
	 */
	public static String IM_DOMAIN = "";

	private static String TSS_URL = "";

	static {
		// Exactly one branch assigns every base, because the test case also serves as default;
		// there is no path that leaves a base empty.
		switch (whichEnvironment) {
			case businessEnvironment://业务环境
				TPF_URL = "http://tpf.showapp.example:80/";
				TPFS_URL = "https://tpf.showapp.example:443/";
				CAB_URL = "http://cab.showapp.example:80/sync";
				SYNC_URL = "http://203.0.113.5:38190/";//同步服务器地址
				IM_URL = "http://ib.showapp.example:39190/";//HTTP接口,握手服务
				IM_HOST = "203.0.113.196";//长连接地址
				IM_PORT = "80";//长连接端口
				IM_DOMAIN = "dsm.showapp.example";
				TSS_URL = "http://203.0.113.195:80/";
				break;
			case ImgEnvironment://对内环境
				TPF_URL = "http://203.0.113.5:8083/";
				TPFS_URL = "https://203.0.113.5:18442/";
				CAB_URL = "http://203.0.113.5:39081/sync";
				SYNC_URL = "http://203.0.113.5:19081/";//同步服务器地址
				IM_URL = "http://203.0.113.15:9090/";//HTTP接口,握手服务
				IM_HOST = "203.0.113.5";//长连接地址
				IM_PORT = "15221";//长连接端口
				IM_DOMAIN = "dsm.showapp.example";
				TSS_URL = "http://203.0.113.5:38182/";
				break;
			case TestEnvironment: default://测试环境
				TPF_URL = "http://203.0.113.5:18081/";
				TPFS_URL = "https://203.0.113.5:18444/";
				CAB_URL = "http://203.0.113.5:39081/sync";
				SYNC_URL = "http://203.0.113.5:19081/";//同步服务器地址
				IM_URL = "http://203.0.113.5:19190/";//HTTP接口,握手服务
				IM_HOST = "203.0.113.5";//长连接地址
				IM_PORT = "5222";//长连接端口
				IM_DOMAIN = "linux";
				TSS_URL = "http://203.0.113.5:18082/";
				break;
		}
		// One setting points every server at this machine: -Ddalmeto.server=http://127.0.0.1:PORT/
		// (XMPP on the same host, at -Ddalmeto.im.port).
		String server = System.getProperty("dalmeto.server");
		// Without the property the environment values stand; with it, one string replaces the five
		// bases. That string should end in '/', because the paths below are appended without a
		// leading slash, and CAB_URL appends "sync" directly.
		if (server != null) {
			TPF_URL = TPFS_URL = IM_URL = TSS_URL = SYNC_URL = server;
			CAB_URL = server + "sync";
			// The host is taken from the override URL, so a malformed value makes URI.create throw
			// during class loading, and a value without a host part makes getHost return null.
			IM_HOST = java.net.URI.create(server).getHost();
			// Keeps the selected environment's port unless dalmeto.im.port is set.
			IM_PORT = System.getProperty("dalmeto.im.port", IM_PORT);
		}
	}
	/**
	 * Both account bases read the same property as the static block, so an override makes them
	 * equal to the single server string; otherwise each keeps its own default.
	 */
	private static final String UPS_URL = System.getProperty("dalmeto.server", "https://setting.hicloud.com:443/");
	private static final String UP_URL = System.getProperty("dalmeto.server", "http://setting1.hicloud.com:8080/");

	//账号验证用到的接口
	public static final String USER_INDO = UPS_URL + "AccountServer/IUserInfoMng/getUserInfo";
	public static final String GET_VALIDATION = UP_URL + "AccountServer/IUserInfoMng/getSMSAuthCode";
	public static final String USE_VALIDATION = UPS_URL + "AccountServer/IUserInfoMng/userSMSAuth";
	public static final String CHK_UPSMS = UPS_URL + "AccountServer/IUserInfoMng/chkUpSMSAuth";
	public static final String GET_UPSMS = UPS_URL + "AccountServer/IUserInfoMng/getUpSMSAccessCode";
	public static final String CHG_SUB = UPS_URL + "AccountServer/IUserInfoMng/chgSubscription";
	public static final String SERVICE_TOKEN = TPFS_URL+"DSMMessage/serviceTokenAuth.action";//check token
	public static final String REPLE_ACCOUNT=TPFS_URL+"DSMMessage/replenishAccountSyn.action";//补充账号

	public static final String USER_INDO_DETAIL = TPF_URL + "DSMMessage/getUserInfo.action";
	public static final String USER_APP_INFO = TPF_URL + "DSMMessage/getUserAppSubInfo.action";
	public static final String GET_USER_INFO = TPF_URL + "DSMMessage/getUserInfoByAccount.action";
	public static final String GET_DOWNLOAD_URL =	TPF_URL + "DSMMessage/getDownloadUrl.action";
	public static final String GET_UPDATE_APPS =	TPF_URL + "DSMMessage/getUpdateApps.action";
	public static final String SUBSCRIBE =	TPF_URL + "DSMMessage/subscribeApplication.action";
	public static final String CHECKUSEREXIST = TPF_URL + "DSMMessage/getUserExistInfo.action";
	public static final String UPDATE_USER_INFO=TPFS_URL + "DSMMessage/getUpdateUserInfo.action";//更新用户资料
	public static final String UPDATE_CALL_SHOW=TPF_URL + "DSMMessage/updateCallerShow.action";//更新用户自定义来电秀
	public static final String UPLOAD_HEAD=TPF_URL + "DSMMessage/uploadImg2UGC.action";  		//上传头像

	//客户端升级接口
	public static final String CLIENT_UPDATE_URL = TSS_URL + "OUS/webService/checkVersion.action";
	public static final String OFFICAIL_HOME_URL = "http://m.showapp.example  ";
	public static final String UPDATE_SERVICE = IM_URL + "plugins/updateImage/updateservice";
	//绑定云同步账号
	public static final String SYNC_CONTACTS = SYNC_URL + "v1/contacts/me?ER=1";
	/**
	 * Ends with "?uid=", so the caller must append the id value directly.
	 */
	public static final String UPDATE_CONTACT_FRIENDSHIP_URL = TPF_URL + "DSMMessage/UpdateContactFriendship.action?uid=";
	//刷新好友
	public static final String REFRESH_FREND =	TPF_URL + "DSMMessage/getFriendAndFolloweeList.action";
	//下载好友壳子
	public static final String DOWNLOAD_FRIEND_SHAPE =	TPF_URL + "DSMMessage/downloadMaterialImage.action";
	public static final String DELETE_FREND = TPFS_URL + "DSMMessage/RemoveDSMFriend.action";
	public static final String DELETE_FRENDS = TPFS_URL + "DSMMessage/removeMultiFriend.action";//删除好友
	public static final String EDIT_REMARK = TPF_URL + "DSMMessage/updateFriendRemark.action";//更新备注
	public static final String SEND_MESSAGE = TPF_URL + "DSMMessage/sendMessage.action";
	/**
	 * Query fragments: the first starts with '?' and the second with '&', so they must be joined
	 * in this order after a path that has no query yet.
	 */
	public static final String DELETE_FREND_UID="?uid=";
	public static final String DELETE_FREND_VID="&viewerID=";

	public static final String SEND_FRIENDSHIP_URL = TPFS_URL + "DSMMessage/SendFriendRequest.action";
	public static final String CONFIRM_FRIENDSHIP_URL = TPFS_URL + "DSMMessage/ConfirmFriendRequest.action";
	public static final String SEARCH_FRIEND_URL = TPFS_URL + "DSMMessage/searchUserOfApp.action";

	//市场相关接口
	public static final String CREATETRADE =	TPF_URL + "DSMMessage/createTrade.action";
	public static final String MARKET_LIST =	TPF_URL + "DSMMessage/getContentByType.action";
	public static final String MARKET_CAT_LIST =	TPF_URL + "DSMMessage/categoryAjax.action";
	public static final String MARKET_DETAIL =	TPF_URL + "DSMMessage/getContentDetailView.action";
	public static final String MARKET_TYPELIST =	TPF_URL + "DSMMessage/getCategory.action";
	//IM相关接口
	public static final String IM_SENDMSG =	IM_URL + "plugins/sendpresence/preservice";
	public static final String IM_REG_PUSH =	IM_URL + "plugins/aimi/registerpush";
	public static final String IM_GETMESSAGE =	IM_URL + "plugins/aimi/getmessage";
	public static final String SYNC_ACCOUNT =	TPF_URL + "/DSMMessage/syncAccout.action";
	public static final String DEL_ACCOUNT =TPF_URL + "/DSMMessage/delSyncAccout.action";
	public static final String QUERY_CALLER_HISTORY_IMAGE = TPF_URL + "DSMMessage/queryCallerHistoryImage.action";
	public static final String HISTORY_DELETE = TPF_URL + "DSMMessage/removeHistoryShows.action";//删除历史来电秀
	//信任登录
	public static final String SYNC_ACCOUNT_URL = TPF_URL + "DSMMessage/getAouthUrl.action";
	public static final String GET_SYNC_ACCOUNT = TPF_URL + "DSMMessage/showSyncAccount.action";
	public static final String MAGIC_URL =	IM_URL + "plugins/aimi/interactservice";
	public static final String GET_PUSH_MAGIC =	IM_URL + "plugins/aimi/getinteractmessages";


	public static final String APK_DOWNLOAD_URL="http://t.cn/zWiTVai";



	/**
	 * A private constructor and a final class mean the type exists only for its static fields.
	 */
	private ServerUrl() {

	}
}
