package com.draterix.remote.arrange;

import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;

/**
 * Drag-to-move and pinch/long-press gesture wiring for widget cards while the
 * app is in Arrange Mode.
 */
public class ArrangeFunctionsGestures {

    /**
     * Snap step in pixels. For example, a margin of 47 rounds to 40 and 51 rounds to 60.
     */
    private static final int GRID_SIZE = 20;

    private final ArrangeActivity vc;
    private final ContextMenuViewLogic widgetMenu;

    public ArrangeFunctionsGestures(ArrangeActivity vc, ContextMenuViewLogic widgetMenu) {
        this.vc = vc;
        this.widgetMenu = widgetMenu;
    }

    /** Notified when a drag ends with the card's new margins. */
    public interface OnDragEndListener { void onDragEnd(String uid, int x, int y); }

    /** Notified when a pinch/resize ends with the control's new size. */
    public interface OnResizeEndListener { void onResizeEnd(String uid, int width, int height); }

    /**
     * Wire drag-to-move, pinch-to-resize and two-finger-hold (widget menu)
     * gestures onto a card. Gestures are only active while
     * {@code vc.arrangeMode} is true.
     */
    public void attachGestures(ArrangeCardView card, String uid, OnDragEndListener onDragEnd, OnResizeEndListener onResizeEnd) {
        ScaleGestureDetector scaleDetector = new ScaleGestureDetector(vc,
                new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                    @Override
                    public boolean onScale(ScaleGestureDetector detector) {
                        card.resizeBy(detector.getScaleFactor());
                        return true;
                    }

                    @Override
                    public void onScaleEnd(ScaleGestureDetector detector) {
                        onResizeEnd.onResizeEnd(uid, card.getCurrentControlWidth(), card.getCurrentControlHeight());
                    }
                });

        card.setOnTouchListener(new View.OnTouchListener() {
            private static final long TWO_FINGER_HOLD_DURATION = 500; // 0.5 sec
            float startMarginX, startMarginY, startTouchX, startTouchY;
            Handler twoFingerHandler = new Handler(Looper.getMainLooper());
            Runnable twoFingerLongPressRunnable;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (!vc.arrangeMode) return false;

                // The detector sees every event first. While a pinch is in progress, drag handling
                // is skipped so margins don't move during a resize, and a pending two-finger hold
                // is cancelled so the widget menu doesn't open mid-resize.
                scaleDetector.onTouchEvent(event);
                if (scaleDetector.isInProgress()) {
                    if (twoFingerLongPressRunnable != null) {
                        twoFingerHandler.removeCallbacks(twoFingerLongPressRunnable);
                        twoFingerLongPressRunnable = null;
                    }
                    return true;
                }

                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) card.getLayoutParams();
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                        // Keeps a scrolling parent from stealing the drag once it has started.
                        card.getParent().requestDisallowInterceptTouchEvent(true);
                        // Position is always start margin plus total raw-screen movement, not
                        // per-event deltas. Snapping therefore doesn't accumulate error, and the
                        // moving card doesn't shift its own coordinates.
                        startMarginX = params.leftMargin;
                        startMarginY = params.topMargin;
                        startTouchX = event.getRawX();
                        startTouchY = event.getRawY();
                        return true;

                    case MotionEvent.ACTION_MOVE:
                        float dx = event.getRawX() - startTouchX;
                        float dy = event.getRawY() - startTouchY;
                        // Margins are clamped at 0 so the card can't leave the top or left edge.
                        // There is no right or bottom limit.
                        params.leftMargin = Math.max(0, snap(startMarginX + dx));
                        params.topMargin  = Math.max(0, snap(startMarginY + dy));
                        card.setLayoutParams(params);
                        return true;

                    // A second pointer down starts the two-finger hold timer for the widget menu.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        // Only the transition to exactly two pointers starts the timer; a third
                        // pointer doesn't restart it.
                        if (event.getPointerCount() == 2) {
                            twoFingerLongPressRunnable = () -> widgetMenu.showWidgetMenu(card, uid);
                            twoFingerHandler.postDelayed(twoFingerLongPressRunnable, TWO_FINGER_HOLD_DURATION);
                        }
                        return true;

                    // A pointer lifting cancels the hold.
                    case MotionEvent.ACTION_POINTER_UP:
                        // Lifting any one pointer cancels a pending menu.
                        if (twoFingerLongPressRunnable != null) {
                            twoFingerHandler.removeCallbacks(twoFingerLongPressRunnable);
                            twoFingerLongPressRunnable = null;
                        }
                        return true;

                    case MotionEvent.ACTION_UP:
                        card.getParent().requestDisallowInterceptTouchEvent(false);
                        if (twoFingerLongPressRunnable != null) {
                            twoFingerHandler.removeCallbacks(twoFingerLongPressRunnable);
                            twoFingerLongPressRunnable = null;
                        }
                        // Reported on every final lift, including a tap with no movement.
                        onDragEnd.onDragEnd(uid, params.leftMargin, params.topMargin);
                        return true;

                    // A cancelled gesture keeps whatever margins were already applied but sends no
                    // drag-end callback.
                    case MotionEvent.ACTION_CANCEL:
                        card.getParent().requestDisallowInterceptTouchEvent(false);
                        if (twoFingerLongPressRunnable != null) {
                            twoFingerHandler.removeCallbacks(twoFingerLongPressRunnable);
                            twoFingerLongPressRunnable = null;
                        }
                        return true;
                }
                return true;
            }

            private int snap(float v) {
                // Positions snap only while the grid is shown; otherwise they round to whole
                // pixels.
                if (vc.gridVisible) {
                    return Math.round(v / GRID_SIZE) * GRID_SIZE;
                }
                return Math.round(v);
            }
        });
    }
}
