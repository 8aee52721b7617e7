package com.cc.promote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

/**
 * Stand-in for the promotion SDK's exit dialog (ad service, not served here): a plain dialog with
 * an exit button and the one promoted app it was given.
 */
public class ExitDialog extends DialogFragment {
    private String promote;
    private OnExitListener listener;

    public ExitDialog() {
    }

    public ExitDialog(Context context, int style, String promote, OnExitListener listener) {
        this.promote = promote;
        this.listener = listener;
    }

    public boolean hasPromote() {
        return promote != null;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setMessage(promote)
                .setPositiveButton("Exit", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onExit();
                        }
                    }
                })
                .setNeutralButton(promote, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null) {
                            listener.onPromoteClick(promote);
                        }
                    }
                })
                .create();
    }

    public interface OnExitListener {
        void onExit();

        void onPromoteClick(String name);
    }
}
