/*
 * Static entry points that build download tasks for different resource kinds and hand them to the
 * download layer. Single-file downloads (DIY images, thumbnails, market cartoon images, APKs) fill
 * a DownloadEntity and go through startDownload. That method drops entities lacking a URL or
 * content id and passes the rest to the DownloadManager singleton. Package downloads create a
 * DownloadService with a ZipDownloadListener, set fields on the entity that service owns, and only
 * then start it from the trade source or from a URL. The remaining methods find a running task in
 * DownloadManager by its content id and entity type pair to attach a Handler, query its state or
 * change its download type, and getSmallImageURL rewrites an image URL.
 */
package com.dalmeto.logic;

import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;

import com.dalmeto.logic.mgr.download.BaseDownloadListener;
import com.dalmeto.logic.mgr.download.DownloadEntity;
import com.dalmeto.logic.mgr.download.DownloadManager;
import com.dalmeto.logic.mgr.download.IDownloadTaskListener;
import com.dalmeto.logic.mgr.download.ZipDownloadListener;
import com.dalmeto.logic.mgr.resvalidate.BusinessImageValidate;
import com.dalmeto.logic.mgr.resvalidate.CartoonInteractionValidate;
import com.dalmeto.logic.mgr.resvalidate.CartoonTeleshowValidate;
import com.dalmeto.server.tpf.DownloadService;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.util.ZipUtil;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

public final class DownloadLogic {
    
    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(DownloadLogic.class);
    
    /**
     * Private so that the class is used only through its static methods.
     */
    private DownloadLogic() {
        
    }
    
    /**
     * 开始下载任务(统一启动方法)
     * @param entity    :实体对象
     * @param taskListener : 下载任务结束后的事件监听器
     * @param downloadType : 要下载的类型
     */
    private static void startDownload(DownloadEntity entity, 
                                      IDownloadTaskListener taskListener, int downloadType) {
        
        LOGGER.i("start download : " + entity);
        
        // A null entity, or one with an empty URL or content id, is logged and dropped; the
        // listener receives no callback in that case.
        if (null == entity 
                || TextUtils.isEmpty(entity.getmDownloadUrl())
                || TextUtils.isEmpty(entity.getmContentId())) {
            
            LOGGER.e("download error: " + entity);
            return;
        }
            
        // DownloadManager keys tasks by content id and entity type, which is the pair the handler
        // and type setters below use to find them.
        DownloadManager downloadManager = DownloadManager.getInstance();
        downloadManager.beginDownload(entity, taskListener, downloadType);
    }
    
    /**
     * 添加DIY图片下载任务。DownloadManager统一管理。
     * @param handler : 下载任务产生的异步消息的接收者
     * @param downloadURL : 下载url
     * @param downloadType : 下载类型(请在调用端指定。 比如  前台/后台)
     */
    public static void downloadDIYImage(
            Handler handler, String downloadURL, int downloadType) {
        
        LOGGER.d("download DIY image: " + downloadURL);
        
        // The content id comes from the raw URL, while the stored URL and file style come from the
        // wrapped one. setDIYDownloadHandler and setDIYImageDownloadType derive the id from a URL
        // the same way, so callers must pass that same raw URL to reach this task.
        String contentId = SystemStorage.getContentIdFromURL(downloadURL);
        
        String downloadUrl = SystemStorage.urlWrapper(downloadURL);
        
        DownloadEntity entity = new DownloadEntity();
        entity.setmDownloadUrl(downloadUrl);
        entity.setmContentId(contentId);
        // Callers that look this task up later must pass this same entity type value.
        entity.setEntityType(70001);
        entity.setFileStyle(SystemStorage.getFileStyleFromURL(downloadUrl));
        
        IDownloadTaskListener listener = new BaseDownloadListener(handler);
        startDownload(entity, listener, downloadType);
    }
    
