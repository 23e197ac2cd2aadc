package com.ixtatia.mobile.util;

import java.util.List;

/**
 * Common contract for playlist formats, so callers get stream URLs without knowing the file
 * format.
 */
public interface PlaylistParser {
  /**
   * Parses the underlying playlist file. A playlist might have multiple
   * streams.
   * 
   * @return a List of stream URLs
   */
  public List<String> getUrls();
}
