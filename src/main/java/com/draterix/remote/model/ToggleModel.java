/*
 * Immutable on/off control description with a destination id, built by fromJson from a JSON
 * object. A missing "uid" makes getString throw JSONException; state defaults to false, dest_id to
 * 0, and label and color_name to empty strings.
 */
package com.draterix.remote.model;

import org.json.JSONException;
import org.json.JSONObject;

public class ToggleModel {
    public final String uid;
    public final String label;
    public final boolean state;
    /**
     * 0 when dest_id is absent or cannot be read as an int.
     */
    public final int destId;
    public final String color;
    public final String colorName;

    public ToggleModel(String uid, String label, boolean state, int destId, String color, String colorName) {
        this.uid       = uid;
        this.label     = label;
        this.state     = state;
        this.destId    = destId;
        this.color     = color;
        this.colorName = colorName;
    }

    public static ToggleModel fromJson(JSONObject o) throws JSONException {
        return new ToggleModel(
            o.getString("uid"),
            o.optString("label", ""),
            o.optBoolean("state", false),
            o.optInt("dest_id", 0),
            o.optString("color", "#00e676"),
            o.optString("color_name", "")
        );
    }
}
