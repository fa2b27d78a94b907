package com.draterix.remote.arrange;

import android.content.Context;
import android.net.nsd.NsdManager;
import android.net.nsd.NsdServiceInfo;
import android.net.wifi.WifiManager;
import android.util.Log;

/**
 * Bonjour / mDNS auto-discovery. The desktop app advertises a `_vcremote._tcp`
 * service; this module listens for it and fills the IP field, so the user
 * doesn't have to type the address by hand. Each discovered service is
 * resolved with a limited number of retries.
 */
public class ArrangeFunctionsBonjour {

    private static final String TAG = "VCBonjour";
    /** Must match the service type the desktop advertises. */
    private static final String SERVICE_TYPE = "_vcremote._tcp.";
    private static final int MAX_RESOLVE_RETRIES = 3;

    private final ArrangeActivity vc;
    private final NsdManager nsdManager;
    private NsdManager.DiscoveryListener discoveryListener;
    private WifiManager.MulticastLock multicastLock;
    /**
     * Ensures only the first successful resolve fills the IP field, even if several services are
     * found.
     */
    private boolean resolved = false;

    public ArrangeFunctionsBonjour(ArrangeActivity vc) {
        this.vc = vc;
        this.nsdManager = (NsdManager) vc.getSystemService(Context.NSD_SERVICE);
    }

    /** Start (or restart) discovery for the desktop's vcremote service. Call
     *  again to "re-scan" after a user taps the Rescan button. */
    public void startDiscovery() {
        // Stop any scan still running so its listener and multicast lock are released.
        stopDiscovery();
        // Reset so that a rescan can fill the field again after an earlier success.
        resolved = false;
        vc.runOnUiThread(() -> vc.statusTextView.setText("Scanning for desktop app..."));

        WifiManager wifi = (WifiManager) vc.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            multicastLock = wifi.createMulticastLock("vc-remote-nsd");
            // The lock is reference-counted, so each acquire needs a matching release. A new lock
            // is created for every scan, and releaseMulticastLock drops the reference after
            // releasing it.
            multicastLock.setReferenceCounted(true);
            multicastLock.acquire();
        }

        discoveryListener = new NsdManager.DiscoveryListener() {
            @Override public void onDiscoveryStarted(String serviceType) {
                Log.d(TAG, "Discovery started");
            }
            @Override public void onServiceFound(NsdServiceInfo service) {
                Log.d(TAG, "Service found: " + service.getServiceName());
                // NSD callbacks arrive off the main thread, which is why every UI update below
                // goes through runOnUiThread.
                if (!resolved) resolveWithRetry(service, 0);
            }
            @Override public void onServiceLost(NsdServiceInfo service) {
                Log.d(TAG, "Service lost: " + service.getServiceName());
            }
            @Override public void onDiscoveryStopped(String serviceType) {
                Log.d(TAG, "Discovery stopped");
            }
            @Override public void onStartDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery start failed: " + errorCode);
                vc.runOnUiThread(() -> vc.statusTextView.setText("Discovery failed to start (" + errorCode + ")"));
                // Releases the lock when a start fails. The listener field stays set, so a later
                // stopDiscovery still tries to stop it.
                releaseMulticastLock();
            }
            @Override public void onStopDiscoveryFailed(String serviceType, int errorCode) {
                Log.e(TAG, "Discovery stop failed: " + errorCode);
            }
        };
        nsdManager.discoverServices(SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, discoveryListener);
    }

    /** Stop discovery and release the multicast lock. Safe to call repeatedly. */
    public void stopDiscovery() {
        if (discoveryListener != null) {
            // Stopping a listener that isn't registered throws IllegalArgumentException, so
            // repeated calls are tolerated.
            try { nsdManager.stopServiceDiscovery(discoveryListener); }
            catch (IllegalArgumentException ignored) { /* already stopped */ }
            discoveryListener = null;
        }
        releaseMulticastLock();
    }

    private void releaseMulticastLock() {
        if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
        multicastLock = null;
    }

    /** Resolve a discovered service, retrying up to MAX_RESOLVE_RETRIES times
     *  when the resolve fails. */
    private void resolveWithRetry(final NsdServiceInfo service, final int attempt) {
        nsdManager.resolveService(service, new NsdManager.ResolveListener() {
            @Override public void onResolveFailed(NsdServiceInfo serviceInfo, int errorCode) {
                Log.e(TAG, "Resolve failed (attempt " + attempt + "): " + errorCode);
                // Attempts count from 0, so one service gets at most four resolve calls: the first
                // plus three retries.
                if (attempt < MAX_RESOLVE_RETRIES) resolveWithRetry(service, attempt + 1);
                else if (!resolved) vc.runOnUiThread(() -> vc.statusTextView.setText("Found desktop but couldn't resolve its address"));
            }
            @Override public void onServiceResolved(NsdServiceInfo serviceInfo) {
                // Several found services can resolve concurrently, and only the first one reaching
                // here is used.
                if (resolved) return; // another resolve already won
                resolved = true;
                String host = serviceInfo.getHost().getHostAddress();
                int port = serviceInfo.getPort();
                final String ipPort = host + ":" + port;
                Log.d(TAG, "Resolved: " + ipPort);
                vc.runOnUiThread(() -> {
                    vc.ipEditText.setText(ipPort);
                    vc.statusTextView.setText("Found desktop at " + ipPort + " — tap Connect");
                });
                // Stops the scan once an address is found, which also releases the multicast lock.
                stopDiscovery();
            }
        });
    }
}
