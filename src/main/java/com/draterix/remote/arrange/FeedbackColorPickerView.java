/*
 * Builds a dark popup panel that offers Hide or Show, Reset Size and a grid of colour swatches,
 * and reports the chosen action through OnColorPickerListener. The constructor lays out all the
 * views up front. showAsPopup wraps the panel in a focusable PopupWindow below an anchor, and each
 * button notifies the listener and then closes that window through dismiss. The popup field links
 * the two, so dismiss does nothing until showAsPopup has run.
 */
package com.draterix.remote.arrange;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class FeedbackColorPickerView extends LinearLayout {

    /**
     * Callbacks fire just before the popup closes; a colour is reported as an index into COLORS,
     * not as a colour value.
     */
    public interface OnColorPickerListener {
        void onHideShowClicked(boolean currentlyHidden);
        void onResetSizeClicked();
        void onColorSelected(int colorIndex);
    }

    /**
     * Index order matters because listeners receive the position, and the grid places swatches in
     * this order, left to right, four per row.
     */
    public static final int[] COLORS = {
            0xFFFFFFFF,  // white
            0xFF00e676,  // green
            0xFFffeb3b,  // yellow
            0xFFff8c00,  // orange
            0xFFff5252,  // red
            0xFF00bcd4,  // cyan
            0xFFE040FB   // purple
    };

    private OnColorPickerListener listener;
    private PopupWindow popup;

    /**
     * currentlyHidden only picks the first button's label and is handed back unchanged in
     * onHideShowClicked, leaving the toggle to the listener.
     */
    public FeedbackColorPickerView(Context context, boolean currentlyHidden, OnColorPickerListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(VERTICAL);
        setPadding(12, 12, 12, 12);
        // The 580 px width matches the width given to the PopupWindow in showAsPopup.
        setLayoutParams(new LayoutParams(580, ViewGroup.LayoutParams.WRAP_CONTENT));

        // Background
        android.graphics.drawable.GradientDrawable bgDrawable = new android.graphics.drawable.GradientDrawable();
        bgDrawable.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        bgDrawable.setColor(android.graphics.Color.parseColor("#1e1e1e"));
        bgDrawable.setCornerRadius(8f);
        setBackground(bgDrawable);

        // Hide/Show button
        LinearLayout buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(HORIZONTAL);
        LayoutParams rowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        rowParams.setMargins(0, 0, 0, 16);
        buttonRow.setLayoutParams(rowParams);

        Button hideShowBtn = new Button(context);
        hideShowBtn.setText(currentlyHidden ? "Show" : "Hide");
        hideShowBtn.setAllCaps(false);
        android.graphics.drawable.GradientDrawable hideShowDrawable = new android.graphics.drawable.GradientDrawable();
        hideShowDrawable.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        hideShowDrawable.setColor(android.graphics.Color.parseColor("#2a2a2a"));
        hideShowDrawable.setCornerRadius(4f);
        hideShowBtn.setBackground(hideShowDrawable);
        // Zero width with weight 1 makes the two buttons split the row equally; the 4 px inner
        // margin on each leaves an 8 px gap between them.
        LayoutParams hideShowParams = new LayoutParams(0, 60, 1f);
        hideShowParams.setMargins(0, 0, 4, 0);
        hideShowBtn.setLayoutParams(hideShowParams);
        hideShowBtn.setOnClickListener(v -> {
            // The listener may be null, in which case a click only closes the popup.
            if (listener != null) listener.onHideShowClicked(currentlyHidden);
            dismiss();
        });

        // Reset Size button
        Button resetSizeBtn = new Button(context);
        resetSizeBtn.setText("Reset Size");
        resetSizeBtn.setAllCaps(false);
        android.graphics.drawable.GradientDrawable resetDrawable = new android.graphics.drawable.GradientDrawable();
        resetDrawable.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        resetDrawable.setColor(android.graphics.Color.parseColor("#2a2a2a"));
        resetDrawable.setCornerRadius(4f);
        resetSizeBtn.setBackground(resetDrawable);
        LayoutParams resetParams = new LayoutParams(0, 60, 1f);
        resetParams.setMargins(4, 0, 0, 0);
        resetSizeBtn.setLayoutParams(resetParams);
        resetSizeBtn.setOnClickListener(v -> {
            if (listener != null) listener.onResetSizeClicked();
            dismiss();
        });

        buttonRow.addView(hideShowBtn);
        buttonRow.addView(resetSizeBtn);
        addView(buttonRow);

        // Color grid
        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(4);
        // Ceiling division: seven colours give (7 + 3) / 4 = 2 rows, the second holding three
        // swatches.
        grid.setRowCount((COLORS.length + 3) / 4);

        for (int i = 0; i < COLORS.length; i++) {
            Button colorBtn = new Button(context);
            android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
            drawable.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            drawable.setColor(COLORS[i]);
            drawable.setCornerRadius(4f);
            colorBtn.setBackground(drawable);
            colorBtn.setText("");

            // A per-iteration copy of i is needed because the lambda can only capture an
            // effectively final variable.
            final int colorIndex = i;
            colorBtn.setOnClickListener(v -> {
                if (listener != null) listener.onColorSelected(colorIndex);
                dismiss();
            });

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Each swatch is a fixed 120 px square plus 8 px margins, so a full row of four takes
            // 4 × 136 = 544 px, which fits in the 556 px left inside the 580 px panel after 12 px
            // padding on each side.
            params.width = 120;
            params.height = 120;
            params.setMargins(8, 8, 8, 8);
            grid.addView(colorBtn, params);
        }

        addView(grid);
    }

    public void showAsPopup(View anchor) {
        // The fourth argument makes the window focusable, so it takes input and, with a background
        // drawable set, closes on a touch outside it.
        popup = new PopupWindow(this, 580, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.parseColor("#1e1e1e")));
        popup.showAsDropDown(anchor, 0, 8);
    }

    public void dismiss() {
        // Before showAsPopup the popup is null and this call has no effect.
        if (popup != null) popup.dismiss();
    }
}
