/*
 * Holds the process-wide state that outlives the screen: the current WebViewActivity, the server
 * settings read from server.xml, the FCM token, the last sync answer and a flag set when the
 * screen goes off. Calls meant for the page (scripts, toasts, alerts, page loads) go through
 * hasWebViewActivity, so without a live activity they are dropped, except loadPage, which keeps
 * the page as the landing page. wakeUp posts a sync request to a single background thread, blocks
 * its caller up to 20 seconds for the answer, then keeps it as SyncState and in preferences.
 * reconnectWebSocket opens a socket to the same server URL and runs each text it receives as page
 * script on the UI thread.
 */
package com.synoza.appdialog;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.synoza.util.Config;
import com.synoza.util.JSONParser;
import com.synoza.util.LocaleManager;
import com.synoza.util.NetWorkManager;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.ServerXMLInfo;
import com.synoza.util.Utility;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.mozilla.gecko.util.ThreadUtils;

import java.net.URI;
import java.net.URLDecoder;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** The app: holds the screen, the server settings, the sync with the app's server and its live channel. */
public class AppdialogApplication extends Application {
    private static final String LOG_TAG = "AppdialogApplication";
    /**
     * Permission groups checked with hasPermissions, which needs every entry granted, so location
     * counts as allowed only when both fine and coarse are granted.
     */
    public static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};
    public static final String[] RECORDING_PERMISSIONS = {Manifest.permission.RECORD_AUDIO};
    public static final String[] POST_NOTIFICATIONS_PERMISSIONS = {Manifest.permission.POST_NOTIFICATIONS};
    public static final String[] SMS_PERMISSIONS = {Manifest.permission.SEND_SMS};
    public static final String[] FILEPICKER_PERMISSIONS = {Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * 10 × 1024 × 1024 = 10485760 bytes; getMaxUploadSizeLabel divides this back to show it in
     * megabytes.
     */
    private static final long MAX_UPLOAD_SIZE = 10L * 1024 * 1024;
    /**
     * Used by serverUrl whenever server.xml is missing or lacks any of protocol, name, path or
     * file.
     */
    private static final String DEFAULT_SERVER_URL = "https://sync.service.example/app/app.php";
    /**
     * Preference key for the time of the last successful sync, written by wakeUp in Utility's
     * yyyyMMddHHmmss format.
     */
    private static final String LAST_SYNC_DATE = "lastSyncDate";
    private static final String TOKEN_FCM = "tokenFCM";
    /**
     * Limits only how long wakeUp waits; JSONParser's own connect and read timeouts of 15 s each
     * still apply to the request on the network thread.
     */
    private static final int SYNC_TIMEOUT_SECONDS = 20;

    /**
     * One thread, so sync requests run one at a time in order; a request whose wait timed out
     * keeps the thread until its HTTP timeouts end, delaying the next one.
     */
    private final ExecutorService network = Executors.newSingleThreadExecutor();
    /**
     * Cleared lazily by hasWebViewActivity once the activity reports it is destroyed.
     */
    private WebViewActivity webViewActivity;
    private OperationFileHelper operationFileHelper;
    private ServerXMLInfo serverXMLInfo;
    private SyncState syncState;
    private String lang;
    private String landingPage;
    private String welcomeToast;
    private String tokenFCM;
    private boolean onTopActivityActive;
    /**
     * Set by the screen-off receiver registered in onCreate; callers read it with needsWakeUpSync
     * and clear it with resetWakeUpSync.
     */
    private boolean wakeUpSync;
    /**
     * Only appears in wakeUp's log line in the code here.
     */
    private int updateSilentMode;
    /**
     * Null while no live channel is open; reconnectWebSocket closes any old one before opening
     * another.
     */
    private WebSocketClient webSocket;

    @Override
    public void onCreate() {
        super.onCreate();
        // Must exist before readServerXMLInfo, which reads server.xml from this helper's data
        // folder.
        operationFileHelper = new OperationFileHelper(this);
        readServerXMLInfo();
        tokenFCM = Config.getActivityPreferences(this).getString(TOKEN_FCM, null);
        // Restores the answer kept by wakeUp or SyncState.setScript; an unreadable value is only
        // logged and leaves syncState null until the next sync.
        String state = Config.getActivityPreferences(this).getString(SyncState.PREFERENCE, null);
        if (state != null) {
            try {
                syncState = new SyncState(Config.getActivityPreferences(this), new JSONObject(state));
            } catch (Exception e) {
                Log.w(LOG_TAG, "Could not read the kept sync state", e);
            }
        }
        // the screen going off asks for a sync when the app comes back
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                wakeUpSync = true;
            }
        }, new IntentFilter(Intent.ACTION_SCREEN_OFF));
    }

    public void setWebViewActivity(WebViewActivity webViewActivity) {
        this.webViewActivity = webViewActivity;
    }

    /** True while the screen lives; once it is destroyed the app has no screen. */
    public boolean hasWebViewActivity() {
        if (webViewActivity != null && webViewActivity.isDestroyed()) webViewActivity = null;
        return webViewActivity != null;
    }

    /**
     * Like the other page-facing calls below, this does nothing while no live screen is
     * registered.
     */
    public void evaluateJavascript(String script, String callback) {
        if (hasWebViewActivity()) webViewActivity.evaluateJavascript(script, callback);
    }

    /** Loads the page in the screen; without a screen it is the landing page of the next start. */
    public void loadPage(String page) {
        if (hasWebViewActivity()) {
            webViewActivity.loadPage(page);
        } else {
            landingPage = page;
        }
    }

    public void showToast(String text, int length) {
        if (hasWebViewActivity()) webViewActivity.showToast(text, length);
    }

    public void showAlert(String msg, String title) {
        if (hasWebViewActivity()) webViewActivity.showAlert(msg, title);
    }

    public void finishAll() {
        if (hasWebViewActivity()) webViewActivity.finishAffinity();
    }

    public String getLang() {
        return lang;
    }

    public void setLang(String lang) {
        this.lang = lang;
    }

    /** Applies the saved language to the app's resources. */
    public void setLocale() {
        // LocaleManager returns a context built in the saved language; its configuration is copied
        // onto this application's resources, and with no saved language the current configuration
        // is simply reapplied.
        getResources().updateConfiguration(LocaleManager.setLocale(this).getResources().getConfiguration(),
                getResources().getDisplayMetrics());
    }

    public String getLandingPage() {
        return landingPage;
    }

    public void setLandingPage(String landingPage) {
        this.landingPage = landingPage;
    }

    public String getWelcomeToast() {
        return welcomeToast;
    }

    public void setWelcomeToast(String welcomeToast) {
        this.welcomeToast = welcomeToast;
    }

    public String getTokenFCM() {
        return tokenFCM;
    }

    /** Keeps the token that Firebase gave once, across restarts. */
    public void setTokenFCM(String tokenFCM) {
        this.tokenFCM = tokenFCM;
        Config.getActivityPreferences(this).edit().putString(TOKEN_FCM, tokenFCM).apply();
    }

    public boolean getOnTopActivityActive() {
        return onTopActivityActive;
    }

    public void setOnTopActivityActive(boolean onTopActivityActive) {
        this.onTopActivityActive = onTopActivityActive;
    }

    public void setUpdateSilentMode(int updateSilentMode) {
        this.updateSilentMode = updateSilentMode;
    }

    public OperationFileHelper getOperationFileHelper() {
        return operationFileHelper;
    }

    public ServerXMLInfo getServerXMLInfo() {
        return serverXMLInfo;
    }

    public void readServerXMLInfo() {
        serverXMLInfo = ServerXMLInfo.read(this, operationFileHelper.getFileFolder());
    }

    public SyncState getSyncState() {
        return syncState;
    }

    /** The date of the last sync (yyyyMMddHHmmss), or null. */
    public String getLastSyncDate() {
        return Config.getActivityPreferences(this).getString(LAST_SYNC_DATE, null);
    }

    public boolean needsWakeUpSync() {
        return wakeUpSync;
    }

    public void resetWakeUpSync() {
        wakeUpSync = false;
    }

    /**
     * Syncs with the app's server and keeps its answer as the sync state.
     *
     * @return 2 when it brought news for the page, 1 when synced with nothing new, 0 when it could not sync
     */
    public int wakeUp(boolean byIntent) {
        // No uuid means no readable server.xml or one without a uuid; in these cases and while
        // offline it returns 0 without any request.
        if (serverXMLInfo == null || serverXMLInfo.getUuid() == null || !NetWorkManager.isNetworkAvailable(this)) {
            return 0;
        }
        HashMap<String, String> params = new HashMap<>();
        // lang may be null; JSONParser leaves null-valued parameters out of the form rather than
        // sending them empty.
        params.put("app", "raetselstudio");
        params.put("uuid", serverXMLInfo.getUuid());
        params.put("lang", lang);
        try {
            // The request runs on the network thread while this thread waits; a timeout, an HTTP
            // or I/O failure, or an answer that is not a JSON object all land in the catch and
            // give 0.
            String json = network.submit(() -> new JSONParser().makeHttpRequest(serverUrl() + "?action=sync", "POST", params))
                    .get(SYNC_TIMEOUT_SECONDS, TimeUnit.SECONDS);
            SharedPreferences preferences = Config.getActivityPreferences(this);
            // The answer is parsed before anything is stored, so syncState and the preferences
            // change only on a readable answer.
            syncState = new SyncState(preferences, new JSONObject(json));
            preferences.edit().putString(SyncState.PREFERENCE, json)
                    .putString(LAST_SYNC_DATE, Utility.DateToString(new Date())).apply();
            // A toast from the server replaces any set earlier; an answer without one leaves
            // welcomeToast as it was.
            if (syncState.getWelcomeToast() != null) welcomeToast = syncState.getWelcomeToast();
            Log.d(LOG_TAG, "synced " + (byIntent ? "by intent" : "after wake up") + " in silent mode " + updateSilentMode);
            // Example: an answer {"script":"x()"} has news and gives 2; {} or empty landingPage
            // and script give 1.
            return syncState.hasNews() ? 2 : 1;
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not sync with the app's server", e);
            return 0;
        }
    }

    private String serverUrl() {
        ServerXMLInfo info = serverXMLInfo;
        if (info != null && info.getServerProtocol() != null && !info.getServerProtocol().equals("")
                && info.getServerName() != null && !info.getServerName().equals("")
                && info.getServerPath() != null && !info.getServerPath().equals("")
                && info.getServerFile() != null && !info.getServerFile().equals(""))
            return info.getServerProtocol() + info.getServerName() + info.getServerPath() + info.getServerFile();
        return DEFAULT_SERVER_URL;
    }

    /** Opens the live channel to the app's server; each text it sends is a script for the page. */
    public void reconnectWebSocket() {
        // Closing first keeps at most one channel open, and leaves none when there is no uuid.
        disconnectWebSocket();
        if (serverXMLInfo == null || serverXMLInfo.getUuid() == null) return;
        try {
            // Only the leading http is replaced, so http becomes ws and https becomes wss; the
            // uuid is URL-encoded as a query value.
            URI uri = new URI(serverUrl().replaceFirst("^http", "ws") + "?action=ws&uuid="
                    + java.net.URLEncoder.encode(serverXMLInfo.getUuid(), "UTF-8"));
            webSocket = new WebSocketClient(uri) {
                @Override
                public void onOpen(ServerHandshake handshake) {
                    Log.d(LOG_TAG, "live channel open: " + uri);
                }

                @Override
                public void onMessage(String script) {
                    // The socket library calls back on its own thread, so the script is posted to
                    // the UI thread; without a live screen evaluateJavascript drops it.
                    ThreadUtils.runOnUiThread(() -> evaluateJavascript(script, null));
                }

                @Override
                public void onClose(int code, String reason, boolean remote) {
                    Log.d(LOG_TAG, "live channel closed: " + reason);
                }

                @Override
                public void onError(Exception e) {
                    Log.w(LOG_TAG, "live channel failed", e);
                }
            };
            // connect returns at once; success and failure arrive later through onOpen and
            // onError.
            webSocket.connect();
        } catch (Exception e) {
            Log.w(LOG_TAG, "Could not open the live channel", e);
        }
    }

    public void disconnectWebSocket() {
        if (webSocket != null) {
            webSocket.close();
            // Cleared so a later disconnect or reconnect does not close the same client again.
            webSocket = null;
        }
    }

    public long getMaxUploadSize() {
        return MAX_UPLOAD_SIZE;
    }

    public String getMaxUploadSizeLabel() {
        // Integer division: 10485760 / 1048576 = 10, giving 10 MB.
        return (MAX_UPLOAD_SIZE / (1024 * 1024)) + " MB";
    }

    /**
     * Takes the query off a page; its parameters are handed to the page's
     * setQueryStringParams(params) once the page has loaded.
     */
    public String parseQueryStringParams(String page) {
        // Example: page.html?a=1&b returns page.html and queues
        // setQueryStringParams({"a":"1","b":""}); a page without ? comes back unchanged and queues
        // nothing.
        int query = page.indexOf('?');
        if (query < 0) return page;
        JSONObject params = new JSONObject();
        try {
            for (String pair : page.substring(query + 1).split("&")) {
                // Skips the empty pieces left by && or a trailing &.
                if (pair.equals("")) continue;
                int eq = pair.indexOf('=');
                // A repeated name keeps its last value, since put replaces the earlier one.
                params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), "UTF-8"),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        } catch (Exception e) {
            // A decoding failure stops the loop but keeps the pairs read so far, and the call is
            // still queued with them.
            Log.w(LOG_TAG, "Could not read the query of " + page, e);
        }
        // Without a live screen the parameters are lost, though the page is still returned without
        // its query.
        if (hasWebViewActivity()) {
            webViewActivity.appendToScriptAppInit(
                    "if (typeof setQueryStringParams === 'function') setQueryStringParams(" + params + ");");
        }
        return page.substring(0, query);
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        for (String permission : permissions) {
            // Returns false at the first permission not granted; an empty array gives true.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }
}
