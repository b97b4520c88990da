/*
 * String constants naming broadcast intent actions and the extra keys carried with them. Intents
 * match by exact string, so each value, not the constant's name, is what must stay fixed. The
 * actions cover channel and connection state, heartbeats, registration, message delivery, TRS
 * queries, timers and on/off settings. The extras carry server and client addresses, counts,
 * intervals and messages. Some extras share one key under two names.
 */
package com.huawei.android.pushagent.utils;

public class PushIntents {
    /**
     * Most actions share one dotted prefix. ACTION_PUSH_OFF, ACTION_PUSH_ON, ACTION_PUSH_SETTING,
     * ACTION_PUSH_SETTINGS_PROMPT and ACTION_PUSH_STATE use a second one, and
     * ACTION_CONNECT_PUSHSRV uses a third. ACTION_SWITH_PUSH_CONFIG leaves out the intent segment,
     * so a prefix cannot be rebuilt from a constant's group.
     */
    public static final String ACTION_AUTHENTICATING = "com.huawei.android.push.intent.AUTHENTICATING";
    public static final String ACTION_CHANNEL_CLOSED = "com.huawei.android.push.intent.CHANNEL_CLOSED";
    public static final String ACTION_CHANNEL_CREATED = "com.huawei.android.push.intent.CHANNEL_CREATED";
    public static final String ACTION_CHANNEL_REQ_CLOSED = "com.huawei.android.push.intent.CHANNEL_REQ_CLOSED";
    public static final String ACTION_CLIENT_REGISTER = "com.huawei.android.push.intent.REGISTER";
    public static final String ACTION_CLIENT_REGISTRATION = "com.huawei.android.push.intent.REGISTRATION";
    public static final String ACTION_CLIENT_SER_REGISTER = "com.huawei.android.push.intent.SERVER_REGISTER";
    /**
     * Same string as PushConst.ACTION.ACTION_CLIENT_UNREGISTER, so either constant names the same
     * action.
     */
    public static final String ACTION_CLIENT_UNREGISTER = "com.huawei.android.push.intent.UNREGISTER";
    public static final String ACTION_CONNECTED = "com.huawei.android.push.intent.CONNECTED";
    public static final String ACTION_CONNECTING = "com.huawei.android.push.intent.CONNECTING";
    public static final String ACTION_CONNECT_PUSHSRV = "com.huawei.action.CONNECT_PUSHSRV";
    public static final String ACTION_GET_PUSH_STATE = "com.huawei.android.push.intent.GET_PUSH_STATE";
    /**
     * Unlike its neighbours this value ends in lower-case segments, and matching is
     * case-sensitive.
     */
    public static final String ACTION_HEARTBEAT_INTERVAL_FOUND = "com.huawei.android.push.intent.heart.interval.found";
    public static final String ACTION_HEARTBEAT_REQ_TIME_ARRIVED = "com.huawei.android.push.intent.HEARTBEAT_REQ";
    public static final String ACTION_HEARTBEAT_RSP_TIMEOUT = "com.huawei.android.push.intent.HEARTBEAT_RSP_TIMEOUT";
    public static final String ACTION_INNER_START_SERVICE = "com.huawei.android.push.intent.inner.START_SERVICE";
    public static final String ACTION_INNER_STOP_SERVICE = "com.huawei.android.push.intent.inner.STOP_SERVICE";
    public static final String ACTION_MSG_BROAD_TO_APP = "com.huawei.android.push.intent.MSG_BROAD_TO_APP";
    public static final String ACTION_MSG_RECEIVED = "com.huawei.android.push.intent.MSG_RECEIVED";
    public static final String ACTION_MSG_SENT = "com.huawei.android.push.intent.MSG_SENT";
    public static final String ACTION_PUSH_OFF = "com.huawei.intent.action.PUSH_OFF";
    public static final String ACTION_PUSH_ON = "com.huawei.intent.action.PUSH_ON";
    public static final String ACTION_PUSH_SETTING = "com.huawei.intent.action.PUSH_SETTINGS";
    public static final String ACTION_PUSH_SETTINGS_PROMPT = "com.huawei.intent.action.PUSH_SETTINGS_PROMPT";
    public static final String ACTION_PUSH_STATE = "com.huawei.intent.action.PUSH_STATE";
    public static final String ACTION_REFRESH_CONNECT = "com.huawei.android.push.intent.REFRESH_PUSH_CHANNEL";
    public static final String ACTION_REGISTER_TOKEN_TIMEOUT = "com.huawei.android.push.intent.REGISTER_TOKEN_TIMEOUT";
    /**
     * The platform's secret-code broadcast action, sent when a dialer code is entered. Unlike the
     * others, it is defined by Android rather than this agent.
     */
    public static final String ACTION_SECRET_CODE = "android.provider.Telephony.SECRET_CODE";
    public static final String ACTION_STATISTICS = "com.huawei.android.push.intent.STATISTICS";
    public static final String ACTION_SWITH_PUSH_CONFIG = "com.huawei.android.push.SWITCH";
    public static final String ACTION_TIMEOUT_REG_AGAIN = "com.huawei.android.push.intent.TIMEOUT_REG_AGAIN";
    public static final String ACTION_TRS_QUERYING = "com.huawei.android.push.intent.trs.querying";
    public static final String ACTION_TRS_QUERY_FAILED = "com.huawei.android.push.intent.TRS_QUERY_FAILED";
    public static final String ACTION_TRS_QUERY_SUCCESS = "com.huawei.android.push.intent.TRS_QUERY_SUCCESS";
    /**
     * The value is spelled differently from the constant name. Receivers compare the value, so
     * keep it exactly as written.
     */
    public static final String ACTION_UPDATE_CYCLE_ARRIVED = "com.huawei.android.push.intent.UPDATE_CYCLE_ARRVIED";
    public static final String ACTION_WAIT_FOR_SRV_RSP_TIMEOUT = "com.huawei.android.push.intent.WAIT_PUSHSRV_RSP_TIMEOUT";
    public static final String EXTRA_CFG_NAME = "config_name";
    public static final String EXTRA_CFG_VALUE = "config_value";
    public static final String EXTRA_CHANNEL_TYPE = "channel_type";
    public static final String EXTRA_CLIENT_IP = "client_ip";
    public static final String EXTRA_CLIENT_PORT = "client_port";
    /**
     * EXTRA_CONNECT_PUSHSRV_TIMES and EXTRA_CONNECT_TIMES hold the same key, so either name reads
     * the same extra.
     */
    public static final String EXTRA_CONNECT_PUSHSRV_TIMES = "connect_times";
    public static final String EXTRA_CONNECT_TIME = "connect_time";
    public static final String EXTRA_CONNECT_TIMES = "connect_times";
    /**
     * Both heartbeat interval names share one key; a value put under one is read back under the
     * other.
     */
    public static final String EXTRA_CUR_HEARTBEAT_INTERVAL = "heartbeat_interval";
    public static final String EXTRA_HEARTBEAT_INTERVAL = "heartbeat_interval";
    public static final String EXTRA_MSG_APP_NAME = "appName";
    public static final String EXTRA_PUSH_EXCEPTION = "push_exception";
    /**
     * EXTRA_PUSH_MSG and EXTRA_TIMER_PUSHMSG are the same key, so one intent cannot carry both as
     * separate values.
     */
    public static final String EXTRA_PUSH_MSG = "push_msg";
    public static final String EXTRA_REMOTE_PACKAGE_NAME = "Remote_Package_Name";
    public static final String EXTRA_SECRET_CODE = "android_secret_code";
    public static final String EXTRA_SERVER_IP = "server_ip";
    public static final String EXTRA_SERVER_PORT = "server_port";
    public static final String EXTRA_TIMER_PUSHMSG = "push_msg";
    public static final String EXTRA_TIMER_REASON = "timer_reason";
    public static final String EXTRA_TRS_RESULT = "trs_result";
    public static final String EXTRA_TRS_URL = "trs_url";
}
