package com.dalmeto.scratch;

import android.net.Uri;
import com.dalmeto.TestEnv;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DebugTest {
    @Test
    public void t() throws Exception {
        TestEnv.device();
        Object h = ReflectionHelpers.getStaticField(com.dalmeto.storage.db.DatabaseHelper.class, "mInstance");
        System.out.println("HELPER before " + h + " ctx=" + (h == null ? null : ReflectionHelpers.getField(h, "mContext")));
        try {
            RuntimeEnvironment.getApplication().getContentResolver().query(Uri.parse("content://com.dalmeto.db.friendprovider/history"), null, null, null, null);
        } catch (Throwable e) { e.printStackTrace(); }
        h = ReflectionHelpers.getStaticField(com.dalmeto.storage.db.DatabaseHelper.class, "mInstance");
        System.out.println("HELPER after " + h + " ctx=" + (h == null ? null : ReflectionHelpers.getField(h, "mContext")));
    }
    @Test
    public void t2() throws Exception { t(); }
}
