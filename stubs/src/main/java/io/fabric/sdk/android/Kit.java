// Stand-in for Fabric (io.fabric.sdk.android), which is not obtainable: it only logs.
package io.fabric.sdk.android;

/** A Fabric kit, e.g. Crashlytics. */
public abstract class Kit {

  public abstract String getIdentifier();
}
