// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, old 2.x API), written from this app's
// calls: the library is not obtainable at a version this code compiles against.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

public final class ExoPlayerFactory {

  /**
   * Creates a player whose events are delivered on the calling thread's Looper (the main Looper
   * when the calling thread has none). The renderers and the track selector have nothing to do in
   * this stand-in: it makes no sound and plays the only audio track there is.
   */
  public static SimpleExoPlayer newSimpleInstance(DefaultRenderersFactory renderersFactory, DefaultTrackSelector trackSelector, DefaultLoadControl loadControl) {
    return new SimpleExoPlayer(loadControl);
  }

  private ExoPlayerFactory() {}
}
