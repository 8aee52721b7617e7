/*
 * The chosen index into LOCALES is saved under KEY, and the resources' configuration is switched
 * to that locale. init applies the saved choice to one screen's resources. setLanguage saves a new
 * choice and applies it to the application's resources, so screens already built keep their text
 * until their own init runs.
 */
package com.dralavia.common;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import com.dralavia.beautyselfiecamera.config.PrefsHelper;

import java.util.Locale;

/**
 * The app's language: the languages offered, the one chosen (setting "Language", -1 for the
 * system's) and applying it to each screen before its layout is built.
 */
public final class CrashReporter {
    private static final String KEY = "Language";
    private static final Locale[] LOCALES = {
            Locale.ENGLISH, new Locale("es"), new Locale("pt"), Locale.FRENCH, Locale.GERMAN,
            Locale.ITALIAN, new Locale("ru"), Locale.JAPANESE, Locale.KOREAN, Locale.SIMPLIFIED_CHINESE
    };

    public static void init(Activity activity) {
        int index = getLanguage(activity);
        // The default of -1 (the system language), or any index outside LOCALES, leaves the
        // resources as they are.
        if (index >= 0 && index < LOCALES.length) {
            apply(activity.getResources(), LOCALES[index]);
        }
    }

    public static int getLanguage(Context context) {
        return PrefsHelper.getInt(context, KEY, -1);
    }

    public static String[] getLanguages() {
        String[] names = new String[LOCALES.length];
        for (int i = 0; i < LOCALES.length; i++) {
            // Each name is written in its own language, so users can find theirs whatever the
            // current locale.
            names[i] = LOCALES[i].getDisplayName(LOCALES[i]);
        }
        return names;
    }

    /**
     * The index must lie within LOCALES, in the same order that getLanguages returns, or the array
     * access throws.
     */
    public static void setLanguage(Context context, int index) {
        PrefsHelper.saveInt(context, KEY, index);
        apply(context.getApplicationContext().getResources(), LOCALES[index]);
    }

    private static void apply(Resources resources, Locale locale) {
        Configuration config = new Configuration(resources.getConfiguration());
        config.setLocale(locale);
        resources.updateConfiguration(config, resources.getDisplayMetrics());
    }
}
