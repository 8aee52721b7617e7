package com.dralavia.beautyselfiecamera.fragments;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import com.dralavia.beautyselfiecamera.R;

/**
 * The position panel: a button per position mode (its tag), pinch to zoom; cancel goes back to
 * where the photo was when the panel opened.
 */
public class PositionFragment extends ConfirmBarFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_position;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final PositionListener listener = (PositionListener) getActivity();
        listener.backupEditState();
        ViewGroup modes = (ViewGroup) view.findViewById(R.id.position_modes);
        for (int i = 0; i < modes.getChildCount(); i++) {
            modes.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.setRotateImage(Integer.parseInt((String) v.getTag()));
                }
            });
        }
    }

    public interface PositionListener {
        /** Takes the snapshot that cancel returns to. */
        void backupEditState();

        void setRotateImage(int mode);
    }
}
