/*
 * Tests the daily 20:00 reminder. Turning it on from the menu schedules an RTC_WAKEUP alarm for
 * the next 20:00. When the alarm fires, notification 2002 is shown only if the image was last set
 * more than a day ago, and the alarm is set again for the next day's 20:00 either way. The
 * reminder's own screen can turn reminding off, which cancels the alarm. clockAt changes the
 * device's time of day by switching the default time zone rather than the clock, and restoreZone
 * puts the zone back after each test. Real time passes during a test, so times are checked as
 * windows between readings taken before and after each step.
 */
package com.dalmeto.personal.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Looper;
import android.widget.CheckBox;

import com.dalmeto.R;
import com.dalmeto.TestEnv;
import com.dalmeto.style.ui.MenuActivity;
import com.dalmeto.style.ui.MenuActivityTest;
import com.dalmeto.system.context.AppConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.SimpleTimeZone;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class AlarmBroadCastReceiverTest {

    private static final long HOUR = 3600000L;
    private static final long DAY = 24 * HOUR;

    /**
     * Read when the test instance is built, before any test changes the zone; JUnit builds a new
     * instance for each test, so restoreZone always restores what that test found.
     */
    private final TimeZone zone = TimeZone.getDefault();
    private Application app;
    private AlarmManager alarms;
    private NotificationManager notifications;

    @Before
    public void setUp() throws Exception {
        TestEnv.backend();
        app = TestEnv.device();
        MenuActivityTest.namedNetworks();
        alarms = app.getSystemService(AlarmManager.class);
        notifications = app.getSystemService(NotificationManager.class);
    }

    @After
    public void restoreZone() {
        TimeZone.setDefault(zone);
    }

    @Test
    public void theReminderRingsAt20AndItsScreenCanStopIt() {
        // At 19:00 the next 20:00 is one hour away, so the trigger must fall between before + HOUR
        // and the time after the click + HOUR.
        clockAt(19 * HOUR);
        // Reminding starts off, so the click on the prompt item turns it on and schedules the
        // alarm.
        AppConfig.getInstance().setEnableIsNotify(false);
        MenuActivity menu = Robolectric.buildActivity(MenuActivity.class).setup().get();
        long before = System.currentTimeMillis();
        menu.findViewById(R.id.menu_is_prompt).performClick();
        // Runs the work posted to the main thread, where the scheduling and the receiver's
        // handling take place.
        shadowOf(Looper.getMainLooper()).idle();
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).peekNextScheduledAlarm();
        assertBetween(before + HOUR, System.currentTimeMillis() + HOUR, alarm.getTriggerAtMs());
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.getType());

        // An image set two days ago is older than a day, so the fired alarm must show the
        // reminder.
        AppConfig.getInstance().setEnableSetImgTime(System.currentTimeMillis() - 2 * DAY);
        clockAt(20 * HOUR);
        before = System.currentTimeMillis();
        // Delivers the scheduled alarm's pending intent, as the device would at its trigger time.
        shadowOf(alarms).fireAlarm(shadowOf(alarms).peekNextScheduledAlarm());
        shadowOf(Looper.getMainLooper()).idle();
        Notification reminder = shadowOf(notifications).getNotification(2002);
        assertNotNull(reminder);
        assertEquals(app.getString(R.string.notify_title), shadowOf(reminder).getContentTitle());
        // At exactly 20:00 the next reminder is one full day ahead.
        assertBetween(before + DAY, System.currentTimeMillis() + DAY,
                shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());

        // The notification's tap action wraps an intent for the reminder screen; that same intent
        // is used to start the screen.
        Intent open = shadowOf(reminder.contentIntent).getSavedIntent();
        assertEquals(AlarmChangeImgActivity.class.getName(), open.getComponent().getClassName());
        AlarmChangeImgActivity screen = Robolectric.buildActivity(AlarmChangeImgActivity.class, open).setup().get();
        ((CheckBox) screen.findViewById(R.id.notifyCheck)).setChecked(true);
        screen.findViewById(R.id.notifyNextBut).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppConfig.getInstance().getEnableIsNotify());
        assertNull(shadowOf(alarms).peekNextScheduledAlarm());
        assertTrue(screen.isFinishing());
    }

    @Test
    public void noReminderWhenTheImageChangedWithinADayButTheAlarmStaysSet() {
        // An image changed one hour ago is within a day, so no notification is expected. The alarm
        // is still set for tomorrow.
        AppConfig.getInstance().setEnableSetImgTime(System.currentTimeMillis() - HOUR);
        clockAt(20 * HOUR);
        long before = System.currentTimeMillis();
        // Sends the alarm action straight to the receiver instead of going through the alarm
        // manager.
        app.sendBroadcast(new Intent(AlarmBroadCastReceiver.ALARM_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(notifications).getNotification(2002));
        assertBetween(before + DAY, System.currentTimeMillis() + DAY,
                shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void aReminderDeliveredLateStillShowsAndIsSetForTomorrow() {
        AppConfig.getInstance().setEnableSetImgTime(System.currentTimeMillis() - 2 * DAY);
        // Delivered at 20:05: the next 20:00 is 24 h minus 5 min away, that is 86,400,000 −
        // 300,000 = 86,100,000 ms after now.
        clockAt(20 * HOUR + 5 * 60000);
        long before = System.currentTimeMillis();
        app.sendBroadcast(new Intent(AlarmBroadCastReceiver.ALARM_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(notifications).getNotification(2002));
        assertBetween(before + DAY - 5 * 60000, System.currentTimeMillis() + DAY - 5 * 60000,
                shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
    }

    @Test
    public void afterEightTheReminderIsSetForTomorrowAndATimeChangeSetsItAgain() {
        // Both times are past 20:00, so the next trigger is tomorrow at 20:00: now + DAY + 20 h −
        // time of day. At 21:00 that is 24 + 20 − 21 = 23 h ahead.
        for (long now : new long[] {20 * HOUR + HOUR / 2, 21 * HOUR}) {
            clockAt(now);
            long before = System.currentTimeMillis();
            // A time change alone, with no alarm firing, must set the reminder again.
            app.sendBroadcast(new Intent(Intent.ACTION_TIME_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
            assertBetween(before + DAY + 20 * HOUR - now, System.currentTimeMillis() + DAY + 20 * HOUR - now,
                    shadowOf(alarms).peekNextScheduledAlarm().getTriggerAtMs());
        }
    }

    /** Puts the device clock at the given time of day (ms after midnight) by choosing its time zone. */
    private static void clockAt(long timeOfDay) {
        // The offset is the gap between the target and the current UTC time of day, folded into
        // [−12 h, 12 h). Example: UTC time of day 03:00 and target 19:00 give 16 h; adding 12
        // gives 28 h, mod 24 gives 4 h, and subtracting 12 gives −8 h, which puts local time at
        // 19:00 the day before.
        long offset = Math.floorMod(timeOfDay - System.currentTimeMillis() % DAY + DAY / 2, DAY) - DAY / 2;
        // The offset is at most 12 h = 43,200,000 ms in size, so the int cast cannot overflow.
        TimeZone.setDefault(new SimpleTimeZone((int) offset, "device"));
    }

    private static void assertBetween(long from, long to, long value) {
        // Both ends are inclusive.
        assertTrue(value + " not in [" + from + ", " + to + "]", value >= from && value <= to);
    }
}
