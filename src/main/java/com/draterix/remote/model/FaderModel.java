/*
 * Holds one fader's settings as immutable public fields, built by fromJson from a JSON object.
 * Only "uid" is required, because getString throws JSONException when it is missing; label, value,
 * dest_id and color fall back to defaults.
 */
package com.draterix.remote.model;

import org.json.JSONException;
import org.json.JSONObject;

public class FaderModel {
    public final String uid;
    public final String label;
    public final int value;
    public final int destId;
    public final String color;

    public FaderModel(String uid, String label, int value, int destId, String color) {
        this.uid    = uid;
        this.label  = label;
        this.value  = value;
        this.destId = destId;
        this.color  = color;
    }

    public static FaderModel fromJson(JSONObject o) throws JSONException {
        return new FaderModel(
            o.getString("uid"),
            o.optString("label", ""),
            o.optInt("value", 0),
            o.optInt("dest_id", 0),
            o.optString("color", "#00e676")
        );
    }
}
