/*
 * Shows the acknowledgments text as one row through SettingActivity.showList on the settings
 * layout, and reports the screen as "Thanks" on start. Both the back arrow and the Back key open
 * LanguageSettingActivity and close this screen.
 */
package com.dralavia.beautyselfiecamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import com.dralavia.common.analytics.Analytics;

/**
 * The acknowledgments. Back returns to the language screen.
 */
public class ThanksActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        if (contentFailed) {
            return;
        }
        // The row uses the acknowledgments string as title and its _sub string as detail; no click
        // listener is set, so tapping does nothing.
        SettingActivity.showList(this, R.string.acknowledgments, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToLanguage();
            }
        }, new int[][]{{R.string.acknowledgments, R.string.acknowledgments_sub}});
    }

    @Override
    protected void onStart() {
        super.onStart();
        Analytics.startScreen(this, "Thanks");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToLanguage();
            // Consumes Back so that it leads to the language screen.
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    private void backToLanguage() {
        startActivity(new Intent(this, LanguageSettingActivity.class));
        finish();
    }
}
