// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, old 2.x API), written from this app's
// calls: the library is not obtainable at a version this code compiles against.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import java.io.IOException;

/** Thrown when the loaded body is neither WAV nor MPEG audio. */
public final class UnrecognizedInputFormatException extends IOException {
  /**
   * ExoPlayer's extends ParserException, itself an IOException.
   */
  public final Uri uri;

  public UnrecognizedInputFormatException(String message, Uri uri) {
    super(message);
    this.uri = uri;
  }
}
