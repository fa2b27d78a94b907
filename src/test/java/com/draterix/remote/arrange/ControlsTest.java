/*
 * Tests the widgets in both directions. Toggle and transport taps and fader drags go out as
 * "control" messages. Fine and relative/absolute modes change how a drag maps to a value. Desktop
 * widget_update, widget_label and widget_feedback events reach the widgets, and the activity ring
 * flashes a card's border. Values are on a 0–127 scale.
 */
package com.draterix.remote.arrange;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.draterix.remote.widgets.FaderWidgetView;

import org.json.JSONObject;
import org.junit.Test;

public class ControlsTest extends RemoteTestBase {

    /**
     * Preset faders are registered under their uid, and the cast fails for any other widget.
     */
    private FaderWidgetView fader(String uid) {
        return (FaderWidgetView) vc.widgetRegistry.get(uid);
    }

    /**
     * The card's control view wraps a row of mode buttons as its first child: index 0 toggles fine
     * mode, index 1 switches between relative and absolute.
     */
    private Button modeButton(String uid, int index) {
        ViewGroup wrapper = (ViewGroup) card(uid).getControlView();
        return (Button) ((ViewGroup) wrapper.getChildAt(0)).getChildAt(index);
    }

    @Test
    public void toggleTransportAndFaderDragReachTheDesktop() throws Exception {
        connect();
        card("toggle-reverb").getControlView().performClick();
        JSONObject msg = received("control");
        assertEquals("toggle-reverb", msg.getString("uid"));
        assertEquals(127, msg.getInt("value"));

        card("transport-stop").getControlView().performClick();
        msg = received("control");
        assertEquals("transport-stop", msg.getString("uid"));
        assertEquals(127, msg.getInt("value"));

        // Relative (the default): a quarter of the track downwards takes 31.75 off 100.
        FaderWidgetView fader = fader("fader-vocals");
        // A quarter of 127 is 31.75, so 100 − 31.75 = 68.25 goes out as 68 and the desktop's
        // preset holds 68 too.
        drag(fader, 40, 300, 40, 300 + trackHeight(fader) / 4);
        assertEquals(100, received("control").getInt("value"));   // a first touch sends its start
        msg = received("control");
        assertEquals("fader-vocals", msg.getString("uid"));
        assertEquals(68, msg.getInt("value"));
        assertEquals(68, desktop.preset().getJSONArray("faders").getJSONObject(0).getInt("value"));
    }

    @Test
    public void fineAndAbsoluteModesChangeHowADragMaps() throws Exception {
        connect();
        FaderWidgetView fader = fader("fader-vocals");
        float quarter = trackHeight(fader) / 4;

        // In fine mode 100 − 3.175 = 96.825 goes out as 97, and the second click turns fine mode
        // off again.
        modeButton("fader-vocals", 0).performClick();
        drag(fader, 40, 300, 40, 300 + quarter);
        assertEquals(100, received("control").getInt("value"));
        assertEquals(97, received("control").getInt("value"));   // a tenth of 31.75
        modeButton("fader-vocals", 0).performClick();

        Button rel = modeButton("fader-vocals", 1);
        // The button's label switches to ABS when absolute mode is on.
        rel.performClick();
        assertEquals("ABS", rel.getText().toString());
        // Absolute: the touch point itself, a quarter down the track, is 75%.
        drag(fader, 40, trackTop() + quarter, 40, trackTop() + quarter);
        assertEquals(95, received("control").getInt("value"));
    }

    @Test
    public void updatesFromTheDesktopReachTheWidgets() throws Exception {
        connect();
        View reverb = card("toggle-reverb").getControlView();
        int off = fillColor(reverb);
        // With these values, 100 turns the toggle on and 63 turns it back off.
        fromDesktop("{\"event\":\"widget_update\",\"uid\":\"toggle-reverb\",\"value\":100}");
        assertEquals(0xFFFFEB3B, fillColor(reverb));
        fromDesktop("{\"event\":\"widget_update\",\"uid\":\"toggle-reverb\",\"value\":63}");
        assertEquals(off, fillColor(reverb));

        // A network value moves the fader without being sent back: a tap in relative mode
        // then sends nothing.
        fromDesktop("{\"event\":\"widget_update\",\"uid\":\"fader-guitar\",\"value\":20}");
        // After the network set 20, a quarter upwards gives 20 + 31.75 = 51.75, sent as 52, and it
        // is the first control message read.
        FaderWidgetView fader = fader("fader-guitar");
        drag(fader, 40, 300, 40, 300 - trackHeight(fader) / 4);
        assertEquals(52, received("control").getInt("value"));

        fromDesktop("{\"event\":\"widget_label\",\"uid\":\"fader-guitar\",\"label\":\"Bass\"}");
        fromDesktop("{\"event\":\"widget_label\",\"uid\":\"transport-play\",\"label\":\"Go\"}");
        // A fader's label is a TextView inside its card, while a transport's label is its button
        // text.
        assertEquals("Bass", ((TextView) withText(card("fader-guitar"), "Bass")).getText().toString());
        assertEquals("Go", ((Button) card("transport-play").getControlView()).getText().toString());

        fromDesktop("{\"event\":\"widget_feedback\",\"uid\":\"__big_title__\",\"text\":\"Late Show Extended\"}");
        TextView title = (TextView) card("__big_title__").getControlView();
        assertEquals("Late Show Extended", title.getText().toString());
    }

    @Test
    public void activityRingFlashesTheCardOnSentAndReceivedValues() throws Exception {
        connect();
        GradientDrawable border = (GradientDrawable) card("toggle-delay").getBackground();
        // The resting border colour is read through Robolectric's shadow of the drawable.
        int resting = shadowOf(border).getStrokeColor();

        fromDesktop("{\"event\":\"widget_update\",\"uid\":\"toggle-delay\",\"value\":0}");
        // With activity off, a received value leaves the border as it is.
        assertEquals(resting, shadowOf(border).getStrokeColor());

        vc.activityButton.performClick();
        assertEquals("Activity: ON", vc.activityButton.getText().toString());
        fromDesktop("{\"event\":\"widget_update\",\"uid\":\"toggle-delay\",\"value\":127}");
        // With activity on, the border flashes green and returns to its resting colour after 150
        // ms; a local tap flashes it too.
        assertEquals(0xFF00E676, shadowOf(border).getStrokeColor());
        idleFor(150);
        assertEquals(resting, shadowOf(border).getStrokeColor());

        card("toggle-delay").getControlView().performClick();
        assertEquals(0xFF00E676, shadowOf(border).getStrokeColor());
    }
}
