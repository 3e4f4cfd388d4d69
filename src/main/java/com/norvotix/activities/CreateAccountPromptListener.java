/*
 * Connects the confirm dialog's buttons to AuthActivity: confirm runs syncLanguageData with the
 * flag given at construction, and cancel does nothing. Both answers return false.
 */
package com.norvotix.activities;

import dialogs.ConfirmDialog;

/**
 * The answer to the prompt uploadProgressData shows on a mobile connection: confirming syncs the
 * course progress and downloads its levels, cancelling leaves them for later.
 */
public class CreateAccountPromptListener implements ConfirmDialog.Listener {
    private final AuthActivity activity;
    /**
     * Passed unchanged to syncLanguageData.
     */
    private final boolean startSyncAfterMerge;

    public CreateAccountPromptListener(AuthActivity activity, boolean startSyncAfterMerge) {
        this.activity = activity;
        this.startSyncAfterMerge = startSyncAfterMerge;
    }

    @Override
    public boolean onConfirm() {
        activity.syncLanguageData(startSyncAfterMerge);
        return false;
    }

    @Override
    public boolean onCancel() {
        return false;
    }
}
