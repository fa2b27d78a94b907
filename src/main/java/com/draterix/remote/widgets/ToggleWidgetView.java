/*
 * Draws a rounded button that flips on each click between its given color and a darkened copy, and
 * reports the new state to a listener as a boolean. Network values change only the state and color
 * and never call the listener.
 */
package com.draterix.remote.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

public class ToggleWidgetView extends Button implements UpdatableWidget {

    public interface OnToggleChangeListener {
        void onToggleChanged(boolean on);
    }

    private final int colorOn;
    private final int colorOff;
    private OnToggleChangeListener listener;
    private boolean isOn;

    public ToggleWidgetView(Context context, String label, int colorArgb, boolean initialOn) {
        super(context);
        this.colorOn = colorArgb;
        this.colorOff = darken(colorArgb);
        this.isOn = initialOn;

        setText(label);
        setAllCaps(false);
        updateBackground();

        setOnClickListener(v -> {
            isOn = !isOn;
            updateBackground();
            if (listener != null) {
                listener.onToggleChanged(isOn);
            }
        });
    }

    public void setOnToggleChangeListener(OnToggleChangeListener l) {
        this.listener = l;
    }

    @Override
    public void setValueFromNetwork(int value) {
        // 64 and above mean on, so 63 turns it off and 64 turns it on.
        boolean newState = value >= 64;
        if (newState != isOn) {
            isOn = newState;
            updateBackground();
        }
    }

    private void updateBackground() {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(isOn ? colorOn : colorOff);
        shape.setCornerRadius(8f);
        setBackground(shape);
    }

    /**
     * Scales HSV brightness to 40 percent and keeps hue. White has no special case, so it becomes
     * the gray 102, 102, 102.
     */
    private int darken(int colorArgb) {
        float[] hsv = new float[3];
        Color.colorToHSV(colorArgb, hsv);
        hsv[2] *= 0.4f;
        return Color.HSVToColor(hsv);
    }
}
