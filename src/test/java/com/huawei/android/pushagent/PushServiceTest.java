/*
 * Tests the push agent end to end on a fresh PushHost per test: getting a token, receiving a push,
 * reconnecting, and how the heartbeat interval grows, falls back or is fixed. The tests drive the
 * agent by firing its alarms through PushHost and waiting on the event strings the push server
 * records, such as "register <IMEI> net 1" or "heartbeat <IMEI> next 3min". Heartbeat settings are
 * read back from the HeartBeatCfg preferences, whose keys carry the SIM operator PushHost sets,
 * followed by "_1".
 */
package com.huawei.android.pushagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.BatteryManager;

import com.dalmeto.server.push.PushLogic;
import com.dalmeto.system.context.AppContext;
import com.huawei.android.pushagent.datatype.CFG_TYPE;
import com.huawei.android.pushagent.model.config.PushRouteInfo;
import com.huawei.android.pushagent.model.config.SystemConfigMgr;
import com.huawei.android.pushagent.utils.PushIntents;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

import stubs.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest extends PushHost.Hosted {
    private static final String HEARTBEAT_REQ = PushIntents.ACTION_HEARTBEAT_REQ_TIME_ARRIVED;

    @Test
    public void theAppGetsItsTokenAndAMessageFromThePushServer() throws Exception {
        // At login the app asks the agent for a token (PushLogic.pushInit -> PushReceiver.getToken).
        PushLogic.pushInit(host.app);
        String token = PushServer.tokenOf(PushHost.IMEI);
        // The server's token is computed from the IMEI, so the test knows it before the agent
        // registers.
        host.waitFor("the token in the app", () -> token.equals(AppContext.getInstance().getDeviceToken()));
        assertTrue(host.events().contains("register " + PushHost.IMEI + " net 1"));

        assertTrue(host.server.push(PushHost.IMEI, "{\"type\":\"1\"}".getBytes(StandardCharsets.UTF_8)));
        // A push of type 1 makes the app request its messages from the backend.
        host.waitFor("the app fetching its messages", () -> host.backend.requests().contains("POST plugins/aimi/getmessage"));
    }

    @Test
    public void aPushThatArrivesOnlyInPartDropsTheConnectionAndTheAgentConnectsAgain() throws Exception {
        connect();
        host.server.pushDataDelay = 500;
        host.server.push(PushHost.IMEI, "{\"type\":\"1\"}".getBytes(StandardCharsets.UTF_8));
        host.server.pushDataDelay = 0;
        // The dropped connection shows up as a scheduled reconnect alarm, which the test fires
        // itself.
        host.waitFor("the reconnect alarm", () -> host.hasAlarm(PushIntents.ACTION_CONNECT_PUSHSRV));
        host.fireAlarm(PushIntents.ACTION_CONNECT_PUSHSRV);
        host.waitFor("the connection again", () -> registrations() == 2);
    }

    @Test
    public void answeredHeartbeatsWidenTheIntervalFromTheTrsMinimum() throws Exception {
        host.server.wifiMinHeartbeat = 180;
        connect();
        // With a TRS minimum of 180 s each answered heartbeat adds 30 s, 180 → 210 → 240 s; the
        // label shows whole minutes, so 210 s still reads 3min.
        heartbeat("next 3min");
        intervalSaved(210000L);
        heartbeat("next 3min");
        intervalSaved(240000L);
        heartbeat("next 4min");
        // After widening, the interval is not yet marked as found.
        assertFalse(heartBeatCfg().getBoolean("HasFindHeartBeat46000_1", true));
    }

    @Test
    public void anUnansweredHeartbeatFixesTheIntervalAndReconnects() throws Exception {
        host.server.wifiMinHeartbeat = 60;
        connect();
        heartbeat("next 1min");
        intervalSaved(90000L);
        heartbeat("next 1min");
        intervalSaved(120000L);
        // From here heartbeats go unanswered, so the 120 s try times out.
        host.server.answerHeartbeats = false;
        heartbeat("next 2min");
        host.waitFor("the wait for the answer", () -> host.hasAlarm(PushIntents.ACTION_HEARTBEAT_RSP_TIMEOUT));
        host.fireAlarm(PushIntents.ACTION_HEARTBEAT_RSP_TIMEOUT);
        // The timeout steps back to the last answered value, 90 s, and marks it found before the
        // agent reconnects.
        assertEquals(90000L, heartBeatCfg().getLong("HearBeatInterval46000_1", 0));
        assertTrue(heartBeatCfg().getBoolean("HasFindHeartBeat46000_1", false));
        host.waitFor("a new connection", () -> {
            // The reconnect alarm may not be scheduled on the first polls, so it is fired whenever
            // it appears until a second registration shows.
            if (host.hasAlarm(PushIntents.ACTION_CONNECT_PUSHSRV)) {
                host.fireAlarm(PushIntents.ACTION_CONNECT_PUSHSRV);
            }
            return registrations() == 2;
        });
    }

    @Test
    public void whileChargingOnWifiTheHeartbeatIsOneMinuteAndAFixedOneWins() throws Exception {
        connect();
        host.app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_CHARGING));
        // Charging on Wi-Fi gives 1 min although the Wi-Fi minimum here is 120 s; the fixed value
        // of 300 s then gives 5 min.
        heartbeat("next 1min");
        SystemConfigMgr.setValue(host.app, new CFG_TYPE("cloudpush_fixHeatBeat", String.class, "300"));
        heartbeat("next 5min");
    }

    @Test
    public void aTrsErrorIsNotKeptAndTheNextTriggerAsksAgain() throws Exception {
        host.server.trsResult = 101;
        PushReceiver.getToken(host.app);
        // Waiting also for the TRSQuery thread to end makes sure the answer has been handled, not
        // only sent.
        host.waitFor("the TRS answer taken", () -> host.events().contains("trs GET IMEI=" + PushHost.IMEI + " -> 101")
                && Thread.getAllStackTraces().keySet().stream().noneMatch(t -> "TRSQuery".equals(t.getName())));
        assertFalse(PushRouteInfo.getInstance(host.app).getTRSRet().isValid());
        assertEquals(0, registrations());

        host.server.trsResult = 0;
        host.app.sendBroadcast(new Intent(PushIntents.ACTION_REFRESH_CONNECT));
        host.waitFor("the connection", () -> registrations() == 1);
    }

    private void connect() throws Exception {
        PushReceiver.getToken(host.app);
        host.waitFor("the connection", () -> registrations() == 1);
    }

    /** Fires the heartbeat alarm and waits for the server to see the heartbeat. */
    private void heartbeat(String next) throws Exception {
        // Counting before and after tells a new heartbeat from an earlier one with the same label.
        int before = count("heartbeat " + PushHost.IMEI + " " + next);
        host.fireAlarm(HEARTBEAT_REQ);
        host.waitFor("a heartbeat " + next, () -> count("heartbeat " + PushHost.IMEI + " " + next) == before + 1);
    }

    /** Waits for the agent to take the answer and store the interval it adjusted. */
    private void intervalSaved(long ms) throws Exception {
        host.waitFor("the interval " + ms, () -> heartBeatCfg().getLong("HearBeatInterval46000_1", 0) == ms);
    }

    private int registrations() {
        return count("register " + PushHost.IMEI + " net 1");
    }

    private int count(String event) {
        return (int) host.events().stream().filter(event::equals).count();
    }

    private SharedPreferences heartBeatCfg() {
        return host.app.getSharedPreferences("HeartBeatCfg", 0);
    }
}
