/*
 * Drives the push connection lifecycle from broadcast intents: onReceive dispatches on the intent
 * action to connect, close, reconnect, send heartbeats and apply config switches. When it needs an
 * immediate connect attempt it calls itself again with a CONNECT_PUSHSRV intent. Heartbeats run on
 * a repeating alarm armed by delayHeartBeatReq; a sent heartbeat starts a 10 second response alarm
 * that any received message cancels, and a timeout closes the channel and shrinks the interval.
 * The inner HeartBeatMgr keeps the current interval and its bounds, and searches for a stable
 * interval by stepping up on responses and down on timeouts. It persists the result per MCC/MNC
 * and network type. When socket-info collection is enabled in config, disconnect reasons are set
 * on the shared SocketInfo singleton and written to a preferences file on connect and close.
 */
package com.huawei.android.pushagent.model.connectmgr;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.os.BatteryManager;
import android.text.TextUtils;

import com.huawei.android.pushagent.PushService;
import com.huawei.android.pushagent.datatype.CFG_TYPE;
import com.huawei.android.pushagent.datatype.TRSRetInfo;
import com.huawei.android.pushagent.datatype.pushmessage.DeviceRegisterReqMessage;
import com.huawei.android.pushagent.datatype.pushmessage.NetEventInfo;
import com.huawei.android.pushagent.datatype.pushmessage.NewDeviceRegisterReqMessage;
import com.huawei.android.pushagent.datatype.pushmessage.NewHeartBeatReqMessage;
import com.huawei.android.pushagent.datatype.pushmessage.NewHeartBeatRspMessage;
import com.huawei.android.pushagent.datatype.pushmessage.basic.PushMessage;
import com.huawei.android.pushagent.model.PushVirtualReceiver;
import com.huawei.android.pushagent.model.channel.IPushChannel;
import com.huawei.android.pushagent.model.config.PushRouteInfo;
import com.huawei.android.pushagent.model.config.SystemConfigMgr;
import com.huawei.android.pushagent.utils.CommFun;
import com.huawei.android.pushagent.utils.Log;
import com.huawei.android.pushagent.utils.PushConst;
import com.huawei.android.pushagent.utils.tools.AlarmTools;
import com.huawei.android.pushagent.utils.tools.PushPreferences;

import java.net.InetSocketAddress;

/**
 * Keeps state across broadcasts (last network type, battery status, heartbeat manager), so the
 * checks below compare each event against earlier ones handled by the same instance.
 */
public class ConnectMgrProcessor extends PushVirtualReceiver
{
    private static final String TAG = "PushLogS2306";
    /**
     * Replaced on every CONNECTED broadcast so its bounds and client IP match the new connection;
     * delayHeartBeatReq and sendHearBeat read its interval.
     */
    HeartBeatMgr heartBeatMgr = null;

    /**
     * Updated only by BATTERY_CHANGED; HeartBeatMgr reads it to pin the interval to one minute
     * while charging or full on network type 1.
     */
    int batteryStatus = BatteryManager.BATTERY_STATUS_UNKNOWN;

    /**
     * Last network type seen by the connectivity branch. Starting at -1 means the first event with
     * a network counts as a switch and closes the channel before connecting.
     */
    int netWorkType = -1;
    private Context context;
    private SocketInfo mSocketInfo;
    /**
     * Wall-clock time the next heartbeat alarm is due, used only in the log line when a connect
     * request finds the channel already up.
     */
    private long nextSendHearBeatTime = 0;

    public ConnectMgrProcessor(Context context1)
    {
        this.mSocketInfo = SocketInfo.getInstance();
        try
        {
            this.context = context1;
            this.heartBeatMgr = new HeartBeatMgr(context1);

            // Clears reconnect and response-timeout alarms left from before, then starts the
            // heartbeat loop. If HeartBeatMgr's constructor throws, the error is only logged and
            // heartBeatMgr stays null until the HEARTBEAT_REQ branch rebuilds it.
            cancelDelayAlarm();

            delayHeartBeatReq();
        }
        catch (Exception e)
        {
            Log.e("PushLogS2306", "call switchChannel cause Exception", e);
        }
    }

    /**
     * Arms the repeating HEARTBEAT_REQ alarm with the current interval from HeartBeatMgr and
     * records when it will fire. Called at construction and again after every received message, so
     * the loop is re-armed with whatever interval is current at that moment.
     */
    public void delayHeartBeatReq()
    {
        long nextHeartBeatTime = this.heartBeatMgr.getHeartBeatInterval();
        Log.i("PushLogS2306", "after delayHeartBeatReq, nextHeartBeatTime, will be " + nextHeartBeatTime + "ms later");

        AlarmTools.setAlarmLoops(this.context, new Intent("com.huawei.android.push.intent.HEARTBEAT_REQ").putExtra(
                "heartbeat_interval", nextHeartBeatTime), nextHeartBeatTime);

        this.nextSendHearBeatTime = (System.currentTimeMillis() + nextHeartBeatTime);
    }

    public void sendHearBeat(IPushChannel pushChannel)
    {
        try
        {
            NewHeartBeatReqMessage testBodyMsg = new NewHeartBeatReqMessage();
            // Milliseconds are truncated to whole minutes and cast to a byte: 540000 ms gives 9,
            // 90000 ms gives 1, and anything under 60000 ms gives 0.
            testBodyMsg.setNextHeartBeatToServer((byte)(int)(this.heartBeatMgr.getHeartBeatInterval() / 60000L));

            // Failures while building or sending are logged, not thrown, so a heartbeat that fails
            // to send starts no response timer.
            PushService.send(testBodyMsg);
        }
        catch (Exception e)
        {
            Log.e("PushLogS2306", "call pushChannel.send cause Exception:" + e.toString(), e);
        }
    }

