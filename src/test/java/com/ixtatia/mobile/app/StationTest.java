/*
 * Runs the app against a local StationServer. Launch loads the station config, builds the drawer,
 * toolbar and home page, then picks a stream from the playlist by connection speed and plays it.
 * With a guid, the radio info prompt and the live song feed also appear. Smaller tests check the
 * connection-speed rules, that resolving an m3u playlist leaves its cache file closed, and that a
 * failed image download ends in an IOException. Each test gets a fresh server and a Wi-Fi
 * connection, and the device is ended before the server stops.
 */
package com.ixtatia.mobile.app;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.app.player.PlaybarAdapter;
import com.ixtatia.mobile.entity.NavItem;
import com.ixtatia.mobile.entity.StationRepository;
import com.ixtatia.mobile.service.Streamer;
import com.ixtatia.mobile.util.Connection;
import com.ixtatia.mobile.util.NotificationsPreferenceManager;
import com.ixtatia.mobile.util.StationHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

import host.Host;
import stationserver.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The station loads, the stream is chosen and plays, radio info and the live feed arrive. */
@RunWith(RobolectricTestRunner.class)
public class StationTest {
    /**
     * Started fresh for each test, so each test sees only its own requests.
     */
    private StationServer server;

    @Before
    public void startServer() throws Exception {
        // Port 0 takes any free port; every URL the tests use comes from the server, so no fixed
        // port is needed.
        server = StationServer.start(0);
        // Wi-Fi counts as a fast connection (see connectionSpeedRules), which decides which stream
        // is chosen.
        Host.wifi();
    }

    @After
    public void stopServer() {
        Host.endDevice();
        server.stop();
    }

    /**
     * Reads the bound Streamer on every call so runUntil can poll it.
     */
    private static boolean playing() {
        return Host.service(Streamer.class).isPlaying();
    }

    @Test
    public void launchBuildsTheStationAndPlaysIt() {
        Host.pointAt(server.stationUrl(), server.apiUrl(), "");
        MainActivity activity = Host.launch().get();
        // Loading and buffering take time, so the test polls for up to 20 seconds.
        assertTrue(Host.runUntil(StationTest::playing, 20000));

        ListView drawer = activity.findViewById(R.id.left_drawer);
        List<String> items = new ArrayList<>();
        // Collects the drawer item names so a failure message shows the whole list.
        for (int i = 0; i < drawer.getAdapter().getCount(); i++) items.add(((NavItem) drawer.getAdapter().getItem(i)).getName());
        assertTrue(items.toString(), items.contains("Home") && items.contains("Sleep timer") && items.contains("Settings"));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // The toolbar must take the colour given by the server's station config.
        assertEquals(Color.parseColor("#0B4F6C"), ((ColorDrawable) toolbar.getBackground()).getColor());
        assertEquals(server.baseUrl() + "home.html", shadowOf((WebView) activity.findViewById(R.id.webView)).getLastLoadedUrl());
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        // While playing, exactly one notification is active.
        assertEquals(1, notifications.getActiveNotifications().length);
    }

    @Test
    public void configThatIsNotJsonShowsItsError() {
        // The station URL points at an HTML page, so the config is not JSON. Loading must fail
        // with the same toast as an unreachable station, and nothing plays.
        Host.pointAt(server.baseUrl() + "home.html", server.apiUrl(), "");
        Host.launch();
        assertTrue(Host.runUntil(() -> ShadowToast.getTextOfLatestToast() != null, 15000));
        assertEquals("Could not load station info, check your connection and try again.", ShadowToast.getTextOfLatestToast());
        assertFalse(playing());
    }

    @Test
    public void fastConnectionPlaysTheBestStreamResolvedFromItsPlaylist() {
        Host.pointAt(server.stationUrl(), server.apiUrl(), "");
        MainActivity activity = Host.launch().get();
        assertTrue(Host.runUntil(StationTest::playing, 20000));
        // Once resolved, the chosen stream is saved under live-stream.
        String stream = activity.getSharedPreferences("stationSettings", Context.MODE_PRIVATE).getString("live-stream", null);
        assertEquals(server.baseUrl() + "stream/high.wav", stream);
        // The server must have received a request for that stream, so it was actually fetched and
        // not only chosen.
        assertTrue(server.requests().toString(), server.requests().contains("GET /stream/high.wav"));
    }

