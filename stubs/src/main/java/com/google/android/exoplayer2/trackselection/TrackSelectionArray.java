// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, old 2.x API), written from this app's
// calls: the library is not obtainable at a version this code compiles against.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.Format;

/** The formats being played, one per track. */
public final class TrackSelectionArray {
  public final int length;
  private final Format[] formats;

  /**
   * Holds Formats here; ExoPlayer's array holds TrackSelection objects instead.
   */
  public TrackSelectionArray(Format... formats) {
    this.formats = formats;
    this.length = formats.length;
  }

  public Format get(int index) {
    return formats[index];
  }
}
