/*
 * Checks the launch screen: the Connect button shows with that label, the rescan button is
 * visible, and the status reports scanning for the desktop app.
 */
package com.draterix.remote.arrange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;

public class StartTest extends RemoteTestBase {

    @Test
    public void launcherActivityShowsButtonRowAndStartsDiscovery() {
        launch();
        // isShown also requires every ancestor to be visible, while the rescan check looks only at
        // the button's own visibility.
        assertTrue(vc.connectButton.isShown());
        assertEquals("Connect", vc.connectButton.getText().toString());
        assertEquals(View.VISIBLE, vc.rescanButton.getVisibility());
        assertEquals("Scanning for desktop app...", status());
    }
}
