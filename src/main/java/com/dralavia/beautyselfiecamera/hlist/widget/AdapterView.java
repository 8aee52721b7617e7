/*
 * Base for horizontally scrolling adapter lists, supplying the item-click callback type that
 * subclasses report through.
 */
package com.dralavia.beautyselfiecamera.hlist.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;

/**
 * A horizontal list of an adapter's views.
 */
public abstract class AdapterView<T extends Adapter> extends HorizontalScrollView {

    public AdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Reports a tapped item's position and the adapter's id for it.
     */
    public interface OnItemClickListener {
        void onItemClick(AdapterView<?> parent, View view, int position, long id);
    }
}
