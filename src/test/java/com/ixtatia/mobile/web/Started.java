/*
 * Builds the launched-app fixture shared by the web tests. It starts a local station server,
 * points the host at it, marks the notifications prompt answered, turns on wifi, declares the
 * telephony feature and then launches MainActivity. The constructor returns only once the web view
 * has loaded a page and the drawer has an adapter, so tests can tap and read them at once; callers
 * must stop the server.
 */
package com.ixtatia.mobile.web;

import android.content.pm.PackageManager;
import android.webkit.WebView;
import android.widget.ListView;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.app.MainActivity;
import com.ixtatia.mobile.util.NotificationsPreferenceManager;

import java.io.IOException;

import host.Host;
import stationserver.StationServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The app started against a fresh station server, the notifications prompt already answered, the station loaded. */
final class Started {
    final StationServer server;
    final MainActivity activity;
    final WebView webView;
    final ListView drawer;

    Started() throws IOException {
        server = StationServer.start(0);
        Host.pointAt(server.stationUrl(), server.apiUrl(), server.guid());
        NotificationsPreferenceManager.setNotificationsRequested(Host.app(), true);
        Host.wifi();
        // Declared before launch, since the activity is created by the launch call below.
        shadowOf(Host.app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        activity = Host.launch().get();
        webView = activity.findViewById(R.id.webView);
        drawer = activity.findViewById(R.id.left_drawer);
        // Fails with AssertionError if after 15000 ms no page has loaded or the drawer still has
        // no adapter.
        assertTrue(Host.runUntil(() -> shadowOf(webView).getLastLoadedUrl() != null && drawer.getAdapter() != null, 15000));
    }
}
