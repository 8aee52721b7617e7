package com.dralavia.beautyselfiecamera.beautify.fragments;

import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;

import com.dralavia.beautyselfiecamera.R;
import com.dralavia.beautyselfiecamera.fragments.BaseFragment;
import com.dralavia.beautyselfiecamera.ui.SeekBarWithTextView;

/**
 * 美化效果 Fragment
 */
public class BeautifyFragment extends BaseFragment {

    // controls
    private SeekBarWithTextView seekBar;

    // callback
    private SeekBar.OnSeekBarChangeListener seekBarListener;
    private int seekBarMax;
    private int seekBarCurrent;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_beautify;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initSeekBar();
    }

    /**
     * Runs from onViewCreated, so getView() is non-null here. A listener, max and value stored
     * before the view existed are applied now.
     */
    public void initSeekBar() {
        seekBar = (SeekBarWithTextView) getView().findViewById(R.id.smooth_seekbar);
        if (seekBarListener != null) {
            seekBar.setOnSeekBarChangeListener(seekBarListener);
        }
        if (seekBarMax > 0) {
            seekBar.setSeekBarMax(seekBarMax);
            seekBar.setSeekBarCurrent(seekBarCurrent);
        }
    }

    /**
     * This can be called before or after the view exists. The listener is always stored, and it is
     * attached right away only once the seek bar has been found.
     */
    public void setSeekBarListener(SeekBar.OnSeekBarChangeListener listener) {
        this.seekBarListener = listener;
        if (seekBar != null) {
            seekBar.setOnSeekBarChangeListener(seekBarListener);
        }
    }

    /**
     * The value is always kept in the field. It is pushed to the seek bar now when the view
     * already exists, else by initSeekBar.
     */
    public void setSeekBarMax(int max) {
        this.seekBarMax = max;
        if (seekBar != null) {
            seekBar.setSeekBarMax(max);
        }
    }

    public void setSeekBarCurrent(int current) {
        seekBarCurrent = current;
        if (seekBar != null) {
            seekBar.setSeekBarCurrent(current);
        }
    }

}
