// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), which is not obtainable
// with the instance-id API this app uses. Messages come from whoever starts the service.
//
// A message is delivered by starting the app's subclass of this service with an intent of action
// "com.google.firebase.MESSAGING_EVENT": its extras become the RemoteMessage (see RemoteMessage:
// every extra except "from", "message_type", "collapse_key" and the "google."/"gcm." keys is a data
// entry, e.g. "default" -> the text; "google.ttl" (int or string) is the TTL).
// onMessageReceived is called on the thread that started the service (the main thread). Intents
// with another action are ignored. Manifest: <service
// android:name=".notification.AiirFirebaseMessagingService"> with an intent-filter for that action.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
  private static final String ACTION_MESSAGE = "com.google.firebase.MESSAGING_EVENT";

  public void onMessageReceived(RemoteMessage remoteMessage) {
  }

  @Override public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null && ACTION_MESSAGE.equals(intent.getAction())) {
      Bundle extras = intent.getExtras();
      // On the main thread here; the library runs onMessageReceived on a background thread, so
      // long work here holds up the main thread.
      onMessageReceived(new RemoteMessage(extras != null ? extras : new Bundle()));
    }
    stopSelf(startId);
    return START_NOT_STICKY;
  }

  @Override public IBinder onBind(Intent intent) {
    return null;
  }
}
