/*
 * Paints a square grid of one-pixel lines spaced 20 pixels apart over the whole view, recomputed
 * from the current size on every draw.
 */
package com.draterix.remote.arrange;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;

public class GridOverlayView extends View {

    private static final int GRID_SIZE = 20;
    private static final int GRID_COLOR = Color.parseColor("#333333");
    private static final int GRID_STROKE = 1;

    private final Paint gridPaint = new Paint();

    public GridOverlayView(Context ctx) {
        super(ctx);
        gridPaint.setColor(GRID_COLOR);
        gridPaint.setStrokeWidth(GRID_STROKE);
        // Clears the will-not-draw flag so the framework calls onDraw for this view.
        setWillNotDraw(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();

        // The bound is inclusive, so a 45 px wide view gets vertical lines at x = 0, 20 and 40,
        // with a line on the right edge only when the width is a multiple of 20.
        for (int x = 0; x <= w; x += GRID_SIZE) {
            canvas.drawLine(x, 0, x, h, gridPaint);
        }
        for (int y = 0; y <= h; y += GRID_SIZE) {
            canvas.drawLine(0, y, w, y, gridPaint);
        }
    }
}
