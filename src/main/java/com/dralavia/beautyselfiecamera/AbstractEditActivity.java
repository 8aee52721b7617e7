/*
 * Base for edit screens that tracks soft keyboard visibility, the size of the middle layout and a
 * text-entry field. observeRootLayout infers the keyboard from how much edit_root_view has shrunk
 * compared with the content height, and onSoftKeyboardStatusChanged then shows or hides the text
 * input in edit mode 6. observeMiddleLayout reports size changes to subclasses through
 * onMiddleLayoutChanged and onLayoutReady, then shifts the image through updateLayoutMargins. A
 * watcher carries typed text into textStyle and editCanvasView, with special handling while a
 * placeholder string fills the field. Subclasses have to set handler, middleLayout, imageLayout
 * and editCanvasView before the observers fire.
 */
package com.dralavia.beautyselfiecamera;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dralavia.beautyselfiecamera.edit.BaseItem;
import com.dralavia.beautyselfiecamera.edit.EditCanvasView;
import com.dralavia.beautyselfiecamera.edit.EditManager;
import com.dralavia.beautyselfiecamera.edit.EditResetter;
import com.dralavia.beautyselfiecamera.edit.ImageItem;
import com.dralavia.beautyselfiecamera.edit.TextItem;
import com.dralavia.beautyselfiecamera.edit.TextStyle;
import com.dralavia.beautyselfiecamera.fragments.ConfirmBarFragment;
import com.dralavia.beautyselfiecamera.fragments.FragmentUtil;
import com.dralavia.beautyselfiecamera.fragments.TextFragment;
import com.dralavia.beautyselfiecamera.fragments.ToolbarFragment;
import com.dralavia.beautyselfiecamera.listener.SoftInputResultReceiver;
import com.dralavia.beautyselfiecamera.config.PrefsHelper;

/**
 * 编辑页面基类：顶部栏和底部栏的显示控制，软键盘状态监听
 */
public abstract class AbstractEditActivity extends BaseActivity implements ConfirmBarFragment.ConfirmBarListener {
    // 布局
    protected View editRootView;
    protected ImageView topBar;
    protected ImageView bottomBar;
    protected EditText textInput;
    protected FrameLayout imageLayout;
    protected FrameLayout middleLayout;
    protected EditCanvasView editCanvasView;
    /**
     * -1 until a subclass sets a mode; showTextInputLayout acts only in modes 6 and 7, and the
     * keyboard listener only in mode 6.
     */
    protected int editMode = -1;

    protected Handler handler;
    /**
     * Content height captured at the first global layout; 0 means it has not been taken yet.
     */
    protected int rootHeight = 0;
    /**
     * Middle layout height recorded once rootHeight is known; updateLayoutMargins moves the image
     * whenever the current height differs from it.
     */
    protected int initialMiddleHeight = 0;
    /**
     * Id of the text tool button that last had focus, which decides how a keyboard change is
     * handled.
     */
    protected int focusedViewId = 0;
    protected boolean hasPendingInput = false;
    protected int middleLayoutWidth = 0, middleLayoutHeight = 0;
    protected TextStyle textStyle = new TextStyle();
    /**
     * True while textInput holds the placeholder string rather than typed text.
     */
    protected boolean placeholderShowing = false;
    protected boolean layoutChanged = false;
    /**
     * Last keyboard state inferred by observeRootLayout; only changes of this value call
     * onSoftKeyboardStatusChanged.
     */
    protected boolean keyboardVisible = false;
    /**
     * Set from the input method's result after toggleSoftInput.
     */
    protected boolean softInputShown = false;

