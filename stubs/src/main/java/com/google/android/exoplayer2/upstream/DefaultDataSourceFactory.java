// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, old 2.x API), written from this app's
// calls: the library is not obtainable at a version this code compiles against.
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import com.google.android.exoplayer2.C;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Makes data sources that load http(s) URIs with HttpURLConnection (sending the user agent given
 * here, and a Range header for a DataSpec that starts past 0), file URIs from the file system and
 * any other URI through the ContentResolver.
 */
public final class DefaultDataSourceFactory implements DataSource.Factory {
  private static final int CONNECT_TIMEOUT_MS = 8000;
  private static final int READ_TIMEOUT_MS = 8000;

  private final Context context;
  private final String userAgent;

  public DefaultDataSourceFactory(Context context, String userAgent) {
    this.context = context != null ? context.getApplicationContext() : null;
    this.userAgent = userAgent;
  }

  @Override public DataSource createDataSource() {
    return new DefaultDataSource();
  }

  private final class DefaultDataSource implements DataSource {
    private Uri uri;
    private volatile HttpURLConnection connection;
    private volatile InputStream stream;
    private long bytesRemaining;

    @Override public long open(DataSpec dataSpec) throws IOException {
      uri = dataSpec.uri;
      String scheme = uri.getScheme();
      long length;
      if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
        length = openHttp(dataSpec);
      } else if (scheme == null || "file".equalsIgnoreCase(scheme)) {
        File file = new File(uri.getPath());
        stream = new FileInputStream(file);
        skipFully(stream, dataSpec.position);
        length = Math.max(0, file.length() - dataSpec.position);
      } else {
        if (context == null) {
          throw new FileNotFoundException("No context to open " + uri);
        }
        stream = context.getContentResolver().openInputStream(uri);
        if (stream == null) {
          throw new FileNotFoundException("Could not open " + uri);
        }
        skipFully(stream, dataSpec.position);
        length = C.LENGTH_UNSET;
      }
      if (dataSpec.length != C.LENGTH_UNSET) {
        length = length == C.LENGTH_UNSET ? dataSpec.length : Math.min(length, dataSpec.length);
      }
      bytesRemaining = length;
      return length;
    }

    private long openHttp(DataSpec dataSpec) throws IOException {
      HttpURLConnection connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
      this.connection = connection;
      connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
      connection.setReadTimeout(READ_TIMEOUT_MS);
      if (userAgent != null) {
        connection.setRequestProperty("User-Agent", userAgent);
      }
      connection.setRequestProperty("Accept-Encoding", "identity");
      if (dataSpec.position != 0 || dataSpec.length != C.LENGTH_UNSET) {
        String range = "bytes=" + dataSpec.position + "-";
        if (dataSpec.length != C.LENGTH_UNSET) {
          range += dataSpec.position + dataSpec.length - 1;
        }
        connection.setRequestProperty("Range", range);
      }
      int responseCode = connection.getResponseCode();
      if (responseCode < 200 || responseCode > 299) {
        connection.disconnect();
        this.connection = null;
        // A plain IOException here; ExoPlayer throws InvalidResponseCodeException, which carries
        // the response code and headers.
        throw new IOException("Response code: " + responseCode + " for " + uri);
      }
      long length = C.LENGTH_UNSET;
      String contentLength = connection.getHeaderField("Content-Length");
      if (contentLength != null) {
        try {
          length = Long.parseLong(contentLength.trim());
        } catch (NumberFormatException e) {
          length = C.LENGTH_UNSET;
        }
      }
      stream = connection.getInputStream();
      // A server that ignores the Range header sends the whole body: skip to the position.
      if (responseCode == 200 && dataSpec.position != 0) {
        skipFully(stream, dataSpec.position);
        if (length != C.LENGTH_UNSET) {
          length = Math.max(0, length - dataSpec.position);
        }
      }
      return length;
    }

    @Override public int read(byte[] buffer, int offset, int readLength) throws IOException {
      InputStream stream = this.stream;
      if (stream == null) {
        throw new IOException("Not open");
      }
      if (bytesRemaining == 0) {
        return C.RESULT_END_OF_INPUT;
      }
      if (bytesRemaining != C.LENGTH_UNSET) {
        readLength = (int) Math.min(readLength, bytesRemaining);
      }
      int read = stream.read(buffer, offset, readLength);
      if (read == -1) {
        return C.RESULT_END_OF_INPUT;
      }
      if (bytesRemaining != C.LENGTH_UNSET) {
        bytesRemaining -= read;
      }
      return read;
    }

    @Override public void close() throws IOException {
      InputStream stream = this.stream;
      HttpURLConnection connection = this.connection;
      this.stream = null;
      this.connection = null;
      // Disconnecting first closes the socket, which also ends a read blocked on another thread.
      if (connection != null) {
        connection.disconnect();
      }
      if (stream != null) {
        stream.close();
      }
    }
  }

  private static void skipFully(InputStream stream, long bytes) throws IOException {
    byte[] buffer = new byte[4096];
    while (bytes > 0) {
      int read = stream.read(buffer, 0, (int) Math.min(buffer.length, bytes));
      if (read == -1) {
        return;
      }
      bytes -= read;
    }
  }
}
