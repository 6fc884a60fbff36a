package com.mellador.common.utils;

/**
 * Callback names sent to the game through ActivityHelper.invokeCallback.
 */
public class ActionKeys {
    public static final String AUTH_DIALOG_DISMISS = "onAuthDialogDismiss";
}
