package com.dralavia.beautyselfiecamera.filter.ui;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dralavia.beautyselfiecamera.R;
import com.dralavia.beautyselfiecamera.filter.FilterManager;
import com.dralavia.beautyselfiecamera.filter.model.FilterItem;

import java.util.List;

/**
 * The camera's filter list: a scrolling row of the filters with the current one marked. It takes
 * the touches that land on it, and the focus, so that back reaches its key listener.
 */
public class FilterListLayout extends HorizontalScrollView {
    private final LinearLayout row;
    private final List<FilterItem> filters;
    private FilterSelectListener listener;
    private int selected;

    public FilterListLayout(Context context) {
        super(context);
        setBackgroundColor(getResources().getColor(R.color.transparent_camera_background));
        setFocusableInTouchMode(true);
        row = new LinearLayout(context);
        addView(row);
        filters = new FilterManager(context).getFilters();
        int size = getResources().getDimensionPixelSize(R.dimen.filter_item_size);
        for (final FilterItem filter : filters) {
            TextView item = new TextView(context);
            item.setText(filter.getName());
            item.setGravity(Gravity.CENTER);
            item.setTextColor(Color.WHITE);
            item.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (listener != null && !listener.isFilterLocked()) {
                        setFilterType((byte) filter.getType());
                        listener.onFilterSelected(filter);
                    }
                }
            });
            row.addView(item, new LinearLayout.LayoutParams(size, size));
        }
        setFilterType((byte) 0);
    }

    public void setFilterType(byte type) {
        row.getChildAt(selected).setBackgroundColor(Color.TRANSPARENT);
        selected = type;
        row.getChildAt(selected).setBackgroundColor(getResources().getColor(R.color.seekbar_bg_selected));
    }

    public void setFilterListener(FilterSelectListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        requestFocus();
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        super.onTouchEvent(ev);
        return true;
    }

    public interface FilterSelectListener {
        void onFilterSelected(FilterItem item);

        boolean isFilterLocked();
    }
}
