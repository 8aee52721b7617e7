package com.cc.promote.cover;

import android.widget.ImageView;

/**
 * Stand-in for the promotion SDK's cover-size callback (ad service, not served here).
 */
public interface CoverSizeListener {
    void onCoverSizeChanged(ImageView cover, int width, int height);
}
