// Stand-in for Google Analytics for Android (com.google.android.gms.analytics, play-services-analytics),
// whose implementation is not obtainable here: hits are built as the library builds them and
// logged instead of sent.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sends hits for one tracking id: each hit is merged with the tracker's own parameters (tracking
 * id "&tid", screen name "&cd") and written to the log under the tag "GAv4" as
 * "Hit: {&cd=..., &t=..., &tid=...}" (keys sorted).
 */
public class Tracker {
  static final String TAG = "GAv4";

  private final Map<String, String> params = new HashMap<>();

  Tracker(String trackingId) {
    params.put("&tid", trackingId);
  }

  /** Kept for the hits sent after this. */
  public void setScreenName(String screenName) {
    synchronized (params) {
      params.put("&cd", screenName);
    }
  }

  public void send(Map<String, String> params) {
    Map<String, String> hit = new TreeMap<>();
    synchronized (this.params) {
      hit.putAll(this.params);
    }
    hit.putAll(params);
    Log.i(TAG, "Hit: " + hit);
  }
}
