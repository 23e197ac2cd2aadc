// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, old 2.x API), written from this app's
// calls: the library is not obtainable at a version this code compiles against.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/** Reads the data of a DataSpec. close() may be called from another thread to abort a read. */
public interface DataSource {

  interface Factory {
    DataSource createDataSource();
  }

  /** Returns the number of bytes that can be read, or C.LENGTH_UNSET when not known. */
  long open(DataSpec dataSpec) throws IOException;

  /** Returns the number of bytes read, or C.RESULT_END_OF_INPUT at the end. */
  int read(byte[] buffer, int offset, int readLength) throws IOException;

  void close() throws IOException;
}
