package com.synoza.util;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONObject;

public class Config {
    public static final String PREFERENCES = "appdialog";

    /** The preferences the app's screens keep (language, permissions, push state, sync). */
    public static SharedPreferences getActivityPreferences(Context context) {
        return context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    /** The app server's JSON answer; an empty info when the text is empty or not JSON. */
    public static ServerXMLInfo getServerResponse(String json) {
        ServerXMLInfo info = new ServerXMLInfo();
        try {
            JSONObject answer = new JSONObject(json);
            if (answer.has("fcm")) {
                info.setFCMResponse(answer.getString("fcm"));
            }
        } catch (Exception e) {
            // empty or not JSON: no answer
        }
        return info;
    }
}
