/*
 * Lists the app's shared-preference files as tappable rows and opens the raw contents of a chosen
 * file in PreferenceInfoActivity. onCreate gets the names from the shared_prefs folder under the
 * app's data directory through indexDocs. It keeps only entries that resolve to regular files
 * through judgeFileExist, and adds one text row for each to a vertical layout inside a ScrollView.
 * A tap starts a FileReadRunnable thread, which reads the file with readFileByChars and launches
 * the viewer with the text as the "preferenceInfo" extra. Like the other screens, it installs a
 * chaining default uncaught-exception handler in onCreate and removes it in onDestroy.
 */
package com.huawei.android.pushagent.model.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.huawei.android.pushagent.model.recorder.service.ReportLog;
import com.huawei.android.pushagent.utils.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;

public class PreferenceListActivity extends Activity {
    protected static final String TAG = "PushLogS2306";

    /**
     * Names found in the shared_prefs folder, or null when that folder or the data directory is
     * absent.
     */
    String[] preferenceFile = null;

    private LinearLayout.LayoutParams fillLinearLayout = new LinearLayout.LayoutParams(-1, -1);

    private Thread.UncaughtExceptionHandler mPrevHandler;

    private Thread.UncaughtExceptionHandler mHandler;

    protected void onCreate(Bundle savedInstanceState) {
        try {
            // Installed before super.onCreate so failures during setup are also reported. It
            // wraps the default handler for the whole process and passes each exception on to the
            // handler that was installed before it.
            final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
            mPrevHandler = previousHandler;
            Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread thread, Throwable ex) {
                    Log.e("PushLogS2306", "UncaughtException in PreferenceListActivity: " + Log.getStackTraceString(ex));
                    ReportLog.onEvent(PreferenceListActivity.this, "119", Log.getStackTraceString(ex));
                    PreferenceListActivity.this.finish();
                    if (previousHandler != null) {
                        previousHandler.uncaughtException(thread, ex);
                    }
                }
            });
            // Read back so onDestroy can compare by identity before restoring mPrevHandler.
            mHandler = Thread.getDefaultUncaughtExceptionHandler();
            super.onCreate(savedInstanceState);
            ScrollView sv = new ScrollView(this);
            sv.setLayoutParams(this.fillLinearLayout);

            LinearLayout linearLayout = new LinearLayout(this);
            this.preferenceFile = indexDocs(this);
            Log.i("PushLogS2306", "the index preferenceFile is :" + this.preferenceFile);
            // Both a null and an empty list lead to the toast, and the empty ScrollView is still
            // shown.
            if ((this.preferenceFile != null) && (this.preferenceFile.length != 0)) {
                for (int i = 0; i < this.preferenceFile.length; i++) {
                    String filename = this.preferenceFile[i];
                    File file = judgeFileExist(filename, this);
                    if (file != null) {
                        // 1 is LinearLayout.VERTICAL, which stacks one row per file.
                        linearLayout.setOrientation(1);
                        TextView textView = new TextView(this);
                        textView.setSingleLine();
                        textView.setTextSize(20.0F);
                        textView.setText(filename);
                        textView.setHeight(35);

                        // 35dp becomes 35 * density pixels, e.g. 70px at density 2.0. This
                        // overrides the raw 35px height set above.
                        float fPx = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35.0F, this.getResources().getDisplayMetrics());

                        int value = Math.round(fPx);
                        textView.setHeight(value);
                        textView.setGravity(Gravity.CENTER_VERTICAL);

                        // The read runs on its own thread, so a file of up to 6M is not read on
                        // the UI thread; each tap starts a new thread.
                        textView.setOnClickListener(new View.OnClickListener() {
                            public void onClick(View v) {
                                PreferenceListActivity.FileReadRunnable fileread = new PreferenceListActivity.FileReadRunnable(file);

                                fileread.start();
                            }

                        });
                        linearLayout.addView(textView);
                    } else {
                        // A name that is a subfolder rather than a regular file gets no row.
                        Log.i("PushLogS2306", "the file (" + filename + ") do not exist");
                    }
                }
            } else {
                Toast.makeText(this, "shared_prefs Directory do not have any details in it ", 1000).show();
            }

            sv.addView(linearLayout);

            setContentView(sv);
        } catch (Exception e) {
            // Setup errors are logged at info level; if one happens before setContentView, the
            // screen shows no content.
            Log.i("PushLogS2306", e.toString(), e);
        }
    }

    protected void onDestroy() {
        // Restores the earlier handler only while this activity's handler is still the default.
        if (mHandler != null && Thread.getDefaultUncaughtExceptionHandler() == mHandler) {
            Thread.setDefaultUncaughtExceptionHandler(mPrevHandler);
        }
        super.onDestroy();
    }

    /**
     * Opens the named preference file in MODE_MULTI_PROCESS. Returns null for a null name, or when
     * the call throws, because the exception is swallowed.
     */
    public SharedPreferences getSharedPreferences(String filename, Context context) {
        SharedPreferences preferences = null;
        try {
            if (filename != null) {
                preferences = context.getSharedPreferences(filename, Context.MODE_MULTI_PROCESS);
            }

        } catch (Exception e) {
        }

        return preferences;
    }

    /**
     * Takes the app data directory to be the parent of the cache directory. Returns the names
     * listed in its shared_prefs subfolder, or null when the data directory is missing or has no
     * shared_prefs directory.
     */
    private static String[] indexDocs(Context context) throws Exception {
        String[] files = (String[])null;
        File cache = context.getCacheDir();
        File appDir = new File(cache.getParent());
        if (!appDir.exists()) {
            return files;
        }

        String[] chidren = appDir.list();
        for (String sonPath : chidren) {
            if (sonPath.equals("shared_prefs")) {
                File file = new File(appDir, sonPath);
                if (file.isDirectory()) {
                    files = file.list();
                    Log.i("PushLogS2306", "the shared_prefs file:" + file);
                }
            }
        }
        return files;
    }

    /**
     * Resolves filename inside the shared_prefs folder of the app data directory and returns it
     * only if it exists as a regular file. The search stops at the first entry named shared_prefs,
     * so the result is null when that folder lacks the file, when no such folder exists, or when
     * any exception is thrown.
     */
    public static File judgeFileExist(String filename, Context context) {
        try {
            File cache = context.getCacheDir();
            File appDir = new File(cache.getParent());
            if (!appDir.exists()) {
                return null;
            }

            String[] chidren = appDir.list();
            for (String name : chidren) {
                if (name.equals("shared_prefs")) {
                    File file = new File(appDir, name);
                    Log.i("PushLogS2306", "the shared_prefs :" + file);

                    String filepath = file.getPath();
                    File file_info = new File(filepath + "/" + filename);
                    if ((file_info.exists()) && (file_info.isFile())) {
                        return file_info;
                    }
                    Log.i("PushLogS2306", "judgeFileExist :the file (" + filename + ") do not exist");
                    return null;
                }
            }

            return null;
        } catch (Exception e) {
            Log.e("", "judgeFileExist Exception:" + e);
        }

        return null;
    }

    /**
     * Returns the whole file as text decoded with the default charset, or a notice string when the
     * file exceeds MAX_SHOW_FILE_LEN. A read error is logged and the text read before it is
     * returned, so the result is never null.
     */
    public static String readFileByChars(File file) {
        StringBuffer info = new StringBuffer();
        String showInfo = null;

        // 6291456 is 6 * 1048576 bytes, the 6M named in the notice.
        int MAX_SHOW_FILE_LEN = 6291456;

        Reader reader = null;
        try {
            Log.i("PushLogS2306", "start to  read file:" + file + " len: " + file.length());
            if (file.length() > MAX_SHOW_FILE_LEN) {
                // Integer division truncates: a 7340032-byte file reports 7M, and a 6815744-byte
                // file (6.5M) reports 6M.
                showInfo = "file " + file.getName() + " is too big: " + file.length() / 1048576L
                    + "M, cannot be show, max show fileSize:6M!!";
                Log.e("PushLogS2306", showInfo);
                return showInfo;
            }

            // a zero-length buffer would make read() return 0 forever
            char[] tempchars = new char[Math.max(1, (int)file.length())];

            reader = new InputStreamReader(new FileInputStream(file));

            // Each partial read is appended until read() returns -1, so the buffer size only
            // affects how many reads are needed.
            int charread = 0;
            while (true) {
                if ((charread = reader.read(tempchars)) == -1) {
                    break;
                }
                info.append(tempchars, 0, charread);
            }
        } catch (Exception e) {
            Log.e("PushLogS2306", e.toString(), e);
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException localIOException1) {
                }
            }
        }
        showInfo = info.toString();

        return showInfo;
    }

    /**
     * Thread that reads its file and opens PreferenceInfoActivity with the text; a null file does
     * nothing. As an inner class, it uses the enclosing activity to build the intent and call
     * startActivity.
     */
    public class FileReadRunnable extends Thread {
        private File file = null;

        public FileReadRunnable(File file) {
            this.file = file;
        }

        public void run() {
            try {
                if (this.file != null) {
                    Intent intent = new Intent(PreferenceListActivity.this, PreferenceInfoActivity.class);

                    intent.putExtra("preferenceInfo", PreferenceListActivity.readFileByChars(this.file));

                    PreferenceListActivity.this.startActivity(intent);
                }
            } catch (Exception e) {
                Log.e("PushLogS2306", e.toString(), e);
            }
        }
    }
}
