// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging), which is not obtainable
// with the instance-id API this app uses. Messages come from whoever starts the service.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A message, read from the extras it was delivered with (see FirebaseMessagingService): the data
 * payload is every extra but "from", "message_type", "collapse_key" and those starting with
 * "google." or "gcm."; the TTL is "google.ttl".
 */
public final class RemoteMessage {
  private final Bundle bundle;

  public RemoteMessage(Bundle bundle) {
    this.bundle = bundle;
  }

  public Map<String, String> getData() {
    Map<String, String> data = new HashMap<>();
    for (String key : bundle.keySet()) {
      Object value = bundle.get(key);
      if (value != null && !key.startsWith("google.") && !key.startsWith("gcm.")
          && !key.equals("from") && !key.equals("message_type") && !key.equals("collapse_key")) {
        data.put(key, value.toString());
      }
    }
    return Collections.unmodifiableMap(data);
  }

  /** Seconds the message was to be kept for delivery; 0 when not given. */
  public int getTtl() {
    Object ttl = bundle.get("google.ttl");
    if (ttl instanceof Integer) {
      return (Integer) ttl;
    }
    if (ttl instanceof String) {
      try {
        return Integer.parseInt((String) ttl);
      } catch (NumberFormatException e) {
        return 0;
      }
    }
    return 0;
  }
}
