/*
 * Robolectric tests of how WebViewActivity chooses and opens its first page and handles launch
 * extras. Each test prepares preferences, page files or server settings through the AppRule
 * helpers and starts the activity from a launcher intent. It then checks the URI the session
 * shows, the scripts sent to the page, and the toasts or dialogs that appear.
 */
package com.synoza.appdialog;

import static com.synoza.appdialog.AppRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.AssetManager;
import android.net.ConnectivityManager;
import android.view.View;

import com.synoza.util.Utility;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsOnTheSavedLanguagesPageAndShowsTheWelcomeToastOnce() throws Exception {
        // The saved language "fr" makes index_fr.html win over the plain index.html; the welcome
        // toast is shown once and then cleared to null.
        prefs().edit().putString("lang", "fr").apply();
        write("index.html", "start");
        File french = write("index_fr.html", "départ");
        app().setWelcomeToast("Willkommen");

        WebViewActivity activity = start(launcher()).get();

        assertEquals("fr", app().getLang());
        assertEquals(uri(french), session(activity).currentUri());
        assertEquals("Willkommen", ShadowToast.getTextOfLatestToast());
        assertNull(app().getWelcomeToast());
    }

    @Test
    public void startPageFallsBackToIndexThenToTheBundledPage() throws Exception {
        // With no page written, the bundled asset page is used; once index.html exists it takes
        // over, and recreate must keep it.
        assertEquals("file:///android_asset/app/index.html", session(start(launcher()).get()).currentUri());
        File index = write("index.html", "start");
        ActivityController<WebViewActivity> screen = start(launcher());
        assertEquals(uri(index), session(screen.get()).currentUri());
        screen.recreate();
        idle();
        assertEquals(uri(index), session(screen.get()).currentUri());
    }

    /** An application whose assets lack the messaging extension. */
    public static class NoExtensionApp extends AppdialogApplication {
        @Override
        public AssetManager getAssets() {
            // An AssetManager built directly has no app asset path added, so the messaging
            // extension in the app's assets cannot be found; a reflection failure becomes an
            // AssertionError so the test stops.
            try {
                return AssetManager.class.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
    }

    @Test
    @Config(application = NoExtensionApp.class)
    public void missingExtensionShowsTheProblemDialogAndOkFinishes() {
        WebViewActivity activity = start(launcher()).get();
        // Idle runs the work posted by the OK click before the test checks that the activity is
        // finishing.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Wir haben ein Problem!", shadowOf(dialog).getTitle());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void landingPageTakesItsLanguageVariantKeepsTheAnchorAndHandsOnTheQuery() throws Exception {
        // No language is saved, so "news.html?a=1&b=2#top" loads news_en.html#top; the query is
        // left out of the URI and reaches the page as setQueryStringParams after onload.
        File news = write("news_en.html", "news");
        WebViewActivity activity = start(launcher().putExtra("landingPage", "news.html?a=1&b=2#top")).get();
        assertEquals(uri(news) + "#top", session(activity).currentUri());
        send("{\"action\":\"onload\"}");
        assertTrue(scripts().get(0).contains("setQueryStringParams({\"a\":\"1\",\"b\":\"2\"})"));
    }

    @Test
    public void missingLandingPageFallsBackToTheNewsPageThenTheStartPage() throws Exception {
        // An unknown landing page falls back first to the news page and, once that file is
        // deleted, to index.html.
        File news = write("raetselstudio-app-news.html", "news");
        assertEquals(uri(news), session(start(launcher().putExtra("landingPage", "gone.html")).get()).currentUri());
        news.delete();
        File index = write("index.html", "start");
        assertEquals(uri(index), session(start(launcher().putExtra("landingPage", "gone.html")).get()).currentUri());
    }

    @Test
    public void appLandingPageIsUsedOnceAndOfflineRetentionForcesTheSync() throws Exception {
        File page = write("page.html", "page");
        File forceSync = write("force-sync.html", "sync");
        app().setLandingPage("page.html");
        assertEquals(uri(page), session(start(launcher()).get()).currentUri());
        assertNull(app().getLandingPage());

        // The last sync is 8 days old (691,200,000 ms), past the retention of 7, so
        // force-sync.html wins over the intent's page.html.
        serverXml("http://127.0.0.1:9/app/app.php", "<offlineRetention>7</offlineRetention>");
        Date eightDaysAgo = new Date(System.currentTimeMillis() - 8L * 24 * 60 * 60 * 1000);
        prefs().edit().putString("lastSyncDate", Utility.DateToString(eightDaysAgo)).apply();
        assertEquals(uri(forceSync), session(start(launcher().putExtra("landingPage", "page.html")).get()).currentUri());
    }

    @Test
    public void launchMessageShowsAnAlertOrAToastAndTheScriptWaitsForTheOnload() throws Exception {
        // Without an alert extra the message appears in a dialog, and the script waits for the
        // page's onload.
        start(launcher().putExtra("message", "Hallo").putExtra("script", "greet()"));
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app().getString(R.string.gcm_message), shadowOf(dialog).getTitle());
        assertEquals("Hallo", shadowOf(dialog).getMessage());
        assertTrue(scripts().isEmpty());
        send("{\"action\":\"onload\"}");
        assertEquals("greet()", scripts().get(0));

        // Alert "toast" joins title and message with a newline; "none" shows nothing, so the toast
        // count stays 1 and the latest dialog is unchanged.
        start(launcher().putExtra("message", "Hallo").putExtra("title", "Neu").putExtra("alert", "toast"));
        assertEquals("Neu\nHallo", ShadowToast.getTextOfLatestToast());
        start(launcher().putExtra("message", "Still").putExtra("alert", "none"));
        assertEquals(1, ShadowToast.shownToastCount());
        assertSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void menuHasTheActionsAndUpdateOfflineSaysSo() {
        WebViewActivity activity = start(launcher()).get();
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_update));
        assertNull(menu.findItem(R.id.action_config));
        // With no active network, the update action still returns true but only shows the
        // no_internet toast.
        shadowOf((ConnectivityManager) activity.getSystemService(android.content.Context.CONNECTIVITY_SERVICE))
                .setActiveNetworkInfo(null);
        assertTrue(activity.onOptionsItemSelected(menu.findItem(R.id.action_update)));
        assertEquals(app().getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void hideSoftbuttonsSetsTheImmersiveFlags() throws Exception {
        serverXml("http://127.0.0.1:9/app/app.php", "<hideSoftbuttons>true</hideSoftbuttons>");
        View decor = start(launcher()).get().getWindow().getDecorView();
        int flags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        // The mask checks that all three flags are set and ignores any other flags on the decor
        // view.
        assertEquals(flags, decor.getSystemUiVisibility() & flags);
    }
}
