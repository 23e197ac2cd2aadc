// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, old 2.x API), written from this app's
// calls: the library is not obtainable at a version this code compiles against.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.audio.AudioAttributes;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Plays a MediaSource without sound output (that is the device's part): a loading thread reads the
 * media over HTTP and a playback thread consumes it in real time (bytes divided by the byte rate
 * of the recognised format), wall-clock time measured with System.nanoTime.
 *
 * <p>Listener events are posted to the Looper of the thread that created the player (the main
 * Looper in this app), so under Robolectric they arrive when that looper is idled. After prepare:
 * STATE_BUFFERING; STATE_READY once the first audio data is recognised and loaded; STATE_ENDED
 * when played to the end of finite media. When playback catches up with the loaded data for more
 * than a second, STATE_BUFFERING again until 5 s are buffered (or the load has ended). A failed
 * load is reported as onPlayerError (an ExoPlaybackException whose cause is the IOException, e.g.
 * UnrecognizedInputFormatException) and then STATE_IDLE; the error is dropped if the player has
 * been prepared again in the meantime (which a source's own error listener may do). Every change
 * of playWhenReady or of the state is reported with onPlayerStateChanged.
 */
public class SimpleExoPlayer implements Player {
  private static final long TICK_MS = 10;
  /** How long playback may wait for data (the network delivering in bursts) before it rebuffers. */
  private static final long STALL_TOLERANCE_NS = 1000 * 1000000L;

  private final DefaultLoadControl loadControl;
  private final Handler eventHandler;
  private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
  private volatile boolean released;
  private AudioAttributes audioAttributes = new AudioAttributes.Builder().build();

  // Guarded by this.
  private MediaSource mediaSource;
  private Loading loading;
  private int playbackState = STATE_IDLE;
  private boolean playWhenReady;
  private boolean isLoading;
  private Format format;
  private long durationMs = C.TIME_UNSET;
  private boolean seekable;
  /** The playback position at clockNanos. */
  private long positionMs;
  private long clockNanos;
  private long bufferedMs;
  private boolean loadingEnded;
  private boolean rebuffering;
  /** When playback started to wait for data, or 0. */
  private long stallNanos;

  SimpleExoPlayer(DefaultLoadControl loadControl) {
    this.loadControl = loadControl;
    Looper looper = Looper.myLooper();
    eventHandler = new Handler(looper != null ? looper : Looper.getMainLooper());
  }

  @Override public void addListener(EventListener listener) {
    listeners.add(listener);
  }

  @Override public void removeListener(EventListener listener) {
    listeners.remove(listener);
  }

  /** Starts loading mediaSource from its start, replacing what was prepared before. */
  public synchronized void prepare(MediaSource mediaSource) {
    this.mediaSource = mediaSource;
    format = null;
    durationMs = C.TIME_UNSET;
    seekable = false;
    startLoading(0);
  }

  @Override public synchronized void setPlayWhenReady(boolean playWhenReady) {
    if (this.playWhenReady != playWhenReady) {
      rebaseClock();
      this.playWhenReady = playWhenReady;
      notifyPlayerStateChanged();
    }
  }

  @Override public synchronized boolean getPlayWhenReady() {
    return playWhenReady;
  }

  @Override public synchronized int getPlaybackState() {
    return playbackState;
  }

  @Override public synchronized boolean isLoading() {
    return isLoading;
  }

  /** There are no ads here. */
  @Override public boolean isPlayingAd() {
    return false;
  }

  /**
   * Media with a known duration restarts loading at positionMs (clamped to the duration); a live
   * stream cannot seek and restarts from its current point at position 0.
   */
  @Override public synchronized void seekTo(long positionMs) {
    if (mediaSource == null) {
      this.positionMs = Math.max(0, positionMs);
      return;
    }
    long target = 0;
    if (seekable) {
      target = Math.max(0, durationMs != C.TIME_UNSET ? Math.min(positionMs, durationMs) : positionMs);
    }
    startLoading(target);
    post(() -> {
      for (EventListener listener : listeners) {
        listener.onPositionDiscontinuity();
      }
    });
  }

  @Override public synchronized void stop() {
    if (loading != null) {
      loading.cancel();
      loading = null;
    }
    mediaSource = null;
    setLoading(false);
    setState(STATE_IDLE);
  }

  /** Ends loading; no further events are delivered, including those not yet delivered. */
  @Override public synchronized void release() {
    if (loading != null) {
      loading.cancel();
      loading = null;
    }
    mediaSource = null;
    released = true;
    playbackState = STATE_IDLE;
    eventHandler.removeCallbacksAndMessages(null);
  }

  /** C.TIME_UNSET until the duration is known, and for a live stream. */
  @Override public synchronized long getDuration() {
    return durationMs;
  }

  @Override public synchronized long getCurrentPosition() {
    return position();
  }

  @Override public synchronized long getBufferedPosition() {
    return bufferedMs;
  }

  /** Kept for the audio output; this stand-in has none. */
  public synchronized void setAudioAttributes(AudioAttributes audioAttributes) {
    this.audioAttributes = audioAttributes;
  }

  public synchronized AudioAttributes getAudioAttributes() {
    return audioAttributes;
  }

  private void startLoading(long startMs) {
    if (loading != null) {
      loading.cancel();
    }
    positionMs = startMs;
    bufferedMs = startMs;
    clockNanos = System.nanoTime();
    loadingEnded = false;
    rebuffering = false;
    stallNanos = 0;
    loading = new Loading(mediaSource, startMs);
    setLoading(true);
    setState(STATE_BUFFERING);
    loading.start();
  }

  private long position() {
    long position = positionMs;
    if (playbackState == STATE_READY && playWhenReady) {
      position += (System.nanoTime() - clockNanos) / 1000000;
    }
    return Math.min(position, bufferedMs);
  }

  private void rebaseClock() {
    positionMs = position();
    clockNanos = System.nanoTime();
    stallNanos = 0;
  }

  private void setState(int state) {
    if (playbackState != state) {
      rebaseClock();
      playbackState = state;
      notifyPlayerStateChanged();
    }
  }

  private void setLoading(boolean isLoading) {
    if (this.isLoading != isLoading) {
      this.isLoading = isLoading;
      post(() -> {
        for (EventListener listener : listeners) {
          listener.onLoadingChanged(isLoading);
        }
      });
    }
  }

  private void notifyPlayerStateChanged() {
    boolean playWhenReady = this.playWhenReady;
    int playbackState = this.playbackState;
    post(() -> {
      for (EventListener listener : listeners) {
        listener.onPlayerStateChanged(playWhenReady, playbackState);
      }
    });
  }

  private void post(Runnable event) {
    eventHandler.post(() -> {
      if (!released) {
        event.run();
      }
    });
  }

  /** One step of the playback thread: moves between READY, BUFFERING and ENDED. */
  private void tick() {
    long now = System.nanoTime();
    if (playbackState == STATE_READY && playWhenReady) {
      if (positionMs + (now - clockNanos) / 1000000 < bufferedMs) {
        stallNanos = 0;
        return;
      }
      // Played all that is loaded: wait for data with the clock held at the buffered position.
      positionMs = bufferedMs;
      clockNanos = now;
      if (loadingEnded) {
        setState(STATE_ENDED);
      } else if (stallNanos == 0) {
        stallNanos = now;
      } else if (now - stallNanos >= STALL_TOLERANCE_NS) {
        rebuffering = true;
        setState(STATE_BUFFERING);
      }
    } else if (playbackState == STATE_BUFFERING) {
      long bufferedAheadMs = bufferedMs - positionMs;
      if (loadingEnded && bufferedAheadMs <= 0) {
        setState(STATE_ENDED);
      } else if (format != null && bufferedAheadMs > 0 && (loadingEnded || loadControl.shouldStartPlayback(bufferedAheadMs, rebuffering))) {
        setState(STATE_READY);
      }
    }
  }

  /** One load of the media source, from one start position, with its loading and playback threads. */
  private final class Loading implements MediaSource.Output {
    private final MediaSource source;
    private final long startMs;
    private final Thread loader = new Thread(this::load, "ExoPlayer:Loader");
    private final Thread playback = new Thread(this::play, "ExoPlayer:Playback");
    private volatile boolean canceled;
    private volatile DataSource dataSource;
    // Guarded by SimpleExoPlayer.this: where the audio of the current format started, and how
    // much of it has been loaded.
    private long sectionStartMs;
    private long sectionBytes;
    private long byteRate = 1;

    Loading(MediaSource source, long startMs) {
      this.source = source;
      this.startMs = startMs;
      loader.setDaemon(true);
      playback.setDaemon(true);
    }

    void start() {
      loader.start();
      playback.start();
    }

    void cancel() {
      canceled = true;
      loader.interrupt();
      playback.interrupt();
      DataSource dataSource = this.dataSource;
      if (dataSource != null) {
        try {
          dataSource.close();
        } catch (IOException ignored) {
          // the load is abandoned
        }
      }
    }

    private void load() {
      try {
        source.load(startMs, this);
        synchronized (SimpleExoPlayer.this) {
          if (loading == this) {
            loadingEnded = true;
            setLoading(false);
          }
        }
      } catch (InterruptedException e) {
        // canceled
      } catch (IOException e) {
        fail(ExoPlaybackException.createForSource(e));
      } catch (RuntimeException e) {
        fail(ExoPlaybackException.createForUnexpected(e));
      }
    }

    private void play() {
      while (true) {
        synchronized (SimpleExoPlayer.this) {
          if (loading != this) {
            return;
          }
          tick();
          if (playbackState == STATE_ENDED) {
            return;
          }
        }
        try {
          Thread.sleep(TICK_MS);
        } catch (InterruptedException e) {
          return;
        }
      }
    }

    /**
     * Posted behind the error event the source has posted, so that a prepare() made there (the
     * app's HLS fallback) replaces this load and the error is dropped.
     */
    private void fail(ExoPlaybackException error) {
      if (canceled) {
        return;
      }
      post(() -> {
        synchronized (SimpleExoPlayer.this) {
          if (loading != this) {
            return;
          }
          cancel();
          loading = null;
          mediaSource = null;
          setLoading(false);
        }
        for (EventListener listener : listeners) {
          listener.onPlayerError(error);
        }
        synchronized (SimpleExoPlayer.this) {
          setState(STATE_IDLE);
        }
      });
    }

    @Override public boolean isCanceled() {
      return canceled;
    }

    @Override public void opened(DataSource dataSource) {
      this.dataSource = dataSource;
    }

    @Override public void format(Format format, long durationMs, boolean seekable) {
      synchronized (SimpleExoPlayer.this) {
        if (loading != this) {
          return;
        }
        sectionStartMs = bufferedMs;
        sectionBytes = 0;
        byteRate = Math.max(1, format.bitrate / 8);
        if (durationMs != SimpleExoPlayer.this.durationMs || seekable != SimpleExoPlayer.this.seekable) {
          SimpleExoPlayer.this.durationMs = durationMs;
          SimpleExoPlayer.this.seekable = seekable;
          Timeline timeline = new Timeline(durationMs, seekable);
          post(() -> {
            for (EventListener listener : listeners) {
              listener.onTimelineChanged(timeline, null);
            }
          });
        }
        if (!format.equals(SimpleExoPlayer.this.format)) {
          SimpleExoPlayer.this.format = format;
          post(() -> {
            for (EventListener listener : listeners) {
              listener.onTracksChanged(new TrackGroupArray(format), new TrackSelectionArray(format));
            }
          });
        }
      }
    }

    @Override public boolean data(int length) throws InterruptedException {
      synchronized (SimpleExoPlayer.this) {
        if (loading != this) {
          return false;
        }
        sectionBytes += length;
        bufferedMs = sectionStartMs + sectionBytes * 1000 / byteRate;
      }
      while (true) {
        synchronized (SimpleExoPlayer.this) {
          if (loading != this) {
            return false;
          }
          boolean continueLoading = loadControl.shouldContinueLoading(bufferedMs - position());
          setLoading(continueLoading);
          if (continueLoading) {
            return true;
          }
        }
        Thread.sleep(TICK_MS * 10);
      }
    }
  }
}
