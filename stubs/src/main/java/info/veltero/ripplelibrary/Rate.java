// Stand-in for the voice ripple library's Rate (info.veltero.ripplelibrary.Rate).
package info.veltero.ripplelibrary;

/**
 * How fast VoiceRippleView reacts: as a sample rate, how often the recorder's amplitude is read;
 * as a decay rate, how fast the ripple falls back between loud samples.
 */
public enum Rate {
    LOW(200, 0.02f),
    MEDIUM(100, 0.05f),
    HIGH(50, 0.1f);

    /** Milliseconds between two amplitude reads. */
    final int sampleIntervalMillis;
    /** Part of the full ripple lost per 16 ms frame. */
    final float decayPerFrame;

    Rate(int sampleIntervalMillis, float decayPerFrame) {
        this.sampleIntervalMillis = sampleIntervalMillis;
        this.decayPerFrame = decayPerFrame;
    }
}
