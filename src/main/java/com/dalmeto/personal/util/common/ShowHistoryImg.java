/*
 * Fills a gallery with a user's or a friend's history images. showPictureList keeps only the items
 * of the supplied list whose image file exists locally, can start downloads for the missing ones,
 * and records in mCurrentIndex where the current image sits in the kept list. The two fill methods
 * bind that list to an ImageGalleryAdapter, select the current item, and open HistoryShapeActivity
 * with the list and the clicked position. mUrl and mCurrentIndex are instance state written during
 * filtering, so selection depends on showPictureList having run first in the same call.
 */
package com.dalmeto.personal.util.common;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import com.dalmeto.logic.DownloadLogic;
import com.dalmeto.logic.FriendShapeLogic;
import com.dalmeto.personal.mode.ProfileImg;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.ui.friend.HistoryShapeActivity;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 显示历史形象list
 */
public class ShowHistoryImg {

    /**
     * 日志记录器
     */
    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(ShowHistoryImg.class);

    private Context mContext;
    /**
     * The full, unfiltered list given at construction; it is re-filtered on each fill call.
     */
    private List<ProfileImg> mPathList;
    /**
     * Holds the photo URL of the item currently being checked, and afterwards that of the last
     * item checked.
     */
    private String mUrl = "";
    /**
     * Index into the filtered list built by showPictureList; it keeps its previous value when the
     * matching item was not added because its file is missing.
     */
    private int mCurrentIndex = 0;

    public ShowHistoryImg(Context context, List<ProfileImg> pathList) {
        this.mContext = context;
        this.mPathList = pathList;
    }

    /**
     * 显示历史形象Gallery的数据
     * 
     * @param gallery
     *            ImageGallery
     * @param url
     *            当前形象的地址
     * @param handler
     *            Handler
     * @param isRequest
     *            图片不存在时是否下载
     */
    public void fillGallery(final ImageGallery gallery, String url, final Handler handler, boolean isRequest) {

        final ArrayList<ProfileImg> pathList = showPictureList(url, handler, isRequest);
        final ImageGalleryAdapter adapter = new ImageGalleryAdapter(mContext, pathList);
        gallery.setAdapter(adapter);
        gallery.requestFocus();
        LOGGER.i("mCurrentIndex = " + mCurrentIndex);
        final int len = pathList.size();
        // The selected position mirrors the stored index: with 4 kept items and mCurrentIndex 1 it
        // is 4 - 1 - 1 = 2; with no match and the initial 0, it is the last position.
        gallery.setSelection((len - mCurrentIndex) - 1);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mContext, HistoryShapeActivity.class);
                intent.putExtra("position", position);
                // Before launching, only the item at mCurrentIndex is flagged as current, so the
                // detail screen receives exactly one current item.
                for (int i = 0; i < len; i++) {
                    ProfileImg profile = pathList.get(i);
                    if (i == mCurrentIndex) {
                        profile.setIsCurrent(true);
                    } else {
                        profile.setIsCurrent(false);
                    }
                }

