/*
 * Wraps one ExoPlayer instance that plays an audio stream from a URL and reports state changes to
 * a listener. The constructor builds the player with adaptive track selection and attaches an
 * event listener that turns player states and errors into listener calls. setUrl prepares the
 * player with a progressive source. If that load fails because no extractor recognises the format,
 * the same player is prepared again with an HLS source for the same URI. play, pause, seekTo and
 * stop act on that player, so setUrl has to run before play can produce sound.
 */
package com.ixtatia.mobile.service;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.IOException;
import java.lang.ref.WeakReference;

public class AudioController {
  public static final String TAG = "AudioController";
  /**
   * Held weakly so this object does not keep the Context alive. setUrl reads it back with get()
   * when it builds the data source factory.
   */
  private WeakReference<Context> context;
  private SimpleExoPlayer exoPlayer;
  /**
   * May be null. The player callbacks check for null before each call.
   */
  private AudioControllerListener listener;

  /**
   * Set in setUrl and replaced in the load-error callback, each time just before prepare. It
   * refers to the source most recently handed to the player.
   */
  private MediaSource mediaSource;

  public interface AudioControllerListener {
    void buffering();

    void started();

    void paused();

    void stopped();

    void finished();

    void error(Exception e);
  }

  public AudioController(Context context, final AudioControllerListener listener) {
    this.context = new WeakReference<>(context);
    this.listener = listener;

    DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
    DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
    AdaptiveTrackSelection.Factory trackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
    // Track selection adapts to the bandwidth the meter measures. The load control keeps library
    // defaults for buffering.
    exoPlayer = ExoPlayerFactory.newSimpleInstance(renderersFactory, new DefaultTrackSelector(trackSelectionFactory), new DefaultLoadControl());
    exoPlayer.addListener(new Player.EventListener() {
      @Override public void onTimelineChanged(Timeline timeline, Object manifest) {

      }

      @Override public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

      }

      @Override public void onLoadingChanged(boolean isLoading) {

      }

      // Only buffering, ready and ended are forwarded; STATE_IDLE is ignored. started() fires on
      // STATE_READY only while playWhenReady is set. Nothing here calls paused() or stopped().
      @Override public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if (listener != null) {
          switch (playbackState) {
            case Player.STATE_BUFFERING:
              listener.buffering();
              break;
            case Player.STATE_READY:
              if (playWhenReady) listener.started();
              break;
            case Player.STATE_ENDED:
              listener.finished();
              break;
            default:
              break;
          }
        }
      }

      @Override public void onRepeatModeChanged(int repeatMode) {

      }

      @Override public void onPlayerError(ExoPlaybackException error) {
        if (listener != null) {
          listener.error(error);
        }
      }

      @Override public void onPositionDiscontinuity() {

      }

      @Override public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {

      }
    });
  }

  /**
   * Parses the URL and prepares the player. Sound starts only once play() has set playWhenReady.
   * new Handler() binds event delivery to the calling thread's Looper, so this must run on a
   * thread that has one, such as the main thread.
   */
  public void setUrl(String url) {
    final Uri radioUri = Uri.parse(url);
    // The second argument is the user agent sent with HTTP requests.
    final DataSource.Factory dataSourceFactory = new DefaultDataSourceFactory(context.get(), "Exoplayer");

    DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
    final Handler audioHandler = new Handler();
    mediaSource = new ExtractorMediaSource(radioUri, dataSourceFactory, extractorsFactory, audioHandler, new ExtractorMediaSource.EventListener() {
      // Runs on the handler's thread when loading fails. Only an UnrecognizedInputFormatException
      // triggers the HLS retry. Any other IOException is only printed, and the listener is not
      // told from here.
      @Override public void onLoadError(final IOException error) {
        // Fall back to HLS when the stream is not a plain extractable format
        if (error instanceof UnrecognizedInputFormatException) {
          mediaSource = new HlsMediaSource(radioUri, dataSourceFactory, audioHandler, new AdaptiveMediaSourceEventListener() {
            @Override public void onLoadStarted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs) {

            }

            @Override public void onLoadCompleted(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {

            }

            @Override public void onLoadCanceled(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded) {

            }

            @Override public void onLoadError(DataSpec dataSpec, int dataType, int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaStartTimeMs, long mediaEndTimeMs, long elapsedRealtimeMs, long loadDurationMs, long bytesLoaded, IOException error, boolean wasCanceled) {

            }

            @Override public void onUpstreamDiscarded(int trackType, long mediaStartTimeMs, long mediaEndTimeMs) {

            }

            @Override public void onDownstreamFormatChanged(int trackType, Format trackFormat, int trackSelectionReason, Object trackSelectionData, long mediaTimeMs) {

            }
          });

          // Preparing again swaps the failed extractor source for the HLS source on the same
          // player. A playWhenReady already set by play() carries over.
          exoPlayer.prepare(mediaSource);
        } else {
          error.printStackTrace();
        }
      }
    });

    exoPlayer.prepare(mediaSource);
  }

  public void play() {
    if (exoPlayer != null) {
      exoPlayer.setPlayWhenReady(true);
    }
  }

  public void pause() {
    // Acts only when playWhenReady is set, so pausing an already paused player does nothing.
    if (exoPlayer != null && exoPlayer.getPlayWhenReady()) {
      exoPlayer.setPlayWhenReady(false);
    }
  }

  public void stop() {
    // Stops and releases only if the player is loading, playing an ad or reports a duration other
    // than 0. Otherwise the call returns without touching the player.
    if (exoPlayer != null && (exoPlayer.isLoading() || exoPlayer.isPlayingAd() || exoPlayer.getDuration() != 0)) {
      exoPlayer.stop();
      exoPlayer.release();
    }
  }

  public void seekTo(long time) {
    exoPlayer.seekTo(time);
  }

  public long getDuration() {
    return exoPlayer != null ? exoPlayer.getDuration() : 0L;
  }

  public long getCurrentPosition() {
    // Reports 0 whenever playWhenReady is false, so a paused player sitting at 30000 ms still
    // returns 0.
    return isPlaying() ? exoPlayer.getCurrentPosition() : 0L;
  }

  /**
   * Reflects the playWhenReady flag rather than audible output. It is already true while the
   * player is still buffering after play().
   */
  public boolean isPlaying() {
    if (exoPlayer != null) {
      return exoPlayer.getPlayWhenReady();
    }

    return false;
  }

  /**
   * Converts the alarm stream type into the matching usage and content type and sets them as the
   * player's audio attributes, so output is treated as alarm audio.
   */
  public void setStreamToAlarm() {
    int alarmUsage = Util.getAudioUsageForStreamType(C.STREAM_TYPE_ALARM);
    int alarmContentType = Util.getAudioContentTypeForStreamType(C.STREAM_TYPE_ALARM);

    AudioAttributes.Builder builder = new AudioAttributes.Builder();
    builder.setUsage(alarmUsage).setContentType(alarmContentType);
    exoPlayer.setAudioAttributes(builder.build());
  }
}
