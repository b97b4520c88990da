/*
 * Turns a friend-list JSON response into Friend objects. parserFriend checks resultCode, then
 * reads each entry of resultList, copies the known fields into a Friend and marks it as a network
 * friend. isNotNull guards each optional field. Malformed JSON or a missing required key reaches
 * the caller as a JSONException.
 */
package com.dalmeto.logic.mgr.friend;

import com.dalmeto.friend.model.Friend;
import com.dalmeto.util.PinYinHelper;
import com.dalmeto.util.UserTypeUtil;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParserManager {
    public static ArrayList<Friend> parserFriend(final String result) throws JSONException{
        JSONObject jsonobj = new JSONObject(result);
        String resultCode = jsonobj.getString("resultCode");
        // Any result code other than "000000" yields null rather than an empty list, so callers
        // must handle both.
        if ("000000".equals(resultCode)) {
            ArrayList<Friend> friendList = new ArrayList<Friend>();
            JSONArray jsonarray = new JSONArray(jsonobj.getString("resultList"));
            for(int i=0; i<jsonarray.length();i++){
                Friend friend = new Friend();
                JSONObject obj = new JSONObject(jsonarray.getString(i));
                // appID is read before the userAccount check, but an entry without userAccount is
                // dropped entirely.
                if(isNotNull(obj, "appID")) {
                    friend.setAppId(obj.getString("appID"));
                }
                if(isNotNull(obj, "userAccount")) {
                    String phoneNumber=obj.getString("userAccount");
                    // Drops the first four characters of the account, so a 15-character account
                    // keeps its last 11. An account shorter than four characters throws
                    // StringIndexOutOfBoundsException.
                    friend.setPhoneNumber(phoneNumber.substring(4, phoneNumber.length()));

                    // nickName takes precedence over name. Whichever is used fills both the name
                    // and the nickname, and the first letter is derived from it.
                    if (isNotNull(obj, "nickName")) {
                        friend.setName(obj.getString("nickName"));
                        friend.setNickName(obj.getString("nickName"));
                        friend.setFirstLetter(PinYinHelper.getFirstLetter(friend.getName()));
                    } else if(!obj.isNull("name")) {
                        friend.setName(obj.getString("name"));
                        friend.setNickName(obj.getString("name"));
                        friend.setFirstLetter(PinYinHelper.getFirstLetter(friend.getName()));
                    }
                    if (isNotNull(obj, "userID")) {
                        friend.setUserId(obj.getString("userID"));
                    }
                    if (isNotNull(obj, "sex")) {
                        // sex must be numeric text; anything else throws NumberFormatException,
                        // which is not a JSONException.
                        friend.setGender(Integer.parseInt((obj.getString("sex"))));
                    }
                    if (isNotNull(obj,"cartonID")) {
                        friend.setContentCode(obj.getString("cartonID"));
                    }
                    if (isNotNull(obj,"remark")) {
                        friend.setRemark(obj.getString("remark"));
                    }
                    if (isNotNull(obj,"userStatus")) {
                        friend.setSignature(obj.getString("userStatus"));
                    }
                    if (isNotNull(obj,"callerShowInfo")) {
                        // callerShowInfo holds its own JSON object. Its type key is required, and
                        // getString throws if it is missing, while subType defaults to an empty
                        // string.
                        JSONObject objStyle = new JSONObject(obj.getString("callerShowInfo"));
                        String type = objStyle.getString("type");
                        String subType = "";
                        if (isNotNull(objStyle, "subType")) {
                            subType=objStyle.getString("subType");
                        }

                        //根据不同类型，是不同接口获取真相详情
                        friend.setBusinessStyle(UserTypeUtil.getLocalShowtype(type,subType));
                        // type and subType choose which key supplies the show URL: either
                        // photoContentId plus, when present, the url inside the photo object, or
                        // photoUrl otherwise. A missing chosen key throws JSONException.
                        if (UserTypeUtil.isGetPhotoContentId(type, subType)) {
                            friend.setmPhoneShowURL(objStyle.getString("photoContentId"));
                            // 原相片图片
                            if (isNotNull(obj,"photo")) {
                                JSONObject objPhotoIcon = new JSONObject(obj.getString("photo"));
                                // 原相片地址
                                String photoAddress = objPhotoIcon.getString("url");
                                friend.setPhotoAddress(photoAddress);
                            }
                        }else{
                            friend.setmPhoneShowURL(objStyle.getString("photoUrl"));
                        }
                    }

                    friend.setIsNetFriend(1);
                    friendList.add(friend);
                }
            }
            return friendList;
        } else {
            return null;
        }
    }

    /**
     * True only when the key exists and is not JSON null, since JSONObject.isNull is true both for
     * a missing key and for an explicit null.
     */
    private static boolean isNotNull(JSONObject jsonObject, String tag) {
        return !jsonObject.isNull(tag);
    }

}
