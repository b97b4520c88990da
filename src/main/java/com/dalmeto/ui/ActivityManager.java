package com.dalmeto.ui;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dalmeto.system.context.AppContext;
import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.ArrayList;
import java.util.List;
import java.util.Stack;

/**
 * The stack of the app's open screens. It follows them through the application's activity
 * lifecycle callbacks, registered on the application held by AppContext the first time an
 * instance is asked for after AppContext.setApplication (a created activity is pushed, a
 * destroyed one is removed).
 */
public final class ActivityManager {

    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(ActivityManager.class);

    private static ActivityManager sInstance = null;

    private final Stack<Activity> mActivities = new Stack<Activity>();

    private Application mTrackedApplication = null;

    private final Application.ActivityLifecycleCallbacks mCallbacks =
            new Application.ActivityLifecycleCallbacks() {
                @Override
                public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
                    synchronized (mActivities) {
                        if (!mActivities.contains(activity)) {
                            mActivities.push(activity);
                        }
                    }
                }

                @Override
                public void onActivityStarted(Activity activity) {
                }

                @Override
                public void onActivityResumed(Activity activity) {
                }

                @Override
                public void onActivityPaused(Activity activity) {
                }

                @Override
                public void onActivityStopped(Activity activity) {
                }

                @Override
                public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
                }

                @Override
                public void onActivityDestroyed(Activity activity) {
                    synchronized (mActivities) {
                        mActivities.remove(activity);
                    }
                }
            };

    private ActivityManager() {

    }

    /**
     * The single instance. Starts following the screens as soon as AppContext holds the
     * application.
     */
    public static synchronized ActivityManager getScreenManager() {
        if (sInstance == null) {
            sInstance = new ActivityManager();
        }
        sInstance.track(AppContext.getInstance().getApplication());
        return sInstance;
    }

    private void track(Application application) {
        if (application != null && application != mTrackedApplication) {
            if (mTrackedApplication != null) {
                mTrackedApplication.unregisterActivityLifecycleCallbacks(mCallbacks);
            }
            application.registerActivityLifecycleCallbacks(mCallbacks);
            mTrackedApplication = application;
        }
    }

    /**
     * Finishes every open screen, top first, except those of class cls, and takes them off the
     * stack. With null (or a class that is no screen) all of them are finished. The top screen
     * known to AppContext is included even if it was opened before the stack was followed.
     */
    public void popAllActivityExceptOne(Class<?> cls) {
        List<Activity> toFinish = new ArrayList<Activity>();
        synchronized (mActivities) {
            for (int i = mActivities.size() - 1; i >= 0; i--) {
                Activity activity = mActivities.get(i);
                if (cls == null || !cls.equals(activity.getClass())) {
                    toFinish.add(activity);
                    mActivities.remove(i);
                }
            }
        }
        Activity top = AppContext.getInstance().getTopActivity();
        if (top != null && !toFinish.contains(top) && (cls == null || !cls.equals(top.getClass()))) {
            toFinish.add(top);
        }
        for (Activity activity : toFinish) {
            if (!activity.isFinishing()) {
                LOGGER.i("popAllActivityExceptOne finish " + activity.getClass().getName());
                activity.finish();
            }
        }
    }
}
