package jp.co.cyberagent.android.gpuimage;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Stand-in for GPUImage's view (a GPU renderer, which Robolectric cannot run), under the names the
 * project calls: it shows the image it was given; a() is onPause, b() onResume, c() requestRender.
 */
public class GPUImageView extends FrameLayout {
    private final a_2 gpuImage;
    private final ImageView imageView;

    public GPUImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        gpuImage = new a_2(context);
        imageView = new ImageView(context);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public a_2 getGPUImage() {
        return gpuImage;
    }

    public void setImage(Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        gpuImage.a(bitmap, false);
    }

    public void setFilter(GPUImageFilter filter) {
        gpuImage.a(filter);
    }

    public void a() {
    }

    public void b() {
        gpuImage.draw();
    }

    public void c() {
        gpuImage.draw();
    }
}
