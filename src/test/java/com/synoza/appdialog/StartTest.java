package com.synoza.appdialog;

import static com.synoza.appdialog.AppRule.*;
import static org.junit.Assert.*;

import com.synoza.util.Config;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void startsOnTheSavedLanguagesPageAndShowsTheWelcomeToastOnce() throws Exception {
        Config.getActivityPreferences(app()).edit().putString("lang", "fr").apply();
        write("index.html", "start");
        java.io.File french = write("index_fr.html", "départ");
        app().setWelcomeToast("Willkommen");

        WebViewActivity activity = start(launcher()).get();

        assertEquals("fr", app().getLang());
        assertEquals(uri(french), session(activity).currentUri());
        assertEquals("Willkommen", ShadowToast.getTextOfLatestToast());
        assertNull(app().getWelcomeToast());
    }
}
