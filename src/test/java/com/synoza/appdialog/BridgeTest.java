/*
 * Robolectric tests that drive WebViewActivity through the page bridge. Each test starts the
 * activity from the launcher intent and sends JSON messages the way the page would. It then checks
 * the dialogs, toasts, started intents, the session's URI and the scripts the app posted back.
 * last reads the newest posted script, and click presses a button on the latest AlertDialog and
 * drains the looper so the button's handler has run. One test runs a local AppServer to follow the
 * push-state round trip to its callback.
 */
package com.synoza.appdialog;

import static com.synoza.appdialog.AppRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Vibrator;
import android.view.KeyEvent;
import android.view.View;

import com.synoza.stub.AppServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.mozilla.geckoview.GeckoResult;
import org.mozilla.geckoview.GeckoSession;
import org.mozilla.geckoview.GeckoSession.NavigationDelegate;
import org.mozilla.geckoview.GeckoSession.PromptDelegate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BridgeTest {
    /**
     * Throws IndexOutOfBoundsException while nothing has been posted, which is why the polling
     * loop in the push test checks isEmpty first.
     */
    private static String last() {
        List<String> scripts = scripts();
        return scripts.get(scripts.size() - 1);
    }

    private static void click(int button) {
        // getLatestAlertDialog is the most recently created dialog, whether or not it is still
        // showing.
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        idle();
    }

    /**
     * Alert, toast, confirmation and loading messages each map to one Android dialog or one page
     * function call.
     */
    @Test
    public void dialogsToastsAndLoading() throws Exception {
        start(launcher());
        send("{\"action\":\"showAlert\",\"msg\":\"Hallo\",\"title\":\"Neu\"}");
        // The title field of showAlert becomes the dialog title and msg its message.
        assertEquals("Neu", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        click(AlertDialog.BUTTON_POSITIVE);
        // After the positive button the alert no longer shows, so that button dismisses it.
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        send("{\"action\":\"showToast\",\"text\":\"Hi\"}");
        assertEquals("Hi", ShadowToast.getTextOfLatestToast());

        send("{\"action\":\"showConfirmation\",\"msg\":\"Sicher?\",\"callback\":\"yes\"}");
        click(AlertDialog.BUTTON_POSITIVE);
        // The callback name is wrapped in a typeof guard, so a page lacking that function gets no
        // script error.
        assertEquals("if (typeof yes == 'function') yes();", last());
        send("{\"action\":\"showConfirmation\",\"msg\":\"Sicher?\",\"callback\":\"no\"}");
        click(AlertDialog.BUTTON_NEGATIVE);
        // The negative button must not call the callback.
        assertFalse(last().contains("no()"));
        // A confirmation without a callback field creates no dialog: the latest dialog is still
        // the same object afterwards.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        send("{\"action\":\"showConfirmation\",\"msg\":\"Sicher?\"}");
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());

        // mode true maps to the page's showLoading(), false to hideLoading(), both behind a typeof
        // guard.
        send("{\"action\":\"showLoading\",\"mode\":true}");
        assertEquals("if (typeof showLoading === 'function') showLoading();", last());
        send("{\"action\":\"showLoading\",\"mode\":false}");
        assertTrue(last().endsWith("hideLoading();"));
    }

    /**
     * Startup scripts from the intent, the URL query and the page itself are joined into one
     * script and posted once.
     */
    @Test
    public void initScriptsReachThePageOnceInOrder() throws Exception {
        write("news.html", "news");
        // Launch extras give a landing page with the query "a=1" and a script; the query reaches
        // the page as setQueryStringParams({"a":"1"}).
        start(launcher().putExtra("landingPage", "news.html?a=1").putExtra("script", "intent()"));
        // appendToScriptAppInit posts nothing by itself; its script is held until the page reports
        // onload.
        send("{\"action\":\"appendToScriptAppInit\",\"script\":\"page()\"}");
        // Two onload messages still leave one posted script, so the joined script goes out only on
        // the first onload of this start.
        send("{\"action\":\"onload\"}");
        send("{\"action\":\"onload\"}");
        assertEquals(1, scripts().size());
        String script = scripts().get(0);
        // Order inside the script: query parameters first, then the intent's script, then the
        // page's appended script on a new line.
        assertTrue(script.indexOf("setQueryStringParams({\"a\":\"1\"})") < script.indexOf("intent()"));
        assertTrue(script.endsWith("intent();\npage()"));
    }

    @Test
    public void loadPagePrefersTheLanguageVariantAndKeepsTheCurrentPageWhenMissing() throws Exception {
        File page = write("page.html", "page");
        File english = write("other_en.html", "other");
        WebViewActivity activity = start(launcher()).get();
        // page.html exists and loads as named.
        send("{\"action\":\"loadPage\",\"page\":\"page.html\"}");
        assertEquals(uri(page), session(activity).currentUri());
        // other.html is missing but other_en.html exists, so the variant with the test locale's
        // suffix is loaded.
        send("{\"action\":\"loadPage\",\"page\":\"other.html\"}");
        assertEquals(uri(english), session(activity).currentUri());
        // gone.html exists in neither form, and the session stays on the page it had.
        send("{\"action\":\"loadPage\",\"page\":\"gone.html\"}");
        assertEquals(uri(english), session(activity).currentUri());
    }

    @Test
    public void backKeyAsksThePageTypeThenNavigatesBackOrExits() throws Exception {
        File page = write("page.html", "page");
        WebViewActivity activity = start(launcher()).get();
        // The back key does not navigate by itself: the app posts getCurrentPageType() with the
        // callback name gotCurrentPageType and waits for the page's answer.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("gotCurrentPageType", port().posted.get(0).getString("callback"));
        assertEquals("getCurrentPageType()", last());
        // Keys other than back go on to the focused view, so its key listener sees ENTER.
        View view = activity.findViewById(R.id.activity_main);
        List<Integer> keys = new java.util.ArrayList<>();
        view.setOnKeyListener((v, code, event) -> keys.add(code));
        view.setFocusable(true);
        view.requestFocus();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        assertEquals(List.of(KeyEvent.KEYCODE_ENTER), keys);

        // The page type "sub" makes the app post a script calling navigateBack().
        send("{\"action\":\"gotCurrentPageType\",\"value\":\"sub\"}");
        assertTrue(last().contains("navigateBack();"));
        activity.loadPage("page.html");
        // onBackPressed after loadPage returns the session to the asset index page.
        activity.onBackPressed();
        assertEquals("file:///android_asset/app/index.html", session(activity).currentUri());

        // The first "index" answer only shows the back_exit toast and keeps the activity; a second
        // one finishes it.
        send("{\"action\":\"gotCurrentPageType\",\"value\":\"index\"}");
        assertEquals(app().getString(R.string.back_exit), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        send("{\"action\":\"gotCurrentPageType\",\"value\":\"index\"}");
        assertTrue(activity.isFinishing());
    }

    @Test
    public void nullFieldsAreTakenAsAbsent() throws Exception {
        start(launcher());
        // A JSON null title gives an empty title, as if the field were absent.
        send("{\"action\":\"showAlert\",\"msg\":\"Hallo\",\"title\":null}");
        assertEquals("", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // A null page type gets the same back_exit toast as "index", and no script is posted at
        // any point in this test.
        send("{\"action\":\"gotCurrentPageType\",\"value\":null}");
        assertEquals(app().getString(R.string.back_exit), ShadowToast.getTextOfLatestToast());
        assertTrue(scripts().isEmpty());
    }

    @Test
    public void pageNavigationsPassTheDelegate() throws Exception {
        WebViewActivity activity = start(launcher()).get();
        GeckoSession session = session(activity);
        ShadowActivity shadow = shadowOf(activity);
        // followLink runs the app's navigation delegate: a tel: link starts ACTION_DIAL and a
        // mailto: link ACTION_SENDTO.
        session.followLink("tel:123", NavigationDelegate.TARGET_WINDOW_CURRENT);
        assertEquals(Intent.ACTION_DIAL, shadow.getNextStartedActivity().getAction());
        session.followLink("mailto:a@b.example", NavigationDelegate.TARGET_WINDOW_CURRENT);
        assertEquals(Intent.ACTION_SENDTO, shadow.getNextStartedActivity().getAction());
        String page = session.currentUri();
        // An outside https link opens through ACTION_VIEW while the session keeps its page.
        session.followLink("https://outside.example/x", NavigationDelegate.TARGET_WINDOW_CURRENT);
        assertEquals(Intent.ACTION_VIEW, shadow.getNextStartedActivity().getAction());
        assertEquals(page, session.currentUri());
        // With load_internal=true in the query the same kind of link loads inside the session
        // instead.
        session.followLink("https://outside.example/x?load_internal=true", NavigationDelegate.TARGET_WINDOW_CURRENT);
        assertEquals("https://outside.example/x?load_internal=true", session.currentUri());

        // A missing local .html file gives page_not_found and a missing other file gives
        // file_not_found; neither changes the current page.
        session.followLink("file://" + data("gone.html"), NavigationDelegate.TARGET_WINDOW_CURRENT);
        assertEquals(app().getString(R.string.page_not_found), ShadowToast.getTextOfLatestToast());
        session.followLink("file://" + data("file_x.pdf"), NavigationDelegate.TARGET_WINDOW_CURRENT);
        assertEquals(app().getString(R.string.file_not_found), ShadowToast.getTextOfLatestToast());
        assertEquals("https://outside.example/x?load_internal=true", session.currentUri());
        // A link aimed at a new window loads in this same session.
        session.followLink("about:blank", NavigationDelegate.TARGET_WINDOW_NEW);
        assertEquals("about:blank", session.currentUri());
    }

    @Test
    public void locationPermissionIsAnsweredToTheCallback() throws Exception {
        WebViewActivity activity = start(launcher()).get();
        LocationManager location = (LocationManager) activity.getSystemService(LocationManager.class);
        // With GPS and network providers both off, the answer is N at once, with no dialog.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(location).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        send("{\"action\":\"isLocationAllowed\",\"callback\":\"cb\"}");
        assertEquals("cb('{\"isAbleToLocate\":\"N\"}')", last());

        // With a provider on and no permission, a dialog shows first; its positive button requests
        // permission with MY_LOCATION_PERMISSIONS.
        shadowOf(location).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        send("{\"action\":\"isLocationAllowed\",\"callback\":\"cb\"}");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(WebViewActivity.MY_LOCATION_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestCode);
        // A denial answers N to the callback and is stored as "denied" under locationPermission in
        // the activity preferences.
        activity.onRequestPermissionsResult(WebViewActivity.MY_LOCATION_PERMISSIONS, new String[1],
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("cb('{\"isAbleToLocate\":\"N\"}')", last());
        assertEquals("denied", prefs().getString("locationPermission", ""));
        // After the stored denial, a new question posts exactly one script right away.
        int sent = scripts().size();
        send("{\"action\":\"isLocationAllowed\",\"callback\":\"cb\"}");
        assertEquals(sent + 1, scripts().size());

        // Once both fine and coarse location are granted, the answer is Y.
        shadowOf(app()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        send("{\"action\":\"isLocationAllowed\",\"callback\":\"cb\"}");
        assertEquals("cb('{\"isAbleToLocate\":\"Y\"}')", last());
    }

    @Test
    public void otherPermissionsAreRequestedAndAnswered() throws Exception {
        WebViewActivity activity = start(launcher()).get();
        // Recording follows the same path, dialog first and then the request; once RECORD_AUDIO is
        // granted the next question answers Y directly.
        send("{\"action\":\"isRecordingAllowed\",\"callback\":\"rec\"}");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(WebViewActivity.MY_RECORDING_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestCode);
        shadowOf(app()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        send("{\"action\":\"isRecordingAllowed\",\"callback\":\"rec\"}");
        assertEquals("rec('{\"recordingPermission\":\"Y\"}')", last());

        // A granted notification permission result answers the pn callback with permission Y.
        send("{\"action\":\"getPostNotificationsPermissions\",\"callback\":\"pn\"}");
        activity.onRequestPermissionsResult(WebViewActivity.MY_POST_NOTIFICATIONS_PERMISSIONS, new String[1],
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("pn('{\"permission\":\"Y\"}')", last());

        // For SMS the request code is checked with no dialog click before it, and the answer is a
        // plain boolean, false on denial.
        send("{\"action\":\"isSMSAllowed\",\"callback\":\"sms\"}");
        assertEquals(WebViewActivity.MY_SMS_PERMISSIONS, shadowOf(activity).getLastRequestedPermission().requestCode);
        activity.onRequestPermissionsResult(WebViewActivity.MY_SMS_PERMISSIONS, new String[1],
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("sms(false)", last());
    }

    @Test
    public void recordingPermissionResultIsAnsweredToThePage() throws Exception {
        WebViewActivity activity = start(launcher()).get();
        send("{\"action\":\"isRecordingAllowed\",\"callback\":\"rec\"}");
        // Every recording result posts an answer, N for denied and Y for granted, also when a
        // result arrives a second time.
        activity.onRequestPermissionsResult(WebViewActivity.MY_RECORDING_PERMISSIONS, new String[1],
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("rec('{\"recordingPermission\":\"N\"}')", last());
        activity.onRequestPermissionsResult(WebViewActivity.MY_RECORDING_PERMISSIONS, new String[1],
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals("rec('{\"recordingPermission\":\"Y\"}')", last());
    }

    @Test
    public void smsVibrationAndRestart() throws Exception {
        WebViewActivity activity = start(launcher()).get();
        // Without the SEND_SMS permission, sending shows sms_failure with the phone number.
        send("{\"action\":\"sendSMS\",\"phoneNo\":\"123\",\"msg\":\"Hallo\"}");
        assertEquals(app().getString(R.string.sms_failure, "123"), ShadowToast.getTextOfLatestToast());
        shadowOf(app()).grantPermissions(Manifest.permission.SEND_SMS);
        // The toast is reset so the next assertion sees the toast from the second send, not the
        // first.
        ShadowToast.reset();
        // the host has no SMS service: sending fails, which the app reports
        send("{\"action\":\"sendSMS\",\"phoneNo\":\"123\",\"msg\":\"Hallo\"}");
        assertEquals(app().getString(R.string.sms_failure, "123"), ShadowToast.getTextOfLatestToast());

        // duration is passed to the vibrator in milliseconds, so 300 becomes 300 ms.
        send("{\"action\":\"vibrate\",\"duration\":300}");
        assertEquals(300, shadowOf((Vibrator) activity.getSystemService(Vibrator.class)).getMilliseconds());
        // restartApp starts an intent with the launcher category.
        send("{\"action\":\"restartApp\"}");
        assertTrue(shadowOf(activity).getNextStartedActivity().hasCategory(Intent.CATEGORY_LAUNCHER));
    }

    @Test
    public void pushStateFromThePageAnswersTheCallback() throws Exception {
        AppServer server = new AppServer(0);
        server.start(0, true);
        try {
            serverXml(server.url(), "");
            // The token is set before the activity starts, so setActiveState has one to send.
            app().setTokenFCM("tok-1");
            start(launcher());
            send("{\"action\":\"setActiveState\",\"state\":false,\"callback\":\"st\"}");
            // The answer arrives asynchronously, so the loop polls up to 100 times with 50 ms
            // sleeps, about 5 seconds, until a script starting with "st(" is last.
            for (int i = 0; i < 100 && (scripts().isEmpty() || !last().startsWith("st(")); i++) {
                Thread.sleep(50);
                idle();
            }
            assertEquals("st('{\"fcm\":\"success\"}')", last());
            // The server records the state under the uuid u-1 written by serverXml; false is
            // stored for state false.
            assertFalse(server.active.get("u-1"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void pageAlertAndConfirmAreTheAppsDialogs() throws Exception {
        GeckoSession session = session(start(launcher()).get());
        // A page alert shows an app AlertDialog, and the result stays pending until its button is
        // clicked.
        GeckoResult<PromptDelegate.PromptResponse> alert = session.alert("Hi");
        Object[] answer = new Object[1];
        alert.accept(response -> answer[0] = response, null);
        assertNull(answer[0]);
        click(AlertDialog.BUTTON_POSITIVE);
        // The response to an alert has a null button.
        assertNull(((PromptDelegate.PromptResponse) answer[0]).button);

        // For confirm, the dialog's positive and negative buttons map to ButtonPrompt.Type
        // POSITIVE and NEGATIVE.
        session.confirm("Sicher?").accept(response -> answer[0] = response.button, null);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(PromptDelegate.ButtonPrompt.Type.POSITIVE, answer[0]);
        session.confirm("Sicher?").accept(response -> answer[0] = response.button, null);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(PromptDelegate.ButtonPrompt.Type.NEGATIVE, answer[0]);
    }
}
