/*
 * Shows one line of centered white text on a transparent background and reports size changes to an
 * owner through a fit listener. The constructor derives a starting size from a saved pixel height.
 * setFontSize and setTextFromNetwork then notify the listener, and the owner reads the needed
 * pixel box from fittedSizePx or defaultFittedSizePx. setFontWeight changes the face and paint
 * stroke but not the stored size.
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

public class TitleWidgetView extends TextView implements TextUpdatable {

    /**
     * Called after setFontSize and after each network text, so the owner can measure the view
     * again and resize it.
     */
    public interface OnFitRequestListener {
        void onFitRequest();
    }

    public static final float DEFAULT_FONT_SP = 22f;
    public static final float MIN_FONT_SP = 12f;
    private static final float PADDING_DP = 8f;
    private static final int DEFAULT_TEXT_COLOR = Color.WHITE;

    private float fontSp = DEFAULT_FONT_SP;
    private OnFitRequestListener fitListener;

    public TitleWidgetView(Context context, String text, int savedHeightPx) {
        super(context);
        setText(text);
        setTextColor(DEFAULT_TEXT_COLOR);
        setBackgroundColor(Color.TRANSPARENT);
        setGravity(Gravity.CENTER);
        setSingleLine(true);
        int padPx = dp(context, PADDING_DP);
        setPadding(padPx, padPx, padPx, padPx);

        // Saved height over the height needed at the default size scales the default: baseH 50 px
        // and a saved 75 px give 75 * 22 / 50 = 33. A saved 20 px gives 8.8, raised to 12. A saved
        // height of zero or less keeps 22.
        int baseH = fittedSize(context, text, DEFAULT_FONT_SP)[1];
        if (savedHeightPx > 0 && baseH > 0) {
            fontSp = Math.max(MIN_FONT_SP, savedHeightPx * DEFAULT_FONT_SP / baseH);
        }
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
        // Null or empty maps to the normal face; any unrecognized string falls through to
        // semibold.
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

    /**
     * Values below the minimum are raised, so setFontSize(5) stores and applies 12.
     */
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
     * Computes the box without a view: text advance width and ascent-to-descent height, each
     * rounded up, plus padding on both sides. Null or empty text is measured as a dash.
     * Measurement always uses the semibold face, whatever setFontWeight chose.
     */
    public static int[] fittedSize(Context context, String text, float fontSp) {
        TextPaint paint = new TextPaint();
        paint.setTypeface(semiboldMono());
        paint.setTextSize(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_SP, fontSp,
                context.getResources().getDisplayMetrics()));
        String s = (text == null || text.isEmpty()) ? "—" : text;
        Paint.FontMetrics fm = paint.getFontMetrics();
        int padPx = dp(context, PADDING_DP) * 2;
        int w = (int) Math.ceil(paint.measureText(s)) + padPx;
        int h = (int) Math.ceil(fm.descent - fm.ascent) + padPx;
        return new int[]{w, h};
    }

    @Override
    public void setTextFromNetwork(String text) {
        // Every call, even with unchanged text, sets the text again and notifies the fit listener.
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
     * Converts dp to whole pixels, rounding to nearest; 8 dp at density 2.0 gives 16.
     */
    private static int dp(Context ctx, float v) {
        return Math.round(TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, v,
                ctx.getResources().getDisplayMetrics()));
    }
}
