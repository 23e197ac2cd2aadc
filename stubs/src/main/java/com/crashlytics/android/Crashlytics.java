// Stand-in for Crashlytics (com.crashlytics.android), which is not obtainable: it only logs,
// under the tag "CrashlyticsCore".
package com.crashlytics.android;

import android.util.Log;

import io.fabric.sdk.android.Kit;

/** Log lines, logged exceptions and custom keys go to the log instead of crash reports. */
public class Crashlytics extends Kit {
  private static final String TAG = "CrashlyticsCore";

  public Crashlytics() {
  }

  @Override public String getIdentifier() {
    return "com.crashlytics.sdk.android:crashlytics";
  }

  public static void log(String msg) {
    Log.d(TAG, msg);
  }

  public static void logException(Throwable throwable) {
    Log.w(TAG, "Logged exception", throwable);
  }

  public static void setString(String key, String value) {
    Log.d(TAG, "Key " + key + " = " + value);
  }

  public static void setInt(String key, int value) {
    setString(key, Integer.toString(value));
  }

  public static void setBool(String key, boolean value) {
    setString(key, Boolean.toString(value));
  }
}
