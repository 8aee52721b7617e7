/*
 * Language settings screen with three fixed rows: choose the app language, open a translation
 * page, and open acknowledgments. A row tap logs an analytics event and dispatches by position, so
 * the positions in onItemClick and in getView must stay aligned. Choosing a language saves the
 * index in preferences and through CrashReporter, then starts a new instance of this screen and
 * finishes the current one. The back key, the home item and the back image all start
 * SettingActivity and finish this screen.
 */
package com.dralavia.beautyselfiecamera;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dralavia.beautyselfiecamera.config.PrefsHelper;
import com.dralavia.beautyselfiecamera.dialog.LanguageDialog;
import com.dralavia.common.CrashReporter;
import com.dralavia.common.TranslationHelper;
import com.dralavia.common.analytics.Analytics;

public class LanguageSettingActivity extends BaseActivity {
    private TranslationHelper translationHelper;
    private ListView settingsList;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.settings);

        // contentFailed comes from BaseActivity. When it is set, no view is looked up or wired.
        if (contentFailed) {
            return;
        }

        ImageView backButton = (ImageView) findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                backToSettings();
            }
        });

        TextView titleText = (TextView) findViewById(R.id.title);
        titleText.setText(getString(R.string.language_translation));

        translationHelper = new TranslationHelper(this);
        settingsList = (ListView) findViewById(R.id.setting_list);
        SettingsAdapter adapter = new SettingsAdapter(this);
        // Fixed at 3 to match the three cases in both onItemClick and getView. A larger count
        // would add rows whose text was never set by position.
        adapter.setItemCount(3);
        settingsList.setAdapter(adapter);
        settingsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                switch (position) {
                    case 0:
                        Analytics.logEventValue(LanguageSettingActivity.this, "Settings", "Change Language", "Touch", 0L);
                        showLanguageDialog();
                        break;
                    case 1:
                        Analytics.logEventValue(LanguageSettingActivity.this, "Settings", "Help translate", "Touch", 0L);
                        translationHelper.openTranslationPage();
                        break;
                    case 2:
                        Analytics.logEventValue(LanguageSettingActivity.this, "Settings", "Thanks", "Touch", 0L);
                        openThanks();
                        break;
                }
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!contentFailed) {
            Analytics.startScreen(this, "LanguageSettingActivity");
        }
    }

    /**
     * Finishes this screen after starting ThanksActivity, so this screen is not left in the back
     * stack.
     */
    protected void openThanks() {
        startActivity(new Intent(this, ThanksActivity.class));
        finish();
    }

    protected void showLanguageDialog() {
        // A stored value of -1 is shown as the first entry, index 0, in the dialog.
        int currentLanguage = CrashReporter.getLanguage(this);
        if (currentLanguage == -1) {
            currentLanguage = 0;
        }
        LanguageDialog dialog = new LanguageDialog(
                this,
                CrashReporter.getLanguages(),
                currentLanguage,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        PrefsHelper.saveInt(LanguageSettingActivity.this, "Language", which);
                        CrashReporter.setLanguage(LanguageSettingActivity.this, which);
                        Intent intent = new Intent(LanguageSettingActivity.this, LanguageSettingActivity.class);
                        startActivity(intent);
                        finish();
                    }
                }
        );
        dialog.setTitle(getString(R.string.page02language));
        showDialog(dialog);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back starts SettingActivity and finishes this screen instead of popping the stack. The
        // key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToSettings();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            backToSettings();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    protected void backToSettings() {
        Intent intent = new Intent(this, SettingActivity.class);
        startActivity(intent);
        finish();
    }

    /**
     * Adapter for the fixed rows. The item count is set from outside, getItem and getItemId carry
     * no data, and each row's text is chosen only by its position.
     */
    private class SettingsAdapter extends BaseAdapter {
        private int itemCount;
        private Context context;

        public SettingsAdapter(Context ctx) {
            this.context = ctx;
        }

        public void setItemCount(int count) {
            this.itemCount = count;
        }

        @Override
        public int getCount() {
            return itemCount;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            // Inflates a row only when there is no view to recycle, and caches its two text views
            // in a ViewHolder tag. The image is hidden once at inflation, and recycled rows keep
            // it hidden.
            if (convertView == null) {
                holder = new ViewHolder();
                RelativeLayout container = (RelativeLayout) LayoutInflater.from(context).inflate(R.layout.list_item_subtitle, null);
                TextView titleText = (TextView) container.findViewById(R.id.title_text);
                TextView detailText = (TextView) container.findViewById(R.id.detail_text);
                ImageView listImage = (ImageView) container.findViewById(R.id.list_item_image);
                listImage.setVisibility(View.GONE);
                holder.titleText = titleText;
                holder.detailText = detailText;
                container.setTag(holder);
                convertView = container;
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            switch (position) {
                case 0:
                    holder.titleText.setText(context.getString(R.string.page02language));
                    holder.detailText.setText(context.getString(R.string.page02languagesub));
                    break;
                case 1:
                    holder.titleText.setText(context.getString(R.string.page02localization));
                    holder.detailText.setText(context.getString(R.string.page02localizationsub));
                    break;
                case 2:
                    holder.titleText.setText(context.getString(R.string.acknowledgments));
                    // getText keeps any styling in the acknowledgment string, unlike the getString
                    // calls above it.
                    holder.detailText.setText(context.getText(R.string.acknowledgments_sub));
                    break;
            }

            return convertView;
        }

        private class ViewHolder {
            TextView titleText;
            TextView detailText;
        }
    }
}