    /**
     * 添加DIY图片缩略图下载任务。DownloadManager统一管理。
     * @param handler : 下载任务产生的异步消息的接收者
     * @param downloadURL : 下载url
     * @param downloadType : 下载类型(请在调用端指定。 比如  前台/后台)
     */
    public static void downloadDIYImageThumbnail(
            Handler handler, String downloadURL, int downloadType) {
        
        LOGGER.d("download diy image thumbnail: " + downloadURL);
        
        String contentId = SystemStorage.getContentIdFromURL(downloadURL);
        
        String downloadUrl = SystemStorage.urlWrapper(downloadURL);
        
        DownloadEntity entity = new DownloadEntity();
        entity.setmDownloadUrl(downloadUrl);
        entity.setmContentId(contentId);
        // Same flow as downloadDIYImage apart from the entity type, so a full image and its
        // thumbnail with one content id run as separate tasks.
        entity.setEntityType(70000);
        entity.setFileStyle(SystemStorage.getFileStyleFromURL(downloadUrl));
        
        IDownloadTaskListener listener = new BaseDownloadListener(handler);
        startDownload(entity, listener, downloadType);
    }
    
    /**
     * 添加缩略图下载任务。DownloadManager统一管理。
     * @param handler : 下载任务产生的异步消息的接收者
     * @param downloadURL : 下载url
     * @param downloadType : 下载类型(请在调用端指定。 比如  前台/后台)
     * @param contentId : 内容id
     */
    public static void downloadThumbnail(
            Handler handler, String downloadURL, int downloadType, String contentId) {
        
        LOGGER.d("download thumbnail url : " + downloadURL + " ; " + contentId);
        
        DownloadEntity entity = new DownloadEntity();

        // Unlike the DIY methods, the URL is stored as given and no file style is set. The content
        // id comes from the caller, and startDownload drops the task if it is empty.
        entity.setmDownloadUrl(downloadURL);
        entity.setmContentId(contentId);
        entity.setEntityType(70002);
        
        IDownloadTaskListener listener = new BaseDownloadListener(handler);
        startDownload(entity, listener, downloadType);
    }
    
    /**
     * 下载来电秀全套资源(业务). 
     * @param handler : 下载任务产生的异步消息的接收者
     * @param contentId : 内容id
     * @param downloadType : 下载类型(请在调用端指定。 比如  前台/后台)
     * 
     */
    public static void downloadBusinessImagePackage(Handler handler,
            String contentId, int downloadType) {
        
        LOGGER.d("download business image package: " + contentId);
        
        // An empty content id starts nothing and reports nothing to the handler.
        if (!TextUtils.isEmpty(contentId)) {
            // DownloadService creates the entity itself, so the fields below must be set on it
            // before downloadFromTrade starts the task.
            DownloadService df = new DownloadService(
                    new ZipDownloadListener(handler), downloadType);
            
            // 拿到对象后。多设置几个相关字段
            DownloadEntity entity = df.getDownloadEntity();
            entity.setmContentId(contentId);
            entity.setEntityType(70003);
            // The validator is built from the same content id that keys the task.
            entity.setValidator(new BusinessImageValidate(contentId));
            
            // 来源于商城的资源
            df.downloadFromTrade();
        }
    }
    
    /**
     * 下载卡通交互资源包。
     * @param handler
     * @param contentId
     * @param downloadType
     */
    public static void downloadCartoonInteraction (
            Handler handler, String contentId, int downloadType) {
        
        LOGGER.d("download cartoon interaction package: " + contentId);
        
        // There is no empty-id check here, so an empty content id is passed straight to the
        // service; the flag is set before the start call.
        DownloadService df = new DownloadService(
                new ZipDownloadListener(handler), downloadType);
        df.setFlag(2);
        // 拿到对象后。多设置几个相关字段
        DownloadEntity entity = df.getDownloadEntity();
        entity.setmContentId(contentId);
        entity.setEntityType(70004);
        entity.setValidator(new CartoonInteractionValidate(contentId));
        
        // 这是来自于商城的资源
        df.downloadFromTrade();
    }
    