    /**
     * Dispatches on the intent action; if PushService has no channel, no action is handled at all.
     * Several branches call this method again with a CONNECT_PUSHSRV intent to connect at once
     * rather than wait for an alarm. Any exception escaping a branch is caught at the bottom and
     * printed.
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            Log.d("PushLogS2306", "enter ConnectMgrProcessor:onReceive(intent:" + intent + " context:" + context);

            String msgType = intent.getAction();

            IPushChannel pushChannel = PushService.getInstance().getPushChannel();
            if (null == pushChannel)
            {
                Log.e("PushLogS2306", "in ConnectMgrProcessor:onReceive(), pushChannel is null");
            }
            else if (("com.huawei.android.push.intent.HEARTBEAT_RSP_TIMEOUT".equals(msgType))
                    || ("com.huawei.android.push.intent.WAIT_PUSHSRV_RSP_TIMEOUT".equals(msgType)))
            {
                Log.i("PushLogS2306", "time out for wait heartbeat so reconnect PushSrv");
                // Only a missed heartbeat response feeds the interval search; a missed server
                // response just records its reason before the same close and reconnect.
                if ("com.huawei.android.push.intent.HEARTBEAT_RSP_TIMEOUT".equals(msgType))
                {
                    Log.i("PushLogS2306", "wait heartBeat rsp failed, need ajustHeartbeat interval");
                    // true marks a timeout: the interval steps down and the search is marked
                    // finished, provided HeartBeatMgr's guards allow an adjustment.
                    this.heartBeatMgr.ajustHearBeatInterval(true);
                    if (((Boolean)SystemConfigMgr
                            .getValue(context, "cloudpush_isSupportCollectSocketInfo"))
                            .booleanValue())
                    {
                        this.mSocketInfo.setmSocketDisconnExp("heart beat time out.");
                    }
                }
                else
                {
                    if (((Boolean)SystemConfigMgr
                            .getValue(context, "cloudpush_isSupportCollectSocketInfo"))
                            .booleanValue())
                    {
                        this.mSocketInfo.setmSocketDisconnExp("wait for server time out.");
                    }
                }

                // Closed before the reconnect request so the stale socket is dropped before a new
                // connect is tried.
                pushChannel.close();

                // With no network no reconnect is tried here; a later connectivity broadcast
                // reaches the connect branch instead.
                if (CommFun.getAvailableNetwork(context) != -1)
                {
                    onReceive(context, new Intent("com.huawei.action.CONNECT_PUSHSRV").putExtra("connect_times",
                            PushRouteInfo.getInstance(context).connectTimes).setPackage(context.getPackageName()));
                }
            }
            else if ("com.huawei.android.push.intent.HEARTBEAT_REQ".equals(msgType))
            {
                Log.i("PushLogS2306", "received heart beat interval arrived broadcast:" + msgType);

                // Rebuilt here if the constructor failed to create it.
                if (this.heartBeatMgr == null)
                {
                    this.heartBeatMgr = new HeartBeatMgr(context);
                }

                if (-1 != CommFun.getAvailableNetwork(context))
                {
                    // A due heartbeat with no connection becomes a connect attempt instead.
                    if (!pushChannel.hasConnection())
                    {
                        onReceive(
                                context,
                                new Intent("com.huawei.action.CONNECT_PUSHSRV").putExtra("connect_times",
                                        PushRouteInfo.getInstance(context).connectTimes)
                                        .setPackage(context.getPackageName()));
                    }
                    else
                    {
                        // Marks this heartbeat as the timed one, so only its response or timeout
                        // may move the interval; the refresh branch below sends without setting
                        // this flag.
                        this.heartBeatMgr.setIsHearBeatTimeReq(true);
                        sendHearBeat(pushChannel);
                    }
                }
                else
                {
                    Log.e("PushLogS2306", "when send heart beat, not net work");
                }
            }
            else if (("com.huawei.android.push.intent.REFRESH_PUSH_CHANNEL".equals(msgType))
                    || ("android.intent.action.TIME_SET".equals(msgType))
                    || ("android.intent.action.TIMEZONE_CHANGED".equals(msgType)))
            {
                // A refresh, clock change or timezone change probes a live connection with a
                // heartbeat, or connects when the channel is down and a network exists.
                if (pushChannel.hasConnection())
                {
                    sendHearBeat(pushChannel);
                }
                else if (-1 != CommFun.getAvailableNetwork(context))
                {
                    onReceive(context, new Intent("com.huawei.action.CONNECT_PUSHSRV").putExtra("connect_times",
                            PushRouteInfo.getInstance(context).connectTimes).setPackage(context.getPackageName()));
                }
                else
                {
                    Log.i("PushLogS2306", "no net work, when recevice :" + msgType + ", do nothing");
                }
            }
            else if ("com.huawei.android.push.intent.MSG_SENT".equals(msgType))
            {
                // Every sent message reaches this branch; only a heartbeat request starts the 10
                // second HEARTBEAT_RSP_TIMEOUT alarm that MSG_RECEIVED cancels.
                PushMessage sentMsg = (PushMessage)intent.getSerializableExtra("push_msg");

                if (sentMsg == null)
                {
                    Log.e("PushLogS2306", "receviced a null msg");
                }
                else
                {
                    byte pushMsgId = sentMsg.getCmdID();
                    if (NewHeartBeatReqMessage.getID() == pushMsgId)
                    {
                        AlarmTools.setDelayAlarm(context, new Intent(
                                "com.huawei.android.push.intent.HEARTBEAT_RSP_TIMEOUT").putExtra("timer_reason",
                                "timeOutWaitPushSrvRsp"), 10000L);
                    }
                }
            }
            else if ("com.huawei.android.push.intent.MSG_RECEIVED".equals(msgType))
            {
                // Any incoming message shows the link is alive, so the response timeout is
                // cancelled whatever the message type.
                AlarmTools.cancelAlarm(context, "com.huawei.android.push.intent.HEARTBEAT_RSP_TIMEOUT");

                PushMessage receivedMsg = (PushMessage)intent.getSerializableExtra("push_msg");

                // The heartbeat loop is re-armed even when the message extra is null.
                delayHeartBeatReq();

                if (receivedMsg == null)
                {
                    Log.e("PushLogS2306", "received a empty msg!");
                }
                else if (NewHeartBeatRspMessage.getID() == receivedMsg.getCmdID())
                {
                    // false means a response came back: the interval steps up toward the maximum
                    // if HeartBeatMgr's guards allow it.
                    this.heartBeatMgr.ajustHearBeatInterval(false);
                }

            }
            else if ((ConnectivityManager.CONNECTIVITY_ACTION.equals(msgType))
                    || ("com.huawei.action.CONNECT_PUSHSRV".equals(msgType))
                    || ("com.huawei.android.push.intent.TRS_QUERY_SUCCESS".equals(msgType))
                    || ("com.huawei.intent.action.PUSH_ON".equals(msgType))
                    || ("android.net.wifi.RSSI_CHANGED".equals(msgType))
                    || ("com.huawei.android.push.intent.inner.START_SERVICE".equals(msgType)))
            {
                // Shared path for connectivity changes, connect requests, TRS success, push on,
                // wifi signal changes and service start. It first drops the channel if the network
                // vanished or changed type, then connects if a network exists and no connection is
                // up.
                int curNetWorkType = -1;
                try
                {
                    curNetWorkType = CommFun.getAvailableNetwork(context);
                    // Example: last type 0, now 1, so alarms are cancelled, the channel is closed,
                    // and a connect is made on the new type. With type 1 again and a live channel,
                    // only the "already connect" log line runs.
                    if ((-1 == curNetWorkType) || (curNetWorkType != netWorkType))
                    {
                        if (-1 == curNetWorkType)
                        {
                            if (((Boolean)SystemConfigMgr
                                    .getValue(context, "cloudpush_isSupportCollectSocketInfo"))
                                    .booleanValue())
                            {
                                this.mSocketInfo.setmSocketDisconnExp("no network.");
                            }
                            Log.d("PushLogS2306", "no network in ConnectMgrProcessor:connect, so close socket");
                        }
                        else
                        {
                            if (((Boolean)SystemConfigMgr
                                    .getValue(context, "cloudpush_isSupportCollectSocketInfo"))
                                    .booleanValue())
                            {
                                this.mSocketInfo.setmSocketDisconnExp("network switch.");
                            }

                            Log.d("PushLogS2306", "net work switch from:" + this.netWorkType + " to " + curNetWorkType);
                        }

                        // Pending reconnect and timeout alarms belong to the old link, so they are
                        // cleared before it is closed.
                        cancelDelayAlarm();

                        // A failing close is logged so that the connect step below still runs.
                        try
                        {
                            pushChannel.close();
                        }
                        catch (Exception e1)
                        {
                            Log.e("PushLogS2306", "call channel.close cause exceptino:" + e1.toString(), e1);
                        }
                    }

                    // Stored even when -1, so the next event that has a network counts as a
                    // change.
                    this.netWorkType = curNetWorkType;

                    if (this.netWorkType != -1)
                    {
                        if (!pushChannel.hasConnection())
                        {
                            Log.d("PushLogS2306", "get " + msgType + " so get a pushSrvAddr to connect");

                            // A null address leaves the channel down until a later event; no retry
                            // alarm is set from here.
                            InetSocketAddress pushSrvAddr = PushRouteInfo.getInstance(context).getPushSrvAddr();
                            if (pushSrvAddr != null)
                            {
                                Log.i("PushLogS2306", "get pushSrvAddr:" + pushSrvAddr);
                                pushChannel.connect(pushSrvAddr);
                            }
                            else
                            {
                                Log.e("PushLogS2306", "no valid pushSrvAddr, just wait!!");
                            }
                        }
                        else
                        {
                            Log.d(
                                    "PushLogS2306",
                                    "pushChannel already connect, so needn't handle, nextSendHearBeatTime:"
                                            + CommFun.getTimeString(this.nextSendHearBeatTime, "yyyy-MM-dd HH:mm:ss SSS"));
                        }
                    }
                }
                catch (Exception e)
                {
                    Log.e("PushLogS2306", "call switchChannel cause Exceptino:" + e.toString(), e);
                }
            }
            else
            {
                String lastConnTimeString;
                // The reason recorded is a send exception; the close goes through PushService's
                // current channel rather than the local reference.
                if ("com.huawei.android.push.intent.CHANNEL_REQ_CLOSED".equals(msgType))
                {
                    Log.d("PushLogS2306", "request for close socket, so close socket");
                    if (((Boolean)SystemConfigMgr
                            .getValue(context, "cloudpush_isSupportCollectSocketInfo"))
                            .booleanValue())
                    {
                        this.mSocketInfo.setmSocketDisconnExp("send msg to server exception.");
                    }
                    PushService.getInstance().getPushChannel().close();
                }
                else if ("com.huawei.android.push.intent.CHANNEL_CLOSED".equals(msgType))
                {
                    Log.d("PushLogS2306", "receive the channal closed action.");
                    // Stale alarms are cancelled; with a network, one delayed CONNECT_PUSHSRV is
                    // scheduled using PushRouteInfo's connect interval and its current attempt
                    // count, and the failure is reported to PushRouteInfo.
                    cancelDelayAlarm();

                    lastConnTimeString = "";

                    if (-1 != CommFun.getAvailableNetwork(context))
                    {
                        long connInterval = PushRouteInfo.getInstance(context).getConnectPushSrvInterval();
                        lastConnTimeString = connInterval + "ms";
                        Log.d("PushLogS2306", "next connect pushSrv will be " + connInterval + "ms later");

                        // Socket info is saved before the alarm is set, so the record carries the
                        // delay chosen, e.g. "30000ms".
                        handleSocketInfo(context, msgType, lastConnTimeString);

                        AlarmTools.setDelayAlarm(context,
                                new Intent("com.huawei.action.CONNECT_PUSHSRV").putExtra("connect_times",
                                        PushRouteInfo.getInstance(context).connectTimes)
                                        .setPackage(context.getPackageName()), connInterval);

                        PushRouteInfo.getInstance(context).notifyConnectResult(false);
                    }
                    else
                    {
                        // With no network the stored net-event list is set to an empty string, and
                        // the socket record is saved with an empty next-connect time.
                        SystemConfigMgr.setValue(context,
                                new CFG_TYPE("cloudpush_arrayOfNetEventTime", String.class, ""));

                        handleSocketInfo(context, msgType, lastConnTimeString);
                    }
                }
                else if ("com.huawei.android.push.intent.CONNECTED".equals(msgType))
                {
                    Log.d("PushLogS2306", "receive the connected action.");

                    // The previous socket's record is written first, from SocketInfo as it stands.
                    handleSocketInfo(context, msgType, "");

                    cancelDelayAlarm();
                    // Resetting the attempt count makes the next CONNECT_PUSHSRV count from zero.
                    PushRouteInfo.getInstance(context).connectTimes = 0;

                    // A fresh HeartBeatMgr reloads bounds and the saved interval for this
                    // connection's network, MCC/MNC and local IP.
                    this.heartBeatMgr = new HeartBeatMgr(context);

                    // Registration needs the device id; without it no register message is sent and
                    // success is not reported to PushRouteInfo, though the channel stays open.
                    String lastImei = CommFun.getDeviceId(context);
                    if (lastImei == null)
                    {
                        Log.e("PushLogS2306", "cannot get imei when receviced ACTION_CONNECTED");
                    }
                    else
                    {
                        PushService.send(new DeviceRegisterReqMessage(lastImei, (byte)CommFun.getNetworkType(context)));
                        PushRouteInfo.getInstance(context).notifyConnectResult(true);
                    }
                }
                else if (("com.huawei.intent.action.PUSH_OFF".equals(msgType))
                        || ("com.huawei.android.push.intent.inner.STOP_SERVICE".equals(msgType)))
                {
                    // Push off and service stop both cancel the heartbeat loop, close the channel
                    // and clear pending alarms. Only push off also stops the service, and only
                    // when an instance exists.
                    AlarmTools.cancelAlarm(context, "com.huawei.android.push.intent.HEARTBEAT_REQ");

                    PushService service = PushService.getInstance();

                    try
                    {
                        Log.i("PushLogS2306", "recevice Push OFF action, so close socket");
                        if (((Boolean)SystemConfigMgr
                                .getValue(context, "cloudpush_isSupportCollectSocketInfo"))
                                .booleanValue())
                        {
                            this.mSocketInfo.setmSocketDisconnExp("receive push off action.");
                        }
                        pushChannel.close();
                    }
                    catch (Exception e)
                    {
                        Log.e("PushLogS2306", "call pushChannel.close cause Exception:" + e.toString(), e);
                    }

                    cancelDelayAlarm();
                    if (("com.huawei.intent.action.PUSH_OFF".equals(msgType)) && (service != null))
                    {
                        service.stopSelf();
                    }

                }
                else if ("android.intent.action.BATTERY_CHANGED".equals(msgType))
                {
                    // A missing status extra counts as unknown, which takes the not-charging path
                    // and does not trigger the one-minute interval.
                    this.batteryStatus = intent.getIntExtra("status", BatteryManager.BATTERY_STATUS_UNKNOWN);
                    if ((BatteryManager.BATTERY_STATUS_CHARGING == this.batteryStatus)
                            || (BatteryManager.BATTERY_STATUS_FULL == this.batteryStatus))
                    {
                        Log.d("PushLogS2306", "current battery is charging!");
                    }
                    else
                    {
                        Log.d("PushLogS2306", "current battery no charging :" + this.batteryStatus);
                    }

                }
                else if ("com.huawei.android.push.SWITCH".equals(msgType))
                {
                    // A config switch is accepted only for names present in CFG_DEFAULT_ITEM, and
                    // the value is typed with that default item's class; a null name or value is
                    // logged and ignored.
                    String cfgName = intent.getStringExtra("config_name");
                    String cfgValue = intent.getStringExtra("config_value");

                    if ((cfgName == null) || (cfgValue == null)
                            || (!SystemConfigMgr.CFG_DEFAULT_ITEM.containsKey(cfgName)))
                    {
                        Log.e("PushLogS2306", "received config switch, but cfgName:" + cfgName + " cfgValue:"
                                + cfgValue);
                    }
                    else
                    {
                        CFG_TYPE cfgItem = new CFG_TYPE(cfgName,
                                SystemConfigMgr.CFG_DEFAULT_ITEM.get(cfgName).itemClass, cfgValue);

                        SystemConfigMgr.setValue(context, cfgItem);

                        // Changing the TRS address flags a new TRS query, deletes the saved TRS
                        // result file and closes the current socket.
                        if ("cloudpush_trsIp".equals(cfgItem.itemName))
                        {
                            PushRouteInfo.setNeedQueryTRS(context);

                            CommFun.deletePrefrence(context, PushRouteInfo.TRSRetFileName);

                            // Close errors are swallowed so the address lookup below still runs.
                            try
                            {
                                Log.i("PushLogS2306", "trs change to " + cfgItem.itemValue + ", so close socket");
                                // This reason is recorded without checking
                                // cloudpush_isSupportCollectSocketInfo, unlike the other branches.
                                this.mSocketInfo.setmSocketDisconnExp("trs config change");
                                PushService.getInstance().getPushChannel().close();
                            }
                            catch (Exception ex)
                            {
                            }
                            // The returned address is not used here.
                            PushRouteInfo.getInstance(context).getPushSrvAddr();
                        }

                    }
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    /**
     * Builds an extended registration message from the pushConfig preferences: client version,
     * last off and on times, current time and the parsed net-event entries. Integer.parseInt
     * throws NumberFormatException if the version string is not a plain integer, and that
     * exception propagates to the caller.
     */
    private NewDeviceRegisterReqMessage getDeviceRegisterReqMessage(String lastImei)
    {
        SharedPreferences prefs = this.context.getSharedPreferences("pushConfig", 0);

        int clientVersion = Integer.parseInt(CommFun.getVersion(this.context));
        long lastOffTime = prefs.getLong("cloudpush_off", 0L);
        long lastOnTime = prefs.getLong("cloudpush_on", 0L);
        long currentRegTime = System.currentTimeMillis();

        int netEventAccount = 0;
        NetEventInfo[] netEventInfoList = new NetEventInfo[16];

        // stored as "netType-netEvent-time" entries separated by commas
        String strNetEventTime = prefs.getString("cloudpush_arrayOfNetEventTime", "");
        // An empty value or the literal text "null" means no events, giving a count of 0 and an
        // array of 16 nulls.
        if (!(TextUtils.isEmpty(strNetEventTime)) && !(strNetEventTime.equals("null")))
        {
            // Example: "1-2-1000,0-3-2000" splits into two entries; the first parses as type 1,
            // event 2, time 1000, and the count becomes the split length, 2.
            String[] strNetEventList = strNetEventTime.split("\\,");
            netEventAccount = strNetEventList.length;
            for (int i = 0; i < netEventAccount; ++i)
            {
                String[] strNetEventSplit = strNetEventList[i].split("\\-");
                netEventInfoList[i] = new NetEventInfo();
                // Each entry needs three dash-separated numeric fields; a shorter or non-numeric
                // entry throws out of this method.
                netEventInfoList[i].setNetType((byte)Integer.parseInt(strNetEventSplit[0]));
                netEventInfoList[i].setNetEvent((byte)Integer.parseInt(strNetEventSplit[1]));
                netEventInfoList[i].setNetEventTime(Long.parseLong(strNetEventSplit[2]));
            }
        }
        NewDeviceRegisterReqMessage loginMsg = new NewDeviceRegisterReqMessage(lastImei,
                (byte)CommFun.getNetworkType(this.context), clientVersion, lastOffTime, lastOnTime, currentRegTime,
                netEventAccount, netEventInfoList);
        return loginMsg;
    }

