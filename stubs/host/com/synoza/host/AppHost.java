/*
 * The host's part of the start: Android is not on this machine, so Robolectric hosts the app.
 * Run by README's start command. Like Android it creates AppdialogApplication and launches
 * WebViewActivity with the launcher intent (plus the extras app.landingPage, app.script,
 * app.message, app.title, app.alert given as -D properties), on the data folder app.data
 * (copied into the app's data folder, as an install would). The page's side is played as the
 * stand-in engine would: once the page is shown it reports onload. Then it prints what the
 * screen shows: the page loaded, dialogs, toasts and the scripts sent to the page.
 */
package com.synoza.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.synoza.appdialog.AppdialogApplication;
import com.synoza.appdialog.R;
import com.synoza.appdialog.WebViewActivity;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoRuntime;
import org.mozilla.geckoview.GeckoView;
import org.mozilla.geckoview.WebExtension;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.stream.Stream;

@RunWith(RobolectricTestRunner.class)
public class AppHost {
    @Test
    public void run() throws Exception {
        AppdialogApplication app = (AppdialogApplication) RuntimeEnvironment.getApplication();
        String data = System.getProperty("app.data");
        if (data != null) {
            Path from = new File(data).toPath();
            try (Stream<Path> files = Files.walk(from)) {
                for (Path file : (Iterable<Path>) files::iterator) {
                    Path to = app.getFilesDir().toPath().resolve(from.relativize(file).toString());
                    if (Files.isDirectory(file)) Files.createDirectories(to);
                    else Files.copy(file, to, StandardCopyOption.REPLACE_EXISTING);
                }
            }
            app.readServerXMLInfo();
        }
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        for (String extra : new String[] {"landingPage", "script", "message", "title", "alert"}) {
            if (System.getProperty("app." + extra) != null) intent.putExtra(extra, System.getProperty("app." + extra));
        }

        WebViewActivity activity = Robolectric.buildActivity(WebViewActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        WebExtension extension = GeckoRuntime.getDefault(app).getWebExtensionController().builtIn;
        if (extension != null && extension.port != null) {
            extension.port.fromPage(new JSONObject().put("action", "onload"));
            shadowOf(Looper.getMainLooper()).idle();
        }

        System.out.println("== the app's screen");
        GeckoView view = activity.findViewById(R.id.activity_main);
        if (view.getSession() != null) System.out.println("page: " + view.getSession().currentUri());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog) {
                System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + " | "
                        + shadowOf((AlertDialog) dialog).getMessage());
            }
        }
        if (ShadowToast.shownToastCount() > 0) {
            System.out.println("toast (" + ShadowToast.shownToastCount() + " shown, the last): "
                    + ShadowToast.getTextOfLatestToast());
        }
        if (extension != null && extension.port != null) {
            for (JSONObject message : extension.port.posted) System.out.println("script to the page: " + message);
        }
        System.out.println("== finishing: " + activity.isFinishing());
    }
}
