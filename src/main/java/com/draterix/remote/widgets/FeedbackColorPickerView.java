/*
 * Builds a popup menu with a Hide/Show button, a Reset Size button and a four-column grid of color
 * swatches; each control reports to an OnColorPickerListener and then closes the popup. The caller
 * constructs it with the current hidden state and a listener, then calls showAsPopup to show it
 * under an anchor view. dismiss has an effect only after that call has stored the PopupWindow.
 */
package com.draterix.remote.widgets;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.Button;
import android.widget.PopupWindow;

public class FeedbackColorPickerView extends android.widget.LinearLayout {
    
    public interface OnColorPickerListener {
        /**
         * Receives the swatch's position in COLORS, not the color itself, e.g. 0 for white.
         */
        void onColorSelected(int colorIndex); 
        /**
         * Passes back the hidden state given to the constructor; the listener decides what to
         * change.
         */
        void onHideShowClicked(boolean currentlyHidden);
        void onResetSizeClicked();
    }

    private static final int[] COLORS = {
        Color.WHITE,
        Color.parseColor("#00e676"),  // Green
        Color.parseColor("#ffeb3b"),  // Yellow
        Color.parseColor("#ff8c00"),  // Orange
        Color.parseColor("#ff5252"),  // Red
        Color.parseColor("#00bcd4"),  // Cyan
        Color.parseColor("#e040fb")   // Purple
    };

    private OnColorPickerListener listener;
    private PopupWindow popup;

    public FeedbackColorPickerView(Context context, boolean currentlyHidden, OnColorPickerListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(VERTICAL);
        setPadding(12, 12, 12, 12);
        // Sizes here and below are raw pixels, not dp.
        setLayoutParams(new LayoutParams(320, LayoutParams.WRAP_CONTENT));

        Button hideShowBtn = new Button(context);
        // The label shows the action a click would take, so hidden items offer Show.
        hideShowBtn.setText(currentlyHidden ? "Show" : "Hide");
        hideShowBtn.setAllCaps(false);
        android.graphics.drawable.GradientDrawable d1 = new android.graphics.drawable.GradientDrawable();
        d1.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        d1.setColor(Color.parseColor("#555555"));
        d1.setCornerRadius(4f);
        hideShowBtn.setBackground(d1);
        LayoutParams hsLp = new LayoutParams(LayoutParams.MATCH_PARENT, 60);
        // Buttons are 60 px tall, with 8 px below hide/show and 16 px below reset to set the grid
        // apart.
        hsLp.setMargins(0, 0, 0, 8);
        hideShowBtn.setLayoutParams(hsLp);
        hideShowBtn.setOnClickListener(v -> {
            // Each button notifies and then closes; with a null listener a click just closes the
            // popup.
            if (this.listener != null) this.listener.onHideShowClicked(currentlyHidden);
            dismiss();
        });

        Button resetSizeBtn = new Button(context);
        resetSizeBtn.setText("Reset Size");
        resetSizeBtn.setAllCaps(false);
        android.graphics.drawable.GradientDrawable d2 = new android.graphics.drawable.GradientDrawable();
        d2.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
        d2.setColor(Color.parseColor("#555555"));
        d2.setCornerRadius(4f);
        resetSizeBtn.setBackground(d2);
        LayoutParams rsLp = new LayoutParams(LayoutParams.MATCH_PARENT, 60);
        rsLp.setMargins(0, 0, 0, 16);
        resetSizeBtn.setLayoutParams(rsLp);
        resetSizeBtn.setOnClickListener(v -> {
            if (this.listener != null) this.listener.onResetSizeClicked();
            dismiss();
        });
        
        addView(hideShowBtn);
        addView(resetSizeBtn);

        android.widget.GridLayout grid = new android.widget.GridLayout(context);
        grid.setColumnCount(4);
        // Rounds up, so seven colors need (7 + 3) / 4 = 2 rows.
        grid.setRowCount((COLORS.length + 3) / 4);

        for (int i = 0; i < COLORS.length; i++) {
            // Effectively final copy of i for the click lambda.
            final int index = i;
            Button btn = new Button(context);
            android.graphics.drawable.GradientDrawable d3 = new android.graphics.drawable.GradientDrawable();
            d3.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            d3.setColor(COLORS[i]);
            d3.setCornerRadius(4f);
            btn.setBackground(d3);
            btn.setText("");
            btn.setOnClickListener(v -> {
                 if (this.listener != null) this.listener.onColorSelected(index);
                 dismiss();
            });

            android.widget.GridLayout.LayoutParams lp = new android.widget.GridLayout.LayoutParams();
            lp.width = 80;
            lp.height = 80;
            lp.setMargins(8, 8, 8, 8);
            grid.addView(btn, lp);
        }

        addView(grid);
    }

    public void showAsPopup(View anchor) {
        // Focusable popup wrapping this view, 320 px wide; each call replaces the stored reference
        // that dismiss uses.
        popup = new PopupWindow(this, 320, LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(Color.parseColor("#1e1e1e")));
        // Drops down 8 px below the anchor's bottom edge.
        popup.showAsDropDown(anchor, 0, 8);
    }

    public void dismiss() {
        // Does nothing until showAsPopup has run.
        if (popup != null) popup.dismiss();
    }
}