    /***
     * 
     * <pre>
     *  下载cartoon的电话秀资源。
     *  （此接口和商城无关）
     * 
     * <pre>
     * @param handler : 下载任务产生的异步消息的接收者
     * @param contentId : 内容id
     * @param  downloadType : 下载类型(请在调用端指定。 比如  前台/后台) 
     */
    public static void downloadCartoonCallShow(
            Handler handler, String contentId, int downloadType) {
        LOGGER.i("download cartoon call show package: " + contentId);
        
        DownloadService df = new DownloadService(
                new ZipDownloadListener(handler), downloadType);
        
        // 设置标志位
        df.setFlag(1);
        
        // 拿到对象后。多设置几个相关字段
        DownloadEntity entity = df.getDownloadEntity();
        entity.setmContentId(contentId);
        int entityType = 70005;
        
        // The save name is content id + "_tel" + the extension for this type; for id "c9" that is
        // "c9_tel" followed by that extension.
        entity.setSaveFileName(contentId + "_tel" + SystemStorage.getEntityFileStyle(entityType));
        // The unzip folder set next is the save path joined with the content id, which relies on
        // DownloadService having filled in the save path when it created the entity.
        entity.setEntityType(entityType);
        // 设置解压缩的路径
        entity.setUnzipDirPath(entity.getmSavePath() + entity.getmContentId());
        
        // 校验
        entity.setValidator(new CartoonTeleshowValidate(contentId));
        
        // 这是来自于URL的资源
        df.downloadFromURL();
        
    }
    
    /**
     * 往downloadManager中添加下载对象。 表示下载主程序更新APK
     * @param downloadURL : 下载url
     */
    public static void downloadDalmeToApk(IDownloadTaskListener listener, 
                    String downloadURL, String remark, long fileSize) {
        // The content id is fixed at "ttshow" and the type is fixed too, so every call maps to the
        // same task key; the caller's listener receives the events.
        DownloadEntity entity = new DownloadEntity();
        entity.setmDownloadUrl(downloadURL);
        entity.setmFileSize(fileSize);
        entity.setFlag(true);
        entity.setEntityType(70007);
        entity.setmContentId("ttshow");
        
        // The download type is fixed at 30000 here, whatever the caller might want.
        startDownload(entity, listener, 30000);
    }
    
    /**
     * 往downloadManager中添加下载对象。 表示下载图片APK
     * @param downloadURL : 下载url
     */
    public static void downloadDDPictureAPK(IDownloadTaskListener listener, 
                    String downloadURL, String remark, int fileSize) {
        // Same pattern as downloadDalmeToApk with content id "TTPicture" and its own entity type.
        DownloadEntity entity = new DownloadEntity();
        entity.setmDownloadUrl(downloadURL);
        entity.setmFileSize(fileSize);
        entity.setFlag(true);
        entity.setEntityType(70008);
        entity.setmContentId("TTPicture");
        
        startDownload(entity, listener, 30000);
    }
    
    /**
     * 下载好友的卡通图片
     * @param handler
     * @param url :  
     * @param  downloadType : 下载类型(请在调用端指定。 比如  前台/后台) 
     */
    public static void downloadFriendCartoonStaticImage(Handler handler,
            String url, int downloadType) {
        
    }
    
