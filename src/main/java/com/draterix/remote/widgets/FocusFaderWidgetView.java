/*
 * onTouchEvent records where a drag starts and feeds each position to updateFromTouch, which maps
 * it to a fraction, redraws through onDraw and buzzes once at either end. It reports through
 * OnValueChangeListener no more often than every 40 ms, except on touch down and up, which force a
 * send. setValueFromNetworkF changes the shown value from outside but is skipped during a drag,
 * and it marks that value as already sent.
 */
package com.draterix.remote.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Identical to FaderWidgetView but uses a float (0.0f - 1.0f) 
 * instead of an integer (0 - 127).
 */
public class FocusFaderWidgetView extends FrameLayout implements UpdatableWidgetF {

    /**
     * Margin in dp at the top and bottom, outside the absolute-mode track; it also sets the height
     * that drag distances are divided by.
     */
    private static final int   PAD_HEIGHT_DP   = 90;
    private static final long  SEND_THROTTLE_MS = 40;
    /**
     * Scales fine drags to a tenth of the relative-mode change.
     */
    private static final float FINE_SENSITIVITY = 0.1f; 

    public interface OnValueChangeListener { 
        void onValueChanged(float value); 
    }

    private final String uid;
    private float value; // 0.0f to 1.0f
    private final int fillColor;

    private final Paint bgPaint       = new Paint();
    private final Paint fillPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint   = new Paint();
    private final Paint glowLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnValueChangeListener listener;
    /**
     * Below the 0..1 range, so the first value of a drag always counts as new and is sent.
     */
    private float lastSentValue     = -1f;
    private long lastSendTime       = 0;
    private boolean isDragging      = false;
    private boolean atEdge          = false;

    private final Vibrator vibrator;

    private boolean isFine = false;
    private boolean isRelative = true; 

    private float dragStartY;
    private float dragStartValue;

    public FocusFaderWidgetView(Context ctx, String uid, int colorArgb, float initialValue) {
        super(ctx);
        this.uid    = uid;
        this.value  = clamp(initialValue);
        this.fillColor = colorArgb;
        this.vibrator  = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
        setWillNotDraw(false);

        bgPaint.setColor(Color.parseColor("#3a3a3a"));
        borderPaint.setColor(0x00000000);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(4f);

        glowLinePaint.setColor(colorArgb);
        glowLinePaint.setStrokeWidth(6f);
        glowLinePaint.setShadowLayer(18f, 0, 0, colorArgb);

        dotPaint.setColor(Color.WHITE);
        dotPaint.setShadowLayer(10f, 0, 0, colorArgb);

        // Needed for the shadow-layer halos on the line and dot to render.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public String getUid() { return uid; }
    public void setOnValueChangeListener(OnValueChangeListener l) { this.listener = l; }

    public void toggleFine() { isFine = !isFine; }
    public void toggleRelative() { isRelative = !isRelative; }
    public boolean isFineEnabled() { return isFine; }
    public boolean isRelativeEnabled() { return isRelative; }

    /**
     * Call this when a value arrives from the server to update the UI.
     * Does not trigger a callback to the listener.
     */
    @Override
    public void setValueFromNetworkF(float newValue) {
        if (isDragging) return;
        value = clamp(newValue);
        // Counts the server value as sent, so a touch that leaves it unchanged does not send it
        // back.
        lastSentValue = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();

        // The fill is at least 8 px so the glow line shows at 0.0; at h = 400 and value 0.5 the
        // fill is 200 px.
        float fillH = Math.max(8f, h * value);
        float fillTop = h - fillH;

        fillPaint.setShader(new LinearGradient(
                0, h, 0, fillTop,
                Color.argb(0,   Color.red(fillColor), Color.green(fillColor), Color.blue(fillColor)),
                Color.argb(115, Color.red(fillColor), Color.green(fillColor), Color.blue(fillColor)),
                Shader.TileMode.CLAMP));
        canvas.drawRect(0, fillTop, w, h, fillPaint);

        canvas.drawLine(0, fillTop, w, fillTop, glowLinePaint);
        canvas.drawCircle(w / 2f, fillTop, 10f, dotPaint);

        canvas.drawRoundRect(1, 1, w - 1, h - 1, 8f, 8f, borderPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from intercepting the drag until up or cancel releases
                // it.
                getParent().requestDisallowInterceptTouchEvent(true);
                isDragging = true;
                dragStartY = event.getY();
                // Stored before the first update, so relative and fine drags begin at zero offset,
                // while absolute mode jumps to the finger.
                dragStartValue = value;
                updateFromTouch(event.getY(), true);
                return true;

            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event.getY(), false);
                return true;

            case MotionEvent.ACTION_UP:
                // forceSend makes the release position go out even inside the throttle window.
                updateFromTouch(event.getY(), true);
                isDragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;

            case MotionEvent.ACTION_CANCEL:
                // The value shown is sent even if the last move was throttled.
                if (value != lastSentValue && listener != null) {
                    lastSentValue = value;
                    listener.onValueChanged(value);
                }
                isDragging = false;
                getParent().requestDisallowInterceptTouchEvent(false);
                return true;
        }
        return true;
    }

    private void updateFromTouch(float y, boolean forceSend) {
        int padPx = dpToPx(PAD_HEIGHT_DP);
        float topY = padPx, bottomY = getHeight() - padPx;
        float trackH = bottomY - topY;
        // When the pads leave no track, the whole height, at least 1, is used so the divisions
        // below stay positive.
        if (trackH <= 0) trackH = Math.max(1, getHeight());

        float newVal;

        // Fine wins over relative and is measured from the drag start. With trackH 420 and a 210
        // px upward drag, deltaPct is 0.5, so starting from 0.2, relative gives 0.7 and fine gives
        // 0.25.
        if (isFine) {
            float dy = y - dragStartY;
            float deltaPct = -dy / trackH;
            newVal = clamp(dragStartValue + (deltaPct * FINE_SENSITIVITY));
        } else if (isRelative) {
            float dy = y - dragStartY;
            float deltaPct = -dy / trackH;
            newVal = clamp(dragStartValue + deltaPct);
        } else {
            // Touches inside the pads clamp to the track ends; y = 300 with topY 90 and trackH 420
            // gives 0.5.
            float cy = Math.max(topY, Math.min(bottomY, y));
            float pct = 1.0f - ((cy - topY) / trackH);
            newVal = clamp(pct);
        }

        if (newVal != value) {
            value = newVal;
            invalidate();
            checkEdgeHaptic();
        }

        long now = System.currentTimeMillis();
        // lastSendTime moves only on an actual send, so a throttled value goes out with the first
        // move at least 40 ms after the previous send.
        boolean shouldSend = forceSend || (now - lastSendTime >= SEND_THROTTLE_MS);
        if (value != lastSentValue && shouldSend && listener != null) {
            lastSentValue = value;
            lastSendTime  = now;
            listener.onValueChanged(value);
        }
    }

    private void checkEdgeHaptic() {
        // Uses <= and >= because clamped values sit exactly at 0.0 or 1.0; atEdge makes the 15 ms
        // buzz fire once each time the value reaches an end.
        boolean nowAtEdge = (value <= 0.0f || value >= 1.0f);
        if (nowAtEdge && !atEdge && vibrator != null)
            vibrator.vibrate(VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE));
        atEdge = nowAtEdge;
    }

    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    private float clamp(float v) { return Math.max(0.0f, Math.min(1.0f, v)); }
}
