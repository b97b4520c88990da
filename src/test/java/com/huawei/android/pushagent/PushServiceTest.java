package com.huawei.android.pushagent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalmeto.server.push.PushLogic;
import com.dalmeto.system.context.AppContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.nio.charset.StandardCharsets;

import stubs.PushServer;

@RunWith(RobolectricTestRunner.class)
public class PushServiceTest {
    private PushHost host;

    @Before
    public void setUp() throws Exception {
        ShadowLog.stream = System.out;
        com.huawei.android.pushagent.model.config.SystemConfigMgr.setValue(org.robolectric.RuntimeEnvironment.getApplication(), new com.huawei.android.pushagent.datatype.CFG_TYPE("cloudpush_isPushLog", Boolean.class, "true"));
        host = PushHost.start();
    }

    @After
    public void tearDown() {
        host.stop();
    }

    @Test
    public void theAppGetsItsTokenAndAMessageFromThePushServer() throws Exception {
        // At login the app asks the agent for a token (PushLogic.pushInit -> PushReceiver.getToken).
        PushLogic.pushInit(host.app);
        String token = PushServer.tokenOf(PushHost.IMEI);
        host.waitFor("the token in the app", () -> token.equals(AppContext.getInstance().getDeviceToken()));
        assertTrue(host.server.events().contains("register " + PushHost.IMEI + " net 1"));

        assertTrue(host.server.push(PushHost.IMEI, "{\"type\":\"1\"}".getBytes(StandardCharsets.UTF_8)));
        host.waitFor("the app fetching its messages", () -> host.backend.requests().contains("POST plugins/aimi/getmessage"));
    }
}