    /**
     * Only CONNECTED and CHANNEL_CLOSED produce a record, and only while socket-info collection is
     * enabled in config; other actions are ignored.
     */
    private void handleSocketInfo(Context context, String msgType, String lastConnTimeString)
    {
        if (((Boolean)SystemConfigMgr.getValue(context, "cloudpush_isSupportCollectSocketInfo"))
                .booleanValue())
        {
            if ("com.huawei.android.push.intent.CONNECTED".equals(msgType))
            {
                handleSocketInfoWhenConnected(context);
            }
            else if ("com.huawei.android.push.intent.CHANNEL_CLOSED".equals(msgType))
            {
                handleSocketInfoWhenClosed(context, lastConnTimeString);
            }
        }
    }

    /**
     * Writes the previous socket's record on reconnect, leaving duration, exception type and
     * network status empty. Nothing is written when no socket id is known, and SocketInfo is not
     * reset here.
     */
    private void handleSocketInfoWhenConnected(Context context)
    {
        PushPreferences socketPrefs = new PushPreferences(context, "socket_info");

        String cSocketId = this.mSocketInfo.getmSocketId();
        if (!(TextUtils.isEmpty(cSocketId)))
        {
            String cCreateSocketTime = this.mSocketInfo.getmCreateSocketTime();
            String cSocketConnectTime = this.mSocketInfo.getmSocketConnectTime();
            String cSocketDisconnectTime = this.mSocketInfo.getmSocketDisconnectTime();
            String cConnectionDuration = "";
            String cSocketDiconnExp = this.mSocketInfo.getmSocketDisconnExp();
            // A null or empty disconnect reason becomes empty, so string concatenation later does
            // not write the text "null" for it.
            if (TextUtils.isEmpty(this.mSocketInfo.getmSocketDisconnExp()))
            {
                cSocketDiconnExp = "";
            }
            String cSocketExpType = "";
            String cCurrentNetstatus = "";
            String lastConnTimeString = "";
            // The next-connect time gets an ms suffix, e.g. 30000 becomes "30000ms".
            if (!(TextUtils.isEmpty(this.mSocketInfo.getmNextConnectTime())))
            {
                lastConnTimeString = this.mSocketInfo.getmNextConnectTime() + "ms";
            }

            saveSocketInfoToXml(lastConnTimeString, socketPrefs, cSocketId, cCreateSocketTime, cSocketConnectTime,
                    cSocketDisconnectTime, cSocketDiconnExp, cSocketExpType, cConnectionDuration, cCurrentNetstatus);
        }
    }

