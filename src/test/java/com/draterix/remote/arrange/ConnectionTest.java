/*
 * Tests the connection lifecycle against the desktop server on loopback. Connecting draws only the
 * widgets for the tablet's dest_id, and disconnecting resets the buttons. The tests also cover
 * blank and unreachable addresses and reconnecting when the tablet id changes. Further tests check
 * that malformed messages leave the state alone without blocking later ones, and that logging
 * shows the lines sent and received.
 */
package com.draterix.remote.arrange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.inputmethod.EditorInfo;

import com.draterix.remote.widgets.ToggleWidgetView;

import java.net.ServerSocket;

import org.junit.Test;

public class ConnectionTest extends RemoteTestBase {

    @Test
    public void connectDrawsThisTabletsWidgetsAndDisconnectEndsIt() throws Exception {
        connect();
        // The stub preset holds widgets for dest_id 1 and 2, and only those of 1 are counted and
        // drawn.
        assertEquals("Connected — 2 faders, 2 toggles, 2 transports (dest_id=1)", status());
        assertEquals("Disconnect", vc.connectButton.getText().toString());
        assertTrue(vc.arrangeButton.isEnabled());
        for (String uid : new String[] {"fader-vocals", "fader-guitar", "toggle-reverb", "toggle-delay",
                "transport-play", "transport-stop", "__big_title__"}) {
            assertTrue(uid, card(uid).isShown());
        }
        // fader-drums and toggle-click belong to dest_id 2, as the tablet-id test shows.
        assertNull(card("fader-drums"));
        assertNull(card("toggle-click"));
        assertEquals("Evening Show", ((android.widget.TextView) card("__big_title__").getControlView()).getText().toString());

        vc.connectButton.performClick();
        // Disconnecting finishes on OkHttp's thread, so the status is polled while the main looper
        // idles.
        waitFor(() -> status().equals("Disconnected"));
        assertEquals("Connect", vc.connectButton.getText().toString());
        assertTrue(!vc.arrangeButton.isEnabled());
    }

    @Test
    public void blankAddressDoesNothingAndADeadAddressFails() throws Exception {
        launch();
        // An address of spaces only counts as blank, so no socket is made and the state stays
        // DISCONNECTED.
        vc.ipEditText.setText("   ");
        vc.connectButton.performClick();
        assertNull(vc.webSocket);
        assertEquals(ArrangeObjects.ConnectionState.DISCONNECTED, vc.connectionState);

        int port;
        // Binding port 0 gets a free port and closing it at once leaves a port nothing listens on,
        // so the connect must fail.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        vc.ipEditText.setText("127.0.0.1:" + port);
        vc.connectButton.performClick();
        waitFor(() -> status().startsWith("Failed: "));
        assertEquals("Connect", vc.connectButton.getText().toString());
    }

    @Test
    public void tabletIdDoneReconnectsAndDrawsOnlyThatIdsWidgets() throws Exception {
        connect();
        vc.destIdEditText.setText("2");
        // Pressing Done on the id field reconnects with the new id, which shows in the status
        // suffix.
        vc.destIdEditText.onEditorAction(EditorInfo.IME_ACTION_DONE);
        waitFor(() -> status().endsWith("(dest_id=2)"));
        assertEquals("Connected — 1 faders, 1 toggles, 1 transports (dest_id=2)", status());
        assertTrue(card("fader-drums").isShown());
        assertTrue(card("toggle-click").isShown());
        assertTrue(card("transport-record").isShown());
        assertNull(card("fader-vocals"));
    }

    @Test
    public void malformedMessagesAndPresetsWithoutDataChangeNothing() throws Exception {
        connect();
        Object faders = vc.cachedFaders;
        ArrangeCardView reverb = card("toggle-reverb");

        // Unparseable JSON is sent directly, since fromDesktop's sync marker would follow it
        // anyway; a preset with no data then only logs a note.
        desktop.broadcast("{not json");
        fromDesktop("{\"event\":\"preset\"}");
        assertTrue(vc.outputTextView.getText().toString().contains("(empty preset payload)"));
        // assertSame proves the cached faders and the card were not rebuilt.
        assertSame(faders, vc.cachedFaders);
        assertSame(reverb, card("toggle-reverb"));

        // The message after the malformed one still gets through.
        ToggleWidgetView toggle = (ToggleWidgetView) reverb.getControlView();
        // Going through fromDesktop waits for the app to handle this update, and 127 then paints
        // the toggle yellow.
        fromDesktop("{\"event\":\"widget_update\",\"uid\":\"toggle-reverb\",\"value\":127}");
        assertEquals(0xFFFFEB3B, fillColor(toggle));
    }

    @Test
    public void loggingButtonShowsAndHidesTheInAndOutLines() throws Exception {
        connect();
        // The log panel is hidden after connecting until the button is pressed.
        assertEquals(View.GONE, vc.logScrollView.getVisibility());
        vc.logButton.performClick();
        assertEquals(View.VISIBLE, vc.logScrollView.getVisibility());
        assertEquals("Hide Logging", vc.logButton.getText().toString());

        card("transport-play").getControlView().performClick();
        // Runs the posted log append before the text is read.
        idleFor(0);
        String log = vc.outputTextView.getText().toString();
        assertTrue(log, log.contains("[IN] preset:"));
        assertTrue(log, log.contains("[OUT] control uid=transport-play value=127"));

        vc.logButton.performClick();
        assertEquals(View.GONE, vc.logScrollView.getVisibility());
        assertEquals("Show Logging", vc.logButton.getText().toString());
    }
}
