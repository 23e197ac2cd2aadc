/*
 * Robolectric tests that start a local StationServer, point the app at one of its station files
 * through Host and launch MainActivity. They then drive the banner, the pre-roll dialog and its
 * skip button. A receiver registered in setup records every ".playstatechanged" event number in
 * arrival order, and the tests compare where the first 7 and the last 8 fall in that list. Each
 * test also asks the bound Streamer whether the station is playing again at the end.
 */
package com.ixtatia.mobile.advertising;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.app.AdvertActivity;
import com.ixtatia.mobile.app.MainActivity;
import com.ixtatia.mobile.service.Streamer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import host.Host;
import stationserver.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The bottom banner, the pre-roll interstitial and the advert screen. */
@RunWith(RobolectricTestRunner.class)
public class AdsTest {
    private StationServer server;
    /**
     * CopyOnWriteArrayList lets runUntil conditions read these lists while the receiver may still
     * be appending to them.
     */
    private final List<Integer> events = new CopyOnWriteArrayList<>();
    /**
     * One entry per 8 that arrives after a 7, recording whether the Streamer was playing at that
     * moment.
     */
    private final List<Boolean> liveAtPrerollEnd = new CopyOnWriteArrayList<>();

    @Before
    public void startServer() throws Exception {
        server = StationServer.start(0);
        Host.wifi();
        Host.app().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // this receiver comes before PlayerFragment's, which restarts the stream on this event
                if (intent.getIntExtra("event", 0) == 8 && events.contains(7)) liveAtPrerollEnd.add(playing());
                // An intent without the extra is recorded as 0.
                events.add(intent.getIntExtra("event", 0));
            }
        }, new IntentFilter(".playstatechanged"));
    }

    @After
    public void stopServer() {
        Host.endDevice();
        server.stop();
    }

    private static boolean playing() {
        return Host.service(Streamer.class).isPlaying();
    }

    private static String advertUrl(MainActivity activity) {
        // getNextStartedActivity removes the intent it returns, so each call checks the next
        // launch; this helper must be called once per expected advert.
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdvertActivity.class.getName(), next.getComponent().getClassName());
        // The advert screen is built from that same intent, showing that it loads exactly the
        // adUrl it was handed.
        AdvertActivity advert = Robolectric.buildActivity(AdvertActivity.class, next).setup().get();
        assertEquals(next.getStringExtra("adUrl"), shadowOf((WebView) advert.findViewById(R.id.advertWebView)).getLastLoadedUrl());
        return next.getStringExtra("adUrl");
    }

    @Test
    public void bannerAndPrerollFromTheStart() {
        Host.pointAt(server.baseUrl() + "station-ads.json", server.apiUrl(), "");
        MainActivity activity = Host.launch().get();
        // Once any dialog shows, the banner checks run; the latest dialog is taken below as the
        // pre-roll.
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() != null, 20000));

        WebView banner = activity.findViewById(R.id.adWebView);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(server.baseUrl() + "banner.html", shadowOf(banner).getLastLoadedUrl());
        assertEquals(activity.getResources().getDimensionPixelSize(R.dimen.banner_ad_height),
                activity.findViewById(R.id.contentHolder).getPaddingBottom());
        // A true return means the banner WebView does not load the link itself; the app starts
        // AdvertActivity instead, which advertUrl checks next.
        assertTrue(shadowOf(banner).getWebViewClient().shouldOverrideUrlLoading(banner, server.baseUrl() + "advert.html"));
        assertEquals(server.baseUrl() + "advert.html", advertUrl(activity));

        Dialog preroll = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, preroll.findViewById(R.id.skipPreroll).getVisibility());
        ImageView image = preroll.findViewById(R.id.avImage);
        assertTrue(Host.runUntil(() -> image.getDrawable() != null, 10000));
        assertTrue(server.requests().contains("GET /img/preroll.png"));
        assertFalse(server.requests().contains("GET /img/preroll-tablet.png"));
        // Tapping the image opens the same advert as the banner and dismisses the dialog.
        image.performClick();
        assertEquals(server.baseUrl() + "advert.html", advertUrl(activity));
        assertFalse(preroll.isShowing());

        assertTrue(Host.runUntil(() -> events.contains(7) && events.lastIndexOf(8) > events.indexOf(7) && playing(), 20000));
        assertFalse(activity.isInterstitialPlaying());
        // Exactly one 8 followed a 7, and the Streamer was not playing when it arrived, so
        // playback resumed only after that event.
        assertEquals(Collections.singletonList(false), liveAtPrerollEnd);
    }

    @Test
    public void skippingThePrerollEndsItsAudioAndResumesTheStation() {
        Host.pointAt(server.baseUrl() + "station-long-ad.json", server.apiUrl(), "");
        MainActivity activity = Host.launch().get();
        assertTrue(Host.runUntil(() -> events.contains(7), 20000)); // a minute of pre-roll audio plays

        ShadowDialog.getLatestDialog().findViewById(R.id.skipPreroll).performClick();
        // The assert below expects the 8 to be recorded already, with no further waiting.
        Host.pump();
        assertTrue(events.lastIndexOf(8) > events.indexOf(7));
        assertFalse(activity.isInterstitialPlaying());
        assertTrue(Host.runUntil(AdsTest::playing, 20000));
    }
}