    /**
     * On close, writes the full record of the socket with the duration suffixed in seconds, e.g.
     * "12s". It then resets SocketInfo in every case, even when there was no id to save, so the
     * next socket starts from a clean state.
     */
    private void handleSocketInfoWhenClosed(Context context, String lastConnTimeString)
    {
        PushPreferences socketPrefs = new PushPreferences(context, "socket_info");
        String cSocketId = this.mSocketInfo.getmSocketId();
        String cSocketDisconnectTime;
        String cConnectionDuration = "";
        if (!(TextUtils.isEmpty(cSocketId)))
        {
            Log.d("PushLogS2306", "socketId is " + cSocketId);
            String cCreateSocketTime = this.mSocketInfo.getmCreateSocketTime();
            String cSocketConnectTime = this.mSocketInfo.getmSocketConnectTime();
            cSocketDisconnectTime = this.mSocketInfo.getmSocketDisconnectTime();
            if (!(TextUtils.isEmpty(this.mSocketInfo.getmConnectionDuration())))
            {
                cConnectionDuration = this.mSocketInfo.getmConnectionDuration() + "s";
            }
            String cSocketDisconnExp = this.mSocketInfo.getmSocketDisconnExp();
            String cSocketExpType = this.mSocketInfo.getmSocketExpType();
            String cCurrentNetstatus = this.mSocketInfo.getmCurrentNetworkStatus();
            saveSocketInfoToXml(lastConnTimeString, socketPrefs, cSocketId, cCreateSocketTime, cSocketConnectTime,
                    cSocketDisconnectTime, cSocketDisconnExp, cSocketExpType, cConnectionDuration, cCurrentNetstatus);
        }
        this.mSocketInfo.reset();
    }

