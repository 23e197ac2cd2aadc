/*
 * Drives the streaming service from outside and checks after each step whether Streamer plays. The
 * inputs are a notification action, media-button broadcasts to RemoteReceiver, a headset unplug,
 * connectivity changes, call state and audio focus. Every test first calls startPlaying, which
 * starts a local station server, launches the app on wifi and waits for the stream. The helpers
 * send a broadcast and then pump the main looper, so receivers have run before the assertions. The
 * @After method ends the device and stops the server.
 */
package com.ixtatia.mobile.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.webkit.WebView;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.app.MainActivity;
import com.ixtatia.mobile.receiver.RemoteReceiver;
import com.ixtatia.mobile.util.NotificationsPreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import host.Host;
import stationserver.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ServiceControlsTest {
    private StationServer server;
    private Streamer streamer;
    private MainActivity activity;

    @After
    public void stopServer() {
        Host.endDevice();
        if (server != null) server.stop();
    }

    /**
     * Sets the fields the tests share and allows up to 20000 ms, because the first stream has to
     * connect to the local server before anything can be paused.
     */
    private void startPlaying() throws Exception {
        server = StationServer.start(0);
        Host.pointAt(server.stationUrl(), server.apiUrl(), server.guid());
        Host.wifi();
        NotificationsPreferenceManager.setNotificationsRequested(Host.app(), true);
        activity = Host.launch().get();
        streamer = Host.service(Streamer.class);
        assertTrue(Host.runUntil(() -> streamer.isPlaying(), 20000));
    }

    /**
     * The broadcast is explicit to RemoteReceiver and carries only an ACTION_DOWN event; pumping
     * afterwards lets the receiver act before the caller asserts.
     */
    private void mediaKey(int keyCode) {
        Host.app().sendBroadcast(new Intent(Intent.ACTION_MEDIA_BUTTON).setComponent(new ComponentName(Host.app(), RemoteReceiver.class))
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        Host.pump();
    }

    /**
     * The broadcast carries no network details, so tests change the active network on the
     * ConnectivityManager shadow before calling this.
     */
    private void networkChanged() {
        Host.app().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Host.pump();
    }

    @Test
    public void notificationAndMediaButtonsHeadsetAndNetworkDriveTheStream() throws Exception {
        startPlaying();
        NotificationManager notifications = Host.app().getSystemService(NotificationManager.class);
        // Takes the first active notification; its first action pauses the live stream.
        Notification playing = notifications.getActiveNotifications()[0].getNotification();
        playing.actions[0].actionIntent.send();
        Host.pump();
        assertFalse(streamer.isPlaying());

        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(Host.runUntil(() -> streamer.isPlaying(), 15000));
        // Headset hook and play/pause both toggle: the first pauses the playing stream and the
        // second starts it again.
        mediaKey(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(streamer.isPlaying());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(Host.runUntil(() -> streamer.isPlaying(), 15000));

        // Plugging in and then unplugging must halt the stream; only the unplug after the plug is
        // expected to stop it.
        Host.app().sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 1));
        Host.app().sendBroadcast(new Intent(AudioManager.ACTION_HEADSET_PLUG).putExtra("state", 0));
        Host.pump();
        assertFalse(streamer.isPlaying());

        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY);
        assertTrue(Host.runUntil(() -> streamer.isPlaying(), 15000));
        ConnectivityManager cm = (ConnectivityManager) Host.app().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands for no connection; Host.wifi below restores one and the
        // stream must come back.
        shadowOf(cm).setActiveNetworkInfo(null);
        networkChanged();
        assertFalse(streamer.isPlaying());
        Host.wifi();
        networkChanged();
        assertTrue(Host.runUntil(() -> streamer.isPlaying(), 15000));
    }

    @Test
    public void onDemandPausedStaysPausedResumesWhereItWasAndGoesBackToLive() throws Exception {
        startPlaying();
        WebView web = activity.findViewById(R.id.webView);
        ((MainActivity.AiirJavascript) shadowOf(web).getJavascriptInterface("Aiir")).playOnDemand("od-1");
        assertTrue(Host.runUntil(() -> streamer.isPlaying() && streamer.getDuration() == 180000 && streamer.getPosition() > 2000, 15000));
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertFalse(streamer.isPlaying());
        long paused = streamer.getPosition();
        // A network change while paused on demand must not restart playback; the 1000 ms wait
        // gives a wrong restart time to show up.
        networkChanged();
        Host.runUntil(() -> streamer.isPlaying(), 1000);
        assertFalse(streamer.isPlaying());
        mediaKey(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE);
        assertTrue(Host.runUntil(() -> streamer.isPlaying(), 15000));
        // Resuming continues from the paused position or later, not from the start.
        assertTrue(streamer.getPosition() >= paused);
        NotificationManager notifications = Host.app().getSystemService(NotificationManager.class);
        Notification onDemand = notifications.getActiveNotifications()[0].getNotification();
        // While on demand, the notification's first action is "Back to live"; a duration other
        // than 180000 shows the live stream has replaced the item.
        assertEquals("Back to live", onDemand.actions[0].title.toString());
        onDemand.actions[0].actionIntent.send();
        assertTrue(Host.runUntil(() -> streamer.isPlaying() && streamer.getDuration() != 180000, 15000));
    }

    @Test
    public void aCallOrBriefFocusLossHaltsTheStreamUntilItEndsAndFocusLossStopsIt() throws Exception {
        startPlaying();
        TelephonyManager telephony = (TelephonyManager) Host.app().getSystemService(Context.TELEPHONY_SERVICE);
        // Ringing halts the stream, the 1000 ms wait proves it stays halted, and returning to idle
        // must restart it.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        Host.pump();
        assertFalse(streamer.isPlaying());
        Host.runUntil(() -> streamer.isPlaying(), 1000);
        assertFalse(streamer.isPlaying());
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertTrue(Host.runUntil(() -> streamer.isPlaying(), 15000));

        AudioManager audio = (AudioManager) Host.app().getSystemService(Context.AUDIO_SERVICE);
        // The focus listener is the one from the last request: a transient loss pauses, gain
        // resumes, and a plain loss stops playback with no gain following.
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        Host.pump();
        assertFalse(streamer.isPlaying());
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_GAIN);
        assertTrue(Host.runUntil(() -> streamer.isPlaying(), 15000));
        shadowOf(audio).getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        Host.pump();
        assertFalse(streamer.isPlaying());
    }
}
