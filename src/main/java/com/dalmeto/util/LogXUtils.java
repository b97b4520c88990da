/*
 * Debug logging switched on by marker files in the dalmeto folder on external storage, plus an
 * optional background thread that appends traced lines to a text file. logX writes to Logcat and
 * calls trace. trace pushes lines onto a shared queue guarded by that queue's own lock and
 * notifies the thread, whose run loop takes lines off one at a time and appends them through
 * writeFile. All state is static: logX and trace search for the markers only on their first call,
 * and a single RandomAccessFile is shared. The thread object must be constructed before trace can
 * queue anything, because the constructor creates the queue and sets the running flag.
 */
package com.dalmeto.util;

import android.app.Activity;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Vector;

public class LogXUtils extends Thread {
	private static final String LOG_TAG = "== LogTrace ==";
	private static final String LOG_FILE_NAME = "log.txt";
	private static final String IS_OUTPUT_FILE_NAME = "_log_";
	private static final String IS_WRITE_FILE_NAME = "_write_log_";
	private static Queue<String> lstStorageTask;
	private static String tag = "";
	private static String msg = "";
	/**
	 * True only between construction and a write error or interrupt. trace drops lines while it is
	 * false, which also keeps it from locking the queue before the constructor has created it.
	 */
	private static boolean isRunnig;
	private static final String PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/dalmeto";
	/**
	 * The marker results, and whether each marker has already been searched for. After the search,
	 * the result is kept even if a marker file is added or removed later.
	 */
	private static boolean isHaveLog = false;
	private static boolean isHaveWriteLog = false;
	private static boolean isCheckLogBySD = false;
	private static boolean isCheckWriteLogBySD = false;

	private static int MAXLOGSIZE = 1000;

	/**
	 * Holds recent trace messages in memory. When it reaches 1000 entries it is emptied before the
	 * next add, so the 1001st message becomes the only entry.
	 */
	public static Vector<String> LOGS = new Vector<String>();

	private static RandomAccessFile file = null;

	/**
	 * The queue and the running flag are set before openFile, so the messages openFile logs can
	 * already be queued when the write marker exists.
	 */
	public LogXUtils() {
		lstStorageTask = new LinkedList<String>();
		isRunnig = true;
		openFile();
	}

	public static final int NONE = 0;
	public static final int ERROR = -1;

	/**
	 * Logs a string resource under the activity's local class name. The line reaches trace
	 * whenever the _log_ marker exists, even for an unknown logType. The return value is Logcat's
	 * result for d, v, i, e or w, and NONE otherwise. A file named with _write_log_ also contains
	 * _log_, so the write marker alone turns this method on.
	 */
	public static int logX(Activity activity, int resid, String logType) {
		if (!isCheckLogBySD) {
			isHaveLog = findFileByPath();
		}
		if (isHaveLog) {
			String tag = activity.getLocalClassName();
			String msg = (String) activity.getText(resid);
			trace(tag, msg);

			if ("d".equals(logType)) {
				return Log.d(tag, msg);
			} else if ("v".equals(logType)) {
				return Log.v(tag, msg);
			} else if ("i".equals(logType)) {
				return Log.i(tag, msg);
			} else if ("e".equals(logType)) {
				return Log.e(tag, msg);
			} else if ("w".equals(logType)) {
				return Log.w(tag, msg);
			}
		}
		return NONE;
	}

	/**
	 * Same as the resource version, but with the caller's own tag and message text.
	 */
	public static int logX(String ruleName, String detail, String logType) {

		if (!isCheckLogBySD) {
			isHaveLog = findFileByPath();
		}
		
		if (isHaveLog) {
			String tag = ruleName;
			String msg = detail;
			trace(tag, msg);
			
			if ("d".equals(logType)) {
				return Log.d(tag, msg);
			} else if ("v".equals(logType)) {
				return Log.v(tag, msg);
			} else if ("i".equals(logType)) {
				return Log.i(tag, msg);
			} else if ("e".equals(logType)) {
				return Log.e(tag, msg);
			} else if ("w".equals(logType)) {
				return Log.w(tag, msg);
			}
		}
		return NONE;
	}

