// Stand-in for com.google.android.gms.tagmanager.Container (Tag Manager v4, not served): values
// come from a JSON object of key -> value; a missing key reads as "".
package com.google.android.gms.tagmanager;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Container {

    private JSONObject values;

    Container(String containerId, String json) {
        try {
            values = new JSONObject(json);
        } catch (JSONException e) {
            Log.w("Container", "Container " + containerId + " is not a JSON object", e);
            values = new JSONObject();
        }
    }

    public String getString(String key) {
        return values.optString(key, "");
    }
}
