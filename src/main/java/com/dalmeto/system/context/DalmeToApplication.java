package com.dalmeto.system.context;

import android.app.Application;

import com.dalmeto.ui.ActivityManager;
import com.dalmeto.util.CrashHandler;
import com.dalmeto.util.log.DalmeToLoggerFactory;
import com.dalmeto.util.protocol.AbstractCallback;
import com.dalmeto.util.protocol.http.SessionManager;

/**
 * The application: sets AppContext up before anything else runs, then registers what the rest of
 * the code expects to find (the screen stack, the default failure executor, the session re-check,
 * logging and the crash handler).
 */
public class DalmeToApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        AppContext.getInstance().setApplication(this);
        ActivityManager.getScreenManager();
        DalmeToLoggerFactory.init(this);
        AbstractCallback.registerFailureExecutor(AppFailureExecutor.getInstance(this));
        SessionManager.registeSessionQueryExecutor(new DDSSessionQueryExecutor());
        CrashHandler.getInstance().init(this);
    }
}
