/*
 * A serializable data holder for one friend or contact: profile text, counts, int-coded flags,
 * photo bytes and address, plus constants for the flag codes. Most members are plain getter and
 * setter pairs that store and return values with no checks. getName is the exception: it falls
 * back to the nickname, so display code gets some label when only a nickname is known.
 */
package com.dalmeto.friend.model;

import java.io.Serializable;

public class Friend implements Serializable {
	/**
	 * A fixed serialVersionUID keeps instances serialized before a compatible field change
	 * readable. Changing the number makes earlier serialized instances fail to deserialize.
	 */
	private static final long serialVersionUID = 6797238734471895100L;

	/** 应用编号 **/
	private String mAppId = null;

	/** 用户ID号 **/
	private String mUserId = null;

	/** 等级类型 **/
	private String mRatingType = null;

	/** 记录创建日期 **/
	private String mCreationDate = null;

	/** 好友总数 **/
	private int mCountOfFriend = 0;

	/** 关注的作者数 **/
	private int mCountOfFollowee = 0;

	/** 关注者总数 **/
	private int mCountOfFollower = 0;

	/** 记录更新日期 **/
	private String mUpdateDate = null;

	/** 友谊 **/
	private String mFriendship = null;

	/** 留言 **/
	private String mRemark = null;

	/** 年龄 **/
	private int mAge = 0;

	/** 手机号 **/
	private String mPhoneNumber = null;

	/** 手机号区号 （e.g. 86 , 1 , 852） **/
	private String mPhoneArea = null;

	/** 标示是否删除了 0--未删除，1--已经删除 **/
	private int mIsDeleted = 0;

	/** 好友标识号 **/
	private String mContentCode = null;

	/** 姓名 **/
	private String mName = null;

	/** 标识是否为网络好友 **/
	private int mIsNetFriend = 0;
	/** 标识是否是名片样式好友 */
	private int mIsBusinessStyle = -1;

	/** 标识签名 */
	private String mSignature = null;

	/** 手机端显示的ID **/
	private String mPhoneShowURL = null;

	/** 性别(0:UNKNOWN，1:MALE，2:FEMALE) */
	private int mGender = 0;

	/** 昵称 **/
	private String mNickName = null;

	/** 住址 **/
	private String mAddress = null;

	/** 是否被选中(调用好友详细信息需要) **/
	private boolean mIsChecked = false;

	/** 名字的第一个拼音 **/
	private String mFirstLetter = null;

	/** 标识是否关注 0--未关注，1--已关注 **/
	private int mIsAttention = 0;
	/**照片字节码**/
	private byte[] mPhotoByte = null;
	/**照片地址**/
	private String mPhotoAddress = null;
	/**标识用于标记本地联系人，当此值为0时，标识该联系人是之前已添加至通讯录中，若1，则标识是新添加的联系人*/
	private int mContactAdded = 0;
	/** 标识为本地好友 **/
	public static final int FRIEND_LOCAL = 0;
	/** 标识为网络好友 **/
	public static final int FRIEND_NET = 1;
	/** 标识邀请状态为已邀请 **/
	public static final int FRIEND_INVITED = 2;
	/** 表示删除好友为未被删除 */
	public static final int FRIEND_UNDELETE = 0;
	/** 表示删除好友为已被删除 */
	public static final int FRIEND_DELETE = 1;
	
	/**联系人表中联系人为新**/
	public static final int CONTACTS_NEW=0;
	/**联系人表中联系人为旧**/
	public static final int CONTACTS_OLD=1;
	
	/**表示已加注**/
	public static final int HAS_ATTENTIONED = 1;
	/**表示未加注**/
	public static final int NOT_ATTENTIONED = 0;
	
	/** 性别为未知定义 */
	public static final int GENDER_UNDEFINED = 0;

	/** 性别为男定义 */
	public static final int GENDER_MALE = 1;

	/** 性别为女定义 */
	public static final int GENDER_FEMALE = 2;

	/**
	 * All fields keep their declared defaults: null strings and 0 ints, except mIsBusinessStyle,
	 * which starts at -1.
	 */
	public Friend() {
		super();
	}

	public String getAppId() {
		return mAppId;
	}

	public void setAppId(String appId) {
		mAppId = appId;
	}

	public String getUserId() {
		return mUserId;
	}

	public void setUserId(String userId) {
		mUserId = userId;
	}

	public String getRatingType() {
		return mRatingType;
	}

	public void setRatingType(String ratingType) {
		mRatingType = ratingType;
	}

	public String getCreationDate() {
		return mCreationDate;
	}

	public void setCreationDate(String creationDate) {
		mCreationDate = creationDate;
	}

	public int getCountOfFriend() {
		return mCountOfFriend;
	}

	public void setCountOfFriend(int countOfFriend) {
		mCountOfFriend = countOfFriend;
	}

	public int getCountOfFollowee() {
		return mCountOfFollowee;
	}

	public void setCountOfFollowee(int countOfFollowee) {
		mCountOfFollowee = countOfFollowee;
	}

	public int getCountOfFollower() {
		return mCountOfFollower;
	}

	public void setCountOfFollower(int countOfFollower) {
		mCountOfFollower = countOfFollower;
	}

	public String getUpdateDate() {
		return mUpdateDate;
	}

	public void setUpdateDate(String updateDate) {
		mUpdateDate = updateDate;
	}

	public String getFriendship() {
		return mFriendship;
	}

	public void setFriendship(String friendship) {
		mFriendship = friendship;
	}