    private void saveSocketInfoToXml(String lastConnTimeString, PushPreferences prefs, String socketId,
            String createSocketTime, String socketConnectTime, String socketDisconnectTime, String socketDisconnectExp,
            String socketExceptionType, String connectionDuration, String currentNetStatus)
    {
        Log.d("PushLogS2306", "save socket info to socket_info.xml.");

        // Eight fields are joined with '|' in fixed order; a null field appears as "null".
        // Example: all empty except duration "12s" and next connect "30000ms" gives
        // "|||12s||||30000ms".
        String valueNew = createSocketTime + "|" + socketConnectTime + "|" + socketDisconnectTime + "|"
                + connectionDuration + "|" + socketDisconnectExp + "|" + socketExceptionType + "|" + currentNetStatus
                + "|" + lastConnTimeString;

        // The record is stored under the socket id as its key.
        prefs.saveString(socketId, valueNew);
    }

    /**
     * Cancels the three one-shot alarms (reconnect, heartbeat response timeout, server response
     * timeout) but not the repeating heartbeat alarm, which only the push off and stop branch
     * cancels.
     */
    private void cancelDelayAlarm()
    {
        Log.d("PushLogS2306", "enter ConnectMgrProcessor:cancelDelayAlarm");

        AlarmTools.cancelAlarm(this.context, "com.huawei.action.CONNECT_PUSHSRV");
        AlarmTools.cancelAlarm(this.context, "com.huawei.android.push.intent.HEARTBEAT_RSP_TIMEOUT");
        AlarmTools.cancelAlarm(this.context, "com.huawei.android.push.intent.WAIT_PUSHSRV_RSP_TIMEOUT");
    }

