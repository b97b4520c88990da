package com.dalmeto.logic.updatefriend;

/**
 *  某个好友在导航栏信息更新下载过程中的消息回调.
 */
public interface UpdateFriendListener {
	
	/**
	 * 获取好友信息成功，准备下载该好友展播换量.
	 */
	public void onStartDownloadingFriend();
	
	/**
	 * 下载好友展播换量完毕.
	 */
	public void onDownloadFriendFinished();
	
	/**
	 * 解压好友的展播换量完毕.
	 */
	public void onUnZipFriendFinish();
	
}
