/*
 * Opens URL in whatever app handles web links, started from the given activity.
 */
package com.dralavia.common;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the page where users help translate the app.
 */
public class TranslationHelper {
    private static final String URL = "https://translate.example/beautyselfiecamera";
    private final Activity activity;

    public TranslationHelper(Activity activity) {
        this.activity = activity;
    }

    public void openTranslationPage() {
        // If no app can handle the link, startActivity throws; the trace is printed and nothing
        // else happens.
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(URL)));
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }
}
