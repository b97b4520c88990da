/*
 * Exercises three content providers only through a ContentResolver and their content URIs, in one
 * test that runs in a fresh process from the sign-in support. A friend row is inserted, read back
 * by selection and by its item URI, and probed with a delete on an id that has no row. A
 * download-task row is then inserted, updated, read and deleted. Last, the user-info provider is
 * queried by a phone number and must answer with columns drawn from the friend row, so the friend
 * insert has to come before that query.
 */
package com.dalmeto.storage.db;

import static com.dalmeto.account.login.ui.SignInSupport.freshProcess;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import com.dalmeto.storage.fs.SystemStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

/** The three providers as another app reaches them: through their authorities only. */
@RunWith(RobolectricTestRunner.class)
public class ProviderAuthoritiesTest {

    /**
     * Collection URI of the friends table; appending a row id gives the item URI used below for
     * the single-row query, the delete and getType.
     */
    private static final Uri FRIENDS = Uri.parse("content://com.dalmeto.db.friendprovider/friends");

    private static final Uri TASKS = Uri.parse("content://com.dalmeto.db.downloadtaskprovider/download_task");

    /**
     * Queried with no projection and no selection; the phone number travels only in the selection
     * arguments.
     */
    private static final Uri USER_INFO = Uri.parse("content://com.dalmeto.db.userinfoprovider/userinfo");

    @Test
    public void theFriendTheDownloadTaskAndTheCallerInfoProvidersAnswer() throws Exception {
        // Every provider call below goes through this resolver rather than through the provider
        // classes, as another app would reach them.
        ContentResolver resolver = freshProcess().getContentResolver();
        // A real one-byte file under the resource root; its path is stored as the friend's show
        // URL and comes back later as the user-info content_code column.
        File show = new File(SystemStorage.getResourceRootPath(), "teleshow/S8001.png");
        show.getParentFile().mkdirs();
        Files.write(show.toPath(), new byte[] {1});
        ContentValues friend = new ContentValues();
        friend.put("user_id", "800001");
        friend.put("phone_number", "13400134000");
        friend.put("name", "Ann");
        friend.put("first_letter", "A");
        friend.put("signature", "Hello from Ann");
        friend.put("is_net_friend", 1);
        friend.put("is_business_style", 1);
        friend.put("phone_show_url", show.getPath());
        friend.put("delete_flag", 0);
        // The returned URI is ignored; the row id is recovered by the query that follows.
        resolver.insert(FRIENDS, friend);

        String row;
        // Asks for the row id as the second column and keeps it as a string to build the item URI.
        try (Cursor c = resolver.query(FRIENDS, new String[] {"name", "_id"}, "user_id=?", new String[] {"800001"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Ann", c.getString(0));
            row = c.getString(1);
        }
        // The item URI is combined with a further selection; the one row must match both for
        // moveToFirst to succeed.
        try (Cursor c = resolver.query(Uri.withAppendedPath(FRIENDS, row), new String[] {"user_id"}, "name=?", new String[] {"Ann"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("800001", c.getString(0));
        }
        // Appending the digit 1 to the row id gives an id no row has (id 1 becomes 11), so the
        // delete counts zero rows and the friend stays for the user-info query.
        assertEquals(0, resolver.delete(Uri.withAppendedPath(FRIENDS, row + "1"), null, null));
        // The id 7 is never inserted here, yet getType still answers with the item MIME type for
        // friends.
        assertEquals("vnd.android.cursor.item/friends", resolver.getType(Uri.withAppendedPath(FRIENDS, "7")));

        ContentValues task = new ContentValues();
        task.put("content_id", "S8002");
        task.put("save_path", "/sdcard/dalmeto/resource/");
        task.put("task_Priority", 1);
        task.put("download_url", "http://127.0.0.1/packages/S8002.zip");
        task.put("network_type", "0");
        resolver.insert(TASKS, task);
        ContentValues size = new ContentValues();
        size.put("file_size", 2048);
        // The update matches the one task by content_id, so exactly one row is counted.
        assertEquals(1, resolver.update(TASKS, size, "content_id=?", new String[] {"S8002"}));
        try (Cursor c = resolver.query(TASKS, new String[] {"file_size"}, "content_id=?", new String[] {"S8002"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(2048, c.getInt(0));
        }
        // Deleting by the same selection removes the task and counts one row.
        assertEquals(1, resolver.delete(TASKS, "content_id=?", new String[] {"S8002"}));

        // The number is passed split by hyphens while the stored friend number has none, so the
        // provider has to match the two forms to find the row.
        try (Cursor c = resolver.query(USER_INFO, null, null, new String[] {"134-0013-4000"}, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(show.getPath(), c.getString(c.getColumnIndex("content_code")));
            // Stored as 1 but read back as 2: this column is mapped to another value, not copied
            // from the friend row.
            assertEquals("2", c.getString(c.getColumnIndex("is_business_style")));
            assertEquals("Hello from Ann", c.getString(c.getColumnIndex("signature")));
            // The friend's name comes back under nickname, and the number in the hyphenated form
            // it was asked with.
            assertEquals("Ann", c.getString(c.getColumnIndex("nickname")));
            assertEquals("134-0013-4000", c.getString(c.getColumnIndex("phone_number")));
        }
    }
}
