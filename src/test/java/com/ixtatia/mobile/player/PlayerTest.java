/*
 * Exercises the player's bottom sheet against a local station server: expanding and collapsing,
 * the recently played rows fed by the server's live song feed, votes, sharing, the sleep timer,
 * and on-demand playback started from the web page's JavaScript interface. start launches the app,
 * accepts the notifications prompt and waits until the stream plays and the header shows a start
 * time. Every test depends on that state. header, text and rowTitle return an empty string or null
 * instead of throwing, so they can be polled inside runUntil before the rows are bound. The
 * adapter keeps the player header at position 0, with song rows from position 1.
 */
package com.ixtatia.mobile.player;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.design.widget.BottomSheetBehavior;
import android.support.v7.widget.RecyclerView;
import android.app.Notification;
import android.app.NotificationManager;
import android.graphics.Color;
import android.support.v4.widget.ImageViewCompat;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.gson.Gson;
import com.ixtatia.mobile.R;
import com.ixtatia.mobile.app.AlarmsListActivity;
import com.ixtatia.mobile.app.MainActivity;
import com.ixtatia.mobile.app.player.PlayerFragment;
import com.ixtatia.mobile.service.Streamer;
import com.ixtatia.mobile.util.CurrentBasicStationInfo;
import com.ixtatia.mobile.websocket.AiirWebSocket;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStreamReader;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import host.Host;
import stationserver.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PlayerTest {
    private StationServer server;
    private ActivityController<MainActivity> launched;
    private MainActivity activity;

    @After
    public void stopServer() {
        Host.endDevice();
        if (server != null) server.stop();
    }

    /** Starts the app on the station server, answers the notifications prompt and waits for the live stream. */
    private void start() throws Exception {
        server = StationServer.start(0);
        Host.pointAt(server.stationUrl(), server.apiUrl(), server.guid());
        Host.wifi();
        launched = Host.launch();
        activity = launched.get();
        assertTrue(Host.runUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog, 15000));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // A non-empty start time shows that the on-air show has been loaded, not only that the
        // stream is playing.
        assertTrue(Host.runUntil(() -> streamer().isPlaying() && !text(header(), R.id.startTimeTextView).isEmpty(), 30000));
    }

    private Streamer streamer() {
        return Host.service(Streamer.class);
    }

    /**
     * Returns null while position 0 is not bound, for example when it has scrolled out of view.
     */
    private View header() {
        RecyclerView recycler = activity.findViewById(R.id.playbarRecycler);
        RecyclerView.ViewHolder holder = recycler.findViewHolderForAdapterPosition(0);
        return holder == null ? null : holder.itemView;
    }

    /**
     * A null parent gives an empty string, so callers can poll before the header exists.
     */
    private static String text(View parent, int id) {
        if (parent == null) return "";
        return String.valueOf(((TextView) parent.findViewById(id)).getText());
    }

    @Test
    public void playerSheetShowsTheShowRecentlyPlayedSharesAndSleeps() throws Exception {
        start();
        View sheet = activity.findViewById(R.id.playerFragmentHolder);
        View compact = activity.findViewById(R.id.compactView);
        RecyclerView recycler = activity.findViewById(R.id.playbarRecycler);
        compact.performClick();
        assertTrue(Host.runUntil(() -> BottomSheetBehavior.from(sheet).getState() == BottomSheetBehavior.STATE_EXPANDED, 5000));
        // The compact bar is hidden while the sheet is expanded and shown again once it collapses.
        assertEquals(View.GONE, compact.getVisibility());
        activity.findViewById(R.id.closeButton).performClick();
        assertTrue(Host.runUntil(() -> BottomSheetBehavior.from(sheet).getState() == BottomSheetBehavior.STATE_COLLAPSED, 5000));
        assertEquals(View.VISIBLE, compact.getVisibility());

        // songs from the live feed join recently played up to 10; stop and play fetch it again from the API
        for (int i = 0; i < 10; i++) server.playNext();
        String newest = (String) server.played(server.guid()).get(0).get("title");
        // 11 items are the header plus 10 song rows, and row 1 must hold the newest title.
        assertTrue(Host.runUntil(() -> recycler.getAdapter().getItemCount() == 11 && newest.equals(rowTitle(recycler, 1)), 10000));
        activity.findViewById(R.id.compactPlayButton).performClick();
        assertTrue(Host.runUntil(() -> !streamer().isPlaying(), 5000));
        compact.performClick();
        recycler.scrollToPosition(0);
        assertTrue(Host.runUntil(() -> header() != null, 5000));
        header().findViewById(R.id.playButton).performClick();
        assertTrue(Host.runUntil(() -> streamer().isPlaying() && !text(header(), R.id.startTimeTextView).isEmpty(), 15000));
        // After stopping and playing again the list is refetched and replaced rather than appended
        // to, so it still holds 11 items.
        assertEquals(11, recycler.getAdapter().getItemCount());

        Map<String, Object> show = onAirNow();
        long start = ((Number) show.get("start")).longValue();
        SimpleDateFormat clock = new SimpleDateFormat("HH:mm", Locale.getDefault());
        assertEquals(show.get("title"), text(header(), R.id.programNameTextView));
        // Both times are formatted as HH:mm in the default locale and joined with a dash, then
        // compared with the start and end text views.
        assertEquals(clock.format(new Date(start)) + "-" + clock.format(new Date(((Number) show.get("end")).longValue())),
                text(header(), R.id.startTimeTextView) + "-" + text(header(), R.id.endTimeTextView));
        SeekBar progress = header().findViewById(R.id.currentSeekBar);
        // The seek bar's maximum is the show's length in milliseconds, end minus start.
        assertEquals(((Number) show.get("end")).longValue() - start, progress.getMax());
        // Progress must track the time since the show started, to within 5000.
        assertTrue(Host.runUntil(() -> Math.abs(System.currentTimeMillis() - start - progress.getProgress()) < 5000, 5000));

        header().findViewById(R.id.shareButton).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The share text is wrapped in a chooser, so it is read from the chooser's EXTRA_INTENT.
        assertEquals("I'm listening to " + show.get("title") + " on Harbour Radio\n\n" + server.baseUrl() + "home.html",
                ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
        header().findViewById(R.id.alarmButton).performClick();
        assertEquals(AlarmsListActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        sleep(2); // 10 minutes, replaced by 5, then Off: no timer is left
        sleep(1);
        // idleFor moves the main looper's clock forward and runs what falls due; after 60 seconds,
        // 4 of the 5 minutes remain.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
        // 4 minutes left; the first tick may come a moment after the timer's start
        assertTrue(text(header(), R.id.sleepButton).matches("04:00|03:59"));
        sleep(0);
        // With the timer off, 10 minutes pass and the stream keeps playing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(10));
        assertTrue(streamer().isPlaying());
        sleep(1);
        // A 5 minute timer left to run out stops the stream and clears the countdown label.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        assertTrue(Host.runUntil(() -> !streamer().isPlaying(), 5000));
        assertEquals("", text(header(), R.id.sleepButton));

        // Back collapses the expanded sheet instead of leaving the activity.
        activity.onBackPressed();
        assertTrue(Host.runUntil(() -> BottomSheetBehavior.from(sheet).getState() == BottomSheetBehavior.STATE_COLLAPSED, 5000));
        assertEquals(View.VISIBLE, compact.getVisibility());
    }

    /**
     * Position picks the dialog's list entry, and the positive button applies it; the pump lets
     * the choice take effect before the next step.
     */
    private void sleep(int position) {
        header().findViewById(R.id.sleepButton).performClick();
        android.support.v7.app.AlertDialog sleep = (android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog();
        sleep.getListView().performItemClick(null, position, position);
        sleep.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.pump();
    }

    /**
     * Scrolling first gives the row a chance to be bound; an unbound row reads as "".
     */
    private static String rowTitle(RecyclerView recycler, int position) {
        recycler.scrollToPosition(position);
        RecyclerView.ViewHolder row = recycler.findViewHolderForAdapterPosition(position);
        return row == null ? "" : text(row.itemView, R.id.titleTextView);
    }

    @Test
    public void aSongFromTheLiveFeedJoinsTheRecentlyPlayedRows() throws Exception {
        start();
        activity.findViewById(R.id.compactView).performClick();
        RecyclerView recycler = activity.findViewById(R.id.playbarRecycler);
        assertEquals(playedTitles(), shownTitles(recycler));
        String newest = playedTitles().get(0);
        while (newest.equals(playedTitles().get(0))) server.playNext(); // past any travel news
        assertTrue(Host.runUntil(() -> playedTitles().get(0).equals(rowTitle(recycler, 1)), 10000));
        assertEquals(playedTitles(), shownTitles(recycler));
    }

    /** The titles the station played, newest first, as many as the rows hold. */
    private List<String> playedTitles() {
        List<String> played = new ArrayList<>();
        for (Map<String, Object> song : server.played(server.guid())) played.add((String) song.get("title"));
        return played.subList(0, Math.min(played.size(), 10));
    }

    /** The titles on the recently played rows, top to bottom. */
    private static List<String> shownTitles(RecyclerView recycler) {
        List<String> shown = new ArrayList<>();
        for (int position = 1; position < recycler.getAdapter().getItemCount(); position++) {
            int row = position;
            Host.runUntil(() -> !rowTitle(recycler, row).isEmpty(), 5000);
            shown.add(rowTitle(recycler, row));
        }
        return shown;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> onAirNow() throws Exception {
        // Uses the schedule id the app itself holds and queries the server directly, so the test
        // compares against the same show the app asked for; the first entry of the JSON list is
        // taken.
        String schedule = CurrentBasicStationInfo.Companion.getInstance().getCurrentStationScheduleId(activity);
        try (InputStreamReader in = new InputStreamReader(new URL(server.apiUrl() + "on-air?schedule_id=" + schedule).openStream())) {
            return (Map<String, Object>) new Gson().fromJson(in, List.class).get(0);
        }
    }

    @Test
    public void thumbsVoteOnTheNewestSong() throws Exception {
        start();
        activity.findViewById(R.id.compactView).performClick();
        RecyclerView recycler = activity.findViewById(R.id.playbarRecycler);
        recycler.scrollToPosition(1);
        assertTrue(Host.runUntil(() -> recycler.findViewHolderForAdapterPosition(1) != null, 10000));
        View row = recycler.findViewHolderForAdapterPosition(1).itemView;
        assertEquals(View.VISIBLE, row.findViewById(R.id.votingGroup).getVisibility());
        String playedId = null;
        // The played id comes from the song whose title matches the row; with duplicate titles the
        // last match wins.
        for (Map<String, Object> song : server.played(server.guid())) {
            if (song.get("title").equals(text(row, R.id.titleTextView))) playedId = (String) song.get("played_id");
        }
        ImageButton up = row.findViewById(R.id.thumbUpButton);
        ImageButton down = row.findViewById(R.id.thumbDownButton);
        // A final copy so that the lambdas below can capture it.
        String id = playedId;
        up.performClick();
        // An up vote is green; pressing up again removes the vote and turns it dark grey; a down
        // vote is red and leaves up dark grey.
        assertTrue(Host.runUntil(() -> server.votes(id).values().contains("up"), 10000));
        assertEquals(Color.GREEN, ImageViewCompat.getImageTintList(up).getDefaultColor());
        up.performClick();
        assertTrue(Host.runUntil(() -> server.votes(id).isEmpty(), 10000));
        assertEquals(Color.DKGRAY, ImageViewCompat.getImageTintList(up).getDefaultColor());
        down.performClick();
        assertTrue(Host.runUntil(() -> server.votes(id).values().contains("down"), 10000));
        assertEquals(Color.RED, ImageViewCompat.getImageTintList(down).getDefaultColor());
        assertEquals(Color.DKGRAY, ImageViewCompat.getImageTintList(up).getDefaultColor());
    }

    @Test
    public void onDemandFromTheWebPageSeeksAndGoesBackToLive() throws Exception {
        start();
        activity.findViewById(R.id.compactView).performClick();
        WebView web = activity.findViewById(R.id.webView);
        // The page's JavaScript interface is fetched under the name "Aiir" from the shadow web
        // view and called directly.
        MainActivity.AiirJavascript aiir = (MainActivity.AiirJavascript) shadowOf(web).getJavascriptInterface("Aiir");
        aiir.playOnDemand("od-gone"); // no such item: the live stream goes on
        assertTrue(Host.runUntil(() -> "Sorry we've failed to load your content".equals(ShadowToast.getTextOfLatestToast())
                && streamer().isPlaying(), 10000));
        aiir.playOnDemand("od-1");
        // The on-demand item lasts 180000 ms, that is 3:00, and the seek bar's maximum must follow
        // it.
        assertTrue(Host.runUntil(() -> streamer().isPlaying() && streamer().getDuration() == 180000, 15000));
        assertTrue(Host.runUntil(() -> ((SeekBar) header().findViewById(R.id.currentSeekBar)).getMax() == 180000, 5000));
        assertEquals("Harbour Breakfast: Best Bits", text(header(), R.id.programNameTextView));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.backToLiveButton).getVisibility());

        header().findViewById(R.id.rewindButton).performClick();
        // After rewind the position must be under 3000; after fast forward it must be at least
        // 30000.
        assertTrue(Host.runUntil(() -> streamer().isPlaying() && streamer().getPosition() < 3000, 10000));
        header().findViewById(R.id.fastForwardButton).performClick();
        assertTrue(Host.runUntil(() -> streamer().isPlaying() && streamer().getPosition() >= 30000, 10000));
        activity.findViewById(R.id.compactPlayButton).performClick();
        assertTrue(Host.runUntil(() -> !streamer().isPlaying(), 5000));
        // While paused the position may move by less than 500 over a 1000 wait, and after resuming
        // it must pass that mark.
        long paused = streamer().getPosition();
        Host.runUntil(() -> false, 1000);
        assertTrue(streamer().getPosition() - paused < 500);
        activity.findViewById(R.id.compactPlayButton).performClick();
        assertTrue(Host.runUntil(() -> streamer().isPlaying() && streamer().getPosition() > paused + 500, 10000));
        SeekBar seek = header().findViewById(R.id.currentSeekBar);
        // setProgress alone does not take the user-seek path, so the listener is called with
        // fromUser true and then told that tracking stopped.
        seek.setProgress(170000);
        shadowOf(seek).getOnSeekBarChangeListener().onProgressChanged(seek, 170000, true);
        shadowOf(seek).getOnSeekBarChangeListener().onStopTrackingTouch(seek);
        assertTrue(Host.runUntil(() -> streamer().isPlaying() && streamer().getPosition() >= 170000, 10000));
        // 170000 ms is 2:50, so the notification's info text must match 2:5x out of 3:00, with
        // 180000 as the progress maximum.
        assertTrue(Host.runUntil(() -> String.valueOf(notification().extras.get(Notification.EXTRA_INFO_TEXT)).matches("2:5\\d / 3:00")
                && notification().extras.getInt(Notification.EXTRA_PROGRESS_MAX) == 180000, 5000));

        header().findViewById(R.id.fastForwardButton).performClick();
        // Fast forward near the end stops at exactly the 180000 length.
        assertTrue(Host.runUntil(() -> streamer().getPosition() == 180000, 10000));
        activity.findViewById(R.id.backToLiveButton).performClick();
        // Going back to live is shown by the duration no longer being the on-demand length, and
        // the button is hidden again.
        assertTrue(Host.runUntil(() -> streamer().isPlaying() && streamer().getDuration() != 180000, 15000));
        assertEquals(View.GONE, activity.findViewById(R.id.backToLiveButton).getVisibility());

        // the app is closed while the live stream plays on: the player's live feed closes with it
        PlayerFragment player = (PlayerFragment) activity.getSupportFragmentManager().findFragmentByTag(PlayerFragment.Companion.getTag());
        assertTrue(Host.runUntil(() -> player.getWebsocket().getStatus() == AiirWebSocket.Status.OPEN, 10000));
        // Pausing, stopping and destroying the activity must close the player's websocket.
        launched.pause().stop().destroy();
        assertTrue(Host.runUntil(() -> player.getWebsocket().getStatus() == AiirWebSocket.Status.CLOSED, 5000));
    }

    /**
     * Takes the first active notification; it throws if none is posted, so it is only called once
     * playback has started.
     */
    private Notification notification() {
        return activity.getSystemService(NotificationManager.class).getActiveNotifications()[0].getNotification();
    }
}
