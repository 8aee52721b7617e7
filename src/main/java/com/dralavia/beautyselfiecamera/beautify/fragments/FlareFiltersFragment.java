/*
 * Shows a horizontal list of filters next to an icon that toggles to another filter panel, and
 * reports filter picks to a FilterListener. The host calls initFilters after the view exists,
 * passing the start index, the source bitmap, a shared BitmapCache and the filter set name. That
 * call builds the adapter once and starts a LoadSwitcherTask, which renders a filtered, framed
 * thumbnail of the source bitmap off the main thread and caches it. The fragment takes over the
 * source bitmap: onDetach recycles it, so callers must not draw it after detaching.
 */
package com.dralavia.beautyselfiecamera.beautify.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavia.beautyselfiecamera.R;
import com.dralavia.beautyselfiecamera.adapter.FilterAdapter;
import com.dralavia.beautyselfiecamera.filter.FilterManager;
import com.dralavia.beautyselfiecamera.fragments.BaseFragment;
import com.dralavia.beautyselfiecamera.recycler.RecyclerItemClickHelper;
import com.dralavia.beautyselfiecamera.util.BitmapUtil;
import com.dralavia.common.BackgroundTask;
import com.dralavia.common.BitmapCache;
import com.dralavia.common.DisplayUtil;
import com.dralavia.common.TypefaceManager;

import java.lang.ref.WeakReference;

import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageException;

/**
 * Taps are dropped while the listener reports busy; a tap on the already selected item asks the
 * listener to reset instead of changing the filter.
 */
public class FlareFiltersFragment extends BaseFragment {
    private RecyclerView filterList;
    private FilterListener listener;
    private FilterAdapter adapter;
    /**
     * Position of the selected item in the list, kept in step with the adapter's selection and
     * also the target of the delayed first scroll.
     */
    private int filterIndex;
    private BitmapCache imageCache;
    private String filterSetName;
    /**
     * Read by LoadSwitcherTask on its worker thread and recycled in onDetach.
     */
    private Bitmap sourceBitmap;
    private SwitcherListener switcherListener;

