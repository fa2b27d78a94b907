/*
 * Exercises Arrange mode: dragging cards with and without the grid, pinch resizing, the
 * two-finger-hold widget menu, the title's colour and weight popup, and the confirm dialogs that
 * wipe saved layouts. Each test first connects, so the stub preset with uuid "preset-evening" is
 * drawn. It then turns Arrange on with arrangeButton and drives touches through the base-class
 * helpers. The checks read card margins, vc.layoutPositions, the "save_layout" messages the
 * desktop received, and the "vc_remote_layouts" preferences. A drag only moves a card while
 * Arrange is on, and leaving Arrange sends a further save.
 */
package com.draterix.remote.arrange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

public class ArrangeTest extends RemoteTestBase {

    /**
     * Cards sit in a FrameLayout, so a card's position is its left and top margin; the cast fails
     * for a card placed in any other parent.
     */
    private static FrameLayout.LayoutParams at(View card) {
        return (FrameLayout.LayoutParams) card.getLayoutParams();
    }

    /**
     * Clicks a button that must open an AlertDialog and checks that the dialog shows the given
     * title. It then presses the positive button and runs pending main-looper work so the effect
     * is visible to the next assertion. It acts on the latest dialog, so any dialog opened in
     * between would be the one confirmed.
     */
    private void confirm(View button, String title) {
        button.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertNotNull(withText(dialog.getWindow().getDecorView(), title));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idleFor(0);
    }

    @Test
    public void dragSnapsToTheGridAndLeavingArrangeSavesTheLayout() throws Exception {
        connect();
        vc.arrangeButton.performClick();
        vc.gridButton.performClick();
        assertEquals(View.VISIBLE, vc.gridOverlayView.getVisibility());
        // The drag starts at 0, 0 and ends at 47, 51, and with the grid on the card lands at 40,
        // 60, so each coordinate is snapped rather than taken as is.
        drag(card("toggle-reverb"), 0, 0, 47, 51);
        assertEquals(40, at(card("toggle-reverb")).leftMargin);
        assertEquals(60, at(card("toggle-reverb")).topMargin);

        // Leaving Arrange also hides the grid overlay and turns the grid back off.
        vc.arrangeButton.performClick();
        assertEquals(View.GONE, vc.gridOverlayView.getVisibility());
        assertEquals("Grid: OFF", vc.gridButton.getText().toString());
        // received returns messages in arrival order and skips other events, so this read discards
        // the drag's save and the next read gets the save sent on leaving Arrange.
        received("save_layout");   // at the end of the drag
        JSONObject saved = received("save_layout");
        assertEquals("preset-evening", saved.getString("preset_uuid"));
        assertEquals(60, saved.getJSONObject("layout").getJSONObject("toggle-reverb").getInt("y"));
        // The same layout is also kept locally under "layout_" followed by the preset uuid.
        assertEquals(40, new JSONObject(prefs().getString("layout_preset-evening", "{}"))
                .getJSONObject("toggle-reverb").getInt("x"));

        // A new start reads the layout back when the preset arrives.
        connect();
        // connect() launches a fresh activity but reuses the running desktop, so these margins can
        // only come from the layout saved earlier.
        assertEquals(40, at(card("toggle-reverb")).leftMargin);
        assertEquals(60, at(card("toggle-reverb")).topMargin);
    }

    @Test
    public void withoutTheGridADragIsNotSnapped() throws Exception {
        connect();
        vc.arrangeButton.performClick();
        // Without the grid the margin equals the drag's end x exactly, 47.
        drag(card("toggle-reverb"), 0, 0, 47, 51);
        assertEquals(47, at(card("toggle-reverb")).leftMargin);
        // Outside Arrange a touch moves nothing.
        vc.arrangeButton.performClick();
        drag(card("toggle-reverb"), 0, 0, 100, 100);
        assertEquals(47, at(card("toggle-reverb")).leftMargin);
    }

    @Test
    public void pinchResizesACardAndResetSizeUndoesIt() throws Exception {
        connect();
        vc.arrangeButton.performClick();
        pinch(card("toggle-reverb"));
        // The pinch keeps two fingers down for 600 ms, longer than the 500 ms hold that opens the
        // menu, so no popup shows it was not taken as a hold.
        assertNull("a pinch is no hold", ShadowPopupMenu.getLatestPopupMenu());
        // The pinch's first step (scale 1) raises 75 to the 80 px minimum, the second scales by 1.25.
        assertEquals(100, card("toggle-reverb").getCurrentControlWidth());
        // The stored height is 100 as well, so the pinch scaled both sides.
        assertEquals(100, vc.layoutPositions.get("toggle-reverb").height);
        // The resize is saved right away; this is the first save_layout of the test.
        assertEquals(100, received("save_layout").getJSONObject("layout").getJSONObject("toggle-reverb").getInt("w"));

        // Reset size brings back the card's original 75 px on the card and in layoutPositions.
        choose("toggle-reverb", "Reset size");
        assertEquals(75, card("toggle-reverb").getCurrentControlWidth());
        assertEquals(75, vc.layoutPositions.get("toggle-reverb").width);
    }

