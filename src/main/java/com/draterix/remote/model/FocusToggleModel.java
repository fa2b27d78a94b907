/*
 * Immutable toggle settings parsed from JSON, including whether the control latches or acts only
 * while held. fromJson requires "uid"; state defaults to false and trigger_mode to "toggle".
 */
package com.draterix.remote.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FocusToggleModel {
    public final String uid;
    public final String label;
    public final boolean state;
    public final String color;
    /**
     * Empty string when the JSON has no color_name.
     */
    public final String colorName;
    public final String triggerMode; // "toggle" | "momentary"

    public FocusToggleModel(String uid, String label, boolean state,
                   String color, String colorName, String triggerMode) {
        this.uid         = uid;
        this.label       = label;
        this.state       = state;
        this.color       = color;
        this.colorName   = colorName;
        this.triggerMode = triggerMode;
    }

    public boolean isMomentary() {
        // The match is case-insensitive, so "Momentary" also matches; any other value, including
        // null, counts as toggle.
        return "momentary".equalsIgnoreCase(triggerMode);
    }

    public static FocusToggleModel fromJson(JSONObject o) throws JSONException {
        return new FocusToggleModel(
            o.getString("uid"),
            o.optString("label", ""),
            o.optBoolean("state", false),
            o.optString("color", "#00e676"),
            o.optString("color_name", ""),
            o.optString("trigger_mode", "toggle")
        );
    }
}
