package com.draterix.remote.arrange;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.PopupMenu;
import android.widget.TextView;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Predicate;

import com.draterix.remote.arrange.context_menu.ContextMenuView;

import desktop.DesktopStandIn;

import org.json.JSONObject;
import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

/** Launches ArrangeActivity as Android does and connects it to the desktop stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class RemoteTestBase {

    protected ArrangeActivity vc;
    protected DesktopStandIn desktop;

    @After
    public void stopDesktop() throws Exception {
        if (desktop != null) desktop.stop(1000);
    }

    protected void launch() {
        vc = Robolectric.buildActivity(ArrangeActivity.class).setup().get();
    }

    /** Launches the app, starts the stand-in with stubs/preset.json once and connects to it. */
    protected void connect() throws Exception {
        launch();
        if (desktop == null) {
            String preset = new String(Files.readAllBytes(Paths.get("stubs/preset.json")), StandardCharsets.UTF_8);
            desktop = new DesktopStandIn(0, new JSONObject(preset));
            desktop.start();
            assertTrue(desktop.started.await(10, TimeUnit.SECONDS));
        }
        vc.ipEditText.setText("127.0.0.1:" + desktop.getPort());
        vc.connectButton.performClick();
        waitFor(() -> status().startsWith("Connected —"));
    }

    /** OkHttp calls back on its own thread: idles the main looper until the condition holds. */
    protected void waitFor(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    protected void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /**
     * Sends a message from the desktop, then an unknown event that the app only logs: once that
     * is logged, the app's work for the first message has run too.
     */
    protected void fromDesktop(String json) throws InterruptedException {
        String marker = "{\"event\":\"sync\",\"n\":" + (++syncs) + "}";
        desktop.broadcast(json);
        desktop.broadcast(marker);
        waitFor(() -> vc.outputTextView.getText().toString().contains(marker));
    }

    private int syncs;

    /** The next message of this event that the stand-in received. */
    protected JSONObject received(String event) throws Exception {
        while (true) {
            String text = desktop.received.poll(10, TimeUnit.SECONDS);
            assertNotNull("no " + event + " received", text);
            JSONObject msg = new JSONObject(text);
            if (event.equals(msg.optString("event"))) return msg;
        }
    }

    protected String status() {
        return vc.statusTextView.getText().toString();
    }

    protected ArrangeCardView card(String uid) {
        return vc.cardRegistry.get(uid);
    }

    /** The first view under root whose text is the given one. */
    protected static View withText(View root, String text) {
        return find(root, v -> v instanceof TextView && text.contentEquals(((TextView) v).getText()));
    }

    /** The first view under root, root included, that matches. */
    protected static View find(View root, Predicate<View> match) {
        if (match.test(root)) return root;
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = find(((ViewGroup) root).getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }

    /** The colour and font weight popup that is showing. */
    protected ContextMenuView picker() {
        for (String name : WindowManagerGlobal.getInstance().getViewRootNames()) {
            View picker = find(WindowManagerGlobal.getInstance().getRootView(name), v -> v instanceof ContextMenuView);
            if (picker != null && picker.isShown()) return (ContextMenuView) picker;
        }
        throw new AssertionError("no popup showing");
    }

    /** Pointer i sits at xs[i], y. */
    protected static MotionEvent touch(int action, float y, float... xs) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[xs.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[xs.length];
        for (int i = 0; i < xs.length; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = xs[i];
            coords[i].y = y;
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        long now = SystemClock.uptimeMillis();
        return MotionEvent.obtain(now, now, action, xs.length, props, coords, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    /** Two fingers 40 px apart held on the card for half a second open the widget menu. */
    protected void holdTwoFingers(View card) {
        card.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 20, 20));
        card.dispatchTouchEvent(touch(POINTER_2_DOWN, 20, 20, 60));
        idleFor(500);
    }

    protected static List<String> titles(PopupMenu popup) {
        List<String> titles = new ArrayList<>();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) titles.add(menu.getItem(i).getTitle().toString());
        return titles;
    }

    /** Opens the widget menu of that card and chooses the item of that title. */
    protected void choose(String uid, String title) {
        holdTwoFingers(card(uid));
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        Menu menu = popup.getMenu();
        for (int i = 0; i < menu.size(); i++) {
            if (title.equals(menu.getItem(i).getTitle().toString())) {
                shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(menu.getItem(i));
                return;
            }
        }
        throw new AssertionError(title + " not in " + titles(popup));
    }

    /**
     * Fingers 300 px apart spread to 400 (the pinch starts), stay there for 600 ms, then spread to
     * 500: a scale of 1.25.
     */
    protected void pinch(View card) {
        card.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, 50, 100));
        card.dispatchTouchEvent(touch(POINTER_2_DOWN, 50, 100, 400));
        card.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 50, 450));
        idleFor(600);
        card.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, 50, 0, 500));
        card.dispatchTouchEvent(touch(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), 50, 0, 500));
        card.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, 50, 0));
    }

    private static final int POINTER_2_DOWN =
            MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT);

    protected static void drag(View view, float fromX, float fromY, float toX, float toY) {
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN, fromY, fromX));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_MOVE, toY, toX));
        view.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, toY, toX));
    }

    /** A fader's track starts 90 dp down and ends 90 dp above its bottom. */
    protected float trackTop() {
        return 90 * vc.getResources().getDisplayMetrics().density;
    }

    protected float trackHeight(View fader) {
        return fader.getHeight() - 2 * trackTop();
    }

    /** Where the app saves each preset's and Channel Focus's layout. */
    protected SharedPreferences prefs() {
        return vc.getSharedPreferences("vc_remote_layouts", Context.MODE_PRIVATE);
    }

    /** The fill colour of a toggle. */
    protected static int fillColor(View toggle) {
        return ((GradientDrawable) toggle.getBackground()).getColor().getDefaultColor();
    }
}