                // The whole filtered list is passed, not only the clicked item, together with the
                // clicked gallery position.
                intent.putExtra("shape", pathList);
                mContext.startActivity(intent);
                ImageGalleryAdapter.release();
            }
        });
    }

    /**
     * 显示好友历史形象Gallery的数据
     * 
     * @param gallery
     *            ImageGallery
     * @param url
     *            当前形象的地址
     * @param handler
     *            Handler
     * @param isRequest
     *            图片不存在时是否下载
     */
    public void fillFriendGallery(final ImageGallery gallery, String url, final Handler handler, boolean isRequest) {
        // Works like fillGallery, but the click handler leaves the items' current flags untouched.
        final ArrayList<ProfileImg> pathList = showPictureList(url, handler, isRequest);
        final ImageGalleryAdapter adapter = new ImageGalleryAdapter(mContext, pathList);
        gallery.setAdapter(adapter);
        gallery.requestFocus();
        LOGGER.i("mCurrentIndex = " + mCurrentIndex);
        final int len = pathList.size();
        gallery.setSelection((len - mCurrentIndex) - 1);
        gallery.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(mContext, HistoryShapeActivity.class);
                intent.putExtra("position", position);
                intent.putExtra("shape", pathList);
                mContext.startActivity(intent);
                ImageGalleryAdapter.release();
            }
        });
    }

    /**
     * 取得本地已存在的历史形象列表，不存在的按需下载
     * 
     * @param url
     *            当前形象的地址
     * @param handler
     *            Handler
     * @param isRequest
     *            图片不存在时是否下载
     * @return 本地已存在的形象列表，为空时含一个空形象
     */
    private ArrayList<ProfileImg> showPictureList(String url, Handler handler, boolean isRequest) {
        final ArrayList<ProfileImg> pathList = new ArrayList<ProfileImg>();
        for (ProfileImg item : this.mPathList) {
            mUrl = item.getPhotoUrl();
            String filePath = null;
            // 含有"/"的为DIY图片地址
            if (mUrl.contains("/")) {
                // The file name is the text after the last "="; for ".../pic?id=abc" it is "abc",
                // and with no "=" lastIndexOf gives -1 so the whole URL is used.
                String picName = mUrl.substring(mUrl.lastIndexOf("=") + 1, mUrl.length());
                filePath = new StringBuilder(SystemStorage.getResourceRootPath()).append("teleshow/")
                        .append(picName).toString();
                if (fileExist(filePath)) {
                    // Only items whose file exists are kept; a missing file is at most queued for
                    // download and the item is left out of this gallery.
                    pathList.add(item);
                } else {
                    if (isRequest) {
                        LOGGER.i("DOWN----LOAD = " + mUrl);
                        // 下载头像
                        downData(mUrl, handler);
                    }
                }
            } else {
                LOGGER.i("isCartoon = " + item.isCartoon());
                // Cartoon items are looked up as a ".lp" file under the big-image path; other
                // items as "<url>/image/0001.lp" under the resource root.
                if (item.isCartoon()) {
                    filePath = new StringBuilder(SystemStorage.getBigImagePath()).append(mUrl)
                            .append(".lp").toString();
                } else {
                    filePath = new StringBuilder(SystemStorage.getResourceRootPath()).append(mUrl).append(
                            "/image/0001.lp").toString();
                }
                LOGGER.i("filePath = " + filePath);
                if (fileExist(filePath)) {
                    pathList.add(item);
                } else {
                    if (isRequest) {
                        LOGGER.i("DOWN----LOAD = " + mUrl);
                        if (item.isCartoon()) {
                            // Missing cartoon images are fetched through FriendShapeLogic and
                            // bypass the network-type check that downData applies.
                            FriendShapeLogic.downLoadShapeImage(mUrl, handler);
                        } else {
                            downData(mUrl, handler);
                        }
                    }

                }
            }
            // The match is by containment, so an empty url matches every item and the last kept
            // item becomes current.
            if (mUrl.contains(url)) {
                int index = pathList.indexOf(item);
                if (index >= 0) {
                    mCurrentIndex = index;
                }
            }
        }
        if (pathList.size() == 0) {
            // A placeholder item keeps the adapter non-empty, so len is at least 1 and the
            // selection (1 - 0) - 1 = 0 is never negative.
            pathList.add(new ProfileImg());
        }
        return pathList;
    }

    /**
     * 根据文件名判断文件是否存在
     * 
     * @param mPathName
     *            文件名
     * @return boolean 存在true 不存在false
     */
    private boolean fileExist(String mPathName) {

        File file = new File(mPathName);
        return file.exists();

    }

    private void downData(String url, final Handler handler) {
        if (url != null) {
            // Downloads start only on DOWNLOAD; DOWNLOAD_NEEDCHANGE skips silently, and
            // DOWNLOAD_NONET also shows the no-network toast.
            int m = ParsonalUtil.isNetworkCanDownload(mContext);
            if (m == ParsonalUtil.DOWNLOAD) { // 网络条件够
                // Uses the same "/" rule as showPictureList to tell DIY image addresses from
                // business image package ids.
                if (url.contains("/")) {
                    DownloadLogic.downloadDIYImage(handler, url, 30 * 1000);
                } else {
                    DownloadLogic.downloadBusinessImagePackage(handler, url, 30 * 1000);
                }
            }
        }
    }

}
