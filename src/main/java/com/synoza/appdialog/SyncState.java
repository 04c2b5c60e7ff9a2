package com.synoza.appdialog;

import android.content.SharedPreferences;

import org.json.JSONException;
import org.json.JSONObject;

/** The app server's last answer to a sync: landing page, script and welcome toast, each optional. */
public class SyncState {
    static final String PREFERENCE = "syncState";
    private final SharedPreferences preferences;
    private final JSONObject state;

    SyncState(SharedPreferences preferences, JSONObject state) {
        this.preferences = preferences;
        this.state = state;
    }

    public String getLandingPage() {
        return state.optString("landingPage", null);
    }

    public String getScript() {
        return state.optString("script", null);
    }

    /** Replaces the script, also in the kept state (null: handed on, so no longer kept). */
    public void setScript(String script) {
        try {
            state.put("script", script);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        preferences.edit().putString(PREFERENCE, state.toString()).apply();
    }

    public String getWelcomeToast() {
        return state.optString("welcomeToast", null);
    }

    /** True when the answer brought something for the page. */
    boolean hasNews() {
        return !state.optString("landingPage").equals("") || !state.optString("script").equals("");
    }
}
