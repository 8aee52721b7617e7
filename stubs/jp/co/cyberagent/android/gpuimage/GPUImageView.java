/*
 * Shows the unfiltered bitmap in an ImageView, whereas the library view draws it through the
 * current filter on a GL surface.
 */
package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Stand-in for GPUImage's view (a GPU renderer, which Robolectric cannot run): it shows the image it
 * was given.
 */
public class GPUImageView extends FrameLayout {
    private final GPUImage gpuImage;
    private final ImageView imageView;

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gpuImage = new GPUImage(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public GPUImage getGPUImage() {
        return gpuImage;
    }

    public void setImage(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        gpuImage.setImage(bitmap, false);
    }

    public void setFilter(GPUImageFilter filter) {
        gpuImage.setFilter(filter);
    }

    public void onPause() {
    }

    public void onResume() {
        gpuImage.draw();
    }

    public void requestRender() {
        gpuImage.draw();
    }
}
