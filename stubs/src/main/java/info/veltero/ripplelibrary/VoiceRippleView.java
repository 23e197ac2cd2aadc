// Stand-in for the voice ripple library's VoiceRippleView (info.veltero.ripplelibrary.VoiceRippleView).
package info.veltero.ripplelibrary;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.media.MediaRecorder;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;

import java.io.IOException;

import info.veltero.ripplelibrary.listener.RecordingListener;
import info.veltero.ripplelibrary.renderer.CircleRippleRenderer;

/**
 * A round record button that records with the MediaRecorder it is given and, while recording,
 * shows ripples that follow the recorder's amplitude. The recorder is configured from the stored
 * source, format, encoder and output file each time recording starts; after a recording stops,
 * reset() returns the recorder to its idle state so it can record again.
 *
 * XML attributes (R.styleable.VoiceRippleView): VoiceRippleView_iconSize (dimension, icon size
 * and button radius), VoiceRippleView_rippleColor (colour of the default renderer),
 * VoiceRippleView_rippleRadius (dimension, largest ripple; by default the ripples fill the view).
 */
public class VoiceRippleView extends View {

    private static final String TAG = "VoiceRippleView";
    private static final int FRAME_MILLIS = 16;
    private static final float MAX_AMPLITUDE = 32767f;

    private MediaRecorder mediaRecorder;
    private String outputFile;
    private int audioSource = MediaRecorder.AudioSource.MIC;
    private int outputFormat = MediaRecorder.OutputFormat.DEFAULT;
    private int audioEncoder = MediaRecorder.AudioEncoder.DEFAULT;
    private RecordingListener recordingListener;
    private boolean recording;
    private long recordingStartedAt;
    private long lastSampleAt;

