/*
 * Switches push delivery for this device on or off on the app server, queries its state there, and
 * mirrors the on/off choice in the activity preferences. setActiveState and getActiveState build
 * the endpoint as the push listener does, from the server XML info or a built-in default. They
 * post token, a fixed app value and uuid synchronously. The local flag changes only after the
 * server answers "success", and getFcmState reads it back, treating an unset flag as enabled.
 */
package com.synoza.appdialog.fcm;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.synoza.appdialog.BuildConfig;
import com.synoza.util.Config;
import com.synoza.util.JSONParser;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.ServerXMLInfo;

import java.util.HashMap;

public class FcmRegisterManager {
    private static final String LOG_TAG = "FcmRegisterManager";

    /**
     * Returns the server's FCM response text, or the empty string when token is null, in which
     * case nothing is sent and the local flag is untouched; blocks the caller for the whole
     * request.
     */
    public static String setActiveState(boolean state, Context mContext, String uuid, String token) {

        String json="", appServerResponse="";
        if(token != null) {
            JSONParser jsonParser = new JSONParser();
            String serverUrl_storeRegId;
            HashMap<String, String> params_storeRegId = new HashMap<String, String>();
            params_storeRegId.put("token", token); //auch als Parameter an den Server senden
            Log.d(LOG_TAG, "regId: " + token);
            params_storeRegId.put("app", "raetselstudio");
            params_storeRegId.put("uuid", uuid);

            OperationFileHelper operationFileHelper = new OperationFileHelper(mContext);
            ServerXMLInfo serverXMLInfo = ServerXMLInfo.read(mContext, operationFileHelper.getFileFolder());
            // As in the listener, all four address parts must be non-empty to replace the default
            // endpoint.
            if(serverXMLInfo != null && serverXMLInfo.getServerProtocol() != null && !serverXMLInfo.getServerProtocol().equals("") &&
                    serverXMLInfo.getServerName() != null && !serverXMLInfo.getServerName().equals("") &&
                    serverXMLInfo.getServerPath() != null && !serverXMLInfo.getServerPath().equals("") &&
                    serverXMLInfo.getServerFile() != null && !serverXMLInfo.getServerFile().equals(""))
                serverUrl_storeRegId = serverXMLInfo.getServerProtocol() + serverXMLInfo.getServerName() + serverXMLInfo.getServerPath() + serverXMLInfo.getServerFile();
            else
                serverUrl_storeRegId = "https://sync.service.example/app/app.php";

            String ServerUrl = serverUrl_storeRegId + "?action=fcm";
            if (state) { // new state true: activate, otherwise deactivate
                ServerUrl += "&method=activate";
            } else {
                ServerUrl += "&method=deactivate";
            }

            try {
                //synchronous http json request
                json = jsonParser.makeHttpRequest(ServerUrl, "POST", params_storeRegId);
            } catch (Exception e) {
                Log.w(LOG_TAG, "The JSON call to " + (state ? "activate" : "deactivate") + " reg id failed");
                e.printStackTrace();
            }
            Log.d(LOG_TAG, "active register id and response from server: " + json);
            // Parses the reply; only the exact text "success" counts as confirmation and triggers
            // the local change.
            ServerXMLInfo xmlInfo = Config.getServerResponse(json);
            appServerResponse = xmlInfo.getFCMResponse();
            if (appServerResponse != null && appServerResponse.equals("success")) {
                //if register server successful, so do local change
                setFcmState(mContext, state);
            } else if (BuildConfig.DEBUG){
                // Only debug builds report the refusal; release builds keep the old flag silently.
                Toast.makeText(mContext, "the status is not changed", Toast.LENGTH_LONG).show();
            }

        }
        return appServerResponse;
    }

    /**
     * Asks the server for this token's state with method=check and returns its FCM response text;
     * unlike setActiveState it returns null when token is null and never touches the local flag.
     */
    public static String getActiveState(Context mContext, String uuid, String token){
        String json="", appServerResponse=null;
        if(token != null) {
            JSONParser jsonParser = new JSONParser();
            String serverUrl_storeRegId;
            HashMap<String, String> params_storeRegId = new HashMap<String, String>();
            params_storeRegId.put("token", token); //auch als Parameter an den Server senden
            params_storeRegId.put("app", "raetselstudio");
            params_storeRegId.put("uuid", uuid);

            OperationFileHelper operationFileHelper = new OperationFileHelper(mContext);
            ServerXMLInfo serverXMLInfo = ServerXMLInfo.read(mContext, operationFileHelper.getFileFolder());
            if(serverXMLInfo != null && serverXMLInfo.getServerProtocol() != null && !serverXMLInfo.getServerProtocol().equals("") &&
                    serverXMLInfo.getServerName() != null && !serverXMLInfo.getServerName().equals("") &&
                    serverXMLInfo.getServerPath() != null && !serverXMLInfo.getServerPath().equals("") &&
                    serverXMLInfo.getServerFile() != null && !serverXMLInfo.getServerFile().equals(""))
                serverUrl_storeRegId = serverXMLInfo.getServerProtocol() + serverXMLInfo.getServerName() + serverXMLInfo.getServerPath() + serverXMLInfo.getServerFile();
            else
                serverUrl_storeRegId = "https://sync.service.example/app/app.php";

            String ServerUrl = serverUrl_storeRegId + "?action=fcm";

            ServerUrl += "&method=check";

            try {
                //synchronous http json request
                json = jsonParser.makeHttpRequest(ServerUrl, "POST", params_storeRegId);
            } catch (Exception e) {
                Log.w(LOG_TAG, "The JSON call to get reg state failed");
                e.printStackTrace();
            }
            Log.d(LOG_TAG, "active register id and response from server: " + json);
            ServerXMLInfo xmlInfo = Config.getServerResponse(json);
            appServerResponse = xmlInfo.getFCMResponse();

        }
        return appServerResponse;
    }

    /**
     * Stores the flag as "Y" or "N"; apply updates the in-memory preferences at once and writes
     * the file asynchronously.
     */
    public static void setFcmState(Context mContext, boolean state){
        SharedPreferences settings = Config.getActivityPreferences(mContext);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("fcmState", state?"Y":"N");
        editor.apply();
    }

    /**
     * A missing flag defaults to "Y", so devices that never changed it count as enabled; any
     * stored value other than "Y" means disabled.
     */
    public static boolean getFcmState(Context mContext){
        String shouldUseFcm = Config.getActivityPreferences(mContext).getString("fcmState", "Y");
        if (shouldUseFcm.equals("Y"))
            return true;
        else
            return false;
    }
}
