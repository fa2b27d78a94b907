package com.draterix.remote.arrange;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.draterix.remote.widgets.FocusFeedbackWidgetView;
import com.draterix.remote.widgets.TitleWidgetView;

/**
 * Widget shell that handles resize, hidden-state visuals, and the
 * optional activity-ring flash. Contains exactly one control view (fader,
 * toggle, etc.).
 */
public class ArrangeCardView extends LinearLayout {

    /**
     * Pixel bounds applied only by resizeBy. resetSize, refitFeedback and scaleFocusFaderLength
     * set sizes without clamping.
     */
    private static final int MIN_SIZE = 80;
    private static final int MAX_SIZE = 900;

    /** Color used for the activity-ring flash on a button press. Theme green. */
    private static final int ACTIVITY_GREEN = Color.parseColor("#00e676");
    /** Resting border color shown around each card. */
    private static final int RESTING_BORDER = Color.parseColor("#454545");
    /** How long the green flash stays before reverting to the resting border. */
    private static final long FLASH_DURATION_MS = 150;

    private final ArrangeActivity vc;
    private final GradientDrawable borderDrawable = new GradientDrawable();

    private View controlView;
    private TextView labelView;
    private int defaultWidth;
    private int defaultHeight;
    private boolean hidden = false;
    private boolean isFlashing = false;
    private boolean restingBorderVisible = true;          // whether to show the grey border at all

    /**
     * Reverts to the resting color, which is transparent when the border is turned off, at 1dp
     * width.
     */
    private final Runnable revertBorder = () -> {
        borderDrawable.setStroke(dp(1), restingBorderColor());
        isFlashing = false;
    };

    public ArrangeCardView(Context context, ArrangeActivity vc) {
        super(context);
        this.vc = vc;
        setOrientation(VERTICAL);
        borderDrawable.setColor(Color.TRANSPARENT);
        borderDrawable.setStroke(dp(1), RESTING_BORDER);
        borderDrawable.setCornerRadius(dp(8));
        setBackground(borderDrawable);
    }

    /**
     * Toggle the resting border on/off. The border is on by default.
     */
    public void setRestingBorderVisible(boolean visible) {
        this.restingBorderVisible = visible;
        // While a flash is showing, the green stroke stays in place. revertBorder reads the new
        // setting when it fires.
        if (!isFlashing) {
            borderDrawable.setStroke(dp(1), restingBorderColor());
        }
    }

    private int restingBorderColor() {
        return restingBorderVisible ? RESTING_BORDER : Color.TRANSPARENT;
    }

    /**
     * Brief green border pulse to acknowledge a button press while Activity
     * Ring is enabled. Safe to call rapidly — restarts the revert timer so
     * sustained mashing keeps the ring lit.
     */
    public void flashActivity() {
        if (!vc.activityRingEnabled) return;
        // The pending revert is removed before re-posting so only one is ever queued. The green
        // stroke is set once per burst of presses.
        removeCallbacks(revertBorder);
        if (!isFlashing) {
            borderDrawable.setStroke(dp(3), ACTIVITY_GREEN);
            isFlashing = true;
        }
        postDelayed(revertBorder, FLASH_DURATION_MS);
    }

