// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, old 2.x API), written from this app's
// calls: the library is not obtainable at a version this code compiles against.
package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.C;

/** How the player's audio is to be routed. Kept by SimpleExoPlayer; this stand-in makes no sound. */
public final class AudioAttributes {
  public final int contentType;
  public final int usage;

  /**
   * Unlike ExoPlayer's, holds no flags, and the builder has no setFlags.
   */
  private AudioAttributes(int contentType, int usage) {
    this.contentType = contentType;
    this.usage = usage;
  }

  public static final class Builder {
    private int contentType = C.CONTENT_TYPE_UNKNOWN;
    private int usage = C.USAGE_MEDIA;

    public Builder setContentType(int contentType) {
      this.contentType = contentType;
      return this;
    }

    public Builder setUsage(int usage) {
      this.usage = usage;
      return this;
    }

    public AudioAttributes build() {
      return new AudioAttributes(contentType, usage);
    }
  }
}
