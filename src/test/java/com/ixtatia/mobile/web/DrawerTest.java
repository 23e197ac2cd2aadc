/*
 * Exercises the navigation drawer of the started app and the settings screen it opens. tap finds a
 * drawer item by its URL, clicks it, pumps, and returns the next started activity, or null when
 * the item acts inside the web view instead. Each test gets a fresh Started fixture in @Before;
 * @After ends the device and stops its server.
 */
package com.ixtatia.mobile.web;

import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.SwitchCompat;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.app.AlarmsListActivity;
import com.ixtatia.mobile.app.RemindersActivity;
import com.ixtatia.mobile.app.SettingsActivity;
import com.ixtatia.mobile.app.SleepTimerOptions;
import com.ixtatia.mobile.entity.NavItem;
import com.ixtatia.mobile.util.NotificationsPreferenceManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import host.Host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DrawerTest {
    private Started app;

    @Before
    public void start() throws Exception {
        app = new Started();
    }

    @After
    public void stop() {
        Host.endDevice();
        app.server.stop();
    }

    /**
     * "{base}" is replaced with the server's base URL before matching, so items for station pages
     * can be named; an unknown URL fails with AssertionError. getNextStartedActivity takes the
     * intent off the queue, so each tap sees only its own.
     */
    private Intent tap(String url) {
        for (int i = 0; i < app.drawer.getAdapter().getCount(); i++) {
            if (((NavItem) app.drawer.getAdapter().getItem(i)).getItemUrl().equals(url.replace("{base}", app.server.baseUrl()))) {
                app.drawer.performItemClick(app.drawer.getAdapter().getView(i, null, app.drawer), i, i);
                Host.pump();
                return shadowOf(app.activity).getNextStartedActivity();
            }
        }
        throw new AssertionError("no drawer item " + url);
    }

    @Test
    public void eachItemDoesWhatItNames() {
        assertEquals(SettingsActivity.class.getName(), tap("settings").getComponent().getClassName());
        assertEquals(SleepTimerOptions.class.getName(), tap("sleep").getComponent().getClassName());
        assertEquals(AlarmsListActivity.class.getName(), tap("alarm").getComponent().getClassName());
        assertEquals(RemindersActivity.class.getName(), tap("reminders").getComponent().getClassName());
        // The share item opens a web intent whose text names the station.
        assertEquals(Uri.parse("https://twitter.com/intent/tweet?source=webclient&text=Listening+to+Harbour+Radio"), tap("tweet").getData());
        assertEquals(Uri.parse("tel:+441632960001"), tap("tel:+441632960001").getData());
        // The sms item opens ACTION_VIEW and passes its body in the "sms_body" extra.
        Intent sms = tap("sms:+441632960002");
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("HARBOUR", sms.getStringExtra("sms_body"));
        assertEquals(Uri.parse("mailto:studio@harbour.invalid"), tap("mailto:studio@harbour.invalid").getData());

        // Station pages load in the web view and start no activity; going home also clears the web
        // view's history.
        assertNull(tap("{base}about.html"));
        assertEquals(app.server.baseUrl() + "about.html", shadowOf(app.webView).getLastLoadedUrl());
        assertNull(tap("{base}home.html"));
        assertTrue(shadowOf(app.webView).wasClearHistoryCalled());

        // Clicking every separator must start nothing and must leave the web view on the home
        // page.
        for (int i = 0; i < app.drawer.getAdapter().getCount(); i++) {
            if (((NavItem) app.drawer.getAdapter().getItem(i)).getItemUrl().equals("separator")) {
                app.drawer.performItemClick(app.drawer.getAdapter().getView(i, null, app.drawer), i, i);
            }
        }
        Host.pump();
        assertNull(shadowOf(app.activity).getNextStartedActivity());
        assertEquals(app.server.baseUrl() + "home.html", shadowOf(app.webView).getLastLoadedUrl());
    }

    @Test
    public void settingsTurnNotificationsOnWithTheTokenAndOff() {
        // Builds the settings screen from the very intent the drawer item produced.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class, tap("settings")).setup().get();
        SwitchCompat notifications = settings.findViewById(R.id.notificationsSwitch);
        assertFalse(notifications.isChecked());
        notifications.performClick();
        assertTrue(NotificationsPreferenceManager.getNotificationsEnabled(settings));
        // Registering the token is asynchronous, so it waits up to 15000 ms; the server must then
        // hold exactly one token, carrying the station guid.
        assertTrue(Host.runUntil(() -> NotificationsPreferenceManager.getNotificationTokenRegistered(settings), 15000));
        assertEquals(1, app.server.tokens().size());
        assertEquals(app.server.guid(), app.server.tokens().get(0).get("station_guid"));

        notifications.performClick();
        assertFalse(NotificationsPreferenceManager.getNotificationsEnabled(settings));
        notifications.performClick();
        // The condition is always false, so this just runs the device for 500 ms; turning
        // notifications back on must not post a second token in that time.
        Host.runUntil(() -> false, 500);
        assertEquals(1, app.server.tokens().size());
    }
}
