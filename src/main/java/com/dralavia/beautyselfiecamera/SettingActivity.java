/*
 * Shows a two-row list through showList, a helper that ThanksActivity also uses with the same
 * layout. Row 0 opens LanguageSettingActivity and the other row opens LegalActivity, closing this
 * screen either way. The back arrow, the Back key and the action bar home item all go through
 * backToHome. It opens CameraActivity when the camera is available and set as home in the
 * preferences, and EntryActivity otherwise.
 */
package com.dralavia.beautyselfiecamera;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.dralavia.beautyselfiecamera.camera.CameraActivity;
import com.dralavia.beautyselfiecamera.camera.CameraGate;
import com.dralavia.beautyselfiecamera.config.PrefsHelper;
import com.dralavia.common.analytics.Analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Settings: rows to the language screen and to the legal page. Back returns to the home screen,
 * which is the camera when the camera is home.
 */
public class SettingActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);
        // When the base class reports that the content failed, nothing here is set up.
        if (contentFailed) {
            return;
        }
        ListView list = showList(this, R.string.setting, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToHome();
            }
        }, new int[][]{
                {R.string.language_translation, R.string.page02languagesub},
                {R.string.legal, R.string.legal_sub}});
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position 0 is the language row and any other position opens the legal page;
                // finishing takes this screen off the back stack.
                startActivity(new Intent(SettingActivity.this,
                        position == 0 ? LanguageSettingActivity.class : LegalActivity.class));
                finish();
            }
        });
    }

    /**
     * Fills the settings layout: its title, its back button and its list of list_item_subtitle
     * rows, each a title and a detail string.
     */
    static ListView showList(BaseActivity activity, int title, View.OnClickListener back, int[][] rows) {
        ((TextView) activity.findViewById(R.id.title)).setText(title);
        ((ImageView) activity.findViewById(R.id.back)).setOnClickListener(back);
        // Needs a layout with title, back and setting_list views already set. Each row pairs two
        // string resource ids, which SimpleAdapter binds by key order: "title" to title_text and
        // "detail" to detail_text.
        List<Map<String, CharSequence>> data = new ArrayList<>();
        for (int[] row : rows) {
            Map<String, CharSequence> item = new HashMap<>();
            item.put("title", activity.getText(row[0]));
            item.put("detail", activity.getText(row[1]));
            data.add(item);
        }
        ListView list = (ListView) activity.findViewById(R.id.setting_list);
        list.setAdapter(new SimpleAdapter(activity, data, R.layout.list_item_subtitle,
                new String[]{"title", "detail"}, new int[]{R.id.title_text, R.id.detail_text}));
        return list;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Reports the screen as "Setting" each time it starts.
        Analytics.startScreen(this, "Setting");
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            // The key is consumed, so the default Back handling does not run as well.
            backToHome();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar's home item leads to the same place as Back.
        if (item.getItemId() == android.R.id.home) {
            backToHome();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void backToHome() {
        // The camera is home only when both the camera can be used and the preference chooses it.
        boolean cameraHome = CameraGate.isCameraAvailable() && PrefsHelper.isCameraHome(this);
        startActivity(new Intent(this, cameraHome ? CameraActivity.class : EntryActivity.class));
        finish();
    }
}
