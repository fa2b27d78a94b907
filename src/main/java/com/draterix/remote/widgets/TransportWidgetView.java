/*
 * Fixed-color rounded button with no on or off state that turns each click into a trigger call.
 */
package com.draterix.remote.widgets;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.widget.Button;

public class TransportWidgetView extends Button {

    public interface OnTriggerListener {
        void onTriggered();
    }

    public TransportWidgetView(Context context, String label, int colorArgb) {
        super(context);
        setText(label);
        setAllCaps(false);

        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setColor(colorArgb);
        shape.setCornerRadius(8f);
        setBackground(shape);
    }

    public void setOnTriggerListener(OnTriggerListener l) {
        // Replaces any earlier click listener. The lambda calls l on each click without a check,
        // so l must not be null.
        setOnClickListener(v -> l.onTriggered());
    }
}
