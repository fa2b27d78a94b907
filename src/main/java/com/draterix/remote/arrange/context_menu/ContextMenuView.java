/*
 * Builds the styling popup used for the title and focus feedback widgets. It holds a row with Hide
 * or Show and Reset Size, a row of three font weight choices, and a grid of colour swatches. The
 * constructor creates every child view and wires each button to one OnContextMenuListener callback
 * followed by dismiss. showAsPopup later places the panel in a focusable PopupWindow under the
 * anchor, and the popup field is set only there. Nothing is stored here; the listener applies and
 * persists each choice.
 */
package com.draterix.remote.arrange.context_menu;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

public class ContextMenuView extends LinearLayout {

    /**
     * Each callback is made once per click, just before the popup closes. onColorSelected gets an
     * index into COLORS, and onFontWeightSelected gets one of the internal weight keys, not the
     * button label.
     */
    public interface OnContextMenuListener {
        void onHideShowClicked(boolean currentlyHidden);
        void onResetSizeClicked();
        void onColorSelected(int colorIndex);
        void onFontWeightSelected(String weight);
    }

    /**
     * ContextMenuViewLogic turns the received index back into a colour through this array, and the
     * grid shows swatches in this same order, four per row.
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

    private OnContextMenuListener listener;
    private PopupWindow popup;

    /**
     * currentlyHidden sets the first button's label and is passed back untouched in
     * onHideShowClicked; the listener decides the new state.
     */
    public ContextMenuView(Context context, boolean currentlyHidden, OnContextMenuListener listener) {
        super(context);
        this.listener = listener;
        setOrientation(VERTICAL);
        setPadding(12, 12, 12, 12);
        // 580 px matches the PopupWindow width set in showAsPopup.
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
        // Zero width with weight 1 splits the row evenly between the two buttons.
        LayoutParams hideShowParams = new LayoutParams(0, 60, 1f);
        hideShowParams.setMargins(0, 0, 4, 0);
        hideShowBtn.setLayoutParams(hideShowParams);
        hideShowBtn.setOnClickListener(v -> {
            // With a null listener a click only dismisses the popup.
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

        // Font weight options
        LinearLayout fontWeightRow = new LinearLayout(context);
        fontWeightRow.setOrientation(HORIZONTAL);
        LayoutParams fontRowParams = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        fontRowParams.setMargins(0, 0, 0, 16);
        fontWeightRow.setLayoutParams(fontRowParams);

        // Labels and values are parallel arrays read by the same index, so a new weight must go
        // into both at the same position.
        String[] weights = {"Super Bold", "Bold", "Thin"};
        String[] weightValues = {"super_bold", "bold", "thin"};

        for (int i = 0; i < weights.length; i++) {
            Button weightBtn = new Button(context);
            weightBtn.setText(weights[i]);
            weightBtn.setAllCaps(false);
            android.graphics.drawable.GradientDrawable weightDrawable = new android.graphics.drawable.GradientDrawable();
            weightDrawable.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            weightDrawable.setColor(android.graphics.Color.parseColor("#2a2a2a"));
            weightDrawable.setCornerRadius(4f);
            weightBtn.setBackground(weightDrawable);
            // Three buttons of weight 1 each take a third of the row; the 2 px side margins give 4
            // px gaps between them.
            LayoutParams weightParams = new LayoutParams(0, 60, 1f);
            weightParams.setMargins(2, 0, 2, 0);
            weightBtn.setLayoutParams(weightParams);

            // Held in a local per iteration so each lambda captures its own value rather than the
            // loop index.
            String weight = weightValues[i];
            weightBtn.setOnClickListener(v -> {
                if (listener != null) listener.onFontWeightSelected(weight);
                dismiss();
            });
            fontWeightRow.addView(weightBtn);
        }
        addView(fontWeightRow);

        GridLayout grid = new GridLayout(context);
        grid.setColumnCount(4);
        // Rounds up: seven colours give (7 + 3) / 4 = 2 rows.
        grid.setRowCount((COLORS.length + 3) / 4);

        for (int i = 0; i < COLORS.length; i++) {
            Button colorBtn = new Button(context);
            android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable();
            drawable.setShape(android.graphics.drawable.GradientDrawable.RECTANGLE);
            drawable.setColor(COLORS[i]);
            drawable.setCornerRadius(4f);
            colorBtn.setBackground(drawable);
            colorBtn.setText("");

            final int colorIndex = i;
            colorBtn.setOnClickListener(v -> {
                if (listener != null) listener.onColorSelected(colorIndex);
                dismiss();
            });

            GridLayout.LayoutParams params = new GridLayout.LayoutParams();
            // Four 120 px swatches with 8 px margins need 544 px, which fits in the 556 px left
            // inside 12 px padding on each side.
            params.width = 120;
            params.height = 120;
            params.setMargins(8, 8, 8, 8);
            grid.addView(colorBtn, params);
        }

        addView(grid);
    }

    public void showAsPopup(View anchor) {
        // A focusable window receives input and, because a background drawable is set next, closes
        // on a touch outside it.
        popup = new PopupWindow(this, 580, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popup.setBackgroundDrawable(new ColorDrawable(android.graphics.Color.parseColor("#1e1e1e")));
        popup.showAsDropDown(anchor, 0, 8);
    }

    public void dismiss() {
        // Has no effect if showAsPopup was never called.
        if (popup != null) popup.dismiss();
    }
}
