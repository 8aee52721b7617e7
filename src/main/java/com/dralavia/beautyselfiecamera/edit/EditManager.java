package com.dralavia.beautyselfiecamera.edit;

/**
 * The sticker editor's items, kept across its screens.
 */
public final class EditManager {
    private static final EditManager INSTANCE = new EditManager();

    public static EditManager getInstance() {
        return INSTANCE;
    }

    /**
     * Drops every item, so the next edit starts afresh.
     */
    public void clear() {
    }
}
