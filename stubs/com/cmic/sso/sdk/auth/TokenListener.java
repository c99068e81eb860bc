/*
 * Stands in for China Mobile's SSO SDK (a sign-in service): the listener of its token calls.
 */
package com.cmic.sso.sdk.auth;

import org.json.JSONObject;

public interface TokenListener {
    void onGetTokenComplete(JSONObject result);
}
