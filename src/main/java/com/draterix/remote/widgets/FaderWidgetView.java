/*
 * Draws a vertical 0..127 fader and turns drags into values for an OnValueChangeListener.
 * onTouchEvent records the drag start and calls updateFromTouch, which picks fine, relative or
 * absolute mapping, redraws through onDraw and buzzes once at either end. It sends at most one
 * value per 40 ms, except on touch down and up, which force a send. setValueFromNetwork is skipped
 * while isDragging is set, so incoming values do not fight the finger.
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
 * Vertical fader widget (0 - 127).
 * - Fills upward with glow line
 * - Absolute, relative and fine drag modes
 */
public class FaderWidgetView extends FrameLayout implements UpdatableWidget {

    /**
     * Margin in dp at the top and bottom that absolute mode treats as the track ends; every mode
     * divides drag distance by the track height between them.
     */
    private static final int   PAD_HEIGHT_DP   = 90;
    /**
     * A 40 ms gap caps throttled sends at about 25 values per second during a move.
     */
    private static final long  SEND_THROTTLE_MS = 40;
    private static final float FINE_SENSITIVITY = 0.1f; 

    public interface OnValueChangeListener { 
        void onValueChanged(int value); 
    }

    private final String uid;
    private int value;
    private final int fillColor;

    private final Paint bgPaint       = new Paint();
    private final Paint fillPaint     = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint borderPaint   = new Paint();
    private final Paint glowLinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint dotPaint      = new Paint(Paint.ANTI_ALIAS_FLAG);

    private OnValueChangeListener listener;
    /**
     * -1 lies outside 0..127, so until a value is sent or received, the first update of a drag
     * always sends, even an unchanged value on touch down.
     */
    private int lastSentValue       = -1;
    private long lastSendTime       = 0;
    private boolean isDragging      = false;
    private boolean atEdge          = false;

    private final Vibrator vibrator;

    private boolean isFine = false;
    private boolean isRelative = true; 
    
    private float dragStartY;
    private int dragStartValue;

    public FaderWidgetView(Context ctx, String uid, int colorArgb, int initialValue) {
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

        // A software layer is used so that the shadow layers giving the glow line and dot their
        // halo are drawn.
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    public String getUid() { return uid; }
    public void setOnValueChangeListener(OnValueChangeListener l) { this.listener = l; }

    public void toggleFine() { isFine = !isFine; }
    public void toggleRelative() { isRelative = !isRelative; }
    public boolean isFineEnabled() { return isFine; }
    public boolean isRelativeEnabled() { return isRelative; }

    @Override
    public void setValueFromNetwork(int newValue) {
        if (isDragging) return;
        value = clamp(newValue);
        // Marks the incoming value as already sent, so a later touch that leaves it unchanged does
        // not echo it back.
        lastSentValue = value;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();

        // The fill is at least 8 px so the line and dot stay visible at 0; h = 400 and value 64
        // give about 201.6 px.
        float fillH = Math.max(8f, h * (value / 127f));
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
                // Stops a scrolling parent from taking over the vertical drag until up or cancel
                // releases it.
                getParent().requestDisallowInterceptTouchEvent(true);
                isDragging = true;
                dragStartY = event.getY();
                // Captured before the first update, so relative and fine drags start at zero
                // offset and do not jump, while absolute mode jumps to the touch point.
                dragStartValue = value;
                updateFromTouch(event.getY(), true);
                return true;

            case MotionEvent.ACTION_MOVE:
                updateFromTouch(event.getY(), false);
                return true;

            case MotionEvent.ACTION_UP:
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
        // Falls back to the whole height, at least 1, when the view is shorter than both pads, so
        // the divisions below never use zero or a negative height.
        if (trackH <= 0) trackH = Math.max(1, getHeight());

        int newVal;

        // Fine is checked first, so it overrides relative and is always measured from the drag
        // start. With trackH 420 and a 210 px upward drag, deltaPct is 0.5; starting from 10,
        // relative gives 74 and fine gives 16.
        if (isFine) {
            float dy = y - dragStartY;
            float deltaPct = -dy / trackH;
            newVal = clamp(Math.round(dragStartValue + (FINE_SENSITIVITY * deltaPct * 127f)));
        } else if (isRelative) {
            float dy = y - dragStartY;
            float deltaPct = -dy / trackH;
            newVal = clamp(Math.round(dragStartValue + (deltaPct * 127f)));
        } else {
            // Touches inside the pads clamp to the track ends; y = 300 with topY 90 and trackH 420
            // gives pct 0.5 and value 64.
            float cy = Math.max(topY, Math.min(bottomY, y));
            float pct = 1.0f - ((cy - topY) / trackH);
            newVal = clamp(Math.round(pct * 127f));
        }

        if (newVal != value) {
            value = newVal;
            invalidate();
            checkEdgeHaptic();
        }

        long now = System.currentTimeMillis();
        // forceSend skips the throttle; lastSendTime advances only when a value is actually sent.
        boolean shouldSend = forceSend || (now - lastSendTime >= SEND_THROTTLE_MS);
        if (value != lastSentValue && shouldSend && listener != null) {
            lastSentValue = value;
            lastSendTime  = now;
            listener.onValueChanged(value);
        }
    }

    private void checkEdgeHaptic() {
        // atEdge remembers the previous state, so the 15 ms buzz fires once on reaching 0 or 127
        // and does not repeat on every move while the value stays there.
        boolean nowAtEdge = (value == 0 || value == 127);
        if (nowAtEdge && !atEdge && vibrator != null)
            vibrator.vibrate(VibrationEffect.createOneShot(15, VibrationEffect.DEFAULT_AMPLITUDE));
        atEdge = nowAtEdge;
    }

    private int dpToPx(int dp) {
        return Math.round(TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP, dp, getResources().getDisplayMetrics()));
    }

    private int clamp(int v) { return Math.max(0, Math.min(127, v)); }
}
