// Part of the voice ripple library stand-in (info.veltero.ripplelibrary.renderer): the base
// renderer that VoiceRippleView draws with and TimerCircleRippleRenderer extends.
package info.veltero.ripplelibrary.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

/**
 * Draws VoiceRippleView's button as a circle with two ripples around it: a background ripple and,
 * on top of it, the ripple that follows the voice level.
 */
public class CircleRippleRenderer {

    private final Paint ripplePaint;
    private final Paint rippleBackgroundPaint;
    private final Paint buttonPaint;

    public CircleRippleRenderer(Paint ripplePaint, Paint rippleBackgroundPaint, Paint buttonPaint) {
        this.ripplePaint = ripplePaint;
        this.rippleBackgroundPaint = rippleBackgroundPaint;
        this.buttonPaint = buttonPaint;
    }

    /**
     * Draws one frame centred on (x, y). Radii are in pixels; recordedMilliseconds is how long the
     * current recording has run (0 when not recording).
     */
    public void render(Canvas canvas, int x, int y, int buttonRadius, int rippleRadius, int rippleBackgroundRadius, double recordedMilliseconds) {
        if (rippleBackgroundRadius > buttonRadius) {
            canvas.drawCircle(x, y, rippleBackgroundRadius, rippleBackgroundPaint);
        }
        if (rippleRadius > buttonRadius) {
            canvas.drawCircle(x, y, rippleRadius, ripplePaint);
        }
        canvas.drawCircle(x, y, buttonRadius, buttonPaint);
    }
}
