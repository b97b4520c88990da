/*
 * Unpacks downloaded zip archives on a pool thread, and packs a file or folder tree into a zip.
 * unZip registers the entity's identifier in a shared map so one archive is not unpacked twice at
 * once. unZipFun then streams each entry into the entity's unzip directory and reports progress,
 * completion or an error code to the listener. The key is removed when the work ends, and
 * isUnZiping reads that same map. Each output path passes resolveEntry, which keeps writes inside
 * the target directory, and zipLog runs zipFolder off-thread before messaging a Handler.
 */
package com.dalmeto.util;

import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import com.dalmeto.logic.mgr.download.DownloadEntity;
import com.dalmeto.logic.mgr.download.DownloadManager;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.threadpool.ThreadPoolManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    /**
     * Callbacks run on the pool thread that performs the unzip, not on the thread that called
     * unZip.
     */
    public interface OnUnZipListener {
        void onProgress(int progress);

        void onFinish();

        void onError(int errorCode);
    }

    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(ZipUtil.class);
    /**
     * Keys are identifiers of archives being unpacked, and values are always null, so only
     * containsKey matters. Each exit of unZipFun removes its key, which lets the same entity be
     * unpacked again later.
     */
    private static Map<String, String> mUzipMap = Collections.synchronizedMap(new HashMap<String, String>());
    /**
     * Makes the containsKey/put pair in unZip atomic, so two callers with the same key cannot both
     * pass the check.
     */
    private static final Object OBJ = new Object();
    /**
     * Serializes the space check and directory creation across concurrent unzip jobs; it is public
     * so other code can take the same lock.
     */
    public static final Object UNZIPLOCK = new Object();

    /**
     * Returns at once with no callback if the key is already registered; otherwise the work runs
     * asynchronously and the listener hears the result later.
     */
    public static void unZip(final DownloadEntity downloadEntity, final OnUnZipListener listener) {
        final String key = downloadEntity.gernerateIdentifier();
        synchronized (OBJ) {
            if (mUzipMap.containsKey(key)) {
                return;
            }
            // Registered before scheduling, so a second call that arrives while the task still
            // waits in the pool is rejected.
            mUzipMap.put(key, null);
        }
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                unZipFun(key, downloadEntity, listener);
            }
        });
    }

    private static void unZipFun(String key, DownloadEntity downloadEntity, OnUnZipListener listener) {

        final String zipFilePath = downloadEntity.getmSavePath() + downloadEntity.getSaveFileName();
        File file = new File(zipFilePath);
        // A missing archive reports 80006 and frees the key so a later retry is possible.
        if (!file.exists()) {
            LOGGER.e("the zip file do not exists! : " + zipFilePath);
            listener.onError(80006);
            mUzipMap.remove(key);
            return;
        }
        String dirPath = downloadEntity.getUnzipDirPath();// 得到解压的路径
        LOGGER.i("start to unzip; key: " + key + "; dirPath : " + dirPath);
        FileOutputStream outStream = null;
        ZipInputStream zipIn = null;
        boolean isSuccess = false;
        File dir = new File(dirPath);
        synchronized (UNZIPLOCK) {
            if (!dir.exists()) {
                // Space is checked only when the target directory must be created; an existing
                // directory skips the check.
                if (SystemStorage.getAvailableSpaceOnSdcard() < 10) {
                    LOGGER.e("no enough space for unzip!");
                    listener.onError(80007);
                    mUzipMap.remove(key);
                    return;
                }
                dir.mkdir();
            }
        }
        try {
            // Opened only to read the entry count for progress, then closed before the streaming
            // pass.
            ZipFile z = new ZipFile(file);
            int totalEntries = z.size();
            z.close();
            int processedEntries = 0;
            int progress = 0;
            zipIn = new ZipInputStream(new FileInputStream(file));
            while (true) {
                ZipEntry zipEntry = zipIn.getNextEntry();
                if (zipEntry == null) {
                    break;
                }
                // Counted before the directory/file branch, so directory entries advance progress
                // too.
                processedEntries++;
                if (zipEntry.isDirectory()) {
                    String name = zipEntry.toString();
                    String dirstr = dirPath + "/" + name;
                    // resolveEntry throws IOException for a name such as "../x", and the catch
                    // below reports it as 80008.
                    File file2 = resolveEntry(dir, dirstr);
                    if (!file2.exists()) {
                        boolean result = file2.mkdir();
                        if (!result) {
                            LOGGER.e("create dir error: " + dirstr);
                        }
                    }
                } else {
                    File entryFile = resolveEntry(dir, dirPath + "/" + zipEntry.toString());
                    // For "a/b/c.txt" lastIndex is 3 and dirName is "a/b", so the parent folders
                    // exist before the file is opened; a top-level "c.txt" skips this.
                    String lastDirName = zipEntry.getName();
                    int lastIndex = lastDirName.lastIndexOf("/");
                    if (-1 != lastIndex) {
                        String dirName = lastDirName.substring(0, lastIndex);
                        if (!TextUtils.isEmpty(dirName)) {
                            // The return value is unused; the call only checks that the parent
                            // path stays inside dir before createDir builds it.
                            resolveEntry(dir, dirPath + "/" + dirName);
                            createDir(dirPath, dirName);
                        }
                    }
                    // One stream per file entry, closed at the end of that entry; the close in
                    // finally only matters when an exception interrupts a write.
                    outStream = new FileOutputStream(entryFile);
                    int len = -1;
                    byte[] buffer = new byte[65536];
                    while ((len = zipIn.read(buffer)) != -1) {
                        outStream.write(buffer, 0, len);
                    }
                    outStream.flush(); // 刷新外部输出流
                    outStream.close(); // 关闭外部输出留
                }
                {
                    // Float division avoids integer truncation; with 3 entries the values are 33,
                    // 66, 100.
                    int prg = (int) (processedEntries / (float) totalEntries * 100);
                    // Progress only increases, so the listener is called once per new percentage,
                    // not once per entry.
                    if (prg > progress) {
                        progress = prg;
                        listener.onProgress(progress);
                        LOGGER.d("unzip " + key + " : " + progress);
                    }
                    // Success is set only when the processed count reaches the count read from
                    // ZipFile.
                    if (progress == 100) {
                        LOGGER.i("unzip 100% : " + key);
                        isSuccess = true;
                    }
                }
            }
            // An archive with no entries never enters the progress block, so it is treated as
            // success here.
            if (totalEntries == 0) {
                isSuccess = true;
            }
        } catch (Exception e) {
            LOGGER.e("Exception", e);
            listener.onError(80008);
        } finally {
            try {
                if (zipIn != null) {
                    zipIn.close();
                }
            } catch (IOException e) {
                LOGGER.e("zipinputsteam close exception", e);
            }
            try {
                if (outStream != null) {
                    outStream.close();
                }
            } catch (IOException e) {
                LOGGER.e("file outputsteam close exception", e);
            }
            // The downloaded archive is deleted only after a complete unzip; a failed delete is
            // logged but still counts as finished.
            if (isSuccess) {
                if (!file.delete()) {
                    LOGGER.w("delete zip file failed: " + zipFilePath);
                }
                listener.onFinish();
            }
            // Runs on every path out of the try, freeing the key even after an exception.
            mUzipMap.remove(key);
        }
    }

    /**
     * Compares canonical paths so ".." and symlinks are resolved before the check. The separator
     * is appended to the base so that, for base "/data/out", "/data/out2/x" is rejected while
     * "/data/out/x" and the base itself pass.
     */
    private static File resolveEntry(File dir, String path) throws IOException {
        File target = new File(path);
        String base = dir.getCanonicalPath();
        String canonical = target.getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        if (!canonical.equals(base) && !canonical.startsWith(prefix)) {
            throw new IOException("zip entry is outside of the target dir: " + path);
        }
        return target;
    }

    /**
     * Creates missing ancestors first: "a/b/c" calls createDir for "a/b", which calls it for "a",
     * and each level is made on the way back. Does nothing if the directory already exists.
     */
    public static void createDir(String dirPath, String dirName) {
        File dir = new File(dirPath + "/" + dirName);
        if (!dir.exists()) {
            LOGGER.d("create dir path: " + dirPath + "/" + dirName);
            int lastIndex = dirName.lastIndexOf("/");
            if (-1 != lastIndex) {
                String remainDirName = dirName.substring(0, dirName.lastIndexOf("/"));
                createDir(dirPath, remainDirName);
                dir.mkdir();
            } else {
                if (!dir.mkdir()) {
                    LOGGER.w("create dir failed: " + dirPath + "/" + dirName);
                }
            }
        }
    }

    /**
     * The Handler receives what=1 once zipFolder returns, whether or not zipping succeeded, since
     * zipFolder logs and swallows its errors.
     */
    public static void zipLog(final String srcFileString, final String zipFileString, final Handler handler) {
        ThreadPoolManager.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                LOGGER.d("CartoonResUtil----handler");
                // 压缩log文件
                zipFolder(srcFileString, zipFileString);
                // 发送压缩完成的消息
                Message msg = Message.obtain();
                msg.what = 1;
                handler.sendMessage(msg);
            }
        });
    }

    /**
     * 压缩文件和文件夹
     * 
     * @param srcFileString
     *            要压缩的文件或文件夹
     * @param zipFileString
     *            压缩后的zip文件路径
     */
    public static void zipFolder(String srcFileString, String zipFileString) {
        // 创建Zip包
        ZipOutputStream outZip = null;
        try {
            // Entries are named relative to the source's parent: for "/sd/logs" they are
            // "logs/...", so the archive keeps the top folder name.
            outZip = new ZipOutputStream(new FileOutputStream(zipFileString));
            // 打开要输出的文件
            File file = new File(srcFileString);
            // 压缩
            zipFiles(file.getParent() + File.separator, file.getName(), outZip);
            // 完成和关闭
            outZip.finish();
            outZip.close();
        } catch (FileNotFoundException e) {
            LOGGER.e("FileNotFoundException", e);
        } catch (SecurityException e) {
            LOGGER.e("SecurityException", e);
        } catch (IOException e) {
            LOGGER.e("IOException", e);
        } catch (Exception e) {
            LOGGER.e("Exception", e);
        } finally {
            // Releases the stream after an exception; after the normal close the second close has
            // no further effect, and its IOException is ignored.
            if (outZip != null) {
                try {
                    outZip.close();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * 压缩文件
     * 
     * @throws Exception
     */
    private static void zipFiles(String folderString, String fileString, ZipOutputStream zipOutputSteam)
            throws Exception {
        if (zipOutputSteam == null)
            return;
        // folderString already ends with a separator, so concatenation gives the full path for the
        // current relative name.
        File file = new File(folderString + fileString);
        if (file.isFile()) {
            ZipEntry zipEntry = new ZipEntry(fileString);
            FileInputStream inputStream = new FileInputStream(file);
            try {
                zipOutputSteam.putNextEntry(zipEntry);
                int len;
                byte[] buffer = new byte[4096];
                while ((len = inputStream.read(buffer)) != -1) {
                    zipOutputSteam.write(buffer, 0, len);
                }
            } finally {
                try {
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            zipOutputSteam.closeEntry();
        } else {
            // 文件夹
            String fileList[] = file.list();
            // 没有子文件和压缩
            if (fileList.length <= 0) {
                // An empty folder gets its own entry ending in a separator so it appears in the
                // archive. For a missing path file.list() returns null, the length check throws,
                // and zipFolder logs it.
                ZipEntry zipEntry = new ZipEntry(fileString + File.separator);
                zipOutputSteam.putNextEntry(zipEntry);
                zipOutputSteam.closeEntry();
            }
            // 子文件和递归
            for (int i = 0; i < fileList.length; i++) {
                // folderString stays fixed while the relative name grows, so every entry name
                // starts with the source's own name.
                zipFiles(folderString, fileString + File.separator + fileList[i], zipOutputSteam);
            }
        }
    }

    /**
     * True only while an unzip keyed by the id built from contentId and entityType is running; it
     * relies on generateTaskId yielding the same string as the entity's gernerateIdentifier.
     */
    public static boolean isUnZiping(String contentId, int entityType) {
        if (mUzipMap == null) {
            return false;
        }
        String key = DownloadManager.getInstance().generateTaskId(contentId, entityType);
        return mUzipMap.containsKey(key);
    }

}