    /**
     * Holds the interval search for the current network: the interval, its bounds from the TRS
     * result, whether a stable value was found, and whether the last heartbeat was the timed one.
     * It is an inner class so it can read the outer battery status.
     */
    public class HeartBeatMgr
    {
        public static final String HeartBeatCfgFileName = "HeartBeatCfg";
        private static final String STR_CLINET_IP = "ClientIP";
        private static final String MCC_NET_TYPE_SPLIT = "_";
        private static final String STR_HasFindHeartBeat = "HasFindHeartBeat";
        private static final String STR_HearBeatInterval = "HearBeatInterval";
        private boolean hasFindHeartBeat = false;
        /**
         * These 300000 and 540000 ms defaults apply only until loadHeartBeat replaces them from
         * the TRS result.
         */
        private long minHeartBeat = 300000L;

        private long maxHeartBeat = 540000L;

        public long heartBeatInterval = PushConst.HearBeatConst.DEFAULT_HEARTBEAT_INTERVAL;
        /**
         * The socket's local address at construction; it is saved with the interval so that a
         * saved wifi entry is reused only from the same IP.
         */
        public String clientIP = null;

        /**
         * Parsed MCC/MNC, 0 when it cannot be parsed; the preference keys use the raw string
         * instead.
         */
        int mccMnc = 0;
        /**
         * Set before a timed heartbeat and cleared by the first adjustment, so at most one
         * adjustment follows each timed heartbeat.
         */
        boolean isHearBeatTimeReq = false;
        Context context = null;

