/*
 * Runs the bottom edit menu: four tab buttons, an indicator moved under the chosen tab, and a
 * sub-menu area that holds the matching child fragment. selectButton is the single path for a tab
 * change. It recolours the buttons, keeps selectedId and previousId, places the indicator after
 * the next layout, and adds the child fragment together with its listener, which the host must set
 * through the setters before any selection. The effect and flare filter panels replace each other
 * through their switcher callbacks, and flare is always shown on the filter tab. resetSelection
 * and restoreSelection let the host jump to the smoothing tab and later return to the tab the user
 * had before.
 */
package com.dralavia.beautyselfiecamera.beautify.fragments;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.dralavia.beautyselfiecamera.R;
import com.dralavia.beautyselfiecamera.fragments.BaseFragment;
import com.dralavia.beautyselfiecamera.fragments.FragmentUtil;
import com.dralavia.beautyselfiecamera.config.PrefsHelper;

public class MenuFragment extends BaseFragment {
    private ImageView smoothButton;
    private ImageView filterButton;
    private ImageView colorButton;
    private ImageView rotateButton;
    private ImageView indicator;
    private MenuListener menuListener;
    private ColorAdjustFragment.OnColorAdjustListener colorListener;
    private CropAndRotateFragment.OnCropRotateListener cropListener;
    private EffectFiltersFragment.FilterSelectListener effectListener;
    private FlareFiltersFragment.FilterListener flareListener;
    /**
     * View id of the active tab; zero until set, and then the filter tab is used. It can hold
     * menu_flare, which has no button of its own.
     */
    private int selectedId;
    /**
     * Tab that was active before the current one; restoreSelection goes back to it.
     */
    private int previousId;
    private SeekBar.OnSeekBarChangeListener seekBarListener;

    @Override
    protected int getLayoutId() {
        return R.layout.menu;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupButtons();
    }

    /**
     * Every button starts in the gray tint; only the tab picked at the end of this method gets the
     * selected tint.
     */
    public void setupButtons() {
        View view = getView();
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Clicks after the activity is gone or finishing are ignored. Exceptions from
                // selectButton are printed and swallowed.
                if (getActivity() == null || getActivity().isFinishing()) {
                    return;
                }
                try {
                    selectButton(v);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };

        smoothButton = (ImageView) view.findViewById(R.id.menu_smooth);
        smoothButton.setOnClickListener(listener);
        filterButton = (ImageView) view.findViewById(R.id.menu_filter);
        filterButton.setOnClickListener(listener);
        colorButton = (ImageView) view.findViewById(R.id.menu_color);
        colorButton.setOnClickListener(listener);
        rotateButton = (ImageView) view.findViewById(R.id.menu_rotate);
        rotateButton.setOnClickListener(listener);

        smoothButton.setColorFilter(getResources().getColor(R.color.gray_bd), PorterDuff.Mode.MULTIPLY);
        filterButton.setColorFilter(getResources().getColor(R.color.gray_bd), PorterDuff.Mode.MULTIPLY);
        colorButton.setColorFilter(getResources().getColor(R.color.gray_bd), PorterDuff.Mode.MULTIPLY);
        rotateButton.setColorFilter(getResources().getColor(R.color.gray_bd), PorterDuff.Mode.MULTIPLY);


        indicator = (ImageView) view.findViewById(R.id.menu_indicator);
        if (selectedId == 0) {
            selectedId = filterButton.getId();
        }

        ImageView colorNew = (ImageView) view.findViewById(R.id.color_new_feature);
        // The new-feature badge on the colour tab shows while the preference is unset or true;
        // opening the colour tab writes false, which hides it for later sessions.
        if (PrefsHelper.getBoolean(getActivity(), "NewDarkCorner", true)) {
            colorNew.setVisibility(View.VISIBLE);
        } else {
            colorNew.setVisibility(View.GONE);
        }

        // menu_flare has no button here, so the filter button stands in for it.
        if (selectedId == R.id.menu_flare) {
            selectButton(view.findViewById(R.id.menu_filter));
        } else {
            selectButton(view.findViewById(selectedId));
        }
    }

