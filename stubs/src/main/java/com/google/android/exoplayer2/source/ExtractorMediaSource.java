// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, old 2.x API), written from this app's
// calls: the library is not obtainable at a version this code compiles against.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A single audio file or stream, recognised by DefaultExtractorsFactory. Each load error (an
 * UnrecognizedInputFormatException for a body that is not audio) is posted to the event listener
 * on eventHandler before the player reports it as a player error.
 */
public final class ExtractorMediaSource implements MediaSource {

  public interface EventListener {
    void onLoadError(IOException error);
  }

  private final Uri uri;
  private final DataSource.Factory dataSourceFactory;
  private final DefaultExtractorsFactory extractorsFactory;
  private final Handler eventHandler;
  private final EventListener eventListener;
  /** The header read by the first load: a seek then requests the data from its byte offset. */
  private volatile DefaultExtractorsFactory.Header header;

  public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory, DefaultExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
    this.uri = uri;
    this.dataSourceFactory = dataSourceFactory;
    this.extractorsFactory = extractorsFactory;
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
  }

  /**
   * ExoPlayer's source instead prepares and creates media periods that the player drives; here
   * load reads the whole stream itself, reopening the DataSource at the seek's byte offset.
   */
  @Override public void load(long positionMs, Output output) throws IOException, InterruptedException {
    DataSource dataSource = dataSourceFactory.createDataSource();
    output.opened(dataSource);
    try {
      DefaultExtractorsFactory.Header header = this.header;
      InputStream input;
      long skipBytes = 0;
      long length;
      if (header != null && header.durationMs != C.TIME_UNSET && positionMs > 0) {
        long offset = header.byteOffset(positionMs);
        if (offset >= header.dataLength) {
          // A seek to the end: nothing is left to load, so playback ends there.
          output.format(header.format, header.durationMs, true);
          return;
        }
        dataSource.open(new DataSpec(uri, header.dataOffset + offset, C.LENGTH_UNSET));
        input = new BufferedInputStream(new DataSourceInputStream(dataSource));
        length = header.dataLength - offset;
      } else {
        long inputLength = dataSource.open(new DataSpec(uri));
        input = new BufferedInputStream(new DataSourceInputStream(dataSource));
        header = extractorsFactory.readHeader(input, inputLength, uri);
        this.header = header;
        if (header.durationMs != C.TIME_UNSET) {
          skipBytes = header.byteOffset(positionMs);
        }
        length = header.dataLength;
      }
      output.format(header.format, header.durationMs, header.durationMs != C.TIME_UNSET);
      DefaultExtractorsFactory.readSamples(input, skipBytes, length, output);
    } catch (final IOException e) {
      if (!output.isCanceled() && eventHandler != null && eventListener != null) {
        eventHandler.post(() -> eventListener.onLoadError(e));
      }
      // ExoPlayer's source retries a failed load a few times before it becomes a player error;
      // this one rethrows the first failure.
      throw e;
    } finally {
      closeQuietly(dataSource);
    }
  }

  /** Closing only ends the connection; what it could report no longer matters to the load. */
  static void closeQuietly(DataSource dataSource) {
    try {
      dataSource.close();
    } catch (IOException ignored) {
      // already read what was needed, or canceled
    }
  }
}
