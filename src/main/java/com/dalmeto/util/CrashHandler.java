/*
 * Once init has been called, every uncaught exception in the process reaches uncaughtException.
 * That method writes a report through saveCrashInfoToFile and then shuts the app down through
 * AppContext. The report holds a device line, a fixed build line and the stack traces of the
 * throwable and its causes. The single instance keeps the handler that was installed before init,
 * so it can be delegated to.
 */
package com.dalmeto.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Uncaught-exception handler that writes the stack trace to /dalmeto/log on external storage and
 * then exits the app.
 */
@SuppressWarnings("static-access")
public final class CrashHandler implements Thread.UncaughtExceptionHandler {
	public static final boolean DEBUG = false;
	private static final String TAG = "CrashHandler";
	private static final String CRASH_REPORTER_EXTENSION = ".cr";

	private static final String CRASHPATH = "/dalmeto/log";
	
	private Thread.UncaughtExceptionHandler mDefaultHandler;
	private Context mContext;
	/**
	 * Last report written, or null when writing failed.
	 */
	private File crFile;

	private static final DalmeToLogger logger = DalmeToLoggerFactory.getDalmeToLogger(CrashHandler.class);

	private CrashHandler() { }
	private static CrashHandler INSTANCE;
	public static CrashHandler getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new CrashHandler();
		}
		return INSTANCE;
	}

	/**
	 * Must run before the crash that is to be handled; it captures the previous default handler
	 * and puts this instance in its place for all threads.
	 */
	public void init(Context ctx) {
		mContext = ctx;
		mDefaultHandler = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	/**
	 * handleException returns true in every case, so the exit branch is the one taken; the
	 * previous handler would only run on a false result.
	 */
	public void uncaughtException(Thread t, Throwable ex) {
		if (!handleException(ex) && mDefaultHandler != null) {
			mDefaultHandler.uncaughtException(t, ex);
		} else {
			AppContext.getInstance().exit();
		}
	}

	private boolean handleException(Throwable ex) {
		boolean ret = true;
		if (ex != null) {
			{
				crFile = saveCrashInfoToFile(ex);
			}

			if (crFile != null) {
				logger.d("handleException()" + " crFile=" + crFile.getAbsolutePath());
			}
		}

		return ret;
	}

	/**
	 * Traces are gathered into a string first, the throwable's own and then each cause in turn
	 * until getCause returns null, so the same text goes to the log and to the file. Any I/O
	 * failure, or a folder or file that cannot be created, gives null.
	 */
	private File saveCrashInfoToFile(Throwable ex) {
		File file = null;
		FileOutputStream fos = null;

		Writer writer = new StringWriter();
		PrintWriter printWriter = new PrintWriter(writer);
		ex.printStackTrace(printWriter);
		Throwable cause = ex.getCause();
		while (cause != null) {
			cause.printStackTrace(printWriter);
			cause = cause.getCause();
		}

		String result = writer.toString();
		logger.i(result);
		printWriter.close();

		try {
			// The name is local time plus phone number plus ".cr"; the time part contains no colons.
			String fileName = getLocalTime() +"_"+ AppContext.getInstance().getPhoneNumber()+ CRASH_REPORTER_EXTENSION;
			File outFilenameDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + CRASHPATH);
			if (!outFilenameDir.exists()) {
				// mkdirs also creates any missing parent folders.
				boolean bMkDir = outFilenameDir.mkdirs();
				if (!bMkDir) {
					return null;
				}
			}

			file = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + CRASHPATH + "/" + fileName);
			// A report with the same name, from the same second, is reused and overwritten,
			// because the stream does not append.
			if (!file.exists()) {
				logger.i(fileName);
				boolean bNewFile = file.createNewFile();
				if (!bNewFile) {
					return null;
				}
			} 
			// Layout: device line, fixed build line, then the traces.
			fos = new FileOutputStream(file, false);
			fos.write(getTelModel().getBytes());
			fos.write("\n".getBytes());
			fos.write("Build:201205230932_17908".getBytes());
			fos.write("\n".getBytes());
			fos.write(result.getBytes());

			fos.flush();
			fos.close();
		} catch (Exception e) {
			logger.e("an error occured while writing report file...", e);
			file = null;
		} finally {
			if (fos != null) {
				try {
					fos.close();
				} catch (Exception ignored) {
				}
			}
		}

		return file;
	}

	private String getLocalTime() {
		Date dateTaken = new Date();
		// Produces eight date digits, an underscore and six time digits in the device's local time
		// zone.
		SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd_HHmmss");
		return formatter.format(dateTaken);
	}
	/**
	 * A Build.USER equal to root, in any case, gives just the model; otherwise user and model are
	 * joined by a colon.
	 */
	private String getTelModel() {
		String user = Build.USER;
		if ("root".equalsIgnoreCase(user)) {
			return Build.MODEL;
		}

		return user + ":" + Build.MODEL;
	}
}
