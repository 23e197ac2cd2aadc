// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, old 2.x API), written from this app's
// calls: the library is not obtainable at a version this code compiles against.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;

/** Only constructed by the app; the stand-in player plays the single audio track there is. */
public final class AdaptiveTrackSelection {

  public static final class Factory {
    /**
     * Ignores the meter, unlike ExoPlayer, which adapts to measured bandwidth.
     */
    public Factory(DefaultBandwidthMeter bandwidthMeter) {
    }
  }

  private AdaptiveTrackSelection() {}
}
