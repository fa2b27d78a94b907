/*
 * Tests network service discovery through Robolectric's NsdManager shadow, which records the app's
 * discovery and resolve listeners for "_vcremote._tcp.". The tests call those listeners as the
 * network would. A resolved service fills the address field, a failing resolve is retried up to
 * three times before being reported, and Rescan replaces the discovery listener.
 */
package com.draterix.remote.arrange;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;

import java.net.InetAddress;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowNsdManager;

public class DiscoveryTest extends RemoteTestBase {

    /**
     * The shadow exposes the listeners the app registered with the system NsdManager.
     */
    private ShadowNsdManager nsd() {
        return shadowOf((NsdManager) vc.getSystemService(Context.NSD_SERVICE));
    }

    /** The network's part: the app's discovery listener finds the desktop's service. */
    private NsdServiceInfo found() {
        NsdServiceInfo service = new NsdServiceInfo();
        service.setServiceName("Studio Desktop");
        service.setServiceType("_vcremote._tcp.");
        nsd().getDiscoveryListeners("_vcremote._tcp.").get(0).onServiceFound(service);
        return service;
    }

    /**
     * Each resolve attempt registers a new listener, so the last one belongs to the newest
     * attempt.
     */
    private NsdManager.ResolveListener lastResolve(NsdServiceInfo service) {
        List<NsdManager.ResolveListener> listeners = nsd().getResolveListeners(service);
        return listeners.get(listeners.size() - 1);
    }

    @Test
    public void aResolvedServiceFillsTheAddress() {
        launch();
        NsdServiceInfo service = found();
        NsdServiceInfo resolved = new NsdServiceInfo();
        resolved.setHost(InetAddress.getLoopbackAddress());
        resolved.setPort(4455);
        lastResolve(service).onServiceResolved(resolved);
        idleFor(0);
        assertEquals("127.0.0.1:4455", vc.ipEditText.getText().toString());
        assertEquals("Found desktop at 127.0.0.1:4455 — tap Connect", status());
    }

    @Test
    public void aFailingResolveIsRetriedThreeTimesThenReported() {
        launch();
        NsdServiceInfo service = found();
        // Four failures are the first attempt plus three retries, and the status stays on scanning
        // until the last one.
        for (int attempt = 0; attempt < 4; attempt++) {
            assertEquals("Scanning for desktop app...", status());
            lastResolve(service).onResolveFailed(service, NsdManager.FAILURE_INTERNAL_ERROR);
            idleFor(0);
        }
        assertEquals(4, nsd().getResolveListeners(service).size());
        assertEquals("Found desktop but couldn't resolve its address", status());
    }

    @Test
    public void rescanStartsANewDiscovery() {
        launch();
        NsdManager.DiscoveryListener first = nsd().getDiscoveryListeners("_vcremote._tcp.").get(0);
        // Clearing the status first proves that Rescan sets it again.
        vc.statusTextView.setText("");
        vc.rescanButton.performClick();
        List<NsdManager.DiscoveryListener> now = nsd().getDiscoveryListeners("_vcremote._tcp.");
        // The old listener is gone and exactly one new one is registered.
        assertEquals(1, now.size());
        assertNotSame(first, now.get(0));
        assertEquals("Scanning for desktop app...", status());
    }
}
