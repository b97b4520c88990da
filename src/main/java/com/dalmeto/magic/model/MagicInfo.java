package com.dalmeto.magic.model;

import java.io.Serializable;

/**
 * One magic expression: an item of the magic market, or a message sent to or received from a
 * friend. Passed between activities as a Serializable extra ("info", "mFriend").
 */
public class MagicInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	/** sender's user id */
	private String fromUid;

	/** receiver's user id */
	private String toUid;

	/** sender's phone number */
	private String tel;

	/** sender's nickname */
	private String nickName;

	/** sender's show: content code or image URL */
	private String imgId;

	/** sender's show type */
	private String type;

	/** sender's show subtype: 2 cartoon, 1 business */
	private String subType;

	/** the magic's code; "99999" for a magic from a downloaded package */
	private String code;

	/** the item code inside a downloaded package */
	private String onLineCode;

	/** the content code of the downloaded package */
	private String mContentCode;

	/** the id of a received message */
	private String msg_id;

	/** "defult" (built in), "online" (downloaded package), "down" (still to download) */
	private String actionType;

	/** Chinese name */
	private String mCnName;

	/** English name */
	private String mEnName;

	public String getFromUid() {
		return fromUid;
	}

	public void setFromUid(String fromUid) {
		this.fromUid = fromUid;
	}

	public String getToUid() {
		return toUid;
	}

	public void setToUid(String toUid) {
		this.toUid = toUid;
	}

	public String getTel() {
		return tel;
	}

	public void setTel(String tel) {
		this.tel = tel;
	}

	public String getNickName() {
		return nickName;
	}

	public void setNickName(String nickName) {
		this.nickName = nickName;
	}

	public String getImgId() {
		return imgId;
	}

	public void setImgId(String imgId) {
		this.imgId = imgId;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getSubType() {
		return subType;
	}

	public void setSubType(String subType) {
		this.subType = subType;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getOnLineCode() {
		return onLineCode;
	}

	public void setOnLineCode(String onLineCode) {
		this.onLineCode = onLineCode;
	}

	public String getmContentCode() {
		return mContentCode;
	}

	public void setmContentCode(String mContentCode) {
		this.mContentCode = mContentCode;
	}

	public void setMsg_id(String msg_id) {
		this.msg_id = msg_id;
	}

	public String getActionType() {
		return actionType;
	}

	public void setActionType(String actionType) {
		this.actionType = actionType;
	}

	public String getmCnName() {
		return mCnName;
	}

	public void setmCnName(String mCnName) {
		this.mCnName = mCnName;
	}

	public void setmEnName(String mEnName) {
		this.mEnName = mEnName;
	}
}