    private CircleRippleRenderer renderer;
    private Drawable recordDrawable;
    private Drawable recordingDrawable;
    private int iconSize;
    private int rippleRadius;
    private double backgroundRippleRatio = 1.2;
    private Rate rippleSampleRate = Rate.MEDIUM;
    private Rate rippleDecayRate = Rate.MEDIUM;
    // Voice level shown by the ripple, from 0 (silence) to 1 (loudest).
    private float level;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.uptimeMillis();
            if (recording && now - lastSampleAt >= rippleSampleRate.sampleIntervalMillis) {
                lastSampleAt = now;
                level = Math.max(level, Math.min(1f, mediaRecorder.getMaxAmplitude() / MAX_AMPLITUDE));
            }
            level = Math.max(0f, level - rippleDecayRate.decayPerFrame);
            invalidate();
            if (recording || level > 0f) {
                postDelayed(this, FRAME_MILLIS);
            }
        }
    };

    public VoiceRippleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.VoiceRippleView);
        int rippleColor;
        try {
            iconSize = a.getDimensionPixelSize(R.styleable.VoiceRippleView_VoiceRippleView_iconSize, dpToPx(24));
            rippleColor = a.getColor(R.styleable.VoiceRippleView_VoiceRippleView_rippleColor, Color.RED);
            rippleRadius = a.getDimensionPixelSize(R.styleable.VoiceRippleView_VoiceRippleView_rippleRadius, 0);
        } finally {
            a.recycle();
        }
        renderer = new CircleRippleRenderer(fillPaint(rippleColor, 0x80), fillPaint(rippleColor, 0x40), fillPaint(rippleColor, 0xFF));
    }

    private static Paint fillPaint(int color, int alpha) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(color);
        paint.setAlpha(alpha);
        return paint;
    }

    private int dpToPx(int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics());
    }

    public void setMediaRecorder(MediaRecorder mediaRecorder) {
        this.mediaRecorder = mediaRecorder;
    }

    public void setOutputFile(String outputFile) {
        this.outputFile = outputFile;
    }

    /** One of MediaRecorder.AudioSource. */
    public void setAudioSource(int audioSource) {
        this.audioSource = audioSource;
    }

    /** One of MediaRecorder.OutputFormat. */
    public void setOutputFormat(int outputFormat) {
        this.outputFormat = outputFormat;
    }

    /** One of MediaRecorder.AudioEncoder. */
    public void setAudioEncoder(int audioEncoder) {
        this.audioEncoder = audioEncoder;
    }

    public void setRecordingListener(RecordingListener recordingListener) {
        this.recordingListener = recordingListener;
    }

    /**
     * The icon drawn on the button while idle and the one drawn while recording.
     */
    public void setRecordDrawable(Drawable recordDrawable, Drawable recordingDrawable) {
        this.recordDrawable = recordDrawable;
        this.recordingDrawable = recordingDrawable;
        invalidate();
    }

    /** Icon size in dp; the button's radius is the same length. */
    public void setIconSize(int dpSize) {
        iconSize = dpToPx(dpSize);
        invalidate();
    }

    /** Background ripple radius as a multiple of the voice ripple's radius. */
    public void setBackgroundRippleRatio(double backgroundRippleRatio) {
        this.backgroundRippleRatio = backgroundRippleRatio;
        invalidate();
    }

    public void setRippleSampleRate(Rate rate) {
        rippleSampleRate = rate;
    }

    public void setRippleDecayRate(Rate rate) {
        rippleDecayRate = rate;
    }

    public void setRenderer(CircleRippleRenderer renderer) {
        this.renderer = renderer;
        invalidate();
    }

    public boolean isRecording() {
        return recording;
    }

    /**
     * Configures the recorder (source, format, encoder, output file), prepares and starts it. If
     * the recorder refuses, the failure is logged, the recorder is reset and nothing starts.
     */
    public void startRecording() {
        if (recording) {
            return;
        }
        if (mediaRecorder == null) {
            throw new IllegalStateException("setMediaRecorder must be called before startRecording");
        }
        try {
            mediaRecorder.setAudioSource(audioSource);
            mediaRecorder.setOutputFormat(outputFormat);
            mediaRecorder.setAudioEncoder(audioEncoder);
            mediaRecorder.setOutputFile(outputFile);
            mediaRecorder.prepare();
            mediaRecorder.start();
        } catch (IOException | RuntimeException e) {
            Log.e(TAG, "startRecording failed", e);
            mediaRecorder.reset();
            return;
        }
        recording = true;
        recordingStartedAt = SystemClock.uptimeMillis();
        lastSampleAt = 0;
        removeCallbacks(frame);
        post(frame);
        if (recordingListener != null) {
            recordingListener.onRecordingStarted();
        }
    }

    /**
     * Stops the recorder and tells the listener. A recording stopped before the recorder had any
     * data leaves no usable file; that failure is logged.
     */
    public void stopRecording() {
        if (!recording) {
            return;
        }
        recording = false;
        try {
            mediaRecorder.stop();
        } catch (RuntimeException e) {
            Log.e(TAG, "stopRecording: no valid audio was recorded", e);
        }
        invalidate();
        if (recordingListener != null) {
            recordingListener.onRecordingStopped();
        }
    }

    /**
     * Returns the recorder to its idle state, ready to be configured by the next startRecording.
     */
    public void reset() {
        if (recording) {
            stopRecording();
        }
        if (mediaRecorder != null) {
            mediaRecorder.reset();
        }
        level = 0f;
        invalidate();
    }

    /**
     * Stops a running recording and the ripple animation, for the host's onStop.
     */
    public void onStop() {
        stopRecording();
        removeCallbacks(frame);
        level = 0f;
    }

    /**
     * Releases the recorder, for the host's onDestroy. The view cannot record afterwards unless
     * given a new recorder.
     */
    public void onDestroy() {
        onStop();
        if (mediaRecorder != null) {
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(frame);
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int x = getWidth() / 2;
        int y = getHeight() / 2;
        int fit = Math.min(getWidth(), getHeight()) / 2;
        if (fit <= 0) {
            return;
        }
        int buttonRadius = Math.min(iconSize, fit);
        int maxRippleRadius = rippleRadius > 0 ? rippleRadius : (int) (fit / backgroundRippleRatio);
        maxRippleRadius = Math.max(maxRippleRadius, buttonRadius);
        int voiceRippleRadius = buttonRadius + (int) ((maxRippleRadius - buttonRadius) * level);
        int backgroundRadius = recording ? (int) (voiceRippleRadius * backgroundRippleRatio) : voiceRippleRadius;
        double recordedMilliseconds = recording ? SystemClock.uptimeMillis() - recordingStartedAt : 0;

        renderer.render(canvas, x, y, buttonRadius, voiceRippleRadius, backgroundRadius, recordedMilliseconds);

        Drawable icon = recording ? recordingDrawable : recordDrawable;
        if (icon != null) {
            int half = Math.min(iconSize, 2 * buttonRadius) / 2;
            icon.setBounds(x - half, y - half, x + half, y + half);
            icon.draw(canvas);
        }
    }
}
