// Stand-in for the voice ripple library's TimerCircleRippleRenderer
// (info.veltero.ripplelibrary.renderer.TimerCircleRippleRenderer).
package info.veltero.ripplelibrary.renderer;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;

/**
 * The circle renderer plus a timer: a ring around the button (timerBackgroundPaint) and an arc on
 * it that grows clockwise from the top as the recording approaches its maximum duration.
 */
public class TimerCircleRippleRenderer extends CircleRippleRenderer {

    private final Paint arcPaint;
    // Callers style this paint by reflection under this exact name.
    private final Paint timerBackgroundPaint;
    private final double maxDurationMilliseconds;
    // Time already on the clock when this renderer was made; the recording time is added to it.
    private final double currentTimeMilliseconds;
    private final RectF arcBounds = new RectF();

    public TimerCircleRippleRenderer(Paint ripplePaint, Paint rippleBackgroundPaint, Paint buttonPaint, Paint arcPaint, double maxDurationMilliseconds, double currentTimeMilliseconds) {
        super(ripplePaint, rippleBackgroundPaint, buttonPaint);
        this.arcPaint = arcPaint;
        this.arcPaint.setStyle(Paint.Style.STROKE);
        this.maxDurationMilliseconds = maxDurationMilliseconds;
        this.currentTimeMilliseconds = currentTimeMilliseconds;

        timerBackgroundPaint = new Paint();
        timerBackgroundPaint.setAntiAlias(true);
        timerBackgroundPaint.setStyle(Paint.Style.STROKE);
        timerBackgroundPaint.setColor(Color.LTGRAY);
        timerBackgroundPaint.setStrokeWidth(arcPaint.getStrokeWidth());
    }

    /**
     * Sets the width, in pixels, of the timer arc.
     */
    public void setStrokeWidth(int strokeWidth) {
        arcPaint.setStrokeWidth(strokeWidth);
    }

    @Override
    public void render(Canvas canvas, int x, int y, int buttonRadius, int rippleRadius, int rippleBackgroundRadius, double recordedMilliseconds) {
        super.render(canvas, x, y, buttonRadius, rippleRadius, rippleBackgroundRadius, recordedMilliseconds);

        // The ring sits just inside the button's edge so it is drawn whatever the ripple's size.
        float ringRadius = buttonRadius - Math.max(timerBackgroundPaint.getStrokeWidth(), arcPaint.getStrokeWidth()) / 2;
        if (ringRadius <= 0) {
            return;
        }
        canvas.drawCircle(x, y, ringRadius, timerBackgroundPaint);

        double progress = maxDurationMilliseconds > 0 ? Math.min(1, (currentTimeMilliseconds + recordedMilliseconds) / maxDurationMilliseconds) : 0;
        if (progress > 0) {
            arcBounds.set(x - ringRadius, y - ringRadius, x + ringRadius, y + ringRadius);
            canvas.drawArc(arcBounds, -90, (float) (360 * progress), false, arcPaint);
        }
    }
}
