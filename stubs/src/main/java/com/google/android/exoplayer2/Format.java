// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, old 2.x API), written from this app's
// calls: the library is not obtainable at a version this code compiles against.
package com.google.android.exoplayer2;

/** The format of a recognised audio stream, as read from its header. */
public final class Format {
  /** "audio/raw" (WAV PCM), "audio/mpeg" (MPEG layer III), "audio/mpeg-L1" or "audio/mpeg-L2". */
  public final String sampleMimeType;
  /** Bits per second; a whole number of bytes per second for WAV. */
  public final int bitrate;
  public final int channelCount;
  public final int sampleRate;

  public Format(String sampleMimeType, int bitrate, int channelCount, int sampleRate) {
    this.sampleMimeType = sampleMimeType;
    this.bitrate = bitrate;
    this.channelCount = channelCount;
    this.sampleRate = sampleRate;
  }

  /**
   * Only these four fields are compared, where the library's Format.equals also compares its other
   * fields, such as id and language.
   */
  @Override public boolean equals(Object obj) {
    if (!(obj instanceof Format)) {
      return false;
    }
    Format other = (Format) obj;
    return sampleMimeType.equals(other.sampleMimeType) && bitrate == other.bitrate
        && channelCount == other.channelCount && sampleRate == other.sampleRate;
  }

  @Override public int hashCode() {
    return ((sampleMimeType.hashCode() * 31 + bitrate) * 31 + channelCount) * 31 + sampleRate;
  }

  @Override public String toString() {
    return "Format(" + sampleMimeType + ", " + bitrate + " bit/s, " + channelCount + " ch, " + sampleRate + " Hz)";
  }
}
