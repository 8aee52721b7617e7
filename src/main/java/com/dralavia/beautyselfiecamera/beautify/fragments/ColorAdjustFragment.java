/*
 * Shows a color-adjust panel of four buttons for brightness, contrast, saturation and dark corner,
 * and forwards each click to one OnColorAdjustListener. The buttons are looked up and wired in
 * onViewCreated, once the view built from getLayoutId's layout exists. The listener field is read
 * at click time, so it may be set before or after the view is made, and clicks that arrive while
 * it is null are dropped.
 */
package com.dralavia.beautyselfiecamera.beautify.fragments;

import android.os.Bundle;
import android.view.View;

import com.dralavia.beautyselfiecamera.R;
import com.dralavia.beautyselfiecamera.fragments.BaseFragment;
import com.dralavia.beautyselfiecamera.ui.CenterTextView;

/**
 * 调色面板
 */
public class ColorAdjustFragment extends BaseFragment {

    private CenterTextView brightnessButton;
    private CenterTextView contrastButton;
    private CenterTextView saturationButton;
    private CenterTextView darkCornerButton;

    private OnColorAdjustListener adjustListener;

    @Override
    protected int getLayoutId() {
        return R.layout.ui_color_sets;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initButtons();
    }

    /**
     * Runs only from onViewCreated, so getView() is non-null here; each id must exist in
     * ui_color_sets or the following setOnClickListener call fails on null.
     */
    private void initButtons() {
        View view = getView();
        brightnessButton = (CenterTextView) view.findViewById(R.id.btn_brightness);
        contrastButton = (CenterTextView) view.findViewById(R.id.btn_contrast);
        saturationButton = (CenterTextView) view.findViewById(R.id.btn_saturation);
        darkCornerButton = (CenterTextView) view.findViewById(R.id.btn_dark_corner);

        // Each handler passes the tapped view on, so one listener can tell which on-screen button
        // fired.
        brightnessButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adjustListener != null) {
                    adjustListener.onBrightnessClick(view);
                }
            }
        });

        contrastButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adjustListener != null) {
                    adjustListener.onContrastClick(view);
                }
            }
        });

        saturationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adjustListener != null) {
                    adjustListener.onSaturationClick(view);
                }
            }
        });

        darkCornerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (adjustListener != null) {
                    adjustListener.onDarkCornerClick(view);
                }
            }
        });
    }

    /**
     * Replaces any earlier listener; passing null silences all four buttons without unhooking
     * their handlers.
     */
    public void setAdjustListener(OnColorAdjustListener listener) {
        this.adjustListener = listener;
    }

    /**
     * Implemented by the host, with one callback per button, each receiving the tapped view.
     */
    public interface OnColorAdjustListener {

        void onBrightnessClick(View view);

        void onContrastClick(View view);

        void onSaturationClick(View view);

        void onDarkCornerClick(View view);
    }

}
