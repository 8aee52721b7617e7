/*
 * Shows the finished image passed as the launching intent's data URI, with a thumbnail, share
 * buttons and navigation. onCreate binds the views, wires listeners, sizes the share row, loads
 * the thumbnail on a background thread and increments a persisted ad counter. onResume attaches a
 * native card ad, then shows either the rate dialog or, when the counter says so, an interstitial;
 * onPause resets the card manager and preloads the next card. onClick sends each button to a share
 * helper, analytics and showHomeButton. Back, from the button or the key, reopens the editor
 * picked by the intent action, passing along the original extras.
 */
package com.dralavia.beautyselfiecamera;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.dralavia.ads.InterstitialAdManager;
import com.dralavia.ads.NativeCardAdManager;
import com.dralavia.beautyselfiecamera.adconfig.AdConfigLoader;
import com.dralavia.beautyselfiecamera.adconfig.model.AdFrequencyConfig;
import com.dralavia.beautyselfiecamera.config.AppConfig;
import com.dralavia.beautyselfiecamera.config.PrefsHelper;
import com.dralavia.beautyselfiecamera.edit.EditManager;
import com.dralavia.beautyselfiecamera.util.AppHolder;
import com.dralavia.beautyselfiecamera.util.BitmapUtil;
import com.dralavia.beautyselfiecamera.util.FeatureFlags;
import com.dralavia.beautyselfiecamera.util.ImageProcessor;
import com.dralavia.beautyselfiecamera.util.MessengerShareUtil;
import com.dralavia.common.ClickTracker;
import com.dralavia.common.DebugLogger;
import com.dralavia.common.DisplayUtil;
import com.dralavia.common.RateDialog;
import com.dralavia.common.ToastUtil;
import com.dralavia.common.TouchFeedbackListener;
import com.dralavia.common.analytics.Analytics;
import com.dralavia.common.analytics.AnalyticsFlags;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ResultPageActivity extends BaseActivity implements View.OnClickListener {

    protected ImageView previewImage;

    private ViewGroup nativeAdLayout;
    private ImageView backButton;

    protected View previewLayout;

    private ImageView homeButton;

    private ImageView thumbnail;

    protected View shareWithOtherText;
    private RelativeLayout shareWithOther;
    private RelativeLayout savedButton;
    private RelativeLayout shareWithInstagram;
    private RelativeLayout shareWithMessenger;
    private RelativeLayout shareWithFacebook;
    private RelativeLayout shareWithTwitter;
    private RelativeLayout shareWithEmail;
    private RelativeLayout shareWithWhatsapp;
    private RelativeLayout shareWithWechat;
    private RelativeLayout shareWithWechatMoments;

    /**
     * Data URI from the launching intent; the thumbnail thread, the viewer chooser and every share
     * action read it.
     */
    private Uri imageUri;

    /**
     * Extras from the launching intent, copied unchanged into the intent that reopens the editor
     * in backToEditor.
     */
    private Bundle extras;


    private final DebugLogger logger = new DebugLogger(this);

    @SuppressWarnings("ResourceType")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logger.log("Enter Result page");
        setContentView(R.layout.result_page);

        // When the base class reports failed content, all setup is skipped; onResume and onPause
        // check the same flag, so they never touch the unbound views.
        if (contentFailed) {
            return;
        }

        Intent intent = getIntent();
        // Without a data URI there is nothing to preview or share, so the page closes before any
        // view is bound.
        if (intent == null || intent.getData() == null) {
            finish();
            return;
        }

        imageUri = intent.getData();
        extras = intent.getExtras();

        nativeAdLayout = (ViewGroup) findViewById(R.id.native_ad_layout);
        backButton = (ImageView) findViewById(R.id.results_page_btn_back);
        previewLayout = findViewById(R.id.results_page_preview_layout);
        homeButton = (ImageView) findViewById(R.id.results_page_btn_home);
        thumbnail = (ImageView) findViewById(R.id.results_page_thumbnail);
        previewImage = (ImageView) findViewById(R.id.results_page_preview);
        shareWithOther = (RelativeLayout) findViewById(R.id.share_with_other);
        savedButton = (RelativeLayout) findViewById(R.id.saved_btn);
        shareWithInstagram = (RelativeLayout) findViewById(R.id.share_with_instagram);
        shareWithMessenger = (RelativeLayout) findViewById(R.id.share_with_messenger);
        shareWithWhatsapp = (RelativeLayout) findViewById(R.id.share_with_whatsapp);
        shareWithFacebook = (RelativeLayout) findViewById(R.id.share_with_facebook);
        shareWithWechat = (RelativeLayout) findViewById(R.id.share_with_wechat);
        shareWithWechatMoments = (RelativeLayout) findViewById(R.id.share_with_wechat_moments);
        shareWithTwitter = (RelativeLayout) findViewById(R.id.share_witdh_twitter);
        shareWithEmail = (RelativeLayout) findViewById(R.id.share_with_email);
        shareWithOtherText = findViewById(R.id.text_share_with_other);

        backButton.setOnClickListener(this);
        homeButton.setOnClickListener(this);

        // One touch listener instance gives the same press feedback to every share item and to the
        // save button.
        TouchFeedbackListener touchListener = new TouchFeedbackListener();
        shareWithOther.setOnTouchListener(touchListener);
        savedButton.setOnTouchListener(touchListener);
        shareWithInstagram.setOnTouchListener(touchListener);
        shareWithMessenger.setOnTouchListener(touchListener);
        shareWithWhatsapp.setOnTouchListener(touchListener);
        shareWithFacebook.setOnTouchListener(touchListener);
        shareWithWechat.setOnTouchListener(touchListener);
        shareWithWechatMoments.setOnTouchListener(touchListener);
        shareWithTwitter.setOnTouchListener(touchListener);
        shareWithEmail.setOnTouchListener(touchListener);

        shareWithOther.setOnClickListener(this);
        savedButton.setOnClickListener(this);
        shareWithInstagram.setOnClickListener(this);
        shareWithMessenger.setOnClickListener(this);
        shareWithFacebook.setOnClickListener(this);
        shareWithTwitter.setOnClickListener(this);
        shareWithWechat.setOnClickListener(this);
        shareWithWechatMoments.setOnClickListener(this);
        shareWithEmail.setOnClickListener(this);

        shareWithWhatsapp.setOnClickListener(this);
        thumbnail.setOnClickListener(this);

        // The save button is left out of this list, so it keeps its layout width while the share
        // items may be resized.
        List<View> shareItems = new ArrayList<View>();
        shareItems.addAll(Arrays.asList(
                shareWithOther, shareWithInstagram, shareWithWhatsapp, shareWithMessenger,
                shareWithFacebook, shareWithWechat, shareWithWechatMoments, shareWithTwitter,
                shareWithEmail));


        resizeShareItems(shareItems);

        loadThumbnail();
        // Counted once per successful creation; isAdDue reads this value on each resume to decide
        // whether an interstitial is due.
        PrefsHelper.increaseAdCounter(this);
        Analytics.logPageView(this, "ResultPage");
        // The flow event fires only when the flag was set beforehand, and the flag is cleared
        // first so a single setting produces a single event.
        if(AnalyticsFlags.getFlag(this, ResultPageActivity.class.getName(), false)) {
            AnalyticsFlags.setFlag(this, ResultPageActivity.class.getName(), false);
            Analytics.logFlowEvent(this, "Flow", "ResultPage", "");
        }
}

    @Override
    protected void onResume() {
        super.onResume();
        if (!contentFailed) {
            NativeCardAdManager.getInstance().attachToContainer(AppHolder.getInstance().getContext(), nativeAdLayout);
            // The rate dialog takes precedence: on a resume where it is shown, no interstitial is
            // attempted.
            if (!maybeShowRateDialog()) {
                showAdIfDue();
            }
        }
    }

    private void showAdIfDue() {
        if (isAdDue()) {
            InterstitialAdManager.getInstance().setActivity(this);
            boolean shown = InterstitialAdManager.getInstance().showInterstitial(false);
            // The shown marker and timestamp are stored only when the manager reports that the
            // interstitial was actually displayed.
            if (shown) {
                PrefsHelper.markInterstitialShown(this);
                PrefsHelper.setLastInterstitialTime(this, System.currentTimeMillis());
            }
        }
    }

    /**
     * Due when the counter has reached the configured offset and the distance from it is a
     * multiple of the interval. With offset 3 and interval 4, counts 3, 7 and 11 are due, count 5
     * gives delta 2 (not due), and count 2 gives delta -1 (not due).
     */
    private boolean isAdDue() {
        int adCount = PrefsHelper.getAdCounter(this);
        AdFrequencyConfig config = AdConfigLoader.load(this);
        int offset = config.getStartOffset();
        int delta = adCount - offset;
        return delta >= 0 && (delta % config.getInterval()) == 0;
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (!contentFailed) {
            // Resetting and then loading prepares a fresh card, which the next onResume attaches
            // to the container.
            NativeCardAdManager.getInstance().reset();
            NativeCardAdManager.getInstance().loadCard(AppHolder.getInstance().getContext());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is always consumed here; when the intent action matches neither editor action,
        // backToEditor does nothing and the page stays open.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            backToEditor();
            return true; // 消费掉了
        }
        return super.onKeyDown(keyCode, event);
    }

    private void loadThumbnail() {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Up to two attempts. A successful decode returns out of the loop; an Exception or
                // Error triggers a GC and recycles any partial bitmap before the next try.
                for (int time = 0; time < 2; time++) {
                    Bitmap bitmap = null;
                    try {
                        int previewHeight = getResources()
                                .getDimensionPixelSize(R.dimen.results_page_thumbnail_height);


                        // The decode is sized to the thumbnail height from resources, so the
                        // full-size image is not loaded.
                        bitmap = BitmapUtil.decode(
                                ResultPageActivity.this, imageUri, previewHeight, -1, true
                        );
                        if (bitmap != null) {
                            // Orientation is corrected using the URI path; a null result counts as
                            // a failed attempt.
                            bitmap = ImageProcessor.correctOrientation(bitmap,
                                    imageUri.getPath());
                            if (bitmap != null) {
                                final Bitmap bitmap_thumbnail = bitmap;
                                // The bitmap is decoded off the UI thread, but the views can only
                                // be updated on the UI thread.
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        thumbnail.setImageBitmap(bitmap_thumbnail);
                                        // The large preview shows a fixed icon, set only once the
                                        // thumbnail is ready.
                                        previewImage.setImageResource(R.drawable.icon_previewphoto);
                                    }
                                });
                                return;
                            }
                        }
                    } catch (Exception e) {
                        System.gc();
                        BitmapUtil.recycle(bitmap);
                    } catch (Error e) {
                        System.gc();
                        BitmapUtil.recycle(bitmap);
                    }
                }
            }
        }).start();
    }

    /**
     * Sets every item to the same width so that about maxCount items fit across the screen. For
     * example, 1080 px wide minus a 40 px margin leaves 1040; integer division by a 200 px item
     * width gives 5, plus 0.5 gives 5.5. Nine items is not fewer than 5.5, so each item becomes
     * (int)(1040 / 5.5) = 189 px. With fewer items than maxCount the layout widths are left alone.
     */
    private void resizeShareItems(List<View> shareItems) {
        int margin = getResources()
                .getDimensionPixelSize(R.dimen.results_page_share_view_magrin);
        int screenWidth = getResources().getDisplayMetrics().widthPixels - margin;
        int size = shareItems.size();
        float maxCount =
                screenWidth
                        / getResources().getDimensionPixelSize(
                                R.dimen.reuslts_page_share_with_item_width) + 0.5f;
        if (size < maxCount) {
            return;
        }
        int width = (int) (screenWidth / maxCount);

        for (View v : shareItems) {
            // The cast requires each item's parent to be a LinearLayout.
            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) v.getLayoutParams();
            params.width = width;
            v.setLayoutParams(params);
        }
    }

    @Override
    public void onClick(View v) {
        // Back, save and thumbnail taps do not count as result-page clicks; every other button
        // sets clicked and stamps lastClickTime before dispatch.
        if (v.getId() != R.id.results_page_btn_back
                && v.getId() != R.id.saved_btn
                && v.getId() != R.id.results_page_thumbnail) {
            clicked = true;
            lastClickTime = System.currentTimeMillis();
        }

        switch (v.getId()) {
            case R.id.results_page_btn_back:
                Analytics.logEvent(this, "ResultPage", "Return", "BtnBack");
                ClickTracker.track("ResultPage:Back");
                logger.log("Back to image edit");
                backToEditor();
                break;
            case R.id.results_page_thumbnail:
                Analytics.logEvent(this,"ResultPage", "Thumbnail", "Review");
                ClickTracker.track("ResultPage:Review");
                logger.log("result preview browser choose");
                openChooser();
                break;
            case R.id.results_page_btn_home:
                Analytics.logEvent(this,"ResultPage","Home","BtnHome");
                ClickTracker.track("ResultPage:Home");
                logger.log("Back to home");
                goHome();
                break;
            case R.id.share_with_other:
                Analytics.logEvent(this, "ResultPage", "Share", "Other");
                ClickTracker.track("ResultPage:Share Other");
                logger.log("Share with other apps");
                MessengerShareUtil.shareWithChooser(this, imageUri, "image/*");
                showHomeButton();
                break;
            case R.id.saved_btn:{
                Analytics.logEvent(this, "ResultPage","Share","Saved");
                ClickTracker.track("ResultPage:Share Saved");
                logger.log("save in sdcard");
                // Shows a toast just above the share-with-other label: its screen y minus half of
                // 25 dp. For example, a label at y 1200 on a density-2 screen gives 1200 - 50 / 2
                // = 1175.
                String message = getString(R.string.saved_text);
                int[] positions = new int[2];
                final int saveToast_offset = DisplayUtil.dpToPx(this, 25.0f); // pixel
                shareWithOtherText.getLocationOnScreen(positions);
                ToastUtil.show(this, message, Toast.LENGTH_SHORT,
                        positions[1] - saveToast_offset / 2);
                showHomeButton();
                break;
            }
            case R.id.share_with_instagram: {
                Analytics.logEvent(this, "ResultPage", "Share", "Instagram");
                ClickTracker.track("ResultPage:Share Instagram");
                logger.log("Share with instagram");
                MessengerShareUtil.shareToPackage(this, "com.instagram.android",
                        imageUri, "image/*");
                showHomeButton();
                break;
            }
            case R.id.share_with_whatsapp: {
                Analytics.logEvent(this, "ResultPage", "Share", "Whatsapp");
                ClickTracker.track("ResultPage:Share Whatsapp");
                logger.log("Share with whatsapp");
                MessengerShareUtil.shareToPackage(this, "com.whatsapp", imageUri, "image/*");
                showHomeButton();
                break;
            }
            case R.id.share_with_messenger: {
                Analytics.logEvent(this, "ResultPage", "Share", "Messenger");
                ClickTracker.track("ResultPage:Share Messenger");
                logger.log("Share with messenger");
                MessengerShareUtil.shareToMessenger(this, imageUri, "image/jpeg");
                showHomeButton();
                break;
            }
            case R.id.share_with_facebook: {
                Analytics.logEvent(this, "ResultPage", "Share", "Facebook");
                ClickTracker.track("ResultPage:Share Facebook");
                logger.log("Share with facebook");
                MessengerShareUtil.shareToPackage(this, "com.facebook.katana", imageUri,
                        "image/*");
                showHomeButton();
                break;
            }
            case R.id.share_with_wechat: {
                Analytics.logEvent(this, "ResultPage", "Share", "WeChat");
                ClickTracker.track("ResultPage:Share WeChat");
                logger.log("Share with wechat");
                MessengerShareUtil.shareToWechat(this, imageUri, "image/*");
                showHomeButton();
                break;
            }
            case R.id.share_with_wechat_moments: {
                Analytics.logEvent(this, "ResultPage", "Share", "Moments");
                ClickTracker.track("ResultPage:Share Moments");
                logger.log("Share with wechat moments");
                MessengerShareUtil.shareToWechatMoments(this, imageUri, "image/*");
                showHomeButton();
                break;
            }
            case R.id.share_witdh_twitter: {
                Analytics.logEvent(this, "ResultPage", "Share", "Twitter");
                ClickTracker.track("ResultPage:Share Twitter");
                logger.log("Share with twitter");
                MessengerShareUtil.shareToPackage(this, "com.twitter.android", imageUri,
                        "image/*");
                showHomeButton();
                break;
            }
            case R.id.share_with_email: {
                Analytics.logEvent(this, "ResultPage", "Share", "Email");
                ClickTracker.track("ResultPage:Share Email");
                logger.log("Share with email");
                MessengerShareUtil.shareByEmail(this, imageUri, "image/*");
                showHomeButton();
                break;
            }
        }
    }

    /**
     * Shows the home button after any share or save action; the null check covers calls made
     * before the views are bound.
     */
    private void showHomeButton() {
        if (homeButton == null)
            return;
        if (homeButton.getVisibility() != View.VISIBLE)
            homeButton.setVisibility(View.VISIBLE);
    }

    /**
     * Lets the user pick an app to view the image; any Throwable from starting the chooser is
     * swallowed, so the tap just does nothing.
     */
    private void openChooser() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(imageUri, "image/*");
        try {
            startActivity(Intent.createChooser(intent, null));
        } catch (Throwable e) {
        }
    }

    /**
     * Clears the edit session and the in-progress flag before returning to the entry screen, then
     * finishes this page so it is not left on the back stack.
     */
    private void goHome() {
        EditManager.getInstance().clear();
        AppConfig.editInProgress = false;
        Intent intent = new Intent(ResultPageActivity.this, EntryActivity.class);
        startActivity(intent);
        ResultPageActivity.this.finish();
    }

    /**
     * Filter results go back to BeautyCameraActivity and sticker results to ImageEditActivity.
     * Both intents carry the original extras and the backfromresult action, and this page finishes
     * after the start.
     */
    private void backToEditor() {
        Intent it = getIntent();
        if (it != null) {
            if ("com.dralavia.beautyselfiecamera.action_filter_edit_result".equals(it
                    .getAction())) {
                Intent backIntent = new Intent(ResultPageActivity.this, BeautyCameraActivity.class);
                backIntent.putExtras(extras);
                backIntent.setAction("com.dralavia.beautyselfiecamera.backfromresult");
                startActivity(backIntent);
                ResultPageActivity.this.finish();
            } else if ("com.dralavia.beautyselfiecamera.action_sticker_edit_result"
                    .equals(it.getAction())) {
                Intent backIntent = new Intent(ResultPageActivity.this, ImageEditActivity.class);
                backIntent.putExtras(extras);
                backIntent.setAction("com.dralavia.beautyselfiecamera.backfromresult");
                startActivity(backIntent);
                ResultPageActivity.this.finish();
            }
        }
    }


    /**
     * Shows the rate dialog only on start counts 4 and 10, and only while the user has not rated.
     * Count 4 shows it and returns true, so onResume skips the interstitial; count 5 or 11 returns
     * false.
     */
    private boolean maybeShowRateDialog() {
        int startCount = PrefsHelper.getStartCount(this);

        if (startCount < 11 && !PrefsHelper.hasRated(this)) {
            if (startCount == 4 || startCount == 10) {
                showRateDialog();
                return true;
            }
        }

        return false;
    }

    /**
     * The finishing check avoids showing a dialog on an activity that is going away.
     */
    private void showRateDialog() {
        if (!isFinishing()) {
            RateDialog rateDialog = new RateDialog(this, pageTracker);
            rateDialog.show();
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a cancelled result for the Instagram share is handled, and only while FeatureFlags
        // is enabled.
        if (requestCode == MessengerShareUtil.INSTAGRAM_REQUEST && resultCode == RESULT_CANCELED) {
            if (FeatureFlags.isEnabled()) {
                // Asks the package manager whether the Instagram package holds the
                // external-storage read permission. If it does not, the event is logged and the
                // user is offered the settings page.
                PackageManager packageManager = getPackageManager();
                int permission = packageManager.checkPermission(
                        Manifest.permission.READ_EXTERNAL_STORAGE, "com.instagram.android");
                if (permission != PackageManager.PERMISSION_GRANTED) {
                    Analytics.logEvent(this, "NeedPermission", "Instagram", "Storage");
                    showPermissionDialog();
                }
            }
        }
    }

    /**
     * The negative button only dismisses the dialog. The positive button opens Instagram's
     * app-details settings page, and a failure to start it is printed rather than thrown.
     */
    private void showPermissionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getText(R.string.instagram_permission_tip));
        builder.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.setPositiveButton(R.string.submit,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            Intent intent = new Intent();
                            intent.setAction(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.fromParts("package", "com.instagram.android",
                                    null));
                            startActivity(intent);
                        } catch (Throwable e) {
                            e.printStackTrace();
                        }
                    }
                }
        );
        showDialog(builder.create());
    }


    private boolean clicked; // 在结果页点击过
    /**
     * Time in milliseconds of the last counted click, set together with clicked in onClick.
     */
    private long lastClickTime;
}
