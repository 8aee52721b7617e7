/*
 * Draws one random boolean per test name the first time that name is seen, stores it in the
 * private "abtest" SharedPreferences and reuses it on every later runTest. True calls onLoaded and
 * false calls onFailed, so a user stays in the same arm across calls and app starts.
 */
package com.dralavia.abtest;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Random;

/**
 * Puts the user into one arm of each A/B test at random, once, and keeps that arm.
 */
public class AbTestManager {
    private static AbTestManager instance;
    private final SharedPreferences prefs;
    private final Random random = new Random();

    private AbTestManager(Context context) {
        prefs = context.getSharedPreferences("abtest", Context.MODE_PRIVATE);
    }

    public static synchronized AbTestManager getInstance(Context context) {
        if (instance == null) {
            instance = new AbTestManager(context.getApplicationContext());
        }
        return instance;
    }

    public void runTest(String testName, AdCallback callback) {
        if (!prefs.contains(testName)) {
            // apply writes to disk later, but the in-memory value changes at once, so the read
            // just below already sees the new draw.
            prefs.edit().putBoolean(testName, random.nextBoolean()).apply();
        }
        if (prefs.getBoolean(testName, false)) {
            callback.onLoaded();
        } else {
            callback.onFailed();
        }
    }
}