        public HeartBeatMgr(Context ctx)
        {
            this.context = ctx;

            IPushChannel pushChannel = PushService.getInstance().getPushChannel();
            // If the channel reports no local address, clientIP stays null and loadHeartBeat then
            // ignores any saved wifi interval.
            if (pushChannel.getLocalAddress() != null)
            {
                this.clientIP = pushChannel.getLocalAddress().getHostAddress();
                Log.d("PushLogS2306", "current clientIP:" + this.clientIP);
            }
            loadHeartBeat();
            Log.d("PushLogS2306", "loadHearBeatResult:" + this);
        }

        /**
         * Used by the constructor's log line to show the loaded search state.
         */
        @Override
        public String toString()
        {
            StringBuffer sb = new StringBuffer();

            String sChar = "=";
            String eChar = " ";

            sb.append("HasFindHeartBeat").append(sChar).append(hasFindHeartBeat).append(eChar);
            sb.append("HearBeatInterval").append(sChar).append(heartBeatInterval).append(eChar);
            sb.append("minHeartBeat").append(sChar).append(minHeartBeat).append(eChar);
            sb.append("maxHeartBeat").append(sChar).append(maxHeartBeat);

            return sb.toString();
        }

        /**
         * Order of precedence: a numeric cloudpush_fixHeatBeat in seconds, e.g. "120" gives 120000
         * ms. Next comes 60000 ms when battery status is 2 or 5 (BatteryManager's charging and
         * full values) and the network is type 1. Otherwise the searched interval is used. A
         * non-numeric or null value falls through silently; other failures, such as a non-String
         * value, are logged and also fall through.
         */
        public long getHeartBeatInterval()
        {
            // a fixed interval from config wins; otherwise one minute while charging on wifi
            long retHeartBeat = this.heartBeatInterval;
            try
            {
                retHeartBeat = 1000L * Long.parseLong((String)SystemConfigMgr.getValue(context,
                        "cloudpush_fixHeatBeat"));
                Log.d("PushLogS2306", "get heart beat from config, value:" + retHeartBeat);

                return retHeartBeat;
            }
            catch (NumberFormatException e) {

            }catch (Exception e) {
                Log.e("PushLogS2306", "get cloudpush_fixHeatBeat:"
                        + SystemConfigMgr.getValue(this.context, "cloudpush_fixHeatBeat") + "cause:" + e.toString(), e);
            }

            if (((2 == ConnectMgrProcessor.this.batteryStatus) || (5 == ConnectMgrProcessor.this.batteryStatus))
                    && (1 == CommFun.getAvailableNetwork(this.context)))
            {
                retHeartBeat = 60000L;
            }

            return retHeartBeat;
        }

        public void setIsHearBeatTimeReq(boolean value)
        {
            this.isHearBeatTimeReq = value;
        }

        /**
         * Steps the interval by INCREASE_STEP_INTERVAL: down on a timeout, which also ends the
         * search, and up on a response. It does nothing when a fixed interval is configured, when
         * charging on network type 1, when the search is already finished, or when the last
         * heartbeat was not the timed one.
         */
        public void ajustHearBeatInterval(boolean receivedRspTimeOut)
        {
            Log.i("PushLogS2306", "enter adjustHeartBeat:" + "(findHeartBeat:" + this.hasFindHeartBeat + " RspTimeOut:"
                    + receivedRspTimeOut + " beatInterval:" + this.heartBeatInterval + " range:[" + this.minHeartBeat
                    + "," + this.maxHeartBeat + "]," + "isHearBeatTimeReq:" + this.isHearBeatTimeReq + ")");

            try
            {
                long retHeartBeat = 1000L * Long.parseLong((String)SystemConfigMgr.getValue(this.context,
                        "cloudpush_fixHeatBeat"));

                Log.d("PushLogS2306", "get heart beat from config, value:" + retHeartBeat + " so neednot ajust");

                return;
            }
            catch (NumberFormatException e)
            {

            }
            catch (Exception e) {

                Log.e("PushLogS2306", "get cloudpush_fixHeatBeat:"
                        + SystemConfigMgr.getValue(this.context, "cloudpush_fixHeatBeat") + " cause:" + e.toString(), e);
            }

            if ((((2 == ConnectMgrProcessor.this.batteryStatus) || (5 == ConnectMgrProcessor.this.batteryStatus)) && (1 == CommFun
                    .getAvailableNetwork(this.context)))
                    || (this.hasFindHeartBeat) || (!(this.isHearBeatTimeReq)))
            {
                return;
            }

            // Cleared before stepping, so a second response or timeout for the same heartbeat
            // cannot move the interval again.
            setIsHearBeatTimeReq(false);

            if (receivedRspTimeOut)
            {
                this.heartBeatInterval -= PushConst.HearBeatConst.INCREASE_STEP_INTERVAL;
                this.hasFindHeartBeat = true;
            }
            else
            {
                this.heartBeatInterval += PushConst.HearBeatConst.INCREASE_STEP_INTERVAL;
            }

            // Reaching either bound clamps the value and ends the search. Example with bounds
            // 300000 to 540000: stepping up to 550000 stores 540000 and marks it found; stepping
            // down to 290000 stores 300000.
            if (this.heartBeatInterval <= this.minHeartBeat)
            {
                this.heartBeatInterval = this.minHeartBeat;
                this.hasFindHeartBeat = true;
            }
            else if (this.heartBeatInterval >= this.maxHeartBeat) {
                this.heartBeatInterval = this.maxHeartBeat;
                this.hasFindHeartBeat = true;
            }

            // Once found, the final interval is broadcast with the heart.interval.found action; it
            // is saved in either case, so a new HeartBeatMgr resumes from the stored value.
            if (this.hasFindHeartBeat)
            {
                Log.i("PushLogS2306", "after all the beast heartBeat Interval:" + this.heartBeatInterval + "ms");
                PushService.broadcast(new Intent("com.huawei.android.push.intent.heart.interval.found").putExtra(
                        "heartbeat_interval", this.heartBeatInterval));
            }
            else
            {
                Log.i("PushLogS2306", "set current heartBeatInterval " + this.heartBeatInterval + "ms");
            }

            saveValues();
        }

