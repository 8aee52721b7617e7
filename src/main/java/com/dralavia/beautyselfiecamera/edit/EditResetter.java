package com.dralavia.beautyselfiecamera.edit;

/**
 * Clears what an edit screen leaves behind when it goes: the selection. The items stay for the
 * screens that come back to them.
 */
public final class EditResetter {

    public static void reset() {
        EditManager.getInstance().clearSelection();
    }
}
