/*
 * Immutable transport button settings from JSON. "uid" is required, and getString throws
 * JSONException without it; dest_id defaults to 0, and color uses a different default string than
 * the other models.
 */
package com.draterix.remote.model;

import org.json.JSONException;
import org.json.JSONObject;

public class TransportModel {
    public final String uid;
    public final String label;
    public final int destId;
    public final String color;

    public TransportModel(String uid, String label, int destId, String color) {
        this.uid    = uid;
        this.label  = label;
        this.destId = destId;
        this.color  = color;
    }

    public static TransportModel fromJson(JSONObject o) throws JSONException {
        return new TransportModel(
            o.getString("uid"),
            o.optString("label", ""),
            o.optInt("dest_id", 0),
            o.optString("color", "#ff8c00")
        );
    }
}
