/*
 * Draws a filled circle and, while beating, a stroked ring around it whose radius grows with
 * ringOffset. Every state change stores a field and invalidates, so onDraw repaints from those
 * fields alone. start and play turn the ring on. stop turns it off and zeroes the offset. reset
 * also clears the checked state.
 */
package jp.co.weltalin.android.voice.ui.internal.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import app.endpoints.RoomLayout;
import app.voice.VoiceUiConfig;

/**
 * The microphone circle of the voice screen. While beating, a ring around it follows the input
 * volume (setMinRingOffset, 0 to 1); showCheckmark fills the circle until the next reset.
 */
public class BeatingView extends View {
    private final Paint circlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float ringOffset;
    private boolean beating;
    private boolean checked;
    private RoomLayout style;

    public BeatingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The ring is drawn as an outline only, so the filled circle shows through it.
        ringPaint.setStyle(Paint.Style.STROKE);
    }

    public void setConfig(VoiceUiConfig config) {
        circlePaint.setColor(config.getIconColor());
        ringPaint.setColor(config.getAccentColor());
        invalidate();
    }

    public void setMinRingOffset(float offset) {
        ringOffset = offset;
        invalidate();
    }

    public void start() {
        beating = true;
        invalidate();
    }

    public void stop() {
        beating = false;
        ringOffset = 0.0F;
        invalidate();
    }

    public void showCheckmark() {
        checked = true;
        invalidate();
    }

    public void play(RoomLayout style) {
        this.style = style;
        start();
    }

    public void reset() {
        beating = false;
        checked = false;
        ringOffset = 0.0F;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float cx = getWidth() / 2.0F;
        float cy = getHeight() / 2.0F;
        // Half of the smaller half-size. For example, a 200×100 view gives cx 100, cy 50 and
        // radius 25.
        float radius = Math.min(cx, cy) / 2.0F;
        if (beating) {
            ringPaint.setStrokeWidth(radius * 0.2F);
            // The ring radius runs from 1.1 times the radius at offset 0 to 1.9 times at offset 1.
            // With radius 25 and offset 0.5, that is 37.5, drawn with a stroke width of 5.
            canvas.drawCircle(cx, cy, radius * (1.1F + ringOffset * 0.8F), ringPaint);
        }
        // Alpha 160 leaves the circle partly transparent until showCheckmark sets it fully opaque.
        circlePaint.setAlpha(checked ? 255 : 160);
        canvas.drawCircle(cx, cy, radius, circlePaint);
    }
}
