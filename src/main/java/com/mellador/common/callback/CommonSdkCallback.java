package com.mellador.common.callback;

/**
 * What the game registers with CommonSdk.registerCommonCallback.
 */
public interface CommonSdkCallback {
    void onAuthSuccess();

    void onAuthCancel();

    void onAuthDialogDismiss();
}