    private int dp(int d) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, d,
                getResources().getDisplayMetrics()));
    }

    /**
     * In Arrange mode every touch is taken from the child control, so faders and buttons don't
     * react while the card is being dragged.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return vc.arrangeMode;
    }

    /** Attach the widget's single control view (fader, toggle, etc.). */
    public void bindControl(View control, TextView label, int defWidth, int defHeight) {
        this.controlView = control;
        this.labelView = label;
        this.defaultWidth = defWidth;
        this.defaultHeight = defHeight;
    }

    /** Pinch-zoom from the gestures layer — font-scales feedback and title
     *  widgets, resizes every other control within the size limits. */
    public void resizeBy(float scaleFactor) {
        if (controlView == null) return;
        if (controlView instanceof FocusFeedbackWidgetView) {
            FocusFeedbackWidgetView fb = (FocusFeedbackWidgetView) controlView;
            fb.setFontSize(fb.getFontSize() * scaleFactor);
            return;
        }
        if (controlView instanceof TitleWidgetView) {
            TitleWidgetView t = (TitleWidgetView) controlView;
            t.setFontSize(t.getFontSize() * scaleFactor);
            return;
        }
        ViewGroup.LayoutParams cp = controlView.getLayoutParams();
        // A width or height that isn't positive (a match/wrap constant) falls back to the measured
        // size. For example, 850px at scale 1.1 gives 935, which clamps to 900.
        int curW = cp.width > 0 ? cp.width : controlView.getWidth();
        int curH = cp.height > 0 ? cp.height : controlView.getHeight();
        applySize(clampSize(Math.round(curW * scaleFactor)), clampSize(Math.round(curH * scaleFactor)));
    }

    /** Reset to the default size declared at build time. */
    public void resetSize() {
        // Feedback and title widgets reset their font size, not their box: 32 for feedback, 22 for
        // titles.
        if (controlView instanceof FocusFeedbackWidgetView) {
            ((FocusFeedbackWidgetView) controlView).setFontSize(FocusFeedbackWidgetView.DEFAULT_FONT_SP);
            return;
        }
        if (controlView instanceof TitleWidgetView) {
            ((TitleWidgetView) controlView).setFontSize(TitleWidgetView.DEFAULT_FONT_SP);
            return;
        }
        applySize(defaultWidth, defaultHeight);
    }

    /** Snap a feedback or title widget's text box back to its auto-fit size. */
    public void refitFeedback() {
        int[] f;
        if (controlView instanceof FocusFeedbackWidgetView) {
            f = ((FocusFeedbackWidgetView) controlView).fittedSizePx();
        } else if (controlView instanceof TitleWidgetView) {
            f = ((TitleWidgetView) controlView).fittedSizePx();
        } else {
            return;
        }
        // Keep the box centred on where the user left it: shift it by half
        // the size change so it shrinks/stretches in place, not from the
        // top-left corner.
        int oldW = getCurrentControlWidth(), oldH = getCurrentControlHeight();
        applySize(f[0], f[1]);
        controlView.invalidate();
        ViewGroup.LayoutParams lp = getLayoutParams();
        if (lp instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams flp = (FrameLayout.LayoutParams) lp;
            flp.leftMargin = Math.max(0, flp.leftMargin - (f[0] - oldW) / 2);
            flp.topMargin = Math.max(0, flp.topMargin - (f[1] - oldH) / 2);
            setLayoutParams(flp);
        }
    }

    /** Scales a Channel Focus fader's vertical length by {@code multiplier}
     *  against the default height captured at build time. Width resets to the
     *  default width. Returns the pixel delta applied (negative when shrinking). */
    public int scaleFocusFaderLength(float multiplier) {
        if (controlView == null) return 0;
        ViewGroup.LayoutParams cp = controlView.getLayoutParams();
        int oldH = cp.height > 0 ? cp.height : controlView.getHeight();
        // Scales from the build-time default, not the current height, so repeated calls don't
        // compound. For example, a default of 400 with multiplier 1.5 gives 600, with no clamping.
        int newH = Math.round(defaultHeight * multiplier);
        applySize(defaultWidth, newH);
        return newH - oldH;
    }

    /**
     * Does nothing until bindControl has supplied a control. The label's width follows the
     * control's width; its height is left alone.
     */
    private void applySize(int w, int h) {
        if (controlView == null) return;
        ViewGroup.LayoutParams cp = controlView.getLayoutParams();
        cp.width = w;
        cp.height = h;
        controlView.setLayoutParams(cp);
        // Keep the label at the same width as the control.
        if (labelView != null) {
            ViewGroup.LayoutParams lp = labelView.getLayoutParams();
            lp.width = w;
            labelView.setLayoutParams(lp);
        }
    }

    /** Apply a label from the network. Falls back to the button text when the
     *  widget has no label view. */
    public void setLabelFromNetwork(String label) {
        if (labelView != null) labelView.setText(label);
        else if (controlView instanceof Button) ((Button) controlView).setText(label);
    }

    public View getControlView() { return controlView; }

    /**
     * Returns the layout-params value, which can be a negative match/wrap constant if no explicit
     * size has been applied yet.
     */
    public int getCurrentControlWidth() {
        return controlView != null ? controlView.getLayoutParams().width : defaultWidth;
    }
    public int getCurrentControlHeight() {
        return controlView != null ? controlView.getLayoutParams().height : defaultHeight;
    }

    private int clampSize(int v) {
        return Math.max(MIN_SIZE, Math.min(MAX_SIZE, v));
    }

    public void setHiddenState(boolean hidden) {
        this.hidden = hidden;
        refreshVisibility();
    }

    public void refreshVisibility() {
        // A hidden card stays visible at 0.35 alpha in Arrange mode so it can still be arranged,
        // and is GONE otherwise.
        if (hidden) {
            setVisibility(vc.arrangeMode ? VISIBLE : GONE);
            setAlpha(vc.arrangeMode ? 0.35f : 1f);
        } else {
            setVisibility(VISIBLE);
            setAlpha(1f);
        }
    }
}
