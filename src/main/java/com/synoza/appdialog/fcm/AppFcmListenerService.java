/*
 * Receives Firebase Cloud Messaging pushes and token refreshes for the app. Data fields in a push
 * act on the running app first: they run script, load a page, or show an alert or toast on the UI
 * thread through the Application object. They can also decide whether a system notification
 * follows. When the push also carries a notification payload that is neither suppressed nor from a
 * topic, sendNotification posts a notification that reopens WebViewActivity with the push fields
 * as extras. A refreshed token is stored in the Application and posted to the sync server, whose
 * address comes from the server XML info or a built-in default.
 */
package com.synoza.appdialog.fcm;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.appdialog.R;
import com.synoza.appdialog.WebViewActivity;
import com.synoza.util.JSONParser;
import com.synoza.util.NotificationID;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.ServerXMLInfo;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mozilla.gecko.util.ThreadUtils;

public class AppFcmListenerService extends FirebaseMessagingService {
    private final String LOG_TAG = getClass().getName();

    /**
     * Notification ids; notifyID_1 is shared by every message that has a collapse key, so each
     * such message replaces the previous one on screen.
     */
    public static final int notifyID_0 = 9005;
    public static final int notifyID_1 = 9001;
    public static final int notifyID_2 = 9002;
    public static final int notifyID_3 = 9003;
    public static final int notifyID_4 = 9004;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        String from = remoteMessage.getFrom();
        String collapseKey = remoteMessage.getCollapseKey();

        Map<String, String> dataPayload = remoteMessage.getData();
        RemoteMessage.Notification notificationPayload = remoteMessage.getNotification();

        // Each field is null when the data map is null or lacks the key; the FG keys are the
        // foreground variants and take precedence below.
        final String landingPage = dataPayload != null ? dataPayload.get("landingPage") : null;
        final String landingPageFG = dataPayload != null ? dataPayload.get("landingPageFG") : null;
        final String script = dataPayload != null ? dataPayload.get("script") : null;
        final String scriptFG = dataPayload != null ? dataPayload.get("scriptFG") : null;
        final String alert = dataPayload != null ? dataPayload.get("alert") : null;
        final String alertFG = dataPayload != null ? dataPayload.get("alertFG") : null;
        final String sound = dataPayload != null ? dataPayload.get("sound") : null;
        final String message = dataPayload != null ? dataPayload.get("message") : null;
        final String title = dataPayload != null ? dataPayload.get("title") : null;
        // Not final because the message branch may overwrite it; only the exact string "true"
        // suppresses the system notification.
        String suppressNotification = dataPayload != null ? dataPayload.get("suppressNotification") : null;

