/*
 * Drives SleepTimerOptions and SleepTimerManager. Picking a list entry sets a sleep timer, which
 * queues one AlarmManager alarm and counts down on screen. A reopened screen restores the
 * countdown, the stop button clears it, and firing the alarm stops a playing Streamer. List
 * positions map to other durations on large screens, and a recreated screen must not leave its
 * earlier countdown running.
 */
package com.ixtatia.mobile.app;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.service.Streamer;
import com.ixtatia.mobile.util.SleepTimerManager;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import host.Host;

import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.shadows.ShadowLooper.idleMainLooper;

@RunWith(RobolectricTestRunner.class)
public class SleepTimerTest {

    private static ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) Host.app().getSystemService(Context.ALARM_SERVICE));
    }

    /**
     * Each call builds a fresh screen and clicks the entry at position, which starts a timer of
     * that entry's duration.
     */
    private static SleepTimerOptions pick(int position) {
        SleepTimerOptions screen = Robolectric.buildActivity(SleepTimerOptions.class).setup().get();
        shadowOf((ListView) screen.findViewById(R.id.timers_list)).performItemClick(position);
        return screen;
    }

    private static String remaining(SleepTimerOptions screen) {
        return ((TextView) screen.findViewById(R.id.sleep_time_remaining)).getText().toString();
    }

    /** A local live stream: an endless 8 kHz 8-bit mono WAV. */
    private static String stream() throws Exception {
        // Port 0 lets the system pick a free port. The handler answers every path with the same
        // WAV.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // The body is a 44-byte header plus 8000 × 120 = 960000 sample bytes, which is 120
            // seconds at one byte per sample and 8000 samples a second.
            ByteBuffer wav = ByteBuffer.allocate(44 + 8000 * 120).order(ByteOrder.LITTLE_ENDIAN);
            // The RIFF size is the total length less the 8 bytes of "RIFF" and the size field.
            // Then come a 16-byte fmt chunk (format 1, one channel, 8000 Hz, byte rate 8000, block
            // align 1, 8 bits) and the data chunk with its length.
            wav.put("RIFF".getBytes()).putInt(wav.capacity() - 8).put("WAVEfmt ".getBytes()).putInt(16)
                    .putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1)
                    .putShort((short) 8).put("data".getBytes()).putInt(8000 * 120);
            // Sending the exact length lets the player read the whole body.
            exchange.sendResponseHeaders(200, wav.capacity());
            exchange.getResponseBody().write(wav.array());
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/live.wav";
    }

    @Test
    public void pickedDurationCountsDownIsRestoredStoppedAndStopsTheStream() throws Exception {
        SleepTimerOptions screen = pick(2); // 30 minutes
        // The alarm should trigger 30 minutes from now; five seconds of slack covers the time
        // setup takes.
        long end = System.currentTimeMillis() + 30 * 60000;
        assertTrue(Math.abs(alarms().peekNextScheduledAlarm().triggerAtTime - end) < 5000);
        // After 90 seconds of looper time the first screen's countdown shows 28 minutes and some
        // seconds (30:00 − 1:30 = 28:30).
        idleMainLooper(90, SECONDS);
        assertTrue(remaining(screen).startsWith("00:28:"));

        SleepTimerOptions reopened = Robolectric.buildActivity(SleepTimerOptions.class).setup().get();
        // A new screen restores the running timer rather than reading zero. It shows 29 minutes
        // and fifty-odd seconds, not the 28 minutes the first screen counted in looper time.
        assertTrue(remaining(reopened).startsWith("00:29:5"));
        Button stop = reopened.findViewById(R.id.stop_timer_button);
        assertTrue(stop.isEnabled());
        // Stopping resets the display, disables the button and cancels the queued alarm.
        stop.performClick();
        assertEquals("00:00:00", remaining(reopened));
        assertFalse(stop.isEnabled());
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        Host.app().getSharedPreferences("stationSettings", Context.MODE_PRIVATE).edit()
                .putString("current-stream", stream()).commit();
        Streamer streamer = Host.service(Streamer.class);
        Host.app().startService(new Intent(Host.app(), Streamer.class).putExtra("action", Streamer.Actions.PLAY));
        // Playback starts asynchronously, so the test polls for up to ten seconds.
        assertTrue(Host.runUntil(streamer::isPlaying, 10000));
        shadowOf((ListView) reopened.findViewById(R.id.timers_list)).performItemClick(0); // 5 minutes
        // Firing the sleep timer's alarm must stop the stream.
        Host.fireNextAlarm();
        assertFalse(streamer.isPlaying());
    }

    @Test
    public void aRecreatedScreenLeavesNoEarlierCountdownRunning() {
        ActivityController<SleepTimerOptions> screen = Robolectric.buildActivity(SleepTimerOptions.class).setup();
        shadowOf((ListView) screen.get().findViewById(R.id.timers_list)).performItemClick(0); // 5 minutes
        // recreate destroys the screen that started the 5-minute countdown and builds a new one.
        screen.recreate();
        shadowOf((ListView) screen.get().findViewById(R.id.timers_list)).performItemClick(3); // 1 hour
        // Six minutes pass, longer than the first timer. The button staying enabled shows that no
        // countdown from the destroyed screen ended the one-hour timer.
        idleMainLooper(6 * 60, SECONDS);
        assertTrue(screen.get().findViewById(R.id.stop_timer_button).isEnabled());
    }

    @Test
    @Config(qualifiers = "sw600dp")
    public void largeLayoutHasNoFiveMinutesSoPositionsShift() {
        // On sw600dp the first entry is 15 minutes, not 5, so position 0 queues an alarm a quarter
        // of an hour out.
        pick(0);
        long end = System.currentTimeMillis() + 15 * 60000;
        assertTrue(Math.abs(alarms().peekNextScheduledAlarm().triggerAtTime - end) < 5000);
    }

    @Test
    public void sleepTimerManagerKeepsOneStopAndReadsInactiveOnceItEnds() {
        SleepTimerManager manager = new SleepTimerManager(Host.app());
        // The second call replaces the first timer, so only one stop alarm stays queued.
        manager.setSleepTimer(60000);
        manager.setSleepTimer(120000);
        assertEquals(1, alarms().getScheduledAlarms().size());
        assertTrue(manager.isTimerActive());
        // A negative duration cancels the timer; afterwards it reads inactive, with time 0.
        manager.setSleepTimer(-1);
        assertFalse(manager.isTimerActive());
        assertEquals(0, manager.getTimerTime());
    }
}