    /**
     * <pre>
     * 下载市场中的卡通图片
     * <pre>
     * @param handler
     * @param url :  
     * @param  downloadType : 下载类型(请在调用端指定。 比如  前台/后台) 
     */
    public static void downloadMarketCartoonStaticImage(Handler handler,
            String url, int downloadType, String contentId) {
        LOGGER.i("download market cartoon static image,url:  " +  
                        url + " ; " + contentId);
        
        // An empty content id starts nothing.
        if (!TextUtils.isEmpty(contentId)) {
            // 获得截取后的contentId。 前端传来的contentId有可能带了后缀.png或者.jpg
            String tempContentId = contentId;
            // Everything from the first '.' on is cut off: "abc.png" becomes "abc", and "a.b.png"
            // becomes "a".
            if (-1 != contentId.indexOf('.')) {
                tempContentId = contentId.substring(0, contentId.indexOf('.'));
            }
            
            DownloadEntity entity = new DownloadEntity();
            entity.setmContentId(tempContentId);
            entity.setmDownloadUrl(url);
            entity.setEntityType(70006);
            
            IDownloadTaskListener listener = new BaseDownloadListener(handler);
            
            startDownload(entity, listener, downloadType);
        }
    }
    
    /**
     * 开始下载魔法效果包。
     * @param handler : 下载的handler（异步通信）
     * @param contentId
     * @param downloadType : 下载类型。 （前台、后台）
     */
    public static void downloadMagicPackage(Handler handler, 
            String contentId, int downloadType) {
        LOGGER.i("download magic package: " + contentId);
        
        DownloadService df = new DownloadService(
                new ZipDownloadListener(handler), downloadType);
        // Flag 1 is set only on API level 14 and above; older devices keep the service's default
        // flag. No validator is attached to this package.
        if (Build.VERSION.SDK_INT >= 14) {
            df.setFlag(1);
        }
        // 拿到对象后。多设置几个相关字段
        DownloadEntity entity = df.getDownloadEntity();
        entity.setmContentId(contentId);
        entity.setEntityType(70009);
        
        // 这是来自于商城的资源
        df.downloadFromTrade();
    }
    
    
    /**
     * 下载客户端需要的资源包
     * @param handler
     * @param contentId
     * @param downloadType
     */
    public static void downloadCustomerResource(Handler handler, 
                String contentId, int downloadType){
        LOGGER.i("download customer resource: " + contentId);
        
        // A trade package with no validator and no empty-id check; it differs from
        // downloadCustomerImage only in entity type.
        DownloadService df = new DownloadService(
                new ZipDownloadListener(handler), downloadType);
        // 拿到对象后。多设置几个相关字段
        DownloadEntity entity = df.getDownloadEntity();
        entity.setmContentId(contentId);
        entity.setEntityType(70010);
        
        // 这是来自于商城的资源
        df.downloadFromTrade();
    }
    
    
    /**
     * 下载客户端图片
     * @param handler
     * @param contentId
     * @param downloadType
     */
    public static void downloadCustomerImage(Handler handler, 
                String contentId, int downloadType){
        LOGGER.i("download customer image: " + contentId);
        
        // Same flow as downloadCustomerResource with its own entity type.
        DownloadService df = new DownloadService(
                new ZipDownloadListener(handler), downloadType);
        // 拿到对象后。多设置几个相关字段
        DownloadEntity entity = df.getDownloadEntity();
        entity.setmContentId(contentId);
        entity.setEntityType(70011);
        
        // 这是来自于商城的资源
        df.downloadFromTrade();
    }
    
    /**
     * 设置下载时候处理异步消息的Handler。
     * @param contentId : 内容id
     * @param entityType : 实体类型
     * @param handler : 自定义的Handler
     */
    public static void setDownloadHandler(String contentId, int entityType, Handler handler) {
        LOGGER.d("set download handler , contentId : "
                        + contentId + "  ; entity type :  " + entityType);
                
        // The cast assumes the task's listener is a BaseDownloadListener, which the DIY, thumbnail
        // and market-image methods register. A null result means no task is registered for this
        // key, and the handler is not attached.
        BaseDownloadListener baseDownloadListener = 
                        (BaseDownloadListener) DownloadManager.getInstance().
                            getDownloadTaskListener(contentId, entityType);
        
        if (null != baseDownloadListener) {
            baseDownloadListener.addHandler(handler);
        } else {
            LOGGER.w("baseDownloadListener is null. set handler failed: " + contentId);
        }
    }
    
