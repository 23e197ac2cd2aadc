// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, old 2.x API), written from this app's
// calls: the library is not obtainable at a version this code compiles against.
package com.google.android.exoplayer2;

import java.io.IOException;

/**
 * An error that stopped playback, given to Player.EventListener.onPlayerError. The cause is always
 * set: the IOException of the source (e.g. an UnrecognizedInputFormatException), or the unexpected
 * RuntimeException. Like the library, the message itself is null.
 */
public final class ExoPlaybackException extends Exception {
  public static final int TYPE_SOURCE = 0;
  public static final int TYPE_UNEXPECTED = 2;

  public final int type;

  public static ExoPlaybackException createForSource(IOException cause) {
    return new ExoPlaybackException(TYPE_SOURCE, cause);
  }

  static ExoPlaybackException createForUnexpected(RuntimeException cause) {
    return new ExoPlaybackException(TYPE_UNEXPECTED, cause);
  }

  private ExoPlaybackException(int type, Throwable cause) {
    super(null, cause);
    this.type = type;
  }
}