        if (dataPayload != null) {
            final AppdialogApplication appdialogApplication = (AppdialogApplication)getApplication();
            if(appdialogApplication != null) {
                // scriptFG wins over script, and only one of the two is evaluated; a null or empty
                // scriptFG falls back to script, posted to the UI thread like every call below.
                if(scriptFG != null && !scriptFG.equals(""))
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() { appdialogApplication.evaluateJavascript(scriptFG, null); }
                    });
                else if(script != null && !script.equals(""))
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() { appdialogApplication.evaluateJavascript(script, null); }
                    });

                // Only landingPageFG is loaded immediately; plain landingPage is not loaded here
                // but travels with the notification for when it is tapped.
                if(landingPageFG != null && !landingPageFG.equals(""))
                    ThreadUtils.runOnUiThread(new Runnable() {
                        @Override
                        public void run() { appdialogApplication.loadPage(landingPageFG); }
                    });

                if(message != null && !message.equals("")) {
                    // With a web view screen available the message is shown in-app; otherwise the
                    // else branch clears suppressNotification so a notification payload still
                    // reaches the system tray.
                    if(appdialogApplication.hasWebViewActivity()) { //dann Webview nutzen
                        String alertType;
                        // alertFG is used whenever it is non-null, even if empty; e.g. alertFG
                        // null and alert "toast" gives a toast, while alertFG "" matches neither
                        // "alert" nor "toast" and shows nothing.
                        if(alertFG != null)
                            alertType = alertFG;
                        else
                            alertType = alert;
                        // A null type or "alert" opens a dialog, "toast" shows a long toast of
                        // title and message, and any other value shows nothing in-app.
                        if(alertType != null && !alertType.equals("alert")) {
                            if(alertType.equals("toast")) {
                                ThreadUtils.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() { appdialogApplication.showToast(title + "\n" + message, Toast.LENGTH_LONG); }
                                });
                            }
                            //else - none
                        } else
                            ThreadUtils.runOnUiThread(new Runnable() {
                                @Override
                                public void run() { appdialogApplication.showAlert(message, title); }
                            });
                    } else
                        suppressNotification = ""; //dann bleibts systemalert
                }
            }
        }

        // Check if message contains a notification payload.
        if (notificationPayload != null && (suppressNotification == null || !suppressNotification.equals("true"))) {
            String notificationTitle = notificationPayload.getTitle();
            String notificationMessage = notificationPayload.getBody();

            Log.d(LOG_TAG, "From: " + from);
            Log.d(LOG_TAG, "Message: " + notificationMessage);
            Log.d(LOG_TAG, "title: " + notificationTitle);
            Log.d(LOG_TAG, "collapseKey: " + collapseKey);
            Log.d(LOG_TAG, "landingPage: " + landingPage);

            // Topic messages are logged but never turned into a notification here.
            if (from != null && from.startsWith("/topics/")) {
                // message received from some topic.
                return;
            } else {
                // Messages without a collapse key each take an id from NotificationID, while
                // collapsible ones share notifyID_1; the notification uses the payload's own title
                // and body and the plain alert, not alertFG.
                sendNotification(notificationMessage, notificationTitle, ((collapseKey == null) ? NotificationID.getID() : notifyID_1), landingPage, script, alert, sound);
            }
        }
    }

    /**
     * Builds and posts one notification whose tap opens WebViewActivity with message, title,
     * landingPage, script and alert as extras; sound only matters when it equals "default".
     */
    private void sendNotification(String msg, String title, int notifyID, String landingPage, String script, String alertType, String sound) {
        Intent resultIntent = new Intent(this, WebViewActivity.class);

        Bundle parameters = new Bundle();
        parameters.putString("message", msg);
        parameters.putString("title", title);
        parameters.putString("landingPage", landingPage);
        parameters.putString("script", script);
        parameters.putString("alert", alertType);

        // Setting the flags to start a new task and clear the activities above the target
        resultIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // A distinct action per call makes each intent differ under Intent.filterEquals, so an
        // earlier notification's pending intent is not matched and keeps its own extras.
        resultIntent.setAction(Long.toString(System.currentTimeMillis()));
        resultIntent.putExtras(parameters);

        // Keeps the low 28 bits of the clock, so the request code is always a non-negative int;
        // e.g. 0x18F2A3B4C5D masks to 0xA3B4C5D.
        int requestcode = (int)(System.currentTimeMillis() & 0xfffffff);

        // FLAG_IMMUTABLE is required when targeting Android 12 and later; FLAG_UPDATE_CURRENT
        // replaces the extras if a matching pending intent already exists.
        PendingIntent resultPendingIntent = PendingIntent.getActivity(this, requestcode, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Lights and vibration are always requested; the default sound is added only for sound
        // "default".
        int defaults = Notification.DEFAULT_LIGHTS | Notification.DEFAULT_VIBRATE;
        if(sound != null && sound.equals("default"))
            defaults = defaults | Notification.DEFAULT_SOUND;

        AppdialogApplication appdialogApplication = (AppdialogApplication) getApplication();

        // Channels exist only from Android 8.0; creating one again with the same id leaves an
        // existing channel's importance as it was. This channel is low importance and has no
        // sound.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("pnChannelId",
                    "pushNotifications", NotificationManager.IMPORTANCE_LOW);
            channel.setDescription("Push Notifications");
            channel.setSound(null, null);
            NotificationManager notificationManager = appdialogApplication.getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }

        // Use the dedicated noti_icon if the app has one, else the app icon
        int iconDrawableId = appdialogApplication.getResources().getIdentifier("noti_icon", "mipmap", appdialogApplication.getPackageName());
        // getIdentifier returns 0 when no such resource exists, which selects the default app
        // icon.
        int smallIcon = iconDrawableId > 0 ? iconDrawableId: R.mipmap.icon;

        // The builder targets the channel id created above; priority and setSound apply on devices
        // before Android 8.0, where channels do not exist.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(appdialogApplication, "pnChannelId")
            .setContentTitle(title)
            .setContentText(msg)
            .setDefaults(defaults)
            .setAutoCancel(true)
            .setSmallIcon(smallIcon)
            .setSound(null)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_STATUS)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(appdialogApplication);
        // Posting with an id that is already on screen replaces that notification.
        notificationManager.notify(notifyID, mBuilder.build());
    }

    /**
     * Same icon lookup as in sendNotification, done through the application context.
     */
    private int getNotificationSmallIcon() {
        // Use the dedicated noti_icon if the app has one, else the app icon
        int iconDrawableId = getApplicationContext().getResources().getIdentifier("noti_icon", "mipmap", getApplicationContext().getPackageName());
        int smallIcon = iconDrawableId > 0 ? iconDrawableId: R.mipmap.icon;
        return smallIcon;
    }

    /**
     * Reports whether this package's process is at foreground importance; a null process list from
     * the system counts as background.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE);

        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if(appProcesses == null) {
            Log.d(LOG_TAG, "app runs in background");
            return false;
        }

        for(ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if(appProcess != null && appProcess.processName != null) {
                // Equality means only the process named exactly like the package matches, not
                // secondary processes with a name suffix.
                if(appProcess.processName.equals(packageName) &&
                        appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                    Log.d(LOG_TAG, "app runs in foreground");
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Caches each new token in the Application and posts it with method=share; the request blocks
     * this callback until the server answers or fails.
     */
    @Override
    public void onNewToken(String token) {
        Log.d(LOG_TAG, "Refreshed FCM token: " + token);
        AppdialogApplication appdialogApplication = (AppdialogApplication)getApplication();
        if(appdialogApplication != null) {
            appdialogApplication.setTokenFCM(token);

            JSONParser jsonParser = new JSONParser();
            String serverUrl_storeRegId;
            HashMap<String, String> params_storeRegId = new HashMap<String, String>();
            params_storeRegId.put("token", token); //auch als Parameter an den Server senden
            Log.d(LOG_TAG, "regId: " + token);
            params_storeRegId.put("app", "raetselstudio");

            OperationFileHelper operationFileHelper = new OperationFileHelper(this);
            ServerXMLInfo serverXMLInfo = ServerXMLInfo.read(this, operationFileHelper.getFileFolder());
            // The stored server address is used only when all four parts are non-empty; they are
            // joined with no separators added, otherwise the built-in default endpoint is used.
            if(serverXMLInfo != null && serverXMLInfo.getServerProtocol() != null && !serverXMLInfo.getServerProtocol().equals("") &&
                    serverXMLInfo.getServerName() != null && !serverXMLInfo.getServerName().equals("") &&
                    serverXMLInfo.getServerPath() != null && !serverXMLInfo.getServerPath().equals("") &&
                    serverXMLInfo.getServerFile() != null && !serverXMLInfo.getServerFile().equals(""))
                serverUrl_storeRegId = serverXMLInfo.getServerProtocol() + serverXMLInfo.getServerName() + serverXMLInfo.getServerPath() + serverXMLInfo.getServerFile();
            else
                serverUrl_storeRegId = "https://sync.service.example/app/app.php";

            String ServerShareUrl = serverUrl_storeRegId + "?action=fcm&method=share";

            // uuid is sent only when server info was read and holds one.
            if(serverXMLInfo != null && serverXMLInfo.getUuid() != null)
                params_storeRegId.put("uuid", serverXMLInfo.getUuid());

            String json="";

            // A failure is logged and leaves json as the empty string; the token is not retried
            // here.
            try {
                json = jsonParser.makeHttpRequest(ServerShareUrl, "POST", params_storeRegId);
            } catch (Exception e) {
                Log.w(LOG_TAG, "The JSON call to store reg id failed");
                e.printStackTrace();
            }
            Log.d(LOG_TAG, "response from server: " + json);
        }
    }
}
