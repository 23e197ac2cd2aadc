// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, old 2.x API), written from this app's
// calls: the library is not obtainable at a version this code compiles against.
package com.google.android.exoplayer2.source.hls;

import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.AdaptiveMediaSourceEventListener;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSourceInputStream;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * An HLS stream: loads the .m3u8 playlist (following a master playlist to its first variant) and
 * plays its media segments in order, each a WAV or MPEG audio body read like ExtractorMediaSource
 * reads one. A playlist with #EXT-X-ENDLIST has a duration and can seek; any other is live: play
 * starts three segments from its end and the playlist is reloaded for new segments. Playlists
 * without the #EXTM3U header fail with an IOException.
 */
public final class HlsMediaSource implements MediaSource {
  private static final int LIVE_EDGE_SEGMENTS = 3;
  private static final long MIN_RELOAD_INTERVAL_MS = 500;

  private final Uri manifestUri;
  private final DataSource.Factory dataSourceFactory;
  private final Handler eventHandler;
  private final AdaptiveMediaSourceEventListener eventListener;
  private final DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();

  public HlsMediaSource(Uri manifestUri, DataSource.Factory dataSourceFactory, Handler eventHandler, AdaptiveMediaSourceEventListener eventListener) {
    this.manifestUri = manifestUri;
    this.dataSourceFactory = dataSourceFactory;
    this.eventHandler = eventHandler;
    this.eventListener = eventListener;
  }

  @Override public void load(long positionMs, Output output) throws IOException, InterruptedException {
    Playlist playlist = loadPlaylist(manifestUri, output);
    // Only the first variant of a master playlist is played, whereas ExoPlayer's HLS source
    // switches between variants by bandwidth.
    if (playlist.segments.isEmpty() && playlist.variantUri != null) {
      playlist = loadPlaylist(playlist.variantUri, output);
    }
    boolean live = !playlist.ended;
    long durationMs = live ? C.TIME_UNSET : playlist.durationMs;
    int index = live ? Math.max(0, playlist.segments.size() - LIVE_EDGE_SEGMENTS) : playlist.indexAt(positionMs);
    long skipMs = index < playlist.segments.size() && !live ? positionMs - playlist.segments.get(index).startMs : 0;
    long nextSequence = playlist.mediaSequence + index;
    while (!output.isCanceled()) {
      boolean loaded = false;
      for (Segment segment : playlist.segments) {
        if (segment.sequence < nextSequence) {
          continue;
        }
        loadSegment(segment, skipMs, durationMs, !live, output);
        if (output.isCanceled()) {
          return;
        }
        skipMs = 0;
        nextSequence = segment.sequence + 1;
        loaded = true;
      }
      if (playlist.ended) {
        return;
      }
      if (!loaded) {
        Thread.sleep(Math.max(MIN_RELOAD_INTERVAL_MS, playlist.targetDurationMs / 2));
      }
      playlist = loadPlaylist(playlist.uri, output);
    }
  }

  private void loadSegment(Segment segment, long skipMs, long durationMs, boolean seekable, Output output) throws IOException, InterruptedException {
    DataSpec dataSpec = new DataSpec(segment.uri);
    long startMs = segment.startMs;
    long endMs = segment.startMs + segment.durationMs;
    long startedAt = SystemClock.elapsedRealtime();
    long bytes = 0;
    Format format = null;
    loadStarted(dataSpec, C.DATA_TYPE_MEDIA, startMs, endMs, startedAt);
    DataSource dataSource = dataSourceFactory.createDataSource();
    output.opened(dataSource);
    try {
      long length = dataSource.open(dataSpec);
      InputStream input = new BufferedInputStream(new DataSourceInputStream(dataSource));
      // Segments must be WAV or MPEG audio here, whereas ExoPlayer's HLS source also reads
      // MPEG-TS, fragmented MP4 and ADTS segments.
      DefaultExtractorsFactory.Header header = extractorsFactory.readHeader(input, length, segment.uri);
      format = header.format;
      output.format(format, durationMs, seekable);
      bytes = DefaultExtractorsFactory.readSamples(input, header.byteOffset(skipMs), header.dataLength, output);
      loadEnded(dataSpec, C.DATA_TYPE_MEDIA, format, startMs, endMs, startedAt, bytes, null, output.isCanceled());
    } catch (IOException e) {
      loadEnded(dataSpec, C.DATA_TYPE_MEDIA, format, startMs, endMs, startedAt, bytes, e, output.isCanceled());
      // ExoPlayer's HLS source retries failed segment and playlist loads before failing; this one
      // rethrows the first error, which ends the load.
      throw e;
    } finally {
      closeQuietly(dataSource);
    }
  }

  private Playlist loadPlaylist(Uri uri, Output output) throws IOException {
    DataSpec dataSpec = new DataSpec(uri);
    long startedAt = SystemClock.elapsedRealtime();
    ByteArrayOutputStream text = new ByteArrayOutputStream();
    loadStarted(dataSpec, C.DATA_TYPE_MANIFEST, C.TIME_UNSET, C.TIME_UNSET, startedAt);
    DataSource dataSource = dataSourceFactory.createDataSource();
    output.opened(dataSource);
    try {
      dataSource.open(dataSpec);
      byte[] buffer = new byte[4096];
      int read;
      while ((read = dataSource.read(buffer, 0, buffer.length)) != C.RESULT_END_OF_INPUT) {
        text.write(buffer, 0, read);
      }
      Playlist playlist = Playlist.parse(uri, text.toString("UTF-8"));
      loadEnded(dataSpec, C.DATA_TYPE_MANIFEST, null, C.TIME_UNSET, C.TIME_UNSET, startedAt, text.size(), null, false);
      return playlist;
    } catch (IOException e) {
      loadEnded(dataSpec, C.DATA_TYPE_MANIFEST, null, C.TIME_UNSET, C.TIME_UNSET, startedAt, text.size(), e, output.isCanceled());
      throw e;
    } finally {
      closeQuietly(dataSource);
    }
  }

