/*
 * Filter panel: a horizontal list of filter previews plus a switcher button with its own
 * thumbnail. onViewCreated finds the views, sets the switcher font and forwards switcher clicks.
 * setupFilters, called after that, stores the source bitmap, cache and key, builds the list once
 * and starts a background LoadSwitcherTask that renders the switcher thumbnail from the source
 * bitmap. Filter taps go through onFilterSelected, which updates selectedPosition and the adapter,
 * nudges the scroll and reports to FilterSelectListener.
 */
package com.dralavia.beautyselfiecamera.beautify.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavia.beautyselfiecamera.R;
import com.dralavia.beautyselfiecamera.effect.GpuBitmapInput;
import com.dralavia.beautyselfiecamera.filter.FilterListAdapter;
import com.dralavia.beautyselfiecamera.fragments.BaseFragment;
import com.dralavia.beautyselfiecamera.hlist.widget.AdapterView;
import com.dralavia.beautyselfiecamera.hlist.widget.HListView;
import com.dralavia.beautyselfiecamera.util.BitmapUtil;
import com.dralavia.common.BackgroundTask;
import com.dralavia.common.BitmapCache;
import com.dralavia.common.DisplayUtil;
import com.dralavia.common.TypefaceManager;

import java.lang.ref.WeakReference;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageException;

/**
 * 效果 Fragment
 */
public class EffectFiltersFragment extends BaseFragment  {

    // controls
    private FilterListAdapter filterAdapter;
    private HListView filterListView;

    // data
    private int selectedPosition;
    private Bitmap sourceBitmap;
    private BitmapCache imageCache;
    private String filterKey;

    // callback
    private FilterSelectListener listener;
    private SwitcherListener switcherListener;

