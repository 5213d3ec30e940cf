package com.priravex.driver.model;

import org.json.JSONObject;

/**
 * Answer of Job.updateServer: whether the server took the update, and its JSON body, which may be
 * null when the server returned none.
 */
public interface OnJSONResponseCallback {
    void onJSONResponse(boolean success, JSONObject response);
}
