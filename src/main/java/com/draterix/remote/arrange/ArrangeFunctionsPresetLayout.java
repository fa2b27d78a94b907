/*
 * Stores per-preset widget layouts as JSON strings in a private SharedPreferences file, each under
 * "layout_" plus the layout key. saveLayout turns every widget uid into an object with x, y, w, h,
 * hidden and optional color and fontWeight, writes it locally and, when the activity holds a
 * socket, also sends it as a save_layout event. loadLayout reverses that mapping into
 * WidgetLayoutState values. clearLayout drops one key and clearAllLayouts drops every key with the
 * prefix. All access goes through the owning ArrangeActivity's getSharedPreferences.
 */
package com.draterix.remote.arrange;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ArrangeFunctionsPresetLayout {

    /**
     * Every method opens this same file, so loads and clears see exactly what saveLayout wrote.
     */
    private static final String PREFS_NAME = "vc_remote_layouts";
    private static final String TAG = "VCPresetLayout";

    private final ArrangeActivity vc;

    public ArrangeFunctionsPresetLayout(ArrangeActivity vc) {
        this.vc = vc;
    }

    // Returns a saved layout for the given preset, or an empty map
    // if none exists.
    public Map<String, WidgetLayoutState> loadLayout(String presetUuid) {
        Map<String, WidgetLayoutState> result = new HashMap<>();
        // A null or empty uuid returns an empty map without touching preferences.
        if (presetUuid == null || presetUuid.isEmpty()) return result;
        SharedPreferences prefs =
                vc.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(key(presetUuid), null);
        if (json == null) return result;
        try {
            JSONObject obj = new JSONObject(json);
            Iterator<String> keys = obj.keys();
            while (keys.hasNext()) {
                String uid = keys.next();
                // getJSONObject and getInt throw if a field is missing, and the catch below keeps
                // whatever entries were already added, so a bad entry yields a partial map.
                JSONObject entry = obj.getJSONObject(uid);
                // x, y, w and h are required; hidden falls back to false, and color and fontWeight
                // fall back to null, matching saveLayout, which omits them when null.
                result.put(uid, new WidgetLayoutState(
                        entry.getInt("x"),
                        entry.getInt("y"),
                        entry.getInt("w"),
                        entry.getInt("h"),
                        entry.optBoolean("hidden", false),
                        entry.optString("color",      null),
                        entry.optString("fontWeight", null)
                ));
            }
        } catch (JSONException e) {
            // A parse failure is logged and the map built so far is returned instead of throwing.
            Log.e(TAG, "Failed to parse saved layout for " + presetUuid, e);
        }
        return result;
    }

    // Persists the given layout for the preset to SharedPreferences
    // under key "layout_<uuid>" and pushes it to the VC when connected.
    public void saveLayout(String layoutKey,
                           Map<String, WidgetLayoutState> positions) {
        if (layoutKey == null || layoutKey.isEmpty()) return;
        try {
            JSONObject obj = new JSONObject();
            // positions must not be null; a NullPointerException here would not be caught by the
            // JSONException handler.
            for (Map.Entry<String, WidgetLayoutState> e : positions.entrySet()) {
                WidgetLayoutState s = e.getValue();
                JSONObject pos = new JSONObject();
                pos.put("x", s.x);
                pos.put("y", s.y);
                pos.put("w", s.width);
                pos.put("h", s.height);
                pos.put("hidden", s.hidden);
                // Only write color/fontWeight if set — absent key means "use default".
                if (s.color      != null) pos.put("color",      s.color);
                if (s.fontWeight != null) pos.put("fontWeight", s.fontWeight);
                obj.put(e.getKey(), pos);
            }

            // Save locally for instant reload
            SharedPreferences prefs =
                    vc.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
            // The stored string replaces the previous layout wholesale, so widgets missing from
            // positions lose their saved state; apply() writes asynchronously.
            prefs.edit().putString(key(layoutKey), obj.toString()).apply();

            // Push to VC for persistent save
            if (vc.webSocket != null) {
                // The message carries the unprefixed layoutKey as preset_uuid and the same object
                // as layout; it is built after the local write, so a failure here leaves the local
                // copy in place.
                JSONObject msg = new JSONObject();
                msg.put("event",       "save_layout");
                msg.put("preset_uuid", layoutKey);
                msg.put("layout",      obj);
                vc.webSocket.send(msg.toString());
            }
        } catch (JSONException e) {
            Log.e(TAG, "Failed to save layout for " + layoutKey, e);
        }
    }


    // Removes a single preset's saved layout from SharedPreferences.
    public void clearLayout(String layoutKey) {
        if (layoutKey == null || layoutKey.isEmpty()) return;
        SharedPreferences prefs =
                vc.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(key(layoutKey)).apply();
    }

    /**
     * Removes only keys starting with "layout_", so any other entry in the file survives; all
     * removals go into one editor and one apply, and nothing is sent over the socket.
     */
    public void clearAllLayouts() {
        SharedPreferences prefs =
                vc.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        for (String k : prefs.getAll().keySet()) {
            if (k.startsWith("layout_")) editor.remove(k);
        }
        editor.apply();
    }

    /**
     * For example, "abc" becomes "layout_abc"; the prefix must match the one clearAllLayouts
     * filters on.
     */
    private String key(String layoutKey) {
        return "layout_" + layoutKey;
    }
}
