/*
 * Runs the editor's top bar: back, a title, and one action button whose label and effect depend on
 * the activity's mode. The title is stored so it can be set before the view exists. The host
 * activity must implement ToolbarListener, which both answers the mode questions and receives the
 * clicks.
 */
package com.dralavia.beautyselfiecamera.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dralavia.beautyselfiecamera.R;

/**
 * The sticker editor's top bar: back, title and save, which sends to Messenger in Messenger mode
 * and returns the picture in capture mode.
 */
public class ToolbarFragment extends BaseFragment {
    /**
     * Kept so that a title set before onViewCreated is still shown once the view is built.
     */
    private String title;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_toolbar;
    }

    public void setTitle(String title) {
        this.title = title;
        // Before the view exists, only the stored field changes, and onViewCreated applies it
        // later.
        if (getView() != null) {
            ((TextView) getView().findViewById(R.id.toolbar_title)).setText(title);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ToolbarListener listener = (ToolbarListener) getActivity();
        if (title != null) {
            setTitle(title);
        }
        view.findViewById(R.id.toolbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onBackClicked();
            }
        });
        TextView save = (TextView) view.findViewById(R.id.toolbar_save);
        // Messenger mode takes precedence over capture mode, e.g. both true gives "send"; neither
        // gives "save".
        save.setText(listener.isMessengerMode() ? R.string.send : listener.isCaptureMode() ? R.string.done : R.string.save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The mode is asked again at tap time. Capture mode has no branch of its own and
                // goes to onSaveClicked.
                if (listener.isMessengerMode()) {
                    listener.onMessengerClicked();
                } else {
                    listener.onSaveClicked();
                }
            }
        });
    }

    public interface ToolbarListener {
        void onBackClicked();

        void onSaveClicked();

        boolean isMessengerMode();

        boolean isCaptureMode();

        void onMessengerClicked();
    }
}
