/*
 * Checks a server for a newer build of the running package, reads that build's XML file list,
 * downloads the chosen file to storage, verifies it and launches the package installer. A caller
 * gets the single instance and calls checkApk; after a CHECK_NEW_VERSION message it calls
 * downloadApk. Each of these runs on its own new thread and reports back only through the Handler
 * given at creation. The check thread stores the download URL, file name and expected MD5 in
 * fields that the download thread later reads, and cancleDownload sets a volatile flag that the
 * download loop tests after each buffer.
 */
package com.huawei.android.pushagent.model.update;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import com.huawei.android.pushagent.model.update.util.HttpClientUtil;
import com.huawei.android.pushagent.model.update.util.ProxyUtil;
import com.huawei.android.pushagent.model.update.util.Util;
import com.huawei.android.pushagent.model.update.util.XMLParser;
import com.huawei.android.pushagent.utils.CommFun;
import com.huawei.android.pushagent.utils.Log;
import com.huawei.android.pushagent.utils.ObjectToJson;
import com.huawei.android.pushagent.utils.PushConst;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class UpdateManager {
    private static final String TAG = "PushLogS2306";

    /**
     * Created on the first getUpdateManagerInstance call; later calls return it and ignore their
     * context and handler arguments.
     */
    private static UpdateManager mUpdateManager;

    /**
     * Static path set by download to the full target file and read by installApk, so installApk
     * depends on a download having set it.
     */
    private static String localfile;

    /**
     * Endpoint the check runnable posts to; only the constructor assigns it.
     */
    private String mCheckURL;

    private Context mContext;

    /**
     * Percent of fileLength read so far, recomputed after each read; handleCheckVersion resets it
     * to 0.
     */
    private int mProgress;

    /**
     * Receives every status message; several sends below skip the null test and assume it is set.
     */
    private Handler mHandler;

    /**
     * Written by downloadApk and cancleDownload on caller threads and read by the download thread
     * after each buffer, hence volatile.
     */
    private volatile boolean stopFlag;

    private Runnable mcheckApkRunnable;

    private Runnable mdownApkRunnable;

    /**
     * This field and the two below are set by handleCheckVersion on the check thread and read by
     * the download thread, so downloadApk only has a target after a check that found a newer
     * entry.
     */
    private String mDownLoadApkUrl;

    private String mDownloadFileName;

    private String mDownloadMd5;

    /**
     * Response content length cast to int; the divisor for the progress percentage.
     */
    private int fileLength;

    private UpdateManager(Context context, Handler handler) {
        this.mCheckURL = UpdateConstant.UNIFORM_UPDATE_URL;
        this.mcheckApkRunnable = new Runnable() {
            public void run() {
                Log.d("PushLogS2306", "mcheckApkRunnable,update url:" + UpdateManager.this.mCheckURL);
                UpdateResponse ur = UpdateManager.this.checkVersion(UpdateManager.this.mCheckURL);
                Log.d(
                        "PushLogS2306",
                        new StringBuilder("mcheckApkRunnable,ur.getStatus()=")
                                .append(ur == null ? null : Integer.valueOf(ur.getStatus())).toString());
                // A null response or a non-zero status sends DOWNLOAD_ERROR. When checkVersion
                // caught an exception it has already sent CHECK_NO_NEW_VERSION, so the handler
                // then receives both messages in that order.
                if ((ur == null) || (ur.getStatus() != 0)) {
                    Log.d("PushLogS2306", "check new version failed");
                    Message errorMsg = new Message();
                    errorMsg.what = PushConst.Update.DOWNLOAD_ERROR;
                    UpdateManager.this.mHandler.sendMessageDelayed(errorMsg, 1L);
                } else {
                    Log.d("PushLogS2306", "begin to handleCheckVersion");
                    UpdateManager.this.handleCheckVersion(ur);
                }
            }
        };
        this.mdownApkRunnable = new Runnable() {
            public void run() {
                // Always passes isUseSD true, so external storage is used whenever it is mounted.
                UpdateManager.this.download(UpdateManager.this.mDownLoadApkUrl, UpdateManager.this.mDownloadFileName,
                        true);
            }
        };
        this.mContext = context;
        this.mHandler = handler;
        this.mProgress = 0;
        this.stopFlag = false;
    }

    /**
     * Synchronized so that two threads making the first call still create only one instance.
     */
    public static synchronized UpdateManager getUpdateManagerInstance(Context context, Handler handler) {
        if (mUpdateManager == null) {
            mUpdateManager = new UpdateManager(context, handler);
        }

        return mUpdateManager;
    }

    private void setDownLoadApkUrl(String downloadUrl) {
        this.mDownLoadApkUrl = downloadUrl;
    }

    private void setDownloadFileName(String downloadFileName) {
        this.mDownloadFileName = downloadFileName;
    }

    /**
     * Each call starts a separate thread; results arrive only as handler messages.
     */
    public void checkApk() {
        new Thread(this.mcheckApkRunnable).start();
    }

    public void downloadApk() {
        // Cleared before the thread starts so that a cancel from an earlier download does not end
        // this one after its first buffer.
        this.stopFlag = false;
        new Thread(this.mdownApkRunnable).start();
    }

    /**
     * Gathers device and package details through Util and CommFun, wraps them in
     * UpdateRequestRules, serializes that to JSON and posts it with a JSON content type. The reply
     * text is read from backContent after post returns and goes through jsonToMap and then
     * mapToRspObject. Any exception is logged, CHECK_NO_NEW_VERSION is sent if a handler exists,
     * and null is returned.
     */
    private UpdateResponse checkVersion(String url) {
        UpdateResponse updateResponse = null;
        try {
            Util.setContext(this.mContext);
            String deviceName = Util.getDeviceMode();
            String IMEI = CommFun.getDeviceId(this.mContext);
            String IMSI = Util.getDeviceIMSI();
            String FirmWare = Util.getFirmWare();
            String Language = Util.getTelephoneLanguage();
            String OS = Util.getDeviceSDKVersion();
            String PackageName = Util.getPackageName();
            String PackageVersionCode = Util.getPackageVersionCode();
            String PackageVersionName = Util.getPackageVersionName();
            UpdateRequest updateRequest = new UpdateRequest(deviceName, IMEI, IMSI, FirmWare, Language, OS,
                    PackageName, PackageVersionCode, PackageVersionName);
            UpdateRequestRules updateRequestRules = new UpdateRequestRules(updateRequest);
            Map headerMap = new HashMap();
            headerMap.put("content-type", "text/json;charset=utf-8");
            String data = ObjectToJson.pojo2Json(updateRequestRules);
            Log.d("PushLogS2306", new StringBuilder("checkVersion,data:").append(data).toString());
            HttpClientUtil httpClient = new HttpClientUtil(this.mContext);
            StringBuffer backContent = new StringBuffer();
            httpClient.post(url, headerMap, data, backContent);
            Log.d(
                    "PushLogS2306",
                    new StringBuilder("checkVersion,http post complete. check result: ").append(backContent)
                            .toString());
            // jsonToMap yields null for a non-zero or unreadable status, and mapToRspObject passes
            // that through as a null response.
            updateResponse = mapToRspObject(jsonToMap(backContent.toString()));
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("PushLogS2306", new StringBuilder("checkVersion,").append(e.toString()).toString());
            Message msg = new Message();
            msg.what = PushConst.Update.CHECK_NO_NEW_VERSION;
            if (this.mHandler != null) {
                this.mHandler.sendMessageDelayed(msg, 1L);
            }
        }
        return updateResponse;
    }

    /**
     * Builds one UpdateResponseComponents per value of the map that jsonToMap keyed by versionid,
     * copying its name, description, version, versionid, createtime and url. The result always has
     * status 0, and a null map gives null. Array order follows HashMap iteration, not the server's
     * order, and handleCheckVersion reads element 0.
     */
    private UpdateResponse mapToRspObject(HashMap<String, Object> rspMap) {
        if (rspMap != null) {
            HashMap<String, Object> componentsMap = (HashMap) rspMap.get("components");
            List<UpdateResponseComponents> responseComponents = new ArrayList<UpdateResponseComponents>();
            for (Map.Entry component : componentsMap.entrySet()) {
                UpdateResponseComponents components = new UpdateResponseComponents();
                HashMap rspComponent = (HashMap) component.getValue();
                components.setName((String) rspComponent.get("name"));
                components.setDescription((String) rspComponent.get("description"));
                components.setVersion((String) rspComponent.get("version"));
                components.setVersionID((String) rspComponent.get("versionid"));
                components.setCreateTime((String) rspComponent.get("createtime"));
                components.setUrl((String) rspComponent.get("url"));
                responseComponents.add(components);
            }
            return new UpdateResponse(0, responseComponents.toArray(new UpdateResponseComponents[0]));
        }
        return null;
    }

    /**
     * Copies each top-level member under its lower-cased name, then parses status: non-zero gives
     * null. With status 0 and a components array, the array is replaced by a map from each
     * component's versionid to a map of its members as strings. Example:
     * {"Status":"0","Components":[{"versionID":"7","url":"u"}]} gives status "0" and components
     * {"7": {versionid 7, url u}}. A parse error, a missing status, or a status sent as a JSON
     * number, which fails the cast to String, gives null.
     */
    private HashMap<String, Object> jsonToMap(String data) {
        HashMap ruleMap = new HashMap();
        try {
            JSONObject jsonObject = new JSONObject(data);
            JSONArray objectComponent = null;
            JSONArray array = jsonObject.names();

            for (int i = 0; i < array.length(); ++i) {
                String itemName = (String) array.get(i);
                // Lower-casing lets keys such as Status or Components be found below as status and
                // components.
                ruleMap.put(itemName.toLowerCase(), jsonObject.get(itemName));
                if (itemName.equalsIgnoreCase("components")) {
                    try {
                        objectComponent = jsonObject.getJSONArray("components");
                    } catch (JSONException e) {
                        Log.e("PushLogS2306", new StringBuilder("NewCheckVersion resolveJson(): ").append(e)
                                .toString());
                    }
                }
            }

            if (Integer.parseInt((String) ruleMap.get("status")) != 0) {
                ruleMap = null;
            } else if (objectComponent == null) {
                return ruleMap;
            } else {
                HashMap componentsMap = new HashMap();
                for (int i = 0; i < objectComponent.length(); ++i) {
                    JSONObject componentObject = objectComponent.getJSONObject(i);
                    JSONArray componentNames = componentObject.names();
                    HashMap componentMap = new HashMap();
                    for (int m = 0; m < componentNames.length(); ++m) {
                        String key = (String) componentNames.get(m);
                        componentMap.put(key.toLowerCase(), componentObject.getString(key));
                    }
                    // Components with the same versionid overwrite each other, so only the last
                    // one is kept; a component without versionid is stored under a null key.
                    componentsMap.put(componentMap.get("versionid"), componentMap);
                }
                ruleMap.put("components", componentsMap);
            }
        } catch (JSONException e) {
            Log.e("PushLogS2306", new StringBuilder("NewCheckVersion resolveJson(): ").append(e).toString());
            ruleMap = null;
        } catch (Exception e) {
            Log.e("PushLogS2306", new StringBuilder("NewCheckVersion resolveJson(): ").append(e).toString());
            ruleMap = null;
        }

        return ruleMap;
    }

    /**
     * The message starts as CHECK_NO_NEW_VERSION and becomes CHECK_NEW_VERSION only when some
     * file-list entry has a higher version code than the installed package. It fetches the file
     * list under full/ at the first component's URL, turns each file element into an ElementFile
     * and sends one message whose Bundle holds the offered entries, any changelog text and
     * fileCount. An exception during parsing is logged and the message still goes out with
     * whatever was put in the Bundle by then.
     */
    private void handleCheckVersion(UpdateResponse updateResponse) {
        Message msg = new Message();
        UpdateResponseComponents[] updateResponseComponents = updateResponse.getComponents();
        msg.what = PushConst.Update.CHECK_NO_NEW_VERSION;
        if (updateResponse.getStatus() == 0 && updateResponseComponents != null
                && updateResponseComponents.length > 0) {
            Log.d("PushLogS2306", "new version exist , need to update");
            Bundle bundle = new Bundle();
            String mUrl = updateResponseComponents[0].getUrl();
            HttpClientUtil httpClient = new HttpClientUtil(this.mContext);
            StringBuffer xml = new StringBuffer();
            Log.d(
                    "PushLogS2306",
                    new StringBuilder("handleCheckVersion,http post url: ").append(mUrl).append("full/")
                            .append("filelist.xml").toString());
            httpClient.post(new StringBuilder(String.valueOf(mUrl)).append("full/").append("filelist.xml").toString(),
                    null, null, xml);
            Log.d("PushLogS2306", "handleCheckVersion,http post complete.");
            StringBuffer changeLog = new StringBuffer();
            try {
                // skip everything up to the first '>' (the XML declaration) before parsing
                NodeList nl = XMLParser.getDomElement(xml.substring(xml.indexOf(">") + 1)).getElementsByTagName(
                        "file");
                ElementFile[] ef = new ElementFile[nl.getLength()];
                boolean hasNewVersion = false;
                for (int i = 0; i < nl.getLength(); ++i) {
                    String spath = XMLParser.getValue((Element) nl.item(i), "spath");

                    ef[i] = new ElementFile(spath);
                    ef[i].setDpath(XMLParser.getValue((Element) nl.item(i), "dpath"));
                    ef[i].setSize(XMLParser.getValue((Element) nl.item(i), "size"));
                    ef[i].setMD5(XMLParser.getValue((Element) nl.item(i), "md5"));
                    ef[i].setOperation(XMLParser.getValue((Element) nl.item(i), "operation"));
                    ef[i].setPackageName(XMLParser.getValue((Element) nl.item(i), "packageName"));
                    ef[i].setVersionName(XMLParser.getValue((Element) nl.item(i), "versionName"));
                    ef[i].setVersionCode(XMLParser.getValue((Element) nl.item(i), "versionCode"));
                    // An entry whose spath is exactly changelog is not a version: its text is
                    // fetched from full/changelog at the same URL and stored under the changelog
                    // key.
                    if (!ef[i].getSpath().equals("changelog")) {
                        Log.d("PushLogS2306", new StringBuilder("handleCheckVersion,ef[i].getSpath()=").append(
                                ef[i].getSpath()).toString());
                        Log.d(
                                "PushLogS2306",
                                new StringBuilder("server.VersionCode:").append(ef[i].getVersionCode())
                                        .append(" curren Mobile VersionCode:")
                                        .append(Util.getPackageVersionCode()).toString());
                        // Example: a list code of 120 against an installed 118 is taken, and 118
                        // or lower is skipped. A non-numeric code throws, which skips the
                        // remaining entries and leaves fileCount unset and the message as
                        // CHECK_NO_NEW_VERSION, even if an earlier entry qualified.
                        if (Integer.parseInt(ef[i].getVersionCode()) <= Integer.parseInt(Util.getPackageVersionCode())) {
                            continue;
                        }
                        // Each qualifying entry overwrites the URL, file name and MD5, so the last
                        // qualifying entry in list order is the one downloadApk fetches.
                        setDownLoadApkUrl(new StringBuilder(String.valueOf(mUrl)).append("full/")
                                .append(ef[i].getSpath()).toString());
                        setDownloadFileName(ef[i].getDpath());
                        this.mDownloadMd5 = ef[i].getMD5();
                        hasNewVersion = true;
                        // Keys carry the element index, such as versionInfo2 and versionName2 for
                        // the third element, so indices of skipped or changelog entries are
                        // absent, and fileCount gives the upper bound.
                        bundle.putSerializable(new StringBuilder("versionInfo").append(i).toString(), ef[i]);
                        bundle.putString(new StringBuilder("versionName").append(i).toString(), ef[i].getVersionName());
                        msg.setData(bundle);
                    } else {
                        Log.d(
                                "PushLogS2306",
                                new StringBuilder(String.valueOf(ef[i].getSpath())).append("not equal changelog.")
                                        .toString());
                        new HttpClientUtil(this.mContext).post(new StringBuilder(String.valueOf(mUrl)).append("full/").append("changelog")
                                .toString(), null, null, changeLog);
                        bundle.putString("changelog", changeLog.toString());
                        msg.setData(bundle);
                    }
                }
                bundle.putInt("fileCount", nl.getLength());
                // Reset so that the progress of a later download starts from 0.
                this.mProgress = 0;
                if (hasNewVersion) {
                    msg.what = PushConst.Update.CHECK_NEW_VERSION;
                }
            } catch (Exception e) {
                Log.e("PushLogS2306", e.toString(), e);
            }
        }
        // Every call that reaches this point ends with exactly one message when a handler exists,
        // whether or not a newer version was found.
        if (this.mHandler != null) {
            this.mHandler.sendMessageDelayed(msg, 1L);
        }
    }

    /**
     * Fetches the URL through ProxyUtil, rejects a non-200 status and a zero content length, and
     * writes the body to the file name given under external /PushService/ when isUseSD is set and
     * storage is mounted, otherwise under the app files directory, hashing each buffer as it
     * writes. At end of stream it checks the MD5, sends DOWNLOAD_DONE, waits one second and calls
     * installApk. Any exception sends DOWNLOAD_ERROR, and finally closes the request, the client
     * and both streams.
     */
    private void download(String downloadApkURL, String downloadFileName, boolean isUseSD) {
        HttpClient httpClient = null;
        HttpGet httpGet = null;
        BufferedInputStream bis = null;
        BufferedOutputStream bos = null;
        try {
            httpClient = new DefaultHttpClient();
            httpGet = new HttpGet(downloadApkURL);
            ProxyUtil proxy = new ProxyUtil(this.mContext);
            HttpResponse hResponse = proxy.getHttpResponce(downloadApkURL, httpClient, httpGet);
            if (hResponse.getStatusLine().getStatusCode() != 200) {
                throw new IOException("download status " + hResponse.getStatusLine().getStatusCode());
            }
            this.fileLength = (int) hResponse.getEntity().getContentLength();
            if (this.fileLength == 0) {
                throw new IOException("empty download");
            }

            bis = new BufferedInputStream(hResponse.getEntity().getContent());
            // With isUseSD true, as the runnable passes, internal storage is used exactly when
            // storage is not mounted, which is also the case in which the chmod below runs.
            boolean hasSDCard = Environment.getExternalStorageState().equals("mounted");
            File baseDir;
            if ((isUseSD) && (hasSDCard)) {
                localfile = new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory().getPath()))
                        .append("/PushService/").append(downloadFileName).toString();
                File filedir = new File(new StringBuilder(String.valueOf(Environment.getExternalStorageDirectory()
                        .getPath())).append("/PushService/").toString());
                if (!filedir.exists())
                    filedir.mkdirs();
                baseDir = filedir;
            } else {
                localfile = mContext.getFilesDir() + File.separator + downloadFileName;
                baseDir = mContext.getFilesDir();
            }

            File apkFile = new File(localfile);
            // Canonical paths resolve .. segments and links, so a dpath such as ../x from the file
            // list is refused before any file is created.
            if (!isInsideDir(baseDir, apkFile)) {
                throw new IOException("invalid download file name: " + downloadFileName);
            }
            Log.d("PushLogS2306", "begin to download new apk , path is " + localfile);
            if (!apkFile.exists()) {
                apkFile.createNewFile();
            }
            bos = new BufferedOutputStream(new FileOutputStream(apkFile));
            // Each read fills at most DOWNLOAD_BUFFER bytes, and the same bytes go to the file and
            // to the digest.
            byte[] buf = new byte[UpdateConstant.DOWNLOAD_BUFFER];
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            int count = 0;
            // Last reported percent: a DOWNLOADING message is sent only when mProgress is above
            // it, and it rises by one per message. Example: with fileLength 100000, the first
            // 32768-byte read gives mProgress 32, which is above 1, so 32 is sent and progress
            // becomes 2.
            int progress = 1;
            do {
                // read returns -1 at end of stream; count then drops by one before the end branch,
                // which reports 100 regardless.
                int numread = bis.read(buf);
                count += numread;
                this.mProgress = ((int) (((float) count / this.fileLength) * 100.0F));
                Message msg = new Message();
                if (numread < 0) {
                    // The whole file is on disk, and matches the md5 that the file list gives, before the
                    // installer is told of it.
                    bos.flush();
                    // A null or empty expected MD5 skips the comparison; otherwise it is compared,
                    // ignoring case, with CommFun.byte2HexString of the digest of every byte
                    // written.
                    if (this.mDownloadMd5 != null && this.mDownloadMd5.length() > 0
                            && !this.mDownloadMd5.equalsIgnoreCase(CommFun.byte2HexString(md5.digest()))) {
                        throw new IOException("md5 of the download does not match");
                    }
                    if (!hasSDCard) {
                        // a file in internal storage must be readable by the package installer
                        String[] args1 = { "chmod", "705", localfile };
                        Util.exec(args1);
                    }
                    msg.what = PushConst.Update.DOWNLOAD_DONE;
                    Bundle bundle = new Bundle();
                    bundle.putInt("progress", 100);
                    bundle.putString("apkFilePath", localfile);
                    msg.setData(bundle);
                    // DOWNLOAD_DONE carries the path under apkFilePath and progress 100;
                    // installApk then runs on this download thread after the one-second sleep.
                    this.mHandler.sendMessageDelayed(msg, 500L);
                    Log.d("PushLogS2306", "apk download success , begin to install");
                    Thread.sleep(1000L);
                    installApk();
                    break;
                }
                msg.what = PushConst.Update.DOWNLOADING;
                Bundle bundle = new Bundle();
                bundle.putInt("progress", this.mProgress);
                msg.setData(bundle);
                if ((this.mHandler != null) && (progress < this.mProgress)) {
                    progress++;
                    this.mHandler.sendMessageDelayed(msg, 500L);
                }
                bos.write(buf, 0, numread);
                md5.update(buf, 0, numread);
            } while (!this.stopFlag);
        } catch (Exception e) {
            Log.d("PushLogS2306", "download apk error :" + e.toString());
            Message msg = new Message();
            msg.what = PushConst.Update.DOWNLOAD_ERROR;
            this.mHandler.sendMessageDelayed(msg, 1L);
        } finally {
            Util.closeQuietly(httpGet);
            Util.closeQuietly(httpClient);
            if (bos != null) {
                try {
                    bos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bis != null) {
                try {
                    bis.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * The separator is appended so that a sibling such as /data/files2/x fails against
     * /data/files, which a bare prefix test would accept.
     */
    private static boolean isInsideDir(File dir, File file) throws IOException {
        String dirPath = dir.getCanonicalPath();
        if (!dirPath.endsWith(File.separator)) {
            dirPath = dirPath + File.separator;
        }
        return file.getCanonicalPath().startsWith(dirPath);
    }

    /**
     * Takes effect once the download loop finishes its current buffer.
     */
    public void cancleDownload() {
        this.stopFlag = true;
    }

    public void installApk() {
        File apkfile = new File(localfile);
        if (!apkfile.exists()) {
            return;
        }
        Intent i = new Intent("android.intent.action.VIEW");
        i.setDataAndType(Uri.parse(new StringBuilder("file://").append(apkfile.toString()).toString()),
                "application/vnd.android.package-archive");
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        this.mContext.startActivity(i);
    }
}
