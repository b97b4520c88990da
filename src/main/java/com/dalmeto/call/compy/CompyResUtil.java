/*
 * Keeps a local phone-number directory up to date and looks numbers up in it. checkCompyResUpd
 * reads the package record stored in SharedPreferences. If there is no version, or the last update
 * is more than a day old, it asks the market list service for the current package, and the answer
 * comes back through getBmlistData. That method either downloads the package straight away or
 * first asks the update service whether a newer version exists. The download reports to
 * compyHandler, which calls parseCompyRes to reload the provider table from resources.txt and save
 * the new package record. The compyPackageInfo field links these steps: it is set before each
 * download, read when the download finishes, then cleared; getCompyContentCode then answers
 * lookups from the provider table.
 */
package com.dalmeto.call.compy;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Message;

import com.dalmeto.logic.DownloadLogic;
import com.dalmeto.market.logic.DataCallback;
import com.dalmeto.market.model.DetailInfoBean;
import com.dalmeto.market.model.ListInfoBean;
import com.dalmeto.market.model.MarketBean;
import com.dalmeto.market.util.MarketParserXmlUtil;
import com.dalmeto.storage.db.CompyDetailProviderOperation;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppContext;
import com.dalmeto.system.context.ServerUrl;
import com.dalmeto.util.PhoneNumAreaOffLine;
import com.dalmeto.util.XMLManager;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.protocol.AbstractCallback;
import com.dalmeto.util.protocol.HttpURLConnectionWraper;
import com.dalmeto.util.protocol.failure.Failure;
import com.dalmeto.util.protocol.http.helper.HttpHelper;
import com.dalmeto.util.protocol.http.util.HttpRequestUtil;
import com.dalmeto.util.protocol.parser.Parser;
import com.dalmeto.util.protocol.wraper.ParamWraper;
import com.dalmeto.util.protocol.wraper.RequestWrapper;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * 商务通信资源相关操作
 */
public class CompyResUtil implements DataCallback{
    private final static DalmeToLogger MLOGGER = DalmeToLoggerFactory.getDalmeToLogger(CompyResUtil.class);
    /**
     * Name of the SharedPreferences file that holds both the package record (contentId,
     * currentVersion, lastUpdateTime) and the cached own-number area (MyNumber, MyNumberArea).
     */
    private final static String COMPY_PACKAGE_INFO = "compyPackageInfo";
    /**
     * Asset path of the area-code table, read as GB2312 by getAreaFromName.
     */
    private static String areaAndNameFileName = "data/FixPhoneNumLocation.txt";
    /**
     * Single shared instance, created lazily by getInstance.
     */
    private static CompyResUtil instance = null;
    // 市场大厅Content Type
    private final static String subContent = "63103";
    /**
     * Formats the timestamp request header as 14 digits, from year down to second, with no
     * separators.
     */
    private SimpleDateFormat mSdf = new SimpleDateFormat("yyyyMMddHHmmss");
    // 返回码
    private String operResultCode = "";
    // 本地商务通信资源存储信息
    private CompyPackageInfo compyPackageInfo = null;
    
