/*
 * Checks push notifications by delivering the Firebase messaging and instance-id service intents
 * by hand instead of through Firebase. The first test accepts the notifications prompt and expects
 * the token to reach the station server; a refresh must send a new token, and a message must then
 * post a notification. The second test marks the token registered but never turns notifications
 * on, and expects neither a notification nor a registration. Each test starts its own server, and
 * stopServer ends the device state before stopping it.
 */
package com.ixtatia.mobile.notification;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.iid.FirebaseInstanceId;
import com.ixtatia.mobile.util.NotificationsPreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Map;

import host.Host;
import stationserver.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private StationServer server;

    @After
    public void stopServer() {
        Host.endDevice();
        if (server != null) server.stop();
    }

    /**
     * Starts the messaging service with the action Firebase uses; the text travels in the
     * "default" extra. The same number passed as ttl is later used as the notification id the test
     * reads.
     */
    private void message(int ttl, String text) {
        Host.app().startService(new Intent("com.google.firebase.MESSAGING_EVENT")
                .setClass(Host.app(), AiirFirebaseMessagingService.class).putExtra("default", text).putExtra("google.ttl", ttl));
        Host.pump();
    }

    /**
     * Starts the instance-id service as a token refresh would; what it sends depends on whether
     * notifications are enabled.
     */
    private void refreshToken() {
        Host.app().startService(new Intent("com.google.firebase.INSTANCE_ID_EVENT")
                .setClass(Host.app(), AiirFirebaseInstanceIdService.class));
        Host.pump();
    }

    @Test
    public void acceptingThePromptRegistersTheTokenAndRefreshReRegisters() throws Exception {
        server = StationServer.start(0);
        Host.pointAt(server.stationUrl(), server.apiUrl(), server.guid());
        Host.wifi();
        Host.launch();
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 15000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        // The registered flag turns true only after the server call, so the token list can then be
        // read without waiting.
        assertTrue(Host.runUntil(() -> NotificationsPreferenceManager.getNotificationTokenRegistered(Host.app()), 15000));
        Map<String, String> registered = server.tokens().get(0);
        assertEquals(FirebaseInstanceId.getInstance().getToken(), registered.get("token"));
        assertEquals(server.guid(), registered.get("station_guid"));
        assertEquals("android", registered.get("platform"));

        refreshToken();
        assertTrue(Host.runUntil(() -> server.tokens().size() == 2, 15000));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), server.tokens().get(1).get("token"));
        // The refresh must register a token different from the first one.
        assertFalse(registered.get("token").equals(server.tokens().get(1).get("token")));
        assertTrue(Host.runUntil(() -> NotificationsPreferenceManager.getNotificationTokenRegistered(Host.app()), 15000));

        message(7, "Competition at six");
        Notification shown = shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(7);
        assertEquals("Competition at six", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    @Test
    public void whileDisabledNoNotificationAndARefreshIsNotSent() throws Exception {
        server = StationServer.start(0);
        Host.pointAt(server.stationUrl(), server.apiUrl(), server.guid());
        // Marks the token registered without the prompt ever being accepted; the refresh below is
        // expected to clear this flag.
        NotificationsPreferenceManager.setNotificationTokenRegistered(Host.app(), true);

        message(7, "Competition at six");
        assertNull(shadowOf(Host.app().getSystemService(NotificationManager.class)).getNotification(7));

        refreshToken();
        // Waits up to the limit so that a late registration would still show; the result is
        // ignored and the empty list is asserted instead.
        Host.runUntil(() -> !server.tokens().isEmpty(), 1500);
        assertTrue(server.tokens().isEmpty());
        assertFalse(NotificationsPreferenceManager.getNotificationTokenRegistered(Host.app()));
    }
}