    @Test
    public void connectionSpeedRules() {
        // Wi-Fi is fast whatever its subtype. On mobile, LTE is fast and EDGE is not, and a null
        // network info reads as not connected.
        assertTrue(Connection.isConnectionFast(ConnectivityManager.TYPE_WIFI, 0));
        assertTrue(Connection.isConnectionFast(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE));
        assertFalse(Connection.isConnectionFast(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_EDGE));
        assertFalse(Connection.isNetworkConnected(null));
    }

    @Test
    public void m3uPlaylistResolvesToItsFirstEntry() throws Exception {
        // Downloads the playlist into the cache and returns its first entry.
        String first = StationRepository.downloadPlaylist(Host.app(), server.baseUrl() + "stream/live.m3u");
        assertEquals(server.baseUrl() + "stream/high.wav", first);
        // toRealPath resolves symlinks, so this path compares equal to what readSymbolicLink
        // returns for an open descriptor.
        Path playlist = new File(Host.app().getCacheDir(), "playlist_data").toPath().toRealPath();
        // On Linux each entry of /proc/self/fd is a link to a file this process holds open; none
        // may point to the playlist.
        try (DirectoryStream<Path> open = Files.newDirectoryStream(Paths.get("/proc/self/fd"))) {
            for (Path fd : open) {
                try {
                    assertFalse("the playlist file stays open", playlist.equals(Files.readSymbolicLink(fd)));
                } catch (IOException closedMeanwhile) {
                    // another thread's descriptor, gone since the listing
                }
            }
        }
    }

    @Test
    public void remoteImageThatCannotBeLoadedFailsWithAnIOException() throws Exception {
        // The download runs on its own thread; the future holds either its result or its
        // exception.
        Future<String> saved = Executors.newSingleThreadExecutor().submit(() ->
                StationHelper.downloadRemoteImage(Host.app(), server.baseUrl() + "img/missing.png", "missing.jpg"));
        // Polls until the task ends, for up to ten seconds.
        assertTrue(Host.runUntil(saved::isDone, 10000));
        try {
            saved.get();
            // Reaching this line means the download returned a value, which fails the test with
            // that value shown.
            fail("saved " + saved.get());
        } catch (ExecutionException e) {
            // The thrown error arrives wrapped in an ExecutionException, and its cause must be an
            // IOException.
            assertTrue(String.valueOf(e.getCause()), e.getCause() instanceof IOException);
        }
    }

    @Test
    public void radioInfoPromptsOnceAndFeedsTheLivePlayer() {
        // With a guid the app also reads radio info and asks about notifications.
        Host.pointAt(server.stationUrl(), server.apiUrl(), server.guid());
        MainActivity activity = Host.launch().get();
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 15000));
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        // Accepting the prompt must record the answer, so the app stops asking.
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(NotificationsPreferenceManager.shouldRequestNotifications(activity));

        TextView song = activity.findViewById(R.id.compactTitleArtistTextView);
        // Both playback and the first song title must arrive.
        assertTrue(Host.runUntil(() -> playing() && song.getText().length() > 0, 20000));
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        // In this radio info mode the messaging menu item is visible.
        assertTrue(toolbar.getMenu().findItem(R.id.menu_messaging).isVisible());

        Map<String, Object> next;
        // Advances the server's feed until a song plays, skipping other item types. The first
        // value of each returned map holds the item's data.
        do {
            next = server.playNext().values().iterator().next();
        } while (!"song".equals(next.get("type")));
        // The song's secondary_text is what the player is expected to show as the title.
        String title = (String) next.get("secondary_text");
        assertTrue(Host.runUntil(() -> song.getText().toString().equals(title), 10000));
        PlaybarAdapter playbar = (PlaybarAdapter) ((RecyclerView) activity.findViewById(R.id.playbarRecycler)).getAdapter();
        // The playbar's first item takes the same title.
        assertEquals(title, playbar.getItems().get(0).getTitle());
    }
}
