// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, old 2.x API), written from this app's
// calls: the library is not obtainable at a version this code compiles against.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {
  /** Not prepared, stopped, or failed. */
  int STATE_IDLE = 1;
  /** Waiting for data: before the first audio is recognised, after a seek, or when the stream stalls. */
  int STATE_BUFFERING = 2;
  /** Audio is available; the position advances while playWhenReady is set. */
  int STATE_READY = 3;
  /** Played to the end of the media. */
  int STATE_ENDED = 4;

  /** Called on the thread that created the player (the main looper in this app). */
  interface EventListener {
    void onTimelineChanged(Timeline timeline, Object manifest);

    void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

    void onLoadingChanged(boolean isLoading);

    void onPlayerStateChanged(boolean playWhenReady, int playbackState);

    void onRepeatModeChanged(int repeatMode);

    void onPlayerError(ExoPlaybackException error);

    void onPositionDiscontinuity();

    void onPlaybackParametersChanged(PlaybackParameters playbackParameters);
  }

  void addListener(EventListener listener);

  void removeListener(EventListener listener);

  int getPlaybackState();

  void setPlayWhenReady(boolean playWhenReady);

  boolean getPlayWhenReady();

  boolean isLoading();

  boolean isPlayingAd();

  void seekTo(long positionMs);

  void stop();

  void release();

  long getDuration();

  long getCurrentPosition();

  long getBufferedPosition();
}
