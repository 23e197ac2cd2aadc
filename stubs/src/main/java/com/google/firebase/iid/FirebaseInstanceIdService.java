// Stand-in for Firebase Instance ID (com.google.firebase.iid), which is not obtainable at a version
// with FirebaseInstanceIdService. The token is made on this device and kept; no server is involved.
//
// A token refresh is delivered by starting the app's subclass of this service with an intent of
// action "com.google.firebase.INSTANCE_ID_EVENT" (no extras): a new random token replaces the kept
// one (FirebaseInstanceId.getInstance().getToken() returns it), then onTokenRefresh() is called on
// the thread that started the service (the main thread). Intents with another action are ignored.
// Manifest: <service android:name=".notification.AiirFirebaseInstanceIdService"> with an
// intent-filter for that action.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
  private static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";

  /** Called after the token has changed; getToken() returns the new one. */
  public void onTokenRefresh() {
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_TOKEN_REFRESH.equals(intent.getAction())) {
      FirebaseInstanceId.getInstance(getApplicationContext()).refreshToken();
      // Called on the main thread here; the library calls onTokenRefresh on a background thread.
      onTokenRefresh();
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }
}
