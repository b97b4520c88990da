/*
 * Checks the import of the company-number package. A connectivity broadcast, run by idling the
 * main looper, makes the app request the package, import its rows into the company table and
 * record the package version as currentVersion in the compyPackageInfo preferences. Both tests
 * poll that version to know when an import has finished. The second test winds the stored update
 * time back 25 hours so the next broadcast checks for a newer package. It then checks that each
 * newer package replaces the old rows, whichever of three encodings the published text uses.
 */
package com.dalmeto.call.compy;

import static com.dalmeto.TestEnv.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.dalmeto.TestEnv;
import com.dalmeto.call.Phone;
import com.dalmeto.storage.db.CompyDetailProviderOperation;
import com.dalmeto.storage.fs.SystemStorage;
import com.dalmeto.system.context.AppContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import stubs.Backend;
import stubs.PackageRoutes;

/** The company-number data: fetched when the network comes up, updated a day later, read from resources.txt. */
@RunWith(RobolectricTestRunner.class)
public class CompyResUtilTest {

    private Application app;

    @Before
    public void setUp() throws Exception {
        app = Phone.device();
        AppContext.getInstance().setPhoneNumber("13800138000");
    }

    private void networkUp() {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // The broadcast only queues the receivers on the main looper, so idling it runs them
        // before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private String importedVersion() {
        // Reads "" until a first import stores a version, so the waits below keep polling until
        // then.
        return app.getSharedPreferences("compyPackageInfo", Context.MODE_PRIVATE).getString("currentVersion", "");
    }

    private static CompyResInfo company(String number) {
        // Returns null when no row holds the number, as the later assertNull checks rely on.
        return new CompyDetailProviderOperation().query(number);
    }

    @Test
    public void whenTheNetworkComesUpTheCompanyNumbersAreImported() throws Exception {
        Backend backend = TestEnv.backend();
        // Requests are counted first so that subList keeps only those made by this test.
        int before = backend.requests().size();
        networkUp();
        // Even with a second broadcast, the assertion below expects exactly these four requests,
        // so the repeated broadcast must not start another fetch.
        networkUp();
        waitFor(() -> "1".equals(importedVersion()));

        assertEquals("[POST DSMMessage/getContentByType.action, POST DSMMessage/createTrade.action, "
                + "POST DSMMessage/getDownloadUrl.action, GET packages/C9001.zip]",
                backend.requests().subList(before, backend.requests().size()).toString());
        assertEquals("工商银行", company("95588").name_zh);
        assertEquals("1", company("95588").version);
        assertEquals("C1001", CompyResUtil.getInstance().getCompyContentCode("95588"));
        assertEquals("C1001", CompyResUtil.getInstance().getCompyContentCode("12345678"));
        assertNull(CompyResUtil.getInstance().getCompyContentCode("87654321"));
        // The imported text file is expected to be gone from the customer folder after the import.
        assertFalse(new File(SystemStorage.getCustomerPath() + "C9001/resources.txt").exists());
    }

    @Test
    public void aDayLaterANewerPackageReplacesTheNumbersWhateverItsByteOrderMark() throws Exception {
        Backend backend = TestEnv.backend();
        networkUp();
        waitFor(() -> "1".equals(importedVersion()));
        // Each pass publishes the next version (2, 3, then 4) in its own charset, always starting
        // with a U+FEFF mark.
        Charset[] charsets = {StandardCharsets.UTF_16LE, StandardCharsets.UTF_8, StandardCharsets.UTF_16BE};
        try {
            for (int i = 0; i < charsets.length; i++) {
                String version = String.valueOf(i + 2);
                // Besides the good 95533 row, the text holds a blank line, a two-field line, a
                // 95599 row with an empty last field and a row whose first field is 021; the
                // assertions expect 95599 to be absent and the 021 row to be found as 02187654321.
                backend.call.publishCompany("C9001", version, "\uFEFF0|95533|建设银行|CCB|1|1|C1001\r\n\r\n"
                        + "bad|line\r\n0|95599|农业银行|ABC|1|1|\r\n021|87654321|上海客服|Shanghai|1|2|C1001\r\n",
                        charsets[i]);
                // 25 hours back, so more than a day has passed since the last update.
                long dayAgo = System.currentTimeMillis() - 25 * 60 * 60 * 1000L;
                app.getSharedPreferences("compyPackageInfo", Context.MODE_PRIVATE).edit().putLong("lastUpdateTime", dayAgo).commit();
                // The netChange lastTime is zeroed as well, alongside lastUpdateTime, before every
                // broadcast in the loop.
                app.getSharedPreferences("netChange", Context.MODE_PRIVATE).edit().putLong("lastTime", 0).commit();
                int before = backend.requests().size();
                networkUp();
                waitFor(() -> version.equals(importedVersion()));

                // The request right after the first one of this round must be the update check.
                assertEquals("POST DSMMessage/getUpdateApps.action", backend.requests().get(before + 1));
                // 95588 came only from the first package, so its absence shows the new rows
                // replaced the old ones.
                assertNull(company("95588"));
                assertEquals(charsets[i].name(), "建设银行", company("95533").name_zh);
                assertEquals(version, company("95533").version);
                assertNull(company("95599"));
                assertEquals("上海客服", company("02187654321").name_zh);
            }
        } finally {
            backend.packages.put("packages/C9001.zip", PackageRoutes.zip(new File(PackageRoutes.SOURCES, "C9001")));
            backend.call.companies.put("C9001", "1");
        }
    }
}
