/*
 * Shared constants for the friend features: operation-code strings, page and total query limits,
 * integer result codes for refresh, edit and delete outcomes, a broadcast action for refreshing
 * the friend tab, and a few small sound-related values.
 */
package com.dalmeto.friend;

public class GlobalFriend {
	/** 操作码 **/
	public static final String OPERATION_CODE = "000000";
	/**
	 * An eight-character counterpart to the six-character OPERATION_CODE.
	 */
	public static final String D_OPERATION_CODE = "00000000";
	/** 好友列表每页最多个数 **/
	public static final int QUERY_COUNT = 100;
	/** 好友列表总共查询个数，到云端或本地数据库 **/
	public static final int QUERY_TOTAL_COUNT = 10000;
	/** 好友同步，到云端联系人数量 **/
	public static final int QUERY_SYNC_CONTACT_COUNT = 90;
	/** 系统处理未知错误 **/
	public static final int SYSTEM_ERROR = 98;
	
	
	/**
	 * Result codes 98 through 107 each have a different value, so a receiver can tell a system
	 * error, no data, and each success or failure apart.
	 */
	public static final int FRESH_NODATA = 99;
	/** 刷新好友成功，提示好友刷新成功 **/
	public static final int FRESH_SUCCESS = 100;
	/** 刷新好友失败，提示好友刷新失败 **/
	public static final int FRESH_ERROR = 101;
	/** 编辑好友成功，提示好友编辑成功 **/
	public static final int EDIT_SUCCESS = 102;
	/** 编辑好友失败，提示好友编辑失败 **/
	public static final int EDIT_ERROR = 103;
	/** 删除好友成功，提示好友删除成功 **/
	public static final int DELETE_SUCCESS = 104;
	/** 删除好友失败，提示好友删除失败 **/
	public static final int DELETE_ERROR = 105;
	/** 删除所有好友成功，提示好友删除成功 **/
	public static final int DELETE_ALL_SUCCESS = 106;
	/** 删除所有好友失败，提示好友删除失败 **/
	public static final int DELETE_ALL_ERROR = 107;
	/** 广播旧的好友列表，action**/
	public static final String BROAD_REFRESH_FRIENDTAB = "com.dalmeto.friend.refresh";
	/**
	 * 111 and 113 lie outside the 98–107 result range, so they never collide with those codes.
	 */
	public static final int ACTION_NOTIFY_FRESH = 111;
	
	
	public static final int START_NETREFRESH = 113;
	
	
	/** 修改铃声 0**/
	public static final int CHANGESOUND = 0;
	/** 重复发声 1**/
	public static final int REPEATSPEAK = 1;
	/** 4 **/
	public static final int FOUR = 4;
	/** -1 **/
	public static final int NEGATIVE_ONE = -1;
}