    @Override
    protected int getLayoutId() {
        return R.layout.ui_blend_filter_sets;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        filterList = (RecyclerView) view.findViewById(R.id.filter_list_view);

        TextView textView = (TextView) view.findViewById(R.id.switcher_text);
        textView.setTypeface(TypefaceManager.getInstance().getTypeface(getActivity().getApplicationContext(), "Roboto-Bold.ttf"));

        FrameLayout frameLayout = (FrameLayout) view.findViewById(R.id.switcher_layout);
        frameLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isAdded() && switcherListener != null) {
                    switcherListener.onSwitcherClick();
                }
            }
        });

    }

    /**
     * Needs the view, because it looks up the switcher icon through getView(). The bitmap passed
     * here is recycled when the fragment detaches.
     */
    public void initFilters(int index, Bitmap bitmap, BitmapCache cache, String filterSet) {
        filterIndex = index;
        imageCache = cache;
        sourceBitmap = bitmap;
        filterSetName = filterSet;
        setupRecyclerView();

        ImageView imageView = (ImageView) getView().findViewById(R.id.switcher_icon);
        loadSwitcherIcon(imageView);
    }

    /**
     * The adapter, layout manager and click helper are set up only on the first call. Later calls
     * keep the adapter built with the first cache and set name and only scroll.
     */
    private void setupRecyclerView() {
        if (adapter == null) {
            LinearLayoutManager layoutManager = new LinearLayoutManager(context, LinearLayoutManager
                    .HORIZONTAL, false);
            filterList.setLayoutManager(layoutManager);
            adapter = new FilterAdapter(getActivity(), imageCache, filterSetName);
            adapter.setSelected(filterIndex);
            filterList.setAdapter(adapter);
            RecyclerItemClickHelper.addTo(filterList)
                    .setOnItemClickListener(new RecyclerItemClickHelper.RecyclerItemClickListener() {
                        @Override
                        public void onItemClicked(RecyclerView rv, int position, View v) {
                            if (listener == null || !listener.isBusy()) {
                                selectFilter(position);
                            }
                        }
                    });
        }
        // Posted on the current thread's looper and delayed by 100 ms so the list has laid out its
        // children before scrolling to the selected index; the null check covers a view that is
        // gone by then.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (filterList != null) {
                    filterList.smoothScrollToPosition(filterIndex);
                }
            }
        }, 100);

    }

    /**
     * Tapping the current item again calls onReset, except at position 0, and leaves the selection
     * as it is.
     */
    private void selectFilter(int position) {
        if (filterIndex == position) {
            if (position != 0 && listener != null) {
                listener.onReset();
            }
            return;
        }
        filterIndex = position;
        adapter.setSelected(filterIndex);

        // scroll so that the neighbour of an item at the edge of the list becomes visible
        LinearLayoutManager layoutManager = (LinearLayoutManager) filterList.getLayoutManager();
        int firstIndex = layoutManager.findFirstVisibleItemPosition();
        int lastIndex = layoutManager.findLastVisibleItemPosition();
        // For example, with items 3 to 8 visible, tapping 3 or 4 scrolls to 2 or 3, and tapping 7
        // or 8 scrolls to 8 or 9, but only while the last visible index is below 12.
        if (firstIndex + 1 == position || firstIndex == position) {
            if (position >= 1) {
                filterList.smoothScrollToPosition(position - 1);
            }
        } else if (lastIndex - 1 == position || lastIndex == position) {
            if (lastIndex < 12) {
                filterList.smoothScrollToPosition(position + 1);
            }
        }

        if (listener != null) {
            listener.onFilterChanged(position);
        }
    }

    public void setListener(FilterListener listener) {
        this.listener = listener;
    }

    public void setSwitcherListener(SwitcherListener switcherListener) {
        this.switcherListener = switcherListener;
    }

    /**
     * Starts a load only when cancelTask allows it; the task is stored as the view's tag so a
     * later result can check that it is still the current one.
     */
    private void loadSwitcherIcon(ImageView imageView) {
        if (cancelTask(imageView, "Switcher")) {
            LoadSwitcherTask task = new LoadSwitcherTask(context, imageView, "Switcher", imageCache);
            imageView.setTag(task);
            task.execute();
        }
    }

    /**
     * Returns true when no task is tagged on the view, or when the tagged task has a different
     * name (that task is then cancelled). Returns false when the tagged task's name ends with
     * imageName, so repeated calls with the same name never start a second load for that view.
     */
    private boolean cancelTask(ImageView imageView, String imageName) {
        Log.e("", "cancelTask:" + imageName);
        LoadSwitcherTask task = (LoadSwitcherTask) imageView.getTag();

        if (task == null) {
            return true;
        }

        final String name = task.switcherName;
        if (name.endsWith(imageName)) {
            return false;
        } else {
            task.cancel(true);
        }
        return true;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        BitmapUtil.recycle(sourceBitmap);
    }

    public interface FilterListener {
        void onFilterChanged(int index);

        void onReset();

        boolean isBusy();
    }

    /**
     * Inner class: it reads the fragment's sourceBitmap directly, and it holds the ImageView only
     * weakly so a pending load does not keep a destroyed view alive.
     */
    private class LoadSwitcherTask extends BackgroundTask<Void, Void, Bitmap> {
        private final WeakReference<ImageView> imageRef;
        private final String switcherName;
        private final BitmapCache cache;
        private final Context context;

        public LoadSwitcherTask(Context context, ImageView imageView, String name, BitmapCache cache) {
            Log.e("", "LoadSwitcherTask:" + name);
            imageRef = new WeakReference<>(imageView);
            switcherName = name;
            this.cache = cache;
            this.context = context;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            Log.e("", "doInBackground start:" + switcherName);
            Bitmap bitmap = null;
            if (BitmapUtil.isUsable(sourceBitmap)) {
                try {
                    int width = sourceBitmap.getWidth();
                    int height = sourceBitmap.getHeight();
                    GPUImage gpuImage = new GPUImage(context);
                    FilterManager filterManager = new FilterManager(context);
                    // The filter's size argument is the shorter side of the source, for example
                    // 720 for a 1080 by 720 image.
                    GPUImageFilter filter = filterManager.createFilter((byte) 1, Math.min(width, height));
                    gpuImage.setFilter(filter);
                    gpuImage.setImage(sourceBitmap, false);
                    Bitmap filtered = gpuImage.getBitmapWithFilterApplied(width, height);
                    bitmap = filtered;
                    Bitmap thumbnail = BitmapUtil.createFramedBitmap(filtered, DisplayUtil.dpToPx(context, 69.0F),
                            DisplayUtil.dpToPx(context, 69.0F), 0, context.getResources().getColor(R.color.gray_7f));
                    // fall back to the full filtered bitmap when no thumbnail could be made
                    if (thumbnail != null) {
                        bitmap = thumbnail;
                        BitmapUtil.recycle(filtered);
                    }
                } catch (GPUImageException e) {
                    e.printStackTrace();
                } catch (Throwable throwable) {
                    throwable.printStackTrace();
                }
            } else {
                Log.e("", "Bitmap is recycled:" + switcherName);
            }
            Log.e("", "doInBackground end:" + switcherName);
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            Log.e("", "onPostExecute:" + switcherName);
            // A result that arrives after cancel is dropped and not cached.
            if (!isCancelled() && bitmap != null) {
                cache.put(switcherName, bitmap);

                ImageView imageView = imageRef.get();
                if (imageView != null) {
                    LoadSwitcherTask task = (LoadSwitcherTask) imageView.getTag();
                    // The view may have been given to a newer task in the meantime; only the task
                    // still tagged on the view may set the image.
                    if (task != null && task == this) {
                        imageView.setImageBitmap(bitmap);
                    }
                }
            }
        }
    }

}
