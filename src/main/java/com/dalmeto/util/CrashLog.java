/*
 * Captures the app's logcat output into feedback.log and houses the log files on external storage.
 * onCreate runs init to build the paths and directories, then starts LogCollectorThread, then runs
 * handleLog on the calling thread, so the thread and handleLog run at the same time. The thread
 * lists processes with "ps" and kills earlier logcat processes owned by this app's user. It then
 * starts a new "logcat -f" writing to feedback.log and, a second later, hands the log and a zip
 * path to ZipUtil with the Handler. Failures inside the class are appended to Log.log through
 * recordLogServiceLog, which shares one lazily opened writer.
 */
package com.dalmeto.util;

import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class CrashLog {

    public Context mContext;
    /**
     * Not used here except to be passed to ZipUtil.zipLog once the collector has started.
     */
    private Handler mHandler;

    /**
     * Opened in append mode on first use by recordLogServiceLog and then kept open for every later
     * message.
     */
    private OutputStreamWriter writer;

    private final static DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(CrashLog.class);

    /**
     * The logcat process started by createLogCollector; killLogcatProc destroys any earlier one
     * before scanning for stray logcat processes.
     */
    private Process process;

    /**
     * CURR_LOG_TYPE holds one of these two values, and handleLog and getLogPath branch on it.
     */
    private final int SDCARD_TYPE = 0;
    private final int MEMORY_TYPE = 1;

    private int CURR_LOG_TYPE = SDCARD_TYPE;

    /**
     * LOG_PATH_SDCARD and ZIP_LOG_PATH_SDCARD are filled only by LogCollectorThread; the other
     * directory paths are filled by init.
     */
    private String LOG_PATH_SDCARD, LOG_PATH_MEMORY_DIR, LOG_PATH_SDCARD_DIR, LOG_SERVICE_LOG_PATH, ZIP_LOG_PATH_SDCARD,
    CURR_INSTALL_LOG_NAME;

    /**
     * Log.log holds this class's own error messages, so handleLog never deletes or moves it.
     */
    private String logServiceLogName = "Log.log";

    public CrashLog(Context context, Handler handle) {
        this.mContext = context;
        this.mHandler = handle;
    }

    /**
     * init must come first, since both the thread and handleLog read the paths it sets.
     */
    public void onCreate() {
        init();
        new LogCollectorThread().start();
        handleLog();
    }

    /**
     * Both directories are built on the external storage root: the "memory" one is <root>/log and
     * the other is <root>/dalmeto/log.
     */
    private void init() {
        // Log.log lives in this directory, so recordLogServiceLog writes here even in SDCARD_TYPE
        // mode.
        LOG_PATH_MEMORY_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "log";
        logger.e("log_path_memory_dir" + LOG_PATH_MEMORY_DIR);
        LOG_SERVICE_LOG_PATH = LOG_PATH_MEMORY_DIR + File.separator + logServiceLogName;
        logger.e("log_service_log_path" + LOG_SERVICE_LOG_PATH);
        LOG_PATH_SDCARD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "dalmeto"
                + File.separator + "log";
        logger.e("log_path_sdcard_dir" + LOG_PATH_SDCARD_DIR);
        createLogDir();
        CURR_LOG_TYPE = getCurrLogType();
        logger.i("LogService onCreate");
    }

    /**
     * Gives SDCARD_TYPE (0) only when external storage reports MEDIA_MOUNTED; any other state,
     * such as removed or read-only, gives MEMORY_TYPE (1).
     */
    public int getCurrLogType() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) ? SDCARD_TYPE : MEMORY_TYPE;
    }

    /**
     * In MEMORY_TYPE mode the memory directory is only pruned. In SDCARD_TYPE mode the dalmeto/log
     * directory is pruned first and then filled from the memory directory, so files that were just
     * moved are not deleted.
     */
    public void handleLog() {
        if (CURR_LOG_TYPE == MEMORY_TYPE) {
            deleteMemoryExpiredLog();
        } else {
            deleteSDcardExpiredLog();
            moveLogfile();
        }
    }

    /**
     * Skips the work when the directory is missing, because isDirectory is false then.
     */
    private void deleteSDcardExpiredLog() {
        File dir = new File(LOG_PATH_SDCARD_DIR);
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (File _file : files) {
                String fileName = _file.getName();
                // Every file in the dalmeto/log directory except Log.log and feedback.log is deleted.
                if (!logServiceLogName.equals(fileName) && !"feedback.log".equals(fileName)) {
                    _file.delete();
                    logger.d("delete expired log success,the log path is:" + _file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Moves, by copying and then deleting, every file except Log.log from <root>/log into
     * <root>/dalmeto/log. A source file is removed only when copy reports success, so a failed
     * copy leaves it in place for a later run.
     */
    private void moveLogfile() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdcardFile = new File(LOG_PATH_SDCARD_DIR);
            // If the target directory can't be created, nothing is moved.
            if (!sdcardFile.isDirectory()) {
                boolean mkOk = sdcardFile.mkdirs();
                if (!mkOk) {
                    return;
                }
            }
            File logDir = new File(LOG_PATH_MEMORY_DIR);
            if (logDir.isDirectory()) {
                File[] files = logDir.listFiles();
                for (File _file : files) {
                    String fileName = _file.getName();
                    if (!logServiceLogName.equals(fileName)) {
                        boolean isSucc = copy(_file, new File(LOG_PATH_SDCARD_DIR + File.separator + fileName));
                        if (isSucc) {
                            _file.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns true only if the whole stream was copied and both streams then closed without error;
     * any exception while opening, reading or writing is logged to Log.log and returns false.
     */
    private boolean copy(File old, File _new) {
        FileInputStream fis = null;
        FileOutputStream fos = null;
        boolean result = false;
        try {
            // An existing target is not refused: FileOutputStream truncates it, so a file with the
            // same name in the target directory is overwritten.
            if (!_new.exists()) {
                boolean createSucc = _new.createNewFile();
                if (!createSucc) {
                    return false;
                }
            }
            fis = new FileInputStream(old);
            fos = new FileOutputStream(_new);
            // Copies in 8 KB chunks and writes just the bytes read, so a final chunk of, say, 300
            // bytes writes 300 and not 8192.
            byte[] buf = new byte[8192];
            int read = 0;
            while ((read = fis.read(buf)) != -1) {
                fos.write(buf, 0, read);
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
            logger.e(e.getMessage(), e);
            recordLogServiceLog("copy file fail");
        } finally {
            // a failure while closing counts as a failed copy
            try {
                if (fis != null) {
                    fis.close();
                }
                if (fos != null) {
                    fos.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                logger.e(e.getMessage(), e);
                recordLogServiceLog("copy file fail");
                result = false;
            }
        }
        return result;
    }

    /**
     * Only indexes 0 to length-3 of the listFiles array are visited, so the last two entries in
     * listing order are always kept; with 5 files, indexes 0, 1 and 2 are checked. Log.log and the
     * current feedback log name are kept as well.
     */
    private void deleteMemoryExpiredLog() {
        File dir = new File(LOG_PATH_MEMORY_DIR);
        if (dir.isDirectory()) {
            File[] files = dir.listFiles();
            for (int i = 0; i < files.length - 2; i++) {
                File _file = files[i];
                // CURR_INSTALL_LOG_NAME is set only by getLogPath on the collector thread and
                // stays null until then.
                if (!logServiceLogName.equals(_file.getName()) && !_file.getName().equals(CURR_INSTALL_LOG_NAME)) {
                    _file.delete();
                    logger.d("delete expired log success,the log path is:" + _file.getAbsolutePath());
                }
            }
        }
    }

    /**
     * Runs "ps" and returns its output lines, header included, in order. On failure the list may
     * be partial or empty.
     */
    private List<String> getAllProcess() {
        List<String> orgProcList = new ArrayList<String>();
        Process proc = null;
        try {
            proc = Runtime.getRuntime().exec("ps");
            // Both output streams are drained on their own threads, so ps can't stall on a full
            // pipe while waitFor blocks.
            StreamConsumer errorGobbler10 = new StreamConsumer(proc.getErrorStream());
            StreamConsumer outputGobbler = new StreamConsumer(proc.getInputStream(), orgProcList);

            errorGobbler10.start();
            outputGobbler.start();

            // A non-zero exit is only recorded; whatever lines were read are still returned.
            if (proc.waitFor() != 0) {
                logger.e("getAllProcess proc.waitFor() != 0");
                recordLogServiceLog("getAllProcess proc.waitFor() != 0");
            }
            // Joining after waitFor ensures the reader has added every line before the list is
            // returned.
            outputGobbler.join();
            errorGobbler10.join();
        } catch (Exception e) {
            logger.e("getAllProcess failed", e);
            recordLogServiceLog("getAllProcess failed");
        } finally {
            try {
                proc.destroy();
            } catch (Exception e) {
                logger.e("getAllProcess failed", e);
                recordLogServiceLog("getAllProcess failed");
            }
        }

        return orgProcList;
    }

    /**
     * Each message becomes one line in Log.log and is flushed at once, so it survives if the
     * process dies right after.
     */
    private void recordLogServiceLog(String msg) {
        if (null == writer) {
            try {
                writer = new OutputStreamWriter(new FileOutputStream(LOG_SERVICE_LOG_PATH, true));
            } catch (FileNotFoundException e) {
                logger.e(e.getMessage(), e);
            }
        }

        try {
            writer.write(msg);
            writer.write("\n");
            writer.flush();
        } catch (Exception e) {
            e.printStackTrace();
            logger.e(e.getMessage(), e);
        }
    }

    /**
     * Index 0 is the ps header and is skipped. Each other line is split on single spaces and the
     * empty pieces left by runs of spaces are dropped. For "app_1   1234  100 ... logcat" this
     * gives user "app_1", pid "1234", ppid "100", name "logcat".
     */
    private List<ProcessInfo> getProcessInfoList(List<String> orgProcessList) {
        List<ProcessInfo> procInfoList = new ArrayList<ProcessInfo>();
        for (int i = 1; i < orgProcessList.size(); i++) {
            String[] proStr = orgProcessList.get(i).split(" ");

            List<String> orgInfo = new ArrayList<String>();
            for (String str : proStr) {
                if (!"".equals(str)) {
                    orgInfo.add(str);
                }
            }

            // Rows with any field count other than nine, such as those from a ps with more or
            // fewer columns, are silently dropped.
            if (orgInfo.size() == 9) {
                ProcessInfo pInfo = new ProcessInfo();
                pInfo.user = orgInfo.get(0);
                pInfo.pid = orgInfo.get(1);
                pInfo.ppid = orgInfo.get(2);
                pInfo.name = orgInfo.get(8);
                procInfoList.add(pInfo);
            }
        }

        return procInfoList;
    }

    /**
     * Logcat processes are matched by name, ignoring case, and by the same user as the process
     * named after this app's package. If no such process is listed, myUser is null, the user test
     * never matches and nothing is killed.
     */
    private void killLogcatProc(List<ProcessInfo> allProcList) {
        if (process != null) {
            process.destroy();
        }

        String packName = CrashLog.getPackageName(mContext);
        logger.e("this papackageName is -->" + packName);
        String myUser = getAppUser(packName, allProcList);

        for (ProcessInfo processInfo : allProcList) {
            if (processInfo.name.toLowerCase().equals("logcat") && processInfo.user.equals(myUser)) {
                // The pid column is parsed as a decimal integer before the kill.
                android.os.Process.killProcess(Integer.parseInt(processInfo.pid));
            }
        }
    }

    class ProcessInfo {
        public String user;
        public String pid;
        public String ppid;
        public String name;

        @Override
        public String toString() {
            String str = "user=" + user + " pid=" + pid + " ppid=" + ppid + " name=" + name;
            return str;
        }
    }

    /**
     * Reads its stream line by line until the end. The one-argument form reads and discards the
     * lines, and the two-argument form appends them to the given list.
     */
    class StreamConsumer extends Thread {
        InputStream is;
        List<String> list;

        StreamConsumer(InputStream is) {
            this.is = is;
        }

        StreamConsumer(InputStream is, List<String> list) {
            this.is = is;
            this.list = list;
        }

        @Override
        public void run() {
            try {
                InputStreamReader isr = new InputStreamReader(is);
                BufferedReader br = new BufferedReader(isr);
                String line = null;
                while ((line = br.readLine()) != null) {
                    if (list != null) {
                        list.add(line);
                    }
                }
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
    }

    class LogCollectorThread extends Thread {

        public LogCollectorThread() {
            super("LogCollectorThread");
            logger.d("LogCollectorThread is create");
        }

        /**
         * The steps are ordered: old logcat processes are cleared before the new one starts, and
         * the one-second sleep gives the new logcat time to write to feedback.log before it is
         * zipped. Any exception is written as a stack trace into Log.log.
         */
        @Override
        public void run() {
            try {
                List<String> orgProcessList = getAllProcess();
                List<ProcessInfo> processInfoList = getProcessInfoList(orgProcessList);
                killLogcatProc(processInfoList);
                createLogCollector();
                Thread.sleep(1 * 1000);
                // Both paths are always under <root>/dalmeto/log, whatever getLogPath chose for
                // logcat's output file.
                ZIP_LOG_PATH_SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator
                        + "dalmeto" + File.separator + "log" + File.separator + "feedback.zip";
                LOG_PATH_SDCARD = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "dalmeto"
                        + File.separator + "log" + File.separator + "feedback.log";
                logger.d("CrashLog----handler");
                ZipUtil.zipLog(LOG_PATH_SDCARD, ZIP_LOG_PATH_SDCARD, mHandler);
            } catch (Exception e) {
                e.printStackTrace();
                recordLogServiceLog(Log.getStackTraceString(e));
            }
        }
    }

    public static String getPackageName(Context context) {
        return context.getPackageName();
    }

    /**
     * Builds the command "logcat -f <path> -v time *:V", which writes messages from every tag at
     * verbose level and above, with timestamps, into the file given by getLogPath. The started
     * process is kept in the process field.
     */
    public void createLogCollector() {
        String logFileName = "feedback.log";
        StringBuilder cmd = new StringBuilder();
        List<String> commandList = new ArrayList<String>();
        commandList.add(cmd.append("logcat").toString());
        commandList.add("-f");
        commandList.add(getLogPath());
        commandList.add("-v");
        commandList.add("time");
        commandList.add("*:V");
        try {
            process = Runtime.getRuntime().exec(commandList.toArray(new String[] {}));
            recordLogServiceLog("start collecting the log,and log name is:" + logFileName);
        } catch (Exception e) {
            logger.e("CollectorThread == >" + e.getMessage(), e);
            recordLogServiceLog("CollectorThread == >" + e.getMessage());
        }
    }

    /**
     * Returns the user of the first process whose name equals the package name, or null if none
     * matches.
     */
    private String getAppUser(String packName, List<ProcessInfo> allProcList) {
        for (ProcessInfo processInfo : allProcList) {
            if (processInfo.name.equals(packName)) {
                return processInfo.user;
            }
        }
        return null;
    }

    /**
     * Picks <root>/log/feedback.log in MEMORY_TYPE mode or <root>/dalmeto/log/feedback.log
     * otherwise. It also records the name in CURR_INSTALL_LOG_NAME only in memory mode, so
     * deleteMemoryExpiredLog keeps that file.
     */
    public String getLogPath() {
        createLogDir();
        String logName = "feedback" + ".log";
        if (CURR_LOG_TYPE == MEMORY_TYPE) {
            CURR_INSTALL_LOG_NAME = logName;
            logger.d("Log stored in memory, the path is:" + LOG_PATH_MEMORY_DIR + File.separator + logName);
            return LOG_PATH_MEMORY_DIR + File.separator + logName;
        } else {
            CURR_INSTALL_LOG_NAME = null;
            logger.d("Log stored in SDcard, the path is:" + LOG_PATH_SDCARD_DIR + File.separator + logName);
            return LOG_PATH_SDCARD_DIR + File.separator + logName;
        }
    }

    private void createLogDir() {
        // create memory log
        File memoryLogDir = new File(LOG_PATH_MEMORY_DIR);
        if (!memoryLogDir.isDirectory()) {
            boolean mkOk = memoryLogDir.mkdirs();
            // A failed mkdirs is tried once more, and the result of that second try is not
            // checked.
            if (!mkOk) {
                memoryLogDir.mkdirs();
            }
        }
        // create sdcard log
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File sdcardLogDir = new File(LOG_PATH_SDCARD_DIR);
            if (!sdcardLogDir.isDirectory()) {
                boolean mkOk = sdcardLogDir.mkdirs();
                // The failure is only recorded in Log.log; callers go on using the path as if it
                // existed.
                if (!mkOk) {
                    recordLogServiceLog("move file failed,dir is not created succ");
                }
            }
        }
    }

}
