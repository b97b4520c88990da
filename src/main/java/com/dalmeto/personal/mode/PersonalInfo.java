/*
 * Holds one user's profile and converts it to and from server formats. Scalar fields are strings,
 * and the contact categories are string maps keyed by fixed names. toJSon builds the outgoing JSON
 * body. parserJson and parserXml fill fields from a response and copy chosen values into a
 * caller-supplied SharedPreferences.Editor under fixed keys. Neither parser commits or applies the
 * editor, so the caller must do that afterwards. parserXml also switches the cartoon display flag
 * in AppConfig, so calling it changes app-wide state as well as this object.
 */
package com.dalmeto.personal.mode;

import android.content.SharedPreferences;

import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.UserTypeUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.Serializable;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Every instance field is a String or a HashMap of strings, so the whole profile can be serialized
 * as it stands.
 */
public class PersonalInfo implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * Static, so the logger is not part of the serialized state.
	 */
	private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(PersonalInfo.class);
	/**
	 * Each setter turns null into "" (or an empty map), but the parsers assign fields directly and
	 * can store null.
	 */
	private String mUserId = "";
	private String mPhoneNumber  = "";
	private String mNickName = "";
	private String mFirstName = "";
	private String mGender = "";
	private String mCartonID = "";
	private String mBirthDate = "";
	private String mAddress = "";
	private String mOccupation = "";
	private String mHeadPictureURL = "";
	private String mNationalCode = "";
	private String mProvince = "";
	private String mCity = "";
	private String mPasswordPrompt = "";
	private String mPasswordAnswer = "";
	
	/**
	 * toJSon reads only a fixed set of keys per map, for example family, work, fax, mobile and
	 * other here, so any other key in a map is never sent.
	 */
	private HashMap<String, String> mPhonenum = new HashMap<String, String>();//手机号码列表
	private HashMap<String, String> mEmail = new HashMap<String, String>();//邮箱列表
	private HashMap<String, String> mIm = new HashMap<String, String>();//im列表
	private HashMap<String, String> mCompany = new HashMap<String, String>();//公司列表
	private HashMap<String, String> mSchool = new HashMap<String, String>();//学校列表
	private HashMap<String, String> mWebsites = new HashMap<String, String>();//网址列表
	private HashMap<String, String> mAddresses = new HashMap<String, String>();//地址列表
	private String mCoverUrl = "";//封面 
	/**
	 * A single string, not a parsed list; toJSon sends it as the only element of a one-item JSON
	 * array.
	 */
	private String mMobilePhoneList = "";//附属手机号列表
	private String mEmailList = "";//附属邮箱列表
	private String mSignature = "";
	private String mServiceFlag = "";
	
	private String mSecurityEmail = "";
	private String mSecurityEmailStatus = "";
	private String mSecurityPhone = "";
	private String mSecurityPhoneStatus = "";
	private String mShowType = "";
	
	public String getmShowType() {
		return mShowType;
	}

	public void setmShowType(String mShowType) {
		this.mShowType = mShowType==null? "" : mShowType;
	}

	public String getmSecurityEmail() {
		return mSecurityEmail;
	}

	public void setSecurityEmail(String mSecurityEmail) {
		this.mSecurityEmail = mSecurityEmail==null? "" : mSecurityEmail;
	}

	public String getSecurityEmailStatus() {
		return mSecurityEmailStatus;
	}

	public void setSecurityEmailStatus(String mSecurityEmailStatus) {
		this.mSecurityEmailStatus = mSecurityEmailStatus==null? "" : mSecurityEmailStatus;
	}

	public String getSecurityPhone() {
		return mSecurityPhone;
	}

	public void setSecurityPhone(String mSecurityPhone) {
		this.mSecurityPhone = mSecurityPhone==null? "" : mSecurityPhone;
	}

	public String getSecurityPhoneStatus() {
		return mSecurityPhoneStatus;
	}

	public void setSecurityPhoneStatus(String mSecurityPhoneStatus) {
		this.mSecurityPhoneStatus = mSecurityPhoneStatus==null? "" : mSecurityPhoneStatus;
	}

	public String getmServiceFlag() {
		return mServiceFlag;
	}

	public void setmServiceFlag(String mServiceFlag) {
		this.mServiceFlag = mServiceFlag==null? "" : mServiceFlag;
	}

	public String getmUserId() {
		return mUserId;
	}

	public void setmUserId(String mUserId) {
		this.mUserId = mUserId==null? "" : mUserId;
	}

	public String getmPhoneNumber() {
		return mPhoneNumber;
	}

	public void setmPhoneNumber(String mPhoneNumber) {
		this.mPhoneNumber = mPhoneNumber==null? "" : mPhoneNumber;
	}

	public String getmNickName() {
		return mNickName;
	}

	public void setmNickName(String mNickName) {
		this.mNickName = mNickName==null? "" : mNickName;
	}

	public String getmFirstName() {
		return mFirstName;
	}

	public void setmFirstName(String mFirstName) {
		this.mFirstName = mFirstName==null? "" : mFirstName;
	}

	public String getmGender() {
		return mGender;
	}

	public void setmGender(String mGender) {
		this.mGender = mGender==null? "" : mGender;
	}

	public String getmCartonID() {
		return mCartonID;
	}

	public void setmCartonID(String mCartonID) {
		this.mCartonID = mCartonID==null? "" : mCartonID;
	}

	public String getmBirthDate() {
		return mBirthDate;
	}

	public void setmBirthDate(String mBirthDate) {
		this.mBirthDate = mBirthDate==null? "" : mBirthDate;
	}

	public String getmAddress() {
		return mAddress;
	}

	public void setmAddress(String mAddress) {
		this.mAddress = mAddress==null? "" : mAddress;
	}

	public String getmOccupation() {
		return mOccupation;
	}

	public void setmOccupation(String mOccupation) {
		this.mOccupation = mOccupation==null? "" : mOccupation;
	}

	public String getmHeadPictureURL() {
		return mHeadPictureURL;
	}

	public void setmHeadPictureURL(String mHeadPictureURL) {
		this.mHeadPictureURL = mHeadPictureURL==null? "" : mHeadPictureURL;
	}

	public String getmNationalCode() {
		return mNationalCode;
	}

	public void setmNationalCode(String mNationalCode) {
		this.mNationalCode = mNationalCode==null? "" : mNationalCode;
	}

	public String getmProvince() {
		return mProvince;
	}

	public void setmProvince(String mProvince) {
		this.mProvince = mProvince==null? "" : mProvince;
	}

	public String getmCity() {
		return mCity;
	}

	public void setmCity(String mCity) {
		this.mCity = mCity==null? "" : mCity;
	}

	public String getmPasswordPrompt() {
		return mPasswordPrompt;
	}

	public void setmPasswordPrompt(String mPasswordPrompt) {
		this.mPasswordPrompt = mPasswordPrompt==null? "" : mPasswordPrompt;
	}

	public String getmPasswordAnswer() {
		return mPasswordAnswer;
	}

	public void setmPasswordAnswer(String mPasswordAnswer) {
		this.mPasswordAnswer = mPasswordAnswer==null? "" : mPasswordAnswer;
	}

	public HashMap<String, String> getmPhonenum() {
		return mPhonenum;
	}

	public void setmPhonenum(HashMap<String, String> mPhonenum) {
		this.mPhonenum = mPhonenum==null? new HashMap<String, String>() : mPhonenum;
	}

	public HashMap<String, String> getmEmail() {
		return mEmail;
	}

	public void setmEmail(HashMap<String, String> mEmail) {
		this.mEmail = mEmail==null? new HashMap<String, String>() : mEmail;
	}

	public HashMap<String, String> getmIm() {
		return mIm;
	}

	public void setmIm(HashMap<String, String> mIm) {
		this.mIm = mIm==null? new HashMap<String, String>() : mIm;
	}

	public HashMap<String, String> getmCompany() {
		return mCompany;
	}

	public void setmCompany(HashMap<String, String> mCompany) {
		this.mCompany = mCompany==null? new HashMap<String, String>() : mCompany;
	}

	public HashMap<String, String> getmSchool() {
		return mSchool;
	}

	public void setmSchool(HashMap<String, String> mSchool) {
		this.mSchool = mSchool==null? new HashMap<String, String>() : mSchool;
	}

	public HashMap<String, String> getmWebsites() {
		return mWebsites;
	}

	public void setmWebsites(HashMap<String, String> mWebsites) {
		this.mWebsites = mWebsites==null? new HashMap<String, String>() : mWebsites;
	}

	public HashMap<String, String> getmAddresses() {
		return mAddresses;
	}

	public void setmAddresses(HashMap<String, String> mAddresses) {
		this.mAddresses = mAddresses==null? new HashMap<String, String>() : mAddresses;
	}

	public String getmCoverUrl() {
		return mCoverUrl;
	}

	public void setmCoverUrl(String mCoverUrl) {
		this.mCoverUrl = mCoverUrl==null? "" : mCoverUrl;
	}

	public String getmMobilePhoneList() {
		return mMobilePhoneList;
	}

	public void setmMobilePhoneList(String mMobilePhoneList) {
		this.mMobilePhoneList = mMobilePhoneList==null? "" : mMobilePhoneList;
	}

	public String getmEmailList() {
		return mEmailList;
	}

	public void setmEmailList(String mEmailList) {
		this.mEmailList = mEmailList==null? "" : mEmailList;
	}

	public String getmSignature() {
		return mSignature;
	}

	public void setmSignature(String mSignature) {
		this.mSignature = mSignature==null? "" : mSignature;
	}

	/**
	 * Result shape is {userID, userInfoList{...}, mobilePhoneList:[...], emailList:[...]}. The
	 * operation argument is not read. A category map is copied key by key only when it is
	 * non-empty, otherwise its JSON object stays {}. With org.json, putting a null value removes
	 * the key, so {"mobile":"123"} yields phonenum {"mobile":"123"} with no other keys.
	 */
	public JSONObject toJSon(int operation) throws JSONException {
		JSONObject data = new JSONObject();
		JSONObject userInfoList = new JSONObject();
		JSONObject addresses = new JSONObject();
		JSONObject websites = new JSONObject();
		JSONObject school = new JSONObject();
		JSONObject company = new JSONObject();
		JSONObject im = new JSONObject();
		JSONObject email = new JSONObject();
		JSONObject phonenum = new JSONObject();
		JSONArray phoneListArray = new JSONArray();
		JSONArray emailListArray = new JSONArray();
		
		if(null != mPhonenum && !mPhonenum.isEmpty()){
			phonenum.put("family", mPhonenum.get("family"));
			phonenum.put("work", mPhonenum.get("work"));
			phonenum.put("fax", mPhonenum.get("fax"));
			phonenum.put("mobile", mPhonenum.get("mobile"));
			phonenum.put("other", mPhonenum.get("other"));
			
		}
		if(null != mEmail && !mEmail.isEmpty()){
			email.put("family", mEmail.get("family"));
			email.put("work", mEmail.get("work"));
			email.put("other", mEmail.get("other"));
		}
		if(null != mIm && !mIm.isEmpty()){
			im.put("qq", mIm.get("qq"));
			im.put("yahoo", mIm.get("yahoo"));
			im.put("msn", mIm.get("msn"));
			im.put("gtalk", mIm.get("gtalk"));
			im.put("skype", mIm.get("skype"));
			im.put("otherim", mIm.get("otherim"));
		}
		
		if(null != mCompany && !mCompany.isEmpty()){
			company.put("company", mCompany.get("company"));
			company.put("othercompany", mCompany.get("othercompany"));
		}
		
		if(null != mSchool && !mSchool.isEmpty()){
			school.put("university", mSchool.get("university"));
			school.put("seniorHigh", mSchool.get("seniorHigh"));
			school.put("high", mSchool.get("high"));
			school.put("primary", mSchool.get("primary"));
			school.put("schoolother", mSchool.get("schoolother"));		
		}

		if(null != mWebsites && !mWebsites.isEmpty()){
			websites.put("blog", mWebsites.get("blog"));
			websites.put("family", mWebsites.get("family"));
			websites.put("work", mWebsites.get("work"));
			websites.put("other", mWebsites.get("other"));		
		}

		if(null != mAddresses && !mAddresses.isEmpty()){
			addresses.put("family", mAddresses.get("family"));
			addresses.put("work", mAddresses.get("work"));
			addresses.put("other", mAddresses.get("other"));		
		}
			//基本信息
			userInfoList.put("nickName", mNickName);
			userInfoList.put("firstName", mFirstName);
			userInfoList.put("gender", mGender);
			userInfoList.put("userStatus", mSignature);//签名
			// An empty birth date is replaced by a fixed default string, so the field is never
			// sent empty.
			userInfoList.put("birthDate", "".equals(mBirthDate) ? "20120801122526" : mBirthDate);
			userInfoList.put("address", mAddress);
			userInfoList.put("occupation", mOccupation);
			userInfoList.put("headPictureURL", mHeadPictureURL);
			userInfoList.put("nationalCode",mNationalCode );
			userInfoList.put("province", mProvince);
			userInfoList.put("city", mCity);
			//密码提示问题
			userInfoList.put("passwordPrompt", mPasswordPrompt);
			userInfoList.put("passwordAnswer", mPasswordAnswer);
			
			// Same key and value as the earlier occupation entry, so the output does not change.
			userInfoList.put("occupation", mOccupation);
			userInfoList.put("phonenum", phonenum);
			userInfoList.put("email", email);
			userInfoList.put("im", im);
			userInfoList.put("company", company);
			userInfoList.put("school", school);
			userInfoList.put("websites", websites);
			userInfoList.put("addresses", addresses);
			//封面信息
			userInfoList.put("coverUrl", mCoverUrl);
		//附属信息
		// The stored lists are sent when there are any. Without a phone list the app context's
		// phone number is sent; without an email list no email is.
		phoneListArray.put("".equals(mMobilePhoneList) ? AppContext.getInstance().getPhoneNumber() : mMobilePhoneList);
		if (!"".equals(mEmailList)) {
			emailListArray.put(mEmailList);
		}
		
		//基本信息
		data.put("userID", mUserId);
		data.put("userInfoList", userInfoList);
		data.put("mobilePhoneList", phoneListArray);
		data.put("emailList", emailListArray);
		
		return data;
	}


	/**
	 * Reads the "userinfoList" key (lower-case i, unlike the key toJSon writes). getJSONObject
	 * throws JSONException when that key is missing or is not an object, and the fields stay
	 * unchanged. Only keys present in the response overwrite fields, and absent keys keep their
	 * old values. The preference keys differ from the JSON names: cartonID goes to "contentCode",
	 * headPictureURL to "contentId" and signature to "notes". birthDate and serviceFlag update
	 * fields only and are not written to the editor.
	 */
	public void parserJson(JSONObject data,SharedPreferences.Editor editor) throws JSONException {
		 final String nickName = "nickName";
		 final String gender = "gender";
		 final String cartonID = "cartonID";
		 final String headPictureURL = "headPictureURL";
		 final String birthDate = "birthDate";
		 final String serviceFlag = "serviceFlag";
		 final String signature = "signature";
		
		JSONObject userinfoList = data.getJSONObject("userinfoList");
		if (null != userinfoList && userinfoList.length() > 0) {
			if(userinfoList.has(nickName)){ 
				this.mNickName = userinfoList.getString(nickName); 
				editor.putString("nickName", this.mNickName);
			}
			if(userinfoList.has(gender)){
				this.mGender = userinfoList.getString(gender);
				editor.putString("gender", this.mGender);
			}
			if(userinfoList.has(cartonID)){
				this.mCartonID = userinfoList.getString(cartonID);
				editor.putString("contentCode", this.mCartonID);
			}
			if(userinfoList.has(headPictureURL)){
				this.mHeadPictureURL = userinfoList.getString(headPictureURL);
				editor.putString("contentId", this.mHeadPictureURL);
			}
			if(userinfoList.has(birthDate)){
				this.mBirthDate = userinfoList.getString(birthDate);
			}
			if(userinfoList.has(serviceFlag)){
				this.mServiceFlag = userinfoList.getString(serviceFlag);
			}
			if(userinfoList.has(signature)){
				this.mSignature = userinfoList.getString(signature);
				editor.putString("notes", this.mSignature);
			}
			
		}
	}


	/**
	 * Uses only the first userInfo element and matches its direct children by node name, taking
	 * each child's full text content. Unmatched children are ignored. Like parserJson, it writes
	 * only nickname, sex, signature and the picture or cartoon ID to the editor.
	 */
	public void parserXml(Element response,SharedPreferences.Editor editor) {
		final String userInfo = "userInfo";
		final String userID = "userID";
		final String phoneNumber = "phoneNumber";
		final String callerShowList = "callerShowList";
		final String callerShow = "callerShow";
		final String nickname = "nickname";
		final String sex = "sex";
		final String signature = "signature";
		final String type = "type";
		final String photoContentId = "photoContentId";
		final String photoUrl = "photoUrl";
		final String name = "name";
		final String subType = "subType";
		final String showType = "showType";
		
		NodeList userinfo = response.getElementsByTagName(userInfo);
		if (null != userinfo && 0 < userinfo.getLength()) {
			Node item = userinfo.item(0);
			LOGGER.i("userInfo.getNodeName():" + item.getNodeName());
			NodeList infos = item.getChildNodes();
			for (int i = 0; i < infos.getLength(); i++) {
				Node node = infos.item(i);
				String nodeName = node.getNodeName();
				String nodeText = node.getTextContent();
				if (nickname.equals(nodeName)) {//昵称
					mNickName = nodeText;
					editor.putString("nickName", mNickName);
				} else if (sex.equals(nodeName)) {//性别
					mGender = nodeText;
					editor.putString("gender", mGender);
				} else if (signature.equals(nodeName)) {//签名
					mSignature = nodeText;
					editor.putString("notes", mSignature);
				} else if (name.equals(nodeName)) {
					mFirstName = nodeText;
				} else if (showType.equals(nodeName)) {
					mShowType = nodeText;
				} else if (userID.equals(nodeName)) {//userID
					mUserId = nodeText;
				}else if(phoneNumber.equals(nodeName)){
					// Drops a leading 0086 prefix, so "00861234" is stored as "1234" and "1234" is
					// kept as is.
					if (nodeText.startsWith("0086")) {
						mPhoneNumber = nodeText.substring(4);
					}else {
						mPhoneNumber = nodeText;
					}
				}else if(callerShowList.equals(nodeName)){//显示列表
					// Each callerShow child is handled in turn, so when there are several, the
					// last one decides the stored picture and the cartoon flag.
					NodeList nodeList = node.getChildNodes();
					for (int j = 0; j < nodeList.getLength(); j++) {
						Node childNode = nodeList.item(j);
						String callerName = childNode.getNodeName();
						if (callerShow.equals(callerName)) {
							// Reset for each callerShow entry, so values from one entry never
							// carry into the next.
							String photoUrlText = null;
							String photoContentIdText = null;
							String subTypeText = null;
							for (int k = 0; k < childNode.getChildNodes().getLength(); k++) {
								Node callerNode = childNode.getChildNodes().item(k);
								String callerNodeName = callerNode.getNodeName();
								// The decision is made when the type element is reached, using
								// only the photo and subType values seen so far. With the order
								// photoUrl, subType, type, all three are used. If type comes
								// first, the photo values and subType are still null.
								if (type.equals(callerNodeName)) {
									String typeText = callerNode.getTextContent();
									LOGGER.e("type = "+typeText+"subType = "+subTypeText);
									// In the first branch the head picture is taken from either
									// the content ID or the URL, cartoon style is turned off, and
									// the value is saved as "contentId". Otherwise the content ID
									// is saved as "contentCode" and cartoon style is turned on.
									if (UserTypeUtil.isLocalBusinessShowtype(typeText,subTypeText)) {
										if(UserTypeUtil.isGetPhotoContentId(typeText,subTypeText)){
											mHeadPictureURL  = photoContentIdText;
										}else{
											mHeadPictureURL  = photoUrlText;
										}
										//清空酷秀显示模式
										AppConfig.getInstance().setEnableCartoonStyle(false);
										editor.putString("contentId", mHeadPictureURL);
									} else {
										mCartonID = photoContentIdText;
										editor.putString("contentCode", mCartonID);
										AppConfig.getInstance().setEnableCartoonStyle(true);

									}
								} else if (photoContentId.equals(callerNodeName)) {
									photoContentIdText = callerNode.getTextContent();
								} else if (photoUrl.equals(callerNodeName)) {
									photoUrlText = callerNode.getTextContent();
								} else if (subType.equals(callerNodeName)) {
									subTypeText = callerNode.getTextContent();
								}
								
							}
						}
					}
				}
			}
			// Logs the parsed values only when a userInfo element was found.
			LOGGER.i("parserXml------->mNickName:" + mNickName + ",mGender:"
					+ mGender + ",mSignature:" + mSignature + ",mCartonID:"
					+ mCartonID + ",mFirstName:" + mFirstName + ",mHeadPictureURL:"
					+ mHeadPictureURL);
		}
	}
}
