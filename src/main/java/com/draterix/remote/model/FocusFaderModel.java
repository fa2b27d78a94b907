/*
 * Immutable settings for a fader whose value is a fraction rather than an integer step. fromJson
 * needs "uid" and defaults the other fields.
 */
package com.draterix.remote.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FocusFaderModel {
    public final String uid;
    public final String label;
    public final float value;
    public final String color;

    public FocusFaderModel(String uid, String label, float value, String color) {
        this.uid   = uid;
        this.label = label;
        this.value = value;
        this.color = color;
    }

    public static FocusFaderModel fromJson(JSONObject o) throws JSONException {
        int raw = o.optInt("value", 0);
        // Divides the integer by 127, so 127 gives 1.0 and 64 about 0.504; values outside 0..127
        // pass through unclamped.
        float normalized = raw / 127.0f;
        return new FocusFaderModel(
            o.getString("uid"),
            o.optString("label", ""),
            normalized,
            o.optString("color", "#00e676")
        );
    }
}