	/**
	 * 通过遍历指定目录的方式，判断目录下是否存在IS_OUTPUT_FILE_NAME相应的文件，
	 * 如果存在，则为true；不存在，则为false
	 * 
	 * @return
	 */
	public static boolean findFileByPath() {
		boolean result = false;
		try {
			// The flag is set before searching, so a missing folder, or a null listing that throws
			// into the empty catch, still counts as checked and gives false.
			isCheckLogBySD = true;
			File f = new File(PATH);
			/* 目录不存在时直接返回 */
			if (!f.isDirectory()) {
				return result;
			}

			String[] filelist = f.list();
			for (int i = 0; i < filelist.length; i++) {
				File readfile = new File(PATH + "/" + filelist[i]);
				if (!readfile.isDirectory()) {
					// getName contains no slash, so lastIndexOf returns -1 and the substring is
					// the whole name. Any name containing the marker matches, for example
					// old_log_.txt.
					String filename = readfile.getName().substring(
							readfile.getName().lastIndexOf("/") + 1,
							readfile.getName().length());
					if (filename.contains(IS_OUTPUT_FILE_NAME)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Same search as findFileByPath, but for the _write_log_ marker, recorded in its own flag.
	 */
	public static boolean findWriteFileByPath() {
		boolean result = false;
		try {
			isCheckWriteLogBySD = true;
			File f = new File(PATH);
			/* 目录不存在时直接返回 */
			if (!f.isDirectory()) {
				return result;
			}

			String[] filelist = f.list();
			for (int i = 0; i < filelist.length; i++) {
				File readfile = new File(PATH + "/" + filelist[i]);
				if (!readfile.isDirectory()) {
					String filename = readfile.getName().substring(
							readfile.getName().lastIndexOf("/") + 1,
							readfile.getName().length());
					if (filename.contains(IS_WRITE_FILE_NAME)) {
						return true;
					}
				}
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * 
	 * 初始化写文件.
	 */
	public static void openFile() {
		// Opens the shared file only while none is open. closeFile resets it to null, which lets a
		// later call open it again.
		if (file == null) {
			try {
				logX(LOG_TAG, "initial LogX RandomAccessFile...", "i");
				file = new RandomAccessFile(createFile(), "rw");
				if (file == null)
					logX(LOG_TAG, "contruct file error!!!", "i");
			} catch (IOException e) {
				// After a failure the handle stays null. writeFile then returns -1 for the first
				// queued line, and that stops the thread.
				closeFile();
				logX(LOG_TAG, "" + e.getMessage(), "i");
			}
		}
	}

	/**
	 * The name is appended to PATH without a separator, so the log is written at PATH followed
	 * directly by log.txt, beside the folder rather than inside it. deleteFile uses the same path.
	 */
	private static File createFile() {
		// No separator is inserted, so the file sits beside the dalmeto directory as
		// "ddshowlog.txt", not inside it.
		File file = new File(PATH + LOG_FILE_NAME);
		if (!file.exists())
			try {
				file.createNewFile();
			} catch (IOException e) {
				logX(LOG_TAG, "" + e.getMessage(), "i");
			}
		return file;
	}

	/**
	 * 
	 * 关闭文件.
	 */
	public static void closeFile() {
		try {
			if (file != null)
				file.close();
		} catch (IOException ioe) {
			logX(LOG_TAG, "file.close() Exception!!!", "i");
		} finally {
			// Cleared even when close throws, so openFile can reopen the file.
			file = null;
		}
	}

	public static void deleteFile() {
		File f = new File(PATH + LOG_FILE_NAME);
		if (f.exists()) {
			f.delete();
		}
	}

	public static void trace(String tag, String msg) {
		if (!isCheckWriteLogBySD) {
			isHaveWriteLog = findWriteFileByPath();
		}
		if (isHaveWriteLog) {
			if (msg == null)
				msg = "java.lang.NullPointerException.";

			// The adds to LOGS and to the queue, and the notify, all run under the queue lock,
			// which the write thread holds while waiting, so each new line wakes it.
			if (isRunnig) {
				synchronized (lstStorageTask) {
					if (LOGS.size() >= MAXLOGSIZE) {
						LOGS.removeAllElements();
					}
					LOGS.addElement(msg);
					lstStorageTask.add(tag + " -------> " + msg + "\n");
					lstStorageTask.notify();
				}
			}
		}
	}

	@Override
	public void run() {
		// Creating both marker files turns on logX and trace output from the next process start,
		// because the current process has already stored the result of its check.
		create_log_File();
		create_write_log_File();
		while (true && isRunnig) {
			try {
				if (lstStorageTask == null) {
					logX(LOG_TAG, "In storage thread the lstStorageTask is null.", "i");
					break;
				} else {
					String dataBlock = null;
					synchronized (lstStorageTask) {
						// Waits only when the queue is empty, then checks again after waking, so a
						// wakeup with nothing queued just loops. The write happens outside the
						// lock, so trace is not blocked by disk I/O.
						if (lstStorageTask.isEmpty()) {
							lstStorageTask.wait();
						}

						if (!lstStorageTask.isEmpty()) {
							dataBlock = lstStorageTask.poll();
						}
					}

					if (dataBlock != null) {
						int ret = writeFile(file, dataBlock.getBytes());
						// -1 means there is no open file or the write failed. The thread then
						// stops, closes the file and drops every line still queued.
						if (ret == -1) {
							writeLogError();
							break;
						}
					}
				}
			} catch (InterruptedException e) {
				// Interrupting the thread, for example while it waits, ends the loop and stops
				// further queuing.
				logX(LOG_TAG, "The write file thread is closed.", "i");
				isRunnig = false;
				break;
			}
		}
	}

	/**
	 * Seeks to the current end before each write, so lines accumulate across runs. Returns the
	 * number of bytes written, 0 for null content, and -1 for a null file or an I/O error.
	 */
	public static int writeFile(RandomAccessFile file, byte[] content) {
		int result = -1;

		if (content == null)
			return 0;
		if (file == null)
			return result;
		try {
			file.seek(file.length());
			file.write(content);
			result = content.length;
		} catch (IOException e) {
			return result;
		}
		return result;
	}

	/**
	 * 
	 * 写文件遇到错误！
	 */
	private static void writeLogError() {
		isRunnig = false;
		closeFile();
		clearLogTaskList();
	}

	/**
	 * 
	 * 释放队列中未写的数据.
	 */
	private static void clearLogTaskList() {
		// Pending lines are discarded under the queue lock. isRunnig is already false at this
		// point, so trace adds nothing more.
		synchronized (lstStorageTask) {
			Iterator<String> itLog = lstStorageTask.iterator();
			String taskName = "";
			while (itLog.hasNext()) {
				taskName = itLog.next();
			}
			lstStorageTask.clear();
		}
	}

	private static void create_log_File() {
		File f = new File(PATH + "/" + IS_OUTPUT_FILE_NAME);
		// Marker files go inside the folder. createNewFile throws when the folder is missing, and
		// the only result is a log line.
		if (!f.exists())
			try {
				f.createNewFile();
			} catch (IOException e) {
				logX(LOG_TAG, "create _log_ file error!!!", "i");
			}
	}
	
	private static void create_write_log_File() {
		File f = new File(PATH + "/" + IS_WRITE_FILE_NAME);
		if (!f.exists())
			try {
				f.createNewFile();
			} catch (IOException e) {
				logX(LOG_TAG, "create _write_log_ file error!!!", "i");
			}
	}
}
