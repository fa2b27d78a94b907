package com.draterix.remote.arrange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherActivityShowsButtonRowAndStartsDiscovery() {
        ArrangeActivity vc = Robolectric.buildActivity(ArrangeActivity.class).setup().get();
        assertTrue(vc.connectButton.isShown());
        assertEquals("Connect", vc.connectButton.getText().toString());
        assertEquals(View.VISIBLE, vc.rescanButton.getVisibility());
        assertEquals("Scanning for desktop app...", vc.statusTextView.getText().toString());
    }
}
