// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, old 2.x API), written from this app's
// calls: the library is not obtainable at a version this code compiles against.
package com.google.android.exoplayer2;

/** What is known of the prepared media: its duration (C.TIME_UNSET when live) and whether it can seek. */
public final class Timeline {
  /**
   * ExoPlayer's Timeline is abstract, describing windows and periods instead.
   */
  public final long durationMs;
  public final boolean isSeekable;

  Timeline(long durationMs, boolean isSeekable) {
    this.durationMs = durationMs;
    this.isSeekable = isSeekable;
  }
}
