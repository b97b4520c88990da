/*
 * Serializable record of a user's profile: id, phone number, nickname, first name, gender,
 * signature, show id, avatar URL and show type. Each field has a getm/setm pair that stores and
 * returns the value as given. No serialVersionUID is declared, so Java derives one from the class
 * shape, and adding or changing fields alters it.
 */
package com.dalmeto.mode.info;

import java.io.Serializable;

public class SNSUserinfo implements Serializable {
	private String mUserId;// User ID call host number

	private String mPhoneNumber;// The phone number

	private String mNickName;// Nicknames

	private String mFirstName;// the name

	private String mGender;// sex

	/**
	 * Only this field starts as an empty string. Every other field is null until its setter runs,
	 * so readers of unset fields get null.
	 */
	private String mSignature = ""; // individualized signature

	/**
	 * May stay null when no id is supplied.
	 */
	private String mCartonID;// TelShow number and (there may not be)

	/**
	 * Null when no avatar is set.
	 */
	private String mHeadPictureURL;// avatar URL (may not)

	/**
	 * No default value, unlike the same field in ExistUserInfo.
	 */
	private String mShowType;

	public String getmUserId() {
		return mUserId;
	}

	public void setmUserId(String mUserId) {
		this.mUserId = mUserId;
	}

	public String getmPhoneNumber() {
		return mPhoneNumber;
	}

	public void setmPhoneNumber(String mPhoneNumber) {
		this.mPhoneNumber = mPhoneNumber;
	}

	public String getmNickName() {
		return mNickName;
	}

	public void setmNickName(String mNickName) {
		this.mNickName = mNickName;
	}

	public String getmFirstName() {
		return mFirstName;
	}

	public void setmFirstName(String mFirstName) {
		this.mFirstName = mFirstName;
	}

	public String getmGender() {
		return mGender;
	}

	public void setmGender(String mGender) {
		this.mGender = mGender;
	}

	public String getmCartonID() {
		return mCartonID;
	}

	public void setmCartonID(String mCartonID) {
		this.mCartonID = mCartonID;
	}

	public String getmHeadPictureURL() {
		return mHeadPictureURL;
	}

	public void setmHeadPictureURL(String mHeadPictureURL) {
		this.mHeadPictureURL = mHeadPictureURL;
	}

	public String getmSignature() {
		return mSignature;
	}

	public void setmSignature(String mSignature) {
		this.mSignature = mSignature;
	}

	public String getmShowType() {
		return mShowType;
	}

	public void setmShowType(String mShowType) {
		this.mShowType = mShowType;
	}

}
