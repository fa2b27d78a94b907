package com.draterix.remote.arrange;

import android.util.Log;
import android.widget.ScrollView;

import com.draterix.remote.model.FaderModel;
import com.draterix.remote.model.FocusFaderModel;
import com.draterix.remote.model.FocusFeedbackModel;
import com.draterix.remote.model.FocusToggleModel;
import com.draterix.remote.model.ToggleModel;
import com.draterix.remote.model.TransportModel;
import com.draterix.remote.widgets.TextUpdatable;
import com.draterix.remote.widgets.UpdatableWidget;
import com.draterix.remote.widgets.UpdatableWidgetF;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import okio.ByteString;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ArrangeFunctionsWebSocket {

    private static final String TAG = "VCWebSocket";

    /**
     * The log keeps 300 lines, but trimming waits until 350 appends so it runs once per batch of
     * 50 rather than on every line.
     */
    private static final int MAX_LOG_LINES = 300;
    private static final int TRIM_BATCH = 50;

    /**
     * One client is shared by every connect call on this instance.
     */
    private final OkHttpClient client = new OkHttpClient();
    /**
     * Counts appends since the last trim; it is read and written only inside runOnUiThread
     * lambdas, so only on the UI thread.
     */
    private int logLineCount = 0;
    private final ArrangeActivity vc;

    public ArrangeFunctionsWebSocket(ArrangeActivity vc) {
        this.vc = vc;
    }

    public void connect(String ipPort) {
        // Empty input returns with no state change; a null argument would throw
        // NullPointerException here.
        if (ipPort.isEmpty()) return;
        vc.connectionState = ArrangeObjects.ConnectionState.CONNECTING;
        vc.runOnUiThread(() ->
                vc.statusTextView.setText("Connecting to " + ipPort + "..."));
        Request request = new Request.Builder().url("ws://" + ipPort).build();
        // The returned socket is stored at once, before the connection opens, so vc.webSocket is
        // non-null while still connecting.
        vc.webSocket = client.newWebSocket(request, new WebSocketListener() {

            @Override
            public void onOpen(WebSocket ws, Response response) {
                // Listener callbacks run on OkHttp's thread, so connectionState is written there
                // while every view change is wrapped in runOnUiThread.
                vc.connectionState = ArrangeObjects.ConnectionState.CONNECTED;
                vc.runOnUiThread(() -> {
                    vc.statusTextView.setText("Connected");
                    vc.connectButton.setText("Disconnect");
                    vc.arrangeButton.setEnabled(true);
                    vc.arrangeButton.setAlpha(1.0f);
                });
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                Log.d(TAG, "Received: " + text);
                // Only text frames reach dispatch.
                dispatch(text);
            }

            // Binary frames are ignored.
            @Override
            public void onMessage(WebSocket ws, ByteString bytes) {}

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                // Answering the peer's close with the normal code 1000 completes the close
                // handshake, after which onClosed fires.
                ws.close(1000, null);
            }

            @Override
            public void onClosed(WebSocket ws, int code, String reason) {
                vc.connectionState = ArrangeObjects.ConnectionState.DISCONNECTED;
                vc.runOnUiThread(() -> {
                    vc.statusTextView.setText("Disconnected");
                    vc.connectButton.setText("Connect");
                    vc.arrangeButton.setEnabled(false);
                    vc.arrangeButton.setAlpha(0.35f);
                });
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                // Same UI reset as onClosed, except that the status shows the throwable's message.
                vc.connectionState = ArrangeObjects.ConnectionState.DISCONNECTED;
                Log.e(TAG, "WebSocket failure", t);
                vc.runOnUiThread(() -> {
                    vc.statusTextView.setText("Failed: " + t.getMessage());
                    vc.connectButton.setText("Connect");
                    vc.arrangeButton.setEnabled(false);
                    vc.arrangeButton.setAlpha(0.35f);
                });
            }
        });
    }

    public void disconnect() {
        if (vc.webSocket != null) {
            // The UI reset happens later in the listener's onClosed, not here.
            vc.webSocket.close(1000, "User disconnect");
        }
    }

    public void sendControl(String uid, int value) {
        // With no socket the value is dropped and nothing is logged.
        if (vc.webSocket == null) return;
        try {
            JSONObject msg = new JSONObject();
            msg.put("event", "control");
            msg.put("uid", uid);
            // Sends an object with event "control", uid and the int value, then logs it as OUT.
            msg.put("value", value);
            vc.webSocket.send(msg.toString());
            appendLog("OUT", "control uid=" + uid + " value=" + value);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to build control message", e);
        }
    }

    public void sendControlF(String uid, float value) {
        if (vc.webSocket == null) return;
        try {
            JSONObject msg = new JSONObject();
            msg.put("event", "control_f");
            msg.put("uid", uid);
            // The float widens to double in put, so 0.1f is sent as 0.10000000149011612.
            msg.put("value", value);
            vc.webSocket.send(msg.toString());
            appendLog("OUT", "control_f uid=" + uid + " value=" + value);
        } catch (JSONException e) {
            Log.e(TAG, "Failed to build control_f message", e);
        }
    }

    /**
     * A JSONException from any handler, such as a preset array element that is not an object, is
     * caught here, so one bad message aborts only itself.
     */
    private void dispatch(String text) {
        try {
            JSONObject envelope = new JSONObject(text);
            String event = envelope.optString("event", "");
            switch (event) {
                case "preset":
                    handlePreset(envelope, text);
                    break;
                case "widget_update":
                    handleWidgetUpdate(envelope);
                    break;
                case "widget_update_f":
                    handleWidgetUpdateF(envelope);
                    break;
                case "widget_feedback":
                    handleWidgetFeedback(envelope);
                    break;
                case "widget_label":
                    handleWidgetLabel(envelope);
                    break;
                default:
                    // Unrecognised events, including a missing event field read as "", are only
                    // logged.
                    appendLog("IN", event + ": " + text);
                    break;
            }
        } catch (JSONException e) {
            Log.e(TAG, "Malformed JSON from server", e);
        }
    }

    /**
     * All parsing runs on the socket's thread; the results are applied together in one UI-thread
     * runnable so UI code never sees a half-updated cache.
     */
    private void handlePreset(JSONObject envelope, String rawText) throws JSONException {
        JSONObject data = envelope.optJSONObject("data");
        // toString(2) pretty-prints with two-space indent for the log.
        String pretty = (data != null)
                ? data.toString(2)
                : "(empty preset payload)";
        appendLog("IN", "preset:\n" + pretty);

        // A preset with no data object is logged only; no cache, layout or hasReceivedPreset
        // changes.
        if (data == null) return;

        // Detect a genuine preset change via the preset_uuid field.
        // When preset_uuid is absent, presetUuid is null and presetChanged
        // is false — currentPresetUuid is never wiped.
        String presetUuid = data.optString("preset_uuid", null);
        // With currentPresetUuid "A", an incoming "A" gives false, "B" gives true, and an absent
        // field gives false.
        boolean presetChanged =
                presetUuid != null && !presetUuid.equals(vc.currentPresetUuid);

        // Parse all widget types for both cache and runOnUiThread lambda
        // (cache assignment happens on UI thread with the rest of the state)
        List<FaderModel> faders = new ArrayList<>();
        JSONArray fadersJson = data.optJSONArray("faders");
        if (fadersJson != null) {
            for (int i = 0; i < fadersJson.length(); i++) {
                // getJSONObject(i) throws if an element is not an object, abandoning the whole
                // preset.
                FaderModel m = FaderModel.fromJson(fadersJson.getJSONObject(i));
                // Filtered against tabletDestId as it stands at parse time. Changing the dest id
                // later does not refilter the cached lists.
                if (m.destId == vc.tabletDestId) faders.add(m);
            }
        }

        List<ToggleModel> toggles = new ArrayList<>();
        JSONArray togglesJson = data.optJSONArray("toggles");
        if (togglesJson != null) {
            for (int i = 0; i < togglesJson.length(); i++) {
                ToggleModel m = ToggleModel.fromJson(togglesJson.getJSONObject(i));
                // Toggles and transports get the same dest filter as faders.
                if (m.destId == vc.tabletDestId) toggles.add(m);
            }
        }

        List<TransportModel> transports = new ArrayList<>();
        JSONArray transportsJson = data.optJSONArray("transports");
        if (transportsJson != null) {
            for (int i = 0; i < transportsJson.length(); i++) {
                TransportModel m = TransportModel.fromJson(transportsJson.getJSONObject(i));
                if (m.destId == vc.tabletDestId) transports.add(m);
            }
        }

        // Focus widgets — not filtered by dest_id
        List<FocusFaderModel> focusFaders = new ArrayList<>();
        JSONArray focusFadersJson = data.optJSONArray("focus_faders");
        if (focusFadersJson != null) {
            for (int i = 0; i < focusFadersJson.length(); i++) {
                // Focus lists keep every entry regardless of destination.
                focusFaders.add(FocusFaderModel.fromJson(focusFadersJson.getJSONObject(i)));
            }
        }

        List<FocusToggleModel> focusToggles = new ArrayList<>();
        JSONArray focusTogglesJson = data.optJSONArray("focus_toggles");
        if (focusTogglesJson != null) {
            for (int i = 0; i < focusTogglesJson.length(); i++) {
                focusToggles.add(FocusToggleModel.fromJson(focusTogglesJson.getJSONObject(i)));
            }
        }

        List<FocusFeedbackModel> focusFeedbacks = new ArrayList<>();
        JSONArray focusFeedbacksJson = data.optJSONArray("focus_feedbacks");
        if (focusFeedbacksJson != null) {
            for (int i = 0; i < focusFeedbacksJson.length(); i++) {
                focusFeedbacks.add(FocusFeedbackModel.fromJson(focusFeedbacksJson.getJSONObject(i)));
            }
        }

        // Parse big_title from the snapshot — cached and forwarded to renderPresetWidgets.
        // An absent field resolves to "".
        String bigTitle = data.optString("big_title", "");

        // Counts are taken here for the status text built inside the lambda.
        int faderCount     = faders.size();
        int toggleCount    = toggles.size();
        int transportCount = transports.size();

        vc.runOnUiThread(() -> {
            vc.hasReceivedPreset = true;
            // Update the cached preset state on every preset event.
            vc.cachedFaders        = faders;
            vc.cachedToggles       = toggles;
            vc.cachedTransports    = transports;
            vc.cachedFocusFaders   = focusFaders;
            vc.cachedFocusToggles  = focusToggles;
            vc.cachedFocusFeedbacks = focusFeedbacks;
            vc.cachedBigTitle      = bigTitle;

            // Only update currentPresetUuid and layoutPositions on a genuine
            // preset change, so a snapshot without preset_uuid never wipes
            // the layout or changes the UUID.
            if (presetChanged) {
                // The new preset's saved layout replaces the old positions entirely; loadLayout
                // gives an empty map when none is saved, so the widgets start with no stored
                // positions.
                vc.currentPresetUuid = presetUuid;
                vc.layoutPositions.clear();
                vc.layoutPositions.putAll(vc.presetLayout.loadLayout(presetUuid));
            }

            // In Channel Focus mode the caches are refreshed but the canvas is not rebuilt.
            if (vc.channelFocusMode) {
                vc.statusTextView.setText(
                        "Connected (preset updated in background — Channel Focus active)");
            } else {
                // Only the dest-filtered lists and the title are rendered; the focus lists are
                // just cached.
                ArrangeUILayout.renderPresetWidgets(
                        vc, faders, toggles, transports, bigTitle);
                vc.statusTextView.setText(
                        "Connected — " + faderCount + " faders, " + toggleCount +
                                " toggles, " + transportCount + " transports" +
                                " (dest_id=" + vc.tabletDestId + ")");
            }
        });
    }

    private void handleWidgetUpdate(JSONObject envelope) {
        String uid = envelope.optString("uid", "");
        // A missing value becomes 0 and a missing uid becomes "", which then matches only a widget
        // registered under the empty string.
        int value = envelope.optInt("value", 0);
        appendLog("IN", "widget_update uid=" + uid + " value=" + value);

        vc.runOnUiThread(() -> {
            UpdatableWidget widget = vc.widgetRegistry.get(uid);
            // The card still flashes when no widget is registered for the uid, as long as a card
            // exists.
            if (widget != null) widget.setValueFromNetwork(value);
            flashCard(uid);
        });
    }

    private void handleWidgetUpdateF(JSONObject envelope) {
        String uid = envelope.optString("uid", "");
        // optDouble is narrowed to float, matching setValueFromNetworkF.
        float value = (float) envelope.optDouble("value", 0.0);
        appendLog("IN", "widget_update_f uid=" + uid + " value=" + value);
        vc.runOnUiThread(() -> {
            UpdatableWidgetF widget = vc.widgetRegistryF.get(uid);
            if (widget != null) widget.setValueFromNetworkF(value);
            flashCard(uid);
        });
    }

    private void handleWidgetFeedback(JSONObject envelope) {
        String uid = envelope.optString("uid", "");
        String text = envelope.optString("text", "");
        appendLog("IN", "widget_feedback uid=" + uid + " text=\"" + text + "\"");

        // Widget text update goes through the Handler so it is always queued
        // on the message loop instead of possibly running inline like
        // runOnUiThread() does when already on the UI thread.
        vc.uiUpdateHandler.post(() -> {
            // Feedback text uses its own registry, separate from the int and float widget
            // registries.
            TextUpdatable widget = vc.feedbackRegistry.get(uid);
            if (widget != null) widget.setTextFromNetwork(text);
            flashCard(uid);
        });
    }

    /**
     * Shared by the three update handlers; a uid with no card does nothing.
     */
    private void flashCard(String uid) {
        ArrangeCardView card = vc.cardRegistry.get(uid);
        if (card != null) card.flashActivity();
    }

    // Handles live label renames — updates the label on the
    // ArrangeCardView without triggering a full preset rebuild.
    private void handleWidgetLabel(JSONObject envelope) {
        String uid = envelope.optString("uid", "");
        String label = envelope.optString("label", "");
        appendLog("IN", "widget_label uid=" + uid + " label=\"" + label + "\"");
        // Only the card's label changes; no registry is touched and the card does not flash.
        vc.runOnUiThread(() -> {
            ArrangeCardView card = vc.cardRegistry.get(uid);
            if (card != null) card.setLabelFromNetwork(label);
        });
    }

    /**
     * Safe to call from any thread because the line is built first and all view work is posted to
     * the UI thread.
     */
    private void appendLog(String direction, String message) {
        String line = "[" + direction + "] " + message + "\n";
        vc.runOnUiThread(() -> {
            vc.outputTextView.append(line);
            logLineCount++;
            // At the 351st append the count exceeds 350, the text is cut to its last 300 lines and
            // the count resets to 300, so the next trim comes 51 appends later.
            if (logLineCount > MAX_LOG_LINES + TRIM_BATCH) {
                String[] lines = vc.outputTextView.getText().toString().split("\n");
                // The counter counts appends, not lines: a pretty-printed preset adds many lines
                // for one increment, so the real line count is checked before cutting.
                if (lines.length > MAX_LOG_LINES) {
                    vc.outputTextView.setText(
                            String.join("\n", Arrays.copyOfRange(
                                    lines, lines.length - MAX_LOG_LINES, lines.length)) + "\n");
                }
                // Reset even when no cut was needed, so the check waits another batch.
                logLineCount = MAX_LOG_LINES;
            }
            // Posting the scroll lets the appended text be laid out before scrolling to the
            // bottom.
            vc.logScrollView.post(() ->
                    vc.logScrollView.fullScroll(ScrollView.FOCUS_DOWN));
        });
    }
}
