package com.dalmeto.mode.info;

import java.io.Serializable;

/**
 * Every field starts as an empty string, so unset values read as "" rather than null.
 */
public class ExistUserInfo implements Serializable {

	public String mUserId = ""; // User ID calling number

	public String mNickName = ""; // nickname

	public String mGender = ""; // sex

	public String mSignature = ""; // personalized signature

	public String mPhoneNumber = ""; // phone number

	public String mName = ""; // name

	public String mShowType = ""; // TelShow type

	public String mCartonID = ""; // TelShow ID

	public String mType = "";

	public String mSubType = "";

	public String mPhotoContentId = "";

	public String mPhotoUrl = "";
}
