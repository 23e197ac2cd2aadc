// Stand-in for the voice ripple library's RecordingListener (info.veltero.ripplelibrary.listener.RecordingListener).
package info.veltero.ripplelibrary.listener;

/**
 * Told when VoiceRippleView's recorder has started and when it has stopped.
 */
public interface RecordingListener {
    void onRecordingStarted();

    void onRecordingStopped();
}
