/*
 * Lays adapter views out in a single LinearLayout inside a HorizontalScrollView. Every child is
 * rebuilt in place whenever the adapter reports a change, and clicks are reported by position. The
 * scroll helpers work from the children's left and right edges against the scroll offset.
 */
package com.dralavia.beautyselfiecamera.hlist.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A plain horizontal list: a scrolling row with one view per adapter item, rebuilt when the
 * adapter's data changes.
 */
public class HListView extends AdapterView<ListAdapter> {
    private final LinearLayout row;
    private ListAdapter adapter;
    private OnItemClickListener listener;
    /**
     * Any notifyDataSetChanged on the adapter re-runs fill.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }
    };

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setHorizontalScrollBarEnabled(false);
        row = new LinearLayout(context);
        addView(row, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
    }

    public void setAdapter(ListAdapter adapter) {
        // Detaching from the previous adapter stops its changes from rebuilding this row.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        adapter.registerDataSetObserver(observer);
        fill();
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    private void fill() {
        for (int position = 0; position < adapter.getCount(); position++) {
            // The child already at this index is handed to the adapter as its view to reuse.
            View old = position < row.getChildCount() ? row.getChildAt(position) : null;
            View item = adapter.getView(position, old, row);
            // Only a different view replaces the old one at the same index; a reused view stays
            // put.
            if (item != old) {
                if (old != null) {
                    row.removeViewAt(position);
                }
                row.addView(item, position);
            }
            // Each listener captures its own index, and the item id is asked from the adapter at
            // tap time.
            final int index = position;
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null) {
                        listener.onItemClick(HListView.this, v, index, adapter.getItemId(index));
                    }
                }
            });
        }
        // Trims children left over when the count shrank, e.g. 5 children and 3 items removes
        // indexes 4 then 3.
        while (row.getChildCount() > adapter.getCount()) {
            row.removeViewAt(row.getChildCount() - 1);
        }
    }

    /** Scrolls so that the item at the position is in view. */
    public void smoothScrollToPosition(int position) {
        // Positions outside the current children are ignored.
        if (position < 0 || position >= row.getChildCount()) {
            return;
        }
        View item = row.getChildAt(position);
        // An item cut off on the left is scrolled to align its left edge, one cut off on the right
        // its right edge. A fully visible item causes no scroll.
        if (item.getLeft() < getScrollX()) {
            smoothScrollTo(item.getLeft(), 0);
        } else if (item.getRight() > getScrollX() + getWidth()) {
            smoothScrollTo(item.getRight() - getWidth(), 0);
        }
    }

    /** The first item at least partly in view. */
    public int getFirstVisiblePosition() {
        for (int position = 0; position < row.getChildCount(); position++) {
            // The first child whose right edge lies past the scroll offset is at least partly on
            // screen.
            if (row.getChildAt(position).getRight() > getScrollX()) {
                return position;
            }
        }
        // Reached for an empty row.
        return 0;
    }
}