    private SoftInputResultReceiver softInputReceiver;
    protected InputMethodManager inputMethodManager;

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        EditResetter.reset();
        super.onDestroy();
    }

    /**
     * 观察容器布局变化
     */
    protected void observeRootLayout() {
        editRootView = findViewById(R.id.edit_root_view);
        editRootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        // The first layout only records the reference height, so no keyboard
                        // decision is made on that pass.
                        if (rootHeight == 0) {
                            View activityRoot = getWindow().findViewById(android.R.id.content);
                            rootHeight = activityRoot.getHeight();
                        } else {
                            // A shrink of more than 100 px counts as the keyboard showing, e.g. a
                            // root of 2000 with the edit view at 1200 gives 800.
                            if (rootHeight - editRootView.getHeight() > 100) {
                                if (!keyboardVisible) {
                                    keyboardVisible = true;
                                    onSoftKeyboardStatusChanged();
                                }
                            } else {
                                // A smaller gap is checked again 100 ms later and counts as hidden
                                // only if the heights then match exactly, so a gap of 1 to 100 px
                                // leaves the state as it is.
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Do check again after delay 100ms
                                        if (rootHeight - editRootView.getHeight() == 0) {
                                            if (keyboardVisible) {
                                                keyboardVisible = false;
                                                onSoftKeyboardStatusChanged();
                                            }
                                        }
                                    }
                                }, 100);
                            }
                        }
                    }
                }
        );
    }

    /**
     * 监听Middle Layout的大小变化，首次创建时getMeasuredWidth/Height得到的是0,0
     */
    protected void observeMiddleLayout() {
        middleLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                int height = middleLayout.getMeasuredHeight();
                int width = middleLayout.getMeasuredWidth();

                if (width <= 0 || height <= 0) {
                    // not ready yet
                    return;
                }

                // Taken once, and only after rootHeight exists, as the reference height for
                // updateLayoutMargins.
                if (initialMiddleHeight == 0 && rootHeight != 0) {
                    initialMiddleHeight = height;
                }

                // Repeated layouts at the same size do nothing; the three callbacks run only on a
                // real change.
                if (middleLayoutWidth != width || middleLayoutHeight != height) {
                    // 大小改变
                    Log.d("AbstractEditActivity", "MiddleLayoutWidth:" + width
                            + ",MiddleLayoutHeight:" + height);

                    middleLayoutWidth = width;
                    middleLayoutHeight = height;
                    Log.e("AbstractEditActivity", "set MiddleLayoutWidth:" + width
                            + ",MiddleLayoutHeight:" + height);

                    // The subclass hooks run first, so that the margin update sees their changes.
                    onMiddleLayoutChanged();

                    onLayoutReady();

                    updateLayoutMargins();
                }
            }
        });
    }

    public void onSoftKeyboardStatusChanged() {
        Log.e("AbstractEditActivity", "onSoftKeyboardStatusChanged=" + editMode);
        if (editMode == 6) {
            // The font style and font buttons leave the input as it is; the keyboard button and
            // any other focus make it follow the keyboard.
            switch (focusedViewId) {
                case R.id.text_fontstyle_btn:
                    // not show / hide
                    break;
                case R.id.text_font_btn:
                    break;
                case R.id.text_keyboard_btn:
                    showTextInputLayout(keyboardVisible);
                    break;
                default:
                    showTextInputLayout(keyboardVisible);
                    break;
            }

            if (!keyboardVisible) {
                // Closing the keyboard while the keyboard button had focus also resets the text
                // panel to no tab.
                if (focusedViewId == R.id.text_keyboard_btn
                        && editMode == 6) {
                    hideTextTools();
                }
            }
        }
    }

    public void updateLayoutMargins() {
        // 手动调整图片到合适位置
        TextItem textItem = EditManager.getInstance().getSelectedText();
        int layoutWidth = middleLayout.getWidth();
        int layoutHeight = middleLayout.getHeight();
        // With a text item selected, a middle height other than the initial one moves the image by
        // that item's offset; otherwise the image margin returns to zero.
        if (initialMiddleHeight != layoutHeight && textItem != null) {
            float[] pos = textItem.getPosition();
            // E.g. a text item 100 high at y 400 gives -350, used as an absolute top margin and
            // then clamped.
            int verticalOffset = (int) (textItem.getHeight() / 2 - pos[1]);

            Log.e("AbstractEditActivity", "verticalMovePreviewLayout1");
            verticalMovePreviewLayout(verticalOffset, true);
        } else {
            if (imageLayout != null) {
                FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageLayout
                        .getLayoutParams();
                layoutParams.setMargins(0, 0, 0, 0);
                imageLayout.setLayoutParams(layoutParams);
            }
        }
    }

    /**
     * 垂直移动预览Layout
     */
    public void verticalMovePreviewLayout(int verticalOffset, boolean absolute) {
        int layoutWidth = middleLayout.getWidth();
        int layoutHeight = middleLayout.getHeight();
        ImageItem imageItem = EditManager.getInstance().getImageItem();
        if (imageItem != null) {
            int imageHeight = imageItem.getHeight();
            // The image may move by at most half its overflow, e.g. an image 1600 high in a layout
            // of 1000 gives 300; no overflow means no move.
            int maxVerticalOffset = (imageHeight - layoutHeight) / 2;
            if (maxVerticalOffset <= 0) {
                // size enough, do not move image
                return;
            }

            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) imageLayout
                    .getLayoutParams();
            int newMargin = verticalOffset;
            // Relative mode adds the offset to the current top margin, while absolute mode
            // replaces it.
            if (!absolute) {
                newMargin += layoutParams.topMargin;
            }
            Log.d("AbstractEditActivity", "verticalMovePreviewLayout: " + newMargin);
            // A zero target returns early and leaves the current margin in place.
            if (newMargin == 0) {
                // do not change layout
                return;
            }
            // Start change

            if (newMargin < 0) {
                // Clamped to plus or minus maxVerticalOffset, e.g. -350 with a limit of 300
                // becomes -300.
                newMargin = -Math.min(-newMargin, maxVerticalOffset);
            } else if (newMargin > 0) {
                newMargin = Math.min(newMargin, maxVerticalOffset);
            } else {
                return;
            }
            // Start change layout only if margin changed
            if (newMargin != layoutParams.topMargin) {
                Log.d("AbstractEditActivity", "verticalMovePreviewLayout:" + newMargin
                        + "," + middleLayoutWidth + "," + middleLayoutHeight + ", "
                        + maxVerticalOffset + "," + layoutParams.topMargin);
                layoutParams.setMargins(0, newMargin, 0, 0);
                imageLayout.setLayoutParams(layoutParams);
            }
        }
    }

    protected void showTextInputLayout(boolean show) {
        Log.e("AbstractEditActivity", "showTextInputLayout=" + show);
        if (editMode == 6 || editMode == 7) {
            TextFragment textFragment = (TextFragment) FragmentUtil
                    .findFragment(getSupportFragmentManager(),
                            TextFragment.class.getName());

            // Showing locks the selection and shows the field filled from textStyle. It then
            // removes the toolbar, hides the ad and hides the text tools. Hiding reverses each
            // step.
            if (show) {
                editCanvasView.setLockSelection(true);
                textInput.setVisibility(View.VISIBLE);

                applyTextToInput();

                FragmentUtil.removeFragment(getSupportFragmentManager(),
                        ToolbarFragment.class.getName());

                adManager.hideAd();
                if (textFragment != null) {
                    textFragment.setToolsVisible(false);
                }

            } else {
                editCanvasView.setLockSelection(false);
                textInput.setVisibility(View.GONE);

                FragmentUtil.addFragment(getSupportFragmentManager(),
                        new ToolbarFragment(), ToolbarFragment.class.getName(),
                        R.id.top_layout, false);

                adManager.showAd();
                if (textFragment != null) {
                    textFragment.setToolsVisible(true);
                }
            }
            // Selection handles are hidden while the text is being typed and shown again
            // afterwards.
            if (show) {
                EditManager.getInstance().setSelectionVisible(false);
            } else {
                EditManager.getInstance().setSelectionVisible(true);
            }

            BaseItem item = EditManager.getInstance().getSelectedItem();
            if (item instanceof TextItem) {
                TextItem textItem = (TextItem) item;
                if (show) {
                    // The placeholder state is passed to the item so that it draws the placeholder
                    // while in editing mode.
                    if (placeholderShowing) {
                        textItem.setPlaceholder(true);
                        textItem.setEditing(true);
                    } else {
                        textItem.setEditing(true);
                    }
                } else {
                    // Hiding always clears both flags on the item.
                    textItem.setPlaceholder(false);
                    textItem.setEditing(false);
                }
            }
            // Redraws so that the selection and item flags take effect.
            editCanvasView.invalidate();
        }
    }

    /**
     * 支持显示和隐藏顶部栏和底部栏
     */
    protected void setBarsVisibility(boolean hideTop, boolean hideBottom) {
        // Nothing changes unless both bars exist.
        if (topBar == null || bottomBar == null) {
            return;
        }
        int topVisibility = hideTop ? View.GONE : View.VISIBLE;
        int bottomVisibility = hideBottom ? View.GONE : View.VISIBLE;
        // Only a real change raises the bar above its siblings with bringToFront.
        if (topBar.getVisibility() != topVisibility) {
            topBar.setVisibility(topVisibility);
            topBar.bringToFront();
        }
        if (bottomBar.getVisibility() != bottomVisibility) {
            bottomBar.setVisibility(bottomVisibility);
            bottomBar.bringToFront();
        }
    }

    /**
     * Called after each middle layout size change, before onLayoutReady and updateLayoutMargins.
     */
    public abstract void onMiddleLayoutChanged();

    /**
     * Called right after onMiddleLayoutChanged on each size change.
     */
    public abstract void onLayoutReady();

    public abstract RectF getPreviewBounds();

    public interface ToolbarVisibilityListener {
        public void setBarsVisible(boolean visible, boolean animate);
    }

    /**
     * Creates the input method manager and a result receiver on first need. The receiver records
     * whether the keyboard ended up shown and then detaches, so a later call creates a new one,
     * and a receiver still waiting for its result is reused.
     */
    public void toggleSoftInput(boolean show) {
        if (inputMethodManager == null) {
            inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        }
        if (softInputReceiver == null) {
            softInputReceiver = new SoftInputResultReceiver(handler);
            softInputReceiver
                    .setCallback(new SoftInputResultReceiver.SoftInputCallback() {
                        @Override
                        public void onResult(
                                int resultCode,
                                Bundle resultData) {
                            // Only RESULT_SHOWN and RESULT_UNCHANGED_SHOWN mean the keyboard is
                            // up; any other code sets the flag to false.
                            if (resultCode != InputMethodManager.RESULT_UNCHANGED_SHOWN
                                    && resultCode != InputMethodManager.RESULT_SHOWN) {
                                softInputShown = false;
                            } else {
                                softInputShown = true;
                            }
                            // Detaching after one result makes the next toggle build a fresh
                            // receiver.
                            clearSoftInputReceiver();
                        }
                    });
        }
        if (textInput != null) {
            if (show) {
                textInput.setVisibility(View.VISIBLE);
                textInput.requestFocus();

                // show the soft input after the focus request has been handled
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        inputMethodManager.showSoftInput(textInput,
                                0, softInputReceiver);
                    }
                });

            } else {
                // Hides the keyboard for the window that textInput belongs to.
                inputMethodManager.hideSoftInputFromWindow(
                        textInput.getWindowToken(), 0, softInputReceiver);
            }
        }
    }

    /**
     * Drops both the callback and the reference, so a finished receiver is never reused.
     */
    private void clearSoftInputReceiver() {
        softInputReceiver.setCallback(null);
        softInputReceiver = null;
    }

    /**
     * 读取已经保存的文字样式
     */
    public void loadTextStyle() {
        // The selected text item wins; without one, the stored values are used, falling back to
        // white, SRC_IN, centre alignment, Roboto-Medium.ttf and empty text.
        TextItem textItem = EditManager.getInstance().getSelectedText();
        if (textItem != null) {
            textStyle.setColor(textItem.getColor());
            textStyle.setBlendMode(textItem.getBlendMode());
            textStyle.setAlignment(textItem.getAlignment());
            textStyle.setFontName(textItem.getFontName());
            textStyle.setText(textItem.getText());
        } else {
            SharedPreferences prefs = PrefsHelper.getPrefs(this);
            textStyle.setColor(prefs.getInt("KEY_TEXT_COLOR",
                    Color.WHITE));
            // The stored names come from the enums' toString in saveTextStyle, which returns the
            // constant name, so valueOf reads them back.
            textStyle.setBlendMode(PorterDuff.Mode.valueOf(prefs.getString(
                    "KEY_TEXT_BLEND_MODE",
                    PorterDuff.Mode.SRC_IN.toString())));
            Layout.Alignment defAlign = Layout.Alignment.ALIGN_CENTER;
            Layout.Alignment alignment = Layout.Alignment.valueOf(prefs.getString(
                    "KEY_TEXT_ALIGNMENT", defAlign.toString()));
            textStyle.setAlignment(alignment);
            String fontNameToLoad = prefs.getString("KEY_TEXT_FONT",
                    "Roboto-Medium.ttf");
            textStyle.setFontName(fontNameToLoad);
            textStyle.setText("");
        }
    }

    public void applyTextToInput() {
        textInput.setText(textStyle.getText());
        // The caret moves to the end only for non-empty text.
        if (textStyle.getText() != null && !textStyle.getText().equals("")) {
            textInput.setSelection(textStyle.getText().length());
        }
        // The font name is read as a path inside the app assets.
        Typeface tf = Typeface.createFromAsset(getAssets(), textStyle.getFontName());
        textInput.setTypeface(tf);

    }

    protected void setupTextInput() {
        textInput = (EditText) findViewById(R.id.edittext_input);
        textInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                // Edits made before the canvas exists change nothing.
                if (editCanvasView == null) {
                    return;
                }
                TextFragment textFragment = (TextFragment) FragmentUtil
                        .findFragment(getSupportFragmentManager(),
                                TextFragment.class.getName());

                String text = editable.toString();
                String defText = getResources().getString(
                        R.string.type_something);
                TextItem textItem = EditManager.getInstance()
                        .getSelectedText();
                // While the placeholder shows, the field holds the placeholder string. A longer
                // value keeps only what was typed into it, wherever the caret stood, e.g. a
                // 14-char placeholder plus one typed char leaves that char. A shorter value means
                // a deletion and empties the field.
                if (placeholderShowing) {
                    // delete placeholder, set text color
                    if (text.length() > defText.length()) {
                        if (textItem != null) {
                            textItem.setPlaceholder(false);
                            textItem.setEditing(true);
                        }
                        placeholderShowing = false;
                        int typedStart = 0;
                        // The first position where the text differs from the placeholder marks the
                        // typed part, e.g. "abxc" against "abc" stops at 2 and keeps "x".
                        while (typedStart < defText.length() && text.charAt(typedStart) == defText.charAt(typedStart)) {
                            typedStart++;
                        }
                        text = text.substring(typedStart, typedStart + text.length() - defText.length());
                        // setText re-enters this watcher with placeholderShowing already false, so
                        // the new text reaches textStyle and editCanvasView through the else branch.
                        textInput.setText(text);
                        textInput.setSelection(text.length());
                        // Once the placeholder is gone, the stored color applies to both the
                        // canvas and textStyle.
                        int prefColor = PrefsHelper.getPrefs(
                                AbstractEditActivity.this).getInt(
                                "KEY_TEXT_COLOR", Color.WHITE);
                        editCanvasView.setTextColor(prefColor);
                        textStyle.setColor(prefColor);

                        if (textFragment != null) {
                            textFragment.setTextEmpty(false);
                        }
                    } else if (text.length() < defText.length()) {
                        // delete all text
                        placeholderShowing = false;
                        // This re-enters the watcher with the flag false, so the empty text
                        // reaches textStyle and the canvas through the else branch.
                        textInput.setText("");
                        if (textItem != null) {
                            textItem.setPlaceholder(false);
                            textItem.setEditing(true);
                        }
                        if (textFragment != null) {
                            textFragment.setTextEmpty(true);
                        }
                    } else {
                        // Equal length means the placeholder is unchanged, so the text still
                        // counts as empty.
                        if (textFragment != null) {
                            textFragment.setTextEmpty(true);
                        }
                    }
                } else {

                    if (textFragment != null) {
                        textFragment.setTextEmpty(text.length() == 0);
                    }
                    // Only this branch writes text into textStyle and the canvas, so placeholder
                    // text never reaches them.
                    textStyle.setText(text);
                    editCanvasView.setText(text);
                }
            }
        });

    }

    /**
     * Shows the style of the selected text, or the stored one, in the input field.
     */
    protected void updateTextPanel() {
        loadTextStyle();
        applyTextToInput();
    }

    /**
     * Closes the text tools: the text panel then has no tab chosen.
     */
    protected void hideTextTools() {
        TextFragment textFragment = (TextFragment) FragmentUtil.findFragment(getSupportFragmentManager(),
                TextFragment.class.getName());
        if (textFragment != null) {
            textFragment.selectButton(0);
        }
    }

    public TextStyle getTextStyle() {
        return textStyle;
    }

    /**
     * Saves color, blend mode, alignment and font name under the keys loadTextStyle reads.
     */
    protected void saveTextStyle() {
        // apply saves in the background, while reads through the same preferences see the new
        // values at once.
        PrefsHelper
                .getPrefs(this)
                .edit()
                .putInt("KEY_TEXT_COLOR", textStyle.getColor())
                .putString("KEY_TEXT_BLEND_MODE", textStyle.getBlendMode().toString())
                .putString("KEY_TEXT_ALIGNMENT",
                        textStyle.getAlignment().toString())
                .putString("KEY_TEXT_FONT",
                        textStyle.getFontName()).apply();
    }

}
