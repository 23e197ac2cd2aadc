// Stand-in for ExoPlayer 2 (com.google.android.exoplayer2, old 2.x API), written from this app's
// calls: the library is not obtainable at a version this code compiles against.
package com.google.android.exoplayer2.extractor;

import android.net.Uri;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.UnrecognizedInputFormatException;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Recognises audio streams by their header: WAV (RIFF/WAVE with PCM or float samples: byte rate
 * and, when the data chunk has a length, the duration) and MPEG audio (layer I, II or III, after an
 * optional ID3v2 tag; the bitrate of the first frame, confirmed by the frame that follows it when
 * there is one; the duration only when the length of the input is known). Anything else raises
 * UnrecognizedInputFormatException.
 */
public final class DefaultExtractorsFactory {
  /** How far past an ID3 tag a frame sync is looked for. */
  private static final int MAX_SYNC_BYTES = 16 * 1024;
  private static final int MAX_FRAME_BYTES = 4 + 2881;
  private static final int WAVE_FORMAT_PCM = 1;
  private static final int WAVE_FORMAT_IEEE_FLOAT = 3;
  private static final int WAVE_FORMAT_EXTENSIBLE = 0xFFFE;
  private static final int[] MPEG_SAMPLE_RATES = {44100, 48000, 32000};
  private static final int[][] MPEG_BITRATES_KBPS = {
      {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, // MPEG-1 layer I
      {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384}, // MPEG-1 layer II
      {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}, // MPEG-1 layer III
      {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256}, // MPEG-2/2.5 layer I
      {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160}, // MPEG-2/2.5 layers II, III
  };

  /**
   * ExoPlayer's DefaultExtractorsFactory only implements createExtractors(), returning Extractor
   * instances that the player drives through its own loading code; it has no readHeader, Header or
   * readSamples, which are the stub's own.
   */
  public DefaultExtractorsFactory() {
  }

  /** What the header of a recognised stream says. */
  public static final class Header {
    public final Format format;
    /** Bytes before the audio data. */
    public final long dataOffset;
    /** Bytes of audio data, C.LENGTH_UNSET when open-ended. */
    public final long dataLength;
    /** C.TIME_UNSET when open-ended. */
    public final long durationMs;
    private final long byteRate;
    private final int blockSize;

    Header(Format format, long dataOffset, long dataLength, long byteRate, int blockSize) {
      this.format = format;
      this.dataOffset = dataOffset;
      this.dataLength = dataLength;
      this.byteRate = byteRate;
      this.blockSize = blockSize;
      this.durationMs = dataLength == C.LENGTH_UNSET ? C.TIME_UNSET : dataLength * 1000 / byteRate;
    }

    /** The offset into the audio data where positionMs starts, at a whole sample frame. */
    public long byteOffset(long positionMs) {
      long offset = positionMs * byteRate / 1000;
      offset -= offset % blockSize;
      return dataLength == C.LENGTH_UNSET ? offset : Math.min(offset, dataLength);
    }
  }

  /**
   * Reads the header from input (which must support mark/reset) and leaves input at the first
   * byte of audio data. inputLength is the length of the whole input, or C.LENGTH_UNSET.
   */
  public Header readHeader(InputStream input, long inputLength, Uri uri) throws IOException {
    byte[] head = new byte[12];
    input.mark(head.length);
    int headLength = readFully(input, head, head.length);
    // Only WAV and MPEG audio are tried here, whereas ExoPlayer's factory also offers extractors
    // for MP4, fragmented MP4, Matroska, Ogg, FLV, ADTS, AC-3, MPEG-TS and MPEG-PS.
    if (headLength == 12 && isTag(head, 0, "RIFF") && isTag(head, 8, "WAVE")) {
      return readWavHeader(input, inputLength);
    }
    input.reset();
    long offset = 0;
    if (headLength >= 10 && isTag(head, 0, "ID3")) {
      long tagSize = 10 + ((head[6] & 0x7F) << 21 | (head[7] & 0x7F) << 14 | (head[8] & 0x7F) << 7 | (head[9] & 0x7F));
      if ((head[5] & 0x10) != 0) {
        tagSize += 10; // footer
      }
      if (skipFully(input, tagSize) < tagSize) {
        throw new UnrecognizedInputFormatException("Input ends in its ID3 tag", uri);
      }
      offset = tagSize;
    }
    byte[] frame = new byte[4];
    for (int searched = 0; searched < MAX_SYNC_BYTES; searched++) {
      input.mark(MAX_FRAME_BYTES + 4);
      if (readFully(input, frame, 4) < 4) {
        break;
      }
      int header = (frame[0] & 0xFF) << 24 | (frame[1] & 0xFF) << 16 | (frame[2] & 0xFF) << 8 | (frame[3] & 0xFF);
      int frameSize = mpegFrameSize(header);
      if (frameSize > 0 && isConfirmedByNextFrame(input, header, frameSize)) {
        input.reset();
        int bitrate = mpegBitrate(header);
        String mimeType = new String[] {null, "audio/mpeg", "audio/mpeg-L2", "audio/mpeg-L1"}[(header >>> 17) & 3];
        int channelCount = ((header >>> 6) & 3) == 3 ? 1 : 2;
        Format format = new Format(mimeType, bitrate, channelCount, mpegSampleRate(header));
        long dataLength = inputLength == C.LENGTH_UNSET ? C.LENGTH_UNSET : inputLength - offset;
        // The duration and every seek offset assume a constant bitrate taken from the first frame,
        // unlike ExoPlayer's Mp3Extractor, which uses a Xing or VBRI header when the file has one.
        return new Header(format, offset, dataLength, bitrate / 8, 1);
      }
      input.reset();
      if (input.read() == -1) {
        break;
      }
      offset++;
    }
    throw new UnrecognizedInputFormatException("None of the extractors (WAV, MPEG audio) could read the stream", uri);
  }

  /** Frame after frame: the next frame header must match this one's version, layer and sample rate. */
  private static boolean isConfirmedByNextFrame(InputStream input, int header, int frameSize) throws IOException {
    if (skipFully(input, frameSize - 4) < frameSize - 4) {
      return true; // a stream of a single frame
    }
    byte[] next = new byte[4];
    int read = readFully(input, next, 4);
    if (read < 4) {
      return true; // the input ends after this frame
    }
    int nextHeader = (next[0] & 0xFF) << 24 | (next[1] & 0xFF) << 16 | (next[2] & 0xFF) << 8 | (next[3] & 0xFF);
    return mpegFrameSize(nextHeader) > 0 && (nextHeader & 0xFFFE0C00) == (header & 0xFFFE0C00);
  }

  private Header readWavHeader(InputStream input, long inputLength) throws IOException {
    long offset = 12;
    Format format = null;
    long byteRate = 0;
    int blockAlign = 1;
    byte[] chunkHeader = new byte[8];
    while (true) {
      if (readFully(input, chunkHeader, 8) < 8) {
        throw new EOFException("WAV input ends before its data chunk");
      }
      offset += 8;
      long chunkSize = littleEndian(chunkHeader, 4, 4);
      if (isTag(chunkHeader, 0, "fmt ")) {
        if (chunkSize < 16 || chunkSize > 1024) {
          throw new IOException("Invalid WAV fmt chunk");
        }
        byte[] fmt = new byte[(int) chunkSize];
        if (readFully(input, fmt, fmt.length) < fmt.length) {
          throw new IOException("Invalid WAV fmt chunk");
        }
        int formatType = (int) littleEndian(fmt, 0, 2);
        if (formatType != WAVE_FORMAT_PCM && formatType != WAVE_FORMAT_IEEE_FLOAT && formatType != WAVE_FORMAT_EXTENSIBLE) {
          throw new IOException("Unsupported WAV format type: " + formatType);
        }
        int channelCount = (int) littleEndian(fmt, 2, 2);
        int sampleRate = (int) littleEndian(fmt, 4, 4);
        byteRate = littleEndian(fmt, 8, 4);
        blockAlign = Math.max(1, (int) littleEndian(fmt, 12, 2));
        if (byteRate == 0) {
          byteRate = (long) sampleRate * blockAlign;
        }
        if (byteRate == 0) {
          throw new IOException("WAV without a byte rate");
        }
        format = new Format("audio/raw", (int) (byteRate * 8), channelCount, sampleRate);
        skipFully(input, chunkSize & 1);
        offset += chunkSize + (chunkSize & 1);
      } else if (isTag(chunkHeader, 0, "data")) {
        if (format == null) {
          throw new IOException("WAV data chunk before its fmt chunk");
        }
        // Streaming writers leave the length at 0 or 0xFFFFFFFF: the data then runs to the end.
        long dataLength = chunkSize == 0 || chunkSize == 0xFFFFFFFFL ? C.LENGTH_UNSET : chunkSize;
        if (dataLength != C.LENGTH_UNSET && inputLength != C.LENGTH_UNSET) {
          dataLength = Math.min(dataLength, inputLength - offset);
        }
        return new Header(format, offset, dataLength, byteRate, blockAlign);
      } else {
        long skip = chunkSize + (chunkSize & 1);
        if (skipFully(input, skip) < skip) {
          throw new EOFException("WAV input ends before its data chunk");
        }
        offset += skip;
      }
    }
  }

  /**
   * Hands the audio data from input to output: skips skipBytes first, then reads length bytes
   * (C.LENGTH_UNSET: to the end of input). Returns the number of bytes handed over.
   */
  public static long readSamples(InputStream input, long skipBytes, long length, MediaSource.Output output) throws IOException, InterruptedException {
    skipFully(input, skipBytes);
    long remaining = length == C.LENGTH_UNSET ? Long.MAX_VALUE : length - skipBytes;
    byte[] buffer = new byte[4096];
    long total = 0;
    while (remaining > 0 && !output.isCanceled()) {
      int read = input.read(buffer, 0, (int) Math.min(buffer.length, remaining));
      if (read == -1) {
        break;
      }
      remaining -= read;
      total += read;
      if (!output.data(read)) {
        break;
      }
    }
    return total;
  }

  /** The size in bytes of the MPEG audio frame with this header, or 0 if it is not a valid header. */
  private static int mpegFrameSize(int header) {
    if ((header & 0xFFE00000) != 0xFFE00000) {
      return 0;
    }
    int version = (header >>> 19) & 3; // 0: MPEG-2.5, 2: MPEG-2, 3: MPEG-1
    int layer = (header >>> 17) & 3; // 1: III, 2: II, 3: I
    int bitrateIndex = (header >>> 12) & 15;
    int sampleRateIndex = (header >>> 10) & 3;
    if (version == 1 || layer == 0 || bitrateIndex == 0 || bitrateIndex == 15 || sampleRateIndex == 3) {
      return 0;
    }
    int bitrate = mpegBitrate(header);
    int sampleRate = mpegSampleRate(header);
    int padding = (header >>> 9) & 1;
    if (layer == 3) {
      return (12 * bitrate / sampleRate + padding) * 4;
    }
    if (layer == 1 && version != 3) {
      return 72 * bitrate / sampleRate + padding;
    }
    return 144 * bitrate / sampleRate + padding;
  }

  private static int mpegBitrate(int header) {
    int version = (header >>> 19) & 3;
    int layer = (header >>> 17) & 3;
    int table = version == 3 ? 3 - layer : (layer == 3 ? 3 : 4);
    return MPEG_BITRATES_KBPS[table][((header >>> 12) & 15) - 1] * 1000;
  }

  private static int mpegSampleRate(int header) {
    int version = (header >>> 19) & 3;
    return MPEG_SAMPLE_RATES[(header >>> 10) & 3] >> (version == 3 ? 0 : version == 2 ? 1 : 2);
  }

  private static boolean isTag(byte[] data, int offset, String tag) {
    for (int i = 0; i < tag.length(); i++) {
      if (data[offset + i] != tag.charAt(i)) {
        return false;
      }
    }
    return true;
  }

  private static long littleEndian(byte[] data, int offset, int length) {
    long value = 0;
    for (int i = length - 1; i >= 0; i--) {
      value = value << 8 | (data[offset + i] & 0xFF);
    }
    return value;
  }

  /** Reads up to length bytes; fewer only at the end of input. */
  private static int readFully(InputStream input, byte[] buffer, int length) throws IOException {
    int total = 0;
    while (total < length) {
      int read = input.read(buffer, total, length - total);
      if (read == -1) {
        break;
      }
      total += read;
    }
    return total;
  }

  /** Skips up to bytes bytes; fewer only at the end of input. */
  private static long skipFully(InputStream input, long bytes) throws IOException {
    byte[] buffer = new byte[4096];
    long skipped = 0;
    while (skipped < bytes) {
      int read = input.read(buffer, 0, (int) Math.min(buffer.length, bytes - skipped));
      if (read == -1) {
        break;
      }
      skipped += read;
    }
    return skipped;
  }
}