  private void loadStarted(DataSpec dataSpec, int dataType, long startMs, long endMs, long startedAt) {
    if (eventHandler != null && eventListener != null) {
      int trackType = dataType == C.DATA_TYPE_MANIFEST ? C.TRACK_TYPE_UNKNOWN : C.TRACK_TYPE_DEFAULT;
      eventHandler.post(() -> eventListener.onLoadStarted(dataSpec, dataType, trackType, null, C.SELECTION_REASON_UNKNOWN, null, startMs, endMs, startedAt));
    }
  }

  /** Reports a load as completed, canceled, or failed with error. */
  private void loadEnded(DataSpec dataSpec, int dataType, Format format, long startMs, long endMs, long startedAt, long bytes, IOException error, boolean canceled) {
    if (eventHandler == null || eventListener == null) {
      return;
    }
    int trackType = dataType == C.DATA_TYPE_MANIFEST ? C.TRACK_TYPE_UNKNOWN : C.TRACK_TYPE_DEFAULT;
    long now = SystemClock.elapsedRealtime();
    int reason = C.SELECTION_REASON_UNKNOWN;
    eventHandler.post(() -> {
      if (canceled) {
        eventListener.onLoadCanceled(dataSpec, dataType, trackType, format, reason, null, startMs, endMs, now, now - startedAt, bytes);
      } else if (error != null) {
        eventListener.onLoadError(dataSpec, dataType, trackType, format, reason, null, startMs, endMs, now, now - startedAt, bytes, error, false);
      } else {
        eventListener.onLoadCompleted(dataSpec, dataType, trackType, format, reason, null, startMs, endMs, now, now - startedAt, bytes);
      }
    });
  }

  private static void closeQuietly(DataSource dataSource) {
    try {
      dataSource.close();
    } catch (IOException ignored) {
      // the load is over
    }
  }

  private static final class Segment {
    final Uri uri;
    final long sequence;
    final long startMs;
    final long durationMs;

    Segment(Uri uri, long sequence, long startMs, long durationMs) {
      this.uri = uri;
      this.sequence = sequence;
      this.startMs = startMs;
      this.durationMs = durationMs;
    }
  }

  /** A media playlist (segments) or a master playlist (variantUri, its first variant stream). */
  private static final class Playlist {
    final Uri uri;
    final List<Segment> segments = new ArrayList<>();
    Uri variantUri;
    long mediaSequence;
    long targetDurationMs;
    long durationMs;
    boolean ended;

    Playlist(Uri uri) {
      this.uri = uri;
    }

    /** The index of the segment that holds positionMs; segments.size() past the end. */
    int indexAt(long positionMs) {
      for (int i = 0; i < segments.size(); i++) {
        Segment segment = segments.get(i);
        if (positionMs < segment.startMs + segment.durationMs) {
          return i;
        }
      }
      return segments.size();
    }

    static Playlist parse(Uri uri, String text) throws IOException {
      String[] lines = text.replace("\uFEFF", "").trim().split("\\s*\\r?\\n\\s*");
      if (!lines[0].startsWith("#EXTM3U")) {
        throw new IOException("Input does not start with the #EXTM3U header: " + uri);
      }
      Playlist playlist = new Playlist(uri);
      boolean variantNext = false;
      long segmentDurationMs = 0;
      for (String line : lines) {
        if (line.startsWith("#EXT-X-STREAM-INF")) {
          variantNext = true;
        } else if (line.startsWith("#EXT-X-TARGETDURATION:")) {
          playlist.targetDurationMs = (long) (parseNumber(line) * 1000);
        } else if (line.startsWith("#EXT-X-MEDIA-SEQUENCE:")) {
          playlist.mediaSequence = (long) parseNumber(line);
        } else if (line.startsWith("#EXTINF:")) {
          segmentDurationMs = (long) (parseNumber(line) * 1000);
        } else if (line.startsWith("#EXT-X-ENDLIST")) {
          playlist.ended = true;
        } else if (!line.isEmpty() && !line.startsWith("#")) {
          Uri resolved = resolve(uri, line);
          if (variantNext) {
            if (playlist.variantUri == null) {
              playlist.variantUri = resolved;
            }
            variantNext = false;
          } else {
            playlist.segments.add(new Segment(resolved, playlist.mediaSequence + playlist.segments.size(), playlist.durationMs, segmentDurationMs));
            playlist.durationMs += segmentDurationMs;
            segmentDurationMs = 0;
          }
        }
      }
      return playlist;
    }

    /** The number after the tag's colon, up to a comma. */
    private static double parseNumber(String line) throws IOException {
      String value = line.substring(line.indexOf(':') + 1);
      int comma = value.indexOf(',');
      try {
        return Double.parseDouble((comma >= 0 ? value.substring(0, comma) : value).trim());
      } catch (NumberFormatException e) {
        throw new IOException("Invalid playlist line: " + line);
      }
    }

    private static Uri resolve(Uri base, String reference) throws IOException {
      try {
        return Uri.parse(URI.create(base.toString()).resolve(reference).toString());
      } catch (IllegalArgumentException e) {
        throw new IOException("Invalid playlist URI: " + reference);
      }
    }
  }
}
