package com.dralavia.beautyselfiecamera.fragments;

import android.os.Bundle;
import android.view.View;

import com.dralavia.beautyselfiecamera.R;

/**
 * A panel with a confirm bar: its cancel (R.id.confirm_cancel) and apply (R.id.confirm_apply)
 * buttons end the edit through the activity.
 */
public abstract class ConfirmBarFragment extends BaseFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ConfirmBarListener listener = (ConfirmBarListener) getActivity();
        view.findViewById(R.id.confirm_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.cancelEdit();
            }
        });
        view.findViewById(R.id.confirm_apply).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.applyEdit();
            }
        });
    }

    /** Enables or disables apply. */
    protected void setApplyEnabled(boolean enabled) {
        if (getView() != null) {
            getView().findViewById(R.id.confirm_apply).setEnabled(enabled);
        }
    }

    public interface ConfirmBarListener {
        void cancelEdit();

        void applyEdit();
    }
}
