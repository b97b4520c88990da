/*
 * Pairs a received MagicInfo with the animation URL built for it, one entry per queued message in
 * MagicManager's msgList.
 */
package com.dalmeto.magic.model;

public class MsgCacheInfo {
	private MagicInfo magicInfo;

	public MagicInfo getMagicInfo() {
		return magicInfo;
	}

	public void setMagicInfo(MagicInfo magicInfo) {
		this.magicInfo = magicInfo;
	}

	private String flashUrl;

	public String getFlashUrl() {
		return flashUrl;
	}

	public void setFlashUrl(String flashUrl) {
		this.flashUrl = flashUrl;
	}

}
