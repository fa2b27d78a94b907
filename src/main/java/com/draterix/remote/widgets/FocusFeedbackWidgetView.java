/*
 * Shows one line of centered, light gray text on a transparent background and reports its size
 * changes to an owner through a fit listener. The constructor picks a starting font size from a
 * saved pixel height. setFontSize and a changed setTextFromNetwork then call the listener, and the
 * owner can ask fittedSizePx or defaultFittedSizePx for the pixel box the text needs.
 * setFontWeight swaps the face and the paint stroke but leaves the stored size alone.
 */
package com.draterix.remote.widgets;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.TextView;

public class FocusFeedbackWidgetView extends TextView implements TextUpdatable {

    /**
     * Receives a call after setFontSize and after a changed network text, so the owner can measure
     * the view again and resize it.
     */
    public interface OnFitRequestListener {
        void onFitRequest();
    }

    public static final float DEFAULT_FONT_SP = 32f;
    public static final float MIN_FONT_SP = 12f;
    private static final float PADDING_DP = 8f;
    private static final int TEXT_COLOR = Color.rgb(235, 235, 235);

    /**
     * Current size in sp; the constructor and setFontSize both keep it at or above MIN_FONT_SP.
     */
    private float fontSp = DEFAULT_FONT_SP;
    private OnFitRequestListener fitListener;

    public FocusFeedbackWidgetView(Context context, String text, int savedHeightPx) {
        super(context);
        setText(text);
        setTextColor(TEXT_COLOR);
        setBackgroundColor(Color.TRANSPARENT);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        int padPx = dp(context, PADDING_DP);
        setPadding(padPx, padPx, padPx, padPx);

        // Scales the default size by the saved height over the height the text needs at the
        // default size. With baseH 60 px and a saved 90 px, fontSp becomes 90 * 32 / 60 = 48. A
        // saved 15 px gives 8, which is raised to 12. A zero or negative saved height keeps 32.
        int baseH = fittedSize(context, text, DEFAULT_FONT_SP)[1];
        if (savedHeightPx > 0 && baseH > 0) {
            fontSp = Math.max(MIN_FONT_SP, savedHeightPx * DEFAULT_FONT_SP / baseH);
        }
        // applyFont sets the semibold face, so a weight chosen later by setFontWeight replaces it.
        applyFont();
    }

    public void setOnFitRequestListener(OnFitRequestListener l) {
        fitListener = l;
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(color);
    }

    public void setFontWeight(String weight) {
        Typeface tf;
        // Only super bold draws the stroke that thickens the glyphs.
        getPaint().setStyle(Paint.Style.FILL);
        // Null or empty gives the normal face, while any unrecognized string falls through to the
        // semibold face.
        if (weight == null || weight.isEmpty() || "normal".equalsIgnoreCase(weight)) {
            tf = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
        } else if ("bold".equalsIgnoreCase(weight)) {
            tf = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
        } else if ("super_bold".equalsIgnoreCase(weight)) {
            tf = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
            getPaint().setStrokeWidth(2f);
            getPaint().setStyle(Paint.Style.FILL_AND_STROKE);
        } else if ("thin".equalsIgnoreCase(weight)) {
            tf = Typeface.create(Typeface.MONOSPACE, Typeface.NORMAL);
            getPaint().setStrokeWidth(0.5f);
        } else {
            tf = semiboldMono();
        }
        setTypeface(tf);
        invalidate();
    }

    public float getFontSize() {
        return fontSp;
    }

    public void setFontSize(float fontSp) {
        this.fontSp = Math.max(MIN_FONT_SP, fontSp);
        // Only the size changes; the face chosen by setFontWeight stays.
        setTextSize(TypedValue.COMPLEX_UNIT_SP, this.fontSp);
        requestFit();
    }

    public int[] fittedSizePx() {
        return fittedSize(getContext(), getText().toString(), fontSp);
    }

    public int[] defaultFittedSizePx() {
        return fittedSize(getContext(), getText().toString(), DEFAULT_FONT_SP);
    }

    /**
     * Measures without a view: the advance width of the text and its ascent-to-descent height,
     * each rounded up, plus padding. Null or empty text is measured as a dash so the box is more
     * than padding. The semibold face is always used, whatever setFontWeight chose.
     */
    public static int[] fittedSize(Context context, String text, float fontSp) {
        TextPaint paint = new TextPaint();
        paint.setTypeface(semiboldMono());
        paint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, fontSp,
                context.getResources().getDisplayMetrics()));
        String s = (text == null || text.isEmpty()) ? "—" : text;
        Paint.FontMetrics fm = paint.getFontMetrics();
        // PADDING_DP applies on each side, so twice its pixel value is added; at density 2.0 that
        // adds 32 px.
        int padPx = dp(context, PADDING_DP) * 2;
        int w = (int) Math.ceil(paint.measureText(s)) + padPx;
        int h = (int) Math.ceil(fm.descent - fm.ascent) + padPx;
        return new int[]{w, h};
    }

    @Override
    public void setTextFromNetwork(String text) {
        // An unchanged text skips setText and its relayout. Text must not be null. A new text
        // requests a fit so the owner can match the new width.
        if (text.equals(getText().toString())) return;
        setText(text);
        requestFit();
    }

    private void applyFont() {
        setTypeface(semiboldMono());
        setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSp);
    }

    private void requestFit() {
        if (fitListener != null) fitListener.onFitRequest();
    }

    private static Typeface semiboldMono() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P
                ? Typeface.create(Typeface.MONOSPACE, 600, false)
                : Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
    }

    /**
     * Converts dp to whole pixels, rounding to nearest; 8 dp at density 1.5 gives 12.
     */
    private static int dp(Context ctx, float v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v,
                ctx.getResources().getDisplayMetrics()));
    }
}
