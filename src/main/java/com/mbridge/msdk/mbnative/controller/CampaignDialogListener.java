/*
 * Keeps one campaign with its NativeController; only confirming passes it to the controller's
 * campaign handler and then to a static NativeController method, while cancel and close do
 * nothing.
 */
package com.mbridge.msdk.mbnative.controller;

import com.mbridge.msdk.foundation.entity.CampaignEx;
import com.mbridge.msdk.widget.dialog.DialogListener;

// Dialog callback that passes the campaign on when the dialog is confirmed.
final class CampaignDialogListener implements DialogListener {

    final NativeController controller;
    final CampaignEx       campaign;

    CampaignDialogListener(NativeController controller, CampaignEx campaignEx) {
        this.controller   = controller;
        this.campaign = campaignEx;
    }

    @Override
    public final void onConfirm() {
        // The unit id is read from the controller when the user confirms, not when this listener
        // is built.
        controller.campaignHandler.handleCampaign(campaign, controller.unitId);
        NativeController.access$24200(controller, campaign);
    }

    @Override
    public final void onCancel() {
    }

    @Override
    public final void onClose() {
    }
}
