package com.dralavia.beautyselfiecamera.fragments;

import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Layout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dralavia.beautyselfiecamera.R;
import com.dralavia.beautyselfiecamera.ui.ColorSelectorBar;

/**
 * The text panel: the tools of the tab chosen (style: colour, blend, alignment; font: the fonts),
 * the keyboard, style and font tabs, and the confirm bar. A tab chosen, by a tap or in code, is
 * reported to the panel listener; the style and font tabs then show their tools.
 */
public class TextFragment extends ConfirmBarFragment {
    private static final int[] TABS = {R.id.text_keyboard_btn, R.id.text_fontstyle_btn, R.id.text_font_btn};
    private boolean keyboardVisible;
    private boolean textEmpty;
    private boolean toolsVisible = true;
    private TextStyleListener styleListener;
    private TextPanelListener panelListener;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_text;
    }

    /** Whether the panel opens on the keyboard tab. */
    public void setKeyboardVisible(boolean visible) {
        keyboardVisible = visible;
    }

    public void setTextStyleListener(TextStyleListener listener) {
        styleListener = listener;
    }

    /** Set after the panel is shown, it still hears of the keyboard tab the panel opened on. */
    public void setTextPanelListener(TextPanelListener listener) {
        panelListener = listener;
        if (getView() != null && keyboardVisible) {
            selectButton(R.id.text_keyboard_btn);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for (int tab : TABS) {
            view.findViewById(tab).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    selectButton(v.getId());
                }
            });
        }
        ((ColorSelectorBar) view.findViewById(R.id.text_colors)).setColorChangeListener(
                new ColorSelectorBar.ColorChangeListener() {
                    @Override
                    public void onColorChanged(int color) {
                        styleListener.onColorChanged(color);
                    }
                });
        ViewGroup styles = (ViewGroup) view.findViewById(R.id.text_styles);
        for (int i = 0; i < styles.getChildCount(); i++) {
            styles.getChildAt(i).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String value = (String) v.getTag();
                    if (value.startsWith("ALIGN_")) {
                        styleListener.onAlignmentChanged(Layout.Alignment.valueOf(value));
                    } else {
                        styleListener.onBlendModeChanged(PorterDuff.Mode.valueOf(value));
                    }
                }
            });
        }
        ViewGroup fonts = (ViewGroup) view.findViewById(R.id.text_fonts);
        for (final String font : getResources().getStringArray(R.array.text_fonts)) {
            TextView item = (TextView) getLayoutInflater().inflate(R.layout.item_font, fonts, false);
            item.setText(font.replace(".ttf", ""));
            item.setTypeface(Typeface.createFromAsset(getActivity().getAssets(), font));
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    styleListener.onFontChanged(font);
                }
            });
            fonts.addView(item);
        }
        setApplyEnabled(!textEmpty);
        setToolsVisible(toolsVisible);
        selectButton(keyboardVisible ? R.id.text_keyboard_btn : 0);
    }

    /**
     * Chooses a tab, or none for 0, as a tap would: it shows the tab's tools and tells the panel
     * listener.
     */
    public void selectButton(int viewId) {
        View view = getView();
        if (view == null) {
            return;
        }
        for (int tab : TABS) {
            view.findViewById(tab).setSelected(tab == viewId);
        }
        view.findViewById(R.id.text_style_tools).setVisibility(viewId == R.id.text_fontstyle_btn ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.text_fonts).setVisibility(viewId == R.id.text_font_btn ? View.VISIBLE : View.GONE);
        if (panelListener != null) {
            panelListener.onTextPanelButtonClicked(viewId);
        }
        if (viewId == R.id.text_fontstyle_btn || viewId == R.id.text_font_btn) {
            setToolsVisible(true);
        }
    }

    /** Hides the tools, e.g. while the keyboard is up. */
    public void setToolsVisible(boolean visible) {
        toolsVisible = visible;
        if (getView() != null) {
            getView().findViewById(R.id.text_tools).setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /** Empty text cannot be applied. */
    public void setTextEmpty(boolean empty) {
        textEmpty = empty;
        setApplyEnabled(!empty);
    }

    public interface TextStyleListener {
        void onColorChanged(int color);

        void onBlendModeChanged(PorterDuff.Mode mode);

        void onAlignmentChanged(Layout.Alignment alignment);

        void onFontChanged(String fontPath);
    }

    public interface TextPanelListener {
        /** A tab was chosen: one of the three tab ids, or 0 for none. */
        void onTextPanelButtonClicked(int buttonId);
    }
}
