package com.dalmeto.logic.updatefriend;

/**
 * One row of the download_queue table: a friend's show that still has to be downloaded.
 */
public class DownloadQueueItem {

	/** user_id: the friend whose show changed */
	private String mUserId;

	/** url: the show's content code, or the URL of a DIY image */
	private String mUrl;

	/** type: the server's show type (2 cartoon, otherwise business) */
	private int mType;

	/** encoded_name: the name of the saved file */
	private String mEncodedName;

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		this.mUserId = userId;
	}

	public String getUrl() {
		return mUrl;
	}

	public void setUrl(String url) {
		this.mUrl = url;
	}

	public int getType() {
		return mType;
	}

	public void setType(int type) {
		this.mType = type;
	}

	/**
	 * The value of the encoded_name column, as set by setEncodedName.
	 */
	public String getOrginalName() {
		return mEncodedName;
	}

	public void setEncodedName(String encodedName) {
		this.mEncodedName = encodedName;
	}
}
