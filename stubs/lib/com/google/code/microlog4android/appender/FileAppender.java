// Stand-in for microlog4android (not served by any registry): appends formatted lines to a file on
// external storage (the file name is relative to its root, as in the library).
package com.google.code.microlog4android.appender;

import android.os.Environment;

import com.google.code.microlog4android.Level;
import com.google.code.microlog4android.format.Formatter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;

public class FileAppender implements Appender {

    private final Formatter formatter = new Formatter();
    private String fileName = "microlog.txt";

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public File getFile() {
        return new File(Environment.getExternalStorageDirectory(), fileName);
    }

    @Override
    public Formatter getFormatter() {
        return formatter;
    }

    @Override
    public synchronized void doLog(String loggerName, Level level, String message) {
        try (Writer out = new FileWriter(getFile(), true)) {
            out.write(formatter.format(loggerName, level, message));
            out.write('\n');
        } catch (IOException e) {
            android.util.Log.w("FileAppender", "cannot write " + fileName + ": " + e);
        }
    }
}
