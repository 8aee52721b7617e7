/*
 * Lists the flare choices in a RecyclerView, each with its name and a thumbnail built from its
 * texture. Names come from R.array.flare_names, and textures come from R.array.flare_textures
 * shifted back by one, so item 0 has no texture and no thumbnail. onBindViewHolder builds missing
 * thumbnails on demand and stores them in the shared BitmapCache under filterSetName followed by
 * the position, so later binds and other adapters using the same set name reuse them. setSelected
 * rebinds the whole list to move the marker.
 */
package com.dralavia.beautyselfiecamera.adapter;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavia.beautyselfiecamera.R;
import com.dralavia.beautyselfiecamera.util.BitmapUtil;
import com.dralavia.common.BitmapCache;

/**
 * The flare set: item 0 is none, each other item a flare texture (R.array.flare_textures) shown as
 * its thumbnail, cached under the set name + position. The selected one is marked.
 */
public class FilterAdapter extends RecyclerView.Adapter<FilterAdapter.Holder> {
    private final Context context;
    private final BitmapCache cache;
    private final String filterSetName;
    private final String[] names;
    /**
     * Position of the marked item; starts at 0, the "none" item, until setSelected is called.
     */
    private int selected;

    public FilterAdapter(Context context, BitmapCache cache, String filterSetName) {
        this.context = context;
        this.cache = cache;
        this.filterSetName = filterSetName;
        names = context.getResources().getStringArray(R.array.flare_names);
    }

    /** The flare texture of an item, or 0 for item 0 (none). */
    public static int textureOf(Context context, int position) {
        TypedArray textures = context.getResources().obtainTypedArray(R.array.flare_textures);
        // Item 1 reads texture index 0; a missing entry yields 0 from getResourceId.
        int id = position == 0 ? 0 : textures.getResourceId(position - 1, 0);
        // The TypedArray must be recycled after obtainTypedArray, and is freed before returning
        // the plain id.
        textures.recycle();
        return id;
    }

    public void setSelected(int position) {
        selected = position;
        // Both the old and the new selected item change look, so every item is rebound.
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.item_filter, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        holder.name.setText(names[position]);
        holder.itemView.setSelected(position == selected);
        // On a cache hit nothing is decoded; the key is the set name with the position appended,
        // so the same position in two sets gets two entries.
        Bitmap thumbnail = cache.get(filterSetName + position);
        // Item 0 never gets a thumbnail, so a null is set below, which also clears any image left
        // in a reused view.
        if (thumbnail == null && position > 0) {
            int size = context.getResources().getDimensionPixelSize(R.dimen.filter_item_size);
            Bitmap texture = BitmapFactory.decodeResource(context.getResources(), textureOf(context, position));
            thumbnail = BitmapUtil.createFramedBitmap(texture, size, size, 0,
                    context.getResources().getColor(R.color.gray_7f));
            // The decoded texture is recycled right after framing, so only the framed result goes
            // into the cache.
            texture.recycle();
            cache.put(filterSetName + position, thumbnail);
        }
        holder.thumbnail.setImageBitmap(thumbnail);
    }

    @Override
    public int getItemCount() {
        // The count comes from names, so flare_names must have one entry more than flare_textures,
        // the extra first one for "none".
        return names.length;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView name;

        Holder(View itemView) {
            super(itemView);
            thumbnail = (ImageView) itemView.findViewById(R.id.filter_thumbnail);
            name = (TextView) itemView.findViewById(R.id.filter_name);
        }
    }
}
