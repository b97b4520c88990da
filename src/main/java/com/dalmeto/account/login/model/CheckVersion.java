package com.dalmeto.account.login.model;

/**
 * 客户端升级检查的结果 (the checkVersion reply of the update server).
 * status: "0" optional update, "1" up to date, "3" forced update; forceupdate "1" also forces it.
 * url is the download address of the new client.
 */
public class CheckVersion {

	// 状态
	private String mStatus;
	// 名称
	private String mName;
	// 新版本号
	private String mVersion;
	// 版本标识
	private String mVersionID;
	// 版本描述
	private String mDescription;
	// 文件类型
	private String mFiletype;
	// 下载地址
	private String mUrl;
	// 是否强制升级
	private String mForceupdate;

	public CheckVersion() {
	}

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String pStatus) {
		this.mStatus = pStatus;
	}

	public void setName(String pName) {
		this.mName = pName;
	}

	public String getVersion() {
		return mVersion;
	}

	public void setVersion(String pVersion) {
		this.mVersion = pVersion;
	}

	public void setVersionID(String pVersionID) {
		this.mVersionID = pVersionID;
	}

	public void setDescription(String pDescription) {
		this.mDescription = pDescription;
	}

	public void setFiletype(String pFiletype) {
		this.mFiletype = pFiletype;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String pUrl) {
		this.mUrl = pUrl;
	}

	public String getForceupdate() {
		return mForceupdate;
	}

	public void setForceupdate(String pForceupdate) {
		this.mForceupdate = pForceupdate;
	}

	@Override
	public String toString() {
		return "CheckVersion [status=" + mStatus + ", name=" + mName + ", version=" + mVersion
				+ ", versionID=" + mVersionID + ", description=" + mDescription + ", filetype="
				+ mFiletype + ", url=" + mUrl + ", forceupdate=" + mForceupdate + "]";
	}
}
