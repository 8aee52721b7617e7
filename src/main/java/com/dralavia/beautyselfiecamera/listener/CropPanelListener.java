/*
 * Callback for the crop panel's cancel and submit actions.
 */
package com.dralavia.beautyselfiecamera.listener;

public interface CropPanelListener {
    void onCancel();

    void onSubmit();
}
