// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, old 2.x API), written from this app's
// calls: the library is not obtainable at a version this code compiles against.
package com.google.android.exoplayer2.upstream;

import com.google.android.exoplayer2.C;

import java.io.IOException;
import java.io.InputStream;

/** Reads an opened DataSource as an InputStream. */
public final class DataSourceInputStream extends InputStream {
  private final DataSource dataSource;
  private final byte[] singleByte = new byte[1];

  /**
   * Takes an already opened source; ExoPlayer's constructor takes a DataSpec and opens it on first
   * read.
   */
  public DataSourceInputStream(DataSource openedDataSource) {
    this.dataSource = openedDataSource;
  }

  @Override public int read() throws IOException {
    return read(singleByte, 0, 1) == -1 ? -1 : singleByte[0] & 0xFF;
  }

  @Override public int read(byte[] buffer, int offset, int length) throws IOException {
    if (length == 0) {
      return 0;
    }
    int read = dataSource.read(buffer, offset, length);
    return read == C.RESULT_END_OF_INPUT ? -1 : read;
  }

  @Override public void close() throws IOException {
    dataSource.close();
  }
}
