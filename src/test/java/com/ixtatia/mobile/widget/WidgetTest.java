/*
 * Starts a local StationServer, points the app at it over Wi-Fi, launches the app and waits for
 * Streamer to play, then adds a widget through Robolectric's AppWidgetManager shadow. The widget
 * must take its background colour from the stored "radiocolour" setting and its image from the
 * "station-logo" URL. Its play and stop buttons must start and stop Streamer and swap which of the
 * two is visible.
 */
package com.ixtatia.mobile.widget;

import android.appwidget.AppWidgetManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ImageView;

import com.ixtatia.mobile.R;
import com.ixtatia.mobile.service.Streamer;
import com.ixtatia.mobile.util.NotificationsPreferenceManager;

import java.net.URL;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAppWidgetManager;

import host.Host;
import stationserver.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {
    private StationServer server;

    @After
    public void stopServer() {
        // Streamer is stopped before the server goes, because a player that loses its server while
        // loading fails.
        Host.endDevice();
        if (server != null) server.stop();
    }

    @Test
    public void widgetTakesStationColourAndLogoAndItsButtonsDriveStreamer() throws Exception {
        server = StationServer.start(0);
        Host.pointAt(server.stationUrl(), server.apiUrl(), server.guid());
        Host.wifi();
        NotificationsPreferenceManager.setNotificationsRequested(Host.app(), true);
        Host.launch();
        Streamer streamer = Host.service(Streamer.class);
        // runUntil pumps the looper and any queued service starts every 20 ms, and gives false if
        // Streamer is still not playing after 20 s.
        assertTrue(Host.runUntil(() -> streamer.isPlaying(), 20000));

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Host.app()));
        int id = widgets.createWidget(Widget.class, R.layout.widget);
        String colour = Host.app().getSharedPreferences("stationSettings", 0).getString("radiocolour", null);
        assertEquals(Color.parseColor(colour), ((ColorDrawable) widgets.getViewFor(id).findViewById(R.id.widgetBg).getBackground()).getColor());
        String logoUrl = Host.app().getSharedPreferences("stationSettings", 0).getString("station-logo", null);
        // ImageIO fetches the logo here only to learn its pixel width, which the widget's bitmap
        // must match.
        int logoWidth = ImageIO.read(new URL(logoUrl)).getWidth();
        // This check polls, unlike the colour check above, because the image shows in the widget
        // only some time after the widget is created.
        assertTrue(Host.runUntil(() -> {
            ImageView logo = widgets.getViewFor(id).findViewById(R.id.widget_image);
            return logo.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logo.getDrawable()).getBitmap().getWidth() == logoWidth;
        }, 15000));

        // play while playing only makes Streamer show its state
        widgets.getViewFor(id).findViewById(R.id.widget_play).performClick();
        // pump runs the click's work on the main looper and hands any service intents the click
        // started to their services before visibility is read.
        Host.pump();
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.widget_stop).getVisibility());
        widgets.getViewFor(id).findViewById(R.id.widget_stop).performClick();
        Host.pump();
        assertFalse(streamer.isPlaying());
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.widget_play).getVisibility());
        widgets.getViewFor(id).findViewById(R.id.widget_play).performClick();
        // There is no pump before this line, since runUntil pumps before each check.
        assertTrue(Host.runUntil(() -> streamer.isPlaying(), 15000));
        assertEquals(View.VISIBLE, widgets.getViewFor(id).findViewById(R.id.widget_stop).getVisibility());
    }
}