        /**
         * Loads bounds from the TRS result (seconds times 1000, e.g. 270 becomes 270000 ms) and
         * the saved interval for the current MCC/MNC and network type. Keys look like
         * "HearBeatInterval" plus mccMnc plus "_" plus netType, e.g. "HearBeatInterval12345_1". It
         * always returns this; on an exception the fields keep whatever was set before the
         * failure.
         */
        public HeartBeatMgr loadHeartBeat()
        {
            try
            {
                ContentValues values = new PushPreferences(this.context, "HeartBeatCfg").read();
                int netType = CommFun.getAvailableNetwork(this.context);
                String curMccMnc = CommFun.getMCCMNC(this.context);
                this.mccMnc = 0;
                try
                {
                    this.mccMnc = Integer.parseInt(curMccMnc);
                }
                catch (Exception e) {
                    Log.d("PushLogS2306", "curMccMnc: " + curMccMnc + " is invalid" + e.toString());
                }

                TRSRetInfo retInfo = PushRouteInfo.getInstance(this.context).getTRSRet();

                // Network type 0 bounds are set first, so no network and unknown types keep them.
                this.minHeartBeat = (retInfo.g3MinHeartbeat * 1000L);
                this.maxHeartBeat = (retInfo.g3MaxHeartbeat * 1000L);

                Log.d("PushLogS2306", "in loadHeartBeat netType:" + netType + " mccMnc:" + curMccMnc);

                switch (netType)
                {
                // With no network, the type 0 bounds and the current interval stay, and no saved
                // values are read.
                case -1:
                    return this;
                case 0:

                    this.minHeartBeat = (retInfo.g3MinHeartbeat * 1000L);
                    this.maxHeartBeat = (retInfo.g3MaxHeartbeat * 1000L);
                    break;
                case 1:
                    this.minHeartBeat = (retInfo.wifiMinHeartbeat * 1000L);
                    this.maxHeartBeat = (retInfo.wifiMaxHeartbeat * 1000L);

                    // On wifi the interval starts at the minimum, so a rejected saved entry still
                    // leaves a value inside the bounds.
                    this.heartBeatInterval = this.minHeartBeat;

                    // on wifi the stored heartbeat only applies to the same local IP
                    String oldIP = values.getAsString("ClientIP" + curMccMnc + "_" + netType);
                    // Any IP mismatch, including a null current IP, restarts the search from the
                    // wifi minimum with hasFindHeartBeat left as it was.
                    if ((this.clientIP != null) && (this.clientIP.equals(oldIP)))
                        break;
                    Log.d("PushLogS2306", "curIP:" + this.clientIP + " oldIP:" + oldIP
                            + ", there are diff, so need find heartBeat again");
                    return this;
                default:
                    Log.e("PushLogS2306", "unKnow net type");
                    return this;
                }

                // Both keys must exist; otherwise the minimum is used and the search starts fresh.
                this.heartBeatInterval = this.minHeartBeat;
                if ((values.containsKey("HasFindHeartBeat" + curMccMnc + "_" + netType))
                        && (values.containsKey("HearBeatInterval" + curMccMnc + "_" + netType)))
                {
                    this.hasFindHeartBeat = values.getAsBoolean("HasFindHeartBeat" + curMccMnc + "_" + netType)
                            .booleanValue();

                    int iTmp = values.getAsInteger("HearBeatInterval" + curMccMnc + "_" + netType);

                    // A saved interval below DEFAULT_MIN_HEARTBEAT_INTERVAL is ignored and the
                    // minimum kept, although the saved found flag has already been applied.
                    if (iTmp >= PushConst.HearBeatConst.DEFAULT_MIN_HEARTBEAT_INTERVAL)
                    {
                        this.heartBeatInterval = iTmp;

                        return this;
                    }
                }
                else
                {
                    Log.i("PushLogS2306", "have no this heartbeat config, use default");
                    return this;
                }
                return this;
            }
            catch (Exception e)
            {
                Log.e("PushLogS2306", "call loadHeartBeat cause:" + e.toString(), e);
            }
            return this;
        }

        /**
         * Writes the found flag, interval and client IP under keys built from the network type and
         * MCC/MNC read now, not the ones from load time. With no network the suffix ends in "_-1",
         * e.g. "HearBeatInterval12345_-1". It returns the result of the PushPreferences write.
         */
        public boolean saveValues()
        {
            int netType = CommFun.getAvailableNetwork(this.context);
            String curMccMnc = CommFun.getMCCMNC(this.context);

            ContentValues values = new ContentValues();
            values.put("HasFindHeartBeat" + curMccMnc + "_" + netType, Boolean.valueOf(this.hasFindHeartBeat));
            values.put("HearBeatInterval" + curMccMnc + "_" + netType, Long.valueOf(this.heartBeatInterval));
            values.put("ClientIP" + curMccMnc + "_" + netType, this.clientIP);

            return new PushPreferences(this.context, "HeartBeatCfg").write(values);
        }
    }
}
