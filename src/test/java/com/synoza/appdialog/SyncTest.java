/*
 * Robolectric tests of syncing against a local AppServer: news posted to the server over HTTP
 * reaches the app at start, after a screen-off, or over the live channel. Background work is
 * awaited by polling that also runs the main looper.
 */
package com.synoza.appdialog;

import static com.synoza.appdialog.AppRule.*;
import static org.junit.Assert.*;

import android.content.Intent;

import com.synoza.stub.AppServer;
import com.synoza.util.JSONParser;
import com.synoza.util.Utility;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class SyncTest {
    private static final String WAKE_UP = "if (window.showWakeUpNotification) {showWakeUpNotification();}";
    private final AppServer server = new AppServer(0);

    @Before
    public void startServer() throws Exception {
        server.start(0, true);
        serverXml(server.url(), "<lang>de</lang>");
    }

    @After
    public void stopServer() {
        // The web socket is disconnected before the server stops, so the live channel does not
        // outlive the server.
        app().disconnectWebSocket();
        server.stop();
    }

    private void news(String... pairs) throws Exception {
        Map<String, String> params = new HashMap<>();
        params.put("uuid", "u-1");
        // Arguments come in key/value pairs, so an odd count throws on the last key; uuid u-1 is
        // always sent.
        for (int i = 0; i < pairs.length; i += 2) params.put(pairs[i], pairs[i + 1]);
        new JSONParser().makeHttpRequest(server.url() + "?action=news", "POST", params);
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 seconds, running idle each time so the looper's
        // posted work runs; the final assert fails on timeout.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    public void launchSyncsAndNewsWakesThePageUp() throws Exception {
        news("landingPage", "news.html", "script", "s()", "welcomeToast", "Hallo");
        // The sync date is compared with the start time cut to whole seconds, as in 12,345 ms
        // becoming 12,000.
        long before = System.currentTimeMillis() - 1000;
        start(launcher());
        assertTrue(scripts().contains(WAKE_UP));
        assertEquals("news.html", app().getSyncState().getLandingPage());
        assertEquals("Hallo", app().getWelcomeToast());
        assertTrue(Utility.StringToDate(app().getLastSyncDate()).getTime() >= before / 1000 * 1000);

        assertEquals(1, app().wakeUp(true));
        server.stop();
        assertEquals(0, app().wakeUp(true));
    }

    @Test
    public void screenOffAsksForASyncOnResumeUnlessAChooserIsOpen() throws Exception {
        ActivityController<WebViewActivity> controller = start(launcher());
        news("script", "s()");
        // A screen-off while paused marks a wake-up sync; with an on-top activity active, the next
        // resume keeps the mark and sends no wake-up script.
        controller.pause();
        app().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        idle();
        assertTrue(app().needsWakeUpSync());
        app().setOnTopActivityActive(true);
        controller.resume();
        assertTrue(app().needsWakeUpSync());
        assertFalse(scripts().contains(WAKE_UP));

        // Nothing resets the on-top flag here, yet this resume syncs, so the flag holds back only
        // one resume.
        controller.pause().resume();
        assertFalse(app().needsWakeUpSync());
        assertTrue(scripts().contains(WAKE_UP));
    }

    @Test
    public void syncStateAtStartGivesLandingPageScriptOnceAndTheServerLanguage() throws Exception {
        File news = write("news_de.html", "news");
        news("landingPage", "news.html", "script", "s()");
        assertEquals(2, app().wakeUp(true));

        WebViewActivity activity = start(launcher()).get();
        assertEquals("de", app().getLang());
        assertEquals("de", prefs().getString("lang", ""));
        assertEquals(uri(news), session(activity).currentUri());
        // The start takes the script out of the sync state, so two onloads run it once.
        assertNull(app().getSyncState().getScript());
        send("{\"action\":\"onload\"}");
        send("{\"action\":\"onload\"}");
        assertEquals(1, scripts().stream().filter("s()"::equals).count());
    }

    @Test
    public void liveChannelOpensOnResumeCarriesScriptsAndClosesOnPause() throws Exception {
        ActivityController<WebViewActivity> controller = start(launcher());
        // The channel opens on resume, carries a script posted with action=send, and closes on
        // pause.
        await(() -> server.connected() == 1);
        Map<String, String> params = new HashMap<>();
        params.put("script", "live()");
        new JSONParser().makeHttpRequest(server.url() + "?action=send", "POST", params);
        await(() -> scripts().contains("live()"));
        controller.pause();
        await(() -> server.connected() == 0);
    }

    @Test
    public void newIntentStartsUpAgain() throws Exception {
        File page = write("page.html", "page");
        ActivityController<WebViewActivity> controller = start(launcher());
        // A new intent runs the start-up again and loads its landing page into the same activity.
        controller.newIntent(new Intent().putExtra("landingPage", "page.html"));
        assertEquals(uri(page), session(controller.get()).currentUri());
    }
}
