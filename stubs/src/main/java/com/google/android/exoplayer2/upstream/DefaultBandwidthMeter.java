// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, old 2.x API), written from this app's
// calls: the library is not obtainable at a version this code compiles against.
package com.google.android.exoplayer2.upstream;

/** Only handed to AdaptiveTrackSelection.Factory by the app; there are no tracks to adapt between. */
public final class DefaultBandwidthMeter {

  /**
   * Measures nothing, unlike ExoPlayer's meter.
   */
  public DefaultBandwidthMeter() {
  }
}
