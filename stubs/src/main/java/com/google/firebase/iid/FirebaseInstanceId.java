// Stand-in for Firebase Instance ID (com.google.firebase.iid), which is not obtainable at a version
// with FirebaseInstanceIdService. The token is made on this device and kept; no server is involved.
//
// getToken() makes a random token the first time and keeps it in the SharedPreferences file
// "com.google.android.gms.appid" (key "token"). A token refresh is delivered by starting
// FirebaseInstanceIdService (the app's subclass) with an intent of action
// "com.google.firebase.INSTANCE_ID_EVENT": a new random token replaces the kept one, then
// onTokenRefresh() is called (see FirebaseInstanceIdService).
package com.google.firebase.iid;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.SecureRandom;

public class FirebaseInstanceId {
  private static final String PREFERENCES = "com.google.android.gms.appid";
  private static final String KEY_TOKEN = "token";
  private static final SecureRandom random = new SecureRandom();

  private final SharedPreferences preferences;

  private FirebaseInstanceId(Context context) {
    preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
  }

  /** The instance of the running application (as the library finds it through its FirebaseApp). */
  public static FirebaseInstanceId getInstance() {
    // A new object on each call here; the library returns one cached instance per FirebaseApp. The
    // token is still shared through the preferences file.
    return new FirebaseInstanceId(currentApplication());
  }

  static FirebaseInstanceId getInstance(Context context) {
    return new FirebaseInstanceId(context);
  }

  /** The kept token; made the first time it is asked for. */
  public String getToken() {
    synchronized (FirebaseInstanceId.class) {
      String token = preferences.getString(KEY_TOKEN, null);
      if (token == null) {
        token = refreshToken();
      }
      return token;
    }
  }

  /** Replaces the kept token with a new one. */
  String refreshToken() {
    synchronized (FirebaseInstanceId.class) {
      String token = randomString(8) + ":APA91b" + randomString(105);
      preferences.edit().putString(KEY_TOKEN, token).commit();
      return token;
    }
  }

  private static String randomString(int bytes) {
    byte[] data = new byte[bytes];
    random.nextBytes(data);
    return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
  }

  private static Context currentApplication() {
    try {
      Object application = Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
      if (application != null) {
        return (Context) application;
      }
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException("FirebaseInstanceId: cannot find the application", e);
    }
    throw new IllegalStateException("FirebaseInstanceId: no application is running in this process");
  }
}
