/*
 * Binds ICallService the way another app would, by resolving the interface descriptor as an action
 * within the app's package. It then calls the service's first transaction by hand. getUser writes
 * the interface token and the number, reads any exception from the reply, and returns the string
 * array. If the call throws, it returns the exception's simple name instead. Answers hold show
 * path, style, signature and name, and the provider row has those same four values followed by the
 * number.
 */
package com.dalmeto.call;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Parcel;

import com.dalmeto.R;
import com.dalmeto.storage.fs.SystemStorage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Another app (a dialer) asks for the show of a number: over the binder, or through the provider. */
@RunWith(RobolectricTestRunner.class)
public class ICallServiceTest {

    private static final String DESCRIPTOR = "com.dalmeto.call.ICallInterface";

    private Application app;
    private IBinder binder;

    @Before
    public void setUp() throws Exception {
        app = Phone.device();
        Intent bind = new Intent(DESCRIPTOR).setPackage(app.getPackageName());
        // Checks that the manifest maps this action to ICallService before binding.
        assertEquals(ICallService.class.getName(), app.getPackageManager().resolveService(bind, 0).serviceInfo.name);
        binder = Robolectric.buildService(ICallService.class, bind).create().get().onBind(bind);
    }

    /** The call as the other app's generated proxy makes it. */
    private String[] getUser(String descriptor, String number) {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        try {
            data.writeInterfaceToken(descriptor);
            data.writeString(number);
            binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
            // readException rethrows an exception the service wrote into the reply, so the caller
            // gets its class name instead of an array.
            reply.readException();
            return reply.createStringArray();
        } catch (Exception e) {
            return new String[] {e.getClass().getSimpleName()};
        } finally {
            data.recycle();
            reply.recycle();
        }
    }

    @Test
    public void aFriendsShowComesWithStyleSignatureAndName() throws Exception {
        Phone.friend("13800138020", "Xiao Ming", 0, "C2001");
        Phone.installShow("C2001_tel");

        // The dashed number matches the friend stored as 13800138020, so separators are ignored on
        // lookup; style "0" is cartoon.
        String[] user = getUser(DESCRIPTOR, "138-0013-8020");
        assertArrayEquals(new String[] {SystemStorage.getResourceRootPath() + "C2001", "0",
                app.getString(R.string.call_you_show_me), "Xiao Ming"}, user);
        // A wrong interface token is refused with a SecurityException.
        assertEquals("SecurityException", getUser("other.Interface", "13800138020")[0]);
    }

    @Test
    public void aStrangerGetsTheUsersOwnShowAlsoThroughTheProvider() throws Exception {
        Phone.installShow("C1001");
        // With no friend and no own show chosen, the answer is an empty path, style -1 and empty
        // texts.
        assertArrayEquals(new String[] {"", "-1", "", ""}, getUser(DESCRIPTOR, "13800138021"));

        // Once the user's own content id is set in user.xml, a stranger gets that show with style
        // 1 and no name.
        app.getSharedPreferences("user.xml", Context.MODE_PRIVATE).edit().putString("contentId", "C1001").commit();
        String[] own = {SystemStorage.getResourceRootPath() + "C1001", "1", app.getString(R.string.call_you_show_me), ""};
        assertArrayEquals(own, getUser(DESCRIPTOR, "13800138021"));

        // The provider takes the number as its only selection argument.
        Cursor row = app.getContentResolver().query(Uri.parse("content://com.dalmeto.db.userinfoprovider/userinfo"),
                null, null, new String[] {"13800138021"}, null);
        assertNotNull(row);
        row.moveToFirst();
        String[] columns = {row.getString(0), row.getString(1), row.getString(2), row.getString(3), row.getString(4)};
        row.close();
        assertArrayEquals(new String[] {own[0], own[1], own[2], own[3], "13800138021"}, columns);
    }
}
