/*
 * Adds success and parse-failure hooks for responses that should hold a JSON object.
 */
package network;

import org.json.JSONException;
import org.json.JSONObject;

public interface JsonResponseCallback extends HttpCallback {
    void onJsonSuccess(JSONObject json);

    void onJsonError(JSONException e);
}