    /**
     * The no-argument Handler constructor binds to the looper of the thread that first creates the
     * singleton, so messages are handled on that thread. Both download calls pass this handler.
     */
    private Handler compyHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Only message 80001 is acted on; every other message is ignored.
            switch(msg.what) {
                case 80001:    // 解压缩完成
                    MLOGGER.i("UNZIP_FINISH");
                    // A null check is needed: with no pending package there is no content id from
                    // which to build the resource path.
                    if(compyPackageInfo != null) {
                        String cPath = SystemStorage.getCustomerPath() + compyPackageInfo.contentId + "/resources.txt";
                        File tFile = new File(cPath);
                        if(tFile.exists()){
                            MLOGGER.i("Request business resources succeed! ==tmp file exists==" + cPath);
                            parseCompyRes(cPath);
                            File dirFile = new File(SystemStorage.getCustomerPath() + compyPackageInfo.contentId);
                            // The unpacked directory is removed only when resources.txt was found
                            // and parsed. If the file is missing, the directory is left in place.
                            deleFiles(dirFile);
                        }
                        // The pending package is cleared even when the file was missing, so a
                        // repeated message does nothing.
                        compyPackageInfo = null;
                    }
                    break;
                default:break;
            }
        };
    };
    
    /**
     * Private constructor, so callers must go through getInstance.
     */
    private CompyResUtil() {}
    
    /**
     * Creates the instance on the first call and returns the same object after that.
     */
    public static final CompyResUtil getInstance(){
        if(instance == null) {
            instance = new CompyResUtil();
        }
        return instance;
    }
    
    /**
     * 检查静态通信数据更新包
     */
    public void checkCompyResUpd() {
        MLOGGER.i("[checkCompyResUpd]");
        CompyPackageInfo cpInfo = getLocalCompyPackageInfo();
        // The stored time defaults to 0 when no record exists, so on a first run the elapsed time
        // is the whole epoch offset and an update is always requested.
        long fromLastUpdTime = System.currentTimeMillis() - cpInfo.lastUpdateTime;
        MLOGGER.i("fromLastUpdTime = " + fromLastUpdTime);
        // 如果本地无商务通信信息或版本号为空或距离上次更新时间超过1天，则重新下载最新的商务通信资源
        if("".equals(cpInfo.currentVersion) || fromLastUpdTime > 24 * 60 * 60 * 1000) {
            // The limit is 24*60*60*1000 = 86,400,000 ms. This class passes itself as the
            // callback, so the list result arrives in getBmlistData.
            getcompyData(AppContext.getInstance().getApplication(), this);
        }
    }
    
    /**
     * 商务通信号码判断
     * @param phoneNum 待判断电话号码
     * @return 内容序号，没有定义则返回空
     */
    public String getCompyContentCode(String phoneNum) {
        // The caller's own area code is fetched on every lookup; it comes from the preference
        // cache unless the device number has changed.
        String area = getMyPhoneNumArea();
        String fullNumber = phoneNum;
        // Numbers shorter than 9 characters are treated as local and get the area prefix. For
        // example, area "010" with "12345678" (8 characters) gives "01012345678".
        if(phoneNum.length() < 9) {
            fullNumber = area + phoneNum;
        }
        MLOGGER.d("[isCompyNumber] phoneNum = " + fullNumber);
        // 判断本地号码
        CompyDetailProviderOperation cdpo = new CompyDetailProviderOperation();
        // The number exactly as dialled is tried first; the area-prefixed form is queried only if
        // that finds no row and the prefix actually changed the number.
        CompyResInfo crInfo = cdpo.query(phoneNum);
        if(crInfo == null && !phoneNum.equals(fullNumber)) {
            crInfo = cdpo.query(fullNumber);
        }
        return (crInfo != null ? crInfo.content : null);
    }
    
    /**
     * 获取我的手机号码归属地
     * @return
     */
    private String getMyPhoneNumArea() {
        Context context = AppContext.getInstance().getApplication();
        SharedPreferences preferences = context.getSharedPreferences(COMPY_PACKAGE_INFO,
                Context.MODE_PRIVATE);
        // The number that was cached last time, or "" if none was stored. Comparing it with the
        // current number decides whether the area lookup must run again.
        String oldMyNumber = preferences.getString("MyNumber", "");
        String nowMyNumber = AppContext.getInstance().getPhoneNumber();
        String area = "";
        // The area is recomputed only when the device number differs from the cached one;
        // otherwise the cached area, possibly "", is returned.
        if(!nowMyNumber.equals(oldMyNumber)) {
            MLOGGER.i("user's phone number has changed, to query area again!");
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("MyNumber", nowMyNumber);
            // query used phone num area with new package
            String areaName = PhoneNumAreaOffLine.getInstance(context).getAreaForPhoneNum(nowMyNumber);
            MLOGGER.i("areaName = " + areaName);
            // The last two characters of the area name are dropped before matching. For example, a
            // 4-character name "ABCD" becomes "AB"; names of 2 characters or fewer are used whole.
            if(areaName.length() > 2) {
                areaName = areaName.substring(0, areaName.length() - 2);
            }
            // Returns "" when no row in the table matches, and that empty area is cached just like
            // a real one.
            area = getAreaFromName(areaName, context);
            MLOGGER.i("area = " + area);
            editor.putString("MyNumberArea", area);
            // commit writes synchronously, so the cache is on disk before the method returns.
            editor.commit();
        } else {
            area = preferences.getString("MyNumberArea", "");
        }
        return area;
    }
    
    /**
     * 根据地区名称获取手机区号
     * @param areaName 地区名称
     * @return 手机号码区号，未找到则返回空字符串
     */
    private String getAreaFromName(String areaName, Context context) {
        BufferedReader br = null;
        try {
            // The table is read line by line until the first match, so the first matching row wins
            // when names repeat.
            br =  new BufferedReader(new InputStreamReader(context.getAssets().open(areaAndNameFileName), "GB2312"));
            String line = br.readLine();
            while(line != null) {
                // Blank lines and lines without a comma are skipped without being split.
                if("".equals(line) || !line.contains(",")) {
                    line = br.readLine();
                    continue;
                }
                // Rows have either 2 fields (code,name) or 3 fields (code,other,name); the last
                // field is compared with the name, and rows of any other width never match.
                String[] strs = line.split(",");
                if((strs.length == 2 && strs[1].equals(areaName)) || 
                        (strs.length == 3 && strs[2].equals(areaName))) {    // same area
                    // Field 0, the area code, is returned for the matching row.
                    return strs[0];
                }
                line = br.readLine();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if(br != null) {
                    br.close();
                }
            } catch (IOException e) {
                MLOGGER.e(e.toString());
            }
        }
        return "";
    }
    
    
    /**
     * 解析静态通信数据更新包信息
     * 
     * @param in
     *            Input Stream
     * @return 解析的静态通信数据更新包信息
     */
    private List<CompyPackageInfo> parseCpInfo(InputStream in) {
        XmlPullParser parser = XMLManager.getInstance();
        // The list stays null unless an appVersionList start tag appears, so callers must allow
        // for a null result.
        List<CompyPackageInfo> cpInfos = null;
        CompyPackageInfo cpInfo = null;

        try {
            parser.setInput(in, "UTF-8");
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                if (parser.getEventType() == XmlPullParser.START_TAG) {
                    if ("operResultCode".equalsIgnoreCase(parser.getName())) {
                        // The result code is stored in the shared field as a side effect;
                        // checkCompyPackageVersion reads it right after this method returns.
                        operResultCode = parser.nextText();
                    } else if ("appVersionList".equalsIgnoreCase(parser.getName())) {
                        cpInfos = new ArrayList<CompyPackageInfo>();
                    } else if ("appVersionItem".equals(parser.getName())) {
                        cpInfo = new CompyPackageInfo();
                    } else if ("appID".equals(parser.getName())) {
                        cpInfo.contentId = parser.nextText();
                    } else if ("appVersion".equals(parser.getName())) {
                        cpInfo.currentVersion = parser.nextText();
                    }
                } else if (parser.getEventType() == XmlPullParser.END_TAG
                        && "appVersionItem".equalsIgnoreCase(parser.getName())) {
                    // An item is added to the list only at its closing appVersionItem tag, after
                    // its appID and appVersion children have filled it.
                    cpInfos.add(cpInfo);
                }
                parser.next();
            }
        }catch (XmlPullParserException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // On a parse or I/O error, the items collected so far are returned rather than an
        // exception being thrown.
        return cpInfos;
    }
    
    /**
     * 检查是否有新的静态通信数据包
     * @param cpInfo 已存在的静态通信包信息
     */
    private void checkCompyPackageVersion(final CompyPackageInfo cpInfo) {
            // Sends the stored package id and version to the update service. When the service
            // answers with result code "0", it records the check time and starts a download if a
            // newer package is listed.
            RequestWrapper<List<MarketBean>> request = new RequestWrapper<List<MarketBean>>();
        request.mUrl = ServerUrl.GET_UPDATE_APPS;
        MLOGGER.i("request url = " + request.mUrl);
        request.mClazz = HttpHelper.class;
        request.mMethod = "POST";
        // All the work happens inside the parser, which always returns null; the update decision
        // is made here rather than in the callback.
        request.mParser = new Parser<List<MarketBean>>() {
            @Override
            public List<MarketBean> parse(String result) {
                    ByteArrayInputStream inputStream = null;
                    try {
                            MLOGGER.i("[getUpdApp] result = " + result);
                            if(result != null && !"".equals(result)){
                                    List<CompyPackageInfo> cpList;
                                    inputStream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                                    cpList = parseCpInfo(inputStream);
                                    MLOGGER.i("operResultCode = " + operResultCode);
                                    // Only result code "0" counts as success; any other code
                                    // leaves the stored record and the pending package unchanged.
                                    if ("0".equals(operResultCode)) {
                                            // The check time is saved even when no newer package
                                            // is listed, so the next check waits another full day.
                                            CompyPackageInfo info = getLocalCompyPackageInfo();
                                            // 更新上次更新时间为当前时间
                                            info.lastUpdateTime = System.currentTimeMillis();
                                            setLocalCompyPackageInfo(info);
                                            // 如果有新表，则下载最新商务通信资源
                                            if(cpList != null && cpList.size() > 0) {
                                                    // Only the first listed package is used, and it
                                                    // becomes the pending package that the download
                                                    // handler will parse.
                                                    compyPackageInfo = cpList.get(0);
                                                    compyPackageInfo.lastUpdateTime = info.lastUpdateTime;
                                                    MLOGGER.i("====contentId" + compyPackageInfo.contentId);
                                                    MLOGGER.i("====currentVersion" + compyPackageInfo.currentVersion);
                                                    // A download starts only when the listed package has
                                                    // a non-blank content id.
                                                    if(compyPackageInfo != null && compyPackageInfo.contentId != null
                                                                    && !"".equals(compyPackageInfo.contentId.trim())){
                                                            DownloadLogic.downloadCustomerResource(compyHandler, compyPackageInfo.contentId,
                                                                            30001);
                                                    }
                                            }
                                    }
                            }
                    } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                    } catch (Exception e) {
                            e.printStackTrace();
                    } finally {
                            if (inputStream != null) {
                                    try {
                                            inputStream.close();
                                    } catch (IOException e) {
                                            e.printStackTrace();
                                    }
                            }
                    }
                    // Returns null, because the decision has already been made above.
                    return null;
            }
        };
        // The same fixed header set is sent by getcompyData, except that this request does not
        // send the gzip Accept-Encoding header.
        request.mConnectionWraper = new HttpURLConnectionWraper() {
            @Override
            public void wrapConnection(HttpURLConnection conn) {
                conn.setRequestProperty("Content-Type", "application/octet-stream");
                conn.setRequestProperty("usertype", "3");
                conn.setRequestProperty("deviceid", "Huawei_ODP");
                conn.setRequestProperty("timestamp", mSdf.format(System.currentTimeMillis()));
                conn.setRequestProperty("operatorid", "8601");
                conn.setRequestProperty("langue", "zh_CN");
                conn.setRequestProperty("userid", "guest_domestic");
            }
        };
        // The body is a JSON object with fileType "0" and a one-element appVersionList that holds
        // the stored id and version, UTF-8 encoded.
        request.mParamWraper = new ParamWraper() {
            @Override
            public void writeParam(OutputStream out) {
                JSONObject data = new JSONObject();
                try {
                    data.put("fileType", "0");
                    JSONObject appVersionInfo = new JSONObject();
                    JSONArray array = new JSONArray();
                    appVersionInfo.put("appID", cpInfo.contentId);
                    appVersionInfo.put("appVersion", cpInfo.currentVersion);
                    array.put(appVersionInfo);
                    data.put("appVersionList", array);
                    MLOGGER.i("request parame:appId = " + cpInfo.contentId
                            + "appVersion = " + cpInfo.currentVersion);
                    byte[] b = data.toString().getBytes("UTF-8");
                    out.write(b);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        };
        // The success callback is empty because the parser does the work.
        AbstractCallback<List<MarketBean>> callback = new AbstractCallback<List<MarketBean>>() {
            @Override
            public void execute(List<MarketBean> data) {
                
            }
        };
        
        // Failures are only logged here; no retry is scheduled, so the next attempt waits for the
        // next call to checkCompyResUpd.
        callback.mListener = new AbstractCallback.FailureListener() {
            
            @Override
            public boolean executeFailure(Failure failer) {
                MLOGGER.i("[getAppUpd] mFailureCode" + failer.mFailureCode);
                return true;
            }
        };
        
            request.mCallback = callback;
            // Handing the request to HttpRequestUtil sends it; the result arrives later through
            // the parser or the failure listener.
            HttpRequestUtil.getInstance().sendRequest(request);
    }

    
    
    /**
     * 获取商务通信资源文件
     * @param context 上下文
     * @param dataCallback
     */
    public void getcompyData(Context context, final DataCallback dataCallback){
        RequestWrapper<List<MarketBean>> request = new RequestWrapper<List<MarketBean>>();
        // The parser instance is captured by the anonymous parser below, which reads its
        // mListCount after parsing.
        final MarketParserXmlUtil marketParser = new MarketParserXmlUtil();
        request.mUrl = ServerUrl.MARKET_LIST;
        MLOGGER.i("request url = " + request.mUrl);
        request.mClazz = HttpHelper.class;
        request.mMethod = "POST";
        request.mParser = new Parser<List<MarketBean>>() {
            @Override
            public List<MarketBean> parse(String result) {
                    ByteArrayInputStream inputStream = null;
                    List<ListInfoBean> listBeans;
                    try {
                            if(result != null){
                                    // An empty response returns early, and the data callback is
                                    // not called.
                                    if("".equals(result)) return null;
                                    inputStream = new ByteArrayInputStream(result.getBytes("UTF-8"));
                                    listBeans = marketParser.parserListInfo(inputStream);
                                    // The callback is made only when both a list and a total count
                                    // were parsed. A non-numeric count makes parseInt throw, which
                                    // the generic catch logs.
                                    if(listBeans!=null && null!=marketParser.mListCount){
                                            // subContent is passed as the id so the receiver knows
                                            // which category the list belongs to.
                                            dataCallback.getBmlistData(listBeans, subContent, Integer.parseInt(marketParser.mListCount));
                                    }
                            }
                    } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                    } catch (Exception e) {
                            e.printStackTrace();
                    } finally {
                            if (inputStream != null) {
                                    try {
                                            inputStream.close();
                                    } catch (IOException e) {
                                            e.printStackTrace();
                                    }
                            }
                    }
                    return null;
            }
        };
        request.mConnectionWraper = new HttpURLConnectionWraper() {
                    @Override
                    public void wrapConnection(HttpURLConnection conn) {
                            conn.setRequestProperty("Content-Type", "application/octet-stream");
                            conn.setRequestProperty("usertype", "3");
                            conn.setRequestProperty("deviceid", "Huawei_ODP");
                            conn.setRequestProperty("timestamp", mSdf.format(System.currentTimeMillis()));
                            conn.setRequestProperty("operatorid", "8601");
                            conn.setRequestProperty("langue", "zh_CN");
                            conn.setRequestProperty("userid", "guest_domestic");
                            // The gzip Accept-Encoding header is sent only with this market list
                            // request.
                            conn.setRequestProperty("Accept-Encoding", "gzip");
                    }
            };
            request.mParamWraper = new ParamWraper() {
                    @Override
                    public void writeParam(OutputStream out) {
                            JSONObject data = new JSONObject();
                            try {
                                    data.put("contentType", "102");	// 海发我的应用中的应用包类型
                                    data.put("sortField", "totalClick");
                                    // Asks for the first page of 8 items in category 630 with
                                    // subcategory subContent, sorted by totalClick; getBmlistData
                                    // then uses only the first item.
                                    data.put("pageSize", "8");
                                    data.put("pageNo", "1");
                                    data.put("category", "630");
                                    data.put("subcategory", subContent);
                                    byte[] b = data.toString().getBytes("UTF-8");
                                    out.write(b);
                            } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                            } catch (JSONException e) {
                                    e.printStackTrace();
                            } catch (IOException e) {
                                    e.printStackTrace();
                            }
                    }
            };

            AbstractCallback<List<MarketBean>> callback = new AbstractCallback<List<MarketBean>>() {
                    @Override
                    public void execute(List<MarketBean> data) {
                    }
            };
            // Every failure code except 8 is passed on to the data callback; code 8 is dropped
            // without a report.
            callback.mListener = new AbstractCallback.FailureListener() {

                    @Override
                    public boolean executeFailure(Failure failer) {
                            if (8 != failer.mFailureCode) {
                                    dataCallback.getFailureInfo(subContent, failer.mFailureCode);
                            }
                            return true;
                    }
            };
            request.mCallback = callback;
            // Sends asynchronously; this method returns before any result is known.
            HttpRequestUtil.getInstance().sendRequest(request);
    }
    
    /**
     * 获取本地商务通信资源存储信息
     * @return
     */
    private CompyPackageInfo getLocalCompyPackageInfo() {
        SharedPreferences preferences = AppContext.getInstance().getApplication().
                getSharedPreferences(COMPY_PACKAGE_INFO, Context.MODE_PRIVATE);
        // Never returns null: missing keys default to "" and 0, and an empty currentVersion is the
        // sign that no package has been installed.
        CompyPackageInfo packageInfo = new CompyPackageInfo();
        packageInfo.contentId = preferences.getString("contentId", "");
        packageInfo.currentVersion = preferences.getString("currentVersion", "");
        packageInfo.lastUpdateTime = preferences.getLong("lastUpdateTime", 0);
        return packageInfo;
    }
    
    /**
     * 设置本地商务通信资源存储信息
     * @param packageInfo 商务通信资源存储信息
     */
    private void setLocalCompyPackageInfo(CompyPackageInfo packageInfo) {
        // A null record is ignored, so parseCompyRes does not write anything when no package is
        // pending.
        if(packageInfo != null) {
            SharedPreferences preferences = AppContext.getInstance().getApplication().
                        getSharedPreferences(COMPY_PACKAGE_INFO, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = preferences.edit();
            editor.putString("contentId", packageInfo.contentId);
            editor.putString("currentVersion", packageInfo.currentVersion);
            editor.putLong("lastUpdateTime", packageInfo.lastUpdateTime);
            // All three keys are written in one commit, so they are stored together.
            editor.commit();
        }
    }
    
    /**
     * Detail results are not used; this class acts only on list results through getBmlistData.
     */
    @Override
    public void getDateilData(DetailInfoBean db) {

    }

    /**
     * Market bean lists are not used here either.
     */
    @Override
    public void getmListData(List<MarketBean> data, int allcount) {

    }
    
    /**
     * 删除指定目录下所有文件和目录
     * 
     * @param file
     *            指定目录file对象
     */
    private void deleFiles(File file) {
        if (file.exists()) { // 判断文件是否存在
            if (file.isDirectory()) { // 判断是否是文件夹
                // Deletes each direct child, then the directory itself.
                File[] files = file.listFiles();
                for (int i = 0; i < files.length; i++) {
                    files[i].delete(); // 删除子文件
                }
            }
            file.delete(); // 删除文件夹

        }
    }

    /**
     * 根据商务通信资源文件获取通信号码信息
     * @param path 商务通信资源文件路径
     * @return 总是返回空
     */
    private CompyResInfo parseCompyRes(String path){
        BufferedReader br = null;
        try {
            // The charset is chosen from the file's first two bytes by getCharset before the
            // reader is opened.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(path), getCharset(path)));
            CompyDetailProviderOperation cdpo = new CompyDetailProviderOperation();
            // Every existing row is deleted before any new row is inserted, so a successful parse
            // replaces the whole table. If reading fails partway, the deleted rows are not
            // restored and the package record is not saved.
            cdpo.deleteAllData();
            String line = br.readLine();
            // The UTF-8 and UTF-16BE decoders keep the byte order mark: it is dropped here.
            if (line != null && line.startsWith("\uFEFF")) {
                line = line.substring(1);
            }
            // Blank lines and lines with no "|" are skipped; only lines that split into exactly 7
            // fields become rows.
            while(line != null) {
                if("".equals(line.trim()) || !line.contains("|")) {
                    line = br.readLine();
                    continue;
                }
                // The pipe is escaped because split takes a regex. Trailing empty strings are
                // dropped, so a line whose last field is empty yields 6 parts and is skipped.
                String[] strs = line.split("\\|");
                // 商务通信号码有7个属性
                if(strs.length == 7) {
                    // Field order is areaCode, phone, Chinese name, English name, type, subType,
                    // content; content is what getCompyContentCode returns.
                    CompyResInfo crInfo = new CompyResInfo();
                    crInfo.areaCode = strs[0];
                    crInfo.phone = strs[1];
                    // 如果归属地是0，则完整号码和手机号码相同
                    if("0".equals(crInfo.areaCode)) {
                        crInfo.fullPhone = crInfo.phone;
                    }else{
                        // For example, area "010" and phone "12345678" give fullPhone
                        // "01012345678".
                        crInfo.fullPhone = "" + crInfo.areaCode + crInfo.phone;
                    }
                    crInfo.name_zh = strs[2];
                    crInfo.name_en = strs[3];
                    crInfo.type = strs[4];
                    crInfo.subType = strs[5];
                    crInfo.content = strs[6];
                    // Each row is stamped with the pending package's version and time. When no
                    // package is pending, those fields are left at their defaults.
                    if(compyPackageInfo != null) {
                        crInfo.version = compyPackageInfo.currentVersion;
                        crInfo.lastUpdateTime = compyPackageInfo.lastUpdateTime;
                    }
                    MLOGGER.i("areaCode = " + crInfo.areaCode + ", phone = " + crInfo.phone + ", fullPhone = " + crInfo.fullPhone 
                            + ", name-zh = " + crInfo.name_zh + ", name-en = " + crInfo.name_en + ", type = " + crInfo.type
                            + ", subType=" + crInfo.subType + ", content = " + crInfo.content + 
                            ", version = " + crInfo.version + ", lastUpdateTime=" + crInfo.lastUpdateTime);
                    // 插数据库
                    cdpo.insert(crInfo);
                }
                // After the last line, the pending record is saved as the local package, so the
                // next check sends the new version.
                line = br.readLine();
            }
            // 更新本地包信息
            setLocalCompyPackageInfo(compyPackageInfo);
        } catch (UnsupportedEncodingException e) {
            MLOGGER.e(e.toString());
        } catch (FileNotFoundException e) {
            MLOGGER.e(e.toString());
        } catch (IOException e) {
            MLOGGER.e(e.toString());
        }finally {
            try {
                if(br != null) {
                    br.close();
                }
            } catch (IOException e) {
                MLOGGER.e(e.toString());
            }
        }
        // Always returns null; the results are the provider rows and the saved record.
        return null;
    }

    /**
     * 获取源文件的字符编码
     * @param fileName 文件名称
     * @return 字符编码
     * @throws IOException
     */
    private  String getCharset(String fileName) throws IOException {
        BufferedInputStream bin = new BufferedInputStream(
                new FileInputStream(fileName));
        // The first two bytes are combined big-endian. For example, EF BB gives 0xEFBB. For a file
        // with fewer than 2 bytes, read returns -1, giving (-1<<8)+(-1) = -257, which falls to
        // GBK.
        int p = (bin.read() << 8) + bin.read();
        String code = null;
        switch (p) {
        // A UTF-8 byte order mark starts with EF BB; only those two bytes are checked.
        case 0xefbb:
            code = "UTF-8";
            break;
        // FF FE is the little-endian UTF-16 mark; Java's "Unicode" charset reads the mark to pick
        // the byte order and consumes it.
        case 0xfffe:
            code = "Unicode";
            break;
        case 0xfeff:
            code = "UTF-16BE";
            break;
        // Files with no recognised mark are read as GBK.
        default:
            code = "GBK";
        }
        // The probe stream is closed here, and parseCompyRes opens its own stream from the start
        // of the file.
        bin.close();
        return code;
    }
    
    
    @Override
    public void getBmlistData(List<ListInfoBean> data, String id, int alltcount) {
        MLOGGER.i("[getBmlistData] Id = " + id + ", allcount = " + alltcount);
        // An empty or null list does nothing, so no download or version check happens.
        if(data != null && data.size() > 0) {
            // Only the first listed item is looked at; its content code identifies the package to
            // use.
            ListInfoBean bean = data.get(0);
            String compyContentId = bean.getmContentCode();
            if(compyContentId != null && !"".equals(compyContentId)) {
                // The choice is made by comparing with the stored record: an empty version, or a
                // different content id, means this package has not been installed.
                CompyPackageInfo cpInfo = getLocalCompyPackageInfo();
                // 如果未下载过该商务通信数据更新包，则直接下载最新包
                if("".equals(cpInfo.currentVersion) || !compyContentId.equals(cpInfo.contentId)) {
                    MLOGGER.i("compyContentId = " + compyContentId + ", version = " + bean.getmApplicationVersion());
                    // The pending package is filled from the list item and the current time, for
                    // parseCompyRes to stamp on the rows and save.
                    compyPackageInfo = new CompyPackageInfo();
                    compyPackageInfo.contentId = compyContentId;
                    compyPackageInfo.currentVersion = bean.getmApplicationVersion();
                    compyPackageInfo.lastUpdateTime = System.currentTimeMillis();
                    // The download result arrives as a message to compyHandler.
                    DownloadLogic.downloadCustomerResource(compyHandler, compyContentId, 30001);
                }else{
                    // The same package is already installed, so the update service is asked
                    // whether a newer version exists.
                    checkCompyPackageVersion(cpInfo);
                }
            }
        }
    }

    @Override
    public void getFailureInfo(String content, int failurecode) {
        // List request failures are only logged.
        MLOGGER.w("[getFailureInfo] id = " + content + ", failurecode = " + failurecode);
    }

}
