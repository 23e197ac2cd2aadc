/*
 * Static helpers that send Google Analytics hits to up to two trackers. The station tracker is
 * used only when the station's GA tracking value is non-null and non-empty; the app tracker is
 * used whenever it is non-null. The String-argument overloads build a hit map with HitBuilders and
 * hand it to the map overloads, which do the sending.
 */
package com.ixtatia.mobile.util;

import com.ixtatia.mobile.entity.Station;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Map;

public class AnalyticsHelper {

    /**
     * Sends the label only if it is non-empty and the value only if it is not -1, so -1 means "no
     * value". Example: a value of 0 is still sent.
     */
    public static void sendEvent(String category, String action, String label, long value, Station station, Tracker tracker, Tracker appTracker) {
        HitBuilders.EventBuilder eventBuilder =
                new HitBuilders.EventBuilder()
                        .setCategory(category)
                        .setAction(action);

        //see if the label is empty and if so, dont send a label to google
        if(eventBuilder != null) {
            if (label != null && !label.isEmpty()) {
                eventBuilder.setLabel(label);
            }

            //see if the value is empty and if so, dont send a value to google
            if (value != -1) {
                eventBuilder.setValue(value);
            }

            AnalyticsHelper.sendEvent(eventBuilder.build(), station, tracker, appTracker);
        }
    }


    /**
     * station is read only when tracker is non-null, so it may be null when tracker is.
     */
    public static void sendEvent (Map<String,String> eventBuilder, Station station, Tracker tracker, Tracker appTracker){
        if (tracker != null && station.getStationGATracking() != null && !station.getStationGATracking().equals(""))
            tracker.send(eventBuilder);
        if (appTracker != null)
            appTracker.send(eventBuilder);
    }

    /**
     * Timing hits use the same gating as events: the station tracker needs a non-empty tracking
     * value, and the app tracker only needs to be non-null.
     */
    public static void sendTiming (Map<String,String> timingBuilder, Station station, Tracker tracker, Tracker appTracker){

        if (tracker != null && station.getStationGATracking() != null && !station.getStationGATracking().equals(""))
            tracker.send(timingBuilder);
        if (appTracker != null)
            appTracker.send(timingBuilder);
    }

    public static void sendSocial (String network, String action, String target, Station station, Tracker tracker, Tracker appTracker) {
        Map<String,String> socialBuilder = new HitBuilders.SocialBuilder()
                .setNetwork(network)
                .setAction(action)
                .setTarget(target)
                .build();

        // The social hit map carries network, action and target; the overload below sends it.
        AnalyticsHelper.sendSocial(socialBuilder, station, tracker, appTracker);
    }

    public static void sendSocial (Map<String,String> socialBuilder, Station station, Tracker tracker, Tracker appTracker){

        if (tracker != null && station.getStationGATracking() != null && !station.getStationGATracking().equals(""))
            tracker.send(socialBuilder);
        if (appTracker != null)
            appTracker.send(socialBuilder);
    }

    public static void sendScreen (String screenName, Station station, Tracker tracker, Tracker appTracker){

        // Setting the screen name on the tracker tags this app-view hit with it. The name also
        // stays on the tracker for later hits.
        if (tracker != null && station.getStationGATracking() != null && !station.getStationGATracking().equals("")) {
            tracker.setScreenName(screenName);
            tracker.send(new HitBuilders.AppViewBuilder().build());
        }
        if (appTracker != null)
            appTracker.setScreenName(screenName);
        if (appTracker != null)
            appTracker.send(new HitBuilders.AppViewBuilder().build());

    }

}
