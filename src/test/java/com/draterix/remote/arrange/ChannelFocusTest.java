/*
 * Tests Channel Focus, a second view that replaces the preset's widgets with its focus_faders,
 * focus toggles and focus_feedbacks. It keeps its own saved layout under "layout_channel_focus".
 * The tests check that it refuses to start before a preset arrives, and that focus faders talk
 * through "control_f" and "widget_update_f". They also cover feedback text refitting its card, the
 * fallback colour, and the widget menu and popup saving hide, length, colour and font weight. Most
 * tests start through focusOn, which connects first so a preset is present when the button is
 * pressed.
 */
package com.draterix.remote.arrange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.draterix.remote.widgets.FocusFeedbackWidgetView;

import org.json.JSONObject;
import org.junit.Test;

public class ChannelFocusTest extends RemoteTestBase {

    private void focusOn() throws Exception {
        connect();
        vc.channelFocusButton.performClick();
    }

    /**
     * Reads one uid's entry from the saved Channel Focus layout; getJSONObject throws when the
     * entry is missing, which fails the test.
     */
    private JSONObject savedFocusLayout(String uid) throws Exception {
        return new JSONObject(prefs().getString("layout_channel_focus", "{}")).getJSONObject(uid);
    }

    @Test
    public void refusedBeforeAPresetThenDrawsTheFocusWidgets() throws Exception {
        // Launches without connecting, so no preset has arrived and the button only reports that.
        launch();
        vc.channelFocusButton.performClick();
        assertEquals("Channel Focus: no preset received yet", status());
        assertEquals("Channel Focus: OFF", vc.channelFocusButton.getText().toString());

        focusOn();
        assertEquals("Channel Focus — 2 faders, 2 toggles, 2 feedbacks", status());
        for (String uid : new String[] {"focus-gain", "focus-pan", "focus-mute", "focus-tap",
                "feedback-channel", "feedback-level"}) {
            assertTrue(uid, card(uid).isShown());
        }
        // While Channel Focus is on, the preset's cards are not in cardRegistry, so card() returns
        // null.
        assertNull(card("fader-vocals"));

        // Turning it off redraws the preset's widgets and restores the Connected status.
        vc.channelFocusButton.performClick();
        assertTrue(status().startsWith("Connected — 2 faders"));
        assertTrue(card("fader-vocals").isShown());
        assertNull(card("focus-gain"));
    }

    @Test
    public void focusControlsSendAndReceive() throws Exception {
        focusOn();
        // Focus faders are taken from widgetRegistryF, a registry separate from the preset
        // widgets' one.
        View gain = (View) vc.widgetRegistryF.get("focus-gain");
        // Setting 0.25 first gives the relative drag a known start.
        fromDesktop("{\"event\":\"widget_update_f\",\"uid\":\"focus-gain\",\"value\":0.25}");
        // A quarter of the track upwards raises 0.25 to 0.5. The fader sends that on a 0–1 scale
        // in control_f, while the desktop's preset stores it as 64.
        drag(gain, 40, 300, 40, 300 - trackHeight(gain) / 4);
        JSONObject msg = received("control_f");
        assertEquals("focus-gain", msg.getString("uid"));
        assertEquals(0.5, msg.getDouble("value"), 0.001);
        assertEquals(64, desktop.preset().getJSONArray("focus_faders").getJSONObject(0).getInt("value"));

        // focus-tap is momentary: it sends 127 on the click and 0 after 150 ms, both as plain
        // "control" messages.
        card("focus-tap").getControlView().performClick();
        assertEquals(127, received("control").getInt("value"));
        idleFor(150);
        msg = received("control");
        assertEquals("focus-tap", msg.getString("uid"));
        assertEquals(0, msg.getInt("value"));

        View mute = card("focus-mute").getControlView();
        // Focus toggles are updated by plain widget_update, and 127 paints this one red.
        fromDesktop("{\"event\":\"widget_update\",\"uid\":\"focus-mute\",\"value\":127}");
        assertEquals(0xFFFF5252, fillColor(mute));
    }

    @Test
    public void feedbackTextRefitsItsCard() throws Exception {
        focusOn();
        ArrangeCardView card = card("feedback-channel");
        // The card's width before the long text arrives.
        int narrow = card.getCurrentControlWidth();
        fromDesktop("{\"event\":\"widget_feedback\",\"uid\":\"feedback-channel\",\"text\":\"Kick Drum Long Name\"}");
        assertEquals("Kick Drum Long Name", ((TextView) card.getControlView()).getText().toString());
        int[] fitted = ((FocusFeedbackWidgetView) card.getControlView()).fittedSizePx();
        // The card grows to the feedback view's fitted width.
        assertTrue(fitted[0] > narrow);
        assertEquals(fitted[0], card.getCurrentControlWidth());
    }

    @Test
    public void aFeedbackColourTheAppCannotReadFallsBackToGreen() throws Exception {
        connect();
        // This preset has only one focus feedback, and its colour "amber" is not a colour the app
        // reads, so it falls back to green 0xFF00E676.
        fromDesktop("{\"event\":\"preset\",\"data\":{\"focus_feedbacks\":[{\"uid\":\"feedback-bus\",\"text\":\"Bus\",\"color\":\"amber\"}]}}");
        vc.channelFocusButton.performClick();
        assertEquals(0xFF00E676, ((TextView) card("feedback-bus").getControlView()).getCurrentTextColor());
    }

    @Test
    public void widgetMenuInChannelFocusHidesShowsAndLengthens() throws Exception {
        focusOn();
        vc.arrangeButton.performClick();
        // In Channel Focus the hidden flag is kept in focusLayoutPositions, not layoutPositions.
        choose("focus-gain", "Hide");
        assertTrue(vc.focusLayoutPositions.get("focus-gain").hidden);
        choose("focus-gain", "Show");
        assertEquals(1f, card("focus-gain").getAlpha(), 0);

        int height = card("focus-gain").getCurrentControlHeight();
        // "50% Longer" sets the height to 3/2 of the current one with integer division, for
        // example 300 to 450, and saves it as "h".
        choose("focus-gain", "50% Longer");
        assertEquals(height * 3 / 2, card("focus-gain").getCurrentControlHeight());
        assertEquals(height * 3 / 2, savedFocusLayout("focus-gain").getInt("h"));
        choose("focus-gain", "Reset Length");
        assertEquals(height, card("focus-gain").getCurrentControlHeight());
    }

    @Test
    public void feedbackPopupSetsColourAndFontWeight() throws Exception {
        focusOn();
        vc.arrangeButton.performClick();
        holdTwoFingers(card("feedback-level"));
        ((ViewGroup) picker().getChildAt(2)).getChildAt(4).performClick();   // red
        // The fifth swatch of the picker's third row is red, which is stored as "#FF5252".
        TextView level = (TextView) card("feedback-level").getControlView();
        assertEquals(0xFFFF5252, level.getCurrentTextColor());
        assertEquals("#FF5252", savedFocusLayout("feedback-level").getString("color"));

        holdTwoFingers(card("feedback-level"));
        // Bold is saved as "bold", and the following pinch must keep that style.
        withText(picker(), "Bold").performClick();
        assertEquals(Typeface.BOLD, level.getTypeface().getStyle());
        assertEquals("bold", savedFocusLayout("feedback-level").getString("fontWeight"));
        pinch(card("feedback-level"));
        assertEquals(Typeface.BOLD, level.getTypeface().getStyle());
    }
}
