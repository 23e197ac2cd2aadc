/*
 * Drives the alarm screens and alarm scheduling under Robolectric, checking stored alarms with
 * Alarm.listAll and queued ones with the shadow AlarmManager. The main test takes one alarm
 * through its whole life. It is added in AlarmManagerActivity, listed as a card in
 * AlarmsListActivity, reopened by a tap, fired into AlarmActivity and then swiped away. Other
 * tests cover the set-alarm broadcast, the next-time rule of AlarmsManager, a page time read under
 * any locale, and the station's alarm notification. Every test starts with the station colours
 * saved by the before method, except the one that clears them.
 */
package com.ixtatia.mobile.app;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.provider.AlarmClock;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.app.player.PlayerFragment;
import com.ixtatia.mobile.entity.Station;
import com.ixtatia.mobile.entity.Alarm;
import com.ixtatia.mobile.service.Streamer;
import com.ixtatia.mobile.util.AlarmsManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import host.Host;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {
    /**
     * Index of the current day with Monday as 0, the order the repetition array uses here.
     * Calendar counts Sunday as 1 up to Saturday as 7, so Monday gives (2 + 5) % 7 = 0 and Sunday
     * gives (1 + 5) % 7 = 6.
     */
    private final int today = (Calendar.getInstance().get(Calendar.DAY_OF_WEEK) + 5) % 7; // Monday first

    /**
     * Runs before each test so the alarm screens find both colour keys in stationSettings. commit
     * writes them synchronously, before any activity is built.
     */
    @Before
    public void stationColours() {
        Host.app().getSharedPreferences("stationSettings", Context.MODE_PRIVATE).edit()
                .putString("radiocolour", "#203040").putString("secondary-colour", "#C0D0E0").commit();
    }

    /**
     * The shadow lets a test read the alarms handed to AlarmManager, with their trigger time and
     * repeat interval, without anything firing.
     */
    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Builds the editor from the intent the list screen started, so it opens in add or edit mode
     * as that intent says. It then types the label before any button is pressed.
     */
    private static AlarmManagerActivity editor(Intent intent, String label) {
        AlarmManagerActivity editor = Robolectric.buildActivity(AlarmManagerActivity.class, intent).setup().get();
        ((EditText) editor.findViewById(R.id.alarm_label_input)).setText(label);
        return editor;
    }

    /**
     * Flattens a card to the texts of its TextViews, in child order, each followed by a bar;
     * buttons count because they are TextViews. Views that are neither TextView nor ViewGroup add
     * nothing, and a TextView's own children are never visited.
     */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "|";
        StringBuilder all = new StringBuilder();
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            all.append(texts(((ViewGroup) view).getChildAt(i)));
        }
        return all.toString();
    }

    /**
     * Sends a five-event gesture across the list at height y, ten milliseconds apart: DOWN at step
     * 0, three MOVEs, then UP at step 4. x moves in quarters, so from 20 to 980 the steps are 20,
     * 260, 500, 740 and 980. Equal start and end x make a tap; a wide range makes a swipe.
     */
    private static void touch(View list, float fromX, float toX, float y) {
        for (int step = 0; step <= 4; step++) {
            int action = step == 0 ? MotionEvent.ACTION_DOWN : step == 4 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            list.dispatchTouchEvent(MotionEvent.obtain(0, step * 10, action, fromX + (toX - fromX) * step / 4, y, 0));
        }
        // One second of looper time lets the list handle the gesture and anything it posts before
        // the test checks the result.
        idleMainLooper(1, SECONDS);
    }

    @Test
    public void addEditFireDismissAndSwipeAwayAnAlarm() {
        // Keeps the controller rather than just the activity, because the list later receives the
        // editor's results and is swiped.
        ActivityController<AlarmsListActivity> list = Robolectric.buildActivity(AlarmsListActivity.class).setup();
        shadowOf(list.get()).clickMenuItem(R.id.menu_alarm_add);
        Intent add = shadowOf(list.get()).getNextStartedActivity();
        AlarmManagerActivity editor = editor(add, "Wake");
        editor.findViewById(R.id.alarmTime).performClick();
        TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
        // Sets 7:05 and confirms it, which the card later shows as 7:05AM.
        time.updateTime(7, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.findViewById(R.id.alarm_repetitionRow).performClick();
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        // Ticks only today's entry, so the card names this day and the alarm is flagged for today
        // in its repetition array.
        shadowOf(days.getListView()).performItemClick(today);
        days.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        editor.findViewById(R.id.alarmEnableButton).performClick();
        // Pressing the enable button saves and schedules the alarm, then finishes the editor.
        assertTrue(editor.isFinishing());

        Alarm alarm = Alarm.listAll(Alarm.class).get(0);
        assertEquals("Wake", alarm.getLabel());
        assertTrue(alarm.getRepetition()[today]);
        ShadowAlarmManager.ScheduledAlarm scheduled = alarms().peekNextScheduledAlarm();
        assertEquals(alarm.getTime(), scheduled.triggerAtTime);
        // A repeating alarm is queued once with a daily interval, so the day check must happen
        // when it fires (see the test at 203).
        assertEquals(AlarmManager.INTERVAL_DAY, scheduled.interval);

        // Hands the list the result it waits for after an add, which makes it reload its cards.
        shadowOf(list.get()).receiveResult(add, 1, null);
        idleMainLooper();
        View cards = list.get().findViewById(R.id.alarms_list);
        View card = ((ViewGroup) cards).getChildAt(0);
        // The English name of today, which matches the index ticked above since both come from the
        // current date.
        String day = new SimpleDateFormat("EEEE", Locale.ENGLISH).format(new Date());
        assertEquals("Wake - 7:05AM|Repeats: " + day + "|", texts(card));

        // Middle of the first card, used for both the tap and the later swipe.
        float y = card.getY() + card.getHeight() / 2f;
        touch(cards, 100, 100, y);
        Intent edit = shadowOf(list.get()).getNextStartedActivity();
        editor = editor(edit, "Work");
        // In edit mode the button and the action bar title change. Saving updates the same row
        // rather than adding one, and leaves a single scheduled alarm.
        assertEquals("Update alarm", ((Button) editor.findViewById(R.id.alarmEnableButton)).getText().toString());
        assertEquals("Edit alarm", editor.getSupportActionBar().getTitle());
        editor.findViewById(R.id.alarmEnableButton).performClick();
        assertEquals(1, Alarm.listAll(Alarm.class).size());
        assertEquals("Work", Alarm.listAll(Alarm.class).get(0).getLabel());
        assertEquals(1, alarms().getScheduledAlarms().size());

        Host.fireNextAlarm();
        // The ringing screen is expected to be started from the application context, so the intent
        // is read from the application shadow.
        Intent ringing = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(AlarmActivity.class.getName(), ringing.getComponent().getClassName());
        // Makes Streamer bindable before the ringing screen is built, so that screen can connect
        // to it and play the tone.
        Host.bindable(Streamer.class);
        AlarmActivity alarmScreen = Robolectric.buildActivity(AlarmActivity.class, ringing).setup().get();
        assertEquals("Work", ((TextView) alarmScreen.findViewById(R.id.alarmLabel)).getText().toString());
        Streamer streamer = Host.service(Streamer.class);
        assertFalse(streamer.isPlaying());
        // The tone does not start at once. Eight seconds of looper time plus a final idle run the
        // delayed start before the check.
        idleMainLooper(8, SECONDS);
        idleMainLooper();
        assertTrue(streamer.isPlaying()); // the alarm tone
        alarmScreen.findViewById(R.id.stopAlarmButton).performClick();
        assertFalse(streamer.isPlaying());
        assertTrue(alarmScreen.isFinishing());
        // Stopping only silences this ring; the daily alarm stays scheduled, so firing again opens
        // the same ringing screen.
        Host.fireNextAlarm(); // the next day
        assertEquals(ringing.getComponent(), shadowOf(Host.app()).getNextStartedActivity().getComponent());

        shadowOf(list.get()).receiveResult(edit, 1, null);
        idleMainLooper();
        // A swipe from 20 px to 20 px short of the right edge deletes the card's alarm from
        // storage and cancels its scheduled intent.
        touch(cards, 20, cards.getWidth() - 20, y);
        assertEquals(0, Alarm.listAll(Alarm.class).size());
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void screensOpenBeforeTheStationColoursAreSaved() {
        // With no colours saved, each screen that reads them must still open and not finish during
        // setup.
        Host.app().getSharedPreferences("stationSettings", Context.MODE_PRIVATE).edit().clear().commit();
        assertFalse(Robolectric.buildActivity(AlarmsListActivity.class).setup().get().isFinishing());
        assertFalse(Robolectric.buildActivity(AlarmManagerActivity.class).setup().get().isFinishing());
        assertFalse(Robolectric.buildActivity(RemindersActivity.class).setup().get().isFinishing());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void pageAlarmTimeIsReadInEnglishOnAnyLocale() throws Exception {
        // With no active network the main screen does not load the station, so setAlarmWake can be
        // called on it directly.
        shadowOf((ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        // The page time is an English date string. Under a French locale it must still parse,
        // giving the UTC instant checked next.
        Host.launch().get().setAlarmWake("Wed, 16 Dec 2026 07:30:00 +0000");
        assertEquals(Instant.parse("2026-12-16T07:30:00Z").toEpochMilli(), alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void setAlarmBroadcastBecomesAOneOffAlarmTheEditorDeletes() {
        Host.service(Streamer.class);
        // Two set-alarm broadcasts, as another app would send them. Each is stored as its own
        // one-off alarm with its hour, minutes and message.
        Host.app().sendBroadcast(new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, 6)
                .putExtra(AlarmClock.EXTRA_MINUTES, 45).putExtra(AlarmClock.EXTRA_MESSAGE, "Gym"));
        Host.app().sendBroadcast(new Intent(AlarmClock.ACTION_SET_ALARM).putExtra(AlarmClock.EXTRA_HOUR, 22)
                .putExtra(AlarmClock.EXTRA_MINUTES, 15).putExtra(AlarmClock.EXTRA_MESSAGE, "Night"));
        idleMainLooper();
        assertEquals(2, alarms().getScheduledAlarms().size()); // each alarm its own PendingIntent
        Alarm alarm = Alarm.listAll(Alarm.class).get(0);
        assertEquals("Gym", alarm.getLabel());
        Calendar at = Calendar.getInstance();
        at.setTimeInMillis(alarm.getTime());
        assertEquals(6, at.get(Calendar.HOUR_OF_DAY));
        assertEquals(45, at.get(Calendar.MINUTE));
        // Interval 0 means the queued alarm does not repeat.
        assertEquals(0, alarms().getScheduledAlarms().get(0).interval);

        // Opening the editor with the stored id loads that alarm. Its delete item removes the row
        // and only that alarm's scheduled intent, leaving Night's.
        AlarmManagerActivity editor = Robolectric.buildActivity(AlarmManagerActivity.class,
                new Intent().putExtra("alarm_id", alarm.getId())).setup().get();
        shadowOf(editor).clickMenuItem(R.id.menu_alarm_delete);
        assertEquals("Night", Alarm.listAll(Alarm.class).get(0).getLabel());
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertEquals(Alarm.listAll(Alarm.class).get(0).getTime(), alarms().peekNextScheduledAlarm().triggerAtTime);
    }

    @Test
    public void nextTimeIsTodayOrTomorrowAndStreamerRingsOnlyOnCheckedDaysOrOneOffs() {
        AlarmsManager manager = new AlarmsManager(Host.app());
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.MINUTE, 2);
        Calendar past = Calendar.getInstance();
        past.add(Calendar.MINUTE, -2);
        boolean[] otherDay = new boolean[7];
        otherDay[(today + 1) % 7] = true;
        // later is two minutes ahead and repeats only on tomorrow; earlier was two minutes ago and
        // has no day ticked, so it is a one-off.
        Alarm later = manager.createAlarm(soon.getTimeInMillis(), otherDay, "");
        Alarm earlier = manager.createAlarm(past.getTimeInMillis(), new boolean[7], "");
        // A time still ahead today is kept, within a minute, as the stored time.
        assertTrue(later.getTime() - soon.getTimeInMillis() < 60000);
        // A time already past today moves to tomorrow: the stored time is about INTERVAL_DAY after
        // the given one, within a minute.
        assertTrue(Math.abs(earlier.getTime() - past.getTimeInMillis() - AlarmManager.INTERVAL_DAY) < 60000);

        Host.service(Streamer.class);
        // Triggering a repeating alarm on a day that is not ticked starts nothing.
        manager.triggerAlarm(later);
        Host.pump();
        assertNull(shadowOf(Host.app()).getNextStartedActivity());
        // A one-off alarm rings whenever it is triggered, so the ringing screen starts.
        manager.triggerAlarm(earlier);
        Host.pump();
        assertEquals(AlarmActivity.class.getName(), shadowOf(Host.app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void alarmBroadcastShowsTheStationsAlarmNotification() throws Exception {
        String closed;
        try (ServerSocket socket = new ServerSocket(0)) {
            closed = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        Host.pointAt(closed + "station.json", closed, "");
        MainActivity main = Host.launch().get();
        // The error toast shows the load has failed. Only then is the station set by hand below.
        assertTrue(Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 15000));
        Station station = new Station(); // what the station config gives
        station.setName("Radio Ixtatia");
        station.setRadioAccentColour("#AA3300");
        ((PlayerFragment) main.getSupportFragmentManager().findFragmentByTag(PlayerFragment.Companion.getTag())).setCurrentStation(station);
        // The "alarm" broadcast carries reminder extras. As the asserts show, the notification
        // takes its title from the current station's name and its text from reminderTitle.
        Host.app().sendBroadcast(new Intent("alarm").putExtra("reminderTitle", "Wake up").putExtra("reminderText", "7:00"));
        idleMainLooper();
        NotificationManager notifications = (NotificationManager) Host.app().getSystemService(Context.NOTIFICATION_SERVICE);
        // The last posted notification is the one this broadcast produced.
        Notification alarm = shadowOf(notifications).getAllNotifications().get(shadowOf(notifications).size() - 1);
        assertEquals("Radio Ixtatia", alarm.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Wake up", alarm.extras.getString(Notification.EXTRA_TEXT));
    }
}
