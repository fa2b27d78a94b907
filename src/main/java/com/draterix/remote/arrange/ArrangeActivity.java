/*
 * Sets up the remote-control screen: it builds the UI, then attaches toolbar listeners that drive
 * the WebSocket connection, desktop discovery, arrange and grid modes, the activity ring, Channel
 * Focus, the log panel and layout wiping. All state is kept in inherited fields such as
 * arrangeMode, gridVisible, channelFocusMode, the card registry and the two live position maps,
 * which the helper objects created here also read. Leaving Arrange mode copies each card's size
 * into the live map for the active layout and saves it, while entering Channel Focus reloads that
 * map from storage. Discovery starts as soon as the screen is created and is stopped in onDestroy.
 */
package com.draterix.remote.arrange;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import java.util.Map;

/**
 * Front controller. Wires the sub-modules together and owns the toolbar button
 * listeners. Network I/O goes through {@link ArrangeFunctionsWebSocket};
 * sizes/positions persist through {@link ArrangeFunctionsPresetLayout}.
 */
public class ArrangeActivity extends ArrangeObjects {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ArrangeUILayout.build(this);

        wsHandler = new ArrangeFunctionsWebSocket(this);
        connectButton.setOnClickListener(v -> {
            // One button toggles the connection: while connected it disconnects, otherwise it
            // connects to the trimmed text from the IP field, and blank input does nothing.
            if (connectionState == ConnectionState.CONNECTED) {
                if (wsHandler != null) wsHandler.disconnect();
            } else {
                String ipPort = ipEditText.getText().toString().trim();
                if (!ipPort.isEmpty()) wsHandler.connect(ipPort);
            }
        });

        // Desktop auto-discovery (Bonjour / NSD). Manual connect stays as fallback.
        bonjour = new ArrangeFunctionsBonjour(this);
        // startDiscovery stops any running scan first, so pressing Rescan restarts discovery
        // instead of stacking a second listener and multicast lock.
        rescanButton.setOnClickListener(v -> bonjour.startDiscovery());
        bonjour.startDiscovery();

        // The widget menu has to be built first because the gestures helper keeps the reference it
        // is given.
        widgetMenu = new ContextMenuViewLogic(this);
        // widgetMenu is built before gestures because gestures keeps the reference to open the
        // widget menu.
        gestures = new ArrangeFunctionsGestures(this, widgetMenu);
        presetLayout = new ArrangeFunctionsPresetLayout(this);

        arrangeButton.setOnClickListener(v -> {
            arrangeMode = !arrangeMode;
            arrangeButton.setText(arrangeMode ? "Arrange: ON" : "Arrange: OFF");
            ArrangeUILayout.applyButtonStateRing(arrangeButton, arrangeMode);
            ArrangeUILayout.toggleArrangeModeFlash(this, arrangeMode);
            if (!arrangeMode) {
                // Exiting Arrange hides the grid, captures every card's current
                // runtime size into its live-positions map, then persists that
                // map as a snapshot keyed to the current layout (preset UUID or
                // Channel Focus).
                gridVisible = false;
                gridButton.setText("Grid: OFF");
                ArrangeUILayout.applyButtonStateRing(gridButton, false);
                // The same key and map pair must be used for the size copy and the save, so the
                // Channel Focus snapshot never overwrites a preset snapshot.
                String layoutKey = channelFocusMode ? CHANNEL_FOCUS_LAYOUT_KEY : currentPresetUuid;
                Map<String, WidgetLayoutState> positionMap = channelFocusMode ? focusLayoutPositions : layoutPositions;
                // Only cards that already have an entry in the active map are updated; a card with
                // no entry, or a registry slot holding null, is skipped and gets no saved size.
                for (Map.Entry<String, ArrangeCardView> e : cardRegistry.entrySet()) {
                    WidgetLayoutState s = positionMap.get(e.getKey());
                    ArrangeCardView card = e.getValue();
                    if (s != null && card != null) {
                        s.width = card.getCurrentControlWidth();
                        s.height = card.getCurrentControlHeight();
                    }
                }
                presetLayout.saveLayout(layoutKey, positionMap);
            }
            // Outside Arrange mode the grid button is disabled and dimmed to 0.35 alpha; each card
            // then re-evaluates visibility, so hidden cards show at 0.35 alpha while arranging and
            // disappear otherwise.
            gridButton.setEnabled(arrangeMode);
            gridButton.setAlpha(arrangeMode ? 1f : 0.35f);
            for (ArrangeCardView card : cardRegistry.values()) card.refreshVisibility();
            refreshGridVisibility();
        });

        gridButton.setOnClickListener(v -> {
            // gridVisible is only flipped here while the button is enabled, which happens only in
            // Arrange mode; leaving Arrange resets it to false.
            gridVisible = !gridVisible;
            gridButton.setText(gridVisible ? "Grid: ON" : "Grid: OFF");
            ArrangeUILayout.applyButtonStateRing(gridButton, gridVisible);
            refreshGridVisibility();
        });

        activityButton.setOnClickListener(v -> {
            // The flag is read by every card's flashActivity at press time, so the change takes
            // effect on the next press without re-rendering.
            activityRingEnabled = !activityRingEnabled;
            activityButton.setText(activityRingEnabled ? "Activity: ON" : "Activity: OFF");
            ArrangeUILayout.applyButtonStateRing(activityButton, activityRingEnabled);
        });