	public String getRemark() {
		return mRemark;
	}

	public void setRemark(String remark) {
		mRemark = remark;
	}

	public int getAge() {
		return mAge;
	}

	public void setAge(int age) {
		mAge = age;
	}

	public String getPhoneNumber() {
		return mPhoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		mPhoneNumber = phoneNumber;
	}

	public String getmPhoneArea() {
		return mPhoneArea;
	}

	public void setmPhoneArea(String phoneArea) {
		mPhoneArea = phoneArea;
	}

	/**
	 * The field comment says 0 means not deleted and 1 means deleted, matching FRIEND_UNDELETE and
	 * FRIEND_DELETE. The setter accepts any int.
	 */
	public int getIsDeleted() {
		return mIsDeleted;
	}

	public void setIsDeleted(int isDeleted) {
		mIsDeleted = isDeleted;
	}

	public String getContentCode() {
		return mContentCode;
	}

	public void setContentCode(String contentCode) {
		mContentCode = contentCode;
	}

	public String getPhoneShowURL() {
		return mPhoneShowURL;
	}

	/**
	 * Per the field comment, 0 is unknown, 1 is male and 2 is female, as in the GENDER_*
	 * constants. Other values are stored unchecked.
	 */
	public int getGender() {
		return mGender;
	}

	public void setGender(int gender) {
		this.mGender = gender;
	}

	public void setmPhoneShowURL(String phoneShowURL) {
		mPhoneShowURL = phoneShowURL;
	}

	/**
	 * Treats null and "" alike. For example, name "" with nickname "Tom" gives "Tom". When both
	 * are null, the result is null.
	 */
	public String getName() {
		if (mName == null || "".equals(mName)) {
			return getNickName();
		}
		return mName;
	}
	

	public String getSignature() {
		return mSignature;
	}

	public void setSignature(String signature) {
		this.mSignature = signature;
	}

	/**
	 * Returns an int, not a boolean. The default -1 means unset, and UIHelper treats only 1 as
	 * business style.
	 */
	public int isBusinessStyle() {
		return mIsBusinessStyle;
	}

	public void setBusinessStyle(int isBusinessStyle) {
		this.mIsBusinessStyle = isBusinessStyle;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public int getIsNetFriend() {
		return mIsNetFriend;
	}

	public void setIsNetFriend(int isNetFriend) {
		this.mIsNetFriend = isNetFriend;
	}

	public String getNickName() {
		return mNickName;
	}

	public void setNickName(String nickName) {
		this.mNickName = nickName;
	}

	public String getAddress() {
		return mAddress;
	}

	public void setAddress(String address) {
		this.mAddress = address;
	}

	public boolean isIsChecked() {
		return mIsChecked;
	}

	public void setIsChecked(boolean isChecked) {
		this.mIsChecked = isChecked;
	}

	public String getFirstLetter() {
		return mFirstLetter;
	}

	public void setFirstLetter(String firstLetter) {
		this.mFirstLetter = firstLetter;
	}

	@Override
	public String toString() {
		// The raw mName is printed without the nickname fallback. mPhoneArea, mIsAttention,
		// mPhotoByte, mPhotoAddress and mContactAdded are left out.
		return "Friend [mAddress=" + mAddress + ", mAge=" + mAge + ", mAppId="
				+ mAppId + ", mContentCode=" + mContentCode
				+ ", mCountOfFollowee=" + mCountOfFollowee
				+ ", mCountOfFollower=" + mCountOfFollower
				+ ", mCountOfFriend=" + mCountOfFriend + ", mCreationDate="
				+ mCreationDate + ", mFirstLetter=" + mFirstLetter
				+ ", mFriendship=" + mFriendship + ", mGender=" + mGender
				+ ", mIsBusinessStyle=" + mIsBusinessStyle + ", mIsChecked="
				+ mIsChecked + ", mIsDeleted=" + mIsDeleted + ", mIsNetFriend="
				+ mIsNetFriend + ", mName=" + mName + ", mNickName="
				+ mNickName + ", mPhoneNumber=" + mPhoneNumber
				+ ", mPhoneShowURL=" + mPhoneShowURL + ", mRatingType="
				+ mRatingType + ", mRemark=" + mRemark + ", mSignature="
				+ mSignature + ", mUpdateDate=" + mUpdateDate + ", mUserId="
				+ mUserId + "]";
	}

	/**
	 * The field comment gives 0 as not followed and 1 as followed, the same values as
	 * NOT_ATTENTIONED and HAS_ATTENTIONED.
	 */
	public int getIsAttention() {
		return mIsAttention;
	}

	public void setIsAttention(int isAttention) {
		this.mIsAttention = isAttention;
	}

	/**
	 * Returns the stored array itself, so a caller's changes to it show up in this object.
	 */
	public byte[] getPhotoByte() {
		return mPhotoByte;
	}

	/**
	 * Keeps the array reference passed in, so later changes by the caller reach this object.
	 */
	public void setmPhotoByte(byte[] photoByte) {
		this.mPhotoByte = photoByte;
	}

	public String getPhotoAddress() {
		return mPhotoAddress;
	}

	public void setPhotoAddress(String photoAddress) {
		this.mPhotoAddress = photoAddress;
	}

	/**
	 * Per the field comment, 0 marks a contact already in the address book and 1 marks a newly
	 * added one.
	 */
	public int getContactAdded() {
		return mContactAdded;
	}

	public void setContactAdded(int contactAdded) {
		this.mContactAdded = contactAdded;
	}
	
}
