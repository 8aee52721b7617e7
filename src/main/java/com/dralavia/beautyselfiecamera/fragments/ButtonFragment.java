package com.dralavia.beautyselfiecamera.fragments;

import android.os.Bundle;
import android.view.View;

import com.dralavia.beautyselfiecamera.R;

/**
 * The sticker editor's main bar: the backgrounds (original, blur, colour), position, emoji and
 * text.
 */
public class ButtonFragment extends BaseFragment {

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_buttons;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ButtonClickListener buttons = (ButtonClickListener) getActivity();
        final ButtonPanelListener backgrounds = (ButtonPanelListener) getActivity();
        View.OnClickListener click = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int id = v.getId();
                if (id == R.id.button_original) {
                    backgrounds.onBackgroundSelected(0);
                } else if (id == R.id.button_blur) {
                    backgrounds.onBackgroundSelected(1);
                } else if (id == R.id.button_color) {
                    backgrounds.onBackgroundSelected(2);
                } else if (id == R.id.button_position) {
                    FragmentUtil.addFragment(getFragmentManager(), new PositionFragment(),
                            PositionFragment.class.getName(), R.id.bottom_layout, false);
                } else if (id == R.id.button_emoji) {
                    buttons.showEmojiPanel();
                } else if (id == R.id.button_text) {
                    buttons.addTextItem();
                }
            }
        };
        for (int id : new int[]{R.id.button_original, R.id.button_blur, R.id.button_color,
                R.id.button_position, R.id.button_emoji, R.id.button_text}) {
            view.findViewById(id).setOnClickListener(click);
        }
    }

    public interface ButtonClickListener {
        void showEmojiPanel();

        void addTextItem();
    }

    public interface ButtonPanelListener {
        /** 0 the original background, 1 blur, 2 a colour. */
        void onBackgroundSelected(int type);
    }
}
