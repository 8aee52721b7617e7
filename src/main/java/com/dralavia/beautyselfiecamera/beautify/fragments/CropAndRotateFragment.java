/*
 * Hosts the crop, rotate and flip buttons of the rotation panel and relays each tap to a single
 * OnCropRotateListener. Wiring happens in onViewCreated once the view exists. The listener field
 * is read on every click, so it may be set at any time, and a null listener makes taps do nothing.
 */
package com.dralavia.beautyselfiecamera.beautify.fragments;

import android.os.Bundle;
import android.view.View;

import com.dralavia.beautyselfiecamera.R;
import com.dralavia.beautyselfiecamera.fragments.BaseFragment;
import com.dralavia.beautyselfiecamera.ui.CenterTextView;

/**
 * 裁剪与旋转 Fragment
 */
public class CropAndRotateFragment extends BaseFragment {

    // controls
    private CenterTextView rotateButton;
    private CenterTextView flipButton;
    private CenterTextView cropButton;

    private OnCropRotateListener listener;

    @Override
    protected int getLayoutId() {
        return R.layout.ui_rotation_sets;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initButtons();
    }

    /**
     * Called only from onViewCreated, where getView() is already non-null.
     */
    private void initButtons() {
        View view = getView();
        cropButton = (CenterTextView) view.findViewById(R.id.btn_crop);
        rotateButton = (CenterTextView) view.findViewById(R.id.btn_rotate);
        flipButton = (CenterTextView) view.findViewById(R.id.btn_flip);

        cropButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onCropClick(view);
            }
        });

        rotateButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onRotateClick(view);
            }
        });

        flipButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) listener.onFlipClick(view);
            }
        });
    }

    /**
     * Overwrites the previous listener; null turns all three buttons into no-ops.
     */
    public void setListener(OnCropRotateListener listener) {
        this.listener = listener;
    }

    /**
     * Each method receives the tapped button view.
     */
    public interface OnCropRotateListener {

        void onCropClick(View view);

        void onRotateClick(View view);

        void onFlipClick(View view);
    }

}
