/*
 * Shows a bitmap through a GPUImage filter in a GPUImageView and offers a hold-to-compare button.
 * setImage and setFilter may be called before the view exists: the values are kept in fields and
 * applied in onViewCreated. The renderer's draw listener keeps the drawReady flag, which callers
 * read through isDrawReady. Pressing the compare button swaps in a plain GPUImageFilter, and
 * releasing it puts back the stored filter.
 */
package com.dralavia.beautyselfiecamera.beautify.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.dralavia.beautyselfiecamera.R;
import com.dralavia.beautyselfiecamera.fragments.BaseFragment;
import com.dralavia.common.ClickTracker;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageView;
import jp.co.cyberagent.android.gpuimage.GPUImageRenderer;

public class GPUPreviewFragment extends BaseFragment {
    private Bitmap image;
    /**
     * Written from the renderer's draw callbacks and read by isDrawReady.
     */
    private boolean drawReady;
    private GPUImageView gpuPreview;
    private GPUImageFilter filter;
    private ImageView compareButton;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_gpu_preview;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        gpuPreview = (GPUImageView) view.findViewById(R.id.gpu_image_preview);
        if (image != null) {
            gpuPreview.setImage(image);
        }
        if (filter != null) {
            gpuPreview.setFilter(filter);
        }

        gpuPreview.getGPUImage().setOnDrawListener(new GPUImageRenderer.OnDrawListener() {
            @Override
            public void onPreDraw() {
                Log.e("BC", "preOnDraw");
                ClickTracker.track("PreOnDraw");
                // Drops a recycled bitmap so it is not set on a view that is created again later.
                if (image != null && image.isRecycled()) {
                    image = null;
                }
                drawReady = true;
            }

            @Override
            public void onNoImage() {
                drawReady = false;
            }
        });

        compareButton = (ImageView) view.findViewById(R.id.compare);
        setupCompareTouch();
    }

    /**
     * The image to show; before the view exists it is kept for it.
     */
    public void setImage(Bitmap bitmap) {
        image = bitmap;
        if (gpuPreview != null) {
            gpuPreview.setImage(bitmap);
        }
    }

    /**
     * The filter to draw the image through; before the view exists it is kept for it.
     */
    public void setFilter(GPUImageFilter filter) {
        // Stored even after the view exists, so that restoreFilter can put it back after a
        // comparison.
        this.filter = filter;
        if (gpuPreview != null) {
            gpuPreview.setFilter(filter);
            gpuPreview.requestRender();
        }
    }

    /** True once a frame with the image was drawn, until there is none to draw. */
    public boolean isDrawReady() {
        return drawReady;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Each press and release swaps the filter and forces a new frame, since the GL view may render
     * only on request.
     */
    private void setupCompareTouch() {
        compareButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                boolean result = false;
                // Only DOWN and UP (or a cancel) are consumed, and a click is performed on release.
                // Other actions return false and leave the current filter in place.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    result = true;
                    showOriginal();
                } else if (event.getAction() == MotionEvent.ACTION_UP
                        || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    result = true;
                    v.performClick();
                    restoreFilter();
                }
                return result;
            }
        });
    }

    private void restoreFilter() {
        gpuPreview.setFilter(filter);
        gpuPreview.requestRender();
    }

    private void showOriginal() {
        // A base GPUImageFilter leaves pixels unchanged, so the frame shows the image without any
        // effect.
        GPUImageFilter emptyFilter = new GPUImageFilter();
        gpuPreview.setFilter(emptyFilter);
        gpuPreview.requestRender();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (gpuPreview != null) {
            gpuPreview.onResume();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (gpuPreview != null) {
            gpuPreview.onPause();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
