/*
 * Fetches, updates and caches the logged-in user's profile and picture history. Each request is a
 * RequestWrapper with a URL, helper class, method, header wrapper, body writer, response parser
 * and callback with failure listener, and HttpRequestUtil sends it. Results reach the caller as
 * integer message codes on the supplied Handler. Every request except the upload counts as
 * successful only when the server returns the code "00000000". Profile fields and per-user fetch
 * times live in the private "user.xml" preferences held in mUserShare, while picture history goes
 * through HistoryProviderOperation with its refresh time in a separate preferences file;
 * uploadBitmap chains into updateCallShowUrl once the server reports a successful upload.
 */
package com.dalmeto.logic;

import android.content.Context;
import android.content.OperationApplicationException;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.text.TextUtils;

import com.dalmeto.personal.mode.PersonalInfo;
import com.dalmeto.personal.mode.ProfileImg;
import com.dalmeto.personal.util.common.ParsonalUtil;
import com.dalmeto.storage.db.HistoryProviderOperation;
import com.dalmeto.storage.fs.StorageConst;
import com.dalmeto.system.context.AppConfig;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.system.context.ServerUrl;
import com.dalmeto.util.BusinessResUtil;
import com.dalmeto.util.NetworkUtil;
import com.dalmeto.util.UserTypeUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.protocol.AbstractCallback;
import com.dalmeto.util.protocol.HttpURLConnectionWraper;
import com.dalmeto.util.protocol.failure.Failure;
import com.dalmeto.util.protocol.http.helper.HttpHelper;
import com.dalmeto.util.protocol.http.helper.HttpsHelper;
import com.dalmeto.util.protocol.http.util.HttpRequestUtil;
import com.dalmeto.util.protocol.parser.Parser;
import com.dalmeto.util.protocol.wraper.ParamWraper;
import com.dalmeto.util.protocol.wraper.RequestWrapper;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ProfileService {
    
    //用于判断个人信息本地是否更新
    public static final String SHARE_NAME = "user.xml";
    /**
     * Keys inside SHARE_NAME: fillData reads them with defaults, and updatePersonalInfo and
     * updateCallShowUrl write them after a successful response. Per-user fetch timestamps live in
     * the same file, keyed by the raw user id.
     */
    public static final String KEY_NICKNAME = "nickName";
    public static final String KEY_GENDER = "gender";
    public static final String KEY_NOTES = "notes";
    /**
     * KEY_CONTENTCODE holds a cartoon content id and KEY_CONTENTID a head picture URL;
     * updateCallShowUrl writes one or the other depending on its style.
     */
    public static final String KEY_CONTENTCODE = "contentCode";
    public static final String KEY_CONTENTID = "contentId";
    
    //用于判断头像更新/个人信息是否更新/卡通形象同步
    public static final int OPERATION_UPDATE_INFO = 0;
    /**
     * Passed to PersonalInfo.toJSon for the request body and checked again in the success
     * callback. Only INFO and ICON change stored preferences; STYLE is sent but stores nothing
     * locally.
     */
    public static final int OPERATION_UPDATE_ICON = 1;
    public static final int OPERATION_UPDATE_STYLE = 2;
    
    /**
     * Value of the "msg" field that uploadBitmap's parser treats as a successful upload.
     */
    private static final String SUCCESS = "success";
    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(ProfileService.class);    
    private static ProfileService mProfileService;    //ProfileService 单例对象
    /**
     * Set once, together with the singleton, in getInstance, and read or edited by every instance
     * method, so instances must come from getInstance.
     */
    private static SharedPreferences mUserShare;
    private boolean mIsSave = false;
    private int mStyle = 0;
    private String mSubType = null;
    private String mType = null;
    private boolean mIsCartoonCode = false;
    /**
     * Name of a second preferences file that maps a user id to the time its picture history was
     * last stored.
     */
    public final static String HISTORY_UPDATE_TIME = "history_update";

    /**
     * The first call creates the singleton and opens the preferences, so AppContext must already
     * hold the application by then.
     */
    public static ProfileService getInstance() {
        if(mProfileService == null) {
            mProfileService = new ProfileService();
            mUserShare = AppContext.getInstance().getApplication().getSharedPreferences(SHARE_NAME, Context.MODE_PRIVATE);
        }
        return mProfileService;
    }
    
    /**
     * 获取个人信息
     * 
     * @param handler      Handler
     * @return PersonalInfo
     */
    public PersonalInfo getPersonalInfo(final Handler handler, final String userId) {
        final PersonalInfo personalInfo = new PersonalInfo();
        final SharedPreferences.Editor editor = mUserShare.edit();
        final String mUserId = AppContext.getInstance().getLoginUserId();
        // Time of the last fetch for this user id, or 0 if there was none, so a first call is
        // always stale.
        long getDataTime = mUserShare.getLong(userId, 0);
        long currentTime = System.currentTimeMillis();
        // The cache goes stale after 180000 ms, three minutes. The absolute value makes a stored
        // time in the future count as stale too, e.g. one 200000 ms ahead of the clock.
        boolean isGetInfo = Math.abs(currentTime - getDataTime) > 180000 ? true : false;
        
        LOGGER.i("isGetInfo = "+isGetInfo);
        
        // Only the logged-in user's own profile is served from preferences; any other id always
        // goes to the server. On this path message 1 carries no object, and with a null handler
        // nothing is filled, so an empty PersonalInfo is returned.
        if (mUserId.equals(userId) && !isGetInfo) {
            if(handler != null){
                fillData(personalInfo);
                handler.sendEmptyMessage(1);
            }
            return personalInfo;
        }

        // The returned PersonalInfo is the same instance the parser and failure listener fill, so
        // its fields reflect the response only once one of them has run.
        RequestWrapper<String> rw = new RequestWrapper<String>();
        Parser<String> p = new Parser<String>() {
            @Override
            public String parse(String result) {
                LOGGER.i("getPersonalInfo.parse ="+result);
                // getBytes uses the platform default charset to turn the response back into bytes
                // for the DOM parser.
                ByteArrayInputStream bis = new ByteArrayInputStream(result.getBytes());
                //建立新的document
                DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
                // 禁止解析外部实体
                try {
                    // With external general and parameter entities turned off, the parser does not
                    // load outside resources named in the response. A parser that rejects either
                    // feature only logs a warning, and parsing goes on.
                    factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (ParserConfigurationException e) {
                    LOGGER.w("external entity features not supported");
                }
                try{
                    DocumentBuilder builder = factory.newDocumentBuilder();
                    Document doc = builder.parse(bis);
                    Element root = doc.getDocumentElement();                      // 通过document获取根节点
                    
                    LOGGER.i("root.getNodeName():"+root.getNodeName());
                    
                    String resultCode = null;             //结果码
                    // Only the first resultCode element under the root is read. Without one,
                    // resultCode stays null and the response takes the non-success branch.
                    NodeList nodes = root.getElementsByTagName("resultCode");     //获取指定节点名的NodeList
                    if ((nodes != null) && (nodes.getLength() > 0)) {             //当有该结点时
                        Node node = nodes.item(0);                                //获取结点
                        resultCode = node.getTextContent();
                        LOGGER.i("node.getNodeName():"+node.getNodeName()+
                                ",node.getNodeValue():"+node.getNodeValue()+
                                ",node.getTextContent():"+node.getTextContent());
                    }
                    
                    // The fetch time is recorded before the result is checked, so a non-success
                    // reply also restarts the three-minute window, but only if the finally block
                    // commits.
                    editor.putLong(userId, System.currentTimeMillis());
                    if ("00000000".equals(resultCode)) {     //获取个人信息成功
                        // parserXml is handed the same editor, so anything it puts is stored by
                        // the commit in finally, together with the timestamp.
                        personalInfo.parserXml(root, editor);
                        //查看的是用户自己时，使用本机手机号
                        if (mUserId.equals(userId)) {
                            // For the user's own profile, the device's phone number replaces
                            // whatever the response held.
                            String phoneNum = AppContext.getInstance().getPhoneNumber();
                            personalInfo.setmPhoneNumber(phoneNum);
                        }
                        AppContext.getInstance().setDownData(false);
                        if(handler != null){
                            Message msg = Message.obtain();
                            // Success sends message 1 with the filled PersonalInfo as obj.
                            msg.what = 1;
                            msg.obj = personalInfo;
                            handler.sendMessage(msg);
                        }
                    }else{
                        // Any other code falls back to the stored profile and sends 5, also with
                        // the object attached.
                        fillData(personalInfo);
                        if(handler != null){
                            Message msg = Message.obtain();
                            msg.what = 5;
                            msg.obj = personalInfo;
                            handler.sendMessage(msg);
                        }
                    }
                }catch (ParserConfigurationException e) {
                    LOGGER.e("ParserConfigurationException", e);
                    // Parse errors fall back to stored data and send 5 without an object.
                    sendInfoFailure(personalInfo, handler);
                } catch (SAXException e) {
                    LOGGER.e("SAXException", e);
                    sendInfoFailure(personalInfo, handler);
                } catch (IOException e) {
                    LOGGER.e("IOException", e);
                    sendInfoFailure(personalInfo, handler);
                }finally {
                    // The commit runs only when the requested id is the logged-in user's, so for
                    // another user the timestamp and anything parserXml put are not stored.
                    if(mUserId.equals(userId)){
                        editor.commit();
                    }
                }
                
                return result;
            }
        };
        rw.mParser = p;
        // Both uid and viewerID carry userId, and serviceID is fixed at 5, the same value the
        // other request bodies send.
        rw.mUrl = ServerUrl.USER_INDO_DETAIL + "?uid=" + userId + "&viewerID=" + userId + "&serviceID=5";
        rw.mClazz = HttpHelper.class;
        rw.mMethod = "GET";
        rw.mConnectionWraper = new HttpURLConnectionWraper() {
            @Override
            public void wrapConnection(HttpURLConnection conn) {
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.setRequestProperty("Accept-Encoding", "gzip");
            }
        };
        
        // A GET has no body, so the writer writes nothing.
        rw.mParamWraper = new ParamWraper() {
            @Override
            public void writeParam(OutputStream out) {
            }
        };
        // execute does nothing because the parser already reports every parsed outcome through the
        // handler.
        AbstractCallback<String> callback = new AbstractCallback<String>() {
          @Override
          public void execute(String mValue) {
          }
        };
        // Transport failures fall back to stored data and send 5. The timestamp is committed only
        // when a handler is given, and in that case also for another user's id.
        callback.mListener = new AbstractCallback.FailureListener() {
            @Override
            public boolean executeFailure(Failure failer) {
                LOGGER.w("-----------failer.mFailureCode:"+failer.mFailureCode);
                fillData(personalInfo);
                if(handler != null){
                    editor.putLong(userId, System.currentTimeMillis());
                    editor.commit();
                    handler.sendEmptyMessage(5);
                }
                return true;
            }
        };
        rw.mCallback = callback;
        HttpRequestUtil.getInstance().sendRequest(rw);
        return personalInfo;
    }
    
    /**
     * Copies the stored profile into the object. Nickname, gender, signature, cartoon id and
     * picture URL come from preferences with their defaults ("2" for gender, "7" for the content
     * code, empty otherwise), and the phone number always comes from AppContext.
     */
    private void fillData(PersonalInfo personalInfo){
        if(personalInfo == null){
            personalInfo = new PersonalInfo();
        }
        personalInfo.setmNickName(mUserShare.getString(KEY_NICKNAME, ""));
        String phoneNum = AppContext.getInstance().getPhoneNumber();
        personalInfo.setmPhoneNumber(phoneNum);
        personalInfo.setmGender(mUserShare.getString(KEY_GENDER, "2"));
        personalInfo.setmSignature(mUserShare.getString(KEY_NOTES, ""));
        personalInfo.setmCartonID(mUserShare.getString(KEY_CONTENTCODE, "7"));
        personalInfo.setmHeadPictureURL(mUserShare.getString(KEY_CONTENTID, ""));
    }
    
    /**
     * Shared fallback for parse errors: fills the object from stored data and sends message 5
     * without an object.
     */
    private void sendInfoFailure(PersonalInfo personalInfo, Handler handler){
        fillData(personalInfo);
        if(handler != null){
            handler.sendEmptyMessage(5);
        }
    }
    
    
    /**
     * 更新用户个人信息
     * 
     * @param personalInfo PersonalInfo
     * @param handler Handler
     * @param operation int
     */
    public void updatePersonalInfo(final PersonalInfo personalInfo, final Handler handler, final int operation) {
        // The body is built only when the request is written: writeParam stamps the current login
        // id onto personalInfo and sends toJSon(operation) as UTF-8 JSON through HttpsHelper.
        RequestWrapper<String> rw = new RequestWrapper<String>();
        Parser<String> p = new Parser<String>() {
            @Override
            public String parse(String result) {
                // Returns the returnCode field as text, or null when the field is missing or the
                // reply is not JSON; the callback treats null as failure.
                String returnCode = null;
                LOGGER.i("updatePersonalInfo.parse"+result);
                try{
                    JSONObject jsonObj = new JSONObject(result);
                    
                    if(jsonObj.has("returnCode"))
                        returnCode = jsonObj.get("returnCode").toString();
                }catch(JSONException e){
                    e.printStackTrace();
                }
                
                return returnCode;
            }
        };
        rw.mParser = p;
        rw.mUrl = ServerUrl.UPDATE_USER_INFO;
        rw.mClazz =HttpsHelper.class;
        rw.mMethod = "POST";
        rw.mConnectionWraper = new HttpURLConnectionWraper() {
            @Override
            public void wrapConnection(HttpURLConnection conn) {
                conn.setRequestProperty("Content-Type", "application/octet-stream");
            }
        };
        
        rw.mParamWraper = new ParamWraper() {
            @Override
            public void writeParam(OutputStream out) {
                try{
                    //获取userId
                    String userId = AppContext.getInstance().getLoginUserId();
                    LOGGER.i("getString.userId=" + userId);
                    // This changes the caller's object, so the login id stays set on it after the
                    // call.
                    personalInfo.setmUserId(userId);
                    
                    // A JSON or write error is only logged, which leaves the body empty or partly
                    // written; no handler message reports it from here.
                    byte[] b = (personalInfo.toJSon(operation)).toString().getBytes("UTF-8");
                    out.write(b);
                }catch(JSONException e){
                    LOGGER.e("updatePersonalInfo.JSONException", e);
                }catch(UnsupportedEncodingException e){
                    LOGGER.e("updatePersonalInfo.UnsupportedEncodingException", e);
                }catch(IOException e){
                    LOGGER.e("updatePersonalInfo.IOException", e);
                }
            }
        };
        AbstractCallback<String> callback = new AbstractCallback<String>() {
            @Override
            public void execute(String mValue) {
                LOGGER.i("updatePersonalInfo.mCallback = " + mValue);
                // mValue is the parser's return value, so success requires returnCode "00000000".
                if (mValue != null && "00000000".equals(mValue)) {
                    
                    SharedPreferences.Editor editor = mUserShare.edit();
                    if(operation == OPERATION_UPDATE_INFO){
                        editor.putString(KEY_NICKNAME, personalInfo.getmNickName());
                        // A missing or empty gender is treated as the server value "0". A
                        // non-numeric value would make parseInt throw NumberFormatException.
                        String genderFlag = personalInfo.getmGender();
                        if (genderFlag == null || "".equals(genderFlag)) {
                            genderFlag = "0";
                        }
                        // The server gender is mapped to its local form before it is stored. For
                        // example, "1" becomes "2", and an empty gender, taken as 0, becomes "1".
                        editor.putString(KEY_GENDER, getLocalGender(Integer.parseInt(genderFlag)));
                        editor.putString(KEY_NOTES, personalInfo.getmSignature());
                    }else if((OPERATION_UPDATE_ICON == operation) && (!ParsonalUtil.isStringNull(personalInfo.getmCartonID()))){
                        //如果是更换头像为卡通或者是卡通形象同步上传显示卡通形象
                        personalInfo.setmShowType("2");
                        // Reached only for an icon update whose cartoon id isStringNull rejects as
                        // empty. The show type "2" is set just above, before the IM service is
                        // notified.
                        ParsonalUtil.notifyImService(personalInfo);
                        editor.putString(KEY_CONTENTCODE, personalInfo.getmCartonID());
                    }
                    // The commit runs on every success, including OPERATION_UPDATE_STYLE and an
                    // icon update without a cartoon id, which put nothing. Message 3 then carries
                    // the code text as obj.
                    editor.commit();
                    if (handler != null) {
                        Message msg = Message.obtain();
                        msg.what = 3;
                        msg.obj = mValue;
                        handler.sendMessage(msg);
                    }
                }else{
                    if (handler != null) {
                        // Any non-success code sends 6.
                        handler.sendEmptyMessage(6);
                    }
                }
            }
        };
        
        callback.mListener = new AbstractCallback.FailureListener() {
            @Override
            public boolean executeFailure(Failure failer) {
                LOGGER.i("-----------failer.mFailureCode:"+failer.mFailureCode);
                // Failure code 10 is passed on as message 10; every other failure code becomes 6.
                if(10 == failer.mFailureCode){
                    if(handler != null){
                        handler.sendEmptyMessage(10);
                    }
                }else{
                    if(handler != null){
                        handler.sendEmptyMessage(6);
                    }
                }
                return true;
            }
        };
        rw.mCallback = callback;
        HttpRequestUtil.getInstance().sendRequest(rw);
    }
    
    /**
     * Maps the server gender to the local value: 2 becomes 0 and any other n becomes n+1. So 0
     * gives 1, 1 gives 2, and an unexpected 5 would give 6.
     */
    private String getLocalGender(int gender) {
        return String.valueOf((2 == gender) ? 0 : (gender+1));
    }
    
    /**
     * Sends the cached history first when there is any, then decides whether to ask the server.
     * isRequest asks for a refresh even when the cache is fresh.
     */
    public void getCallerHistoryImage(final Handler handler, boolean isRequest){
        
        final String userId = AppContext.getInstance().getLoginUserId();
        final HistoryProviderOperation historyProviderOperation = new HistoryProviderOperation(AppContext.getInstance().getApplication());
        List<ProfileImg> profileImgList = historyProviderOperation.query(userId);
        boolean isUpdateData = false;
        LOGGER.i("profileImgList.size() = "+ profileImgList.size());
        if(profileImgList.size() > 0){
            long updateTime = getHistoryUpdate(userId);
            long currentTime = System.currentTimeMillis();
            // A cache older than three minutes, or stamped in the future, is always refreshed.
            if (Math.abs(currentTime - updateTime) > 180000) {
                isUpdateData = true;
            }else{
                // Within three minutes, a refresh happens only when the caller asked and the cache
                // holds 12 or fewer entries. For example, 5 cached entries with isRequest true are
                // fetched again, while 13 entries, or isRequest false, keep the cache.
                if(!isRequest || profileImgList.size() > 12){
                    isRequest = false;
                }else{
                    isUpdateData = true;
                }
            }
            // The network check and the cached delivery happen only when a handler is given;
            // without one, a needed refresh is attempted regardless of connectivity.
            if(handler != null){
                boolean netWorkAvilable = NetworkUtil.isnetWorkAvilable(AppContext.getInstance().getApplication());
                // When offline, message 10 is sent and both flags are cleared so no request is
                // made, but the cached list still follows as message 15.
                if(!netWorkAvilable){
                    Message msg = Message.obtain();
                    msg.what = 10;
                    handler.sendMessage(msg);
                    isUpdateData = false;
                    isRequest = false;
                }
                    Message msg = Message.obtain();
                    msg.what = 15;
                    msg.obj = profileImgList;
                    handler.sendMessage(msg);
            }
            
        }else{
            // An empty cache always triggers a request, and the connectivity check above is
            // skipped.
            isUpdateData = true;
        }
        LOGGER.i("isUpdateData = "+isUpdateData);
        
        if(isUpdateData || isRequest){
            
            // The parser fills this list and the callback hands it to the handler, so the
            // callback's message 15 carries only freshly parsed entries, not the cache.
            final List<ProfileImg> profileImgs = new ArrayList<ProfileImg>();
            RequestWrapper<String> rw = new RequestWrapper<String>();
            Parser<String> p = new Parser<String>() {
                @Override
                public String parse(String result) {
                    String  returnCode = null;
                    LOGGER.i("getCallerHistoryImage.parse" + result);
                    try {
                        JSONObject jsonObj = new JSONObject(result);
                        // The return code is read before the entries. If a later entry fails to
                        // parse, the code is still returned, and the callback can report success
                        // with the entries parsed so far.
                        if (jsonObj.has("returnCode")) {
                            returnCode = jsonObj.get("returnCode").toString();
                        }
                        if (jsonObj.has("resultList")) {
                            JSONArray resultList = new JSONArray(jsonObj.get("resultList").toString());
                            for (int index = 0; index < resultList.length(); index++) {
                                JSONObject obj = resultList.getJSONObject(index);
                                ProfileImg profileImg = new ProfileImg();
                                String type = null;
                                String subType = null;
                                
                                if(obj.has("type")){
                                    type = obj.getString("type");
                                    profileImg.setType(type);
                                }
                                    
                                if(obj.has("subType")){
                                  subType = obj.getString("subType");
                              }
                                // Local-business entries take either photoContentId plus url, or a
                                // photoUrl whose thumbnail is derived from it. All other entries
                                // are marked as cartoons and use photoContentId and url.
                                if(UserTypeUtil.isLocalBusinessShowtype(type, subType)){
                                    if (UserTypeUtil.isGetPhotoContentId(type, subType)) {
                                        profileImg.setPhotoUrl(obj.getString("photoContentId"));
                                        profileImg.setThumbnailUrl(obj.getString("url"));
                                    } else {
                                        String url = obj.getString("photoUrl");
                                        profileImg.setPhotoUrl(url);
                                        // replace changes every occurrence of UGCPicServlet in the
                                        // URL to SmallUGCPicServlet to form the thumbnail address.
                                        profileImg.setThumbnailUrl(url.replace("UGCPicServlet", "SmallUGCPicServlet"));
                                    }
                                    profileImg.setCartoon(false);
                                }else{
                                    profileImg.setPhotoUrl(obj.getString("photoContentId"));
                                    profileImg.setThumbnailUrl(obj.getString("url"));
                                    profileImg.setCartoon(true);
                                }
                                // An unparseable date becomes 0 instead of failing the entry.
                                profileImg.setCreateDate(getTimeMillis(obj.getString("createDate")));
                                profileImgs.add(profileImg);
                                
                            }
                            // Entries are stored and the refresh time is stamped only when
                            // resultList exists and every entry parsed. The stamp then holds off
                            // time-based refreshes for three minutes.
                            historyProviderOperation.insert(profileImgs,userId);
                            setHistoryUpdate(userId);
                            return returnCode;
                        }
                    } catch (JSONException e) {
                        LOGGER.e("JSONException", e);
                    }catch (RemoteException e) {
                        LOGGER.e("RemoteException", e);
                    } catch (OperationApplicationException e) {
                        LOGGER.e("OperationApplicationException", e);
                    }
                    
                    // Reached when resultList is missing or after an exception. Nothing is stored
                    // and the history time is not updated.
                    return returnCode;
                }
            };
            rw.mParser = p;
            rw.mUrl = ServerUrl.QUERY_CALLER_HISTORY_IMAGE;
            LOGGER.i("getCallerHistoryImage.Url" + rw.mUrl);
            rw.mClazz = HttpHelper.class;
            rw.mMethod = "POST";
            rw.mConnectionWraper = new HttpURLConnectionWraper() {
                @Override
                public void wrapConnection(HttpURLConnection conn) {
                    conn.setRequestProperty("Content-Type", "application/octet-stream");
                }
            };

            rw.mParamWraper = new ParamWraper() {
                @Override
                public void writeParam(OutputStream out) {
                    JSONObject data = new JSONObject();
                     try {
                         data.put("userID", userId);
                         // The request asks for entries starting at 1, 20 at a time, and this
                         // method sends only that first page.
                         data.put("serviceID", 5);
                         data.put("startNum", 1);
                         data.put("length", 20);
                        out.write(data.toString().getBytes("UTF-8"));
                        LOGGER.i("getCallerHistoryImage.writeParam = " + data.toString());
                    } catch (JSONException e) {
                        LOGGER.e("getCallerHistoryImage.JSONException", e);
                    } catch (UnsupportedEncodingException e) {
                        LOGGER.e("getCallerHistoryImage.UnsupportedEncodingException", e);
                    } catch (IOException e) {
                        LOGGER.e("getCallerHistoryImage.IOException", e);
                    }
                }
            };
            AbstractCallback<String> callback = new AbstractCallback<String>() {
                @Override
                public void execute(String mValue) {
                    LOGGER.i("getCallerHistoryImage.mCallback = " + mValue);
                    // Success sends 15 with the parsed list; any other code sends 16.
                    if (mValue != null && "00000000".equals(mValue)) {
                        if (handler != null) {
                            Message msg = Message.obtain();
                            msg.what = 15;
                            msg.obj = profileImgs;
                            handler.sendMessage(msg);
                        }
                    } else {
                        if (handler != null) {
                            handler.sendEmptyMessage(16);
                        }
                    }
                }
            };
            callback.mListener = new AbstractCallback.FailureListener() {
                @Override
                public boolean executeFailure(Failure failer) {
                    LOGGER.i("-----------failer.mFailureCode:" + failer.mFailureCode);
                    // Failure code 10 is forwarded as arg1 of message 16, so the handler can tell
                    // it from other failures, which send plain 16.
                    if(10 == failer.mFailureCode){
                        if (handler != null) {
                            Message msg = Message.obtain();
                            msg.what = 16;
                            msg.arg1 = 10;
                            handler.sendMessage(msg);
                        }
                    }else{
                        if (handler != null) {
                            handler.sendEmptyMessage(16);
                        }
                    }
                    return true;
                }
            };
            rw.mCallback = callback;
            HttpRequestUtil.getInstance().sendRequest(rw);
        }
    }
    
    /**
     * Stamps the current time for the user in the HISTORY_UPDATE_TIME file; getHistoryUpdate
     * returns 0 for a user who was never stamped.
     */
    public void setHistoryUpdate(String userId){
        SharedPreferences historyUpdate = AppContext.getInstance()
        .getApplication().getSharedPreferences(HISTORY_UPDATE_TIME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = historyUpdate.edit();
        editor.putLong(userId, System.currentTimeMillis());
        editor.commit();
    }
    public long getHistoryUpdate(String userId){
        SharedPreferences historyUpdate = AppContext.getInstance()
        .getApplication().getSharedPreferences(HISTORY_UPDATE_TIME, Context.MODE_PRIVATE);
        return historyUpdate.getLong(userId, 0);
    }
    
    /**
     * Accepts text with either a space or a T between date and time and parses it in the device's
     * default time zone. Text that does not start with the yyyy-MM-dd HH:mm:ss pattern is logged
     * and gives 0. dateTxt must be non-null.
     */
    public long getTimeMillis(String  dateTxt ){
        long millis = 0;
        // replace swaps every T, so the date and time halves become space-separated to match the
        // pattern.
        String s=dateTxt.replace("T", " ");
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        try {
             Date date = simpleDateFormat.parse(s);
             millis = date.getTime();
        } catch (ParseException e) {
            LOGGER.e("ParseException", e);
        }
        return millis;
    }
    
    /**
     * Records one new history entry for the login user, dated now. A path containing "/" gets type
     * "0", and anything else, including null, gets "2", the same split updateCallShowUrl uses
     * between photoUrl and photoContentId.
     */
    public void getNetData(String urlPath,boolean isCartoon){
        LOGGER.i("getNetData.urlPath = "+urlPath + "isCartoon = "+isCartoon);
        HistoryProviderOperation historyProviderOperation = new HistoryProviderOperation(AppContext.getInstance().getApplication());
        ProfileImg profileImg = new ProfileImg();
        profileImg.setCreateDate(System.currentTimeMillis());
        profileImg.setPhotoUrl(urlPath);
        profileImg.setCartoon(isCartoon);
        if(urlPath != null && urlPath.contains("/")){
            profileImg.setType("0");
        }else{
            profileImg.setType("2");
        }
        historyProviderOperation.insert(profileImg, AppContext.getInstance().getLoginUserId());
    }
    
    /**
     * handler must not be null, because every outcome here and in the chained updateCallShowUrl
     * sends to it without a check.
     */
    public void uploadBitmap(final Handler handler) {
        // The image is read from this fixed temp path only when the body is written, so the file
        // must be in place by then. If it does not exist, nothing is written.
        final File tempFile = new File(StorageConst.BITMAP_TEMP_FILE);
        RequestWrapper<String> rw = new RequestWrapper<String>();
        // 接收上传头像请求的返回参数
        Parser<String> p = new Parser<String>() {
            @Override
            public String parse(String result) {
                if (!TextUtils.isEmpty(result)) {
                    JSONObject object;
                    try {
                        object = new JSONObject(result);
                        // Anything but a success "msg", including a response without "msg", an
                        // empty response or unreadable JSON, sends 9.
                        if (object.has("msg")) {
                            if (SUCCESS.equals(object.getString("msg"))) {
                                LOGGER.i("updateHeadIcon success");
                                // On success, callbackImgUrl and the temp file go straight to
                                // updateCallShowUrl, which sends the second request. A missing
                                // callbackImgUrl makes getString throw JSONException, which sends
                                // 9.
                                String url = object.getString("callbackImgUrl");
                                updateCallShowUrl(url, handler, tempFile);
                            } else {
                                handler.sendEmptyMessage(9);
                            }
                        } else {
                            handler.sendEmptyMessage(9);
                        }
                    } catch (JSONException e) {
                        LOGGER.e("updateHeadIcon.JSONException", e);
                        handler.sendEmptyMessage(9);
                    }
                } else {
                    handler.sendEmptyMessage(9);
                }

                return result;
            }
        };
        rw.mParser = p;
        rw.mUrl = ServerUrl.UPLOAD_HEAD;
        LOGGER.i("rw.mUrl = "+rw.mUrl);
        rw.mClazz = HttpHelper.class;
        rw.mMethod = "POST";
        rw.mConnectionWraper = new HttpURLConnectionWraper() {
            @Override
            public void wrapConnection(HttpURLConnection conn) {
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.setRequestProperty("type", "lp");
            }
        };
        rw.mParamWraper = new ParamWraper() {
            @Override
            public void writeParam(OutputStream out) {
                InputStream inputStream = null;
                try {
                    if (tempFile.exists()) {
                        inputStream = new FileInputStream(tempFile);
                        // available() serves as the file size and one read fills the buffer; out
                        // is flushed before the bytes are written.
                        byte[] bytes = new byte[inputStream.available()];
                        inputStream.read(bytes);
                        out.flush();
                        out.write(bytes);
                    }
                } catch (FileNotFoundException e) {
                    LOGGER.e("FileNotFoundException", e);
                } catch (IOException e) {
                    LOGGER.e("IOException", e);
                } finally {
                    // The input stream is closed whether or not the read succeeded.
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException e) {
                            LOGGER.e("IOException", e);
                        }
                    }
                }
            }
        };
        AbstractCallback<String> callback = new AbstractCallback<String>() {
            @Override
            public void execute(String mValue) {
                // execute only logs, since the parser has already reported the outcome.
                LOGGER.i("mCallback,SAVE = " + mValue);
            }
        };
        callback.mListener = new AbstractCallback.FailureListener() {
            @Override
            public boolean executeFailure(Failure failer) {
                LOGGER.e("updateHeadIcon.Failure" + failer.mFailureCode);
                // Failure code 8 sends nothing; every other failure code sends 9.
                if (8 != failer.mFailureCode) {
                    handler.sendEmptyMessage(9);
                }
                return true;
            }
        };
        rw.mCallback = callback;
        HttpRequestUtil.getInstance().sendRequest(rw);
    }
    
    /**
     * Registers url as the user's show picture, then stores it locally and notifies the IM
     * service. A url containing "/" is treated as a photo URL, anything else as a cartoon content
     * id.
     */
    public void updateCallShowUrl(final String url, final Handler handler, final File file) {
        
        final int style;
        // style comes from two flags. With the update-show flag set, style is 1 when cartoon style
        // is enabled and 0 otherwise; with the flag clear the mapping flips, so cartoon enabled
        // gives 0.
        if(ParsonalUtil.getUpdateShowType()){
            style = AppConfig.getInstance().getEnableCartoonStyle() ?  1 : 0;
        }else{
            style = AppConfig.getInstance().getEnableCartoonStyle() ?  0 : 1;
        }
        // The flag is cleared before the request is sent, so it only affects this one call.
        ParsonalUtil.setUpdateShowType(false);
        // One-slot arrays let the anonymous writer, parser and callback share values they set,
        // since captured locals must be final.
        final String[] subType = new String[1];
        final boolean[] isSave = new boolean[1];
        RequestWrapper<String> rw = new RequestWrapper<String>();
        // 接收更新来电秀请求的返回参数
        Parser<String> p = new Parser<String>() {
            @Override
            public String parse(String result) {
                String returnCode = null;
                boolean isEmpty = TextUtils.isEmpty(result);
                try {
                    if (!isEmpty) {
                        LOGGER.i("updateCallShowUrl,parse---------------" + result);
                        JSONObject object = new JSONObject(result);
                        SharedPreferences.Editor editor = mUserShare.edit();
                        if(object.has("returnCode")) {
                            returnCode = object.getString("returnCode");
                            if ("00000000".equals(returnCode)) {
                                PersonalInfo personalInfo = new PersonalInfo();
                                // Only a photo URL is saved together with the temp file through
                                // BusinessResUtil; a content id counts as saved straight away.
                                if(url != null && url.contains("/")){
                                    isSave[0] = BusinessResUtil.saveToTeleshow(file, url);
                                }else{
                                    isSave[0] =true;
                                }
                                // style 0 stores url as the cartoon id under KEY_CONTENTCODE; any
                                // other style stores it as the head picture under KEY_CONTENTID.
                                if (style == 0) {
                                    personalInfo.setmCartonID(url);
                                    editor.putString(KEY_CONTENTCODE, url);
                                } else {
                                    personalInfo.setmHeadPictureURL(url);
                                    editor.putString(KEY_CONTENTID, url);
                                }
                                personalInfo.setmShowType(subType[0]);
                                ParsonalUtil.notifyImService(personalInfo);
                                // Preferences are committed only for returnCode "00000000"; other
                                // codes leave them unchanged.
                                editor.commit();
                            }
                        }
                    }
                } catch (JSONException e) {
                    LOGGER.e("updateCallShowUrl.JSONException", e);
                }

                return returnCode;
            }
        };
        rw.mParser = p;
        rw.mUrl = ServerUrl.UPDATE_CALL_SHOW;
        LOGGER.i("rw.mUrl = "+rw.mUrl);
        rw.mClazz = HttpHelper.class;
        rw.mMethod = "POST";
        rw.mConnectionWraper = new HttpURLConnectionWraper() {
            @Override
            public void wrapConnection(HttpURLConnection conn) {
                conn.setRequestProperty("Content-Type", "application/octet-stream");
            }
        };
        rw.mParamWraper = new ParamWraper() {
            @Override
            public void writeParam(OutputStream out) {
                JSONObject data = new JSONObject();
                boolean isCartoonCode;
                try {
                    data.put("userID", AppContext.getInstance().getLoginUserId());
                    data.put("serviceID", 5);
                    
                    // The same "/" test as in parse picks the field: photoUrl for a path,
                    // photoContentId otherwise.
                    if(url != null && url.contains("/")){
                        isCartoonCode = false;
                        data.put("photoUrl", url);
                    }else{
                        isCartoonCode = true;
                        data.put("photoContentId", url);
                    }
                        
                    // The subtype is kept in a per-request holder because parse reads it after
                    // this body has been written. The request must be written before the response
                    // is parsed for the show type to be set.
                    subType[0] = UserTypeUtil.getServerSubtype(style, isCartoonCode);
                    data.put("subType", subType[0]);
                    // type and subType both come from UserTypeUtil, given the same style and the
                    // same kind of url.
                    String type =  UserTypeUtil.getServerType(style, isCartoonCode);
                    data.put("type", type);
                    try {
                        out.write(data.toString().getBytes("UTF-8"));
                        LOGGER.i("data.toString() = " + data.toString());
                    } catch (UnsupportedEncodingException e) {
                        LOGGER.e("updateCallShowUrl.UnsupportedEncodingException", e);
                    } catch (IOException e) {
                        LOGGER.e("updateCallShowUrl.IOException", e);
                    }
                } catch (JSONException e) {
                    LOGGER.e("updateCallShowUrl.JSONException", e);
                }
            }
        };
        AbstractCallback<String> callback = new AbstractCallback<String>() {
            @Override
            public void execute(String mValue) {
                LOGGER.i("updateCallShowUrl,SAVE---------------" + mValue);
                if ("00000000".equals(mValue)) {
                    Message msg = Message.obtain();
                    msg.what = 3;
                    // isSave was set in parse, which runs before this callback, and is passed on
                    // as the message object.
                    msg.obj = isSave[0];
                    handler.sendMessage(msg);
                } else {
                    // Any other code sends 5, as does every transport failure below.
                    handler.sendEmptyMessage(5);
                }
            }
        };
        callback.mListener = new AbstractCallback.FailureListener() {
            @Override
            public boolean executeFailure(Failure failer) {
                // Unlike the other failure listeners, this one ignores the failure code.
                handler.sendEmptyMessage(5);
                return true;
            }
        };
        rw.mCallback = callback;
        HttpRequestUtil.getInstance().sendRequest(rw);

    }
    
}
