/*
 * Robolectric tests of push handling. receive builds a RemoteMessage from key/value pairs, hands
 * it to a newly created AppFcmListenerService and drains the looper. The tests then check what
 * reached a running page, which notifications were posted and which landing page was kept for the
 * next start. A local AppServer is started before and stopped after each test and answers the
 * token and active-state calls that FcmRegisterManager makes to the URL written by serverXml.
 * Messages with gcm.n. keys are checked for posted notifications, the others for effects on the
 * page.
 */
package com.synoza.appdialog;

import static com.synoza.appdialog.AppRule.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.synoza.appdialog.fcm.AppFcmListenerService;
import com.synoza.appdialog.fcm.FcmRegisterManager;
import com.synoza.stub.AppServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final AppServer server = new AppServer(0);

    @Before
    public void startServer() throws Exception {
        server.start(0, true);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * pairs alternate key and value; an odd count throws ArrayIndexOutOfBoundsException on the
     * last key.
     */
    private static void receive(String... pairs) {
        Bundle bundle = new Bundle();
        for (int i = 0; i < pairs.length; i += 2) bundle.putString(pairs[i], pairs[i + 1]);
        // Each message gets its own service instance, created by Robolectric before
        // onMessageReceived.
        Robolectric.buildService(AppFcmListenerService.class).create().get().onMessageReceived(new RemoteMessage(bundle));
        idle();
    }

    private static List<Notification> notifications() {
        // Lists the notifications the app has posted through NotificationManager.
        return shadowOf((NotificationManager) app().getSystemService(NotificationManager.class)).getAllNotifications();
    }

    @Test
    public void dataPushReachesTheRunningPage() throws Exception {
        File page = write("page.html", "page");
        WebViewActivity activity = start(launcher()).get();
        // With the activity running, the FG keys apply: scriptFG reaches the page and script does
        // not, landingPageFG loads, and alertFG "toast" shows title and message joined by a
        // newline.
        receive("scriptFG", "fg()", "script", "bg()", "landingPageFG", "page.html",
                "message", "Hallo", "title", "Neu", "alertFG", "toast", "alert", "alert");
        assertTrue(scripts().contains("fg()"));
        assertFalse(scripts().contains("bg()"));
        assertEquals(uri(page), session(activity).currentUri());
        assertEquals("Neu\nHallo", ShadowToast.getTextOfLatestToast());

        // Without alertFG, a message with a title shows as an alert dialog.
        receive("message", "Achtung", "title", "Neu");
        assertEquals("Achtung", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        // alert "none" shows no new dialog, and no notification is posted in this whole test while
        // the page runs.
        receive("message", "Leise", "alert", "none");
        assertEquals("Achtung", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void withoutTheScreenTheMessageStaysANotificationAndThePageWaits() {
        // With no activity, the notification is posted even with suppressNotification true, and
        // landingPageFG is kept as the application's landing page.
        receive("gcm.n.e", "1", "gcm.n.title", "Neu", "gcm.n.body", "Hallo", "message", "Hallo",
                "suppressNotification", "true", "landingPageFG", "page.html");
        assertEquals(1, notifications().size());
        assertEquals("page.html", app().getLandingPage());
    }

    @Test
    public void afterTheScreenIsClosedTheMessageStaysANotificationAndTheNextStartShowsThePage() throws Exception {
        File page = write("page.html", "page");
        // pause, stop and destroy leave no activity, so the message becomes a notification and the
        // next launch loads page.html.
        start(launcher()).pause().stop().destroy();
        receive("gcm.n.e", "1", "gcm.n.title", "Neu", "gcm.n.body", "Hallo", "message", "Hallo", "title", "Neu",
                "suppressNotification", "true", "landingPageFG", "page.html");
        assertFalse(app().hasWebViewActivity());
        assertEquals(1, notifications().size());
        assertEquals(uri(page), session(start(launcher()).get()).currentUri());
    }

    @Test
    public void notificationPayloadPostsANotificationThatOpensTheScreen() {
        // The notification uses channel pnChannelId and the icon mipmap. Its content intent opens
        // WebViewActivity with message and title from gcm.n.body and gcm.n.title, and landingPage,
        // script and alert from the payload.
        receive("gcm.n.e", "1", "gcm.n.title", "Neu", "gcm.n.body", "Hallo", "from", "123",
                "landingPage", "news.html", "script", "s()", "alert", "toast", "sound", "default");
        Notification notification = notifications().get(0);
        assertEquals("pnChannelId", notification.getChannelId());
        assertEquals(R.mipmap.icon, notification.getSmallIcon().getResId());
        Intent intent = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("Hallo", intent.getStringExtra("message"));
        assertEquals("Neu", intent.getStringExtra("title"));
        assertEquals("news.html", intent.getStringExtra("landingPage"));
        assertEquals("s()", intent.getStringExtra("script"));
        assertEquals("toast", intent.getStringExtra("alert"));

        // A message with collapse_key is posted under notifyID_1.
        receive("gcm.n.e", "1", "gcm.n.body", "x", "collapse_key", "k");
        assertNotNull(shadowOf((NotificationManager) app().getSystemService(NotificationManager.class))
                .getNotification(AppFcmListenerService.notifyID_1));
        // After this /topics/ message, the three messages leave two notifications in all.
        receive("gcm.n.e", "1", "gcm.n.body", "topic", "from", "/topics/news");
        assertEquals(2, notifications().size());
    }

    @Test
    public void tappedNotificationShowsItsLandingPageAndAlert() throws Exception {
        File news = write("news.html", "news");
        // Starting the saved content intent acts as a tap: the landing page loads, the message
        // shows as an alert dialog, and the script is posted once the page reports onload.
        receive("gcm.n.e", "1", "gcm.n.title", "Neu", "gcm.n.body", "Hallo", "landingPage", "news.html", "script", "s()");
        Intent intent = shadowOf(notifications().get(0).contentIntent).getSavedIntent();
        WebViewActivity activity = start(intent).get();
        assertEquals(uri(news), session(activity).currentUri());
        assertEquals("Hallo", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        send("{\"action\":\"onload\"}");
        assertTrue(scripts().contains("s()"));
    }

    @Test
    public void newTokenIsHeldAndSharedWithTheServer() throws Exception {
        serverXml(server.url(), "");
        // onNewToken keeps the token in the application and sends it to the server, which holds it
        // under the uuid u-1 by the time the call returns.
        Robolectric.buildService(AppFcmListenerService.class).create().get().onNewToken("tok-1");
        assertEquals("tok-1", app().getTokenFCM());
        assertTrue(server.tokens.get("u-1").contains("tok-1"));
    }

    @Test
    public void tokenIsKeptAcrossARestart() {
        Robolectric.buildService(AppFcmListenerService.class).create().get().onNewToken("tok-1");
        // A new application attached to the same base context and created again reads the token
        // back, so the token outlives the application object.
        AppdialogApplication restarted = new AppdialogApplication();
        ReflectionHelpers.callInstanceMethod(ContextWrapper.class, restarted, "attachBaseContext",
                ReflectionHelpers.ClassParameter.from(Context.class, app().getBaseContext()));
        restarted.onCreate();
        assertEquals("tok-1", restarted.getTokenFCM());
    }

    @Test
    public void pushStateIsSetOnTheServerAndKeptOnlyOnSuccess() throws Exception {
        serverXml(server.url(), "");
        // The local state starts true. setActiveState returns the server's answer "success" and
        // only then changes the local state, while getActiveState asks the server, which answers
        // "inactive" or "active".
        assertTrue(FcmRegisterManager.getFcmState(app()));
        assertEquals("success", FcmRegisterManager.setActiveState(false, app(), "u-1", "tok-1"));
        assertFalse(FcmRegisterManager.getFcmState(app()));
        assertEquals("inactive", FcmRegisterManager.getActiveState(app(), "u-1", "tok-1"));
        assertEquals("success", FcmRegisterManager.setActiveState(true, app(), "u-1", "tok-1"));
        assertEquals("active", FcmRegisterManager.getActiveState(app(), "u-1", "tok-1"));
        assertTrue(FcmRegisterManager.getFcmState(app()));
    }

    @Test
    public void pushStateStaysWithoutTokenOrServer() throws Exception {
        serverXml(server.url(), "");
        // With a null token the result is an empty string and the server records no state for u-1.
        assertEquals("", FcmRegisterManager.setActiveState(false, app(), "u-1", null));
        assertNull(server.active.get("u-1"));
        // With the server stopped the result is null and the local state stays true.
        server.stop();
        assertNull(FcmRegisterManager.setActiveState(false, app(), "u-1", "tok-1"));
        assertTrue(FcmRegisterManager.getFcmState(app()));
    }
}
