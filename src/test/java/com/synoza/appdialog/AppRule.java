/*
 * Static helpers shared by the Robolectric tests. They write files into the application's files
 * folder and write a server.xml that the application rereads. They also build and start
 * WebViewActivity from a launch intent, drain the main looper, and reach the GeckoView session and
 * the built-in web extension port. send feeds in a JSON message as if the page had posted it, then
 * drains the looper, so any dialog, toast or script it causes is in place for the next assertion.
 * scripts reads back, in order, the "script" field of each message the app posted on that port.
 */
package com.synoza.appdialog;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import org.robolectric.RuntimeEnvironment;

import org.json.JSONObject;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** Test helpers: the app's data folder, its start as Android does it, and the page's side of the stand-ins. */
public final class AppRule {
    public static AppdialogApplication app() {
        // The cast throws ClassCastException if the test application is of another class.
        return (AppdialogApplication) RuntimeEnvironment.getApplication();
    }

    public static android.content.SharedPreferences prefs() {
        return com.synoza.util.Config.getActivityPreferences(app());
    }

    public static File data(String name) {
        return new File(app().getFilesDir(), name);
    }

    public static File write(String name, String text) throws IOException {
        File file = data(name);
        // Creates any missing parent folders, so a name such as "a/b.html" can be written;
        // FileWriter replaces any earlier content of the file.
        file.getParentFile().mkdirs();
        try (FileWriter out = new FileWriter(file)) {
            out.write(text);
        }
        return file;
    }

    /** server.xml pointing the app at the given server URL (http://host:port/app/app.php), with extra elements. */
    public static void serverXml(String url, String extra) throws IOException {
        java.net.URI uri = java.net.URI.create(url);
        write("server.xml", "<server><serverProtocol>" + uri.getScheme() + "://</serverProtocol><serverName>"
                + uri.getAuthority() + "</serverName><serverPath>/app/</serverPath><serverFile>app.php</serverFile>"
                + "<uuid>u-1</uuid>" + extra + "</server>");
        // The file is reread after writing, so the running application uses the new server without
        // a restart.
        app().readServerXMLInfo();
    }

    public static Intent launcher() {
        Context context = app();
        // PackageManager returns null here when the package declares no launcher activity.
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    public static ActivityController<WebViewActivity> start(Intent intent) {
        // setup() runs the activity through create, start, resume and visible; idle then runs the
        // work those steps posted.
        ActivityController<WebViewActivity> controller = Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        idle();
        return controller;
    }

    public static void idle() {
        // Runs the tasks that are due on the main looper, so work the app posted has happened
        // before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    public static GeckoSession session(Activity activity) {
        return ((GeckoView) activity.findViewById(R.id.activity_main)).getSession();
    }

    public static WebExtension.Port port() {
        // Every call returns the port of the default runtime's built-in extension, so sends and
        // reads in one test share the same object; posted collects each message the app sent
        // through it.
        return GeckoRuntime.getDefault(app()).getWebExtensionController().builtIn.port;
    }

    /** The page sends a bridge message. */
    public static void send(String json) throws Exception {
        port().fromPage(new JSONObject(json));
        idle();
    }

    /** The scripts the app sent to the page. */
    public static List<String> scripts() {
        List<String> scripts = new ArrayList<>();
        // optString gives an empty string for a message without a script field, so index i here
        // matches index i in posted.
        for (JSONObject message : port().posted) scripts.add(message.optString("script"));
        return scripts;
    }

    public static String uri(File file) {
        return "file:///" + file;
    }
}
