/*
 * Lists the socket history entries stored in the multi-process "socket_info" shared preferences,
 * one row per entry, newest-sorted first. Opened with the STATISTICS action, the same activity
 * instead groups the entries by exception text, counts each group and sums the connection
 * durations. In plain mode a row click opens the detail screen, and the options menu reopens this
 * activity in statistics mode. prepareDate builds the rows and, in plain mode, stores the first
 * fields of the last and first sorted rows as start and end times on the SocketInfo instance. The
 * statistics view shows those times as its interval.
 */
package com.huawei.android.pushagent.model.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.huawei.android.pushagent.model.connectmgr.SocketInfo;
import com.huawei.android.pushagent.model.recorder.service.ReportLog;
import com.huawei.android.pushagent.utils.Log;
import com.huawei.android.pushagent.utils.tools.ResourceLoader;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class SocketInfoListActivity extends Activity {
    private static final String TAG = "PushLogS2306";
    private ListView mSocketInfoList = null;
    private TextView mTimeIntervalTv = null;
    /**
     * Holds the start and end times that prepareDate writes in plain mode and onResume reads in
     * statistics mode.
     */
    private SocketInfo mSocketInfo = null;
    /**
     * Sum in seconds of the durations parsed in statistics mode.
     */
    private long mDuration = 0;

    private Thread.UncaughtExceptionHandler mPrevHandler;

    private Thread.UncaughtExceptionHandler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        try {
            mPrevHandler = Thread.getDefaultUncaughtExceptionHandler();
            mHandler = new Thread.UncaughtExceptionHandler() {
                public void uncaughtException(Thread thread, Throwable ex) {
                    Log.e(TAG, "UncaughtException in SocketInfoListActivity: " + Log.getStackTraceString(ex));
                    ReportLog.onEvent(SocketInfoListActivity.this, "119", Log.getStackTraceString(ex));
                    SocketInfoListActivity.this.finish();
                    if (mPrevHandler != null) {
                        mPrevHandler.uncaughtException(thread, ex);
                    }
                }
            };
            Thread.setDefaultUncaughtExceptionHandler(mHandler);

            super.onCreate(savedInstanceState);
            setContentView(ResourceLoader.loadResourceId(this, "layout", "cloudpush_socket_info_layout"));
            Log.d(TAG, "enter SocketInfoListActivity onCreate.");
            mSocketInfo = SocketInfo.getInstance();
            mTimeIntervalTv = (TextView) findViewById(ResourceLoader.loadResourceId(this, "id", "cloudpush_timeIntervalTv"));
            mSocketInfoList = (ListView) findViewById(ResourceLoader.loadResourceId(this, "id", "cloudpush_socketInfoList"));
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
    }

    @Override
    protected void onDestroy() {
        if (mHandler != null && Thread.getDefaultUncaughtExceptionHandler() == mHandler) {
            Thread.setDefaultUncaughtExceptionHandler(mPrevHandler);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        try {
            super.onResume();
            Log.d(TAG, "enter SocketInfoListActivity onResume.");

            String action = this.getIntent().getAction();
            Log.d(TAG, "action=" + action);

            // prepareDate adds to mDuration, so it must be zeroed first, or each resume would add
            // the totals again.
            mDuration = 0;
            String[] socketInfoArray = prepareDate(action);
            refreshAdapter(socketInfoArray);

            // 为STATISTICS时显示统计区间
            if ("com.huawei.android.push.intent.STATISTICS".equals(action)
                && (!TextUtils.isEmpty(mSocketInfo.getmStartTime()) || !TextUtils.isEmpty(mSocketInfo.getmEndTime()))) {
                Log.d(TAG, "text view visible.");
                mTimeIntervalTv.setVisibility(View.VISIBLE);
                // With no parsed duration, only the interval is shown, without a seconds figure.
                if (0 != mDuration) {
                    mTimeIntervalTv.setText(new StringBuilder().append(mSocketInfo.getmStartTime()).append("-")
                        .append(mSocketInfo.getmEndTime())
                        .append(" ").append(mDuration).append("s").toString());
                } else {
                    mTimeIntervalTv.setText(new StringBuilder().append(mSocketInfo.getmStartTime()).append("-")
                        .append(mSocketInfo.getmEndTime()).toString());
                }
            } else {
                // Row clicks are enabled in plain mode, and also in statistics mode when no start
                // or end time is set.
                setListItemListener();
            }
        } catch (Exception e) {
            Log.e(TAG, "onResume,exception,e=" + e.toString(), e);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean creatMenuOptSuccess = true;
        try {
            Log.d(TAG, "enter onCreateOptionsMenu.");
            // Menu item Menu.FIRST is the only one added; onOptionsItemSelected matches that ID.
            menu.add(Menu.NONE, Menu.FIRST + 0, Menu.NONE, ResourceLoader.loadResourceId(this, "string", "cloudpush_show_statistics_Info"));
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            creatMenuOptSuccess = false;
        }
        return creatMenuOptSuccess;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        try {
            switch (item.getItemId()) {
                case Menu.FIRST + 0:
                    Log.d(TAG, "when menu Item selected.");
                    // Opens a fresh copy of this activity with the STATISTICS action instead of
                    // changing the current list.
                    Intent intent = new Intent(this, SocketInfoListActivity.class);
                    intent.setAction("com.huawei.android.push.intent.STATISTICS");
                    startActivity(intent);
                    break;

                default:
                    break;
            }
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
        }
        // Returns false whether or not the item was handled.
        return false;
    }

    /**
     * Returns numbered rows "n|value|key" in plain mode, or "n|count|exception" in statistics
     * mode. Any failure gives an empty array.
     */
    private String[] prepareDate(String action) {
        try {
            SharedPreferences sf = getSharedPreferences("socket_info", Context.MODE_MULTI_PROCESS);
            Map<String, ?> map = sf.getAll();
            Iterator<?> it = map.entrySet().iterator();
            List<String> listVal = new LinkedList<String>();

            Map<String, String> statisticsMap = new HashMap<String, String>();
            while (it.hasNext()) {
                Map.Entry<String, String> entry = (Map.Entry<String, String>) it.next();
                String value = entry.getValue();
                // The preference key is appended as the last field, so the detail screen shows it
                // in its final view.
                listVal.add(new StringBuilder().append(value).append("|").append(entry.getKey()).toString());
                if ("com.huawei.android.push.intent.STATISTICS".equals(action)) {
                    // The limit -1 keeps trailing empty fields, so the index checks below count
                    // empty positions too.
                    String[] valueArray = value.split("\\|", -1);
                    Log.d(TAG, "valueArray.length=" + valueArray.length);
                    // Field 5 is the grouping text for the counts. Field 3 is the duration that
                    // lands in the detail screen's connection-duration view.
                    if (valueArray.length >= 5) {
                        if (valueArray.length > 5 && !TextUtils.isEmpty(valueArray[5]))
                            saveStatisticToMap(statisticsMap, valueArray[5]);
                        if (!TextUtils.isEmpty(valueArray[3])) {
                            // The number is the text before the first "s". For example, "120s"
                            // adds 120 to mDuration, and an empty prefix adds nothing.
                            int index = valueArray[3].indexOf("s");
                            String durationSubStr = valueArray[3].substring(0, index);
                            if (!TextUtils.isEmpty(durationSubStr))
                                mDuration += Long.parseLong(valueArray[3].substring(0, index));
                        }
                    } else {
                        // An entry with fewer than five fields is counted under this fixed text.
                        String expExistStr = "process quit unexpectedly.";
                        saveStatisticToMap(statisticsMap, expExistStr);
                    }
                }
            }

            // In statistics mode the per-entry rows are replaced by one row per distinct exception
            // text, formatted "count|text".
            if ("com.huawei.android.push.intent.STATISTICS".equals(action)) {
                listVal.clear();
                if (null != statisticsMap) {
                    Iterator<?> iterator = statisticsMap.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<String, String> statisticsEntry = (Map.Entry<String, String>) iterator.next();
                        listVal.add(new StringBuilder().append(statisticsEntry.getValue()).append("|")
                            .append(statisticsEntry.getKey()).toString());
                    }
                }
            }

            // 倒序排列
            Collections.sort(listVal, new Comparator<String>() {
                // Reversed String comparison gives descending text order. Counts are compared as
                // text too, so "9|a" sorts above "10|b".
                public int compare(String lhs, String rhs) {
                    return rhs.compareTo(lhs);
                }
            });

            int i = 0;
            List<String> listRet = new LinkedList<String>();
            for (String s : listVal) {
                // Row numbers start at 1 and follow the sorted order.
                listRet.add(new StringBuilder().append(++i).append("|").append(s).toString());
                if (!"com.huawei.android.push.intent.STATISTICS".equals(action)) {
                    int index = s.indexOf("|");
                    // The last row becomes the start time and the first the end time. With a
                    // single row only the start time is set, because the first branch is checked
                    // first.
                    if (listVal.size() == i) {
                        String startTime = s.substring(0, index);
                        mSocketInfo.setmStartTime(startTime);
                        Log.d(TAG, new StringBuilder().append("startTime=").append(startTime).toString());
                    } else if (1 == i) {
                        String endTime = s.substring(0, index);
                        mSocketInfo.setmEndTime(endTime);
                        Log.d(TAG, new StringBuilder().append("endTime=").append(endTime).toString());
                    }
                }
            }

            return listRet.toArray(new String[0]);
        } catch (Exception e) {
            Log.e(TAG, e.toString(), e);
            return new String[0];
        }
    }

    /**
     * Counts are kept as strings: a key's first occurrence stores "1", and each later one parses
     * the count and stores it plus one.
     */
    private void saveStatisticToMap(Map<String, String> statisticsMap, String key) {
        if (statisticsMap.containsKey(key)) {
            int count = Integer.parseInt(statisticsMap.get(key).toString());
            statisticsMap.put(key, String.valueOf(count + 1));
        } else {
            statisticsMap.put(key, "1");
        }
    }

    private void setListItemListener() {
        mSocketInfoList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View view, int position, long arg3) {
                // The clicked row's full text, row number included, is passed on unchanged as the
                // detail screen's "value".
                TextView tv = (TextView) view.findViewById(ResourceLoader.loadResourceId(SocketInfoListActivity.this, "id", "cloudpush_socketInfoTv"));
                String itemText = (String) tv.getText();
                Log.d(TAG, "itemText=" + itemText);
                if (!TextUtils.isEmpty(itemText)) {
                    Intent intent = new Intent(SocketInfoListActivity.this, SocketInfoDetailActivity.class);
                    intent.putExtra("value", itemText);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * A null array leaves the current adapter in place. Each row uses the
     * cloudpush_socket_info_list layout with its text in cloudpush_socketInfoTv.
     */
    private void refreshAdapter(String[] socketInfoArray) {
        if (null != socketInfoArray) {
            ArrayAdapter<String> socketInfoListItemAdapter =
                new ArrayAdapter<String>(this, ResourceLoader.loadResourceId(this, "layout", "cloudpush_socket_info_list"), ResourceLoader
                    .loadResourceId(this, "id", "cloudpush_socketInfoTv"), socketInfoArray);

            mSocketInfoList.setAdapter(socketInfoListItemAdapter);
        }
    }
}
