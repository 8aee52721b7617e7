package com.dralavia.beautyselfiecamera.edit;

import java.util.ArrayList;
import java.util.List;

/**
 * The sticker editor's items, kept while the process lives so that the editor comes back as it was:
 * the photo, then the texts and emoji in drawing order, and the selected one.
 */
public final class EditManager {
    private static final EditManager INSTANCE = new EditManager();
    public final List<BaseItem> textItems = new ArrayList<>();
    public final List<BaseItem> emojiItems = new ArrayList<>();
    /** The texts and emoji, the top one last. */
    private final List<BaseItem> order = new ArrayList<>();
    /** The selected item's place in the drawing order, -1 for none. */
    public int selectedIndex = -1;
    private ImageItem imageItem;
    private boolean selectionVisible = true;
    private boolean modified;

    public static EditManager getInstance() {
        return INSTANCE;
    }

    public ImageItem getImageItem() {
        return imageItem;
    }

    public void setImageItem(ImageItem imageItem) {
        this.imageItem = imageItem;
    }

    public List<BaseItem> getItems() {
        return order;
    }

    public BaseItem getSelectedItem() {
        return selectedIndex >= 0 && selectedIndex < order.size() ? order.get(selectedIndex) : null;
    }

    public TextItem getSelectedText() {
        BaseItem item = getSelectedItem();
        return item instanceof TextItem ? (TextItem) item : null;
    }

    public void select(BaseItem item) {
        selectedIndex = order.indexOf(item);
        selectionVisible = true;
    }

    public void clearSelection() {
        selectedIndex = -1;
    }

    public boolean isSelectionVisible() {
        return selectionVisible;
    }

    /** Shows or hides the selected item's frame, keeping the selection. */
    public void setSelectionVisible(boolean visible) {
        selectionVisible = visible;
    }

    public void add(BaseItem item) {
        (item instanceof TextItem ? textItems : emojiItems).add(item);
        order.add(item);
        modified = true;
    }

    public void remove(BaseItem item) {
        if (item == null) {
            return;
        }
        BaseItem selected = getSelectedItem();
        textItems.remove(item);
        emojiItems.remove(item);
        order.remove(item);
        selectedIndex = order.indexOf(selected);
        modified = true;
    }

    /** Brings the selected item to the top. */
    public void updateOrder() {
        BaseItem selected = getSelectedItem();
        if (selected != null) {
            order.remove(selected);
            order.add(selected);
            selectedIndex = order.size() - 1;
        }
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    /**
     * Drops every item, so the next edit starts afresh.
     */
    public void clear() {
        textItems.clear();
        emojiItems.clear();
        order.clear();
        selectedIndex = -1;
        imageItem = null;
        modified = false;
    }
}
