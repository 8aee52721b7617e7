/*
 * Crop panel with a title, cancel and submit buttons, and a horizontal list of crop sizes.
 * onViewCreated finds the views and wires cancel and submit to a CropPanelListener, but the list
 * is only filled when the host later calls setupList. Taps on sizes go through onSizeSelected,
 * which toggles the current size or selects a new one, keeps selectedIndex and toggled in step
 * with the adapter, nudges the scroll and reports to a PanelCallback. Title, index and toggle
 * state set before the views exist are held in fields and applied later.
 */
package com.dralavia.beautyselfiecamera.beautify.fragments;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dralavia.beautyselfiecamera.R;
import com.dralavia.beautyselfiecamera.adapter.CropSizeAdapter;
import com.dralavia.beautyselfiecamera.fragments.BaseFragment;
import com.dralavia.beautyselfiecamera.listener.CropPanelListener;
import com.dralavia.beautyselfiecamera.recycler.RecyclerItemClickHelper;

/**
 * 裁剪 Fragment
 */
public class CropFragment extends BaseFragment {

    // controls
    private RecyclerView cropSizeList;
    private CropSizeAdapter sizeAdapter;

    // callback
    private CropPanelListener panelListener;
    private PanelCallback callback;

    private String title;
    private int selectedIndex;
    private boolean toggled;

    private TextView titleView;

    @Override
    protected int getLayoutId() {
        return R.layout.ui_crop_panel;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initViews();
    }

    /**
     * Must run after initViews, since it uses cropSizeList. The layout manager, adapter and click
     * helper are made on the first call only, while every call scrolls to selectedIndex. A null
     * callback means selection is never locked.
     */
    public void setupList() {
        if (sizeAdapter == null) {
            LinearLayoutManager llm = new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false);
            cropSizeList.setLayoutManager(llm);
            sizeAdapter = new CropSizeAdapter(getActivity(), false);
            sizeAdapter.setSelectedPosition(selectedIndex);
            sizeAdapter.setToggled(toggled);
            cropSizeList.setAdapter(sizeAdapter);
            RecyclerItemClickHelper.addTo(cropSizeList).setOnItemClickListener(new RecyclerItemClickHelper.RecyclerItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView parent, int position, View child) {
                    if (callback == null || !callback.isSelectionLocked()) {
                        onSizeSelected(position);
                    }
                }
            });
        }
        cropSizeList.smoothScrollToPosition(selectedIndex);
    }

    /**
     * Tapping the item that is already selected flips toggled only for positions above 1, and only
     * when a callback exists; positions 0 and 1 ignore a second tap.
     */
    private void onSizeSelected(int position) {
        if (selectedIndex == position) {
            if (position > 1 && callback != null) {
                // 单击的同一项.
                sizeAdapter.setToggled(!sizeAdapter.isToggled());
                toggled = sizeAdapter.isToggled();
                callback.onSizeReselected();
            }
        } else {
            selectedIndex = position;
            sizeAdapter.setSelectedPosition(position);

            // Scrolls one step past a newly selected item that sits at or next to either edge.
            // Example: with items 3 to 7 visible, tapping 4 scrolls to 3 and tapping 6 scrolls to
            // 7, while tapping 5 leaves the list still.
            LinearLayoutManager llm = (LinearLayoutManager) cropSizeList.getLayoutManager();
            int start = llm.findFirstVisibleItemPosition();
            int end = llm.findLastVisibleItemPosition();
            if (start + 1 == position || start == position) {
                if (position >= 1) {
                    cropSizeList.smoothScrollToPosition(position - 1);
                }
            } else if (end - 1 == position || end == position) {
                // 针对CropSizeAdapter
                if (end < 12) {
                    cropSizeList.smoothScrollToPosition(position + 1);
                }
            }
            if (callback != null) {
                // Passes the adapter's current toggled state, so a toggle made on an earlier item
                // carries over to the new size.
                callback.onSizeChanged(position, sizeAdapter.isToggled());
            }
        }
    }

    /**
     * Runs from onViewCreated, so getView() is non-null; a title stored by setTitle before this
     * point is applied here.
     */
    public void initViews() {
        View view = getView();
        ImageView cancel = (ImageView) view.findViewById(R.id.panel_cancel);
        ImageView submit = (ImageView) view.findViewById(R.id.panel_submit);
        titleView = (TextView) view.findViewById(R.id.panel_title);
        if (title != null) {
            titleView.setText(title);
        }
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (panelListener != null) {
                    panelListener.onCancel();
                }
            }
        });
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (panelListener != null) {
                    panelListener.onSubmit();
                }
            }
        });
        cropSizeList = (RecyclerView) view.findViewById(R.id.crop_size_list);
    }

    public void setTitle(String title) {
        this.title = title;
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Kept for setupList when the adapter does not exist yet, and otherwise pushed to it straight
     * away.
     */
    public void setToggled(boolean toggled) {
        this.toggled = toggled;
        if (sizeAdapter != null) {
            sizeAdapter.setToggled(toggled);
        }
    }

    public CropPanelListener getPanelListener() {
        return panelListener;
    }

    public void setPanelListener(CropPanelListener panelListener) {
        this.panelListener = panelListener;
    }

    public void setCallback(PanelCallback callback) {
        this.callback = callback;
    }

    /**
     * isSelectionLocked is asked on each item tap; true drops the tap before any state changes.
     */
    public interface PanelCallback {

        void onSizeReselected();

        void onSizeChanged(int position, boolean toggled);

        boolean isSelectionLocked();

    }

}
