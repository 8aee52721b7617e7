/*
 * Shows the dialog_loading layout, and setLoadingText puts a line of text under it or hides that
 * line.
 */
package com.dralavia.beautyselfiecamera.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.dralavia.beautyselfiecamera.R;

/**
 * A spinner with a line of text, null for none.
 */
public class LoadingDialog extends Dialog {

    public LoadingDialog(Context context) {
        super(context);
        setContentView(R.layout.dialog_loading);
    }

    public void setLoadingText(String text) {
        TextView view = (TextView) findViewById(R.id.loading_text);
        view.setText(text);
        // A null text uses GONE rather than INVISIBLE, so the empty line takes no room.
        view.setVisibility(text == null ? View.GONE : View.VISIBLE);
    }
}
