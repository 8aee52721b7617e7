/*
 * Each share method builds an ACTION_SEND intent with the image Uri as EXTRA_STREAM. It then
 * narrows the intent to a chooser, a package, a fixed activity or mail apps, and start launches it
 * for a result. Only the INSTAGRAM package gets a non-zero request code, so the calling screen can
 * tell that reply apart. reply instead returns the Uri as the result of the screen that was opened
 * to answer.
 */
package com.dralavia.beautyselfiecamera.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import com.dralavia.beautyselfiecamera.R;

/**
 * Hands an image to other apps with plain share intents. A missing app only shows a toast.
 */
public final class MessengerShareUtil {
    /** The result page asks for the storage permission when this request comes back cancelled. */
    public static final int INSTAGRAM_REQUEST = 4;
    /**
     * These are package names: shareToPackage compares its argument with INSTAGRAM, and the WeChat
     * methods build their component targets from WECHAT.
     */
    private static final String INSTAGRAM = "com.instagram.android";
    private static final String MESSENGER = "com.facebook.orca";
    private static final String WECHAT = "com.tencent.mm";

    private static Intent shareIntent(Uri uri, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        return intent;
    }

    /**
     * Launching for a result lets the activity's onActivityResult see requestCode. When no app can
     * handle the intent, the toast takes the place of the exception.
     */
    private static void start(Activity activity, Intent intent, int requestCode) {
        try {
            activity.startActivityForResult(intent, requestCode);
        } catch (ActivityNotFoundException e) {
            Toast.makeText(activity, R.string.app_not_installed, Toast.LENGTH_SHORT).show();
        }
    }

    public static void shareWithChooser(Activity activity, Uri uri, String mimeType) {
        start(activity, Intent.createChooser(shareIntent(uri, mimeType), null), 0);
    }

    public static void shareToPackage(Activity activity, String packageName, Uri uri, String mimeType) {
        Intent intent = shareIntent(uri, mimeType).setPackage(packageName);
        // The request code is INSTAGRAM_REQUEST only for INSTAGRAM and 0 for every other package;
        // for example, shareToMessenger passes MESSENGER and gets 0.
        start(activity, intent, INSTAGRAM.equals(packageName) ? INSTAGRAM_REQUEST : 0);
    }

    public static void shareToMessenger(Activity activity, Uri uri, String mimeType) {
        shareToPackage(activity, MESSENGER, uri, mimeType);
    }

    public static void shareToWechat(Activity activity, Uri uri, String mimeType) {
        Intent intent = shareIntent(uri, mimeType);
        // This names one activity of the package outright, and if that activity is not there the
        // launch ends in start's toast.
        intent.setComponent(new ComponentName(WECHAT, "com.tencent.mm.ui.tools.ShareImgUI"));
        start(activity, intent, 0);
    }

    public static void shareToWechatMoments(Activity activity, Uri uri, String mimeType) {
        Intent intent = shareIntent(uri, mimeType);
        intent.setComponent(new ComponentName(WECHAT, "com.tencent.mm.ui.tools.ShareToTimeLineUI"));
        start(activity, intent, 0);
    }

    public static void shareByEmail(Activity activity, Uri uri, String mimeType) {
        Intent intent = shareIntent(uri, mimeType);
        // The selector lets only apps that handle mailto: resolve the intent, while the chosen app
        // receives the SEND intent with the image attached.
        intent.setSelector(new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:")));
        start(activity, intent, 0);
    }

    /**
     * Answers the Messenger reply that opened the app with the image, and closes that screen.
     */
    public static void reply(Activity messengerReplyActivity, Uri uri, String mimeType) {
        Intent result = new Intent();
        result.setDataAndType(uri, mimeType);
        result.putExtra(Intent.EXTRA_STREAM, uri);
        // This flag lets the caller read the returned Uri, which it otherwise could not open.
        result.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        messengerReplyActivity.setResult(Activity.RESULT_OK, result);
        messengerReplyActivity.finish();
    }
}