    /**
     * <pre>
     *  设置DIY图片专用的Handler方法，contentId从url中获取
     * </pre>
     */
    public static void setDIYDownloadHandler(String url, int entityType, Handler handler) {
        LOGGER.d("set DIY image download handler , url : " + url + "  ; entity type :  " + entityType);
        if (!TextUtils.isEmpty(url)) {
            // The id is derived from the URL exactly as in downloadDIYImage, so the same raw URL
            // finds the same task.
            String contentId = SystemStorage.getContentIdFromURL(url);
            
            if (!TextUtils.isEmpty(contentId)) {
                BaseDownloadListener baseDownloadListener = 
                        (BaseDownloadListener) DownloadManager.getInstance().getDownloadTaskListener(contentId, entityType);
                if (null != baseDownloadListener) {
                    baseDownloadListener.addHandler(handler);
                } else {
                    LOGGER.d("baseDownloadListener is null. set handler failed!");
                }
            }
        }
    }
    
    /**
     * 检查具体下载的资源，是否正在下载中。
     * @param contentId
     * @param entityType
     * @return
     */
    public static boolean isTaskDownloading(String contentId, int entityType) {
        // Looks the task up by content id and entity type in the DownloadManager singleton.
        return DownloadManager.getInstance().isTaskDownloading(contentId, entityType);
    }
    
    /**
     * 设置下载的模式，前台或者后台。
     * @param contentId
     * @param entityType
     * @param downloadType
     * @return
     */
    public static boolean setDownloadType(
            String contentId, int entityType, int downloadType) {
        
        // Returns what DownloadManager reports for the task found by content id and entity type.
        return DownloadManager.getInstance()
                .setDownloadType(contentId, entityType, downloadType);
    }
    
    /**
     * 设置DIY图片的下载模式
     * @param url
     * @param entityType
     * @param downloadType
     * @return
     */
    public static boolean setDIYImageDownloadType(
            String url, int entityType, int downloadType) {
        
        // An id that cannot be derived from the URL returns false without consulting
        // DownloadManager.
        String contentId = SystemStorage.getContentIdFromURL(url);
        
        if (TextUtils.isEmpty(contentId)) {
            return false;
        }
        
        return DownloadManager.getInstance()
                .setDownloadType(contentId, entityType, downloadType);
    }
    
    public static boolean isUnZiping(String contentId, int entityType){
        // Checks unzip progress for the same content id and entity type pair that keys the
        // download.
        return ZipUtil.isUnZiping(contentId, entityType);
        
    }
    
    /**
     * 根据大图URL截取对应的小图URL。
     * 该步骤必须在原始的url上截取。 若对原始url进行过滤修改。 很可能导致失败
     * @param bigURL
     * @return
     */
    public static String getSmallImageURL(String bigURL) {
        LOGGER.d("get small image url : " + bigURL);
        // "Small" is inserted right after the first "DSMMessage/": "x/DSMMessage/a.jpg" becomes
        // "x/DSMMessage/Smalla.jpg". A null or empty input gives null, while a URL without the
        // marker leaves the builder empty and gives "".
        String smallImageUrl = null;
        
        if (!TextUtils.isEmpty(bigURL)) {
            
            String oldStr = "DSMMessage/";
            try {
                int pos = bigURL.indexOf(oldStr);
                StringBuilder builder = new StringBuilder();
                if (-1 != pos) {
                    builder.append(bigURL.substring(0, pos + oldStr.length()));
                    builder.append("Small");
                    builder.append(bigURL.substring(pos + oldStr.length(), bigURL.length()));
                }
                smallImageUrl = builder.toString();
            } catch (Exception e) {
            }
        }
        
        return smallImageUrl;
    }

}
