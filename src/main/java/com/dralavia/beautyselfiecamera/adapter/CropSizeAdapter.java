/*
 * Shows SIZES as text labels in a RecyclerView, starting at index 1 when ratiosOnly leaves out the
 * free size. Adapter positions are shifted by first to reach SIZES, while the static ratioAt takes
 * SIZES indices directly and swaps X and Y when toggled. Changing the selection or the toggle
 * redraws every row.
 */
package com.dralavia.beautyselfiecamera.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralavia.beautyselfiecamera.R;

/**
 * The crop sizes: free, square, then ratios whose orientation the toggle swaps (4:3 and 3:4).
 */
public class CropSizeAdapter extends RecyclerView.Adapter<CropSizeAdapter.Holder> {
    /** The ratio X:Y of each size, untoggled; 0:0 is free. */
    public static final int[][] SIZES = {{0, 0}, {1, 1}, {4, 3}, {3, 2}, {16, 9}, {5, 4}, {2, 1}};
    private final LayoutInflater inflater;
    private final String freeLabel;
    /**
     * Offset from adapter position to SIZES index: 0, or 1 when the free size is left out.
     */
    private final int first;
    /**
     * An adapter position, not a SIZES index.
     */
    private int selectedPosition;
    private boolean toggled;

    /**
     * With ratiosOnly the free size is left out.
     */
    public CropSizeAdapter(Context context, boolean ratiosOnly) {
        inflater = LayoutInflater.from(context);
        freeLabel = context.getString(R.string.crop_free);
        first = ratiosOnly ? 1 : 0;
    }

    /** The ratio at the position, swapped when toggled; 0:0 is free. */
    public static int[] ratioAt(int position, boolean toggled) {
        int[] size = SIZES[position];
        // Toggled gives a new swapped array, for example index 4 gives 9:16. Untoggled gives the
        // SIZES row itself, so callers must not write into it.
        return toggled ? new int[]{size[1], size[0]} : size;
    }

    public void setSelectedPosition(int position) {
        selectedPosition = position;
        notifyDataSetChanged();
    }

    public void setToggled(boolean toggled) {
        this.toggled = toggled;
        notifyDataSetChanged();
    }

    public boolean isToggled() {
        return toggled;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(inflater.inflate(R.layout.item_crop_size, parent, false));
    }

    @Override
    public void onBindViewHolder(Holder holder, int position) {
        // With ratiosOnly, position 1 maps to index 2 and shows 4:3, or 3:4 when toggled.
        int index = position + first;
        int[] ratio = ratioAt(index, toggled);
        // Index 0 is reached only when first is 0, and shows the free label instead of 0:0.
        holder.label.setText(index == 0 ? freeLabel : ratio[0] + ":" + ratio[1]);
        holder.label.setSelected(position == selectedPosition);
    }

    @Override
    public int getItemCount() {
        // Seven sizes, or six without the free one.
        return SIZES.length - first;
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView label;

        Holder(View itemView) {
            super(itemView);
            label = (TextView) itemView;
        }
    }
}
