package com.synoza.util;

import android.content.Context;
import android.content.res.Configuration;

import java.util.Locale;

/** Keeps the user's language in the preference "lang" and applies it to a context. */
public class LocaleManager {
    public static void saveLang(Context context, String lang) {
        Config.getActivityPreferences(context).edit().putString("lang", lang).apply();
    }

    /** The context in the saved language; unchanged when none is saved. */
    public static Context setLocale(Context context) {
        String lang = Config.getActivityPreferences(context).getString("lang", "");
        if (lang.equals("")) {
            return context;
        }
        Locale locale = new Locale(lang);
        Locale.setDefault(locale);
        Configuration configuration = new Configuration(context.getResources().getConfiguration());
        configuration.setLocale(locale);
        return context.createConfigurationContext(configuration);
    }
}
