/*
 * Shows a bitmap in a CropImageView, with a CropImageController for the crop and a CropProperties
 * record of offsets and rect. The view is found in onViewCreated and the controller is made in
 * onActivityCreated, which also shows any bitmap passed in earlier and sets up the crop at offset
 * 0,0. The setters route offsets through the controller and mirror them into cropProperties.
 * onDetach recycles the bitmap and releases the controller.
 */
package com.dralavia.beautyselfiecamera.beautify.fragments;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import com.dralavia.beautyselfiecamera.R;
import com.dralavia.beautyselfiecamera.beautify.entity.CropProperties;
import com.dralavia.beautyselfiecamera.crop.CropImageController;
import com.dralavia.beautyselfiecamera.crop.CropImageView;
import com.dralavia.beautyselfiecamera.fragments.BaseFragment;
import com.dralavia.beautyselfiecamera.util.BitmapUtil;

/**
 * 裁剪预览
 */
public class CropPreviewFragment extends BaseFragment {

    private Bitmap bitmap;
    private CropProperties cropProperties = new CropProperties(-1, -1);

    // controls
    CropImageView cropImageView;
    CropImageController cropHelper;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_crop_preview;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        cropImageView = (CropImageView) view.findViewById(R.id.crop_imageview);
        cropImageView.setDrawingCacheEnabled(true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        cropHelper = new CropImageController(getActivity(), cropImageView);
        if (bitmap != null) {
            cropImageView.setImageBitmap(bitmap);
            cropImageView.setImage(bitmap, true);
            setCropOffset(0, 0);
        }
    }

    /**
     * cropHelper must already exist. The first call creates the crop area and hands over the
     * bitmap, and later calls only move it; nothing happens while no bitmap is set.
     */
    public void setCropOffset(int offsetX, int offsetY) {
        if (bitmap != null) {
            if (cropHelper.cropArea == null) {
                cropHelper.setupCrop(offsetX, offsetY);
                cropHelper.setBitmap(bitmap);
            } else {
                cropHelper.updateCrop(offsetX, offsetY);
            }
            cropProperties.setOffsetX(offsetX);
            cropProperties.setOffsetY(offsetY);
        }
    }

    /**
     * Before onActivityCreated this only stores the bitmap; afterwards it also reapplies the
     * stored offsets, so the crop follows the new image.
     */
    public void setBitmap(Bitmap b) {
        bitmap = b;
        if (cropImageView != null) {
            cropImageView.setImageBitmap(bitmap);
            cropImageView.setImage(bitmap, true);
        }
        if (cropHelper != null) {
            int offsetX = cropProperties.getOffsetX();
            int offsetY = cropProperties.getOffsetY();
            setCropOffset(offsetX, offsetY);
        }
    }

    /**
     * Returns the same shared instance on every call, with its crop rect recomputed from the
     * controller for the current bitmap.
     */
    public CropProperties getCropProperties() {
        cropProperties.setCropRect(cropHelper.getCropRect(bitmap));
        return cropProperties;
    }

    public void setCropProperties(CropProperties properties) {
        // Offsets are copied and applied only when equals reports a difference; an equal record
        // leaves the crop untouched.
        if (!this.cropProperties.equals(properties)) {
            this.cropProperties.setOffsetX(properties.getOffsetX());
            this.cropProperties.setOffsetY(properties.getOffsetY());
            setCropOffset(properties.getOffsetX(), properties.getOffsetY());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BitmapUtil.recycle(bitmap);
        cropHelper.release();
    }
}