    @Override
    protected int getLayoutId() {
        return R.layout.ui_filter_sets;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        filterListView = (HListView) view.findViewById(R.id.filter_list_view);
        TextView switcherText = (TextView) view.findViewById(R.id.switcher_text);
        Typeface typeface = TypefaceManager.getInstance().getTypeface(getActivity().getApplicationContext(), "Roboto-Bold.ttf");
        switcherText.setTypeface(typeface);

        FrameLayout switcher = (FrameLayout) view.findViewById(R.id.switcher_layout);
        switcher.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Ignores clicks that arrive after the fragment has been removed from its
                // activity.
                if (!isAdded()) {
                    return;
                }
                if (switcherListener != null) {
                    switcherListener.onSwitcherClick();
                }
            }
        });
    }

    /**
     * The ImageView's tag holds the task started for it, and a new task is only launched when
     * cancelPendingTask reports no matching task there.
     */
    private void loadSwitcherThumbnail(final ImageView imageView) {
        final String key = "Switcher";
        if (cancelPendingTask(imageView, key)) {
            LoadSwitcherTask task = new LoadSwitcherTask(context, imageView, key, imageCache);
            imageView.setTag(task);
            task.execute();
        }
    }

    /**
     * Returns true when no task is tagged, or when the tagged task's key does not end with key, in
     * which case that task is cancelled first. Returns false when a matching task is tagged. The
     * tag is not cleared when a task finishes, so after the first task, later calls with
     * "Switcher" return false.
     */
    private boolean cancelPendingTask(ImageView imageView, String key) {
        Log.e("", "cancelTask:" + key);
        boolean result = true;
        LoadSwitcherTask task = (LoadSwitcherTask) imageView.getTag();
        if (task != null) {
            String taskKey = task.switcherKey;
            if (!taskKey.endsWith(key)) {
                task.cancel(true);
            } else {
                result = false;
            }
        }

        return result;
    }

    /**
     * Needs the view to exist, as it reads getView(). Every call replaces the stored fields, and
     * the task reads sourceBitmap from the outer field when it runs.
     */
    public void setupFilters(int position, Bitmap bitmap, BitmapCache cache, String key) {
        this.selectedPosition = position;
        this.sourceBitmap = bitmap;
        this.imageCache = cache;
        this.filterKey = key;
        initFilterList();
        ImageView imageView = (ImageView) getView().findViewById(R.id.switcher_icon);
        loadSwitcherThumbnail(imageView);
    }

    private void initFilterList() {
        if (filterAdapter == null) {
            // Built on the first call only. Later setupFilters calls change the stored fields and
            // the scroll target, but the list keeps the first bitmap, cache and key.
            filterAdapter = new FilterListAdapter(getActivity(), sourceBitmap, imageCache, filterKey);
            filterAdapter.setSelectedPosition(selectedPosition);
            filterListView.setAdapter(filterAdapter);
            filterListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    if (listener == null || !listener.isFilterLocked()) {
                        onFilterSelected(position);
                    }
                }
            });
        }

        // The scroll is posted 100 ms later through a Handler on the calling thread's looper; the
        // null check covers the case where the list is gone by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (filterListView != null) {
                    filterListView.smoothScrollToPosition(selectedPosition);
                }
            }
        }, 100);
    }

    /**
     * A second tap on the current filter calls onSelectedAgain, except at position 0.
     */
    private void onFilterSelected(int position) {
        if (selectedPosition == position) {
            if (position != 0 && listener != null) {
                listener.onSelectedAgain();
            }
        } else {
            selectedPosition = position;
            filterAdapter.setSelectedPosition(selectedPosition);
            filterAdapter.notifyDataSetChanged();
            // Keeps a neighbor in sight: if the new item is the first or second visible, scroll to
            // the one before it, else to the one after. Example: first visible 5; tapping 6
            // scrolls to 5, tapping 9 scrolls to 10.
            if (filterListView.getFirstVisiblePosition() + 1 == position
                    || filterListView.getFirstVisiblePosition() == position) {
                filterListView.smoothScrollToPosition(position - 1);
            } else {
                filterListView.smoothScrollToPosition(position + 1);
            }
            if (listener != null) {
                listener.onFilterChanged(position);
            }
        }
    }


    public void setListener(FilterSelectListener listener) {
        this.listener = listener;
    }

    public void setSwitcherListener(SwitcherListener listener) {
        this.switcherListener = listener;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // The recycled bitmap is the one handed to setupFilters, so the caller must not draw it
        // after this fragment detaches.
        BitmapUtil.recycle(sourceBitmap);
    }

    // ================================================================================

    private class LoadSwitcherTask extends BackgroundTask<Void, Void, Bitmap> {

        /**
         * Held weakly so a pending task does not keep the ImageView alive; the tag check in
         * onPostExecute decides whether the view still belongs to this task.
         */
        private final WeakReference<ImageView> viewRef;
        private final String switcherKey;
        private final BitmapCache cache;
        private final Context context;

        public LoadSwitcherTask(Context c, ImageView imageView, String key, BitmapCache cache) {
            Log.e("", "LoadSwitcherTask:" + key);
            viewRef = new WeakReference<>(imageView);
            switcherKey = key;
            this.cache = cache;
            context = c;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Log.e("", "doInBackground start:" + switcherKey);
            Bitmap outputBitmap = null;
            // If the outer sourceBitmap is not usable when the task runs, it returns null and
            // nothing is shown.
            if (BitmapUtil.isUsable(sourceBitmap)) {
                try {
                    int width = sourceBitmap.getWidth();
                    int height = sourceBitmap.getHeight();
                    GPUImage gpuImage = new GPUImage(context);
                    GpuBitmapInput filter = new GpuBitmapInput();
                    int max = Math.max(width, height);
                    Bitmap texture = BitmapUtil.decodeResource(context, R.drawable.thumbnail_texture_08, max, max * max);
                    Bitmap correctTexture;
                    // For a non-square source, the texture is scaled to the source's aspect ratio
                    // at the largest size that fits inside it. Example: texture 800x800 and source
                    // 400x300 give scale = min(2, 2.67) = 2, so the texture becomes 800x600.
                    if (width != height) {
                        float scale = Math.min(1f * texture.getWidth() / width, 1f * texture.getHeight() / height);
                        int textureWidth = (int) (width * scale);
                        int textureHeight = (int) (scale * height);
                        correctTexture = BitmapUtil.scale(texture, textureWidth, textureHeight);
                        BitmapUtil.recycle(texture);
                    } else {
                        correctTexture = texture;
                    }
                    filter.setTexture(correctTexture);
                    gpuImage.setFilter(filter);
                    gpuImage.setImage(sourceBitmap, false);
                    // Renders at the source's full size, then frames the result into a 69 dp
                    // square on the gray color; if framing yields null, the unframed render is
                    // returned.
                    outputBitmap = gpuImage.getBitmapWithFilterApplied(width, height);
                    Bitmap thumbnail = BitmapUtil.createFramedBitmap(outputBitmap, DisplayUtil.dpToPx(context, 69f), DisplayUtil.dpToPx(context, 69f), 0, context.getResources().getColor(R.color.gray_7f));
                    if (thumbnail != null) {
                        BitmapUtil.recycle(outputBitmap);
                        outputBitmap = thumbnail;
                    }
                } catch (GPUImageException gpue) {
                    gpue.printStackTrace();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            } else {
                Log.e("", "Bitmap is recycled:" + switcherKey);
            }
            Log.e("", "doInBackground end:" + switcherKey);
            return outputBitmap;
        }

        @Override
        protected void onPostExecute(Bitmap result) {
            Log.e("", "onPostExecute:" + switcherKey);
            // A cancelled task or a null result neither caches nor shows anything.
            if (isCancelled() || result == null) {
                return;
            }
            // Cached even when the ImageView is gone, but shown only if the view's tag still
            // points at this task, so a superseded task cannot overwrite a newer thumbnail.
            cache.put(switcherKey, result);
            ImageView imageView = viewRef.get();
            if (imageView != null) {
                LoadSwitcherTask task = (LoadSwitcherTask) imageView.getTag();
                if (task != null && task == this) {
                    imageView.setImageBitmap(result);
                }
            }
        }

    }

    // ================================================================================

    public interface FilterSelectListener {
        /**
         * onSelectedAgain fires on a repeat tap and onFilterChanged on a new selection, while
         * isFilterLocked is asked before each tap is handled; true drops the tap.
         */
        void onSelectedAgain();
        void onFilterChanged(int position);
        boolean isFilterLocked();
    }

}
