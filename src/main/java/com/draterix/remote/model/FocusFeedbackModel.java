/*
 * Immutable text-feedback item built from JSON. fromJson throws JSONException only when "uid" is
 * missing; label and text default to empty strings and color to a fixed hex string.
 */
package com.draterix.remote.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FocusFeedbackModel {
    public final String uid;
    public final String label;
    public final String text;
    public final String color;

    public FocusFeedbackModel(String uid, String label, String text, String color) {
        this.uid   = uid;
        this.label = label;
        this.text  = text;
        this.color = color;
    }

    public static FocusFeedbackModel fromJson(JSONObject o) throws JSONException {
        return new FocusFeedbackModel(
            o.getString("uid"),
            o.optString("label", ""),
            o.optString("text", ""),
            o.optString("color", "#00e676")
        );
    }
}
