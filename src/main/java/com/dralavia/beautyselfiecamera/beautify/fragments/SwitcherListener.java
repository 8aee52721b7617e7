package com.dralavia.beautyselfiecamera.beautify.fragments;

/**
 * The switcher tile of a filter list was tapped: open the other list.
 */
public interface SwitcherListener {
    void onSwitcherClick();
}
