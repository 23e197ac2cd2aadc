package com.ixtatia.mobile.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Parses a pls file
 * 
 */
public class PlsParser implements PlaylistParser {

  private final BufferedReader reader;

  /**
   * Opens the file at once with a 1024-char buffer, so a missing file fails here rather than in
   * getUrls.
   */
  public PlsParser(File playlist)  throws FileNotFoundException {
    reader = new BufferedReader(new FileReader(playlist), 1024);
  }

  /**
   * Parses the underlying playlist file
   * 
   * @return a List of stream URLs
   */
  public List<String> getUrls() {
    // Consumes and closes the reader, so a second call returns an empty list.
    final LinkedList<String> entries = new LinkedList<String>();
    // a failed read ends the list there
    String readLine = "";
    do {
      try {
        readLine = this.reader.readLine();
        String line = parseLine(readLine);
        if (line != null && !line.equals("")) {
          entries.add(line);
        }
      } catch (IOException e) {
        e.printStackTrace();
        readLine = null;
      }

    } while (readLine != null);
    try {
      this.reader.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
    return entries;
  }

  private String parseLine(String line) {
    if (line == null)
      return null;
    line = line.trim();

    if(line.indexOf("http")>=0)
    	return line.substring(line.indexOf("http"));
    
    return "";
  }

}