        channelFocusButton.setOnClickListener(v -> {
            // Until a preset has arrived there are no cached focus widgets to show, so the toggle
            // is refused and the mode stays unchanged.
            if (!hasReceivedPreset) {
                statusTextView.setText("Channel Focus: no preset received yet");
                return;
            }
            channelFocusMode = !channelFocusMode;
            channelFocusButton.setText(channelFocusMode ? "Channel Focus: ON" : "Channel Focus: OFF");
            ArrangeUILayout.applyButtonStateRing(channelFocusButton, channelFocusMode);
            if (channelFocusMode) {
                // Rebuild the in-memory live map from this layout's persisted state.
                focusLayoutPositions.clear();
                focusLayoutPositions.putAll(presetLayout.loadLayout(CHANNEL_FOCUS_LAYOUT_KEY));
                ArrangeUILayout.renderChannelFocusWidgets(this, cachedFocusFaders, cachedFocusToggles, cachedFocusFeedbacks);
                statusTextView.setText("Channel Focus — " + cachedFocusFaders.size() + " faders, "
                        + cachedFocusToggles.size() + " toggles, " + cachedFocusFeedbacks.size() + " feedbacks");
            } else {
                // Returning to preset view re-renders from the cached preset lists;
                // layoutPositions is left as it was, so unsaved preset moves survive the round
                // trip.
                ArrangeUILayout.renderPresetWidgets(this, cachedFaders, cachedToggles, cachedTransports, cachedBigTitle);
                statusTextView.setText("Connected — " + cachedFaders.size() + " faders, "
                        + cachedToggles.size() + " toggles, " + cachedTransports.size()
                        + " transports (dest_id=" + tabletDestId + ")");
            }
        });

        logButton.setOnClickListener(v -> {
            // Visibility is read from the view rather than a flag, so any state other than
            // VISIBLE, including INVISIBLE, counts as hidden and the next tap shows the panel.
            boolean nowVisible = logScrollView.getVisibility() != android.view.View.VISIBLE;
            logScrollView.setVisibility(nowVisible ? android.view.View.VISIBLE : android.view.View.GONE);
            logButton.setText(nowVisible ? "Hide Logging" : "Show Logging");
            ArrangeUILayout.applyButtonStateRing(logButton, nowVisible);
        });

        // Wipes the saved size/position for the layout currently shown (preset
        // or Channel Focus). Confirms first since it isn't reversible.
        clearLayoutButton.setOnClickListener(v -> {
            // Which layout gets cleared is decided again inside the dialog callback, using
            // channelFocusMode at confirm time rather than at tap time.
            String which = channelFocusMode ? "Channel Focus layout" : "preset layout";
            new AlertDialog.Builder(this)
                    .setTitle("Clear " + which + "?")
                    .setMessage("This will clear all widget positions and sizes for the current " + which + ".")
                    .setPositiveButton("Clear", (dialog, w) -> {
                        if (channelFocusMode) {
                            presetLayout.clearLayout(CHANNEL_FOCUS_LAYOUT_KEY);
                            focusLayoutPositions.clear();
                            ArrangeUILayout.renderChannelFocusWidgets(this, cachedFocusFaders, cachedFocusToggles, cachedFocusFeedbacks);
                            statusTextView.setText("Cleared Channel Focus layout");
                        } else if (currentPresetUuid != null) {
                            presetLayout.clearLayout(currentPresetUuid);
                            layoutPositions.clear();
                            // Re-render the preset widgets without the cleared layout.
                            if (cachedFaders != null) {
                                ArrangeUILayout.renderPresetWidgets(this, cachedFaders, cachedToggles, cachedTransports, cachedBigTitle);
                            }
                            statusTextView.setText("Cleared layout for " + currentPresetUuid);
                        }
                    })
                    .setNegativeButton("Cancel", null)
                    .show();
        });

        // Wipes the SAVED layout for every preset AND the Channel Focus layout.
        // The in-memory live maps are cleared too.
        resetAllLayoutsButton.setOnClickListener(v -> new AlertDialog.Builder(this)
                .setTitle("Reset ALL Layouts?")
                .setMessage("This will clear every saved layout for every preset and Channel Focus. Cannot be undone.")
                .setPositiveButton("Reset", (dialog, w) -> {
                    // Only the currently shown layout is re-rendered afterwards; the other one
                    // picks up its empty map the next time it is shown.
                    presetLayout.clearAllLayouts();
                    // Drop the live in-memory maps too.
                    layoutPositions.clear();
                    focusLayoutPositions.clear();
                    if (channelFocusMode) {
                        ArrangeUILayout.renderChannelFocusWidgets(this, cachedFocusFaders, cachedFocusToggles, cachedFocusFeedbacks);
                    } else if (cachedFaders != null) {
                        ArrangeUILayout.renderPresetWidgets(this, cachedFaders, cachedToggles, cachedTransports, cachedBigTitle);
                    }
                    statusTextView.setText("Reset ALL saved layouts (every preset + Channel Focus)");
                })
                .setNegativeButton("Cancel", null)
                .show());
    }

    private void refreshGridVisibility() {
        if (gridOverlayView != null) {
            // The overlay shows only when both flags are true, for example arrangeMode true with
            // gridVisible false hides it.
            gridOverlayView.setVisibility(arrangeMode && gridVisible ? android.view.View.VISIBLE : android.view.View.GONE);
        }
    }

    @Override
    protected void onDestroy() {
        // Stopping discovery before super.onDestroy unregisters the NSD listener and releases the
        // Wi-Fi multicast lock this screen acquired.
        if (bonjour != null) bonjour.stopDiscovery();
        super.onDestroy();
    }
}
