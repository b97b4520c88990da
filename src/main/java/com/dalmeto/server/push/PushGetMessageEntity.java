/*
 * Plain holder for one presence parsed from the fetched message list: sender user id, showtype,
 * cartonid and showurl, filled field by field as the parser meets each element.
 */
package com.dalmeto.server.push;

public class PushGetMessageEntity {
	
	private String mUid;
	
	private String mShowtype;
	
	private String mCartonid;
	
	private String mShowurl;

	public String getmUid() {
		return mUid;
	}

	public void setmUid(String mUid) {
		this.mUid = mUid;
	}

	public String getmShowtype() {
		return mShowtype;
	}

	public void setmShowtype(String mShowtype) {
		this.mShowtype = mShowtype;
	}

	public String getmCartonid() {
		return mCartonid;
	}

	public void setmCartonid(String mCartonid) {
		this.mCartonid = mCartonid;
	}

	public String getmShowurl() {
		return mShowurl;
	}

	public void setmShowurl(String mShowurl) {
		this.mShowurl = mShowurl;
	}

}
