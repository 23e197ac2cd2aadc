// Stand-in for Google Analytics for Android (com.google.android.gms.analytics, play-services-analytics),
// whose implementation is not obtainable here: hits are built as the library builds them and
// logged instead of sent.
package com.google.android.gms.analytics;

import android.content.Context;
import android.util.Log;

/** The analytics instance of the app; hits are logged by the trackers it makes (see Tracker). */
public class GoogleAnalytics {
  private static GoogleAnalytics instance;

  private GoogleAnalytics() {
  }

  public static synchronized GoogleAnalytics getInstance(Context context) {
    if (instance == null) {
      instance = new GoogleAnalytics();
    }
    return instance;
  }

  public Tracker newTracker(String trackingId) {
    return new Tracker(trackingId);
  }

  /** Seconds between dispatches; hits are logged at once here, so this is only logged. */
  public void setLocalDispatchPeriod(int dispatchPeriodInSeconds) {
    Log.i(Tracker.TAG, "Local dispatch period: " + dispatchPeriodInSeconds);
  }
}
