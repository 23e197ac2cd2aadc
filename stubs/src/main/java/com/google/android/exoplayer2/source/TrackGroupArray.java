// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, old 2.x API), written from this app's
// calls: the library is not obtainable at a version this code compiles against.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;

/** The formats of the tracks the media offers (here the one recognised audio track). */
public final class TrackGroupArray {
  public final int length;
  private final Format[] formats;

  public TrackGroupArray(Format... formats) {
    this.formats = formats;
    this.length = formats.length;
  }

  /**
   * ExoPlayer's get returns a TrackGroup of formats, not a Format.
   */
  public Format get(int index) {
    return formats[index];
  }
}
