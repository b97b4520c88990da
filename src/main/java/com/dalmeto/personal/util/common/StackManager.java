/*
 * Keeps one process-wide, lazily created stack of activities so they can be finished together.
 * pushActivity adds an activity only once, popActivity removes a given activity wherever it sits,
 * and emptyActivity finishes every tracked activity and then clears the stack.
 */
package com.dalmeto.personal.util.common;

import android.app.Activity;

import com.dalmeto.util.log.DalmeToLogger;
import com.dalmeto.util.log.DalmeToLoggerFactory;

import java.util.Stack;

/**
 * 管理activity的栈
 */
public class StackManager {

    /** 日志记录器 */
    private static final DalmeToLogger LOGGER = DalmeToLoggerFactory.getDalmeToLogger(StackManager.class);

    private static StackManager mStackManager;

    private Stack<Activity> mActivities;

    /**
     * 得到实例
     * 
     * @return StackManager StackManager
     */
    public static StackManager getInstance() {
        // Created on the first call and shared by every caller afterwards.
        if (mStackManager == null) {
            mStackManager = new StackManager();
        }

        return mStackManager;
    }

    /**
     * 存入Activity
     * 
     * @param activity
     *            Activity
     */
    public void pushActivity(Activity activity) {
        LOGGER.i("pushActivity.activity = " + activity);
        // The stack itself is created on the first push; popActivity and emptyActivity return
        // early until then.
        if (mActivities == null) {
            mActivities = new Stack<Activity>();
        }
        // Pushing the same activity twice leaves a single entry.
        if (!mActivities.contains(activity)) {
            mActivities.push(activity);
        }
    }

    /**
     * 取出Activity
     * 
     * @param activity
     *            Activity
     */
    public void popActivity(Activity activity) {
        LOGGER.i("popActivity.activity = " + activity);
        if (mActivities == null) {
            return;
        }
        if (mActivities.contains(activity)) {
            // Removal is by position, not from the top, so activities can leave in any order.
            int index = mActivities.indexOf(activity);
            mActivities.remove(index);
        }
    }

    /**
     * 清空栈内的activity
     */
    public void emptyActivity() {
        if (mActivities == null) {
            return;
        }
        // Every tracked activity is asked to finish before the stack is emptied, so no references
        // remain afterwards.
        for (Activity activity : mActivities) {
            activity.finish();
        }
        while (!mActivities.empty()) {
            mActivities.pop();
        }
    }
}
