/*
 * Checks that the dream service shows the page the main app saved. A local station server is
 * started, the host is pointed at it on wifi with the notifications prompt already answered, and
 * the app is launched until it writes "daydream-url" into the "stationSettings" preferences. The
 * dream is then built as a service, given a window by hand and attached. Its web view must have
 * loaded that saved page with a daydream=1 query flag added.
 */
package com.ixtatia.mobile.service;

import android.content.Context;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.util.NotificationsPreferenceManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import host.Host;
import stationserver.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DaydreamTest {
    private StationServer server;

    /**
     * Runs after every test, even a failed one; server stays null if StationServer.start threw, so
     * it is only stopped when it was assigned.
     */
    @After
    public void stopServer() {
        Host.endDevice();
        if (server != null) server.stop();
    }

    @Test
    public void daydreamShowsTheSavedPageMarked() throws Exception {
        server = StationServer.start(0);
        Host.pointAt(server.stationUrl(), server.apiUrl(), server.guid());
        Host.wifi();
        NotificationsPreferenceManager.setNotificationsRequested(Host.app(), true);
        Host.launch();
        // Waits up to 15000 ms for the launched app to save the page; without this wait the read
        // below gets null and page.contains throws.
        assertTrue(Host.runUntil(() -> Host.app().getSharedPreferences("stationSettings", 0).contains("daydream-url"), 15000));
        String page = Host.app().getSharedPreferences("stationSettings", 0).getString("daydream-url", null);

        RadioFeedDaydream dream = Robolectric.buildService(RadioFeedDaydream.class).create().get();
        // the system gives a dream its window before attaching it
        Window window = ReflectionHelpers.callConstructor(Class.forName("com.android.internal.policy.PhoneWindow").asSubclass(Window.class),
                ReflectionHelpers.ClassParameter.from(Context.class, dream));
        // The decor view is added to the window manager and the window is stored in the dream's
        // mWindow field, so that onAttachedToWindow and findViewById work on it.
        WindowManager windows = (WindowManager) dream.getSystemService(Context.WINDOW_SERVICE);
        window.setWindowManager(windows, null, "dream");
        windows.addView(window.getDecorView(), window.getAttributes());
        ReflectionHelpers.setField(dream, "mWindow", window);
        dream.onAttachedToWindow();
        WebView web = dream.findViewById(R.id.dream_web);
        // A saved "…/home.html" must load "…/home.html?daydream=1", while "…/home.html?x=1" must
        // load "…/home.html?x=1&daydream=1".
        assertEquals(page + (page.contains("?") ? "&" : "?") + "daydream=1", shadowOf(web).getLastLoadedUrl());
    }
}
