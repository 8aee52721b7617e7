/*
 * Gives a RecyclerView item clicks by attaching one shared click listener to each child view as it
 * attaches. At tap time it converts the view into an adapter position. The helper stores itself in
 * the RecyclerView's tag, so addTo always returns the same helper for a list.
 */
package com.dralavia.beautyselfiecamera.recycler;

import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.dralavia.beautyselfiecamera.R;

/**
 * Reports taps on a RecyclerView's items, by adapter position. One helper per list, kept in its
 * tag.
 */
public class RecyclerItemClickHelper {
    private final RecyclerView recyclerView;
    private RecyclerItemClickListener listener;
    private final View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The position is looked up at tap time, so it stays correct after items move.
            int position = recyclerView.getChildAdapterPosition(v);
            // NO_POSITION, e.g. for a view being removed, reports nothing.
            if (listener != null && position != RecyclerView.NO_POSITION) {
                listener.onItemClicked(recyclerView, position, v);
            }
        }
    };

    private RecyclerItemClickHelper(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // Tagging lets addTo find this helper again instead of adding a second attach listener.
        recyclerView.setTag(R.id.item_click_helper, this);
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                // Each time a child attaches it gets the shared listener, replacing any click
                // listener set on it before.
                view.setOnClickListener(clickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    /**
     * Repeated calls on one list return the first helper, so a new listener replaces the old one
     * rather than stacking.
     */
    public static RecyclerItemClickHelper addTo(RecyclerView recyclerView) {
        RecyclerItemClickHelper helper = (RecyclerItemClickHelper) recyclerView.getTag(R.id.item_click_helper);
        return helper != null ? helper : new RecyclerItemClickHelper(recyclerView);
    }

    public RecyclerItemClickHelper setOnItemClickListener(RecyclerItemClickListener listener) {
        this.listener = listener;
        return this;
    }

    public interface RecyclerItemClickListener {
        void onItemClicked(RecyclerView parent, int position, View child);
    }
}