    @Test
    public void widgetMenuHidesAndShowsACard() throws Exception {
        connect();
        vc.arrangeButton.performClick();
        holdTwoFingers(card("fader-vocals"));
        // While a card is shown, its menu holds exactly these two items in this order.
        assertEquals(List.of("Hide", "Reset size"), titles(ShadowPopupMenu.getLatestPopupMenu()));

        choose("fader-vocals", "Hide");
        // Inside Arrange a hidden card stays visible at 0.35 alpha so it can still be held and
        // shown again; only leaving Arrange makes it GONE, and the hidden flag is persisted.
        assertEquals(0.35f, card("fader-vocals").getAlpha(), 0);
        vc.arrangeButton.performClick();
        assertEquals(View.GONE, card("fader-vocals").getVisibility());
        assertTrue(new JSONObject(prefs().getString("layout_preset-evening", "{}"))
                .getJSONObject("fader-vocals").getBoolean("hidden"));

        // Arrange is turned back on so the hold reaches the card, whose menu now offers Show in
        // place of Hide.
        vc.arrangeButton.performClick();
        choose("fader-vocals", "Show");
        vc.arrangeButton.performClick();
        assertEquals(View.VISIBLE, card("fader-vocals").getVisibility());
        assertEquals(1f, card("fader-vocals").getAlpha(), 0);
    }

    @Test
    public void titlePopupHidesAndColoursTheTitle() throws Exception {
        connect();
        vc.arrangeButton.performClick();
        // The title card opens a ContextMenuView popup, found through picker(), not a PopupMenu.
        holdTwoFingers(card("__big_title__"));
        withText(picker(), "Hide").performClick();
        assertTrue(vc.layoutPositions.get("__big_title__").hidden);

        holdTwoFingers(card("__big_title__"));
        assertNotNull(withText(picker(), "Show"));
        ((ViewGroup) picker().getChildAt(2)).getChildAt(2).performClick();   // yellow
        // The chosen colour applies as 0xFFFFEB3B and is stored as "#FFEB3B", without alpha.
        assertEquals(0xFFFFEB3B, ((TextView) card("__big_title__").getControlView()).getCurrentTextColor());
        assertEquals("#FFEB3B", new JSONObject(prefs().getString("layout_preset-evening", "{}"))
                .getJSONObject("__big_title__").getString("color"));

        holdTwoFingers(card("__big_title__"));
        // Choosing Thin and then pinching checks that a resize keeps the chosen weight.
        withText(picker(), "Thin").performClick();
        pinch(card("__big_title__"));
        assertEquals(Typeface.NORMAL, ((TextView) card("__big_title__").getControlView()).getTypeface().getStyle());
    }

    @Test
    public void clearLayoutAndResetAllWipeTheSavedLayoutsAfterAConfirm() throws Exception {
        connect();
        vc.arrangeButton.performClick();
        drag(card("toggle-reverb"), 0, 0, 47, 51);
        vc.arrangeButton.performClick();
        assertTrue(prefs().contains("layout_preset-evening"));

        // Clearing removes only this preset's key and puts the card back at margin 0.
        confirm(vc.clearLayoutButton, "Clear preset layout?");
        assertFalse(prefs().contains("layout_preset-evening"));
        assertEquals(0, at(card("toggle-reverb")).leftMargin);
        assertEquals("Cleared layout for preset-evening", status());

        vc.arrangeButton.performClick();
        drag(card("toggle-reverb"), 0, 0, 47, 51);
        // Channel Focus draws a different card set, and its drag is stored under
        // "layout_channel_focus".
        vc.channelFocusButton.performClick();
        drag(card("focus-mute"), 0, 0, 20, 20);
        vc.arrangeButton.performClick();
        assertTrue(prefs().contains("layout_channel_focus"));

        // Reset all empties the whole preferences file, both keys included, and drops the
        // in-memory positions too.
        confirm(vc.resetAllLayoutsButton, "Reset ALL Layouts?");
        assertTrue(prefs().getAll().isEmpty());
        assertEquals(0, at(card("focus-mute")).leftMargin);
        assertNull(vc.layoutPositions.get("toggle-reverb"));
        assertEquals("Reset ALL saved layouts (every preset + Channel Focus)", status());
    }
}
