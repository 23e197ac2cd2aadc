/*
 * A home-screen widget provider. On each update it builds the layout for every widget id, sends
 * the play and stop buttons to the Streamer service and opens MainActivity from the background. It
 * then colours the widget from the "stationSettings" preferences. The logo loads asynchronously
 * through Glide, so a widget may be pushed to the AppWidgetManager again once its bitmap arrives.
 */
package com.ixtatia.mobile.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;
import com.ixtatia.mobile.R;
import com.ixtatia.mobile.app.MainActivity;
import com.ixtatia.mobile.service.Streamer;

public class Widget extends AppWidgetProvider {

    /**
     * The update loop and the Glide callbacks share this field, and each callback reads it when it
     * fires rather than holding its own copy of the layout.
     */
    RemoteViews views;


    @Override
    public void onUpdate(Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        SharedPreferences preferences = context.getSharedPreferences("stationSettings", Context.MODE_PRIVATE);

        // Play and stop use one request code, but their different actions keep them separate
        // PendingIntents, so one does not replace the other.
        Intent widgetPlayintent = new Intent(context, Streamer.class).setAction("play").putExtra("action", Streamer.Actions.PLAY);
        Intent widgetStopIntent = new Intent(context, Streamer.class).setAction("stop").putExtra("action", Streamer.Actions.STOP);
        Intent appIntent = new Intent(context, MainActivity.class);

        PendingIntent pendingWidgetPlayIntent = PendingIntent.getService(context, 121290, widgetPlayintent, 1);
        PendingIntent pendingWidgetStopIntent = PendingIntent.getService(context, 121290, widgetStopIntent, 1);
        PendingIntent pendingAppIntent = PendingIntent.getActivity(context, 12190, appIntent, 1);
        for (int i = 0; i < appWidgetIds.length; i++) {
            final int appWidgetId = appWidgetIds[i];

            views = new RemoteViews(context.getPackageName(), R.layout.widget);
            views.setOnClickPendingIntent(R.id.widget_play, pendingWidgetPlayIntent);
            views.setOnClickPendingIntent(R.id.widget_stop, pendingWidgetStopIntent);
            views.setOnClickPendingIntent(R.id.widgetBg, pendingAppIntent);
            appWidgetManager.updateAppWidget(appWidgetId, views);

            // The colour comes from a stored string such as the default "#000000", and
            // Color.parseColor throws IllegalArgumentException on a malformed value.
            views.setInt(R.id.widgetBg, "setBackgroundColor", Color.parseColor(preferences.getString("radiocolour", "#000000")));

            final String logo = preferences.getString("station-logo", "");
            // An empty logo preference skips the download, so widget_image stays as the layout
            // defines it.
            if (!logo.equals("")) {
                Glide.with(context).load(logo).asBitmap().into(new SimpleTarget<Bitmap>(500, 500) {
                    @Override
                    public void onResourceReady(Bitmap resource, GlideAnimation<? super Bitmap> glideAnimation) {
                        views.setImageViewBitmap(R.id.widget_image, resource);
                        views.setViewVisibility(R.id.widget_image, View.VISIBLE);
                        // the bitmap may arrive after the widget was updated below
                        appWidgetManager.updateAppWidget(appWidgetId, views);
                    }
                });
            }

            // Pushes the layout again so the background colour, set after the first update,
            // reaches the widget.
            appWidgetManager.updateAppWidget(appWidgetId, views);

        }
    }

    @Override
    public void onEnabled(Context context) {

    }

    @Override
    public void onAppWidgetOptionsChanged(Context context, AppWidgetManager appWidgetManager, int appWidgetId, Bundle newOptions) {

    }

}
