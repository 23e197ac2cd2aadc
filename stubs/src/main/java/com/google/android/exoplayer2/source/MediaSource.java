// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, old 2.x API), written from this app's
// calls: the library is not obtainable at a version this code compiles against.
package com.google.android.exoplayer2.source;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;

/** Media the player can prepare: ExtractorMediaSource (one audio file or stream) or HlsMediaSource. */
public interface MediaSource {

  /** Receives what a source loads. Implemented by the player; called on its loading thread. */
  interface Output {
    /**
     * ExoPlayer's MediaSource has no Output or load; the player there prepares the source and
     * pulls data through the media periods it creates.
     */
    boolean isCanceled();

    /** The data source now being read; the player closes it to abort the load. */
    void opened(DataSource dataSource);

    /**
     * Audio of this format follows. durationMs is that of the whole media, C.TIME_UNSET when not
     * known (a live stream); only media with a known duration can seek.
     */
    void format(Format format, long durationMs, boolean seekable);

    /**
     * length more bytes of audio are loaded. Blocks while enough is buffered ahead of playback;
     * returns false when the load has been canceled.
     */
    boolean data(int length) throws InterruptedException;
  }

  /**
   * Loads the media from positionMs (0 for media that cannot seek) to its end, or until the
   * output is canceled. Load errors are also reported to the source's own event listener.
   */
  void load(long positionMs, Output output) throws IOException, InterruptedException;
}
