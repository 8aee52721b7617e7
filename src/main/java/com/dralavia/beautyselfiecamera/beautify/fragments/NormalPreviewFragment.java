/*
 * Shows a plain bitmap in an ImageView, with a compare button that reports press and release to a
 * CompareListener. The fragment owns its bitmap: setting a new one recycles the old one, and
 * onDetach recycles the last one and clears the listener and views.
 */
package com.dralavia.beautyselfiecamera.beautify.fragments;

import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavia.beautyselfiecamera.R;
import com.dralavia.beautyselfiecamera.fragments.BaseFragment;
import com.dralavia.beautyselfiecamera.util.BitmapUtil;
import com.dralavia.common.TypefaceManager;

public class NormalPreviewFragment extends BaseFragment {
    private Bitmap image;
    private ImageView imageView;
    private TextView compareButton;
    private CompareListener listener;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_normal_preview;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        imageView = (ImageView) view.findViewById(R.id.normal_image_view);
        setupCompareButton(view);
    }

    /**
     * The button starts with the normal colour and background; the touch handler switches to the
     * pressed look and back.
     */
    private void setupCompareButton(View view) {
        compareButton = (TextView) view.findViewById(R.id.compare);
        Typeface typeface = TypefaceManager.getInstance().getTypeface(getActivity().getApplicationContext(),
                "sans-serif");
        compareButton.setTypeface(typeface);
        compareButton.setTextColor(getResources().getColor(R.color.compare_normal));
        compareButton.setBackgroundResource(R.drawable.compare_bg);
        compareButton.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // With no listener, every event is consumed and nothing changes.
                boolean result = true;
                if (listener != null) {
                    // DOWN and UP (or a cancel) switch between the pressed and normal look and
                    // notify the listener; a click is performed on release. Other actions return
                    // false.
                    if (event.getAction() == MotionEvent.ACTION_DOWN) {
                        compareButton.setTextColor(getResources().getColor(R.color.compare_press));
                        compareButton.setBackgroundResource(R.drawable.compare_bg_pressed);
                        listener.onCompareDown();
                    } else if (event.getAction() == MotionEvent.ACTION_UP
                            || event.getAction() == MotionEvent.ACTION_CANCEL) {
                        v.performClick();
                        compareButton.setTextColor(getResources().getColor(R.color.compare_normal));
                        compareButton.setBackgroundResource(R.drawable.compare_bg);
                        listener.onCompareUp();
                    } else {
                        result = false;
                    }
                }
                return result;
            }
        });

    }

    /**
     * Recycles the bitmap held before, so callers must not keep drawing a bitmap they handed in
     * earlier. Before the view exists, the new bitmap is only stored.
     */
    public void setImage(Bitmap bitmap) {
        BitmapUtil.recycle(image);
        this.image = bitmap;
        if (imageView != null) {
            imageView.setImageBitmap(image);
        }
    }

    /**
     * True both when no bitmap was set and when the held one was recycled, for example by onDetach
     * or by a later setImage.
     */
    public boolean isImageMissing() {
        return (image == null || image.isRecycled());
    }

    public void setListener(CompareListener listener) {
        this.listener = listener;
    }

    public interface CompareListener {
        void onCompareDown();

        void onCompareUp();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BitmapUtil.recycle(image);
        image=null;
        listener=null;
        imageView=null;
        compareButton=null;
    }
}
