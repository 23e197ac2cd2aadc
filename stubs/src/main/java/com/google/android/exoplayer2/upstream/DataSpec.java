// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, old 2.x API), written from this app's
// calls: the library is not obtainable at a version this code compiles against.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

import com.google.android.exoplayer2.C;

/** A region of data to load: from byte position, length bytes (C.LENGTH_UNSET: to the end). */
public final class DataSpec {
  public final Uri uri;
  public final long position;
  public final long length;

  public DataSpec(Uri uri) {
    this(uri, 0, C.LENGTH_UNSET);
  }

  public DataSpec(Uri uri, long position, long length) {
    this.uri = uri;
    this.position = position;
    this.length = length;
  }

  @Override public String toString() {
    return "DataSpec[" + uri + ", " + position + ", " + length + "]";
  }
}
