package com.dralavia.beautyselfiecamera.fragments;

import android.os.Bundle;
import android.view.View;

import com.dralavia.beautyselfiecamera.R;
import com.dralavia.beautyselfiecamera.ui.ColorSelectorBar;

/**
 * The background colour panel: the colour picked fills the square behind the photo.
 */
public class BackgroundColorFragment extends ConfirmBarFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_background_color;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ((ColorSelectorBar) view.findViewById(R.id.color_selector))
                .setColorChangeListener((ColorSelectorBar.ColorChangeListener) getActivity());
    }
}
