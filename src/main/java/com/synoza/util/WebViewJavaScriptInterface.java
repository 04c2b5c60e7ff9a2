/*
 * Turns JSON messages from the page into calls on WebViewActivity, reading arguments by name.
 * Required arguments use get methods, so a missing one throws and the whole message is only
 * logged; optional ones become null or a default. Push-state requests run on a new thread, and
 * their answer goes back to the page function named by the message's callback as a single-quoted
 * JSON string.
 */
package com.synoza.util;

import android.content.res.Resources;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.appdialog.WebViewActivity;
import com.synoza.appdialog.fcm.FcmRegisterManager;

import org.json.JSONObject;
import org.mozilla.gecko.util.ThreadUtils;

/**
 * The page's bridge to the app: each message from the page, {"action": name, named
 * arguments}, calls the activity's (or FcmRegisterManager's) public method of that name.
 */
public class WebViewJavaScriptInterface {
    private static final String LOG_TAG = "WebViewJSInterface";
    private final WebViewActivity activity;
    private final Resources res;

    public WebViewJavaScriptInterface(WebViewActivity activity, Resources res) {
        this.activity = activity;
        this.res = res;
    }

    public void dispatch(JSONObject message) {
        // A message without action gives an empty name, which matches no case and is logged.
        String action = message.optString("action");
        try {
            switch (action) {
                case "onload": activity.onload(); break;
                case "showAlert": activity.showAlert(message.getString("msg"), optString(message, "title")); break;
                // length defaults to Toast.LENGTH_SHORT when absent.
                case "showToast": activity.showToast(message.getString("text"), message.optInt("length", Toast.LENGTH_SHORT)); break;
                case "showConfirmation":
                    activity.showConfirmation(message.getString("msg"), optString(message, "title"),
                            optString(message, "callback"));
                    break;
                case "showLoading": activity.showLoading(message.getBoolean("mode")); break;
                case "loadPage": activity.loadPage(message.getString("page")); break;
                case "appendToScriptAppInit": activity.appendToScriptAppInit(message.getString("script")); break;
                case "setCurrentPageType": activity.setCurrentPageType(message.getString("currentPageType")); break;
                // Sets the page type reported by the page, then runs the back handling with it.
                case "gotCurrentPageType":
                    activity.setCurrentPageType(optString(message, "value"));
                    activity.backPressed();
                    break;
                case "isLocationAllowed": activity.isLocationAllowed(message.getString("callback")); break;
                case "isRecordingAllowed": activity.isRecordingAllowed(message.getString("callback")); break;
                case "getPostNotificationsPermissions": activity.getPostNotificationsPermissions(message.getString("callback")); break;
                case "isSMSAllowed": activity.isSMSAllowed(message.getString("callback")); break;
                case "sendSMS": activity.sendSMS(message.getString("phoneNo"), message.getString("msg")); break;
                case "vibrate": activity.vibrate(message.getInt("duration")); break;
                case "restartApp": activity.restartApp(); break;
                case "clearCache": activity.clearCache(); break;
                case "showFileChooser":
                    // resizeTo and maxCount are passed as null when absent; a present but
                    // non-numeric value throws.
                    activity.showFileChooser(message.getString("callback"), optString(message, "mode"),
                            message.has("resizeTo") ? message.getInt("resizeTo") : null,
                            message.has("maxCount") ? message.getInt("maxCount") : null);
                    break;
                case "setActiveState":
                case "getActiveState":
                    // state is false when absent, which only matters for setActiveState.
                    pushState(action, message.optBoolean("state"), message.getString("callback"));
                    break;
                default:
                    Log.w(LOG_TAG, "No such action: " + message);
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Could not run " + message, e);
        }
    }

    /** An optional field: absent or JSON null is null. */
    private static String optString(JSONObject message, String name) {
        // isNull is true for both a missing key and JSON null, so the default of optString is
        // never reached here.
        return message.isNull(name) ? null : message.optString(name);
    }

    /** The text escaped for a single-quoted script string, such as a callback's JSON argument. */
    public static String inSingleQuotes(String text) {
        // Backslashes are doubled first so those added before quotes are not doubled again: it's
        // becomes it\'s.
        return text.replace("\\", "\\\\").replace("'", "\\'");
    }

    /** Asks the app's server for the push state off the UI thread and answers the page's callback. */
    private void pushState(String action, boolean state, String callback) {
        // Read on the calling thread before the worker starts; uuid is null without server
        // settings.
        AppdialogApplication app = (AppdialogApplication) activity.getApplication();
        ServerXMLInfo serverXMLInfo = app.getServerXMLInfo();
        String uuid = serverXMLInfo != null ? serverXMLInfo.getUuid() : null;
        String token = app.getTokenFCM();
        new Thread(() -> {
            Looper.prepare(); // FcmRegisterManager may toast from here
            String answer = action.equals("setActiveState")
                    ? FcmRegisterManager.setActiveState(state, activity, uuid, token)
                    : FcmRegisterManager.getActiveState(activity, uuid, token);
            String value = new JSONObject(java.util.Collections.singletonMap("fcm", answer)).toString();
            // Example: callback cb and answer ok give the script cb('{"fcm":"ok"}'); the callback
            // name is inserted as it stands.
            ThreadUtils.runOnUiThread(() -> activity.evaluateJavascript(
                    callback + "('" + inSingleQuotes(value) + "')", null));
        }).start();
    }
}
