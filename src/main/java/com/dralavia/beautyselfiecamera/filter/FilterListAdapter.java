/*
 * Builds its filter list once from FilterManager; getView binds each row's name, selection mark
 * and cached thumbnail, and on a cache miss starts a ThumbnailTask. The task renders the source
 * photo through that filter with GPUImage off the main thread, frames it to the row's square size,
 * then on the main thread caches it and shows it in the row's ImageView.
 */
package com.dralavia.beautyselfiecamera.filter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavia.beautyselfiecamera.R;
import com.dralavia.beautyselfiecamera.filter.model.FilterItem;
import com.dralavia.beautyselfiecamera.util.BitmapUtil;
import com.dralavia.common.BackgroundTask;
import com.dralavia.common.BitmapCache;

import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;

/**
 * The effect filters, each with a thumbnail of the photo through it, rendered off the main thread
 * and cached under key + type. The selected one is marked.
 */
public class FilterListAdapter extends BaseAdapter {
    private final Context context;
    private final Bitmap source;
    private final BitmapCache cache;
    private final String key;
    private final List<FilterItem> filters;
    private int selectedPosition;

    public FilterListAdapter(Context context, Bitmap source, BitmapCache cache, String key) {
        this.context = context;
        this.source = source;
        this.cache = cache;
        this.key = key;
        filters = new FilterManager(context).getFilters();
    }

    public void setSelectedPosition(int position) {
        // Only stored; rows show the new mark when they are next bound, as nothing here redraws
        // them.
        selectedPosition = position;
    }

    @Override
    public int getCount() {
        return filters.size();
    }

    @Override
    public Object getItem(int position) {
        return filters.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reuses a recycled row when the list offers one.
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_filter, parent, false);
        FilterItem filter = filters.get(position);
        ((TextView) view.findViewById(R.id.filter_name)).setText(filter.getName());
        view.setSelected(position == selectedPosition);
        ImageView thumbnail = (ImageView) view.findViewById(R.id.filter_thumbnail);
        // Keyed by key plus type, e.g. key "photo" and type 3 give "photo3", so thumbnails made
        // under another key are not reused.
        Bitmap cached = cache.get(key + filter.getType());
        // Sets null on a miss too, clearing a recycled row's old thumbnail until the task sets the
        // new one.
        thumbnail.setImageBitmap(cached);
        if (cached == null) {
            new ThumbnailTask(thumbnail, filter.getType()).execute();
        }
        return view;
    }

    private class ThumbnailTask extends BackgroundTask<Void, Void, Bitmap> {
        private final ImageView view;
        private final int type;

        ThumbnailTask(ImageView view, int type) {
            this.view = view;
            this.type = type;
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            // With no usable source there is nothing to render, and no thumbnail is made.
            if (!BitmapUtil.isUsable(source)) {
                return null;
            }
            try {
                GPUImage gpuImage = new GPUImage(context);
                // The filter is made for this type, narrowed to a byte, and sized by the photo's
                // shorter side.
                gpuImage.setFilter(new FilterManager(context).createFilter((byte) type,
                        Math.min(source.getWidth(), source.getHeight())));
                gpuImage.setImage(source, false);
                Bitmap rendered = gpuImage.getBitmapWithFilterApplied(source.getWidth(), source.getHeight());
                int size = context.getResources().getDimensionPixelSize(R.dimen.filter_item_size);
                Bitmap thumbnail = BitmapUtil.createFramedBitmap(rendered, size, size, 0,
                        context.getResources().getColor(R.color.gray_7f));
                // The full-size render is only needed until it is framed into the thumbnail.
                BitmapUtil.recycle(rendered);
                return thumbnail;
            } catch (Exception e) {
                // Any failure gives no thumbnail; since nothing is cached, the next bind of the
                // row tries again.
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Bitmap thumbnail) {
            // A null result is neither cached nor shown, leaving the row as it was.
            if (thumbnail != null) {
                cache.put(key + type, thumbnail);
                view.setImageBitmap(thumbnail);
            }
        }
    }
}
