package com.huawei.android.pushagent;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.dalmeto.TestEnv;
import com.huawei.android.pushagent.datatype.CFG_TYPE;
import com.huawei.android.pushagent.model.config.SystemConfigMgr;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;
import java.util.function.BooleanSupplier;

import stubs.Backend;
import stubs.PushServer;

/**
 * The device and servers for the push agent's tests: TestEnv's device with an IMEI and a SIM
 * operator, the backend, the push and TRS stand-in named by the agent's config item
 * cloudpush_trsIp. It plays Android's part for the agent: started-service intents go to the one
 * PushService, alarms fire when asked.
 */
public final class PushHost {
    public static final String IMEI = "356938035643809";

    public final Application app;
    public final Backend backend;
    public final PushServer server;
    private final int eventsBefore;
    private ServiceController<PushService> service;
    private int startId;

    private PushHost() throws Exception {
        backend = TestEnv.backend();
        app = TestEnv.device();
        server = backend.push.server();
        server.trsResult = 0;
        server.wifiMinHeartbeat = 120;
        server.wifiMaxHeartbeat = 300;
        server.answerHeartbeats = true;
        eventsBefore = server.events().size();
        TelephonyManager tm = app.getSystemService(TelephonyManager.class);
        shadowOf(tm).setDeviceId(IMEI);
        shadowOf(tm).setSimOperator("46000");
        SystemConfigMgr.setValue(app, new CFG_TYPE("cloudpush_trsIp", String.class, server.trsAddress()));
    }

    public static PushHost start() throws Exception {
        return new PushHost();
    }

    /** A test class each of whose tests runs on a new PushHost, stopped after it. */
    public abstract static class Hosted {
        protected PushHost host;

        @Before
        public void startHost() throws Exception {
            host = start();
        }

        @After
        public void stopHost() {
            host.stop();
        }
    }

    /** What the push server saw during this test. */
    public List<String> events() {
        List<String> all = server.events();
        return all.subList(eventsBefore, all.size());
    }

    public PushService service() {
        return service == null ? null : service.get();
    }

    /** Runs the main looper and hands every started-service intent of the agent to PushService. */
    public void pump() {
        shadowOf(Looper.getMainLooper()).idle();
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            if (PushService.class.getName().equals(started.getComponent().getClassName())) {
                if (service == null) {
                    service = Robolectric.buildService(PushService.class, started).create();
                }
                service.withIntent(started).startCommand(0, ++startId);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** TestEnv.waitFor, pumping as it goes; a time-out tells what the push server saw. */
    public void waitFor(String what, BooleanSupplier condition) {
        try {
            TestEnv.waitFor(() -> {
                pump();
                return condition.getAsBoolean();
            });
        } catch (AssertionError e) {
            throw new AssertionError("timed out waiting for " + what + "; push server saw " + events(), e);
        }
    }

    /** Fires the agent's alarm with this action as AlarmManager would. */
    public void fireAlarm(String action) {
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                alarms.fireAlarm(alarm);
                pump();
                return;
            }
        }
        fail("no alarm for " + action);
    }

    public boolean hasAlarm(String action) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            if (alarm.operation != null && action.equals(shadowOf(alarm.operation).getSavedIntent().getAction())) {
                return true;
            }
        }
        return false;
    }

    /** Stops the service, which closes its connection. */
    public void stop() {
        if (service != null) {
            service.destroy();
        }
    }
}
