/*
 * Draws a rounded button whose fill switches between an on color and a darker off color, and
 * reports clicks to a listener as 127 for on and 0 for off. In momentary mode a click reports 127,
 * then after a short delay on the main thread reports 0 and turns off again; otherwise each click
 * flips the state. Network feedback sets the state without calling the listener and is ignored in
 * momentary mode.
 */
package com.draterix.remote.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.os.Looper;
import android.widget.Button;

public class FocusToggleWidgetView extends Button implements UpdatableWidget {

    public interface OnToggleChangeListener {
        void onToggleChanged(int value);
    }

    private final boolean momentary;
    private final int colorOn;
    private final int colorOff;
    /**
     * Bound to the main looper so the delayed release runs on the UI thread, the same thread as
     * the click handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private static final long MOMENTARY_FLASH_MS = 150;

    private OnToggleChangeListener listener;
    private boolean isOn;

    public FocusToggleWidgetView(Context context, String label, int colorOnArgb, String colorName, boolean initialOn, boolean momentary) {
        super(context);
        this.colorOn = colorOnArgb;
        this.colorOff = computeOffColor(colorOnArgb, colorName);
        this.momentary = momentary;
        this.isOn = initialOn;

        setText(label);
        setAllCaps(false);
        updateBackground();

        setOnClickListener(v -> {
            if (momentary) {
                isOn = true;
                updateBackground();
                if (listener != null) listener.onToggleChanged(127);
                // Each click posts its own release, so two clicks within 150 ms send 127, 127,
                // then a 0 for each one after its own delay.
                handler.postDelayed(() -> {
                    isOn = false;
                    updateBackground();
                    if (listener != null) listener.onToggleChanged(0);
                }, MOMENTARY_FLASH_MS);
            } else {
                isOn = !isOn;
                updateBackground();
                if (listener != null) listener.onToggleChanged(isOn ? 127 : 0);
            }
        });
    }

    public void setOnToggleChangeListener(OnToggleChangeListener l) {
        this.listener = l;
    }

    public void setStateFromNetwork(boolean on) {
        if (momentary) return; // momentary buttons ignore state feedback
        if (on != this.isOn) {
            this.isOn = on;
            updateBackground();
        }
    }

    @Override
    public void setValueFromNetwork(int value) {
        // Values of 64 and above mean on, so 63 turns the button off and 64 turns it on.
        setStateFromNetwork(value >= 64);
    }

    private void updateBackground() {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(isOn ? colorOn : colorOff);
        shape.setCornerRadius(8f);
        setBackground(shape);
    }

    /**
     * White and Gray toggles use a dark gray off-state.
     * All other colors compute a dark tint of themselves as the off-state.
     */
    private int computeOffColor(int colorArgb, String colorName) {
        if ("Gray".equalsIgnoreCase(colorName) || "White".equalsIgnoreCase(colorName)) {
            return Color.parseColor("#333333");
        }
        float[] hsv = new float[3];
        Color.colorToHSV(colorArgb, hsv);
        // Keeps hue and saturation and scales brightness to 40 percent: a pure red at full value
        // becomes value 0.4, about RGB 102, 0, 0.
        hsv[2] *= 0.4f;
        return Color.HSVToColor(hsv);
    }
}
