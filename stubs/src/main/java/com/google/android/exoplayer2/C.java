// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, old 2.x API), written from this app's
// calls: the library is not obtainable at a version this code compiles against.
package com.google.android.exoplayer2;

import android.media.AudioAttributes;
import android.media.AudioManager;

/** Constants, with the values the library gives them. */
public final class C {
  /** A time or duration that is not known, e.g. the duration of a live stream. */
  public static final long TIME_UNSET = Long.MIN_VALUE + 1;
  /** A byte length that is not known. */
  public static final long LENGTH_UNSET = -1;
  public static final int RESULT_END_OF_INPUT = -1;

  public static final int STREAM_TYPE_ALARM = AudioManager.STREAM_ALARM;
  public static final int STREAM_TYPE_MUSIC = AudioManager.STREAM_MUSIC;
  public static final int STREAM_TYPE_NOTIFICATION = AudioManager.STREAM_NOTIFICATION;
  public static final int STREAM_TYPE_RING = AudioManager.STREAM_RING;
  public static final int STREAM_TYPE_SYSTEM = AudioManager.STREAM_SYSTEM;
  public static final int STREAM_TYPE_VOICE_CALL = AudioManager.STREAM_VOICE_CALL;

  public static final int USAGE_ALARM = AudioAttributes.USAGE_ALARM;
  public static final int USAGE_MEDIA = AudioAttributes.USAGE_MEDIA;
  public static final int USAGE_NOTIFICATION = AudioAttributes.USAGE_NOTIFICATION;
  public static final int USAGE_NOTIFICATION_RINGTONE = AudioAttributes.USAGE_NOTIFICATION_RINGTONE;
  public static final int USAGE_ASSISTANCE_SONIFICATION = AudioAttributes.USAGE_ASSISTANCE_SONIFICATION;
  public static final int USAGE_VOICE_COMMUNICATION = AudioAttributes.USAGE_VOICE_COMMUNICATION;

  public static final int CONTENT_TYPE_MUSIC = AudioAttributes.CONTENT_TYPE_MUSIC;
  public static final int CONTENT_TYPE_SONIFICATION = AudioAttributes.CONTENT_TYPE_SONIFICATION;
  public static final int CONTENT_TYPE_SPEECH = AudioAttributes.CONTENT_TYPE_SPEECH;
  public static final int CONTENT_TYPE_UNKNOWN = AudioAttributes.CONTENT_TYPE_UNKNOWN;

  /** Load event data types: media data, and a manifest (an HLS playlist). */
  public static final int DATA_TYPE_MEDIA = 1;
  public static final int DATA_TYPE_MANIFEST = 4;
  public static final int TRACK_TYPE_UNKNOWN = -1;
  public static final int TRACK_TYPE_DEFAULT = 0;
  public static final int SELECTION_REASON_UNKNOWN = 0;

  private C() {}
}
