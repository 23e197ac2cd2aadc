/*
 * Extracts stream URLs from a playlist file. It keeps, in file order, each line that is not blank
 * and whose first non-space character is neither '#' nor '<'.
 */
package com.ixtatia.mobile.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads playlist lines through a 1024-character buffer. The reader is consumed and closed by the
 * first getUrls call; a read error ends the list there.
 */
public class M3uParser implements PlaylistParser {

    private final BufferedReader reader;

    /**
     * Opens the file at once, so a missing file throws FileNotFoundException here rather than in
     * getUrls.
     */
    public M3uParser(File file) throws FileNotFoundException {
        reader = new BufferedReader(new FileReader(file), 1024);
    }

    @Override
    public List<String> getUrls() {
        List<String> list = new LinkedList<String>();

        // The loop ends at end of file, when readLine returns null, or at the first IOException.
        while (true) {
            try {
                String line = reader.readLine();
                if (line == null) {
                    break;
                }

                if (!isUrl(line)) {
                    continue;
                }

                // The line is added untrimmed, so surrounding spaces stay in the URL.
                list.add(line);
            } catch (IOException e) {
                e.printStackTrace();
                break;
            }
        }

        try {
            reader.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return list;
    }


    /**
     * Example: "  #EXTINF:-1,Radio" trims to start with '#' and is rejected. A line of only spaces
     * trims to empty and is rejected. A line starting with http passes.
     */
    public boolean isUrl(String url)
    {
        String trimmed = url.trim();
        if (trimmed.length() <= 0 || trimmed.charAt(0) == '#' || trimmed.charAt(0)=='<'){
            return false;
        }
        return true;
    }

}