    /**
     * Moves to the smoothing tab, which makes the current tab the previousId. If smoothing is
     * already active, previousId is set to smoothing so that restoreSelection does nothing.
     */
    public void resetSelection() {
        if (selectedId == R.id.menu_smooth) {
            previousId = R.id.menu_smooth;
        } else {
            selectButton(smoothButton);
        }
    }

    /**
     * Does nothing when previousId is smoothing or when the fragment is no longer added, since it
     * needs getView().
     */
    public void restoreSelection() {
        if (!isAdded()) {
            return;
        }
        if (previousId != R.id.menu_smooth) {
            if (previousId == R.id.menu_flare) {
                selectButton(getView().findViewById(R.id.menu_filter));
            } else {
                selectButton(getView().findViewById(previousId));
            }
        }
    }

    /**
     * The indicator is placed in a layout listener because the button's left edge and width are
     * only known after layout. For example, a button at left 100 with width 60 and an indicator 20
     * wide gives a margin of 100 + 30 - 10 = 120. A button wrapped in a FrameLayout is measured by
     * its wrapper.
     */
    private void selectButton(final View button) {
        final int id = button.getId();
        ViewTreeObserver vto = getView().getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (indicator != null) {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) indicator.getLayoutParams();
                    int margin = button.getLeft() + button.getWidth() / 2 - indicator.getWidth() / 2;
                    if (button.getParent() instanceof FrameLayout) {
                        FrameLayout wrapper = (FrameLayout) button.getParent();
                        margin = wrapper.getLeft() + wrapper.getWidth() / 2 - indicator.getWidth() / 2;
                    }
                    params.leftMargin = margin;
                    indicator.setLayoutParams(params);
                    // Placed once: setting the params lays out again, which would call this again.
                    indicator.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                }

            }
        });
        // Selecting the current tab again skips the bookkeeping but still recolours the button and
        // adds its sub-menu fragment again.
        if (selectedId != id) {
            // While flare is active, the filter button carries its tint, so that button is reset.
            // selectedId and previousId are kept in this case.
            if (selectedId == R.id.menu_flare && id != R.id.menu_filter) {
                ImageView filterButton = (ImageView) getView().findViewById(R.id.menu_filter);
                filterButton.setColorFilter(getResources().getColor(R.color.gray_bd), PorterDuff.Mode.MULTIPLY);
            } else {
                ImageView selectedButton = (ImageView) getView().findViewById(selectedId);
                selectedButton.setColorFilter(getResources().getColor(R.color.gray_bd), PorterDuff.Mode.MULTIPLY);

                previousId = selectedId;
                selectedId = id;
            }
        }

        ImageView imageView = (ImageView) button;
        imageView.setColorFilter(getResources().getColor(R.color.seekbar_bg_selected), PorterDuff.Mode.MULTIPLY);

        FragmentManager fragmentManager = getChildFragmentManager();
        // Without a menu listener, no sub-menu fragment is added. The show methods below also call
        // the listener directly.
        if (menuListener != null) {
            switch (id) {
                case R.id.menu_smooth:
                    BeautifyFragment beautifyFragment = new BeautifyFragment();
                    beautifyFragment.setSeekBarListener(seekBarListener);
                    FragmentUtil.addFragment(fragmentManager, beautifyFragment, BeautifyFragment.class.getName(), R.id.sub_menu, false);
                    menuListener.onSmoothSelected(button);
                    break;
                case R.id.menu_filter:
                    showEffectFilters();
                    break;
                case R.id.menu_flare:
                    showFlareFilters();
                    // no break: continues into the color case
                case R.id.menu_color:
                    if (PrefsHelper.getBoolean(getActivity(), "NewDarkCorner", true)) {
                        ImageView colorNew = (ImageView) getView().findViewById(R.id.color_new_feature);
                        colorNew.setVisibility(View.GONE);
                        PrefsHelper.putBoolean(getActivity(), "NewDarkCorner", false);
                    }
                    ColorAdjustFragment colorAdjustFragment = new ColorAdjustFragment();
                    colorAdjustFragment.setAdjustListener(colorListener);
                    FragmentUtil.addFragment(fragmentManager, colorAdjustFragment, ColorAdjustFragment.class.getName(), R.id.sub_menu, false);
                    menuListener.onColorSelected(button);
                    break;
                case R.id.menu_rotate:
                    CropAndRotateFragment cropAndRotateFragment = new CropAndRotateFragment();
                    cropAndRotateFragment.setListener(cropListener);
                    FragmentUtil.addFragment(fragmentManager, cropAndRotateFragment, CropAndRotateFragment.class.getName(), R.id.sub_menu, false);
                    menuListener.onRotateSelected(button);
                    break;
            }
        }
    }



    /**
     * Adds the effect filter panel; its switcher adds the flare panel, whose switcher in turn
     * comes back here.
     */
    private void showEffectFilters() {
        FragmentManager fragmentManager = getChildFragmentManager();

        EffectFiltersFragment effectFiltersFragment = new EffectFiltersFragment();
        effectFiltersFragment.setListener(effectListener);
        effectFiltersFragment.setSwitcherListener(new SwitcherListener() {
            @Override
            public void onSwitcherClick() {
                showFlareFilters();
            }
        });
        FragmentUtil.addFragment(fragmentManager, effectFiltersFragment, EffectFiltersFragment.class.getName(), R.id.sub_menu, false);
        menuListener.onFilterSelected(getView().findViewById(R.id.menu_filter));
    }

    /**
     * Reports the flare view to the listener, so a layout without a menu_flare view passes null.
     */
    private void showFlareFilters() {
        FragmentManager fragmentManager = getChildFragmentManager();

        FlareFiltersFragment flareFiltersFragment = new FlareFiltersFragment();
        flareFiltersFragment.setListener(flareListener);
        flareFiltersFragment.setSwitcherListener(new SwitcherListener() {
            @Override
            public void onSwitcherClick() {
                showEffectFilters();
            }
        });
        FragmentUtil.addFragment(fragmentManager, flareFiltersFragment, FlareFiltersFragment.class.getName(), R.id.sub_menu, false);
        menuListener.onFlareSelected(getView().findViewById(R.id.menu_flare));
    }

    public void setMenuListener(MenuListener listener) {
        this.menuListener = listener;
    }

    public void setColorListener(ColorAdjustFragment.OnColorAdjustListener listener) {
        this.colorListener = listener;
    }

    public void setCropListener(CropAndRotateFragment.OnCropRotateListener listener) {
        this.cropListener = listener;
    }

    public void setEffectListener(EffectFiltersFragment.FilterSelectListener listener) {
        this.effectListener = listener;
    }

    public void setFlareListener(FlareFiltersFragment.FilterListener listener) {
        this.flareListener = listener;
    }

    public void setSeekBarListener(SeekBar.OnSeekBarChangeListener listener) {
        this.seekBarListener = listener;
    }

    public EffectFiltersFragment getEffectFiltersFragment() {
        return (EffectFiltersFragment) findChildFragment(EffectFiltersFragment.class.getName());
    }

    public FlareFiltersFragment getFlareFiltersFragment() {
        return (FlareFiltersFragment) findChildFragment(FlareFiltersFragment.class.getName());
    }

    public BeautifyFragment getBeautifyFragment() {
        return (BeautifyFragment) findChildFragment(BeautifyFragment.class.getName());
    }

    /**
     * Returns whatever FragmentUtil finds under that tag in the child manager; the typed getters
     * above cast the result.
     */
    public Fragment findChildFragment(String tag) {
        return FragmentUtil.findFragment(getChildFragmentManager(), tag);
    }

    /**
     * Must be called before the view is created to change the first tab that setupButtons selects.
     */
    public void setSelectedId(int id) {
        this.selectedId = id;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        smoothButton=null;
        filterButton=null;
        colorButton=null;
        rotateButton=null;
        indicator=null;
    }

    public interface MenuListener {
        void onSmoothSelected(View view);

        void onFilterSelected(View view);

        void onFlareSelected(View view);

        void onColorSelected(View view);

        void onRotateSelected(View view);
    }

}
