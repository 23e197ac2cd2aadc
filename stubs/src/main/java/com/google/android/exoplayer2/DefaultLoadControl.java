// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, old 2.x API), written from this app's
// calls: the library is not obtainable at a version this code compiles against.
package com.google.android.exoplayer2;

/**
 * Decides how far the player loads ahead of the playback position and when it may play. Unlike the
 * library, which waits for 2.5 s of media, playback becomes ready as soon as the first audio is
 * recognised; after the stream has stalled, it waits for 5 s of media as the library does.
 */
public final class DefaultLoadControl {
  public static final int DEFAULT_MIN_BUFFER_MS = 15000;
  public static final int DEFAULT_MAX_BUFFER_MS = 30000;
  public static final int DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS = 5000;

  private boolean loading;

  public DefaultLoadControl() {
  }

  /** Loads until the maximum is buffered ahead, then waits until less than the minimum is left. */
  synchronized boolean shouldContinueLoading(long bufferedDurationMs) {
    // Durations here are in milliseconds, where the library's load control takes microseconds, and
    // the library also stops loading once its allocator reaches a byte target, which this stub
    // never checks.
    loading = bufferedDurationMs < DEFAULT_MIN_BUFFER_MS || (loading && bufferedDurationMs < DEFAULT_MAX_BUFFER_MS);
    return loading;
  }

  boolean shouldStartPlayback(long bufferedDurationMs, boolean rebuffering) {
    return bufferedDurationMs > 0 && (!rebuffering || bufferedDurationMs >= DEFAULT_BUFFER_FOR_PLAYBACK_AFTER_REBUFFER_MS);
  }
}
