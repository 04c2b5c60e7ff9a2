/*
 * Hosts a GeckoView page that shows local HTML from the app's file folder and links it to Android
 * features. The page and native code talk over a port from a built-in web extension.
 * evaluateJavascript sends scripts out as JSON messages, and incoming JSON messages go to the
 * JavaScript interface for dispatch. startUp picks a landing, news, forced-sync or start page and
 * queues init scripts, which onload sends when it is called. Page requests for permissions, file
 * picking with optional image resizing, SMS, dialogs and vibration report back by running the
 * JavaScript function name the page supplied.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.os.Process;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.OpenableColumns;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.PickVisualMediaRequest;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.OnApplyWindowInsetsListener;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.synoza.util.BasicGeckoViewPrompt;
import com.synoza.util.Config;
import com.synoza.util.LocaleManager;
import com.synoza.util.NetWorkManager;
import com.synoza.util.OperationFileHelper;
import com.synoza.util.Utility;
import com.synoza.util.WebViewJavaScriptInterface;

import droidninja.filepicker.FilePickerBuilder;
import droidninja.filepicker.models.sort.SortingTypes;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.mozilla.geckoview.AllowOrDeny;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.NavigationDelegate;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;

public class WebViewActivity extends AppCompatActivity {
    /**
     * Actions of the broadcasts built in sendSMS, one sent and one delivered intent per message
     * part; each carries the zero-based part index under EXTRA_MESSAGE_PART.
     */
    private static final String ACTION_SMS_DELIVERED = "SMS_DELIVERED";
    private static final String ACTION_SMS_SENT = "SMS_SENT";
    private static final String EXTRA_MESSAGE_PART = "msg_part";
    /**
     * Built from the runtime class, so a subclass logs under its own name.
     */
    private final String LOG_TAG = getClass().getName();
    /**
     * Time in milliseconds of the last back press that showed the exit toast. A second press
     * within 2000 ms of it finishes all activities. The start value 0 makes the first press always
     * show the toast.
     */
    private long exitTime = 0;
    private AppdialogApplication appdialogApplication;
    /**
     * Created in onCreate, then opened and attached to the view once the built-in extension is
     * registered; every page load in this class goes through it.
     */
    private GeckoSession geckoSession;
    private GeckoView geckoWebView;
    /**
     * Path or URI of the last page loaded by the page-loading methods. startUp falls back to the
     * start page only while this is null, so a new intent without a landing page keeps the page
     * already shown.
     */
    private String currentPage = null;
    /**
     * Set from outside through setCurrentPageType. Any value other than "index" makes back
     * navigate inside the page instead of counting toward exit; null is treated like "index".
     */
    private String currentPageType = "index";
    /**
     * Start page and its language variant in the file folder, fixed in onCreate from the language
     * chosen there; the news pages are resolved later in showLandingPage.
     */
    private File index, indexLang;
    private File newsPage, newsPageLang;
    /**
     * Scripts held until onload, because evaluateJavascript drops scripts while no port is
     * connected. scriptAppInit grows through appendToScriptAppInit, scriptPageInit is sent after
     * it, and both are cleared once sent.
     */
    private String scriptPageInit = null;
    private String scriptAppInit = null;
    private Resources res;
    /**
     * Port of the built-in extension. It is set in onConnect and cleared only when that same port
     * disconnects; while it is null, evaluateJavascript only logs.
     */
    private WebExtension.Port mPort;
    private boolean isPaused = false;
    /**
     * Changed only in onPause below Android 10: a pause with the screen off lowers it, and a pause
     * with the screen on raises it but caps it at 0. onResume runs the wake-up path only while it
     * is not negative. For example, a pause with the screen off gives -1 and the next resume skips
     * wake-up; the next screen-on pause brings it back to 0.
     */
    private int screenLockStack = 0;
    private boolean isLaunchedFromHistory = false;
    /**
     * Names of page JavaScript functions stored by the permission and chooser requests. The answer
     * arrives later in onRequestPermissionsResult or onActivityResult and is reported to the
     * function that asked; a newer request of the same kind replaces the stored name.
     */
    private String isLocationAllowedCallback;
    private String isRecordingAllowedCallback;
    private String isSMSAllowedCallback;
    private String pushNotificationPermissionRequestCallback;
    private String fileChooserCallback;
    /**
     * Arguments of the last showFileChooser call. They are kept so that a granted storage
     * permission can repeat the call, and so onActivityResult knows the resize target; a null or
     * non-positive resize target turns resizing off.
     */
    private String fileChooserMode;
    private Integer fileChooserResizeTo;
    private Integer fileChooserMaxCount;
    private String confirmationCallback;

    /**
     * Shared by all instances. It is created by the first onCreate that finds it null, then shut
     * down and reset in onDestroy, so the next instance gets a new runtime.
     */
    private static GeckoRuntime sGeckoRuntime = null;
    private Context mContext;
    // holds activity visibility
    private static boolean activityVisible;
    /**
     * Request codes passed to requestPermissions and matched again in onRequestPermissionsResult;
     * the shown code only needs them to differ from one another.
     */
    public static final int MY_SMS_PERMISSIONS = 2;
    public static final int MY_LOCATION_PERMISSIONS = 4;
    public static final int MY_RECORDING_PERMISSIONS = 8;
    public static final int MY_FILEPICKER_PERMISSIONS = 16;
    public static final int MY_POST_NOTIFICATIONS_PERMISSIONS = 32;
    /**
     * False from the moment a page load starts in loadPage, and after onDestroy; set true by
     * onload.
     */
    protected boolean isWebViewReady = false;

    /**
     * Replaces only the callback name; the mode, resize target and count stay as set by the last
     * showFileChooser call.
     */
    public void setFileChooserCallback(String fileChooserCallback) {
        this.fileChooserCallback = fileChooserCallback;
    }

    /**
     * Sets up language, layout, pickers, insets and the Gecko session with its delegates, then
     * registers the built-in extension. The session is opened and startUp runs only after that
     * registration succeeds; a failure shows a dialog whose button finishes the activity.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The window resizes for the soft keyboard, so input fields near the bottom of the page
        // stay visible.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        appdialogApplication = (AppdialogApplication) getApplication();
        // The application keeps a reference to this activity, which lets code outside it call back
        // into this instance.
        appdialogApplication.setWebViewActivity(this);
        mContext = this;

        // A stored user language wins over the device language, and an empty stored value counts
        // as no choice. When there is a sync state, a different language from the server info
        // replaces it and is saved and applied. For example, device "en", no stored choice and
        // server "de" give "de".
        String systemLang = Locale.getDefault().getLanguage();
        String userLang = Config.getActivityPreferences(mContext).getString("lang", "");
        appdialogApplication.setLang(!userLang.equals("") ? userLang : systemLang);
        if (appdialogApplication.getSyncState() != null) {
            // Create Locale from sync state
            if (appdialogApplication.getServerXMLInfo() != null && appdialogApplication.getServerXMLInfo().getLang() != null
                    && !appdialogApplication.getServerXMLInfo().getLang().equals(appdialogApplication.getLang())) {
                appdialogApplication.setLang(appdialogApplication.getServerXMLInfo().getLang());

                LocaleManager.saveLang(this, appdialogApplication.getLang());
                appdialogApplication.setLocale();
            }
        }

        // A layout failure is logged and then rethrown, so the activity still fails to start
        // rather than continuing without views.
        try {
            setContentView(R.layout.activity_main_view);
        } catch (Exception ex) {
            Log.e(LOG_TAG, "onCreate => setContentView", ex);
            throw (ex);
        }

        // if soft buttons should be hidden on device change
        if (appdialogApplication != null && appdialogApplication.getServerXMLInfo() != null
                && appdialogApplication.getServerXMLInfo().getHideSoftbuttons()) {
            // Applied only when the server info asks to hide soft buttons. The sticky immersive
            // flags let swiped-in bars hide again by themselves.
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            // hide nav bar
                            View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                            // hide status bar
                            View.SYSTEM_UI_FLAG_FULLSCREEN |
                            // remain in sticky immersive mode until function app is
                            // switched or brought back
                            View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
        }

        // Launchers must be registered here, before the activity is started, as
        // registerForActivityResult requires. The single-pick result is wrapped in an Intent and
        // fed to onActivityResult with RESULT_OK even when nothing was chosen; in that case the
        // intent has no data and no file is processed.
        pickMedia = registerForActivityResult(new ActivityResultContracts.PickVisualMedia(), uri -> {
            Intent pickMediaIntent = new Intent();
            if (uri != null) {
                pickMediaIntent.setData(uri);
            }
            onActivityResult(PHOTOPICKER_REQUEST_CODE_IMAGE, Activity.RESULT_OK, pickMediaIntent);

        });

        // The chosen URIs are packed into ClipData, the first through newUri and the rest as
        // items. onActivityResult then reads them the same way as a multi-select document picker
        // result. The limit is 5 here and 10 in the launcher below.
        pickMediaMulti5 = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(5), uris -> {
            Intent pickMediaIntent = new Intent();
            if (!uris.isEmpty()) {
                ClipData clipData = ClipData.newUri(getContentResolver(), "dummy", uris.get(0));
                for (int i = 1; i < uris.size(); ++i) {
                    clipData.addItem(new ClipData.Item(uris.get(i)));
                }
                pickMediaIntent.setClipData(clipData);
            }
            onActivityResult(PHOTOPICKER_REQUEST_CODE_IMAGE, Activity.RESULT_OK, pickMediaIntent);
        });

        pickMediaMulti10 = registerForActivityResult(new ActivityResultContracts.PickMultipleVisualMedia(10), uris -> {
            Intent pickMediaIntent = new Intent();
            if (!uris.isEmpty()) {
                ClipData clipData = ClipData.newUri(getContentResolver(), "dummy", uris.get(0));
                for (int i = 1; i < uris.size(); ++i) {
                    clipData.addItem(new ClipData.Item(uris.get(i)));
                }
                pickMediaIntent.setClipData(clipData);
            }
            onActivityResult(PHOTOPICKER_REQUEST_CODE_IMAGE, Activity.RESULT_OK, pickMediaIntent);
        });

        res = getResources();
        String fileFolder = appdialogApplication.getOperationFileHelper().getFileFolder()
                .getAbsolutePath();
        // The language variant puts the language code before the extension; for example, language
        // "fr" gives index_fr.html next to index.html.
        index = new File(fileFolder, "index.html");
        indexLang = new File(fileFolder, "index.html".replace(".html", "_" + appdialogApplication.getLang() + ".html"));
        geckoWebView = findViewById(R.id.activity_main);

        /*
         * On Android 15+, pad the wrapper view by the system bars and the display
         * cutout so the page content is not drawn below them.
         */
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            // Returning CONSUMED stops the insets from reaching child views, so the page is not
            // padded a second time. The navigation bar colour is set again each time insets are
            // applied.
            ViewCompat.setOnApplyWindowInsetsListener(geckoWebView, new OnApplyWindowInsetsListener() {

                @RequiresApi(api = Build.VERSION_CODES.VANILLA_ICE_CREAM)
                @NonNull
                @Override
                public WindowInsetsCompat onApplyWindowInsets(@NonNull View v,
                        @NonNull WindowInsetsCompat windowInsets) {
                    RelativeLayout wrapperView = findViewById(R.id.activity_main_wrapper);

                    Insets systemBarsAndCutout = windowInsets.getInsets(
                            WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
                    wrapperView.setPadding(0, systemBarsAndCutout.top, 0, systemBarsAndCutout.bottom);
                    getWindow().setNavigationBarColor(getResources().getColor(R.color.colorPrimaryDark));

                    return WindowInsetsCompat.CONSUMED;
                }
            });
        }

        if (geckoWebView.getSession() == null) {
            geckoSession = new GeckoSession();
        }
        // Handles the JSON messages that arrive from the page through the extension port delegate
        // below.
        WebViewJavaScriptInterface webViewJavaScriptInterface = new WebViewJavaScriptInterface(this, res);
        // Created only when no earlier instance left one; onDestroy resets it, so a recreated
        // activity builds a fresh runtime.
        if (sGeckoRuntime == null) {
            sGeckoRuntime = GeckoRuntime.getDefault(this);
        }
        geckoSession.getSettings().setAllowJavascript(true);

        geckoSession.getSettings().setUserAgentOverride("Mozilla 5.0 Android appdialog-geckoview-81.0.20200930150533");
        sGeckoRuntime.getSettings().setJavaScriptEnabled(true);
        if ("PROD".equals("DEV")) {
            sGeckoRuntime.getSettings().setRemoteDebuggingEnabled(true);
        }
        // Handles prompts raised by web content, such as file inputs, and is given the file picker
        // permission request code.
        BasicGeckoViewPrompt prompt = new BasicGeckoViewPrompt(this);
        prompt.filePickerRequestCode = MY_FILEPICKER_PERMISSIONS;
        geckoSession.setPromptDelegate(prompt);

        geckoSession.setContentDelegate(new GeckoSession.ContentDelegate() {
            /**
             * A tab has crashed. The {@link GeckoSession} this delegate is
             * attached to is now closed, and must be re-opened if it is to be
             * used.
             *
             * @param session The GeckoSession that crashed.
             */
            @Override
            public void onCrash(final GeckoSession session) {
                Log.w(LOG_TAG, "Gecko crashed");
                // reopen the gecko session
                session.open(sGeckoRuntime);
            }

            /**
             * A tab has been killed. The {@link GeckoSession} this delegate is
             * attached to is now closed, and must be re-opened if it is to be
             * used.
             *
             * @param session The GeckoSession that was killed.
             */
            @Override
            public void onKill(GeckoSession session) {
                Log.w(LOG_TAG, "Gecko was killed");
                // reopen the gecko session
                session.open(sGeckoRuntime);
            }
        });

        geckoSession.setNavigationDelegate(new GeckoSession.NavigationDelegate() {

            @Override
            public GeckoResult<AllowOrDeny> onLoadRequest(@NonNull GeckoSession geckoSession,
                    @NonNull LoadRequest loadRequest) {
                // After starting the dialer or message app, these branches still reach the ALLOW
                // at the end of the method.
                if (loadRequest != null && loadRequest.uri != null && loadRequest.uri.startsWith("tel:")) {
                    Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(loadRequest.uri));
                    startActivity(intent);
                } else if (loadRequest != null && loadRequest.uri != null && loadRequest.uri.startsWith("sms:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(loadRequest.uri));
                    startActivity(intent);
                } else if (loadRequest != null && loadRequest.uri != null && loadRequest.uri.startsWith("mailto:")) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO);
                    intent.setData(Uri.parse(loadRequest.uri)); // only email apps should handle this
                    startActivity(intent);
                } else if (loadRequest != null && loadRequest.uri != null
                        && loadRequest.uri.contains("://") && !loadRequest.uri.startsWith("file://")
                        && !loadRequest.uri.contains("load_internal=true")) {
                    // A URI with load_internal=true anywhere in it skips this branch and stays
                    // inside the session.
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(loadRequest.uri));
                    startActivity(i);
                    return GeckoResult.fromValue(AllowOrDeny.DENY);
                } else if (loadRequest != null && loadRequest.uri != null && loadRequest.uri.contains("file_")) {
                    // don't load a file if it is missing
                    URL fileUrl;
                    // The URL is turned into a File through toURI, falling back to the raw path
                    // when toURI rejects it, for example for unencoded spaces. Any other failure
                    // leaves the request allowed.
                    try {
                        fileUrl = new URL(loadRequest.uri);
                        File f;

                        try {
                            f = new File(fileUrl.toURI());
                        } catch (URISyntaxException e) {
                            f = new File(fileUrl.getPath());
                        }
                        if (!f.exists()) {
                            showToast(getResources().getString(R.string.file_not_found), Toast.LENGTH_SHORT);
                            return GeckoResult.fromValue(AllowOrDeny.DENY);
                        }
                    } catch (Exception e) {
                        // no file and not a regular URL
                    }
                } else if (loadRequest != null && loadRequest.uri != null && loadRequest.uri.startsWith("file://")
                        && loadRequest.uri.contains(".html")) {
                    // don't load a page if it is missing
                    URL fileUrl;
                    try {
                        fileUrl = new URL(loadRequest.uri);
                        File f;
                        try {
                            f = new File(fileUrl.toURI());
                        } catch (URISyntaxException e) {
                            f = new File(fileUrl.getPath());
                        }
                        if (!f.exists()) {
                            showToast(getResources().getString(R.string.page_not_found), Toast.LENGTH_SHORT);
                            return GeckoResult.fromValue(AllowOrDeny.DENY);
                        }
                    } catch (Exception e) {
                    }
                } else {
                    // A request for a new window is loaded into this same session, because the
                    // activity shows only one session.
                    if (loadRequest.target == NavigationDelegate.TARGET_WINDOW_NEW) {
                        // load the target of a new window request in the current session
                        geckoSession.loadUri(loadRequest.uri);
                    }
                }
                return GeckoResult.fromValue(AllowOrDeny.ALLOW);
            }
        });

        // In order to use Android APIs in the extension, setup a communication port
        // between the Java
        // and JS realms
        WebExtension.PortDelegate portDelegate = new WebExtension.PortDelegate() {
            public WebExtension.Port port = null;

            @Override
            public void onPortMessage(Object o, WebExtension.Port port) {
                Log.d("PortDelegate", "Received message from WebExtension: " + o);
                if (o instanceof JSONObject) {
                    JSONObject json = (JSONObject) o;
                    webViewJavaScriptInterface.dispatch(json);
                } else {
                    Log.e(LOG_TAG, "Not a JSON message: " + o.toString());
                }
            }

            @Override
            public void onDisconnect(WebExtension.Port port) {
                // Cleared only when the current port disconnects, so a newer port from a later
                // onConnect is not lost to an older port's disconnect.
                if (port == mPort) {
                    mPort = null;
                }
            }
        };

        WebExtension.MessageDelegate messageDelegate = new WebExtension.MessageDelegate() {
            @Override
            public void onConnect(WebExtension.Port port) {
                // Each connection replaces the stored port and gets the shared delegate, so
                // replies from evaluateJavascript always go to the latest page connection.
                mPort = port;
                mPort.setDelegate(portDelegate);
            }
        };

        // Asks the page to run its longPress function if one is defined. Returning true consumes
        // the long click, so the view's own long-press handling does not also run.
        geckoWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                evaluateJavascript("if (typeof longPress === 'function') " + "setTimeout(window.longPress(), 100);",
                        null);
                return true;
            }
        });

        // Registers the extension bundled in the app's assets under messaging. The first lambda
        // runs on success and the second on failure.
        sGeckoRuntime.getWebExtensionController()
                .ensureBuiltIn("resource://android/assets/messaging/", "messaging@example.com")
                .accept(extension -> {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The message delegate is bound to the name "browser", which the
                            // extension uses when it connects natively. Opening the session and
                            // attaching it to the view happen together on the UI thread.
                            extension.setMessageDelegate(messageDelegate, "browser");
                            geckoSession.open(sGeckoRuntime);
                            geckoWebView.setSession(geckoSession);

                        }
                    });
                    // Called from the same success callback, after the session open has been
                    // posted, so pages are chosen only once the extension is usable.
                    startUp();
                }, e -> {
                    Log.e("MessageDelegate", "Error registering WebExtension", e);
                    // Without the extension no script can reach the page, so the dialog's only
                    // button finishes the activity.
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(this,
                            R.style.myAlertDialogStyle);
                    dialogBuilder.setTitle("Wir haben ein Problem!")
                            .setMessage("Die App kann nicht gestartet werden - bitte neu starten")
                            .setPositiveButton(getString(android.R.string.ok),
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                            finish();
                                        }
                                    });
                    AlertDialog mDialog = dialogBuilder.create();
                    mDialog.show();

                });

        // The welcome text is held by the application and shown here once as a long toast.
        if (appdialogApplication.getWelcomeToast() != null) {
            showToast(appdialogApplication.getWelcomeToast(), Toast.LENGTH_LONG);

            // avoid duplicate toasts
            appdialogApplication.setWelcomeToast(null);
        }
    }

    /**
     * Chooses which page to show and queues the scripts to run on load. It is called after
     * extension registration and again from onNewIntent. The order of precedence is an intent
     * extra, then the application's landing page, then the sync state's landing page; an expired
     * offline retention overrides all of them.
     */
    public void startUp() {
        // true if the activity was launched from the recent apps list
        isLaunchedFromHistory = false;
        if (this.getIntent() != null) {
            // Recents can relaunch an old intent whose extras are stale, so in that case its
            // landing page and other extras are ignored.
            isLaunchedFromHistory = (this.getIntent().getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0;
        }
        String landingPage = null;
        if (!isLaunchedFromHistory) {
            landingPage = getIntent().getStringExtra("landingPage");
            // Removed after reading, so a later startUp with the same intent does not jump to this
            // page again.
            getIntent().removeExtra("landingPage");
        }

        if (landingPage == null) {
            // The application's landing page is used once and then cleared.
            landingPage = appdialogApplication.getLandingPage();

            if (landingPage != null) {
                appdialogApplication.setLandingPage(null);
            }
        }

        // try landing page provided by sync state
        if (landingPage == null && appdialogApplication.getSyncState() != null
                && appdialogApplication.getSyncState().getLandingPage() != null
                && !appdialogApplication.getSyncState().getLandingPage().equals("")) {
            landingPage = appdialogApplication.getSyncState().getLandingPage();
        }

        // The retention is counted in days from the last sync. For example, a retention of 7 adds
        // 7 × 86,400,000 = 604,800,000 ms to the last sync time, and after that moment the
        // force-sync page replaces any landing page. An unparsable last sync date, or any other
        // failure, skips this check.
        if (appdialogApplication.getServerXMLInfo() != null
                && appdialogApplication.getServerXMLInfo().getOfflineRetention() != null) {
            DateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                Date lastSyncDate = simpleDateFormat.parse(appdialogApplication.getLastSyncDate());
                Date offlineDate = new Date(lastSyncDate.getTime() + appdialogApplication.getServerXMLInfo()
                        .getOfflineRetentionAsLong() * 1000 * 60 * 60 * 24);
                if (offlineDate.before(new Date())) {
                    // Redirect to sync for offline retention
                    landingPage = "force-sync.html";
                }
            } catch (Exception e) {
            }
        }

        // With no landing page and a page already loaded, nothing new is loaded.
        if (landingPage != null && !landingPage.equals("")) {
            showLandingPage(landingPage);
        } else if (currentPage == null) {
            showStartPage();
        }

        // The sync state's script is queued for onload and then cleared on the sync state, so it
        // runs only once.
        if (appdialogApplication.getSyncState() != null && appdialogApplication.getSyncState().getScript() != null
                && !appdialogApplication.getSyncState().getScript().equals("")) {
            appendToScriptAppInit(appdialogApplication.getSyncState().getScript());
            Log.d(LOG_TAG, "passing sync state script: " + scriptAppInit);
            appdialogApplication.getSyncState().setScript(null);
        }

        if (!isLaunchedFromHistory) {
            handleIntentExtras(getIntent());
        }
    }

    /**
     * Queues the intent's script for onload and shows its message. No alert extra, or "alert",
     * gives a dialog whose title falls back to the generic message title; "toast" gives a toast of
     * title and message; any other value shows nothing. The alert kind is read from the activity's
     * current intent, which onNewIntent sets to this same intent beforehand.
     */
    private void handleIntentExtras(Intent intent) {
        if (intent != null) {
            // script passed by the intent
            String script = intent.getStringExtra("script");

            if (script != null && !script.equals("")) {
                appendToScriptAppInit(script);
                Log.d(LOG_TAG, "passing intent script: " + script);
            }

            // show alert
            String alert = null;
            String msg = intent.getStringExtra("message");
            String title = intent.getStringExtra("title");

            if (msg != null && !msg.equals("")) {
                alert = getIntent().getStringExtra("alert");
                if (alert != null && !alert.equals("alert")) {
                    if (alert.equals("toast")) {
                        showToast(title + "\n" + msg, Toast.LENGTH_SHORT);
                    }
                } else {
                    showAlert(msg, title != null ? title : mContext.getString(R.string.gcm_message));
                }
                Log.d(LOG_TAG, "intent alert: " + alert + " with msg " + msg + "/" + title);
            }
        }
    }

    /**
     * Marks the activity hidden and disconnects the application's web socket; onResume reconnects
     * it on every path that returns.
     */
    @Override
    protected void onPause() {
        super.onPause();
        Log.d(LOG_TAG, "activity is paused with screenLockStack " + screenLockStack);
        activityVisible = false;
        appdialogApplication.disconnectWebSocket();
        isPaused = true;

        // Below Android 10, a pause caused by the screen turning off lowers screenLockStack, and
        // onResume uses that to skip the wake-up path.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
            if (powerManager.isScreenOn()) {
                screenLockStack++;
                if (screenLockStack > 0) {
                    screenLockStack = 0;
                }
            } else {
                screenLockStack--;
            }
        }
    }

    @Override
    public void onConfigurationChanged(final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Runs the wake-up path only when screenLockStack is not negative, no other activity is
     * flagged as on top, and either a wake-up sync is needed or the intent has an action. Results
     * 1 and 2 from wakeUp end the method early after reconnecting the web socket; 2 also asks the
     * page to show its wake-up notification. Any other result falls through to the normal path
     * below.
     */
    @Override
    protected void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "activity is resumed with screenLockStack " + screenLockStack);
        activityVisible = true;

        Intent intent = getIntent();
        // Load server XML info if null
        if (appdialogApplication != null && appdialogApplication.getServerXMLInfo() == null) {
            // Server info can be null here, for example after the process was recreated, so it is
            // read again before use.
            appdialogApplication.readServerXMLInfo();
        }

        Log.d(LOG_TAG, "onResume with " + (appdialogApplication.needsWakeUpSync() ? "needsSync " : "no sync needed ")
                + (appdialogApplication.getOnTopActivityActive() ? "onTopActive " : "no onTopActive "));

        // wake up after screen unlock or when started by an intent action
        if (appdialogApplication != null && screenLockStack >= 0
                && (appdialogApplication.needsWakeUpSync()
                        || (intent != null && intent.getAction() != null)) && geckoWebView != null
                && !appdialogApplication.getOnTopActivityActive()) {

            // set silent mode depending on the wake up source
            if (intent != null && intent.getAction() != null) {
                // wake up via push
                appdialogApplication.setUpdateSilentMode(3);
            } else {
                // needsSync
                appdialogApplication.setUpdateSilentMode(2);
            }

            // Cleared before wakeUp, so the next resume does not repeat the sync.
            appdialogApplication.resetWakeUpSync();

            // The action is cleared after use, so a later resume with the same intent is not
            // treated as an intent wake-up again.
            if (getIntent().getAction() != null) {
                String landingPage = getIntent().getStringExtra("landingPage");
                if (landingPage != null && !landingPage.equals("")) {
                    showLandingPage(landingPage);
                }
                getIntent().setAction(null);
            }

            long wakeUpResult = appdialogApplication.wakeUp(intent != null && intent.getAction() != null);
            Log.d(LOG_TAG, "wakeUpResult = " + wakeUpResult);

            if (wakeUpResult == 2) {
                isPaused = false;
                appdialogApplication.setOnTopActivityActive(false);
                activityVisible = true;
                appdialogApplication.reconnectWebSocket();

                evaluateJavascript("if (window.showWakeUpNotification) {showWakeUpNotification();}", null);
                return;
            } else if (wakeUpResult == 1) {
                isPaused = false;
                appdialogApplication.setOnTopActivityActive(false);
                activityVisible = true;
                appdialogApplication.reconnectWebSocket();
                return;
            }
        }

        // Normal resume path, also reached when wakeUp returns something other than 1 or 2.
        isPaused = false;

        if (appdialogApplication != null) {
            appdialogApplication.setOnTopActivityActive(false);
        }

        Log.d(LOG_TAG, "geckoWebView is " + ((geckoWebView == null) ? "null" : "not null"));
        Log.d(LOG_TAG, "geckoRuntime is " + ((sGeckoRuntime == null) ? "null" : "not null"));
        Log.d(LOG_TAG, "geckoSession is " + ((geckoSession != null) ? "not null" : "null"));

        // Handles an action intent's landing page when the wake-up path did not run, for example
        // because an on-top activity was still flagged.
        if (geckoWebView != null && getIntent().getAction() != null) {
            String landingPage = getIntent().getStringExtra("landingPage");
            if (landingPage != null && !landingPage.equals("")) {
                showLandingPage(landingPage);
            }
            getIntent().setAction(null);
        }

        activityVisible = true;
        appdialogApplication.reconnectWebSocket();
        
        Log.d(LOG_TAG, "End of webViewActivity.onResume");
    }

    /**
     * Closes the session and shuts down the shared runtime, then resets the static so the next
     * onCreate creates a new one. isWebViewReady goes false so callers stop treating the page as
     * loaded.
     */
    @Override
    protected void onDestroy() {
        Log.d(LOG_TAG, "onDestroy() is called");

        if (geckoSession != null) geckoSession.close();
        if (sGeckoRuntime != null) sGeckoRuntime.shutdown();
        sGeckoRuntime = null;
        if (geckoWebView != null) {
            geckoWebView.removeAllViews();
            geckoWebView = null;
        }
        isWebViewReady = false;

        super.onDestroy();
    }

    // receiving filechooser Intent
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Picker results land in one of two lists: library pickers give plain paths and the system
        // pickers give URIs. Each file is copied or resized into the upload folder, and the page
        // callback receives the new file names. Any failure shows an error and returns without
        // calling back, which drops the files already handled in this call.
        ArrayList<String> filePaths = new ArrayList<>();
        ArrayList<Uri> fileUris = new ArrayList<>();


        switch (requestCode) {
            case 233: // photo picker of the file picker library
                if(resultCode== Activity.RESULT_OK && data!=null) {
                    // Results are read only on RESULT_OK with data; an empty selection returns at
                    // once.
                    filePaths.addAll(data.getStringArrayListExtra("SELECTED_PHOTOS"));
                    if (filePaths.size() == 0) return;
                }
                break;
            case 234: // document picker of the file picker library
                if(resultCode== Activity.RESULT_OK && data!=null) {
                    filePaths.addAll(data.getStringArrayListExtra("SELECTED_DOCS"));
                    if (filePaths.size() == 0) return;
                }
                break;
            case NATIVE_FILEPICKER_REQUEST_CODE_DOC:
            case PHOTOPICKER_REQUEST_CODE_IMAGE:
                if(resultCode== Activity.RESULT_OK && data!=null) {
                    // Clip data is checked first because multi-select results carry their URIs
                    // there; a single pick may carry its URI only in getData.
                    ClipData clipData = data.getClipData();
                    if (clipData != null) {
                        for (int i = 0; i < clipData.getItemCount(); i++) {
                            ClipData.Item path = clipData.getItemAt(i);
                            Uri fileUri = path.getUri();
                            fileUris.add(fileUri);
                        }
                    } else if (data.getData() != null) {
                        Uri fileUri = data.getData();
                        fileUris.add(fileUri);
                    }
                }
                break;
        }

        // The path list wins; the URI branch runs only when no paths were collected.
        if(filePaths.size() > 0){
            ArrayList<HashMap<String, String>> fileInfos = new ArrayList<>();
            for (String filepath : filePaths) {
                File file = new File(filepath);
                String filename = file.getAbsolutePath();
                String filetype = OperationFileHelper.getMimeType(filename);
                String newFileName = "";
                Log.i(LOG_TAG, "Got file from chooser: " + filename + " with file type " + filetype);
                // Resizing applies only to image MIME types and only when a positive resize target
                // was given; other files go to the size-checked copy further down.
                if (filetype != null && filetype.substring(0, 5).equals("image")
                        && fileChooserResizeTo != null
                        && fileChooserResizeTo > 0) {
                    // A file that cannot be decoded as a bitmap aborts the whole result with an
                    // error toast.
                    Bitmap b = BitmapFactory.decodeFile(file.getAbsolutePath());

                    if (b == null) {
                        Log.w(LOG_TAG, "Could not create image from " + filename);
                        showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                        return;
                    }

                    int origWidth = b.getWidth();
                    int origHeight = b.getHeight();

                    // get orientation
                    ExifInterface exifInfo = null;
                    try {
                        exifInfo = new ExifInterface(file.getAbsolutePath());
                    } catch (IOException e1) {
                        e1.printStackTrace();
                    }
                    Integer orientation = null;
                    if (exifInfo != null) {
                        orientation = exifInfo.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                ExifInterface.ORIENTATION_NORMAL);
                    }

                    // The longer side is brought to the resize target. With a target of 1000, a
                    // 3000×4000 portrait gives destWidth 1000×3000/4000 = 750, scale 4.0 and
                    // destHeight 1000. A 4000×3000 landscape gives destWidth 1000, scale 4.0 and
                    // destHeight 750.
                    int destWidth = fileChooserResizeTo;
                    if (origWidth < origHeight) {
                        destWidth = fileChooserResizeTo * origWidth / origHeight;
                    }
                    // An image already within the target, for example 800×600 with a target of
                    // 1000, is copied unchanged by the else branch.
                    if (origWidth > destWidth) {
                        float scaleFactor = (float)origWidth / (float)destWidth;
                        int destHeight = (int)((float)origHeight / scaleFactor);
                        Bitmap resizedBitmap = Bitmap.createScaledBitmap(b, destWidth, destHeight, false);

                        if (resizedBitmap == null) {
                            Log.w(LOG_TAG, "Could not create resized image " + filename);
                            showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                            return;
                        }

                        // handle orientation
                        if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                            // The EXIF rotation is applied to the pixels. The EXIF copy below does
                            // not include the orientation tag, so viewers do not rotate the result
                            // a second time.
                            Matrix matrix = new Matrix();
                            matrix.postRotate(90);
                            resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0,
                                    resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, true);
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(180);
                            resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0,
                                    resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, true);
                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                            Matrix matrix = new Matrix();
                            matrix.postRotate(270);
                            resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0,
                                    resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, true);
                        }

                        // compress
                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                        // Written as JPEG at quality 75 under the original file name in the upload
                        // folder, replacing any earlier upload with that name.
                        resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);

                        File f = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(),
                                file.getName());

                        try {
                            f.createNewFile();
                            FileOutputStream fo = new FileOutputStream(f);
                            fo.write(baos.toByteArray());
                            fo.close();
                            newFileName = f.getName();

                            // copy relevant EXIF data
                            OperationFileHelper.copyExif(file.getAbsolutePath(), f.getAbsolutePath(),
                                    new String[] {
                                            ExifInterface.TAG_IMAGE_LENGTH,
                                            ExifInterface.TAG_IMAGE_WIDTH,
                                    });
                        } catch (Exception e) {
                            Log.w(LOG_TAG, "Could not create resized image " + filename
                                    + " in upload folder");
                            showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                            return;
                        }
                    } else {
                        // just copy the file
                        File fileSrc = new File(filename);
                        // An image within the target is copied as is, without the upload size
                        // checks used for other files.
                        File fileNew = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(),
                                file.getName());

                        newFileName = fileNew.getName();

                        try {
                            OperationFileHelper.copy(fileSrc, fileNew);
                        } catch (Exception e) {
                            Log.w(LOG_TAG, "Could not copy file for upload: " + filename);
                            showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                            return;
                        }
                    }
                } else {
                    // just copy the file
                    File fileSrc = new File(filename);

                    // check if file size is OK
                    if (fileSrc.length() > appdialogApplication.getMaxUploadSize()) {
                        // Files that are not resized are checked against the application's upload
                        // limit before copying, and a size of 0 is refused too; either case shows
                        // a dialog and returns.
                        Log.w(LOG_TAG, "Upload file size is too big: " + filename);
                        showAlert(String.format(mContext.getString(R.string.filechooser_size_error_hint),
                                appdialogApplication.getMaxUploadSizeLabel()),
                                mContext.getString(R.string.filechooser_size_error_big));
                        return;
                    }

                    // check if file is not empty
                    if (fileSrc.length() == 0) {
                        Log.w(LOG_TAG, "Upload file size is 0: " + newFileName);
                        showAlert(mContext.getString(R.string.filechooser_size_error_zero),
                                mContext.getString(R.string.filechooser_error));
                        return;
                    }

                    File fileNew = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(),
                            file.getName());

                    newFileName = fileNew.getName();

                    try {
                        OperationFileHelper.copy(fileSrc, fileNew);
                    } catch (Exception e) {
                        Log.w(LOG_TAG, "Could not copy file for upload: " + filename);
                        showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                        return;
                    }
                }

                // File names go through escapeForCallback because the JSON is placed inside a
                // single-quoted JavaScript argument.
                HashMap<String, String> fileInfo = new HashMap<>();
                fileInfo.put("filePath", escapeForCallback(newFileName));

                fileInfo.put("fileType", filetype);
                fileInfos.add(fileInfo);

            }

            // One file gives callback('{"filePath":"a.jpg", "fileType":"image/jpeg"}'). Two or
            // more give a JSON array of such objects inside the same single-quoted argument.
            if (fileInfos.size() == 1) {
                evaluateJavascript(fileChooserCallback + "('{\"filePath\":\""
                        + fileInfos.get(0).get("filePath") + "\", \"fileType\":\""
                        + fileInfos.get(0).get("fileType") + "\"}');", null);
            } else {
                String callbackValue = fileChooserCallback + "('[";
                int cnt = 0;
                for (HashMap<String, String> fileInfo : fileInfos) {
                    if (cnt > 0) {
                        callbackValue += ", ";
                    }
                    callbackValue += "{\"filePath\":\"" + fileInfo.get("filePath") + "\", \"fileType\":\""
                            + fileInfo.get("fileType") + "\"}";
                    cnt++;
                }
                callbackValue += "]');";
                evaluateJavascript(callbackValue, null);
            }

        } else if (fileUris.size() > 0) {
            // Content URIs are copied into the upload folder, because the page can only reach
            // files there by name.
            ArrayList<HashMap<String, String>> fileInfos = new ArrayList<>();
            for (Uri fileUri : fileUris) {
                String filePath = "";
                // Content URIs are read through the content resolver, which gives the display name
                // and size as well as the data.
                if (fileUri.getScheme().equals("content")) {
                    String newFileName = filePath;
                    try {
                        // Copy the stuff to normal directory from the content directory
                        InputStream iStream = mContext.getContentResolver().openInputStream(fileUri);

                        // get names, sizes etc.
                        Cursor returnCursor = mContext.getContentResolver()
                                .query(fileUri, null, null, null, null);
                        if (returnCursor == null)
                            throw new AssertionError();

                        /*
                         * Get the column indexes of the data in the Cursor, move to the first row in
                         * the Cursor, get the data, and display it.
                         */
                        int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                        int sizeIndex = returnCursor.getColumnIndex(OpenableColumns.SIZE);
                        returnCursor.moveToFirst();
                        // Only the last path part of the display name is kept, so "dir/photo.jpg"
                        // becomes "photo.jpg" and the copy stays inside the upload folder.
                        String fileName = baseName(returnCursor.getString(nameIndex));
                        // The provider's reported size is checked before copying. The written copy
                        // is measured again further down.
                        Long fileSize = returnCursor.getLong(sizeIndex);
                        returnCursor.close();

                        // check if file size is OK
                        if (fileSize > appdialogApplication.getMaxUploadSize()) {
                            Log.w(LOG_TAG, "Upload file size is too big: " + filePath);
                            showAlert(String.format(mContext.getString(R.string.filechooser_size_error_hint),
                                    appdialogApplication.getMaxUploadSizeLabel()),
                                    mContext.getString(R.string.filechooser_size_error_big));
                            iStream.close();
                            return;
                        }

                        // check if file is not empty
                        if (fileSize == 0) {
                            Log.w(LOG_TAG, "Upload file size is 0: " + filePath);
                            showAlert(mContext.getString(R.string.filechooser_size_error_zero),
                                    mContext.getString(R.string.filechooser_error));
                            iStream.close();
                            return;
                        }

                        // Only photo-picker results are resized; document picker results are
                        // copied as they are, even when a resize target is set.
                        File fileNew;
                        if (requestCode == PHOTOPICKER_REQUEST_CODE_IMAGE
                                && fileChooserResizeTo != null && fileChooserResizeTo > 0) {
                            // do image resize
                            File file = new File(
                                    appdialogApplication.getOperationFileHelper().getUploadFolder(),
                                    fileName);

                            // Decoding consumes the stream. The EXIF data is read through a second
                            // stream, and the no-resize branch reopens the stream for copying.
                            Bitmap b = BitmapFactory.decodeStream(iStream);
                            iStream.close();

                            if (b == null) {
                                Log.w(LOG_TAG, "Could not create image from " + fileName);
                                showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                                return;
                            }

                            int origWidth = b.getWidth();
                            int origHeight = b.getHeight();

                            // get orientation
                            ExifInterface exifInfo = null;
                                // The stream-based ExifInterface constructor needs Android 7.0.
                                // Below that, exifInfo stays null and no orientation is read.
                                try (InputStream exifStream = mContext.getContentResolver().openInputStream(fileUri)) {
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    exifInfo = new ExifInterface(exifStream);
                                    }
                                } catch (IOException e1) {
                                e1.printStackTrace();
                                }
                            Integer orientation = null;
                            if (exifInfo != null) {
                                orientation = exifInfo.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                        ExifInterface.ORIENTATION_NORMAL);
                                }

                            // Same sizing rule as for plain paths: the longer side becomes the
                            // resize target, and smaller images are copied unchanged.
                            int destWidth = fileChooserResizeTo;
                            if (origWidth < origHeight) {
                                destWidth = fileChooserResizeTo * origWidth / origHeight;
                                }
                            if (origWidth > destWidth) {
                                float scaleFactor = (float) origWidth / (float) destWidth;
                                int destHeight = (int) ((float) origHeight / scaleFactor);
                                Bitmap resizedBitmap = Bitmap.createScaledBitmap(b, destWidth, destHeight,
                                        false);

                                if (resizedBitmap == null) {
                                    Log.w(LOG_TAG, "Could not create resized image " + fileName);
                                    showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                                    return;
                                    }

                                // handle orientation
                                if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate(90);
                                    resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0,
                                            resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, true);
                                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate(180);
                                    resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0,
                                            resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, true);
                                } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate(270);
                                    resizedBitmap = Bitmap.createBitmap(resizedBitmap, 0, 0,
                                            resizedBitmap.getWidth(), resizedBitmap.getHeight(), matrix, true);
                                }

                                // compress
                                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                // Written as JPEG at quality 75 under the provider's display name,
                                // replacing any earlier upload with that name.
                                resizedBitmap.compress(Bitmap.CompressFormat.JPEG, 75, baos);

                                File f = new File(
                                        appdialogApplication.getOperationFileHelper().getUploadFolder(),
                                        file.getName());

                                try {
                                    f.createNewFile();
                                    FileOutputStream fo = new FileOutputStream(f);
                                    fo.write(baos.toByteArray());
                                    fo.close();
                                    newFileName = f.getName();

                                    // copy relevant EXIF data
                                    OperationFileHelper.copyExif(file.getAbsolutePath(), f.getAbsolutePath(),
                                            new String[] {
                                                    ExifInterface.TAG_IMAGE_LENGTH,
                                                    ExifInterface.TAG_IMAGE_WIDTH,
                                                    ExifInterface.TAG_ORIENTATION,
                                            });
                                    // The resized file is kept so the size checks after the copy
                                    // measure what was actually written.
                                    fileNew = f;
                                } catch (Exception e) {
                                    Log.w(LOG_TAG, "Could not create resized image " + fileName
                                            + " in upload folder");
                                    showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                                    return;
                                }
                            } else {
                                // just copy the file
                                fileNew = new File(
                                        appdialogApplication.getOperationFileHelper().getUploadFolder(),
                                        fileName);

                                newFileName = fileNew.getName();
                                // the stream was consumed while decoding the image, so open it again
                                iStream = mContext.getContentResolver().openInputStream(fileUri);
                                OperationFileHelper.copyInputStreamToFile(iStream, fileNew);
                            }

                        } else {
                            // just copy the file
                            fileNew = new File(appdialogApplication.getOperationFileHelper().getUploadFolder(),
                                    fileName);

                            newFileName = fileNew.getName();
                            // After any copy the written file is measured. A file over the limit
                            // or an empty one is deleted and the method returns, so no such file
                            // stays in the upload folder.
                            OperationFileHelper.copyInputStreamToFile(iStream, fileNew);
                        }

                        // check if file size is OK
                        if (fileNew.length() > appdialogApplication.getMaxUploadSize()) {
                            Log.w(LOG_TAG, "Upload file size is too big: " + newFileName);
                            showAlert(String.format(mContext.getString(R.string.filechooser_size_error_hint),
                                    appdialogApplication.getMaxUploadSizeLabel()),
                                    mContext.getString(R.string.filechooser_size_error_big));

                            // delete recently copied file
                            if (fileNew.exists()) {
                                fileNew.delete();
                            }

                            return;
                        }

                        // check if file is not empty
                        if (fileNew.length() == 0) {
                            Log.w(LOG_TAG, "Upload file size is 0: " + newFileName);
                            showAlert(mContext.getString(R.string.filechooser_size_error_zero),
                                    mContext.getString(R.string.filechooser_error));

                            // delete recently copied file
                            if (fileNew.exists()) {
                                fileNew.delete();
                            }

                            return;
                        }
                    } catch (Exception e) {
                        Log.w(LOG_TAG, "Could not copy file for upload");
                        showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                        return;
                    }

                    // The page gets the name inside the upload folder; for a scheme that is
                    // neither content nor file, filePath stays empty and is reported as it is.
                    filePath = newFileName;
                    } else if (fileUri.getScheme().equals("file")) {
                    // file:// picker results are not handled
                    Log.w(LOG_TAG, "No handling for file:// file picker results...");
                    showToast(mContext.getString(R.string.filechooser_error), Toast.LENGTH_LONG);
                    return;
                }

                HashMap<String, String> fileInfo = new HashMap<>();
                fileInfo.put("filePath", escapeForCallback(filePath));

                // The MIME type is taken by OperationFileHelper from the copied file's name, not
                // from the content provider.
                String fileType = OperationFileHelper.getMimeType(filePath);
                fileInfo.put("fileType", fileType);

                fileInfos.add(fileInfo);
            }

            if (fileInfos.size() == 1) {
                evaluateJavascript(fileChooserCallback + "('{\"filePath\":\""
                        + fileInfos.get(0).get("filePath") + "\", \"fileType\":\""
                        + fileInfos.get(0).get("fileType") + "\"}');", null);
            } else {
                String callbackValue = fileChooserCallback + "('[";
                int cnt = 0;
                for (HashMap<String, String> fileInfo : fileInfos) {
                    if (cnt > 0) {
                        callbackValue += ", ";
                    }
                    callbackValue += "{\"filePath\":\"" + fileInfo.get("filePath") + "\", \"fileType\":\""
                            + fileInfo.get("fileType") + "\"}";
                    cnt++;
                }
                callbackValue += "]');";
                evaluateJavascript(callbackValue, null);
            }
        }
    }

    /**
     * setIntent makes getIntent in startUp and handleIntentExtras return this new intent. startUp
     * then runs the landing-page and script logic again, and keeps the current page when the
     * intent names no landing page.
     */
    @Override
    public void onNewIntent(Intent intent) {
        Log.d(LOG_TAG, "new intent is called");
        super.onNewIntent(intent);
        setIntent(intent);
        // reload view
        intent = getIntent();
        startUp();
    }

    public void setCurrentPageType(String currentPageType) {
        this.currentPageType = currentPageType;
    }

    /**
     * Null stays null; otherwise all directory parts are dropped, so "a/b/c.txt" gives "c.txt".
     */
    private static String baseName(String name) {
        return name == null ? null : new File(name).getName();
    }

    /** The text as a JSON string's content inside the callback's single-quoted argument. */
    private static String escapeForCallback(String text) {
        // quote escapes quotes, backslashes and control characters, and the substring drops the
        // surrounding quotes. For example, a"b becomes "a\"b" and then a\"b before the
        // single-quote handling of the JavaScript interface.
        String json = JSONObject.quote(text);
        return WebViewJavaScriptInterface.inSingleQuotes(json.substring(1, json.length() - 1));
    }

    /**
     * if current page is not start page of app, not jump out the app simple back
     * by webview;
     */

    @Override
    public void onBackPressed() {
        // Pages other than the index go back in Gecko history. On the index page, the first press
        // shows the exit toast and opens a 2000 ms window, and a second press inside it finishes
        // all activities. For example, presses 1500 ms apart exit, while presses 2500 ms apart
        // show the toast again.
        if (currentPageType != null && !currentPageType.equals("index")) {
            geckoSession.goBack();
        } else if (System.currentTimeMillis() - exitTime > 2000) {
            Toast.makeText(getApplicationContext(),
                    R.string.back_exit,
                    Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            appdialogApplication.finishAll();
        }
    }

    /**
     * Same exit rule as onBackPressed, but off the index page it lets the page handle back:
     * navigateBack when the page defines it, otherwise one history step.
     */
    public void backPressed() {
        if (currentPageType != null && !currentPageType.equals("index")) {
            evaluateJavascript(
                    "if (typeof navigateBack === 'function') {" + "navigateBack();} else {" + "window.history.go(-1);}",
                    null);
        } else if (System.currentTimeMillis() - exitTime > 2000) {
            Toast.makeText(getApplicationContext(),
                    R.string.back_exit,
                    Toast.LENGTH_SHORT).show();
            exitTime = System.currentTimeMillis();
        } else {
            appdialogApplication.finishAll();
        }
    }

    /**
     * Back key presses never reach super. On key down, the page is asked for its page type, and
     * the answer is sent back under the callback name "gotCurrentPageType". The down event returns
     * false and the up event returns true, so the platform's default back handling never runs from
     * this method.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Override back button
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                evaluateJavascript("getCurrentPageType()", "gotCurrentPageType");
            } else {
                return true; // ACTION_UP return true to prevent double handling
            }
        }

        return event.getKeyCode() != KeyEvent.KEYCODE_BACK && super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if (BuildConfig.DEBUG) {
            getMenuInflater().inflate(R.menu.menu_main_demo, menu);
        } else {
            getMenuInflater().inflate(R.menu.menu_main, menu);
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        // Update only tells the user when there is no network. Reset just consumes the click, and
        // the config and settings items fall through to super.
        if (id == R.id.action_update) {
            if (!NetWorkManager.isNetworkAvailable(mContext)) {
                Toast.makeText(this,
                        getResources().getString(R.string.no_internet), Toast.LENGTH_SHORT)
                        .show();
            }
            return true;
        } else if (id == R.id.action_reset) {
            return true;
        } else if (BuildConfig.DEBUG && id == R.id.action_config) {
        } else if (id == R.id.action_gcm_setting) {
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * The language variant is tried first, e.g. "help.html" with language "de" tries help_de.html,
     * then help.html. The load is posted to the UI thread so other threads can call this; a
     * missing page is only logged.
     */
    public void loadPage(String page) {
        final File fileLang = new File(appdialogApplication.getOperationFileHelper().getFileFolder(),
                page.replace(".html", "_" + appdialogApplication.getLang() + ".html"));

        final File file = new File(appdialogApplication.getOperationFileHelper().getFileFolder(), page);

        if (fileLang.exists()) {
            currentPage = fileLang.toString();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isWebViewReady = false;
                    geckoSession.load(new GeckoSession.Loader()
                            .uri("file:///" + fileLang));
                }
            });
        } else if (file.exists()) {
            currentPage = file.toString();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    isWebViewReady = false;
                    geckoSession.load(new GeckoSession.Loader()
                            .uri("file:///" + file));
                }
            });
        } else {
            Log.w(LOG_TAG, "Could not load " + page);
        }
    }

    /**
     * Measures the time since the stored start time and stores now as the new start time on every
     * call. Debug builds count the minutes within the hour, e.g. 7,500 s gives 7,500 % 3,600 / 60
     * = 5 and returns true. Release builds count whole days, e.g. 90,000 s gives 1 and returns
     * true.
     */
    private boolean dateDifference() {
        Calendar c = Calendar.getInstance();
        Date curDate = c.getTime();
        Date startDate = getStartTime();
        long diff = (curDate.getTime() - startDate.getTime()) / 1000L;
        long value;
        if (BuildConfig.DEBUG) {
            value = diff % 3600L / 60L;
        } else {
            value = diff / 86400L;
        }
        Log.d(LOG_TAG, "the difference between two date is " + value);
        String newStartDate = Utility.DateToString(curDate);
        setStartTime(newStartDate);

        if (BuildConfig.DEBUG) {
            return value >= 5L;
        } else {
            return value >= 1L;
        }
    }

    /** restart the app. */
    public void restartApp() {
        Intent intent = getBaseContext().getPackageManager()
                .getLaunchIntentForPackage(getBaseContext().getPackageName());
        // NEW_TASK lets the launch be started from this context. The process is then killed, so
        // the launched activity comes up in a new process where static state such as sGeckoRuntime
        // starts over.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        overridePendingTransition(R.animator.right_in, R.animator.left_out);
        Process.killProcess(Process.myPid());
    }

    /**
     * A dialog with a single button that only dismisses it; unlike showConfirmation, nothing is
     * reported to the page.
     */
    public void showAlert(String msg, String title) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.myAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.OK_btn, new DialogInterface.OnClickListener
                () {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog noticeDialog = builder.create();
        noticeDialog.show();
    }

    /**
     * A null callback shows nothing. Only OK runs the callback, and cancel just dismisses; the
     * callback name is stored in a field, so a second confirmation opened before the first is
     * answered replaces it.
     */
    public void showConfirmation(String msg, String title, String callback) {
        if (callback == null) {
            return;
        }
        confirmationCallback = callback;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext, R.style.myAlertDialogStyle);
        builder.setTitle(title);
        builder.setMessage(msg);
        builder.setPositiveButton(R.string.OK_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                confirmationHandler();
            }
        });
        builder.setNegativeButton(R.string.cancel_btn, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        Dialog noticeDialog = builder.create();
        noticeDialog.show();
    }

    /**
     * A bare name gets "()" appended and is run only if it is a function. For example, "done"
     * becomes "if (typeof done == 'function') done();". A name with "(" after its first character
     * is used as written.
     */
    private void confirmationHandler() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                evaluateJavascript(
                        "if (typeof " + confirmationCallback + " == 'function') " + confirmationCallback
                                + (confirmationCallback.indexOf("(") > 0 ? "" : "()") + ";",
                        null);
            }
        });
    }

    /**
     * Stored in a preferences file named after this class, under "app_date", in the format of
     * Utility.DateToString.
     */
    private void setStartTime(String startTime) {
        SharedPreferences settings = mContext.getSharedPreferences(WebViewActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putString("app_date", startTime);
        editor.apply();
    }

    /**
     * With nothing stored yet, the current time is saved and returned, so the first measurement in
     * dateDifference starts from now.
     */
    private Date getStartTime() {
        SharedPreferences settings = mContext.getSharedPreferences(WebViewActivity.class.getSimpleName(),
                Context.MODE_PRIVATE);
        String startTime = settings.getString("app_date", "");
        if (startTime.isEmpty()) {
            Log.i(LOG_TAG, "app start time is not found.");
            Calendar c = Calendar.getInstance();
            Date AppStartTime = c.getTime();
            String strAppStartTime = Utility.DateToString(AppStartTime);
            setStartTime(strAppStartTime);
            return AppStartTime;
        } else
            return Utility.StringToDate(startTime);
    }

    /**
     * True only when a process with this package name is listed at foreground importance; a null
     * process list counts as background.
     */
    public boolean isAppOnForeground() {
        ActivityManager activityManager = (ActivityManager) getApplicationContext()
                .getSystemService(Context.ACTIVITY_SERVICE);
        String packageName = getApplicationContext().getPackageName();
        List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
        if (appProcesses == null) {
            Log.d(LOG_TAG, "app runs in background");
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess != null) {
                if (appProcess.processName != null) {
                    if (appProcess.processName.equals(packageName)
                            && appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                        Log.d(LOG_TAG, "app runs in foreground");
                        return true;
                    }
                }
            }
        }
        return false;
    }


    /**
     * Posted to the UI thread so other threads can call it. The text is centred only when the
     * toast exposes its view; otherwise the toast is shown as it is.
     */
    public void showToast(final String text, final int length) {
        // run in UI thread
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast toast = Toast.makeText(mContext, text, length);

                // Make text center.
                if (toast.getView() != null) {
                    TextView v = toast.getView().findViewById(android.R.id.message);
                    if (v != null) v.setGravity(Gravity.CENTER);
                }
                toast.show();
            }
        });
    }

    /**
     * The page's showLoading or hideLoading runs only if the page defines it, so pages without
     * them are not affected.
     */
    public void showLoading(final boolean mode) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mode) {
                    evaluateJavascript("if (typeof showLoading === 'function') showLoading();", null);
                } else {
                    evaluateJavascript("if (typeof hideLoading === 'function') hideLoading();", null);
                }
            }
        });
    }

    /**
     * Method for getting the visibility of activity.
     *
     * @return - value of private variable activityVisible
     */
    public boolean isActivityVisible() {
        return activityVisible;
    }

    public void clearCache() {
    }

    /**
     * Reports "isAbleToLocate" as Y or N to the callback. N is sent right away when both the GPS
     * and network providers are off, or when the permission is missing and a denial is stored.
     * With the permission missing and no stored denial, a rationale dialog leads to the system
     * request, and onRequestPermissionsResult answers later.
     */
    public void isLocationAllowed(String callback) {
        isLocationAllowedCallback = callback;

        String choiceLocationPermission = Config.getActivityPreferences(this).getString("locationPermission", "");
        // check if location service running..
        boolean gps_enabled = false;
        boolean network_enabled = false;

        // A provider query that throws leaves that provider counted as disabled.
        LocationManager lm = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            gps_enabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
        }

        try {
            network_enabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception ex) {
        }

        if (!gps_enabled && !network_enabled) {
            // not able to locate
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        evaluateJavascript(
                                isLocationAllowedCallback + "('{\"isAbleToLocate\":\"N\"}')", null);
                    } catch (Exception e) {
                        Log.w(LOG_TAG, "Could not execute isLocationAllowedCallback " + isLocationAllowedCallback + ": "
                                + e.getLocalizedMessage());
                    }
                }
            });
        } else if (!isFinishing()) { // check that activity is still open
            // Nothing is reported while the activity is finishing, since no dialog could be shown
            // then.
            if (!AppdialogApplication.hasPermissions(this, AppdialogApplication.LOCATION_PERMISSIONS)) {
                // The denial is stored by onRequestPermissionsResult; while the permission is
                // still missing, later calls answer N without prompting.
                if (choiceLocationPermission.equals("denied")) {
                    // not able to locate
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                evaluateJavascript(
                                        isLocationAllowedCallback + "('{\"isAbleToLocate\":\"N\"}')", null);
                            } catch (Exception e) {
                                Log.w(LOG_TAG, "Could not execute isLocationAllowedCallback "
                                        + isLocationAllowedCallback + ": " + e.getLocalizedMessage());
                            }
                        }
                    });
                } else {

                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.myAlertDialogStyle);
                    String Message = getResources().getString(R.string.location_permission_rationale);

                    builder.setTitle(R.string.title_info);
                    builder.setMessage(Message);
                    // The dialog cannot be cancelled, so its only way out is Proceed, which starts
                    // the system permission request.
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.proceed_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getLocationPermissions();
                        }
                    });
                    Dialog noticeDialog = builder.create();
                    // A transparent window background lets the dialog style's own shape show
                    // without the default frame.
                    noticeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    noticeDialog.show();
                }
            } else {
                // is able to locate
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            evaluateJavascript(
                                    isLocationAllowedCallback + "('{\"isAbleToLocate\":\"Y\"}')", null);
                        } catch (Exception e) {
                            Log.w(LOG_TAG, "Could not execute isLocationAllowedCallback " + isLocationAllowedCallback
                                    + ": " + e.getLocalizedMessage());
                        }
                    }
                });
            }
        }
    }

    public void getLocationPermissions() {
        ActivityCompat.requestPermissions(this, AppdialogApplication.LOCATION_PERMISSIONS,
                MY_LOCATION_PERMISSIONS);
    }

    /**
     * Reports "recordingPermission" as Y or N to the callback. With the permission present it
     * answers Y. With it missing and the stored choice "allowed", it answers N without a dialog;
     * any other stored value shows a rationale dialog that leads to the system request.
     */
    public void isRecordingAllowed(String callback) {
        isRecordingAllowedCallback = callback;

        String choiceRecordingPermission = Config.getActivityPreferences(this).getString("recordingPermission", "");
        if (!this.isFinishing()) {
            if (!AppdialogApplication.hasPermissions(this, AppdialogApplication.RECORDING_PERMISSIONS)) {
                if (choiceRecordingPermission.equals("allowed")) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                evaluateJavascript(
                                        isRecordingAllowedCallback + "('{\"recordingPermission\":\"N\"}')", null);
                            } catch (Exception e) {
                                Log.w(LOG_TAG, "Could not execute isRecordingAllowedCallback "
                                        + isRecordingAllowedCallback + ": " + e.getLocalizedMessage());
                            }
                        }
                    });
                } else {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.myAlertDialogStyle);
                    String Message = getResources().getString(R.string.recording_permission_rationale);

                    builder.setTitle(R.string.title_info);
                    builder.setMessage(Message);
                    builder.setCancelable(false);
                    builder.setPositiveButton(R.string.proceed_btn, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            getRecordingPermissions();
                        }
                    });
                    Dialog noticeDialog = builder.create();
                    noticeDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    noticeDialog.show();
                }
            } else {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            evaluateJavascript(
                                    isRecordingAllowedCallback + "('{\"recordingPermission\":\"Y\"}')", null);
                        } catch (Exception e) {
                            Log.w(LOG_TAG, "Could not execute isRecordingAllowedCallback " + isRecordingAllowedCallback
                                    + ": " + e.getLocalizedMessage());
                        }
                    }
                });
            }
        }
    }

    public void getRecordingPermissions() {
        ActivityCompat.requestPermissions(this, AppdialogApplication.RECORDING_PERMISSIONS,
                MY_RECORDING_PERMISSIONS);
    }

    /**
     * Requests the permission to post notifications; the result is passed to the
     * given callback.
     */
    public void getPostNotificationsPermissions(String callback) {
        // The answer arrives in onRequestPermissionsResult, which reports "permission" as Y or N
        // to this callback.
        pushNotificationPermissionRequestCallback = callback;
        ActivityCompat.requestPermissions(this, AppdialogApplication.POST_NOTIFICATIONS_PERMISSIONS,
                MY_POST_NOTIFICATIONS_PERMISSIONS);
    }

    /**
     * Without SMS permission the system request starts at once, with no rationale dialog. The
     * callback receives a plain true or false, unlike the JSON-string answers of the other
     * permission checks.
     */
    public void isSMSAllowed(String callback) {
        isSMSAllowedCallback = callback;
        if (!AppdialogApplication.hasPermissions(this, AppdialogApplication.SMS_PERMISSIONS)) {
            ActivityCompat.requestPermissions(this, AppdialogApplication.SMS_PERMISSIONS, MY_SMS_PERMISSIONS);
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        evaluateJavascript(isSMSAllowedCallback + "(true)", null);
                    } catch (Exception e) {
                        Log.w(LOG_TAG, "Could not execute isSMSAllowedCallback " + isSMSAllowedCallback + ": "
                                + e.getLocalizedMessage());
                    }
                }
            });
        }
    }

    public boolean sendSMS(String phoneNo, String msg) {
        // long messages are split into parts, each with its own sent and delivered intent
        if (AppdialogApplication.hasPermissions(this, AppdialogApplication.SMS_PERMISSIONS)) {
            try {
                SmsManager sm = SmsManager.getDefault();
                // divideMessage splits a long text into parts that each fit one SMS; a short text
                // gives a single part.
                ArrayList<String> parts = sm.divideMessage(msg);
                int count = parts.size();

                ArrayList<PendingIntent> sentPis = new ArrayList<>(count);
                ArrayList<PendingIntent> delPis = new ArrayList<>(count);

                for (int i = 0; i < count; i++) {

                    // Each part uses its own request code i, so the PendingIntents stay separate
                    // instead of being merged by the system. FLAG_ONE_SHOT lets each one fire only
                    // once.
                    Intent iSent = new Intent(ACTION_SMS_SENT).putExtra(EXTRA_MESSAGE_PART, i);
                    PendingIntent piSent = PendingIntent.getBroadcast(this, i, iSent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    sentPis.add(piSent);

                    Intent iDel = new Intent(ACTION_SMS_DELIVERED).putExtra(EXTRA_MESSAGE_PART, i);
                    PendingIntent piDel = PendingIntent.getBroadcast(this, i, iDel, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);
                    delPis.add(piDel);
                }

                sm.sendMultipartTextMessage(phoneNo, null, parts, sentPis, delPis);
                // True means the parts were handed to SmsManager; sending and delivery are
                // reported later through the per-part broadcasts.
                showToast(String.format(getResources().getString(R.string.sms_success), phoneNo), Toast.LENGTH_SHORT);
                Log.i(LOG_TAG, "SMS sent: " + phoneNo);
                return true;
            } catch (Exception ex) {
                showToast(String.format(getResources().getString(R.string.sms_failure), phoneNo), Toast.LENGTH_SHORT);
                Log.i(LOG_TAG, "SMS failed: " + phoneNo + " - " + ex.getLocalizedMessage());
                return false;
            }
        } else {
            showToast(String.format(getResources().getString(R.string.sms_failure), phoneNo), Toast.LENGTH_SHORT);
            Log.i(LOG_TAG, "SMS failed: " + phoneNo + " due to missing permission");
            return false;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked for each request, which covers permission groups
        // that are granted together.
        switch (requestCode) {
            case MY_SMS_PERMISSIONS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay, do the
                    // SMS thing

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                evaluateJavascript(isSMSAllowedCallback + "(true)", null);
                            } catch (Exception e) {
                                Log.w(LOG_TAG, "Could not execute isSMSAllowedCallback " + isSMSAllowedCallback + ": "
                                        + e.getLocalizedMessage());
                            }
                        }
                    });

                } else {
                    // permission denied, no SMS

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                evaluateJavascript(isSMSAllowedCallback + "(false)", null);
                            } catch (Exception e) {
                                Log.w(LOG_TAG, "Could not execute isSMSAllowedCallback " + isSMSAllowedCallback + ": "
                                        + e.getLocalizedMessage());
                            }
                        }
                    });
                }
                return;
            }

            case MY_RECORDING_PERMISSIONS: {
                // The answer is sent as Y or N; an empty result array, as given when the request
                // is interrupted, counts as N.
                final String granted = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED ? "Y" : "N";
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            evaluateJavascript(isRecordingAllowedCallback
                                    + "('{\"recordingPermission\":\"" + granted + "\"}')", null);
                        } catch (Exception e) {
                            Log.w(LOG_TAG, "Could not execute isRecordingAllowedCallback " + isRecordingAllowedCallback
                                    + ": " + e.getLocalizedMessage());
                        }
                    }
                });
                return;
            }

            case MY_LOCATION_PERMISSIONS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay, do the
                    // location thing
                    if (isLocationAllowedCallback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    evaluateJavascript(isLocationAllowedCallback
                                            + "('{\"isAbleToLocate\":\"Y\"}')", null);
                                } catch (Exception e) {
                                    Log.w(LOG_TAG,
                                            "Could not execute isLocationAllowedCallback " + isLocationAllowedCallback
                                                    + ": " + e.getLocalizedMessage());
                                }
                            }
                        });
                    }
                } else {
                    // permission denied, store choice here
                    SharedPreferences settings = Config.getActivityPreferences(mContext);
                    // Storing the denial makes later isLocationAllowed calls answer N without
                    // showing the rationale again.
                    SharedPreferences.Editor editor = settings.edit();
                    editor.putString("locationPermission", "denied");
                    editor.apply();
                    if (isLocationAllowedCallback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    evaluateJavascript(isLocationAllowedCallback
                                            + "('{\"isAbleToLocate\":\"N\"}')", null);
                                } catch (Exception e) {
                                    Log.w(LOG_TAG,
                                            "Could not execute isLocationAllowedCallback " + isLocationAllowedCallback
                                                    + ": " + e.getLocalizedMessage());
                                }
                            }
                        });
                    }
                }
                return;
            }

            case MY_FILEPICKER_PERMISSIONS: {
                // On a grant, the chooser is opened again with the arguments saved by the call
                // that asked for the permission.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay, do the
                    // storage read thing
                    showFileChooser(fileChooserCallback, fileChooserMode, fileChooserResizeTo, fileChooserMaxCount);
                } else {
                    // permission denied
                    appdialogApplication.showAlert(
                            getResources().getString(R.string.need_filechooser_permissions),
                            getResources().getString(R.string.no_permission));
                }

                return;
            }

            case MY_POST_NOTIFICATIONS_PERMISSIONS: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // permission was granted, yay, do the
                    // notification thing
                    if (pushNotificationPermissionRequestCallback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    evaluateJavascript(
                                            pushNotificationPermissionRequestCallback +
                                                    "('{\"permission\":\"Y\"}')",
                                            null);
                                } catch (Exception e) {
                                    Log.w(LOG_TAG,
                                            "Could not execute pushNotificationPermissionRequestCallback "
                                                    + pushNotificationPermissionRequestCallback + ": "
                                                    + e.getLocalizedMessage());
                                }
                            }
                        });
                    }
                } else {
                    // permission denied, no notifications
                    if (pushNotificationPermissionRequestCallback != null) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    evaluateJavascript(
                                            pushNotificationPermissionRequestCallback +
                                                    "('{\"permission\":\"N\"}')",
                                            null);
                                } catch (Exception e) {
                                    Log.w(LOG_TAG,
                                            "Could not execute pushNotificationPermissionRequestCallback "
                                                    + pushNotificationPermissionRequestCallback + ": "
                                                    + e.getLocalizedMessage());
                                }
                            }
                        });
                    }
                }
                return;
            }
        }
    }

    /**
     * Loads a landing page from the file folder, trying its language variant first, then the plain
     * page, then the news page in both forms, and finally the start page. Any anchor is added back
     * only for the landing page itself.
     */
    private void showLandingPage(String landingPage) {
        String fileFolder = appdialogApplication.getOperationFileHelper()
                .getFileFolder()
                .getAbsolutePath();

        SharedPreferences loginSettings = Config.getActivityPreferences(mContext);

        final String anchor;
        // The anchor is split off only after the first character. For example, "help.html#faq"
        // gives the page "help.html" and the anchor "#faq", while "#top" stays as it is.
        if (landingPage.indexOf("#") > 0) {
            anchor = landingPage.substring(landingPage.indexOf("#"));
            landingPage = landingPage.substring(0, landingPage.indexOf("#"));
        } else {
            anchor = "";
        }

        // The name returned by parseQueryStringParams replaces the landing page before the file
        // lookups.
        if (appdialogApplication != null) {
            // Handle query string parameters in landingPage url
            landingPage = appdialogApplication.parseQueryStringParams(landingPage);
        }

        File landingPageLangFile = new File(fileFolder,
                landingPage.replace(".html", "_" + appdialogApplication.getLang() + ".html"));
        File landingPageFile = new File(fileFolder, landingPage);

        if (landingPageLangFile.exists()) {
            Log.d(LOG_TAG, "loading landing page " + landingPage + " in language " + appdialogApplication.getLang()
                    + " from data folder");
            currentPage = landingPageLangFile.toString();
            geckoSession.load(new GeckoSession.Loader()
                    .uri("file:///" + landingPageLangFile.toString() + anchor));
        } else if (landingPageFile.exists()) {
            Log.d(LOG_TAG, "loading landing page " + landingPage + " from data folder");
            currentPage = landingPageFile.toString();
            geckoSession.load(new GeckoSession.Loader()
                    .uri("file:///" + landingPageFile.toString() + anchor));
        } else {
            // When the landing page is missing from the file folder, the news page is shown
            // instead, language variant first.
            newsPage = new File(fileFolder, "raetselstudio-app-news.html");
            newsPageLang = new File(fileFolder,
                    "raetselstudio-app-news.html".replace(".html",
                            "_" + appdialogApplication.getLang() + ".html"));
            if (newsPageLang.exists()) {
                Log.d(LOG_TAG, "loading news page in language " + appdialogApplication.getLang() + " from config");
                currentPage = newsPageLang.toString();
                geckoSession.load(new GeckoSession.Loader()
                        .uri("file:///" + newsPageLang.toString()));
            } else if (newsPage.exists()) {
                Log.d(LOG_TAG, "loading news page from config");
                currentPage = newsPage.toString();
                geckoSession.load(new GeckoSession.Loader()
                        .uri("file:///" + newsPage.toString()));
            } else {
                Log.d(LOG_TAG,
                        "Cannot find push landing page raetselstudio-app-news.html, loading start page instead ...");
                showStartPage();
            }

        }
    }

    public void setCurrentPage(String currentPage) {
        this.currentPage = currentPage;
    }

    public String getCurrentPage() {
        return currentPage;
    }

    /**
     * Image mode on Android 12L and later uses the system photo picker, which needs no storage
     * permission. The other cases use library pickers or the document picker, whose results come
     * back in onActivityResult under their own request codes.
     */
    public void showFileChooser(String callback, String mode, Integer resizeTo, Integer maxCount) {
        this.fileChooserCallback = callback;
        this.fileChooserMode = mode;
        this.fileChooserResizeTo = resizeTo;
        this.fileChooserMaxCount = maxCount;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S_V2
                && mode != null && mode.equals("image")) { // handle image picker natively for Android 12L+
          // doesn't need any permissions (similar to HTML file chooser)
            if (maxCount != null && maxCount >= 10) {
                // The limit is rounded down to a registered launcher. For example, maxCount 7
                // allows 5 images, 12 allows 10, and null or 1 to 4 allow one.
                pickMediaMulti10.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
          } else if (maxCount != null && maxCount >= 5) {
              pickMediaMulti5.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
            } else {
              pickMedia.launch(new PickVisualMediaRequest.Builder()
                        .setMediaType(ActivityResultContracts.PickVisualMedia.ImageOnly.INSTANCE)
                        .build());
                }
      } else { // handle Android 11- or arbitrary file picker natively
          // Below Android 13, the storage permission is requested after a 500 ms delay, and this
          // call returns. A grant then repeats showFileChooser from onRequestPermissionsResult.
          if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                    && !AppdialogApplication.hasPermissions(mContext,
                            AppdialogApplication.FILEPICKER_PERMISSIONS)) {
                // android 12 and below
                // request the permissions delayed
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        getFileChooserPermissions();
                    }
                }, 500);
                return;
            }

            if (appdialogApplication != null) {
                // The on-top flag stops onResume from running the wake-up path when the picker
                // closes; onResume clears it again.
                appdialogApplication.setOnTopActivityActive(true);
            }

            setFileChooserCallback(callback);

            // Image mode uses the library photo picker. Other files use the system document picker
            // from Android 10 on, with multi-select when maxCount is above 1, and the library
            // document picker below Android 10.
            if (mode != null && mode.equals("image")) {
                FilePickerBuilder.Companion.getInstance()
                        .setMaxCount(maxCount != null ? maxCount : 1)
                        .setActivityTheme(R.style.LibAppTheme)
                        .sortDocumentsBy(SortingTypes.name)
                        .pickPhoto(this);
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("*/*");
                if (maxCount != null && maxCount > 1) {
                    intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                }
                startActivityForResult(intent, NATIVE_FILEPICKER_REQUEST_CODE_DOC);
            } else {
                FilePickerBuilder.Companion.getInstance()
                        .setMaxCount(maxCount != null ? maxCount : 1)
                        .setActivityTheme(R.style.LibAppTheme)
                        .sortDocumentsBy(SortingTypes.name)
                        .pickFile(this);
            }
        }
    }

    /**
     * Sets the on-top flag first, because the permission dialog also pauses and resumes the
     * activity.
     */
    public void getFileChooserPermissions() {
        if (appdialogApplication != null) {
            appdialogApplication.setOnTopActivityActive(true);
        }
        ActivityCompat.requestPermissions(this,
                AppdialogApplication.FILEPICKER_PERMISSIONS, MY_FILEPICKER_PERMISSIONS);
    }

    public boolean getIsWebViewReady() {
        return isWebViewReady;
    }


    /**
     * Scripts are joined with ";" and a newline. For example, "a()" then "b()" gives "a();\nb()",
     * which runs as one script in onload.
     */
    public void appendToScriptAppInit(String script) {
        Log.i(LOG_TAG, "Appended to scriptAppInit: " + script);
        if (scriptAppInit != null) {
            scriptAppInit = scriptAppInit + ";\n" + script;
        } else {
            scriptAppInit = script;
        }
    }
   
    /**
     * Sends the script as {"script": ..., "callback": ...} over the extension port, leaving out
     * the callback when it is null. Without a connected port the script is only logged, which is
     * why startup scripts wait in scriptAppInit for onload.
     */
    public void evaluateJavascript(String script, String callback) {
        if (mPort != null) {
            JSONObject message = new JSONObject();
            try {
                message.put("script", script);
                if (callback != null) {
                    message.put("callback", callback);
                }
                mPort.postMessage(message);
            } catch (Exception e) {
                Log.e(LOG_TAG, "Could not build JSON for sending javascript");
            }
        } else {
            Log.e(LOG_TAG, "mPort is not available for sending javascript " + script);
        }
    }

    /**
     * Tries the language variant of index.html, then index.html in the file folder, then the copy
     * bundled in the app's assets.
     */
    public void showStartPage() {
        if (indexLang.exists()) {
            Log.d(LOG_TAG, "loading html in language " + appdialogApplication.getLang() + " from data folder");
            currentPage = indexLang.toString();
            geckoSession.load(new GeckoSession.Loader()
                    .uri("file:///" + this.indexLang.toString()));
        } else if (this.index.exists()) {
            Log.d(LOG_TAG, "loading html from data folder");
            currentPage = index.toString();
            geckoSession.load(new GeckoSession.Loader()
                    .uri("file:///" + index.toString()));
        } else {
            Log.d(LOG_TAG, "loading default html");
            currentPage = "file:///android_asset/app/index.html";
            geckoSession.load(new GeckoSession.Loader()
                    .uri("file:///android_asset/app/index.html"));
        }
    }

    /**
     * Marks the page as ready, then sends the app init script before the page init script, each
     * only once.
     */
    public void onload() {
        isWebViewReady = true;
        if (scriptAppInit != null) {
            Log.i(LOG_TAG, "Applying script from scriptAppInit: " + scriptAppInit);
            evaluateJavascript(scriptAppInit, null);
            scriptAppInit = null;
        }
        if (scriptPageInit != null) {
            evaluateJavascript(scriptPageInit, null);
            scriptPageInit = null;
        }
    }


    /**
     * Calls the vibrator service to vibrate the device
     *
     * @param duration How long to vibrate in ms
     */
    public void vibrate(int duration) {
        // Android 8.0 and later use a one-shot VibrationEffect at the default amplitude; older
        // versions use the duration-only call.
        Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            v.vibrate(VibrationEffect.createOneShot(duration, VibrationEffect.DEFAULT_AMPLITUDE));
        } else {
            //deprecated in API 26
            v.vibrate(duration);
        }
    }

    /**
     * Photo picker launchers for one, up to 5 and up to 10 images, registered in onCreate and
     * chosen by showFileChooser from maxCount.
     */
    ActivityResultLauncher<PickVisualMediaRequest> pickMedia;
    ActivityResultLauncher<PickVisualMediaRequest> pickMediaMulti5;
    ActivityResultLauncher<PickVisualMediaRequest> pickMediaMulti10;
    /**
     * Request codes for the system document picker and for photo picker results; the photo picker
     * launchers route their results into onActivityResult under the second one.
     */
    private static final int NATIVE_FILEPICKER_REQUEST_CODE_DOC = 334;
    private static final int PHOTOPICKER_REQUEST_CODE_IMAGE = 335;


    @Override
    protected void attachBaseContext(Context base) {
        // The base context is wrapped with the saved language before anything else runs, so
        // resources load in that language from the start.
        super.attachBaseContext(LocaleManager.setLocale(base));
    }
}
