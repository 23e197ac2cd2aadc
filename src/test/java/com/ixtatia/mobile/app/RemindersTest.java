/*
 * Tests RemindersManager and the reminders screen. A reminder is queued in AlarmManager at its
 * start time, posts a notification when that alarm fires, and appears in RemindersActivity. A
 * reminder whose image cannot load must still alert, and unscheduling one reminder must leave
 * another's alarm in place.
 */
package com.ixtatia.mobile.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.entity.Reminder;
import com.ixtatia.mobile.util.RemindersManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.Supplier;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class RemindersTest {

    @Test
    public void reminderIsScheduledNotifiedWithPlayNowAndListed() {
        // Only the primary colour is saved here, which is enough for the reminders screen to
        // build.
        Host.app().getSharedPreferences("stationSettings", Context.MODE_PRIVATE).edit()
                .putString("radiocolour", "#203040").commit();
        // One hour ahead, so the alarm lies in the future and is queued at exactly this time.
        long start = System.currentTimeMillis() + 3600000;
        new RemindersManager(Host.app()).setReminder("Breakfast Show", "Wake up with us", "", start);
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        assertEquals(start, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);

        Host.fireNextAlarm();
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification reminder = null;
        // Other notifications may already be posted, so the reminder is found by its title; the
        // last match wins.
        for (Notification n : shadowOf(notifications).getAllNotifications()) {
            if ("Breakfast Show".equals(n.extras.getString(Notification.EXTRA_TITLE))) reminder = n;
        }
        assertEquals("Wake up with us", reminder.extras.getString(Notification.EXTRA_TEXT));
        // The notification's first action is Play now.
        assertEquals("Play now", reminder.actions[0].title.toString());

        RemindersActivity screen = Robolectric.buildActivity(RemindersActivity.class).setup().get();
        // Lets the list adapter fill before its rows are counted.
        idleMainLooper();
        ListView list = screen.findViewById(R.id.reminders_list);
        assertEquals(1, list.getChildCount());
        assertEquals("Breakfast Show", ((TextView) list.getChildAt(0).findViewById(R.id.example_row_tv_title)).getText().toString());
    }

    @Test
    public void reminderWhoseImageFailsToLoadStillAlertsWithSound() {
        // The image URL points at a local port expected to serve nothing, so the image load fails.
        new RemindersManager(Host.app()).setReminder("Late Show", "Jazz till two", "http://127.0.0.1:9/late-show.png",
                System.currentTimeMillis() + 3600000);
        Host.fireNextAlarm();
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The supplier re-reads the posted notifications on each call, so runUntil can poll until
        // the reminder appears.
        Supplier<Notification> reminder = () -> shadowOf(notifications).getAllNotifications().stream()
                .filter(n -> "Late Show".equals(n.extras.getString(Notification.EXTRA_TITLE))).findFirst().orElse(null);
        assertTrue(Host.runUntil(() -> reminder.get() != null, 10000));
        // A channel of default importance or higher makes sound, so the reminder still alerts
        // without its image.
        assertTrue(notifications.getNotificationChannel(reminder.get().getChannelId()).getImportance() >= NotificationManager.IMPORTANCE_DEFAULT);
    }

    @Test
    public void unschedulingAReminderCancelsOnlyItsOwnAlarm() {
        RemindersManager reminders = new RemindersManager(Host.app());
        long now = System.currentTimeMillis();
        // Peat Fire starts two hours out and Dale Days one hour out, so the two alarms have
        // different trigger times.
        Reminder peatFire = reminders.setReminder("Peat Fire", "Folk at four", "", now + 7200000);
        reminders.setReminder("Dale Days", "Morning walk", "", now + 3600000);
        AlarmManager alarms = (AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE);
        assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());

        reminders.unscheduleReminder(peatFire.getId());
        // An id that matches neither reminder must change nothing.
        reminders.unscheduleReminder(424242);
        assertEquals(1, Reminder.listAll(Reminder.class).size());
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
        // The one alarm left fires at Dale Days' time, which shows Peat Fire's own alarm was the
        // one cancelled.
        assertEquals(now + 3600000, shadowOf(alarms).peekNextScheduledAlarm().triggerAtTime);
    }
}
