// Stand-in for Fabric (io.fabric.sdk.android), which is not obtainable: it only logs.
package io.fabric.sdk.android;

import android.content.Context;
import android.util.Log;

/** Initialises kits: here it logs which kits the app starts with, under the tag "Fabric". */
public class Fabric {
  static final String TAG = "Fabric";

  private static Fabric singleton;

  private Fabric() {
  }

  public static synchronized Fabric with(Context context, Kit... kits) {
    if (singleton == null) {
      singleton = new Fabric();
      StringBuilder names = new StringBuilder();
      for (Kit kit : kits) {
        names.append(names.length() > 0 ? ", " : "").append(kit.getIdentifier());
      }
      // Unlike Fabric, which initialises each kit it is given, this stub only logs the kits'
      // identifiers.
      Log.d(TAG, "Initializing io.fabric.sdk.android:fabric, with kits: [" + names + "]");
    }
    return singleton;
  }
}
